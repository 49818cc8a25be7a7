// Stand-in for the app's own REST server (api-host), which can't be had here: a small HTTP server on loopback.
//   GET /auth/time                      the server clock, as bare epoch-millisecond digits
//   GET /api/userLearningEvent/{CC}     the learning list: the catalogue of that country (stubs/data/catalogue_{CC}.json,
//                                       EN when there is none) with the user of the ID token in Authorization (401 otherwise)
//                                       Before the reply, the server's day and pass rules are applied to user/{uid} by
//                                       the server clock and written back: an N user (or one with no membership) whose
//                                       leftTimeDate is on an earlier day, or who has none yet, gets leftTime = timeLimit
//                                       and leftTimeDate = now;
//                                       an F user whose benefit.startDate + dayCount days is past becomes N with
//                                       membershipEndPopup = true.
// start() points the app at it through the system property ask.api.host.
package standin;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.codehaus.jackson.map.ObjectMapper;

public final class AskApiServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String[] USER_FIELDS = {"userUID", "userId", "name", "email", "password", "birthDay", "sex", "nation",
            "countryCode", "leftTime", "timeLimit", "membership", "checkedWords", "checkedWordDate", "leftTimeDate",
            "rememberWordNumber", "recentLectureComplete", "recentWordComplete", "deviceInfo", "modDate", "regDate"};
    private static String baseUrl;

    private AskApiServer() { }

    /** Starts the server once for this process and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (baseUrl != null) return baseUrl;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auth/time", ex -> send(ex, 200, Long.toString(System.currentTimeMillis())));
        server.createContext("/api/userLearningEvent/", AskApiServer::learningList);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("ask.api.host", baseUrl);
        return baseUrl;
    }

    @SuppressWarnings("unchecked")
    private static void learningList(HttpExchange ex) throws IOException {
        try {
            String uid = FirebaseAuth.uidOfIdToken(ex.getRequestHeaders().getFirst("Authorization"));
            if (uid == null) { send(ex, 401, "Unauthorized"); return; }
            String country = ex.getRequestURI().getPath().substring("/api/userLearningEvent/".length());
            File dir = new File(System.getProperty("ask.stubs.data", "stubs/data"));
            File catalogue = new File(dir, "catalogue_" + country + ".json");
            if (!country.matches("[A-Z]{2}") || !catalogue.exists()) catalogue = new File(dir, "catalogue_EN.json");
            Map<String, Object> body = MAPPER.readValue(catalogue, Map.class);
            DocumentSnapshot doc = FirebaseFirestore.getInstance().collection("user").document(uid).get().getResult();
            if (!doc.exists()) { send(ex, 404, "No user"); return; }
            applyDayAndPassRules(uid, doc.getData());
            Map<String, Object> user = new LinkedHashMap<>();
            for (String field : USER_FIELDS) {
                Object value = doc.getData().get(field);
                if (value != null) user.put(field, field.endsWith("Date") && !field.equals("checkedWordDate") && !field.equals("leftTimeDate") ? timeDate(value) : value);
            }
            user.put("currentTime", new Date().getTime());
            body.put("user", user);
            send(ex, 200, MAPPER.writeValueAsString(body));
        } catch (RuntimeException e) {
            send(ex, 500, e.toString());
        }
    }

    /** The daily study time of free users and the end of a free pass, written to user/{uid} and to its read data. */
    @SuppressWarnings("unchecked")
    private static void applyDayAndPassRules(String uid, Map<String, Object> data) {
        long now = System.currentTimeMillis();
        ZoneId zone = ZoneId.systemDefault();
        String membership = data.get("membership") == null ? "N" : data.get("membership").toString().toUpperCase(Locale.ROOT);
        Map<String, Object> changes = new LinkedHashMap<>();
        Object leftTimeDate = data.get("leftTimeDate");
        if (membership.equals("N") && (!(leftTimeDate instanceof Number)
                || Instant.ofEpochMilli(((Number) leftTimeDate).longValue()).atZone(zone).toLocalDate().isBefore(LocalDate.now(zone)))) {
            changes.put("leftTime", data.getOrDefault("timeLimit", 900));
            changes.put("leftTimeDate", now);
        }
        Object benefit = data.get("benefit");
        Object startDate = benefit instanceof Map ? ((Map<String, Object>) benefit).get("startDate") : null;
        if (membership.equals("F") && startDate instanceof Number) {
            Object dayCount = ((Map<String, Object>) benefit).getOrDefault("dayCount", 0);
            long end = Instant.ofEpochMilli(((Number) startDate).longValue()).atZone(zone)
                    .plusDays(((Number) dayCount).longValue()).toInstant().toEpochMilli();
            if (end < now) {
                changes.put("membership", "N");
                changes.put("membershipEndPopup", true);
            }
        }
        if (changes.isEmpty()) return;
        FirebaseFirestore.getInstance().collection("user").document(uid).update(changes);
        data.putAll(changes);
    }

    /** A Firestore timestamp as the server's JSON writes it. */
    private static Map<String, Long> timeDate(Object epochMillis) {
        long ms = ((Number) epochMillis).longValue();
        Map<String, Long> t = new LinkedHashMap<>();
        t.put("_seconds", ms / 1000);
        t.put("_nanoseconds", (ms % 1000) * 1000000);
        return t;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
