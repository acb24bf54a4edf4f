package com.mivorio.dev763908.app1072948;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void launcherListsEveryRegisteredScreenByTitle() throws Exception {
        Activity launcher = Screens.launch();
        ListView list = (ListView) Screens.content(launcher);
        PackageManager packageManager = launcher.getPackageManager();
        List<String> expected = new ArrayList<>();
        for (ActivityInfo activity : packageManager.getPackageInfo(launcher.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            if (!activity.name.equals(LauncherActivity.class.getName())) {
                expected.add(activity.loadLabel(packageManager).toString());
            }
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add(list.getItemAtPosition(i).toString());
        }
        assertEquals(expected, shown);
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals(expected.get(i), packageManager.getActivityInfo(opened.getComponent(), 0)
                    .loadLabel(packageManager).toString());
        }
    }
}
