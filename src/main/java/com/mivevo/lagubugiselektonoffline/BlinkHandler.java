/*
 * One Runnable reschedules itself on a main-looper Handler; removing its callbacks both stops the
 * loop and, in start(), clears it before the restart.
 */
package com.mivevo.lagubugiselektonoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screen uses it
 * to blink the current time while paused.
 */
public class BlinkHandler
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	public BlinkHandler(final Runnable tick)
	{
		loop = new Runnable()
		{
			@Override
			public void run()
			{
				tick.run();
				// Rescheduling after the tick means a slow tick pushes the next one back rather
				// than overlapping it.
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/**
	 * Ticks at once, then every half second. Starting again restarts the rhythm, never doubles it.
	 */
	public void start()
	{
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	public void stop()
	{
		handler.removeCallbacks(loop);
	}
}
