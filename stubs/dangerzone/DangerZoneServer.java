// Stand-in for the danger-zone server that DangerZoneRequestTask asks (the real one cannot be had).
// It answers GET .../grid/?lat1&lon1&lat2&lon2&mode, .../current/?bssid&mode and
// .../near/?lat1&lon1&mode with a JSON array of the access points of its data file (points.txt)
// that lie inside the bounds, have the BSSID or lie within 1 km, and are shown in the mode.
// Run: java stubs/dangerzone/DangerZoneServer.java PORT stubs/dangerzone/points.txt, then start
// the app with -Dzdetection.dangerZoneUrl=http://127.0.0.1:PORT/danger/zone

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DangerZoneServer {

    public static void main(String[] args) throws Exception {
        List<String[]> points = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                points.add(line.trim().split("\\s+"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            String kind = path.endsWith("/grid/") ? "grid" : path.endsWith("/current/") ? "current"
                    : path.endsWith("/near/") ? "near" : null;
            StringBuilder answer = new StringBuilder("[");
            int status = 200;
            try {
                if (kind == null || !query.containsKey("mode")) {
                    throw new IllegalArgumentException(path);
                }
                for (String[] p : points) {
                    if (Arrays.asList(p[6].split(",")).contains(query.get("mode")) && matches(kind, p, query)) {
                        answer.append(answer.length() > 1 ? "," : "").append(json(p));
                    }
                }
            } catch (RuntimeException e) {
                status = 400;
            }
            byte[] body = answer.append("]").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Danger zone server listening on port " + server.getAddress().getPort());
    }

    private static boolean matches(String kind, String[] p, Map<String, String> q) {
        double lat = Double.parseDouble(p[2]);
        double lon = Double.parseDouble(p[3]);
        if (kind.equals("current")) {
            return p[0].equalsIgnoreCase(q.get("bssid"));
        }
        double lat1 = Double.parseDouble(q.get("lat1"));
        double lon1 = Double.parseDouble(q.get("lon1"));
        if (kind.equals("near")) {
            double dLat = Math.toRadians(lat - lat1);
            double dLon = Math.toRadians(lon - lon1) * Math.cos(Math.toRadians(lat1));
            return 6371000 * Math.hypot(dLat, dLon) <= 1000;
        }
        double lat2 = Double.parseDouble(q.get("lat2"));
        double lon2 = Double.parseDouble(q.get("lon2"));
        return lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2)
                && lon >= Math.min(lon1, lon2) && lon <= Math.max(lon1, lon2);
    }

    private static String json(String[] p) {
        StringBuilder details = new StringBuilder();
        for (String threat : p[7].equals("-") ? new String[0] : p[7].split(",")) {
            String[] t = threat.split(":", 3);
            details.append(details.length() > 0 ? "," : "").append(String.format(
                    "{\"threatId\":%s,\"count\":%s,\"time\":\"%s\",\"threat\":\"threat %s\"}", t[0], t[1], t[2], t[0]));
        }
        return String.format("{\"id\":\"%s\",\"bssid\":\"%s\",\"ssid\":\"%s\",\"capabilities\":\"%s\","
                        + "\"gpsLatitude\":%s,\"gpsLongitude\":%s,\"isOpen\":%s,\"status\":%s,\"groupDetails\":[%s]}",
                p[0].replace(":", ""), p[0], p[1], p[4].equals("true") ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]",
                p[2], p[3], p[4], p[5], details);
    }
}
