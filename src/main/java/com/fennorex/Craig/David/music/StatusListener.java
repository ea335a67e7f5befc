/*
 * AudioCacheMap.setStatus calls this on every call, even when the status is unchanged.
 */
package com.fennorex.Craig.David.music;

import com.fennorex.Craig.David.music.CacheItem.CacheStatus;

public interface StatusListener {
    void onStatusChanged(String key, CacheStatus status);
}
