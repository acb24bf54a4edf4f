/*
 * Checks the rules that the screens' jobs rest on, using only the first screen, which is opened
 * from the launcher with the stream stub started before each test and stopped after it. It covers
 * how stream figures are parsed from an HTML page, what happens when the stream cannot be reached,
 * which tracks and states refuse a system sound, and when the ringtone entry is offered. It also
 * covers the order of the permission and write-settings requests that come before a sound is set.
 * Each test changes the phone's storage, telephony, permission or app-op state through Robolectric
 * shadows and then picks a context menu entry.
 */
package com.mivorio.dev763908.app1072948;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.StreamStub;

/** The rules that the screens' jobs rest on, on the first screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    private StreamStub stub;
    private Phone phone;
    /**
     * Typed as the concrete screen so that its lastBadHtml field can be read.
     */
    private Audio625281 screen;

    @Before
    public void openTheScreen() throws Exception {
        stub = StreamStub.start(new File("src/main/assets/audio"));
        phone = new Phone();
        screen = (Audio625281) Screens.open(Screens.launch(), "Audio625281");
        phone.idle();
    }

    @After
    public void stopTheStub() {
        stub.stop();
    }

    private List<String> contextMenu(int row) {
        // Builds the menu that a long press would open without picking any entry, so tests can
        // check which entries are offered.
        ContextMenu menu = Screens.contextMenu(screen, row);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void pick(int row, int title) {
        Screens.pick(screen, row, title);
        phone.idle(100);
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        phone.idle();
    }

    @Test
    public void streamFiguresAreReadFromTheBodyOfTheirPage() {
        // The first six comma-separated numbers in the body are current listeners, status, peak,
        // maximum, unique listeners and bitrate, in the order the stub writes them; the rest,
        // commas included, is the song title.
        TrackInfo2 info = HtmlInfoTask.parse("<html><body>3,1,5,32,2,128,Artist - Song, live</body></html>");
        assertEquals(List.of(3, 1, 5, 32, 2, 128), List.of(info.currentListeners, info.onlineFlag,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist - Song, live", info.getSongTitle());
        // Each of these gives null: one has no body element, one has only six fields and no title,
        // and one has a status that is not a number.
        assertNull(HtmlInfoTask.parse("3,1,5,32,2,128,no body"));
        assertNull(HtmlInfoTask.parse("<body>3,1,5,32,2,128</body>"));
        assertNull(HtmlInfoTask.parse("<body>3,on,5,32,2,128,Song</body>"));
    }

    @Test
    public void anUnreachableStreamShowsItsTrackAndIsNotAskedAgain() {
        // With the stub stopped, the stream's figures page cannot be fetched.
        stub.stop();
        pick(3, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // The dialog still opens with the track's title, but the figures row stays hidden.
        assertFalse(dialog.findViewById(R.id.shoutcast_text).isShown());
        // The screen records the stream address whose page failed.
        assertEquals(Phone.STUB + "/stream", screen.lastBadHtml);
    }

    @Test
    public void aLiveStreamAndMissingStorageAreRefused() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream, and it is refused with a toast even though storage permission
        // is granted.
        pick(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm", ShadowToast.getTextOfLatestToast());
        // With storage removed, setting the first asset as notification sound is refused and no
        // default notification URI is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, R.string.audio_context_menu_notification_sound);
        assertEquals("There is no storage to keep the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aPhoneWithoutTelephonyOffersNoRingtone() {
        TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        // With a phone type of none, the context menu drops the ringtone entry but keeps the alarm
        // entry.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(0).contains(screen.getString(R.string.audio_context_menu_ringtone)));
        assertTrue(contextMenu(0).contains(screen.getString(R.string.audio_context_menu_alarm_sound)));
    }

    @Test
    public void theStoragePermissionIsAskedForAndExplainedAfterARefusal() {
        // Without the storage permission, picking ringtone requests it with code 1, and the
        // granted result fed back then completes the ringtone.
        pick(0, R.string.audio_context_menu_ringtone);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        phone.idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Once a rationale should be shown, picking alarm first shows an explanation, and only its
        // positive button makes the request, here with code 3.
        shadowOf(phone.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(1, R.string.audio_context_menu_alarm_sound);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void changingSystemSoundsWaitsForTheWriteSettingsGrant() {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // Erroring the write-settings op makes Settings.System.canWrite false, which is checked
        // next so the test fails early if the shadow setting did not take.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(screen));
        pick(0, R.string.audio_context_menu_notification_sound);
        // After the explanation's positive button, the screen starts the system page for managing
        // write settings for a result.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The op is allowed and storage granted before the result is fed back, and the
        // notification sound is then set even with result code 0, so the screen goes by the grant
        // and not by the result code.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onActivityResult(50, 0, null);
        phone.idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }
}
