/*
 * Keeps a map of cached audio files keyed by source URI for one named cache file at a time, and
 * runs the work around it through other services: a loader and a saver for the map file, a
 * downloader for each track and an updater for downloads that finish after another cache file has
 * become current. Commands arrive through onStartCommand or through the AudioCacheListener
 * methods. Results come back as local broadcasts that four inner receivers turn into status
 * changes on cacheMap and into AudioCache broadcasts. A static registry lets the services share
 * AudioCacheMap instances by file name. Comparing lastActivityTime with lastSavedTime decides
 * whether a save is due. activeDownloads decides when the service leaves the foreground.
 */
package com.fennorex.Craig.David.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.fennorex.Craig.David.music.AudioCacheMap.DeleteListener;
import com.fennorex.Craig.David.music.CacheItem.CacheStatus;
import com.fennorex.Craig.David.music.FileDeleter.FileDeleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheListener method goes to the cacheMap held at call time. After onDestroy sets
 * cacheMap to null, the delegating methods do nothing and return their defaults.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Created on the first registerCache call, so it stays null until then and getCache checks for
     * that. ConcurrentHashMap accepts no null keys or values, which is why registerCache filters
     * empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Source URIs whose download was started here or reported as running. It is created on demand
     * and set back to null whenever it becomes empty, so null means no downloads; isDownloading
     * treats null as not downloading.
     */
    private Set<String> downloadingSet;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Incremented once per startForeground call in startDownload and decremented by the receivers
     * as downloads end. It is clamped at 0, and reaching 0 triggers a save if one is due, followed
     * by stopForeground.
     */
    private int activeDownloads;
    LocalBroadcastManager localBroadcaster;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file whose map is cacheMap. It is sent to FileDownloader as
     * AUDIO_CACHE_FILENAME, so FileDownloaderReceiver can tell whether a reply belongs to the map
     * currently open.
     */
    String currentFile = "";
    /**
     * File a saver was started for and has not yet answered. While it is set, startSaver refuses a
     * second save of the same file. The saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String pendingSaveFile;
    /**
     * A load to run once the pending save answers. loadCache and the loader receiver clear it when
     * that file gets loaded.
     */
    private String queuedFile = "";
    /**
     * File a loader was started for. loadCache skips a second request for the same name until
     * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR clears it.
     */
    private String loadingFile;
    private StatusListener listener;
    /**
     * Set from pendingSaveTime when SAVED arrives for pendingSaveFile, not from the arrival time,
     * so changes made while the save ran stay unsaved.
     */
    private long lastSavedTime;
    private long pendingSaveTime;
    /**
     * Bumped on each status change and on each applied load. Example: a save starts at 1000 ms, a
     * status changes at 1200 ms, and SAVED later sets lastSavedTime to 1000. Because 1200 > 1000,
     * hasPendingChanges stays true.
     */
    private long lastActivityTime;

    private DeleteListener mapListener = new DeleteListener() {
        // Called by the map after it tries to remove a file. Success becomes a DELETED broadcast
        // with the key and path; failure becomes an ERROR broadcast carrying the localized message
        // and the key.
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Initial map, created before any file is opened. onCreate keeps it unless it is null or the
     * shared emptyMap, and then attaches serviceListener, which is declared further down and so is
     * not yet set when this field is initialized.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Registers or replaces the map under a file name, or removes the entry when map is null. A
     * null or empty name leaves the registry untouched, and the registry is not created for it.
     */
    public static void registerCache(final String cacheFile, final AudioCacheMap map) {
        if (cacheFile != null && cacheFile.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                cacheRegistry.put(cacheFile, map);
            }
            else {
                cacheRegistry.remove(cacheFile);
            }
        }
    }

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the name. An empty name
     * returns false without opening the preferences, and a name never marked also returns false.
     */
    static boolean isNotFound(final Context context, final String cacheFile) {
        boolean notFound = false;
        if (cacheFile.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + cacheFile, false);
            }
        }
        return notFound;
    }

    /**
     * Starts a save of the current map only when a status change or a load happened after the last
     * completed save.
     */
    private final void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Nothing is started for an empty name, a null map, or a file whose save is still pending. The
     * map is registered under the name before the saver starts, so the saver can fetch it through
     * getCache. pendingSaveTime is taken here, before the save runs, so that only changes up to
     * this moment count as saved once SAVED arrives.
     */
    private void startSaver(final String file, final AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0 && cacheMap != null && !file.equals(pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(file, cacheMap);
            intent.putExtra("com.example.Craig.David.music.extra.FILENAME", file);
            pendingSaveFile = file;
            pendingSaveTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(final String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(cacheFile);
        }
        return null;
    }

    /**
     * Stores "notfound_" plus the name as true in the service's private preferences. apply()
     * writes asynchronously, and isNotFound reads the same key back.
     */
    private static void markNotFound(final Context context, final String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFile, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Both values are millisecond times. With neither set, both are 0 and nothing counts as
     * changed.
     */
    private boolean hasPendingChanges() {
        return lastActivityTime > lastSavedTime;
    }

    /**
     * Built once and reused for every download notification on the "audio_cache" channel that
     * onCreate creates. The PROGRESS handler changes its text and progress on this same instance,
     * so a caller wanting a clean notification must reset those values.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Duplicate URIs collapse because the set holds each value once.
     */
    private void addDownloading(final String from) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<String>();
        }
        downloadingSet.add(from);
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE, used where no key or message
     * is at hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.Craig.David.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Craig.David.music.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name whether or not anything changed. startSaver still
     * drops the request for an empty name or a save already pending for that name.
     */
    final void saveCache(final String cacheFile) {
        startSaver(cacheFile, cacheMap);
    }

    @Override
    public final void setFileProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setFileStatus(final String key, final CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(final String from, final String to) {
        Intent intent = new Intent();
        intent.setAction("com.example.Craig.David.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Craig.David.music.extra.FROM_URI", from);
        intent.putExtra("com.example.Craig.David.music.extra.TO_PATH", to);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * If no map is registered for the name, a fresh one is registered and a loader is started.
     * When LOADED then comes back for this name while it is current, the loader receiver calls
     * this again with isForce set. If a map is already registered, this service's listeners are
     * attached to it. With isForce, the entries of the map held until now are merged into it
     * before it becomes cacheMap. In both cases the name becomes currentFile.
     */
    final void openCache(final String cacheFile, final boolean isForce) {
        AudioCacheMap map = getCache(cacheFile);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = serviceListener;
            registerCache(cacheFile, cacheMap);
            loadCache(cacheFile);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = serviceListener;
            // Without isForce, the entries of the previous map are not carried over, so the
            // registered map is used exactly as it stands.
            if (isForce) {
                // merge the current entries into the registered map before switching to it
                if (cacheMap != null && map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFile = cacheFile;
    }

    /**
     * Returns true if the URI is already downloading, if its cached file still exists, or if a
     * download was started. It returns false for a null or empty URI, a null cacheMap, or no
     * connectivity; in those cases the status is left unchanged. isForce skips the cached-file
     * check, so a fresh download is started even when a copy exists.
     */
    @Override
    public final boolean startDownload(final String from, final boolean isForce, final boolean autoplay, final PendingIntent pendingIntent) {
        if (isDownloading(from)) {
            return true;
        }
        if (cacheMap != null && from != null && from.length() > 0) {
            // An entry counts as cached only while its file still exists. If the file is gone, the
            // code falls through and downloads it again into a new path.
            if (!isForce && cacheMap.isCached(from)) {
                String to = cacheMap.getPath(from);
                File f = new File(to);
                if (f.exists()) {
                    cacheMap.setStatus(from, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.Craig.David.music.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.Craig.David.music.extra.FROM_URI", from);
                    intent.putExtra("com.example.Craig.David.music.extra.TO_PATH", to);
                    localBroadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            // Setting the status to QUEUED goes through serviceListener, which bumps
            // lastActivityTime, so every started download makes the map due for saving.
            if (ConnectivityChecker.isConnected()) {
                cacheMap.setStatus(from, CacheStatus.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                // The path is created and stored in the map before the intent is built, and
                // TO_PATH is read back from the map, so the downloader writes where the map
                // already points.
                String cachePath = cacheMap.createPath(from);
                cacheMap.setCachedPath(from, cachePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.Craig.David.music.extra.FROM_URI", from);
                intent.putExtra("com.example.Craig.David.music.extra.TO_PATH", cacheMap.getPath(from));
                intent.putExtra("com.example.Craig.David.music.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.Craig.David.music.extra.AUTOPLAY", autoplay);
                // Carries the cache file name so the replies can be matched back to the current
                // map or forwarded to the updater.
                intent.putExtra("com.example.Craig.David.music.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.example.Craig.David.music.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.example.Craig.David.music.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.example.Craig.David.music.extra.OVERWRITE", false);
                ArrayList<String> badTypes = new ArrayList<String>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.Craig.David.music.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                // The builder is shared, and PROGRESS sets the file name as its text, so the text
                // is cleared for each new download.
                Notification noty = getNotificationBuilder().setContentText("").build();
                // Counts downloads holding the foreground state. The receivers lower it and leave the
                // foreground once it reaches 0, so only a download that is started counts.
                activeDownloads++;
                // The count rises right before startForeground, so each decrement in a receiver
                // pairs with one foreground start. The same notification ID is used by the
                // PROGRESS updates, so those updates replace this notification rather than adding
                // new ones.
                startForeground(R.id.audio_download_notification, noty);
                startService(intent);
                addDownloading(from);
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores null or empty names and a name whose load is already running. The loader result is
     * handled asynchronously by AudioCacheLoaderReceiver.
     */
    final void loadCache(final String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0) {
            if (!cacheFile.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.Craig.David.music.extra.FILENAME", cacheFile);
                loadingFile = cacheFile;
                startService(intent);
                // The queued load is satisfied here, so a later save result does not start it a
                // second time.
                if (cacheFile.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    final void broadcastDeleted(final String from, final String to) {
        Intent intent = new Intent();
        intent.setAction("com.example.Craig.David.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Craig.David.music.extra.FROM_URI", from);
        intent.putExtra("com.example.Craig.David.music.extra.TO_PATH", to);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public final void setFilePinned(final String key, final boolean isPinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, isPinned);
        }
    }

    final void broadcastErrorMessage(final String key, final String msg) {
        Intent intent = new Intent();
        intent.setAction("com.example.Craig.David.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Craig.David.music.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.example.Craig.David.music.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * True only for a non-null key that is in the set.
     */
    final boolean isDownloading(final String key) {
        return downloadingSet != null && key != null && downloadingSet.contains(key);
    }

    /**
     * Same as a plain startDownload: no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public final boolean enqueueDownload(final String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * Returns true whenever the key is cached, connectivity is up, and the map is present, even
     * though the file deletion itself finishes later. A cached entry whose file is already missing
     * is unpinned and set to READY at once, with no broadcast. An empty stored path still returns
     * true but changes nothing.
     */
    @Override
    public final boolean deleteFile(final String key) {
        boolean isDeleted = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            // The callback unpins the entry and sets it to READY only when the
                            // deletion succeeded. On failure the entry is left untouched and an
                            // ERROR broadcast names the path.
                            FileDeleter deleter = new FileDeleter(new FileDeleteListener() {
                                @Override
                                public final void onDeleteComplete(final boolean result) {
                                    if (result) {
                                        cacheMap.setPinned(key, false);
                                        cacheMap.setStatus(key, CacheStatus.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        }
                        else {
                            cacheMap.setPinned(key, false);
                            cacheMap.setStatus(key, CacheStatus.READY);
                        }
                    }
                    isDeleted = true;
                }
            }
        }
        return isDeleted;
    }

    /**
     * CacheItem.empty() stands in when the service has no map, so callers always receive an item.
     */
    @Override
    public final CacheItem getCacheItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasEntry(final String key) {
        boolean hasEntry = false;
        if (cacheMap != null) {
            hasEntry = cacheMap.hasEntry(key);
        }
        return hasEntry;
    }

    @Override
    public final boolean isInCache(final String key) {
        boolean isCached = false;
        if (cacheMap != null) {
            isCached = cacheMap.isCached(key);
        }
        return isCached;
    }

    /**
     * Returns an empty string when there is no map; otherwise it returns whatever the map holds
     * for the key.
     */
    @Override
    public final String getCachedPath(final String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(key);
        }
        return path;
    }

    final void broadcastLoaded(final String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.Craig.David.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Craig.David.music.extra.FILENAME", cacheFile);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.Craig.David.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Craig.David.music.extra.FILENAME", cacheFile);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The local broadcast manager is assigned first because every broadcast and receiver
     * registration below depends on it. Each receiver is registered only while its field is null,
     * which keeps registrations from doubling.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, so older devices use the builder's channel
        // id without a channel. The channel is low importance, hidden on the lock screen, and has
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // AudioCacheMap.emptyMap is replaced by a fresh map so status changes are not written into
        // the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = serviceListener;
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.Craig.David.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.Craig.David.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.Craig.David.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.Craig.David.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.Craig.David.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.Craig.David.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.Craig.David.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.Craig.David.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, filter);
            // The save guard starts as an empty string rather than null, so the equals checks in
            // startSaver and in the receiver compare against a value.
            pendingSaveFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.Craig.David.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.Craig.David.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.Craig.David.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.Craig.David.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, filter);
            // The load guard starts empty so that any first loadCache call passes the equals
            // check.
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.Craig.David.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.Craig.David.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.Craig.David.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered before the final save is started. The listeners are then
     * detached, because the map stays in the static registry and would otherwise keep calling into
     * this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns START_NOT_STICKY for every action, so the system does not restart the service with a
     * null intent after killing it. START only keeps the service started. SET_ITEM and unknown
     * actions are ignored.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (!action.equals("com.example.Craig.David.music.AudioCache.action.START")) {
            if (action.equals("com.example.Craig.David.music.AudioCache.action.SAVE_CACHE")) {
                String cacheFile = intent.getStringExtra("com.example.Craig.David.music.extra.FILENAME");
                // With no name given, the current file is used. If both are empty, startSaver
                // receives an empty name and starts nothing.
                if (cacheFile == null || cacheFile.length() == 0) {
                    if (currentFile != null && currentFile.length() > 0) {
                        cacheFile = currentFile;
                    }
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.example.Craig.David.music.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, the save is skipped unless a status change or load
                // happened after the last completed save.
                if (!onlyIfChanged || hasPendingChanges()) {
                    saveCache(cacheFile);
                }
            }
            else if (action.equals("com.example.Craig.David.music.AudioCache.action.LOAD_CACHE")) {
                String cacheFile = intent.getStringExtra("com.example.Craig.David.music.extra.FILENAME");
                if (cacheFile == null || cacheFile.length() == 0) {
                    if (currentFile != null && currentFile.length() > 0) {
                        cacheFile = currentFile;
                    }
                }
                // Another file than the current one is opened, which loads it and makes it current.
                if (cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(currentFile)) {
                    openCache(cacheFile, false);
                }
                else {
                    // The name is the current file, or it is empty: the current file is reloaded,
                    // and loadCache ignores an empty name.
                    loadCache(cacheFile);
                }
            }
            else if (!action.equals("com.example.Craig.David.music.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.example.Craig.David.music.AudioCache.action.DOWNLOAD")) {
                    final String from = intent.getStringExtra("com.example.Craig.David.music.extra.FROM_URI");
                    boolean force = intent.getBooleanExtra("com.example.Craig.David.music.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.example.Craig.David.music.extra.AUTOPLAY", false);
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.example.Craig.David.music.extra.AUTOPLAY_INTENT");
                    // OVERWRITE on the command becomes isForce, which re-downloads even if a
                    // cached file exists.
                    startDownload(from, force, autoplay, pendingIntent);
                }
                else if (action.equals("com.example.Craig.David.music.AudioCache.action.DELETE")) {
                    final String key = intent.getStringExtra("com.example.Craig.David.music.extra.FROM_URI");
                    deleteFile(key);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all clients unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Attached to every map this service opens. Each status change marks the map as changed by
     * bumping lastActivityTime, is broadcast with the enum name as STATUS, and is passed to
     * listener when one is set.
     */
    private StatusListener serviceListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheStatus status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.Craig.David.music.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.Craig.David.music.extra.STATUS", status.name());
            intent.putExtra("com.example.Craig.David.music.extra.FILE", key);
            localBroadcaster.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles the five FileDownloader actions. A reply applies to cacheMap when its cache file is
     * the current one, or when its key already has an entry in the current map. isCurrent is
     * computed once per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheFile = intent.getStringExtra("com.example.Craig.David.music.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = cacheFile != null && cacheFile.equals(currentFile);
            String key;
            // Re-adds the key so that downloads started from outside startDownload are also
            // tracked, then relays the event as an AudioCache DOWNLOADING broadcast.
            if ("com.example.Craig.David.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.example.Craig.David.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(key)) {
                        String to = intent.getStringExtra("com.example.Craig.David.music.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
                        addDownloading(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.Craig.David.music.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.Craig.David.music.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.example.Craig.David.music.extra.TO_PATH", to);
                        localBroadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // A finished download is pinned and marked DOWNLOADED. If autoplay was requested, the
            // PendingIntent is sent, and a cancelled one is ignored.
            if ("com.example.Craig.David.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.example.Craig.David.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(key)) {
                        String to = intent.getStringExtra("com.example.Craig.David.music.extra.TO_PATH");
                        cacheMap.setPinned(key, true);
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
                        boolean isAutoplay = intent.getBooleanExtra("com.example.Craig.David.music.extra.AUTOPLAY", false);
                        if (isAutoplay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.example.Craig.David.music.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Evaluated before the key leaves the set, because afterwards
                        // isDownloading would always be false for it.
                        boolean isRemoving = isCurrent || isDownloading(key);
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(key, to);
                        // Only a tracked or current download lowers the count. When the count
                        // reaches 0, the map is saved if it changed, and stopForeground(true) also
                        // removes the notification.
                        if (isRemoving) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs on its own test, separate from the block above, so a reply for
                    // another file whose key also has an entry in the current map goes through
                    // both. The updater is then started as a foreground service with all of the
                    // original extras plus the file name, key and path.
                    if (!isCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        String to = intent.getStringExtra("com.example.Craig.David.music.extra.TO_PATH");
                        if (cacheFile != null && cacheFile.length() > 0 && key != null && key.length() > 0 && to != null && to.length() > 0) {
                            Intent updaterIntent = new Intent("com.example.Craig.David.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.Craig.David.music.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updaterIntent.putExtra("com.example.Craig.David.music.extra.KEY", key);
                            updaterIntent.putExtra("com.example.Craig.David.music.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Updates the shared notification showing only the file name. Example: a TO_PATH of
            // "/data/cache/a.mp3" has its last '/' at index 11, so the text becomes "a.mp3";
            // backslash is tried only when there is no '/'. PROGRESS_BYTES 512000 of TOTAL_BYTES
            // 1024000 draws a half-filled bar.
            if ("com.example.Craig.David.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.example.Craig.David.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(key)) {
                        long progress = intent.getLongExtra("com.example.Craig.David.music.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.Craig.David.music.extra.TOTAL_BYTES", 0);
                        String to = intent.getStringExtra("com.example.Craig.David.music.extra.TO_PATH");
                        if (to == null) {
                            to = "";
                        }
                        else {
                            int separator = to.lastIndexOf('/');
                            if (separator < 0) {
                                separator = to.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                to = to.substring(separator + 1);
                            }
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification noty = builder
                                .setContentText(to)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, noty);
                    }
                }
            }
            // Sets CANCELLED on the entry. Tracking and the count change only when the download is
            // current or tracked; no AudioCache broadcast is sent for it.
            if ("com.example.Craig.David.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.example.Craig.David.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(key)) {
                        cacheMap.setStatus(key, CacheStatus.CANCELLED);
                        boolean isRemoving = isCurrent || isDownloading(key);
                        if (isRemoving) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(key);
                                if (downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A non-empty message from the downloader is forwarded with the key. Otherwise
            // broadcastError sends a generic error with an empty FILE. The status is set to ERROR
            // first in both cases.
            if ("com.example.Craig.David.music.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.example.Craig.David.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(key)) {
                        cacheMap.setStatus(key, CacheStatus.ERROR);
                        // Forward an error broadcast
                        String msg = intent.getStringExtra("com.example.Craig.David.music.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.Craig.David.music.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.Craig.David.music.extra.ERROR_MESSAGE", msg);
                            errorIntent.putExtra("com.example.Craig.David.music.extra.FILE", key);
                            localBroadcaster.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        boolean isRemoving = isCurrent || isDownloading(key);
                        if (isRemoving) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(key);
                                if (downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. MERGE_AND_DELETE marks a load whose entries should fold into the
     * current map, after which the loaded file is removed. Only results matching currentFile or
     * loadingFile change state; anything else is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            String cacheFile;
            if ("com.example.Craig.David.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                cacheFile = intent.getStringExtra("com.example.Craig.David.music.extra.FILENAME");
                if (cacheFile != null && cacheFile.length() > 0) {
                    boolean isMerge = intent.getBooleanExtra("com.example.Craig.David.music.extra.MERGE_AND_DELETE", false);
                    boolean isLoaded = false;
                    if (isMerge) {
                        // A merge applies only to a file other than the current one that has a map
                        // in the registry. The current entries are merged into that map, and the
                        // merged map then stays registered under currentFile.
                        if (!cacheFile.equals(currentFile)) {
                            AudioCacheMap map = getCache(cacheFile);
                            if (map != null) {
                                isLoaded = true;
                                map.deleteListener = mapListener;
                                map.statusListener = serviceListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                registerCache(currentFile, cacheMap);
                                // The merged file in the app's private file storage is deleted
                                // with its result ignored, marked not found, and dropped from the
                                // registry so getCache no longer returns it.
                                File file = getFileStreamPath(cacheFile);
                                final String to = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleteListener() {
                                        @Override
                                        public final void onDeleteComplete(boolean succeed) {

                                        }
                                    });
                                    deleter.execute(to);
                                }
                                markNotFound(AudioCacheService.this, cacheFile);
                                cacheRegistry.remove(cacheFile);
                            }
                        }
                    }
                    else {
                        // A normal load applies only while its file is still current. openCache
                        // with isForce merges the entries held until now into the map registered
                        // for it.
                        if (cacheFile.equals(currentFile)) {
                            isLoaded = true;
                            openCache(cacheFile, true);
                            if (cacheFile.equals(queuedFile)) {
                                queuedFile = "";
                            }
                        }
                    }
                    // Bumping lastActivityTime makes the loaded or merged map due for saving.
                    // loadingFile is released only by a normal load, so a merge result leaves the
                    // guard of a pending loadCache in place.
                    if (isLoaded) {
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFile);
                        if (!isMerge) {
                            loadingFile = "";
                        }
                    }
                }
            }
            // Only the load being tracked is reported as cancelled, and doing so frees the guard.
            if ("com.example.Craig.David.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                cacheFile = intent.getStringExtra("com.example.Craig.David.music.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(loadingFile)) {
                    broadcastCancelled(cacheFile);
                    loadingFile = "";
                }
            }
            // In a merge, a missing file is only recorded through markNotFound. For the tracked
            // normal load it becomes a generic error instead.
            if ("com.example.Craig.David.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                cacheFile = intent.getStringExtra("com.example.Craig.David.music.extra.FILENAME");
                boolean isMerge = intent.getBooleanExtra("com.example.Craig.David.music.extra.MERGE_AND_DELETE", false);
                if (isMerge) {
                    markNotFound(AudioCacheService.this, cacheFile);
                }
                else if (cacheFile != null && cacheFile.equals(loadingFile)){
                    broadcastError();
                    loadingFile = "";
                }
            }
            // Errors in merge loads are dropped without any broadcast. For the tracked normal
            // load, an error broadcasts and frees the guard.
            if ("com.example.Craig.David.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                cacheFile = intent.getStringExtra("com.example.Craig.David.music.extra.FILENAME");
                boolean isMerge = intent.getBooleanExtra("com.example.Craig.David.music.extra.MERGE_AND_DELETE", false);
                if (!isMerge) {
                    if (cacheFile != null && cacheFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for pendingSaveFile only; results for other names are ignored. Each
     * outcome, whether SAVED, CANCELLED or ERROR, clears the pending save and then starts the
     * queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.example.Craig.David.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.example.Craig.David.music.extra.FILENAME");
                if (cacheFile != null) {
                    if (cacheFile.equals(pendingSaveFile)) {
                        // Marks what changed before this save started as saved. A change while it
                        // was in flight keeps hasPendingChanges true.
                        lastSavedTime = pendingSaveTime;
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.Craig.David.music.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.Craig.David.music.extra.FILENAME", cacheFile);
                        localBroadcaster.sendBroadcast(broadcast);
                        pendingSaveFile = "";
                        // The queued load runs only after the save answers. loadCache may already
                        // have cleared queuedFile, and it is cleared here in any case.
                        if (queuedFile != null && queuedFile.length() > 0) {
                            loadCache(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            }
            if ("com.example.Craig.David.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.example.Craig.David.music.extra.FILENAME");
                if (cacheFile != null) {
                    if (cacheFile.equals(pendingSaveFile)) {
                        broadcastCancelled(cacheFile);
                        pendingSaveFile = "";
                        if (queuedFile != null && queuedFile.length() > 0) {
                            loadCache(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            }
            if ("com.example.Craig.David.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.example.Craig.David.music.extra.FILENAME");
                if (cacheFile != null) {
                    if (cacheFile.equals(pendingSaveFile)) {
                        broadcastError();
                        pendingSaveFile = "";
                        if (queuedFile != null && queuedFile.length() > 0) {
                            loadCache(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads finished under another cache file. Only keys still in
     * downloadingSet change the tracking and the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            String key;
            if ("com.example.Craig.David.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.example.Craig.David.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    String to = intent.getStringExtra("com.example.Craig.David.music.extra.PATH");
                    boolean isAutoplay = intent.getBooleanExtra("com.example.Craig.David.music.extra.AUTOPLAY", false);
                    if (isAutoplay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.example.Craig.David.music.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Example: k was started under file "a", then "b" became current without an
                    // entry for k. DOWNLOADED skipped the first block and left k tracked, so this
                    // SAVED removes k and lowers the count. If that block did run, k is already
                    // gone and only the DOWNLOADED broadcast follows.
                    if (isDownloading(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(key, to);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, to);
                    }
                }
            }
            // A cancelled or failed update sends no broadcast. It only releases the tracking and
            // the foreground count, if the key is still tracked.
            if ("com.example.Craig.David.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.example.Craig.David.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isRemoving = isDownloading(key);
                    if (isRemoving) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.Craig.David.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.example.Craig.David.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isRemoving = isDownloading(key);
                    if (isRemoving) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
