/*
 * Runs on the IntentService worker thread. It looks for the named file in the app's files folder,
 * deserializes it with AudioCacheMap.read, and publishes the map through AudioCacheService. It
 * then reports the outcome by local broadcast; FileDownloader.reply builds that broadcast from the
 * incoming intent.
 */
package com.mivevo.lagubugiselektonoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and publishes its map under that name
 * (AudioCacheService.putCacheMap). Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the extras it
 * was given (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME");
		File file = getFileStreamPath(filename);
		// This default holds when the file is absent. Nothing is published then, so any map
		// already held under that name stays as it is.
		String event = "FILE_NOT_FOUND";
		if (file.exists())
		{
			try
			{
				AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
				event = "LOADED";
			}
			catch (IOException e)
			{
				// An unreadable or corrupt file publishes nothing. read turns class errors into
				// IOException, so those errors also end here.
				event = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply("com.mivevo.lagubugiselektonoffline.AudioCacheLoader.broadcast." + event, intent));
	}
}
