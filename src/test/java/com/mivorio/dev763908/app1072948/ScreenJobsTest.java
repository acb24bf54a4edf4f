/*
 * Drives each job of each audio screen through the screen's own UI, once for each screen that
 * screens() lists. Before each test the loopback stream stub is started, the launcher is run and
 * the screen is opened by tapping its launcher row. After each test the stub is stopped, so the
 * next run can bind the same address again. The helpers click, menu and contextMenu each follow
 * their action with phone.idle, so the assertions see what the action started. Only the tag
 * expectations depend on showsTags, and every other expectation is the same for all seven screens.
 */
package com.mivorio.dev763908.app1072948;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import stubs.StreamStub;

/**
 * Each job of each audio screen, run as a user would from the launcher. A screen joins by its
 * class name, and whether its track info shows a file's tags; its tracks are, in order, two
 * assets, a remote file and a live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The name pattern {0} labels each run with the screen's class name; the second value is true
     * for the three screens whose track info reads the file's own tags.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio625281", true}, {"Audio625284", true},
                {"Audio625289", false}, {"Audio625290", false},
                {"Audio625292", false}, {"Audio625295", false},
                {"Audio625298", true}});
    }

    private final String screenName;
    /**
     * When true, the tag tests expect the file's title, artist, album and year; when false, they
     * expect only the playlist's title and description.
     */
    private final boolean showsTags;
    private StreamStub stub;
    private Phone phone;
    private Activity screen;
    private AudioService audio;

    public ScreenJobsTest(String screenName, boolean showsTags) {
        this.screenName = screenName;
        this.showsTags = showsTags;
    }

    @Before
    public void openTheScreenFromTheLauncher() throws Exception {
        // Started before the screen opens, since the screen's remote and live tracks are served by
        // the stub at Phone.STUB.
        stub = StreamStub.start(new File("src/main/assets/audio"));
        phone = new Phone();
        audio = phone.audio.get();
        // Screens.open taps launcher rows until one starts an activity whose class name ends in
        // screenName, and then builds that activity from the started intent.
        screen = Screens.open(Screens.launch(), screenName);
        phone.idle();
    }

    @After
    public void stopTheStub() {
        // Frees the stub's port, because the next run starts a new stub on the same host and port.
        stub.stop();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        phone.idle(100);
    }

    private void menu(int id) {
        // The test fails here if the menu click reports it was not handled, rather than at a later
        // assertion.
        assertTrue(shadowOf(screen).clickMenuItem(id));
        phone.idle(100);
    }

    private void contextMenu(int row, int title) {
        Screens.pick(screen, row, title);
        phone.idle(100);
    }

    private String sharedText() {
        // Takes the next activity that the screen started and requires it to be a send intent; the
        // shared text is its EXTRA_TEXT.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track info dialog's title and the texts of its visible rows. */
    private String trackInfo() {
        // The latest dialog is the one the track info entry just opened, and it must still be
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder shown = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView row = dialog.findViewById(id);
            // Hidden rows are left out, so a screen without tags gives only title and description,
            // for example "Tone A | A at 440 Hz, one second".
            if (row.isShown()) {
                shown.append(" | ").append(row.getText());
            }
        }
        // Line breaks within a row become "/", so the dialog compares as one line whatever the
        // platform separator is; the live stream's title row, for example, reads "Live
        // radio//tone_a".
        return shown.toString().replace(System.lineSeparator(), "/");
    }

    @Test
    public void theListShowsTheTracks() {
        List<String> titles = new ArrayList<>();
        // Screens.row lays out the list and scrolls to each position, so every position gets a
        // bound view, not only the first screenful.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) Screens.row(screen, i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(List.of("Tone A", "Tone E", "Remote tone", "Live radio"), titles);
    }

    @Test
    public void aTappedRowPlays() {
        // Row 2 is the remote tone, so playing it must fetch tone_a.wav from the stub, while the
        // title shown is the playlist's "Remote tone".
        Screens.row(screen, 2).performClick();
        phone.idle(100);
        assertTrue(audio.isPlaying());
        assertEquals(Phone.STUB + "/audio/tone_a.wav", audio.getCurrentItem().url);
        assertEquals("Remote tone", text(R.id.track_title));
    }

    @Test
    public void theControlsPlayPauseStopAndMove() {
        // No row has been tapped yet, so play starts the first track; next and prev then step one
        // track each way.
        click(R.id.play);
        assertEquals("Tone A", audio.getNowPlayingText());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals("Tone E", audio.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone A", audio.getNowPlayingText());
        // Stop is an options menu item, not a button, and once playback is stopped the play button
        // must be visible again.
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void theSeekBarAndTimesFollowThePlayer() {
        Screens.row(screen, 1).performClick();
        // Row 1 is Tone E; after 1100 ms both times read 0:01, while the seek bar's maximum is
        // 1500.
        phone.idle(1100);
        assertEquals("0:01", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        android.widget.SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(1500, seekBar.getMax());
        // Calls the listener as a user drag would (fromUser true) with 200; the check below needs
        // the position to be under 300, and the current time then reads 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 200, true);
        phone.idle();
        assertTrue(audio.getCurrentPosition() + " ms", audio.getCurrentPosition() - 200 < 100);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetAndKeptAcrossARestart() throws Exception {
        // The first tap on the repeat indicator toasts that the current song repeats, the menu
        // then switches to all tracks, and the shuffle tap toasts that shuffle is on.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Playing a row makes the service report both modes that were chosen on the screen.
        Screens.row(screen, 0).performClick();
        phone.idle(100);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // A second instance of the same screen class, built from the same intent, must show both
        // modes checked, so the modes outlive the first instance.
        Activity again = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup().get();
        phone.idle();
        shadowOf(again).getOptionsMenu();
        // Called by hand so that the checked states are set before they are read.
        again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationSoundAndAlarm() {
        // Granting storage up front keeps the permission request out of this test; ScreenRulesTest
        // covers that request.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each pair is a context menu title and the RingtoneManager type whose default that entry
        // must set.
        int[][] jobs = {{R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
        for (int[] job : jobs) {
            contextMenu(1, job[0]);
            // The entry's title is the failure message, naming which of the three jobs left no
            // default URI.
            assertNotNull(screen.getString(job[0]), RingtoneManager.getActualDefaultRingtoneUri(screen, job[1]));
        }
    }

    @Test
    public void aTrackAndThePlayingTrackAreShared() {
        // Sharing a row that is not playing gives only its title.
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A", sharedText());
        Screens.row(screen, 3).performClick();
        phone.idle(100);
        menu(R.id.share);
        // For the playing live stream, the shared text also carries the stream's address on the
        // stub.
        assertEquals("Listening to Live radio " + Phone.STUB + "/stream", sharedText());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() {
        contextMenu(0, R.string.audio_context_menu_track_info);
        // Row 0 is the Tone A asset; a tag-reading screen shows the file's artist, album and year
        // before the description.
        assertEquals(showsTags ? "Tone A | Mivorio Tones | Test Tones | 2019 | A at 440 Hz, one second"
                : "Tone A | A at 440 Hz, one second", trackInfo());
    }

    @Test
    public void trackInfoShowsARemoteFilesTags() {
        contextMenu(2, R.string.audio_context_menu_track_info);
        // Row 2 downloads tone_a.wav, so a tag-reading screen shows the file's title "Tone A" in
        // place of the playlist's "Remote tone".
        assertEquals(showsTags ? "Tone A | Mivorio Tones | Test Tones | 2019 | The A tone, downloaded"
                : "Remote tone | The A tone, downloaded", trackInfo());
    }

    @Test
    public void trackInfoShowsALiveStreamsFigures() {
        contextMenu(3, R.string.audio_context_menu_track_info);
        // Expected the same on every screen, with figures from the stub's 7.html page: 0 listeners
        // because nobody is streaming, 32 is MAX_LISTENERS, and 64 kbit/s is the byte rate times 8
        // over 1000 (8000 bytes/s gives 64).
        assertEquals("Live radio//tone_a | On the air/Listeners: 0 (0 unique)/Peak listeners: 0/"
                + "Most listeners: 32/Bitrate: 64 kbit/s | A live stream", trackInfo());
    }

    @Test
    public void refreshRebuildsThePlaylistThroughItsManager() {
        File saved = new File(screen.getFilesDir(), screenName + "_playlist.json");
        // The delete must succeed, which means opening the screen has already saved its playlist
        // under the screen's class name.
        assertTrue(saved.delete());
        // Refresh must rebuild all four tracks and write the file again.
        menu(R.id.refresh);
        assertEquals(4, list().getAdapter().getItemCount());
        assertTrue(saved.exists());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // No track has been played in this test, so there is no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        // The home item is the action bar's up arrow, which must start the launcher and finish the
        // screen.
        menu(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
