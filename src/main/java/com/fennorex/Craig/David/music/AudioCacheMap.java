/*
 * Holds one CacheItem per key in a ConcurrentHashMap. Setters create the entry on first use, and
 * getters answer an empty item or path for unknown or null keys. Replacing an entry's path deletes
 * the old file on an AsyncTask and reports it later, on the main thread, through deleteListener;
 * statusListener hears every setStatus. createPath picks a free file name in the shared cache
 * directory by checking both the disk and the paths the entries hold.
 */
package com.fennorex.Craig.David.music;

import android.net.Uri;
import android.os.Environment;

import com.fennorex.Craig.David.music.CacheItem.CacheStatus;
import com.fennorex.Craig.David.music.FileDeleter.FileDeleteListener;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's entries, keyed by source URI. Concurrent, since the saver reads it on its own
 * thread while the service changes it.
 */
public class AudioCacheMap {
    /**
     * Called from FileDeleter's onPostExecute, so it runs on the main thread and only after
     * setCachedPath has returned.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Stands for no map at all.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    /**
     * AudioCacheSaver.write iterates this directly and mergeFrom copies from it; its iterators
     * don't throw ConcurrentModificationException while entries change.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem entry(final String key) {
        // computeIfAbsent makes the entry atomically. A null key throws here, since
        // ConcurrentHashMap takes no null keys, so every setter needs a real key.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    /**
     * Makes the entry when it is missing and tells statusListener.
     */
    void setStatus(final String key, final CacheStatus status) {
        entry(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setProgress(final String key, final int progress) {
        entry(key).progress = progress;
    }

    void setPinned(final String key, final boolean pinned) {
        entry(key).pinned = pinned;
    }

    /**
     * A new path replaces the old one; a file still at the old path is deleted and reported to
     * deleteListener.
     */
    void setCachedPath(final String key, final String path) {
        CacheItem item = entry(key);
        final String oldPath = item.path;
        item.path = path;
        // An empty old path means a fresh entry, and an equal one means the file is still in use,
        // so both are left alone; setting the same path twice deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleter(new FileDeleteListener() {
                @Override
                public final void onDeleteComplete(final boolean succeed) {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(key, oldPath, succeed);
                    }
                }
            }).execute(oldPath);
        }
    }

    private CacheItem find(final String key) {
        return key == null ? null : items.get(key);
    }

    String getPath(final String key) {
        CacheItem item = find(key);
        return item == null ? "" : item.path;
    }

    boolean hasEntry(final String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Pinned and with a path: true after a download, false once the file is deleted.
     */
    boolean isCached(final String key) {
        CacheItem item = find(key);
        return item != null && item.pinned && item.path.length() > 0;
    }

    CacheItem getItem(final String key) {
        CacheItem item = find(key);
        return item == null ? CacheItem.empty() : item;
    }

    /**
     * Copies the other map's entries in; where both hold a key, the other's entry wins.
     */
    void mergeFrom(final AudioCacheMap other) {
        // The CacheItem objects themselves are put in, so afterwards both maps share them and a
        // change made through either map shows in both.
        items.putAll(other.items);
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "cache").getPath();
    }

    /**
     * A file in getDirectory named after the URI's last path segment, one that neither exists
     * nor is held by an entry; "-1", "-2", … go before the extension until one is free.
     */
    String createPath(final String from) {
        String name = Uri.parse(from).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isHeld(file.getPath()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isHeld(final String path) {
        // A linear scan, so each try in createPath costs one pass over all entries.
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }
}
