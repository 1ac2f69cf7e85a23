/*
 * Tests two metadata tasks under Robolectric. AudioAssetMetadataTask reads tags from a bundled
 * asset, and RemoteMetadataTask is given an address whose retriever throws. Fake tags and
 * exceptions are registered in ShadowMediaMetadataRetriever keyed by DataSource, so each key must
 * equal what the task passes to the retriever. Each test waits on the task's future, then idles
 * the main looper so the posted callbacks run before assertions.
 */
package com.mivevo.lagubugiselektonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackMetadataTaskTest
{
	@Test
	public void assetTagsReachTheCallback() throws Exception
	{
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio609891/tone_a.wav");
		// The key is the descriptor with its start offset and length, the same triple the task
		// must hand to the retriever for the registered tags to be found.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		final AudioItem[] result = new AudioItem[1];
		AudioAssetMetadataTask task = new AudioAssetMetadataTask(new AudioAssetMetadataTask.Callback()
		{
			@Override
			public void onMetadata(AudioItem file, StreamMetadata metadata)
			{
				// The asset form passes no stream metadata, only the AudioItem.
				assertNull(metadata);
				result[0] = file;
			}

			@Override
			public void onError()
			{
				fail();
			}
		});
		task.execute(asset).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tone A", result[0].title);
		assertEquals("Ana", result[0].artist);
		// No album tag was registered, yet the item holds an empty string rather than null.
		assertEquals("", result[0].album);
		assertEquals("2020", result[0].year);
		assertTrue(result[0].isAsset());
		// After reading, the task has closed the asset's file descriptor.
		assertFalse(asset.getFileDescriptor().valid());
	}

	@Test
	public void unreadableFileRunsOnFailure() throws Exception
	{
		String uri = "http://127.0.0.1:9/broken.mp3";
		// No connection is made: the shadow throws IllegalArgumentException for this uri with an
		// empty header map.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<String, String>()), new IllegalArgumentException());
		final boolean[] failed = new boolean[1];
		// The first lambda fails the test if metadata arrives. The second records that the failure
		// path ran.
		RemoteMetadataTask task = new RemoteMetadataTask(metadata -> fail(), () -> failed[0] = true);
		task.execute(uri).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(failed[0]);
	}
}
