/*
 * Two static helpers: getDefaultIndex gives the string resource id of the app's label, and getName
 * turns any such id into its text.
 */
package com.lorvaza.sfxclashroyale;

import android.content.Context;

/**
 * The app's name for texts such as the share fallback ("Listening to ..."), kept by its string
 * resource id: by default the app's label.
 */
public final class AppNames {
    private AppNames() {
    }

    public static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
