package com.mivorio.dev842139.app1023827;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. SET_DOWNLOADED takes
 * the file in AUDIO_CACHE_FILENAME, the URI in KEY and the downloaded file in PATH. The map is the
 * one registered under the file name, else the file's content, else a new map; the item is kept
 * as DOWNLOADED, the map written back and registered. Answers SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * AudioCacheService starts this as a foreground service, so each start enters the foreground,
     * on the "audio_cache" channel that the service creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev842139.app1023827.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.AUDIO_CACHE_FILENAME");
            String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.KEY");
            String toPath = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.PATH");
            String action = "com.mivorio.dev842139.app1023827.AudioCacheUpdater.broadcast.ERROR";
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    cacheMap = file.exists() ? AudioCacheMap.readFrom(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                cacheMap.setItemFilename(fromURI, new File(toPath).getName());
                cacheMap.setItemFlag(fromURI, true);
                cacheMap.setItemStatus(fromURI, CacheItem.Status.DOWNLOADED);
                cacheMap.writeTo(file);
                AudioCacheService.putCacheMap(filename, cacheMap);
                action = "com.mivorio.dev842139.app1023827.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent broadcast = new Intent(action);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
