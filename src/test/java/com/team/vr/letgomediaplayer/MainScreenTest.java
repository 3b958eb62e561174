/*
 * These Robolectric tests drive MainActivity through its screen. Choosing a channel must start
 * GetLink with that channel's link as data and its name as an extra. The policy control must start
 * Policy, whose WebView must receive the bundled page as decoded by Policy.readStream. readStream
 * is itself checked on long multibyte UTF-8 text and on null.
 */
package com.team.vr.letgomediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void choosingAChannelOpensGetLinkWithItsEntry() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The static context that MainActivity exposes must be the application instance once the
        // activity is set up.
        assertSame(RuntimeEnvironment.getApplication(), MainActivity.getAppContext());
        String[] names = main.getResources().getStringArray(R.array.channel_names);
        String[] links = main.getResources().getStringArray(R.array.channel_links);

        ListView channels = main.findViewById(R.id.channels);
        assertEquals(names.length, channels.getCount());
        // Position 2 and id 2 select the third channel, so the started intent must carry links[2]
        // and names[2].
        channels.performItemClick(null, 2, 2);

        Intent getLink = Host.nextStarted(0);
        assertEquals(GetLink.class.getName(), getLink.getComponent().getClassName());
        assertEquals(links[2], getLink.getData().toString());
        assertEquals(names[2], getLink.getStringExtra(GetLink.CHANNEL_EXTRA));
    }

    @Test
    public void policyControlShowsTheBundledPolicyPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.policy).performClick();

        // Host.start brings the intent that Host reports as next started to life as a real Policy
        // activity, so its views can be inspected.
        Policy policy = (Policy) Host.start(Host.nextStarted(0));
        WebView page = policy.findViewById(R.id.webView);
        try (InputStream asset = policy.getAssets().open("privacy-policy.htm")) {
            // The shadow records only loadDataWithBaseURL calls, so this holds only if Policy
            // hands the page text to that method.
            assertEquals(Policy.readStream(asset),
                    shadowOf(page).getLastLoadDataWithBaseURL().data);
        }
    }

    @Test
    public void readStreamDecodesUtf8AcrossChunksAndTakesNullAsEmpty() throws Exception {
        StringBuilder text = new StringBuilder();
        // The accented phrase is repeated until the text has at least 3000 characters. Each
        // accented letter takes two or three UTF-8 bytes, so the byte stream is long enough to
        // span several read chunks, as the test's name requires.
        while (text.length() < 3000) {
            text.append("Chú ý: kênh ");
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        assertEquals(text.toString(), Policy.readStream(new ByteArrayInputStream(bytes)));
        assertEquals("", Policy.readStream(null));
    }
}
