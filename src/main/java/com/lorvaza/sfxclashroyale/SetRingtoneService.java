/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, folder and
 * type extras and opens the asset. It then inserts a MediaStore audio row flagged for that type,
 * streams the asset bytes into the row's URI, and finally makes that URI the type's default. Every
 * failure sends ERROR and returns before the default is changed.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a sound as ringtone, notification or alarm sound. The screens start it with the item, its
 * playlist folder and the RingtoneManager type (1, 2 or 4). The asset is copied to the shared
 * folder for that type, registered with MediaStore and made the default for the type. The result
 * is a RINGTONE_SET or ERROR local broadcast; ERROR carries a message.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER");
        // Any type other than notification or alarm falls to the ringtones folder below, and so
        // does the default used when the extra is missing.
        int type = intent.getIntExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // Without a uri there is no asset path and no file name, so the item is reported as not
        // found.
        if (item == null || item.uri == null) {
            broadcastError(getString(R.string.audio_file_not_found));
            return;
        }

        // Asset paths are relative to the playlist folder, as in the screens: folder "sounds" and
        // uri "a.mp3" give "sounds/a.mp3". A null or empty folder uses the uri as it is.
        String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
        String directory;
        // Type 2 maps to the notifications folder and type 4 to alarms; 1 and any other value map
        // to ringtones.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: directory = Environment.DIRECTORY_NOTIFICATIONS; break;
            case RingtoneManager.TYPE_ALARM: directory = Environment.DIRECTORY_ALARMS; break;
            default: directory = Environment.DIRECTORY_RINGTONES; break;
        }
        // Only the last path segment names the stored file: the uri "clips/a.mp3" gives "a.mp3".
        String name = new File(item.uri).getName();

        Uri newUri;
        // Declared outside the try blocks so that the finally below can close it after a failed
        // insert or copy.
        InputStream in;
        try {
            in = getAssets().open(path);
        } catch (IOException e) {
            // The asset is opened before any MediaStore row exists, so a missing asset leaves
            // nothing to undo.
            broadcastError(getString(R.string.asset_not_found));
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // For "a.mp3" the extension is "mp3", and the MIME type is whatever the platform map
            // holds for it.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // For types 1, 2 and 4, exactly one of these flags is true, matching the folder chosen
            // above. Any other type sets none of them but still uses the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The shared folder for the type: named by relative path from Android 10 on, before
            // that by the file's full path in the public directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            // A null URI means the provider added no row, and the error message then names the
            // file.
            newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (newUri == null) {
                broadcastError(getString(R.string.unable_to_save_sound, name));
                return;
            }
            OutputStream out = getContentResolver().openOutputStream(newUri);
            try {
                // Copies in 8 KB chunks until read returns -1. The inner finally closes the output
                // even when a write fails, and the IOException still reaches the catch below.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            broadcastError(getString(R.string.unable_to_save_sound, e.getMessage()));
            return;
        } finally {
            try {
                // Runs on every path after the open succeeded, including the early return for a
                // null URI.
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

        Intent result = new Intent("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
        // Because the intent carries DEFAULT, a receiver's filter must list that category to
        // match; the error broadcast below does the same.
        result.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void broadcastError(String message) {
        Intent result = new Intent("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
