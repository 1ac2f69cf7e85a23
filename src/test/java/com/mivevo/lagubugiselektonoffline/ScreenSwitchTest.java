/*
 * Plays track 1 on Audio609891, closes that screen, and then opens Audio609906 on the same
 * ServiceHost, so the AudioService still holds the first track. Tapping track 1 on the second
 * screen must update both the screen's title and the service's current item.
 */
package com.mivevo.lagubugiselektonoffline;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Two screens share the player: a track tapped on one replaces what another left playing, even
 * when both tracks are assets of the same file name.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenSwitchTest
{
	ScreenDriver user;

	@After
	public void tearDown() throws Exception
	{
		user.host.stop();
	}

	@Test
	public void tappingATrackOnAnotherScreenPlaysIt() throws Exception
	{
		user = new ScreenDriver(Audio609891.class);
		user.tap(1);
		assertEquals("Evening Tone", user.text(R.id.track_title));
		user.close();
		// The controller is swapped by hand because the driver's screen class is fixed. The host
		// is kept, so the service still holds "Evening Tone" when the second screen opens.
		user.controller = Robolectric.buildActivity(Audio609906.class).setup();
		user.activity = user.controller.get();
		user.host.pump();
		user.tap(1);
		assertEquals("Sunset Tone", user.text(R.id.track_title));
		assertEquals("Sunset Tone", user.host.service(AudioService.class).getCurrentItem().title);
	}
}
