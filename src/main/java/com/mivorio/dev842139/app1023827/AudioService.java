package com.mivorio.dev842139.app1023827;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the held playlist. */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    // The playlist a manager last loaded or expanded; managers call these on their worker threads.
    static volatile Playlist loadedPlaylist;

    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
