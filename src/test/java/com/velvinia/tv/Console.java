/*
 * Drives the app end to end, from a terminal or from the other tests. launch starts the relay and
 * venue servers once per JVM, copies the manifest's back-callback opt-in into the application
 * info, and builds MainActivity through Robolectric. activity, web and renderer then reach the
 * live screen. run advances the main looper by the wall-clock time since its last pass, prints new
 * Renderer.log lines and dialogs through show, and passes each stdin line to command. until is the
 * faster loop the tests use, and both loops keep cursors into the static Renderer.log, which
 * launch clears.
 */
package com.velvinia.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Button;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import stubs.RelayVenue;

/**
 * The start command (README): starts stubs/RelayVenue on the ports of velvinia.relay and venue.port,
 * then MainActivity under Robolectric as the launcher does, with {@link Renderer} as its WebView's
 * renderer. It runs the main looper in real time, prints what the screen shows and takes one command
 * a line on stdin. The tests drive the screen through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    static final String HELP = "commands: menu, back [true|false], select <n>, yes, cancel, manual <text>,"
            + " retry, open <url>, info, crash, wait <seconds>, quit";
    /**
     * Static, so every Console and every test class in one JVM shares one server pair, and the
     * ports are bound only once.
     */
    private static RelayVenue standIn;
    private ActivityController<MainActivity> screen;
    /**
     * printed is the index of the next Renderer.log line that show prints, and seen is the next
     * one that until inspects. launch resets both to 0 because it clears the log.
     */
    private int printed, seen;
    /**
     * The last dialog show printed, so each dialog is printed once even though show runs about
     * every 50 ms.
     */
    private AlertDialog shown;

    public static void main(String[] a) {
        // run is executed as a JUnit test so that the Robolectric runner sets up the Android
        // environment. The exit code is 1 if anything failed.
        Result r = new JUnitCore().run(Console.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The relay and venue stand-in, started once per JVM on the ports the settings name. */
    static synchronized RelayVenue standIn() throws IOException {
        // The relay port is taken from the relay URL and the venue port from the system property
        // venue.port. That property must be set, because Integer.getInteger returns null otherwise
        // and unboxing null into the int parameter throws.
        if (standIn == null) standIn = new RelayVenue(URI.create(Net.RELAY).getPort(), Integer.getInteger("venue.port"));
        return standIn;
    }

    @Test public void run() throws Exception {
        launch();
        System.out.println("relay " + Net.RELAY + "\n" + HELP);
        BlockingQueue<String> in = new LinkedBlockingQueue<>();
        // Blocking reads happen on this thread so the loop below keeps idling the looper. At end
        // of input it queues quit, which ends the loop.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = r.readLine()) != null; ) in.add(l);
            } catch (IOException ignored) {}
            in.add("quit");
        });
        // A daemon thread, so a readLine still blocked after run returns does not keep the JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
        // waitUntil 0 means no wait is pending.
        long last = System.nanoTime(), waitUntil = 0;
        while (!activity().isFinishing()) {
            String line = null;
            // During a wait, input stays queued and only the clock advances. Otherwise poll blocks
            // for at most 50 ms, so the looper moves forward roughly 20 times a second.
            if (System.nanoTime() < waitUntil) Thread.sleep(50); else line = in.poll(50, TimeUnit.MILLISECONDS);
            long now = System.nanoTime();
            // Idles the paused main looper by the real elapsed time, so delayed posts fire as they
            // would on a device. For example, a pass taking 60 ms idles it for 60 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            show();
            if (line == null || line.isBlank()) continue;
            if (line.trim().equals("quit")) break;
            // Any line starting with wait is taken as one, and the rest must parse as a double.
            // "wait 2.5" puts waitUntil 2.5e9 ns ahead, while an unparsable rest throws
            // NumberFormatException and ends run.
            if (line.startsWith("wait")) waitUntil = now + (long) (Double.parseDouble(line.substring(4).trim()) * 1e9);
            else {
                String out = command(line);
                if (out != null) System.out.println(out);
            }
        }
        System.out.println("exit");
    }

    Console launch() throws Exception {
        standIn();
        // A second launch within one test first tears down the previous activity.
        if (screen != null) close();
        Renderer.log.clear();
        printed = seen = 0;
        // Robolectric's package parser drops android:enableOnBackInvokedCallback; Android 15 keeps it here.
        Element app = (Element) DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("application").item(0);
        // Only the literal value true sets the flag, and an absent attribute leaves it clear. The
        // flag is set before buildActivity so the new activity is created with it.
        if (app.getAttributeNS("http://schemas.android.com/apk/res/android", "enableOnBackInvokedCallback").equals("true"))
            RuntimeEnvironment.getApplication().getApplicationInfo().privateFlagsExt
                    |= ApplicationInfo.PRIVATE_FLAG_EXT_ENABLE_ON_BACK_INVOKED_CALLBACK;
        // Launched with MAIN and LEANBACK_LAUNCHER, as a TV launcher does. setup drives the
        // activity through create, start and resume and makes it visible.
        screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)).setup();
        return this;
    }

    /**
     * Tears the activity down in reverse lifecycle order.
     */
    void close() { screen.pause().stop().destroy(); }

    MainActivity activity() { return screen.get(); }
    /**
     * Relies on the WebView being the first child of the content view.
     */
    WebView web() { return (WebView) ((ViewGroup) activity().findViewById(android.R.id.content)).getChildAt(0); }
    /**
     * Returns the Renderer shadow bound to this WebView, whose navigate and call write to the
     * shared log.
     */
    Renderer renderer() { return Shadow.extract(web()); }

    /** One stdin command; returns what to print, if anything. */
    String command(String line) {
        // The line is split into at most two parts, so a URL or manual text with spaces stays one
        // argument. "manual  " trims to "manual", which leaves arg empty.
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        // select, yes and cancel act on the most recently created dialog.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        switch (w[0]) {
            case "menu": key(KeyEvent.KEYCODE_MENU); return null;
            // Sets what the page's window.onBack will answer before delivering BACK. A bare "back"
            // makes it answer false.
            case "back": Renderer.onBack = arg.equals("true"); back(); return null;
            case "select": shadowOf(d).clickOnItem(Integer.parseInt(arg)); return null;
            case "yes": d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); return null;
            case "cancel": d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); return null;
            // manual, retry and info invoke the HTS bridge directly, as page script would.
            case "manual": return "HTS.manual -> " + renderer().call("manual", arg);
            case "retry": renderer().call("retry"); return null;
            case "info": return "HTS.version() " + renderer().call("version") + ", HTS.server() " + renderer().call("server");
            case "open":
                // Asks the app's WebViewClient first, as a WebView does for a link. If it returns
                // true the load is reported as blocked; otherwise Renderer performs the
                // navigation.
                if (renderer().getWebViewClient().shouldOverrideUrlLoading(web(), Renderer.request(arg))) return "blocked " + arg;
                renderer().navigate(arg);
                return null;
            case "crash":
                // Reports a crashed renderer to the app's WebViewClient.
                renderer().getWebViewClient().onRenderProcessGone(web(), new RenderProcessGoneDetail() {
                    @Override public boolean didCrash() { return true; }
                    @Override public int rendererPriorityAtExit() { return 0; }
                });
                return null;
            default: return HELP;
        }
    }

    private void key(int code) {
        // A key down followed by a key up, as one press on a remote.
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** BACK as Android 15 delivers it: to the window's top OnBackInvokedCallback once the app opts in. */
    private void back() {
        WindowOnBackInvokedDispatcher d = activity().getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        // If the app has not opted in, or no callback is registered, BACK is sent as a key event
        // instead.
        OnBackInvokedCallback top = d.isOnBackInvokedCallbackEnabled() ? d.getTopCallback() : null;
        if (top != null) top.onBackInvoked(); else key(KeyEvent.KEYCODE_BACK);
    }

    /** Prints the screen's new log lines and a newly shown dialog. */
    private void show() {
        while (printed < Renderer.log.size()) System.out.println(Renderer.log.get(printed++));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing to print when there is no dialog, it is hidden, or it was already printed.
        if (d == null || !d.isShowing() || d == shown) return;
        shown = d;
        StringBuilder b = new StringBuilder("dialog: " + shadowOf(d).getTitle());
        if (shadowOf(d).getMessage().length() > 0) b.append("\n  ").append(shadowOf(d).getMessage());
        // Items are read only when the dialog has a list view.
        CharSequence[] items = d.getListView() == null ? new CharSequence[0] : shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) b.append("\n  ").append(i).append(": ").append(items[i]);
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = d.getButton(which);
            // Buttons without text are skipped.
            if (button != null && button.getText().length() > 0)
                b.append("\n  [").append(button.getText()).append(button.isFocused() ? "] focused" : "]");
        }
        System.out.println(b);
    }

    /** For tests: runs the main looper, faster than real time, until a log line starts with prefix. */
    String until(String prefix) throws InterruptedException {
        // Runs at most 1000 steps of 100 ms of looper time (100 s simulated), sleeping 5 ms per
        // step so the local HTTP servers can answer. seen is not reset between calls, so each
        // match is consumed and successive calls return successive matching lines.
        for (int step = 0; step < 1000; step++) {
            while (seen < Renderer.log.size()) if (Renderer.log.get(seen++).startsWith(prefix)) return Renderer.log.get(seen - 1);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("no " + prefix + " in " + Renderer.log);
    }
}
