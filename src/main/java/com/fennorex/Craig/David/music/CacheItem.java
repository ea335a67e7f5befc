/*
 * A plain mutable record that AudioCacheMap creates and changes in place; AudioCacheSaver writes
 * path, status and pinned, but not progress.
 */
package com.fennorex.Craig.David.music;

/**
 * One entry of an AudioCacheMap: where the downloaded file lies, what is happening to it, and
 * whether it is kept (pinned).
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    CacheStatus status = CacheStatus.READY;
    boolean pinned;
    int progress;

    /**
     * No path, READY, not pinned: the answer for a key the cache never saw.
     */
    public static CacheItem empty() {
        // A new object on each call, so changing it touches no map.
        return new CacheItem();
    }
}
