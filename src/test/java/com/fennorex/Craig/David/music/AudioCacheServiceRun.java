/*
 * Plays host for the app under Robolectric. It creates AudioCacheService and binds it by calling
 * onBind directly. Each step becomes either a started service or an onStartCommand call on the
 * bound service, and settle drives queued services and the main looper until all is quiet. Every
 * local broadcast on an AudioCache.broadcast action becomes a printed line, and finish adds the
 * items and files left over, so the lines of a run show what the app did.
 */
package com.fennorex.Craig.David.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the host's part that Android plays on a phone: creates and binds AudioCacheService, sends
 * it the steps of -Dsteps, runs each service the app starts and prints what the app broadcasts.
 * Started by: mvn -q test -Dtest=AudioCacheServiceRun -Dsteps="STEP; STEP; …"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceRun {
    static final String PREFIX = "com.example.Craig.David.music.";
    /**
     * The action of the run's own autoplay broadcasts, kept apart from the app's actions so the
     * printer never sees them.
     */
    private static final String AUTOPLAY = PREFIX + "AudioCacheServiceRun.AUTOPLAY";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every line of the run, as printed.
     */
    final List<String> lines = new ArrayList<String>();
    /**
     * Only run sets this; other callers collect lines without printing them.
     */
    boolean echo;
    ServiceController<AudioCacheService> controller;
    AudioCacheListener listener;
    /**
     * Start ids for the onStartCommand calls made directly on the bound service; they keep
     * counting across restarts.
     */
    private int startId;
    /**
     * Holds one controller per started service class while that service runs, so later intents
     * reach the same instance; lastStartIds holds the last id each class was given.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * FROM_URI values in first-seen order, used by finish; cacheFiles holds the FILENAME values
     * that stop clears.
     */
    private final Set<String> uris = new LinkedHashSet<String>();
    private final Set<String> cacheFiles = new LinkedHashSet<String>();

    @Test
    public void run() {
        echo = true;
        start();
        // Without -Dsteps, the run does a single START step.
        for (String step : System.getProperty("steps", "START").split(";")) {
            step(step);
        }
        finish();
    }

    void print(final String line) {
        lines.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    /**
     * Listens for the app's broadcasts and for the run's autoplay intents, then creates and binds
     * the service.
     */
    void start() {
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "LOADED", "CANCELLED", "SAVED", "STATUS_CHANGE")) {
            // Only AudioCache.broadcast actions are printed; the replies of FileDownloader and the
            // other services are not.
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(printer, filter);
        // Registered with the application rather than LocalBroadcastManager, because a
        // PendingIntent from getBroadcast is sent as an ordinary broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                print("autoplay " + intent.getStringExtra("name"));
            }
        }, new IntentFilter(AUTOPLAY));
        bind();
    }

    /**
     * Prints a broadcast of the app: its action less the prefix and "broadcast.", then its
     * extras by their short names.
     */
    final BroadcastReceiver printer = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // For example, PREFIX plus AudioCache.broadcast.DELETED prints as AudioCache.DELETED,
            // followed by the extras sorted by name so lines compare the same on every run.
            StringBuilder line = new StringBuilder(intent.getAction().replace(PREFIX, "").replace("broadcast.", ""));
            Bundle extras = intent.getExtras();
            for (String name : extras == null ? new TreeSet<String>() : new TreeSet<String>(extras.keySet())) {
                line.append(' ').append(name.replace(PREFIX + "extra.", "")).append('=').append(extras.get(name));
            }
            print(line.toString());
        }
    };

    private void bind() {
        // create runs onCreate but no onStartCommand; onBind is then called by hand, its binder is
        // cast, and listener is the service itself.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(app, AudioCacheService.class));
        listener = binder.getService();
    }

    /**
     * One step: WAIT, RESTART, an action of AudioCacheService, or the name of another of the
     * app's services, each with its extras as NAME=value.
     */
    void step(final String step) {
        // Whitespace splits the step. The first word picks what to do, and every other word must
        // contain '=', with the value being everything after the first one.
        String[] words = step.trim().split("\\s+");
        if (words[0].equals("WAIT")) {
            settle();
            return;
        }
        if (words[0].equals("RESTART")) {
            stop();
            bind();
            return;
        }
        Intent intent = new Intent();
        for (int i = 1; i < words.length; i++) {
            String name = words[i].substring(0, words[i].indexOf('='));
            String value = words[i].substring(name.length() + 1);
            if (name.equals("AUTOPLAY_INTENT")) {
                // The value becomes a broadcast PendingIntent with request code value.hashCode(),
                // so different names give separate PendingIntents, each of which prints autoplay
                // and its name when sent.
                intent.putExtra(PREFIX + "extra." + name, PendingIntent.getBroadcast(app, value.hashCode(),
                        new Intent(AUTOPLAY).putExtra("name", value), PendingIntent.FLAG_IMMUTABLE));
            }
            else if (value.equals("true") || value.equals("false")) {
                // Only true and false become boolean extras, which getBooleanExtra needs; numbers
                // and everything else stay strings.
                intent.putExtra(PREFIX + "extra." + name, Boolean.parseBoolean(value));
            }
            else {
                intent.putExtra(PREFIX + "extra." + name, value);
            }
            if (name.equals("FROM_URI")) {
                uris.add(value);
            }
            if (name.equals("FILENAME")) {
                cacheFiles.add(value);
            }
        }
        try {
            // A word naming a class of this package is started as on a device and waits in the
            // queue for settle. Any other word W goes straight to the bound service as action
            // AudioCache.action.W with the next start id.
            app.startService(intent.setClass(app, Class.forName(getClass().getPackage().getName() + "." + words[0])));
        } catch (ClassNotFoundException e) {
            intent.setAction(PREFIX + "AudioCache.action." + words[0]);
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Destroys the service, lets its final save run and forgets the cache maps of the run, as the
     * end of the process would.
     */
    void stop() {
        controller.destroy();
        // settle after destroy lets whatever the service began while being destroyed run to its
        // end before the maps are dropped.
        settle();
        for (String cacheFile : cacheFiles) {
            // Only the FILENAME values seen in steps are cleared.
            AudioCacheService.registerCache(cacheFile, null);
        }
    }

    /**
     * Runs what the app started until it is all done: each started service is created and given
     * its intent, the main looper is idled, and a service that stopped itself after its last
     * intent is destroyed. Gives up after about a minute.
     */
    void settle() {
        // The loop ends after three quiet rounds in a row, so one idle moment between a worker's
        // broadcasts doesn't end it; 6000 rounds bound the wait.
        for (int round = 0, quiet = 0; quiet < 3 && round < 6000; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Running AsyncTask work also counts as busy, which is how a FileDeleter run is
            // awaited.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
                    || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            // The update clause marks the round busy for each queued service that was started.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; busy = true) {
                startService(next);
            }
            // Here too the update clause runs after each entry, so any service still in running
            // keeps the round busy, whether or not it was just destroyed.
            for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); busy = true) {
                Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
                Service service = entry.getValue().get();
                // As on Android, a stop counts only when its id is the last start id given; an
                // earlier id means more intents are on their way.
                if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == lastStartIds.get(entry.getKey())) {
                    entry.getValue().destroy();
                    it.remove();
                }
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                // A real sleep gives the services' worker threads time to run between rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void startService(final Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            print("start " + type.getSimpleName());
            // The controller is built once, with the first intent, and each start gets the next id
            // for its class: 1, 2, 3.
            if (!running.containsKey(type)) {
                running.put(type, Robolectric.buildService(type, intent).create());
                lastStartIds.put(type, 0);
            }
            lastStartIds.put(type, lastStartIds.get(type) + 1);
            running.get(type).get().onStartCommand(intent, 0, lastStartIds.get(type));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Prints each URI's item as the bound service answers it, destroys the service, and prints
     * the files it left.
     */
    void finish() {
        settle();
        for (String uri : uris) {
            // The items are asked of the bound listener after settle, so they show the end state
            // as the service answers it.
            CacheItem item = listener.getCacheItem(uri);
            print("item " + uri + " status=" + item.status + " path=" + listener.getCachedPath(uri)
                    + " pinned=" + item.pinned + " cached=" + listener.isInCache(uri));
        }
        controller.destroy();
        settle();
        // Files are sorted, so the file and cached lines come in the same order on every run; the
        // directory comes from emptyMap because getDirectory reads no entries.
        for (File file : files(app.getFilesDir())) {
            print("file " + file.getName() + " " + file.length());
        }
        for (File file : files(new File(AudioCacheMap.emptyMap.getDirectory()))) {
            print("cached " + file.getPath() + " " + file.length());
        }
    }

    private static Set<File> files(final File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null for a missing folder, which then prints nothing.
        return files == null ? new TreeSet<File>() : new TreeSet<File>(Arrays.asList(files));
    }
}
