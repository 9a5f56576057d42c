package com.rennelin.djmalaysiafullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * This service reads the cache file FILENAME of the app's files directory into a new map,
 * registers it under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it can't be read. MERGE_AND_DELETE goes back on each broadcast as it came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String action = "com.rennelin.djmalaysiafullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            try {
                map.load(file);
                AudioCacheService.registerMap(filename, map);
                action = "com.rennelin.djmalaysiafullbass.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.rennelin.djmalaysiafullbass.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.rennelin.djmalaysiafullbass.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.rennelin.djmalaysiafullbass.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
