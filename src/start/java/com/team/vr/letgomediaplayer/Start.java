/*
 * Follows the app from its launcher activity as far as it goes. Each pass starts the last intent
 * the app issued, prints the activity and its extras, optionally taps a channel, then waits for
 * the next intent. The walk ends when nothing new starts, printing any dialog left on screen, or
 * when the app opens something outside its own package. The stub backend runs for the whole walk
 * and is stopped in finally even when a step throws.
 */
package com.team.vr.letgomediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import stubs.backend.StubBackend;

/**
 * Starts the app as a phone's launcher would, with Robolectric as the device and the stub backend
 * serving -Ddata (default stubs/backend/sample). Prints each activity reached and what it shows;
 * with -Dchannel=NAME it taps that channel on the main screen. Run it with the README's start
 * command (mvn test -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        StubBackend backend = new StubBackend(
                Paths.get(System.getProperty("data", "stubs/backend/sample")).toAbsolutePath());
        backend.start();
        try {
            String channel = System.getProperty("channel", "");
            // The walk starts from the same launch intent the device's launcher would send.
            Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            while (next != null) {
                if (!Host.isOwn(next)) {
                    System.out.println("start: the app opens " + next + "; not this app's, stop.");
                    return;
                }
                Activity activity = Host.start(next);
                System.out.println("start: " + activity.getClass().getSimpleName() + " "
                        + describe(next.getExtras()) + (next.getData() == null ? ""
                        : " data=" + next.getData()));
                if (activity instanceof MainActivity) {
                    ListView channels = activity.findViewById(R.id.channels);
                    for (int i = 0; i < channels.getCount(); i++) {
                        System.out.println("start:   channel " + channels.getItemAtPosition(i));
                        // Matches by exact item text. The loop keeps printing the remaining
                        // channels after a tap, and the started intent waits in the queue for
                        // nextStarted.
                        if (channels.getItemAtPosition(i).equals(channel)) {
                            System.out.println("start:   tapping " + channel);
                            channels.performItemClick(null, i, i);
                        }
                    }
                }
                // The player gets the shorter wait because it starts something only when playback
                // fails; other screens may first wait on network replies.
                next = Host.nextStarted(activity instanceof PlayerActivity ? 5000 : 10000);
                // Read at once, without a real wait, to report why the walk stops.
                AlertDialog dialog = Host.dialog(0);
                // A dialog is printed only when the walk ends; if another activity follows, the
                // dialog goes unreported.
                if (next == null && dialog != null) {
                    TextView message = dialog.findViewById(android.R.id.message);
                    System.out.println("start: dialog: " + message.getText());
                }
            }
            System.out.println("start: nothing more is started.");
        } finally {
            backend.stop();
        }
    }

    private static String describe(Bundle extras) {
        StringBuilder text = new StringBuilder();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Builds key=value pairs separated by spaces; trim drops the last space, and no
                // extras gives an empty string.
                text.append(key).append('=').append(extras.get(key)).append(' ');
            }
        }
        return text.toString().trim();
    }
}
