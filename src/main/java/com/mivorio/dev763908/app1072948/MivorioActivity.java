package com.mivorio.dev763908.app1072948;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout and its toolbar, with Up to the parent
 * screen that getParentClassNamesArray names; tells the screen its toolbar colours and when to
 * load its ads (the ad helpers here show none).
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final long AD_DELAY_MILLIS = 1000;

    /** Tells whether a screen's parent screen is one of this app's. */
    public static class ParentChecker {

        /**
         * @param style the navigation style; "material" screens go Up to their parent
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // Any listed parent that the manifest registers makes the parent reachable.
            for (String parent : activity.getParentClassNamesArray()) {
                try {
                    // Throws NameNotFoundException when the manifest does not register the class.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            return false;
        }
    }

    /**
     * Bound to the looper of the thread that creates the activity, which is the main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private final InterstitialHelperBase[] interstitials = {new NoopInterstitialOne(), new NoopInterstitialTwo(),
            new NoopInterstitialThree(), new NoopInterstitialFour(), new NoopInterstitialFive()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before findViewById, or the toolbar is not found.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // The same isParentReachable check guards the Up handling in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
        // A zero id means the theme sets no toolbar theme, and no colours are reported.
        if (toolbarTheme != 0) {
            onToolbarSwatchReady(ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, toolbarTheme)),
                    ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, toolbarTheme), -1));
        }
        // Ads load one second after onPostCreate.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending ad load from running on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        for (InterstitialHelperBase interstitial : interstitials) {
            interstitial.destroy();
        }
        super.onDestroy();
    }

    /** Sets the screen's layout, which holds the toolbar as R.id.toolbar. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Ends the screen's menu set-up, once the screen has inflated its own items.
     * @param detailMenu whether the screen is a detail screen's menu; no screen here is
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detailMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Goes to the first parent. CLEAR_TOP brings a running instance forward and closes the
            // screens above it, and finish closes this one.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The toolbar's colours are known: its background and the colour to draw on it. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int accentColor);

    /** A while after the screen is shown: loads its ads. */
    public void onDelayedAdLoad() {
        for (InterstitialHelperBase interstitial : interstitials) {
            // Only enabled helpers load.
            if (interstitial.isEnabled()) {
                interstitial.load(this);
            }
        }
    }

    /** The screen's title, as analytics would name it; nothing is sent anywhere. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the screen's parent screens, the first one being Up. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
