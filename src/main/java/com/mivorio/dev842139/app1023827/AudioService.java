package com.mivorio.dev842139.app1023827;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the held playlist's current item with a MediaPlayer and reports every change as a local
 * broadcast. Activities hand it their own playlist instance, so the list, the adapter and the
 * player share one current index and state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_START = "com.mivorio.dev842139.app1023827.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev842139.app1023827.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev842139.app1023827.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev842139.app1023827.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev842139.app1023827.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev842139.app1023827.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev842139.app1023827.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1023827.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev842139.app1023827.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev842139.app1023827.extra.PLAYLIST_LOAD_INTENT";
    private static final String MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.PLAYLIST_ID";

    // The playlist a manager last loaded or expanded; managers call these on their worker threads.
    static volatile Playlist loadedPlaylist;

    /**
     * Called by a manager before it broadcasts PLAYLIST_LOADED, so a PLAY waiting for that
     * playlist finds it here.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Managers pass the expanded playlist, with its tracks.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Consecutive errors; activities reset it on every user action, a started track too. */
    public int errorCount;

    private LocalBroadcastManager localBroadcastManager;
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    // A PLAY that waits for its playlist to be loaded by a manager.
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    private int autoPlayTrackIndex;
    private PlaylistManagerReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        unregisterManagerReceiver();
        stopPlayback();
        super.onDestroy();
    }

    /**
     * START only identifies the service when binding, so it does nothing here. A PLAY with a
     * PLAYLIST_ID comes from a finished download and may find the service without a playlist.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId == null) {
                play(trackIndex);
            } else {
                playWhenLoaded(playlistId, trackIndex,
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays at once when the held or the last loaded playlist has that id and tracks. Otherwise
     * the manager is asked to load it, and PLAYLIST_LOADED starts the track unless
     * setAutoPlay(false) came first.
     */
    private void playWhenLoaded(String playlistId, int trackIndex, String managerPrefix,
            PendingIntent loadIntent) {
        Playlist loaded = loadedPlaylist;
        if ((playlist != null) && playlistId.equals(playlist.id) && (playlist.size() > 0)) {
            play(trackIndex);
        } else if ((loaded != null) && playlistId.equals(loaded.id) && (loaded.size() > 0)) {
            setPlaylist(loaded);
            play(trackIndex);
        } else if ((managerPrefix != null) && (loadIntent != null)) {
            autoPlay = true;
            autoPlayPlaylistId = playlistId;
            autoPlayTrackIndex = trackIndex;
            registerManagerReceiver(managerPrefix);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
                unregisterManagerReceiver();
                broadcastError(getString(R.string.error_no_playlist));
            }
        } else {
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void registerManagerReceiver(String managerPrefix) {
        unregisterManagerReceiver();
        // The managers add CATEGORY_DEFAULT to their broadcasts, so the filter lists it.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new PlaylistManagerReceiver();
        localBroadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            localBroadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * The manager calls onPlaylistLoaded before it broadcasts PLAYLIST_LOADED, so the static copy
     * is the playlist that broadcast names.
     */
    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            unregisterManagerReceiver();
            if (!autoPlay) {
                return;
            }
            autoPlay = false;
            Playlist loaded = loadedPlaylist;
            if ((action != null) && action.endsWith("broadcast.PLAYLIST_LOADED")
                    && autoPlayPlaylistId.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))
                    && (loaded != null) && autoPlayPlaylistId.equals(loaded.id) && (loaded.size() > 0)) {
                setPlaylist(loaded);
                play(autoPlayTrackIndex);
            } else {
                broadcastError(getString(R.string.error_no_playlist));
            }
        }
    }

    /**
     * Index -1 means the playlist's current track, or the first one. PLAY on the paused track
     * resumes it.
     */
    private void play(int trackIndex) {
        if ((playlist == null) || (playlist.size() == 0)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (trackIndex == -1) {
            trackIndex = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(trackIndex)) {
            broadcastError(getString(R.string.no_track));
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        playlist.setCurrentIndex(trackIndex);
        if ((state == PlaybackState.Paused) && AudioItem.areSame(currentItem, item)) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            startItem(item);
        }
    }

    /**
     * Assets are opened under the playlist's audio folder; a downloaded item plays from its cached
     * file, anything else from its URL. All are prepared asynchronously and onPrepared starts them.
     */
    private void startItem(AudioItem item) {
        releasePlayer();
        currentItem = item;
        // Like the playlist rows, an item without a title shows its uri.
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        broadcast(new Intent("com.mivorio.dev842139.app1023827.broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
        setState(PlaybackState.Preparing);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                AssetFileDescriptor afd = getAssets().openFd(
                        ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                String cachedPath = getCachedPath(item);
                streaming = (cachedPath == null);
                mediaPlayer.setDataSource(streaming ? item.uri : cachedPath);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            playbackFailed();
        }
    }

    /**
     * The downloaded copy of a cacheable item in the screens' cache, or null when it has none or
     * its file is gone.
     */
    static String getCachedPath(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (item.isCacheable() && (cacheMap != null) && cacheMap.isCached(item.uri)) {
            String path = cacheMap.getPath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if ((mp == mediaPlayer) && (state == PlaybackState.Preparing)) {
            mp.start();
            errorCount = 0;
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Goes on by the playlist's repeat mode: ONE_TRACK plays the item again, ALL_TRACKS wraps to
     * the first, OFF stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackFailed();
        return true;
    }

    /**
     * Reports the failed item and tries the next one, until as many errors in a row as the
     * playlist has tracks.
     */
    private void playbackFailed() {
        errorCount++;
        broadcastError(getString(R.string.unable_to_play_track, nowPlayingText));
        if ((playlist != null) && (errorCount < playlist.size())) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    private void stopPlayback() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            nowPlayingText = "";
            broadcastNowPlayingText();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** The held playlist's playerState follows the service's state. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.mivorio.dev842139.app1023827.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.STATE", newState.name());
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent("com.mivorio.dev842139.app1023827.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.mivorio.dev842139.app1023827.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the caller's instance, not a copy; null is allowed. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false cancels a PLAY that waits for its playlist to load. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            mediaPlayer.seekTo(position);
            Intent intent = new Intent("com.mivorio.dev842139.app1023827.broadcast.POSITION_CHANGED");
            intent.putExtra("com.mivorio.dev842139.app1023827.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Preparing or playing; a paused player is not active. */
    public boolean isPlaybackActive() {
        return (state == PlaybackState.Preparing) || (state == PlaybackState.Playing);
    }

    /** True while the track plays from the network rather than from an asset or a file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A prepared player is playing or paused. */
    public boolean isPrepared() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    /** The current track's title, or the no-track text when there is none. */
    public String getNowPlayingText() {
        return ((nowPlayingText != null) && (nowPlayingText.length() > 0))
                ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
