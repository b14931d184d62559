package com.mivorio.dev842139.app1023827;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers the map under that
 * name with AudioCacheService before answering LOADED. A missing file answers FILE_NOT_FOUND and a
 * file that cannot be read ERROR. Every answer carries the request's extras, MERGE_AND_DELETE
 * among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String action = "com.mivorio.dev842139.app1023827.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(file));
                action = "com.mivorio.dev842139.app1023827.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.mivorio.dev842139.app1023827.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
