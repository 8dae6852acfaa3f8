/*
 * Hosts a full-screen WebView that shows either the saved server's /tv page or a bundled pairing
 * page, and runs the pairing handshake that produces the saved server. The pairing page calls the
 * Bridge to begin. openBox registers the hash of a fresh secret with the relay, poll waits until
 * the box is done, and claim redeems the secret at the returned origin for a display cookie, then
 * saves the origin and loads it. Requests run on one worker thread and hop back to the main thread
 * through the handler. pairGen is the shared counter that makes steps from older attempts drop
 * their work. Client tracks whether the current page is a bundled asset, which gates the bridge
 * and the script callbacks, and turns main-frame load failures into the offline page.
 */
package com.velvinia.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One activity: WebView + relay box pairing + bundled fallbacks, nothing else.
 *
 * Trust model: no remote URL ever enters this WebView except via
 * (a) the user typing it manually on our own asset page, or (b) a pairing handshake that
 * (b1) generated a secret ON THIS DEVICE, (b2) registered SHA-256(secret) in a
 * box, and (b3) got back, for that exact secret, an authorized origin with a
 * claim cookie.  The relay URL is fixed in the app (Net.RELAY; only a JVM host's
 * velvinia.relay property changes it).
 */
public class MainActivity extends Activity {
    /**
     * Preferences file whose only key here is the saved origin.
     */
    private static final String PREFS = "hts";
    private static final String K_ORIGIN = "origin";
    /**
     * Prefix of the bundled pages. onPageStarted compares each URL against it to set onAssetPage.
     */
    private static final String ASSET = "file:///android_asset/";

