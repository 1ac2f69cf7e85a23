/*
 * Saves a cache map on the IntentService worker thread. The map is taken from AudioCacheService by
 * file name, written with AudioCacheMap.write, and the result announced by local broadcast.
 * onStartCommand puts the service in the foreground for each start before the intent is queued.
 * buildNotification is shared with AudioCacheUpdater.
 */
package com.mivevo.lagubugiselektonoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map published under FILENAME (AudioCacheService.putCacheMap) to that file in
 * the app's files folder, then broadcasts SAVED or ERROR with the extras it was given. It is
 * started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Each startForegroundService call asks for its own startForeground.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for every start, ahead of the queued work, so the foreground
		// call comes promptly even while an earlier intent is still being written.
		startForeground(R.id.audio_cache_save_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// ERROR also covers a file name with no published map; nothing is written then.
		String event = "ERROR";
		try
		{
			if (cacheMap != null)
			{
				cacheMap.write(getFileStreamPath(filename));
				event = "SAVED";
			}
		}
		catch (IOException ignore)
		{
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply("com.mivevo.lagubugiselektonoffline.AudioCacheSaver.broadcast." + event, intent));
	}

	/**
	 * The notification of the saver and the updater, on the channel AudioCacheService creates.
	 */
	static Notification buildNotification(Context context)
	{
		// The channel id "audio_cache" has to be the same one AudioCacheService creates, or from
		// Android 8 on the notification has no channel to post to.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setShowWhen(false)
			.build();
	}
}
