/*
 * Formats a time in milliseconds as clock text for the player.
 */
package com.mivevo.lagubugiselektonoffline;

import java.util.Locale;

public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * A play position or duration as "m:ss", or "h:mm:ss" from one hour on (0 gives "0:00").
	 */
	public static String formatTime(int msecs)
	{
		// Counts whole seconds only, by integer division. 3725000 ms gives 1 h, 2 min and 5 s, so
		// "1:02:05", while 30000 gives "0:30".
		int seconds = msecs / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0)
		{
			// Locale.US keeps ASCII digits whatever the device language.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
