/*
 * Checks formatTime on milliseconds: below an hour it gives minutes and zero-padded seconds, and
 * from 3600000 it adds hours. Partial seconds are dropped, so 59999 gives 0:59.
 */
package com.mivevo.lagubugiselektonoffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest
{
	@Test
	public void minutesThenHoursFromTheHourOn()
	{
		assertEquals("0:00", TimeFormatter.formatTime(0));
		assertEquals("0:59", TimeFormatter.formatTime(59999));
		assertEquals("1:05", TimeFormatter.formatTime(65000));
		assertEquals("59:59", TimeFormatter.formatTime(3599999));
		assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
		// 36123000 ms is 36123 s, that is 10 h, 2 min and 3 s.
		assertEquals("10:02:03", TimeFormatter.formatTime(36123000));
	}
}
