package com.mivevo.lagubugiselektonoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric is the app's host here, and it only records the services that the app starts and
 * binds. This runs them as Android would: AudioService and AudioCacheService as bound, long-lived
 * services, each IntentService request on its own instance, and the broadcasts that follow. An
 * AsyncTask runs at once on the calling thread. Every media source plays for 30 s on the shadowed
 * MediaPlayer, which stands in for the device.
 */
final class ServiceHost
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> running = new HashMap<>();
	private int startId;

	ServiceHost()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		for (Class<? extends Service> cls : new Class[]{AudioService.class, AudioCacheService.class})
		{
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service(cls).onBind(new Intent(app, cls)));
		}
	}

	/**
	 * The running instance of a long-lived service, created on first use.
	 */
	<S extends Service> S service(Class<S> cls)
	{
		Service service = running.get(cls);
		if (service == null)
		{
			service = Robolectric.buildService(cls).create().get();
			running.put(cls, service);
		}
		return cls.cast(service);
	}

	/**
	 * Runs every service start that the app has asked for, and what they start in turn, until
	 * nothing is left.
	 */
	void pump() throws Exception
	{
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls))
			{
				IntentService service = (IntentService) Robolectric.buildService((Class<IntentService>) cls, intent).create().get();
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
			}
			else
			{
				service((Class<Service>) cls).onStartCommand(intent, 0, ++startId);
			}
			idle();
		}
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
