/*
 * One entry's mutable fields; AudioCacheMap changes them in place under its lock and copies them
 * when merging or loading.
 */
package com.dalrivik.almulk;

/**
 * One tracked uri's entry: the path of its file, its status, its progress and its flag, which is
 * set while the file is downloaded.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path;
    public Status status;
    public int progress;
    public boolean flag;

    CacheItem(String path, Status status, int progress, boolean flag) {
        this.path = path;
        this.status = status;
        this.progress = progress;
        this.flag = flag;
    }

    public static CacheItem empty() {
        // A new item on each call, so changing an empty item handed out for an untracked uri
        // affects nothing else.
        return new CacheItem("", Status.READY, 0, false);
    }
}
