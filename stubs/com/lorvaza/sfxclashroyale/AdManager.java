/*
 * Static ad hooks with empty bodies; calls change nothing.
 */
package com.lorvaza.sfxclashroyale;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which can't be had here: it shows no ad and loads nothing.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load a banner into the screen's contentAdLayout. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads when a screen restarts. */
    public static void refresh() {
    }
}
