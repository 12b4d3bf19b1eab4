/*
 * The calls a client bound to the service makes on the cache in use: reads of an entry by uri,
 * setters for one or two of its fields, download requests, and the folder downloads go to.
 */
package com.dalrivik.almulk;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService reads and changes in the current cache.
 */
public interface AudioCache {
    /**
     * Told the uri and its new status after each status change.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    CacheItem getItem(String uri);
    boolean isTracked(String uri);
    boolean isCached(String uri);
    String getFilePath(String uri);
    String getFileName(String uri);
    void setItemProgress(String uri, int progress);
    void setItemProgressStatus(String uri, int progress, CacheItem.Status status);
    void setItemStatus(String uri, CacheItem.Status status);
    void setItemFlag(String uri, boolean flag);
    boolean download(String uri);
    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    String getCacheDirectory();
}
