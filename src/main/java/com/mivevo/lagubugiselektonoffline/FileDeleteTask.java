/*
 * Runs the deletes on AsyncTask's worker thread and hands the combined result to the callback in
 * onPostExecute on the main thread.
 */
package com.mivevo.lagubugiselektonoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background; the callback hears on the main thread whether all
 * of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			// The compound assignment evaluates delete for every path, so one failure doesn't stop
			// the rest: with three paths where the second fails, the result is false but the first
			// and third are gone.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onComplete(result);
	}
}
