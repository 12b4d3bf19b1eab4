/*
 * Saves a registered cache to its file in a foreground IntentService, one request at a time on the
 * worker thread, and reports with a local broadcast carrying the request's extras;
 * AudioCacheUpdater reuses the foreground start and the broadcast.
 */
package com.dalrivik.almulk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to that file on a worker
 * thread, and broadcasts SAVED with FILENAME, or ERROR when there is no such cache or the write
 * fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so from Android 8 it has to call startForeground
        // soon after it starts. AudioCacheService has made the "audio_cache" channel.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalrivik.almulk.extra.FILENAME");
        // Only a cache registered in this process can be saved; null goes straight to ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "com.dalrivik.almulk.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                // save holds the map's lock while it writes, so changes from the main thread wait,
                // and the file gets one consistent state.
                cache.save(this, filename);
                // Reached only when save returned, so any IOException leaves the action at ERROR.
                action = "com.dalrivik.almulk.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e) {
            }
        }
        broadcast(action, intent);
    }

    /**
     * Sends action as a local broadcast with CATEGORY_DEFAULT and the request's extras.
     */
    void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
