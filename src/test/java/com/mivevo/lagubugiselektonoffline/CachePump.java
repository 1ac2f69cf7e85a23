package com.mivevo.lagubugiselektonoffline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric only records started services: this runs the cache's helpers (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) in the order they were started, delivering
 * the broadcasts in between, until none is left. Other started services are dropped.
 */
final class CachePump
{
	static void pump()
	{
		for (int i = 0; i < 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent == null)
			{
				return;
			}
			String name = intent.getComponent().getClassName();
			if (name.endsWith("FileDownloader"))
			{
				Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
			}
			else if (name.endsWith("Saver"))
			{
				Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
			}
			else if (name.endsWith("Loader"))
			{
				Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
			}
			else if (name.endsWith("Updater"))
			{
				Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
			}
		}
	}
}
