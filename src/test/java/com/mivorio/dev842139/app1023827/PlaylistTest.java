/*
 * Checks Playlist shuffling, advancing under each repeat mode, its three kinds of comparison, and
 * how PlaylistLoader reports bad files and a preset cancel. Test playlists come from a helper that
 * fills in only file names.
 */
package com.mivorio.dev842139.app1023827;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds size tracks named track_0.mp3 onward; the empty title, description and type arrays
     * show addTracks accepts arrays shorter than the file list.
     */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track_" + i + ".mp3";
        }
        return new Playlist.Builder(id, "name").addTracks(files, new String[0], new String[0], new String[0]).build();
    }

    @Test
    public void shuffleKeepsEveryTrackAndItsIndex() {
        Playlist p = playlist("a", 20);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // Twenty MANUAL advances through a shuffled 20-track list must land on 20 distinct
        // indices, so no track is skipped or repeated.
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            p.advance(Playlist.AdvanceReason.MANUAL);
            played.add(p.getCurrentIndex());
        }
        assertEquals(20, played.size());
        // Shuffle changes play order only; item 7 still holds track_7.mp3.
        assertEquals("track_7.mp3", p.getItemUri(7));
    }

    @Test
    public void advanceAtTheLastTrackFollowsTheRepeatMode() {
        Playlist p = playlist("a", 3);
        // A MANUAL advance from the last track wraps to 0 whatever the repeat mode.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            p.repeatMode = mode;
            p.setCurrentIndex(2);
            assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(0, p.getCurrentIndex());
        }
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.OFF;
        // A COMPLETED advance at the end depends on the mode: OFF returns false and stays at 2,
        // ONE_TRACK replays 2, ALL_TRACKS wraps to 0.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        // With ALL_TRACKS still set, previous from index 0 wraps back to the last index, 2.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void theThreeComparisonsDiffer() {
        Playlist p = playlist("a", 2);
        Playlist reloaded = playlist("a", 2);
        // isSamePlaylist matches by id here, sameAs and hasSameTracks hold only for the same
        // instance even when tracks match, while AudioItem.areSame finds the two track_1 items
        // equal.
        assertTrue(p.isSamePlaylist(reloaded));
        assertFalse(p.isSamePlaylist(playlist("b", 2)));
        assertFalse(p.sameAs(reloaded));
        assertTrue(p.sameAs(p));
        assertFalse(p.hasSameTracks(reloaded));
        assertTrue(p.hasSameTracks(p));
        assertTrue(AudioItem.areSame(p.getItem(1), reloaded.getItem(1)));
        assertFalse(AudioItem.empty().isSameAs(p.getItem(0)));
        // An index past the end gives null rather than an exception.
        assertNull(p.getItem(2));
    }

    @Test
    public void loaderFlagsBadContentAndKeepsCancelled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        write(context, "empty.json", "{}");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "empty.json");
        // Valid JSON without playlist content sets the error flag without throwing.
        assertTrue(loader.hasError());

        write(context, "text.json", "not json");
        try {
            new Playlist.PlaylistLoader().load(context, "text.json");
            // Reached only if load returned normally; text that is not JSON must throw
            // IOException.
            throw new AssertionError("no IOException");
        } catch (IOException expected) {
            // ERROR_LOADING in the managers
        }

        new Playlist.PlaylistLoader(playlist("a", 1)).save(context, "a.json");
        loader = new Playlist.PlaylistLoader();
        // A state set to CANCELLED before load is still CANCELLED afterwards.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "a.json");
        assertTrue(loader.isCancelled());
    }

    private static void write(Context context, String file, String text) throws IOException {
        FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
