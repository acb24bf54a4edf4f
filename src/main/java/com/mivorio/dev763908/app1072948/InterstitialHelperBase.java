package com.mivorio.dev763908.app1072948;

import android.app.Activity;

/**
 * Stand-in for the interstitial ad helpers: ads are not part of this build, and the helpers that
 * extend this (NoopInterstitialOne to Five) never load or show one.
 */
public abstract class InterstitialHelperBase {

    protected abstract boolean load(Activity activity);

    protected abstract boolean isEnabled();

    protected abstract boolean show(Activity activity);

    /**
     * MivorioActivity.onDestroy calls this on every helper, whether it loaded or not.
     */
    protected abstract void destroy();

    /** The ad type, PlaybackConstants.TYPE_NONE for a helper without ads. */
    protected abstract int getType();

    protected abstract boolean isLoaded();
}
