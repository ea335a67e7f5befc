/*
 * Runs on the IntentService worker thread, one request at a time. It checks that the named cache
 * file exists, parses its JSON into a fresh AudioCacheMap with read, and registers that map with
 * AudioCacheService. It then answers with a local broadcast whose action ends in the result.
 * AudioCacheUpdater also calls read when no map is registered under a name.
 */
package com.fennorex.Craig.David.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fennorex.Craig.David.music.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and answers LOADED;
 * FILE_NOT_FOUND when there is no such file or it is flagged as not found, ERROR when it can't be
 * read. Every reply carries MERGE_AND_DELETE as it came.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String cacheFile = intent.getStringExtra("com.example.Craig.David.music.extra.FILENAME");
        String result = "LOADED";
        // isNotFound is asked first, so a file flagged as not found is reported as missing even
        // while it still exists on disk.
        if (AudioCacheService.isNotFound(this, cacheFile) || !getFileStreamPath(cacheFile).exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                // registerCache is reached only after the whole file has parsed, so a bad file
                // registers nothing.
                AudioCacheService.registerCache(cacheFile, read(this, cacheFile));
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // For example, a missing file gives an action ending in
        // AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent reply = new Intent("com.example.Craig.David.music.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.Craig.David.music.extra.FILENAME", cacheFile);
        reply.putExtra("com.example.Craig.David.music.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.Craig.David.music.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads a file that AudioCacheSaver.write made into a map of its own.
     */
    static AudioCacheMap read(final Context context, final String cacheFile) throws IOException, JSONException {
        File file = context.getFileStreamPath(cacheFile);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The new map has no listeners, and each entry starts with an empty path, so setCachedPath
        // below deletes no file and setStatus tells no one.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject item = json.getJSONObject(key);
            map.setCachedPath(key, item.getString("path"));
            map.setStatus(key, CacheStatus.valueOf(item.getString("status")));
            map.setPinned(key, item.getBoolean("pinned"));
        }
        return map;
    }
}
