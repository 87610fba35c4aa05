/*
 * Tests one reference screen through its controls, menus and lifecycle, with ScreenDriver
 * supplying the screen, its playback service and the rows to tap. Each action is followed by
 * driver.run() before driver.service or a view is read.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The reference screen's jobs beyond a tap (ScreensTest): the controls, the repeat menu, an alarm sound set from the
 * context menu through the storage permission, and playback stopped when the screen is left.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * JUnit makes a new instance per test, so each test opens its own copy of the screen.
     */
    private final ScreenDriver driver = new ScreenDriver();
    private final Activity screen = driver.open("com.lorvaza.sfxclashroyale.Audio130308");

    /**
     * Clicks the control, then calls driver.run() before the caller checks the service.
     */
    private void press(int button) {
        screen.findViewById(button).performClick();
        driver.run();
    }

    @Test
    public void controlsDriveTheServiceAndLeavingTheScreenStopsIt() {
        // The assertions show row 0 plays tone_low.wav and next moves to tone_mid.wav; after stop,
        // row 2 is tapped so the pause below has playback to stop.
        driver.tap(0);
        press(R.id.pause);
        assertTrue(driver.service.isPaused());
        press(R.id.play);
        assertTrue(driver.service.isPlaying());
        press(R.id.next);
        assertEquals("tone_mid.wav", driver.service.getCurrentItem().uri);
        press(R.id.prev);
        assertEquals("tone_low.wav", driver.service.getCurrentItem().uri);
        press(R.id.stop);
        assertTrue(driver.service.isStopped());
        driver.tap(2);
        driver.screen.pause();
        driver.run();
        assertTrue(driver.service.isStopped());
    }

    @Test
    public void repeatModeMenuSetsTheServiceMode() {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.service.getRepeatMode());
    }

    @Test
    public void optionsMenuChecksRepeatAllWhenRepeatAllIsSet() {
        // The same repeat-all check on 22 other screens, each opened through the same driver.
        for (String name : new String[] {"Audio132567", "Audio132571", "Audio133222", "Audio133891",
                "Audio135220", "Audio135370", "Audio135379", "Audio136465", "Audio136467", "Audio136471",
                "Audio137466", "Audio137666", "Audio137667", "Audio137676", "Audio138973", "Audio141648",
                "Audio141653", "Audio159732", "Audio230802", "Audio230843", "Audio320854", "Audio565160"}) {
            Activity other = driver.open("com.lorvaza.sfxclashroyale." + name);
            shadowOf(other).clickMenuItem(R.id.repeat_mode_all);
            // The menu is rebuilt and then read from the toolbar, so its check mark must come from
            // the mode just set.
            other.invalidateOptionsMenu();
            driver.run();
            Menu menu = ((Toolbar) other.findViewById(R.id.toolbar)).getMenu();
            assertTrue(name, menu.findItem(R.id.repeat_mode_all).isChecked());
        }
    }

    @Test
    public void resetProgressOfThePlayingRowRewindsTheSeekBar() {
        driver.tap(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Moved off zero first so the reset has something to rewind.
        seekBar.setProgress(50);
        RoboMenuItem reset = new RoboMenuItem();
        // A context item with group 18 and item 0, which this test expects to reset the playing
        // row.
        reset.setGroupId(18);
        reset.setItemId(0);
        screen.onContextItemSelected(reset);
        driver.run();
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void alarmFromTheContextMenuAsksForStoragePermissionThenSetsTheSound() {
        // Reports external storage as mounted before the alarm request is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RoboMenuItem alarm = new RoboMenuItem();
        // Group 3 with item 1; the start recorded later carries tone_mid.wav and the alarm
        // ringtone type.
        alarm.setGroupId(3);
        alarm.setItemId(1);
        screen.onContextItemSelected(alarm);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked.requestedPermissions[0]);

        // The permission is granted and the grant result delivered, and only after that is a
        // SetRingtoneService start recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        AudioItem item = request.getParcelableExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM");
        assertEquals("tone_mid.wav", item.uri);
        assertEquals(RingtoneManager.TYPE_ALARM,
                request.getIntExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", 0));
        // onHandleIntent is called directly on the built service so the ringtone is set before the
        // assertion.
        Robolectric.buildService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }
}
