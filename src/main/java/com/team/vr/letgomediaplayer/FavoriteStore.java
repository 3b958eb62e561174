/*
 * Keeps an ordered set of the URIs of completed downloads and mirrors it in a text file, one URI
 * per line. The constructor loads the file once. After that, the download manager's callbacks add
 * a URI when a download reaches the completed state and drop it when the download is removed.
 * Every change that actually alters the set rewrites the whole file from the set.
 */
package com.team.vr.letgomediaplayer;

import android.content.Context;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tracks the completed downloads of TVApplication's DownloadManager: their URIs are kept in the
 * given file, one a line, read when the store is built and written on each change.
 */
public class FavoriteStore implements DownloadManager.Listener {

    private final File trackedFile;
    /**
     * Insertion-ordered and free of duplicates, so the file keeps first-completion order and a
     * download that completes again adds no second line.
     */
    private final Set<String> trackedUris = new LinkedHashSet<>();

    public FavoriteStore(Context context, DataSource.Factory dataSourceFactory, File trackedFile) {
        this.trackedFile = trackedFile;
        if (trackedFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(trackedFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    trackedUris.add(line);
                }
            } catch (IOException e) {
                // A read error keeps whatever lines were read before it, and the store still
                // starts.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download,
            Exception finalException) {
        // Set.add returns false for a URI already held, so repeated completed callbacks for one
        // download don't rewrite the file.
        if (download.state == Download.STATE_COMPLETED
                && trackedUris.add(download.request.uri.toString())) {
            save();
        }
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        // Removing a URI that was never tracked changes nothing and skips the write.
        if (trackedUris.remove(download.request.uri.toString())) {
            save();
        }
    }

    private void save() {
        // FileWriter truncates the file first, so it always holds exactly the current set; an
        // empty set leaves an empty file.
        try (Writer writer = new FileWriter(trackedFile)) {
            for (String uri : trackedUris) {
                writer.write(uri + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
