/*
 * These Robolectric tests start PlayerActivity and PlayerF against files served by the backend
 * rule, then inspect the requests the rule logged. The first test checks that playlist and media
 * requests carry the intent's "uagent" and "ref" extras as User-Agent and Referer. The second
 * makes playback fail. PlayerActivity must then hand over to GetLink with the next entry index,
 * while PlayerF must only finish. Both tests rely on Host to start activities and to wait for
 * conditions.
 */
package com.team.vr.letgomediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The rule serves the files given to file() and exposes the requests logged for a path through
     * requests(path).
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /** ADTS frames (AAC LC, 44.1 kHz, stereo) with silent payloads: media ExoPlayer can extract. */
    static byte[] adts(int frames) {
        // Each frame is 23 bytes: a 7-byte header followed by 16 zero payload bytes, which the
        // loop never writes.
        int length = 23;
        byte[] media = new byte[frames * length];
        for (int i = 0; i < frames; i++) {
            // The 13-bit frame length is split across three bytes: 23>>11 is 0, 23>>3 is 2, and
            // (23&7)<<5 is 0xE0. Every frame therefore declares 23 bytes, matching its stride in
            // the array.
            byte[] header = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | (length >> 11)),
                    (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC};
            System.arraycopy(header, 0, media, i * length, header.length);
        }
        return media;
    }

    private Activity play(Class<? extends Activity> player, Intent extras) throws Exception {
        // Sets the component on the caller's intent itself, then starts it through Host.
        return Host.start(extras.setClass(RuntimeEnvironment.getApplication(), player));
    }

    private StubBackend.Request awaitRequest(String path) {
        // Fails the test if Host.runUntil gives up, with a limit of 10000, before the path
        // appears; the first logged request for the path is returned.
        assertTrue(Host.runUntil(() -> !backend.requests(path).isEmpty(), 10000));
        return backend.requests(path).get(0);
    }

    @Test
    public void streamsAreRequestedWithTheEntrysAgentAndReferer() throws Exception {
        // At 1024 samples per AAC frame and 44.1 kHz, 43 frames last about 0.998 s, which matches
        // the playlist's 1.0-second segment.
        backend.file("media/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\nlive.aac\n#EXT-X-ENDLIST\n")
                .file("media/live.aac", adts(43)).file("media/clip.aac", adts(43));

        Activity player = play(PlayerActivity.class, new Intent().putExtra("link", "http://localhost/media/live.m3u8")
                .putExtra("uagent", "Agent/1").putExtra("ref", "http://localhost/r"));
        // The playlist and the segment it lists must both be fetched with the same headers.
        for (String path : new String[] {"/media/live.m3u8", "/media/live.aac"}) {
            StubBackend.Request request = awaitRequest(path);
            assertEquals("Agent/1", request.userAgent);
            assertEquals("http://localhost/r", request.referer);
        }
        player.finish();

        Activity file = play(PlayerF.class, new Intent().putExtra("link", "http://localhost/media/clip.aac")
                .putExtra("uagent", "Agent/2"));
        StubBackend.Request request = awaitRequest("/media/clip.aac");
        assertEquals("Agent/2", request.userAgent);
        // No "ref" extra was given, so PlayerF must send no Referer header at all.
        assertNull(request.referer);
        // A playable file must keep PlayerF running through the 1000 wait.
        assertFalse(Host.runUntil(file::isFinishing, 1000));
    }

    @Test
    public void failedPlaybackOpensGetLinkForTheNextEntryOrJustFinishes() throws Exception {
        // The served body is not a valid playlist, so playback is made to fail.
        backend.file("media/broken.m3u8", "not a playlist");

        Activity player = play(PlayerActivity.class, new Intent().putExtra("link", "http://localhost/media/broken.m3u8")
                .putExtra("uname", "VTV1").putExtra("ulink", 2));
        Intent next = Host.nextStarted(10000);
        assertEquals(GetLink.class.getName(), next.getComponent().getClassName());
        assertEquals("VTV1", next.getStringExtra("uName"));
        // The extras arrive as "uname" and "ulink" but leave as "uName" and "uLink", and the index
        // advances from 2 to 3.
        assertEquals(3, next.getIntExtra("uLink", -1));
        assertTrue(player.isFinishing());

        Activity plain = play(PlayerF.class, new Intent().putExtra("link", "http://localhost/media/broken.m3u8"));
        assertTrue(Host.runUntil(plain::isFinishing, 10000));
        // After the failure, PlayerF must have started no other activity.
        assertNull(Host.nextStarted(0));
    }
}
