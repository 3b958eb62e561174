/*
 * Drives a Robolectric device for the start runner and the tests. runUntil idles the paused main
 * looper in 100 ms steps while background threads deliver their results. nextStarted and dialog
 * build on it to wait for a started activity or a dialog. start turns a recorded intent into a
 * live activity, so callers loop nextStarted and then start to follow the app from screen to
 * screen.
 */
package com.team.vr.letgomediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The device's part, in Robolectric: runs the main looper while the app's network answers come
 * in, and starts each of the app's activities that the app asks for.
 */
public final class Host {

    private Host() {
    }

    /** Runs the main looper until the condition holds or timeoutMs of real time pass. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        // The timeout counts wall-clock time, not looper time, because network replies arrive on
        // real threads.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Advancing the looper runs posted callbacks and due delayed messages; the short sleep
            // gives worker threads time to post more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports failure instead of swallowing the
                // interrupt.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** The next activity intent the app started, waiting up to timeoutMs for it; or null. */
    public static Intent nextStarted(long timeoutMs) {
        // A one-slot array lets the lambda keep the intent it took, because getNextStartedActivity
        // removes it from the queue and a second call would miss it.
        final Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /** The latest dialog shown, waiting up to timeoutMs for one; or null. */
    public static AlertDialog dialog(long timeoutMs) {
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, timeoutMs);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Starts the app's activity that the intent names, as the device would. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume and makes it visible, as a
        // real launch would.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** True when the intent names one of this app's own activities. */
    public static boolean isOwn(Intent intent) {
        // Implicit intents and intents for other packages, such as a settings screen, answer
        // false.
        return intent.getComponent() != null && intent.getComponent().getPackageName()
                .equals(RuntimeEnvironment.getApplication().getPackageName());
    }
}