    /**
     * Main-thread handler. Every WebView call from the worker or the bridge, and every retry
     * timer, is posted through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so relay and claim requests run one at a time in submission order. It is
     * shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private WebView web;
    private SharedPreferences prefs;

    // Pairing state.
    private volatile int pairGen;     // bump to invalidate an in-flight handshake
    /**
     * openBox sets secret and hash on the main thread and box on the worker. poll copies all three
     * into locals before queuing its request.
     */
    private String secret, hash, box;
    /**
     * Counts consecutive failed box requests for openBox's backoff. It resets to zero once a box
     * is created.
     */
    private int failures;
    /**
     * Volatile because the bridge reads it off the main thread while Client writes it on the main
     * thread.
     */
    private volatile boolean onAssetPage;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the display awake for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        web = new WebView(this);
        web.setBackgroundColor(android.graphics.Color.parseColor("#020617"));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);          // to read our own asset fallback pages only
        s.setAllowContentAccess(false);
        // Appends the app name and version to the default WebView user agent.
        s.setUserAgentString(s.getUserAgentString() + " VelviNiaTV/" + BuildConfigLite.VERSION);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are refused in this WebView. First-party cookies, such as the
        // display cookie that claim sets, still apply.
        cm.setAcceptThirdPartyCookies(web, false);
        // Exposed to page scripts as window.HTS. Every method except version checks onAssetPage
        // itself.
        web.addJavascriptInterface(new Bridge(), "HTS");
        web.setWebViewClient(new Client());
        setContentView(web);
        // From API 33, back arrives through the dispatcher. Older versions route it through
        // onKeyDown, so handleBack runs on either path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher()
            .registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        hideBars();
        // Runs after setWebViewClient, so Client sees the first page start and sets onAssetPage.
        start();
    }

    /**
     * Immersive mode can be lost when the activity pauses or focus moves to a dialog, so it is
     * reapplied on resume and whenever focus returns.
     */
    @Override protected void onResume() { super.onResume(); hideBars(); }
    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) hideBars(); }
    private void hideBars() {
        // The sticky immersive flags hide the status and navigation bars. A swipe shows them
        // briefly, and they hide again on their own.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * The stored value goes through cleanOrigin again, so a missing value or one that no longer
     * passes yields null.
     */
    private String origin() { return Net.cleanOrigin(prefs.getString(K_ORIGIN, null)); }

    private void start() {
        String o = origin();
        if (o != null) web.loadUrl(o + "/tv"); else web.loadUrl(ASSET + "pair.html");
    }

    /**
     * The asset-page check runs when the post executes on the main thread, so a callback queued
     * before navigating away is dropped.
     */
    private void js(final String expr) { ui.post(() -> { if (onAssetPage) web.evaluateJavascript(expr, null); }); }

    /* ------------------------- relay-box handshake ------------------------- */

    private void openBox() {
        // Incrementing invalidates every pending poll, claim and retry of earlier attempts, since
        // each compares its captured gen before acting.
        final int gen = ++pairGen;
        // A fresh secret is made for each attempt. Only its hash leaves the device in this
        // request.
        secret = Net.newSecret();
        hash = Net.hashOf(secret);
        io.execute(() -> {
            try {
                String body = new JSONObject().put("h", hash).toString();
                Net.Res r = Net.request("POST", Net.RELAY + "/api/box", body, null);
                // An attempt that is superseded while its request is in flight stops silently: it
                // shows no code and schedules no retry.
                if (gen != pairGen) return;
                // A non-200 status falls into the catch block and shares the backoff used for
                // network and JSON errors.
                if (r.status != 200) throw new IllegalStateException("relay " + r.status);
                JSONObject j = new JSONObject(r.body);
                // The box id used to build poll's /take URL.
                box = j.getString("r");
                failures = 0;
                // Values pass through JSONObject.quote so they reach the page as string literals.
                // The callback runs only if the page defines window.onBox, and expires_in defaults
                // to 600 when absent.
                js("window.onBox && window.onBox(" + JSONObject.quote(j.getString("url"))
                        + "," + JSONObject.quote(j.getString("code")) + "," + j.optInt("expires_in", 600) + ")");
                // The first poll comes after 2.5 s and carries this attempt's gen.
                ui.postDelayed(() -> poll(gen), 2500);
            } catch (Exception e) {
                if (gen != pairGen) return;
                failures++;
                js("window.onNet && window.onNet(false)");
                // The delay grows by 3 s per consecutive failure and caps at 30 s: 1 failure gives
                // 3 s, 4 give 12 s, and 10 or more give 30 s.
                long backoff = Math.min(30_000, 3_000L * failures);
                // The retry runs only if no newer attempt has started and the pairing page is
                // still showing.
                ui.postDelayed(() -> { if (gen == pairGen && onAssetPage) openBox(); }, backoff);
            }
        });
    }

    private void poll(final int gen) {
        // Ends the loop once superseded or once the WebView has left the asset page.
        if (gen != pairGen || !onAssetPage) return;
        // Captured on the main thread, so the request uses this attempt's values even if the
        // fields change before the worker runs it.
        final String b = box, h = hash, sec = secret;
        io.execute(() -> {
            try {
                Net.Res r = Net.request("POST", Net.RELAY + "/api/box/" + b + "/take",
                        new JSONObject().put("h", h).toString(), null);
                if (gen != pairGen) return;
                // A body that is not JSON, such as an empty error body, throws and is handled as a
                // network failure with a 5 s retry.
                JSONObject j = new JSONObject(r.body);
                String st = j.optString("state");
                // Any reply that parses tells the page the device is online.
                js("window.onNet && window.onNet(true)");
                if ("done".equals(st)) {
                    // The origin from the relay is sanitized exactly like manual entry. If it is
                    // rejected, pairing restarts with a new code.
                    final String origin = Net.cleanOrigin(j.optString("origin"));
                    if (origin == null) { ui.post(this::openBox); return; }
                    js("window.onClaiming && window.onClaiming("
                            + JSONObject.quote(origin.replaceFirst("^https?://", "")) + ")");
                    // claim runs its own retry loop on the worker, so poll schedules nothing more
                    // on this branch.
                    claim(gen, origin, sec);
                } else if ("gone".equals(st) || r.status == 403) {
                    ui.post(this::openBox);                 // expired or refused: new code
                } else {
                    // Any other state, including an empty one, keeps polling every 2 s.
                    ui.postDelayed(() -> poll(gen), 2000);  // still waiting to be scanned
                }
            } catch (Exception e) {
                if (gen != pairGen) return;
                js("window.onNet && window.onNet(false)");
                // Network and parse errors retry more slowly, after 5 s.
                ui.postDelayed(() -> poll(gen), 5000);
            }
        });
    }

    /** Redeem our pending secret against the authorized origin, planting the
     *  display cookie in our jar. */
    private void claim(final int gen, final String origin, final String sec) {
        io.execute(() -> {
            // Makes up to five tries, 2 s apart, each sending the secret as the htv_pending
            // cookie. The loop stops early if a newer attempt starts.
            for (int attempt = 0; attempt < 5 && gen == pairGen; attempt++) {
                try {
                    // Net.request does not follow redirects, so a 3xx body here usually fails to
                    // parse and uses up an attempt.
                    Net.Res r = Net.request("GET", origin + "/api/tv/pair/status", null,
                            "htv_pending=" + sec);
                    JSONObject j = new JSONObject(r.body);
                    String display = null;
                    // Keeps the last matching Set-Cookie value whole, attributes included, for
                    // CookieManager.setCookie.
                    for (String sc : r.setCookies)
                        if (sc.startsWith("htv_display=")) display = sc;
                    // Success needs both the active state and the cookie. Either one alone counts
                    // as not ready, and the loop retries.
                    if ("active".equals(j.optString("state")) && display != null) {
                        final String cookie = display;
                        // Setting the cookie, saving the origin and navigating all happen on the
                        // main thread in this order, so the /tv load carries the display cookie.
                        // flush persists the cookie to storage.
                        ui.post(() -> {
                            CookieManager cm = CookieManager.getInstance();
                            cm.setCookie(origin, cookie);
                            cm.flush();
                            prefs.edit().putString(K_ORIGIN, origin).apply();
                            // Ends this attempt so no pending poll or retry acts once the origin
                            // is saved.
                            pairGen++;
                            web.loadUrl(origin + "/tv");
                        });
                        // Returning here skips the failure report below.
                        return;
                    }
                    // The expired and none states end the retries at once. Exceptions and other
                    // states each use up an attempt.
                    if ("expired".equals(j.optString("state"))) break;
                    if ("none".equals(j.optString("state"))) break;
                } catch (Exception ignored) {}
                // An interrupt, such as shutdownNow from onDestroy, exits without reporting a
                // failure.
                try { Thread.sleep(2000); } catch (InterruptedException ie) { return; }
            }
            // Reached after five failed tries, an expired or none state, or a superseded gen. The
            // js helper still drops the callback off the asset page.
            js("window.onClaimFailed && window.onClaimFailed()");
            // After 6 s a fresh attempt starts, unless another has begun in the meantime.
            ui.postDelayed(() -> { if (gen == pairGen) openBox(); }, 6000);
        });
    }

    private void offline(String reason) {
        String o = origin();
        // The host has no scheme, and it is empty when no origin is saved.
        String host = o != null ? o.replaceFirst("^https?://", "") : "";
        // Both values are URI-encoded into the query. Loading an asset page sets onAssetPage, so
        // errors on the offline page itself do not trigger offline again.
        web.loadUrl(ASSET + "offline.html?why=" + Uri.encode(reason) + "&host=" + Uri.encode(host));
    }

    /* ------------------------------ controls ------------------------------ */

    @Override public boolean onKeyDown(int code, KeyEvent ev) {
        // The menu key opens the menu and is consumed.
        if (code == KeyEvent.KEYCODE_MENU) { showMenu(); return true; }
        if (code == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { handleBack(); return true; }
        return super.onKeyDown(code, ev);
    }
    private void handleBack() {
        // On the asset page, the page decides. evaluateJavascript returns the result as JSON text,
        // so only a literal true consumes back, and anything else opens the menu.
        if (onAssetPage) web.evaluateJavascript("window.onBack ? window.onBack() : false",
                v -> { if (!"true".equals(v)) showMenu(); });
        else showMenu();
    }

    private void showMenu() {
        String o = origin();
        // Empty when unpaired, which leaves the title without a server part.
        String where = o == null ? "" : o.replaceFirst("^https?://", "");
        String[] items = {
            "רענון · Reload",
            "החלפת שרת / חיבור מחדש · Change server",
            "יציאה · Exit"
        };
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("VelviNia TV " + BuildConfigLite.VERSION + (where.isEmpty() ? "" : " · " + where))
            .setItems(items, (d, which) -> {
                // Item 0 reloads the saved origin or the pairing page, item 1 asks before
                // disconnecting, and item 2 closes the task.
                if (which == 0) start();
                else if (which == 1) confirmReset();
                else finishAndRemoveTask();
            }).show();
    }

    private void confirmReset() {
        AlertDialog dlg = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("לנתק את המסך מהשרת? · Disconnect this screen?")
            .setMessage("המסך יציג QR חדש לחיבור. · The screen will show a new QR to connect.")
            .setPositiveButton("כן · Yes", (d, w) -> {
                // Removing the origin first makes start fall back to the pairing page. Cookie
                // removal is asynchronous and is flushed in its completion callback.
                prefs.edit().remove(K_ORIGIN).apply();
                CookieManager.getInstance().removeAllCookies(ok -> CookieManager.getInstance().flush());
                web.clearCache(true);
                start();
            })
            .setNegativeButton("ביטול · Cancel", null)
            .create();
        dlg.setOnShowListener(d -> {   // focus "cancel" so a stray DPAD_CENTER cannot disconnect
            Button cancel = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (cancel != null) cancel.requestFocus();
        });
        dlg.show();
    }

    /**
     * Bumps pairGen so queued timers and worker tasks drop their work, interrupts the worker, then
     * releases the WebView.
     */
    @Override protected void onDestroy() { pairGen++; io.shutdownNow(); if (web != null) web.destroy(); super.onDestroy(); }

    /* ------------------------------ WebView glue ------------------------------ */

    private final class Bridge {
        /**
         * Bridge methods run off the main thread, so every WebView or activity action is posted to
         * ui.
         */
        @JavascriptInterface public void begin() { if (!onAssetPage) return; ui.post(MainActivity.this::openBox); }
        @JavascriptInterface public void retry() { if (!onAssetPage) return; ui.post(MainActivity.this::start); }
        /**
         * Has no asset-page check and returns the version on any page.
         */
        @JavascriptInterface public String version() { return BuildConfigLite.VERSION; }
        /**
         * Returns the saved host without its scheme. It is empty off the asset page or when
         * unpaired.
         */
        @JavascriptInterface public String server() { if (!onAssetPage) return ""; String o = origin(); return o == null ? "" : o.replaceFirst("^https?://", ""); }
        /** Advanced manual entry — only honored from OUR OWN asset page.
         *  Never callable from a remote page (onAssetPage is false there). */
        @JavascriptInterface public boolean manual(String raw) {
            if (!onAssetPage) return false;
            final String o = Net.cleanOrigin(raw);
            // Returns false at once for input that cleanOrigin rejects. True only means the load
            // was queued, not that the server answered.
            if (o == null) return false;
            ui.post(() -> {
                // Cancels any pairing attempt before switching to the typed server.
                pairGen++;
                prefs.edit().putString(K_ORIGIN, o).apply();
                web.loadUrl(o + "/tv");
            });
            return true;
        }
    }

    private final class Client extends WebViewClient {
        @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
            // Only URLs under the bundled asset prefix count, so a remote URL whose path merely
            // contains android_asset does not.
            onAssetPage = url != null && url.startsWith(ASSET);
        }
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            Uri u = r.getUrl();
            String o = origin();
            String here = u.getScheme() + "://" + u.getAuthority();
            return o == null || !o.equalsIgnoreCase(here);   // off-origin navigations are blocked
        }
        @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
            // Only main-frame failures on a remote page switch to the offline page. Subresource
            // errors are ignored.
            if (r.isForMainFrame() && !onAssetPage) offline("net");
        }
        @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse resp) {
            // A 404 is reported as off, and any other 4xx or 5xx as http.
            if (r.isForMainFrame() && !onAssetPage && resp.getStatusCode() >= 400)
                offline(resp.getStatusCode() == 404 ? "off" : "http");
        }
        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            recreate();  // WebView crash: rebuild instead of the default kill
            return true;
        }
    }
}
