package com.mivorio.dev763908.app1072948;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app as Android does: the manifest's MAIN/LAUNCHER activity, then what it opens. */
final class Screens {

    private Screens() {
    }

    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Gives the manifest's MAIN/LAUNCHER activity; if none is declared, launcher is null and
        // the next line throws.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        main.setClassName(context, launcher.activityInfo.name);
        return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name)
                .asSubclass(Activity.class), main).setup().get();
    }

    /** Taps the launcher's row of the screen with this class name and starts what it opens. */
    static Activity open(Activity launcher, String screen) throws ClassNotFoundException {
        ListView list = (ListView) content(launcher);
        for (int i = 0; i < list.getCount(); i++) {
            // Each click starts one intent, and each is taken off the queue below. A class name is
            // matched by its end, so a name can also match a longer one that ends with it.
            list.performItemClick(null, i, i);
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            if (opened.getComponent().getClassName().endsWith(screen)) {
                Activity activity = Robolectric.buildActivity(Class.forName(opened.getComponent()
                        .getClassName()).asSubclass(Activity.class), opened).setup().get();
                // Runs the work the screen posted while starting, before the caller looks at it.
                shadowOf(Looper.getMainLooper()).idle();
                return activity;
            }
        }
        throw new IllegalArgumentException("the launcher lists no " + screen);
    }

    /** The screen's track row at this position, laid out as the phone shows it. */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A fixed 480 x 800 size stands for the phone's screen; without measure and layout no view
        // holders exist and the lookup below gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The second layout binds the row scrolled to, so positions beyond the first screenful are
        // found too.
        list.scrollToPosition(position);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The context menu that a long press on the screen's track row opens. */
    static ContextMenu contextMenu(Activity activity, int position) {
        // Fills the menu as a long press would, through the row's own context menu callback.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    /** Long-presses the track row and picks the context menu entry with this title. */
    static void pick(Activity activity, int position, int title) {
        ContextMenu menu = contextMenu(activity, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their shown text, and the first match is picked; no match
            // throws, so the test fails.
            if (item.getTitle().toString().equals(activity.getString(title))) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry " + activity.getString(title) + " for row " + position);
    }

    static View content(Activity activity) {
        // The first child of the content frame is the root of the layout set by setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
