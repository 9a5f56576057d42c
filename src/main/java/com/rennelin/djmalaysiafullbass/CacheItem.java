package com.rennelin.djmalaysiafullbass;

/**
 * This is one entry of an AudioCacheMap: the local file a track is cached in, its download status
 * and progress, and whether its download completed.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String filePath = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean completed;

    /**
     * This is what callers get for a path no map holds.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
