package com.mivorio.dev842139.app1023827;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a repeat mode and a shuffle mode. The screen, its adapter
 * and the player share one instance, so they share the current index and state.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /** MANUAL is the user's next; COMPLETED is the player moving on at the end of a track. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** Names the playlist (the screen's class name); expanded, loaded and player copies keep it. */
    public final String id;
    public final String name;
    public final String description;
    public final String imageUrl;
    public final String author;
    public final String url;
    public final String type;
    public final String version;
    public final String copyright;
    /** Asset sub-folder of the ASSET tracks; null means the assets root. */
    public String audioFolder;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    // Indexes of items in the shuffled play order, shuffled at build so that a mode set to SHUFFLE
    // later plays shuffled too; getItem indexes stay the display positions.
    private final List<Integer> playOrder = new ArrayList<>();
    private int currentIndex = -1;

    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        imageUrl = builder.imageUrl;
        author = builder.author;
        url = builder.url;
        type = builder.type;
        version = builder.version;
        copyright = builder.copyright;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        items = new ArrayList<>(builder.items);
        for (int i = 0; i < items.size(); i++) {
            playOrder.add(i);
        }
        shuffle();
    }

    /** Called by the screens before they hand a new list to the player; nothing needs preparing. */
    public static void prepare() {
    }

    /**
     * True when some track comes from the network (a REMOTE or STREAM type, or an http(s) file).
     * Such a list is built by the playlist manager on its worker thread and kept in a file; any
     * other list is built at once from the resources.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.of(at(types, i), files[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Reshuffles the play order on every call; the tracks keep their indexes. */
    public void shuffle() {
        Collections.shuffle(playOrder);
    }

    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder.get(position) : position;
    }

    /**
     * Moves to the next track in play order. MANUAL always moves on and wraps at the end.
     * COMPLETED follows the repeat mode: ONE_TRACK stays, ALL_TRACKS wraps, OFF stops at the end.
     *
     * @return false when there is no track to play next; the index is then left alone.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        boolean automatic = reason != AdvanceReason.MANUAL;
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (automatic && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Steps back in play order, wrapping to the last track. */
    public void previous() {
        if (!items.isEmpty()) {
            int position = positionOf(currentIndex) - 1;
            currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        }
    }

    /** The same logical playlist: equal ids. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance, which already shares its index with the other name. */
    public boolean sameAs(Playlist other) {
        return this == other;
    }

    /** Shares its track list with the other playlist, so shuffling one shuffles both. */
    public boolean hasSameTracks(Playlist other) {
        return other != null && (other == this || other.items == items);
    }

    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : null;
    }

    /**
     * Builds a playlist. The screens set its fields and take the tracks from their resource arrays;
     * the playlist managers use it as a cancellable expander on their worker thread.
     */
    public static class Builder {
        public String id;
        public String name;
        public String description;
        public String imageUrl;
        public String author;
        public String url;
        public String type;
        public String version;
        public String copyright;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /** The id defaults to the screen's class name. */
        public Builder(Context context) {
            this(context.getClass().getName(), null);
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Builder fromResources(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per file, with the title, description and type at the same index; a
         * shorter array gives "" (or a type guessed from the file). Stops at a cancel.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String title = at(titles, i);
                    String description = at(descriptions, i);
                    items.add(new AudioItem(files[i], title == null ? "" : title,
                            description == null ? "" : description, null, null, null,
                            AudioItem.TrackType.of(at(types, i), files[i])));
                }
            } finally {
                running = false;
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True until addTracks starts. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files dir. load reads the header
     * (the save time); getPlaylist then reads the rest. A missing file throws
     * FileNotFoundException, unreadable text IOException, and a header without its fields sets
     * hasError. The managers may set state to CANCELLED from another thread; it is never
     * overwritten.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            IDLE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED
        }

        private static final String TIMESTAMP = "timestamp";
        private static final String ITEMS = "items";

        public volatile LoaderState state = LoaderState.IDLE;
        /** The save time in ms. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(LoaderState value) {
            if (state != LoaderState.CANCELLED) {
                state = value;
            }
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.LOADING);
            if (isCancelled()) {
                return;
            }
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
            try {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            try {
                json = new JSONObject(text.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (!json.has(TIMESTAMP) || json.optJSONArray(ITEMS) == null) {
                setState(LoaderState.ERROR);
            } else {
                timestamp = json.optLong(TIMESTAMP);
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            try {
                Builder builder = new Builder(json.getString("id"), json.optString("name", null));
                builder.description = json.optString("description", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.author = json.optString("author", null);
                builder.url = json.optString("url", null);
                builder.type = json.optString("type", null);
                builder.version = json.optString("version", null);
                builder.copyright = json.optString("copyright", null);
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray array = json.getJSONArray(ITEMS);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String uri = item.getString("uri");
                    builder.items.add(new AudioItem(uri, item.optString("title", ""),
                            item.optString("description", ""), item.optString("artist", null),
                            item.optString("album", null), item.optString("year", null),
                            AudioItem.TrackType.of(item.optString("type", null), uri)));
                }
                Playlist result = builder.build();
                result.audioFolder = json.optString("audioFolder", null);
                result.currentIndex = json.optInt("currentIndex", -1);
                setState(LoaderState.LOADED);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.SAVING);
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                text = new JSONObject()
                        .put(TIMESTAMP, timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author)
                        .put("url", playlist.url)
                        .put("type", playlist.type)
                        .put("version", playlist.version)
                        .put("copyright", playlist.copyright)
                        .put("audioFolder", playlist.audioFolder)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put(ITEMS, array)
                        .toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            setState(LoaderState.SAVED);
        }
    }
}
