package com.mivorio.dev842139.app1023827;

/**
 * One entry of an AudioCacheMap. path is the bare name of the cached file in the cache directory,
 * pinned marks a kept download, and priority holds the item's saved position.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean pinned;
    public String path = "";
    public Status status = Status.NONE;
    public int priority;

    /**
     * A new item on each call, so a caller that changes it changes no other.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
