/*
 * Shows an audio playlist screen. It builds a Playlist from array resources or loads one, lists it
 * in a RecyclerView through TrackListAdapter, and controls playback by sending intents to a bound
 * AudioService. The service and Audio625290_PlaylistManager report back through local broadcasts,
 * and the inner receivers turn those into updates of the seek bar, time labels, track title,
 * play/pause buttons and list rows. onCreate sets up the views and starts a playlist load or
 * expansion, onStart binds the service and registers the receivers, and onStop undoes both, so
 * every service call first checks audioService for null. Shuffle and repeat modes are stored in a
 * private SharedPreferences file and copied into both the local playlist and the service's
 * playlist. Long-press menus route per-track actions such as setting a system sound, sharing,
 * track info dialogs and cache downloads, and pendingRequestCode and pendingTrackIndex carry a
 * pending action across permission prompts.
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

/**
 * Implements the adapter's click and context-menu callbacks, so TrackListAdapter sends row taps to
 * onItemClick and long presses to onItemContextMenu. Implementing View.OnClickListener lets a
 * single onClick handle every transport button by switching on its view id.
 */
public class Audio625290 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.ContextMenuListener, TrackListAdapter.ItemClickListener
{
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio625290_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Sets up the views, restores dialog and status state after recreation, and then either asks
     * the playlist manager service to load or expand the playlist, or builds a fixed playlist in
     * place. The service is not bound here; onStart binds it, so at this point audioService is
     * normally still null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager has to exist before onStart registers the three receivers and
        // before onStop unregisters them.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio625290_activity_title);

        // The control bar comes from a stub, so the layout only gets the controls once they are
        // inflated here. If the stub is missing, the later lookups of play, pause and the other
        // buttons return null and are skipped.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated root already has, instead of replacing it with
            // the stub's inflated id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility on every state change. The lookup is repeated there when the fields are
        // still null.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // The remaining controls are not kept in fields. Their clicks go to onClick, which tells
        // them apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The layout must contain R.id.recycler. This view is dereferenced here, and later in
        // playTrackAt and the receivers, without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks "not yet set". The value stored here is later passed to AppNameHelper.getLabel
        // when a share text has to fall back to the app label.
        if (defaultColor == -1)
        {
            defaultColor = AppNameHelper.getLabelResId(this);
        }

