/*
 * Checks the track info dialog of the screens in two ways. First, a context menu selection on one
 * screen leads, after an asynchronous tag lookup, to a dialog showing the title and the artist tag
 * of the file. Second, every home screen is recreated with a lookup in progress while its playlist
 * manager's stored status says it is still loading. That restored progress dialog must end rather
 * than hang.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;

/**
 * Track info of a sound file (context menu), on a screen whose file listener is its own helper
 * (Audio320854ShowTrackInfoListener): the info dialog shows the file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTrackInfoDialogTest {

    @After
    public void resetSources() {
        // The descriptor transform and the metadata are static in Robolectric. Resetting them
        // keeps the "asset" source out of later tests.
        DataSource.reset();
    }

    @Test
    public void showsTheTagsReadFromTheSoundFile() throws Exception {
        // Every asset descriptor is one data source, so the tag below is the tapped sound's.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The tag is registered under the one source key the transform maps every asset descriptor
        // to.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ScreenDriver driver = new ScreenDriver();
        Activity screen = driver.open(Audio320854.class.getName());

        // Built by hand, so the selected item carries only this id and group, with no menu info
        // attached.
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // Polls up to 50 times with 20 ms sleeps, about one second in all, draining the main
        // looper each time so a dialog posted after the lookup can appear. The loop ends as soon
        // as dialog 2 exists.
        for (int i = 0; i < 50 && shadowOf(screen).getDialogById(2) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Middle tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    }

    /**
     * Every screen recreated with its track info progress dialog showing while its playlist still loads: the
     * restored dialog is prepared again with no playlist yet, and its lookup ends without a crash.
     */
    @Test
    public void aScreenRecreatedWhileItsPlaylistLoadsEndsTheRestoredProgressDialog() throws Exception {
        // Runs the same scenario once for every screen listed on the home screen.
        String[] screens = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.home_screen_classes);
        for (String name : screens) {
            ScreenDriver driver = new ScreenDriver();
            // The screen's playlist manager is still loading, so the recreated screen has no playlist yet.
            Method prefix = Class.forName(name + "_PlaylistManager").getDeclaredMethod("getActionPrefix");
            prefix.setAccessible(true);
            String prefs = (String) prefix.invoke(null);
            // The preference file is named by the action prefix minus its last character. commit
            // writes synchronously, so LOADING is stored before the screen is created.
            driver.home.getSharedPreferences(prefs.substring(0, prefs.length() - 1), Context.MODE_PRIVATE).edit()
                    .putString("STATUS", "LOADING").commit();
            // Saved state as a screen would leave it during a lookup, with the item being looked
            // up under GettingTrackInfo.
            Bundle state = new Bundle();
            state.putParcelable("GettingTrackInfo",
                    new AudioItem("tone_mid.wav", "Middle tone", "", AudioItem.TrackType.ASSET));
            // setup(state) passes the bundle through the create and restore steps, so the screen
            // comes back with its lookup pending and no playlist.
            Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                    new Intent().setClassName(driver.home, name)).setup(state).get();
            screen.showDialog(3); // the progress dialog restored with the screen is prepared again
            shadowOf(Looper.getMainLooper()).idle();
            // Once the restored dialog is prepared and the looper drained, it must no longer be
            // showing.
            assertNull(name, shadowOf(screen).getDialogById(3));
        }
    }
}
