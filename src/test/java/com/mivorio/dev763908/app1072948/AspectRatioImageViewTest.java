/*
 * Measures an AspectRatioImageView holding a 100x50 drawable within an exact 300x300 spec under
 * Robolectric. Each case varies the fit and widthRatio attributes and compares the measured size
 * as a "WxH" string.
 */
package com.mivorio.dev763908.app1072948;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A 100x50 image measured in a 300x300 box, under the given attributes. */
    private static String measure(String fit, String widthRatio) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.parentView, "@android:id/content");
        if (widthRatio != null) {
            attributes.addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                attributes.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The view's parentView attribute names android:id/content, so its parent must carry that
        // id; the parent's 400x400 size is the base for the widthRatio case.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void fitFlagsKeepTheImageRatio() {
        // Expected: fit 3 and 1 fill the width, giving 300 wide and 300*50/100 = 150 high; fit 2
        // fills the height, giving 300 high and 300*100/50 = 600 wide, beyond the box; fit 0 keeps
        // the 300x300 spec.
        assertEquals("300x150", measure("3", null));
        assertEquals("300x150", measure("1", null));
        assertEquals("600x300", measure("2", null));
        assertEquals("300x300", measure("0", null));
    }

    @Test
    public void parentTimesRatioCapsTheSize() {
        // 200 is the 400-wide parent times 0.5, and 100 keeps the image's 2:1 ratio.
        assertEquals("200x100", measure("3", "0.5"));
    }
}
