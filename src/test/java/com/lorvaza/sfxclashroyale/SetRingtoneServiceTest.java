/*
 * Calls onHandleIntent directly on a created service, on the test thread, then idles the main
 * looper so local broadcasts reach the receiver registered before each test. Each request must
 * produce exactly one broadcast, either success or error. On success, the default sound URI is
 * read back from RingtoneManager, its bytes are compared with the asset's, and MediaStore is
 * queried for the type flag and the folder.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService driven by the intent the screens send, with the test asset test/ringtone.mp3;
 * its answer is read from the local broadcasts the screens listen to.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * JUnit makes a new test object for each test, so every test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
        // Success and error share one receiver, so a test can see which of them arrived.
        filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs the service on the intent a screen sends, and returns the one broadcast it answered with. */
    private Intent request(String folder, String uri, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        // The item's source is resolved against the folder extra. The same asset is requested as
        // folder "test" with "ringtone.mp3", and as a null folder with "test/ringtone.mp3".
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(uri, "Horn", "", AudioItem.TrackType.ASSET));
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
        // The service has finished all its work by the time this call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so the list stays
        // empty until the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one rules out a success followed by an error, or two answers.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    /** Reads a whole stream. */
    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the stream even if reading fails; read returns -1 only at the
        // end of the stream.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }

    /** Checks that the default sound of the type is a copy of the asset, filed in MediaStore under the type. */
    private void assertDefaultIsCopy(int type, String flagColumn, String folder) throws Exception {
        // Reading through the content resolver yields the copy's bytes, which must equal the whole
        // asset.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        assertArrayEquals(read(context.getAssets().open("test/ringtone.mp3")),
                read(context.getContentResolver().openInputStream(sound)));
        // One row is expected: column 0 is the type's flag and must be 1, and column 1 is the
        // relative path, which must start with the standard folder for that type, such as the
        // alarms directory.
        try (Cursor row = context.getContentResolver().query(sound,
                new String[]{flagColumn, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertTrue(row.getString(1).startsWith(folder));
        }
    }

    @Test
    public void ringtoneRequestMakesTheCopiedAssetTheDefaultRingtone() throws Exception {
        Intent result = request("test", "ringtone.mp3", RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET", result.getAction());
        assertDefaultIsCopy(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void alarmRequestSetsTheAlarmSoundOnly() throws Exception {
        Intent result = request(null, "test/ringtone.mp3", RingtoneManager.TYPE_ALARM);

        assertEquals("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET", result.getAction());
        assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS);
        // Only the alarm default changes; the ringtone default stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingAssetBroadcastsError() {
        // missing.mp3 is not in the test folder, so the answer is the error broadcast carrying
        // asset_not_found's text, and no notification default is set.
        Intent result = request("test", "missing.mp3", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR", result.getAction());
        assertEquals(context.getString(R.string.asset_not_found),
                result.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
