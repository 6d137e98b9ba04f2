package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the IPTV middleware portal: its page at /c/ and its API at /server/load.php.
 * Accounts by MAC (accounts.txt), channels (channels.txt), a week of programmes per channel
 * computed from programmes.txt and today's date, films (films.txt), series (series.txt) and
 * waiting messages (messages.txt). Tokens it hands out are checked on every call.
 */
public class Portal {
    static final int PAGE = 10;
    final StubServer server;
    /** MAC (upper case) to status, login, password. */
    public final Map<String, String[]> accounts = new LinkedHashMap<>();
    public final List<String[]> channels = StubServer.table("channels.txt");
    public final List<String[]> programmes = StubServer.table("programmes.txt");
    public final List<String[]> films = StubServer.table("films.txt");
    public final List<String[]> series = StubServer.table("series.txt");
    /** Waiting messages: MAC, event id, text. */
    public final List<String[]> messages = new ArrayList<>(StubServer.table("messages.txt"));
    final Set<String> tokens = new HashSet<>();
    final Set<String> authorized = new HashSet<>();
    /** How often the watchdog has asked for events. */
    public volatile int eventPolls;

    Portal(StubServer server) {
        this.server = server;
        for (String[] row : StubServer.table("accounts.txt")) {
            addAccount(row[0], Integer.parseInt(row[1]), row[2], row[3]);
        }
        server.http.createContext("/c/", ex -> StubServer.send(ex, 200, "text/html",
                "<html><body>Portal</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.http.createContext("/server/load.php", this::handle);
    }

    /** status 0 active, 1 expired, 2 login needed. */
    public synchronized void addAccount(String mac, int status, String login, String password) {
        accounts.put(mac.toUpperCase(), new String[]{"" + status, login, password});
    }

    public synchronized void addMessage(String mac, String id, String text) {
        messages.add(new String[]{mac.toUpperCase(), id, text});
    }

    /** Forgets every token handed out, as a portal restart does. */
    public synchronized void expireTokens() {
        tokens.clear();
        authorized.clear();
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex.getRequestURI().getRawQuery());
        String call = q.get("type") + "/" + q.get("action");
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String mac = cookie == null ? "" : URLDecoder.decode(cookie.replaceAll("^(?:.*;\\s*)?mac=([^;]*).*$", "$1"), StandardCharsets.UTF_8).toUpperCase();
        if (call.equals("stb/handshake")) {
            String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            tokens.add(token);
            StubServer.send(ex, 200, "{\"js\":{\"token\":\"" + token + "\"}}");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replace("Bearer ", "");
        if (!tokens.contains(token)) {
            StubServer.send(ex, 403, "{\"js\":\"Authorization failed.\"}");
            return;
        }
        String[] account = accounts.get(mac);
        String js;
        switch (call) {
            case "stb/get_profile":
                int status = account == null ? 2 : Integer.parseInt(account[0]);
                js = "{\"status\":" + (status == 2 && authorized.contains(token) ? 0 : status) + "}";
                break;
            case "stb/do_auth":
                boolean ok = account != null && !account[1].isEmpty()
                        && account[1].equals(q.get("login")) && account[2].equals(q.get("password"));
                if (ok) {
                    authorized.add(token);
                }
                js = "" + ok;
                break;
            case "itv/get_all_channels":
                StringBuilder sb = new StringBuilder();
                for (String[] ch : channels) {
                    sb.append(sb.length() > 0 ? "," : "").append("{\"id\":").append(ch[0]).append(",\"number\":")
                            .append(StubServer.q(ch[1])).append(",\"name\":").append(StubServer.q(ch[2]))
                            .append(",\"cmd\":").append(StubServer.q("ffrt " + server.base() + "/ch/" + ch[0]))
                            .append(",\"logo\":\"\",\"tv_archive\":").append(ch[3]).append("}");
                }
                js = "{\"data\":[" + sb + "]}";
                break;
            case "itv/create_link":
            case "tv_archive/create_link":
            case "vod/create_link":
                String cmd = q.getOrDefault("cmd", "");
                js = "{\"cmd\":" + StubServer.q("ffmpeg " + server.base() + "/stream/" + q.get("type") + "/"
                        + cmd.substring(cmd.lastIndexOf('/') + 1)) + "}";
                break;
            case "epg/get_week":
                js = week();
                break;
            case "epg/get_simple_data_table":
                js = table(q.get("ch_id"), q.get("date"), Integer.parseInt(q.getOrDefault("p", "0")));
                break;
            case "vod/get_ordered_list":
                js = orderedList(films, "film", Integer.parseInt(q.getOrDefault("p", "1")));
                break;
            case "series/get_ordered_list":
                js = orderedList(series, "series", Integer.parseInt(q.getOrDefault("p", "1")));
                break;
            case "series/get_categories":
                js = series.isEmpty() ? "[]" : "[{\"id\":\"1\",\"title\":\"All\"}]";
                break;
            case "watchdog/get_events":
                eventPolls++;
                js = events(mac);
                break;
            case "watchdog/confirm_event":
                String id = q.get("event_active_id");
                messages.removeIf(m -> m[0].equals(mac) && m[1].equals(id));
                js = "true";
                break;
            default:
                StubServer.send(ex, 404, "{\"js\":null}");
                return;
        }
        StubServer.send(ex, 200, "{\"js\":" + js + "}");
    }

    static LocalDate today() {
        return LocalDate.now(ZoneId.systemDefault());
    }

    String week() {
        StringBuilder sb = new StringBuilder();
        for (int d = -3; d <= 3; d++) {
            LocalDate day = today().plusDays(d);
            sb.append(sb.length() > 0 ? "," : "").append("{\"f_human\":")
                    .append(StubServer.q(day.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH))))
                    .append(",\"f_mysql\":\"").append(day).append("\",\"today\":").append(d == 0 ? 1 : 0).append("}");
        }
        return "[" + sb + "]";
    }

