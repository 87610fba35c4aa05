package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info of a sound file (context menu), on a screen whose file listener is its own helper
 * (Audio320854ShowTrackInfoListener): the info dialog shows the file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTrackInfoDialogTest {

    @After
    public void resetSources() {
        DataSource.reset();
    }

    @Test
    public void showsTheTagsReadFromTheSoundFile() throws Exception {
        // Every asset descriptor is one data source, so the tag below is the tapped sound's.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ScreenDriver driver = new ScreenDriver();
        Activity screen = driver.open(Audio320854.class.getName());

        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        for (int i = 0; i < 50 && shadowOf(screen).getDialogById(2) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Middle tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    }
}
