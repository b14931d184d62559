/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread,
 * keeping the working playlist in a static field that later service instances also see. Each step
 * sets a status that is mirrored to private SharedPreferences, where other components poll it
 * through readStatus and the is... helpers, and each outcome is reported as a local broadcast
 * whose action starts with getActionPrefix. LOAD reads a file into currentPlaylist; EXPAND needs
 * currentPlaylist to be set already, builds a new playlist from string-array resources, and can
 * chain into a save; SAVE writes currentPlaylist. CANCEL is handled in onStartCommand on the main
 * thread, where it raises a flag and signals the active loader or expander.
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
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio584932_PlaylistManager extends IntentService
{
	/**
	 * Extra keys on outgoing broadcasts; BROADCAST_INTENT_EXTRA_FILENAME has the same string value
	 * as the incoming EXTRA_FILENAME.
	 */
	private static final String BROADCAST_INTENT_EXTRA_FILENAME =
			"com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILENAME";
	private static final String BROADCAST_INTENT_EXTRA_PLAYLIST_ID =
			"com.mivorio.dev842139.app1023827.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_INTENT_EXTRA_STATUS =
			"com.mivorio.dev842139.app1023827.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast actions are this prefix plus "broadcast.PLAYLIST_LOADED", "broadcast.ERROR" and so
	 * on, so receivers must build their filters the same way.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.";
	}

	/**
	 * Incoming actions are matched with equals in onHandleIntent, so an unrecognised action does
	 * nothing.
	 */
	private static final String ACTION_LOAD =
			"com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_ALL =
			"com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME =
			"com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev842139.app1023827.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ids of string-array resources used by EXPAND; an absent extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev842139.app1023827.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev842139.app1023827.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev842139.app1023827.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Honoured only when FILENAME is not the empty string; a null filename passes that test and
	 * then ends in ERROR_SAVING inside savePlaylist.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev842139.app1023827.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_NAME =
			"com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance. EXPAND and SAVE read it, and only a successful
	 * load or expand, or setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the current job's loader and expander so the main thread can cancel them while they
	 * run.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set only by CANCEL; as an instance field it starts false again in each new service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Status is persisted so other components can read it through readStatus without binding.
	 * commit() writes synchronously.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		saveStatus(PREF_STATUS, value);
	}

	/**
	 * Stores the enum's name; readStatus turns it back into a constant with valueOf.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		// Save the state of the playlist manager
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the status at send time, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(BROADCAST_INTENT_EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(BROADCAST_INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(BROADCAST_INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	public Audio584932_PlaylistManager() {
		// The name is used for the worker thread.
		super("Audio584932_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loading loader is cancelled by writing
		// its state field, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// an earlier LOAD, EXPAND or SAVE is still running in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_ALL.equals(action)) {
				cancelled = true;

				// Tell the loader and expander to stop
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}
		// The CANCEL intent still goes to super and is queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day applies when the extra is absent; createLoadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						TimeUnit.DAYS.toMillis(1));

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that did load is
					// dropped if CANCEL arrived during the load.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result without cancellation means stale, missing or failed; the
						// status loadPlaylist left behind is sent in the NOT_LOADED broadcast.
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast that the playlist was loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast goes out, so
								// receivers can read it through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast that the playlist was not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the playlist to expand
				final Playlist playlist = currentPlaylist;

				// Stop now if there's no playlist
				if (playlist == null) {
					// Broadcast we had some kind of error expanding the playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;

					// Get the expander info extras
					final int filesResId = intent.getIntExtra(
							Audio584932_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							Audio584932_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							Audio584932_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							Audio584932_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save decision is made here, before expanding, from the intent's extras.
					final boolean saveAfterExpanding =
							!"".equals(filename)
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Don't expand if the service was cancelled
					if (cancelled) {
						// Checked before any work is done; this path returns early and sends the
						// source playlist's id.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						// Build the expanded playlist from the resource arrays
						final Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the source playlist's id and name and copies
							// its url, imageUrl, type and description; tracks come only from the
							// four string arrays.
							expander = new Playlist.Builder(
									playlist.id, playlist.name);
							if (expander != null) {
								// Each of the four resource ids must name a string array, or
								// getStringArray throws Resources.NotFoundException.
								final String[] files =
										resources
												.getStringArray(filesResId);
								final String[] titles =
										resources
												.getStringArray(titlesResId);
								final String[] descriptions =
										resources
												.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources
												.getStringArray(trackTypesResId);
								expander.url = playlist.url;
								expander.imageUrl = playlist.imageUrl;
								expander.type = playlist.type;
								expander.description = playlist.description;
								expandedPlaylist = expander
										.addTracks(
												files, titles,
												descriptions,
												trackTypes)
										.build();
							}
						}
					}

					// The expander was cancelled
					if (expander != null && expander.isCancelled()) {
						// Because expander is an instance field, a cancel from the main thread
						// during addTracks or build is seen here.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is notified with the expanded playlist. currentPlaylist
							// is replaced with it after this.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							// Broadcast that the playlist was expanded
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}

							// The save runs in the same worker call after EXPANDED has been set
							// and broadcast, so the status moves on to SAVING and then SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								// Save the expanded playlist
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// Broadcast we had some kind of error expanding the playlist
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the latest load, expand or setCurrentPlaylist left in
				// currentPlaylist.
				setStatus(PlaylistStatus.SAVING);

				// Get the playlist to save as well as the filename to save it to
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL_ALL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded and is fresh, otherwise null with the reason left
	 * in status; the loader field is replaced first so that CANCEL can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;

			try {
				// Record the time before we attempt to load the playlist
				long start = System.currentTimeMillis();

				// Try to load the playlist from disk
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					// Stop if the loader was cancelled or failed
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Age runs from the loader's timestamp to just before the load; e.g. with a
				// one-day limit a file saved two days earlier is STALE, and a future timestamp
				// (negative age) is STALE too.
				long age = start - loader.timestamp;

				// Treat the playlist as stale if it's older than the maximum age
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					loadStatus = PlaylistStatus.STALE;
				} else {
					// AudioService learns of a fresh playlist here, before onHandleIntent sends
					// PLAYLIST_LOADED.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}

			// UNKNOWN here means FRESH was already set, so the status is left as it is.
			if (loadStatus != PlaylistStatus.UNKNOWN) {
				setStatus(loadStatus);
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader field, so a cancel acts on the save loader. A null playlist
	 * or empty filename goes straight to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean success = true;
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			success = false;
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Save the playlist to disk
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * A max age of 0 turns off the staleness check, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio584932_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted value, not the in-memory field, and gives UNKNOWN when nothing has been
	 * stored; valueOf throws if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(
						settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets callers install a playlist for a later EXPAND or SAVE without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
