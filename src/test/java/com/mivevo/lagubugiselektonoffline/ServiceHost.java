/*
 * Keeps one instance per long-lived service class in a map. The constructor registers their
 * binders with the shadow application, so any later bindService for those actions is answered by
 * them. pump and runIntentServices drain the shadow's started-service queue until it is empty,
 * idling the main looper before and after each start. A host must therefore be built before the
 * screen binds, and stop ends it after the test.
 */
package com.mivevo.lagubugiselektonoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric is the app's host here, and it only records the services that the app starts and
 * binds. This runs them as Android would: AudioService and AudioCacheService as bound, long-lived
 * services, each IntentService request on its own instance, and the broadcasts that follow. An
 * AsyncTask runs at once on the calling thread. The shadows stand in for the device: its storage
 * is mounted and every media source plays for 30 s on the MediaPlayer.
 */
final class ServiceHost
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per class, shared by binds and starts alike.
	 */
	private final Map<Class<?>, Service> running = new HashMap<>();
	/**
	 * The action of every service start run so far.
	 */
	final List<String> handled = new ArrayList<>();
	/**
	 * Increases with every start, so each onStartCommand gets a new id.
	 */
	private int startId;

	ServiceHost()
	{
		// Any AsyncTask runs inline on the thread that executes it, so its result is posted before
		// pump returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		// Both actions are answered by the same AudioService instance; which intent is used only
		// decides which binds get this binder.
		bind(AudioService.class, "com.mivevo.lagubugiselektonoffline.audio.action.START");
		bind(AudioService.class, "com.mivevo.lagubugiselektonoffline.audio.action.PLAY");
		bind(AudioCacheService.class, "com.mivevo.lagubugiselektonoffline.AudioCache.action.START");
	}

	private void bind(Class<? extends Service> cls, String action)
	{
		Intent intent = new Intent(action, null, app, cls);
		// onBind is called once, here; the shadow returns that binder for every matching
		// bindService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(cls).onBind(intent));
	}

	/**
	 * The running instance of a long-lived service, created on first use.
	 */
	<S extends Service> S service(Class<S> cls)
	{
		Service service = running.get(cls);
		if (service == null)
		{
			// Only created, never started here; starts reach it through onStartCommand in run.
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
		run(this);
	}

	/**
	 * Runs the IntentService starts only, for a test that keeps its own long-lived services.
	 */
	static void runIntentServices() throws Exception
	{
		run(null);
	}

	private static void run(ServiceHost host) throws Exception
	{
		idle();
		Intent intent;
		// Each pass consumes one started intent. A start that starts another service adds to the
		// queue, so the loop ends only once nothing more is queued.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			// Each IntentService request gets a fresh instance that is destroyed afterwards.
			// onHandleIntent is protected and is looked up on the class itself, so that class must
			// declare it.
			if (IntentService.class.isAssignableFrom(cls))
			{
				IntentService service = (IntentService) Robolectric.buildService((Class<IntentService>) cls, intent).create().get();
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
			}
			else if (host != null)
			{
				host.service((Class<Service>) cls).onStartCommand(intent, 0, ++host.startId);
			}
			if (host != null)
			{
				host.handled.add(intent.getAction());
			}
			// Delivers the broadcasts and posts this start queued before the next start runs.
			idle();
		}
	}

	/**
	 * Ends this test's "process": its long-lived services stop, and the process-wide
	 * LocalBroadcastManager starts afresh, so what this test registered hears no later test.
	 */
	void stop() throws Exception
	{
		for (Service service : running.values())
		{
			service.onDestroy();
		}
		// Clears the static singleton by reflection, so the next getInstance builds a manager with
		// no receivers.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static void idle()
	{
		// Runs every task already posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
