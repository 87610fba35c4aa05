/*
 * Runs one test instance per class name listed in home_screen_classes, taken from the values file
 * on disk. Each instance opens its screen with a new driver, taps row 1, and expects the service
 * to be playing the item the adapter holds at that row, with that row's now-playing view visible.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every screen on the home screen: opened from there, a tapped sound plays and its row shows it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    private final String screen;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    /** The screens of R.array.home_screen_classes, read from its file (no Android runtime runs yet here). */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws IOException {
        // The relative path resolves against the working directory, so the run must start at the
        // module root; the file is decoded as UTF-8.
        String home = new String(Files.readAllBytes(Paths.get("src/main/res/values/home.xml")), "UTF-8");
        // The search starts at the array's name, so items of earlier arrays are skipped, and every
        // later <item> with no whitespace is taken. If the name is missing, indexOf gives -1,
        // substring throws, and parameter setup fails.
        Matcher item = Pattern.compile("<item>(\\S+)</item>")
                .matcher(home.substring(home.indexOf("\"home_screen_classes\"")));
        List<Object[]> screens = new ArrayList<>();
        while (item.find()) screens.add(new Object[] {item.group(1)});
        return screens;
    }

    @Test
    public void aTappedSoundPlaysAndItsRowShowsIt() {
        ScreenDriver driver = new ScreenDriver();
        Activity activity = driver.open(screen);
        driver.tap(1);
        assertTrue(driver.service.isPlaying());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The expected source is read from the adapter's row 1 rather than written as a fixed
        // name, so one test fits every screen.
        AudioItem shown = ((PlaylistAdapter) list.getAdapter()).getItem(1);
        assertEquals(shown.uri, driver.service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.row_now_playing).getVisibility());
    }
}
