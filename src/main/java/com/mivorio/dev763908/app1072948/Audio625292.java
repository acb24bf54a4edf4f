/*
 * Runs a music-player screen for a fixed set of tracks. It binds to AudioService for playback and
 * shows the player's state in a seek bar, time labels, play and pause buttons, and shuffle and
 * repeat indicators. The playlist is built straight from resource arrays in onCreate, unless
 * Playlist.needsExpansion says it must be expanded. In that case Audio625292_PlaylistManager loads
 * or expands it and hands it back through its static last-playlist slot plus a local broadcast
 * that PlaylistManagerReceiver handles. onStart binds the service and registers three local
 * receivers, and onStop unbinds, unregisters and saves an expandable playlist, so all of these
 * live between those two calls. Shuffle and repeat modes are kept in a private SharedPreferences
 * file and copied to both this activity's playlist and the service's playlist.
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

import com.mivorio.dev763908.app1072948.PlaybackConstants.PlayerState;
import com.mivorio.dev763908.app1072948.CacheItem.CacheState;
import com.mivorio.dev763908.app1072948.Playlist.RepeatMode;
import com.mivorio.dev763908.app1072948.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every player control and the row-click and context-menu
 * listener for TrackListAdapter, so the adapter's callbacks arrive in onItemClick and
 * onItemContextMenu.
 */
