package com.velvinia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher intent starts MainActivity on the pairing page or the saved server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static WebView launch() {
        Activity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void unpairedLaunchShowsPairingPage() {
        assertEquals("file:///android_asset/pair.html", shadowOf(launch()).getLastLoadedUrl());
    }

    @Test public void pairedLaunchLoadsTheServersTvPage() {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("hts", Context.MODE_PRIVATE).edit().putString("origin", "https://venue.example").commit();
        assertEquals("https://venue.example/tv", shadowOf(launch()).getLastLoadedUrl());
    }
}
