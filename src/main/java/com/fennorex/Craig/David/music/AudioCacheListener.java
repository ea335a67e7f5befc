/*
 * Declares the calls a bound client makes on the cache: read an entry's item, path and state by
 * key, set its progress, status and pin, and start, queue or delete a download.
 * ServiceBinder.getService hands over the object that implements them.
 */
package com.fennorex.Craig.David.music;

import android.app.PendingIntent;

import com.fennorex.Craig.David.music.CacheItem.CacheStatus;

/**
 * What a bound client asks of the cache; AudioCacheService answers it.
 */
public interface AudioCacheListener {
    void setFileProgress(String key, int progress);

    void setFileStatus(String key, CacheStatus status);

    void setFilePinned(String key, boolean isPinned);

    boolean startDownload(String from, boolean isForce, boolean autoplay, PendingIntent pendingIntent);

    boolean enqueueDownload(String from);

    boolean deleteFile(String key);

    CacheItem getCacheItem(String key);

    boolean hasEntry(String key);

    boolean isInCache(String key);

    String getCachedPath(String key);
}
