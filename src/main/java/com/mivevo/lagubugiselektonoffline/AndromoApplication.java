/*
 * Keeps the application context in a static field that onCreate sets, so code without a Context of
 * its own can reach one. getContext returns null until onCreate has run.
 */
package com.mivevo.lagubugiselektonoffline;

import android.app.Application;
import android.content.Context;

/**
 * The application; it hands its context to the helpers that are called without one
 * (NetworkUtils, PermissionUtils, AudioCacheMap).
 */
public class AndromoApplication extends Application
{
	private static Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
	}

	static Context getContext()
	{
		return context;
	}
}
