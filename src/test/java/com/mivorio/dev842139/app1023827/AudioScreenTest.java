package com.mivorio.dev842139.app1023827;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs both playlist screens do, each run through a screen as its launcher intent starts it,
 * with the real player, cache and playlist manager behind it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest<T extends MivorioActivity> {
    private final Class<T> screenClass;
    private final int titleResId;
    private final int trackTitlesResId;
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
        controller = harness.start(screenClass);
    }

    @Test
    public void opensWithItsTitleAndOneRowPerTrack() {
        assertEquals(harness.app.getString(titleResId), ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList(titles), rows());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsActOnThePlayer() {
        row(0).performClick();
        harness.runServices();
        assertEquals(AudioService.PlaybackState.Playing, harness.player.getState());
        assertEquals(titles[0], text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 2000);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, harness.player.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, harness.player.getState());
        click(R.id.next);
        assertEquals(titles[1], harness.player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], harness.player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatCycleTheirModesAndKeepThemOnRecreation() {
        click(R.id.indicator_shuffle);
        assertEquals(harness.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(harness.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(harness.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        controller.recreate();
        harness.runServices();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(harness.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(harness.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOptionsMenuSharesStopsSetsTheModesAndRefreshes() {
        row(0).performClick();
        harness.runServices();
        select(R.id.share);
        Intent share = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(harness.app.getString(R.string.listening_to, titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));
        select(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, harness.player.getState());

        controller.get().onOptionsItemSelected(optionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(harness.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        harness.runServices();
        assertEquals(Arrays.asList(titles), rows());

        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_single);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void aRowsContextMenuOffersItsActionsAndSharesThatTrack() {
        row(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        }
        assertEquals(Arrays.asList(harness.app.getString(R.string.audio_context_menu_track_info),
                harness.app.getString(R.string.audio_context_menu_ringtone),
                harness.app.getString(R.string.audio_context_menu_notification_sound),
                harness.app.getString(R.string.audio_context_menu_alarm_sound),
                harness.app.getString(R.string.audio_context_menu_share)), entries);
        MenuItem share = (MenuItem) items.getItemAtPosition(4);
        shadowOf(menu).clickOnItem(4);
        Intent sent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(harness.app.getString(R.string.listening_to, titles[0]), sent.getStringExtra(Intent.EXTRA_TEXT));

        // A screen whose playlist has not arrived yet has no track to share.
        Robolectric.buildActivity(screenClass).setup().get().onContextItemSelected(share);
        assertEquals(harness.app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheSyncMarksThePlayingTrackWhenTheCacheServiceIsBound() {
        row(0).performClick();
        harness.runServices();
        controller.pause().stop().restart().resume();
        harness.runServices();
        assertEquals(CacheItem.Status.PLAYING, harness.cache.getCacheItem(harness.player.getCurrentItem().uri).status);
    }

    View view(int id) {
        return controller.get().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    View row(int index) {
        return ((RecyclerView) view(R.id.recycler)).getChildAt(index);
    }

    List<String> rows() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    void click(int id) {
        view(id).performClick();
        harness.runServices();
    }

    /** The toolbar's options menu as the screen last prepared it. */
    Menu optionsMenu() {
        controller.get().invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    void select(int itemId) {
        controller.get().onOptionsItemSelected(optionsMenu().findItem(itemId));
        harness.runServices();
    }
}