@SuppressWarnings("ALL")
public class Audio625292 extends MivorioActivity implements
		View.OnClickListener, TrackListAdapter.ContextMenuListener, TrackListAdapter.ItemClickListener {

	/**
	 * Private preferences file for the shuffle and repeat modes; the list scroll position goes to
	 * the activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev763908.app1072948.AudioActivity";
	/**
	 * The stored value is an enum constant name that loadShuffleMode and loadRepeatMode parse back
	 * with valueOf, so only exact constant names may be written under these keys.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Codes 1 to 3 serve as ActivityCompat.requestPermissions codes and as the pending action;
	 * setRingtoneWithPermission and onRequestPermissionsResult map them to
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	/**
	 * Kept apart from the permission codes because it comes back through onActivityResult after
	 * the system write-settings screen closes, not through onRequestPermissionsResult.
	 */
	private static final int WRITE_SETTINGS_GRANT_REQUEST = 50;

	/**
	 * Ids for the managed dialogs; showDialog creates them in onCreateDialog and refills them in
	 * onPrepareDialog each time they are shown.
	 */
	private static final int INFO_DIALOG = 2;
	private static final int INFO_LOADING = 3;

	/**
	 * Sent as the PLAYER_TYPE extra on the bind intent, the play button intent and the
	 * download-and-play intent.
	 */
	private static final int PLAYER_TYPE_STREAM = 0;

	// Context menu groups
	private static final int ACTION_GROUP_RINGTONE = 1;
	private static final int ACTION_GROUP_NOTIFICATION_SOUND = 2;
	private static final int ACTION_GROUP_ALARM_SOUND = 3;
	private static final int ACTION_GROUP_SHARE = 4;
	private static final int ACTION_GROUP_TRACK_INFO = 6;
	/**
	 * For each menu entry the group id picks the action and the item id carries the track's list
	 * position, which onContextItemSelected reads back with getItemId.
	 */
	private static final int ACTION_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int ACTION_GROUP_DOWNLOAD = 12;
	private static final int ACTION_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int ACTION_GROUP_LOCAL_TRACK = 14;
	private static final int ACTION_GROUP_REMOTE_TRACK = 15;
	private static final int ACTION_GROUP_PAUSE = 16;
	private static final int ACTION_GROUP_STOP = 17;
	private static final int ACTION_GROUP_RESET_POSITION = 18;
	private static final int ACTION_GROUP_DELETE_FILE = 19;

	private static boolean enabled = true;
	/**
	 * Shared by all instances of the screen; isParentReachable hands it this activity and the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	/**
	 * Filled by showTrackInfo and written into the info dialog by onPrepareDialog;
	 * onSaveInstanceState keeps them so the dialog can be filled again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel; onPrepareDialog fills
	 * the view only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when the refresh animation is asked for before the options menu exists;
	 * onCreateOptionsMenu sees it and starts the animation once refreshItem is known.
	 */
	private boolean startProgressPending;

	/**
	 * The metadata task now running, kept so that cancelling the progress dialog can cancel it;
	 * showTrackInfo clears it when a result arrives.
	 */
	TaskCallback metadataTask;
	/**
	 * Track whose info is being fetched. It is saved as a Parcelable, and a non-null value after
	 * recreation makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Compared against a live stream URL by isNewBadHtml; it survives recreation under the
	 * saved-state key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action of the options menu; null until onCreateOptionsMenu runs, and stays null when
	 * needRefreshAction removed the item.
	 */
	private MenuItem refreshItem;
	/**
	 * The activity's own list. When the service already holds the same playlist,
	 * onServiceConnected swaps in the service's instance so both sides share one current index and
	 * player state.
	 */
	private Playlist playlist;

	private AudioService audioService;
	private Audio625292.AudioServiceReceiver audioServiceReceiver;
	private Audio625292.SetRingtoneReceiver ringtoneReceiver;
	private Audio625292.PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Binding callback for AudioService. On connect it adopts or supplies the playlist, runs any
	 * pending auto-play and redraws the controls.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service's binder exposes the service through serviceRef, which is read with
			// get().
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Redrawn at once because, before this point, audioService was null and
			// updatePlaybackUi could only show the empty no_track state.
			updatePlaybackUi();

			// A service already paused on this playlist makes the current time blink as soon as
			// the screen shows.
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == PlayerState.Paused) {
				if (blinkController != null)
					blinkController.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist without autostart. If the service
				// already plays the same playlist, the activity and adapter take over the
				// service's instance instead of replacing it, which keeps the playback position.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// autoPlayTrack comes from the AutoPlayTrack extra, with -1 meaning none. It is
				// cleared after use so a later rebind does not start the track again.
				if (autoPlayTrack >= 0) {
					// Just play the selected track
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Play the first track
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Set shuffle indicator
			updateShuffleIndicator(getShuffleMode());

			// Set repeat indicator
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes; onStart binds again when both serviceBound and serviceBinding
			// are false.
			serviceBound = false;
		}
	};
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService cacheService;
	/**
	 * Binding callback for AudioCacheService. On connect it selects the shared cache file, then
	 * calls mergeAndDelete with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrent("audio_cache.dat");
			cacheService.mergeAndDelete("Audio625292_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The cache callbacks are dropped together with the binding.
			cacheCallbacks = null;
		}
	};
	private boolean cacheBound;
	private CacheEventListener cacheCallbacks;
	/**
	 * These flags decide which entries onItemContextMenu adds and whether onContextItemSelected
	 * acts on them; shareMenuEnabled controls the toolbar share item instead.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Result of Playlist.needsExpansion. When true, the playlist manager loads it in onCreate,
	 * refreshes it in onRestart and saves it in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
	 */
	private boolean needRefreshAction;

	private boolean autoPlayPending;
	/**
	 * Track position to start once both the playlist and the service are ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Permission request and track position waiting for a dialog or a system screen to return; -1
	 * means nothing is pending, and every exit path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text given to setTrackTitle, saved across recreation. Other code compares it with the
	 * no_track string to decide whether a title may be overwritten.
	 */
	private String statusText;
	/**
	 * Placeholder tints until applyToolbarTheme replaces them with colors from the toolbar theme
	 * or the toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
	 * reapplied to the description in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * 0xFFFFFFFF is -1 as an int, so the == -1 test in onCreate holds and the field is replaced by
	 * AppNameHelper.getLabelResId. It is then passed to AppNameHelper.getLabel for the fallback
	 * share text.
	 */
	int appColor = 0xFFFFFFFF;
	private int toolbarColor;

	/**
	 * Views looked up lazily and cached. onStop clears seekBar and trackTitleView, and playTrackAt
	 * clears trackTitleView, so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Visibility that the next blink step applies to the current time.
	 */
	private boolean statusVisible = false;
	// Blinks the current time while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time label. Starting from statusVisible false, the first run
			// hides it and the next shows it, so repeated runs make it blink; resetStatusBlink
			// stops this and forces the label visible.
			if (currentTimeView != null) {
				if (statusVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Background cache check for the playlist, cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is reread on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding stops a second bindService while the first is still pending; onStop
		// resets both flags after unbinding.
		if (!serviceBound && !this.serviceBinding) {
			Intent intent;
			this.serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running. The intent also carries
			// the START action and the stream player type.
			intent = new Intent("com.mivorio.dev763908.app1072948.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// and nulls it, so a start-stop cycle registers it exactly once.
		if (this.audioServiceReceiver == null) {
			android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivorio.dev763908.app1072948.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev763908.app1072948.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev763908.app1072948.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev763908.app1072948.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev763908.app1072948.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Audio625292.AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
		}

		if (this.ringtoneReceiver == null) {
			android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev763908.app1072948.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new Audio625292.SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
		}

		if (this.playlistReceiver == null) {
			android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivorio.dev763908.app1072948.Audio625292.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev763908.app1072948.Audio625292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev763908.app1072948.Audio625292.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev763908.app1072948.Audio625292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev763908.app1072948.Audio625292.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver =	new Audio625292.PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
		}

		// Shows the default or cached state right away, before the service connection arrives.
		updatePlaybackUi();
	}

	/**
	 * Brings the controls in line with the service. With no service, or a service playing another
	 * playlist, it disables the seek bar and shows 0:00 and no_track. Otherwise it sets the seek
	 * range to the duration, the position to the current position, and restarts the progress poll
	 * while playing.
	 */
	private void updatePlaybackUi() {
		this.seekBar = ((SeekBar)this.findViewById(R.id.seekbar));
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));

				this.resetStatusBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is replaced only when no title view is cached, no text was set
					// yet, or the placeholder is showing, so an error or now-playing text from a
					// broadcast is kept.
					if (this.trackTitleView == null || this.statusText == null ||
							this.statusText.equals(this.getString(R.string.no_track)))
						this.setTrackTitle(this.audioService.getNowPlayingText());

					int seek;
					seek = this.audioService.getCurrentPosition();
					// The service reports -1 when the position is unknown, and that is shown as
					// 0:00 with the bar at its start.
					if (seek != -1) {
						this.seekBar.setProgress(seek);
						this.setCurrentTimeText(TimeFormat.format(seek));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					int max = this.audioService.getDuration();
					this.setTotalTimeText(max != -1 ? TimeFormat.format(max) : "0:00");

					// Starts the once-a-second progressUpdater chain, which keeps reposting itself
					// only while the service is playing.
					if (this.audioService.isPlaying())
						this.seekBar.postDelayed(this.progressUpdater, 1000L);

				} else {
					this.seekBar.setProgress(0);
				}

				// The listener is replaced on every call. fromUser keeps the updater's own
				// setProgress calls from seeking, and a drag seeks only when the service is
				// playing this list; otherwise it just updates the time label.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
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

				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
	 * service plays this list; for example playing=true while the service is on another playlist
	 * still shows Play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playActive = playing == true && this.isPlayingCurrentPlaylist();
		final int activeVisibility = playActive ? View.GONE : View.VISIBLE;
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setVisibility(activeVisibility);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(playActive ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Handles the player controls. Play, pause and stop go to the service as start intents, and
	 * previous and next are sent to the service only when it plays this list. Shuffle toggles and
	 * repeat cycles.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			if (view.getId() == R.id.play) {
				if (this.audioService != null) {
					// Play always gives this playlist to the service and starts at the list's
					// current index, or 0 when there is no playlist.
					this.audioService.setPlaylist(playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
					this.startService(intent);
					Audio625292.getEventKey();
					this.getActivityTitleForAnalytics();
				}
			} else if (view.getId() == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (view.getId() == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (view.getId() == R.id.prev) {
				// When the service is not on this list, previous and next only move the list
				// cursor and redraw the rows; nothing starts playing.
				if (this.isPlayingCurrentPlaylist())
					this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (view.getId() == R.id.next) {
				if (this.isPlayingCurrentPlaylist())
					this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (view.getId() == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (view.getId() == R.id.indicator_repeat) {
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
				// a toast naming the new mode.
				RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}

	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, then stores its name with
	 * commit, which writes synchronously. The menu path passes null and so shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);
		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;
		this.updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Creates the TrackListAdapter on first use, or gives the existing one the current playlist,
	 * then restores the saved scroll. A pending auto-play starts only when the service is stopped,
	 * or paused on another list, so playback already running on this list is not interrupted.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}

		final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter == null) {
			this.recyclerView.setAdapter(new TrackListAdapter(this,
					this, this, this.playlist, R.layout.audio_list_row_audio625292));
		} else {
			TrackListAdapter trackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
			if (trackListAdapter != null)
				trackListAdapter.setPlaylist(this.playlist);
		}

		this.restoreScrollPosition();

		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Play the selected track
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisList)) {
					this.playTrackAt(this.autoPlayTrack);
				}
				// The requested track is forgotten even when playback was left alone; execution
				// then falls through to clear autoPlayPending too.
				this.autoPlayTrack = -1;
			} else if (this.autoPlayPending) {
				boolean playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Play the first track
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisList)) {
					this.playTrackAt(0);
				}
			} else
				return;

			this.autoPlayPending = false;
		}
	}

	/**
	 * Reads the first-visible row stored by saveScrollPosition; with nothing stored the list
	 * starts at row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = Audio625292.this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON copy, with maximumAge in milliseconds.
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED answer, and PLAYLIST_NOT_LOADED triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maximumAge) {
		Intent loadIntent = new Intent("com.mivorio.dev763908.app1072948.Audio625292.PlaylistManager.action.LOAD", null, this, Audio625292_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625292_playlist.json");
		loadIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
		this.startService(loadIntent);
	}

	/**
	 * Stores a track-less playlist carrying the current modes and id in the manager's static slot.
	 * It then sends the four resource array ids so the manager can build the tracks, asking for a
	 * save after expanding. The refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev763908.app1072948.Audio625292.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio625292_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio625292/playlist_1072948_763908_625292";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.playlistId = this.getClass().getName();
		Playlist expandingPlaylist = playlistExpander.build();
		Audio625292_PlaylistManager.setLastPlaylist(expandingPlaylist);
		expandIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625292_track_files);
		expandIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625292_track_titles);
		expandIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625292_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625292_track_types);
		expandIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625292_playlist.json");
		expandIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.startRefreshAnimation();
	}

	/**
	 * The save intent carries only the file name, so the playlist is put in the manager's static
	 * slot before the service is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev763908.app1072948.Audio625292.PlaylistManager.action.SAVE", null, Audio625292.this, Audio625292_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.FILENAME", "Audio625292_playlist.json");
		Audio625292_PlaylistManager.setLastPlaylist(Audio625292.this.playlist);
		Audio625292.this.startService(saveIntent);
	}

	/**
	 * With no menu item yet, the request is remembered in startProgressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean needDelay = true;
		if (this.refreshItem != null) {
			needDelay = false;
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
		this.startProgressPending = needDelay;
	}

	/**
	 * Also clears the pending flag, so a menu created later does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		this.startProgressPending = false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	/**
	 * Builds the long-press menu for a valid row. Each entry's item id is the row position, and
	 * the ringtone entry appears only on devices with telephony. A row whose item is null gets the
	 * generic header and no track-info entry.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ACTION_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (this.ringtoneEnabled) {
				if (this.hasTelephony())
					menu.add(ACTION_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(ACTION_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(ACTION_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(ACTION_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio625292_activity_title);
	}

	/**
	 * Runs each time a managed dialog is shown. INFO_DIALOG copies the trackInfo fields into the
	 * inflated view, and INFO_LOADING starts the metadata task for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case INFO_DIALOG:

			// Each section below follows one rule: a null or empty value hides its heading,
			// underline and text, and a non-empty value shows all three.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						titleView.setText(this.trackInfoTitle);
					else
						titleView.setText(this.getString(R.string.track_has_no_title));
				}
				View artistSeparator = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistUnderline = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.VISIBLE);
					}
					if (artistUnderline != null) {
						artistUnderline.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.GONE);
					}
					if (artistUnderline != null) {
						artistUnderline.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumSeparator = this.trackInfoView.findViewById(R.id.album_heading);
				View albumUnderline = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.VISIBLE);
					}
					if (albumUnderline != null) {
						albumUnderline.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.GONE);
					}
					if (albumUnderline != null) {
						albumUnderline.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearSeparator = this.trackInfoView.findViewById(R.id.year_heading);
				View yearUnderline = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.VISIBLE);
					}
					if (yearUnderline != null) {
						yearUnderline.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.GONE);
					}
					if (yearUnderline != null) {
						yearUnderline.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastSeparator = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastUnderline = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.VISIBLE);
					}
					if (shoutcastUnderline != null) {
						shoutcastUnderline.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.GONE);
					}
					if (shoutcastUnderline != null) {
						shoutcastUnderline.setVisibility(View.GONE);
					}
					if (shoutcastView  != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionSeparator = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionUnderline = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.VISIBLE);
					}
					if (descriptionUnderline != null) {
						descriptionUnderline.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(this.trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the newly set
							// description has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionSeparator  != null) {
						descriptionSeparator.setVisibility(View.GONE);
					}
					if (descriptionUnderline != null) {
						descriptionUnderline.setVisibility(View.GONE);
					}
					if (descriptionView  != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

			}
			break;
		// Picks the metadata source. A live stream uses HtmlInfoTask unless its URL equals
		// lastBadHtml, in which case empty info is shown at once. A bundled asset uses
		// MetadataLoadTask on an asset descriptor, and any other item uses LocalInfoTask on its
		// URL.
		case INFO_LOADING:
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.streamType.isLive()) {
					if (this.isNewBadHtml(item.url)) {
						this.pendingItem = item;
						HtmlInfoTask.Listener callback = new HtmlInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo2) {
								showTrackInfo(item, trackInfo2);
							}
						};
						HtmlInfoTask streamInfoTask = new HtmlInfoTask(callback);
						this.metadataTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.url });
					} else {
						this.showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					this.pendingItem = item;
					// For files, the loaded TrackInfo is ignored and empty info is shown, so only
					// the item's own title and description appear.
					InfoListener callback = new InfoListener() {
						@Override
						public void onInfoReady(TrackInfo trackInfo) {
							// This screen shows no tags of a file, as for a stream without figures.
							showTrackInfo(item, TrackInfo2.empty());
						}
					};
					if (item.isLocalFile()) {
						MetadataLoadTask assetInfoTask = new MetadataLoadTask(callback);
						this.metadataTask = assetInfoTask;
						try {
							String folder = this.playlist != null ? this.playlist.folder : null;
							// The playlist folder is prefixed when set: folder "music" and url
							// "a.mp3" open "music/a.mp3", while a null or empty folder opens
							// "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							// When the asset cannot be opened, the task and item are dropped and
							// the progress dialog is removed through the handler, after showDialog
							// has finished.
							e.printStackTrace();
							this.metadataTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Audio625292.this.removeDialog(INFO_LOADING);
									}
								});
							}
						}
					} else {
						LocalInfoTask fileInfoTask = new LocalInfoTask(callback);
						this.metadataTask = fileInfoTask;
						fileInfoTask.execute(new String[] { item.url });
					}
				}
			} else {
				// Managed dialogs are restored by Activity after recreation, so this branch can
				// run without an item; the progress dialog is then simply closed.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							Audio625292.this.removeDialog(INFO_LOADING);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Turns a task result into the fields the info dialog shows, then replaces the progress dialog
	 * with INFO_DIALOG. The UI work is posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// The async task is done, so there's no cause to keep the
		// the last used item or the async task.
		this.pendingItem = null;
		this.metadataTask = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio625292.this.removeDialog(INFO_LOADING);
					String shoutcast;
					// Null or empty info shows just the item title, with no statistics section.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						String lineFeed = System.getProperty("line.separator");
						String title;
						// A stream song title is added under the item title after a blank line:
						// "Radio" and "Song" give "Radio", two line separators, then "Song".
						if (info.getSongTitle().length() > 0)
							title = item.title + lineFeed + lineFeed + info.getSongTitle();
						else
							title = item.title;
						trackInfoTitle = title;
						int status;
						// Any non-zero onlineFlag counts as online. The statistics text continues
						// with current and unique listeners, peak, maximum and bitrate, one per
						// line, with no separator after the bitrate.
						if (info.onlineFlag != 0)
							status = R.string.metadata_status_online;
						else
							status = R.string.metadata_status_offline;
						shoutcast = getString(status);
						shoutcast = (new StringBuilder(
								String.valueOf(shoutcast))).append(lineFeed)
								.toString();
						shoutcast = (new StringBuilder(
								String.valueOf(shoutcast))).append(
								getString(R.string.metadata_current_listeners,
										new Object[] {
												Integer.valueOf(info.currentListeners),
												Integer.valueOf(info.uniqueListeners) }))
								.append(lineFeed).toString();
						shoutcast = (new StringBuilder(
								String.valueOf(shoutcast)))
								.append(getString(
										R.string.metadata_peak_listeners,
										new Object[] { Integer
												.valueOf(info.peakListeners) }))
								.append(lineFeed).toString();
						shoutcast = (new StringBuilder(
								String.valueOf(shoutcast))).append(
								getString(R.string.metadata_max_listeners,
										new Object[] { Integer
												.valueOf(info.maxListeners) }))
								.append(lineFeed).toString();
						shoutcast = (new StringBuilder(
								String.valueOf(shoutcast))).append(
								getString(R.string.metadata_bitrate,
										new Object[] { Integer
												.valueOf(info.bitrate) })).toString();
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections; the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio625292.this.showDialog(INFO_DIALOG);
					Audio625292.this.isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * True when the URL is not null and differs from lastBadHtml: with lastBadHtml null, "x" gives
	 * true, and null always gives false.
	 */
	private boolean isNewBadHtml(String html) {
		boolean result;
		if (html == null) {
			result = false;
		} else  {
			result = !html.equals(this.lastBadHtml);
		}
		return result;
	}

	/**
	 * Makes index current in the list and, when the adapter has an item there and the service
	 * exists, sends the service this playlist with a play intent for that index. recyclerView must
	 * be set, which onCreate does.
	 */
	private void playTrackAt(int index) {

		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (audioItem != null && this.audioService != null) {

			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropped so the next setTrackTitle looks the title view up again.
			this.trackTitleView = null;
			// If the service is not bound yet, the play intent doubles as the bind intent and
			// onServiceConnected redraws the controls; otherwise they are redrawn now.
			if (!this.serviceBound) {
				serviceBinding = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * False whenever the service or the playlist is missing; otherwise Playlist.isSamePlaylist
	 * decides.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null ? this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
	}

	/**
	 * SHUFFLE keeps the current icon with the active tint; any other mode resets the icon and uses
	 * the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				shuffleView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
			} else {
				shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, and every other mode uses the plain repeat icon. OFF and
	 * unknown modes get the inactive tint and ALL_TRACKS the active one.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		android.widget.ImageView repeatView = (android.widget.ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this,
						com.mivorio.dev763908.app1072948.R.attr.colorPrimary));
				repeatView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio625292_activity_title);

		// The player controls are inflated into the stub. Passing -1 (View.NO_ID) as inflated id
		// keeps the id given in the controls layout itself.
		ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			View controlsView = musicControls.inflate();
			if (controlsView == null)
				musicControls.setVisibility(View.GONE);
		}

		// Every control sends its clicks to onClick, which tells them apart by view id.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Prep the list view
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// The list uses a vertical LinearLayoutManager, kept in a field so scroll positions can be
		// saved and restored.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appColor starts as 0xFFFFFFFF, which equals -1, so this branch runs on every create.
		if (this.appColor == -1)
			this.appColor = AppNameHelper.getLabelResId(this);

		boolean gettingTrackInfo = false;

		// Restores the info-dialog data, the title text and the refresh and expansion flags
		// written by onSaveInstanceState.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
				gettingTrackInfo = true;

			// These hold the data that was just loaded info, but it needs to be
			// held so the info dialog can be reopened.
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				this.setTrackTitle(this.statusText);

			this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = this.getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated screen does not replay
		// the track.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;

		// If the manager is already loading, no second load is started. Its broadcast reaches the
		// receiver registered in onStart, and the animation shows only while it is expanding.
		if (Audio625292_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio625292_track_types,
						R.array.Audio625292_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio625292_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		} else {
			this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio625292_track_types,
					R.array.Audio625292_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours; while the info dialog is shown or its info is loading,
				// 0 is passed instead.
				long maximumAge = 86400000L; // 24*60*60*1000
				if (this.showingTrackInfo || gettingTrackInfo)
					maximumAge = 0;
				this.loadPlaylist(maximumAge);
			} else {
				// A list that needs no expansion is built at once from the four track resource
				// arrays and shown without the manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio625292/playlist_1072948_763908_625292";
				playlistExpander = playlistExpander.withTracks(this, R.array.Audio625292_track_files, R.array.Audio625292_track_titles,
								R.array.Audio625292_track_descriptions, R.array.Audio625292_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = this.getRepeatMode();
				playlistExpander.playlistId = this.getClass().getName();
				this.playlist = playlistExpander.build();
				this.refreshAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		this.findViewById(R.id.contentAdLayout);
		AdSupport.refresh();

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 tells applyToolbarTheme to take its colors from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Works out the active and inactive tints and applies them. Play, pause, previous, next and
	 * the time and title texts get the active tint; shuffle and repeat start inactive until their
	 * indicator updates retint them.
	 */
	private void applyToolbarTheme(int toolbarBackground) {
		// -1 means no explicit color: the active tint is the toolbar theme's primary color, and
		// stays unchanged if the theme attribute resolves to 0.
		if (toolbarBackground == -1) {
			int toolbarTheme = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, toolbarTheme));
				this.activeColor = activeColor;
			}
		} else
			this.activeColor = toolbarBackground;

		// The inactive tint equals the active one unless the toolbar theme supplies an accent,
		// which is looked up with the active color as second argument.
		this.inactiveColor = this.activeColor;
		int toolbarTheme = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, toolbarTheme), this.activeColor);
		}

		ImageView playButton = (ImageView)this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(this.activeColor);

		TextView currentView = (TextView)this.findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(this.activeColor);

		ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView)this.findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView totalView = (TextView)this.findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(this.activeColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		this.findViewById(R.id.contentAdLayout);
		AdSupport.refresh();
	}

	/**
	 * A background of -1 means no swatch color, so the controls keep their background; primary is
	 * passed on, and -1 there falls back to the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int primary) {
		if (background != -1) {
			this.toolbarColor = background;
			LinearLayout controlsView = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarTheme(primary);
	}

	/**
	 * Creates the track info dialog and the progress dialog shown while
	 * the track info is loading.
	 *
	 * @param id
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {

		// The info view is inflated once per created dialog and kept in trackInfoView, which
		// onPrepareDialog fills and onSaveInstanceState reads its scroll from. Both buttons clear
		// showingTrackInfo.
		case INFO_DIALOG:
			LayoutInflater i = LayoutInflater.from(this);
			this.trackInfoView = i.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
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

		// Cancelling the spinner cancels the running task and removes the dialog, so the next
		// showDialog builds a new one; without a running task the cancel does nothing more.
		case INFO_LOADING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(INFO_LOADING);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position) {

		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}
		this.playTrackAt(position);
		Audio625292.getEventKey();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onItemContextMenu; -1 marks an entry not built
		// there, which goes to super.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		Intent intent;

		switch (item.getGroupId()) {
		// When the app may already write system settings, storage permission is checked next;
		// otherwise the write-settings prompt runs first and remembers the action and row for
		// onActivityResult.
		case ACTION_GROUP_RINGTONE:
			if (this.ringtoneEnabled) {
				if (this.canWriteSettings())
					this.setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
				else
					this.requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
			}
			break;
		case ACTION_GROUP_NOTIFICATION_SOUND:
			if (this.notificationEnabled) {
				if (this.canWriteSettings())
					this.setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
				else
					this.requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
			}
			break;
		// Shares the item's now-playing text as plain text; a missing playlist or item shows a
		// toast and starts nothing.
		case ACTION_GROUP_SHARE:
			if (this.shareEnabled) {
				intent = null;
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						String share = this.buildNowPlayingText(audioItem);

						if (share.length() == 0)
							share = getString(R.string.listening_to, AppNameHelper.getLabel(this, this.appColor));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, share);
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					this.startActivity(intent);
			}
			break;
		case ACTION_GROUP_ALARM_SOUND:
			if (this.alarmEnabled) {
				if (this.canWriteSettings())
					this.setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM, index);
				else
					this.requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, index);
			}
			break;
		// Only playable, non-live items are downloaded. Without a bound cache service, a DOWNLOAD
		// intent with autoplay off starts it; otherwise the URL is queued directly.
		case ACTION_GROUP_DOWNLOAD:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null && audioItem.isPlayable() && !audioItem.streamType.isLive()) {
					if (this.cacheService == null) {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", audioItem.url);
						downloadIntent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
					} else
						this.cacheService.queueDownload(audioItem.url);
				}
			}
			break;
		case ACTION_GROUP_CANCEL_DOWNLOAD:
			if (this.playlist != null && this.cacheService != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null)
					this.cacheService.cancelDownload(audioItem.url);
			}
			break;
		case ACTION_GROUP_DELETE_FILE:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					if (this.cacheService == null) {
						Intent deleteIntent = new Intent(
								"com.mivorio.dev763908.app1072948.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", audioItem.url);
						this.startService(deleteIntent);
					} else
						this.cacheService.deleteFile(audioItem.url);
				}
			}
			break;
		case ACTION_GROUP_LOCAL_TRACK:
		// Both track groups simply start the chosen row.
		case ACTION_GROUP_REMOTE_TRACK:
			this.playTrackAt(index);
			Audio625292.getEventKey();
			this.getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the service plays this list and the chosen row is its
		// current item; for other rows nothing happens.
		case ACTION_GROUP_PAUSE:
			if (this.audioService != null && this.playlist != null)
			{
				boolean playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
						this.playlist.isCurrent(index);
				if (playingThisList) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			break;
		case ACTION_GROUP_STOP:
			if (this.audioService != null && this.playlist != null)
			{
				boolean playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
						this.playlist.isCurrent(index);
				if (playingThisList) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			break;
		// The current playing row is sought back to 0 and its cached size set to 0; any other row
		// only has its cached size reset, and only with a bound cache service. Rows redraw when
		// anything changed.
		case ACTION_GROUP_RESET_POSITION:
			if (this.audioService != null && this.playlist != null)
			{
				boolean changed = false;
				boolean playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
						this.playlist.isCurrent(index);
				if (playingThisList) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);
					this.audioService.seekTo(0);
					if (this.cacheService != null) {
						this.cacheService.setItemSize(this.playlist.getUrl(index), 0);
					}
					changed = true;
				} else if (this.cacheService != null) {
					this.cacheService.setItemSize(this.playlist.getUrl(index), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
					if (adapter2 != null)
						adapter2.notifyDataSetChanged();
				}
			}
			break;
		case ACTION_GROUP_TRACK_INFO:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					// The item is remembered first because showDialog runs onPrepareDialog, which
					// reads pendingItem to start the metadata task.
					this.pendingItem = audioItem;
					this.showDialog(INFO_LOADING);
				}
			}
			break;
		case ACTION_GROUP_DOWNLOAD_AND_PLAY:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null && audioItem.isPlayable() && !audioItem.streamType.isLive()) {
					// Builds a play intent for this row and wraps it in a PendingIntent, which
					// goes to the cache service as AUTOPLAY_INTENT together with the download
					// request. A second PendingIntent carries the manager's load intent for the
					// playlist file.
					int requestCode = RequestCodeGenerator.next();
					Playlist playlist = this.playlist;
					String title = audioItem.title;
					Intent audioIntent = new Intent("com.mivorio.dev763908.app1072948.audio.action.PLAY", null, this, AudioService.class);
					audioIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TRACK_INDEX", index);
					audioIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
					if (playlist != null) {
						audioIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_ID", playlist.id);
					}
					audioIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_MANAGER_PREFIX", Audio625292_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						audioIntent.putExtra("com.mivorio.dev763908.app1072948.extra.TITLE", title);
					Intent loadIntent = Audio625292_PlaylistManager.createLoadIntent(this, "Audio625292_playlist.json");
					// Each PendingIntent gets its own code from RequestCodeGenerator.next(), so
					// the system does not treat the two, or those of earlier rows, as one and the
					// same.
					audioIntent.putExtra("com.mivorio.dev763908.app1072948.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

					if (autoPlayIntent != null) {
						if (this.cacheService == null) {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev763908.app1072948.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev763908.app1072948.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev763908.app1072948.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						} else {
							cacheService.download(audioItem.url, false, true, autoPlayIntent);
						}
						Audio625292.getEventKey();
						this.getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/** This method creates the options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Builds the toolbar menu. Share stays as an icon when enabled, refresh is kept only when
		// needRefreshAction is set, and a pending refresh animation starts now that refreshItem
		// exists.
		MenuInflater inflater = this.getMenuInflater();
		boolean result;
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuEnabled) {
			MenuItem shareItem = (MenuItem)menu.findItem(R.id.share);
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

		if (this.needRefreshAction) {
			this.refreshItem = (MenuItem)menu.findItem(R.id.refresh);
			if (this.startProgressPending)
				this.startRefreshAnimation();
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	/** This method is called every time menu item is selected */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Shuffle items leave result false, so super.onOptionsItemSelected is also called for
		// them; the repeat items return true only when a playlist exists.
		boolean result = false;

		switch ( item.getItemId() ) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.share: {
					// The share text prefers the service's now-playing text, skipping the no_track
					// placeholder, and appends the current item's URL when it is visible.
					// Otherwise it uses the list's current item, and when still empty, a generic
					// listening_to text with the app label.
					String share = "";
					if (audioService != null && audioService.isPrepared()) {
						String audioText = audioService.getNowPlayingText();
						if (audioText != null && audioText.length() > 0 && !audioText.equals(getString(R.string.no_track)))
							share = getString(R.string.listening_to, audioText);
						AudioItem ti = audioService.getCurrentItem();
						if (ti != null && ti.isUrlVisible()) {
							if (share.length() > 0)
								share += " ";
							share = share + ti.url;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						share = this.buildNowPlayingText(playlist.getCurrentItem());
					}

					if (share.length() == 0)
						share = getString(R.string.listening_to, AppNameHelper.getLabel(this, this.appColor));

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, share);
					startActivity(intent);
					result = true;
				}
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.refresh:
				// The scroll position is saved first so that refreshAdapter, which runs when
				// PLAYLIST_EXPANDED arrives, restores the list to the same row.
				this.saveScrollPosition();
				this.expandPlaylist();
				Audio625292.getEventKey();
				this.getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entry that matches the stored shuffle mode and repeat mode, so the
		// menu shows the live state each time it opens.
		MenuItem shuffleMenuItem = (MenuItem)menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				int itemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = (MenuItem)shuffleSubmenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}

		}

		MenuItem repeatMenuItem = (MenuItem)menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				int itemId = R.id.repeat_mode_off;
				RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem menuItem = (MenuItem)repeatSubmenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the first visible row, the player state and the current track, so
		// restoreScrollPosition can return to that row.
		this.saveScrollPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable list, the manager's last status picks what to do: EXPANDED expands
		// again and SAVED reloads the saved copy with a 24-hour age limit; any other status does
		// nothing.
		if (this.playlistExpandable) {
			AdSupport.onActivityRestart();
			PlaylistStatus status = Audio625292_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maximumAge = 86400000L; // 24*60*60*1000;
				this.loadPlaylist(maximumAge);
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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while its info is loading; onCreate treats a restored item as a
		// load in progress.
		if (this.pendingItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingItem);

		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);

	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving. The cache task is
		// then cancelled, the service unbound, the three receivers unregistered and the cached
		// views dropped, undoing what onStart set up.
		if (this.playlistExpandable && !Audio625292_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Views are looked up again after the next start, so no stale references are kept while
		// stopped.
		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshAnimation();
	}

	private int lastRotation = -1;

	/**
	 * Background pass over the playlist that reconciles each cache entry with its file on disk and
	 * with what the player is doing. It reports whether any entry changed, and activity must be
	 * assigned before execute.
	 */
	class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio625292 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Boolean doInBackground(Void[] params) {
			boolean changed = false;
			// Without a playlist or a cache service nothing is checked and false is returned.
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				// When caching is off, every cached or downloaded entry counts as invalid and is
				// reset below.
				boolean getEnclosures = CacheSettings.isEnabled();
				boolean downloadQueued = NetworkChecker.isDownloadAllowed();
				if (this.activity.audioService != null) {
					boolean playingThisList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is compared instead, so
					// no row counts as the playing one.
					AudioItem audioCacheItem = playingThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled.
					for (int i = 0; !isCancelled() && i < count; i++) {
						AudioItem audioItem = (AudioItem)this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemUrl = audioItem.url;
							boolean playingThisItem = audioItem.isSameItem(audioCacheItem);
							if (this.activity.cacheService.containsItem(itemUrl)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(itemUrl);
								// A cached entry whose file name is empty or whose file no longer
								// exists loses its cached flag.
								if (cacheItem.cached) {
									boolean valid = getEnclosures;
									if (valid) {
										valid = this.activity.cacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												(new File(this.activity.cacheService.getPath(cacheItem.fileName))).exists();
									}
									if (!valid) {
										this.activity.cacheService.setItemFlag(itemUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean valid = getEnclosures;
									if (valid) {
										valid = this.activity.cacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												(new File(this.activity.cacheService.getPath(cacheItem.fileName))).exists();
									}
									if (valid) {
										this.activity.cacheService.setItemFlag(itemUrl, true);
									} else {
										this.activity.cacheService.setItemStatus(itemUrl, CacheState.NONE);
									}
									changed = true;
								}
								CacheState state = cacheItem.state;
								// Queued entries are sent to the queue again when downloads are
								// allowed. A PLAYING or STREAMING entry that is not the service's
								// current item is marked STOPPED.
								if (downloadQueued && state == CacheState.QUEUED) {
									if (audioItem.isPlayable() && !audioItem.streamType.isLive()) {
										this.activity.cacheService.queueDownload(audioItem.url);
									}
								} else if ((state == CacheState.PLAYING
										|| state == CacheState.STREAMING)
										&& (!playingThisList || !playingThisItem)) {
									this.activity.cacheService.setItemStatus(itemUrl,
											CacheState.STOPPED);
									changed = true;
								}

							}

							// The row the service is on gets STREAMING, PLAYING or PAUSED from the
							// service's live state; when the service is stopped the row is left as
							// is.
							if (playingThisList && playingThisItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setItemStatus(itemUrl, CacheState.STREAMING);
									} else {
										this.activity.cacheService.setItemStatus(itemUrl, CacheState.PLAYING);
									}
									changed = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setItemStatus(itemUrl, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no service there is no playing row, so only the file checks run.
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; !isCancelled() && i < count; i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemUrl = audioItem.url;
							if (this.activity.cacheService.containsItem(itemUrl)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(itemUrl);
								if (cacheItem.cached) {
									boolean valid = getEnclosures;
									if (valid) {
										valid = this.activity.cacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												(new File(this.activity.cacheService.getPath(cacheItem.fileName))).exists();
									}
									if (!valid) {
										this.activity.cacheService.setItemFlag(itemUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean valid = getEnclosures;
									if (valid) {
										valid = this.activity.cacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												(new File(this.activity.cacheService.getPath(cacheItem.fileName))).exists();
									}
									if (valid) {
										this.activity.cacheService.setItemFlag(itemUrl, true);
									} else {
										this.activity.cacheService.setItemStatus(itemUrl, CacheState.NONE);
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

		@Override
		protected final void onPostExecute(Boolean result) {
			// Rows are redrawn only for an uncancelled pass that changed something.
			if (!isCancelled() && result) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Before API 23 (M) the write-settings permission is granted at install, so the check is
	 * skipped and true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Remembers the action and row, then asks the user to open the system write-settings screen
	 * for this package. The answer returns through onActivityResult with code 50, and declining or
	 * cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex  = itemIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev763908.app1072948"));
								startActivityForResult(
										intent,
										WRITE_SETTINGS_GRANT_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Maps each code back to a RingtoneManager type and acts on the pending row only when the
	 * first result is granted; an empty result array does nothing. The pending pair is cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setItemAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setItemAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_SET_ALARM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setItemAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_GRANT_REQUEST:
				// The grant is rechecked with canWriteSettings rather than read from resultCode.
				// If it is granted, the remembered action continues to the storage-permission
				// step.
				if (this.canWriteSettings()) {
					if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1)
						this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
				} else {
					this.pendingRequestCode = -1;
					this.pendingItemIndex = -1;
				}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Handles the playlist manager's answers. A loaded or expanded playlist replaces the
	 * activity's list, takes the stored modes and is given to the service, carrying over the
	 * playing track's position.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev763908.app1072948.Audio625292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap: true when the service has no playlist or holds the
				// same playlist as the old one.
				boolean needTrackListInjection = Audio625292.this.audioService != null &&
						(Audio625292.this.audioService.getPlaylist() == null || Audio625292.this.audioService.getPlaylist().isSamePlaylist(Audio625292.this.playlist));
				// Modes are read before the swap, and getRepeatMode and getShuffleMode prefer the
				// stored preference, so the stored modes override those the new list came with.
				RepeatMode repeatMode = Audio625292.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio625292.this.getShuffleMode();

				Playlist newPlaylist = Audio625292_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					Audio625292.this.playlist = newPlaylist;
					Audio625292.this.playlist.repeatMode = repeatMode;
					Audio625292.this.playlist.shuffleMode = shuffleMode;
					// The labelled block lets the code skip the hand-over when the service is
					// playing a different playlist.
					injectPlaylist: if (Audio625292.this.audioService != null && newPlaylist != null) {
						Playlist playlistToReplace = Audio625292.this.audioService.getPlaylist();
						if (playlistToReplace != null) {
							Playlist.reset();
							// When the lists differ in content but are the same playlist, the
							// playing track's position moves over. The service's index is used
							// when it still points at its current item; otherwise the new list is
							// searched by item, then by URL. For example, item X at index 3 in the
							// old list and 5 in the new one makes 5 current.
							if (!playlistToReplace.matches(Audio625292.this.playlist)) {
								if (!playlistToReplace.isSamePlaylist(newPlaylist))
									break injectPlaylist;
								int index = playlistToReplace.getCurrentIndex();
								if (index == -1 ||
										!AudioItem.areSame(playlistToReplace.getItem(index), Audio625292.this.audioService.getCurrentItem())) {
									AudioItem trackBeingPlayed = Audio625292.this.audioService.getCurrentItem();
									if (trackBeingPlayed != null) {
										index = newPlaylist.indexOf(trackBeingPlayed);
										if (index == -1)
											index = newPlaylist.indexOf(trackBeingPlayed.url);
									} else
										index = -1;
								}
								if (newPlaylist.isValidIndex(index))
									newPlaylist.setCurrentIndex(index);
							}
							// Copying the service state lets the new list draw the playing or
							// paused row correctly.
							newPlaylist.playerState = Audio625292.this.audioService.getState();
						}
						Audio625292.this.audioService.setPlaylist(newPlaylist);
						Audio625292.this.audioService.startIndex = 0;
					}
					// refreshAdapter can also start a pending auto-play now that the list is
					// ready.
					Audio625292.this.refreshAdapter();
					Audio625292.this.updateShuffleIndicator(Audio625292.this.getShuffleMode());
					Audio625292.this.updateRepeatIndicator(Audio625292.this.getRepeatMode());
					// The loaded copy is written back at once; the expanded case below does not
					// save, because the expand intent asked the manager to save after expanding.
					Audio625292.this.savePlaylist();
					// A second hand-over for a service that had no playlist or held the old
					// instance; this.playlist is the new list at this point.
					if (needTrackListInjection) {
						Audio625292.this.audioService.setPlaylist(Audio625292.this.playlist);
						Audio625292.this.audioService.startIndex = 0;
					}

					Audio625292.this.updatePlaybackUi();

					if (Audio625292.this.audioService != null && isPlayingCurrentPlaylist() &&
							Audio625292.this.audioService.getState() == PlayerState.Paused) {
						if (Audio625292.this.blinkController != null)
							Audio625292.this.blinkController.start();
					}
				}
			} else if ("com.mivorio.dev763908.app1072948.Audio625292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a saved copy, the list is built again from the resource arrays.
				Audio625292.this.expandPlaylist();
			} else if ("com.mivorio.dev763908.app1072948.Audio625292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needTrackListInjection = Audio625292.this.audioService != null &&
						(Audio625292.this.audioService.getPlaylist() == null || Audio625292.this.audioService.getPlaylist().isSamePlaylist(Audio625292.this.playlist));
				RepeatMode repeatMode = Audio625292.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio625292.this.getShuffleMode();

				Playlist newPlaylist = Audio625292_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					Audio625292.this.playlist = newPlaylist;
					Audio625292.this.playlist.repeatMode = repeatMode;
					Audio625292.this.playlist.shuffleMode = shuffleMode;
					injectPlaylist: if (Audio625292.this.audioService != null && newPlaylist != null) {
						Playlist playlistToReplace = Audio625292.this.audioService.getPlaylist();
						if (playlistToReplace != null) {
							Playlist.reset();
							if (!playlistToReplace.matches(Audio625292.this.playlist)) {
								if (!playlistToReplace.isSamePlaylist(newPlaylist))
									break injectPlaylist;
								int index = playlistToReplace.getCurrentIndex();
								if (index == -1 ||
										!AudioItem.areSame(playlistToReplace.getItem(index), Audio625292.this.audioService.getCurrentItem())) {
									AudioItem trackBeingPlayed = Audio625292.this.audioService.getCurrentItem();
									if (trackBeingPlayed != null) {
										index = newPlaylist.indexOf(trackBeingPlayed);
										if (index == -1)
											index = newPlaylist.indexOf(trackBeingPlayed.url);
									} else
										index = -1;
								}
								if (newPlaylist.isValidIndex(index))
									newPlaylist.setCurrentIndex(index);
							}
							newPlaylist.playerState = Audio625292.this.audioService.getState();
						}
						Audio625292.this.audioService.setPlaylist(newPlaylist);
						Audio625292.this.audioService.startIndex = 0;
					}
					Audio625292.this.refreshAdapter();
					Audio625292.this.updateShuffleIndicator(Audio625292.this.getShuffleMode());
					Audio625292.this.updateRepeatIndicator(Audio625292.this.getRepeatMode());
					if (needTrackListInjection) {
						Audio625292.this.audioService.setPlaylist(Audio625292.this.playlist);
						Audio625292.this.audioService.startIndex = 0;
					}
				}

				// The animation stops whether or not a new playlist arrived.
				Audio625292.this.stopRefreshAnimation();
			} else if ("com.mivorio.dev763908.app1072948.Audio625292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev763908.app1072948.Audio625292.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev763908.app1072948.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						Audio625292.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev763908.app1072948.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Updates the controls from AudioService broadcasts. Position updates move the seek bar, text
	 * updates change the title, errors replace the title, and state changes switch the buttons and
	 * blink.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service plays a playlist other than this one.
			if (!Audio625292.this.isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev763908.app1072948.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.STATE");
				intent.getIntExtra("com.mivorio.dev763908.app1072948.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw a NullPointerException, and an unknown
				// name an IllegalArgumentException.
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state) {
					case Stopped:
						if (Audio625292.this.seekBar == null)
							Audio625292.this.seekBar = (SeekBar) Audio625292.this.findViewById(R.id.seekbar);
						if (Audio625292.this.seekBar != null)
							Audio625292.this.seekBar.setProgress(0);
						Audio625292.this.setCurrentTimeText("0:00");
						Audio625292.this.updatePlayPauseButtons(false);
						Audio625292.this.resetStatusBlink();
						// On stop, a real title is cleared to an empty string while the no_track
						// placeholder is left in place.
						if (Audio625292.this.statusText != null &&
								!Audio625292.this.statusText.equals(Audio625292.this.getString(R.string.no_track)))
							Audio625292.this.setTrackTitle("");
						break;
					case Paused:
						Audio625292.this.updatePlayPauseButtons(false);
						if (Audio625292.this.blinkController != null)
							Audio625292.this.blinkController.start();
						break;
					case Preparing:
						if (Audio625292.this.audioService != null)
							Audio625292.this.setTrackTitle(Audio625292.this.audioService.getNowPlayingText());
						Audio625292.this.updatePlayPauseButtons(true);
						Audio625292.this.resetStatusBlink();
						if (Audio625292.this.seekBar != null) {
							Audio625292.this.seekBar.setProgress(0);
						}
						Audio625292.this.setCurrentTimeText("0:00");
						break;
					case Playing:
						// updatePlaybackUi also restarts the once-a-second progress poll for the
						// new playback.
						Audio625292.this.updatePlaybackUi();
						Audio625292.this.updatePlayPauseButtons(true);
						Audio625292.this.resetStatusBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the playing row's look follows the
				// service.
				RecyclerView.Adapter adapter = Audio625292.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev763908.app1072948.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio625292.this.seekBar != null) {
					// A missing position counts as 0 and shows 0:00.
					int seek = intent.getIntExtra("com.mivorio.dev763908.app1072948.extra.SEEK_POSITION", 0);
					Audio625292.this.seekBar.setProgress(seek);
					Audio625292.this.setCurrentTimeText(TimeFormat.format(seek));
				}
			} else if ("com.mivorio.dev763908.app1072948.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String audioText = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. While the service is stopped and a real title
				// is showing, new text clears the title instead.
				if (audioText == null || audioText.length() == 0) {
					audioText = Audio625292.this.getString(R.string.no_track);
				} else if (Audio625292.this.audioService != null &&
						Audio625292.this.audioService.getState() == PlayerState.Stopped &&
						Audio625292.this.statusText != null &&
						!Audio625292.this.statusText.equals(Audio625292.this.getString(R.string.no_track))) {
					audioText = "";
				}
				Audio625292.this.setTrackTitle(audioText);
			} else if ("com.mivorio.dev763908.app1072948.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev763908.app1072948.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev763908.app1072948.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio625292.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Looks the view up only once; while it is missing the call does nothing.
	 */
	private void setCurrentTimeText(String time) {
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time) {
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(time);
	}

	private void resetStatusBlink() {
		// Blinking is stopped only when the time view has been cached; without it the call does
		// nothing.
		if (this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String status) {
		// The text is stored even when no view is found, so onSaveInstanceState keeps it.
		this.statusText = status;
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(status);
	}

	/**
	 * Polls the service position every 1000 ms while it plays. The chain ends when playback stops
	 * or the seek bar has been dropped, since each run posts the next one only from inside those
	 * checks.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seek = audioService.getCurrentPosition();
					if (seek != -1) {
						seekBar.setProgress(seek);
						setCurrentTimeText(TimeFormat.format(seek));

					} else {
						seekBar.setProgress(seek);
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
	 * Gives the display name used in error toasts. Only the three RingtoneManager types are
	 * accepted, and any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType){
		String resName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				resName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return resName;
	}

	/**
	 * Checks storage permission for the pending action. If granted, the track is set at once and
	 * the pending pair cleared; if not, it is requested, after a confirm dialog when the system
	 * wants a rationale. The answer returns to onRequestPermissionsResult under the same code.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int buttonId) {
								switch (buttonId) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code comes from the pending field, so
										// onRequestPermissionsResult can map it back to the
										// ringtone type.
										ActivityCompat.requestPermissions(Audio625292.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is granted, so just set the ringtone
			switch(requestCode) {
				case PERMISSION_REQUEST_SET_RINGTONE:
					this.setItemAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_SET_NOTIFICATION:
					this.setItemAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_SET_ALARM:
					this.setItemAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid row, a non-live item and, for
	 * ringtones, telephony, with a toast for each failure. SetRingtoneService then gets the item,
	 * the playlist folder and the type, and its answer arrives as a broadcast for
	 * SetRingtoneReceiver.
	 */
	private void setItemAsRingtone(final int index, final int type) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
				if (audioItem != null) {
					if (!audioItem.streamType.isLive()) {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						else {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev763908.app1072948.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(ringtoneIntent);
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is returned; a device reporting PHONE_TYPE_NONE
	 * counts as having no telephony.
	 */
	private boolean hasTelephony(){
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService( Context.TELEPHONY_SERVICE );
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Sets the mode on the activity's list and on the service's list, shuffling each when
	 * switching to SHUFFLE, then updates the indicator and stores the mode name with commit. A
	 * toast shows only for a non-empty message.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}
		Playlist servicePlaylist = (this.audioService != null ? (Playlist)this.audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true) // If already shuffled it's OK
					servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			int scrollPosition;
			// The first fully visible row is stored; -1, meaning no row is fully visible, is
			// stored as 0.
			scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPosition == -1)
				scrollPosition = 0;
			SharedPreferences preferences = Audio625292.this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollPosition);
					if (Audio625292.this.playlist != null) {
						// The player state name and the current track index are stored with the
						// row when a playlist exists.
						editor.putString("playerState", Audio625292.this.playlist.playerState.name());
						editor.putInt("currentTrack", Audio625292.this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The stored preference wins. The playlist, the service and then OFF are used only when
	 * loadRepeatMode returns null, which happens only when getPrefs gives null; with nothing
	 * stored the default name gives OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = this.loadRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null)
				repeatMode = this.playlist.repeatMode;
			else {
				if (this.audioService != null)
					repeatMode = this.audioService.getRepeatMode();
				else
					repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode, falling back to SEQUENTIAL.
		ShuffleMode shuffleMode = this.loadShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null)
				shuffleMode = this.playlist.shuffleMode;
			else {
				if (this.audioService != null)
					shuffleMode = this.audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private SharedPreferences getPrefs() {
		SharedPreferences result = Audio625292.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return result;
	}

	/**
	 * A stored string that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences preferences = Audio625292.this.getPrefs();
		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(preferences.getString(REPEAT_MODE,
					RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * A stored string that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences preferences = Audio625292.this.getPrefs();
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * One Toast is reused, so quick taps replace the message instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds the share text for an item. With no title it uses the URL. Otherwise it adds album,
	 * artist and year in brackets, so title "Song", album "A", artist "B" and no year give "Song
	 * (A, B)", and appends the URL when visible. The result is always passed through the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String itemText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title == null || title.length() == 0) {
				String trackTitle = audioItem.url;
				if (trackTitle != null && trackTitle.length() > 0)
					itemText = audioItem.url;
			} else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasYear;

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder builder = new StringBuilder();
					builder.append(title);
					builder.append(" (");
					if (hasAlbum) {
						builder.append(album);
						if (hasArtist) {
							builder.append(", ");
							builder.append(artist);
						}
						if (hasYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else if (hasArtist) {
						builder.append(artist);
						if (hasYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else if (hasYear) {
						builder.append(year);
					}
					builder.append(")");
					title = builder.toString();
				}

				if (audioItem.isUrlVisible()) {
					if (title.length() > 0)
						title += " ";
					title += audioItem.url;
				}
				itemText = title;
			}
		}
		return this.getString(R.string.listening_to, itemText);
	}

	/**
	 * The same listener serves both buttons, so callers tell OK from Cancel by the buttonId they
	 * receive; a back-press or outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		alertDialogBuilder.create().show();
	}

	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private Toast toast = null;
}
