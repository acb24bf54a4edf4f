/*
 * A RecyclerView that drops its adapter each time it leaves its window, so the adapter and the
 * item views built from it are let go together with the view.
 */
package com.mivorio.dev763908.app1072948;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView (Context context) {
        super (context);
    }
    public DetachingRecyclerView (Context context, AttributeSet attrs) {
        super (context, attrs);
    }
    public DetachingRecyclerView (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }
    @Override public void onDetachedFromWindow () {
        super.onDetachedFromWindow ();
        // Passing true removes and recycles the existing item views while the adapter is swapped
        // for null.
        swapAdapter (null, true);
    }
}
