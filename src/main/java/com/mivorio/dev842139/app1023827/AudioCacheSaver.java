package com.mivorio.dev842139.app1023827;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * private files. Answers each request with SAVED, or ERROR when no map is registered or the write
 * fails, carrying the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this as a foreground service, so each start enters the foreground,
     * on the "audio_cache" channel that the service creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Also used by AudioCacheUpdater, which AudioCacheService starts the same way. */
    static void enterForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = "com.mivorio.dev842139.app1023827.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.writeTo(getFileStreamPath(filename));
                action = "com.mivorio.dev842139.app1023827.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
