package stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Stand-in for the outside services of the home screen's weather: two public-IP services (/ip1,
 * /ip2) that answer the caller's address, a location service (/geo/<ip>) from ip-locations.txt,
 * and a weather service (/weather?lat=&lon=&APPID=) that answers for the nearest place in
 * weather.txt, with its icons (/img/w/<code>.png) from stubs/data/icons.
 */
public class Weather {
    final List<String[]> locations = StubServer.table("ip-locations.txt");
    final List<String[]> places = StubServer.table("weather.txt");

    Weather(StubServer server) {
        server.http.createContext("/ip1", ex -> StubServer.send(ex, 200, "text/plain",
                ex.getRemoteAddress().getAddress().getHostAddress().getBytes()));
        server.http.createContext("/ip2", ex -> StubServer.send(ex, 200, "text/plain",
                ex.getRemoteAddress().getAddress().getHostAddress().getBytes()));
        server.http.createContext("/geo/", ex -> {
            String ip = ex.getRequestURI().getPath().substring("/geo/".length());
            for (String[] row : locations) {
                if (row[0].equals(ip)) {
                    StubServer.send(ex, 200, "{\"status\":\"success\",\"lat\":" + row[1] + ",\"lon\":" + row[2] + "}");
                    return;
                }
            }
            StubServer.send(ex, 200, "{\"status\":\"fail\",\"message\":\"reserved range\"}");
        });
        server.http.createContext("/weather", ex -> {
            java.util.Map<String, String> q = StubServer.query(ex.getRequestURI().getRawQuery());
            double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
            String[] near = places.get(0);
            for (String[] p : places) {
                if (distance(p, lat, lon) < distance(near, lat, lon)) {
                    near = p;
                }
            }
            StubServer.send(ex, 200, "{\"name\":" + StubServer.q(near[0]) + ",\"coord\":{\"lat\":" + near[1]
                    + ",\"lon\":" + near[2] + "},\"main\":{\"temp\":" + near[3] + "},\"weather\":[{\"description\":"
                    + StubServer.q(near[4]) + ",\"icon\":" + StubServer.q(near[5]) + "}]}");
        });
        server.http.createContext("/img/w/", ex -> {
            File icon = new File(new File(StubServer.dataDir(), "icons"), new File(ex.getRequestURI().getPath()).getName());
            if (icon.isFile()) {
                StubServer.send(ex, 200, "image/png", Files.readAllBytes(icon.toPath()));
            } else {
                StubServer.send(ex, 404, "text/plain", "not found".getBytes());
            }
        });
    }

    static double distance(String[] place, double lat, double lon) {
        double dLat = Double.parseDouble(place[1]) - lat, dLon = Double.parseDouble(place[2]) - lon;
        return dLat * dLat + dLon * dLon;
    }
}
