/*
 * Runs one File.delete on the AsyncTask executor and hands its boolean result to the callback on
 * the main thread.
 */
package com.fenroren.discobarbarahousemusik2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and passes the result back on the main thread
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	/**
	 * Receives the result of a deletion
	 */
	public interface DeleteCallback {
		/**
		 * @param result boolean: Whether the file was deleted or not
		 */
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. delete returns false for a missing file or a non-empty
		// directory.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the main thread once doInBackground has returned.
		callback.onResult(result);
	}
}
