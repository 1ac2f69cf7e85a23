package com.mivevo.lagubugiselektonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the audio screen, driven as a user would, with the services run by ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio609891Test
{
	ServiceHost host;
	ActivityController<? extends Audio609891> controller;
	Audio609891 activity;

	@Before
	public void setUp() throws Exception
	{
		host = new ServiceHost();
		open(Audio609891.class);
	}

	@After
	public void tearDown() throws Exception
	{
		host.stop();
	}

	void open(Class<? extends Audio609891> screen) throws Exception
	{
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		host.pump();
	}

	String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean shown(int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	View row(int index)
	{
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(index);
	}

	void click(int id) throws Exception
	{
		activity.findViewById(id).performClick();
		host.pump();
	}

	/**
	 * Long-presses a row and picks the context menu entry of the group.
	 */
	void contextItem(int index, int group) throws Exception
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				activity.onContextItemSelected(menu.getItem(i));
				host.pump();
				return;
			}
		}
		throw new AssertionError("no context menu entry of group " + group);
	}

	Menu optionsMenu()
	{
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	void menu(int id) throws Exception
	{
		activity.onOptionsItemSelected(optionsMenu().findItem(id));
		host.pump();
	}

	String sharedText()
	{
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	TextView infoField(int id)
	{
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void opensWithItsTracksAndNoTrack()
	{
		assertEquals("Lagu Bugis Elekton 1", activity.getTitle().toString());
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Evening Tone", ((TextView) row(1).findViewById(R.id.track_name)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
	}

	@Test
	public void tappingATrackPlaysIt() throws Exception
	{
		row(1).performClick();
		host.pump();
		assertEquals("Evening Tone", text(R.id.track_title));
		assertEquals("0:30", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertTrue(row(1).isActivated());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_playing).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.track_playing).getVisibility());
	}

	@Test
	public void controlsActOnPlayback() throws Exception
	{
		row(0).performClick();
		host.pump();
		click(R.id.pause);
		assertTrue(shown(R.id.play));
		click(R.id.play);
		assertTrue(shown(R.id.pause));
		click(R.id.next);
		assertEquals("Evening Tone", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Morning Tone", text(R.id.track_title));

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		host.pump();
		assertEquals("0:12", text(R.id.time_current));
		assertEquals(12000, host.service(AudioService.class).getPosition() / 1000 * 1000);

		click(R.id.stop);
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatChangeWithMessagesAndAreKept() throws Exception
	{
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());

		controller.pause().stop().destroy();
		open(Audio609891.class);
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		menu(R.id.shuffle_mode_off);
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareSendsTheListeningText() throws Exception
	{
		row(2).performClick();
		host.pump();
		menu(R.id.share);
		assertEquals("Listening to Night Tone", sharedText());
		contextItem(1, 4);
		assertEquals("Listening to Evening Tone", sharedText());
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheTrackAndSurvivesRotation() throws Exception
	{
		contextItem(0, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals("Morning Tone", infoField(R.id.title_text).getText().toString());
		assertTrue(infoField(R.id.description_text).getText().length() > 0);
		assertEquals(View.GONE, infoField(R.id.artist_heading).getVisibility());
		assertEquals(View.GONE, infoField(R.id.shoutcast_text).getVisibility());

		controller.recreate();
		activity = controller.get();
		host.pump();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Morning Tone", infoField(R.id.title_text).getText().toString());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception
	{
		AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextItem(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		host.pump();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

		contextItem(1, 2);
		contextItem(2, 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}
}
