/*
 * onCreate keeps a fixed order: NetworkState first, then the subclass's layout through
 * setContentView(), then the "View" event with the subclass's type and title. getParentIntent is
 * the one source for Up: onOptionsItemSelected starts its intent and ParentChecker tests it for
 * null, so both agree on which parent exists.
 */
package com.lorvaza.sfxclashroyale;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * Base of every screen. It lays the screen's layout out under a toolbar, reports the screen to the
 * analytics service, and sends Up to the first parent screen that getParentClassNamesArray names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether Up can reach the parent screen: the app navigates the "material" way (Up in
     * the toolbar), and the parent must be an activity of this app.
     */
    public static class ParentChecker {
        /**
         * The && chain short-circuits, so the package manager lookup inside getParentIntent runs
         * only for "material" navigation and an AndromoActivity context; a null navigation string
         * gives false.
         */
        public boolean isReachable(Context context, String navigation) {
            return "material".equals(navigation) && context instanceof AndromoActivity
                    && ((AndromoActivity) context).getParentIntent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event is logged on every onCreate, so a screen recreated after a configuration
        // change is reported again.
        NetworkState.init(this);
        setContentView();
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /** Sets the screen's layout, with setContentView(int). */
    protected abstract void setContentView();

    /**
     * With the toolbar enabled, the layout goes into the content frame under the toolbar, which
     * becomes the action bar and shows Up when the parent is reachable.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (!isToolbarEnabled()) {
            super.setContentView(layoutResID);
            return;
        }
        // The shell layout goes in first, because content_frame and toolbar are looked up in it
        // below.
        super.setContentView(R.layout.andromo_toolbar_activity);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame), true);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here, since setSupportActionBar has just installed the
        // toolbar; Up follows isParentReachable, read once per call.
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark});
        // The -1 defaults are what come back when the theme lacks the attribute.
        int primary = colors.getColor(0, -1), primaryDark = colors.getColor(1, -1);
        // Recycled only after both colours are copied to ints, since the array must not be read
        // afterwards.
        colors.recycle();
        if (getHandleCustomWindowColor() && primaryDark != -1) getWindow().setStatusBarColor(primaryDark);
        onToolbarSwatchReady(primary, primaryDark);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screens' options menus end here: the base adds no items, and showMenu shows the menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                startActivity(parent);
                // CLEAR_TOP, set in getParentIntent, closes the screens above an existing parent
                // in the task; finish also ends this screen so Back does not return to it.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class of getParentClassNamesArray that is an activity of this app, or null. */
    Intent getParentIntent() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                // Built against this app's own package, so only this app's activities can match.
                ComponentName component = new ComponentName(this, name);
                try {
                    // Only an existence check: the returned info is discarded, and an undeclared
                    // class throws.
                    getPackageManager().getActivityInfo(component, 0);
                    // Example: names {"A", "B"} with only B declared: A throws and is skipped, and
                    // the intent targets B.
                    return new Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } catch (PackageManager.NameNotFoundException e) {
                    // not this one
                }
            }
        }
        // A null or empty array, or no declared name, gives null and therefore no Up.
        return null;
    }

    /** Called when a delayed ad load is due; the ad stand-in schedules none. */
    public void onDelayedAdLoad() {
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** True when the base is to colour the status bar with the theme's primary dark colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Receives the toolbar's colour and the status bar's colour, -1 for a colour not found. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int statusBarColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
