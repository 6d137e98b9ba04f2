package com.cyritor.sstptv;

import android.content.Context;
import android.util.Log;

import com.cyritor.sstptv.Config.Constants;
import com.cyritor.sstptv.Models.Channel;
import com.cyritor.sstptv.Models.ChannelEPG;
import com.cyritor.sstptv.Models.DayOfWeek;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Speaks the portal's API: every call is a GET on the portal's ajax loader with the device's mac
 * cookie and, after the handshake, its bearer token. lastError is 0 after a reply with HTTP 200,
 * the HTTP status otherwise, and -1 when the portal could not be reached.
 */
public class StalkerProtocol {
    static final String TAG = "StalkerProtocol";
    /**
     * Empty until setPortalPage or getPortalDir succeeds. call() works the loader out from host
     * itself and never reads this.
     */
    static String ajaxLoader = "";
    /**
     * Every get() writes it, so it reflects only the latest request from any thread.
     */
    static int lastError = 0;

    public static String getAjaxLoader() {
        return ajaxLoader;
    }

    public static int getLastError() {
        return lastError;
    }

    public static void setLastError(int error) {
        lastError = error;
    }

    static String withScheme(String address) {
        return address.startsWith("http://") || address.startsWith("https://") ? address : "http://" + address;
    }

    /**
     * The loader stands beside the portal page: http://h:p/c/ gives http://h:p/server/load.php.
     */
    static String loaderOf(String portalUrl) throws Exception {
        URL url = new URL(withScheme(portalUrl));
        // Trailing slashes are dropped so the last segment is the page's folder. For example,
        // "/stalker_portal/c/" becomes "/stalker_portal/c", then "/stalker_portal", then
        // "/stalker_portal/server/load.php".
        String path = url.getPath().replaceAll("/+$", "");
        // With no slash left, lastIndexOf gives -1 and max keeps the cut at 0, which leaves "".
        path = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
        // Resolving against the URL keeps its scheme, host and port.
        return new URL(url, path + "/server/load.php").toString();
    }

