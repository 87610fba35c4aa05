/*
 * Runs File.delete on every path off the main thread and hands one combined result to the
 * callback.
 */
package com.lorvaza.sfxclashroyale;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and reports to its callback, on the
 * main thread, whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A failure does not stop the loop, so every path is still tried; the result is false if
        // any delete failed, including a path with no file, and true for no paths.
        boolean result = true;
        for (String path : paths) {
            if (!new File(path).delete()) result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) callback.onComplete(result);
    }
}
