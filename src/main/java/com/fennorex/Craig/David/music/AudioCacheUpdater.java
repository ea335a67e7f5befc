/*
 * Shares AudioCacheSaver's foreground start and its write. The map comes from AudioCacheService's
 * registry or, failing that, from AudioCacheLoader.read; the entry is updated and the whole map is
 * written back.
 */
package com.fennorex.Craig.David.music;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fennorex.Craig.David.music.CacheItem.CacheStatus;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download that ended after its cache file stopped being current: KEY is set
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, in its registered map or else in
 * one read from its file, and that file is written as AudioCacheSaver writes it. Answers SAVED
 * with the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    protected void onHandleIntent(final Intent intent) {
        String cacheFile = intent.getStringExtra("com.example.Craig.David.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.Craig.David.music.extra.KEY");
        Intent reply = new Intent("com.example.Craig.David.music.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCache(cacheFile);
            if (map == null) {
                // A map read here is not registered, so the change reaches only the file.
                map = AudioCacheLoader.read(this, cacheFile);
            }
            map.setCachedPath(key, intent.getStringExtra("com.example.Craig.David.music.extra.PATH"));
            map.setPinned(key, true);
            // Status goes last, so a statusListener on a registered map already sees the new path
            // and the pin.
            map.setStatus(key, CacheStatus.DOWNLOADED);
            write(this, cacheFile, map);
            // On success the reply carries every extra of the request, such as KEY, PATH and
            // AUDIO_CACHE_FILENAME.
            reply.putExtras(intent);
        } catch (IOException | JSONException e) {
            reply.setAction("com.example.Craig.David.music.AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra("com.example.Craig.David.music.extra.KEY", key);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
