/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Every status change goes through
 * setStatus, which also persists the enum name to SharedPreferences so that readStatus and the isX
 * helpers can answer without a service instance. The current playlist lives in a static field that
 * load and expand replace before broadcasting. Expand works from that field, so it needs a load or
 * setCurrentPlaylist first. Cancel requests are intercepted in onStartCommand on the main thread,
 * which flags the in-flight loader or expander that onHandleIntent then checks.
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

public class Audio584939_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from getActionPrefix, and onHandleIntent dispatches
     * on exact string equality with these values.
     */
    static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Each broadcast sent from this class also carries CATEGORY_DEFAULT, and all of them go
     * through LocalBroadcastManager, so only receivers registered in this process see them.
     */
    static final String BROADCAST_PREFIX =
            getActionPrefix() + "broadcast.";

    static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX =
            "com.mivorio.dev842139.app1023827.PlaylistManager.extra.";

    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * A value of zero or less disables the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent falls back to one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Ignored when EXTRA_FILENAME is the empty string; see the derivation in the expand branch.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Status is stored in this preferences file under PLAYLIST_PREFS_STATUS as the enum constant's
     * name.
     */
    private static final String PLAYLIST_PREFS_NAME =
            "com.mivorio.dev842139.app1023827.Audio584939.PlaylistManager";

    private static final String PLAYLIST_PREFS_STATUS =
            "STATUS";

    /**
     * Static, so it is shared across service instances; it is replaced only after a successful
     * load or expand, or by setCurrentPlaylist, and callers read it through getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are shared by onStartCommand on the main thread and onHandleIntent on the
     * worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields, rather than locals, so that onStartCommand and onDestroy can reach the work
     * currently running on the worker thread and cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it being set.
     */
    private LocalBroadcastManager broadcaster;

    public Audio584939_PlaylistManager() {
        super("Audio584939_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so the age check is skipped and any stored playlist is accepted,
     * unlike the one-day default used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio584939_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it loads, is not cancelled and passes the age check;
     * otherwise it returns null. Before returning, it sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves the status untouched on cancellation so the caller can report it.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                long timeNow = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() &&
                        !loader.hasError()) {
                    // The clock is read before load(), so time spent loading does not count toward
                    // the playlist's age.
                    long timeDiff = timeNow - loader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if (maxAge > 0 &&
                            (timeDiff < 0 || timeDiff > maxAge)) {
                        // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                        // timeNow, timeDiff exceeds maxAge, so the playlist is reported STALE and
                        // null is returned.
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before the caller stores it
                        // in loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file maps to NOT_FOUND
                // rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only error outcomes write a status here; a cancelled load writes nothing, so LOADING
            // remains until onHandleIntent records CANCELLED_LOADING.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value, not the instance field, and returns UNKNOWN when nothing has been
     * written yet. valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name, but writeStatus always stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PLAYLIST_PREFS_STATUS)) {
                String savedStatus = prefs.getString(PLAYLIST_PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(savedStatus);
            }
        }

        return status;
    }

    /**
     * Used by the action and broadcast constants, so changing it renames every action the service
     * accepts and every broadcast it sends.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app1023827.Audio584939.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist without touching the persisted status or sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        Audio584939_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. Otherwise the
     * status moves SAVING then SAVED, with a saved broadcast, or to ERROR_SAVING on IOException.
     * The loader field is replaced with a saving loader, which onDestroy leaves running while the
     * status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The single path for status changes, keeping the in-memory field and the preferences copy in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PLAYLIST_PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, which is the worker thread
                // for every caller here, so the new status is on disk before the following
                // broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status name, so callers must call setStatus with the failure status
     * first. The filename and id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read persisted state, so they reflect the last status written by any instance
     * of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so the broadcaster is ready for
        // every request.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save that is in progress is deliberately allowed to finish; an active load is marked
     * cancelled, and a running or pending expansion is cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time; each branch ends in exactly one
     * broadcast, unless an expansion is followed by a save, which sends a second.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms fits in an int before widening to long.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);

                if (playlistFilename == null ||
                        "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation is checked before the result, so a cancel reports
                    // CANCELLED_LOADING even when load returned a playlist.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist == null) {
                        // The EXTRA_STATUS extra carries whichever failure loadPlaylist recorded,
                        // such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so receivers calling getCurrentPlaylist get
                            // the new playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Snapshot of the shared playlist; the expansion builds a new playlist with the
                // same id and name and adds tracks from four string-array resources.
                Playlist existingPlaylist = loadedPlaylist;
                String existingPlaylistId = null;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    existingPlaylistId = existingPlaylist.id;
                    // Each of these ids must name a string-array resource; the four arrays are
                    // passed together to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with filename "" the result is false; with a null filename and the
                    // flag set it is true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // Checked before any resources are read, so a cancel that is already pending
                    // skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else {
                        if (existingPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander =
                                        new Playlist.Builder(existingPlaylist.id,
                                                existingPlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The Builder receives only the id and name, so the remaining
                                    // metadata is copied over explicitly.
                                    expander.description = existingPlaylist.description;
                                    expander.author = existingPlaylist.author;
                                    expander.imageUrl = existingPlaylist.imageUrl;
                                    expander.copyright = existingPlaylist.copyright;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled build discards its playlist and leaves loadedPlaylist unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The status then moves EXPANDED, SAVING, then SAVED or ERROR_SAVING; the
                        // expanded broadcast has already been sent even if the save fails.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently shared; when none is loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel reaches work already
     * running on the worker thread instead of waiting in the queue behind it. The cancel intent is
     * still passed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Writing the loader state directly mirrors onDestroy; loadPlaylist and
                    // onHandleIntent detect it through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
