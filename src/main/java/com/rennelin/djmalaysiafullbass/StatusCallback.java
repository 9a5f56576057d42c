package com.rennelin.djmalaysiafullbass;

/**
 * An AudioCacheMap calls this whenever the status of one of its items is set.
 */
public interface StatusCallback {
    void onStatusChanged(String path, CacheItem.CacheStatus status);
}
