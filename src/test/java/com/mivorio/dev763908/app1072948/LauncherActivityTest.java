/*
 * Opens the launcher and clicks each row of its list in turn. For each row it records the row's
 * text together with the short class name of the activity that row starts, and expects seven
 * screens in this order.
 */
package com.mivorio.dev763908.app1072948;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void theLauncherListsEachScreenByTitleAndOpensIt() throws Exception {
        Activity launcher = Screens.launch();
        ListView list = (ListView) Screens.content(launcher);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The view argument is null because the click goes by position and id. Each started
            // intent is taken off the queue right after its click, so the next one read belongs to
            // the next row.
            list.performItemClick(null, i, i);
            shown.add(list.getItemAtPosition(i) + " "
                    + shadowOf(launcher).getNextStartedActivity().getComponent().getShortClassName());
        }
        assertEquals(List.of("Tones .Audio625281", "Tones 2 .Audio625284", "Tones 3 .Audio625289",
                "Tones 4 .Audio625290", "Tones 5 .Audio625292", "Tones 6 .Audio625295", "Tones 7 .Audio625298"),
                shown);
    }
}
