/*
 * Runs each load request on the IntentService's worker thread, one at a time, so reading a cache
 * file never blocks the main thread. Listeners learn the outcome only from the broadcast, whose
 * copied extras let them match it to their request.
 */
package com.dalrivik.almulk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache saved in FILENAME on a worker thread, registers it under that name
 * (AudioCacheService.registerCache) and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. Each broadcast carries the request's extras, FILENAME and
 * MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalrivik.almulk.extra.FILENAME");
        String action = "com.dalrivik.almulk.AudioCacheLoader.broadcast.LOADED";
        try {
            // registerCache runs only after load has returned, so a file that fails to read
            // registers nothing.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        }
        catch (FileNotFoundException e) {
            action = "com.dalrivik.almulk.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException e) {
            action = "com.dalrivik.almulk.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
