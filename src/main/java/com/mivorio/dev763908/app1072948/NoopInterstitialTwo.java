/*
 * Inert interstitial helper: every boolean query and action (isEnabled, load, show, isLoaded)
 * returns false, destroy is a no-op, and getType returns PlaybackConstants.TYPE_NONE, so code
 * using it never loads or shows an ad.
 */
package com.mivorio.dev763908.app1072948;

import android.app.Activity;

/**
 * Interstitial helper that never loads or shows anything
 */
public final class NoopInterstitialTwo extends InterstitialHelperBase {
    @Override
    protected final boolean load(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final void destroy() {
    }

    @Override
    protected final int getType() {
        return PlaybackConstants.TYPE_NONE;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }
}
