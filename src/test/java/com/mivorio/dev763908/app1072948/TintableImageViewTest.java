/*
 * Builds a TintableImageView whose tint attribute names a color state list, and checks that its
 * color filter follows the view's selected state as a SRC_IN filter of that state's color.
 */
package com.mivorio.dev763908.app1072948;

import static org.junit.Assert.assertEquals;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TintableImageViewTest {

    @Test
    public void tintFollowsTheViewState() {
        // grey, white when selected
        TintableImageView view = new TintableImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.tint, "@android:color/tab_indicator_text").build());
        // Unselected, the list gives opaque grey 0xff808080; SRC_IN paints the image's shape in
        // that color.
        assertEquals(new PorterDuffColorFilter(0xff808080, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setSelected(true);
        // Selecting the view must swap the filter for opaque white.
        assertEquals(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }
}
