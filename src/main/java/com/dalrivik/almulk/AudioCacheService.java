/*
 * Tracks downloaded audio files by URI in an in-memory AudioCacheMap that other services persist
 * to named cache files and read back. Commands arrive through onStartCommand actions and through
 * the AudioCache methods a bound client calls. The work itself is handed to separate services:
 * FileDownloader downloads, AudioCacheSaver saves, AudioCacheLoader loads, and AudioCacheUpdater
 * records downloads for a cache file that is no longer current; each reports back by local
 * broadcast to one of four inner receivers. Those receivers share currentCache and
 * currentFilename, the savingFilename, loadingFilename and queuedFilename guards, and the
 * pendingDownloads and activeDownloads counters that keep the foreground notification up. Every
 * status change stamps lastActivityTime, and a save starts whenever that time is newer than
 * lastSaveTime.
 */
package com.dalrivik.almulk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs on the main thread for both lifecycle calls and local broadcasts, so the mutable fields
 * below are read and written without locks.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Static, so registered maps outlive any one service instance and can be found again by file
     * name after the service is destroyed and re-created; created lazily as a ConcurrentHashMap by
     * registerCache.
     */
    private static Map<String,AudioCacheMap> caches;

    //region LifecycleEvents

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager keeps every broadcast this service sends or receives inside the
        // app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Both static assignments happen here, before any connectivity check or cache file path is
        // needed by the code below.
        ConnectivityChecker.context = getApplicationContext();
        // Audio files live under an "audio" folder in the app's private files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();

        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels only exist from API 26, and the channel id "audio_cache" must
        // match the id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, no lights, vibration or badge, and hidden on the lock screen, so
            // download progress stays quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create a new cache if there is no usable one
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            // The replacement map gets DEFAULT_CACHE_SIZE (1024) and the shared eviction listener,
            // the same as the field initializer.
            this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);
        }
        // The status listener is attached in every case, so each status change on the current map
        // reaches cacheStatusListener and the STATUS_CHANGE broadcast.
        this.currentCache.statusListener = cacheStatusListener;

        // Set up downloader receiver
        if (this.downloaderReceiver == null) {
            // The filter only matches if these action strings are exactly the ones FileDownloader
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.dalrivik.almulk.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalrivik.almulk.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalrivik.almulk.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalrivik.almulk.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrivik.almulk.FileDownloader.broadcast.ERROR");
            // A filter that lists CATEGORY_DEFAULT accepts intents that carry that category as
            // well as intents with no category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }

        // Set up saver receiver
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrivik.almulk.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalrivik.almulk.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrivik.almulk.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
            // Starting from "" instead of null lets the receivers and startSaving compare names
            // with equals without a null check on this side.
            this.savingFilename = "";
        }

        // Set up loader receiver
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrivik.almulk.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalrivik.almulk.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalrivik.almulk.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrivik.almulk.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
            // The same "" convention applies to the load in progress, which loadFile and the
            // loader receiver rely on.
            this.loadingFilename = "";
        }

        // Set up updater receiver
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrivik.almulk.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalrivik.almulk.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrivik.almulk.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }

    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service, so clients reach the AudioCache
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each command is chosen by its action string; an action that matches no branch falls
        // through to the return.
        String action = intent.getAction();
        if (action.equals("com.dalrivik.almulk.AudioCache.action.START")) {
        }
        else if (action.equals("com.dalrivik.almulk.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalrivik.almulk.extra.FILENAME");
            // The current cache name is the fallback; for example, a SAVE_CACHE with no FILENAME
            // extra while currentFilename is "a.cache" saves to "a.cache", and when both are empty
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.dalrivik.almulk.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless lastActivityTime >
            // lastSaveTime; without the flag it always goes ahead.
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.dalrivik.almulk.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalrivik.almulk.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // loadFile ignores an empty name and a name that is already loading, so repeating this
            // action cannot start two loads of one file.
            loadFile(filename);
        }
        else if (action.equals("com.dalrivik.almulk.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.dalrivik.almulk.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.dalrivik.almulk.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalrivik.almulk.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalrivik.almulk.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrivik.almulk.extra.AUTOPLAY_INTENT");
            // The pending intent is passed through to FileDownloader and comes back in its result
            // extras for autoplay.
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dalrivik.almulk.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.dalrivik.almulk.extra.FROM_URI");
            deleteItem(uri);
        }
        // START_NOT_STICKY means the system will not restart the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first so no result broadcast reaches a destroyed instance.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The save runs before currentCache is cleared, because startSaving needs a non-null map
        // and registers it in the static registry, where the saver service can still reach it
        // after this instance is gone.
        saveIfNeeded();
        if (this.currentCache != null) {
            // The map may stay in the static registry and be reused by a later instance, so its
            // callbacks into this instance are cut; switchCache and the loader receiver attach new
            // ones.
            this.currentCache.statusListener = null;
            this.currentCache.evictionListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    //endregion LifecycleEvents

    String currentFilename = "";
    /**
     * Name of the save in progress, or "" when none; saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, or "" when none; it blocks duplicate loads and filters loader
     * results.
     */
    private String loadingFilename;
    /**
     * A load waiting for the current save to end; the saver receiver starts it after any save
     * outcome and clears it.
     */
    private String queuedFilename = "";
    /**
     * Set on every status change and successful load; isSaveNeeded compares it with lastSaveTime,
     * and both start at 0, so nothing counts as unsaved before the first change.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    /**
     * URIs whose download is in flight; kept null instead of empty once the last one is removed.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager broadcastManager;
    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Optional second listener that receives every status change after the local broadcast has
     * been sent.
     */
    private AudioCache.StatusListener statusListener;

    //region AudioCache
    @Override
    public CacheItem getItem(String uri) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }
    @Override
    public boolean isTracked(String uri) {
        if (this.currentCache != null) {
            return this.currentCache.isTracked(uri);
        }
        return false;
    }
    @Override
    public boolean isCached(String uri) {
        if (this.currentCache != null) {
            return this.currentCache.isCached(uri);
        }
        return false;
    }
    @Override
    public String getFilePath(String uri) {
        if (this.currentCache != null) {
            return this.currentCache.getPath(uri);
        }
        return "";
    }
    @Override
    public String getFileName(String uri) {
        if (this.currentCache != null) {
            return this.currentCache.getFileName(uri);
        }
        return "";
    }
    @Override
    public void setItemProgress(final String uri, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(uri, progress);
        }
    }
    @Override
    public void setItemProgressStatus(final String uri, int progress, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(uri, progress, status);
        }
    }
    @Override
    public void setItemStatus(final String uri, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(uri, status);
        }
    }
    @Override
    public void setItemFlag(final String uri, final boolean flag) {
        if (this.currentCache != null) {
            this.currentCache.setFlag(uri, flag);
        }
    }
    @Override
    public boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }
    @Override
    public boolean startDownload(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight returns true without a second download, so activeDownloads is
        // not raised twice for it.
        if (isPending(uri)) {
            return true;
        }

        if (this.currentCache != null && uri != null && uri.length() > 0) {
            // Cache hit: the map says the URI is cached and the file is on disk, so the entry is
            // set READY and ALREADY_IN_CACHE is broadcast without any network use; a missing file
            // falls through to a new download.
            if (!overwrite && this.currentCache.isCached(uri)) {
                String path = this.currentCache.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    this.currentCache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            // Offline requests return false and leave the entry's status unchanged.
            if (ConnectivityChecker.isConnected()) {
                // Every download started here raises activeDownloads and posts the foreground
                // notification. The receivers lower the count when a current-file or pending
                // download is downloaded, cancelled or fails, and call stopForeground when it
                // reaches 0.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raises activeDownloads and puts the service in the foreground before the work
                // starts.
                startForegroundNotification(notification);
                // Setting QUEUED also stamps lastActivityTime through cacheStatusListener, so the
                // new entry counts as unsaved.
                this.currentCache.setStatus(uri, CacheItem.Status.QUEUED);
                File dir = new File(this.currentCache.getDirectory());
                // The audio directory is created on demand; mkdirs does nothing when it already
                // exists.
                dir.mkdirs();
                String fileName = this.currentCache.generateFileName(uri);
                // The generated name is stored on the entry first, and the path sent on the next
                // lines is read back through getPath, so the downloader writes to the same
                // location the map will report.
                this.currentCache.setPath(uri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dalrivik.almulk.extra.FROM_URI", uri);
                intent.putExtra("com.dalrivik.almulk.extra.TO_PATH", this.currentCache.getPath(uri));
                intent.putExtra("com.dalrivik.almulk.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalrivik.almulk.extra.AUTOPLAY", autoplay);
                // The current cache name travels with the download, so the downloader receiver can
                // tell whether the result still belongs to the current map or must be routed to
                // AudioCacheUpdater for that earlier file.
                intent.putExtra("com.dalrivik.almulk.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.dalrivik.almulk.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.dalrivik.almulk.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only controls the cache-hit shortcut above; the
                // downloader is always sent false.
                intent.putExtra("com.dalrivik.almulk.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                // text/html is listed as an unacceptable response type for the downloader.
                intent.putStringArrayListExtra("com.dalrivik.almulk.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // The URI is recorded as pending right after the service start; the downloader's
                // DOWNLOADING broadcast also adds it, and the set ignores duplicates.
                addPendingDownload(uri);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false unless the URI is cached in the current map and the device is online; true
     * means a deletion was started or the entry was reset, not that the file is gone yet.
     */
    public boolean deleteItem(final String uri) {
        if (this.currentCache != null && uri != null && uri.length() > 0 && ConnectivityChecker.isConnected() && this.currentCache.isCached(uri)) {
            final String path = this.currentCache.getPath(uri);
            // The result may arrive after onDestroy has cleared currentCache, so the cache that
            // held the entry is kept here.
            final AudioCacheMap cache = this.currentCache;
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // FileDeleteTask deletes off the calling thread and reports back through this
                    // listener.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                // On success the entry stays in the map with its flag cleared and
                                // status READY, and DELETED is broadcast with the removed path.
                                cache.setFlag(uri, false);
                                cache.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    // When the file is already missing, the entry is reset the same way without
                    // starting a task or broadcasting DELETED.
                    this.currentCache.setFlag(uri, false);
                    this.currentCache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * False for a null URI or when no download is pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    private void addPendingDownload(String uri) {
        // The set is created lazily and dropped again by the receivers once it empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    @Override
    public String getCacheDirectory() {
        if (this.currentCache != null) {
            return this.currentCache.getDirectory();
        }
        return "";
    }

    //endregion AudioCache

    //region AudioCacheMap
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(final String uri, final String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created when the service object is constructed, so the queries above answer even before
     * onCreate; switchCache and the loader receiver replace it later.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);

    /**
     * Every status change on the current map stamps lastActivityTime, which marks the cache as
     * needing a save, then broadcasts the change and forwards it to statusListener.
     */
    private AudioCache.StatusListener cacheStatusListener = new AudioCache.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * An empty name is ignored and a null cache removes the name, so callers use null to
     * unregister.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            caches.put(filename, cache);
        }
        else {
            caches.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before anything was registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Writes a flag in the "AudioCacheService" preferences under "notfound_" plus the name, so
     * "a.cache" becomes the key "notfound_a.cache"; apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Reads the same key that markNotFound writes, with false for an empty name or a missing key.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    //endregion AudioCacheMap

    //region AudioCacheSaver
    void saveCache(String filename) {
        // The map is saved under whatever name is given, which may differ from currentFilename;
        // startSaving also registers it under that name.
        startSaving(filename, this.currentCache);
    }
    /**
     * Handles AudioCacheSaver results only for the name in savingFilename; every outcome clears
     * that guard and then starts the queued load, so a queued load always waits for the save to
     * finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrivik.almulk.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.dalrivik.almulk.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Only a successful save updates lastSaveTime, so after a cancelled or failed
                    // save isSaveNeeded stays true and a later saveIfNeeded tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastCacheSaved(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.dalrivik.almulk.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dalrivik.almulk.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // The cancellation is re-broadcast under the service's own CANCELLED action
                    // with the file name.
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.dalrivik.almulk.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dalrivik.almulk.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Save errors go out as a generic error with an empty file extra.
                    broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    //endregion AudioCacheSaver

    //region AudioCacheLoader
    void loadFile(String filename) {
        // loadingFilename is set before the service starts, so a second request for the same file
        // is dropped until the loader answers.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalrivik.almulk.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A direct load of the queued name clears the queue, so the same file is not loaded
            // twice.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }
    /**
     * Makes the map registered under filename current; if there is none, it registers a fresh
     * empty map and asks the loader to fill it from disk. For example, switching to "b.cache" with
     * merge true when "b.cache" is registered copies the current entries into it before it becomes
     * current.
     */
    void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);
            this.currentCache.statusListener = cacheStatusListener;
            // The fresh map is registered before the load starts, so the loader result finds it
            // through getCache.
            AudioCacheService.registerCache(filename, this.currentCache);
            loadFile(filename);
        }
        else {
            // A reused map may still carry callbacks from an earlier instance or none at all, so
            // this instance's listeners are attached again.
            cache.evictionListener = evictionListener;
            cache.statusListener = cacheStatusListener;
            // Merging a map into itself is skipped.
            if (merge && this.currentCache != null && cache != this.currentCache) {
                cache.mergeFrom(this.currentCache);
            }
            this.currentCache = cache;
        }
        // currentFilename changes in both branches, so later downloads are tagged with the new
        // name.
        this.currentFilename = filename;
    }

    /**
     * Handles AudioCacheLoader results; those carrying MERGE_AND_DELETE are for a file being
     * folded into the current cache, and only the other ones clear loadingFilename or broadcast
     * errors.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrivik.almulk.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrivik.almulk.extra.FILENAME");
                boolean deleteFile = intent.getBooleanExtra("com.dalrivik.almulk.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete only proceeds for a name other than currentFilename whose map
                // is registered; otherwise the result is dropped without any broadcast.
                if (deleteFile) {
                    boolean mergeAndDelete = false;
                    if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheMap cache = AudioCacheService.getCache(filename);
                        if (cache != null) {
                            cache.evictionListener = evictionListener;
                            cache.statusListener = cacheStatusListener;
                            if (cache != AudioCacheService.this.currentCache && currentCache != null) {
                                // The loaded map takes in the current entries and becomes the
                                // current map.
                                cache.mergeFrom(currentCache);
                            }
                            AudioCacheService.this.currentCache = cache;
                            // Registering the merged map under currentFilename makes later saves
                            // of the current name write the combined entries.
                            AudioCacheService.registerCache(AudioCacheService.this.currentFilename, currentCache);

                            // getFileStreamPath resolves the name in the app's private files
                            // directory, which is where the loaded file is deleted from.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The result of the deletion is not used
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onDeleteResult(boolean success) {
                                    }
                                });
                                deleteTask.execute(path);
                            }

                            // The merged file is then recorded as not found and unregistered,
                            // leaving only the current name pointing at the merged map.
                            markNotFound(AudioCacheService.this, filename);
                            AudioCacheService.registerCache(filename, null);

                            mergeAndDelete = true;
                        }
                    }
                    if (mergeAndDelete) {
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename != null && filename.length() > 0 && (filename.equals(AudioCacheService.this.currentFilename) || filename.equals(AudioCacheService.this.loadingFilename))) {
                    // A plain load is accepted for the current file or the file being loaded;
                    // results for any other file are dropped. switchCache merges the current
                    // entries into the cache registered under that name and makes it current.
                    switchCache(filename, true);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    lastActivityTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.dalrivik.almulk.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrivik.almulk.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    // A cancelled load is reported only for the file currently loading, and
                    // clearing the guard lets the same file be requested again.
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.dalrivik.almulk.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalrivik.almulk.extra.FILENAME");
                boolean deleteFile = intent.getBooleanExtra("com.dalrivik.almulk.extra.MERGE_AND_DELETE", false);
                if (deleteFile) {
                    // A merge-and-delete source that does not exist is just recorded as not found,
                    // with no error broadcast and loadingFilename left untouched.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.dalrivik.almulk.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalrivik.almulk.extra.FILENAME");
                boolean deleteFile = intent.getBooleanExtra("com.dalrivik.almulk.extra.MERGE_AND_DELETE", false);
                // Errors for merge-and-delete loads are dropped; only the tracked load reports an
                // error and clears its guard.
                if (!deleteFile) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    //endregion AudioCacheLoader

    //region AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrivik.almulk.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.dalrivik.almulk.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.dalrivik.almulk.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dalrivik.almulk.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrivik.almulk.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled pending intent is ignored and the download is still
                                // reported.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URI still in pendingDownloads lowers activeDownloads; otherwise
                    // DOWNLOADED is broadcast and the count is left alone.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);

                        // The count is clamped at 0 so extra decrements cannot drive it negative;
                        // reaching 0 saves if needed and removes the notification, because
                        // stopForeground(true) also dismisses it.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, toPath);
                    }
                }
            }
            else if ("com.dalrivik.almulk.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.dalrivik.almulk.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Cancelled and failed updates only release the pending URI and the count;
                    // they send no broadcast of their own.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dalrivik.almulk.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.dalrivik.almulk.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;


    private void saveIfNeeded() {
        // Called when the download count reaches 0 and from onDestroy, so entries changed by
        // downloads get written once the work settles.
        if (isSaveNeeded()) {
            startSaving(this.currentFilename, currentCache);
        }
    }
    private boolean isSaveNeeded() {
        // Example: an activity time of 5000 and a save time of 4000 gives true; equal times,
        // including both at 0, give false.
        return this.lastActivityTime > this.lastSaveTime;
    }
    private void startSaving(String filename, AudioCacheMap cache) {
        // A request with an empty name or a null map is ignored, and a request for the name
        // already being saved is dropped.
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(this.savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Register the cache so the saver can find it by its filename
                AudioCacheService.registerCache(filename, cache);

                // Call the service to persist
                intent.putExtra("com.dalrivik.almulk.extra.FILENAME", filename);
                this.savingFilename = filename;
                // startForegroundService lets the saver start on API 26 and later even when the
                // app is in the background.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    //endregion AudioCacheUpdater

    //region Broadcasters
    void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalrivik.almulk.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrivik.almulk.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    void broadcastCacheSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalrivik.almulk.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrivik.almulk.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalrivik.almulk.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrivik.almulk.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalrivik.almulk.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * Handles FileDownloader broadcasts; a result counts for this service when it is tagged with
     * currentFilename or its URI is tracked in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.dalrivik.almulk.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while "a.cache" is current, and "b.cache" becomes current
            // before it finishes; forCurrent is false, the current map is updated only if it also
            // tracks the URI, and DOWNLOADED is forwarded to AudioCacheUpdater for "a.cache".
            boolean forCurrent = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename);

            if ("com.dalrivik.almulk.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.dalrivik.almulk.extra.FROM_URI");
                // A DOWNLOADING broadcast also adds the URI to pendingDownloads, which covers
                // downloads this instance did not start through startDownload.
                if (uri != null && uri.length() > 0 && (forCurrent || currentCache.isTracked(uri))) {
                    String toPath = intent.getStringExtra("com.dalrivik.almulk.extra.TO_PATH");
                    currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(uri);
                    broadcastDownloading(uri, toPath);
                }
            }

            if ("com.dalrivik.almulk.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.dalrivik.almulk.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (forCurrent || currentCache.isTracked(uri)) {
                        String toPath = intent.getStringExtra("com.dalrivik.almulk.extra.TO_PATH");
                        // The flag is set before the status, so listeners notified of DOWNLOADED
                        // already see the entry flagged.
                        currentCache.setFlag(uri, true);
                        currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dalrivik.almulk.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrivik.almulk.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        boolean dwnIsPending = isPending(uri);
                        // The pending check is read before the URI is removed, because the count
                        // is lowered for results of the current cache or for URIs that were still
                        // pending.
                        boolean decrement = forCurrent || dwnIsPending;
                        if (dwnIsPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        broadcastDownloaded(uri, toPath);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }

                    }
                    if (!forCurrent) {
                        String toPath = intent.getStringExtra("com.dalrivik.almulk.extra.TO_PATH");
                        // The forward needs a cache name, URI and path that are all non-empty; the
                        // updater receives every downloader extra plus KEY and PATH, and its
                        // result returns to AudioCacheUpdaterReceiver.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && uri != null && !uri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            final Intent updaterIntent = new Intent(
                                    "com.dalrivik.almulk.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            Bundle fileDownloaderIntentExtras = intent.getExtras();
                            updaterIntent.putExtras(fileDownloaderIntentExtras);
                            updaterIntent.putExtra("com.dalrivik.almulk.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.dalrivik.almulk.extra.KEY", uri);
                            updaterIntent.putExtra("com.dalrivik.almulk.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
            }
            else if ("com.dalrivik.almulk.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.dalrivik.almulk.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrent || currentCache.isTracked(uri))) {
                    // Byte counts arrive as longs and are cast to int for the notification's
                    // progress bar.
                    long progress = intent.getLongExtra("com.dalrivik.almulk.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dalrivik.almulk.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.dalrivik.almulk.extra.TO_PATH");
                    if (fileName != null) {
                        // Only the last path part is shown, so "/files/audio/x.mp3" becomes
                        // "x.mp3"; a backslash is tried only when there is no slash.
                        int n = fileName.lastIndexOf('/');
                        if (n < 0) n = fileName.lastIndexOf('\\');
                        if (n >= 0) fileName = fileName.substring(n + 1);
                    }
                    else {
                        fileName = "";
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Using the foreground notification's id updates that notification in place
                    // instead of adding another one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.dalrivik.almulk.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.dalrivik.almulk.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrent || currentCache.isTracked(uri))) {
                    // The status is set before the count changes, so STATUS_CHANGE goes out even
                    // when the URI was not pending.
                    currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (forCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dalrivik.almulk.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.dalrivik.almulk.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrent || currentCache.isTracked(uri))) {
                    currentCache.setStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.dalrivik.almulk.extra.ERROR_MESSAGE");
                    // A downloader message is passed on with the URI; without one a generic error
                    // is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(uri, errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                    if (forCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;
    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalrivik.almulk.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrivik.almulk.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalrivik.almulk.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalrivik.almulk.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrivik.almulk.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalrivik.almulk.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalrivik.almulk.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrivik.almulk.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalrivik.almulk.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }
    void broadcastStatusChange(final String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.dalrivik.almulk.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrivik.almulk.extra.STATUS", status.name());
        intent.putExtra("com.dalrivik.almulk.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalrivik.almulk.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrivik.almulk.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastError() {
        // The generic form sends "" as the file extra.
        broadcastError("");
    }
    final void broadcastError(final String file) {
        Intent intent = new Intent();
        intent.setAction("com.dalrivik.almulk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrivik.almulk.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(final String file, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dalrivik.almulk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrivik.almulk.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dalrivik.almulk.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }
    //endregion Broadcasters

    //region Notification
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads behind the foreground notification; startForegroundNotification raises
     * it, and the receivers lower it and clamp it at 0.
     */
    private int activeDownloads;
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        // Each call reuses the same notification id, so the existing notification is replaced
        // rather than duplicated.
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is tied to the "audio_cache" channel created in onCreate and marked
            // ongoing, so the user cannot swipe it away while downloads run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //endregion Notification
}
