/*
 * Runs deletions on an AsyncTask: doInBackground tries each path, and onPostExecute hands the
 * combined result to the listener.
 */
package com.fennorex.Craig.David.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener, on the main thread, whether every
 * one of them was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onDeleteComplete(boolean succeed);
    }

    private final FileDeleteListener listener;

    public FileDeleter(final FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean succeed = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure; with no
            // paths the result stays true.
            succeed &= new File(path).delete();
        }
        return succeed;
    }

    @Override
    protected void onPostExecute(final Boolean succeed) {
        if (listener != null) {
            listener.onDeleteComplete(succeed);
        }
    }
}
