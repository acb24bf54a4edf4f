/*
 * Shows a fixed list of audio tracks with play, pause, seek, shuffle and repeat controls, and
 * drives playback through a bound AudioService instead of playing audio itself. The playlist is
 * either built at once from resource arrays or requested from the Audio625289_PlaylistManager
 * service, whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * the service and registers the receivers, and onStop undoes both. User actions reach the service
 * as intents, and its state, position and text broadcasts return through AudioServiceReceiver to
 * the controls and the list. Row context menus set sounds, share, show track info or manage the
 * download cache.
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
 * Acts as the click listener for the transport buttons and as the list adapter's click and
 * context-menu listener, so taps on buttons and on rows all come back here. Most fields below are
 * filled lazily or asynchronously, which is why nearly every method null-checks them before use.
 */
public class Audio625289 extends MivorioActivity implements
        View.OnClickListener,
        TrackListAdapter.ContextMenuListener,
        TrackListAdapter.ItemClickListener {

    /**
     * Cached views, found lazily by the setters below. onStop sets trackTitleView and seekBar back
     * to null, and playTrackAt also clears trackTitleView, so the next lookup or title refresh
     * starts fresh.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Assigned in onCreate and then used without null checks by playTrackAt,
     * updatePlaybackControls, the click handler and the receivers, so the layout must contain the
     * recycler id.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitleText, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether a new title may overwrite
     * it.
     */
    private String statusText;
    /**
     * Filled only by the service connection callback, so it is null until binding completes and
     * again after onDestroy. onServiceDisconnected leaves it set and only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * The list shown by the adapter. It is replaced by the service's own instance when both
     * describe the same playlist, and by the manager's loaded or expanded playlist when those
     * broadcasts arrive.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Audio625289.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track info dialog state, written by showTrackInfo and saved in onSaveInstanceState, so the
     * dialog can be refilled with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being looked up while the progress dialog is showing; non-null means a
     * lookup is under way. It is saved as a parcelable so that onCreate can tell a lookup was
     * interrupted.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task. It is cancelled from onDestroy and from the progress dialog's
     * cancel listener, and showTrackInfo clears it once a result arrives.
     */
    TaskCallback trackInfoTask;
    /**
     * Restored from and saved to the instance state. isDifferentFromLastBadHtml compares a stream
     * URL with it, and a match makes the track info lookup skip the HTML request and show empty
     * stream info.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding through the playlist manager. It decides
     * whether onStop saves the playlist file and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists, so that
     * onCreateOptionsMenu can start the progress view once the menu is built. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Request to start the first track once both the playlist and the service are available.
     * Whichever of onServiceConnected and setupRecyclerAdapter first sees both consumes it.
     */
    private boolean pendingAutoPlayFirst;
    private boolean retainingInstance;
    /**
     * Holds -1 until onCreate resolves the app label resource, which is used for the fallback
     * share text.
     */
    int appNameRes = -1;
    /**
     * A value of -1 in both fields means no request is pending. Otherwise the type is 1 for
     * ringtone, 2 for notification or 3 for alarm. The type also serves as the permission request
     * code, so onRequestPermissionsResult can pick the sound type from the code and the track from
     * permissionPendingTrack.
     */
    private int permissionRequestType = -1;
    private int permissionPendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. applyThemeColors replaces both at the end of
     * onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private int toolbarSwatchColor;

    /**
     * Together these keep onStart from calling bindService twice. The pending flag is set when a
     * bind is requested, and both are cleared when onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private CacheCallbacks pendingCacheTask;
    private Audio625289.CacheSyncTask cacheSyncTask;
    /**
     * Feature switches, checked both when the context and options menus are built and again when
     * an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of the activity shares it; isParentReachable queries it with the
     * key material.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
    /**
     * Created on the thread that constructs the activity, the main thread, and used to post dialog
     * work from lookup callbacks that may run elsewhere.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none. It is cleared once used, so a later bind or adapter refresh does not start it
     * again.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding is asynchronous, so everything that needs the service waits for this callback. It
     * stores the service, refreshes the controls, reconciles the two playlists and then runs any
     * pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The service is read through serviceRef.get(), and the checks below still allow for a
            // null service.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackControls();
            // When the service is paused on this playlist, the elapsed time starts flashing
            // straight away, as the Paused broadcast would make it do.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist with start index 0 and auto-start off, so it
                // holds the list without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // adopt the service's copy of this playlist
                    playlist = servicePlaylist;
                    // From here the activity and the service share one Playlist object, so index
                    // and state changes made by either are seen by both. The adapter is pointed at
                    // that same object below.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The explicit launch track wins over the play-first request, and both flags are
                // cleared so each request fires at most once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlayFirst = false;
                }
                else if (pendingAutoPlayFirst) {
                    playTrackAt(0);
                    pendingAutoPlayFirst = false;
                }
            }
            // The buttons are refreshed after reconciliation. resolve*Mode reads the saved
            // preferences first, so the saved modes decide the icons.
            updateShuffleButton(resolveShuffleMode());
            updateRepeatButton(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // audio_cache.dat is made the service's current file before the activity-specific file
            // name is passed to mergeAndDelete, so the order of these two calls sets which file is
            // current during the merge.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio625289_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // A cache task saved for later has nowhere to run once the service is gone, so it is
            // dropped.
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, so one full blink takes
     * two ticks. stopTimeBlink stops it and forces the view visible so it is never left hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.mivorio.dev763908.app1072948.R.string.Audio625289_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.mivorio.dev763908.app1072948.R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.mivorio.dev763908.app1072948.R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared across instances, with the key material.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True only when both objects exist and isSamePlaylist says the service holds this list. The
     * transport buttons, the seek bar and AudioServiceReceiver all use it to ignore playback of
     * some other list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Lookup order is the saved preference, then this playlist, then the service, then OFF.
     * loadSavedRepeatMode falls back to the name of OFF when no key is stored, so it returns null
     * only when getAppPreferences does. For example, with nothing saved the result is OFF even if
     * the playlist holds ALL_TRACKS.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Uses the same order as resolveRepeatMode, with SEQUENTIAL as both the stored default and the
     * last resort. With nothing saved, the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A named preference file that holds the shuffle and repeat modes. It is separate from the
     * activity's own getPreferences file, which stores the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev763908.app1072948.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String state = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // setRepeatMode stores mode.name(), so any value it wrote reads back correctly.
            mode = Playlist.RepeatMode.valueOf(state);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String state = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Reads the value setShuffleMode stores under PLAYLIST_MODE; an unknown name would
            // make valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(state);
        }
        return mode;
    }

    /**
     * Creates the adapter on the first call and otherwise points it at the current playlist. It
     * then restores the saved scroll position and consumes a pending auto-play request if the
     * service is already bound. When the service is not bound yet, the request stays set and
     * onServiceConnected handles it.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) { return; }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The activity is passed as context, context-menu listener and item click listener, so
            // row events come back to onItemContextMenu and onItemClick.
            adapter = new TrackListAdapter(this, this, this, playlist, com.mivorio.dev763908.app1072948.R.layout.audio_list_row_audio625289);
            recyclerView.setAdapter(adapter);
        }
        else if (adapter instanceof TrackListAdapter) {
            ((TrackListAdapter)adapter).setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // don't force this playlist to start if another one is already playing
                boolean playingBefore = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback is forced only if the service is still loading or stopped, or is paused
                // on a different playlist. A playlist already playing elsewhere is not interrupted.
                if (audioService.isPreparing() || audioService.isStopped() || (audioService.isPaused() && !playingBefore)) {
                    // play this track
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when playback was not forced, so a later bind does not interrupt
                // the other playlist.
                autoPlayTrack = -1;
                pendingAutoPlayFirst = false;
            }
            else if (pendingAutoPlayFirst) {
                pendingAutoPlayFirst = false;
                // don't force this playlist to start if another one is already playing
                boolean playingBefore = playlist.isSamePlaylist(audioService.getPlaylist());
                // Unlike the launch-track case, a stopped service does not count here. Only a
                // preparing service, or one paused on another list, starts track 0.
                if (audioService.isPreparing() || (audioService.isPaused() && !playingBefore)) {
                    // play first track
                    playTrackAt(0);
                }
            }
        }
    }

    /**
     * Reads the listIndex written by saveListPosition, defaulting to the top row.
     */
    private void restoreListPosition() {
        android.content.SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, plus the playlist's player state and current index,
     * in the activity's private preferences. commit writes synchronously, so the values are on
     * disk when onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, for example when a single row
            // is taller than the list, and 0 is stored instead.
            if (index == RecyclerView.NO_POSITION) { index = 0; }
            android.content.SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager with a partial playlist, then starts the manager service with the EXPAND
     * action and the resource array ids. SAVE_AFTER_EXPANDING asks for the result to be written to
     * the JSON file. The outcome arrives later as a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * refresh progress shows in the meantime.
     */
    private void expandPlaylist() {
        Intent pl = new Intent("com.mivorio.dev763908.app1072948.Audio625289.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio625289_PlaylistManager.class);
        // make sure we've got an initial, partial playlist to avoid a null reference in UI elements
        Playlist.PlaylistExpander initialExpander = new Playlist.PlaylistExpander(this);
        // Uses the same key and settings as the playlist built directly in onCreate, with the
        // modes taken from resolve*Mode.
        initialExpander.key = "Audio625289/playlist_1072948_763908_625289";
        initialExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        initialExpander.shuffleMode = resolveShuffleMode();
        initialExpander.repeatMode = resolveRepeatMode();
        initialExpander.playlistId = this.getClass().getName();
        Audio625289_PlaylistManager.setCurrentPlaylist(initialExpander.build());
        pl.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev763908.app1072948.R.array.Audio625289_track_files);
        pl.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev763908.app1072948.R.array.Audio625289_track_titles);
        pl.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev763908.app1072948.R.array.Audio625289_track_descriptions);
        pl.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev763908.app1072948.R.array.Audio625289_track_types);
        pl.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625289_playlist.json");
        pl.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(pl);
        showRefreshAction();
    }

    /**
     * Publishes the current playlist through the manager's static setter before starting the SAVE
     * action, because the intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent pl = new Intent("com.mivorio.dev763908.app1072948.Audio625289.PlaylistManager.action.SAVE",
                null,
                this,
                Audio625289_PlaylistManager.class);
        pl.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625289_playlist.json");
        Audio625289_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(pl);
    }

    /**
     * Asks the manager to load the saved JSON file unless it is older than the given age. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist. Callers pass 0 while track info is showing and 86,400,000 ms, one day,
     * otherwise.
     */
    private void loadPlaylistIfStale(long staleInMilliseconds) {
        Intent pl = new Intent("com.mivorio.dev763908.app1072948.Audio625289.PlaylistManager.action.LOAD",
                null,
                this,
                Audio625289_PlaylistManager.class);
        pl.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625289_playlist.json");
        pl.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", staleInMilliseconds);
        this.startService(pl);
    }

    /**
     * False for a null URL. True when the URL differs from lastBadHtml, including when lastBadHtml
     * is null.
     */
    private boolean isDifferentFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // true if the cache service knows the file and it exists on disk
    private boolean isCachedFileOnDisk(String fileName) {
        // Needs the cache service bound and a non-empty name; the full path comes from the
        // service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Called from lookup callbacks, so all view work is posted to the handler. The task references
     * are cleared first. The runnable then closes the progress dialog, fills the trackInfo fields
     * from the item and the optional stream figures, and shows the info dialog, which
     * onPrepareDialog fills from those fields.
     */
    private void showTrackInfo(final AudioItem ai, final TrackInfo2 trackInfo2) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // build shoutcast info string
                    String shoutcast = "";
                    // Null and the object returned by TrackInfo2.empty(), compared by reference,
                    // both mean there are no stream figures. In that case the title stays the item
                    // title and the figures text stays empty.
                    if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
                        // define newline string
                        String newline = System.getProperty("line.separator");

                        // build title string
                        String title = ai.title;
                        // A known song title is added below the item title after a blank line. For
                        // a title Radio and a song Tune, the result is Radio, two line separators,
                        // then Tune.
                        if (trackInfo2.getSongTitle().length() > 0) {
                            title += newline + newline + trackInfo2.getSongTitle();
                        }

                        trackInfoTitle = title;

                        // The figures text is built line by line: online or offline status,
                        // current and unique listeners, peak, maximum and bitrate, each from a
                        // formatted string resource.
                        shoutcast += getString(trackInfo2.onlineFlag != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_max_listeners, trackInfo2.maxListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    }
                    else {
                        trackInfoTitle = ai.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    // A new dialog starts at the top; a non-zero scroll only comes from state
                    // restored in onCreate.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The first showDialog call builds the dialog in onCreateDialog. Every call
                    // runs onPrepareDialog, which copies the fields just set into the views.
                    showDialog(2);
                    isDifferentFromLastBadHtml(ai.url);
                }
            });
        }
    }

    /**
     * Looks the view up on first use, so callers work even before the controls are found; a
     * missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev763908.app1072948.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration view.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev763908.app1072948.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in the inactive tint. ONE_TRACK shows the
     * repeat-one icon in the active tint, and ALL_TRACKS shows the plain icon in the active tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(com.mivorio.dev763908.app1072948.R.id.indicator_repeat);
        if (repeatButton != null) {
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev763908.app1072948.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev763908.app1072948.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev763908.app1072948.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev763908.app1072948.R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev763908.app1072948.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown values set the shuffle icon in the inactive tint. SHUFFLE only
     * changes the tint to active and keeps whichever icon is already set.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(com.mivorio.dev763908.app1072948.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev763908.app1072948.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(com.mivorio.dev763908.app1072948.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, redraws the
     * button, stores the mode under PLAYLIST_MODE and shows the optional toast. Turning shuffle on
     * reorders each list once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When both references point at the same instance, it was already shuffled above, so
            // it is not shuffled again.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleButton(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the mode on the service before the local playlist, then updates the button and stores
     * the name under REPEAT_MODE, where resolveRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * One Toast is created and reused, so quick repeated taps replace the message instead of
     * queueing several toasts. Null or empty text shows nothing.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or by tapping outside the dialog runs the cancel listener instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is made visible: pause only when it is asked for and the
     * service is on this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean setPause) {
        boolean showPause = setPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev763908.app1072948.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev763908.app1072948.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) { return; }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then plays only when the adapter returns an item and the service
     * is bound. The service gets this playlist with start index 0 and auto-start off, and a PLAY
     * intent with the track index goes through startService. If the binding has been lost, the
     * same intent is also used to bind again; otherwise the controls are refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is expected to be set by onCreate; the adapter may still be null before the
        // playlist exists.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next updatePlaybackControls take the title from
            // the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Looks the seek bar up again. When the service is playing this playlist, every control is
     * filled from the service; otherwise the bar, times and title are reset to the empty state.
     * When the service is prepared and playing, the progress updater is scheduled one second later
     * and keeps itself going.
     */
    private void updatePlaybackControls() {
        // update seek bar
        seekBar = (SeekBar) findViewById(com.mivorio.dev763908.app1072948.R.id.seekbar);
        if (seekBar != null) {
            boolean enable = audioService != null && isPlayingThisPlaylist();
            if (enable) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // set max
                    seekBar.setMax(audioService.getDuration());
                    // set current title
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(com.mivorio.dev763908.app1072948.R.string.no_track)
                    )) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    // set current position, and set progress
                    int pos = audioService.getCurrentPosition();
                    String text = "";
                    // A value of -1 from the service means no known position, shown as progress 0
                    // and 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    // set total time
                    pos = audioService.getDuration();
                    text = (pos != -1 ? TimeFormat.format(pos) : "0:00");
                    setTotalTimeText(text);

                    // start progress updater
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every second while playing, so this call
                        // only starts the chain.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // listen to the draggable seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // update current position
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // intentionally empty
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // intentionally empty
                    }
                });

                // update play/pause button visibility
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(com.mivorio.dev763908.app1072948.R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so the saved state and later comparisons see
     * the text even when the view is missing.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev763908.app1072948.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, com.mivorio.dev763908.app1072948.R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(com.mivorio.dev763908.app1072948.R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneRadio()) {
            menu.add(1, index, 0, com.mivorio.dev763908.app1072948.R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, com.mivorio.dev763908.app1072948.R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, com.mivorio.dev763908.app1072948.R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, com.mivorio.dev763908.app1072948.R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent cacheServiceIntent = null;
        AudioItem ai;
        switch (item.getGroupId()) {
            // set ringtone / notification sound / alarm sound
            case 1: // Ringtone
                // Setting a sound takes two permission steps: write-settings access first, through
                // the system screen if it is missing, then external storage permission in
                // setSoundWithPermission. Cases 2 and 3 do the same for notification and alarm
                // sounds.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;

            // share
            case 4:
                // Shares plain text built by buildNowPlayingText, falling back to the app name
                // text when that text is empty. A missing playlist or item only shows an error
                // toast.
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null) {
                        ai = playlist.getItem(index);
                        if (ai != null) {
                            String sharing = buildNowPlayingText(ai);
                            if (sharing.length() == 0) {
                                String appName = AppNameHelper.getLabel(Audio625289.this, appNameRes);
                                sharing = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharing);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // show track info
            case 6:
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // lookup for pendingTrackInfoItem.
                if (playlist != null) {
                    ai = playlist.getItem(index);
                    if (ai != null) {
                        pendingTrackInfoItem = ai;
                        showDialog(3);
                    }
                }
                break;

            // cancelling cache queue
            case 13:
                // Cancels the item's download only when the cache service is bound; otherwise
                // nothing happens.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        ai = playlist.getItem(index);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.url);
                        }
                    }
                }
                break;

            // simple playback
            case 14:
            case 15:
                // Groups 14 and 15 both just play the row, like a row click.
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // download into the cache, then play
            case 11:
            {
                // Only playable, non-live items are cached. A PendingIntent that plays this track
                // through AudioService is built and handed to the cache service along with the
                // download. When the service is not bound, the same request goes in a DOWNLOAD
                // intent to AudioCacheService with AUTOPLAY set.
                if (playlist != null) {
                    ai = playlist.getItem(index);
                    if (ai != null && ai.isPlayable() && !ai.streamType.isLive()) {
                        // Each PendingIntent takes its own request code from
                        // RequestCodeGenerator.next().
                        int requestCode = RequestCodeGenerator.next();
                        String parentActivity = this.playlist.id;
                        String title = ai.title;
                        Intent playIntent = new Intent("com.mivorio.dev763908.app1072948.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
                        if (parentActivity != null) {
                            playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_ID", parentActivity);
                        }
                        playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_MANAGER_PREFIX", Audio625289_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TITLE", title);
                        }
                        // add intent for reloading the playlist if the app was removed and this is the first launch
                        Intent loadPlaylistIntent = Audio625289_PlaylistManager.createLoadIntent(
                                this,
                                "Audio625289_playlist.json"
                        );
                        // build pending intent to reload playlist:
                        int loadRequestCode = RequestCodeGenerator.next();
                        // Separate request codes from RequestCodeGenerator.next() keep the two
                        // PendingIntents from replacing each other.
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
                                this,
                                loadRequestCode,
                                loadPlaylistIntent,
                                0
                        );
                        // The reload PendingIntent travels inside the play intent, so both reach
                        // the service together.
                        playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                        PendingIntent sendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (sendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.url, false, true, sendingIntent);
                            } else {
                                cacheServiceIntent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", ai.url);
                                cacheServiceIntent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY_INTENT", sendingIntent);
                                this.startService(cacheServiceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // queue for download into the cache
            case 12:
                // Queues a download without auto-play, either directly on the bound service or
                // through a DOWNLOAD intent with AUTOPLAY false when it is not bound. Live or
                // unplayable items are skipped.
                if (playlist != null) {
                    ai = playlist.getItem(index);
                    if (ai != null && ai.isPlayable() && !ai.streamType.isLive()) {
                        if (audioCacheService == null) {
                            cacheServiceIntent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", ai.url);
                            cacheServiceIntent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY", false);
                            this.startService(cacheServiceIntent);
                        } else {
                            audioCacheService.queueDownload(ai.url);
                        }
                    }
                }
                break;

            // delete it from the cache
            case 19:
                // Deletes the cached copy, either directly through the bound service or through a
                // DELETE intent to AudioCacheService.
                if (playlist != null) {
                    ai = playlist.getItem(index);
                    if (ai != null) {
                        if (audioCacheService == null) {
                            cacheServiceIntent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", ai.url);
                            this.startService(cacheServiceIntent);
                        } else {
                            audioCacheService.deleteDownload(ai.url);
                        }
                    }
                }
                break;

            // simple pause
            case 16:
                // Pauses only when the service is on this playlist and the row is the current
                // track, so a menu on another row does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    boolean shouldPause = playlist.isCurrent(index);
                    if (shouldPause) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        cacheServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(cacheServiceIntent);
                    }
                }
                break;

            // simple stop
            case 17:
                // Stops under the same conditions as the pause case.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    boolean shouldStop = playlist.isCurrent(index);
                    if (shouldStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        cacheServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(cacheServiceIntent);
                    }
                }
                break;

            // rewind and reset the cached size
            case 18:
                // The seek to 0 happens only for the current track of this playlist. The cached
                // size is reset to 0 for the row whenever the cache service is bound. The list is
                // redrawn if either of these happened.
                if (audioService != null && playlist != null) {
                    boolean shouldStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (shouldStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                    }
                    boolean hadServiceCacheItem = false;
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUrl(index), 0);
                        hadServiceCacheItem = true;
                    }
                    if (shouldStop || hadServiceCacheItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
    public void onClick(View v) {
        if (v == null) { return; }
        Intent playIntent;
        int id = v.getId();

        if (id == com.mivorio.dev763908.app1072948.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);

                this.startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == com.mivorio.dev763908.app1072948.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.mivorio.dev763908.app1072948.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.mivorio.dev763908.app1072948.R.id.prev) {
            // Previous goes to the service only while it plays this playlist. Otherwise the local
            // cursor steps back and the list is redrawn to show the new current row.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == com.mivorio.dev763908.app1072948.R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // With another list playing, next only advances the local cursor, with the
                    // MANUAL reason.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == com.mivorio.dev763908.app1072948.R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, so the saved
            // preference decides the starting point.
            Playlist.ShuffleMode mode = resolveShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(com.mivorio.dev763908.app1072948.R.string.audio_shuffle_is_on)
                );
            }
            else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.mivorio.dev763908.app1072948.R.string.audio_shuffle_is_off)
                );
            }
        }
        else if (id == com.mivorio.dev763908.app1072948.R.id.indicator_repeat) {
            Playlist.RepeatMode mode = resolveRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two taps from
            // OFF reach ALL_TRACKS.
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(com.mivorio.dev763908.app1072948.R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.mivorio.dev763908.app1072948.R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(com.mivorio.dev763908.app1072948.R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing while the time view is not cached. Otherwise it stops the blinker and forces
     * the view visible, since a blink could have stopped on the hidden half.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the main thread through seekBar.postDelayed and reposts itself every 1000 ms while
     * the service plays. The chain ends once playback stops, the service is gone, or onStop clears
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        // set current position
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        // set current position
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds title (artist, album, year), leaving out missing parts and their commas. It appends
     * the URL when the item allows it and uses the URL alone when there is no title. For title
     * Song, no artist, album A and year 1999, the text is Song (A, 1999). The result is always
     * wrapped in the listening_to string, even for a null item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (audioItem.isUrlVisible()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.url;
                }
            } else {
                String singleUrl = audioItem.url;
                if (singleUrl != null && singleUrl.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * From API level 23, writing system settings needs a grant the user gives on a system screen,
     * checked with Settings.System.canWrite. Earlier versions have no such check, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Remembers the sound type and row, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from the remembered values. Cancel or back clears them, so no later result acts on a stale
     * request.
     */
    private void requestWriteSettingsThenSet(final int type, final int index) {
        permissionRequestType = type;
        permissionPendingTrack = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev763908.app1072948"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionPendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionPendingTrack = -1;
                    }
                }
        );
    }

    /**
     * Remembers the request, then checks external storage permission. Without it, a rationale
     * dialog or the system prompt is shown with the sound type as request code, and
     * onRequestPermissionsResult finishes the job. With it, the sound is set now and the pending
     * values are cleared.
     */
    private void setSoundWithPermission(int type, int index) {
        permissionRequestType = type;
        permissionPendingTrack = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the type stored at the start of this
                                        // call, so the result callback can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio625289.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestType = -1;
                                        permissionPendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionPendingTrack = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // request codes 1-3 map to the ringtone manager's sound types
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionPendingTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionPendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionPendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionPendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionPendingTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionPendingTrack != -1) {
                    setSoundWithPermission(permissionRequestType, permissionPendingTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionPendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports a radio unless the phone type is PHONE_TYPE_NONE; a missing telephony service also
     * counts as having a radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if(telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones, that the device has a phone radio. An item
     * that passes is sent to SetRingtoneService with the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.streamType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
            }
            // Reached when the index is invalid or the playlist returned no item.
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass only these three.
     */
    private String getSoundTypeName(int type) {
        int nameRes = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = com.mivorio.dev763908.app1072948.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = com.mivorio.dev763908.app1072948.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = com.mivorio.dev763908.app1072948.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameRes);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or missing storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Returns whether the item was fully handled; false lets onOptionsItemSelected pass it to the
     * base class. Shuffle choices always return false after applying. Repeat choices apply only
     * when there is a playlist and fall through to false otherwise. Refresh saves the list
     * position and starts a new expansion.
     */
    private boolean onActionClick(int itemId) {
        if (itemId == com.mivorio.dev763908.app1072948.R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            return false;
        }
        else if (itemId == com.mivorio.dev763908.app1072948.R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            return false;
        }
        else if (itemId == com.mivorio.dev763908.app1072948.R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
        }
        else if (itemId == com.mivorio.dev763908.app1072948.R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
        }
        else if (itemId == com.mivorio.dev763908.app1072948.R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
        }
        else if (itemId == com.mivorio.dev763908.app1072948.R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            return true;
        }
        else if (itemId == com.mivorio.dev763908.app1072948.R.id.share) {
            // prepare share intent
            String sharing = "";
            // The share text prefers the service's prepared track title, skipping the no_track
            // placeholder, plus its current item's URL when that is visible. Without a prepared
            // service it falls back to the playlist's current item, and finally to the app name.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev763908.app1072948.R.string.no_track))) {
                    sharing = getString(com.mivorio.dev763908.app1072948.R.string.listening_to, title);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isUrlVisible()) {
                    if (sharing.length() > 0) {
                        sharing += " ";
                    }
                    sharing += item.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                sharing = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (sharing.length() == 0) {
                String appName = AppNameHelper.getLabel(Audio625289.this, appNameRes);
                sharing = getString(R.string.listening_to, appName);
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sharing);

            startActivity(intent);
            return true;
        }
        else if (itemId == com.mivorio.dev763908.app1072948.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        }
        else if (itemId == com.mivorio.dev763908.app1072948.R.id.goto_current_track) {
            Toast.makeText(this, com.mivorio.dev763908.app1072948.R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Inflates the controls stub, wires the buttons and the list, and restores the saved dialog
     * and refresh state. It then either builds the playlist directly from resource arrays or waits
     * for the playlist manager. The service is bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.mivorio.dev763908.app1072948.R.string.Audio625289_activity_title);
        ViewStub stub = (ViewStub)findViewById(com.mivorio.dev763908.app1072948.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev763908.app1072948.R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated view keeps the id from its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev763908.app1072948.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev763908.app1072948.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(com.mivorio.dev763908.app1072948.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.mivorio.dev763908.app1072948.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.mivorio.dev763908.app1072948.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.mivorio.dev763908.app1072948.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.mivorio.dev763908.app1072948.R.id.recycler);
        // The layout must contain this id, since the recycler is used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio625289.this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameRes == -1) {
            this.appNameRes = AppNameHelper.getLabelResId(this);
        }

        // The local flag is also set true when a lookup was interrupted, so the load below then
        // uses a max age of 0. For example, a restored pending item leads to
        // loadPlaylistIfStale(0).
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key LastBad7Html matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // Refresh progress state is restored so that onCreateOptionsMenu can show the progress
            // again.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        // The launch track is read only on a fresh start, so recreation after a rotation does not
        // replay it.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlayFirst = false;

        // If the manager is already loading or expanding, no new request is made. On a fresh start
        // only the flags are recomputed, and the refresh progress is shown while an expansion
        // runs.
        boolean expanding = Audio625289_PlaylistManager.isLoadingOrExpanding(this);

        if (!expanding) {
            // check if the playlist is expandable
            playlistExpandable = Playlist.needsExpansion(this,
                    com.mivorio.dev763908.app1072948.R.array.Audio625289_track_types,
                    com.mivorio.dev763908.app1072948.R.array.Audio625289_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale((this.showingTrackInfo || showingTrackInfo) ? 0 : (60 * 60 * 24 * 1000));
            }
            else {
                // create a new expander
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // set the playlist key
                expander.key = "Audio625289/playlist_1072948_763908_625289";
                // add resources and expand
                expander = expander.withTracks(
                        this,
                        com.mivorio.dev763908.app1072948.R.array.Audio625289_track_files,
                        com.mivorio.dev763908.app1072948.R.array.Audio625289_track_titles,
                        com.mivorio.dev763908.app1072948.R.array.Audio625289_track_descriptions,
                        com.mivorio.dev763908.app1072948.R.array.Audio625289_track_types
                );
                // A list that needs no expansion is built here synchronously from the four
                // resource arrays, with the saved modes, and shown at once.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.playlistId = this.getClass().getName();
                // build and set
                this.playlist = expander.build();
                setupRecyclerAdapter();
            }
        }
        else {
            // Flags are recomputed only on a fresh start; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this,
                        com.mivorio.dev763908.app1072948.R.array.Audio625289_track_types,
                        com.mivorio.dev763908.app1072948.R.array.Audio625289_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio625289_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(com.mivorio.dev763908.app1072948.R.id.contentAdLayout);
        AdSupport.refresh();

        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(com.mivorio.dev763908.app1072948.R.id.contentAdLayout);
        AdSupport.refresh();
    }

    @Override
    public void onDestroy() {
        // cancel and release the track info task
        if (trackInfoTask!=null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev763908.app1072948.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev763908.app1072948.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(int iVibrantColor, int iPrimaryColor) {
        if (iVibrantColor != -1) {
            this.toolbarSwatchColor = iVibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev763908.app1072948.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyThemeColors(iPrimaryColor);
    }

    /**
     * activeColor becomes the given primary color, or, for -1, the toolbar theme's primary color;
     * it stays unchanged if no toolbar theme is set. inactiveColor starts equal to it and is
     * replaced by getAccentColor for the toolbar theme, with activeColor as the second argument.
     * The buttons, times and title are then tinted, with shuffle and repeat in the inactive color.
     */
    private void applyThemeColors(int iPrimaryColor) {
        // set the active / inactive color set; -1 means take it from the toolbar theme
        if (iPrimaryColor == -1) {
            int iTheme = ThemeUtils.getThemeAttrId(this,
                    com.mivorio.dev763908.app1072948.R.attr.toolbar_theme);
            if (iTheme != 0)
            {
                iPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, iTheme));
                this.activeColor = iPrimaryColor;
            }
        } else {
            this.activeColor = iPrimaryColor;
        }

        this.inactiveColor = this.activeColor;

        int iThemeID = ThemeUtils.getThemeAttrId(this,
                com.mivorio.dev763908.app1072948.R.attr.toolbar_theme);
        if (iThemeID != 0)
        {
            this.inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, iThemeID), this.activeColor);
        }

        ImageView imageView = (ImageView) findViewById(com.mivorio.dev763908.app1072948.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev763908.app1072948.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.mivorio.dev763908.app1072948.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(com.mivorio.dev763908.app1072948.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev763908.app1072948.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev763908.app1072948.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev763908.app1072948.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev763908.app1072948.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.mivorio.dev763908.app1072948.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onActionClick(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * If the refresh item exists, its action view is expanded as a progress indicator. Otherwise
     * the flag defers that to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a menu built later shows no progress.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev763908.app1072948.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio625289.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763908.app1072948.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.Audio625289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625289.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio625289.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdSupport.onActivityRestart();
            PlaylistStatus status = Audio625289_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio625289_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset comes from the live dialog view, so it is read only while the info
        // dialog is showing. Otherwise no offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    View videoHeading;
                    View videoLine;
                    TextView videoLabel;
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String text = getString(R.string.track_has_no_title);
                        // An empty or missing title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        }
                        title.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.artist_line);
                    TextView artistLabel = (TextView) trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistLabel != null) {
                            artistLabel.setText(trackInfoArtist);
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                    }

                    videoHeading = trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.album_heading);
                    videoLine = trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.album_line);
                    videoLabel = (TextView) trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (videoHeading != null) {
                            videoHeading.setVisibility(View.VISIBLE);
                        }
                        if (videoLine != null) {
                            videoLine.setVisibility(View.VISIBLE);
                        }
                        if (videoLabel != null) {
                            videoLabel.setText(trackInfoAlbum);
                            videoLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (videoHeading != null) {
                            videoHeading.setVisibility(View.GONE);
                        }
                        if (videoLine != null) {
                            videoLine.setVisibility(View.GONE);
                        }
                        if (videoLabel != null) {
                            videoLabel.setVisibility(View.GONE);
                        }
                    }

                    videoHeading = trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.year_heading);
                    videoLine = trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.year_line);
                    videoLabel = (TextView) trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (videoHeading != null) {
                            videoHeading.setVisibility(View.VISIBLE);
                        }
                        if (videoLine != null) {
                            videoLine.setVisibility(View.VISIBLE);
                        }
                        if (videoLabel != null) {
                            videoLabel.setText(trackInfoYear);
                            videoLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (videoHeading != null) {
                            videoHeading.setVisibility(View.GONE);
                        }
                        if (videoLine != null) {
                            videoLine.setVisibility(View.GONE);
                        }
                        if (videoLabel != null) {
                            videoLabel.setVisibility(View.GONE);
                        }
                    }

                    videoHeading = trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.shoutcast_heading);
                    videoLine = trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.shoutcast_line);
                    videoLabel = (TextView) trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (videoHeading != null) {
                            videoHeading.setVisibility(View.VISIBLE);
                        }
                        if (videoLine != null) {
                            videoLine.setVisibility(View.VISIBLE);
                        }
                        if (videoLabel != null) {
                            videoLabel.setText(trackInfoShoutcast);
                            videoLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (videoHeading != null) {
                            videoHeading.setVisibility(View.GONE);
                        }
                        if (videoLine != null) {
                            videoLine.setVisibility(View.GONE);
                        }
                        if (videoLabel != null) {
                            videoLabel.setVisibility(View.GONE);
                        }
                    }

                    videoHeading = trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.description_heading);
                    videoLine = trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.description_line);
                    videoLabel = (TextView) trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (videoHeading != null) {
                            videoHeading.setVisibility(View.VISIBLE);
                        }
                        if (videoLine != null) {
                            videoLine.setVisibility(View.VISIBLE);
                        }
                        if (videoLabel != null) {
                            videoLabel.setText(trackInfoDescription);
                            videoLabel.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the
                            // description text. The offset is restored only when a description is
                            // present.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(com.mivorio.dev763908.app1072948.R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (videoHeading != null) {
                            videoHeading.setVisibility(View.GONE);
                        }
                        if (videoLine != null) {
                            videoLine.setVisibility(View.GONE);
                        }
                        if (videoLabel != null) {
                            videoLabel.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams get an HTML lookup unless their URL equals lastBadHtml, in which
                // case empty stream info is shown immediately. Other items read metadata from an
                // asset file descriptor for local files, or through a LocalInfoTask otherwise, and
                // their callback shows the item with empty stream figures.
                final AudioItem ai = pendingTrackInfoItem;
                if (ai != null) {
                    if (ai.streamType.isLive()) {
                        if (!isDifferentFromLastBadHtml(ai.url)) {
                            showTrackInfo(ai, TrackInfo2.empty());
                            break;
                        }
                        else {
                            pendingTrackInfoItem = ai;
                            HtmlInfoTask.Listener callback = new HtmlInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo2) {
                                    showTrackInfo(ai, trackInfo2);
                                }
                            };
                            HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{ai.url});
                        }
                    }
                    else {
                        pendingTrackInfoItem = ai;
                        InfoListener callback = new InfoListener() {
                            @Override
                            public void onInfoReady(TrackInfo trackInfo) {
                                // This screen shows no tags of a file, as for a stream without figures.
                                showTrackInfo(ai, TrackInfo2.empty());
                            }
                        };
                        if (ai.isLocalFile()) {
                            MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                            trackInfoTask = metadataTask;
                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                String path = ai.url;
                                // A non-empty folder is prefixed to the asset path; for folder
                                // audio and URL a.mp3, the path is audio/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                metadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                // post to UI thread
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    showTrackInfo(ai, TrackInfo2.empty());
                                                }
                                            }
                                    );
                                }
                            }
                        }
                        else {
                            LocalInfoTask infoTask = new LocalInfoTask(callback);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{ai.url});
                        }
                    }
                }
                else {
                    // nothing to look up: post to UI thread
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                }
                        );
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev763908.app1072948.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev763908.app1072948.R.string.audio_context_menu_track_info)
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
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev763908.app1072948.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling the progress dialog cancels the running lookup and removes the
                    // dialog. With no task running, nothing is cleared.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;

        item = menu.findItem(com.mivorio.dev763908.app1072948.R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = resolveShuffleMode();
                MenuItem shuffleMenuItem = subMenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.mivorio.dev763908.app1072948.R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                // Defaults to the off entry, which is used for OFF and any other value.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = subMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // hands the given playlist to the service, keeping the current track where possible
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Playlist.reset() runs first. If the service's list matches the current playlist, the
        // index is left alone. If it is a different list altogether, the method returns without
        // handing anything over. Otherwise the service's current track is located in the new list,
        // first by item and then by URL. The new list then takes the service's player state and
        // becomes the service's playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlayList = audioService.getPlaylist();
            if (servicePlayList != null) {
                Playlist.reset();
                if (!servicePlayList.matches((Object) playlist)) {
                    if (!servicePlayList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlayList.getCurrentIndex();
                    // The service's index is kept when its item still equals the service's current
                    // item. For example, if index 3 points at X while Y plays, Y is searched for,
                    // and finding it at 5 gives index 5. If it is not found, the result is -1,
                    // which isValidIndex rejects, leaving the new list's index unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlayList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev763908.app1072948.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the current one and
     * is pushed to the service, a failed load starts an expansion, and an expansion error stops
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev763908.app1072948.Audio625289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares against the old
                // one: true when the service has no playlist or holds this one.
                boolean playingBefore = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audio625289_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes are re-applied because the loaded list carries its own.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleButton(resolveShuffleMode());
                    updateRepeatButton(resolveRepeatMode());
                    // A loaded list is written back to the file. The expanded case below skips
                    // this step because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylistFile();
                    if (playingBefore) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev763908.app1072948.Audio625289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev763908.app1072948.Audio625289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingBefore = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audio625289_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleButton(resolveShuffleMode());
                    updateRepeatButton(resolveRepeatMode());
                    if (playingBefore) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev763908.app1072948.Audio625289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev763908.app1072948.Audio625289.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING has an
                    // effect, which is to hide the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Updates the controls from AudioService broadcasts, ignoring all of them unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) { return; }

            if ("com.mivorio.dev763908.app1072948.broadcast.STATE_CHANGED".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
                // interpret the state
                AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(statusName);
                // valueOf needs the STATE extra to be a PlayerState constant name. Stopped resets
                // the bar and time, Preparing shows the new title with the pause button, Paused
                // starts the blinking time, and Playing refreshes every control. The list is
                // redrawn after each state.
                switch (playbackState) {
                    case Stopped: // set playback button to play
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.mivorio.dev763908.app1072948.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked only if it is not already the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Preparing: // set playback button to pause
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused: // start blinking
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing: // stop blinking
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev763908.app1072948.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is not cached.
                if (seekBar != null) {
                    // set position
                    int position = intent.getIntExtra("com.mivorio.dev763908.app1072948.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev763908.app1072948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder.
                if (statusName == null || statusName.length() == 0) {
                    statusName = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // ignore the now playing text (it's probably left over from before)
                    statusName = "";
                }
                setTrackTitleText(statusName);
            }
            else if (!"com.mivorio.dev763908.app1072948.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev763908.app1072948.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; the first test excludes TRACK_CHANGED.
                String message = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    // brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set to the owning activity before execute, since doInBackground reads its
         * playlist and services through it.
         */
        Audio625289 activity;

        /**
         * Runs on a worker thread. Items known to the cache service have their cached flag matched
         * to the files on disk and to the cache setting. With the audio service bound, queued
         * downloads are queued again when allowed, and the current item's state follows the
         * player. Returns true when anything changed, so the list is redrawn.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            // With another list playing, currentItem is an empty item, so no row
                            // counts as current.
                            boolean isCurrent = audioItem.isSameItem(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged item loses the flag when caching is off or its file is
                                // gone. An unflagged DOWNLOADED item gets the flag if the file
                                // exists; otherwise its state drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again when downloads are allowed. An
                                // item still marked PLAYING or STREAMING that is not the current
                                // track of this list is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isPlayable() && !audioItem.streamType.isLive()) {
                                        activity.audioCacheService.queueDownload(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other player state it is left as it is.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached flags are reconciled and playback
                    // states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only after a run that was not cancelled and changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
