/*
 * Robolectric tests drive AudioService by calling onStartCommand directly and then idling the main
 * looper, so queued player work and local broadcasts run before each assertion. Setup gives the
 * shadow media player a 1000 ms duration for three remote URLs and stores a null cache map under
 * the cache file name. It also records every state, position, text, track and error broadcast in
 * arrival order. The tests cover state sequences, repeat modes at the end of a playlist, and
 * moving on to the next track after a source fails. They also cover playing a cached file once a
 * playlist manager, reached through a PendingIntent, has loaded the playlist.
 */
package com.mivorio.dev842139.app1023827;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Broadcast actions and extra keys are these prefixes plus a suffix, so the filter and the
     * lookups only match if the prefixes equal the ones the service builds its names from.
     */
    private static final String BROADCAST = "com.mivorio.dev842139.app1023827.broadcast.";
    private static final String EXTRA = "com.mivorio.dev842139.app1023827.extra.";
    private static final String[] FILES = {"http://localhost/1.mp3", "http://localhost/2.mp3", "http://localhost/3.mp3"};
    /**
     * Duration in milliseconds given to the shadow player for every track; playToEnd idles for
     * this plus 100, that is 1100 ms.
     */
    private static final int DURATION = 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order; a test clears it so that later assertions only see
     * the broadcasts sent after that point.
     */
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        for (String file : FILES) {
            // MediaInfo takes the duration and then a preparation delay, so each URL reports 1000
            // ms and prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // the default category is added to let broadcasts carrying it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is created but never started through the framework; every command reaches it
        // through the send helper or a direct onStartCommand call.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Builds three tracks titled One, Two and Three from the shadowed URLs, each marked remote.
     */
    private Playlist playlist(String id) {
        return new Playlist.Builder(id, "Test")
                .addTracks(FILES, new String[] {"One", "Two", "Three"}, null, new String[] {"remote", "remote", "remote"})
                .build();
    }

    /**
     * Uses start id 1 and a track index, where -1 stands for no particular track, then idles the
     * main looper so posted work and broadcasts finish before the caller asserts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advancing the clock past 1000 ms lets the shadow player complete the track and run whatever
     * the service does on completion.
     */
    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
    }

    /**
     * Returns the named string extra from each matching broadcast in order, or null where a
     * broadcast lacks it.
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    @Test
    public void playPauseResumeStop() {
        Playlist playlist = playlist("playPause");
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("One"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying() && service.isPlaybackActive() && service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused() && !service.isPlaybackActive() && !service.isStopped());
        // Playing again after a pause resumes the track: the sequence checked below gains one
        // Playing and no second Preparing.
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), extras("STATE_CHANGED", "STATE"));
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void nextPreviousAndRepeatModesAtTheEnd() {
        Playlist playlist = playlist("repeat");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("One", service.getCurrentItem().title);

        // Track index 2 is the last one, Three; clearing received means the next check sees only
        // the broadcasts caused by reaching the end.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        received.clear();
        playToEnd();
        // With ONE_TRACK, the end of track 2 prepares and plays index 2 again.
        assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS, the end of the last track at index 2 wraps round to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        playToEnd();
        assertTrue(service.isStopped());
    }

    @Test
    public void failingSourceReportsAnErrorAndTriesTheNextTrack() {
        // The shadow player throws this IOException when the first URL is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[0]), new IOException("unreachable"));
        Playlist playlist = playlist("error");
        service.setPlaylist(playlist);
        // Resetting the counter makes the assertion below count only the failure of this play.
        service.errorCount = 0;

        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 0);
        // The looper is not idled here: the error count must rise inside onStartCommand itself,
        // while the error broadcast and the move to track Two appear only after idling.
        service.onStartCommand(intent, 0, 1);
        assertEquals(1, service.errorCount);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(extras("ERROR", "ERROR_MESSAGE").get(0));
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playAfterDownloadLoadsThePlaylistThroughItsManagerAndPlaysTheCachedFile() throws IOException {
        // Marks the second URL as cached under 2.mp3 and creates that file on disk. It also gives
        // the shadow player media info for its absolute path, so playing it locally can succeed.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cacheMap.setItemFilename(FILES[1], "2.mp3");
        cacheMap.setItemFlag(FILES[1], true);
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        File cached = new File(cacheMap.getPath(FILES[1]));
        assertTrue(cached.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));

        String filename = "AudioServiceTest_playlist.json";
        Playlist saved = playlist("afterDownload");
        // The playlist is saved as JSON, and the manager's load intent names that file.
        new Playlist.PlaylistLoader(saved).save(context, filename);
        Intent loadIntent = Audio584932_PlaylistManager.createLoadIntent(context, filename);

        // The play intent carries track index 1, the playlist id, the manager's action prefix and
        // an immutable PendingIntent wrapping the load intent.
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 1);
        intent.putExtra(EXTRA + "PLAYLIST_ID", saved.id);
        intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio584932_PlaylistManager.getActionPrefix());
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 0, loadIntent, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);

        // The service is expected to have fired the load intent, which shows up as the next
        // started service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(loadIntent.getAction(), started.getAction());
        // Robolectric does not run the manager's worker on its own, so onHandleIntent is called by
        // hand; idling then delivers its result to AudioService.
        Robolectric.buildIntentService(Audio584932_PlaylistManager.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Two", service.getCurrentItem().title);
        // Track Two plays from the cached file, so the service reports playing but not streaming.
        assertTrue(service.isPlaying() && !service.isStreaming());
    }
}
