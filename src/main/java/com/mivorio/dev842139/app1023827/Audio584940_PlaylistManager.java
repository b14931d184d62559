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

/**
 * Audio584940_PlaylistManager is a service that manages the loading, expanding and saving of playlist files
 * operations are accepted as intents and results broadcast to notify listeners
 */

public class Audio584940_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread. Nothing in this
     * class sets it back to false, so once set it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a single service instance and is shared with other components through
     * getCurrentPlaylist() for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    // the base for all actions sent to and broadcast by this service
    private static final String PLAYLIST_MANAGER_BASE = "com.mivorio.dev842139.app1023827" + ".Audio584940.PlaylistManager.";

    // intent for loading a playlist file
    public static final String ACTION_LOAD = PLAYLIST_MANAGER_BASE + "action.LOAD";
    // intent for expanding filenames in a playlist from the specified resources
    public static final String ACTION_EXPAND = PLAYLIST_MANAGER_BASE + "action.EXPAND";
    // intent for saving a playlist
    public static final String ACTION_SAVE = PLAYLIST_MANAGER_BASE + "action.SAVE";
    // intent for cancelling a playlist operation
    public static final String ACTION_CANCEL = PLAYLIST_MANAGER_BASE + "action.CANCEL";

    // maximum age for a playlist before it is considered "stale" and should be reloaded
    // when calling ACTION_LOAD a zero value will mean "don't check for stale"
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 24 hours

    // all broadcast messages sent by the service should have one of these actions
    private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_BASE + "broadcast.PLAYLIST_LOADED";  // playlist successfully loaded
    private static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BASE + "broadcast.PLAYLIST_NOT_LOADED";  // playlist not loaded (stale, not found or unreadable)
    private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BASE + "broadcast.PLAYLIST_EXPANDED";  // playlist successfully expanded
    private static final String ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_BASE + "broadcast.PLAYLIST_SAVED";  // playlist successfully saved
    private static final String ACTION_ERROR = PLAYLIST_MANAGER_BASE + "broadcast.ERROR"; // catch-all error

    // intent and broadcast extras
    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.STATUS"; // current status
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.PLAYLIST_ID"; // id of the playlist
    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILENAME"; // name of the file to load or save to
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILES_RES_ID";  // resource ID of the string array of filenames for Expand
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.TITLES_RES_ID";  // resource ID of the string array of titles for Expand
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.DESCRIPTIONS_RES_ID";  // resource ID of the string array of descriptions for Expand
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.TRACK_TYPES_RES_ID";  // resource ID of the string array of track types for Expand
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.MAX_AGE_MILLISECS"; // maximum age for a playlist
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // whether to save after expanding

    // name of the shared preferences file holding the status
    private static final String PREFERENCES_NAME = "com.mivorio.dev842139.app1023827.Audio584940.PlaylistManager";

    public static String getActionPrefix() { return PLAYLIST_MANAGER_BASE; }

    public Audio584940_PlaylistManager() {
        super("Audio584940_PlaylistManager");
    }

    /**
     * create an Intent to load a playlist asynchronously
     * the result will be broadcast as ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED or ACTION_ERROR when completed
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio584940_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the stale check. An intent without this extra gets
        // DEFAULT_MAX_AGE_MILLISECS in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * load a playlist file synchronously
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilli) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // current time before loading, used for the age check
                long now = System.currentTimeMillis();

                // open the file and load playlist header
                loader.load(this, filename);
                // Returns null, with status ERROR_LOADING after a loader error. After a cancel the
                // status is still LOADING, and the caller reports the cancellation.
                if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasError()) return playlist;

                // For example, now 100000 with timestamp 40000 gives an age of 60000 ms, which is
                // fresh under the 24 hour default. A negative age means the header's timestamp is
                // later than the current time.
                long playlistAgeInMilli = now - loader.timestamp;
                // A maxAge of zero or less skips the age check, so any readable playlist loads.
                if ((maxAgeInMilli > 0) &&
                    ((playlistAgeInMilli < 0) || (playlistAgeInMilli > maxAgeInMilli))) {
                    // playlist exists but is either potentially from the "future" or in the "past" (i.e. it's stale)
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // file has loaded and is new enough - load the full playlist
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Called before onHandleIntent assigns currentPlaylist, so
                    // getCurrentPlaylist() still returns the previous playlist during this call.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // This must come before the IOException clause; Java rejects a subclass catch
                // placed after its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * retrieve the current status of the playlist manager from the shared preferences
     * @return  current playlist manager status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The stored status outlives the process. It holds the last value written even if the
        // process ended in the middle of an operation.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant. Renaming a constant breaks reading values already stored on
            // a device.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * save a playlist to the specified file in the app's private files
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty target is reported as ERROR_SAVING. broadcastError leaves out the null
        // filename extra.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader while status is SAVING means onDestroy leaves this save running
        // instead of cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * update the current playlist manager status and save in shared preferences
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", status);
    }

    /**
     * create and broadcast an intent to notify listeners that a playlist has been saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * store new status in preferences
     */
    private void storeStatus(final String key, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, newStatus.name());
                // commit writes synchronously. This runs on the worker thread, so readStatus sees
                // the new value as soon as setStatus returns.
                preferencesEditor.commit();
            }
        }
        return;
    }

    /**
     * create and broadcast an intent to notify listeners that an error has occurred
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell error kinds apart by this status, for example ERROR_LOADING versus
        // CANCELLED_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast goes through it, and onCreate always runs before
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // ongoing load and expansion are cancelled (if there is any)
        // saving is not cancelled
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            // The loader is skipped while SAVING, so a save already in progress is allowed to
            // finish.
            if (loader.isLoading() || loader.isSaving()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the system restarts the service.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading returns. A cancelled expander left from an earlier expand also
            // makes this load report CANCELLED_LOADING.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load. NOT_LOADED and error
                    // outcomes keep the previous playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                return;
            }

            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // At this point status is STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist from an earlier load or expand. Without one it fails with
            // ERROR_EXPANDING.
            Playlist abstractPlaylist = currentPlaylist;
            String playlistId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = "";
            boolean saveNow = false;

            Playlist expandedPlaylist = null;
            if (abstractPlaylist != null) {
                playlistId = abstractPlaylist.id;
                // All four resource ids must name existing string arrays. getStringArray throws
                // Resources.NotFoundException for the default 0.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename prevents a save. A missing filename still allows saveNow,
                // and savePlaylist then reports ERROR_SAVING.
                saveNow = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, abstractPlaylist.id);
                    return;
                }
                else if (abstractPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.Builder(abstractPlaylist.id, abstractPlaylist.name);
                        if (expander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            Playlist.Builder builder = expander;
                            builder.author = abstractPlaylist.author;
                            builder.url = abstractPlaylist.url;
                            builder.description = abstractPlaylist.description;
                            builder.imageUrl = abstractPlaylist.imageUrl;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
                if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Called with the expanded playlist, before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // The save runs after the EXPANDED broadcast, so listeners see the expansion
                // first. A failed save does not undo currentPlaylist.
                if (saveNow) savePlaylist(expandedPlaylist, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If nothing has been loaded, currentPlaylist is null and the save reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else {
            if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Handled here on the main thread, because onHandleIntent would receive the cancel
                // only after the running operation finished.
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf() without a start id stops the service even with intents still queued,
                // and onDestroy then cancels the loader and expander too.
                stopSelf();
            }
        }
        // Calling super queues the intent for onHandleIntent, including ACTION_CANCEL, which is
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
}
