/*
 * Drives AudioService under Robolectric by calling onStartCommand with the screen's intents and
 * then advancing the main looper, while a local receiver turns every player broadcast into a short
 * string through describe. ShadowMediaPlayer gives each source a 10 ms preparation delay, so
 * idling 10 ms after PLAY reaches Playing, and a track's end is reached by idling past its
 * duration. Playlists are built from the screen's R.array resources, found by name, and each test
 * gets a fresh service that tearDown destroys.
 */
package com.mivevo.lagubugiselektonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivevo.lagubugiselektonoffline.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs AudioService with the intents the screen sends; every track lasts one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String BASE = "com.mivevo.lagubugiselektonoffline.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp()
	{
		// MediaInfo(1000, 10) sets the duration in milliseconds and the preparation delay; the
		// delay is why send idles 10 ms after PLAY.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
		IntentFilter filter = new IntentFilter();
		// An intent matches only if each of its categories is in the filter; adding the default
		// category lets intents that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
		{
			filter.addAction(BASE + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(describe(intent));
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown()
	{
		controller.destroy();
	}

	private static String describe(Intent intent)
	{
		String action = intent.getAction().substring((BASE + "broadcast.").length());
		switch (action)
		{
			case "STATE_CHANGED":
				return intent.getStringExtra(BASE + "extra.STATE");
			case "POSITION_CHANGED":
				// -1 in the output marks an intent that lacked the extra.
				return "position " + intent.getIntExtra(BASE + "extra.SEEK_POSITION", -1);
			case "NOW_PLAYING_TEXT_CHANGED":
				return "text " + intent.getStringExtra(BASE + "extra.NOW_PLAYING_TEXT");
			case "TRACK_CHANGED":
				return "track " + intent.getIntExtra(BASE + "extra.TRACK_INDEX", -1);
			default:
				return "error " + intent.getStringExtra(BASE + "extra.ERROR_MESSAGE");
		}
	}

	private Playlist screenPlaylist(String screen)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = screen + "/playlist_1";
		builder.owner = BASE + screen;
		try
		{
			// Resource ids are looked up by name through array, so a missing resource turns into
			// an AssertionError.
			return builder.withTracks(app, array(screen, "files"), array(screen, "titles"), array(screen, "descriptions"), array(screen, "types")).build();
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private static int array(String screen, String name) throws ReflectiveOperationException
	{
		// Builds a name such as Audio609891_track_files and reads that static field of R.array.
		return R.array.class.getField(screen + "_track_" + name).getInt(null);
	}

	/** Sends one of the screen's intents, lets the given time pass and returns the broadcasts. */
	private List<String> send(String action, int trackIndex, long millis)
	{
		broadcasts.clear();
		Intent intent = new Intent(BASE + "audio.action." + action, null, app, AudioService.class);
		// A negative index leaves TRACK_INDEX out, so PAUSE, STOP, NEXT and PREV below carry no
		// index.
		if (trackIndex >= 0)
		{
			intent.putExtra(BASE + "extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		// idleFor runs every main looper task due within that many milliseconds, which also moves
		// the shadow player's playback clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return new ArrayList<>(broadcasts);
	}

	@Test
	public void playPauseResumeSeekAndStop()
	{
		AudioServiceBinder<?> binder = (AudioServiceBinder<?>) service.onBind(new Intent(BASE + "audio.action.START"));
		assertSame(service, binder.serviceRef.get());
		Playlist playlist = screenPlaylist("Audio609891");
		service.setPlaylist(playlist);
		service.startIndex = 0;

		// Preparing, then the track index and its title, then Playing once the 10 ms preparation
		// delay has run.
		assertEquals(List.of("Preparing", "track 1", "text Evening Tone", "Playing"), send("PLAY", 1, 10));
		assertEquals("Evening Tone", service.getCurrentTitle());
		assertEquals(1000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertEquals(List.of("Paused"), send("PAUSE", -1, 0));
		assertTrue(service.isPaused() && !service.isActive());
		// PLAY on the paused track only resumes, with no new preparation or track broadcast.
		assertEquals(List.of("Playing"), send("PLAY", 1, 0));

		broadcasts.clear();
		service.seekTo(400);
		// seekTo's broadcast is delivered only once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("position 400"), broadcasts);
		assertEquals(400, service.getPosition());

		assertEquals(List.of("Stopped"), send("STOP", -1, 0));
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
		// The play button with no chosen track starts at startIndex.
		playlist.setCurrentIndex(-1);
		// getCurrentIndex is -1 now, so send leaves TRACK_INDEX out and the service plays from
		// startIndex 0; the second broadcast is the track change.
		assertEquals("track 0", send("PLAY", playlist.getCurrentIndex(), 10).get(1));
	}

	/** The first track change among the broadcasts, or null. */
	private static String track(List<String> sent)
	{
		for (String s : sent)
		{
			if (s.startsWith("track "))
			{
				return s;
			}
		}
		return null;
	}

	@Test
	public void trackEndPrevAndNextFollowTheRepeatMode()
	{
		Playlist playlist = screenPlaylist("Audio609891");
		service.setPlaylist(playlist);
		send("PLAY", 2, 10);
		// Without a repeat mode, track 2 ending after its 1000 ms stops playback rather than
		// moving on.
		assertEquals(List.of("Stopped"), send("NOOP", -1, 1000));

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send("PLAY", 2, 10);
		// In ALL_TRACKS mode the end of track 2 wraps to track 0; 1100 ms covers the 1000 ms track
		// plus the 10 ms preparation.
		assertEquals("track 0", track(send("NOOP", -1, 1100)));
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		// In ONE_TRACK mode the end of track 0 starts track 0 again.
		assertEquals("track 0", track(send("NOOP", -1, 1000)));
		assertEquals("track 1", track(send("NEXT", -1, 10)));
		assertEquals("track 0", track(send("PREV", -1, 10)));
		// NEXT and PREV still change track in ONE_TRACK mode, and PREV from track 0 wraps to track
		// 2.
		assertEquals("track 2", track(send("PREV", -1, 10)));
		assertEquals(RepeatMode.ONE_TRACK, playlist.repeatMode);
	}

	@Test
	public void trackThatCannotBeOpenedReportsAnError()
	{
		// Makes the shadow player throw IOException when this source is set, so preparing track 2
		// fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8000/stream"), new IOException());
		service.setPlaylist(screenPlaylist("Audio609906"));
		assertEquals(List.of("Preparing", "track 2", "text Live Radio", "Stopped", "error Cannot play Live Radio"), send("PLAY", 2, 10));
	}

	@Test
	public void playAfterDownloadReloadsThePlaylistThroughItsManagerThenFollowsReloads() throws Exception
	{
		Playlist saved = screenPlaylist("Audio609891");
		new Playlist.PlaylistLoader(saved).save(app, "Audio609891_playlist.json");
		Intent loadIntent = Audio609891_PlaylistManager.createLoadIntent(app, "Audio609891_playlist.json");
		Intent play = new Intent(BASE + "audio.action.PLAY", null, app, AudioService.class)
			.putExtra(BASE + "extra.TRACK_INDEX", 1)
			.putExtra(BASE + "extra.PLAYLIST_ID", BASE + "Audio609891")
			.putExtra(BASE + "extra.TITLE", "Night Tone")
			.putExtra(BASE + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, loadIntent, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);

		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(loadIntent.getAction(), sent.getAction());
		Audio609891_PlaylistManager manager = Robolectric.buildIntentService(Audio609891_PlaylistManager.class).create().get();
		manager.onHandleIntent(sent);
		// 100 ms lets the load's result reach the service and playback get through preparation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The track is found by its title.
		assertEquals("Night Tone", service.getCurrentTitle());
		// TRACK_INDEX was 1 but Night Tone sits at index 2 of the loaded playlist, so the track
		// was chosen by the TITLE extra.
		assertTrue(service.isPlaying() && service.getPlaylist().isEqualTo(saved));

		// A later reload of the same playlist is followed, staying on the playing track.
		manager.onHandleIntent(Audio609891_PlaylistManager.createLoadIntent(app, "Audio609891_playlist.json"));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(Audio609891_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
		// After the reload the service holds the manager's current playlist and stays on index 2,
		// the Night Tone track.
		assertEquals(2, service.getPlaylist().getCurrentIndex());
	}
}
