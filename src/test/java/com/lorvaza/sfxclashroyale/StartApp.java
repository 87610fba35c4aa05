/*
 * Prints what the app shows instead of asserting anything. A ScreenDriver starts the app and the
 * home screen's visible texts are printed. If a screen property is given, that screen is opened by
 * its name under the package, the chosen track (default 0) is tapped, and the screen's texts are
 * printed. Last come the service's state, the current item's title and source or "none", and its
 * position as formatted by TimeFormatter.
 */
package com.lorvaza.sfxclashroyale;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command: runs the app in Robolectric, launches the home screen and prints its visible texts;
 * with -Dscreen=AudioNNNNNN -Dtrack=N it then opens that screen from the home screen, taps that track and prints
 * what the screen shows and what the player service reports. Not a test (surefire's patterns leave it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ScreenDriver driver = new ScreenDriver();
        print("Home screen", driver.home);
        String screen = System.getProperty("screen");
        // Without -Dscreen only the home screen is printed.
        if (screen == null) return;
        print("Opened", driver.open(driver.home.getPackageName() + "." + screen));
        // Integer.getInteger yields 0 when the track property is absent or not a number.
        driver.tap(Integer.getInteger("track", 0));
        print("After tapping track " + Integer.getInteger("track", 0), driver.screen.get());
        AudioService service = driver.service;
        AudioItem item = service.getCurrentItem();
        System.out.println("== Player service: " + service.getState() + ", track "
                + (item == null ? "none" : item.title + " (" + item.uri + ")") + ", position "
                + TimeFormatter.format(service.getCurrentPosition()));
    }

    static void print(String heading, Activity activity) {
        System.out.println("== " + heading + " (" + activity.getClass().getSimpleName() + ")");
        System.out.println("title: " + activity.getTitle());
        // The walk starts at the decor view, so toolbar titles and list rows are both included.
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // Returning early skips an invisible or gone view together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
