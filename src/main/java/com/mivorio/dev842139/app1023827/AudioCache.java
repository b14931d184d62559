package com.mivorio.dev842139.app1023827;

import android.app.PendingIntent;

/**
 * The download cache as its clients see it: AudioCacheService implements it. Items are keyed by
 * the URI they were downloaded from.
 */
public interface AudioCache {
    void setItemFlag(String fromURI, boolean pinned);

    void setItemStatus(String fromURI, CacheItem.Status status);

    void setItemPriority(String fromURI, int priority);

    void setItemState(String fromURI, int priority, CacheItem.Status status);

    void selectCache(String filename);

    void mergeAndDeleteCache(String filename);

    boolean downloadFile(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromURI);

    void cancelDownload(String fromURI);

    CacheItem getCacheItem(String fromURI);

    /**
     * True when the map holds an item for the URI, whatever its status.
     */
    boolean hasEntry(String fromURI);

    boolean isInProgress(String fromURI);

    boolean isCached(String fromURI);

    String getCachePath(String fromURI);

    String getCacheUri(String toPath);

    String getCacheDirectory();
}
