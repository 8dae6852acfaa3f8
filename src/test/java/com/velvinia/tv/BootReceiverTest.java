/*
 * Checks the boot receiver in two ways. Each boot action is broadcast through the application,
 * which exercises the manifest registration, and the test then reads the next started activity.
 * onReceive is also called directly with an unrelated action and with a null intent, and neither
 * may start anything.
 */
package com.velvinia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: the manifest's BootReceiver starts MainActivity in a new task after either boot action. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void bothBootActionsStartMainActivityInANewTask() {
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED}) {
            app.sendBroadcast(new Intent(action));
            // The broadcast is queued on the paused main looper, so without this idle
            // getNextStartedActivity would still find nothing.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            // The action is the assertion message, so a failure names which of the two boot
            // actions broke.
            assertEquals(action, MainActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(action, (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test public void otherActionsStartNothing() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        // A null intent must neither throw nor start an activity.
        new BootReceiver().onReceive(app, null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
