package com.rennelin.djmalaysiafullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * This service writes the map registered under FILENAME to that file in the app's files
 * directory, and broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service,
 * so it shows its notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String filename = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = "com.rennelin.djmalaysiafullbass.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                action = "com.rennelin.djmalaysiafullbass.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
