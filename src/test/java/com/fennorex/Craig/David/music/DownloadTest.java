/*
 * Drives downloads against the local server and checks the printed status lines, the bytes
 * written, the progress notification, autoplay, and that the service leaves the foreground when
 * its work ends. It also covers a second request for a cached URI, an overwrite, and requests that
 * must fetch nothing or end in an error.
 */
package com.fennorex.Craig.David.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.fennorex.Craig.David.music.CacheItem.CacheStatus;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadTest extends ServiceJobTest {
    @Test
    public void downloadsIntoTheCacheWithNotificationAndAutoplay() throws IOException {
        final NotificationManager notifications = run.app.getSystemService(NotificationManager.class);
        final List<String> shown = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(AudioCacheServiceRun.PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each progress broadcast snapshots the current download notification as "text
        // progress/max", so the test can see what was shown during the download; afterward the
        // notification must be gone.
        LocalBroadcastManager.getInstance(run.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                        + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter);
        // Both downloads are queued before the single WAIT, and only a carries the autoplay
        // intent.
        steps("DOWNLOAD FROM_URI={a} AUTOPLAY=true AUTOPLAY_INTENT=play; DOWNLOAD FROM_URI={b}; WAIT");
        String path = run.listener.getCachedPath(a);
        for (String status : new String[] {"QUEUED", "DOWNLOADING", "DOWNLOADED"}) {
            assertPrinted("AudioCache.STATUS_CHANGE FILE=" + a + " STATUS=" + status);
        }
        assertPrinted("AudioCache.DOWNLOADING FROM_URI=" + a + " TO_PATH=" + path);
        assertPrinted("AudioCache.DOWNLOADED FROM_URI=" + a + " TO_PATH=" + path);
        assertPrinted("autoplay play");
        assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(path)));
        assertTrue(run.listener.isInCache(a) && run.listener.isInCache(b));
        // AUDIO is 30000 bytes, so this is the update for a complete a.mp3.
        assertTrue(shown.contains("a.mp3 30000/30000"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void alreadyCachedIsNotFetchedUnlessOverwritten() throws IOException {
        steps("DOWNLOAD FROM_URI={a}; WAIT");
        String first = run.listener.getCachedPath(a);
        run.lines.clear();
        steps("DOWNLOAD FROM_URI={a}; WAIT");
        // The exact list shows that a cached URI yields only READY and ALREADY_IN_CACHE, with no
        // FileDownloader start.
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE FILE=" + a + " STATUS=READY",
                "AudioCache.ALREADY_IN_CACHE FROM_URI=" + a + " TO_PATH=" + first), run.lines);
        steps("DOWNLOAD FROM_URI={a} OVERWRITE=true; WAIT");
        String second = run.listener.getCachedPath(a);
        // An overwrite stores to a new path and deletes the old file.
        assertNotEquals(first, second);
        assertPrinted("AudioCache.DELETED FROM_URI=" + a + " TO_PATH=" + first);
        assertFalse(new File(first).exists());
        assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(second)));
        assertTrue(shadowOf(run.controller.get()).isForegroundStopped());
    }

    @Test
    public void missingUriErrorStatusAndHtmlFetchNothing() {
        // The bare DOWNLOAD has no URI; missing.mp3 gets a 404 and page.html a text/html reply,
        // both with a body.
        steps("DOWNLOAD; DOWNLOAD FROM_URI={host}/missing.mp3; DOWNLOAD FROM_URI={host}/page.html; WAIT");
        // Two starts means the request without a URI never reaches FileDownloader.
        assertEquals(2, run.lines.stream().filter("start FileDownloader"::equals).count());
        // These replacements yield the same URIs as {host}/missing.mp3 and {host}/page.html.
        for (String uri : new String[] {a.replace("a.mp3", "missing.mp3"), a.replace("a.mp3", "page.html")}) {
            assertEquals(CacheStatus.ERROR, run.listener.getCacheItem(uri).status);
            assertTrue(run.lines.stream().anyMatch(line -> line.startsWith("AudioCache.ERROR ERROR_MESSAGE=") && line.endsWith(" FILE=" + uri)));
            // Even though page.html gets a 200 reply, nothing may remain at the cached path.
            assertFalse(new File(run.listener.getCachedPath(uri)).exists());
        }
        assertTrue(shadowOf(run.controller.get()).isForegroundStopped());
    }
}
