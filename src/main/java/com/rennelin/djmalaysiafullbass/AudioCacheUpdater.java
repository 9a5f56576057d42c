package com.rennelin.djmalaysiafullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * This service records a download in a cache file other than the current one. SET_DOWNLOADED
 * marks KEY as downloaded at PATH in the map registered under AUDIO_CACHE_FILENAME, or else in
 * the map read from that file, and saves it there. It broadcasts SAVED or ERROR with the extras it
 * was given. It is started as a foreground service, so it shows its notification while it works.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.rennelin.djmalaysiafullbass.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.KEY");
            String path = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.PATH");
            File file = getFileStreamPath(filename);
            String action = "com.rennelin.djmalaysiafullbass.AudioCacheUpdater.broadcast.ERROR";
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    if (file.exists()) {
                        map.load(file);
                    }
                }
                map.setPath(key, path);
                map.setCompleted(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(file);
                action = "com.rennelin.djmalaysiafullbass.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent broadcastIntent = new Intent(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }
}
