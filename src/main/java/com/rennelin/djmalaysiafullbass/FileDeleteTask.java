package com.rennelin.djmalaysiafullbass;

import android.os.AsyncTask;

import java.io.File;

/**
 * This deletes files off the main thread and reports on the main thread whether all of them were
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... filePaths) {
        boolean success = true;
        for (String filePath : filePaths) {
            success &= new File(filePath).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
