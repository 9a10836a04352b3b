/*
 * doInBackground runs on a worker thread, and onPostExecute gets its result on the main thread and
 * passes it on to the callback.
 */
package com.valvoria.school;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and reports on the main thread. A file that is already
 * gone counts as deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Every path is tried even after a failure. The result is false if any existing file
        // stayed, and true for an empty list.
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
            callback.onResult(success);
    }
}
