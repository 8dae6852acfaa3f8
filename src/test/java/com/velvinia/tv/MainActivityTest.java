/*
 * Each test stores or leaves unset the paired origin in the "hts" preferences, launches
 * MainActivity through Console, and waits in Renderer.log for the page, status or script lines the
 * app produces. serve starts local servers that answer with a fixed status, to reach the success
 * and HTTP-error paths. The venue origin on venue.port gives the responses of the pairing servers.
 * close tears the activity down after every test.
 */
package com.velvinia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1, 4, 5, 6 and 8, driven as the launcher, the remote and the WebView renderer would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new Console per test, though it shares the static Renderer.log and the relay and venue
     * servers with every other test in the JVM.
     */
    private final Console screen = new Console();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("hts", Context.MODE_PRIVATE);
    private final String venue = "http://localhost:" + System.getProperty("venue.port");

    @After public void close() { screen.close(); }

    /** An origin on this machine whose every page answers with status. */
    private static String serve(int status) throws IOException {
        // Port 0 lets the system choose a free port.
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A length of -1 sends the status with no body.
        s.createContext("/", x -> { x.sendResponseHeaders(status, -1); x.close(); });
        s.start();
        return "http://localhost:" + s.getAddress().getPort();
    }

    private void launchPairedWith(String origin) throws Exception {
        // commit writes synchronously, so the origin is stored before launch reads it.
        prefs.edit().putString("origin", origin).commit();
        screen.launch();
    }

    @Test public void unpairedLaunchShowsPairingPageWithScreenKeptOn() throws Exception {
        Activity a = screen.launch().activity();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("page file:///android_asset/pair.html", screen.until("page "));
    }

    @Test public void pairedLaunchLoadsTheServersTvPage() throws Exception {
        launchPairedWith(venue);
        assertEquals("page " + venue + "/tv", screen.until("page "));
    }

    @Test public void remoteFailuresShowTheOfflinePageWithReasonAndHost() throws Exception {
        int closed;
        // Binding and then closing a socket yields a port that nothing listens on immediately
        // afterwards, so loading it fails to connect.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        // The cases are: a refused connection, expected as net; the venue, whose /tv answers 404
        // to a screen without its display cookie, expected as off; and a server answering 500,
        // expected as http.
        String[][] cases = {{"http://localhost:" + closed, "net"}, {venue, "off"}, {serve(500), "http"}};
        for (String[] c : cases) {
            launchPairedWith(c[0]);
            String host = c[0].substring("http://".length());
            // The host's colon arrives percent-encoded, so localhost:8080 becomes
            // localhost%3A8080.
            assertEquals(c[1], "page file:///android_asset/offline.html?why=" + c[1] + "&host=" + host.replace(":", "%3A"),
                    screen.until("page file:"));
            // Even on the offline page, info reports the saved server's host.
            assertEquals("HTS.version() " + BuildConfigLite.VERSION + ", HTS.server() " + host, screen.command("info"));
        }
        // After the loop the last launch is the 500 server, so retry reloads its /tv page.
        assertNull(screen.command("retry"));
        assertEquals("page " + cases[2][0] + "/tv", screen.until("page "));
    }

    @Test public void menuAndBackOpenTheMenuAndChangeServerForgetsTheServer() throws Exception {
        String origin = serve(200);
        // The cookie is set first so the test can check that forgetting the server removes it.
        CookieManager.getInstance().setCookie(origin, "htv_display=t");
        launchPairedWith(origin);
        screen.until("status 200");
        // On a remote page BACK opens the menu, and no window.onBack script is logged.
        screen.command("back");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, shadowOf(menu).getItems().length);
        assertFalse(Renderer.log.toString(), Renderer.log.toString().contains("onBack"));

        screen.command("select 1");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation must open with the negative button focused.
        assertTrue(confirm.getButton(AlertDialog.BUTTON_NEGATIVE).isFocused());
        screen.command("yes");
        assertEquals("page file:///android_asset/pair.html", screen.until("page "));
        assertNull(prefs.getString("origin", null));
        assertNull(CookieManager.getInstance().getCookie(origin));

        // On a bundled page the page's window.onBack decides; the menu key always opens the menu.
        screen.command("back true");
        shadowOf(Looper.getMainLooper()).idle();
        // With onBack answering true the page consumes BACK, so no new dialog appears.
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        screen.command("back false");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog fromBack = ShadowAlertDialog.getLatestAlertDialog();
        // With onBack answering false the app shows a new dialog.
        assertTrue(fromBack != confirm && fromBack.isShowing());
        screen.command("menu");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != fromBack);
    }

    @Test public void linksToAnotherOriginAreBlocked() throws Exception {
        String origin = serve(200);
        launchPairedWith(origin);
        screen.until("status 200");
        // A link to another origin is refused, while a path on the paired origin loads.
        assertEquals("blocked https://example.org/", screen.command("open https://example.org/"));
        assertNull(screen.command("open " + origin + "/next"));
        assertEquals("page " + origin + "/next", screen.until("page "));
    }

    @Test public void rendererCrashRecreatesTheActivity() throws Exception {
        // An unpaired launch, so the recreated activity shows the pairing page again.
        Activity first = screen.launch().activity();
        screen.until("page ");
        screen.command("crash");
        assertEquals("page file:///android_asset/pair.html", screen.until("page "));
        assertNotSame(first, screen.activity());
    }
}
