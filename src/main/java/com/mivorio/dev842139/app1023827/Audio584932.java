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
import java.lang.ref.WeakReference;

/**
 * Serves as the click listener for the transport buttons and the shuffle and repeat indicators,
 * and as the adapter's listener for track taps and for building a track's context menu;
 * refreshList passes this activity to the adapter for these roles.
 */
public class Audio584932 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Lower-cases the fixed prefix, giving "audio_event". It is called right after plays,
     * refreshes and cache requests, together with getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean initialized = true;
    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentNavigation parentReachability = new MivorioActivity.ParentNavigation();
    /**
     * Holds the last real swatch colour from onToolbarSwatchReady, which is also painted as the
     * background of the music controls; a swatch value of -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate reads AppInfo.getAppNameResId.
     */
    int appNameResId = -1;
    /**
     * Mirrors whatever setTrackTitle last showed, including error text. It is saved with the
     * instance state, and several handlers compare it with the no_track string to decide whether a
     * title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Request codes passed to requestPermissions and kept in pendingPermissionRequest.
     * ensureStoragePermission and onRequestPermissionsResult map them to the RingtoneManager type
     * that is finally applied.
     */
    private static final int REQUEST_RINGTONE     = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM        = 3;

    /**
     * Ids for the managed dialogs. GETTING_TRACK_INFO_DIALOG is the progress dialog whose
     * onPrepareDialog starts the metadata fetch; TRACK_INFO_DIALOG shows the result and is rebuilt
     * for each new result.
     */
    static final int TRACK_INFO_DIALOG      = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Context menu groups.
    private static final int CTXMENU_RINGTONE        = 1;
    private static final int CTXMENU_NOTIFICATION    = 2;
    private static final int CTXMENU_ALARM           = 3;
    private static final int CTXMENU_SHARE           = 4;
    private static final int CTXMENU_TRACK_INFO      = 6;
    /**
     * onCreateTrackContextMenu adds entries only for the track info, ringtone, notification, alarm
     * and share groups; onContextItemSelected still dispatches every group listed here by the menu
     * item's group id.
     */
    private static final int CTXMENU_CACHE           = 11;
    private static final int CTXMENU_QUEUE           = 12;
    private static final int CTXMENU_CANCEL_DOWNLOAD = 13;
    private static final int CTXMENU_PLAY_NOW        = 14;
    private static final int CTXMENU_PLAY_SINGLE     = 15;
    private static final int CTXMENU_PAUSE           = 16;
    private static final int CTXMENU_STOP            = 17;
    private static final int CTXMENU_PRIORITIZE      = 18;
    private static final int CTXMENU_DELETE          = 19;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open or loading
     * track info dialog, the status line and the refresh spinner survive recreation.
     */
    private static final String LAST_BAD7_HTML            = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO          = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO          = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE            = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM            = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST           = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR             = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST        = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION      = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y         = "TrackInfoScrollY";
    /**
     * Stores refreshPending, so a spinner requested before the menu existed is still shown once
     * onCreateOptionsMenu runs after recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION             = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE          = "PlaylistIsExpandable";
    private static final String STATUS_TEXT                     = "StatusText";

    /**
     * Intent extra carrying a track index to start once both the player and the playlist are
     * ready; onCreate reads it with a default of -1, meaning no request.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Remember which action and which track are waiting for a permission answer, across the write
     * settings screen, the rationale dialog and the system permission dialog. -1 means nothing is
     * pending, and every answer path resets both fields to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quick taps on the shuffle or repeat indicator replace
     * the text on screen instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting values kept until applyColorTheme finds a theme icon colour or receives a swatch
     * colour; primaryColor tints active controls and secondaryColor the inactive indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBinding is set when
     * bindService is called and reset only in onStop, so onStart does not bind again while a
     * connection is already pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate both the context menu entries and their handlers, so an action is run only if its entry
     * could be offered.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    private boolean showShareMenu = true;

    /**
     * The playlist shown in the list. Load and expand broadcasts replace it, and
     * onServiceConnected may swap in the player's own instance so that both sides share one
     * object.
     */
    private Playlist playlist;

    private AudioCache cacheSession;

    /**
     * Visibility that the blink runnable applies to the current time on its next tick; it flips
     * after each tick.
     */
    private boolean textVisible = false;

    /**
     * Views are looked up lazily and cached. onStop clears seekBar and trackTitleView so that they
     * are looked up again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created when the activity object is constructed, so it posts to the main thread; track info
     * results from background tasks are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * pendingAutoPlay asks for the first track and autoPlayTrackIndex for a given track once the
     * player and playlist are both ready. The index wins when both are set, and each is consumed
     * once.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrackIndex = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Registered in onStart and unregistered in onStop; a null reference means the receiver is not
     * currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is the menu's refresh entry and exists only when needRefreshAction kept it
     * in the menu. refreshPending records a spinner requested before the menu existed, so
     * onCreateOptionsMenu can show it later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefreshAction;

    /**
     * Inflated anew in onCreateDialog for TRACK_INFO_DIALOG and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info description, saved with the instance state and reapplied
     * after layout in onPrepareDialog; a new result resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Text for the track info dialog. A null or empty field hides that section, except the title,
     * which falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched; it is non-null from the context menu choice until a
     * result, a failure or a cancel. It is saved as a Parcelable, so a recreated activity reshows
     * the progress dialog and restarts the fetch.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * True while the track info dialog should be shown; its OK button and cancel listener set it
     * back to false.
     */
    boolean showingTrackInfo;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The fetch currently running; it is cancelled from the progress dialog's cancel listener and
     * in onDestroy, and cleared as soon as a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewUrl and saved with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track resources need expansion by the playlist manager; it decides in onStop
     * whether the playlist is saved and in onRestart whether it is reloaded.
     */
    private boolean playlistExpandable;

    private CacheSyncTask cacheSyncTask;

    /**
     * Obtained through the binder's weak reference and may be null before connection or when that
     * reference has gone, so every use is null-checked. onDestroy clears it.
     */
    private AudioService audioService;

    /**
     * Reconciles this screen's playlist with the player once the service connects, then runs any
     * pending auto-play request and refreshes the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder holds the service through a weak reference, so get() can return null;
            // that is why the steps below check audioService again.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so it reflects the player's playlist
            // as it was at connection.
            refreshPlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Blinks the current time while the player is paused on this playlist;
                // hideTrackTitleLoading stops it.
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A player with no playlist, or an empty one, takes this screen's playlist as is,
                // with its error count reset and auto-play turned off.
                if ((playerPlaylist == null) || (playerPlaylist.size() == 0)) {
                    // The player has no playlist yet, so give it the one shown here.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the player already runs this same playlist, the screen adopts the
                    // player's instance so that index and state changes made by the player show in
                    // the list. A player on a different playlist is left untouched.
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                // Example: launched with AutoPlayTrack 4, the player plays track 4, after which
                // the index returns to -1 and pendingAutoPlay is dropped, so a reconnect does not
                // restart playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // getShuffleMode and getRepeatMode prefer the stored preferences, so the indicators
            // show the saved choice, not necessarily the player's own mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Moves the playlist cursor to the track, hands the playlist to the player and sends the play
     * action with the TRACK_INDEX extra. Nothing is sent when the adapter has no item at that
     * index or when the player is not connected.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem ai = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            ai = adapter.getItem(trackIndex);
        }

        if (ai != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio584932.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app1023827.extra.TRACK_INDEX", trackIndex);

                // Starting the service, not only binding it, keeps playback alive after this
                // activity unbinds in onStop.
                startService(intent);

                // Clearing the cached view makes the next setTrackTitle look the title view up
                // again.
                trackTitleView = null;

                // When not yet bound, the connection callback refreshes the UI on arrival;
                // otherwise it is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Each tick toggles the current time between visible and invisible, which marks a paused
     * track; hideTrackTitleLoading stops it and leaves the time visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Polls the player's position once a second while it plays; refreshPlaybackUi starts the loop
     * and the loop stops itself once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // The player reports -1 when it has no position, in which case the label shows 0:00.
            int seekPos = audioService.getCurrentPosition();
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormat.format(seekPos));
            } else {
                seekBar.setProgress(seekPos);
                setCurrentTime("0:00");
            }

            // Reposting only while playing ends the loop on pause or stop; a later Playing
            // broadcast calls refreshPlaybackUi, which posts it again.
            if (audioService.isPlaying()) {
                // Only keep repeating if still playing
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Looks the view up once and caches it; it does nothing if the current layout has no such
     * view.
     */
    private void setCurrentTime(String t) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(t);
        }
    }

    private void setTotalTime(String t) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(t);
        }
    }

    /**
     * On connection it points the cache service at the shared audio_cache.dat file, calls
     * mergeAndDeleteCache with this activity's own cache file name, and then starts a
     * CacheSyncTask to reconcile the list's cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio584932_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The owner must be set before execute, because doInBackground reads the playlist and
            // both services through it.
            cacheSyncTask.owner = Audio584932.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * A missing TelephonyManager counts as telephony present; only a device reporting
     * PHONE_TYPE_NONE returns false, which hides the ringtone entry and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * newColor -1 means use the icon colour of the toolbar theme. secondaryColor is that colour
     * blended through getInactiveIconColor. Play, pause, previous, next, the title and both times
     * get the primary colour and the indicators the secondary one, until updateShuffleIndicator or
     * updateRepeatIndicator recolours them for the current mode.
     */
    private void applyColorTheme(int newColor) {

        // If no toolbar theme is set and newColor is -1, primaryColor keeps its previous value.
        if (newColor == -1) {
            int themeResourceId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                primaryColor = ThemeAttrs.getIconColor(ThemeAttrs.createThemedContext(this, themeResourceId));
            }
        } else {
            primaryColor = newColor;
        }

        // Initialize the secondary color.
        secondaryColor = primaryColor;

        // Theme the secondary color
        int themeResourceId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            // Blend the actual color with the color of the toolbar theme.
            secondaryColor = ThemeAttrs.getInactiveIconColor(ThemeAttrs.createThemedContext(this, themeResourceId), primaryColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        ImageView tb = (ImageView) findViewById(R.id.prev);
        if (tb != null) {
            tb.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        tb = (ImageView) findViewById(R.id.next);
        if (tb != null) {
            tb.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * From API 23 on, changing system sounds needs the WRITE_SETTINGS grant that the user gives in
     * system settings; earlier versions grant it with the app, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Ringtone files need mounted external storage; any other state such as shared or removed
     * returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Records the pending request, then either asks for the storage permission, with a rationale
     * dialog first when the system advises one, or, when already granted, applies the sound at
     * once. A granted request finishes in onRequestPermissionsResult, which receives requestId as
     * its request code.
     */
    private void ensureStoragePermission(int requestId, int trackIndex) {

        pendingPermissionRequest = requestId;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested once they confirm.

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, not the parameter, so the request code is
                                // whatever is pending when the user confirms.
                                ActivityCompat.requestPermissions(Audio584932.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = pendingPermissionTrack = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestId);
            }
        } else {
            // The RingtoneManager type constants are nonzero, so 0 marks a request id that matches
            // none of the three, and nothing is set for it.
            int ringtoneType = 0;
            switch (requestId) {
                case REQUEST_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case REQUEST_NOTIFICATION:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case REQUEST_ALARM:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    break;
            }
            if (ringtoneType != 0) {
                setAsRingtoneOrSound(trackIndex, ringtoneType);
            }
            // The immediate path finishes the request here, so the pending fields cannot trigger
            // it again later.
            pendingPermissionRequest = pendingPermissionTrack = -1;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int complementaryColor) {

        if (color != -1) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(complementaryColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = pendingPermissionTrack = -1;
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for the failure toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * trackIndex is a track index in playlist. The checks run in order: storage mounted, a
     * playlist, a valid index, not a live stream, and telephony for ringtones only. Each failure
     * ends in a toast. SetRingtoneService does the work and gets the item, the playlist folder and
     * the type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        // The storage check comes first, so without mounted storage even an invalid index gets the
        // storage message.
        if (isExternalStorageMounted()) {


            AudioItem ai = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    ai = playlist.getItem(trackIndex);
                }

                if (ai != null) {
                    if (ai.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist's audio folder and the type travel as extras,
                            // and the service does the file and settings work off this activity.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev842139.app1023827.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.mivorio.dev842139.app1023827.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev842139.app1023827.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a non-null URL other than lastBadHtml. Only one bad URL is remembered: after A and
     * then B fail, A counts as new again.
     */
    private boolean isNewUrl(String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev842139.app1023827.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app1023827.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, but returns at once unless the player is
     * connected and running this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app1023827.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1023827.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name, so the player must send one
                // of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button already, so a loading track can be paused,
                    // and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTrackTitleLoading();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up again because onStop may have cleared the cached
                    // one. A real title is cleared on stop, while the no-track text or an empty
                    // status stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideTrackTitleLoading();
                        if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi also restarts the once-a-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        hideTrackTitleLoading();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so that their play state marks
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1023827.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the extra, defaulting to 0, so the bar and time
                    // follow seeks made elsewhere without polling.
                    int seekPos = intent.getIntExtra("com.mivorio.dev842139.app1023827.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev842139.app1023827.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track text. Example: while stopped, with
                // statusText "Song A" and a new text "Song B", the title is cleared to an empty
                // string instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Once stopped, clear a title that is still showing.
                    if ((audioService != null) &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {

                        } else {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev842139.app1023827.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev842139.app1023827.broadcast.ERROR".equals(action)) {
                // A player error replaces the title line and is left there until another title
                // arrives.
                String error = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Compares with isSamePlaylist(), not identity, so a reloaded copy of the same playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {

        if (audioService == null) {
            return false;
        }

        return ((playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    // Hands the newly loaded playlist to the player, carrying over its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a connected player or a new playlist. A player with no playlist
        // just receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist to the new list before calling, so this compares the
                // player's list with the new one. A player on an unrelated playlist is left on it
                // and the method returns early.
                if (!playerPlaylist.sameAs(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = playerPlaylist.getCurrentIndex();
                    // The player's index is kept only if it still points at the item being played.
                    // Otherwise the item is searched for in the new list, first as an item and
                    // then by URI; example: the current track moved from 3 to 5 in the reloaded
                    // list, so index becomes 5.
                    if ((index == -1) || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied even when the list objects matched, so the rows
                // show the right playback marks.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Receives the playlist manager's answers: a loaded or expanded playlist replaces the shown
     * one, a failed load triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided against the old playlist before it is replaced: the player takes the new
                // list if it had none or was playing the earlier copy of this one.
                boolean handToPlayer = false;
                if (audioService != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    handToPlayer = ((playerPlaylist == null) || playerPlaylist.isSamePlaylist(playlist));
                }

                // Read before the swap, so the loaded list takes over the current shuffle and
                // repeat modes instead of whatever it was saved with.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loaded = Audio584932_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {

                    playlist = loaded;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager, with the modes and current
                    // index just applied.
                    savePlaylist();

                    // handToPlayer can only be true with a connected player, so audioService is set
                    // here.
                    if (handToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the track resources; the
                // manager answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean handToPlayer = false;
                if (audioService != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    handToPlayer = ((playerPlaylist == null) || playerPlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loaded = Audio584932_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {

                    playlist = loaded;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (handToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the spinner never outlives the
                // expansion.
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.STATUS");
                if (err != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING stops the
                    // spinner; other errors leave the screen unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(err);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to the player and to the playlist, updates the indicator, and stores the
     * mode name synchronously with commit. A null or empty caption shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String caption) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, repeatMode.name());
                ed.commit();

            }
        }
        if ((caption != null) && (caption.length() > 0)) {
            showToast(caption);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the primary colour, the latter with the repeat-one icon; OFF
     * and any other value use the plain repeat icon in the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text is ignored. The shared Toast is created on first use and reused after
     * that.
     */
    private void showToast(String s) {
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Sets and, for SHUFFLE, reshuffles the screen's playlist and the player's playlist. The
     * player's list is not reshuffled when hasSameTracks matches it with the screen's list, which
     * was already shuffled above. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String caption) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                playerPlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if ((playlist == null) || !playerPlaylist.hasSameTracks(playlist)) {
                        playerPlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }
        if ((caption != null) && (caption.length() > 0)) {
            showToast(caption);
        }
    }


    /**
     * SHUFFLE only recolours the current drawable in the primary colour; other modes reset the
     * plain shuffle icon and use the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The playlist is passed through a static setter, not the intent, so it must be set before
     * startService for the manager to save the right list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.action.SAVE", null,
                Audio584932.this, Audio584932_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILENAME", Audio584932_PLAYLIST_FNAME);
        Audio584932_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's name, id and modes, then
     * passes the ids of the resource arrays to expand and asks for a save afterwards. The spinner
     * shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {

        final Intent intent = new Intent("com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio584932_PlaylistManager.class);

        Playlist.Builder pb = new Playlist.Builder(this);
        pb.name = Audio584932_PLAYLIST_KEY;
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        // The id is the class name in both builders here, so expanded and resource-built playlists
        // carry the same name and id.
        pb.id = getClass().getName();
        Audio584932_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584932_track_files);
        intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584932_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584932_track_descriptions);

        intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584932_track_types);
        intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILENAME", Audio584932_PLAYLIST_FNAME);
        intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, then restores the
     * scroll position. Pending auto-play runs only when the player is active or paused on another
     * playlist; either way the request is used up. Example: player idle, AutoPlayTrack 2, so
     * nothing plays and the index returns to -1.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584932);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPlaybackActive() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (pendingAutoPlay) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isPlaybackActive() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The stored preference wins; getStoredRepeatMode gives null only when the preferences object
     * is null, and only then are the playlist, the player and finally OFF consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;
        result = getStoredRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getStoredShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored name is not a RepeatMode constant.
            String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        return result;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Uses the activity's own getPreferences file, which is separate from the file used by
     * getPrefs. With nothing stored, the list scrolls to 0.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemIndex;
            firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX, firstVisibleItemIndex);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Puts an indeterminate progress view on the refresh item; without the item it only sets
     * refreshPending.
     */
    private void showRefreshAction() {
        if ((refreshMenuItem != null)) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            // The menu hasn't been created yet; we will update this when we refresh the menu.
            refreshPending = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any spinner request that is still waiting.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_SET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) &&
                        (pendingPermissionTrack != -1)) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the request and asks the user to open the write settings screen; the flow resumes in
     * onActivityResult with REQUEST_SET_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestId, int trackIndex) {

        // We will come back in onActivityResult().
        pendingPermissionRequest = requestId;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app1023827"));
                        startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Records the text in statusText even when no title view exists, so later comparisons and the
     * saved state see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blink and makes the time visible; it does nothing before the time view has been
     * looked up.
     */
    private void hideTrackTitleLoading() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause shows only when playing and the player is on this playlist; example: the player plays
     * another list, so play stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean hiddenPlay = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(hiddenPlay ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(hiddenPlay ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584932_activity_title);
    }

    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio584932_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is reset here too, allowing onStart to bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onStart() {

        // Binds the player and cache services, registers the three receivers if they are not
        // registered already, and resets the controls until the player connects.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev842139.app1023827.audio.action.START", null,
                        Audio584932.this, AudioService.class);
                // PLAYER_TYPE is sent as 0 on binding; the playerType read above is not put in
                // this intent.
                intent.putExtra("com.mivorio.dev842139.app1023827.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound beside the player; its connection runs the cache sync.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev842139.app1023827.AudioCache.action.START", null,
                    Audio584932.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, so repeated onStart
        // calls without onStop do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1023827.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1023827.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1023827.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1023827.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1023827.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1023827.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app1023827.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService may still be null here, in which case the controls are reset to the
        // no-track state until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584932_activity_title);

        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip relayout of its parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean wasShowingTrackInfo = false;

        // Restores the dialog, status and spinner state. A saved fetch item counts as showing
        // track info, which later makes a saved playlist be read with a maximum age of 0.
        if (savedInstanceState != null) {

            wasShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Auto-play from the first track is not requested on creation; only an explicit index
        // starts playback.
        pendingAutoPlay = false;

        // When the manager is busy loading or expanding from an earlier instance, no new request
        // is made; its broadcast delivers the playlist.
        if (!Audio584932_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio584932_track_types,
                    R.array.Audio584932_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is reused unless track info is being shown.
                long maxAgeMillis = wasShowingTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that can't be expanded is built here from the resources.

                Playlist.Builder pb = new Playlist.Builder(this);
                pb.name = Audio584932_PLAYLIST_KEY;
                pb = pb.fromResources(this, R.array.Audio584932_track_files,
                        R.array.Audio584932_track_titles, R.array.Audio584932_track_descriptions, R.array.Audio584932_track_types);
                pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.id = getClass().getName();
                playlist = pb.build();

                // A playlist built here is shown at once, with no broadcast round trip.
                refreshList();
            }
        } else {

            // On recreation these flags came from the bundle and are left as they are.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio584932_track_types,
                        R.array.Audio584932_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown again if an expansion is still running.
            if (Audio584932_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.show(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display's rotation at creation is recorded here.
            displayRotation = display.getRotation();
        }

        // Runs after the controls were inflated so that the tinted views exist.
        applyColorTheme(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK live in the activity's getPreferences file;
     * PLAYLIST_MODE and REPEAT_MODE live in the file named by getPrefs.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request code for the write settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_SET_WRITE_SETTINGS = 50;

    /**
     * Name and id given to playlists built here, and the file the manager loads, saves and expands
     * into.
     */
    private static final String Audio584932_PLAYLIST_KEY = "Audio584932/playlist_0";
    private static final String Audio584932_PLAYLIST_FNAME = "Audio584932_playlist.json";

    /**
     * Reconciles the cache service's per-track states with the files on disk and with what the
     * player is doing, in the background, and redraws the list if anything changed. It reads the
     * activity only through owner.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio584932 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean)obj;
            // doInBackground returns a non-null Boolean on every path, so unboxing it is sound; a
            // cancelled task leaves the list alone.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            // No playlist or no cache service means nothing to reconcile.
            if ((owner.playlist == null) || (owner.audioCacheService == null)) {
                return false;
            }

            // Network state is read once per run, so every track is judged with the same values.
            boolean wifiConnected = NetworkState.isOnWifi();
            boolean networkConnected = NetworkState.isOnline();

            if (owner.audioService != null) {

                boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                // When another playlist is playing, an empty item stands in for the current item,
                // so no track here matches it.
                AudioItem currentItem = (playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());

                int playlistSize = owner.playlist.size();
                for (int i = 0; (i < playlistSize) && (!isCancelled()); ++i) {
                    AudioItem ai = owner.playlist.getItem(i);
                    if (ai != null) {
                        String uri = ai.uri;
                        boolean isCurrentItem = ai.isSameAs(currentItem);
                        // Only tracks the cache service reports as in progress are reconciled
                        // against files and queue state.
                        if (owner.audioCacheService.isInProgress(uri)) {

                            CacheItem item = owner.audioCacheService.getCacheItem(uri);
                            // A pinned item whose cached file cannot be confirmed has its flag
                            // cleared.
                            if (item.pinned) {
                                boolean cachedFileExists = ((wifiConnected && (owner.audioCacheService != null)) &&
                                        ((item.path != null) && (item.path.length() > 0)) &&
                                        new File(owner.audioCacheService.getCachePath(item.path)).exists());

                                if (!cachedFileExists) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                // A downloaded item gets its flag set when the file is found, and
                                // falls back to NONE when it is not.
                                if (item.status == CacheItem.Status.DOWNLOADED) {
                                    boolean cachedFileExists = ((wifiConnected && (owner.audioCacheService != null)) &&
                                            ((item.path != null) && (item.path.length() > 0)) &&
                                            new File(owner.audioCacheService.getCachePath(item.path)).exists());
                                    if (cachedFileExists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.Status curStatus = item.status;
                            // With a network, a queued cacheable track that is not a stream is
                            // handed to the download queue again.
                            if ((networkConnected) && (CacheItem.Status.QUEUED == curStatus)) {
                                if (ai.isCacheable() && !ai.type.isStream()) {
                                    owner.audioCacheService.queueDownload(ai.uri);
                                }
                            } else if (((CacheItem.Status.PLAYING == curStatus) || (CacheItem.Status.STREAMING == curStatus)) && (!playingThisPlaylist || !isCurrentItem)) {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // The track the player is on takes its state from the player: STREAMING or
                        // PLAYING while it plays, PAUSED while paused.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player only the file checks run; playback states are not touched.
                int playlistSize = owner.playlist.size();
                for (int i = 0; (i < playlistSize) && (!isCancelled()); ++i) {
                    AudioItem ai = owner.playlist.getItem(i);
                    if (ai != null) {
                        String uri = ai.uri;
                        if (owner.audioCacheService.isInProgress(uri)) {
                            CacheItem item = owner.audioCacheService.getCacheItem(uri);
                            boolean cachedFileExists = false;
                            if (item.pinned) {
                                cachedFileExists = ((wifiConnected && (owner.audioCacheService != null)) &&
                                        ((item.path != null) && (item.path.length() > 0)) &&
                                        new File(owner.audioCacheService.getCachePath(item.path)).exists());

                                if (!cachedFileExists) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (item.status == CacheItem.Status.DOWNLOADED) {
                                    cachedFileExists = ((wifiConnected && (owner.audioCacheService != null)) &&
                                            ((item.path != null) && (item.path.length() > 0)) &&
                                            new File(owner.audioCacheService.getCachePath(item.path)).exists());
                                    if (cachedFileExists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }

                        }
                    }
                }
            }

            return changed;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio584932_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {

        // Saves the list position and player state on each pause, so the list reopens where it was
        // left.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        // Saves the track info text, fetch item, known bad URL, spinner and expansion flags and
        // the status line, which onCreate reads back.
        super.onSaveInstanceState(state);

        if (gettingTrackInfoItem != null) {
            state.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        state.putString(LAST_BAD7_HTML, lastBadHtml);

        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the field keeps its last value.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);

        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String s;
                        if ((trackInfoTitle != null) && ((trackInfoTitle.length() > 0))) {
                            s = trackInfoTitle;
                        } else {
                            s = getString(R.string.track_has_no_title);
                        }
                        tv.setText(s);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown or hidden together,
                    // depending only on whether its text is non-empty.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    } else {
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
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    } else {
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

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    } else {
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
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    } else {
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

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits for layout, since scrolling before the text is
                                // measured has no effect; the saved offset is reapplied only when
                                // a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
            }
            break;
            case GETTING_TRACK_INFO_DIALOG: {
                AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // A stream whose URL has not failed before gets a ShoutcastInfoTask; a known
                    // bad URL goes straight to handleComplete with the empty item, which shows the
                    // dialog without listener details.
                    if (item.type.isStream()) {
                        if (isNewUrl(item.uri)) {
                            gettingTrackInfoItem = item;
                            ShoutcastCallback callback = new ShoutcastCallback(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            handleComplete(item, PlaylistItem.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        FileCallback callback = new FileCallback(this, item);
                        // The asset descriptor is opened on the calling thread before the task
                        // starts. If opening fails, the fetch state is cleared and an error toast
                        // is posted.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                AssetFileDescriptor afd;
                                String path = item.uri;
                                String folder;
                                // Asset paths are relative to the playlist folder when one is set,
                                // e.g. folder "tracks" and uri "a.mp3" open "tracks/a.mp3". A
                                // restored dialog may come before the playlist.
                                folder = playlist != null ? playlist.audioFolder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, item));
                                }
                            }
                        } else {
                            // Other files are read by a FileInfoTask given the item's URI.
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item the progress dialog is removed and a no_item toast shown,
                    // posted so this runs after the dialog has been prepared.
                    if (handler != null) {
                        handler.post(new NoItemRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Holds the activity weakly, so a fetch that ends after the activity is gone just drops its
     * result.
     */
    static class ShoutcastCallback implements ShoutcastInfoTask.LoadListener {
        private AudioItem item;
        WeakReference<Audio584932> activityRef;

        public ShoutcastCallback(Audio584932 activity, AudioItem item) {
            this.item = item;
            activityRef = new WeakReference<Audio584932>(activity);
        }

        @Override
        public void onLoaded(final PlaylistItem result) {
            Audio584932 activity = activityRef.get();
            if (activity != null) {
                activity.handleComplete(item, result);
            }
        }

        /**
         * Codes -1 and -3 mean the uri can never give stream info, so isNewUrl skips it from
         * then on.
         */
        @Override
        public void onError(String uri, int code) {
            Audio584932 activity = activityRef.get();
            if ((activity != null) && ((code == -3) || (code == -1))) {
                activity.lastBadHtml = uri;
            }
        }
    }

    /**
     * Holds the activity weakly, like ShoutcastCallback, and forwards a file's album, artist and
     * year to handleComplete.
     */
    static class FileCallback implements FileInfoTask.Callback {
        private AudioItem item;
        WeakReference<Audio584932> activityRef;

        public FileCallback(Audio584932 activity, AudioItem item) {
            this.item = item;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void complete(AudioItemInfo result) {
            Audio584932 activity = activityRef.get();
            if (activity != null) {
                activity.handleComplete(item, result);
            }
        }
    }

    /**
     * Clears the fetch state at once and then, on the main thread, removes the progress dialog and
     * fills the dialog text. Example: item "Radio X" with song title "Tune" gives the title "Radio
     * X", two line separators, then "Tune".
     */
    void handleComplete(final AudioItem item, final PlaylistItem result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    final String sep = System.getProperty("line.separator");
                    // Identity comparison with the PlaylistItem.empty() instance, which is what
                    // the known bad URL path passes.
                    if ((result == null) || result == PlaylistItem.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + sep + sep + result.getSongTitle() : item.title);
                        // Any non-zero streamStatus reads as online.
                        String shoutcast = (getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                + sep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + sep + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + sep + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + sep + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The old track info dialog is dropped first, so showDialog creates and
                    // prepares it anew.
                    prepareTrackInfoView();
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * File results fill the album, artist and year; the listener section is set to null and so
     * stays hidden.
     */
    void handleComplete(final AudioItem item, final AudioItemInfo result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    trackInfoTitle = item.title;
                    trackInfoAlbum = result.album;
                    trackInfoArtist = result.artist;
                    trackInfoYear = result.year;
                    trackInfoShoutcast = null;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    prepareTrackInfoView();
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the fetch, as handleComplete does first.
     */
    void dismissLoadingState() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Called once the track info fields are set; the dialog opens scrolled to the top.
     */
    void fillTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops a track info dialog made earlier, so the next showDialog lays its view out afresh.
     */
    void prepareTrackInfoView() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Posted when the track info request has no item; it removes the progress dialog and shows a
     * no_item toast if the activity still exists.
     */
    static class NoItemRunnable implements Runnable {
        WeakReference<Audio584932> activityRef;

        public NoItemRunnable(Audio584932 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Audio584932 activity = activityRef.get();
            if (activity != null) {
                activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
                Toast.makeText(activity, R.string.no_item,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posted when an asset cannot be opened; it removes the progress dialog and names the item's
     * URI in the error toast.
     */
    static class AssetErrorRunnable implements Runnable {
        WeakReference<Audio584932> activityRef;
        AudioItem item;
        public AssetErrorRunnable(Audio584932 activity, AudioItem item) {
            activityRef = new WeakReference<>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            Audio584932 activity = activityRef.get();
            if (activity != null) {
                activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
                Toast.makeText(activity, activity.getString(R.string.track_info_error, item.uri),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio584932.this)

                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case GETTING_TRACK_INFO_DIALOG:

                ProgressDialog progressDialog = new ProgressDialog(Audio584932.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Allow the user to cancel the task by pressing the back key.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back cancels only a running fetch; cancelling also clears the fetch item
                        // so a recreated activity does not restart it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    private void loadPlaylist(long maxAgeMillis) {

        final Intent intent = new Intent("com.mivorio.dev842139.app1023827.Audio584932.PlaylistManager.action.LOAD", null,
                Audio584932.this, Audio584932_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.FILENAME", Audio584932_PLAYLIST_FNAME);
        intent.putExtra("com.mivorio.dev842139.app1023827.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if ((playlist != null) && (playlist.getCurrentIndex() >= 0)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio584932.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String message = "";
                // The share text is the player's title (unless it is the no-track text) plus its
                // URL; failing that, the playlist's current item; failing that, a line naming the
                // app.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    // Only a remote item's URI is appended to the share text.
                    if ((ai != null) && ai.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += ai.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.refresh:
                // The scroll position is saved first, so restoreListPosition can return to it once
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem smi = menu.findItem(R.id.shuffle_mode);
        if (smi != null) {
            SubMenu sm = smi.getSubMenu();
            if (sm != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                smi = sm.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }

        smi = menu.findItem(R.id.repeat_mode);
        if (smi != null) {
            SubMenu sm = smi.getSubMenu();
            if (sm != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                smi = sm.findItem(id);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // onCreateTrackContextMenu uses the group id for the action and the item id for the track
        // index.
        int index = item.getItemId();
        // Items whose id is -1 belong to another menu and go to the superclass.
        if (index == -1) {
            // This is not our menu item.
            return super.onContextItemSelected(item);
        }

        Intent intent;

        boolean result = true;
        switch (item.getGroupId()) {
            // A ringtone request first needs the write settings grant, then the storage
            // permission, then setAsRingtoneOrSound; the notification and alarm cases below follow
            // the same chain.
            case CTXMENU_RINGTONE:
                if (showRingtoneOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    } else {
                        ensureStoragePermission(REQUEST_RINGTONE, index);
                    }
                }
                break;
            case CTXMENU_NOTIFICATION:
                if (showNotificationOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                    } else {
                        ensureStoragePermission(REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case CTXMENU_ALARM:
                if (showAlarmOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                    } else {
                        ensureStoragePermission(REQUEST_ALARM, index);
                    }
                }
                break;
            case CTXMENU_SHARE:
                if (showShareOption) {

                    String message = "";

                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            message = describeItem(ai);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CTXMENU_TRACK_INFO:
                // Setting the item before showDialog matters: onPrepareDialog reads it to start
                // the fetch.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        gettingTrackInfoItem = ai;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case CTXMENU_CACHE:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    // Builds a PendingIntent that plays the track once its download finishes,
                    // carrying the index, playlist id, manager prefix, title and a second
                    // PendingIntent that reloads the playlist file. The download goes through the
                    // bound cache service, or through a DOWNLOAD intent when the service is not
                    // bound.
                    if ((ai != null) && ai.isCacheable() && !(ai.type.isStream())) {

                        int requestId = RequestCodes.next();
                        PendingIntent completedIntent = null;

                        String title = ai.title;

                        Intent startIntent = new Intent("com.mivorio.dev842139.app1023827.audio.action.PLAY", null,
                                this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev842139.app1023827.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.mivorio.dev842139.app1023827.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            startIntent.putExtra("com.mivorio.dev842139.app1023827.extra.PLAYLIST_ID", playlist.id);
                        }
                        startIntent.putExtra("com.mivorio.dev842139.app1023827.extra.PLAYLIST_MANAGER_PREFIX", Audio584932_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev842139.app1023827.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent =
                                Audio584932_PlaylistManager.createLoadIntent(this, Audio584932_PLAYLIST_FNAME);
                        // RequestCodes.next gives each PendingIntent its own request code, so the
                        // two are not matched as the same PendingIntent.
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                        startIntent.putExtra("com.mivorio.dev842139.app1023827.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        completedIntent = PendingIntent.getService(this, requestId, startIntent, 0);

                        if (completedIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(ai.uri, false, true, completedIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev842139.app1023827.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.mivorio.dev842139.app1023827.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev842139.app1023827.extra.AUTOPLAY_INTENT", completedIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CTXMENU_QUEUE: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if ((ai != null) && ai.isCacheable() && !(ai.type.isStream())) {
                        // Queues a download with no auto-play, directly or through a DOWNLOAD
                        // intent carrying AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(ai.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev842139.app1023827.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.mivorio.dev842139.app1023827.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            case CTXMENU_CANCEL_DOWNLOAD:
                // Needs a bound cache service; without one the choice does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            case CTXMENU_PRIORITIZE: {

                boolean changed = false;
                // Gives the track priority 0 in the cache, and the list is redrawn only if
                // something changed.
                if ((audioService != null) && (playlist != null)) {
                    // For the current track of the playlist being played, the player also seeks to
                    // the start.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case CTXMENU_DELETE: {
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev842139.app1023827.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", ai.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(ai.uri);
                        }
                    }
                }
            }
            break;
            case CTXMENU_PLAY_NOW:
            case CTXMENU_PLAY_SINGLE:
                // Both play choices start the chosen track through playTrack.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CTXMENU_PAUSE:
                // Pause and stop apply only to the current track of the playlist the player is on.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Audio584932.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CTXMENU_STOP:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, Audio584932.this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {

        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem ai = playlist.getItem(index);
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            menu.add(CTXMENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && hasTelephony()) {
            menu.add(CTXMENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(CTXMENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(CTXMENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(CTXMENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();
        Intent intent = null;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                intent = new Intent(audioService.getPlayAction(), null,
                        Audio584932.this, audioService.getClass());
                // Play restarts from the playlist's current index, or 0 when there is no playlist.
                int i = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev842139.app1023827.extra.TRACK_INDEX", i);
                intent.putExtra("com.mivorio.dev842139.app1023827.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        Audio584932.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        Audio584932.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the player runs this playlist, previous and next go to the service; otherwise
            // only the screen's cursor moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        Audio584932.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                        Audio584932.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between SEQUENTIAL and SHUFFLE and names the new mode in a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode rm = getRepeatMode();
            // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
            // new mode.
            switch (rm) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the listening_to text for one item. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)", followed by a space and the URI when the item is remote. An
     * untitled item uses its URI, and a null item an empty string.
     */
    private String describeItem(AudioItem ai) {
        String result = "";
        if (ai != null) {
            String text = ai.title;
            if ((text != null) && (text.length() > 0)) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (ai.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += ai.uri;
                }
                result = text;
            } else {
                String uri = ai.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    result = ai.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    // Shows the seek bar, times and title of the current track when this playlist is playing,
    // and resets them otherwise.
    private void refreshPlaybackUi() {

        // The seek bar is looked up anew on each call, replacing any cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The duration becomes the bar's maximum, so progress values are in the same
                    // units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The player's title is shown only when no title view is cached, no status is
                    // set or the status is the no-track text, so an error message or cleared title
                    // is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    seekPos = audioService.getDuration();
                    setTotalTime(seekPos != -1 ? TimeFormat.format(seekPos) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh; only the user's own moves seek, and
                // only while the player runs this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                // Not this playlist, or no player: the controls are reset, the title shows
                // no_track and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");

                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                hideTrackTitleLoading();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One named preferences file holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app1023827.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.show(this, adLayout);
    }
}
