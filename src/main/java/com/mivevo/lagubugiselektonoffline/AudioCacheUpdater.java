/*
 * Records a finished download in a cache file that may not be the one loaded. It uses the map
 * published for that file name, else reads the file, else starts an empty map. It sets the entry's
 * path, keep flag and DOWNLOADED state, then writes the whole map back. The outcome goes out as a
 * local broadcast carrying the incoming extras. Like AudioCacheSaver, it enters the foreground for
 * each start.
 */
package com.mivevo.lagubugiselektonoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the map of another cache file
 * (AUDIO_CACHE_FILENAME) and writes that file, then broadcasts SAVED or ERROR with the extras it
 * was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...). Started as a foreground service, it shows a
 * notification while it runs.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "com.mivevo.lagubugiselektonoffline.extra.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	/**
	 * Each startForegroundService call asks for its own startForeground.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A notification id of its own, so it does not replace the saver's notification while both
		// services run.
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		File file = getFileStreamPath(filename);
		String event = "ERROR";
		try
		{
			// A map the service has published under that name is newer than the file.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null)
			{
				// A missing file starts an empty map, so the first download recorded for a cache
				// file creates that file.
				cacheMap = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
			}
			// Set directly: a published map's listeners report to the service's current cache.
			CacheItem item = cacheMap.item(intent.getStringExtra(EXTRA + "KEY"));
			item.path = intent.getStringExtra(EXTRA + "PATH");
			item.keep = true;
			// Because the fields are set directly, no status change is reported, and a file at a
			// previous path is not deleted as setFilePath would do.
			item.state = CacheItem.CacheState.DOWNLOADED;
			// The whole map is written, so the file ends up with every entry the map holds, not
			// only this one.
			cacheMap.write(file);
			event = "SAVED";
		}
		catch (IOException ignore)
		{
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply("com.mivevo.lagubugiselektonoffline.AudioCacheUpdater.broadcast." + event, intent));
	}
}