    /**
     * Called once the portal page has loaded: its loader is then known.
     */
    public static void setPortalPage(String portalUrl) {
        try {
            // A malformed address leaves the previous loader in place.
            ajaxLoader = loaderOf(portalUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the portal page and keeps its loader; "retry" while the portal does not answer.
     */
    public static String getPortalDir(String host) {
        try {
            // Built before connecting, so a malformed address fails without sending a request.
            String loader = loaderOf(host);
            HttpURLConnection con = (HttpURLConnection) new URL(withScheme(host)).openConnection();
            con.setConnectTimeout(5000);
            // Any HTTP status counts as reachable. Only a connection failure gives "retry".
            con.getResponseCode();
            con.disconnect();
            ajaxLoader = loader;
            return loader;
        } catch (Exception e) {
            Log.d(TAG, "getPortalDir: " + e);
            lastError = -1;
            return "retry";
        }
    }

    static String get(String url, String mac, String auth) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(10000);
            // The portal knows the device by the mac cookie. Language and timezone are fixed.
            con.setRequestProperty("Cookie", "mac=" + mac + "; stb_lang=en; timezone=UTC");
            // auth is null before the handshake, and getBearer always passes null.
            if (auth != null) {
                con.setRequestProperty("Authorization", "Bearer " + auth);
            }
            int code = con.getResponseCode();
            // Any non-200 status is kept in lastError and the body is discarded.
            lastError = code == 200 ? 0 : code;
            if (code != 200) {
                return null;
            }
            // readAll closes the stream.
            return new String(NetworkUtility.readAll(con.getInputStream()), "UTF-8");
        } catch (Exception e) {
            Log.d(TAG, "get: " + url + " " + e);
            lastError = -1;
            return null;
        }
    }

    static JSONObject call(String mac, String host, String auth, String query) {
        try {
            String reply = get(loaderOf(host) + "?" + query + "&JsHttpRequest=1-xml", mac, auth);
            // null after a failed request, or when the body is not a JSON object.
            return reply == null ? null : new JSONObject(reply);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static String enc(String value) {
        try {
            // A null value becomes "", so "&series=" goes out with nothing after it.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String generateSerial(String mac) {
        try {
            // The serial is the first 13 upper-case hex digits of the MD5 of the MAC string
            // exactly as given. Changing its letter case or separators changes the serial.
            byte[] digest = MessageDigest.getInstance("MD5").digest(mac.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b));
            }
            return sb.substring(0, 13);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getBearer(String mac, String host) {
        JSONObject reply = call(mac, host, null, "type=stb&action=handshake&token=");
        // The token is js.token. It is null when that field is absent.
        return reply == null ? null : reply.optJSONObject("js").optString("token", null);
    }

    /**
     * The profile's status: 0 active, 1 account expired, 2 login needed; -1 when there is no reply.
     */
    public static int getProfiles(String mac, String host, String auth, Context context) {
        // Every profile request carries the serial derived from the MAC and the software version.
        JSONObject reply = call(mac, host, auth, "type=stb&action=get_profile&hd=1&sn=" + generateSerial(mac)
                + "&stb_type=MAG250&ver=" + enc(Constants.softwareVersion) + "&not_valid_token=0&auth_second_step=0");
        int status = reply == null ? -1 : reply.optJSONObject("js").optInt("status", -1);
        Constants.stalkerProtocolStatus = status;
        return status;
    }

    public static boolean doAuth(String mac, String host, String auth, String login, String password) {
        JSONObject reply = call(mac, host, auth, "type=stb&action=do_auth&login=" + enc(login) + "&password=" + enc(password));
        // Success means js is true. Anything else, or no reply, gives false.
        return reply != null && reply.optBoolean("js");
    }

    public static Vector<Channel> getChannels(String mac, String host, String auth) {
        Vector<Channel> channels = new Vector<>();
        JSONObject reply = call(mac, host, auth, "type=itv&action=get_all_channels");
        if (reply == null) {
            return channels;
        }
        // The channels come from js.data, in the portal's order.
        JSONArray data = reply.optJSONObject("js").optJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            Channel ch = new Channel();
            ch.id = o.optInt("id");
            ch.name = o.optString("name");
            ch.number = o.optString("number");
            ch.cmd = o.optString("cmd");
            ch.logo = o.optString("logo");
            ch.tv_archive = o.optInt("tv_archive");
            channels.add(ch);
        }
        return channels;
    }

    /**
     * The playable address for a cmd: the portal answers "ffmpeg http://…"; "" on failure.
     */
    public static String createTmpUrl(String mac, String host, String auth, String type, String cmd,
                                      String series, String forcedStorage, String disableAd, String download) {
        // The arguments are URL-encoded but type is not, so callers pass fixed words such as "itv"
        // or "vod".
        JSONObject reply = call(mac, host, auth, "type=" + type + "&action=create_link&cmd=" + enc(cmd)
                + "&series=" + enc(series) + "&forced_storage=" + enc(forcedStorage)
                + "&disable_ad=" + enc(disableAd) + "&download=" + enc(download));
        if (reply == null) {
            return "";
        }
        String link = reply.optJSONObject("js").optString("cmd");
        return link.startsWith("ffmpeg ") ? link.substring(7) : link;
    }

    public static Vector<DayOfWeek> getEpgOfWeek(String mac, String host, String auth) {
        Vector<DayOfWeek> days = new Vector<>();
        JSONObject reply = call(mac, host, auth, "type=epg&action=get_week");
        if (reply != null) {
            // Here js itself is the array of days.
            JSONArray data = reply.optJSONArray("js");
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.optJSONObject(i);
                DayOfWeek dow = new DayOfWeek();
                dow.f_human = o.optString("f_human");
                dow.f_mysql = o.optString("f_mysql");
                dow.today = o.optInt("today");
                days.add(dow);
            }
        }
        return days;
    }

    public static Vector<DayOfWeek> getEpgOfWeekMobile(String mac, String host, String auth, Object context) {
        try {
            JSONObject reply = call(mac, host, auth, "type=epg&action=get_week");
            // The mobile guide screen does the parsing. Any failure gives null, where getEpgOfWeek
            // would give an empty list.
            return reply == null ? null : EPGOfWeekMobileActivity.DayOfWeekFromJSON(reply, context);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One page of a channel's programmes for a date; page 0 asks for the page holding the current
     * programme. null on failure.
     */
    public static ChannelEPG getEpgTable(String mac, String host, String auth, String chId, String date, String page) {
        JSONObject reply = call(mac, host, auth, "type=epg&action=get_simple_data_table&ch_id=" + enc(chId)
                + "&date=" + enc(date) + "&p=" + enc(page));
        if (reply == null) {
            return null;
        }
        JSONObject js = reply.optJSONObject("js");
        ChannelEPG epg = new ChannelEPG();
        epg.totalItems = js.optInt("total_items");
        epg.maxPageItems = js.optInt("max_page_items");
        epg.selectedItem = js.optInt("selected_item");
        epg.currentPage = js.optInt("cur_page");
        // The last page loaded starts as the one just fetched.
        epg.epgPageInc = epg.currentPage;
        JSONArray data = js.optJSONArray("data");
        // A reply without data still gives an EPG with its counts and no programs.
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            ChannelEPG.Program p = new ChannelEPG.Program();
            p.name = o.optString("name");
            p.descr = o.optString("descr");
            p.t_time = o.optString("t_time");
            p.t_time_to = o.optString("t_time_to");
            p.duration = o.optInt("duration");
            p.cmd = o.optString("cmd");
            p.mark_archive = o.optInt("mark_archive");
            p.open_archive = o.optInt("open");
            epg.programs.add(p);
        }
        return epg;
    }

    /**
     * Every item of a vod or series list, page after page.
     */
    public static Vector<JSONObject> getOrderedList(String mac, String host, String auth, String type) {
        Vector<JSONObject> items = new Vector<>();
        // Pages count from 1. The loop ends at a failed or empty page, or once total_items items
        // are gathered, e.g. 25 items at 10 per page ends after page 3.
        for (int page = 1; ; page++) {
            JSONObject reply = call(mac, host, auth, "type=" + type + "&action=get_ordered_list&category=*&p=" + page);
            if (reply == null) {
                return items;
            }
            JSONObject js = reply.optJSONObject("js");
            JSONArray data = js.optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                items.add(data.optJSONObject(i));
            }
            // A missing total_items reads as 0, so the loop then ends after the first page.
            if (data == null || data.length() == 0 || items.size() >= js.optInt("total_items")) {
                return items;
            }
        }
    }

    public static void testTvSeriesCategory(String mac, String host, String auth) {
        JSONObject reply = call(mac, host, auth, "type=series&action=get_categories");
        boolean has = false;
        // Series count only when there are categories and the full list has at least one item;
        // that takes two requests.
        if (reply != null && reply.optJSONArray("js") != null && reply.optJSONArray("js").length() > 0) {
            JSONObject list = call(mac, host, auth, "type=series&action=get_ordered_list&category=*&p=1");
            has = list != null && list.optJSONObject("js").optInt("total_items") > 0;
        }
        // Also false when either request fails.
        Constants.hasTvSeries = has;
    }

    public static void getWatchDogInfo(String mac, String host, String auth) {
        JSONObject reply = call(mac, host, auth, "type=watchdog&action=get_events&init=0&cur_play_type=0&event_active_id=0");
        if (reply == null) {
            return;
        }
        JSONObject data = reply.optJSONObject("js").optJSONObject("data");
        // The count is kept as text, e.g. 1 becomes "1".
        Constants.deviceMessageStatus = "" + data.optInt("msgs");
        Constants.deviceMessage = data.optString("msg");
        Constants.deviceEventId = data.optString("id");
    }

    public static void sendWatchDogInfo(String mac, String host, String auth, String eventId) {
        // The reply is not read.
        call(mac, host, auth, "type=watchdog&action=confirm_event&event_active_id=" + enc(eventId));
    }
}
