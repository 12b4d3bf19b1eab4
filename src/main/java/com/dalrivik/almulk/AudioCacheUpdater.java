/*
 * Finishes a download's bookkeeping for a cache file that is not the current one. It takes the map
 * registered for the file or else reads the file, records the downloaded entry and writes the file
 * back. Through the inherited constructor its worker thread is named AudioCacheSaver.
 */
package com.dalrivik.almulk;

import android.content.Intent;

import java.io.IOException;

/**
 * Handles SET_DOWNLOADED for a download asked for under a cache file that is no longer current:
 * marks KEY in that file's cache as downloaded at PATH and writes the file. The cache is the one
 * registered under AUDIO_CACHE_FILENAME where there is one, else the one saved in the file. As an
 * AudioCacheSaver it runs in the foreground; it broadcasts SAVED with the extras it was given, or
 * ERROR when it fails.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalrivik.almulk.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.dalrivik.almulk.extra.KEY");
        String action = "com.dalrivik.almulk.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A missing file throws FileNotFoundException, an IOException, so it ends in ERROR
                // like any other read failure.
                cache = AudioCacheMap.load(this, filename);
            }
            // Path and flag are set before the status, so a status listener on a registered map
            // already finds the finished entry.
            cache.setPath(uri, intent.getStringExtra("com.dalrivik.almulk.extra.PATH"));
            cache.setFlag(uri, true);
            cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
            cache.save(this, filename);
            // Set only after save returned; any failure before it leaves ERROR.
            action = "com.dalrivik.almulk.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException | IllegalArgumentException e) {
        }
        broadcast(action, intent);
    }
}
