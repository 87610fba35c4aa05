/*
 * Checks that the home list has one row per class in home_screen_classes, titled from that class's
 * title string, and that clicking a row starts that class.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void listsTheScreensByTitleAndOpensTheOneChosen() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        String[] screens = home.getResources().getStringArray(R.array.home_screen_classes);
        ListView list = home.getListView();
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // The simple class name picks the title resource: a class "a.b.Foo" is looked up as
            // the string "Foo_activity_title".
            String name = screens[i].substring(screens[i].lastIndexOf('.') + 1);
            assertEquals(home.getString(home.getResources().getIdentifier(name + "_activity_title", "string",
                    home.getPackageName())), list.getAdapter().getItem(i));
            // Every click queues a started activity and getNextStartedActivity removes it, so each
            // iteration reads only its own click.
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i], started.getComponent().getClassName());
        }
    }
}
