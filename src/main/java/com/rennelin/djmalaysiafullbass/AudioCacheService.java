/*
 * Keeps a map from remote audio URIs to cached local files and runs downloads, saves and loads
 * through separate services, reacting to their local broadcasts. Requests arrive either as intent
 * actions in onStartCommand or as direct calls on the bound instance, and all of them act on
 * whichever map cacheMap points to at the time. Download results update item status, a pending set
 * and a counter that keeps the service in the foreground while downloads run. Each status change
 * stamps lastChangeTime, and when the last counted download ends or the service is destroyed,
 * saveIfChanged hands the map to AudioCacheSaver if a change is newer than the last completed
 * save. A static registry keyed by cache filename holds the maps: startSave registers a map before
 * starting the saver, and the loader receiver looks loaded maps up there by filename.
 */
package com.rennelin.djmalaysiafullbass;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance and call its public methods directly,
 * while started clients send action intents; both routes end in the same cacheMap, so a map switch
 * affects both at once.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Static so it outlives any single service instance: onDestroy drops cacheMap, but a map
     * registered here stays reachable by filename. It is null until the first registerMap call
     * with a non-empty name, and getMap treats that as "not found".
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * This is the cache file the active map belongs to. It stays empty until switchCache or
     * LOAD_CACHE sets it, and while it is empty startSave refuses to save.
     */
    String currentFilename = "";

    /**
     * Handed to every map this service creates or adopts, so deletions done by the map are
     * reported as DELETED, or as ERROR carrying the unable_to_delete_file text with the file path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String path, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(path, filePath);
            } else {
                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Java runs field initializers in textual order, so this map is built before statusCallback
     * exists and gets no status callback until onCreate wires it. onDestroy sets the field to
     * null, which is why every public accessor below checks for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
    /**
     * Change detection compares timestamps. lastChangeTime is stamped on every status callback and
     * after loads and merges, saveStartTime when a save starts, and lastSaveTime takes
     * saveStartTime only when SAVED arrives for that file. Example: a save starts at 1000, a
     * status change lands at 1500, SAVED arrives at 2000; lastSaveTime becomes 1000, which is
     * below 1500, so hasUnsavedChanges stays true and the next saveIfChanged saves again.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;
    /**
     * Name of the save in flight, or "" when idle. startSave refuses a second save of the same
     * name, and saver broadcasts for any other name are ignored. Starting a save of a different
     * file replaces it, so outcomes of the earlier save are then dropped.
     */
    private String savingFilename;
    /**
     * A load waiting for the current save to finish; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR. It is cleared when loadCache starts that file or when LOADED for it
     * arrives.
     */
    private String pendingLoadFilename = "";
    /**
     * Name of the load in flight, or "" when idle; loadCache will not start the same file twice
     * while it is set. It is cleared on LOADED for the current file and on the CANCELLED,
     * FILE_NOT_FOUND and ERROR outcomes of that load.
     */
    private String loadingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs handed to the downloader whose result has not been handled yet. The set is null rather
     * than empty when nothing is pending, so every reader goes through isPending or checks for
     * null.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per download that reaches showForeground and decremented when a pending or
     * current-cache download finishes, is cancelled or fails. Once it reaches zero or below it is
     * clamped to 0, the map is saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the foreground start and every progress update modify the same
     * notification rather than creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * In-process broadcast manager set in onCreate; the four receivers listen on it and every
     * broadcast this service sends goes through it, so none of them leave the app.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for every bind, each wrapping this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later require a channel for the "audio_cache" id that notificationBuilder
        // uses; it is low importance, hidden on the lock screen and has no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder with a fresh map of the default
        // capacity before callbacks are attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
        }
        // From here on, every status change on the active map stamps lastChangeTime and is
        // broadcast as STATUS_CHANGE.
        cacheMap.statusCallback = statusCallback;
        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field again, so no receiver is registered twice. Every filter also needs
        // CATEGORY_DEFAULT, so senders must add that category.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennelin.djmalaysiafullbass.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.rennelin.djmalaysiafullbass.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.rennelin.djmalaysiafullbass.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.rennelin.djmalaysiafullbass.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.rennelin.djmalaysiafullbass.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennelin.djmalaysiafullbass.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.rennelin.djmalaysiafullbass.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.rennelin.djmalaysiafullbass.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // The saving and loading names start as "" once their receivers are live; before
            // onCreate they are null.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennelin.djmalaysiafullbass.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.rennelin.djmalaysiafullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.rennelin.djmalaysiafullbass.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.rennelin.djmalaysiafullbass.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennelin.djmalaysiafullbass.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.rennelin.djmalaysiafullbass.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.rennelin.djmalaysiafullbass.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cacheMap is cleared, so no broadcast can reach a
        // receiver that would dereference a null map.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here lets the final saveIfChanged below start even if a save
            // of the same file is still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cacheMap is nulled: startSave needs the map and registers it, so
        // the saver can still find it after the service is gone.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may live on in the static registry, so its callbacks are detached to stop it
            // calling back into this destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Saves to currentFilename; while that is empty, startSave does nothing, so a cache that was
     * never named is not saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // START and SET_ITEM only make sure the service is running. START_NOT_STICKY means the
        // system will not recreate the service after killing it unless new start intents are
        // pending.
        String action = intent.getAction();
        if (action.equals("com.rennelin.djmalaysiafullbass.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.rennelin.djmalaysiafullbass.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME");
            // An empty FILENAME extra falls back to currentFilename. A non-empty one becomes the
            // current file before loading, which the LOADED handler needs because it accepts only
            // the current file. Example: current "a", extra "b" gives currentFilename "b", then
            // loadCache("b"). If both are empty, loadCache receives an empty or null name and does
            // nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            } else if (filename != null && filename.length() > 0) {
                currentFilename = filename;
            }
            loadCache(filename);
        } else if (action.equals("com.rennelin.djmalaysiafullbass.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.rennelin.djmalaysiafullbass.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FROM_URI");
            // Overwrite and autoplay default to false; the PendingIntent is passed along to be
            // sent once the file has been downloaded.
            boolean canOverwrite = intent.getBooleanExtra("com.rennelin.djmalaysiafullbass.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.rennelin.djmalaysiafullbass.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.rennelin.djmalaysiafullbass.extra.AUTOPLAY_INTENT");
            download(fromUri, canOverwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.rennelin.djmalaysiafullbass.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FROM_URI");
            delete(fromUri);
        } else if (action.equals("com.rennelin.djmalaysiafullbass.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME");
            // Unlike LOAD_CACHE, an explicit filename here does not change currentFilename. With
            // ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // completed save.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.rennelin.djmalaysiafullbass.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        return START_NOT_STICKY;
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater, so equal timestamps count as saved. Both start at 0, so a fresh
        // service reports no changes until the first stamp.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Lazily creates the builder on the "audio_cache" channel as an ongoing, silent, alert-once
     * notification with the download icon.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call counts one more download and re-posts the foreground notification under a single
     * id, so concurrent downloads share one notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Created lazily; because it is a set, adding a path that is already pending, as the
     * DOWNLOADING broadcast does, keeps a single entry.
     */
    private void addPending(String path) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(path);
    }

    /**
     * Capacity used for every map this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Goes through startSave, so a null or empty name, or the name of the save already running, is
     * skipped without notice.
     */
    final void saveCache(String path) {
        startSave(path, cacheMap);
    }

    /**
     * These forwarders, like the getters below, become no-ops once onDestroy has cleared cacheMap.
     */
    public final void setProgress(String path, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(path, progress);
        }
    }

    public final void setProgressStatus(String path, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(path, progress, status);
        }
    }

    public final void setStatus(String path, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(path, status);
        }
    }

    /**
     * If no map is registered under the name, a fresh empty map is registered there and a load of
     * that file is started. Otherwise the registered map gets this service's callbacks and becomes
     * active; with preserveMemory set and a different map active, mergeInto is called on it with
     * the old active map first. In both cases currentFilename becomes the new name.
     */
    final void switchCache(String filename, boolean preserveMemory) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
            cacheMap.statusCallback = statusCallback;
            registerMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusCallback;
            if (preserveMemory && cacheMap != null && map != cacheMap) {
                map.mergeInto(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    public final boolean download(String path) {
        return download(path, false, false, null);
    }

    /**
     * Returns true for a path already pending (with no new request), for a cached file that still
     * exists on disk, and for a download actually started. It returns false when the map is gone,
     * the path is null or empty, or ConnectivityChecker reports no connection.
     */
    public final boolean download(String path, boolean canOverwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(path)) {
            return true;
        }
        if (cacheMap != null && path != null && path.length() > 0) {
            // A cached entry whose file has vanished from disk falls through and is downloaded
            // again; passing canOverwrite skips this check entirely.
            if (!canOverwrite && cacheMap.isCached(path)) {
                String filePath = cacheMap.getFilePath(path);
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setStatus(path, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(path, filePath);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // Starting the foreground before queuing counts this download in activeDownloads,
                // which the receivers later decrement.
                showForeground(notificationBuilder().setContentText("").build());
                cacheMap.setStatus(path, CacheItem.CacheStatus.QUEUED);
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();
                // A new target path is created and stored in the map, so the TO_PATH read back on
                // the next lines is that new path.
                final String filePath = cacheMap.createPath(path);
                cacheMap.setPath(path, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.rennelin.djmalaysiafullbass.extra.FROM_URI", path);
                intent.putExtra("com.rennelin.djmalaysiafullbass.extra.TO_PATH", cacheMap.getFilePath(path));
                intent.putExtra("com.rennelin.djmalaysiafullbass.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.rennelin.djmalaysiafullbass.extra.AUTOPLAY", autoPlay);
                // Tags the request with the cache file active now; when the result arrives, the
                // receiver compares it with currentFilename to tell whether the cache was switched
                // in between.
                intent.putExtra("com.rennelin.djmalaysiafullbass.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.rennelin.djmalaysiafullbass.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.rennelin.djmalaysiafullbass.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.rennelin.djmalaysiafullbass.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.rennelin.djmalaysiafullbass.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);
                // The path is marked pending only after the downloader has been started; isPending
                // then makes a repeat request return true at once.
                addPending(path);
                return true;
            }
        }
        return false;
    }

    /**
     * This returns true once the map, a non-empty path and a cached entry are all present, even if
     * the file path is empty. The outcome comes later as DELETED or ERROR. If the file is already
     * gone, the entry is reset with no broadcast.
     */
    public final boolean delete(String path) {
        if (cacheMap != null && path != null && path.length() > 0 && cacheMap.isCached(path)) {
            final String filePath = cacheMap.getFilePath(path);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The delete runs asynchronously, and the listener reads cacheMap when the
                    // task reports, so the entry is updated in whichever map is active at that
                    // moment.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setCompleted(path, false);
                                cacheMap.setStatus(path, CacheItem.CacheStatus.READY);
                                broadcastDeleted(path, filePath);
                            } else {
                                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                } else {
                    cacheMap.setCompleted(path, false);
                    cacheMap.setStatus(path, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These getters fall back to neutral values ("", false, CacheItem.empty()) once cacheMap has
     * been cleared by onDestroy.
     */
    public final String getDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final void setCompleted(String path, boolean completed) {
        if (cacheMap != null) {
            cacheMap.setCompleted(path, completed);
        }
    }

    public final CacheItem getItem(String path) {
        if (cacheMap != null) {
            return cacheMap.getItem(path);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String path) {
        if (cacheMap != null) {
            return cacheMap.hasItem(path);
        }
        return false;
    }

    public final boolean isCached(String path) {
        if (cacheMap != null) {
            return cacheMap.isCached(path);
        }
        return false;
    }

    public final String getFilePath(String path) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(path);
        }
        return "";
    }

    public final String getFileName(String path) {
        if (cacheMap != null) {
            return cacheMap.getFileName(path);
        }
        return "";
    }

    /**
     * Writes "notfound_" plus the filename as true into the private "AudioCacheService"
     * preferences; apply() stores it asynchronously. A null or empty filename writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Needs a non-empty filename, a map, and no save of that same name already running. The map is
     * registered under the filename before the saver starts, and saveStartTime is taken now so
     * lastSaveTime can later reflect the state as it was when the save began.
     * startForegroundService requires the started service to call startForeground promptly on
     * Android O and later.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips a null or empty name or a load of the same file already running. It starts the loader
     * as an ordinary service and clears a queued load of this same file, since that load is now
     * under way.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Every status change on an attached map stamps lastChangeTime, which is what makes
     * hasUnsavedChanges true, then broadcasts STATUS_CHANGE and notifies statusListener if one is
     * set.
     */
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void onStatusChanged(String path, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(path, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(path, status);
            }
        }
    };

    /**
     * A null map removes the entry and a null or empty filename is ignored; the backing map is
     * created on first use.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Optional extra observer; statusCallback calls it after sending the STATUS_CHANGE broadcast
     * whenever it is non-null.
     */
    private StatusCallback statusListener;

    /**
     * A result is applied to the active map when it was tagged with the current cache file or when
     * the active map already holds the URI. Example: a download starts under "a", then the cache
     * switches to "b"; DOWNLOADED carries "a", so it touches b's map only if b has that URI, and
     * it is always forwarded to AudioCacheUpdater so that "a" records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String oldCacheFilename = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never matches, so such results depend on the active map holding the
            // URI.
            final boolean forCurrentCache = (oldCacheFilename != null && oldCacheFilename.equals(currentFilename));
            // This is a separate if rather than part of the else-if chain; the action strings
            // differ, so at most one branch runs per broadcast.
            if ("com.rennelin.djmalaysiafullbass.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String path = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FROM_URI");
                if (path != null && path.length() > 0 && (forCurrentCache || cacheMap.hasItem(path))) {
                    String filePath = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.TO_PATH");
                    cacheMap.setStatus(path, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(path);
                    broadcastDownloading(path, filePath);
                }
            }
            if ("com.rennelin.djmalaysiafullbass.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String path = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    // This default is overwritten inside the branch below and is not read outside
                    // it.
                    boolean wasPending = true;
                    if (forCurrentCache || cacheMap.hasItem(path)) {
                        String filePath = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.TO_PATH");
                        cacheMap.setCompleted(path, true);
                        cacheMap.setStatus(path, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.rennelin.djmalaysiafullbass.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is sent only for the current-cache path; a
                        // cancelled PendingIntent is ignored.
                        if (autoPlay) {
                            PendingIntent pi = intent.getParcelableExtra("com.rennelin.djmalaysiafullbass.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException unused) { }
                            }
                        }
                        // Computed before the path is removed from the pending set; after the
                        // removal, isPending would always return false here.
                        wasPending = (forCurrentCache || isPending(path));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(path, filePath);
                        // Example: two downloads started, so the counter is 2; the first
                        // DOWNLOADED drops it to 1 and keeps the foreground; the second drops it
                        // to 0, saves if changed and removes the notification.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!forCurrentCache) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.TO_PATH");
                        // If the active map lacked the URI, nothing above ran and the path stays
                        // pending; the updater receiver's SAVED branch then removes it and
                        // decrements the counter. If the active map had it, both paths run and the
                        // updater's result only re-broadcasts DOWNLOADED.
                        if (oldCacheFilename != null && !oldCacheFilename.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.rennelin.djmalaysiafullbass.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras, autoplay included, are copied first,
                            // and then the cache name, KEY and PATH are set explicitly for the
                            // updater.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.AUDIO_CACHE_FILENAME", oldCacheFilename);
                            updateIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.KEY", path);
                            updateIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.rennelin.djmalaysiafullbass.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String path = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FROM_URI");
                if (path != null && path.length() > 0 && (forCurrentCache || cacheMap.hasItem(path))) {
                    long progress = intent.getLongExtra("com.rennelin.djmalaysiafullbass.extra.PROGRESS_BYTES", 0);
                    long totalLength = intent.getLongExtra("com.rennelin.djmalaysiafullbass.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.TO_PATH");
                    String filename = "";
                    if (filePath != null) {
                        // Takes the text after the last '/' or, failing that, the last '\'; for
                        // example "/data/cache/x.mp3" gives "x.mp3", and a path with neither
                        // separator is used whole.
                        int start = filePath.lastIndexOf('/');
                        if (start < 0) {
                            start = filePath.lastIndexOf('\\');
                        }
                        if (start >= 0) {
                            filename = filePath.substring(start + 1);
                        } else {
                            filename = filePath;
                        }
                    }
                    // Missing byte counts default to 0. Posting under the foreground
                    // notification's id updates that notification in place instead of adding
                    // another.
                    Notification build = notificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalLength, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, build);
                }
            } else if ("com.rennelin.djmalaysiafullbass.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FROM_URI");
                if (path != null && path.length() > 0 && (forCurrentCache || cacheMap.hasItem(path))) {
                    cacheMap.setStatus(path, CacheItem.CacheStatus.CANCELLED);
                    // Pending bookkeeping and the counter follow the same rule as DOWNLOADED, but
                    // no AudioCache broadcast is sent here beyond the status change.
                    if (forCurrentCache || isPending(path)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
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
            } else if ("com.rennelin.djmalaysiafullbass.FileDownloader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FROM_URI");
                if (path != null && path.length() > 0 && (forCurrentCache || cacheMap.hasItem(path))) {
                    cacheMap.setStatus(path, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.ERROR_MESSAGE");
                    // Listeners receive the downloader's message in the FILE extra of the ERROR
                    // broadcast, with no URI; without a message, broadcastError sends FILE as "".
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.rennelin.djmalaysiafullbass.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (forCurrentCache || isPending(path)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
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

    /**
     * Null-safe on both the set and the path, so it can be called at any time.
     */
    final boolean isPending(String path) {
        return (pendingDownloads != null && path != null && pendingDownloads.contains(path));
    }

    /**
     * All outgoing broadcasts carry CATEGORY_DEFAULT and go through the local manager; DOWNLOADED,
     * ALREADY_IN_CACHE, DELETED and DOWNLOADING each carry the remote URI as FROM_URI and the
     * local file as TO_PATH.
     */
    final void broadcastDownloaded(String path, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennelin.djmalaysiafullbass.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.FROM_URI", path);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String path, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennelin.djmalaysiafullbass.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.FROM_URI", path);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String path, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennelin.djmalaysiafullbass.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.FROM_URI", path);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The URI travels as FILE and the status as its enum name, so receivers can turn it back with
     * CacheItem.CacheStatus.valueOf.
     */
    final void broadcastStatusChanged(String path, CacheItem.CacheStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennelin.djmalaysiafullbass.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.FILE", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The generic error used for failed saves, failed loads and downloader errors without a
     * message; FILE is the empty string.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennelin.djmalaysiafullbass.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike the other ERROR senders, this one carries the URI in FILE and readable text in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String path, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennelin.djmalaysiafullbass.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.FILE", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; only FILENAME tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennelin.djmalaysiafullbass.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String path, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennelin.djmalaysiafullbass.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.FROM_URI", path);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennelin.djmalaysiafullbass.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennelin.djmalaysiafullbass.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Only outcomes for the save in flight count. Every outcome clears savingFilename and then
     * starts any queued load, so a load waits until the save before it has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennelin.djmalaysiafullbass.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses the save's start time rather than the time now, so changes made while
                    // the save ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.rennelin.djmalaysiafullbass.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.rennelin.djmalaysiafullbass.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of cache loads. With MERGE_AND_DELETE, a loaded file is merged into the
     * current cache and then removed; without it, only a load of the current file is applied, and
     * failures are reported only for the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennelin.djmalaysiafullbass.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merged = false;
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.rennelin.djmalaysiafullbass.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded map into the current one, then delete its file
                        if (!filename.equals(currentFilename)) {
                            // If the registry holds no map under that name, nothing is merged and
                            // no LOADED is sent.
                            AudioCacheMap map = AudioCacheService.getMap(filename);
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusCallback = statusCallback;
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeInto(cacheMap);
                                }
                                cacheMap = map;
                                // The adopted map now stands for the current file. Example:
                                // current "main", loaded "old": the map for "old" becomes active
                                // and is registered as "main", then "old" is dropped from the
                                // registry, marked not found and its file deleted.
                                registerMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the cache file for that name is
                                // expected to be.
                                File mapFile = getFileStreamPath(filename);
                                final String mapPath = mapFile.getAbsolutePath();
                                if (mapFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(mapPath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Only after a merge is the change stamped, so the next
                                // saveIfChanged writes the merged map.
                                merged = true;
                            }
                        }
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // loadingFilename still holds this name here, so if switchCache finds no
                        // map and calls loadCache, that reload is skipped; clearing the name only
                        // afterwards keeps the load from repeating.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // Stamping a change makes the next saveIfChanged write the loaded,
                        // possibly merged, map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.rennelin.djmalaysiafullbass.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.rennelin.djmalaysiafullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.rennelin.djmalaysiafullbass.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded in preferences, with no broadcast;
                // otherwise it counts as an error for the load in flight.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.rennelin.djmalaysiafullbass.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.rennelin.djmalaysiafullbass.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are dropped without a broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results of recording a download into a cache file that is not the current one; the
     * URI arrives as KEY and the local file as PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennelin.djmalaysiafullbass.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.KEY");
                if (path != null && path.length() > 0) {
                    String filePath = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.rennelin.djmalaysiafullbass.extra.AUTOPLAY", false);
                    // Autoplay fires here too, using the PendingIntent copied from the
                    // downloader's extras.
                    if (autoPlay) {
                        PendingIntent pi = intent.getParcelableExtra("com.rennelin.djmalaysiafullbass.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException unused) { }
                        }
                    }
                    // DOWNLOADED is broadcast either way; only a still-pending path is removed
                    // from the set and decrements the counter.
                    if (isPending(path)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(path, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(path, filePath);
                    }
                }
            } else if ("com.rennelin.djmalaysiafullbass.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.KEY");
                if (path != null && path.length() > 0) {
                    // Cancelled and failed updates only settle pending bookkeeping and the
                    // counter; no AudioCache broadcast is sent.
                    boolean wasPending = isPending(path);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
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
            } else if ("com.rennelin.djmalaysiafullbass.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.KEY");
                if (path != null && path.length() > 0) {
                    boolean wasPending = isPending(path);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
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
