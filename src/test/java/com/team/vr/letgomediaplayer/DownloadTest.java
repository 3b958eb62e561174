/*
 * Checks the download path end to end against the stub backend. A clip is served, downloaded
 * through the application's DownloadManager and recorded in the tracked file. It is then read back
 * after the server stops, so it must come from the cache, and finally removed, which must empty
 * the tracked file. Every wait goes through Host.runUntil because the download runs on worker
 * threads.
 */
package com.team.vr.letgomediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private static List<String> tracked(TVApplication app) throws Exception {
        // Looks in the external files folder when there is one, else the internal one; a missing
        // file reads as no tracked URIs.
        File dir = app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
        File file = new File(dir, "tracked_actions");
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
    }

    @Test
    public void downloadIsCachedTrackedReadBackOfflineAndDroppedWhenRemoved() throws Exception {
        // Bytes from PlayerTest.adts(100), served as media/clip.aac and compared byte for byte
        // after the read-back.
        byte[] clip = PlayerTest.adts(100);
        backend.file("media/clip.aac", clip);
        TVApplication app = (TVApplication) RuntimeEnvironment.getApplication();
        // The device's network has internet access, as the download requirements ask.
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        DownloadManager downloads = app.getDownloadManager();
        // Pins the manager's configured limits: two parallel downloads and five retries.
        assertEquals(2, downloads.getMaxParallelDownloads());
        assertEquals(5, downloads.getMinRetryCount());
        Uri uri = Uri.parse("http://localhost/media/clip.aac");

        // The id clip is what the index lookup and removeDownload use below.
        downloads.addDownload(new DownloadRequest.Builder("clip", uri).build());
        // resumeDownloads clears any global pause so the queued request can run.
        downloads.resumeDownloads();
        // Checked exceptions can't leave the BooleanSupplier, so they are rethrown as
        // AssertionError to fail the test.
        assertTrue(Host.runUntil(() -> {
            try {
                Download download = downloads.getDownloadIndex().getDownload("clip");
                return download != null && download.state == Download.STATE_COMPLETED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20000));
        // The tracked file is written from a listener callback after completion, so it gets a wait
        // of its own.
        assertTrue(Host.runUntil(() -> {
            try {
                return tracked(app).contains(uri.toString());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000));

        // With the server stopped, the full bytes can only come from the cache behind the
        // application's data source factory.
        backend.backend.stop();
        DataSource cached = app.buildDataSourceFactory().createDataSource();
        cached.open(new DataSpec(uri));
        assertArrayEquals(clip, Util.readToEnd(cached));
        cached.close();

        // Removing fires onDownloadRemoved, which drops the URI and rewrites the file empty; an
        // empty file reads as an empty list.
        downloads.removeDownload("clip");
        assertTrue(Host.runUntil(() -> {
            try {
                return tracked(app).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000));
    }
}
