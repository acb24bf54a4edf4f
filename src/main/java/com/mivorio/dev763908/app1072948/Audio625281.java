/*
 * Shows a Playlist in a RecyclerView with playback controls, handing playback to AudioService and
 * downloads to AudioCacheService. onCreate builds the list from resource arrays or asks
 * Audio625281_PlaylistManager to load or expand it, and PlaylistManagerReceiver swaps in the
 * result and syncs it with the service. onStart binds the service and registers the broadcast
 * receivers, and onStop undoes both, so the receivers hear service broadcasts only in between.
 * Shuffle and repeat modes are kept in shared preferences and mirrored into both playlists.
 * Setting a sound walks a permission chain, and track details load behind dialog 3 before dialog 2
 * shows them.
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

/**
 * Registers itself as the click listener for the control buttons and as both listener callbacks of
 * TrackListAdapter, so row taps land in onItemClick and row context menus in onItemContextMenu.
 */
public class Audio625281
        extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.ContextMenuListener, TrackListAdapter.ItemClickListener {
    private static boolean enableAds = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it whether the parent is
     * reachable for the "material" key.
     */
    private static MivorioActivity.ParentChecker mivorioHelper = new MivorioActivity.ParentChecker();

    // Theme colors for the view
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameHelper, and the share paths use it
     * to name the app when there is no track text to share.
     */
    int appNameResId = -1;
    /**
     * Starting value kept until applyThemeColors replaces it, which happens from onCreate and
     * again from onToolbarSwatchReady; the play, pause, previous, next and time views are tinted
     * with it.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
     * it from the toolbar theme's accent, falling back to accentColor.
     */
    private int iconColor = -536870913;

    // Saved state
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh item once it has found it; hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text passed to setTrackTitle, kept even when the title view was missing; several paths
     * compare it with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * URL of the last live stream whose HTML info fetch returned null; isNewBadHtml compares
     * against it so that stream is not fetched again, and it survives recreation under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is, or should be, on screen; its OK and cancel handlers clear it, and
     * onCreate uses the restored value to pass an age limit of 0 instead of one day when reloading
     * the list.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView; captured in onSaveInstanceState, reset to 0
     * for freshly fetched info, and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the content of dialog 2; fillStreamTrackInfo or the metadata listener
     * fill them, and they are saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before showDialog(3), cleared when a result or
     * failure arrives, and a non-null restored value makes onCreate treat the info dialog as being
     * restored.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Sound type code (1 ringtone, 2 notification, 3 alarm, the same numbers as the context-menu
     * group ids) and the track index waiting on a permission; -1 in both means nothing is pending.
     */
    private int pendingPermissionSound = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Playlist shown in the list; it may be replaced by the service's own instance in
     * onServiceConnected or by a loaded or expanded list from PlaylistManagerReceiver, so other
     * code should not hold on to an old reference.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When set, track 0 is started once both the playlist and the service exist;
     * onServiceConnected or refreshAdapter consumes it, whichever sees both first.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it takes priority
     * over autoPlayPending and is cleared once consumed, so it starts playback at most once.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of creating another one.
     */
    private Toast toast = null;

    /**
     * Set from the binder in audioServiceConnection; null before the first connection and after
     * onDestroy, so callers check it before use.
     */
    private AudioService audioService;
    /**
     * Set in audioCacheConnection; while it is null, several cache actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Created in onCreate; onStart registers the receivers on it and onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it
     * only when null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The running background info fetch; cancelling progress dialog 3 or destroying the activity
     * cancels it, and the result paths clear it.
     */
    TaskCallback trackInfoTask;
    /**
     * Refresh menu item whose action view shows progress; null until the options menu is built, or
     * when refresh was removed from it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Looked up lazily, since they live in the music_controls stub inflated in onCreate; after
     * updatePlayPauseButtons exactly one of the two is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cached lookups; onStop sets seekBar to null, and updateSeekBar looks it up again on every
     * call.
     */
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads its scroll view's offset.
     */
    private View trackInfoView;

    /**
     * Gate the context-menu entries; onContextItemSelected checks the same flags again before
     * acting, and shareActionEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * playTrack binds again when it is false.
     */
    private boolean serviceBound = false;
    private boolean audioCacheBound;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while a connection is still pending.
     */
    private boolean bindRequested = false;
    private boolean retainingInstance;
    /**
     * True when the resource track list needs expansion through the playlist manager; only then
     * does onStop save the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * Background cache state sync; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Current-position text, which is also the view the blinker hides and shows while playback is
     * paused.
     */
    private TextView currentTimeView;

    private TextView trackTitleView;
    private CacheEventListener cacheListener;

    /**
     * Blink phase: the next blink run shows the time when true and hides it when false, then flips
     * the flag.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread; the info-fetch callbacks use
     * it to reach the UI.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Connection for AudioService: on connect it refreshes the controls, reconciles the service's
     * playlist with this one, and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, times and play/pause buttons reflect the service before
            // any autoplay below changes its state.
            updateSeekBar();

            // A paused service holding this same playlist restarts the blinking of the current
            // time that marks the pause.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // If the service already holds a non-empty list that is the same playlist, the
                // activity adopts the service's instance so both share one current index and
                // state; startIndex 0 and setAutoStart(false) keep attaching from starting
                // playback.
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(current);
                        }
                    }
                } else {
                    // Playlist not being played anywhere
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over autoPlayPending; both are
                // cleared after use, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old object until the
            // next connection or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; while it is connected, the cache actions call the service
     * directly instead of sending intents.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio625281_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // The listener is dropped along with the connection, while audioCacheService itself is
            // left set.
            cacheListener = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController trackTitleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips currentTimeView between visible and invisible according to
            // titleVisible; stopBlinking makes the view visible again so a stop in the hidden
            // phase does not leave it hidden.
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                if (titleVisible) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; it stops rescheduling itself as soon as
     * isPlaying is false, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position; the bar is given -1, which SeekBar clamps to its
                    // minimum, and the text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the next tick to that view; if onStop
                        // has nulled seekBar by then, the next run does nothing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item: the title with artist, album and year in parentheses,
     * comma-separated and skipping empty ones, then a space and the URL when isUrlVisible. For
     * title Song, artist A, no album and year 1999 it gives Song (A, 1999). With no title the URL
     * alone is used, and a null item gives an empty string; the result is wrapped in the
     * listening_to string in every case.
     */
    private String describeItem(AudioItem item) {
        String time = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part is added only when at least one of the three has text, so
                // a bare title gets no empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                time = title;
                if (item.isUrlVisible()) {
                    if (time.length() > 0) {
                        time += " ";
                    }

                    time += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    time = item.url;
                }
            }
        }

        return getString(R.string.listening_to, time);
    }

    /**
     * First storage step: records the request, then either asks for WRITE_EXTERNAL_STORAGE, with a
     * rationale dialog when the system says one should be shown, or, when already granted, sets
     * the sound at once. The sound type doubles as the permission request code, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to the sound types.
     */
    private void checkSavePermission(int ringtoneType, int index) {
        pendingPermissionSound = ringtoneType;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionSound = -1;
                                    pendingPermissionTrack = -1;
                                    return;
                                // Pending values are left in place here because
                                // onRequestPermissionsResult reads pendingPermissionTrack when the
                                // answer arrives.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio625281.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionSound);
                                    return;
                                default:
                                    pendingPermissionSound = -1;
                                    pendingPermissionTrack = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionSound = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // Maps the menu codes to RingtoneManager types, so 2 becomes TYPE_NOTIFICATION; any other
        // code does nothing, and the pending request is cleared either way.
        switch (ringtoneType) {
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
        pendingPermissionSound = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the saved
     * copy may be; the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.action.LOAD", null,
            this, Audio625281_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625281_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a stream. With real stream info the status block lists online
     * state, listener counts, peak, maximum and bitrate, one per line. A null info or the shared
     * empty instance, compared by reference, leaves just the item title and an empty status block.
     * Artist, album and year are cleared on every path through this method.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For title Radio and song Tune the title becomes Radio, two line separators, then
            // Tune; an empty song title leaves Radio alone.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : item.title;

            shoutcast = getString(trackInfo.onlineFlag != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))
                    + lineSeparator + getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners))
                    + lineSeparator + getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners))
                    + lineSeparator + getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Common end of a fetch: clears the task and pending item, then, posted to the main thread,
     * swaps progress dialog 3 for info dialog 2, so fetch listeners can call it from whichever
     * thread delivers their result.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        fillStreamTrackInfo(item, trackInfo);
                        // Freshly fetched info starts at the top; only a restored dialog reuses a
                        // saved scroll offset.
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(2);

                        isNewBadHtml(item.url);
                    }
                });
        }
    }

    /**
     * Sequential shows the plain icon in iconColor and shuffle tints it with accentColor; any
     * other value falls back to the plain, inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, reshuffling when it is
     * switched on, then updates the icon, stores the mode and optionally shows a toast. The
     * service list is shuffled separately only when it is a different instance, so a shared
     * instance is not shuffled twice; with no activity playlist the service list is shuffled on
     * its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE, which getSavedShuffleMode reads first, so the stored value
        // overrides either playlist's mode on later reads.
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF ends
     * tinted with iconColor and the other two with accentColor through the shared filter after the
     * switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and the activity's playlist, updates the indicator and
     * stores it under REPEAT_MODE; a null or empty message skips the toast, as the options-menu
     * paths do.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel, telling them apart by the button constant;
     * dismissing the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the service is playing and holds this activity's playlist;
     * otherwise play is shown, so playback of another list leaves this screen showing play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a missing service or an empty name; otherwise checks for a file at the path the
     * cache service gives for that name.
     */
    private boolean isCachedFileExisting(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getPath(filename)).exists();
    }

    /**
     * True for a non-null URL other than the last one whose HTML fetch failed; a null URL counts
     * as not new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when the app may not modify system settings: keeps the request pending and offers to
     * open the system write-settings screen for this package. Its return arrives in
     * onActivityResult with code 50, which continues to checkSavePermission if the permission was
     * granted.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingPermissionSound = ringtoneType;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionSound = -1;
                            pendingPermissionTrack = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev763908.app1072948"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                        default:
                            pendingPermissionSound = -1;
                            pendingPermissionTrack = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionSound = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so the match test below compares the
        // service's list with the new one. If the service holds a list that neither matches nor is
        // the same playlist, nothing is handed over. Otherwise the new list takes the service's
        // current track: by the service's index when it still points at the playing item, else by
        // searching the new list for the item and then for its URL.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.reset();
                if (!current.matches((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays item X at index 3 of its list; if index 3 no
                    // longer holds X, X is looked up in the new list, say at 4, and 4 becomes
                    // current. If nothing is found the index is -1 and the new list keeps its own
                    // current index.
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Search the new playlist for the current track
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentTrack.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's player state whenever the service already
                // had a list, so saveListState records the real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, and the toast is created once and then reused.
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
     * -1 means no explicit color: the accent is taken from the toolbar theme's primary color, and
     * if there is no toolbar_theme attribute the previous accentColor stays. iconColor then comes
     * from the toolbar theme's accent, with accentColor as the fallback argument and as the value
     * when there is no toolbar theme. The transport buttons and time texts get the accent, the
     * shuffle and repeat indicators the icon color.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeAttrId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, toolbarThemeAttrId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        iconColor = this.accentColor;
        int toolbarThemeAttrId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrId != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, toolbarThemeAttrId), this.accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream, and that a ringtone is only set on a device with
     * telephony; the first failing check shows its own toast. When all pass, SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Marks the track as current in the playlist, then, when the adapter has that row and the
     * service is connected, hands the playlist to the service and sends a PLAY intent with the
     * index. startService keeps the service running on its own, and if the activity is not bound
     * yet it binds with the same intent so the connection callback can refresh the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the literal, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the title view is missing, so saved state and later
        // comparisons see the intended text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void expandPlaylist() {
        // Registers an empty playlist shell carrying the current modes and this class name as the
        // manager's current playlist, then asks the manager service to expand it from the four
        // resource arrays and save the result to the JSON file. The refresh action spins until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio625281_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio625281/playlist_1072948_763908_625281";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio625281_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio625281_track_files);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio625281_track_titles);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio625281_track_descriptions);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio625281_track_types);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME",
            "Audio625281_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use with this activity as every listener, later only swaps its
     * playlist, then restores the scroll position. Pending autoplay starts only if the service is
     * stopped, or paused on a different playlist; while it plays something, or is paused on this
     * list, the request is dropped. Both autoplay fields are cleared either way once playlist and
     * service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio625281));
        } else {
            TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on a different list. Example: the service is paused
                // on another screen's list, so sameList is false and the requested track starts;
                // paused on this list it stays paused.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getModePreferences() {
        // Mode preferences live in a named file, separate from the per-activity preferences that
        // hold the list scroll state.
        return getSharedPreferences("com.mivorio.dev763908.app1072948.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Because getSavedRepeatMode supplies OFF as its default, a saved value exists whenever
        // the preferences do; the playlist and service fallbacks are reached only when the
        // preferences are null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible and the layout
     * manager returns -1, plus the playlist's player state and current index when a playlist
     * exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Looks the bar up again if onStop cleared it, then sets bar and text to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service holds the same playlist as this activity, whatever its play state; the
     * broadcast receiver and most control updates are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (trackTitleBlinker != null) {
            trackTitleBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service. When the
     * service holds this playlist the bar is enabled, and if the track is prepared the bar gets
     * the duration as its maximum and the current position, and the progress poll starts while
     * playing. Otherwise everything is reset to 0:00 and no_track, blinking stops and the rows are
     * redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            AudioService service = audioService;
            if (service != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (service.isPrepared()) {
                    seekBar.setMax(service.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, nothing was shown, or the title still says no_track.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    final String currentTime;
                    int position = service.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);

                    int duration = service.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; only user drags seek, and only
                // while the service holds this playlist, but the time text follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(service.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The playlist itself goes through the manager's static setCurrentPlaylist, because the
        // SAVE intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.action.SAVE", null,
            this, Audio625281_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME",
            "Audio625281_playlist.json");
        Audio625281_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlinking() {
        // The view is made visible after stopping, so a stop during the hidden phase does not
        // leave the time invisible.
        if (trackTitleBlinker != null && currentTimeView != null) {
            trackTitleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index is ignored; any other index goes to playTrack, which does nothing
        // unless the adapter has that row and the service is connected.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id is the row index, which is how onContextItemSelected finds the
        // track. An invalid index gets no entries, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625281_activity_title);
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
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return mivorioHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // permission is now held and a request is pending, the chain continues to the storage
        // permission step; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionSound != -1 && pendingPermissionTrack != -1) {
                    checkSavePermission(pendingPermissionSound, pendingPermissionTrack);
                }
            } else {
                pendingPermissionSound = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands the activity playlist to the service and starts it at the playlist's current
        // index, or 0 without a playlist. Previous and next go to the service when it holds this
        // list; otherwise they move this playlist's current index and redraw the rows. Shuffle
        // toggles, and repeat cycles through its three modes.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Send a message to the service to pause
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Send a message to the service to stop
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    // Send a message to the service to move to the previous track
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    // Send a message to the service to move to the next track
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle example: from ONE_TRACK the next tap sets ALL_TRACKS, the one after that
                // OFF, then ONE_TRACK again.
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index and the group id the action; an id of -1 or an unknown
        // group goes to the base class. Sound actions check the write-settings permission first
        // and then continue through checkSavePermission. Groups 11 to 19 drive downloads, playback
        // and the cache for the row's item.
        final int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // Stores the item and opens progress dialog 3; onPrepareDialog starts the actual
            // fetch.
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkSavePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkSavePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkSavePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AppNameHelper.getLabel(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    // Download, then play when ready
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        // Only playable, non-live items are downloaded. The play request is
                        // wrapped in a PendingIntent so the download can start playback when done;
                        // it carries the track index, playlist id, the manager's action prefix,
                        // the title and a PendingIntent that reloads the saved playlist. Separate
                        // request codes keep the two PendingIntents from being matched to each
                        // other.
                        if (audioItem != null && audioItem.isPlayable() && !audioItem.streamType.isLive()) {
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev763908.app1072948.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio625281_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio625281_PlaylistManager.createLoadIntent(this,
                                "Audio625281_playlist.json");
                            playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With a connected cache service the download is requested
                                // directly; otherwise a DOWNLOAD intent carrying the URL, the
                                // autoplay flag and the play PendingIntent starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                                } else {
                                    Intent queueIntent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", audioItem.url);
                                    queueIntent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                    startService(queueIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Queue download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        // Queues without autoplay: through the connected cache service if present,
                        // otherwise by starting it with a DOWNLOAD intent whose AUTOPLAY is false.
                        if (audioItem != null && audioItem.isPlayable() && !audioItem.streamType.isLive()) {
                            if (audioCacheService == null) {
                                Intent queueIntent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", audioItem.url);
                                queueIntent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            } else {
                                audioCacheService.queueDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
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

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause, if the item is the current track of the playing playlist
                    if (audioService != null && playlist != null) {
                        // Acts only when the row is the current track of the playlist the service
                        // holds; other rows are ignored.
                        if (isCurrentPlaylistPlaying() && playlist.isCurrent(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    // Stop, if the item is the current track of the playing playlist
                    if (audioService != null && playlist != null) {
                        if (isCurrentPlaylistPlaying() && playlist.isCurrent(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Rewind
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        // For the current track the player seeks to 0 and the saved cache position
                        // is cleared; for any other row only the saved position is cleared, which
                        // needs the cache service. Rows are redrawn only if something was reset.
                        if (isCurrentPlaylistPlaying() && playlist.isCurrent(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUrl(index), 0);
                            }

                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(index), 0);

                            rewound = true;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", audioItem.url);
                                startService(intent);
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
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views and restores dialog and refresh state, then gets the playlist. If the
        // manager is not already loading, an expandable list is loaded from the saved JSON, and a
        // plain list is built straight from the resource arrays and shown. If it is loading, the
        // result arrives through PlaylistManagerReceiver, registered in onStart. Theme colors are
        // applied last, once the controls exist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625281_activity_title);

        // The control bar is a ViewStub; it is inflated before the control lookups below, since
        // those buttons live in the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getLabelResId(this);
        }

        boolean restoringTrackInfo;
        // A saved pending info item counts as restoring the info dialog even if the dialog was not
        // showing yet.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        // The AutoPlayTrack extra is read only on a fresh start, so recreation does not start
        // playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio625281_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio625281_track_types,
                R.array.Audio625281_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day (24 × 60 × 60 × 1000); while the info dialog is shown or
                // being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio625281/playlist_1072948_763908_625281";
                Playlist.PlaylistExpander withTracks = expander.withTracks(this, R.array.Audio625281_track_files,
                    R.array.Audio625281_track_titles,
                    R.array.Audio625281_track_descriptions,
                    R.array.Audio625281_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.playlistId = getClass().getName();
                playlist = withTracks.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during loading, the expandable flags are computed here because the
            // branch above was skipped; on recreation the saved values stay.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio625281_track_types, R.array.Audio625281_track_files);
            }

            // An expansion already in progress shows the refresh spinner again.
            if (Audio625281_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdSupport.refresh();

        // Get the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and clears showingTrackInfo when closed; dialog 3 is an
        // indeterminate progress dialog whose cancel stops the running fetch and removes the
        // dialog. Other ids go to the base class.
        Dialog dialog;

        switch (id) {
            case 2: {
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3: {
                // Waiting for track info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running; once a result has arrived the task
                        // is already null and the dialog is being swapped for dialog 2.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share and refresh are removed when their flags are off. Keeping refresh stores its item
        // so showRefreshAction can expand it, and a request that arrived before the menu existed
        // is replayed here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share becomes an always-visible toolbar icon.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super call is MivorioActivity's own menu setup.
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
        // Cancels any info fetch and drops the service reference; the binding itself is released
        // in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar share prefers the service's now-playing text, unless it is no_track, plus a
        // visible URL; without a prepared service it describes the playlist's current item, and an
        // empty result falls back to the app name. Repeat items need a playlist, and the shuffle
        // items leave handled false, so the base class also sees them.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlVisible()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getLabel(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Send a message to the service to stop
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list scroll position and player state each time the activity leaves the
        // foreground.
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the stored fields each time it is shown. Dialog 3 starts the
        // fetch for pendingTrackInfoItem, so every showDialog(3) begins a new one: live streams
        // use HtmlInfoTask, asset files MetadataLoadTask, and other items LocalInfoTask.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }

                    View trackLine;
                    int lineVisibility;

                    // Each of artist, album, year, status and description shows its heading,
                    // divider and text only when its value is non-empty; otherwise all three are
                    // hidden.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    trackLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        lineVisibility = View.VISIBLE;
                        if (heading != null) heading.setVisibility(lineVisibility);
                        if (trackLine != null) trackLine.setVisibility(lineVisibility);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        lineVisibility = View.GONE;
                        if (heading != null) heading.setVisibility(lineVisibility);
                        if (trackLine != null) trackLine.setVisibility(lineVisibility);
                        if (artistText != null) artistText.setVisibility(lineVisibility);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    trackLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        lineVisibility = View.VISIBLE;
                        if (heading != null) heading.setVisibility(lineVisibility);
                        if (trackLine != null) trackLine.setVisibility(lineVisibility);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        lineVisibility = View.GONE;
                        if (heading != null) heading.setVisibility(lineVisibility);
                        if (trackLine != null) trackLine.setVisibility(lineVisibility);
                        if (albumText != null) albumText.setVisibility(lineVisibility);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    trackLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        lineVisibility = View.VISIBLE;
                        if (heading != null) heading.setVisibility(lineVisibility);
                        if (trackLine != null) trackLine.setVisibility(lineVisibility);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        lineVisibility = View.GONE;
                        if (heading != null) heading.setVisibility(lineVisibility);
                        if (trackLine != null) trackLine.setVisibility(lineVisibility);
                        if (yearText != null) yearText.setVisibility(lineVisibility);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        lineVisibility = View.VISIBLE;
                        if (heading != null) heading.setVisibility(lineVisibility);
                        if (trackLine != null) trackLine.setVisibility(lineVisibility);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        lineVisibility = View.GONE;
                        if (heading != null) heading.setVisibility(lineVisibility);
                        if (trackLine != null) trackLine.setVisibility(lineVisibility);
                        if (shoutcastText != null) shoutcastText.setVisibility(lineVisibility);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    trackLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        lineVisibility = View.VISIBLE;
                        if (heading != null) heading.setVisibility(lineVisibility);
                        if (trackLine != null) trackLine.setVisibility(lineVisibility);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the new text has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        lineVisibility = View.GONE;
                        if (heading != null) heading.setVisibility(lineVisibility);
                        if (trackLine != null) trackLine.setVisibility(lineVisibility);
                        if (descriptionText != null) descriptionText.setVisibility(lineVisibility);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // A live stream whose URL failed before skips the fetch and shows the item
                    // with empty stream info at once.
                    if (audioItem.streamType.isLive()) {
                        if (isNewBadHtml(audioItem.url)) {
                            pendingTrackInfoItem = audioItem;
                            HtmlInfoTask.Listener streamListener = new HtmlInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    // A null result marks this URL as failing, so the next request
                                    // for it skips the fetch.
                                    if (trackInfo == null) {
                                        lastBadHtml = audioItem.url;
                                    }
                                    showTrackInfo(audioItem, trackInfo);
                                }
                            };
                            HtmlInfoTask trackFetcher = new HtmlInfoTask(streamListener);
                            trackInfoTask = trackFetcher;
                            trackFetcher.execute(new String[]{audioItem.url});
                            return;
                        }
                        showTrackInfo(audioItem, TrackInfo2.empty());
                        return;
                    }

                    pendingTrackInfoItem = audioItem;
                    InfoListener metadataListener = new InfoListener() {
                        @Override
                        public void onInfoReady(TrackInfo info) {
                            // The dialog work is posted through the handler so it runs on the main
                            // thread; a null or empty title falls back to the item's own title,
                            // and the status block stays empty for non-stream items.
                            final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Local files are read from the app's assets; the path joins the playlist
                    // folder and the item URL, so folder audio and URL a.mp3 open audio/a.mp3, and
                    // an empty or missing folder opens a.mp3.
                    if (audioItem.isLocalFile()) {
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(metadataListener);
                        trackInfoTask = metadataLoadTask;
                        try {
                            String filename = audioItem.url;
                            String searchPath = playlist != null ? playlist.folder : null;
                            String path = searchPath != null && !"".equals(searchPath)
                                    ? searchPath + "/" + filename : filename;
                            metadataLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // A file that cannot be opened still ends in dialog 2, with null info,
                            // so the progress dialog is not left on screen.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                            }
                            return;
                        }
                    }

                    LocalInfoTask localInfoTask = new LocalInfoTask(metadataListener);
                    trackInfoTask = localInfoTask;
                    localInfoTask.execute(new String[]{audioItem.url});
                    return;
                }
                // With no item to fetch, the progress dialog is removed on the next main-thread
                // turn.
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checkedShuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;

                MenuItem item = subMenu.findItem(checkedShuffle);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int checkedRepeat = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedRepeat = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedRepeat = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(checkedRepeat);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types used by checkSavePermission; a grant sets the
        // pending track as that sound, and a denial does nothing. The pending fields are cleared
        // in every case, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionSound = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, reads the manager's stored status: an EXPANDED list is expanded
        // again, and a SAVED one is reloaded with a one-day age limit.
        if (playlistExpandable) {
            AdSupport.onActivityRestart();

            PlaylistStatus status = Audio625281_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones onCreate reads, including LastBad7Html; the
        // scroll offset is saved only while the info dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type, binds AudioService with a START intent unless it is bound or a
        // bind is pending, registers the three receivers once each, and refreshes the controls;
        // the connection callback finishes the setup when the service arrives.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev763908.app1072948.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev763908.app1072948.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev763908.app1072948.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev763908.app1072948.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev763908.app1072948.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev763908.app1072948.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev763908.app1072948.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                "com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is already saving, cancels cache sync,
        // unbinds and unregisters the receivers, and drops the cached title and seek views so they
        // are looked up again after a restart.
        super.onStop();

        if (playlistExpandable && !Audio625281_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // bindRequested is reset together with serviceBound so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        // A background of -1 means no swatch color and leaves the control bar's background as it
        // is; the accent is passed on either way, where -1 makes applyThemeColors derive it from
        // the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Handles the manager's results. A loaded or expanded list replaces the activity playlist,
     * takes the saved repeat and shuffle modes and is synced with the service. NOT_LOADED falls
     * back to expanding from resources, and an ERROR broadcast with status ERROR_EXPANDING stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true only when the service exists
                // and has no playlist or the same one as the current activity list, so playback of
                // an unrelated list is not replaced. A null service gives false, which also keeps
                // the later setPlaylist call from running on null.
                boolean overwriteContents = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    overwriteContents = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio625281_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    savePlaylist();

                    if (overwriteContents) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // After a load, a paused service holding this list restarts the blinking, as
                    // in onServiceConnected.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean overwriteContents = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    overwriteContents = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio625281_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    if (overwriteContents) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Passes only for the ERROR action; PLAYLIST_SAVED and any other action fall through
            // with nothing done.
            if (!"com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev763908.app1072948.Audio625281.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                    "com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS");
                if (statusName != null) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies service broadcasts to the controls, but only while the service holds this
            // activity's playlist; all others are dropped.
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev763908.app1072948.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);

                // Preparing shows pause and resets the time, Stopped resets progress and blanks
                // the title unless it reads no_track, Playing refreshes everything, and Paused
                // shows play and blinks the time. Rows are redrawn afterwards for every state.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev763908.app1072948.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped after onStop clears seekBar; the position extra defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev763908.app1072948.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev763908.app1072948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text while the service is stopped
                // blanks the title unless it already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev763908.app1072948.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev763908.app1072948.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio625281 activity;

        /**
         * Walks the playlist and reconciles each item's cache entry, returning whether any entry
         * changed. With the service connected it also requeues QUEUED items when downloads are
         * allowed, resets stale play states and writes the current item's play state. isCancelled
         * is checked on each iteration, so the cancel from onStop ends the loop.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cleanupAllowed = NetworkChecker.isCleanupAllowed();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalAudioFiles = activity.playlist.size();
                    dataChanged = false;
                    for (int audioIndex = 0; audioIndex < totalAudioFiles && !isCancelled(); audioIndex++) {
                        AudioItem trackItem = activity.playlist.getItem(audioIndex);
                        if (trackItem != null) {
                            String cacheKey = trackItem.url;
                            boolean isCurrent = trackItem.isSameItem(currentItem);
                            if (activity.audioCacheService.containsItem(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheKey);
                                if (cacheItem.cached) {
                                    // Example: cached, cleanup allowed and the file present leaves
                                    // the entry alone; a missing file or cleanup not allowed
                                    // clears the cached flag.
                                    if (!(cleanupAllowed && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(cacheKey, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cleanupAllowed && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isPlayable() && !trackItem.streamType.isLive()) {
                                        activity.audioCacheService.queueDownload(trackItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            if (sameList && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves the current item's state as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(cacheKey, playState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the cached flags and DOWNLOADED states are
                    // reconciled; play states are left alone.
                    int totalAudioFiles = activity.playlist.size();
                    dataChanged = false;
                    for (int audioIndex = 0; audioIndex < totalAudioFiles && !isCancelled(); audioIndex++) {
                        AudioItem trackItem = activity.playlist.getItem(audioIndex);
                        if (trackItem != null) {
                            String cacheKey = trackItem.url;
                            if (activity.audioCacheService.containsItem(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheKey);
                                if (cacheItem.cached) {
                                    if (cleanupAllowed && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(cacheKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cleanupAllowed && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the rows are redrawn only if something changed and the task
            // was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
