/*
 * Runs in the foreground on the IntentService worker thread. It looks up the map AudioCacheService
 * registered under the requested name, writes it with write, and broadcasts the outcome with
 * FILENAME. AudioCacheUpdater shares write, and its JSON is what AudioCacheLoader.read parses
 * back.
 */
package com.fennorex.Craig.David.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, as JSON:
 * each key holds its entry's path, status and pinned flag. Answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        // After the base setup, the service goes into the foreground on channel audio_cache with
        // the id R.id.audio_save_notification. The service test expects that channel to exist once
        // AudioCacheService has started.
        super.onCreate();
        // Started through startForegroundService, so it must go into the foreground.
        startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String cacheFile = intent.getStringExtra("com.example.Craig.David.music.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(cacheFile);
        String result = "SAVED";
        try {
            // A name that nothing registered gives a null map, which ends in the same ERROR reply
            // as a failed write.
            if (map == null) {
                throw new IOException("No cache registered as " + cacheFile);
            }
            write(this, cacheFile, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.example.Craig.David.music.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.Craig.David.music.extra.FILENAME", cacheFile);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Builds the whole JSON in memory before the file is opened, so a JSONException leaves the old
     * file as it was. Progress is not stored, and status is written by its enum name so that
     * CacheStatus.valueOf reads it back.
     */
    static void write(final Context context, final String cacheFile, final AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("pinned", item.pinned));
        }
        // MODE_PRIVATE replaces any earlier content, and try-with-resources closes the stream even
        // when the write fails.
        try (OutputStream out = context.openFileOutput(cacheFile, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
