/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action. LOAD reads a file through Playlist.PlaylistLoader and checks its age. EXPAND rebuilds
 * the static current playlist with tracks from string-array resources through Playlist.Builder,
 * and can then save it. SAVE writes the current playlist. Every status change goes to a volatile
 * field and is committed to private SharedPreferences, which the static helpers read without a
 * service instance. CANCEL is acted on in onStartCommand on the main thread, which flags the live
 * loader and builder while the worker is busy.
 */
package com.mivorio.dev842139.app1023827;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584936_PlaylistManager extends IntentService
{
    // Action keys
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app1023827.Audio584936.PlaylistManager.";

    /**
     * Matched against the intent action in onHandleIntent and onStartCommand; the broadcasts sent
     * back reuse ACTION_PREFIX with a "broadcast." suffix instead.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Parameters
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.";

    /**
     * Keys for both incoming request extras and outgoing broadcast extras; FILENAME, STATUS and
     * PLAYLIST_ID appear in replies.
     */
    private static final String PARAM_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String PARAM_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String PARAM_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PARAM_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less disables the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent falls back to ONE_DAY.
     */
    private static final String PARAM_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PARAM_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread replaces it on every load or save while onStartCommand
     * and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Replaced on each EXPAND, so a cancel only reaches the builder of the latest expansion.
     */
    private volatile Playlist.Builder expander;

    // One day in milliseconds
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Set only by a CANCEL start command and never cleared here, so later intents handled by the
     * same instance also see it.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last value passed to setStatus; broadcasts and onDestroy read this
     * rather than the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
     * work only on what it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method
     * relies on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that starts this service to load a playlist
     * without an age limit.
     *
     * @param context The calling context.
     * @param filename The relative filename of the playlist.
     * @return The load intent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit component intent; the 0 max age means a playlist of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio584936_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Called in the service worker thread, so that we don't lock up the UI
    // thread.
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Returns the playlist only when the load completes without cancel or error and the age
        // test passes; every other outcome returns null with the reason left in status.
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load, so age is measured from the start of the load, not after
                // reading the header.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // On cancellation the status is left as LOADING, and a loader error sets
                // ERROR_LOADING; null is returned for both.
                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    // Example: with maxAge ONE_DAY (86,400,000) and a timestamp 90,000,000 ms
                    // before now, age exceeds maxAge and the result is STALE; a timestamp later
                    // than now gives a negative age, also STALE when maxAge is positive.
                    long age = now - playlistStore.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                // Caught before IOException because it is a subclass, so a missing file gets its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preferences file and "STATUS" key that setStatus writes through writeStatus.
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev842139.app1023827.Audio584936.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // The stored string is the enum constant name written by writeStatus and is mapped
            // back with valueOf.
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist loadedPlaylist, String playlistFilename)
    {
        boolean saved = false;
        // A null playlist or a null or empty filename skips the save and falls through to the
        // error path below.
        if (loadedPlaylist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces playlistStore, so a cancel during the
            // save targets it.
            playlistStore = new Playlist.PlaylistLoader(loadedPlaylist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, playlistFilename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playlistFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Also reached when save throws IOException.
        if (!saved) {
            // Status is set before broadcastError because that method copies the status field into
            // the broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    private void setStatus(PlaylistStatus value)
    {
        // The field changes first, then the preference; commit writes synchronously, so readStatus
        // sees the new value once this returns.
        status = value;
        writeStatus("STATUS", value);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(Audio584936_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev842139.app1023827.Audio584936.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction(Audio584936_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, which is why every caller sets the failure status
        // first.
        intent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // Like the other static checks, this reads the persisted status, so it works from any
        // context without binding to the service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio584936_PlaylistManager()
    {
        // The name given to the IntentService worker thread.
        super("Audio584936_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The playlist store is not cancelled while saving.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    // Cancels by setting the loader state directly, which the loader's isCancelled
                    // checks later report.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // A builder that is running or still pending is cancelled so build can stop when the
        // service is destroyed.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long maxAge;
        String filename;
        Playlist result = null;
        Playlist loadedPlaylist;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the extras are read, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(PARAM_FILENAME);
                // createLoadIntent always sets this extra to 0, so the ONE_DAY default applies
                // only to intents built elsewhere.
                maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, ONE_DAY);
                if (!(filename == null || "".equals(filename))) {
                    result = loadPlaylist(filename, maxAge);
                    // Any of three cancel signals wins: the service flag, the loader state, or a
                    // builder cancelled during an earlier EXPAND; without them, a null result
                    // means STALE, NOT_FOUND or ERROR_LOADING.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
                    && (expander == null || !expander.isCancelled())) {
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio584936_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = result;
                            // The static field is updated before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(PARAM_FILENAME, filename);
                            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio584936_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(PARAM_STATUS, this.status.name());
                            broadcastIntent.putExtra(PARAM_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Overrides whatever status loadPlaylist left, including LOADING after a
                        // loader cancel.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached for a null or empty filename; the error broadcast then omits the
                    // filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the static current playlist; with none loaded, the else branch reports
                // ERROR_EXPANDING without a playlist id.
                loadedPlaylist = currentPlaylist;
                String playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // Each resource id defaults to 0 when absent and is passed unchanged to
                    // getStringArray below.
                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(PARAM_FILENAME);
                    // Example: a null filename passes the empty-string test, so save can be true,
                    // and savePlaylist then takes its error path.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                    result = null;
                    if (!cancelled) {
                        if (loadedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder starts from the current id and name; the lines below
                                // copy the remaining metadata so only the tracks differ.
                                expander = new Playlist.Builder(loadedPlaylist.id, loadedPlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(trackTypesResId);
                                    expander.description = loadedPlaylist.description;
                                    expander.author = loadedPlaylist.author;
                                    expander.imageUrl = loadedPlaylist.imageUrl;
                                    expander.version = loadedPlaylist.version;
                                    result = expander
                                            .addTracks(files, titles, descriptions, types)
                                            .build();
                                }
                            }
                        }
                    }
                    else {
                        // Cancelled before building: reports with the loaded playlist's id and
                        // returns without touching currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    // Catches a cancel that arrived during addTracks or build through
                    // onStartCommand or onDestroy.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist; the static field is
                            // switched to result only below.
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio584936_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = result;
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(PARAM_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast; savePlaylist then moves
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(result, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or filename ends
                // in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(PARAM_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we received a cancel start command, then cancel the current
        // operation.
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ends the service after flagging the work; onDestroy then repeats the loader and
                // builder cancel checks.
                stopSelf();
            }
        }
        // Still queues the intent, so CANCEL also reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
