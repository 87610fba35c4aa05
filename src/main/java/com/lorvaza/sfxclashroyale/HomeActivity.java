/*
 * Builds the home list from the class names in R.array.home_screen_classes: each name's simple
 * class name selects its title string, and the tapped row's position indexes the same array to
 * start that screen.
 */
package com.lorvaza.sfxclashroyale;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start and every screen's parent (R.array.activity_000_classes): lists the soundboard screens of
 * R.array.home_screen_classes by their AudioNNNNNN_activity_title and opens the one chosen.
 */
public class HomeActivity extends ListActivity {
    private String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.home_screen_classes);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            String name = screens[i].substring(screens[i].lastIndexOf('.') + 1);
            // getIdentifier gives 0 when no such string exists, and getString then throws, so
            // every listed class needs its own title string.
            titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screens[position]));
    }
}
