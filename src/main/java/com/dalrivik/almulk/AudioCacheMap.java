/*
 * Keeps the entries in an access-ordered LinkedHashMap whose removeEldestEntry does the eviction,
 * so reads reorder entries as well. Setters create an untracked uri's entry through track, while
 * getters answer with a fresh empty item and leave the map alone. save and load carry the entries
 * through a file in recency order, and mergeFrom copies entries between maps without holding both
 * locks at once.
 */
package com.dalrivik.almulk;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache, keyed by uri, least recently used first. Past the capacity the least
 * recently used entry is dropped and its file deleted. The service uses a map on the main thread
 * while the saver and the updater read it on theirs, so every access holds the map's lock.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder for the cache's files, which AudioCacheService hands over in onCreate.
     */
    static String directory = "";

    public interface EvictionListener {
        void onEvicted(String uri, String path, boolean success);
    }

    AudioCache.StatusListener statusListener;
    EvictionListener evictionListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // Access order true makes get, and put of an existing key, move that entry to the most
        // recent end, so even getItem changes the map and has to hold the lock.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called only after a put that adds a key; with capacity 2 holding a then b,
                // putting c makes size 3 and drops a.
                if (size() <= capacity) {
                    return false;
                }
                String path = eldest.getValue().path;
                File file = new File(path);
                // A file that is already gone counts as deleted, so success is false only when
                // delete fails on an existing file.
                boolean success = !file.exists() || file.delete();
                EvictionListener listener = AudioCacheMap.this.evictionListener;
                if (listener != null) {
                    listener.onEvicted(eldest.getKey(), path, success);
                }
                // The eldest is dropped whatever the deletion did, so a file that could not be
                // deleted is no longer tracked.
                return true;
            }
        };
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An untracked uri gets a fresh empty item rather than null, and changing that item does
        // not start tracking the uri.
        return item != null ? item : CacheItem.empty();
    }
    public synchronized boolean isTracked(String uri) {
        // containsKey is not an access, so unlike getItem it leaves the order alone.
        return items.containsKey(uri);
    }
    public boolean isCached(String uri) {
        return getItem(uri).flag;
    }
    public String getPath(String uri) {
        return getItem(uri).path;
    }
    public String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }
    public String getDirectory() {
        return directory;
    }

    /**
     * The entry of uri, which starts to be tracked if it was not.
     */
    private CacheItem track(String uri) {
        // Reached only from synchronized setters, which hold the lock for it; getting an existing
        // entry also makes it the most recently used, and adding one may evict the eldest with the
        // lock held.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }
    public synchronized void setPath(String uri, String path) {
        track(uri).path = path;
    }
    public synchronized void setProgress(String uri, int progress) {
        track(uri).progress = progress;
    }
    public void setProgress(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }
    public synchronized void setFlag(String uri, boolean flag) {
        track(uri).flag = flag;
    }
    public void setStatus(String uri, CacheItem.Status status) {
        // Only the change is locked; the listener runs after the lock is released, so a listener
        // that calls back into this map does not run under it.
        synchronized (this) {
            track(uri).status = status;
        }
        AudioCache.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * The path in getDirectory() for a new download of uri: a name made from the whole uri, so
     * that distinct uris get distinct files, and the uri's own file name.
     */
    public String generateFileName(String uri) {
        // nameUUIDFromBytes always gives the same UUID for the same bytes, so one uri always maps
        // to one file name: a uri ending in /held.mp3 gives the UUID followed by _held.mp3, and a
        // uri with no path segment gives the UUID alone.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null) {
            name += "_" + segment;
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Takes in copies of the other map's entries, which replace this map's entries for the same
     * uris.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Copying under other's lock and then putting under this one means the two locks are never
        // held together, so merges running in both directions cannot deadlock.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                // The copy keeps other's order from least to most recently used, and each put
                // makes its uri the most recent here; items are copied, so later changes in one
                // map don't reach the other.
                items.put(entry.getKey(), new CacheItem(item.path, item.status, item.progress, item.flag));
            }
        }
    }

    //region Cache files, which AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share
    /**
     * Writes the entries, least recently used first, to filename in the app's private files:
     * their count, then the uri, path, status, progress and flag of each.
     */
    synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file's old contents; writeUTF throws UTFDataFormatException,
        // an IOException, for a string whose encoding exceeds 65535 bytes.
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeUTF(item.path);
                // Stored by enum name, so renaming a Status constant makes files written before
                // the rename fail to load.
                data.writeUTF(item.status.name());
                data.writeInt(item.progress);
                data.writeBoolean(item.flag);
            }
        }
    }

    /**
     * Reads what save wrote to filename into a new map of the service's default size. A missing
     * file throws FileNotFoundException, and a status that is no Status IllegalArgumentException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = data.readInt(); count > 0; count--) {
                // Java evaluates arguments left to right, so the reads follow save's order of
                // path, status, progress and flag. Putting in file order leaves the first entry
                // read as the least recently used; a count of zero or less reads nothing, and a
                // file that ends early throws EOFException.
                cache.items.put(data.readUTF(), new CacheItem(data.readUTF(), CacheItem.Status.valueOf(data.readUTF()), data.readInt(), data.readBoolean()));
            }
        }
        return cache;
    }
    //endregion
}
