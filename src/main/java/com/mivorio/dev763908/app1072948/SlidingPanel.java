/*
 * A LinearLayout that reads an animation duration from its styled attributes, loads a fade
 * animation with that duration, and attaches a listener so that the panel is removed from layout
 * whenever that animation finishes. The nested SavedState carries a visibility value through a
 * Parcel.
 */
package com.mivorio.dev763908.app1072948;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Animation length in milliseconds; 300 is used when the layout gives no value.
     */
    private int duration = 300;
    private boolean hidden = false;

    // Hides the panel once its animation has finished.
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override public final void onAnimationStart(Animation animation) {}
        // GONE rather than INVISIBLE, so the panel also stops taking up space in the parent
        // layout.
        @Override public final void onAnimationEnd(Animation animation) { setVisibility(View.GONE); }
        @Override public final void onAnimationRepeat(Animation animation) {}
    };

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable; an absent attribute falls
        // back to 300.
        duration = a.getInt(0, 300);
        // Recycling returns the TypedArray to the shared pool, so it must not be read after this
        // line.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        // The listener is attached once here, so every run of this animation ends with the panel
        // hidden.
        fadeAnimation.setAnimationListener(animationListener);
    }

    static class SavedState extends BaseSavedState {

        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Fields are read in the order writeToParcel writes them: the superclass state first,
            // then visibility.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState instances from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
