/*
 * Shows one fixed list of audio tracks with transport controls (play, pause, previous, next, seek,
 * shuffle, repeat) and per-track context actions such as track info, share, ringtone, download and
 * queue. The track list becomes a Playlist in one of two ways: directly from resource arrays in
 * onCreate, or through the Audio625298_PlaylistManager service, which loads, expands and saves a
 * JSON file and answers with local broadcasts to PlaylistManagerReceiver. Playback runs in
 * AudioService, bound in onStart and unbound in onStop; the activity hands it the playlist and
 * sends play, pause and stop intents, and AudioServiceReceiver updates the controls from its
 * broadcasts. The playlist field is shared by the activity, the TrackListAdapter and, when they
 * hold the same list, the service. isPlayingPlaylist gates most UI work. Repeat and shuffle modes
 * are kept in shared preferences so they survive restarts and are available before the service
 * connects.
 */
package com.mivorio.dev763908.app1072948;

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
 * Audio list activity
 */
public class Audio625298 extends MivorioActivity implements
        View.OnClickListener,
        TrackListAdapter.ContextMenuListener,
        TrackListAdapter.ItemClickListener
{
    // constants
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev763908.app1072948.AudioActivity";
    /**
     * Stored value is a Playlist.RepeatMode name, read back with valueOf in loadRepeatModePref.
     */
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Stored value is a Playlist.ShuffleMode name; the key text differs from the constant's name,
     * and changing it would make loadShuffleModePref fall back to SEQUENTIAL for existing
     * installs.
     */
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Each context menu constant is used as the menu group id; items carry the list position as
     * their item id. The three sound constants are also passed as permission request codes, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Groups 11 to 19 are dispatched in onContextItemSelected; like the lower ids, each takes the
     * list position from the menu item id.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_QUEUE = 12;
    private static final int CONTEXT_MENU_REMOVE_FROM_QUEUE = 13;
    private static final int CONTEXT_MENU_INSTANT_PLAY = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REPLAY = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
    /**
     * Track info is tested before the switch in onContextItemSelected, so its value must stay
     * distinct from every other group id.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * The accent color
     */
    private int accentColor = (int)0xdfffffff;
    /**
     * The color to use on tint-capable widgets
     */
    private int iconTint = (int)0xdfffffff;
    /**
     * Resource id of the app label, resolved once in onCreate while still -1; share actions use it
     * to build a fallback text when no track can be described.
     */
    int fallbackTextId = -1;

    /**
     * Ringtone saving features enabled?
     */
    private boolean ringtoneEnabled = true;
    /**
     * Notification sound features enabled?
     */
    private boolean notificationEnabled = true;
    /**
     * Alarm sound features enabled?
     */
    private boolean alarmEnabled = true;
    /**
     * The share sound features enabled?
     */
    private boolean shareEnabled = true;
    /**
     * Should share be included on options menu?
     */
    private boolean showShareAction = true;

    /**
     * Shared by every instance of this activity; isParentReachable queries it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean defaultEnabled = true;

    // instance vars
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the list position of the item whose sound is being set, copied
     * from the position argument; -1 together with pendingRequestCode -1 means no request is
     * waiting.
     */
    private int pendingRingtoneType = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Broadcast receiver for audio service events
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Broadcast receiver for ringtone events
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Handle on our toast
     */
    private Toast toast = null;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack and
     * onStart check it before binding again.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested so onStart does not issue a second bindService while the
     * first is still pending; cleared with serviceBound in onStop.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceRef and null until the first connection; onDestroy clears it,
     * and every use is guarded by a null check.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist shown in the list; onServiceConnected may swap it for the service's own
     * instance when both describe the same list, so index and player state match the service.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks playlistTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Which visibility the next blink tick applies: true means the next tick shows the current
     * time, false means it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    // toggles the current time display on and off
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each run flips the time text once, so repeated runs by BlinkController make it blink;
        // nothing happens before the view has been looked up.
        @Override
        public final void run() {
            if (Audio625298.this.currentTimeView != null) {
                TextView textView;
                int visibility;
                if (Audio625298.this.blinkVisible) {
                    textView = Audio625298.this.currentTimeView;
                    // 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the view's space,
                    // so the controls do not shift while blinking.
                    visibility = 0;
                } else {
                    textView = Audio625298.this.currentTimeView;
                    visibility = 4;
                }
                textView.setVisibility(visibility);
                // Flipped after applying, so starting from false the first tick hides the text,
                // the second shows it, and so on.
                Audio625298.this.blinkVisible = !Audio625298.this.blinkVisible;
            }
        }
    });

    /**
     * True when the track resources need expansion through the playlist manager; restored from
     * instance state and used by onStop to save and by onRestart to reload the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available; consumed by
     * onServiceConnected or refreshList.
     */
    private boolean autoPlayPending;
    // dialog management
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info ScrollView, saved in onSaveInstanceState and reapplied
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; onPrepareDialog for id 3 reads it to pick a fetch
     * task, and it is saved as a parcelable so a fetch can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TaskCallback metadataTask;
    /**
     * A live-stream URL equal to this is not fetched again by shouldFetchUrl; volatile makes a
     * write from another thread visible to the UI thread.
     */
    volatile String lastFailedUrl;

    // ui elements
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    // cache syncing
    private CacheSyncTask cacheSyncTask;

    /**
     * Set when the activity retains a non-configuration instance and reset in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none, and it
     * is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * The refresh menu item, or null when the menu lacks it; its action view is expanded and
     * collapsed as a progress indicator.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh started before the menu existed, so onCreateOptionsMenu can start the
     * animation once refreshItem is found.
     */
    private boolean refreshProgressPending;
    /**
     * Controls whether the refresh item stays in the options menu; set only for playlists that
     * need expansion.
     */
    private boolean refreshActionNeeded;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string to decide whether the
     * title may be replaced.
     */
    private String statusText;

    /**
     * Receives the AudioService binder requested in onStart or playTrack; this is where pending
     * auto-play runs, because playTrack needs the service reference.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // called when we connect to sound-playing service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // audioService must already be set here, because updatePlayerUi and isPlayingPlaylist
            // read it.
            serviceBound = true;
            // Refreshes seek bar, times, title and buttons from the service's current state.
            updatePlayerUi();
            // A service already paused on this list resumes the time blinking it would show while
            // paused.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the displayed list with the service's list before any auto-play, so the
            // play intent refers to the right list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this list, the activity adopts the service's
                    // instance and gives it to the adapter, so the current index and row states
                    // shown are the service's.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or absent service list receives ours, with autostart off so binding
                    // alone does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launch intent wins over autoPlayPending; both are
                // cleared so the request is not replayed on a later reconnection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Both getters read preferences first, so the indicators reflect the saved choice even
            // if the service reports another mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Connection for the audio cache service; until it connects, context actions fall back to
     * sending intents to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // called when we connect to caching service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // set our cache file name
            audioCacheService.setCurrent("audio_cache.dat");
            // Runs after setCurrent, with the activity-specific cache file name.
            audioCacheService.mergeAndDelete("Audio625298_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The playlist task is dropped along with the connection.
            playlistTask = null;
        }

    };

    /**
     * Moves the seek bar and elapsed time once a second while the service is playing; it stops
     * rescheduling itself when playback stops, and updatePlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; ProgressBar clamps the -1 to 0 and the
                    // elapsed time reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar uses the view's message queue, and the loop
                        // continues only while isPlaying is true.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Constructs a description of a track for use in sharing
     * @param item track to get description of
     * @return a descriptive string
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year) url" from whichever parts are non-empty; an item
        // without a title is described by its URL alone, and a null item gives an empty
        // description, which is still wrapped in listening_to below.
        String trackDesc = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasTrackYear = trackYear != null && trackYear.length() > 0;
                String displayName = trackName;
                // Example: title "Song", artist "A", album "B", no year gives "Song (A, B)"; title
                // "Song" with only an album "B" gives "Song (B)"; with no extra parts the title
                // stays bare.
                if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
                    displayName = trackName + " (";
                    if (hasTrackArtist) {
                        displayName = displayName + trackArtist;
                        if (hasTrackAlbum) {
                            displayName = displayName + ", " + trackAlbum;
                        }
                        if (hasTrackYear) {
                            displayName = displayName + ", " + trackYear;
                        }
                    } else if (hasTrackAlbum) {
                        // Without an artist, the album opens the parentheses and any year follows
                        // after a comma.
                        displayName = displayName + trackAlbum;
                        if (hasTrackYear) {
                            displayName = displayName + ", " + trackYear;
                        }
                    } else if (hasTrackYear) {
                        // Only a year is present, so it appears alone inside the parentheses.
                        displayName = displayName + trackYear;
                    }
                    displayName = displayName + ")";
                }
                String trackUri = "";
                // The URL is appended, after a single space, only when the item allows showing it;
                // otherwise trackUri stays empty.
                if (item.isUrlVisible()) {
                    if (displayName.length() > 0) {
                        displayName = displayName + " ";
                    }
                    trackUri = item.url;
                }
                trackDesc = displayName + trackUri;
            } else {
                // Untitled item: the description is its URL when non-empty, else it stays empty.
                String itemUri = item.url;
                if (itemUri != null && itemUri.length() > 0) {
                    trackDesc = item.url;
                }
            }
        }
        // Every path ends here, so callers always receive the listening_to format filled with the
        // description.
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Step after write-settings access in the ringtone flow: records what was asked, obtains
     * storage permission if needed, then sets the sound. When permission is missing, the work
     * resumes in onRequestPermissionsResult with requestCode.
     */
    private void requestStoragePermission(int requestCode, int position) {
        // Kept so the rationale dialog and onActivityResult can continue the same request later.
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for an explanation after an earlier denial, so a confirmation is
            // shown first and the permission request is made only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    default:
                                    // The default label shares the negative branch, so any button
                                    // other than OK abandons the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, which
                                        // onRequestPermissionsResult maps back to the sound type.
                                        ActivityCompat.requestPermissions(Audio625298.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog abandons the request exactly like Cancel.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // No rationale needed: ask directly; the answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already held: menu id 1, 2 and 3 map to type codes 1, 2 and 4, the same
        // numeric values as RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and
        // the only codes getRingtoneTypeName accepts.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                setRingtoneFromItem(position, 1);
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                setRingtoneFromItem(position, 2);
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                setRingtoneFromItem(position, 4);
                break;
            default:
                break;
        }
        // Reached only when the sound was set directly; the other paths clear these in their
        // callbacks.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAgeMillis as
     * its age limit; onCreate and onRestart pass 86400000 ms (24 hours) and onCreate passes 0 when
     * restoring. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.action.LOAD", null,
                this, Audio625298_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625298_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream from streaming-server metadata; null or the
     * shared empty TrackInfo2 leaves only the item's title and description.
     */
    private void setShoutcastTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // The empty instance is recognised by identity, so only the object returned by
        // TrackInfo2.empty() counts as "no info".
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is added after a blank line; for example item title "Station"
            // and song "Tune" become "Station", an empty line, then "Tune".
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines (status, current and unique listeners, peak, maximum, bitrate) joined by
            // the system line separator, with none after the last.
            shoutcastText = new StringBuilder()
                    .append(getString(info.onlineFlag != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so onPrepareDialog hides those sections for streams.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Completes a live-stream info fetch: clears the fetch state at once, then swaps the progress
     * dialog for the info dialog on the main thread.
     */
    private void showShoutcastInfo(final AudioItem item, final TrackInfo2 info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are never on screen together.
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchUrl(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it with iconTint, SHUFFLE keeps the icon and tints it
     * with accentColor, and any other mode resets the icon with iconTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorId;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = this.iconTint;
                    break;
                case SHUFFLE:
                    colorId = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the new mode to both the displayed list and the service's list, shuffling each once,
     * then updates the indicator, preferences and optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (this.playlist != null) {
            // The mode is stored before shuffling, in case shuffle consults it.
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist currentPlaylist;
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
            // shuffle the playing list unless it already shares the displayed order
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !currentPlaylist.isSameInstance(this.playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        // The mode is saved by enum name; loadShuffleModePref reads it back with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_SHUFFLE_MODE, newMode.name());
                // commit writes synchronously, so the value is already stored when getShuffleMode
                // runs next.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconTint, ONE_TRACK the repeat-one icon in accentColor,
     * ALL_TRACKS the plain icon in accentColor; other values reset to the plain icon with
     * iconTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorId;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = this.iconTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = this.accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The final SRC_IN filter applied after the switch replaces this one, leaving
                    // ALL_TRACKS in accentColor.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = this.accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode rather than through its
     * playlist; the displayed playlist, indicator and preferences follow.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by
     * DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; back or an outside tap goes to
     * cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause appears only when the service is playing and
     * holds this activity's playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        // Views are looked up once and cached; onStop does not clear these two, unlike titleView
        // and seekBar.
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks the file at the
     * path the cache service derives from the name.
     */
    private boolean isCacheFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Null URLs are never fetched; otherwise only the URL that failed last is skipped.
     */
    private boolean shouldFetchUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * Confirms with the user, then opens the system screen for granting write-settings access; the
     * result returns through onActivityResult with request code 50, which continues with
     * requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            default:
                            // Every button except OK abandons the request and clears the pending
                            // values.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen is opened for this app's package URI, so the user
                                // lands directly on this app's setting.
                                intent.setData(Uri.parse("package:com.mivorio.dev763908.app1072948"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // points the audio service at the new playlist, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new list exist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Static reset on Playlist, done before the comparisons below.
                Playlist.reset();
                // If the service plays the displayed list, the new list takes over without index
                // changes; otherwise it takes over only when it is the same playlist, and the
                // return leaves a service playing a different list untouched.
                if (!currentPlaylist.matches((Object) this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if it points at the item
                    // the service is actually playing; otherwise the playing item is searched in
                    // the new list, first as an item and then by URL.
                    int position = currentPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(currentPlaylist.getItem(position), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copying the player state lets the rows show playing or paused for the right
                // track.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached when the service has no list, when it holds the displayed list, or when it
            // holds the same playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the one on screen instead of queueing
            // behind it.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyToolbarColors(int color) {
        // -1 means no color supplied: the toolbar theme's primary color becomes the accent; if the
        // theme attribute is missing, the accent keeps its last value.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, themeId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // iconTint defaults to the accent and is replaced by the toolbar theme's accent color when
        // that theme exists, with accentColor passed as the fallback.
        this.iconTint = this.accentColor;
        int themeId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.iconTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, themeId), this.accentColor);
        }
        // Transport buttons and time texts use accentColor; the shuffle and repeat indicators use
        // iconTint.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, position valid and item
        // found, not a live stream, and for type 1 a device with telephony. Each failure shows a
        // long toast naming the problem; success starts SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be saved as a sound file, so they are rejected before
                    // any service work.
                    if (item.streamType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type (1) needs telephony; notification and alarm sounds
                    // are allowed on devices without it.
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder that locates its file,
                    // and the type code.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String totalTime) {
        // Looked up lazily and cached; a layout without the view just skips the text.
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(totalTime);
    }

    private void playTrack(int position) {
        // The displayed list's index moves first, so the service receives the list already
        // pointing at the track.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        // Nothing is sent without an item at that adapter position or without a connected service;
        // in that case only the index above has changed.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            // The play intent targets the service's own class and action, with the chosen index as
            // TRACK_INDEX.
            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", position);
            startService(i);
            // Clearing titleView makes the next updatePlayerUi take the title from the service's
            // now-playing text instead of keeping the old one.
            this.titleView = null;
            // this will bind the service, if needed
            if (!this.serviceBound) {
                // The same intent is used to bind, and onServiceConnected then refreshes the UI.
                this.serviceBinding = true;
                bindService(i, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(currentTime);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only 1, 2 and 4 are valid; any other code throws, and every caller here passes one of
        // those three.
        switch (ringtoneType) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so later comparisons see the latest
        // title.
        this.statusText = title;
        if (this.titleView == null)
            this.titleView = (TextView) findViewById(R.id.track_title);
        if (this.titleView != null)
            this.titleView.setText(title);
    }

    /**
     * Asks the playlist manager service to rebuild the list from the track resource arrays and
     * save it afterwards; the answer comes as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio625298_PlaylistManager.class);
        // The seed carries the same key, source, modes and id as the list onCreate builds
        // directly, so both paths give comparable playlists.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio625298/playlist_1072948_763908_625298";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The seed is stored in the manager's static slot before startService, so it is in place
        // when the service handles the intent.
        Audio625298_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio625298_track_files);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio625298_track_titles);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio625298_track_descriptions);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio625298_track_types);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625298_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh item spins until PlaylistManagerReceiver sees EXPANDED or an ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }

    /**
     * Refresh the list when coming back into view or when command issued
     */
    private void refreshList() {
        // Called before the recycler exists would do nothing.
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only give it the current playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio625298));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scroll is restored from the position saved by saveListState.
        restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different list;
            // for example a service paused on this same list keeps its state and the request is
            // dropped.
            if (this.autoPlayTrack >= 0) {
                boolean duplicate = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !duplicate)) {
                    playTrack(this.autoPlayTrack);
                }
                // The requested track is consumed whether or not playback started.
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                // Same rule as the explicit track, applied to track 0.
                boolean duplicate = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !duplicate)) {
                    playTrack(0);
                }
            } else {
                // No auto-play request: autoPlayPending is already false.
                return;
            }
            // Reached only from the two auto-play branches, so each request runs at most once.
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preference file for the modes, separate from the activity preferences that hold
        // the list scroll.
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Force loading of repeat and shuffle from preferences
        // instead of waiting for the AudioService bind.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Force loading of repeat and shuffle from preferences
        // instead of waiting for the AudioService bind.
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            String sMode = prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(sMode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            String sMode = prefs.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(sMode);
        }
        return shuffleMode;
    }

    private void restoreListScroll() {
        // getPreferences uses this activity's own preference file, where saveListState writes
        // "listIndex"; 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is saved as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // Player state and current index are saved with the scroll position
                        // whenever a playlist exists.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service holds a playlist that isSamePlaylist considers equal to the
        // displayed one; receivers, buttons and the seek bar act on playback only in that case.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings grant, so access is assumed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only an explicit
        // PHONE_TYPE_NONE reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        boolean pending;
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
        // animation.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshProgressPending = pending;
    }

    private void stopRefreshAnimation() {
        // The pending flag is cleared even when no item exists, so a later menu does not start the
        // animation.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshProgressPending = false;
    }

    private void updatePlayerUi() {
        // Looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null)
            return;
        // The full update runs only when the service plays this list; otherwise the controls are
        // reset below.
        if (this.audioService != null && isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            // Before the service is prepared there is no duration, so only the progress is reset.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when the view was dropped, no title exists, or it
                // still reads no_track, which keeps an error message set by the receiver.
                if (this.titleView == null || this.statusText == null
                        || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getCurrentPosition();
                String sOffset;
                // -1 means no position, shown as 0 and 0:00; the same rule applies to the duration
                // below.
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    sOffset = TimeFormat.format(pos);
                } else {
                    this.seekBar.setProgress(0);
                    sOffset = "0:00";
                }
                setCurrentTime(sOffset);
                int length = this.audioService.getDuration();
                setTotalTime(length != -1 ? TimeFormat.format(length) : "0:00");
                if (this.audioService.isPlaying()) {
                    // Starts the once-a-second progress loop.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is set again on each call; seeks go to the service only while it still
            // plays this list, and the time text follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // user wants to move to this spot
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

            });
            updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        // Service absent or on another list: controls disabled and reset, title set to no_track,
        // blinking stopped, rows redrawn.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist() {
        // Saves the current playlist to the JSON file; the list is passed through the manager's
        // static slot, and the PLAYLIST_SAVED broadcast leads to no action here.
        Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.action.SAVE", null,
                this, Audio625298_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625298_playlist.json");
        Audio625298_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // The view is made visible again because the blinker may have stopped while it was hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        // Each option uses its action constant as the group id and the list position as the item
        // id, so onContextItemSelected can recover both.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                // The header shows the track title and track info is offered only when an item
                // exists; otherwise a generic header is used.
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option is offered only on devices with telephony, matching the check in
            // setRingtoneFromItem.
            if (this.ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625298_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns the Parent reachability option
     *
     * @return whether or not parent is required to be reachable from this activity
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If access was granted the
        // stored request continues to the storage step, otherwise it is abandoned.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        // The base class is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the displayed list to the service and starts it at the list's current index,
        // or 0 when there is no list, with player type 0.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                i.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service whichever list it holds.
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service; otherwise
            // only the displayed list's cursor moves and the rows are redrawn, with no playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // Moves the cursor back in the displayed list only.
                this.playlist.moveToPrevious();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same rule as previous: the service moves when it plays this list.
            if (isPlayingPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // Advances with MANUAL as the reason, so the playlist can tell a user skip from an
                // automatic advance.
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL is treated as on, so a tap turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
            // new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
     * Called when a context menu item is selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the list position set in onItemContextMenu; -1 goes straight to the
        // base class.
        int position = menuItem.getItemId();
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            // Track info shows the progress dialog (id 3); onPrepareDialog reads pendingItem and
            // starts the fetch.
            if (groupId == CONTEXT_MENU_TRACK_INFO) {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        this.pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            }
            Intent intent;
            switch (groupId) {
            case CONTEXT_MENU_RINGTONE:
                if (this.ringtoneEnabled) {
                    // Sound flow: write-settings access first, then storage permission, then
                    // setRingtoneFromItem; each of the three sound cases follows it.
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                    }
                }
                return true;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case CONTEXT_MENU_ALARM_SOUND:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, position);
                    }
                }
                return true;
            case CONTEXT_MENU_SHARE:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            // describeTrack output is wrapped in listening_to, and an empty result
                            // would fall back to the app label.
                            String trackDesc = describeTrack(item);
                            if (trackDesc.length() == 0) {
                                trackDesc = getString(R.string.listening_to, AppNameHelper.getLabel(this, this.fallbackTextId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    // Only playable, non-live items are downloaded.
                    if (item != null && item.isPlayable() && !item.streamType.isLive()) {
                        // Two request codes from the generator keep the two PendingIntents apart,
                        // since PendingIntents with the same intent and request code are treated
                        // as one.
                        int code = RequestCodeGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = item.title;
                        // This play intent, fired when the download finishes, carries the track
                        // index, player type, playlist id, manager prefix and title so the service
                        // can play the track from outside this activity.
                        Intent playIntent = new Intent("com.mivorio.dev763908.app1072948.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio625298_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TITLE", trackTitle);
                        }
                        // A nested PendingIntent lets the service reload the saved playlist file
                        // before playing.
                        Intent loadPlaylistIntent = Audio625298_PlaylistManager.buildLoadIntent(this, "Audio625298_playlist.json");
                        playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayTriggerIntent = PendingIntent.getService(this, code, playIntent, 0);
                        if (autoPlayTriggerIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.url, false, true, autoPlayTriggerIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY_INTENT", autoPlayTriggerIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // Without a PendingIntent nothing is downloaded and the user sees an
                            // error.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_QUEUE:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null && item.isPlayable() && !item.streamType.isLive()) {
                        // Queuing uses the same DOWNLOAD action as above, but with AUTOPLAY false
                        // and no trigger intent.
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.audioCacheService.queueDownload(item.url);
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_REMOVE_FROM_QUEUE:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                    }
                }
                return true;
            case CONTEXT_MENU_INSTANT_PLAY:
            case CONTEXT_MENU_STREAM:
                // Instant play and stream both start the track through playTrack.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop apply only when the service plays this list and the row is its
                // current track, so pressing them on another row does nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case CONTEXT_MENU_STOP:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case CONTEXT_MENU_REPLAY:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the current track of the playing list, playback also restarts from 0; in
                    // both cases the cache item's size is reset to 0 when a cache service is
                    // bound.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        // Not the playing track: only the cached size is reset, and only with a
                        // bound cache service.
                        this.audioCacheService.setItemSize(this.playlist.getUrl(position), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when something changed.
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        // Deletion is sent as an intent when the cache service is not bound, as
                        // with download.
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", item.url);
                            startService(intent);
                        } else {
                            this.audioCacheService.deleteDownload(item.url);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
            }
        }

        // Reached for item id -1.
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Initializes the activity
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, restores saved state, then builds or requests the playlist; the service
        // and receivers are handled later in onStart.
        super.onCreate(savedInstanceState);

        // Service and manager events arrive as in-process local broadcasts, so the receivers
        // registered in onStart use this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625298_activity_title);
        ViewStub audioStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioStub != null) {
            audioStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking one from the stub.
            audioStub.setInflatedId(-1);
            // If inflation yields no view the stub is hidden and the control lookups below find
            // nothing, which every later use checks for.
            if (audioStub.inflate() == null) {
                // we failed to inflate the view
                audioStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not resize it, so data updates
        // skip a full re-layout.
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once; a value already set is kept.
        if (this.fallbackTextId == -1) {
            this.fallbackTextId = AppNameHelper.getLabelResId(this);
        }

        boolean restoring;
        if (savedInstanceState != null) {
            // will be true if previous instance was showing track information
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoring;
            // Key must match the one written in onSaveInstanceState.
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // item we're trying to get track info for
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
                restoring = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Restores the previous title before the service reconnects.
                setTrackTitle(this.statusText);
            }
            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoring = false;
        }

        Intent intent = getIntent();
        // The auto-play request is read only on a fresh start, so recreating after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // No default auto-play; only an explicit track from the intent starts playback.
        this.autoPlayPending = false;
        // When the manager is idle, lists needing expansion are loaded from the saved JSON and the
        // others are built synchronously here; when it is busy, its broadcast delivers the list.
        if (!Audio625298_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio625298_track_types, R.array.Audio625298_track_files);
            if (this.playlistExpandable) {
                // Expandable lists get the refresh menu item.
                this.refreshActionNeeded = true;
                // a fresh start accepts a playlist up to a day old
                loadPlaylist(!showingTrackInfo && !restoring ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built directly from the track resource arrays with the
                // saved repeat and shuffle modes, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio625298/playlist_1072948_763908_625298";
                Playlist.PlaylistExpander withTracks = expander.withTracks(this, R.array.Audio625298_track_files,
                        R.array.Audio625298_track_titles, R.array.Audio625298_track_descriptions,
                        R.array.Audio625298_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.playlistId = getClass().getName();
                this.playlist = withTracks.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start; after
            // recreation the saved values stay.
            if (savedInstanceState == null) {
                this.refreshActionNeeded = this.playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio625298_track_types, R.array.Audio625298_track_files);
            }
            // An expansion in progress keeps the refresh animation spinning until its result
            // arrives.
            if (Audio625298_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // make sure app volume buttons control playback, not ringtone
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdSupport.refresh();

        // Current rotation recorded for later comparison.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady may apply other
        // colors later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll.
        case 2: // Track Info dialog
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int button) {
                    // Closing the dialog either way clears the flag, so it is not re-shown after
                    // recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        // Indeterminate progress dialog shown while track info is fetched; onPrepareDialog starts
        // the fetch.
        case 3:
            ProgressDialog infoDialog = new ProgressDialog(this);
            infoDialog.setMessage(getString(R.string.getting_track_info));
            infoDialog.setIndeterminate(true);
            infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // user hit cancel
                    if (metadataTask != null) {
                        // Cancelling with interruption stops the fetch and drops the pending item,
                        // so no info dialog follows.
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return infoDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Share is shown as an always-visible action with its own icon, or removed when disabled.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without an expandable list the refresh item is removed and refreshItem is set to null,
        // so animation calls do nothing.
        if (this.refreshActionNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // Replays a refresh started before the menu existed.
            if (this.refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called as a message to the activity after initialization and all ads have loaded
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Looks up the ad container again and refreshes ads once delayed ads have loaded.
        findViewById(R.id.contentAdLayout);
        AdSupport.refresh();
    }

    @Override
    public void onDestroy() {
        // kill any track info task we might have going
        if (metadataTask != null) {
            // Stopping the fetch here keeps its listener from showing dialogs for a destroyed
            // activity.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Called when an Options menu item is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean wasSelected = false;
        switch (menuItem.getItemId()) {
        // Only shows a no-current-track message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            wasSelected = true;
            break;
        case R.id.refresh:
            // user pressed refresh on ActionBar
            // rebuild our playlist
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            wasSelected = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat options apply only when a playlist exists; otherwise the base class handles
            // the item.
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                wasSelected = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                wasSelected = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                wasSelected = true;
            }
            break;
        case R.id.share:
            // Prefers the service's now-playing text when it is prepared, adding the item URL when
            // visible; otherwise describes the displayed current track; falls back to the app
            // label.
            String trackDesc = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
                String nowPlayingText = this.audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    trackDesc = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem item = this.audioService.getCurrentItem();
                if (item != null && item.isUrlVisible()) {
                    if (trackDesc.length() > 0) {
                        trackDesc = trackDesc + " ";
                    }
                    trackDesc = trackDesc + item.url;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                // if not playing, but we have a current track, describe it
                trackDesc = describeTrack(this.playlist.getCurrentItem());
            }
            // The fallback uses the app label resolved in onCreate.
            if (trackDesc.length() == 0) {
                trackDesc = getString(R.string.listening_to, AppNameHelper.getLabel(this, this.fallbackTextId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
            startActivity(shareIntent);
            wasSelected = true;
            break;
        case R.id.shuffle_mode_off:
            // The shuffle options leave wasSelected false, so the base class also receives these
            // items.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            wasSelected = true;
            break;
        default:
            break;
        }

        return wasSelected || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves scroll, player state and current index while the activity leaves the foreground.
        saveListState();

        // Cleared so only a retain call since the last pause marks a configuration change.
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog shows title, artist, album, year, stream statistics and description;
        // each section's heading, divider and text are hidden when its value is null or empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string rather than a blank line.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the previous scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Runs after layout via post, because scrolling before the
                                    // text is measured would be clamped to 0.
                                    scrollView.scrollTo(0, Audio625298.this.trackInfoScrollY);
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
            }
        } else if (id == 3) {
            // The progress dialog picks a fetch: live streams use HtmlInfoTask unless their URL
            // failed last, local files read the asset's metadata, and other items use
            // LocalInfoTask on the URL.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.streamType.isLive()) {
                    if (shouldFetchUrl(item.url)) {
                        // Kept so a recreated activity can restart this fetch from saved state.
                        this.pendingItem = item;
                        HtmlInfoTask shoutcastTask = new HtmlInfoTask(new HtmlInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showShoutcastInfo(item, info);
                            }
                        });
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    // A URL that failed last is not fetched again; the dialog shows only title and
                    // description.
                    showShoutcastInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                InfoListener trackInfoListener = new InfoListener() {
                    @Override
                    public void onInfoReady(TrackInfo info) {
                        // The listener copies the metadata, clears the fetch state, removes the
                        // progress dialog and shows the info dialog.
                        final String title = info.title, album = info.album, artist = info.artist, year = info.year;
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        // A missing or empty title in the metadata falls back to the playlist
                        // title.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        // Description always comes from the playlist item.
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isLocalFile()) {
                    MetadataLoadTask assetTask = new MetadataLoadTask(trackInfoListener);
                    this.metadataTask = assetTask;
                    try {
                        String uri = item.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset path is folder/url when the playlist has a non-empty folder, else
                        // the url; for example folder "audio" and url "a.mp3" give "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still gets an info dialog, filled from
                        // the playlist item alone.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            // Posted so the dialog switch happens after the current
                            // onPrepareDialog call has returned.
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setShoutcastTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                LocalInfoTask urlTask = new LocalInfoTask(trackInfoListener);
                this.metadataTask = urlTask;
                urlTask.execute(new String[]{item.url});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // once the current show call has finished.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the current mode; any shuffle mode other than SEQUENTIAL
        // checks "on", and repeat defaults to "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code identifies the sound type, and pendingRingtoneType holds the list
        // position to use; denied or empty results do nothing.
        switch (requestCode) {
        case CONTEXT_MENU_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(this.pendingRingtoneType, 1);
            }
            break;
        case CONTEXT_MENU_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(this.pendingRingtoneType, 2);
            }
            break;
        case CONTEXT_MENU_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(this.pendingRingtoneType, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared for every request code, including ones handled by the base class.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: an expanded status rebuilds the list and a saved status
        // reloads the file when at most a day old; other statuses change nothing.
        if (this.playlistExpandable) {
            AdSupport.onActivityRestart();
            PlaylistStatus status = Audio625298_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // we can rebuild our playlist
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks a configuration change; onPause clears the flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A fetch in progress is saved so onCreate can mark the instance as restoring.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live dialog only while it is shown; otherwise no scroll is
        // saved and onCreate uses 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Refresh state and the expandable flag survive recreation, so a spinning refresh resumes
        // on the new menu.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type from the podcast preferences each time the activity starts.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding, so repeated starts do not bind twice.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Bind to LocalService
            Intent i = new Intent("com.mivorio.dev763908.app1072948.audio.action.START", null, this, AudioService.class);
            // Binding with the START action and player type 0 creates the service if needed.
            i.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
            bindService(i, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop, which sets it
        // back to null.
        if (this.audioReceiver == null) {
            // subscribe to player state change messages
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1072948.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763908.app1072948.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Resets the controls now, since the service connection may arrive later.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio625298_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels any running cache sync and drops it.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            // Unbinding here pairs with the bind in onStart or playTrack; both flags are reset so
            // the next start binds again.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so the next lookup finds the current views.
        this.titleView = null;
        this.seekBar = null;

        // Collapses the refresh action and clears the pending flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        // A toolbar color of -1 leaves the controls background unchanged; the title color becomes
        // the accent, with -1 falling back to the theme as in onCreate.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error broadcasts.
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

    /**
     * Handles playlist manager results: loaded and expanded lists replace the displayed one, a
     * not-loaded result triggers expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean keepAtThisPlace = true;
                // && binds tighter than ||, so the service keeps this list only when it exists and
                // has no playlist or holds the same one; for example a null service gives false.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    keepAtThisPlace = false;
                }
                // The saved modes override whatever the loaded file contains.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio625298_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first keeps the service's current track where possible, before the
                    // adapter gets the new list.
                    syncServicePlaylist(playlist);
                    refreshList();

                    // refresh the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the freshly loaded list back to the file.
                    savePlaylist();

                    if (keepAtThisPlace) {
                        // Hands the new instance to the service again when it was already on this
                        // list or had none.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    // A service paused on this list resumes blinking, as in onServiceConnected.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was found, so it is rebuilt from the resources.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for loaded lists: the service keeps this list only when it exists
                // and has no playlist or holds the same one.
                boolean keepAtThisPlace = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    keepAtThisPlace = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio625298_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // refresh the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (keepAtThisPlace) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops whether or not a list was delivered.
                stopRefreshAnimation();
                return;
            }
            // The two tests together reduce to the ERROR action; PLAYLIST_SAVED leads to no
            // action.
            if (!"com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev763908.app1072948.Audio625298.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // The status extra must be a PlaylistStatus name, since valueOf throws
                    // otherwise; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                    case ERROR_EXPANDING:
                        // expanding the playlist encountered an error
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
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

    /**
     * Mirrors AudioService broadcasts on the controls, but only while the service plays this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list would otherwise overwrite this screen's controls.
            if (!isPlayingPlaylist()) {
                // ignore if this doesn't have to do with playlist
                return;
            }
            if ("com.mivorio.dev763908.app1072948.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and resets the time, Stopped shows play and resets,
                // Playing runs a full refresh, Paused starts blinking the time.
                switch (AudioService.PlayerState.valueOf(sState)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // The seek bar may have been cleared in onStop, so it is looked up again.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // A title other than no_track is cleared to empty when playback stops.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so per-track indicators follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev763908.app1072948.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time only while the seek bar is known.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev763908.app1072948.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev763908.app1072948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows no_track.
                String title = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // if we are stopped and we've had an error title, keep it
                    title = "";
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev763908.app1072948.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev763908.app1072948.broadcast.ERROR".equals(action)) {
                // Only ERROR is handled here; TRACK_CHANGED leads to no action. A non-null error
                // message becomes the title.
                String message = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    // brings the cache state of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads its playlist and services without
         * a null check on it.
         */
        Audio625298 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Cache and download options are read once per run.
                boolean optEnableCache = CacheSettings.isEnabled();
                boolean optEnableQueue = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the playing list, the empty item stands in so no row matches as
                    // current.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled each step so onStop's cancel ends it early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A flagged item loses its flag when caching is off or its
                                    // file is missing.
                                    if (!(optEnableCache && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item without the flag gets it when its file
                                    // exists; otherwise its state returns to NONE.
                                    if (optEnableCache && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When downloads are allowed, queued playable non-live items are
                                // queued with the cache service again.
                                if (optEnableQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isPlayable() && !item.streamType.isLive()) {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    // Rows marked playing or streaming that are not the service's
                                    // current track are reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentList && isCurrentItem) {
                                CacheItem.CacheState newState;
                                // The current track gets STREAMING or PLAYING while playing,
                                // PAUSED when paused, and is left unchanged otherwise.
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
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-file flags are reconciled; play states
                    // stay as they are.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (optEnableCache && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (optEnableCache && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a flag or state was corrected above, because
                                // the other cases continue early.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the run finished uncancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
