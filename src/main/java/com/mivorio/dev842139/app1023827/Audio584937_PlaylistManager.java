/*
 * Runs playlist work as queued intents on one worker thread: onHandleIntent dispatches load,
 * expand and save requests, while onStartCommand acts on cancel intents at once on the main thread
 * before they are queued. Every status change goes through setStatus, which keeps it both in the
 * status field and in a private preferences file, so the static readStatus helpers let other
 * components see whether a load, expansion or save is under way. Results go out as local
 * broadcasts carrying the file name, playlist id or status name. A loaded or expanded playlist is
 * kept in a static field shared by all instances and is also handed to AudioService, and expand
 * and save requests work on whatever that field holds.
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

/**
 * Loads, expands and saves playlists on a worker thread, reporting the results through
 * local broadcasts and a status value kept in the shared preferences.
 */
public class Audio584937_PlaylistManager extends IntentService {
	/**
	 * Intent actions this service acts on; any other action is ignored by onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions; BROADCAST_ERROR carries every failure except a load that ends without a
	 * playlist, which sends BROADCAST_PLAYLIST_NOT_LOADED instead.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.ERROR";
	/**
	 * Preferences file and key of the entry holding the last status as its enum constant name,
	 * read back by readStatus.
	 */
	private static final String PREF_STATUS_KEY = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager";

    /**
     * Extras carried by requests and broadcasts; the four resource-id extras read as 0 when
     * absent.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app1023827.PlaylistManager.extra.STATUS";

	/**
	 * Prefix shared by the action and broadcast names above, handed out by getActionPrefix.
	 */
	private static String actionPrefix = "com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.";
	
	/**
	 * Set after a successful load or expansion, or by setCurrentPlaylist; expand and save requests
	 * read it, so they depend on one of these having run first.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * cancel the work the worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;

    /**
     * Set by a cancel intent in onStartCommand; load and expand requests check it between steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

	public Audio584937_PlaylistManager() {
		super("Audio584937_PlaylistManager");
	}

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audio584937_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the age check in loadPlaylist off; without this extra
        // onHandleIntent would use its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist stored in the given file of the app's private storage.
	 * 
	 * @param filename the playlist file to load.
	 * @param maxAgeMillis the greatest accepted age of the file; 0 or less accepts any age.
	 * @return the loaded playlist, or null if it is stale, missing, cancelled or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The start time is taken before reading, so a file stamped later than this gives
                // a negative age, which counts as stale when an age limit is set.
                long startMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // Only a finished, error-free load is checked for age; a cancelled loader without
                // an error sets no status here, leaving LOADING for onHandleIntent to replace with
                // CANCELLED_LOADING.
                if ((!loader.isCancelled()) && (!loader.hasError())) {
                    final long age = startMillis - loader.timestamp;
                    // With maxAgeMillis 86,400,000 (one day) and a file stamped 25 hours before
                    // the start, age is 90,000,000, over the limit, so the status is STALE and
                    // null is returned.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Copy playlist to Audio Service static member.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is told apart from other read failures, so receivers of the
                // not-loaded broadcast see NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return result;
	}

    /**
     * Reads the stored status rather than the field, so it reflects the last setStatus call of any
     * instance; with no stored entry it returns UNKNOWN, and the stored text must be a
     * PlaylistStatus constant name for valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREF_STATUS_KEY)) {
            final String value = settings.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Replaces the shared playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
     * error broadcast; only a completed save gives SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field means onDestroy sees this saving loader, and it leaves it
            // running because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Keeps the field, used by broadcasts and onDestroy, and the stored copy, used by readStatus,
     * in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatusPreference(PREF_STATUS_KEY, status);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatusPreference(String key, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before any following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; the file name
     * and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * These helpers read the stored status, so they report the last status written, even one left
     * by an earlier request.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast method uses it, and onHandleIntent only runs after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops a running load and a running expansion before calling
     * {@link android.app.Service#onDestroy()}.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            // Only a loader still loading or saving is marked; a finished one is left as it is.
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000
                // ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading because a cancel intent may arrive on the main thread
                // while loadPlaylist runs; an expander cancelled during an earlier request in this
                // instance also counts.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist becomes the shared one before the broadcast, so a receiver
                    // calling getCurrentPlaylist sees it.
                    setCurrentPlaylist(playlist);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared playlist, so a load, expansion or
                // setCurrentPlaylist call must have run before.
                final Playlist sourcePlaylist = getCurrentPlaylist();

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                final String sourcePlaylistId = sourcePlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a file name that is not empty; a null name passes this
                // test and is then turned down by savePlaylist as ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                // A cancel that came before this request started stops it before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylist.id);
                    return;
                }
                else {
                    Resources resources = getResources();

                    if (resources != null) {
                        // Kept in the field so a cancel intent or onDestroy can cancel it while
                        // tracks are added.
                        expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            // Track files, titles, descriptions and types from the given array resources.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Apart from the tracks, the expanded playlist carries the source's
                            // id, name, description, image, author and url.
                            expander.description = sourcePlaylist.description;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.author = sourcePlaylist.author;
                            expander.url = sourcePlaylist.url;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after building because a cancel may have arrived while addTracks ran.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylistId);
                    return;
                }
                if (playlist != null) {
                    // Saving comes after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED first, and the status then moves on from EXPANDED to
                    // SAVING and SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Copy playlist to Audio Service static member(s).
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    // Also reached when getResources returns null, since playlist then stays null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylistId);
                }
            }
			else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a missing shared playlist or
                // file name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand.
            }
		}
	}

    /**
     * Cancels the running load or expansion as soon as a cancel intent arrives,
     * then queues the intent as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before the intent is queued, so it reaches the loader or
                // expander that onHandleIntent is using now instead of waiting behind it.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks for the service to stop even with other
                // requests pending, which leads to onDestroy and its own cancellation.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent as usual, cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }

}
