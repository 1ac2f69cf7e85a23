/*
 * Drives each audio screen through a ScreenDriver under Robolectric. The parameterized runner runs
 * every test once per screen class, giving each its expected title and three track names. setUp
 * opens a fresh screen for each test and tearDown stops the driver's host, so playback state does
 * not carry over between tests. Tests act through the driver with taps, clicks, menu items and
 * context items, then check views, toasts, the AudioService and system settings.
 */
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
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/**
 * What a user does on the audio screens, each run on all three: they share Audio609891's code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio609891Test
{
	/**
	 * The {0} name pattern labels each run with its screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][]{
				{Audio609891.class, "Lagu Bugis Elekton 1", new String[]{"Morning Tone", "Evening Tone", "Night Tone"}},
				{Audio609906.class, "Lagu Bugis Elekton 2", new String[]{"Sunrise Tone", "Sunset Tone", "Live Radio"}},
				{Audio609913.class, "Lagu Bugis Elekton 3", new String[]{"Rain Tone", "Wind Tone", "Live Station"}}});
	}

	final Class<? extends Audio609891> screen;
	final String title;
	final String[] tracks;
	ScreenDriver user;
	Audio609891 activity;

	public Audio609891Test(Class<? extends Audio609891> screen, String title, String[] tracks)
	{
		this.screen = screen;
		this.title = title;
		this.tracks = tracks;
	}

	@Before
	public void setUp() throws Exception
	{
		user = new ScreenDriver(screen);
		activity = user.activity;
	}

	@After
	public void tearDown() throws Exception
	{
		user.host.stop();
	}

	@Test
	public void opensWithItsTracksAndNoTrack()
	{
		assertEquals(title, activity.getTitle().toString());
		// Each screen lists exactly three tracks.
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(tracks[1], ((TextView) user.row(1).findViewById(R.id.track_name)).getText().toString());
		// Before any tap the header shows no track, and the play button shows instead of pause.
		assertEquals("No track", user.text(R.id.track_title));
		assertTrue(user.shown(R.id.play));
		assertFalse(user.shown(R.id.pause));
	}

	@Test
	public void tappingATrackPlaysIt() throws Exception
	{
		user.tap(1);
		assertEquals(tracks[1], user.text(R.id.track_title));
		// The test tracks last 30 s, which TimeFormatter shows as "0:30".
		assertEquals("0:30", user.text(R.id.time_total));
		assertTrue(user.shown(R.id.pause));
		assertFalse(user.shown(R.id.play));
		assertTrue(user.row(1).isActivated());
		// Only the tapped row shows its marker; the other rows keep theirs INVISIBLE.
		assertEquals(View.VISIBLE, user.row(1).findViewById(R.id.track_playing).getVisibility());
		assertEquals(View.INVISIBLE, user.row(0).findViewById(R.id.track_playing).getVisibility());
	}

	@Test
	public void controlsActOnPlayback() throws Exception
	{
		user.tap(0);
		user.click(R.id.pause);
		assertTrue(user.shown(R.id.play));
		user.click(R.id.play);
		assertTrue(user.shown(R.id.pause));
		user.click(R.id.next);
		assertEquals(tracks[1], user.text(R.id.track_title));
		user.click(R.id.prev);
		assertEquals(tracks[0], user.text(R.id.track_title));

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Moves the seek bar as the user would (fromUser true) to 12000 ms, then pumps the host so
		// the service and the display catch up.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		user.host.pump();
		assertEquals("0:12", user.text(R.id.time_current));
		// Rounds the reported position down to whole seconds, since playback may have moved past
		// 12000: 12345 becomes 12000.
		assertEquals(12000, user.host.service(AudioService.class).getPosition() / 1000 * 1000);

		user.click(R.id.stop);
		assertTrue(user.shown(R.id.play));
		assertEquals("0:00", user.text(R.id.time_current));
		// Stop resets the position text to "0:00" and leaves the service Stopped.
		assertEquals(AudioService.PlaybackState.Stopped, user.host.service(AudioService.class).getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatChangeWithMessagesAndAreKept() throws Exception
	{
		user.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		user.click(R.id.indicator_repeat);
		// Each tap on repeat moves to the next mode with its own toast: first the current song,
		// then all songs.
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		user.click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		user.menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, user.host.service(AudioService.class).getRepeatMode());

		// Closing and reopening the screen checks that the shuffle and repeat modes carry over to
		// a new activity instance.
		user.close();
		user.open();
		activity = user.activity;
		Menu menu = user.optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		user.menu(R.id.shuffle_mode_off);
		assertTrue(user.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareSendsTheListeningText() throws Exception
	{
		user.tap(1);
		user.menu(R.id.share);
		assertEquals("Listening to " + tracks[1], user.sharedText());
		// The fifth context item of row 0 shares that row's track rather than the one tapped
		// before.
		user.contextItem(0, 4);
		assertEquals("Listening to " + tracks[0], user.sharedText());
		user.menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheTrackAndSurvivesRotation() throws Exception
	{
		// The seventh context item of row 0 opens the info dialog. For this track the artist
		// heading and the stream text stay GONE.
		user.contextItem(0, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals(tracks[0], user.dialogField(R.id.title_text).getText().toString());
		assertTrue(user.dialogField(R.id.description_text).getText().length() > 0);
		assertEquals(View.GONE, user.dialogField(R.id.artist_heading).getVisibility());
		assertEquals(View.GONE, user.dialogField(R.id.shoutcast_text).getVisibility());

		// Recreating the activity, as a rotation does, must bring the dialog back with the same
		// track while still no track plays.
		user.controller.recreate();
		activity = user.activity = user.controller.get();
		user.host.pump();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(tracks[0], user.dialogField(R.id.title_text).getText().toString());
		assertEquals("No track", user.text(R.id.track_title));
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception
	{
		AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
		// With the write-settings app op denied, confirming the dialog must send the user to the
		// system settings page.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		user.contextItem(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		user.host.idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// Allowing the op and returning RESULT_OK moves the flow on to the storage permission
		// request.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is handed to the activity directly so the ringtone request goes on.
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		user.host.pump();
		// After pumping, a default ringtone Uri must be set.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

		// With both permissions now held, the notification and alarm items set their sounds with
		// no further prompts.
		user.contextItem(1, 2);
		user.contextItem(0, 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}
}
