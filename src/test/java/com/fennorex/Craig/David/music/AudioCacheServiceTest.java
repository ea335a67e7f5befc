/*
 * Drives AudioCacheService through the harness of ServiceJobTest. The first test plays the replies
 * of the four helper services by hand and checks what the service broadcasts in turn; the second
 * uses the bound listener directly.
 */
package com.fennorex.Craig.David.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fennorex.Craig.David.music.CacheItem.CacheStatus;

import org.junit.Test;

public class AudioCacheServiceTest extends ServiceJobTest {
    @Test
    public void startCreatesTheChannelAndListensToItsFourServices() {
        steps("START");
        assertNotNull(run.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // All four replies carry the same extras with empty file names; the expected lines show
        // which of those extras the service passes on.
        for (String reply : new String[] {"AudioCacheLoader.broadcast.CANCELLED", "AudioCacheSaver.broadcast.CANCELLED",
                "FileDownloader.broadcast.DOWNLOADING", "AudioCacheUpdater.broadcast.SAVED"}) {
            LocalBroadcastManager.getInstance(run.app).sendBroadcast(new Intent(AudioCacheServiceRun.PREFIX + reply)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(AudioCacheServiceRun.PREFIX + "extra.FILENAME", "")
                    .putExtra(AudioCacheServiceRun.PREFIX + "extra.AUDIO_CACHE_FILENAME", "")
                    .putExtra(AudioCacheServiceRun.PREFIX + "extra.FROM_URI", a)
                    .putExtra(AudioCacheServiceRun.PREFIX + "extra.KEY", a));
        }
        run.settle();
        // The loader's and the saver's CANCELLED each come back as AudioCache.CANCELLED with only
        // an empty FILENAME.
        assertEquals(2, run.lines.stream().filter("AudioCache.CANCELLED FILENAME="::equals).count());
        // TO_PATH prints null because none of the sent replies has that extra; the updater's SAVED
        // is expected back as DOWNLOADED.
        assertPrinted("AudioCache.DOWNLOADING FROM_URI=" + a + " TO_PATH=null");
        assertPrinted("AudioCache.DOWNLOADED FROM_URI=" + a + " TO_PATH=null");
    }

    @Test
    public void boundClientReadsAndChangesEntries() {
        AudioCacheListener cache = run.listener;
        assertEquals(CacheStatus.READY, cache.getCacheItem(a).status);
        assertFalse(cache.hasEntry(a) || cache.isInCache(a));
        assertEquals("", cache.getCachedPath(a));
        cache.setFileStatus(a, CacheStatus.QUEUED);
        cache.setFilePinned(a, true);
        cache.setFileProgress(a, 40);
        // The three setters go to the service directly; settle then delivers the STATUS_CHANGE
        // broadcast to the printer.
        run.settle();
        assertPrinted("AudioCache.STATUS_CHANGE FILE=" + a + " STATUS=QUEUED");
        assertTrue(cache.hasEntry(a) && cache.getCacheItem(a).pinned);
        assertEquals(40, cache.getCacheItem(a).progress);
        // A pin without a path still leaves the entry outside the cache.
        assertFalse(cache.isInCache(a));
    }
}
