/*
 * Sets up a connected Wi-Fi network, opens Audio609891 and reaches its AudioCacheService through
 * the driver's host. It points two DOWNLOADED entries at a file that exists and at one that
 * doesn't, then reopens the screen so the sync runs again. The last part stops a fresh activity
 * before pumping and counts the app's bound service connections.
 */
package com.mivevo.lagubugiselektonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/**
 * The screen binds the download cache beside the player and brings the cache's entries in line
 * with the files once it connects.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCacheTest
{
	/**
	 * Assigned by the test and used by tearDown, which stops the host's services and resets the
	 * broadcast manager.
	 */
	ScreenDriver user;

	@After
	public void tearDown() throws Exception
	{
		user.host.stop();
	}

	@Test
	public void openingTheScreenSyncsTheCacheWithItsFiles() throws Exception
	{
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		user = new ScreenDriver(Audio609891.class);
		AudioCacheService cache = user.host.service(AudioCacheService.class);
		// The service's map equals the one read from "audio_cache.dat".
		assertEquals(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));

		File kept = new File(cache.cacheMap.getDirectory(), "kept.wav");
		kept.getParentFile().mkdirs();
		kept.createNewFile();
		// tone_a points at a file that exists. tone_b points at "gone.wav", which is never
		// created.
		cache.cacheMap.setFilePath("tone_a.wav", kept.getPath());
		cache.setItemStatus("tone_a.wav", CacheItem.CacheState.DOWNLOADED);
		cache.cacheMap.setFilePath("tone_b.wav", new File(kept.getParent(), "gone.wav").getPath());
		cache.setItemStatus("tone_b.wav", CacheItem.CacheState.DOWNLOADED);
		// Closing and reopening makes the screen connect again, which runs the sync: the entry
		// with a file is kept, and the entry without one drops back to NONE.
		user.close();
		user.open();
		assertTrue(cache.getItem("tone_a.wav").keep);
		assertEquals(CacheItem.CacheState.NONE, cache.getItem("tone_b.wav").state);

		// Stopped before its services connect, the screen lets go of both bindings and binds again
		// when it starts.
		user.close();
		// Created, started and stopped without a pump, so the service connections never arrive.
		// Stopping must still unbind both, and starting again must bind two.
		user.controller = Robolectric.buildActivity(Audio609891.class).create().start().stop();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		user.controller.start();
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}
}
