/*
 * Initializes ads at startup and lazily builds shared ExoPlayer objects. These are an HTTP source
 * factory carrying the user agent and an optional Referer, a download cache in the app's storage
 * directory, a cache-reading data source factory over that cache, and a DownloadManager with a
 * FavoriteStore listener. setUserAgent and setReferer must be called before the factories are
 * built, because each factory captures the values current at build time. The cache, the manager
 * and the tracker are each created once and then shared.
 */
package com.team.vr.letgomediaplayer;

import android.support.multidex.MultiDexApplication;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

public class TVApplication extends MultiDexApplication {

  /**
   * Null until setUserAgent is called; a factory built earlier keeps whatever value was set when
   * it was built.
   */
  protected String userAgent;
  protected String referer;

  private static final String downloadsDirName = "downloads";
  private static final String trackedActionsDirName = "tracked_actions";

  private static final int maxConcurrentDownloads = 2;

  private File storageDir;
  private Cache downloadCache;
  private DownloadManager downloadManager;
  private FavoriteStore actionTracker;

  @Override
  public void onCreate() {
    super.onCreate();

    initAds();
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public void setReferer(String referer) {
    this.referer = referer;
  }

  public DataSource.Factory buildDataSourceFactory() {
    DefaultDataSourceFactory upstreamFactory =
        new DefaultDataSourceFactory(this, buildHttpDataSourceFactory());
    return buildCacheDataSourceFactory(upstreamFactory, getDownloadCache());
  }

  public HttpDataSource.Factory buildHttpDataSourceFactory() {
    // userAgent and referer are read now, so a Referer set later does not reach this factory, and
    // no header is added while referer is null.
    DefaultHttpDataSourceFactory orgFactory = new DefaultHttpDataSourceFactory(userAgent);
    if (referer != null)
      orgFactory.getDefaultRequestProperties().set("Referer", referer);
    return orgFactory;
  }

  public boolean hasExtensions() {
    return "withExtensions".equals("");
  }



  /**
   * The first call to either getter builds both objects, so callers never get one without the
   * other.
   */
  public DownloadManager getDownloadManager() {
    initDownloads();
    return downloadManager;
  }

  public FavoriteStore getActionTracker() {
    initDownloads();
    return actionTracker;
  }

  /**
   * Builds the download manager and tracker once, on first use from either getter. The manager
   * runs at most 2 downloads at once, retries at least 5 times, and persists its downloads in the
   * app's ExoPlayer database. The tracker is registered as a listener so it sees every download change.
   */
  private synchronized void initDownloads() {
    if (downloadManager == null) {
      downloadManager =
          new DownloadManager(
              this, new ExoDatabaseProvider(this), getDownloadCache(), buildHttpDataSourceFactory());
      downloadManager.setMaxParallelDownloads(maxConcurrentDownloads);
      downloadManager.setMinRetryCount(5);
      actionTracker =
          new FavoriteStore(this, buildDataSourceFactory(),
              new File(getStorageDir(), trackedActionsDirName));
      downloadManager.addListener(actionTracker);
    }
  }

  /**
   * Synchronized so that concurrent first calls create a single SimpleCache, because ExoPlayer
   * allows only one SimpleCache per directory. NoOpCacheEvictor never deletes entries to make
   * room.
   */
  private synchronized Cache getDownloadCache() {
    if (downloadCache == null) {
      File downloadContentDirectory = new File(getStorageDir(), downloadsDirName);
      downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor());
    }
    return downloadCache;
  }

  private File getStorageDir() {
    if (storageDir == null) {
      // Prefers app-specific external storage and falls back to internal files when it is
      // unavailable (null). It is called only from methods synchronized on this.
      storageDir = getExternalFilesDir(null);
      if (storageDir == null) {
        storageDir = getFilesDir();
      }
    }
    return storageDir;
  }

  /**
   * With a null write sink, playback reads cached data but never writes to the cache.
   * FLAG_IGNORE_CACHE_ON_ERROR falls back to upstream when a cache read fails.
   */
  private static CacheDataSourceFactory buildCacheDataSourceFactory(
      DefaultDataSourceFactory upstreamFactory, Cache cache) {
    return new CacheDataSourceFactory(cache, upstreamFactory, new FileDataSourceFactory(), null,
        CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
  }

  private void initAds() {
    MobileAds.initialize(getApplicationContext(), getString(R.string.ad_unit_id));
  }

}
