/*
 * The delete runs in doInBackground, and its Boolean result goes to onPostExecute, which forwards
 * it to the callback if there is one.
 */
package com.draralin.albaloly;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and reports whether it
 * went to the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback {
		void onDeleteResult(boolean result);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; any further arguments are ignored.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) callback.onDeleteResult(result);
	}
}
