/*
 * Checks that a download started while cache file "a" was loaded is recorded in "a", even though
 * cache file "b" is loaded before the download finishes, and that "b" never gains the entry.
 */
package com.fennorex.Craig.David.music;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONException;
import org.junit.Test;

import java.io.IOException;

public class AudioCacheUpdaterTest extends ServiceJobTest {
    @Test
    public void recordsADownloadInTheCacheFileItStartedIn() throws IOException, JSONException {
        // FILENAME=a and FILENAME=b name cache files, unlike {a}, which expands to the served URI;
        // loading b before WAIT puts the download across a cache change.
        steps("LOAD_CACHE FILENAME=a; DOWNLOAD FROM_URI={a} AUTOPLAY=true AUTOPLAY_INTENT=play; LOAD_CACHE FILENAME=b; WAIT");
        assertPrinted("start AudioCacheUpdater");
        assertPrinted("autoplay play");
        assertTrue(shadowOf(run.controller.get()).isForegroundStopped());
        steps("RESTART; LOAD_CACHE FILENAME=a; WAIT");
        assertTrue(run.listener.isInCache(a));
        assertPrinted("AudioCache.DOWNLOADED FROM_URI=" + a + " TO_PATH=" + run.listener.getCachedPath(a));
        assertFalse(AudioCacheLoader.read(run.app, "b").hasEntry(a));
    }
}
