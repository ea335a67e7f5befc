/*
 * Checks deleting cached downloads: the file and entry go away and a later download fetches again,
 * while a path that cannot be removed leaves the entry and reports an error.
 */
package com.fennorex.Craig.David.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;

public class DeleteTest extends ServiceJobTest {
    @Test
    public void deletesACachedFileThatIsThenFetchedAgain() {
        steps("DOWNLOAD FROM_URI={a}; WAIT");
        String path = run.listener.getCachedPath(a);
        // b was never downloaded, so deleting it must leave no entry behind.
        steps("DELETE FROM_URI={a}; DELETE FROM_URI={b}; WAIT");
        assertPrinted("AudioCache.STATUS_CHANGE FILE=" + a + " STATUS=READY");
        assertPrinted("AudioCache.DELETED FROM_URI=" + a + " TO_PATH=" + path);
        assertFalse(new File(path).exists() || run.listener.isInCache(a) || run.listener.hasEntry(b));
        steps("DOWNLOAD FROM_URI={a}; WAIT");
        // lines is not cleared, so 2 means one fetch before the delete and one after it.
        assertEquals(2, run.lines.stream().filter("start FileDownloader"::equals).count());
        assertTrue(run.listener.isInCache(a));
    }

    @Test
    public void aPathThatCannotBeDeletedIsReported() throws IOException {
        steps("DOWNLOAD FROM_URI={a}; WAIT");
        File path = new File(run.listener.getCachedPath(a));
        // Replacing the cached file with a non-empty directory makes the delete fail.
        assertTrue(path.delete() && path.mkdir() && new File(path, "inside").createNewFile());
        steps("DELETE FROM_URI={a}; WAIT");
        assertPrinted("AudioCache.ERROR ERROR_MESSAGE=" + run.app.getString(R.string.unable_to_delete_file, path.getPath()) + " FILE=" + a);
        assertTrue(run.listener.isInCache(a));
    }
}
