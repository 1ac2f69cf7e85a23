/*
 * Routes the result of a background lookup. A subclass computes a Result in doInBackground, and
 * onPostExecute passes it either to the shared Callback or, when no Callback was given, to the
 * subclass's own listener through deliver. On a null result the listener form gets reportFailure
 * first and then onFailure.
 */
package com.mivevo.lagubugiselektonoffline;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups: StreamMetadataTask, and AudioAssetMetadataTask and
 * RemoteMetadataTask (through TrackMetadataTask). Each runs in one of two forms: with a Callback,
 * or with a listener of its own and a Runnable run on failure. The result goes to them on the main
 * thread; a null result is a failure. A cancelled task reports nothing.
 */
public abstract class PlaylistRunnable<Params, Result> extends AsyncTask<Params, Void, Result>
{
	public interface Callback
	{
		void onMetadata(AudioItem file, StreamMetadata metadata);

		void onError();
	}

	private final Callback callback;
	private final Runnable onFailure;

	/**
	 * Either the callback, or the onFailure of the listener form (the subclass keeps the listener).
	 */
	PlaylistRunnable(Callback callback, Runnable onFailure)
	{
		this.callback = callback;
		this.onFailure = onFailure;
	}

	@Override
	protected void onPostExecute(Result result)
	{
		// Only one form is in use: with a non-null callback, deliver and reportFailure are never
		// called.
		if (callback != null)
		{
			if (result != null)
			{
				callBack(callback, result);
			}
			else
			{
				callback.onError();
			}
		}
		else if (result != null)
		{
			deliver(result);
		}
		else
		{
			reportFailure();
			// Runs after reportFailure, so the listener hears the reason before any follow-up
			// action.
			onFailure.run();
		}
	}

	/**
	 * Hands a result to the Callback form.
	 */
	abstract void callBack(Callback callback, Result result);

	/**
	 * Hands a result to the listener form.
	 */
	abstract void deliver(Result result);

	/**
	 * Tells the listener form of a failure, before onFailure runs.
	 */
	void reportFailure()
	{
	}
}