        // savedShowingTrackInfo becomes true when the info dialog was open or a track-info lookup
        // was still in progress. It then picks the shorter max age for loadPlaylist below.
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // These keys mirror the ones written in onSaveInstanceState. A dialog that was open or
            // about to open can then be rebuilt with the same text and scroll offset.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            savedShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pendingItem means the progress dialog was waiting on a lookup.
            // onPrepareDialog restarts that lookup when the dialog is shown again.
            if (pendingItem != null) savedShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The saved title is put back on screen before the service connects. Later broadcasts
            // and refreshPlaybackUi may overwrite it.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // The auto-play extra is read only on a fresh start. A recreated activity would otherwise
        // start the same track again after a rotation.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Reset on every creation. Only onServiceConnected and refreshPlaylistView consume it,
        // each once both the service and a playlist exist.
        autoStartPending = false;
        // When the manager service is already loading or expanding, its result arrives later as a
        // broadcast. This branch is skipped so a second request is not started.
        if (!Audio625290_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists come from the manager service. Otherwise the track arrays are
            // turned into a Playlist right here and shown at once.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio625290_track_types, R.array.Audio625290_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The max age goes to the manager as MAX_AGE_MILLISECS. 86400000 is 24 × 60 × 60 ×
                // 1000 ms, one day; 0 is passed instead while track info was showing or being
                // fetched.
                loadPlaylist(showingTrackInfo || savedShowingTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // The fixed playlist is built from the files, titles, descriptions and types
                // arrays of this screen, with the saved shuffle and repeat modes applied.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key and playlistId as in expandPlaylist, so a playlist built here and one
                // built there are set up alike.
                expander.key = "Audio625290/playlist_1072948_763908_625290";
                expander = expander.withTracks(this, R.array.Audio625290_track_files,
                        R.array.Audio625290_track_titles, R.array.Audio625290_track_descriptions,
                        R.array.Audio625290_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                // refreshPlaylistView creates the adapter on first use. Because audioService is
                // still null here, its auto-play part does nothing yet.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flag is recomputed. After recreation the saved value
            // restored above is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio625290_track_types, R.array.Audio625290_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Turns the refresh action back into a spinner when an expansion is still running. If
            // the menu does not exist yet, startRefreshAnimation remembers the request in
            // progressWhenReady.
            if (Audio625290_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdSupport.refresh();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tint from the toolbar theme. The color reported
        // later by onToolbarSwatchReady replaces it.
        applyThemeColors(-1);
    }

    /**
     * Lower-casing "Audio" and appending "_event" gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    /**
     * Dialog ids for showDialog. DIALOG_TRACK_INFO (2) and DIALOG_PROGRESS_ID (3) must stay
     * distinct, because onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private View trackInfoView;

    /**
     * Track whose info the progress dialog is fetching. It is non-null from the GROUP_DETAILS menu
     * action until showTrackInfo or a cancel clears it, and it is saved as a Parcelable across
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops it once a result arrives.
     */
    TaskCallback trackInfoTask;
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Title, artist, album, year, stream and description text for the track-info dialog.
     * showTrackInfo fills them, onPrepareDialog shows each non-empty one, and onSaveInstanceState
     * and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    String trackInfoArtist;
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    String trackInfoAlbum;
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    String trackInfoYear;
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    String trackInfoShoutcast;
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    String trackInfoDescription;
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Vertical scroll offset of the description area. It is saved while the dialog is open and
     * applied through a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Last text given to setTrackTitle. It is saved, and it decides whether broadcasts and
     * refreshPlaybackUi may overwrite the title, since the no_track text counts as "nothing
     * shown".
     */
    private String statusText;

    /**
     * Row taps start the tapped track through playTrackAt, which also binds the service if needed.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored. For example a tap handled while the row is being rebound
        // reports RecyclerView.NO_POSITION, which is -1.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The track position is stored as each menu item's id
     * and the action as its group id, and onContextItemSelected decodes both.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position)
    {
        // No menu entries are added when there is no playlist or the position is out of range, so
        // the menu opens with no items.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        final AudioItem item = playlist.getItem(position);
        // Only a real item gets the track-info entry and its own title as header. A null item gets
        // the generic header.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_DETAILS, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio. hasTelephony returns false only when the
        // device reports PHONE_TYPE_NONE.
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdSupport.refresh();
    }

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel listeners clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Views found lazily and cached. onStop sets progressBar and trackTitleView to null so they
     * are looked up again after the next start.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Menu group ids that onContextItemSelected uses to pick the action, while the item id holds
     * the track position. onItemContextMenu adds the first five groups here, and the switch in
     * onContextItemSelected also accepts the rest.
     */
    private static final int GROUP_DETAILS = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_QUEUE_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE = 19;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Used both as runtime permission request codes and as the pending action.
     * onRequestPermissionsResult and runWithStoragePermission map them to RingtoneManager types.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    /**
     * Playlist shown in the list. Broadcasts can replace it, and after onServiceConnected it may
     * be the same instance the service plays, so changes to its index or modes can reach the
     * service directly.
     */
    private Playlist playlist;

    private static boolean defaultEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Saved across recreation. It makes onRestart reload or re-expand the playlist and makes
     * onStop ask the manager to save it.
     */
    private boolean playlistExpandable;
    /**
     * When set, playback starts at track 0 as soon as both the service and the playlist are ready.
     * It is cleared once that has been handled.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    /**
     * -1 means no action is waiting. Both fields are set before a permission or write-settings
     * prompt and cleared after the prompt resolves either way.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private MenuItem refreshItem;
    /**
     * Keeps the refresh action in the options menu. onCreateOptionsMenu removes it when this is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner was asked for before refreshItem existed. onCreateOptionsMenu then starts
     * the spinner once the item is found.
     */
    private boolean progressWhenReady;
    private LocalBroadcastManager localBroadcast;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is set once the connection arrives; bindPending covers the gap between
     * bindService and that callback. Together they keep onStart and playTrackAt from binding
     * twice.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Switches for the optional context and options menu entries. Both onItemContextMenu and
     * onContextItemSelected check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Turns playback broadcasts from AudioService into screen updates. It is registered in onStart
     * and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored when the service is playing some other playlist, or none, so
            // this screen's controls only follow its own tracks. The check comes before the action
            // is examined, so errors from other playlists are dropped too.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev763908.app1072948.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant. valueOf throws for an unknown
                // name and for null.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    // While preparing, the buttons already show pause, and the time resets to 0:00
                    // until positions arrive.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // A stop blanks the title unless it already shows the no_track text, so a
                    // stopped track's name does not linger.
                    case Stopped:
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi sets the duration and schedules progressUpdater, which
                    // keeps the seek bar moving while playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Pausing makes the current-time label blink through blinkController.
                    // Preparing, Stopped and Playing end the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) blinkController.start();
                        break;
                    default:
                        break;
                }
                // After any state change all rows are rebound, so the adapter can redraw which
                // track is active.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev763908.app1072948.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates reach the seek bar and time label only when the seek bar was
                // found earlier; a null progressBar skips them.
                if (progressBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev763908.app1072948.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev763908.app1072948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Missing or empty text becomes the no_track string.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    // If the service is stopped and the title still holds a track's name, the
                    // title is blanked instead, matching the Stopped case above.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev763908.app1072948.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache updates need no handling here
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Both outcomes are currently ignored
            if (!"com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev763908.app1072948.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: a load or expansion swaps in the new playlist, a failed load
     * starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // playing is worked out while this.playlist still holds the previous list. It is true
            // when the service has no playlist or one that isSamePlaylist accepts, and it decides
            // whether the service is handed the new list again below.
            boolean playing = false;
            if ("com.mivorio.dev763908.app1072948.Audio625290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap. With preferences available they come from
                // saved settings, so a freshly loaded list keeps the user's shuffle and repeat
                // choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio625290_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The field is assigned first, so syncServicePlaylist, refreshPlaylistView and
                    // savePlaylist all work on the new list.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service onto the new list and carries over the current-track
                    // position when the service's list describes the same playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Hands the loaded list back to the manager and starts a save to
                    // Audio625290_playlist.json.
                    savePlaylist();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Rebuilds the seek bar and labels for the new list. If the service is paused
                    // on it, the time label starts blinking again.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkController != null) blinkController.start();
                    }
                }
            }
            else if ("com.mivorio.dev763908.app1072948.Audio625290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the manager is asked to build one from the
                // array resources. The spinner starts inside expandPlaylist.
                expandPlaylist();
            }
            else if ("com.mivorio.dev763908.app1072948.Audio625290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as the loaded case, without a save here, because expandPlaylist
                // already asked the manager to save after expanding.
                playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio625290_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to give.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev763908.app1072948.Audio625290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Ignore this
            }
            else if ("com.mivorio.dev763908.app1072948.Audio625290.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise. Only ERROR_EXPANDING has an effect, and it stops the spinner.
                String error = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * position of the track that is currently playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing while the service is unbound or no list is given.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.reset();
                // When the service's list does not match the screen's list, it keeps its list
                // unless isSamePlaylist accepts the new one. When it does match, the index search
                // is skipped and only the state is copied.
                if (!oldPlaylist.matches((Object) playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Trusts the old index only if it still points at the item the service is
                    // playing. Otherwise the track is searched for in the new list, first as an
                    // item and then by URL. For example, if the new list holds the playing track's
                    // URL at row 4, row 4 becomes current.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null)
                        {
                            currentIndex = newPlaylist.indexOf(track);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOf(track.url);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's player state, so rows can draw playing or
                // paused marks at once.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list at all. startIndex is reset to 0 after
            // each handover here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Binding to AudioService is asynchronous. This callback finishes everything that needs the
     * service: UI refresh, playlist handover and any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Called before the playlist handover, so it shows the service's state for whatever
            // playlist it already holds.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused &&
                    blinkController != null)
            {
                blinkController.start();
            }
            // An empty service gets this screen's list without starting. A service already on the
            // same playlist is kept, and its instance replaces the local list so both share index
            // and state.
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(currentPlaylist))
                {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // autoPlayTrack from the launching intent takes priority over autoStartPending.
                // Both are cleared afterwards so the start happens once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
            // The icons are redrawn after the connection, because getShuffleMode and getRepeatMode
            // fall back to the service when preferences are missing.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it calls setCurrent and mergeAndDelete with the
     * two cache file names. A disconnect also drops pendingCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Audio625290_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    private CacheEventListener pendingCacheTask;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there. showTrackInfo relies on that to touch dialogs after a background lookup.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time label between visible and invisible. It is started on
     * pause, and stopBlinking stops it and leaves the label visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Tint colors for the controls. 0xDFFFFFFF is ARGB white with alpha 0xDF (223 of 255), used
     * until applyThemeColors resolves real theme colors.
     */
    int defaultColor = -1;
    private int toolbarColor;
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;

    /**
     * Updates the seek bar and time label once, then posts itself again after 1000 ms only while
     * the service is playing. Pausing or stopping ends the chain, and refreshPlaybackUi restarts
     * it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int progress = audioService.getCurrentPosition();
                    // -1 means the service has no position yet. The label then shows 0:00.
                    if (progress != -1)
                    {
                        progressBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                    else
                    {
                        progressBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * One Toast is reused so repeated mode changes replace its text instead of stacking several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for this playlist with files on
     * disk and with what the service is playing. It returns whether anything changed, and the list
     * is refreshed only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute. doInBackground reads the playlist and both services through
         * it.
         */
        Audio625290 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // cachingAllowed gates the file checks. When it is false, hasFile is false even if
                // the file exists, so a cached entry is un-flagged and a DOWNLOADED one goes back
                // to NONE.
                final boolean cachingAllowed = NetworkChecker.isCleanupAllowed();
                final boolean online = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // If the service plays another playlist, the empty item stands in as current,
                    // so no row matches isSameItem and no row is marked as playing.
                    boolean isAudioService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String url = item.url;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            // Rows without a cache entry skip the reconciliation and fall through
                            // to the playback-state update below.
                            if (activity.cacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Example: an entry flagged cached whose file name is empty or
                                // whose file is gone gets its flag cleared and counts as a change.
                                if (cacheItem.cached)
                                {
                                    boolean hasFile = (cachingAllowed &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(cacheItem.fileName)).exists()));
                                    if (!hasFile)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED entry that is not yet flagged becomes flagged
                                    // when its file is there, and is reset to NONE when it is not.
                                    // Both outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean hasFile = (cachingAllowed &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(activity.cacheService.getPath(cacheItem.fileName)).exists()));
                                        if (hasFile)
                                        {
                                            activity.cacheService.setItemFlag(url, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                // The state is read from the cacheItem fetched above.
                                CacheItem.CacheState state = cacheItem.state;
                                // While online, queued entries are queued for download again, but
                                // only for playable tracks that are not live streams.
                                if (online && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isPlayable() && !item.streamType.isLive())
                                    {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // Rows still marked PLAYING or STREAMING that the service is
                                    // no longer playing are set back to STOPPED.
                                    if (!isAudioService || !isCurrentItem)
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the live
                            // service state. This applies even when the row had no cache entry
                            // before.
                            if (isAudioService && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service bound, only the file checks run. continue skips rows that
                    // need no change, so modified is set only for changed rows.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String key = item.url;
                            if (activity.cacheService.containsItem(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached)
                                {
                                    boolean hasFile = (cachingAllowed &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(cacheItem.fileName)).exists()));
                                    if (!hasFile)
                                    {
                                        activity.cacheService.setItemFlag(key, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean hasFile = (cachingAllowed &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(activity.cacheService.getPath(cacheItem.fileName)).exists()));
                                        if (hasFile)
                                        {
                                            activity.cacheService.setItemFlag(key, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The Boolean result is unboxed in onPostExecute.
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean) result;
            // A cancelled or unchanged pass leaves the list as it is.
            if (!isCancelled() && modified && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    private CacheSyncTask cacheTask;

    /**
     * True only when the service is bound, a local playlist exists and isSamePlaylist accepts the
     * service's list. Most playback UI updates and prev/next routing depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Puts the list into Audio625290_PlaylistManager before starting the SAVE action, so the
     * service finds the playlist to write when it runs.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625290.PlaylistManager.action.SAVE", null,
                this, Audio625290_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625290_playlist.json");
        Audio625290_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls back to the first fully visible row saved by saveListState, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the list position and, when a playlist exists, its player state and current index to
     * this activity's private preferences.
     */
    private void saveListState()
    {
        if (layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
        // example with an empty list, so row 0 is stored instead.
        if (listIndex == -1) listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putInt("listIndex", listIndex);
        if (playlist != null)
        {
            // playerState.name() needs a non-null player state on the playlist.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * statusText is updated even when the view is missing, so the saved instance state and the
     * no_track checks still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
    /**
     * Track index from the launch intent, or -1 for none. It is consumed once, by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Checks the submenu radio items that match the stored modes each time the menu is shown. For
     * example ShuffleMode.SHUFFLE checks shuffle_mode_on, and RepeatMode.OFF falls to the default
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
        // device without a phone radio, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. The same file holds both the shuffle and the repeat mode.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev763908.app1072948.AudioActivity", 0);
    }

    private static final String PROPERTY_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Missing keys give OFF through the getString default, so the result is null only when the
     * preferences are null. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PROPERTY_PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private static final String PROPERTY_PLAYLIST_MODE = "PLAYLIST_MODE";

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PROPERTY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The saved preference wins. The playlist, the service and then SEQUENTIAL are used only when
     * readSavedShuffleMode returns null, which happens only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * If the options menu is not built yet, the request is remembered in progressWhenReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation()
    {
        progressWhenReady = (refreshItem == null);
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the action view and clears the pending request, so a later menu rebuild does not
     * restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position. With a bound service it also handles a pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio625290));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            // The auto-play track starts when the service is preparing or stopped, or paused on
            // another playlist. It is cleared whether or not it started.
            if (autoPlayTrack >= 0)
            {
                boolean nowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. The track plays if the service is preparing or stopped,
                // or if it is paused on another playlist.
                if (audioService.isPreparing() || audioService.isStopped()
                        || audioService.isPaused() && !nowPlaying)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoStartPending)
            {
                boolean nowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // The pending first-track start happens only when the service is preparing, or
                // paused on a different playlist.
                if (audioService.isPreparing() || audioService.isPaused() && !nowPlaying)
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // With no auto-play request the method ends here and autoStartPending stays
                // unchanged.
                return;
            }
            // Reached after either branch above, so a pending start is attempted only once.
            autoStartPending = false;
        }
    }

    private int displayRotation = -1;

    /**
     * Tints the controls. The play, pause, previous and next buttons and the three text labels get
     * primaryTint, and the shuffle and repeat indicators get secondaryTint.
     */
    private void applyThemeColors(int color)
    {
        // -1 means "take the primary color of the toolbar theme". If that theme attribute is
        // missing (0), primaryTint keeps its previous value, 0xDFFFFFFF at first.
        if (color == -1)
        {
            int themeResId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                Context themedContext = ThemeUtils.getThemeFor(this, themeResId);
                color = ThemeUtils.getPrimaryColor(themedContext);
                primaryTint = color;
            }
        }
        else
        {
            primaryTint = color;
        }
        // secondaryTint falls back to primaryTint and is replaced by the theme's accent color when
        // the toolbar theme exists.
        secondaryTint = primaryTint;

        int themeResId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            Context context = ThemeUtils.getThemeFor(this, themeResId);
            secondaryTint = ThemeUtils.getAccentColor(context, primaryTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the secondary tint. updateShuffleIcon and updateRepeatIcon
        // switch to primaryTint while a mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * A backgroundColor of -1 leaves the control bar background alone. textColor becomes the tint,
     * and a textColor of -1 derives it from the theme again.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            // The view with this id must be a LinearLayout, or the cast fails.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Runs a set-as-sound action once storage permission is granted. If it is missing, the request
     * is remembered in the pending fields, an explanation dialog or the system prompt is shown,
     * and onRequestPermissionsResult finishes the job.
     */
    private void runWithStoragePermission(int request, int packedIndexAndPosition)
    {
        pendingRequestCode = request;
        pendingTrackIndex = packedIndexAndPosition;
        // With the permission already granted, the action runs at once in the else branch below.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The same listener serves both buttons, because showConfirmDialog passes it as
            // positive and negative listener. OK asks for the permission using the saved
            // pendingRequestCode, and any other button drops the pending action.
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission
                            ActivityCompat.requestPermissions(Audio625290.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

            // The explanation dialog is shown only when the system says a rationale should be
            // given. Otherwise the permission prompt appears directly, with request as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        request);
            }
        }
        else
        {
            // Maps the request code to a RingtoneManager type. An unknown code does nothing but
            // still clears the pending fields.
            switch (request)
            {
                case REQUEST_CODE_SET_RINGTONE:
                    setItemAsSound(packedIndexAndPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setItemAsSound(packedIndexAndPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setItemAsSound(packedIndexAndPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when the app may not change system settings. It confirms with the user and then opens
     * the system write-settings screen for this package, and onActivityResult continues with the
     * storage permission step.
     */
    private void runWithWriteSettings(int request, int packedIndexAndPosition)
    {
        pendingRequestCode = request;
        pendingTrackIndex = packedIndexAndPosition;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev763908.app1072948"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Cancelling the dialog, like the negative button, drops the pending action.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Below API level 23 (M) writing system settings needs no runtime grant, so true is
        // returned.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sets the local current index, hands the whole playlist to the service and asks it to play
     * the given position. Without a bound service, or when the adapter has no item at that
     * position, nothing is sent.
     */
    private void playTrackAt(int position)
    {
        // The index is set even when playback cannot start, so the list can still show the chosen
        // row.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
        // The item is looked up through the adapter, so the position must match the adapter's
        // rows.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            // Auto-start is turned off so the service plays only the track named in the intent,
            // not one of its own choosing.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;
            // If the binding has dropped, it is bound again with the same intent. Otherwise the UI
            // refreshes at once.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds a share text from an item. Example: title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)", and a visible URL is appended after a space. An item without
     * a title uses only its URL. The result is then formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String context = "";
        if (item != null)
        {
            final String title = item.title;
            if (title != null && title.length() > 0)
            {
                // The locals quantity, source and content hold the item's artist, album and year.
                final String quantity = item.artist;
                final String source = item.album;
                final String content = item.year;
                final boolean hasQuantity = quantity != null && quantity.length() > 0;
                final boolean hasSource = source != null && source.length() > 0;
                final boolean hasContent = content != null && content.length() > 0;
                String titleText = title;
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, and the present parts are joined with ", ".
                if (hasQuantity || hasSource || hasContent)
                {
                    titleText = titleText + " (";
                    if (hasQuantity)
                    {
                        titleText = titleText + quantity;
                        if (hasSource)
                        {
                            titleText = titleText + ", " + source;
                        }
                        if (hasContent)
                        {
                            titleText = titleText + ", " + content;
                        }
                    }
                    else if (hasSource)
                    {
                        titleText = titleText + source;
                        if (hasContent)
                        {
                            titleText = titleText + ", " + content;
                        }
                    }
                    else if (hasContent)
                    {
                        titleText = titleText + content;
                    }
                    titleText = titleText + ")";
                }
                context = titleText;
                if (item.isUrlVisible())
                {
                    if (titleText.length() > 0)
                    {
                        context = context + " ";
                    }
                    context = context + item.url;
                }
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    context = item.url;
                }
            }
        }
        // A null item, or one with neither title nor URL, passes an empty string into
        // listening_to.
        return getString(R.string.listening_to, context);
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. When the
     * service is not playing this playlist, the controls are reset to an idle "no track" state.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on every call, since onStop clears the field.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                progressBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The seek bar range is the track duration, so progress values and seekTo use
                    // the same units as getCurrentPosition.
                    progressBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title is shown yet or
                    // the no_track text is shown, so error messages set by broadcasts stay
                    // visible.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        progressBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    progress = audioService.getDuration();
                    if (progress != -1)
                    {
                        setTotalTime(TimeFormat.format(progress));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progressUpdater chain while playing.
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }
                // The listener is set again on each refresh. User drags seek the service only
                // while it plays this playlist, but the time label follows the drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: disabled seek bar at 0, play button shown, both times 0:00, no_track
                // title and no blinking, then all rows are rebound.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been found. Otherwise it stops the blinking and
     * leaves the label visible.
     */
    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play or pause for each button that exists.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing is true and the service plays this playlist. For example,
        // playing=true while the service is on another playlist still shows play.
        boolean hasButton = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (hasButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (hasButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential mode shows the plain shuffle icon in the secondary tint. Shuffle keeps the
     * current drawable and only switches the tint to primaryTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int adjustmentColor = secondaryTint;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    adjustmentColor = secondaryTint;
                    break;
                case SHUFFLE:
                    adjustmentColor = primaryTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    adjustmentColor = secondaryTint;
                    break;
            }
            button.setColorFilter(adjustmentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, shuffling each when the
     * mode is SHUFFLE. It then updates the icon, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        Playlist otherList = null;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            otherList = audioService.getPlaylist();
        }
        // The service's list gets the same mode, so later next and previous actions in the service
        // follow it.
        if (otherList != null)
        {
            otherList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Don't shuffle otherList twice
                if ((playlist == null || !otherList.isSameInstance(playlist)))
                {
                    otherList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // The mode is stored by name, which readSavedShuffleMode turns back with valueOf.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PROPERTY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so those changes show no toast, while the indicator button
        // passes a message.
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS end in primaryTint, while
     * OFF and any other value use the plain icon in secondaryTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int adjustmentColor = secondaryTint;
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    adjustmentColor = secondaryTint;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    adjustmentColor = primaryTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    adjustmentColor = primaryTint;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    adjustmentColor = secondaryTint;
                    break;
            }
            // This filter is applied last and replaces any filter set in the switch above.
            imageView.setColorFilter(adjustmentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through its setter, while the local
     * list's field is set directly. The mode is then stored by name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PROPERTY_PLAYLIST_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Asks the manager service to build the playlist from the array resources and save it
     * afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner runs until
     * then.
     */
    private void expandPlaylist()
    {
        Intent command = new Intent("com.mivorio.dev763908.app1072948.Audio625290.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio625290_PlaylistManager.class);
        // An empty placeholder list with this screen's key, source, modes and id is set on the
        // manager before the service starts, so the expansion has a playlist to fill.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio625290/playlist_1072948_763908_625290";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio625290_PlaylistManager.setCurrentPlaylist(expander.build());
        command.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio625290_track_files);
        command.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio625290_track_titles);
        command.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio625290_track_descriptions);
        command.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio625290_track_types);
        command.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625290_playlist.json");
        // Asks for a save after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save.
        command.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(command);

        // The spinner starts after the command is sent. PLAYLIST_EXPANDED or ERROR_EXPANDING stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read Audio625290_playlist.json. The reply is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent command = new Intent("com.mivorio.dev763908.app1072948.Audio625290.PlaylistManager.action.LOAD",
                null, this, Audio625290_PlaylistManager.class);
        command.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625290_playlist.json");
        // Example: 86400000 passes a one-day limit, while onCreate passes 0 when track info was
        // being shown.
        command.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(command);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and
     * a phone radio for ringtones. Then SetRingtoneService is started with the item, the playlist
     * folder and the sound type. Each failed check shows a long toast and stops.
     */
    private void setItemAsSound(int packedIndexAndPosition, int type)
    {
        // The storage check comes first, so a missing playlist on unmounted storage reports the
        // storage error.
        boolean hasStorage = isExternalStorageMounted();
        if (hasStorage)
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // An out-of-range index gives a null item and the "could not get selected item" toast.
            AudioItem item = playlist.isValidIndex(packedIndexAndPosition) ?
                    playlist.getItem(packedIndexAndPosition) : null;
            if (item != null)
            {
                // Live streams cannot become system sounds, and the toast names the sound type
                // through getSoundTypeName.
                if (item.streamType.isLive())
                {
                    String soundType = getSoundTypeName(type);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundType),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds do not.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The work runs in SetRingtoneService. Its RINGTONE_SET and ERROR broadcasts reach
                // SetRingtoneReceiver.
                Intent command = new Intent(this, SetRingtoneService.class);
                command.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.AUDIO_ITEM", item);
                command.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                command.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_TYPE", type);
                startService(command);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Callers in this class pass only TYPE_ALARM,
     * TYPE_RINGTONE or TYPE_NOTIFICATION, and any other value throws.
     */
    private String getSoundTypeName(int type)
    {
        String soundType;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return soundType;
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop go to the service,
     * previous and next go to the service or to the local list, and the indicators toggle or cycle
     * the modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        final int id = view.getId();
        switch (id)
        {
            // Play hands this screen's playlist to the service and plays its current index, or 0
            // without a playlist. It does nothing until the service is bound.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent command = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    command.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    command.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
                    startService(command);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop are sent even when the service is playing a different playlist.
            case R.id.pause:
                if (audioService != null)
                {
                    Intent command = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(command);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent command = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(command);
                }
                break;
            case R.id.prev:
                // While the service plays this playlist, previous goes to it. Otherwise only the
                // local cursor moves and the rows are redrawn, and nothing plays.
                if (isPlayingCurrentPlaylist())
                {
                    Intent command = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(command);
                }
                else if (playlist != null)
                {
                    // The local list moves without the service, so a later play starts from the
                    // new current index.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    Intent command = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(command);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the new
            // mode in a toast.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
            // each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the options menu and applies the flags. The share action is shown or removed, the
     * refresh action is kept only while needRefreshAction is set, and a spinner requested earlier
     * is started.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
        // The share item shows as an action when there is room, with the share icon.
        if (shareMenuEnabled)
        {
            MenuItem item = optionsMenu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            optionsMenu.removeItem(R.id.share);
        }
        // refreshItem is set only here. startRefreshAnimation and stopRefreshAnimation use it, and
        // it is null while the refresh action is removed.
        if (needRefreshAction)
        {
            refreshItem = optionsMenu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    /**
     * Runs a context menu choice. The item id is the track position and the group id the action,
     * and anything unrecognised goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Positions from onItemContextMenu are 0 or more, and an id of -1 is passed straight to
        // the base class.
        int packedIndexAndPosition = menuItem.getItemId();
        AudioItem item = null;
        if (packedIndexAndPosition != -1)
        {
            final int groupId = menuItem.getGroupId();
            switch (groupId)
            {
                // System-sound actions first make sure the app may write settings (API 23+), then
                // ask for storage permission, and only then call setItemAsSound.
                case GROUP_RINGTONE:
                    if (!ringtoneEnabled) break;
                    if (canWriteSettings())
                    {
                        runWithStoragePermission(REQUEST_CODE_SET_RINGTONE, packedIndexAndPosition);
                    }
                    else
                    {
                        runWithWriteSettings(REQUEST_CODE_SET_RINGTONE, packedIndexAndPosition);
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (!notificationEnabled) break;
                    if (canWriteSettings())
                    {
                        runWithStoragePermission(REQUEST_CODE_SET_NOTIFICATION, packedIndexAndPosition);
                    }
                    else
                    {
                        runWithWriteSettings(REQUEST_CODE_SET_NOTIFICATION, packedIndexAndPosition);
                    }
                    break;
                case GROUP_ALARM:
                    if (!alarmEnabled) break;
                    if (canWriteSettings())
                    {
                        runWithStoragePermission(REQUEST_CODE_SET_ALARM, packedIndexAndPosition);
                    }
                    else
                    {
                        runWithWriteSettings(REQUEST_CODE_SET_ALARM, packedIndexAndPosition);
                    }
                    break;
                // Stores the item and opens the progress dialog. onPrepareDialog for
                // DIALOG_PROGRESS_ID starts the actual info lookup.
                case GROUP_DETAILS:
                    if (playlist != null)
                    {
                        item = playlist.getItem(packedIndexAndPosition);
                        if (item != null)
                        {
                            pendingItem = item;
                            showDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                    break;
                // Shares a text/plain text built from the long-pressed track, with the app label
                // as fallback for an empty text. A missing playlist or item shows an error toast
                // instead.
                case GROUP_SHARE:
                    if (!shareEnabled) break;
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        item = playlist.getItem(packedIndexAndPosition);
                        if (item != null)
                        {
                            String nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to,
                                        AppNameHelper.getLabel(Audio625290.this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                    break;
                // Downloads a playable, non-live track and plays it when the download completes.
                // Two PendingIntents are built: one that reloads the playlist file, carried inside
                // the other, which plays the track at this position.
                case GROUP_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        item = playlist.getItem(packedIndexAndPosition);
                        if (item != null && item.isPlayable() && !item.streamType.isLive())
                        {
                            // Each PendingIntent gets its own request code from
                            // RequestCodeGenerator, so Android does not treat the two as the same
                            // PendingIntent and reuse one for the other.
                            int requestCode = RequestCodeGenerator.next();
                            PendingIntent pendingIntent;
                            Playlist playedList = playlist;
                            String title = item.title;
                            // Targets AudioService directly rather than audioService.getClass(),
                            // because the service may not be bound at this point.
                            Intent loadIntent = new Intent("com.mivorio.dev763908.app1072948.audio.action.PLAY",
                                    null, this, AudioService.class);
                            loadIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", packedIndexAndPosition);
                            loadIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
                            if (playedList != null)
                            {
                                loadIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_ID", playedList.id);
                            }
                            loadIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio625290_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                loadIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio625290_PlaylistManager.createLoadIntent(this, "Audio625290_playlist.json");
                            pendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), playlistIntent, 0);
                            loadIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                            pendingIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the play PendingIntent is sent to
                                // AudioCacheService.
                                if (cacheService != null)
                                {
                                    cacheService.download(item.url, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", item.url);
                                    cacheIntent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Both play groups start the track at that position through playTrackAt.
                case GROUP_PLAY:
                case GROUP_PLAY_TRACK:
                    playTrackAt(packedIndexAndPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Cancelling needs a bound cache service, and without one the choice does nothing.
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null)
                    {
                        item = playlist.getItem(packedIndexAndPosition);
                        if (item != null)
                        {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                // Queues a playable, non-live track for download. Without a bound cache service, a
                // DOWNLOAD intent with AUTOPLAY false is sent instead.
                case GROUP_QUEUE_DOWNLOAD:
                    if (playlist != null)
                    {
                        item = playlist.getItem(packedIndexAndPosition);
                        if (item != null && item.isPlayable() && !item.streamType.isLive())
                        {
                            if (cacheService == null)
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", item.url);
                                cacheIntent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else
                            {
                                cacheService.queueDownload(item.url);
                            }
                        }
                    }
                    break;
                // Deletes the cached download, directly or through a DELETE intent when the cache
                // service is not bound.
                case GROUP_DELETE:
                    if (playlist != null)
                    {
                        item = playlist.getItem(packedIndexAndPosition);
                        if (item != null)
                        {
                            if (cacheService == null)
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", item.url);
                                startService(cacheIntent);
                            }
                            else
                            {
                                cacheService.deleteDownload(item.url);
                            }
                        }
                    }
                    break;
                // Restarts a track. The track the service is playing from this playlist is sought
                // back to 0, and the cached size for the row's URL is reset to 0 when the cache
                // service is bound.
                case GROUP_RESTART:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean touched = false;
                        // The row counts as current only when the service plays this playlist and
                        // isCurrent accepts the position.
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(packedIndexAndPosition);
                        if (currentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getUrl(packedIndexAndPosition), 0);
                            }
                            touched = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUrl(packedIndexAndPosition), 0);
                            touched = true;
                        }
                        // Rows are redrawn only when something changed.
                        if (touched)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Pause and stop from a row act only on the row the service is currently playing
                // from this playlist. Other rows are ignored.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrent(packedIndexAndPosition)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrent(packedIndexAndPosition)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                default:
                    // Unknown groups go to the base class and return its answer.
                    return super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }
        // Every handled group returns true, even when its checks made it do nothing.
        return true;
    }

    /**
     * The same click listener is wired to both buttons. Callers tell them apart by the which
     * argument, and treat a back-press cancel as a negative answer.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Creates the two dialogs of this screen the first time showDialog asks for them.
     * onPrepareDialog fills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_PROGRESS_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface unused)
                    {
                        // Cancelling the progress dialog stops the lookup, drops the pending item
                        // and removes the dialog so it is built fresh next time. Without a running
                        // task, the cancel does nothing more.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear the flag, so onSaveInstanceState stops
                                // saving the scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface arg0)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Takes a finished lookup result, fills the trackInfo* fields and shows the info dialog. The
     * dialog work is posted to handler, so it runs on the main thread even when a background task
     * delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // The task and pending item are cleared at once, before the posted work runs, so a
        // recreation in between does not restart the lookup.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS_ID);
                    String icyText = "";
                    // Compared by identity with TrackInfo2.empty(). Callers pass that value to
                    // mean "no figures", and then only the item title is used.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        // Example: title "Radio" and song title "Live set" give "Radio", two line
                        // separators, then "Live set".
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero onlineFlag selects the online message. The listener, peak,
                        // max and bitrate figures follow on separate lines.
                        final String onlineMessage = info.onlineFlag != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        icyText = onlineMessage + newLine +
                                 getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                 getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                 getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                 getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoShoutcast = icyText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top, unlike a restored dialog, which keeps the
                    // saved offset.
                    trackScrollReset();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null URL returns true.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The next onPrepareDialog scrolls the description to the top.
     */
    private void trackScrollReset()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track-info dialog from the trackInfo* fields, or starts the lookup for the
     * progress dialog. Each section's heading, divider line and text are shown only when its text
     * is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The fields are applied only while showingTrackInfo is set, so after a close the
                // dialog keeps what it last showed.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, stream and description repeat the same pattern: all
                    // three views visible with the text, or all gone.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted because the new description text has not been
                            // laid out yet, and a scroll offset beyond the old content would not
                            // hold.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // The progress dialog starts one of three lookups. Live streams use HtmlInfoTask,
            // asset files use MetadataLoadTask and other tracks use LocalInfoTask. Each result
            // goes to showTrackInfo.
            case DIALOG_PROGRESS_ID:
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    // For a live stream the HTML lookup runs only when isNewBadHtml accepts the
                    // URL. Otherwise the dialog opens at once without stream figures.
                    if (item.streamType.isLive())
                    {
                        boolean requireLoad = isNewBadHtml(item.url);
                        if (requireLoad)
                        {
                            pendingItem = item;
                            HtmlInfoTask.Listener listener = new HtmlInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo2)
                                {
                                    showTrackInfo(item, trackInfo2);
                                }
                            };
                            HtmlInfoTask streamTask = new HtmlInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        // File tracks show no tags, so this listener ignores its result and passes
                        // TrackInfo2.empty().
                        InfoListener listener = new InfoListener() {

                            @Override
                            public void onInfoReady(TrackInfo trackInfo)
                            {
                                // This screen shows no tags of a file, as for a stream without figures.
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };
                        // Local files are opened from the app's assets, and the playlist folder is
                        // prepended when set. Example: folder "music" and URL "a.mp3" open
                        // "music/a.mp3".
                        if (item.isLocalFile())
                        {
                            MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                            trackInfoTask = metadataTask;
                            try
                            {
                                String fileName = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws IOException when the asset cannot be opened. The
                                // catch then shows the info dialog with no figures.
                                metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                            }
                            catch (IOException e)
                            {
                                // The removal and the fallback dialog are posted rather than run
                                // here, so they happen after this callback returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_PROGRESS_ID);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            LocalInfoTask localTask = new LocalInfoTask(listener);
                            trackInfoTask = localTask;
                            localTask.execute(new String[] { item.url });
                        }
                    }
                }
                else if (handler != null)
                {
                    // Without a pending item, for example after a cancel, the progress dialog
                    // removes itself once this callback has returned.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Must differ from DIALOG_TRACK_INFO (2) and from any dialog id the base class handles in
     * onCreateDialog.
     */
    private static final int DIALOG_PROGRESS_ID = 3;

    /**
     * URL compared by isNewBadHtml, saved and restored with the instance state. volatile makes a
     * write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Finishes a set-as-sound action after the system permission prompt. The request code selects
     * the sound type, and the track comes from pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE:
                // grantResults can be empty when the prompt was interrupted, so the length is
                // checked before reading element 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared on every result, including denials and codes handled by
        // the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When the screen comes back and its playlist is expandable, the manager's last status decides
     * what happens. EXPANDED triggers a new expansion, SAVED a load with a one-day limit, and any
     * other status nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdSupport.onActivityRestart();
            PlaylistStatus status = Audio625290_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally does nothing
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. pendingItem is written only when set, and the
     * scroll offset only while the info dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The offset is read from the live scroll view at save time, so a rotation keeps the
        // reader's place in the description.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // Saving progressWhenReady lets a spinner requested before the menu existed be started
        // again after recreation.
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Binds AudioService, registers the three local receivers and refreshes the playback UI.
     * onStop reverses each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The two flags keep a bind from being started while one is already in progress or done.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // The START action intent is used only for binding. BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.mivorio.dev763908.app1072948.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field to null, so start and stop stay paired.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763908.app1072948.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.Audio625290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625290.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the connection arrives, so the controls show the idle state until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stores the list position whenever the screen leaves the foreground, for
        // restoreListPosition and refreshPlaylistView to use later.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist, cancels the cache pass, unbinds,
     * unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // The save is skipped while the manager is saving or expanding already, since the
        // expansion was asked to save on its own.
        if (playlistExpandable && !Audio625290_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again. audioService itself stays
        // set until onDestroy.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These cached views are looked up again on the next use, through setTrackTitle and
        // refreshPlaybackUi.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancel any track info lookup in progress
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // Release the service
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items marked handled=false, including the shuffle items, are also
     * passed to the base class, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Shuffle changes from the menu show no toast and still go on to the base class.
            case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = false;
                    break;
            case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = false;
                    break;
            // The repeat items change the mode only while a playlist exists. Otherwise they go to
            // the base class.
            case R.id.repeat_mode_off:
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                    }
                    else
                    {
                        handled = false;
                    }
                    break;
            case R.id.repeat_mode_single:
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    }
                    else
                    {
                        handled = false;
                    }
                    break;
            case R.id.repeat_mode_all:
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    }
                    else
                    {
                        handled = false;
                    }
                    break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The share text comes from the service's now-playing text while it has a prepared
            // track, with the current URL added when it is visible. Otherwise it comes from the
            // local list's current item.
            case R.id.share:
                    String nowPlaying = "";
                    // The no_track placeholder is not shared as a title. The text falls through to
                    // the URL, or to the app label fallback below.
                    if (audioService != null && audioService.isPrepared())
                    {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isUrlVisible())
                        {
                            if (nowPlaying.length() > 0)
                            {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + currentItem.url;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    // If nothing could be built, the text names the app through
                    // AppNameHelper.getLabel with defaultColor.
                    if (nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.listening_to,
                                AppNameHelper.getLabel(Audio625290.this, defaultColor));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(intent);
                    break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Comes back from the system write-settings screen started by runWithWriteSettings. If writing
     * is now allowed, the stored action moves on to the storage permission step; if not, the
     * pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Continues only when both pending fields still hold a request. Either field at -1
                // means there is nothing left to finish.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    runWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
