/*
 * A one-shot AsyncTask: execute it with the path, and the callback receives the result of
 * File.delete on the main thread.
 */
package com.obtano.straykids;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a worker thread and answers on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
  public interface Callback
  {
    void onResult(boolean result);
  }

  private final Callback callback;

  public FileDeleter(Callback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    // Only the first path is read; the result is false when the file is missing, cannot be removed
    // or is a non-empty directory.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    callback.onResult(result);
  }
}
