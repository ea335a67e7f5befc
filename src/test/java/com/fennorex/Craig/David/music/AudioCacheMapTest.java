/*
 * Exercises AudioCacheMap under Robolectric through a map whose deleteListener records each report
 * in deleted as key, path and success.
 */
package com.fennorex.Craig.David.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> deleted = new ArrayList<String>();
    private final AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));

    @Test
    public void cachedMeansPinnedWithAPath() {
        map.setPinned("k", true);
        // A pin without a path is not cached, and an unknown key never is.
        assertFalse(map.isCached("k"));
        map.setCachedPath("k", "/music/k.mp3");
        assertTrue(map.isCached("k"));
        map.setPinned("k", false);
        assertFalse(map.isCached("k") || map.isCached("other"));
    }

    @Test
    public void createPathTakesNeitherAnExistingNorAHeldPath() throws IOException {
        File folder = new File(map.getDirectory());
        // mkdirs must create the folder, so the test needs a fresh cache directory.
        assertTrue(folder.mkdirs());
        map.setCachedPath("http://host/1/song.mp3", map.createPath("http://host/1/song.mp3"));
        // song.mp3 does not exist but is held by the first entry, so the next URI with the same
        // name gets song-1.mp3.
        assertEquals(new File(folder, "song-1.mp3").getPath(), map.createPath("http://host/2/song.mp3"));
        assertTrue(new File(folder, "song-1.mp3").createNewFile());
        // Creating song-1.mp3 on disk pushes the third URI on to song-2.mp3.
        assertEquals(new File(folder, "song-2.mp3").getPath(), map.createPath("http://host/3/song.mp3"));
    }

    @Test
    public void mergeFromLetsTheOtherMapWin() {
        AudioCacheMap other = new AudioCacheMap(null);
        map.setCachedPath("both", "/old");
        map.setCachedPath("mine", "/mine");
        other.setCachedPath("both", "/new");
        other.setCachedPath("theirs", "/theirs");
        map.mergeFrom(other);
        // Keys held by only one map survive, and the shared key takes the other map's path.
        assertEquals(Arrays.asList("/new", "/mine", "/theirs"),
                Arrays.asList(map.getPath("both"), map.getPath("mine"), map.getPath("theirs")));
    }

    @Test
    public void aNewPathDeletesAndReportsTheOldFile() throws IOException {
        File old = File.createTempFile("old", ".mp3");
        map.setCachedPath("k", old.getPath());
        // Setting the same path again must not delete the file.
        map.setCachedPath("k", old.getPath());
        map.setCachedPath("k", "/music/new.mp3");
        // settle lets the FileDeleter task finish and its callback run on the main looper before
        // the assertions.
        new AudioCacheServiceRun().settle();
        assertFalse(old.exists());
        assertEquals(Arrays.asList("k " + old.getPath() + " true"), deleted);
    }
}
