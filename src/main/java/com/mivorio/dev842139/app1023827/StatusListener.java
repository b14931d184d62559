package com.mivorio.dev842139.app1023827;

/**
 * Told of each change to an item of an AudioCacheMap, with the item's status after the change.
 */
public interface StatusListener {
    void onStatusChange(String fromURI, CacheItem.Status status);
}
