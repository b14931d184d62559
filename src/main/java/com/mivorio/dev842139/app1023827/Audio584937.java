/*
 * Runs a playlist screen for audio tracks. It lists the tracks in a RecyclerView, drives playback
 * by sending intents to a bound player service, and mirrors that service's state in the transport
 * controls through local broadcasts. The playlist either comes straight from resource arrays or,
 * when the resources mark it expandable, is loaded, expanded and saved by a separate playlist
 * manager service that answers with broadcasts handled by PlaylistManagerReceiver. onStart binds
 * the player and cache services and registers three local receivers, and onStop saves the
 * playlist, unbinds the services and unregisters the receivers. The player connection adopts the
 * service's playlist when it is the same one, and a background CacheSyncTask reconciles cache
 * entries once the cache connection arrives. Context menus also open a track info dialog fed by
 * async tag or stream tasks, and set system sounds after the settings and storage permission
 * steps.
 */
package com.mivorio.dev842139.app1023827;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio584937 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable passes it the
	 * string "material".
	 */
	private static MivorioActivity.ParentNavigation parentChecker = new MivorioActivity.ParentNavigation();
	private static boolean sEnabled = true;

	/**
	 * Both are set once in onCreate. The list position is saved from and restored to layoutManager
	 * through the activity's private preferences under "listIndex".
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	int appNameResId = -1;

	/**
	 * Player service reference set by audioConnection and cleared in onDestroy; uses below check
	 * it for null first or sit behind isPlayingThisPlaylist, which checks it.
	 */
	private AudioService audioService;
	/**
	 * Local broadcast receivers. Each is created and registered in onStart only while null, and
	 * unregistered and nulled in onStop, so each start registers at most one of each.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True from the cache connection callback until onStop unbinds; keeps onStart from binding the
	 * cache service a second time.
	 */
	private boolean cacheServiceBound;
	/**
	 * Cache service, reached both from the main thread and from CacheSyncTask's background thread.
	 */
	private AudioCacheService cacheService;
	private AudioCache cacheMonitor;

	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	private MenuItem refreshItem;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Text shown by the track info dialog (id 2). showTrackInfo writes these fields,
	 * onSaveInstanceState stores them and onCreate reads them back, so an open dialog keeps its
	 * content across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * URL that isNewUrl compares against: a stream whose URL equals it gets no stream info fetch.
	 * It is saved under "LastBad7Html" and restored from the same key.
	 */
	volatile String lastBadHtml;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the description area; onPrepareDialog posts a scroll to it, while
	 * showTrackInfo and fillTrackInfoFields reset it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched for the progress dialog (id 3). Non-null means a fetch is
	 * set up or under way; it is parcelled into the saved state so onCreate notices the fetch and
	 * onPrepareDialog can start it again. It is cleared on finish, failure, cancel and onDestroy.
	 */
	AudioItem trackInfoItem;
	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel; onPrepareDialog fills
	 * the view only while it is true.
	 */
	boolean showingTrackInfo;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists so
	 * onSaveInstanceState can store it. Comparisons against the no_track string decide whether
	 * incoming text may replace it.
	 */
	private String statusText;

	private Playlist currentPlaylist;

	/**
	 * Set when startRefreshProgress runs before the options menu has created refreshItem;
	 * onCreateOptionsMenu then starts the spinner. Saved and restored across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item. It is set true on the expandable path, and
	 * the menu removes the item when it is false.
	 */
	private boolean needRefreshAction;

	private boolean retainingInstance;
	/**
	 * A write-settings or storage permission round trip parks its request here, and -1 in either
	 * field means nothing is pending. Kinds 1, 2 and 3 match the ringtone, notification and alarm
	 * context menu groups and are reused as permission request codes.
	 */
	private int pendingRingtoneKind = -1;
	private int pendingPosition = -1;

	private int musicControlsColor;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Chooses between the playlist manager path and the resource-built playlist. It also makes
	 * onStop save the playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistIsExpandable;

	/**
	 * Tints computed by applyThemeColors: activeColor for the main controls and for shuffle or
	 * repeat when on, inactiveColor for their off state.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound is true between onServiceConnected and onStop. serviceBinding is set as soon as
	 * bindService is called, so an onStart that arrives while the connection is pending does not
	 * bind again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Asks for track 0 to start once both the service and a playlist exist; the connection
	 * callback and refreshPlaylistView clear it after acting on it. autoPlayTrack takes priority
	 * over it.
	 */
	private boolean playFirstOnConnect;
	/**
	 * These flags gate the context menu entries and the toolbar share action; the context item
	 * handler checks the first four again before acting.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Polls the service once a second while it plays. Each run moves the seek bar and time text to
	 * the current position and reposts itself only if the service is still playing, so the loop
	 * ends by itself on pause or stop. A position of -1 shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// onStop nulls seekBar, so a run still queued after that does nothing.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Flip state for the time text blink. Each run of the controller's runnable shows or hides
	 * currentTimeView and inverts the flag, which makes the paused state flash; resetBlinking
	 * stops it and forces the view visible.
	 */
	private boolean blinkVisible = false;
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the activity on the main thread, so its posts run on the main looper. It moves
	 * dialog removal and toasts out of dialog preparation and runs showTrackInfo's view work on
	 * the main thread whatever thread calls it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	TrackInfoTask trackInfoTask;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. The first of
	 * the service connection or refreshPlaylistView to have both a playlist and a service consumes
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Content view of the info dialog, inflated in onCreateDialog(2) and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef, and the result is null-checked
			// below before use.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Refreshes the controls before the playlist is reconciled, so they show the service's
			// current state at once. The blink starts only when the service holds this playlist
			// and is paused.
			updateNowPlayingUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			if (currentPlaylist != null &&
					audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this screen's playlist with
				// its error count reset and autoplay off, so nothing starts until the user or
				// autoPlayTrack asks.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// When the service already holds the same playlist, this screen switches to
					// the service's instance so both share the current index and modes, and the
					// adapter is pointed at it. A different playlist is left alone in the service.
					if (currentPlaylist.isSamePlaylist(audioServicePlaylist)) {
						currentPlaylist = audioServicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				// An explicit track from the intent wins over playFirstOnConnect, and both are
				// cleared so a later reconnect does not restart playback. For example,
				// AutoPlayTrack 3 plays track 3 once and sets autoPlayTrack back to -1.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect) {
					playTrackAt(0);
					playFirstOnConnect = false;
				}
			}

			// Runs last because getShuffleMode and getRepeatMode can fall back to the playlist or
			// the service, which may have just changed.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service comes back through the same binder type as the player.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is selected first; this screen's own cache file is then merged
			// into it and deleted.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio584937_cache.dat");
			// A new sync task is started for each connection, and onStop cancels it. The task
			// reads currentPlaylist, so it changes nothing if no playlist exists yet.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio584937.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheMonitor = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.mivorio.dev842139.app1023827.R.string.Audio584937_activity_title);
		// The controls layout is inflated into the stub. NO_ID leaves the inflated root's own id
		// in place, which onToolbarSwatchReady relies on when it looks up music_controls.
		ViewStub musicControlsStub = (ViewStub)findViewById(com.mivorio.dev842139.app1023827.R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(com.mivorio.dev842139.app1023827.R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Each control found here gets this activity as its click listener, and onClick dispatches
		// on the view id. Missing views are skipped, so a layout without some controls still
		// works.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.mivorio.dev842139.app1023827.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.mivorio.dev842139.app1023827.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(com.mivorio.dev842139.app1023827.R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(com.mivorio.dev842139.app1023827.R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(com.mivorio.dev842139.app1023827.R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(com.mivorio.dev842139.app1023827.R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// setHasFixedSize declares that adapter changes do not alter the RecyclerView's own size.
		recyclerView = (RecyclerView)findViewById(com.mivorio.dev842139.app1023827.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not set yet. appNameResId names the app in share text when a track supplies
		// nothing.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// Notes whether a track info fetch was in progress when state was saved; it chooses the
		// zero age limit below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status text back into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;
		// If the playlist manager is still loading or expanding from an earlier instance, no new
		// request is sent, because its broadcast will deliver the playlist. The expandable flags
		// are recomputed only on a fresh start, since restored state already carries them, and the
		// spinner shows while an expansion runs.
		if (!Audio584937_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, com.mivorio.dev842139.app1023827.R.array.Audio584937_track_types, com.mivorio.dev842139.app1023827.R.array.Audio584937_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// A 24-hour limit on the saved playlist's age; onRestart passes the same value.
				long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				// An open or loading track info dialog lowers the age limit to zero.
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMillisecs = 0L;
				}
				loadPlaylist(maxAgeMillisecs);
			}
			else {
				// Non-expandable playlists are built directly from the four resource arrays with
				// the same name, id and modes that expandPlaylist uses, and shown at once without
				// the manager.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio584937/playlist_2";
				builder = builder.fromResources(this, com.mivorio.dev842139.app1023827.R.array.Audio584937_track_files, com.mivorio.dev842139.app1023827.R.array.Audio584937_track_titles, com.mivorio.dev842139.app1023827.R.array.Audio584937_track_descriptions, com.mivorio.dev842139.app1023827.R.array.Audio584937_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				currentPlaylist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, com.mivorio.dev842139.app1023827.R.array.Audio584937_track_types, com.mivorio.dev842139.app1023827.R.array.Audio584937_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio584937_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.show(this, (LinearLayout)findViewById(com.mivorio.dev842139.app1023827.R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 selects the theme colours until onToolbarSwatchReady supplies swatch colours.
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev842139.app1023827.R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the classes treated as this screen's parents, read from a resource array.
		return getResources().getStringArray(com.mivorio.dev842139.app1023827.R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Repeats the ad setup from onCreate once delayed ad loading finishes.
		AdHelper.show(this, (LinearLayout)findViewById(com.mivorio.dev842139.app1023827.R.id.contentAdLayout));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev842139.app1023827.R.string.Audio584937_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * An iconColor of -1 means the colour is taken from the toolbar theme. As an ARGB int, -1 is
	 * also opaque white, so a white swatch colour takes the theme path too. The shuffle and repeat
	 * indicators are tinted inactive here whatever their mode, so updateModeIcons has to follow to
	 * show an active mode.
	 */
	private void applyThemeColors(int iconColor) {
		// On the theme path with no toolbar theme attribute, activeColor keeps its previous value.
		if (iconColor == -1) {
			int toolbarThemeResId = ThemeAttrs.getThemeResId(this, com.mivorio.dev842139.app1023827.R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeColor = ThemeAttrs.getIconColor(ThemeAttrs.createThemedContext(this, toolbarThemeResId));
			}
		}
		else {
			activeColor = iconColor;
		}

		// inactiveColor equals activeColor unless a toolbar theme supplies a derived inactive
		// shade.
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeAttrs.getThemeResId(this, com.mivorio.dev842139.app1023827.R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeAttrs.getInactiveIconColor(ThemeAttrs.createThemedContext(this, toolbarThemeResId), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(com.mivorio.dev842139.app1023827.R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(com.mivorio.dev842139.app1023827.R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(com.mivorio.dev842139.app1023827.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(com.mivorio.dev842139.app1023827.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(com.mivorio.dev842139.app1023827.R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(com.mivorio.dev842139.app1023827.R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(com.mivorio.dev842139.app1023827.R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(com.mivorio.dev842139.app1023827.R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(com.mivorio.dev842139.app1023827.R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int titleColor) {
		// -1 means the swatch had no dark muted colour, and the controls then keep their current
		// background.
		if (darkMutedColor != -1) {
			musicControlsColor = darkMutedColor;
			LinearLayout musicControls = (LinearLayout)findViewById(com.mivorio.dev842139.app1023827.R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(musicControlsColor);
			}
		}
		// titleColor goes through the same -1 check, so a missing title colour falls back to the
		// theme.
		applyThemeColors(titleColor);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands this screen's playlist to the service first, replacing whatever it held,
			// and starts the current index, or 0 when there is no playlist. PLAYER_TYPE 0 matches
			// the value onStart binds with.
			if (viewId == com.mivorio.dev842139.app1023827.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (currentPlaylist != null) {
						trackIndex = currentPlaylist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev842139.app1023827.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev842139.app1023827.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == com.mivorio.dev842139.app1023827.R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == com.mivorio.dev842139.app1023827.R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == com.mivorio.dev842139.app1023827.R.id.prev) {
				// When the service holds this playlist, it moves the track itself. Otherwise only
				// the local current index steps back and the list is redrawn to show the new
				// selection, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio584937.this, com.mivorio.dev842139.app1023827.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == com.mivorio.dev842139.app1023827.R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio584937.this, com.mivorio.dev842139.app1023827.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == com.mivorio.dev842139.app1023827.R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a press turns it off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev842139.app1023827.R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev842139.app1023827.R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == com.mivorio.dev842139.app1023827.R.id.indicator_repeat) {
				// Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev842139.app1023827.R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev842139.app1023827.R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev842139.app1023827.R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Selects the track locally first, then starts it in the service only if the adapter has an
	 * item at that index and the service reference exists. With no service nothing plays, but the
	 * local index still moves.
	 */
	private void playTrackAt(int trackIndex) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev842139.app1023827.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropping the cached title view makes updateNowPlayingUi take the new now-playing
				// text, since its title update runs when trackTitleView is null.
				trackTitleView = null;
				// If the connection is not up yet, the same play intent is used to bind, and
				// onServiceConnected then refreshes the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlayingUi();
				}
			}
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		// Every added entry uses the track position as item id and a group id naming the action (6
		// info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both.
		// Invalid positions get no entries.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, com.mivorio.dev842139.app1023827.R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(com.mivorio.dev842139.app1023827.R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with a phone, as judged by isPhoneAvailable.
			if (showRingtoneMenu && isPhoneAvailable()) {
				contextMenu.add(1, position, 0, com.mivorio.dev842139.app1023827.R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				contextMenu.add(2, position, 0, com.mivorio.dev842139.app1023827.R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				contextMenu.add(3, position, 0, com.mivorio.dev842139.app1023827.R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				contextMenu.add(4, position, 0, com.mivorio.dev842139.app1023827.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position; -1 is left to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			// Remembering the item and showing the progress dialog is enough, because
			// onPrepareDialog(3) starts the matching info task.
			if (groupId == 6) {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			switch (groupId) {
				// Setting a system sound needs write-settings access first. Without it the request
				// is parked and the settings screen is offered; with it, requestSetAudio goes on
				// to check storage permission.
				case 1: {
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							requestSetAudio(1, position);
						}
						else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2: {
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							requestSetAudio(2, position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
				case 3: {
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							requestSetAudio(3, position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
				case 4: {
					if (showShareMenu) {
						Intent intent = null;
						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(position);
							if (audioItem != null) {
								// getListeningText wraps the title in the listening_to string; the
								// app name is used in its place when the result is empty.
								String shareText = getListeningText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(com.mivorio.dev842139.app1023827.R.string.listening_to,
											AppInfo.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, com.mivorio.dev842139.app1023827.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, com.mivorio.dev842139.app1023827.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Download-then-play accepts only cacheable, non-stream items. The play intent
				// carries the track, the playlist id, the playlist manager prefix and a pending
				// load intent for the player to use. Each PendingIntent gets its own request code
				// from RequestCodes.next(), so the two do not match and replace each other.
				case 11: {
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
							int requestCode = RequestCodes.next();
							Playlist playlist = currentPlaylist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev842139.app1023827.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev842139.app1023827.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev842139.app1023827.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev842139.app1023827.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev842139.app1023827.extra.PLAYLIST_MANAGER_PREFIX", Audio584937_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev842139.app1023827.extra.TITLE", title);
							}
							Intent loadIntent = Audio584937_PlaylistManager.createLoadIntent(this, "Audio584937_playlist.json");
							playIntent.putExtra("com.mivorio.dev842139.app1023827.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// A bound cache service is called directly; otherwise the service
								// is started with a DOWNLOAD intent carrying the same URI and
								// autoplay intent.
								if (cacheService != null) {
									cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.mivorio.dev842139.app1023827.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev842139.app1023827.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev842139.app1023827.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, com.mivorio.dev842139.app1023827.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Download only: queued directly on a bound cache service, or started through an
				// intent with AUTOPLAY false.
				case 12: {
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
							if (cacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev842139.app1023827.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev842139.app1023827.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else {
								cacheService.queueDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it this does nothing.
				case 13: {
					if (currentPlaylist != null && cacheService != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Both ids play the track, as a row tap does.
				case 14:
				case 15: {
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause, and stop (17) below, act only when the service holds this playlist and
				// the chosen row is its current track; other rows are ignored.
				case 16: {
					if (audioService != null && currentPlaylist != null
							&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 17: {
					if (audioService != null && currentPlaylist != null
							&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				// Restart: for the current track the service seeks to 0, and for any row the cache
				// priority is set to 0 when the cache service is bound. The list redraws only if
				// something changed.
				case 18: {
					if (audioService != null && currentPlaylist != null) {
						boolean changed = false;
						if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemPriority(currentPlaylist.getItemUri(position), 0);
							}
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setItemPriority(currentPlaylist.getItemUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached copy, either directly through a bound cache service or by
				// starting it with a DELETE intent.
				case 19: {
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							if (cacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev842139.app1023827.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							else {
								cacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;
				}
				// Unknown groups go to the superclass, while handled groups return true below.
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Finds the view on first use and caches it, and does nothing if the layout lacks it.
	 * setTotalTimeText and setTrackTitle follow the same pattern.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(com.mivorio.dev842139.app1023827.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(com.mivorio.dev842139.app1023827.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text survives into the saved
	 * state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(com.mivorio.dev842139.app1023827.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A playing service counts only if it holds this playlist. Play and pause swap visibility,
		// so exactly one shows when both exist.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.mivorio.dev842139.app1023827.R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.mivorio.dev842139.app1023827.R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Requests a fresh expansion. The manager receives, through its static setter, a playlist
	 * built with name, id and modes but no resource arrays, plus the resource ids and file name as
	 * extras, and saves the result. The answer comes as PLAYLIST_EXPANDED, which stops the spinner
	 * started here, or as an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584937_PlaylistManager.class);
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio584937/playlist_2";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio584937_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev842139.app1023827.R.array.Audio584937_track_files);
		intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev842139.app1023827.R.array.Audio584937_track_titles);
		intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev842139.app1023827.R.array.Audio584937_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev842139.app1023827.R.array.Audio584937_track_types);
		intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILENAME", "Audio584937_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved position. Autoplay is tried only when both playlist and service exist, and only
	 * if the service is stopped or paused on another playlist, so it does not interrupt playback.
	 * For example, with autoPlayTrack 2 while the service plays another playlist, nothing starts
	 * and autoPlayTrack is still reset to -1.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, com.mivorio.dev842139.app1023827.R.layout.audio_list_row_audio584937));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(currentPlaylist);
			}
		}
		restoreListPosition();

		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a request from either source it returns here, before playFirstOnConnect
				// is cleared.
				if (!playFirstOnConnect) {
					return;
				}
				boolean playlistsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrackAt(0);
				}
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * True whenever the service has this playlist loaded, whether playing, paused or stopped;
	 * callers use it to ignore another screen's playback.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				currentPlaylist != null &&
				currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so the list reopens at the same row.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// Cancels any info fetch, interrupting it, and drops the service reference; unbinding is
		// done in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	private SharedPreferences getPlayerPreferences() {
		// Shuffle and repeat modes are stored in this named preferences file, apart from
		// getPreferences, which holds the list position.
		return getSharedPreferences("com.mivorio.dev842139.app1023827.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			// A missing key gives SEQUENTIAL; stored values are enum constant names written by
			// setShuffleMode.
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			// A missing key gives OFF; stored values are enum constant names written by
			// setRepeatMode.
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		return repeatMode;
	}

	/**
	 * The stored preference wins. The playlist, then the service, then OFF are used only when
	 * loadRepeatMode returns null, which happens only if no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling when shuffle is
	 * turned on. The service's copy is shuffled only when it does not hold the same tracks as the
	 * local one, so a single shuffle covers both when they match. The mode is then shown, stored
	 * synchronously with commit, and announced when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToastWithMessage) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				audioServicePlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
						(currentPlaylist == null || !audioServicePlaylist.hasSameTracks(currentPlaylist))) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (showToastWithMessage != null && showToastWithMessage.length() > 0) {
			showToast(showToastWithMessage);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only takes the active tint; other modes reset the
	 * shuffle drawable and take the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicatorImageButton = (ImageButton)findViewById(com.mivorio.dev842139.app1023827.R.id.indicator_shuffle);
		if (shuffleIndicatorImageButton != null) {
			int iconColor;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicatorImageButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev842139.app1023827.R.drawable.ic_shuffle_black_24dp));
					iconColor = inactiveColor;
					break;
				}
				case SHUFFLE: {
					iconColor = activeColor;
					break;
				}
				default: {
					shuffleIndicatorImageButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev842139.app1023827.R.drawable.ic_shuffle_black_24dp));
					iconColor = inactiveColor;
					shuffleIndicatorImageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicatorImageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter and the local playlist through its field, and
	 * the icon and stored preference are updated to match.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToastWithMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (showToastWithMessage != null && showToastWithMessage.length() > 0) {
			showToast(showToastWithMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable with the active tint, ALL_TRACKS uses the
	 * plain drawable with the active tint, and OFF or any other value uses the plain drawable with
	 * the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatModeImage = (ImageView)findViewById(com.mivorio.dev842139.app1023827.R.id.indicator_repeat);
		if (repeatModeImage != null) {
			switch (repeatMode) {
				case OFF: {
					repeatModeImage.setImageDrawable(getResources().getDrawable(com.mivorio.dev842139.app1023827.R.drawable.ic_repeat_black_24dp));
					repeatModeImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatModeImage.setImageDrawable(getResources().getDrawable(com.mivorio.dev842139.app1023827.R.drawable.ic_repeat_black_24dp));
					repeatModeImage.setColorFilter(ThemeAttrs.getAttrColor(this, com.mivorio.dev842139.app1023827.R.attr.colorPrimary));
					repeatModeImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatModeImage.setImageDrawable(getResources().getDrawable(com.mivorio.dev842139.app1023827.R.drawable.ic_repeat_one_black_24dp));
					repeatModeImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatModeImage.setImageDrawable(getResources().getDrawable(com.mivorio.dev842139.app1023827.R.drawable.ic_repeat_black_24dp));
					repeatModeImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Reads both modes through the getters, so the icons follow the stored preferences.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Defaults to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int savedIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
	 * example with an empty list, and 0 is stored then. The playlist's player state and current
	 * index are stored beside it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding starts the player service if needed. serviceBinding is set first so a second
		// onStart before the connection arrives does not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev842139.app1023827.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app1023827.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the player; its connection runs the cache sync.
		if (!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev842139.app1023827.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Player broadcasts for state, now-playing text, position, track change and error, all
		// handled by AudioServiceReceiver.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev842139.app1023827.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev842139.app1023827.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev842139.app1023827.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev842139.app1023827.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev842139.app1023827.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		// Results of SetRingtoneService after setRingtone starts it.
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev842139.app1023827.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev842139.app1023827.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		// Answers from the playlist manager to load, expand and save requests.
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Brings the controls up to date with whatever the service reference holds now; the
		// connection callback repeats this once bound.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are written back through the manager on each stop, unless it is
		// already saving or expanding.
		if (playlistIsExpandable) {
			if (!Audio584937_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToManager();
			}
		}

		if (cacheSyncTask != null) {
			// The sync task reads activity fields from a background thread, so it is cancelled
			// before the services are unbound.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Receivers are unregistered and nulled so the next onStart creates fresh ones.
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached title view and seek bar makes a still-queued progressRunnable do
		// nothing and forces fresh lookups after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Acts only when currentTimeView has been cached, since the blink runnable hides that view.
	 */
	private void resetBlinking() {
		if (blinkController != null &&
				currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Re-finds the seek bar and then takes one of three paths. If the service holds this playlist
	 * and is prepared, the bar, times and title are synced and polling starts while it plays. If
	 * it holds this playlist but is not prepared, the bar sits at 0. Otherwise the controls reset
	 * to 0:00 with the no_track title and the list is redrawn.
	 */
	private void updateNowPlayingUi() {
		seekBar = (SeekBar)findViewById(com.mivorio.dev842139.app1023827.R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached yet, no text exists,
					// or it shows no_track, so an error message or other status text is not
					// overwritten on each refresh.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(com.mivorio.dev842139.app1023827.R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 from the service means no position, and both the bar and the text then
					// show zero.
					int progress = audioService.getCurrentPosition();
					String currentTime;
					if (progress != -1) {
						seekBar.setProgress(progress);
						currentTime = TimeFormat.format(progress);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);

					// A duration of -1 shows as 0:00 in the total time.
					int duration = audioService.getDuration();
					String totalTime;
					if (duration != -1) {
						totalTime = TimeFormat.format(duration);
					}
					else {
						totalTime = "0:00";
					}
					setTotalTimeText(totalTime);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only when the service holds this playlist; otherwise
				// the time text follows the thumb without moving playback.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(com.mivorio.dev842139.app1023827.R.string.no_track));
				resetBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Puts an indeterminate progress view in place of the refresh item. If the menu has not been
	 * built yet, progressPending records the request for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean actionNotReady = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, com.mivorio.dev842139.app1023827.R.layout.actionbar_indeterminate_progress);
			actionNotReady = false;
		}
		progressPending = actionNotReady;
	}

	/**
	 * Removes the progress view and clears any pending request.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View headingView;
		switch (id) {
			case 2: {
				// Each section below (artist, album, year, stream status, description) hides its
				// heading, line and text together when its field is null or empty. For example, an
				// empty trackInfoArtist sets all three artist views to GONE.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.title_text);
					if (titleTextView != null) {
						// An empty title shows the track_has_no_title text instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						}
						else {
							titleTextView.setText(getString(com.mivorio.dev842139.app1023827.R.string.track_has_no_title));
						}
					}

					headingView = trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.artist_heading);
					View lineView = trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.album_heading);
					lineView = trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.year_heading);
					lineView = trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.description_heading);
					lineView = trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted because the text has only just been set and
							// layout has not run, so scrolling now would be clamped to the old
							// content height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				return;
			}
			case 3: {
				// Streams get live stream info only for a URL that isNewUrl accepts; others get
				// bare info at once with PlaylistItem.empty(). Non-stream items read tags from an
				// asset descriptor or from their URI through the same callback.
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;
					if (item.type.isStream()) {
						if (isNewUrl(item.uri)) {
							trackInfoItem = item;
							// The task is kept in trackInfoTask so cancel and onDestroy can stop
							// it.
							ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new Audio584937_StreamInfoListener(this, item));
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, PlaylistItem.empty());
						return;
					}
					trackInfoItem = item;
					Audio584937_TagInfoCallback listener = new Audio584937_TagInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							// Asset paths are relative to the playlist's audio folder when one is
							// set. For example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
							// A restored dialog may come before the playlist.
							String audioFolder = currentPlaylist != null ? currentPlaylist.audioFolder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								uri = audioFolder + "/" + uri;
							}
							// openFd throws IOException when the path cannot be opened, which the
							// catch turns into the no-info toast.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							// Removing the dialog is posted because this code runs while that same
							// dialog is being prepared.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio584937.this, Audio584937.this.getString(com.mivorio.dev842139.app1023827.R.string.track_had_no_info_to_show), Toast.LENGTH_LONG).show();
									}
								});
							}
							return;
						}
					}
					// Other items pass their URI string to FileInfoTask.
					FileInfoTask fileTask = new FileInfoTask(listener);
					trackInfoTask = fileTask;
					fileTask.execute(new String[]{item.uri});
					return;
				}
				// With no item to fetch, the progress dialog is removed and the no-info toast
				// shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio584937.this, Audio584937.this.getString(com.mivorio.dev842139.app1023827.R.string.track_had_no_info_to_show), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev842139.app1023827.R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog
					.Builder(this)
					.setTitle(com.mivorio.dev842139.app1023827.R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel mark the dialog as closed, so a recreated
								// activity does not fill it again.
								showingTrackInfo = false;
							}
						}
					).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
					).create();
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.mivorio.dev842139.app1023827.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Only an active task triggers cleanup; removeDialog discards the dialog
						// so the next fetch gets a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.mivorio.dev842139.app1023827.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(com.mivorio.dev842139.app1023827.R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem shuffleMenuMode = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev842139.app1023827.R.id.shuffle_mode_off : com.mivorio.dev842139.app1023827.R.id.shuffle_mode_on);
				if (shuffleMenuMode != null) {
					shuffleMenuMode.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(com.mivorio.dev842139.app1023827.R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				int menuId = com.mivorio.dev842139.app1023827.R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ALL_TRACKS:
						menuId = com.mivorio.dev842139.app1023827.R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuId = com.mivorio.dev842139.app1023827.R.id.repeat_mode_single;
						break;
				}
				MenuItem repeatMenuMode = repeatSubMenu.findItem(menuId);
				if (repeatMenuMode != null) {
					repeatMenuMode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(com.mivorio.dev842139.app1023827.R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(com.mivorio.dev842139.app1023827.R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(com.mivorio.dev842139.app1023827.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.mivorio.dev842139.app1023827.R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(com.mivorio.dev842139.app1023827.R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(com.mivorio.dev842139.app1023827.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// Refresh saves the list position, then asks the manager to expand the playlist again.
		if (itemId == com.mivorio.dev842139.app1023827.R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (itemId == com.mivorio.dev842139.app1023827.R.id.goto_current_track) {
			// A current index of -1 means there is no current track and gives a toast.
			if (currentPlaylist != null && currentPlaylist.getCurrentIndex() >= 0) {
				layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
			}
			else {
				Toast.makeText(Audio584937.this, com.mivorio.dev842139.app1023827.R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		}
		else if (itemId == com.mivorio.dev842139.app1023827.R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (itemId == com.mivorio.dev842139.app1023827.R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == com.mivorio.dev842139.app1023827.R.id.repeat_mode_all) {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (itemId == com.mivorio.dev842139.app1023827.R.id.repeat_mode_single) {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (itemId == com.mivorio.dev842139.app1023827.R.id.repeat_mode_off) {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (itemId == com.mivorio.dev842139.app1023827.R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		else if (itemId == com.mivorio.dev842139.app1023827.R.id.share) {
			// While the service is prepared, the share text is the now-playing text, unless that
			// is empty or no_track, with the item's URI appended after a space for remote items.
			// Otherwise the current item of this playlist goes through getListeningText, and an
			// empty result falls back to the app name.
			String trackTitle = "";
			if (audioService != null && audioService.isPrepared()) {
				String audioTitle = audioService.getNowPlayingText();
				if (audioTitle != null && audioTitle.length() > 0 &&
						!audioTitle.equals(getString(com.mivorio.dev842139.app1023827.R.string.no_track))) {
					trackTitle = getString(com.mivorio.dev842139.app1023827.R.string.listening_to, audioTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			}
			else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				AudioItem audioItem = currentPlaylist.getCurrentItem();
				trackTitle = getListeningText(audioItem);
			}

			if (trackTitle.length() == 0) {
				trackTitle = getString(com.mivorio.dev842139.app1023827.R.string.listening_to,
						AppInfo.getAppName(this, appNameResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
			startActivity(intent);

			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If access now holds, the parked request continues with the storage check; if not, it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneKind != -1 && pendingPosition != -1) {
					requestSetAudio(pendingRingtoneKind, pendingPosition);
				}
			}
			else {
				pendingRingtoneKind = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the share line from the title plus whichever of album, artist and year are present,
	 * in that order, inside parentheses and separated by commas, then adds the URI for remote
	 * items; with no title, the URI alone is used. For example, title "Song" with album "Live" and
	 * artist "Band" gives "Song (Live, Band)". The result is wrapped in the listening_to string,
	 * with empty text when there is neither title nor URI.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;
				boolean hasTrackAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasTrackArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasTrackYear = (trackYear != null && trackYear.length() > 0);
				if (hasTrackAlbum || hasTrackArtist || hasTrackYear) {
					String albumInfo = trackTitle + " (";
					if (hasTrackAlbum) {
						albumInfo += trackAlbum;
						if (hasTrackArtist) {
							albumInfo += ", " + trackArtist;
						}
						if (hasTrackYear) {
							albumInfo += ", " + trackYear;
						}
					}
					else {
						if (hasTrackArtist) {
							albumInfo += trackArtist;
							if (hasTrackYear) {
								albumInfo += ", " + trackYear;
							}
						}
						else {
							if (hasTrackYear) {
								albumInfo += trackYear;
							}
						}
					}
					albumInfo += ")";
					trackTitle = albumInfo;
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
				text = trackTitle;
			}
			else {
				trackTitle = item.uri;
				if (trackTitle != null && trackTitle.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(com.mivorio.dev842139.app1023827.R.string.listening_to, text);
	}

	/**
	 * The playlist travels to the manager through its static setter rather than the intent; only
	 * the file name is an extra.
	 */
	private void savePlaylistToManager() {
		final Intent saveIntent = new Intent("com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.action.SAVE", null, this, Audio584937_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILENAME", "Audio584937_playlist.json");
		Audio584937_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(saveIntent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		final Intent loadIntent = new Intent("com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.action.LOAD", null, this, Audio584937_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILENAME", "Audio584937_playlist.json");
		loadIntent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	// Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist playlist) {
		// If the service's playlist is neither sameAs the local playlist nor isSamePlaylist with
		// the loaded one, it is left untouched and the method returns. Otherwise the current index
		// is kept if it still points at the service's current item, or else it is found in the new
		// playlist by item and then by URI. For example, a current item that moved from index 5 to
		// 7 ends up selected at 7. A service with no playlist simply receives the new one.
		if (audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.sameAs(currentPlaylist)) {
					if (!audioServicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = playlist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// The loaded playlist takes over the service's playback state before it replaces
				// the service's playlist.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * False while the cache service is unbound or the name is empty; otherwise it checks the disk
	 * at the path the cache service gives. Called from CacheSyncTask's background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Clears the fetch state at once and does the view work in a runnable posted to the main
	 * thread. With no stream info, the title is the track title alone. With info, the song title
	 * follows after a blank line, for example "Radio", a blank line, then "Tune", and the stream
	 * section lists status, listeners, peak, maximum and bitrate, one per line. Artist, album and
	 * year are blanked, so those sections hide.
	 */
	void showTrackInfo(final AudioItem item, final PlaylistItem info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (info == null || info == PlaylistItem.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = "";
						// A streamStatus of 0 selects the offline text, and any other value the
						// online text.
						int resource = info.streamStatus == 0 ? com.mivorio.dev842139.app1023827.R.string.metadata_status_offline : com.mivorio.dev842139.app1023827.R.string.metadata_status_online;
						trackInfoShoutcast += getString(resource) + newLine;
						trackInfoShoutcast += getString(com.mivorio.dev842139.app1023827.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
						trackInfoShoutcast += getString(com.mivorio.dev842139.app1023827.R.string.metadata_peak_listeners, info.peakListeners) + newLine;
						trackInfoShoutcast += getString(com.mivorio.dev842139.app1023827.R.string.metadata_max_listeners, info.maxListeners) + newLine;
						trackInfoShoutcast += getString(com.mivorio.dev842139.app1023827.R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					prepareTrackInfoView();
					showDialog(2);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the fetch, as showTrackInfo does first.
	 */
	void dismissLoadingState() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Called once the track info fields are set; the dialog opens scrolled to the top.
	 */
	void fillTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops a track info dialog made earlier, so the next showDialog(2) lays its view out afresh.
	 */
	void prepareTrackInfoView() {
		removeDialog(2);
	}

	/**
	 * A null URL is never new, so a stream without a URL shows bare info.
	 */
	private boolean isNewUrl(String urlString) {
		return urlString != null && !urlString.equals(lastBadHtml);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio584937_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Before API 23 the app's manifest grants write access to system settings at install, so no
	 * runtime check is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * OK and Cancel share clickListener, which tells them apart by the which argument; back or an
	 * outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Parks the request, then on OK opens the system page for this package's write-settings access
	 * with request code 50; Cancel or dismissal clears it.
	 */
	private void requestWriteSettingsPermission(final int ringtoneKind, final int position) {
		this.pendingRingtoneKind = ringtoneKind;
		this.pendingPosition = position;
		showConfirmDialog(
				getString(com.mivorio.dev842139.app1023827.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev842139.app1023827"));
								startActivityForResult(intent, 50);
								break;
							}
							default: {
								pendingRingtoneKind = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneKind = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRingtoneKind = -1;
		pendingPosition = -1;
	}

	/**
	 * Parks the request and checks storage permission. When a rationale is due it first asks
	 * through a confirm dialog; otherwise it requests directly with the kind as request code, and
	 * the answer arrives in onRequestPermissionsResult. With the permission already held, it sets
	 * the sound at once and clears the parked request.
	 */
	private void requestSetAudio(final int ringtoneKind, int position) {
		this.pendingRingtoneKind = ringtoneKind;
		this.pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(com.mivorio.dev842139.app1023827.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// pendingRingtoneKind still equals ringtoneKind here,
										// because it was set on entry to requestSetAudio.
										ActivityCompat.requestPermissions(Audio584937.this,
												new String[]
														{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneKind);
										break;
									}
									default: {
										pendingRingtoneKind = -1;
										pendingPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneKind = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(Audio584937.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneKind);
			}
		}
		else {
			switch (ringtoneKind) {
				case 1: {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRingtoneKind = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Treats a missing telephony manager as a phone being present; only PHONE_TYPE_NONE counts as
	 * no phone.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Setting a sound requires mounted external storage.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the three RingtoneManager types to display strings, and any other value throws
	 * IllegalArgumentException. Callers here pass only those three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringId = com.mivorio.dev842139.app1023827.R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringId = com.mivorio.dev842139.app1023827.R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringId = com.mivorio.dev842139.app1023827.R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(stringId);
	}

	/**
	 * Checks in order: mounted storage, a playlist, a valid index, a non-stream item, and for
	 * ringtones a phone; the first failure shows its toast. Items that pass go to
	 * SetRingtoneService with the playlist's audio folder, and SetRingtoneReceiver listens for its
	 * RINGTONE_SET and ERROR broadcasts.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem item = null;
				if (currentPlaylist.isValidIndex(position)) {
					item = currentPlaylist.getItem(position);
				}
				if (item != null) {
					if (item.type.isStream()) {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(Audio584937.this,
								getString(com.mivorio.dev842139.app1023827.R.string.unable_to_set_live_stream,
										ringtoneTypeName),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio584937.this,
									getString(com.mivorio.dev842139.app1023827.R.string.unable_to_set_ringtone_on_wifi),
									Toast.LENGTH_LONG).show();
						}
						else {
							final Intent intent = new Intent(Audio584937.this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev842139.app1023827.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev842139.app1023827.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
							intent.putExtra("com.mivorio.dev842139.app1023827.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(Audio584937.this,
							getString(com.mivorio.dev842139.app1023827.R.string.error_could_not_get_selected_item),
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio584937.this,
						getString(com.mivorio.dev842139.app1023827.R.string.error_no_playlist),
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(Audio584937.this,
					getString(com.mivorio.dev842139.app1023827.R.string.unable_to_set_no_external_storage,
							ringtoneTypeName),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reuses one Toast, so a new message replaces the shown text instead of queueing another
	 * toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, so playback started from
	 * another screen leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String state;
			if (!isPlayingThisPlaylist()) {
				return;
			}
			// STATE_CHANGED carries a PlaybackState name. Preparing shows the pause button and
			// zeroes the time, Playing does a full refresh, Stopped zeroes the bar and blanks any
			// title other than no_track, and Paused shows play and starts the blink. The list is
			// redrawn after each state so rows can reflect it.
			if ("com.mivorio.dev842139.app1023827.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app1023827.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						resetBlinking();
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(com.mivorio.dev842139.app1023827.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlinking();
						if (statusText != null &&
								!statusText.equals(getString(com.mivorio.dev842139.app1023827.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev842139.app1023827.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app1023827.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev842139.app1023827.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped, new text is blanked
				// if the title shows anything but no_track, so a stopped service announcing a
				// title leaves the title empty.
				state = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.NOW_PLAYING_TEXT");
				if (state == null || state.length() == 0) {
					state = getString(com.mivorio.dev842139.app1023827.R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(com.mivorio.dev842139.app1023827.R.string.no_track))) {
							state = "";
						}
					}
				}
				setTrackTitle(state);
			}
			else if ("com.mivorio.dev842139.app1023827.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev842139.app1023827.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line; a missing message leaves it unchanged.
				state = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.ERROR_MESSAGE");
				if (state != null) {
					setTrackTitle(state);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app1023827.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev842139.app1023827.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager's results. On load and expand, autoPlay is decided before
	 * currentPlaylist changes: it is true when the service has no playlist or holds the one being
	 * replaced. The stored modes then override those in the new playlist, the service is synced,
	 * and the list and icons are refreshed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean autoPlay = false;
			if ("com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					autoPlay = audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(currentPlaylist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio584937_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateModeIcons();
					// A loaded playlist is saved straight back, carrying the modes just applied.
					savePlaylistToManager();
					// autoPlay can be true only if audioService was non-null above, so the
					// reference is present here.
					if (autoPlay) {
						audioService.setPlaylist(currentPlaylist);
						audioService.errorCount = 0;
					}
					updateNowPlayingUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is built again by expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					autoPlay = audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(currentPlaylist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio584937_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateModeIcons();
					if (autoPlay) {
						audioService.setPlaylist(currentPlaylist);
						audioService.errorCount = 0;
					}
				}
				// The spinner stops even when the manager delivered no playlist.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev842139.app1023827.Audio584937.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on, by stopping the spinner; other statuses are
				// ignored.
				String statusAsString = intent.getStringExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.STATUS");
				if (statusAsString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Brings the cache entries of the playlist's tracks in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; the task reads the activity's playlist and
		 * services from its background thread.
		 */
		Audio584937 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean online = NetworkState.isOnline();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When this playlist is not in the player, items are compared with
					// AudioItem.empty() instead of the player's item.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					changed = false;
					// The loop checks isCancelled on each step, so onStop's cancel ends it between
					// tracks.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem entry = activity.cacheService.getCacheItem(uri);
								if (entry.pinned) {
									if (!(storageAvailable && activity.isCachedFileAvailable(entry.path))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (entry.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(entry.path)) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = entry.status;
								// A requeued download does not count as a change.
								if (online && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the player: STREAMING or PLAYING
							// while it plays, PAUSED when paused, and in any other state the entry
							// is left as is. For example, a paused player marks its track PAUSED.
							if (playingThisPlaylist && isCurrent) {
								CacheItem.Status newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.Status.STREAMING;
									}
									else {
										newStatus = CacheItem.Status.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the player only the file checks run; entries whose state already
					// matches the disk are skipped without marking a change.
					int count = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem entry = activity.cacheService.getCacheItem(uri);
								if (entry.pinned) {
									if (storageAvailable && activity.isCachedFileAvailable(entry.path)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								}
								else {
									if (entry.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(entry.path)) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed to Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