    static class Programme {
        String[] row;
        LocalDateTime start, end;
        boolean archive;

        String json(String chId) {
            String cmd = "auto /media/" + chId + "-" + start.toString().replace(":", "") + ".mpg";
            return "{\"name\":" + StubServer.q(row[0]) + ",\"descr\":" + StubServer.q(row[2])
                    + ",\"t_time\":\"" + start.toLocalTime() + "\",\"t_time_to\":\"" + end.toLocalTime()
                    + "\",\"duration\":" + Integer.parseInt(row[1]) * 60 + ",\"cmd\":" + StubServer.q(cmd)
                    + ",\"mark_archive\":" + (archive && end.isBefore(LocalDateTime.now()) ? 1 : 0)
                    + ",\"open\":" + (archive ? 1 : 0) + "}";
        }
    }

    /**
     * A day's programmes for a channel: programmes.txt from midnight on, each channel starting
     * at its own row, until the day is full. Ended programmes of archived channels are recorded.
     */
    List<Programme> day(String chId, LocalDate date) {
        List<Programme> day = new ArrayList<>();
        for (String[] channel : channels) {
            if (!channel[0].equals(chId)) {
                continue;
            }
            LocalDateTime start = date.atStartOfDay();
            int row = Integer.parseInt(chId);
            while (start.toLocalDate().equals(date)) {
                Programme p = new Programme();
                p.row = programmes.get(row++ % programmes.size());
                p.start = start;
                p.end = start.plusMinutes(Integer.parseInt(p.row[1]));
                p.archive = channel[3].equals("1");
                day.add(p);
                start = p.end;
            }
        }
        return day;
    }

    /** Page p of the day; p=0 is the page holding the programme on now (page 1 on other days). */
    String table(String chId, String date, int page) {
        LocalDate d = date == null || date.isEmpty() ? today() : LocalDate.parse(date);
        List<Programme> day = day(chId, d);
        int selected = 0;
        if (page == 0) {
            page = 1;
            for (int i = 0; i < day.size() && d.equals(today()); i++) {
                if (day.get(i).end.isAfter(LocalDateTime.now())) {
                    page = i / PAGE + 1;
                    selected = i % PAGE + 1;
                    break;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, day.size()); i++) {
            sb.append(sb.length() > 0 ? "," : "").append(day.get(i).json(chId));
        }
        return "{\"total_items\":" + day.size() + ",\"max_page_items\":" + PAGE + ",\"selected_item\":" + selected
                + ",\"cur_page\":" + page + ",\"data\":[" + sb + "]}";
    }

    String orderedList(List<String[]> items, String kind, int page) {
        StringBuilder sb = new StringBuilder();
        for (int i = (page - 1) * PAGE; i >= 0 && i < Math.min(page * PAGE, items.size()); i++) {
            sb.append(sb.length() > 0 ? "," : "").append("{\"id\":").append(i + 1).append(",\"name\":")
                    .append(StubServer.q(items.get(i)[0])).append(",\"description\":").append(StubServer.q(items.get(i)[1]))
                    .append(",\"cmd\":").append(StubServer.q("/media/" + kind + (i + 1) + ".mpg")).append("}");
        }
        return "{\"total_items\":" + items.size() + ",\"max_page_items\":" + PAGE + ",\"data\":[" + sb + "]}";
    }

    String events(String mac) {
        List<String[]> waiting = new ArrayList<>();
        for (String[] m : messages) {
            if (m[0].equals(mac)) {
                waiting.add(m);
            }
        }
        if (waiting.isEmpty()) {
            return "{\"data\":{\"msgs\":0}}";
        }
        String[] m = waiting.get(0);
        return "{\"data\":{\"msgs\":" + waiting.size() + ",\"id\":" + StubServer.q(m[1]) + ",\"event\":\"send_msg\",\"msg\":" + StubServer.q(m[2]) + "}}";
    }
}
