/*
 * Calls onHandleIntent of one SetRingtoneService instance directly, passing an AudioItem, the
 * folder "Audio609891" and a ringtone type, and records the local broadcasts it sends. The shadow
 * content resolver stands in for the media store. The test registers an output stream for the
 * entry the insert should yield, then checks the written bytes, the insert's values and the
 * default sound URI. A successful run broadcasts ACTION_RINGTONE_SET; an unreadable track
 * broadcasts ACTION_ERROR with a message and sets no default.
 */
package com.mivevo.lagubugiselektonoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept in arrival order, so entry i belongs to the i-th call in a test.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private SetRingtoneService service;

	@Before
	public void setUp()
	{
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		// With this category, broadcasts that carry CATEGORY_DEFAULT match too; one with no
		// category matches either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// Only created: one instance serves every call in a test.
		service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
	}

	private void setSound(AudioItem item, int type)
	{
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.SetRingtoneService.AUDIO_FOLDER", "Audio609891");
		intent.putExtra("com.mivevo.lagubugiselektonoffline.SetRingtoneService.RINGTONE_TYPE", type);
		// Runs synchronously on the test thread. The idle then delivers the local broadcasts,
		// which are posted to the main looper.
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetTrackBecomesTheDefaultSoundOfEachType() throws Exception
	{
		InputStream in = app.getAssets().open("Audio609891/tone_a.wav");
		// The media store file must end up holding exactly these bytes.
		byte[] tone = in.readAllBytes();
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		ShadowContentResolver resolver = shadowOf(service.getContentResolver());
		// All three calls go to the same resolver, so call i makes insert i and broadcast i, and
		// their indexes line up.
		for (int i = 0; i < types.length; i++)
		{
			// The shadow media store numbers its entries from 1
			Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			resolver.registerOutputStream(entry, file);
			setSound(new AudioItem("tone_a.wav", "Tone A", "", AudioItem.Source.ASSET), types[i]);

			assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(i).getAction());
			// The default for this type now points at the new entry.
			assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
			assertArrayEquals(tone, file.toByteArray());
			ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
			assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			for (int j = 0; j < flags.length; j++)
			{
				// Only the flag for the entry's own type is true, e.g. for i = 1 only
				// IS_NOTIFICATION.
				assertEquals(i == j, values.getAsBoolean(flags[j]));
			}
		}
	}

	@Test
	public void unreadableTrackGivesError()
	{
		// The folder has no asset with this name, so reading the track fails.
		setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);
		assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(0).getAction());
		assertNotNull(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
		// The failure leaves the ringtone default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
