package com.mivorio.dev763908.app1072948;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of the playlist that a screen hands it with Android's MediaPlayer: assets from
 * the playlist's folder, remote files and live streams by URL. Screens bind to it, send it its
 * actions, and follow it through its broadcasts; a notification shows what plays.
 */
public class AudioService extends Service implements PlaybackConstants, AudioFocusListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION = "com.mivorio.dev763908.app1072948.audio.action.";
    static final String BROADCAST = "com.mivorio.dev763908.app1072948.broadcast.";
    static final String EXTRA = "com.mivorio.dev763908.app1072948.extra.";
    private static final String CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the PlaylistManagers tell of the playlists they read. */
    private static volatile AudioService running;

    PlayerState playerState = PlayerState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusController focusListener;
    /** The player of the current track, from the moment it is given its data source. */
    PlaybackController controller;

    private Playlist playlist;
    /** The item that the player holds. */
    private AudioItem playingItem;
    /** The track to play when a manager hands over this list while autoStart is set. */
    public int startIndex;
    private boolean autoStart;
    private boolean pausedByFocusLoss;
    private NotificationCompat.Builder notification;

    /** A PlaylistManager has loaded this playlist. */
    static void onPlaylistLoaded(Playlist loaded) {
        updatePlaylist(loaded);
    }

    /** A PlaylistManager has expanded this playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        updatePlaylist(expanded);
    }

    /** Takes the playlist, on the main thread, when it is the list that the service holds. */
    private static void updatePlaylist(final Playlist update) {
        // Managers may call from other threads. running is read inside run because the service may
        // be gone by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // An update for any other list is ignored.
                if (service != null && service.playlist != null && update != null
                        && service.playlist.id != null && service.playlist.id.equals(update.id)) {
                    // The new object takes over the player state of the one it replaces.
                    update.playerState = service.playerState;
                    service.playlist = update;
                    // autoStart fires once, on the first matching update.
                    if (service.autoStart) {
                        service.autoStart = false;
                        update.setCurrentIndex(service.startIndex);
                        service.startTrack();
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        focusListener = new AudioFocusController(this, this);
    }

    @Override
    public void onDestroy() {
        stop();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which matches no action.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            previous();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // Sticky only while a track is loaded, so the system recreates a stopped service only when
        // an intent asks for it.
        return playerState == PlayerState.Stopped ? getStopState() : getStartState();
    }

    /** What onStartCommand returns while a track is loaded. */
    int getStartState() {
        return START_STICKY;
    }

    /** What onStartCommand returns while stopped. */
    int getStopState() {
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "NEXT";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /**
     * Next and skip are the same action string.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /**
     * Plays the track given by the intent's TRACK_INDEX, else the current one; the track that the
     * player already holds resumes where it is.
     */
    void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // -1 when the intent carries no index.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        playlist.setCurrentIndex(index);
        // The same object, not just the same track. A paused player resumes instead of starting
        // over. A preparing player is only given focus.
        if (controller != null && playingItem == playlist.getCurrentItem()) {
            requestAudioFocus();
            if (playerState == PlayerState.Paused) {
                setPlayerState(PlayerState.Playing);
                updateNotification(getNowPlayingText());
                showNotification();
            }
        } else {
            startTrack();
        }
    }

    /** Pauses a playing track; a pause that the user asks for gives up audio focus too. */
    void pause(boolean abandonFocus) {
        if (playerState == PlayerState.Playing) {
            setPlayerState(PlayerState.Paused);
            updateNotification(getNowPlayingText());
            showNotification();
        }
        if (abandonFocus) {
            // A pause the user asks for clears the flag, so regaining focus does not resume
            // playback.
            pausedByFocusLoss = false;
            abandonAudioFocus();
        }
    }

    void stop() {
        // Releases the player first. Setting Stopped never touches it.
        release();
        pausedByFocusLoss = false;
        setPlayerState(PlayerState.Stopped);
        abandonAudioFocus();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /** Moves on to the next track, if the playlist has one, and plays it. */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack();
        }
    }

    void previous() {
        if (playlist != null && playlist.moveToPrevious()) {
            startTrack();
        }
    }

    /** Goes back to the start of the track. */
    void rewind() {
        seekTo(0);
    }

    /** Plays the URL of the intent's data as a list of one track. */
    void loadUrl(Intent intent) {
        if (intent.getData() != null) {
            List<AudioItem> track = new ArrayList<>();
            track.add(new AudioItem(intent.getDataString(), intent.getStringExtra(EXTRA + "TITLE"), "",
                    AudioItem.StreamType.DOWNLOAD));
            playlist = new Playlist(intent.getDataString(), null, track);
            startTrack();
        }
    }

    void pauseIfPlaying() {
        if (playerState == PlayerState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            play(intent);
        }
    }

    public void seekTo(int millisecond) {
        if (isPrepared() && controller.supports(PlaybackController.MediaAction.SEEK_TO)) {
            controller.seekTo(millisecond);
        }
    }

    /** Gives the player the current track of the playlist and prepares it. */
    private void startTrack() {
        release();
        playingItem = playlist.getCurrentItem();
        MediaPlayer player = new MediaPlayer();
        // The controller is set before the data source, so fail() can release the player when
        // setDataSource throws.
        controller = new PlaybackController(player, playingItem.streamType.isLive());
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                broadcastPosition();
                AudioService.this.onSeekComplete();
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                onBufferUpdate();
            }
        });
        try {
            if (playingItem.streamType == AudioItem.StreamType.ASSET) {
                // Folder "songs" and URL "a.mp3" open "songs/a.mp3". The descriptor may be closed
                // once setDataSource returns.
                try (AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + playingItem.url)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                player.setDataSource(playingItem.url);
            }
            // Preparing and the track broadcasts go out before prepareAsync, so onPrepared's
            // Playing always follows them.
            setPlayerState(PlayerState.Preparing);
            broadcast("TRACK_CHANGED");
            broadcastNowPlaying();
            requestAudioFocus();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** Releases the player, if there is one. */
    private void release() {
        if (controller != null) {
            controller.player.release();
            controller = null;
            playingItem = null;
            // Runs only when a player was actually released.
            onReset();
        }
    }

    /**
     * Moves the player to this state and tells the screens: Playing starts a prepared player,
     * Paused pauses it.
     */
    void setPlayerState(PlayerState state) {
        // Only Playing and Paused act on the player. Playing is set only for a prepared or paused
        // player.
        if (controller != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            if (state == PlayerState.Playing) {
                controller.player.start();
            } else if (controller.player.isPlaying()) {
                controller.player.pause();
            }
        }
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlayerState(PlayerState.Playing);
        updateNotification(getNowPlayingText());
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onTrackEnd();
        // At the end of the list, playback stops and the notification goes away.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // true marks the error as handled, so MediaPlayer does not call onCompletion as well.
        return true;
    }

    private void fail() {
        // Read before stop, which clears playingItem and would leave the title empty.
        String title = getTrackTitle();
        stop();
        broadcastError(getString(R.string.error_playing_track, title));
    }

    @Override
    public void onFocusLost(boolean okToDuck) {
        if (okToDuck) {
            if (controller != null) {
                // Ducking plays on at 20% volume. onFocusGained restores full volume.
                controller.player.setVolume(0.2f, 0.2f);
            }
        } else if (playerState == PlayerState.Playing) {
            // Keeps focus. The flag lets onFocusGained resume only a pause that a focus loss
            // caused.
            pause(false);
            pausedByFocusLoss = true;
        }
    }

    @Override
    public void onFocusGained() {
        if (controller != null) {
            controller.player.setVolume(1f, 1f);
        }
        if (pausedByFocusLoss && playerState == PlayerState.Paused) {
            pausedByFocusLoss = false;
            setPlayerState(PlayerState.Playing);
        }
    }

    void requestAudioFocus() {
        // focusState changes only when the request succeeds, so a refused request is asked again
        // on the next play.
        if (focusState != FocusState.Focused && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Focused;
        }
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.Focused && focusListener.abandonFocus()) {
            focusState = FocusState.NoFocus;
        }
    }

    /** The focus request of a subclass that asks with one; this service asks by stream. */
    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest getFocusRequest() {
        return null;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /** Builds the notification of what plays, with buttons that send this service's actions. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android O. Creating one that already exists does not add
            // a second.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        boolean playing = playerState == PlayerState.Playing;
        notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_play_circle_outline_black_24dp)
                .setContentTitle(text)
                .setOngoing(playing)
                .addAction(0, getString(playing ? R.string.pause : R.string.play),
                        actionIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(0, getString(R.string.stop), actionIntent(getStopAction()))
                .addAction(0, getString(R.string.next), actionIntent(getNextAction()));
    }

    void showNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification.build());
    }

    private PendingIntent actionIntent(String action) {
        // getClass() sends the actions to a subclass too. FLAG_IMMUTABLE means the tap sends the
        // intent exactly as built here.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private void broadcast(String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void broadcastNowPlaying() {
        String text = getNowPlayingText();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
        onMetadata(text);
    }

    private void broadcastPosition() {
        int position = getCurrentPosition();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "SEEK_POSITION", position));
        if (playingItem != null) {
            onProgress(playingItem.url, position);
        }
    }

    private void broadcastError(String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + "ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /** A seek has ended. */
    protected void onSeekComplete() {
    }

    /** The track at this URL has reached this position. */
    protected void onProgress(String url, long millisecond) {
    }

    /** The player has buffered more of a remote track. */
    protected void onBufferUpdate() {
    }

    /** The player has been released. */
    protected void onReset() {
    }

    /** The now-playing text has changed to this. */
    protected void onMetadata(String metadata) {
    }

    /** The playing track has ended. */
    protected void onTrackEnd() {
    }

    /** The title of the track that the player holds; untitled tracks are numbered. */
    String getTrackTitle() {
        if (playingItem == null) {
            return "";
        }
        // An untitled track at index 2 shows track_n with 3.
        return playingItem.title != null && !playingItem.title.isEmpty() ? playingItem.title
                : String.format(getString(R.string.track_n), playlist.getCurrentIndex() + 1);
    }

    public String getNowPlayingText() {
        return getTrackTitle();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** The item that the player holds, null while stopped. */
    public AudioItem getCurrentItem() {
        return playingItem;
    }

    public PlayerState getState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPreparing() {
        return playerState == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** Whether the player holds a prepared track. */
    public boolean isPrepared() {
        // Controller alone is not enough: while Preparing, the player cannot report position or
        // duration.
        return controller != null && (playerState == PlayerState.Playing || playerState == PlayerState.Paused);
    }

    public boolean isStreaming() {
        return playingItem != null && playingItem.streamType.isLive();
    }

    /** In milliseconds, -1 until a track is prepared. */
    public int getDuration() {
        return isPrepared() ? controller.player.getDuration() : -1;
    }

    /** In milliseconds, -1 until a track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? controller.player.getCurrentPosition() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
