/*
 * Handles the boot-completed broadcasts by launching MainActivity in a new task, so the screen
 * comes back without anyone touching the device.
 */
package com.velvinia.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Autostart at boot so the box brings the screen back by itself. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent in) {
        String a = in == null ? null : in.getAction();
        // Both the normal and the locked boot actions pass. A null intent or any other action
        // returns without starting anything.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(a) && !Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(a))
            return;
        Intent i = new Intent(ctx, MainActivity.class);
        // NEW_TASK is required because a receiver's context has no activity task to start into.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // If the system refuses the start, the exception is swallowed so the receiver still
        // returns normally.
        try { ctx.startActivity(i); } catch (RuntimeException ignored) { /* starting an activity may be refused here */ }
    }
}
