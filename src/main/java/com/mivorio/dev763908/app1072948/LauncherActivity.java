/*
 * Lists every activity of the app's own package except itself, labelled by its title, and starts
 * the one tapped. onCreate fills the class names and the titles side by side, so a row's position
 * is also its index in the class names list that onItemClick reads.
 */
package com.mivorio.dev763908.app1072948;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's first screen: lists the audio screens that the manifest registers, by their titles,
 * and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private final List<String> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager packageManager = getPackageManager();
        List<CharSequence> titles = new ArrayList<>();
        try {
            for (ActivityInfo activity : packageManager.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                // Skipping its own class keeps the launcher off its own list; both lists grow in
                // the same step, so they always stay the same length and order.
                if (!activity.name.equals(getClass().getName())) {
                    screens.add(activity.name);
                    titles.add(activity.loadLabel(packageManager));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's position indexes the class names directly, which holds only because the
        // adapter shows the titles in the same order.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
