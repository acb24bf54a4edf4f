/*
 * Drives the playback service through a Playback helper. Each test starts tracks by index with
 * play intents and sends actions as a screen or the notification would. It lets the main looper's
 * clock run, then checks the shadow media player, the broadcast states, errors and seek positions
 * that Playback collects, and the service's own getters. Every test gets a new Playback, which
 * resets the shadow player's static state and gives every source a length of 1000 ms.
 */
package com.mivorio.dev763908.app1072948;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Built per test instance, so each test starts from a freshly created service holding the
     * four-track playlist.
     */
    private final Playback<AudioService> playback = new Playback<>(AudioService.class);
    private final AudioService service = playback.service;

    @Test
    public void playingATrackStartsThePlayerOnItsSourceAndTellsTheScreens() {
        // Track 2 is the downloaded tone: its source is the stub address plus the file name, and
        // its now-playing text is the title from the titles array.
        playback.play(2);
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/audio/tone_a.wav"),
                playback.player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, playback.player().getState());
        assertEquals(List.of("Preparing", "Playing"), playback.states);
        assertEquals("Remote tone", service.getNowPlayingText());
        // Switching to track 0 afterwards moves to the asset file, whose url is the bare file
        // name.
        playback.play(0);
        assertEquals("tone_a.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseResumesTheSameTrackAndStopReleasesIt() {
        // 300 ms of playing before the pause gives the paused position a lower bound to check.
        playback.play(0).idle(300);
        playback.send(service.getPauseAction());
        assertEquals(ShadowMediaPlayer.State.PAUSED, playback.player().getState());
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 300);
        playback.send(service.getPlayAction());
        assertEquals(ShadowMediaPlayer.State.STARTED, playback.player().getState());
        // resumed where it was, not started over
        assertTrue(service.getCurrentPosition() >= paused);
        playback.send(service.getStopAction());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), playback.states);
        // Stop is expected to drop the service's player controller, so player() cannot be used
        // after this point.
        assertNull(service.controller);
    }

    @Test
    public void nextPreviousAndCompletionFollowTheRepeatMode() {
        // Next from track 0 goes to track 1 (tone_e), and previous comes back to track 0.
        playback.play(0).send(service.getNextAction());
        assertEquals("tone_e.wav", service.getCurrentItem().url);
        playback.send(service.getPreviousAction());
        assertEquals("tone_a.wav", service.getCurrentItem().url);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Every source lasts 1000 ms, so idling that long completes the track; under ONE_TRACK the
        // same track starts again and keeps playing.
        playback.idle(1000);
        assertEquals("tone_a.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 3 is the last one, so completing it under ALL_TRACKS wraps around to track 0.
        playback.play(3).idle(1000);
        assertEquals("tone_a.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Under OFF, completing track 2 moves on to the live stream. The stream also reports 1000
        // ms, so after another second it ends at the last track and the service stops.
        playback.play(2).idle(1000);
        assertEquals("http://127.0.0.1:8765/stream", service.getCurrentItem().url);
        playback.idle(1000);
        assertTrue(service.isStopped());
    }

    @Test
    public void seekMovesAFileButNotALiveStream() {
        playback.play(1);
        service.seekTo(500);
        playback.idle(0);
        // Seeking in an asset file is expected to broadcast one POSITION_CHANGED carrying the
        // target, 500.
        assertEquals(List.of(500), playback.positions);
        playback.play(3);
        service.seekTo(500);
        playback.idle(0);
        // On the live stream the seek is expected to be ignored, so with no time passed the
        // position stays below 500.
        assertTrue(service.getCurrentPosition() < 500);
    }

    @Test
    public void focusLossPausesOrDucksAndGainResumesOnlyWhatItPaused() {
        playback.play(0);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.2, and a later gain brings it back to 1.
        assertEquals(0.2f, playback.player().getLeftVolume(), 0.001f);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(1f, playback.player().getLeftVolume(), 0.001f);
        playback.send(service.getPauseAction());
        // A pause from the user is not undone by focus gain; only a pause caused by focus loss
        // resumes.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void theNotificationShowsWhatPlaysAndItsButtonsDriveTheService() {
        playback.play(1);
        NotificationManager manager = (NotificationManager) playback.context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Tone E", shadowOf(shown).getContentTitle().toString());
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : shown.actions) {
            actions.add(action.title + " " + shadowOf(action.actionIntent).getSavedIntent().getAction());
        }
        // The buttons are expected in this order, which is why actions[2] is Next and actions[1]
        // is Stop below.
        assertEquals(List.of("Pause " + service.getPauseAction(), "Stop " + service.getStopAction(),
                "Next " + service.getNextAction()), actions);
        // Next from track 1 lands on track 2, the downloaded copy of tone A.
        playback.send(shadowOf(shown.actions[2].actionIntent).getSavedIntent());
        assertEquals("http://127.0.0.1:8765/audio/tone_a.wav", service.getCurrentItem().url);
        playback.send(shadowOf(shown.actions[1].actionIntent).getSavedIntent());
        assertTrue(service.isStopped());
        // Stopping also removes the notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void aTrackThatCannotPlayIsReported() {
        // A provider returning null gives no source any media info, so preparing fails. The
        // service is expected to stop and broadcast one error naming the track's title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        playback.play(2);
        assertTrue(service.isStopped());
        assertEquals(List.of("Unable to play Remote tone"), playback.errors);
    }
}
