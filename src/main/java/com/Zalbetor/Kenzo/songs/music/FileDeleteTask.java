/*
 * doInBackground deletes every given path on a worker thread, and onPostExecute passes the
 * combined result to the callback on the main thread.
 */
package com.Zalbetor.Kenzo.songs.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and answers on it: true when every file is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A file that is already missing counts as deleted, and &= carries on after a failure
			// so every path is still tried.
			success &= file.delete() || !file.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onComplete(success);
	}
}
