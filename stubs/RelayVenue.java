/*
 * Stand-in for the app's pairing relay (Net.RELAY) and for a venue server, both on localhost, for
 * development and tests. It is not either real service. JDK only:
 *     java stubs/RelayVenue.java <relayPort> <venuePort>
 * Relay: POST /api/box opens a box for a hash; POST /api/box/<r>/take reports waiting, done (with
 * the venue's origin), gone or 403; GET /p/<code> (what a phone opens after scanning the QR) approves
 * the box and hands its hash to the venue. Venue: GET /api/tv/pair/status redeems the htv_pending
 * secret for an htv_display cookie; GET /tv answers only to that cookie.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RelayVenue {
    private static final SecureRandom RNG = new SecureRandom();
    private static final Pattern HASH = Pattern.compile("\"h\"\\s*:\\s*\"([0-9a-f]{64})\"");

    /** How long a box lives, and how long a handed-over hash may still be redeemed. */
    public volatile long boxTtlMs = 600_000, handoverTtlMs = 600_000;

    private static final class Box {
        final String id, code, hash;
        final long expires;
        volatile boolean approved;
        Box(String id, String code, String hash, long expires) {
            this.id = id; this.code = code; this.hash = hash; this.expires = expires;
        }
    }

    private final Map<String, Box> boxes = new ConcurrentHashMap<>();
    /** Hashes the relay handed to the venue, with the time of hand-over. */
    private final Map<String, Long> handed = new ConcurrentHashMap<>();
    private final Set<String> displays = ConcurrentHashMap.newKeySet();
    private final String relay, venue;
    private final HttpServer relayServer, venueServer;

    public RelayVenue(int relayPort, int venuePort) throws IOException {
        relay = "http://localhost:" + relayPort;
        venue = "http://localhost:" + venuePort;
        relayServer = HttpServer.create(new InetSocketAddress("localhost", relayPort), 0);
        venueServer = HttpServer.create(new InetSocketAddress("localhost", venuePort), 0);
        relayServer.createContext("/", this::relay);
        venueServer.createContext("/", this::venue);
        relayServer.start();
        venueServer.start();
    }

    public static void main(String[] a) throws IOException {
        RelayVenue s = new RelayVenue(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
        System.out.println("relay " + s.relay + ", venue " + s.venue);
    }

    private void relay(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String[] p = path.split("/");
        if (x.getRequestMethod().equals("POST") && path.equals("/api/box")) {
            String h = hashIn(x);
            if (h == null) { send(x, 400, "{\"error\":\"h\"}", null); return; }
            Box b = new Box(random(16), random(3).toUpperCase(), h, System.currentTimeMillis() + boxTtlMs);
            boxes.put(b.id, b);
            send(x, 200, "{\"r\":\"" + b.id + "\",\"url\":\"" + relay + "/p/" + b.code + "\",\"code\":\""
                    + b.code + "\",\"expires_in\":" + boxTtlMs / 1000 + "}", null);
        } else if (x.getRequestMethod().equals("POST") && p.length == 5 && path.startsWith("/api/box/") && p[4].equals("take")) {
            Box b = boxes.get(p[3]);
            String h = hashIn(x);
            if (b == null || b.expires < System.currentTimeMillis()) { boxes.remove(p[3]); send(x, 200, "{\"state\":\"gone\"}", null); }
            else if (!b.hash.equals(h)) send(x, 403, "{\"error\":\"hash\"}", null);
            else if (!b.approved) send(x, 200, "{\"state\":\"waiting\"}", null);
            else { boxes.remove(b.id); send(x, 200, "{\"state\":\"done\",\"origin\":\"" + venue + "\"}", null); }
        } else if (x.getRequestMethod().equals("GET") && p.length == 3 && p[1].equals("p")) {
            for (Box b : boxes.values())
                if (b.code.equals(p[2]) && b.expires >= System.currentTimeMillis()) {
                    b.approved = true;
                    handed.put(b.hash, System.currentTimeMillis());
                    send(x, 200, "<p>Screen " + b.code + " approved.</p>", null);
                    return;
                }
            send(x, 404, "<p>No such code.</p>", null);
        } else send(x, 404, "{\"error\":\"not found\"}", null);
    }

    private void venue(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if (path.equals("/api/tv/pair/status")) {
            String secret = cookie(x, "htv_pending");
            String hash = secret == null ? null : sha256("tv1019:" + secret);
            Long at = hash == null ? null : handed.get(hash);
            if (at == null) send(x, 200, "{\"state\":\"none\"}", null);
            else if (System.currentTimeMillis() - at > handoverTtlMs) send(x, 200, "{\"state\":\"expired\"}", null);
            else {
                handed.remove(hash);
                String token = random(24);
                displays.add(token);
                send(x, 200, "{\"state\":\"active\"}", "htv_display=" + token + "; Path=/");
            }
        } else if (path.equals("/tv") && displays.contains(String.valueOf(cookie(x, "htv_display")))) {
            send(x, 200, "<!doctype html><title>Venue</title><h1>Venue screen</h1>"
                    + "<a href=\"https://example.org/\">example.org</a>", null);
        } else send(x, 404, "<p>Not found.</p>", null);
    }

    private static String hashIn(HttpExchange x) throws IOException {
        Matcher m = HASH.matcher(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    private static String cookie(HttpExchange x, String name) {
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";\\s*"))
                if (c.startsWith(name + "=")) return c.substring(name.length() + 1);
        return null;
    }

    private static void send(HttpExchange x, int status, String body, String setCookie) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/html; charset=utf-8");
        if (setCookie != null) x.getResponseHeaders().add("Set-Cookie", setCookie);
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RNG.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
