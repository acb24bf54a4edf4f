/*
 * Drives SoundboardService through Playback by sending the soundboard's action intents and
 * checking the service's state after each one. Each action string is a name appended to ACTION,
 * and the steps depend on their order, since each starts from the state the previous step left.
 */
package com.mivorio.dev763908.app1072948;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private static final String ACTION = "com.mivorio.dev763908.app1072948.soundboard.action.";

    private final Playback<SoundboardService> playback = new Playback<>(SoundboardService.class);
    private final SoundboardService service = playback.service;

    @Test
    public void soundboardActionsDriveTheClips() {
        // Playing 400 ms into the first clip lets the check show that PLAY restarts the clip from
        // position 0.
        playback.play(0).idle(400);
        playback.send(ACTION + "PLAY");
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
        playback.send(ACTION + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        playback.send(ACTION + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        // SKIP moves to the next clip, whose url is the bare file name tone_e.wav.
        playback.send(ACTION + "SKIP");
        assertEquals("tone_e.wav", service.getCurrentItem().url);
        playback.idle(300);
        // After 300 ms of the second clip, REWIND brings the position back to 0.
        playback.send(ACTION + "REWIND");
        assertEquals(0, service.getCurrentPosition());
        playback.send(ACTION + "PAUSE");
        assertTrue(service.isPaused());
        playback.send(ACTION + "STOP");
        assertTrue(service.isStopped());
        // The URL action carries the address in the intent's data, and the service plays it at
        // once in place of the current clip.
        playback.send(new Intent(ACTION + "URL", Uri.parse("http://127.0.0.1:8765/audio/tone_a.wav"),
                playback.context, SoundboardService.class));
        assertEquals("http://127.0.0.1:8765/audio/tone_a.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void becomingNoisyPausesPlayback() {
        playback.play(1);
        // The platform's becoming-noisy broadcast, sent when audio output is about to switch to
        // the speaker, must pause playback.
        playback.context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        playback.idle(0);
        assertTrue(service.isPaused());
    }
}
