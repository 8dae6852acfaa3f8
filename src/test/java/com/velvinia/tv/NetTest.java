/*
 * Asserts what Net.cleanOrigin keeps and what it rejects. Kept input returns as scheme, lowercased
 * host and optional port, with spaces, path and query dropped and https added when no scheme is
 * given. http is kept only for localhost and private addresses.
 */
package com.velvinia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Net.cleanOrigin, which gates every origin the app saves or loads. */
public class NetTest {
    @Test public void cleanOriginCanonicalizesHttpsAndPrivateHttp() {
        assertEquals("https://venue.example", Net.cleanOrigin(" Venue.Example "));
        assertEquals("https://venue.example:8443", Net.cleanOrigin("HTTPS://venue.example:8443/tv?x=1"));
        assertEquals("http://localhost:8080", Net.cleanOrigin("http://localhost:8080"));
        assertEquals("http://192.168.1.5", Net.cleanOrigin("http://192.168.1.5/"));
        assertEquals("http://172.31.0.1", Net.cleanOrigin("http://172.31.0.1"));
    }

    @Test public void cleanOriginRejects() {
        String[] bad = {null, "", "   ", "venue.example/" + "x".repeat(300), "http://venue.example",
            "http://172.32.0.1", "http://10.venue.example", "https://user@venue.example", "https://tv.relay.example",
            "https://intranet", "https://[::1]", "https://ven_ue.example"};
        for (String raw : bad) assertNull(raw, Net.cleanOrigin(raw));
    }
}
