package com.velvinia.tv;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's renderer, which Robolectric lacks: each load is reported to the app's
 * WebViewClient as a WebView does (page start, http(s) main-frame fetch with the CookieManager's
 * cookie, its failure or HTTP error, page finish); pair.html calls HTS.begin() as that page does;
 * scripts run nowhere but are logged, and window.onBack answers {@link #onBack}.
 */
@Implements(WebView.class)
public class Renderer extends ShadowWebView {
    /** What the screen did, in order: "page <url>", "status <code>", "error <why>", "js <script>". */
    static final List<String> log = new ArrayList<>();
    /** The bundled page's answer to window.onBack(). */
    static boolean onBack;

    @RealObject private WebView real;

    @Implementation @Override protected void loadUrl(String url) {
        super.loadUrl(url);
        new Handler(Looper.getMainLooper()).post(() -> navigate(url));
    }

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> done) {
        super.evaluateJavascript(script, done);
        log.add("js " + script);
        if (done != null) new Handler(Looper.getMainLooper())
                .post(() -> done.onReceiveValue(script.contains("window.onBack") ? String.valueOf(onBack) : "null"));
    }

    /** A main-frame navigation: what a WebView does after loadUrl or an allowed link click. */
    void navigate(String url) {
        WebViewClient c = getWebViewClient();
        WebResourceRequest req = request(url);
        log.add("page " + url);
        c.onPageStarted(real, url, null);
        if (url.startsWith("http")) try {
            HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) h.setRequestProperty("Cookie", cookie);
            int status = h.getResponseCode();
            log.add("status " + status);
            if (status >= 400) c.onReceivedHttpError(real, req,
                    new WebResourceResponse("text/html", "utf-8", status, "HTTP " + status, Map.of(), null));
        } catch (IOException e) {
            log.add("error " + e);
            c.onReceivedError(real, req, new WebResourceError() {
                @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                @Override public CharSequence getDescription() { return e.toString(); }
            });
        } else if (url.startsWith("file:///android_asset/pair.html")) call("begin");
        c.onPageFinished(real, url);
    }

    /** A page script calling window.HTS.name(args). */
    Object call(String name, Object... args) {
        Object bridge = getJavascriptInterface("HTS");
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(name)) try {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        throw new IllegalArgumentException(name);
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
