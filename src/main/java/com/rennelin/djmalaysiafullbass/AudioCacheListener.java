package com.rennelin.djmalaysiafullbass;

/**
 * This receives the state of cached tracks from the components that play or fetch them.
 */
public interface AudioCacheListener {
    void setStatus(String path, CacheItem.CacheStatus status);

    void setProgress(String path, int progress);

    void setProgressStatus(String path, int progress, CacheItem.CacheStatus status);

    void setCompleted(String path, boolean completed);
}
