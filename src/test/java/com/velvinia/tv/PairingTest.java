/*
 * Runs pairing against RelayVenue. An unpaired launch makes the app open a box and pass its QR URL
 * to pair.html as a window.onBox script. scanAndApprove plays the phone by fetching that URL,
 * after which the app must claim, load the venue's /tv page, save the origin and hold an
 * htv_display cookie. Two tests shrink the relay's time limits to force the expiry paths.
 */
package com.velvinia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.RelayVenue;

/** Jobs 2 and 3: pairing through the relay and venue stand-in, and manual server entry. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final Console screen = new Console();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("hts", Context.MODE_PRIVATE);
    private final String venue = "http://localhost:" + System.getProperty("venue.port");

    @After public void close() throws Exception {
        screen.close();
        // The server pair is shared across the JVM, so both limits are restored to 600000 ms for
        // later tests.
        Console.standIn().boxTtlMs = Console.standIn().handoverTtlMs = 600_000;
    }

    /** The phone: opens the URL of the QR code the page was handed. */
    private void scanAndApprove() throws Exception {
        // Takes the first double-quoted argument of the logged onBox script and restores the
        // slashes that appear as "\/" there.
        String url = screen.until("js window.onBox").split("\"")[1].replace("\\/", "/");
        // A 200 means the relay found the code and approved its box.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @Test public void pairsThroughTheRelayAndLoadsTheVenuesTvPage() throws Exception {
        screen.launch();
        scanAndApprove();
        assertEquals("js window.onClaiming && window.onClaiming(\"" + venue.substring(7) + "\")",
                screen.until("js window.onClaiming"));
        assertEquals("page " + venue + "/tv", screen.until("page "));
        assertEquals("status 200", screen.until("status"));
        assertEquals(venue, prefs.getString("origin", null));
        assertTrue(CookieManager.getInstance().getCookie(venue).startsWith("htv_display="));
    }

    @Test public void expiredBoxIsReplacedByANewOne() throws Exception {
        // A zero lifetime makes every box expire at once, so taking it reports gone and the app
        // must open another. The two until calls return two successive onBox lines, which must
        // differ.
        Console.standIn().boxTtlMs = 0;
        screen.launch();
        assertNotEquals(screen.until("js window.onBox"), screen.until("js window.onBox"));
    }

    @Test public void failedClaimIsReportedAndANewBoxFollows() throws Exception {
        // A negative limit makes every redemption count as expired, since the elapsed time is
        // never below 0, so the claim fails.
        Console.standIn().handoverTtlMs = -1;
        screen.launch();
        scanAndApprove();
        screen.until("js window.onClaimFailed");
        screen.until("js window.onBox");
        assertNull(prefs.getString("origin", null));
    }

    @Test public void manualEntryRefusesEmptyAndLoadsAPrivateHttpServer() throws Exception {
        screen.launch().until("page ");
        // "manual  " trims to "manual", so the bridge receives an empty string.
        assertEquals("HTS.manual -> false", screen.command("manual  "));
        assertEquals("HTS.manual -> true", screen.command("manual " + venue));
        assertEquals("page " + venue + "/tv", screen.until("page "));
        assertEquals(venue, prefs.getString("origin", null));
    }
}
