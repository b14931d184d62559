/*
 * Runs one shared scenario against each of the five playlist manager services. The scenario
 * expands a bare playlist from resource arrays and saves it, loads the saved file back, then
 * drives each failure status through LOAD, SAVE and CANCEL. Each manager is wrapped in a Manager
 * of method references. check calls onHandleIntent directly on a Robolectric-built service, then
 * idles the main looper so LocalBroadcastManager delivers the replies into the shared received
 * list.
 */
package com.mivorio.dev842139.app1023827;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys carry this one prefix for all five managers, while actions and broadcasts use
     * each manager's own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.";

    /** One manager's static API, so that the five go through the same checks. */
    private static class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> getCurrent;
        final BiFunction<Context, String, Intent> loadIntent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Runs onHandleIntent directly, bypassing the IntentService worker thread, so each step
         * finishes before the test goes on.
         */
        final BiConsumer<IntentService, Intent> handle;

        Manager(Class<? extends IntentService> type, String prefix, Consumer<Playlist> setCurrent,
                Supplier<Playlist> getCurrent, BiFunction<Context, String, Intent> loadIntent,
                Function<ContextWrapper, PlaylistStatus> status, BiConsumer<IntentService, Intent> handle) {
            this.type = type;
            this.prefix = prefix;
            this.setCurrent = setCurrent;
            this.getCurrent = getCurrent;
            this.loadIntent = loadIntent;
            this.status = status;
            this.handle = handle;
        }
    }

    /**
     * Filled by the receiver registered in check and cleared by run before each step, so
     * received.get(0) is the first broadcast of the latest step.
     */
    private final List<Intent> received = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyManagerExpandsSavesLoadsAndReportsErrors() throws Exception {
        check(new Manager(Audio584932_PlaylistManager.class, Audio584932_PlaylistManager.getActionPrefix(),
                Audio584932_PlaylistManager::setCurrentPlaylist, Audio584932_PlaylistManager::getCurrentPlaylist,
                Audio584932_PlaylistManager::createLoadIntent, Audio584932_PlaylistManager::readStatus,
                (s, i) -> ((Audio584932_PlaylistManager) s).onHandleIntent(i)));
        check(new Manager(Audio584936_PlaylistManager.class, Audio584936_PlaylistManager.getActionPrefix(),
                Audio584936_PlaylistManager::setCurrentPlaylist, Audio584936_PlaylistManager::getCurrentPlaylist,
                Audio584936_PlaylistManager::createLoadIntent, Audio584936_PlaylistManager::readStatus,
                (s, i) -> ((Audio584936_PlaylistManager) s).onHandleIntent(i)));
        check(new Manager(Audio584937_PlaylistManager.class, Audio584937_PlaylistManager.getActionPrefix(),
                Audio584937_PlaylistManager::setCurrentPlaylist, Audio584937_PlaylistManager::getCurrentPlaylist,
                Audio584937_PlaylistManager::createLoadIntent, Audio584937_PlaylistManager::readStatus,
                (s, i) -> ((Audio584937_PlaylistManager) s).onHandleIntent(i)));
        check(new Manager(Audio584939_PlaylistManager.class, Audio584939_PlaylistManager.getActionPrefix(),
                Audio584939_PlaylistManager::setCurrentPlaylist, Audio584939_PlaylistManager::getCurrentPlaylist,
                Audio584939_PlaylistManager::createLoadIntent, Audio584939_PlaylistManager::readStatus,
                (s, i) -> ((Audio584939_PlaylistManager) s).onHandleIntent(i)));
        check(new Manager(Audio584940_PlaylistManager.class, Audio584940_PlaylistManager.getActionPrefix(),
                Audio584940_PlaylistManager::setCurrentPlaylist, Audio584940_PlaylistManager::getCurrentPlaylist,
                Audio584940_PlaylistManager::createLoadIntent, Audio584940_PlaylistManager::readStatus,
                (s, i) -> ((Audio584940_PlaylistManager) s).onHandleIntent(i)));
    }

    private void check(Manager m) throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + name);
        }
        // An intent matches only if every category it carries is in the filter, so this lets
        // replies sent with CATEGORY_DEFAULT through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // create() runs onCreate; intents then reach this instance through m.handle, and through
        // onStartCommand for CANCEL.
        IntentService service = Robolectric.buildService(m.type).create().get();
        String file = m.type.getSimpleName() + ".json";
        // The fully qualified class name serves as the playlist id, which the LOAD reply must
        // later carry in its PLAYLIST_ID extra.
        String id = m.type.getName();

        // EXPAND the skeleton a screen sets, with the four arrays, then save it.
        m.setCurrent.accept(new Playlist.Builder(id, "playlist_2").build());
        Intent expand = new Intent(m.prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio584937_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio584937_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio584937_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio584937_track_types)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes one step send two broadcasts, expanded first and saved
        // second, which the next assertion checks in that order.
        run(m, service, expand);
        assertEquals(Arrays.asList(m.prefix + "broadcast.PLAYLIST_EXPANDED", m.prefix + "broadcast.PLAYLIST_SAVED"),
                Arrays.asList(received.get(0).getAction(), received.get(1).getAction()));
        Playlist expanded = m.getCurrent.get();
        String[] titles = context.getResources().getStringArray(R.array.Audio584937_track_titles);
        assertEquals(titles.length, expanded.size());
        assertEquals("playlist_2", expanded.name);
        // EXPAND also hands the very same object to AudioService.loadedPlaylist, not a copy.
        assertSame(expanded, AudioService.loadedPlaylist);
        assertEquals(titles[1], expanded.getItem(1).title);
        assertEquals(context.getResources().getStringArray(R.array.Audio584937_track_descriptions)[1],
                expanded.getItem(1).description);
        // Item 1 of the arrays is a stream and item 0 an asset, so both track types are covered.
        assertTrue(expanded.getItem(1).type.isStream());
        assertTrue(expanded.getItem(0).isAsset());
        // The status is also kept where readStatus can find it from the service, not only in the
        // broadcast.
        assertEquals(PlaylistStatus.SAVED, m.status.apply(service));
        assertTrue(new File(context.getFilesDir(), file).exists());

        // LOAD of that file gives the same list.
        m.setCurrent.accept(null);
        Intent loaded = run(m, service, m.loadIntent.apply(context, file));
        assertEquals(m.prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist copy = m.getCurrent.get();
        // isSamePlaylist holds for two separate instances with the same id, so this checks the id
        // survived the round trip.
        assertTrue(copy.isSamePlaylist(expanded));
        assertEquals(expanded.size(), copy.size());
        assertEquals(expanded.getItem(1).uri, copy.getItem(1).uri);
        assertEquals(expanded.getItem(1).title, copy.getItem(1).title);
        assertTrue(copy.getItem(1).type.isStream());

        // Sleeping 5 ms makes the file at least 5 ms old, so a MAX_AGE_MILLISECS of 1 rejects it
        // as STALE; without the sleep its age could still fall within 1 ms.
        Thread.sleep(5);
        expectStatus(m, service, m.loadIntent.apply(context, file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L),
                "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // A file that does not exist and one holding "{}" both reply PLAYLIST_NOT_LOADED, each
        // with its own status.
        expectStatus(m, service, m.loadIntent.apply(context, "missing.json"), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        Files.write(new File(context.getFilesDir(), "broken.json").toPath(), "{}".getBytes());
        expectStatus(m, service, m.loadIntent.apply(context, "broken.json"), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        // An empty file name is reported on the ERROR broadcast instead, though with the same
        // ERROR_LOADING status as unreadable content.
        expectStatus(m, service, m.loadIntent.apply(context, ""), "ERROR", PlaylistStatus.ERROR_LOADING);
        // With no current playlist, SAVE has nothing to write and ends in ERROR_SAVING.
        m.setCurrent.accept(null);
        expectStatus(m, service, new Intent(m.prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", file),
                "ERROR", PlaylistStatus.ERROR_SAVING);

        // CANCEL reaches the service through onStartCommand; a later LOAD reports it.
        service.onStartCommand(new Intent(m.prefix + "action.CANCEL"), 0, 1);
        expectStatus(m, service, m.loadIntent.apply(context, file), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        // On a new instance, a CANCEL before any EXPAND ends the EXPAND in one cancelled error.
        IntentService fresh = Robolectric.buildService(m.type).create().get();
        fresh.onStartCommand(new Intent(m.prefix + "action.CANCEL"), 0, 1);
        m.setCurrent.accept(expanded);
        // The expand intent still asks to save afterwards; expectStatus demands exactly one
        // broadcast, so neither EXPANDED nor SAVED may follow the cancelled error.
        expectStatus(m, fresh, expand, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);

        // Left registered, this receiver would keep adding to received during the next manager's
        // check whenever its filter matched.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Clears received, runs the intent synchronously, idles the main looper so the queued local
     * broadcasts are delivered, and returns the first one or null if none was sent.
     */
    private Intent run(Manager m, IntentService service, Intent intent) {
        received.clear();
        m.handle.accept(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return received.isEmpty() ? null : received.get(0);
    }

    /**
     * Asserts that the step sent exactly one broadcast with the given action, that its STATUS
     * extra holds the enum's name as a string, and that readStatus agrees.
     */
    private void expectStatus(Manager m, IntentService service, Intent intent, String broadcast, PlaylistStatus status) {
        Intent result = run(m, service, intent);
        assertEquals(1, received.size());
        assertEquals(m.prefix + "broadcast." + broadcast, result.getAction());
        assertEquals(status.name(), result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, m.status.apply(service));
    }
}
