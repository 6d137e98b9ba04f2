package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own back end: the portal address, the ticker text, the user-data post,
 * the update check, the sports guide address and page, and the apks to install. Its settings are
 * in backend.txt.
 */
public class Backend {
    final StubServer server;
    public final Map<String, String> settings = new HashMap<>();
    /** Every user-data form received, as its decoded fields. */
    public final List<Map<String, String>> received = new ArrayList<>();

    Backend(StubServer server) {
        this.server = server;
        for (String[] row : StubServer.table("backend.txt")) {
            settings.put(row[0], row[1]);
        }
        server.http.createContext("/portal", ex -> StubServer.send(ex, 200, "{\"portal\":"
                + StubServer.q((settings.get("portal").startsWith("/") ? server.base() : "") + settings.get("portal")) + "}"));
        server.http.createContext("/info", ex -> StubServer.send(ex, 200,
                "{\"info\":" + StubServer.q(settings.get("info")) + "}"));
        server.http.createContext("/userinfo", ex -> {
            synchronized (received) {
                received.add(StubServer.query(StubServer.body(ex)));
            }
            StubServer.send(ex, 200, "{\"status\":\"ok\"}");
        });
        server.http.createContext("/update/", ex -> {
            String asked = ex.getRequestURI().getPath().substring("/update/".length());
            boolean update = asked.startsWith("mac/")
                    ? settings.get("forceUpdateMacs").toUpperCase().contains(asked.substring(4).toUpperCase())
                    : newer(settings.get("latestVersion"), asked);
            StubServer.send(ex, 200, update ? "{\"file\":" + StubServer.q(server.base() + "/apk/sstptv.apk") + "}" : "[]");
        });
        server.http.createContext("/sportsguide", ex -> StubServer.send(ex, 200,
                "{\"url\":" + StubServer.q(server.base() + "/sports.html") + "}"));
        server.http.createContext("/sports.html", ex -> StubServer.send(ex, 200, "text/html",
                settings.get("sportsPage").getBytes(StandardCharsets.UTF_8)));
        server.http.createContext("/apk/", ex -> StubServer.send(ex, 200, "application/vnd.android.package-archive",
                ("apk " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8)));
    }

    /** Whether version a is above version b, part by part. */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int r = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != r) {
                return p > r;
            }
        }
        return false;
    }
}
