/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while an
 * optional AudioCacheService handles downloads for individual rows. The playlist is built straight
 * from resource arrays, or, when it needs expansion, is loaded or expanded by
 * Audio625295_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. Player state changes arrive through AudioServiceReceiver, and both
 * receivers only act while this screen's playlist is the one the service holds. onStart binds the
 * player and registers the receivers; onStop unbinds and unregisters them and saves an expandable
 * playlist. Shuffle and repeat modes are persisted in shared preferences and copied onto both the
 * local playlist and the service's playlist.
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

public class Audio625295 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ContextMenuListener, TrackListAdapter.ItemClickListener {
  private static boolean enabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
   * under the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * True while the track-info dialog (id 2) should show content. The dialog's OK and cancel
   * handlers clear it, and it is saved in instance state so onPrepareDialog can refill the dialog
   * after recreation.
   */
  boolean showingTrackInfo;
  /**
   * Filled by fillTrackInfo and read by onPrepareDialog; a null or empty value hides that section
   * of the info dialog.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
      trackInfoShoutcast, trackInfoDescription;
  /**
   * Vertical scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState,
   * reapplied by onPrepareDialog, and reset to 0 whenever a new item's info is shown.
   */
  int trackInfoScrollY;
  /**
   * Item whose info is being fetched behind progress dialog 3. It is parcelled as
   * "GettingTrackInfo" so a recreated activity restarts the lookup.
   */
  AudioItem pendingItem;
  /**
   * Lookup task currently running for the info dialog; it is cancelled when the progress dialog is
   * cancelled or the activity is destroyed.
   */
  TaskCallback currentTask;
  /**
   * Compared by hasNewBadHtml; a live stream whose URL equals this value skips the HTML lookup and
   * shows empty info.
   */
  volatile String lastBadHtml;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set when the refresh animation is requested before the options menu exists;
   * onCreateOptionsMenu starts the animation and clears it.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh menu item is kept; it is true only for playlists that need
   * expansion.
   */
  private boolean needRefreshAction;
  /**
   * True when the playlist comes through the playlist manager. This decides whether onStop saves
   * it and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is started once both the service and the playlist are available; it is
   * cleared after being handled.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  /**
   * -1 until onCreate resolves a label resource; it is used for the app-name fallback in share
   * text.
   */
  int themeStyle = -1;
  private Playlist playlist;
  private int lastRotation = -1;
  /**
   * Index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is consumed
   * once, either on service connection or in refreshPlaylistView.
   */
  private int autoPlayTrack = -1;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar progressSeekBar;
  private boolean cacheBound;
  private Audio625295.CacheSyncTask cacheSyncTask;
  private TextView trackTitleView;
  private CacheCallbacks pendingTask;
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, so a second bind is not issued while the first is still
   * connecting; onStop clears it together with serviceBound.
   */
  private boolean bindRequested = false;
  /**
   * Inflated once by onCreateDialog(2) and filled by onPrepareDialog each time the dialog is
   * shown.
   */
  private android.view.View trackInfoView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Codes 1, 2 and 3 mean ringtone, notification and alarm. Together with the position below, they
   * survive the trip to the write-settings screen and the permission prompt; -1 means nothing is
   * pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;  // Avoid ever-expanding tail of Toasts.
  /**
   * Placeholder colours until applyToolbarTheme derives the real primary and tint colours from the
   * toolbar theme or swatch.
   */
  private int primaryColor = 0xdfffffff;
  private int tintColor = 0xdfffffff;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private String statusText;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Current phase of the paused-time blink; each tick of blinkTimer flips it.
   */
  private boolean titleVisible = false;
  /**
   * Created during construction on the UI thread, so runnables posted from lookup-task callbacks
   * run on the UI thread.
   */
  private final Handler mainHandler = new Handler();
  private int swatchColor;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until the menu is created, or when the refresh item was removed; start and stop of the
   * refresh animation check it.
   */
  private MenuItem refreshItem;
  private AudioCacheService cacheService;
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder carries a reference to the service; get() can yield null, which is why the
      // following steps test audioService again.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      // Rejoining a paused player restarts the blinking time display.
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
        startBlink();
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no tracks receives this playlist, but with autostart off, so binding
        // alone never starts playback.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else {
          if (playlist.isSamePlaylist(servicePlaylist)) { // playlist could have changed. see if it is still the same.
            // Adopting the service's instance makes both sides share one current index and player
            // state, and the adapter is pointed at it too.
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }
        // An explicit track index wins over the generic auto-play flag. For example, launching
        // with AutoPlayTrack=2 plays track 2 once and resets the index to -1.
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
    public void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheBound = true;
      // Selects "audio_cache.dat" as the cache file in use and passes this screen's own cache file
      // to mergeAndDelete.
      cacheService.setCurrent("audio_cache.dat");
      cacheService.mergeAndDelete("Audio625295_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      // A pending cache request cannot outlive the connection it would run on.
      pendingTask = null;
    }
  };
  // Blinks the current time while paused.
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // Each tick hides or shows the current-time view and flips the phase, so two ticks make one
      // off/on cycle.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });
  /**
   * Polls the service once a second. It reschedules itself only while isPlaying() is true, so it
   * stops on its own after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if ((audioService != null) && (progressSeekBar != null)) {
        int position = audioService.getCurrentPosition();
        // -1 means the position is unknown; the bar is still set to -1 and the text falls back to
        // "0:00".
        if (position != -1) {
          progressSeekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        } else {
          progressSeekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          progressSeekBar.postDelayed(this, 1000);
        }
      }
    }
  };

  /**
   * Builds the "listening to" share text from the item's tags. For example, title "Song", artist
   * "Band", no album and year "Y" gives "Song (Band, Y)", followed by " " and the URL when the URL
   * is visible. Without a title only the URL is used, and with neither the template gets an empty
   * name.
   */
  private String describeItem(AudioItem item) {
    String trackName = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        trackName = title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Whichever of artist, album and year are present are joined with ", " inside one pair of
        // parentheses; absent parts leave no stray separators.
        if (hasArtist || hasAlbum || hasYear) {
          trackName += " (";
          if (hasArtist) {
            trackName += artist;
            if (hasAlbum) {
              trackName += ", " + album;
            }
            if (hasYear) {
              trackName += ", " + year;
            }
          } else {
            if (hasAlbum) {
              trackName += album;
              if (hasYear) {
                trackName += ", " + year;
              }
            } else {
              if (hasYear) {
                trackName += year;
              }
            }
          }
          trackName += ")";
        }
        if (item.isUrlVisible()) { // it is an Internet address
          if (trackName.length() > 0) {
            trackName += " ";
          }
          trackName += item.url;
        }
      } else {
        // No title.
        String address = item.url;
        if ((address != null) && (address.length() > 0)) {
          trackName = item.url;
        }
      }
    }
    // The name is formatted into the listening_to template, so even an empty name yields the
    // template's own text.
    return getString(R.string.listening_to, trackName);
  }

  /**
   * Runs the ringtone, notification or alarm action for a position once storage write permission
   * is held. Granted: acts at once. Rationale needed: asks through a dialog first. Otherwise:
   * requests directly. The pending code and position are stored first because the dialog and
   * onRequestPermissionsResult resume from them.
   */
  private void requestStoragePermissionThenSet(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingRequestArg = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // OK and Cancel share this listener, so the button id decides whether to request the
            // permission or drop the pending request.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio625295.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        });
        return;
      }
      // The result comes back to onRequestPermissionsResult with this same code, which maps it to
      // the sound type.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }
    // Permission is already held: codes 1, 2 and 3 map to ringtone, notification and alarm, and
    // any other code does nothing.
    switch (requestCode) {
      case 1:
        setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setItemAsSound(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * Asks the playlist manager service to LOAD "Audio625295_playlist.json", passing maxAgeMillis as
   * its maximum-age extra. Callers pass 86400000 ms (24 hours) or 0, and the outcome arrives
   * through PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625295.PlaylistManager.action.LOAD", null,
        this, Audio625295_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625295_playlist.json");
    intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Copies lookup results into the fields onPrepareDialog reads. Only when info is neither null
   * nor the object returned by TrackInfo2.empty() (compared by reference) are the song title and
   * listener figures added. Artist, album and year are always blanked, so those sections stay
   * hidden.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
    String shoutcastText;
    if ((info != null) && (info != TrackInfo2.empty())) {
      String lineSeparator = System.getProperty("line.separator");
      // For example, item title "Radio" with song title "Tune" becomes "Radio", a blank line, then
      // "Tune".
      trackInfoTitle = (info.getSongTitle().length() > 0)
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

  /**
   * Switches from the progress dialog to the info dialog. It clears the task state first, then
   * posts to the UI thread because task callbacks may arrive elsewhere. The fields are filled
   * before showDialog(2), so onPrepareDialog reads the new values.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    currentTask = null;
    pendingItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewBadHtml(item.url);
        }
      });
    }
  }

  /**
   * SEQUENTIAL draws the shuffle icon in the tint colour, and SHUFFLE keeps the current drawable
   * but switches it to the primary colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, then persists it as
   * "PLAYLIST_MODE". commit() writes synchronously. A toast appears only for a non-empty message,
   * which the menu paths leave out.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
      servicePlaylist.shuffleMode = mode;
      // When the service holds the very same Playlist object it was already shuffled above, so
      // shuffling again is skipped.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.isSameInstance(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in the tint colour; ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the primary colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service and the local playlist, updates the icon, and persists it as
   * "REPEAT_MODE" for getRepeatMode to read later.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The same click listener is attached to OK and Cancel, so it must branch on the button id;
   * dismissing by back or by touching outside goes to cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only when the player is playing and its playlist is this one; otherwise play is
   * shown. The buttons are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * False when there is no cache service or no file name; otherwise it checks whether a file
   * exists at the path the cache service gives for the name.
   */
  private boolean isCachedFilePresent(String filename) {
    return (cacheService != null) && (filename != null) && (filename.length() > 0)
        && new File(cacheService.getPath(filename)).exists();
  }

  /**
   * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
   * non-null URI counts as new.
   */
  private boolean hasNewBadHtml(String uri) {
    return (uri != null) && !uri.equals(lastBadHtml);
  }

  /**
   * Opens the system screen for modifying settings with request code 50, after a confirming
   * dialog. onActivityResult then continues with the storage step, using the stored code and
   * position.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingRequestArg = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            // The package URI makes the settings screen open on this app's own entry.
            intent.setData(Uri.parse("package:com.mivorio.dev763908.app1072948"));
            startActivityForResult(intent, 50);
            break;
          }
          default:
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service. If the service holds a playlist
   * that does not match this.playlist and is not the same logical playlist as newPlaylist, nothing
   * is replaced. Callers assign playlist = newPlaylist beforehand, so the matches test compares
   * against the new object.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        if (!servicePlaylist.matches((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is trusted only if it points at the item actually playing;
          // otherwise that item is looked up in the new list by identity and then by URL. For
          // example, an item at index 4 in the old copy that sits at index 7 in the new one makes
          // 7 current.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or one out of range leaves the new playlist's current index untouched.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is carried over whenever the service had a playlist, so list rows show
        // the right playing or paused state.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Ignores null or empty text. One Toast is created lazily with empty text and its text is
   * replaced each time, so repeated messages do not queue up.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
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
   * A colour of 0xffffffff means "derive from the toolbar theme". If the theme attribute is 0,
   * primaryColor keeps its previous value. The tint is the theme's accent colour when a toolbar
   * theme exists, otherwise the primary colour. Transport buttons, title and times get the primary
   * colour; shuffle and repeat get the tint.
   */
  private void applyToolbarTheme(int color) {
    if (color == 0xffffffff) { // pick a color matching the toolbar theme
      int toolbarTheme = ThemeUtils.getThemeAttrId(Audio625295.this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, toolbarTheme));
        primaryColor = color;
      }
    } else {
      primaryColor = color;
    }
    // Compute icon color.
    tintColor = primaryColor;
    int toolbarTheme = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, toolbarTheme), primaryColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    // Apply theme color to the song title.
    TextView track = (TextView) findViewById(R.id.track_title);
    if (track != null) track.setTextColor(primaryColor);
    // Apply theme color to the time fields.
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) time.setTextColor(primaryColor);
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    // Apply theme color to shuffle icon.
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    // Apply theme color to repeat icon.
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    TextView time2 = (android.widget.TextView) findViewById(R.id.time_total);
    if (time2 != null) time2.setTextColor(primaryColor);
  }

  /**
   * Checks, in order: external storage is mounted, a playlist exists, the position holds an item,
   * the item is not a live stream, and a ringtone needs a phone. Each failed check shows its own
   * long toast. If all pass, SetRingtoneService gets the item, the playlist folder and the
   * RingtoneManager type.
   */
  private void setItemAsSound(int position, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.streamType.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
        Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Makes index current, then, only when the adapter yields an item there and the service is
   * known, gives the service the playlist with autostart off and sends a play intent carrying
   * TRACK_INDEX. Clearing trackTitleView makes setTrackTitle look the view up again.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
    if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      // When the connection is not yet bound, binding with the same intent lets onServiceConnected
      // refresh the UI; otherwise the refresh happens here.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Always yields "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only the three RingtoneManager types used by the context menu have labels; any other type
   * throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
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
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }
    return getString(resId);
  }

  /**
   * statusText is stored even when the view is missing, because it is saved in instance state and
   * compared against the no_track text elsewhere.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Registers an empty shell playlist, carrying the current modes and this class name as id, as
   * the manager's current playlist. It then sends EXPAND with the resource array ids and asks for
   * the result to be saved. The refresh animation runs until PlaylistManagerReceiver sees EXPANDED
   * or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625295.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio625295_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio625295/playlist_1072948_763908_625295";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    Audio625295_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio625295_track_files);
    intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio625295_track_titles);
    intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio625295_track_descriptions);
    intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio625295_track_types);
    intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625295_playlist.json");
    intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved scroll
   * position. A pending auto-play starts only if the service is stopped, or paused on a different
   * playlist, so current playback is never interrupted. For example, with autoPlayTrack=3 and the
   * service playing this playlist, nothing starts, yet the index is still reset to -1.
   */
  private void refreshPlaylistView() {
    if (playlistView == null) {
      return;
    }
    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio625295));
    } else {
      TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * A named preferences file in private mode (0), separate from the per-activity file used for the
   * list position.
   */
  private SharedPreferences getModePreferences() {
    return getSharedPreferences("com.mivorio.dev763908.app1072948.AudioActivity", 0);
  }

  /**
   * The saved value wins. Because getSavedRepeatMode already defaults to OFF whenever preferences
   * exist, the playlist and service fallbacks apply only if getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same precedence as getRepeatMode: saved value, then the local playlist, then the service, then
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
   * name.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences preferences = getModePreferences();
    return (preferences != null)
        ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
   * name.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences preferences = getModePreferences();
    return (preferences != null)
        ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  /**
   * Scrolls to the row stored as "listIndex" in this activity's preferences, defaulting to 0.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int position = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Saves the first fully visible row, using 0 when none is fully visible (-1), together with the
   * playlist's player state and current index. It runs in onPause and before a refresh.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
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
   * Puts the seek bar and current-time text back to zero, looking the bar up if the cached
   * reference was dropped in onStop.
   */
  private void resetProgress() {
    if (progressSeekBar == null) {
      progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (progressSeekBar != null) {
      progressSeekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Central gate: most UI updates and all service broadcasts apply only while the service's
   * playlist is the same logical playlist as this screen's.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * From API 23 the user must grant this explicitly; on earlier versions it comes with
   * installation, so the check always passes.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means the device has no
   * phone radio, so ringtones are not offered.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * blinkTimer toggles the current-time view until resetTitleBlink stops it.
   */
  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * MEDIA_MOUNTED means external storage is present with read and write access.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view to show progress. Before the menu exists the request is
   * remembered and replayed by onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      // The menu is not ready yet; start once it is created.
      startProgressWhenReady = true;
    }
  }

  /**
   * Also cancels a deferred start, so a menu created later does not begin animating.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Brings the controls in line with the service. The seek bar is enabled and filled only while
   * this playlist is playing; otherwise every control resets to the idle "no track" state. The
   * seek bar is looked up afresh each time because onStop drops the reference.
   */
  private void refreshPlaybackUi() {
    progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
    if (progressSeekBar != null) {
      if ((audioService != null) && isPlayingCurrentPlaylist()) {
        progressSeekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          progressSeekBar.setMax(audioService.getDuration());
          // The service's title replaces the shown one only when there is none yet or it reads "no
          // track", so a title set by a broadcast is kept.
          if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String positionText;
          if (position != -1) {
            progressSeekBar.setProgress(position);
            positionText = TimeFormat.format(position);
          } else {
            progressSeekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
          // The first poll is delayed 1000 ms; progressUpdater keeps polling while playback
          // continues.
          if (audioService.isPlaying()) {
            progressSeekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          progressSeekBar.setProgress(0);
        }
        // Only user drags are acted on. A seek is sent only while this playlist is playing, but
        // the time text follows the thumb either way.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isPlayingCurrentPlaylist()) {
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
        return;
      }
      progressSeekBar.setEnabled(false);
      progressSeekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetTitleBlink();
      // Redraws rows so per-row playing indicators clear as well.
      RecyclerView.Adapter adapter = playlistView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Registers the current playlist with the manager before sending SAVE, since the intent carries
   * only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev763908.app1072948.Audio625295.PlaylistManager.action.SAVE", null,
        this, Audio625295_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625295_playlist.json");
    Audio625295_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Reads the effective modes through the getters, so the icons follow the saved preferences.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Stops the blink and forces the time visible, so it is not left hidden mid-blink.
   */
  private void resetTitleBlink() {
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action and the item id carries the row position;
   * onContextItemSelected decodes both. Group 6 is info, 1 ringtone (only with a phone), 2
   * notification, 3 alarm and 4 share, each offered only if its flag is set.
   */
  @Override
  public void onItemContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio625295_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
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

  /**
   * Request code 50 returns from the write-settings screen. If permission is now held, the stored
   * ringtone request continues to the storage step; otherwise it is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
          requestStoragePermissionThenSet(pendingRequestCode, pendingRequestArg);
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play sends a play intent for the playlist's current index, or 0 without a playlist. Previous
   * and next go to the service only while it plays this playlist; otherwise they move the local
   * cursor and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
   * then back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        boolean playingCurrentFile = isPlayingCurrentPlaylist();
        if (playingCurrentFile) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        boolean playingCurrentFile = isPlayingCurrentPlaylist();
        if (playingCurrentFile) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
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

  /**
   * The item id is the row position set by onItemContextMenu, and -1 falls through to the
   * superclass. Groups 1 to 3 need write-settings permission first and storage permission second.
   * Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog starts the lookup.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId == 6) {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            pendingItem = audioItem;
            showDialog(3); // ...causes the track info to be retrieved.
          }
        }
      } else {
        switch (groupId) {
          case 1: {
            if (ringtoneEnabled) {
              if (canWriteSettings()) {
                requestStoragePermissionThenSet(1, itemId);
              } else {
                requestWriteSettingsPermission(1, itemId);
              }
            }
            break;
          }
          case 2: {
            if (notificationEnabled) {
              if (canWriteSettings()) {
                requestStoragePermissionThenSet(2, itemId);
              } else {
                requestWriteSettingsPermission(2, itemId);
              }
            }
            break;
          }
          case 3: {
            if (alarmEnabled) {
              if (canWriteSettings()) {
                requestStoragePermissionThenSet(3, itemId);
              } else {
                requestWriteSettingsPermission(3, itemId);
              }
            }
            break;
          }
          case 4: {
            // Share track link.
            if (shareEnabled) {
              Intent shareIntent = null;
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                  String shareText = describeItem(audioItem);
                  if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getLabel(this, themeStyle));
                  }
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            break;
          }
          // Downloads and then plays. The play intent becomes a PendingIntent handed to the cache,
          // together with a PendingIntent that reloads the playlist. Each PendingIntent takes its
          // request code from RequestCodeGenerator, so one does not reuse another.
          case 11: {
            // Download, then play.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if ((audioItem != null) && audioItem.isPlayable() && !audioItem.streamType.isLive()) {
                int requestCode = RequestCodeGenerator.next();
                Playlist track = playlist;
                String trackName = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev763908.app1072948.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
                if (track != null) {
                  playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_ID", track.id);
                }
                playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio625295_PlaylistManager.getActionPrefix());
                if ((trackName != null) && !trackName.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TITLE", trackName);
                }
                Intent loadIntent = Audio625295_PlaylistManager.createLoadIntent(this, "Audio625295_playlist.json");
                playIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // Uses the bound cache service directly when available, otherwise sends a DOWNLOAD
                // intent carrying the same PendingIntent with autoplay on.
                if (pendingIntent != null) {
                  if (cacheService != null) {
                    cacheService.download(audioItem.url, false, true, pendingIntent);
                  } else {
                    // Send an intent with URL, and autoplay intent, to the cache service.
                    Intent intent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", audioItem.url);
                    intent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY", true); // so it will be played after download
                    intent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY_INTENT", pendingIntent);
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
          }
          // Queues a download without autoplay; live streams and items that cannot be played are
          // skipped.
          case 12: {
            // Download/queue it.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if ((audioItem != null) && audioItem.isPlayable() && !audioItem.streamType.isLive()) {
                if (cacheService == null) {
                  Intent intent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", audioItem.url);  // Request a download.
                  intent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY", false);  // Do not autoplay after download.
                  startService(intent);
                } else {
                  cacheService.queueDownload(audioItem.url);
                }
              }
            }
            break;
          }
          case 13: {
            // Purge
            if ((playlist != null) && (cacheService != null)) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                cacheService.cancelDownload(audioItem.url);
              }
            }
            break;
          }
          case 14:
          case 15: {
            // Play
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;
          }
          // Pause and stop act only when the row is the current item of the playlist the service
          // is playing.
          case 16: {
            // Pause
            if ((audioService != null) && (playlist != null)) {
              boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
              if (isCurrent && playlist.isCurrent(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
            break;
          }
          case 17: {
            // Stop
            if ((audioService != null) && (playlist != null)) {
              boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
              if (isCurrent && playlist.isCurrent(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
            break;
          }
          // Rewinds the row to position 0. The service seeks only if that row is playing; the
          // cache's stored position is reset either way when the cache is bound.
          case 18: {
            // Cancel
            if ((audioService != null) && (playlist != null)) {
              boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
              boolean refresh = false;
              if (isCurrent && playlist.isCurrent(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setPosition(playlist.getUrl(itemId), 0);
                }
                refresh = true;
              } else {
                if (cacheService != null) {
                  cacheService.setPosition(playlist.getUrl(itemId), 0);
                  refresh = true;
                }
              }
              if (refresh) {
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          }
          case 19: {
            // Remove it from the cache.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                if (cacheService == null) {
                  Intent intent = new Intent("com.mivorio.dev763908.app1072948.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", audioItem.url);
                  startService(intent);
                } else {
                  cacheService.deleteDownload(audioItem.url);
                }
              }
            }
            break;
          }
          default: {
            return super.onContextItemSelected(item);
          }
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets the screen up in order: music controls, button listeners, list, saved state, launch
   * extras, then the playlist source. If the manager is already loading or expanding, the
   * broadcast will deliver the playlist. If expansion is needed, a load is requested. Otherwise
   * the playlist is built synchronously from resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio625295_activity_title);
    boolean restoreShowTrackInfo = false;
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
      viewStub.setInflatedId(-1);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) playButton = (android.widget.ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    android.widget.ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    android.widget.ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    android.widget.ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    android.widget.ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    playlistView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    if (themeStyle == -1) {
      themeStyle = AppNameHelper.getLabelResId(this);
    }
    if (savedInstanceState != null) {
      restoreShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoreShowTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup interrupted by recreation counts as showing info, which affects the load age
      // chosen below.
      if (pendingItem != null) restoreShowTrackInfo = true;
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
    }
    //  Auto-play any track passed in.
    Intent intent = getIntent();
    // Only a fresh launch reads AutoPlayTrack, so recreation after rotation does not replay the
    // track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    boolean preparedPlaylistNow = Audio625295_PlaylistManager.isLoadingOrExpanding(this);
    if (!preparedPlaylistNow) {
      playlistExpandable = Playlist.needsExpansion(this, R.array.Audio625295_track_types, R.array.Audio625295_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Max age is 0 when track info is shown or being restored, and 86400000 ms (24 hours)
        // otherwise.
        loadPlaylist((!showingTrackInfo && !restoreShowTrackInfo) ? 86400000L : 0L);
      } else {
        // Not expandable, so build the playlist from resources here.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio625295/playlist_1072948_763908_625295";
        Playlist.PlaylistExpander expander = builder.withTracks(this,
            R.array.Audio625295_track_files, R.array.Audio625295_track_titles, R.array.Audio625295_track_descriptions, R.array.Audio625295_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.needsExpansion(this, R.array.Audio625295_track_types, R.array.Audio625295_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Expansion is still running from an earlier instance, so the spinner is shown again.
      if (Audio625295_PlaylistManager.isExpanding(this)) startRefreshAnimation();
    }
    // Control the volume buttons.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    findViewById(R.id.contentAdLayout);
    AdSupport.refresh();
    android.view.Display defaultDisplay = ((android.view.WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      lastRotation = defaultDisplay.getRotation();
    }
    // The 0xffffffff sentinel makes applyToolbarTheme derive the colours from the toolbar theme.
    applyToolbarTheme(0xffffffff);
  }

  /**
   * Dialog 2 is created once and refilled by onPrepareDialog. Dialog 3 is an indeterminate
   * progress dialog. Cancelling it cancels the lookup and removes the dialog, so the next show
   * creates it anew.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2: { // Show track info
        trackInfoView = LayoutInflater.from(Audio625295.this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      }
      case 3: { // Getting track info
        android.app.ProgressDialog pDialog = new android.app.ProgressDialog(this);
        dialog = pDialog;
        pDialog.setMessage(getString(R.string.getting_track_info));
        pDialog.setIndeterminate(true);
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  /**
   * The refresh item stays only when needRefreshAction is set, and a refresh animation requested
   * earlier starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // Enable refresh option as appropriate.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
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

  /**
   * Cancels the lookup and drops references, so a late callback has no item or service to work on.
   */
  @Override
  public void onDestroy() {
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Share text comes from the service's now-playing text and visible URL when the player is
   * prepared, otherwise from the local current item through describeItem. The app label is the
   * fallback when the text is empty. Refresh saves the list position, then expands.
   */
  @Override
  public boolean onOptionsItemSelected(android.view.MenuItem item) {
    Playlist.RepeatMode mode;
    Intent shareIntent = null;
    boolean consumed = false;
    switch (item.getItemId()) {
      case R.id.share: {
        String shareText = "";
        if ((audioService != null) && audioService.isPrepared()) {
          String trackName = audioService.getNowPlayingText();
          if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
            shareText = getString(R.string.listening_to, trackName);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isUrlVisible()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.url;
          }
        } else {
          if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem currentTrack = playlist.getCurrentItem();
            shareText = describeItem(currentTrack);
          }
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppNameHelper.getLabel(this, themeStyle));
        }
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        consumed = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;
      }
      // The repeat items need a playlist; without one they are left for the superclass.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          consumed = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          consumed = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          consumed = true;
        }
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        consumed = false;
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        consumed = false;
        break;
      }
      case R.id.refresh: {
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        consumed = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        consumed = true;
        break;
      }
    }
    if (shareIntent != null) {
      startActivity(shareIntent);
    }
    return consumed || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position so restoreListPosition can return to it.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Dialog 2: each section shows its heading, divider and text only when its field is non-empty.
   * Dialog 3: starts the lookup for pendingItem. Non-live local files are read from assets, other
   * non-live items go to LocalInfoTask, and live streams go to HtmlInfoTask unless their URL
   * equals lastBadHtml.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: { // Fill in the already inflated track info view
        if ((showingTrackInfo) && (trackInfoView != null)) {
          TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
            titleTextView.setText(text);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Restore the scroll position, e.g. after rotation.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
          }
        }
        break;
      }
      case 3: {
        final AudioItem thisItem = pendingItem;
        if (thisItem != null) {
          if (!thisItem.streamType.isLive()) {
            pendingItem = thisItem;
            InfoListener callbacks = new InfoListener() {
              @Override
              public void onInfoReady(TrackInfo trackInfo) {
                // This screen shows no tags of a file, as for a stream without figures.
                showTrackInfo(thisItem, TrackInfo2.empty());
              }
            };
            if (thisItem.isLocalFile()) {
              MetadataLoadTask metadataTask = new MetadataLoadTask(callbacks);
              currentTask = metadataTask;
              try {
                String filename = thisItem.url;
                String folder = (playlist != null) ? playlist.folder : null;
                if ((folder != null) && !"".equals(folder)) {
                  // For example, folder "tracks" and URL "a.mp3" open "tracks/a.mp3" from the
                  // assets.
                  filename = folder + "/" + filename;
                }
                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
              } catch (IOException e) { // filename not found
                e.printStackTrace();
                // An asset that cannot be opened still shows a dialog, with title and description
                // only.
                currentTask = null;
                pendingItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(thisItem, TrackInfo2.empty());
                    }
                  });
                }
              }
            } else {
              LocalInfoTask localTask = new LocalInfoTask(callbacks);
              currentTask = localTask;
              localTask.execute(new String[]{thisItem.url});
            }
          } else {
            if (hasNewBadHtml(thisItem.url)) {
              pendingItem = thisItem;
              HtmlInfoTask.Listener callbacks = new HtmlInfoTask.Listener() {
                @Override
                public void onTrackInfo(TrackInfo2 trackInfo) {
                  showTrackInfo(thisItem, trackInfo);
                }
              };
              HtmlInfoTask htmlTask = new HtmlInfoTask(callbacks);
              this.currentTask = htmlTask;
              htmlTask.execute(new String[]{thisItem.url});
            } else {
              showTrackInfo(thisItem, TrackInfo2.empty());
            }
          }
        } else {
          // Nothing to look up, so the progress dialog is removed on the next UI turn.
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
    }
  }

  /**
   * Checks the submenu entries matching the effective modes; any repeat mode other than the two
   * explicit ones checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(android.view.Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      android.view.SubMenu shuffleSub = shuffleItem.getSubMenu();
      if (shuffleSub != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int which = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = shuffleSub.findItem(which);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      android.view.SubMenu repeatSub = repeatItem.getSubMenu();
      if (repeatSub != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int which = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            which = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            which = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = repeatSub.findItem(which);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 match those passed by requestStoragePermissionThenSet. When granted, the stored
   * position gets the matching sound type; when denied nothing happens. The pending request is
   * always cleared.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // Ringtone
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // Notification
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // Alarm
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * For an expandable playlist the manager's stored status decides the next step: EXPANDED
   * re-expands, SAVED reloads with a 24-hour age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdSupport.onActivityRestart();
      PlaylistStatus status = Audio625295_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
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

  /**
   * Marks that an instance is retained across a configuration change; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys mirror those read in onCreate. The scroll offset is read from the live view only while
   * the info dialog is showing; otherwise the last stored value is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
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

  /**
   * Binds the player with a START intent unless a bind is connected or pending. Each receiver is
   * registered only if not already held, so repeated starts never double-register. The final
   * refresh shows the player state straight away.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Bind to AudioService
    if ((!serviceBound) && (!bindRequested)) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev763908.app1072948.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev763908.app1072948.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev763908.app1072948.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev763908.app1072948.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev763908.app1072948.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1072948.Audio625295.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev763908.app1072948.Audio625295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev763908.app1072948.Audio625295.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev763908.app1072948.Audio625295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev763908.app1072948.Audio625295.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding it. It then
   * cancels the cache sync, unbinds, and unregisters every receiver. Cached view references are
   * dropped so they are looked up again on the next start.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio625295_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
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
    progressSeekBar = null;
    stopRefreshAnimation();
  }

  /**
   * 0xffffffff means no swatch colour, so the controls' background is left alone; the title text
   * colour then drives applyToolbarTheme.
   */
  @Override
  protected void onToolbarSwatchReady(int darkVibrantColor, int titleTextColor) {
    if (darkVibrantColor != 0xffffffff) {
      swatchColor = darkVibrantColor;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) linearLayout.setBackgroundColor(swatchColor);
    }
    applyToolbarTheme(titleTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() { setContentView(R.layout.audio_main); }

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
   * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
   * playlist with the saved modes, sync it to the service and refresh the list; only LOADED saves
   * it again. NOT_LOADED falls back to expanding. An ERROR whose status is ERROR_EXPANDING stops
   * the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev763908.app1072948.Audio625295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded) {
        // Decided before the playlist is replaced: the service is updated only if it exists and
        // holds no playlist or the same one as before.
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio625295_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          if ((audioService != null) && isPlayingCurrentPlaylist()
              && (audioService.getState() == AudioService.PlayerState.Paused)) {
            startBlink();
          }
        }
        return;
      }
      if ("com.mivorio.dev763908.app1072948.Audio625295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev763908.app1072948.Audio625295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio625295_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      if (!"com.mivorio.dev763908.app1072948.Audio625295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev763908.app1072948.Audio625295.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status string that is not a
          // PlaylistStatus constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
            stopRefreshAnimation();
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
   * Applies player broadcasts to the controls, but only while the service plays this playlist.
   * State changes also redraw the list so row indicators follow.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Only honor broadcasts while this activity's playlist is the one being played.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev763908.app1072948.broadcast.STATE_CHANGED".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.STATE");
        intent.getIntExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
        // valueOf throws for a null or unknown state string.
        switch (AudioService.PlayerState.valueOf(status)) {
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetTitleBlink();
            if (progressSeekBar != null) {
              progressSeekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          // A stopped player blanks a real title but leaves "no track" in place.
          case Stopped: {
            resetProgress();
            updatePlayPauseButtons(false);
            resetTitleBlink();
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            resetTitleBlink();
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            startBlink();
            break;
          }
          default:
            break;
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev763908.app1072948.broadcast.POSITION_CHANGED".equals(action)) {
        if (progressSeekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev763908.app1072948.extra.SEEK_POSITION", 0);
          progressSeekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormat.format(seekPosition));
        }
      } else if ("com.mivorio.dev763908.app1072948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.NOW_PLAYING_TEXT");
        // Empty text becomes "no track". Real text is blanked while the player is stopped and a
        // real title is already shown.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
      } else if (!"com.mivorio.dev763908.app1072948.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev763908.app1072948.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Background pass that reconciles each row's cache entry with the files on disk and with the
   * player's state, returning whether anything changed. activity must refer to the owning screen
   * before execute(), since doInBackground reads it. Cancelling stops the row loop early.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio625295 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] arguments) {
      Playlist playlist = activity.playlist;
      boolean rowsChanged = false;
      if ((playlist != null) && (activity.cacheService != null)) {
        boolean cacheEnabled = CacheSettings.isEnabled();
        boolean queueEnabled = NetworkChecker.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // A row that is not in the service's playlist is compared against AudioItem.empty(), so
          // no row counts as the current item.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int rowIndex = 0; (rowIndex < count) && (!isCancelled()); rowIndex++) {
            AudioItem audioItem = activity.playlist.getItem(rowIndex);
            if (audioItem != null) {
              String matchURI = audioItem.url;
              boolean matchItem = audioItem.isSameItem(currentItem);
              if (activity.cacheService.containsItem(matchURI)) {
                CacheItem matchCacheItem = activity.cacheService.getCacheItem(matchURI);
                // A flagged entry whose file is missing, or whose caching is disabled, loses the
                // flag. A DOWNLOADED entry without the flag gains it if the file exists, and
                // otherwise drops to NONE.
                if (matchCacheItem.cached) {
                  if (!(cacheEnabled && activity.isCachedFilePresent(matchCacheItem.fileName))) {
                    activity.cacheService.setItemFlag(matchURI, false);
                    rowsChanged = true;
                  }
                } else if (matchCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.isCachedFilePresent(matchCacheItem.fileName)) {
                    activity.cacheService.setItemFlag(matchURI, true);
                  } else {
                    activity.cacheService.setItemStatus(matchURI, CacheItem.CacheState.NONE);
                  }
                  rowsChanged = true;
                }
                CacheItem.CacheState state = matchCacheItem.state;
                // Queued downloads are resubmitted only when downloading is allowed and the item
                // is playable and not live.
                if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
                  if (audioItem.isPlayable() && !audioItem.streamType.isLive()) {
                    activity.cacheService.queueDownload(audioItem.url);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                    && (!isCurrentPlaylist || !matchItem)) {
                  activity.cacheService.setItemStatus(matchURI, CacheItem.CacheState.STOPPED);
                  rowsChanged = true;
                }
              }
              // The current row takes STREAMING or PLAYING while playing and PAUSED while paused;
              // a stopped player leaves it unchanged.
              if (isCurrentPlaylist && matchItem) {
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
                activity.cacheService.setItemStatus(matchURI, newState);
                rowsChanged = true;
              }
            }
          }
        } else {
          // Without a service only the downloaded flags are reconciled; play states are left
          // untouched.
          int count = activity.playlist.size();
          for (int rowIndex = 0; (rowIndex < count) && (!isCancelled()); rowIndex++) {
            AudioItem audioItem = activity.playlist.getItem(rowIndex);
            if (audioItem != null) {
              String matchURI = audioItem.url;
              if (activity.cacheService.containsItem(matchURI)) {
                CacheItem matchCacheItem = activity.cacheService.getCacheItem(matchURI);
                if (matchCacheItem.cached) {
                  if (cacheEnabled && activity.isCachedFilePresent(matchCacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(matchURI, false);
                } else {
                  if (matchCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.isCachedFilePresent(matchCacheItem.fileName)) {
                    activity.cacheService.setItemFlag(matchURI, true);
                  } else {
                    activity.cacheService.setItemStatus(matchURI, CacheItem.CacheState.NONE);
                  }
                }
                rowsChanged = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.cacheService;
        }
      }
      return rowsChanged;
    }

    @Override
    protected void onPostExecute(Object result) {
      // Redraws only when the pass changed a row and was not cancelled.
      Boolean rowsChanged = (Boolean) result;
      if (!isCancelled() && rowsChanged && (activity.playlistView != null)) {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
