/*
 * Checks a three-track playlist's moves under each repeat mode and under shuffle, without an
 * Android runtime. advance, whether MANUAL or TRACK_COMPLETED, and moveToPrevious both report
 * whether a track is left to play.
 */
package com.mivorio.dev763908.app1072948;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The moves that the screens and the service make on a playlist. */
public class PlaylistTest {

    private static Playlist tracks(Playlist.RepeatMode repeatMode) {
        Playlist playlist = new Playlist.PlaylistExpander("list", "Tracks").addTracks(
                new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "download", "live"}).build();
        // The repeat mode is set straight on the built playlist, before any move.
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void repeatOffStopsAtEitherEnd() {
        Playlist playlist = tracks(Playlist.RepeatMode.OFF);
        assertFalse(playlist.moveToPrevious());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals("c.wav", playlist.getCurrentItem().url);
        // At the last track under OFF, completion returns false and the index stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysAnEndedTrackButNextMovesOn() {
        Playlist playlist = tracks(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK, completion stays on index 0 but still returns true, while a MANUAL
        // advance moves on to 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist playlist = tracks(Playlist.RepeatMode.ALL_TRACKS);
        // From index 0 previous wraps to 2, and completing 2 wraps back to 0.
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachOncePerRound() {
        Playlist playlist = tracks(Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps index 1 current, and three manual advances over a round of three tracks
        // visit each index once, ending back on 1.
        playlist.shuffle();
        assertEquals(1, playlist.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(Set.of(0, 1, 2), played);
        assertEquals(1, playlist.getCurrentIndex());
        // A previous followed by a next returns to the same track, index 1.
        playlist.moveToPrevious();
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }
}
