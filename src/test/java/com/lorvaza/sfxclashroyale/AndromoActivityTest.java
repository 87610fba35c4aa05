/*
 * Builds a minimal screen subclass under Robolectric and checks its toolbar and Up navigation. The
 * subclass supplies the layout, title, parent class list and reachability check that the base
 * activity asks for. The test then presses the home button and inspects the activity that
 * Robolectric records as started.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen as the soundboard screens write it, with the shared layout. */
    public static class TestScreen extends AndromoActivity {
        /**
         * Static, so one checker is shared by every instance of the screen.
         */
        private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The test later compares the action bar's title against this same string.
            setToolbarTitle(R.string.track_info_dialog_title);
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() { return true; }

        @Override
        protected boolean isDetailActivity() { return false; }

        @Override
        protected boolean getHandleCustomWindowColor() { return false; }

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) { }

        @Override
        protected String getActivityTitleForAnalytics() { return "Test"; }

        @Override
        protected String getActivityTypeForAnalytics() { return "Soundboard"; }
    }

    @Test
    public void upFromAScreenReturnsToTheHomeScreen() {
        // setupActivity runs create, start, resume and visible, so the layout and the action bar
        // exist before the checks.
        TestScreen screen = Robolectric.setupActivity(TestScreen.class);
        assertNotNull(screen.findViewById(R.id.recycler));
        ActionBar bar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.track_info_dialog_title), bar.getTitle().toString());
        // The Up arrow must be shown, not only the title.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // android.R.id.home is the item id of the bar's Up button, and a true return means the
        // screen handled the press.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        // Robolectric records started activities instead of launching them. This lets the test
        // check that the Up intent targets the home screen with CLEAR_TOP and that the screen
        // finishes.
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
