/*
 * Runs sound playback on top of AudioService. Intents are dispatched by their action string to
 * play, pause, skip, stop, rewind, load-URL or conditional pause/play operations, and a sound that
 * is already playing is rewound before it is played again. When media is prepared, the service
 * marks itself playing and shows a notification. An audio-becoming-noisy receiver is registered
 * for the service's lifetime and feeds a pause intent back through onStartCommand. Audio focus is
 * tracked in focusState: on API 26 and above a cached AudioFocusRequest is used, and older
 * releases use the stream-based calls.
 */
package com.mivorio.dev763908.app1072948;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override final int getStartState() { return 1; }
    @Override final int getStopState() { return 2; }

    /**
     * The seek, progress, buffer, reset, metadata and track-end hooks are left empty, so those
     * events cause no work in this service.
     */
    @Override protected final void onSeekComplete() {}
    @Override protected final void onProgress(String url, long millisecond) {}
    @Override protected final void onBufferUpdate() {}
    @Override protected final void onReset() {}
    @Override protected final void onMetadata(String metadata) {}
    @Override protected final void onTrackEnd() {}

    // Restarts the current sound from the beginning when play is requested again.
    @Override final void play(Intent intent) {
        // The seek happens only when all three conditions hold; otherwise, such as when paused or
        // when the controller cannot seek, control goes straight to super.play.
        if ((playerState == PlayerState.Playing) && (controller != null)
                && controller.supports(PlaybackController.MediaAction.SEEK_TO)) {
            controller.seekTo(0);
        }
        super.play(intent);
    }

    /**
     * These strings must match the literals compared in onStartCommand, so a change to an action
     * must be made in both places.
     */
    @Override public final String getPlayAction() { return "com.mivorio.dev763908.app1072948.soundboard.action.PLAY"; }
    @Override public final String getPauseAction() { return "com.mivorio.dev763908.app1072948.soundboard.action.PAUSE"; }
    @Override public final String getStopAction() { return "com.mivorio.dev763908.app1072948.soundboard.action.STOP"; }
    @Override public final String getSkipAction() { return "com.mivorio.dev763908.app1072948.soundboard.action.SKIP"; }
    @Override public final String getRewindAction() { return "com.mivorio.dev763908.app1072948.soundboard.action.REWIND"; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Comparing with the literal first tolerates a null action, and an action that matches
        // none of the branches is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev763908.app1072948.soundboard.action.PLAY".equals(action)) { play(intent); }
            else if ("com.mivorio.dev763908.app1072948.soundboard.action.PAUSE".equals(action)) { pause(true); }
            else if ("com.mivorio.dev763908.app1072948.soundboard.action.SKIP".equals(action)) { skip(); }
            else if ("com.mivorio.dev763908.app1072948.soundboard.action.STOP".equals(action)) { stop(); }
            else if ("com.mivorio.dev763908.app1072948.soundboard.action.REWIND".equals(action)) { rewind(); }
            else if ("com.mivorio.dev763908.app1072948.soundboard.action.URL".equals(action)) { loadUrl(intent); }
            else if ("com.mivorio.dev763908.app1072948.soundboard.action.PAUSE_IF_PLAYING".equals(action)) { pauseIfPlaying(); }
            else if ("com.mivorio.dev763908.app1072948.soundboard.action.PLAY_IF_PAUSED".equals(action)) { playIfPaused(intent); }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override public void onPrepared(MediaPlayer mp) {
        setPlayerState(PlayerState.Playing);
        // The notification text is the track title followed by the localized "playing" string in
        // parentheses.
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override public IBinder onBind(Intent intent) { return new ServiceBinder<SoundboardService>(this); }

    @Override public void onCreate() { super.onCreate(); try {
        // Registered on the application context, and failures are swallowed so that service
        // creation still completes.
        getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    } catch (Exception ignored) {}}

    @Override public void onDestroy() { super.onDestroy(); try {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which the empty catch absorbs.
        getApplicationContext().unregisterReceiver(noisyReceiver);
    } catch (Exception ignored) {}}

    // Pauses playback when the audio output becomes noisy (e.g. headphones unplugged).
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() { @Override public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // The intent is handed straight to onStartCommand on this instance, so the pause runs
            // synchronously; the dispatch there reads only the action and calls pause(true).
            Intent noisyIntent = new Intent("com.mivorio.dev763908.app1072948.soundboard.action.PAUSE", null, context, AudioService.class);
            noisyIntent.putExtra("com.mivorio.dev763908.app1072948.extra.IGNORE_PAUSE_IF_STOPPED", true);
            onStartCommand(noisyIntent, 0, 0);
        }
    }};

    /**
     * Built once by getFocusRequest, so requesting and abandoning focus both receive the same
     * object.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26, so older releases fall back to the
        // stream-based focus calls.
        if (Build.VERSION.SDK_INT >= 26) {
            // focusState becomes Focused only when the request succeeds; a refused request leaves
            // it unchanged, so the next call tries again.
            if ((focusState != FocusState.Focused) && (focusListener != null) &&
                    focusListener.requestFocusWithRequest(getFocusRequest()))
                focusState = FocusState.Focused;
        } else {
            if ((focusState != FocusState.Focused) && (focusListener != null) &&
                    focusListener.requestFocus(AudioManager.STREAM_MUSIC))
                focusState = FocusState.Focused;
        }
    }

    @Override final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Mirrors requestAudioFocus: focusState changes only if focus was held and the abandon
            // call succeeds.
            if ((focusState == FocusState.Focused) && (focusListener != null) &&
                    focusListener.abandonFocusRequest(getFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else {
            if ((focusState == FocusState.Focused) && (focusListener != null) &&
                    focusListener.abandonFocus()) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    @Override final AudioFocusRequest getFocusRequest() {
        // focusListener is captured when the request is first built, so a later change to that
        // field does not reach the cached request. Because of setWillPauseWhenDucked(true), the
        // system reports ducking to the listener instead of lowering the volume itself.
        if (focusRequest == null)
            focusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener).build();
        return focusRequest;
    }
}
