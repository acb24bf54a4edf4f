/*
 * Checks that focus changes handed to the controller come out as listener calls, recorded in order
 * as strings, and that a controller built with no listener ignores a change and answers false when
 * asked to request or abandon a null request.
 */
package com.mivorio.dev763908.app1072948;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusControllerTest {

    /**
     * Each listener call is appended as "lost " plus the duck flag, or as "gained", so one list
     * comparison checks the kind, the flag and the order together.
     */
    private final List<String> calls = new ArrayList<>();
    private final AudioFocusController controller = new AudioFocusController(
            RuntimeEnvironment.getApplication(), new AudioFocusListener() {
                @Override public void onFocusLost(boolean okToDuck) { calls.add("lost " + okToDuck); }
                @Override public void onFocusGained() { calls.add("gained"); }
            });

    @Test
    public void focusChangesReachTheListener() {
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // Five changes are expected to give four entries: AUDIOFOCUS_GAIN_TRANSIENT adds nothing,
        // and only the can-duck loss carries true.
        assertEquals(List.of("gained", "lost true", "lost false", "lost false"), calls);
    }

    @Test
    public void nothingHappensWithoutAListenerOrARequest() {
        AudioFocusController alone = new AudioFocusController(RuntimeEnvironment.getApplication(), null);
        alone.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // With a null request both calls are expected to return false rather than throw.
        assertFalse(alone.requestFocusWithRequest(null));
        assertFalse(alone.abandonFocusRequest(null));
    }
}
