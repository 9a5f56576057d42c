/*
 * Stands in for Android's service host under Robolectric: it creates and starts services named by
 * explicit intents, keeping one controller per class name, and records every local broadcast and
 * notification. start and bind reach a service through controller, which creates it once; run then
 * loops over the main looper, services started by other services, worker loopers and the AsyncTask
 * pool until a full pass finds no work. stop destroys every service and runs again, repeating
 * while destruction starts new ones. The am test parses `am startservice` commands from a system
 * property, runs them one after another and prints the results.
 */
package com.rennelin.djmalaysiafullbass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part that Android plays for the app's services, under Robolectric: it creates and
 * starts each service an intent names (one instance a class), then every service those start,
 * until no work is left, and hears the app's local broadcasts. The tests drive the services
 * through it; run alone, it carries out the `am startservice` commands of -Dam one after the other,
 * prints each broadcast and notification, then destroys the services.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Each sender is combined with each broadcast name, giving 5 × 11 = 55 actions, plus the five
     * actions of the playlist manager below.
     */
    private static final String[] SENDERS = {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"};
    private static final String[] BROADCASTS = {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
        "STATUS_CHANGE", "ERROR", "CANCELLED", "LOADED", "FILE_NOT_FOUND", "SAVED"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    /**
     * Keyed by class name in insertion order, so each class has at most one running instance and
     * stop destroys them in creation order.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Increases with every start, so the first command gets id 1.
     */
    private int startId;

    public Start() {
        IntentFilter filter = new IntentFilter();
        for (String sender : SENDERS) {
            for (String broadcast : BROADCASTS) {
                filter.addAction("com.rennelin.djmalaysiafullbass." + sender + ".broadcast." + broadcast);
            }
        }
        filter.addAction(Audioplayer_1611045510_0608005c2a_PlaylistManager.BROADCAST_ERROR);
        filter.addAction(Audioplayer_1611045510_0608005c2a_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1611045510_0608005c2a_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1611045510_0608005c2a_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1611045510_0608005c2a_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // Notifications are noted on every broadcast too, so one posted and removed
                // between passes of run is still recorded.
                noteNotifications();
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<T> controller = (ServiceController<T>) services.get(name);
        if (controller == null) {
            try {
                // The service is created with the first intent that names it; later intents reuse
                // this controller.
                controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                // A class name that cannot be loaded becomes an IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    /** Creates the named service if it is not running yet and delivers the intent, as startService does. */
    <T extends Service> T start(Intent intent) {
        ServiceController<T> controller = controller(intent);
        // Flags are 0 and each command gets the next start id; the started service instance is
        // returned.
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Creates the named service if it is not running yet and binds to it, as bindService does. */
    IBinder bind(Intent intent) {
        // onBind is called directly on the instance, with no ServiceConnection involved.
        return controller(intent).get().onBind(intent);
    }

    /**
     * Works until no service is started and no worker, task or main-thread message is left, noting
     * each notification posted on the way.
     */
    void run() throws InterruptedException {
        // AsyncTask work runs on real pool threads, so its activity is checked separately from the
        // loopers.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean busy = true;
        while (busy) {
            noteNotifications();
            // Main-thread tasks run one at a time, noting notifications after each.
            while (!main.isIdle()) {
                main.runOneTask();
                noteNotifications();
            }
            busy = false;
            // Intents that services passed to startService are held by the shadow application;
            // each is delivered here, and the pass counts as busy since it may post more work.
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
                start(intent);
                busy = true;
            }
            // Every live looper other than the main one is run until idle; these are the services'
            // worker threads.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Pool work still running or queued means waiting 10 ms and making another pass.
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
                Thread.sleep(10);
                busy = true;
            }
            // Worker loopers may have posted to the main thread, which also requires another pass.
            busy |= !main.isIdle();
        }
    }

    private void noteNotifications() {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            if (!notifications.contains(notification)) {
                notifications.add(notification);
            }
        }
    }

    /** Destroys the running services, and then those that their ends start. */
    void stop() throws InterruptedException {
        while (!services.isEmpty()) {
            // The map is copied and cleared first, so a service started while others are destroyed
            // gets a new controller, which the next pass destroys.
            List<ServiceController<? extends Service>> running = new ArrayList<>(services.values());
            services.clear();
            for (ServiceController<? extends Service> controller : running) {
                controller.destroy();
            }
            run();
        }
    }

    @Test
    public void am() throws Exception {
        // Commands come from -Dam, separated by ";", e.g. "am startservice -n .AudioCacheService
        // -a ACTION --es KEY VALUE".
        for (String command : System.getProperty("am", "").split(";")) {
            if (command.trim().length() > 0) {
                start(parse(command.trim().split("\\s+")));
                run();
            }
        }
        for (Intent intent : broadcasts) {
            System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
        }
        for (Notification notification : notifications) {
            Bundle extras = notification.extras;
            System.out.println("notification " + extras.get(Notification.EXTRA_TITLE) + " " + extras.get(Notification.EXTRA_TEXT)
                    + " " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        stop();
    }

    private Intent parse(String[] words) {
        Intent intent = new Intent();
        for (int i = 0; i < words.length; i++) {
            switch (words[i]) {
                case "-a":
                    intent.setAction(words[++i]);
                    break;
                case "-n":
                    String name = words[++i];
                    // A name starting with "." is prefixed with the app's package name.
                    intent.setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
                    break;
                case "--es":
                    intent.putExtra(words[++i], words[++i]);
                    break;
                case "--ez":
                    intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
                    break;
                case "--el":
                    intent.putExtra(words[++i], Long.parseLong(words[++i]));
                    break;
                case "--ei":
                    String key = words[++i];
                    String value = words[++i];
                    // A value starting with "@" names a resource, so "@array/playlist_files"
                    // becomes that array's id; any other value is parsed as an integer.
                    intent.putExtra(key, value.startsWith("@") ? resourceId(value.substring(1)) : Integer.parseInt(value));
                    break;
                default:
                    // "am" and "startservice"
            }
        }
        return intent;
    }

    /** The id of one of the app's resources named as type/name, such as array/playlist_files. */
    private int resourceId(String typeAndName) {
        String[] parts = typeAndName.split("/");
        // "array/playlist_files" splits into type "array" and name "playlist_files"; getIdentifier
        // returns 0 when no such resource exists.
        return app.getResources().getIdentifier(parts[1], parts[0], app.getPackageName());
    }
}
