/*
 * Each lookup resolves an attribute through the context's theme and follows references to the
 * final value.
 */
package com.lorvaza.sfxclashroyale;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resource ids from a screen's theme, for the colors of its player controls.
 */
public class ThemeUtils {

    /** The resource id a theme attribute points at, or 0 when the theme doesn't set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references, so resourceId is the final
        // resource rather than another attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    /** The color a theme attribute gives, or 0 when the theme doesn't set it. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // A color set by reference to a resource is read from the resources, while a literal color
        // is held in data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The context with the given theme laid over the context's own. */
    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text color: the color of the active controls. */
    public static int getActiveColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The active color at the theme's disabled alpha. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        // Only the alpha is scaled. With opaque white and disabledAlpha 0.5, alpha becomes
        // round(255 * 0.5) = 128 and the RGB stays the same.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }
}
