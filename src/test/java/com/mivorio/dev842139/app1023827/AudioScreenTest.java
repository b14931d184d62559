/*
 * Abstract base whose tests each subclass runs for one screen, with that screen's title string and
 * track-title array. Before every test startScreen builds a fresh ScreenHarness, reads the titles
 * and starts the screen. The helpers then act on the live screen through view ids and call
 * harness.runServices after each click or menu choice, before anything is asserted. Rows are read
 * from the RecyclerView's laid-out children, so tests that index rows rely on the h800dp qualifier
 * keeping every track on screen. The track-info tests open a row's context menu, pick an entry by
 * position and read the dialog that comes back.
 */
package com.mivorio.dev842139.app1023827;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StreamServer;

/**
 * The jobs both playlist screens do, each run through a screen as its launcher intent starts it,
 * with the real player, cache and playlist manager behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public abstract class AudioScreenTest<T extends MivorioActivity> {
    private final Class<T> screenClass;
    private final int titleResId;
    private final int trackTitlesResId;
    /**
     * Package-private so that subclasses and helpers share them; a test that starts the screen
     * again replaces controller.
     */
    ScreenHarness harness;
    ActivityController<T> controller;
    String[] titles;

    AudioScreenTest(Class<T> screenClass, int titleResId, int trackTitlesResId) {
        this.screenClass = screenClass;
        this.titleResId = titleResId;
        this.trackTitlesResId = trackTitlesResId;
    }

    @Before
    public void startScreen() {
        harness = new ScreenHarness();
        titles = harness.app.getResources().getStringArray(trackTitlesResId);
        // The helpers read the screen through this controller.
        controller = harness.start(screenClass);
    }

    @Test
    public void opensWithItsTitleAndOneRowPerTrack() {
        assertEquals(string(titleResId), ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        // Every title must show as a row, in order, which holds only while the h800dp screen fits
        // all the rows.
        assertEquals(Arrays.asList(titles), rows());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsActOnThePlayer() {
        click(row(0));
        assertEquals(AudioService.PlaybackState.Playing, harness.player.getState());
        assertEquals(titles[0], text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // Advances the paused main looper by three seconds of clock time; the seek bar only has to
        // reach 2000 ms, which leaves room for progress updates that lag the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 2000);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, harness.player.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, harness.player.getState());
        click(R.id.next);
        // next and prev are checked against the player's current item rather than the screen's
        // label.
        assertEquals(titles[1], harness.player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], harness.player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatCycleTheirModesAndKeepThemOnRecreation() {
        // Shuffle toggles, and repeat cycles off, single, all: two taps from the start give
        // current song and then all songs, and a third tap after recreation gives off.
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        controller.recreate();
        harness.runServices();
        // The checked menu items after recreation show that both modes survived it.
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOptionsMenuSharesStopsSetsTheModesAndRefreshes() {
        click(row(0));
        select(R.id.share);
        // The share intent is the next activity the screen started, and its text names the playing
        // track.
        Intent share = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(string(R.string.listening_to, titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));
        select(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, harness.player.getState());

        // Called directly instead of through select, so the queued EXPAND intent can be peeked
        // before runServices handles it.
        controller.get().onOptionsItemSelected(optionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(harness.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        harness.runServices();
        // After the rebuilt list arrives, the rows are the same titles in the same order.
        assertEquals(Arrays.asList(titles), rows());

        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_single);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void aRowsContextMenuOffersItsActionsAndSharesThatTrack() {
        AlertDialog menu = contextMenu(0);
        ListView items = menu.getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // The dialog's list items are MenuItems, read in display order.
            entries.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        }
        assertEquals(Arrays.asList(string(R.string.audio_context_menu_track_info),
                string(R.string.audio_context_menu_ringtone),
                string(R.string.audio_context_menu_notification_sound),
                string(R.string.audio_context_menu_alarm_sound),
                string(R.string.audio_context_menu_share)), entries);
        // Taken before the click so that the same item can be passed to a second screen below.
        MenuItem share = (MenuItem) items.getItemAtPosition(4);
        shadowOf(menu).clickOnItem(4);
        Intent sent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(string(R.string.listening_to, titles[0]), sent.getStringExtra(Intent.EXTRA_TEXT));

        // A screen whose playlist has not arrived yet has no track to share.
        Robolectric.buildActivity(screenClass).setup().get().onContextItemSelected(share);
        assertEquals(string(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheSyncMarksThePlayingTrackWhenTheCacheServiceIsBound() {
        click(row(0));
        // Takes the screen through stop and restart while a track plays; afterwards the cache must
        // mark that track's uri PLAYING.
        controller.pause().stop().restart().resume();
        harness.runServices();
        assertEquals(CacheItem.Status.PLAYING, harness.cache.getCacheItem(harness.player.getCurrentItem().uri).status);
    }

    @Test
    public void trackInfoOnAStreamRowShowsTheStationUntilItsServerStops() throws Exception {
        File status = streamStatus();
        // The server and the status file are stopped and deleted in finally even when an assert
        // fails.
        StreamServer server = StreamServer.start(8765, status, status);
        try {
            int stream = firstRow(true);
            String sep = System.getProperty("line.separator");
            View info = trackInfo(stream);
            // The title joins the track title and the status line's song with two line separators;
            // with the status 7,1,12,100,9,128 the current/unique listeners read 7 of 9, the peak
            // 12, the max 100 and the bitrate 128.
            assertEquals(track(stream).title + sep + sep + "Stub Song", text(info, R.id.title_text));
            assertEquals(string(R.string.metadata_status_online)
                    + sep + string(R.string.metadata_current_listeners, 7, 9)
                    + sep + string(R.string.metadata_peak_listeners, 12)
                    + sep + string(R.string.metadata_max_listeners, 100)
                    + sep + string(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));

            // With the server stopped only the track shows, and the uri is not asked again once
            // the server is back.
            server.stop();
            // The first pass asserts with the server down and then restarts it, so the second pass
            // checks that the result holds while the server is up.
            for (int i = 0; i < 2; i++) {
                info = trackInfo(stream);
                assertEquals(track(stream).title, text(info, R.id.title_text));
                assertEquals(track(stream).description, text(info, R.id.description_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                if (i == 0) {
                    // Reassigned so that finally stops the restarted server.
                    server = StreamServer.start(8765, status, status);
                }
            }
        } finally {
            server.stop();
            status.delete();
        }
    }

    @Test
    public void trackInfoOnAnAssetRowAndAFileRowShowsTheirTags() throws Exception {
        int asset = firstRow(false);
        DataSource source = assetSource(asset);
        // The last row is taken as the file track; its uri becomes a DataSource directly, while an
        // asset row needs assetSource.
        int file = titles.length - 1;
        for (DataSource tagged : new DataSource[]{source, DataSource.toDataSource(track(file).uri)}) {
            // Shadow metadata is keyed by DataSource, so the tags must be registered under the
            // same source the screen's retriever is set from.
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lantern Trio");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "After Dark");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        }
        for (int row : new int[]{asset, file}) {
            View info = trackInfo(row);
            assertEquals(track(row).title, text(info, R.id.title_text));
            assertEquals("Lantern Trio, After Dark, 2021",
                    text(info, R.id.artist_text) + ", " + text(info, R.id.album_text) + ", " + text(info, R.id.year_text));
        }
    }

    @Test
    public void eachTrackInfoShowsItsOwnTrack() throws Exception {
        File status = streamStatus();
        StreamServer server = StreamServer.start(8765, status, status);
        try {
            List<Integer> assets = new ArrayList<>();
            for (int row = 0; row < titles.length; row++) {
                if (track(row).type == AudioItem.TrackType.ASSET) {
                    assets.add(row);
                    // Each asset's artist names its own title, so a stale result shows as a
                    // mismatched artist; assets.get(1) needs at least two asset rows.
                    ShadowMediaMetadataRetriever.addMetadata(assetSource(row),
                            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + track(row).title);
                }
            }
            int stream = firstRow(true);
            String sep = System.getProperty("line.separator");
            for (int row : new int[]{assets.get(0), stream, assets.get(1)}) {
                View info = trackInfo(row);
                if (row == stream) {
                    assertEquals(track(row).title + sep + sep + "Stub Song", text(info, R.id.title_text));
                    assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
                } else {
                    assertEquals(track(row).title, text(info, R.id.title_text));
                    assertEquals("Artist of " + track(row).title, text(info, R.id.artist_text));
                }
            }
        } finally {
            server.stop();
            status.delete();
        }
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void goToCurrentTrackBringsThePlayingRowIntoView() {
        // With no track playing, the item only shows a toast.
        select(R.id.goto_current_track);
        assertEquals(string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Clearing the toast record lets shownToastCount prove that the second goto shows none.
        ShadowToast.reset();

        RecyclerView list = (RecyclerView) view(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        click(row(0));
        // At h300dp, scrolling to the last row pushes row 0 out of view; goto must make it the
        // first visible position again.
        list.scrollToPosition(titles.length - 1);
        harness.runServices();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        select(R.id.goto_current_track);
        assertEquals(0, layout.findFirstVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void shuffleStaysOnOnceTheListIsRebuilt() {
        select(R.id.shuffle_mode_on);
        boolean shuffled = false;
        // Up to ten walks, each of which refreshes, plays the first row and presses next through
        // the rest; any step off the listed order counts as shuffled, and the retries keep a
        // random order that happens to match from failing the test.
        for (int walk = 0; walk < 10 && !shuffled; walk++) {
            select(R.id.refresh);
            click(row(0));
            for (int i = 1; i < titles.length; i++) {
                click(R.id.next);
                shuffled |= !titles[i].equals(harness.player.getCurrentItem().title);
            }
        }
        assertTrue(shuffled);
    }

    @Test
    public void anAssetTrackInfoStillFetchingComesBackAfterRecreationWhileThePlaylistLoads() {
        // The fetch does not finish, and the manager is still loading when the screen comes back.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        shadowOf(contextMenu(firstRow(false))).clickOnItem(0);
        // The manager's status is read from preferences named after the screen class plus
        // ".PlaylistManager", so writing LOADING there makes the restored screen see a playlist
        // still loading.
        harness.app.getSharedPreferences(screenClass.getName() + ".PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // The showing progress dialog, saved as Android saves an activity's managed dialogs.
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        // The new screen is set up from the saved state, and the restored progress dialog must be
        // showing.
        controller = Robolectric.buildActivity(screenClass).setup(state);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoOnAFileThatCannotBeOpenedToasts() throws Exception {
        // A one-track playlist whose asset path the test expects cannot be opened; saving it under
        // the screen's simple name plus "_playlist.json" before starting again makes the screen
        // load it.
        Playlist missing = new Playlist.Builder(screenClass.getName(), "missing").addTracks(new String[]{"audio/missing.mp3"},
                new String[]{"Missing"}, new String[]{""}, new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(missing).save(harness.app, screenClass.getSimpleName() + "_playlist.json");
        controller = harness.start(screenClass);
        shadowOf(contextMenu(0)).clickOnItem(0);
        harness.runServices();
        String toast = ShadowToast.getTextOfLatestToast();
        // Either toast is accepted: one for a file that fails to open, one for a track with no
        // tags.
        assertTrue(toast, toast.equals(string(R.string.track_info_error, "audio/missing.mp3"))
                || toast.equals(string(R.string.track_had_no_info_to_show)));
    }

    @Test
    public void anAssetRowBecomesTheAlarmSoundButAStreamRowCannot() {
        // The storage permission, the mounted state and an output stream registered for the
        // MediaStore uri ending in /1 let the copy into MediaStore go through.
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver resolver = shadowOf(harness.app.getContentResolver());
        Uri stored = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        resolver.registerOutputStream(stored, new ByteArrayOutputStream());
        // Entry 3 is the alarm sound in the menu order checked above; the insert must flag
        // IS_ALARM and the alarm setting must point at the stored uri.
        shadowOf(contextMenu(firstRow(false))).clickOnItem(3);
        harness.runServices();
        assertTrue(resolver.getInsertStatements().get(0).getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(stored.toString(), Settings.System.getString(harness.app.getContentResolver(), Settings.System.ALARM_ALERT));

        // Entry 1, the ringtone, on a stream row only shows a toast that a live stream cannot be
        // set.
        shadowOf(contextMenu(firstRow(true))).clickOnItem(1);
        assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    View view(int id) {
        return controller.get().findViewById(id);
    }

    String text(int id) {
        return text(controller.get().getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    AudioItem track(int index) {
        // Tracks are read from the adapter by position, whether or not their rows are laid out.
        return ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(index);
    }

    int firstRow(boolean stream) {
        int index = 0;
        // Walks from the first row until the type matches, and fails with an error if no row of
        // that kind exists.
        while (track(index).type.isStream() != stream) {
            index++;
        }
        return index;
    }

    AlertDialog contextMenu(int row) {
        row(row).performLongClick();
        // Idling after the long click lets the menu dialog show, so it is the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks "Track info" on a row and returns the info dialog's view, then closes the dialog. */
    View trackInfo(int row) {
        // Entry 0 is Track info; the info dialog is a support AlertDialog, unlike the platform
        // context menu, and pressing its positive button closes it so the next call reads a new
        // latest dialog.
        shadowOf(contextMenu(row)).clickOnItem(0);
        harness.runServices();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        View info = dialog.findViewById(R.id.scrollview);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return info;
    }

    /** A status file for the stream server stand-in: an online station playing "Stub Song". */
    static File streamStatus() throws Exception {
        File status = File.createTempFile("stream-status", ".txt");
        // Laid out as ShoutcastInfoTask parses it: 7 current, status 1, peak 12, max 100, 9
        // unique, bitrate 128, then the song title.
        Files.write(status.toPath(), "7,1,12,100,9,128,Stub Song".getBytes(StandardCharsets.UTF_8));
        return status;
    }

    /** The data source the tags of an asset row are read from. */
    DataSource assetSource(int row) throws Exception {
        AssetFileDescriptor afd = harness.app.getAssets().openFd(track(row).uri);
        // The transform names a descriptor by its offset, so a source built from the asset's start
        // offset equals the one the retriever gets when the screen opens that same asset; only the
        // offset is needed, so afd can be closed.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        afd.close();
        return DataSource.toDataSource("asset@" + afd.getStartOffset());
    }

    View row(int index) {
        // getChildAt indexes laid-out children, so the index matches the track index only while
        // the list is not scrolled.
        return ((RecyclerView) view(R.id.recycler)).getChildAt(index);
    }

    List<String> rows() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.row_title));
        }
        return rows;
    }

    void click(int id) {
        click(view(id));
    }

    void click(View view) {
        view.performClick();
        harness.runServices();
    }

    String string(int resId, Object... args) {
        return harness.app.getString(resId, args);
    }

    /** The toolbar's options menu as the screen last prepared it. */
    Menu optionsMenu() {
        // Invalidating and idling lets the screen rebuild the toolbar menu, so the checked states
        // reflect the current modes.
        controller.get().invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    void select(int itemId) {
        // The item comes from a freshly prepared menu and goes through the screen's own handler.
        controller.get().onOptionsItemSelected(optionsMenu().findItem(itemId));
        harness.runServices();
    }
}
