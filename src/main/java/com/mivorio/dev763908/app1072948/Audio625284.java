/*
 * An Android screen that lists one playlist's tracks above a bar of playback controls, and drives
 * playback through a bound AudioService. The playlist is either built directly from resource
 * arrays or loaded, saved and expanded by the Audio625284_PlaylistManager service, which answers
 * with local broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver keeps the seek
 * bar, title, time text and play/pause buttons in step with player broadcasts, and progressUpdater
 * polls the position while playback runs. Shuffle and repeat modes are kept in a private
 * SharedPreferences file, and the list scroll position in the activity's own preferences.
 * Context-menu actions open a track info dialog or run a settings-then-storage permission chain
 * before asking SetRingtoneService to install a track as ringtone, notification or alarm sound.
 */
package com.mivorio.dev763908.app1072948;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio625284 extends
        MivorioActivity implements
            View.OnClickListener,
            TrackListAdapter.ContextMenuListener,
            TrackListAdapter.ItemClickListener

{

    /**
     * Starts at -1 as an unset marker; onCreate replaces it with AppNameHelper.getLabelResId, and
     * the share code later passes it to AppNameHelper.getLabel to build the fallback text.
     */
    int themeColor = -1;
    /**
     * Written only by onToolbarSwatchReady, and only when the swatch is not -1; it becomes the
     * background colour of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause, previous and next buttons and the time and title text.
     * applyThemeColors overwrites this starting value unless it is called with -1 and the toolbar
     * theme attribute does not resolve.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive look; applyThemeColors derives
     * it from the toolbar theme's accent, falling back to accentColor.
     */
    private int activeColor = -536870913;

    /**
     * onStart binds only while both flags are false, so a bind that is still in flight is not
     * repeated; onServiceConnected sets serviceBound, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Mirrors the connection state of cacheConnection: set in its onServiceConnected and cleared
     * in its onServiceDisconnected.
     */
    private boolean cacheBound;

    /**
     * Each of these flags decides whether one context menu entry is added and whether its
     * selection is acted on; shareMenuEnabled instead keeps or removes the share item in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Pending permission request and the track index it applies to
    private int permissionRequestCode = -1;
    /**
     * Both fields stay -1 while nothing is pending. They must outlive the system permission and
     * settings screens, because onRequestPermissionsResult and onActivityResult read them back to
     * finish the request, and every path that completes or abandons the request resets both to -1.
     */
    private int permissionRequestArg = -1;

    /**
     * The list shown in the RecyclerView. It is swapped for the manager's list on PLAYLIST_LOADED
     * and PLAYLIST_EXPANDED, and for the service's own instance on connect when the two match, so
     * the screen and the player then share one object.
     */
    private Playlist playlist;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 meaning none.
     * Whichever of refreshPlaylistView or onServiceConnected first sees both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 once the list and service are ready; onCreate resets it to
     * false, and both consumers clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resource arrays need expansion by the playlist manager service rather
     * than a direct build; it decides whether onStop saves the list and onRestart reloads it, and
     * it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; refreshMenuItem holds that item
     * only while it is kept.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the item once it is created; it is also carried through the saved state.
     */
    private boolean startProgressPending;

    private int rotation = -1;
    /**
     * A single reused Toast, so quick shuffle or repeat toggles replace the visible message
     * instead of queuing one toast after another.
     */
    private Toast toast = null;
    /**
     * The last text given to setTrackTitleText, kept even when no title view exists. It is saved
     * across recreation and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity.
     */
    private static MivorioActivity.ParentChecker toolbarHelper = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated afresh each time dialog 2 is created; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Cached view references, cleared in onStop()
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set from the binder in playerConnection and cleared only in onDestroy; most callers
     * null-check it because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Every receiver here is registered on this local manager rather than the system, so only
     * broadcasts sent inside the app through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * If a cache service sync task is running this value should be set.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private Playlist.PlaylistLoader pendingLoadTask;

    /**
     * How many milliseconds, in real time, between updates to the seek bar position indicator.
     */
    private final int PROGRESS_UPDATE_SPEED = 1000;

    // Variables to retain state when dialogs are shown
    //
    // trackInfoView contents
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. They are filled before showDialog(2), read by
     * onPrepareDialog, and saved and restored so a recreated activity can rebuild the dialog with
     * the same text and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Whether dialog is showing in onSaveInstanceState()
    boolean showingTrackInfo;
    // The item that a track info dialog was being created for
    AudioItem pendingItem;
    // A track info task
    TaskCallback pendingInfoTask;
    /**
     * hasChangedHtml compares a live stream URL against this value, and a live item whose URL
     * equals it gets empty info instead of an HtmlInfoTask fetch. It is volatile because it can be
     * read from outside the main thread, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time text between visible and invisible, which gives the blinking
     * time shown while paused; resetBlink stops the controller and leaves the text visible.
     * Nothing happens while currentTimeView is still null.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for its position and mirrors it on the seek bar and time text. A position
     * of -1 means none is known, which writes -1 to the bar and shows "0:00". The task reschedules
     * itself only while the service reports playing, so it stops after a pause or stop, and it
     * also stops once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int currpos = audioService.getCurrentPosition();
            if (currpos != -1) {
                seekBar.setProgress(currpos);
                setCurrentTimeText(TimeFormat.format(currpos));
            } else {
                seekBar.setProgress(currpos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, because onStart registers all three receivers on it and onStop
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio625284_activity_title);

        // The stub is found only on the first inflation; afterwards it is replaced by the inflated
        // layout. An inflated id of -1 (View.NO_ID) leaves the inflated layout with its own root
        // id, which onToolbarSwatchReady later looks up as R.id.music_controls.
        ViewStub s = (ViewStub) findViewById(R.id.music_controls);
        if (s != null) {
            s.setLayoutResource(R.layout.music_controls);
            s.setInflatedId(-1);
            View v = s.inflate();
            if (v == null) {
                s.setVisibility(View.GONE);
            }
        }
        // Play and pause share one slot: updatePlayPauseButtons shows exactly one of them, so both
        // get this activity as click listener here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row heights do not change the RecyclerView's own size, so layout passes can skip
        // re-measuring it when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppNameHelper.getLabelResId(this);
        }

        // haveTrackInfo records that a track info fetch was in progress when the activity was
        // destroyed; it later forces a fresh playlist load below.
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(("TrackInfoAlbum"));
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title bar text straight away, so it does not flash the default before
            // the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, the activity decides how to get its list. Expandable lists are
        // loaded from the saved file through the manager, with a maximum age of 24 * 60 * 60 *
        // 1000 = 86,400,000 ms, or 0 when a track info dialog was showing or being prepared. Other
        // lists are built synchronously from the resource arrays.
        if (!Audio625284_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio625284_track_types, R.array.Audio625284_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (showingTrackInfo || haveTrackInfo) ? 0L : 24 * 60 * 60 * 1000L;
                requestPlaylistLoad(maxAge);
            } else {
                // Built with the same key and playlist id as addPlaylistFromResources, so both
                // paths produce lists that the service can recognise as the same one.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio625284/playlist_1072948_763908_625284";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
                        R.array.Audio625284_track_files,
                        R.array.Audio625284_track_titles,
                        R.array.Audio625284_track_descriptions,
                        R.array.Audio625284_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }

        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio625284_track_types, R.array.Audio625284_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio625284_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdSupport.refresh();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady
        // later calls it again with a real text colour.
        applyThemeColors(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track info dialog and id 3 the indeterminate "getting track info" dialog;
        // onPrepareDialog starts the info fetch for id 3 and fills the view for id 2.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on dismissal stops onSaveInstanceState from
                                // recording an open dialog, so the dialog is not rebuilt after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling drops the task and the pending item, and removeDialog(3)
                        // discards the cached dialog so the next showDialog(3) builds it again and
                        // runs onPrepareDialog with a new item.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its own icon; when sharing is disabled
        // it is removed instead.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item only exists for expandable playlists. If showRefreshAction was called
        // before the menu existed, startProgressPending is still set and the expansion state is
        // replayed on the new item here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdSupport.refresh();
    }
    @Override
    public void onDestroy() {
        // Cancels an unfinished metadata or HTML task with interruption and drops the pending
        // item, so neither is held past the activity's destruction.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = false;
        switch (id) {
            // Saves the list scroll position first, then asks the manager to expand the playlist
            // again from the resource arrays.
            case R.id.refresh:
                saveListPosition();
                addPlaylistFromResources();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String shareText = "";
                // When the service has a prepared track, its now-playing text becomes "listening
                // to <title>", and the current item's URL follows after a space when that item
                // allows it. The placeholder no_track title is not shared. Without a prepared
                // track, the text is built from the playlist's current item, and if everything
                // stays empty the app label is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(current);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getLabel(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            // The shuffle cases leave result false, so the item is also passed on to the
            // superclass handler.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes are taken only when a playlist exists; otherwise the superclass gets
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through a service start command with the service's own stop
                    // action, not a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so it is already stored when the process is
        // later stopped.
        saveListPosition();
        retainingConfig = false;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entry that matches the current mode each time the menu opens. Every
        // shuffle mode other than SEQUENTIAL checks the "on" entry, and every repeat mode other
        // than ONE_TRACK and ALL_TRACKS checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int checkItem = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        checkItem = R.id.shuffle_mode_off;
                        break;
                    default:
                        checkItem = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem item = subMenu.findItem(checkItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(checkItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the same numbers as the context menu groups for ringtone,
        // notification and alarm sound, and each maps to its RingtoneManager type. The track index
        // comes from permissionRequestArg, and the pending request is cleared afterwards whether
        // or not the permission was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react on restart. A saved EXPANDED status re-runs the expansion; a
        // SAVED status reloads the file if it is at most 24 hours old.
        if (playlistExpandable) {
            AdSupport.onActivityRestart();
            PlaylistStatus status = Audio625284_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                addPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate. The dialog scroll offset is read from
        // the live view only while the dialog shows; otherwise onCreate falls back to 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Player type is refreshed on every start, because preferences may have changed while the
        // screen was hidden.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent also serves as a start command whose PLAYER_TYPE extra is 0;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev763908.app1072948.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when absent, and onStop unregisters and nulls
        // them, so each start/stop cycle registers exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763908.app1072948.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service connects, so the controls first show the "no track" state;
        // onServiceConnected calls it again with real data.
        updatePlayerUi();
    }
    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable list on stop, unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio625284_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are cleared together, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling seekBar stops progressUpdater on its next run, and nulling titleView makes the
        // next title update look the view up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

// region Getters, setters
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return toolbarHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestSettingsPermission uses for the write-settings
        // screen. If the user granted it and a ringtone request is still pending, the chain
        // continues with the storage permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                    requestWritePermission(permissionRequestCode, permissionRequestArg);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.play:
                // Before playing, the service receives this list, so the play intent's TRACK_INDEX
                // refers to it; the index is the playlist's current track, or 0 with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.prev:
                // When the service is playing this list, previous and next are sent to it.
                // Otherwise only the list's own cursor moves and the rows are redrawn, so a later
                // play starts from the new track.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // The indicator toggles between the two shuffle modes and shows a toast naming the
                // new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat = getRepeatMode();
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for
                // example, a tap while on ONE_TRACK selects ALL_TRACKS and toasts "repeating all
                // songs".
                switch (repeat) {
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
                break;
        }
    }
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        // Every entry uses the track index as its item id and the action as its group id (1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info), which is how
        // onContextItemSelected gets both back. The ringtone entry also needs a telephony-capable
        // device.
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625284_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index; -1 marks items that do not come from this list, and
        // those go to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the system write-settings permission; once it is held,
            // requestWritePermission goes on to storage permission and then sets the sound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Share text for a single track comes from buildNowPlayingText, with the app label
                // as fallback; missing item or playlist produce an error toast instead of a share.
                Intent shareIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String messageText = buildNowPlayingText(audioItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppNameHelper.getLabel(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Only records the item and opens the progress dialog; onPrepareDialog for id 3
                // then starts the fetch for pendingItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download the item and play it once the download is done
                if (playlist != null) {
                    // Only playable, non-live items qualify. The play intent, carrying track
                    // index, playlist id, manager prefix, title and a nested PendingIntent that
                    // reloads the saved playlist, is wrapped as a PendingIntent and handed to the
                    // cache service to fire once the download ends. Two separate request codes
                    // keep the two PendingIntents from being merged by the system.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isPlayable() && !audioItem.streamType.isLive()) {
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev763908.app1072948.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            intent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_ID", currentList.id);
                        }
                        intent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_MANAGER_PREFIX", Audio625284_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev763908.app1072948.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio625284_PlaylistManager.buildLoadIntent(this, "Audio625284_playlist.json");
                        intent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // command carrying the URL and the autoplay PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent i = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", audioItem.url);
                                i.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(i);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Same eligibility as above, but the download is only queued, with autoplay
                    // off.
                    if (audioItem != null && audioItem.isPlayable() && !audioItem.streamType.isLive()) {
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", audioItem.url);
                            i.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            audioCacheService.queueDownload(audioItem.url);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the selected row is the service's current track in
                // this same playlist; auto-start is turned off first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // When the row is the current track, playback seeks to 0 and its cached size is
                // zeroed; any other row only has its cached size zeroed, and that needs the cache
                // service. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUrl(index), 0);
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
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service directly, or through a DELETE
                        // command when it is not bound.
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", audioItem.url);
                            startService(i);
                        } else {
                            audioCacheService.deleteDownload(audioItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            // Fills the inflated track info view from the trackInfo fields. The title falls back
            // to a "no title" string, and each of artist, album, year, status and description
            // shows its heading, divider and text only when its value is non-empty; otherwise all
            // three are hidden.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog has been laid out, since
                    // scrolling before layout has no effect. It is restored only when a
                    // description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
            case 3:
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live items get station details from HtmlInfoTask, unless their URL equals
                // lastBadHtml, in which case empty info is shown at once.
                if (item.streamType.isLive()) {
                    if (hasChangedHtml(item.url)) {
                        pendingItem = item;
                        HtmlInfoTask shoutcastTask = new HtmlInfoTask(new HtmlInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showShoutcastInfo(item, info);
                            }
                        });
                        pendingInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    showShoutcastInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                // The callback only hands work to handler, so removing dialog 3 and showing dialog
                // 2 happen on the thread that created the handler. An empty or null metadata title
                // falls back to the playlist title.
                InfoListener listener = new InfoListener() {
                    @Override
                    public void onInfoReady(TrackInfo info) {
                        final String title = info.title, album = info.album, artist = info.artist, year = info.year;
                        pendingInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Local tracks are opened from the APK assets. With playlist folder "music" and
                // URL "a.mp3" the path is "music/a.mp3"; a null or empty folder uses the URL
                // alone.
                if (item.isLocalFile()) {
                    MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                    pendingInfoTask = metadataTask;
                    try {
                        String uri = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Tracks that are neither live nor local files are read by LocalInfoTask using
                // their URL.
                LocalInfoTask localTask = new LocalInfoTask(listener);
                pendingInfoTask = localTask;
                localTask.execute(new String[]{item.url});
                return;
            }
            // No pending item means there is nothing to fetch, so the progress dialog is just
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            return;
        }
    }
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {
        // -1 means no swatch colour; the theme colours are still reapplied with the given text
        // colour.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
// endregion
// region Classes
    final class CacheSyncTask extends AsyncTask {
         /**
          * Reconciles each playlist item's cache record with the files on disk and the player
          * state, off the main thread. It checks cancellation before each item and reports through
          * its Boolean result whether any record changed.
          */
         Audio625284 activity;
        @Override
        protected final Object doInBackground(final Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean needNotification = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean wifiAvailable = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one, so no row matches it.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.url;
                            boolean itemIsCurrent = item.isSameItem(currentItem);

                            if (activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // An entry marked cached keeps that mark only while caching is
                                // enabled and its file exists. A DOWNLOADED entry that is not yet
                                // marked gets the mark when its file is usable, or falls back to
                                // NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        needNotification = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    needNotification = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued entries are re-queued only when downloads are allowed and
                                // the item is a playable non-live track. Entries still marked
                                // PLAYING or STREAMING that are no longer the service's current
                                // track become STOPPED.
                                if (wifiAvailable && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isPlayable() && !item.streamType.isLive()) {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !itemIsCurrent)) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    needNotification = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused.
                            if (samePlaylist && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    needNotification = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    needNotification = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached and downloaded checks run; any entry left
                    // unchanged skips the change flag through continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.url;
                            if (activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needNotification = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return needNotification;
        }
        @Override
        protected final void onCancelled() {

        }
        @Override
        protected final void onPostExecute(Object result) {
            // The row list is redrawn only if the task was not cancelled and reported a change.
            Boolean b = (Boolean) result;
            if (!isCancelled()) {
                if (b) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are dropped unless the service is playing this activity's
            // playlist, so another list's playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return; // Ignore broadcasts when not playing this playlist
            }
            if ("com.mivorio.dev763908.app1072948.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for a missing or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // A paused player makes the current time blink; playing, stopping and
                    // preparing all make it solid again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // On stop a real track title is blanked, but the "no track" placeholder
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev763908.app1072948.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev763908.app1072948.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev763908.app1072948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" placeholder. A non-empty text is blanked
                // while the service is stopped and a real title is shown, so a late update cannot
                // bring back a stopped track's title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if (!"com.mivorio.dev763908.app1072948.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev763908.app1072948.broadcast.ERROR".equals(action)) {
                String reason = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.ERROR_MESSAGE");
                if (reason != null) {
                    setTrackTitleText(reason);
                }
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The "playing" test is made before the list is replaced, so it compares the
                // service with the old list; it is also true when the service has no list at all.
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and copied onto the new list, so the loaded
                // file cannot override the user's saved shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio625284_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    relinkPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back to the file right away.
                    savePlaylistFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the playlist is expanded from resources.
                addPlaylistFromResources();
            } else if ("com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio625284_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    relinkPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh indicator is hidden once expansion ends, or when the ERROR status is
                // ERROR_EXPANDING.
                hideRefreshAction();
            } else if (!"com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev763908.app1072948.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
// endregion
// region Misc
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        // Returns the listening_to string wrapped around a description. With title "Song", artist
        // "A" and album "B" it wraps "Song (A, B)"; with only album "B" it wraps "Song (B)".
        // Without a title the URL is used, and when the item allows it, the URL is also added
        // after a space.
        if (item == null) {
            return getString(R.string.listening_to, nowPlayingText);
        }
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isUrlVisible()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }
    private void requestWritePermission(final int requestCode, final int argument) {
        // Stores the request first, so onRequestPermissionsResult can finish it. If storage
        // permission is missing, it either shows an explanation first, when the system asks for
        // one, or requests it at once; if it is already held, the sound is set immediately and the
        // pending request cleared.
        permissionRequestCode = requestCode;
        permissionRequestArg = argument;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The explanation dialog reads the stored request code at
                                        // click time and reuses it as the permission request code;
                                        // any button other than OK, or a cancel, drops the
                                        // request.
                                        ActivityCompat.requestPermissions(Audio625284.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(argument, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(argument, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(argument, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }
    private void requestSettingsPermission(final int requestCode, final int argument) {
        // Asks the user to grant write-settings access on the system screen for this package. The
        // result comes back in onActivityResult under code 50, which then continues with the
        // storage permission.
        permissionRequestCode = requestCode;
        permissionRequestArg = argument;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev763908.app1072948"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                }
        );

    }

    private void showShoutcastInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the pending state at once, then on the handler thread swaps the progress dialog
        // for a filled track info dialog.
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.url);
                }
            });
        }
    }
    private void fillShoutcastTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // Empty info is detected by identity with TrackInfo2.empty(), so it has to return a
        // shared instance for this check to work.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = getString(info.onlineFlag != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    private boolean hasChangedHtml(String uri) {
        // False for a null URL or for one equal to lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }
    // Gives the new playlist to the service, carrying over its current track when it plays the same list
    private void relinkPlaylist(Playlist newList) {
        // When the service's list matches the current playlist, only the player state is copied
        // before the hand-over. When it is a different list that is not the same playlist as
        // newList, the method returns without handing anything over. Otherwise the playing track's
        // index is looked up in newList, by item and then by URL, and set as current when valid.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's player state, so the rows show the right
                // play or pause marker.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }
    private boolean isCachedFileAvailable(String path) {
        // Cache entries store a name that the cache service resolves to a path; false when the
        // service is not bound or the name is empty.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }
    private void addPlaylistFromResources() {
        // Gives the manager a fresh list with the same key, id and modes, then sends EXPAND with
        // the four resource array ids, the file name, and an instruction to save after expanding.
        // The refresh indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio625284_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio625284/playlist_1072948_763908_625284";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio625284_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625284_track_files);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625284_track_titles);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625284_track_descriptions);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625284_track_types);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625284_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Moves the playlist cursor first, so the service gets a list already pointing at the
            // chosen track. Playback starts only when the adapter has an item at that index and a
            // service is bound.
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling titleView makes the next title update look the view up again.
            titleView = null;
            // If the bind is lost, the same play intent is used to bind again; onServiceConnected
            // then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, so the
        // RecyclerView keeps its scroll state while the saved position is reapplied.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio625284));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback starts only if the service is preparing or stopped, or is paused on a
            // different list. A service that is actively playing is never interrupted.
            if (audioService.isPreparing() || audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !playingThis)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager.action.SAVE", null, this, Audio625284_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625284_playlist.json");
        // The static current playlist must be set before the SAVE command is sent, because the
        // manager saves whatever list it holds.
        Audio625284_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void requestPlaylistLoad(long maxAgeInMilliseconds) {
        // Asks the manager to load the saved file, passing the age limit through as
        // MAX_AGE_MILLISECS; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625284.PlaylistManager.action.LOAD", null, this, Audio625284_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625284_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }
// endregion
// region Preferences, saved state
    private SharedPreferences getAppPrefs() {
        // Shuffle and repeat modes live in this named preferences file, while the list position
        // uses the activity's own preferences.
        return getSharedPreferences("com.mivorio.dev763908.app1072948.AudioActivity", MODE_PRIVATE);
    }
    private Playlist.ShuffleMode getShuffleMode() {
        // The saved mode wins. The playlist's mode, then the service's, then SEQUENTIAL are used
        // only when no preferences object is available, since the saved lookup has a default.
        Playlist.ShuffleMode m = getSavedShuffleMode();
        if (m == null) {
            if (playlist != null) {
                m = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    m = audioService.getShuffleMode();
                } else {
                    m = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return m;
    }
    private Playlist.RepeatMode getRepeatMode() {
        // Same order as for shuffle, ending at OFF.
        Playlist.RepeatMode m = getSavedRepeatMode();
        if (m == null) {
            if (playlist != null) {
                m = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    m = audioService.getRepeatMode();
                } else {
                    m = Playlist.RepeatMode.OFF;
                }
            }
        }
        return m;
    }
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // A missing key gives OFF. A stored name that is not a RepeatMode constant makes
            // valueOf throw.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL. A stored name that is not a ShuffleMode constant
            // makes valueOf throw.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled on its own only when it is a different object from
            // this playlist, so a shared instance is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears;
                // menu callers pass a null message and get no toast.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the local list, the icon and the preference all get the new mode, so every
        // later reader agrees.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the list scrolls to row 0.
            int savedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
    }
    private void saveListPosition() {
        if (layoutManager != null) {
            // If no row is fully visible the method returns -1, which is stored as 0. The player
            // state and current track index are saved alongside it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
// endregion
// region Private methods
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Bound to AudioService
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Check the current playlist
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play is served here when the service connects after the list is
                // ready; refreshPlaylistView serves the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared cache file and folds this activity's own
            // cache file into it.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio625284_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingLoadTask = null;
        }
    };
// endregion
// region UI
    private void applyThemeColors(int color) {
        // -1 takes the toolbar theme's primary colour, when the theme attribute resolves; any
        // other value is used as is. activeColor is then the toolbar theme's accent, with
        // accentColor as fallback.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        activeColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, toolbarTheme), accentColor);
        }
        ImageView b = (ImageView) findViewById(R.id.play);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView) findViewById(R.id.pause);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        b = (ImageView) findViewById(R.id.prev);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView) findViewById(R.id.next);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(accentColor);
        }
    }
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                // SEQUENTIAL shows the shuffle icon in the inactive colour and SHUFFLE keeps the
                // drawable in the accent colour; any other mode also gets the inactive look.
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later SRC_IN call replaces this filter, so ALL_TRACKS ends up in the
                    // accent colour with the plain repeat icon, while ONE_TRACK uses the
                    // repeat-one icon.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so it counts as
        // allowed.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    private void resetBlink() {
        // Only stops the blink once the time view has been found; the view is then left visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the player runs this playlist; in every other case the
        // play button shows.
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on every call, because onStop clears it. Without a
        // service, or while it plays another list, the controls are reset to the "no track" state
        // and the list is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // When prepared, the bar's maximum is the track duration and both time labels come from
        // the service, with -1 shown as "0:00". The title is taken from the service only when no
        // title has been shown yet or the placeholder is showing.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getCurrentPosition();
            String pos;

            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                pos = TimeFormat.format(currentPosition);
            } else {
                seekBar.setProgress(0);
                pos = "0:00";
            }
            setCurrentTimeText(pos);
            currentPosition = audioService.getDuration();
            if (currentPosition != -1) {
                pos = TimeFormat.format(currentPosition);
            } else {
                pos = "0:00";
            }
            setTotalTimeText(pos);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_SPEED);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The time label follows the thumb for any user drag while a service is bound, but the
        // player is only asked to seek when it plays this playlist.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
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
    }
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    private void setTrackTitleText(String title) {
        // statusText is updated even when the view is missing, so the text can be saved and
        // restored later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    private void showPermissionDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelAction) {
        // The same listener handles OK and Cancel and tells them apart by button; tapping outside
        // the dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(cancelAction)
                .create()
                .show();
    }
    private void showToast(String text) {
        if (text == null || text.length() == 0) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }
    private void showRefreshAction() {
        // Without a menu item yet, the request is remembered in startProgressPending and replayed
        // by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }
// endregion
// region Assorted utility methods
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE makes this
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used here are accepted; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    private static String getAnalyticsEvent() {
        // Evaluates to "audio_event".
        return (("Audio").toLowerCase() + "_event");
    }
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // Checks in order that external storage is mounted, the playlist exists, the index is
        // valid, the track is not a live stream, and the device can take calls when a ringtone is
        // requested. Each failure shows its own toast; success sends the item, the playlist folder
        // and the sound type to SetRingtoneService.
        if (!isExternalStorageMounted()) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.streamType.isLive()) {
                    Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }
// endregion



}
