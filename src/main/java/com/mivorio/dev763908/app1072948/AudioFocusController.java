package com.mivorio.dev763908.app1072948;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Audio focus controller
 */
public final class AudioFocusController implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Android audio manager
     */
    AudioManager audioManager;

    /**
     * Audio focus listener
     */
    AudioFocusListener focusListener;

    /**
     * Constructor
     * @param context context
     * @param listener listener
     */
    public AudioFocusController(Context context, AudioFocusListener listener) {
        // The audio manager comes from whatever context is passed in.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focusListener = listener;
    }

    /**
     * Abandon audio focus
     * @return true if focus abandoned successfully
     */
    public final boolean abandonFocus() {
        // Uses the legacy listener-based API; pairs with requestFocus.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * Request focus in the specified mode
     * (see {@link android.media.AudioManager} constants)
     * @param mode mode
     * @return true if focus request granted successfully
     */
    public final boolean requestFocus(int mode) {
        // Legacy request on the music stream; mode is one of the AudioManager AUDIOFOCUS_GAIN
        // constants.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, mode);
    }

    /**
     * Request focus using an AudioFocusRequest request object.
     * @param request focus request
     * @return true if focus request granted or delayed
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final boolean requestFocusWithRequest(AudioFocusRequest request) {
        // A null request counts as not granted instead of throwing.
        if (request != null) {
            int result = audioManager.requestAudioFocus(request);
            // Delayed counts as success because focus will arrive later through
            // onAudioFocusChange.
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ||
                    result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        }
        return false;
    }

    /**
     * Abandon an audio focus request
     * @param request a previously created focus request
     * @return true if focus abandoned successfully
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final boolean abandonFocusRequest(AudioFocusRequest request) {
        // Must be given the same request object used to request focus; null returns false.
        return request != null && (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(request));
    }


    @Override
    public final void onAudioFocusChange(int focusChange) {

        // No listener registered
        if (focusListener == null) {
            // Events arriving with no listener are ignored.
            return;
        }

        // Focus has been granted
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusListener.onFocusGained();
            return;
        }

        // Focus has NOT been granted. Determine if we can duck
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            focusListener.onFocusLost(true);
            return;
        }

        // Other focus change codes, such as transient gain variants, are ignored.
        if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) ||
                (focusChange == AudioManager.AUDIOFOCUS_LOSS)) {
            focusListener.onFocusLost(false);
        }

    }
}
