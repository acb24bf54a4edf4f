/*
 * An ImageView that reads a tint color-state list from its attributes and applies it as a color
 * filter. The filter is recomputed whenever the drawable state changes and the list varies by
 * state.
 */
package com.mivorio.dev763908.app1072948;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            try {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView, defStyle, 0);
                // A resource id is tried first so that AppCompatResources resolves
                // color-state-list resources; otherwise the attribute is read directly as a color.
                int tintId = a.getResourceId(0, 0);
                tintList = (tintId != 0) ? AppCompatResources.getColorStateList(context, tintId)
                        : a.getColorStateList(0);
                a.recycle();
                applyTint();
            } catch (Resources.NotFoundException ignored) {}
        }
    }

    private void applyTint() {
        // A state with no matching entry yields 0, a fully transparent color, which under SRC_IN
        // makes the image invisible.
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that does not vary by state is applied once at load time, while a stateful list
        // is reapplied here, for example when the view becomes pressed.
        if ((tintList != null) && tintList.isStateful())
            applyTint();
    }
}
