/*
 * Supplies the pairing helpers: secret creation, hashing, origin sanitizing and a blocking HTTP
 * call. newSecret makes the value kept on the device, and hashOf makes the hex digest sent to the
 * relay. cleanOrigin gates every origin before MainActivity saves or loads it. request packs
 * status, body and Set-Cookie values into a Res and does not throw on HTTP error statuses.
 */
package com.velvinia.tv;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Tiny HttpURLConnection wrapper — no extra libraries. */
final class Net {
    private static final SecureRandom RNG = new SecureRandom();

    /** Relay base — fixed on a device; a JVM host may point it elsewhere with -Dvelvinia.relay. */
    static final String RELAY = System.getProperty("velvinia.relay", "https://tv.relay.example");

    private Net() {}

    /** 256 random bits, base64url, generated on this device and never logged. */
    static String newSecret() {
        // 32 bytes encode to 43 base64url characters once padding is dropped.
        byte[] b = new byte[32];
        RNG.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    static String hashOf(String secret) {
        try {
            // The prefix and secret are hashed together as UTF-8, giving 32 bytes and so 64 hex
            // characters.
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(("tv1019:" + secret).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Locale.ROOT keeps the digits ASCII, and %02x pads each byte, e.g. 10 becomes 0a.
            // Negative bytes print unsigned, e.g. -1 becomes ff.
            for (byte x : d) sb.append(String.format(Locale.ROOT, "%02x", x));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static boolean isPrivateHost(String h) {
        return h.equals("localhost") || h.matches("^[0-9]+(\\.[0-9]+){3}$") && (h.startsWith("127.")
            || h.startsWith("10.") || h.startsWith("192.168.") || h.matches("^172\\.(1[6-9]|2[0-9]|3[01])\\..*"));
    }

    /** Origin sanitizer: returns a canonical scheme://host[:port] or null.
     *  https is accepted; plain http only to RFC1918/localhost.
     *  The relay itself is never a valid venue target. */
    static String cleanOrigin(String raw) {
        if (raw == null) return null;
        String v = raw.trim();
        // Empty, blank and over-300-character input is rejected before parsing.
        if (v.isEmpty() || v.length() > 300) return null;
        if (!v.matches("(?i)^https?://.*")) v = "https://" + v;
        try {
            URI u = new URI(v);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            if (u.getUserInfo() != null) return null;
            // The host may hold only letters, digits, dots and hyphens, and needs a dot unless it
            // is localhost. Bracketed IPv6 literals, empty hosts and single-label names fail.
            if (!host.matches("^[a-z0-9.-]+$") || (!host.contains(".") && !host.equals("localhost"))) return null;
            if (host.equals("tv.relay.example")) return null;
            boolean ok = scheme.equals("https") || (scheme.equals("http") && isPrivateHost(host));
            if (!ok) return null;
            int port = u.getPort();
            return scheme + "://" + host + (port > 0 ? ":" + port : "");
        } catch (Exception e) { return null; }
    }

    /**
     * body stays empty when no stream is readable, and setCookies gathers every Set-Cookie value.
     */
    static final class Res {
        int status;
        String body = "";
        List<String> setCookies = new ArrayList<>();
    }

    static Res request(String method, String url, String json, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so a 3xx reaches the caller as is.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "VelviNiaTV/" + BuildConfigLite.VERSION + " (Android)");
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) { os.write(json.getBytes(StandardCharsets.UTF_8)); }
            }
            Res r = new Res();
            // HTTP error codes come back as a status. Only I/O failures throw.
            r.status = c.getResponseCode();
            // Header names can differ in case, and the status line has a null key, hence the null
            // check and the case-insensitive match.
            for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet())
                if (e.getKey() != null && e.getKey().equalsIgnoreCase("Set-Cookie"))
                    r.setCookies.addAll(e.getValue());
            // Error responses are read from the error stream, which may be null and then leaves body
            // empty.
            InputStream is = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is != null) try (InputStream in = is; ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                int n, total = 0;
                // Reading stops once 256 KiB are stored, so the body is at most that plus one 4 KiB
                // buffer.
                while ((n = in.read(buf)) > 0 && total < 256 * 1024) { bo.write(buf, 0, n); total += n; }
                r.body = bo.toString("UTF-8");
            }
            return r;
        } finally {
            c.disconnect();
        }
    }
}
