/*
 * Builds a screen holding managed dialog 3, runs TrackInfoErrorTask through the main looper, then
 * checks both the dialog and the toast.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A track info lookup with nothing to look up: the screen posts TrackInfoErrorTask, which closes the
 * progress dialog (3) and says so in a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoErrorTaskTest {

    /** A screen's progress dialog 3, as the screens create it. */
    public static class ProgressScreen extends Activity {
        @Override
        protected Dialog onCreateDialog(int id) {
            // Only id 3 yields a dialog, so the test exercises just the progress dialog.
            return id == 3 ? new ProgressDialog(this) : null;
        }
    }

    @Test
    public void closesTheProgressDialogAndShowsTheError() {
        ProgressScreen screen = Robolectric.buildActivity(ProgressScreen.class).setup().get();
        screen.showDialog(3);
        // Confirms the dialog exists first, so the null check below proves the task removed it.
        assertNotNull(shadowOf(screen).getDialogById(3));

        // Posting only queues the task; the idle call runs it on the main thread before the
        // checks.
        new Handler(Looper.getMainLooper()).post(new TrackInfoErrorTask(screen));
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric's removeDialog drops the managed dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        // ShadowToast keeps the text of the most recent toast shown.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
