/*
 * Deletes every given path on the AsyncTask worker thread and passes one combined result to the
 * optional callback in onPostExecute.
 */
package com.aldemex.freeonlinemusic;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread; success means none of them is left. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean isSuccess);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            final File file = new File(path);
            // The result of delete() is ignored: a path counts as done once nothing exists there,
            // so an already missing path keeps success true and one leftover file makes it false.
            file.delete();
            success &= !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
