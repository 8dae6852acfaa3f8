/*
 * Loads pair.html and offline.html from target/assets into HtmlUnit through a mock connection. A
 * script is injected into each page's head so window.HTS exists before the page's own scripts run,
 * and every bridge call is recorded in calls. The tests then call the pages' global callbacks as
 * the app would and read element text, visibility and focus.
 */
package com.velvinia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Test;

/** The bundled pages as a browser runs them from the built assets, with a window.HTS stand-in. */
public class PagesTest {
    /**
     * The host is never contacted, because the mock connection answers every request.
     */
    private static final String BASE = "http://assets.test/";
    /** Records each call in window.calls; manual() accepts only "ok". */
    private static final String HTS = "<script>var calls = []; window.HTS = {"
        + " begin: function () { calls.push('begin'); },"
        + " manual: function (t) { calls.push(t); return t === 'ok'; },"
        + " retry: function () { calls.push('retry'); }, version: function () { return '1.0.0'; } };</script>";

    private final WebClient browser = new WebClient();
    private HtmlPage page;

    @After public void close() { browser.close(); }

    private void open(String url) throws Exception {
        MockWebConnection web = new MockWebConnection();
        for (String name : new String[] {"pair.html", "offline.html", "page.css", "qrcode.min.js"}) {
            // Reads the built assets, so target/assets must be populated before these tests run.
            String body = new String(Files.readAllBytes(Paths.get("target/assets", name)), "UTF-8");
            String type = name.endsWith(".js") ? "text/javascript" : name.endsWith(".css") ? "text/css" : "text/html";
            // Every literal "<head>" receives the script, so a page whose head tag carries
            // attributes would get no bridge.
            web.setResponse(new URL(BASE + name), body.replace("<head>", "<head>" + HTS), type);
        }
        // Any other URL, such as a file missing from the list above, gets a 404.
        web.setDefaultResponse("", 404, "Not Found", "text/plain");
        browser.setWebConnection(web);
        page = browser.getPage(BASE + url);
    }

    /**
     * Returns the script's result as a Java value, so booleans compare against false and true.
     */
    private Object js(String script) { return page.executeJavaScript(script).getJavaScriptResult(); }

    private String text(String id) { return page.getElementById(id).getTextContent(); }

    @Test public void pairBeginsAndShowsEachState() throws Exception {
        open("pair.html");
        assertEquals("begin", js("calls.join()"));
        assertEquals("VelviNia TV 1.0.0", text("ver"));
        // 600 seconds shows as 10:00, and the pattern also accepts 9:5x in case the countdown has
        // already ticked.
        js("onBox('http://localhost:8787/p/AB12CD', 'AB12CD', 600)");
        assertTrue(page.getElementById("qr").getChildElementCount() > 0);
        assertEquals("AB12CD", text("code"));
        assertTrue(text("left"), text("left").matches(".*Time left (10:00|9:5\\d)"));
        js("onNet(false)");
        assertEquals(false, js("$('offline').hidden"));
        js("onNet(true)");
        assertEquals(true, js("$('offline').hidden"));
        js("onClaiming('venue.example')");
        assertTrue(text("status").contains("Connecting to venue.example"));
        js("onClaimFailed()");
        assertTrue(text("status").contains("Pairing failed, a new code follows"));
    }

    @Test public void pairManualPanelPassesTextAndBackClosesIt() throws Exception {
        open("pair.html");
        // With the panel closed onBack answers false, leaving BACK to the app. With the panel open
        // it answers true and closes the panel.
        assertEquals(false, js("onBack()"));
        page.getElementById("open").click();
        // Opening the panel moves focus to the address field.
        assertEquals("addr", page.getFocusedElement().getId());
        js("$('addr').value = 'nope'");
        page.getElementById("go").click();
        // The bridge's manual accepts only "ok", so "nope" shows the error line.
        assertEquals(false, js("$('bad').hidden"));
        js("$('addr').value = 'ok'");
        page.getElementById("go").click();
        assertEquals(true, js("$('bad').hidden"));
        assertEquals("begin,nope,ok", js("calls.join()"));
        assertEquals(true, js("onBack()"));
        assertEquals(true, js("$('panel').hidden"));
        assertEquals(false, js("onBack()"));
    }

    @Test public void offlineSaysWhyNamesHostAndRetries() throws Exception {
        String[][] cases = {{"net", "No connection to the server"}, {"off", "not enabled on the server"},
            {"http", "answered with an error"}};
        for (String[] c : cases) {
            // The host is percent-encoded, as the app passes it, and the page must display it
            // decoded.
            open("offline.html?why=" + c[0] + "&host=venue.example%3A8443");
            assertTrue(text("why").contains(c[1]));
            assertEquals("venue.example:8443", text("host"));
        }
        // After the loop the page is the last case, the http one.
        assertEquals("VelviNia TV 1.0.0", text("ver"));
        assertEquals("retry", page.getFocusedElement().getId());
        page.getFocusedElement().click();
        assertEquals("retry", js("calls.join()"));
    }
}
