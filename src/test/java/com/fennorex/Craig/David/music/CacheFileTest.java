/*
 * Exercises the saved cache files: when they are written, how a saved file is loaded back after
 * the service restarts, and how one file is merged into the loaded one and then deleted. Each test
 * drives steps and reads the files back with AudioCacheLoader.read, so the assertions check what
 * reached storage, not only the in-memory listener.
 */
package com.fennorex.Craig.David.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.junit.Test;

import java.io.IOException;

public class CacheFileTest extends ServiceJobTest {
    /**
     * Counts printed lines starting with prefix; with "AudioCache.SAVED" it counts every save,
     * whatever the filename.
     */
    private long count(final String prefix) {
        return run.lines.stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void savesAfterTheLastDownloadOnRequestAndOnDestroy() throws IOException, JSONException {
        steps("LOAD_CACHE FILENAME=songs; DOWNLOAD FROM_URI={a}; DOWNLOAD FROM_URI={b}; WAIT");
        assertPrinted("AudioCache.ERROR FILE=");
        assertEquals(1, count("AudioCache.SAVED FILENAME=songs"));
        AudioCacheMap saved = AudioCacheLoader.read(run.app, "songs");
        assertTrue(saved.isCached(a) && saved.isCached(b));
        // The save to other makes two SAVED lines in all, and the ONLY_IF_CHANGED save with
        // nothing changed adds none, so the count stays at 2.
        steps("SAVE_CACHE FILENAME=other; WAIT; SAVE_CACHE ONLY_IF_CHANGED=true; WAIT");
        assertEquals(2, count("AudioCache.SAVED"));
        assertTrue(AudioCacheLoader.read(run.app, "other").isCached(b));
        steps("DELETE FROM_URI={a}; WAIT; RESTART");
        assertFalse(AudioCacheLoader.read(run.app, "songs").isCached(a));
    }

    @Test
    public void loadsASavedCacheAfterRestart() {
        steps("LOAD_CACHE FILENAME=songs; DOWNLOAD FROM_URI={a}; WAIT");
        String path = run.listener.getCachedPath(a);
        steps("RESTART");
        // Clearing lines means the ERROR below can only come from loading the missing file never,
        // and the restart must have dropped a from memory.
        run.lines.clear();
        steps("LOAD_CACHE FILENAME=never; WAIT");
        assertPrinted("AudioCache.ERROR FILE=");
        assertFalse(run.listener.hasEntry(a));
        steps("LOAD_CACHE FILENAME=songs; WAIT; DOWNLOAD FROM_URI={a}; WAIT");
        assertPrinted("AudioCache.LOADED FILENAME=songs");
        assertPrinted("AudioCache.ALREADY_IN_CACHE FROM_URI=" + a + " TO_PATH=" + path);
    }

    @Test
    public void mergesAndRetiresAnotherCacheFile() throws IOException, JSONException {
        steps("LOAD_CACHE FILENAME=old; DOWNLOAD FROM_URI={a}; WAIT; LOAD_CACHE FILENAME=songs; DOWNLOAD FROM_URI={b}; WAIT");
        // The merge goes into the loaded file songs, and SAVE_CACHE with no FILENAME then writes
        // songs.
        steps("AudioCacheLoader FILENAME=old MERGE_AND_DELETE=true; WAIT; SAVE_CACHE; WAIT");
        assertPrinted("AudioCache.LOADED FILENAME=old");
        AudioCacheMap merged = AudioCacheLoader.read(run.app, "songs");
        assertTrue(merged.isCached(a) && merged.isCached(b));
        assertFalse(run.app.getFileStreamPath("old").exists());
        run.lines.clear();
        steps("LOAD_CACHE FILENAME=old; WAIT");
        assertPrinted("AudioCache.ERROR FILE=");
    }
}
