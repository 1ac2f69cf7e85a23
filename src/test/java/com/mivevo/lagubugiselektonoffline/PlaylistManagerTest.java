/*
 * Each test builds a manager with Robolectric, calls onHandleIntent directly with an intent from
 * request or expand, and idles the main looper so the manager's local broadcasts arrive before
 * handle reduces each to its action's last segment and STATUS extra. The managers keep their
 * current playlist in static state, which setUp clears for all three before every test. Stored
 * status is checked after a step through each manager's own reader, and a CANCEL delivered through
 * onStartCommand shapes the requests handled after it.
 */
package com.mivevo.lagubugiselektonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Drives the three playlist managers with the intents the screens send. Audio609891's manager
 * gets the full set; the other two one round trip each through their own joins.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extra keys share one prefix across all managers, while actions and broadcasts carry the
	 * screen name through prefix.
	 */
	private static final String EXTRA = "com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.";
	/**
	 * Each manager reads and writes under this one file name.
	 */
	private static final String FILE = "playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp()
	{
		// Current playlists are static and outlive a test, so each test starts with none.
		Audio609891_PlaylistManager.setCurrentPlaylist(null);
		Audio609906_PlaylistManager.setCurrentPlaylist(null);
		Audio609913_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// One receiver takes all five broadcasts of all three managers.
		for (String screen : new String[] {"Audio609891", "Audio609906", "Audio609913"})
		{
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			{
				filter.addAction(prefix(screen) + "broadcast." + name);
			}
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	private static String prefix(String screen)
	{
		return "com.mivevo.lagubugiselektonoffline." + screen + ".PlaylistManager.";
	}

	/**
	 * Extras come as name, value pairs and names get the EXTRA prefix; an odd count throws
	 * ArrayIndexOutOfBoundsException at extras[i + 1].
	 */
	static Intent request(String screen, String action, Object... extras)
	{
		Intent intent = new Intent(prefix(screen) + "action." + action);
		for (int i = 0; i < extras.length; i += 2)
		{
			String key = EXTRA + extras[i];
			Object value = extras[i + 1];
			// Keeps each value's own type, since Intent.getLongExtra gives its default for a value
			// stored as an Integer; MAX_AGE_MILLISECS is passed as 10L.
			if (value instanceof Long)
			{
				intent.putExtra(key, (Long) value);
			}
			else if (value instanceof Integer)
			{
				intent.putExtra(key, (Integer) value);
			}
			else if (value instanceof Boolean)
			{
				intent.putExtra(key, (Boolean) value);
			}
			else
			{
				// Any other value is cast to String; a non-String value throws ClassCastException.
				intent.putExtra(key, (String) value);
			}
		}
		return intent;
	}

	static Intent expand(String screen, boolean save) throws Exception
	{
		// Passes the screen's four track array resource ids, the file name, and whether to save
		// after expanding.
		return request(screen, "EXPAND", "FILES_RES_ID", array(screen, "files"), "TITLES_RES_ID", array(screen, "titles"),
			"DESCRIPTIONS_RES_ID", array(screen, "descriptions"), "TRACK_TYPES_RES_ID", array(screen, "types"),
			"FILENAME", FILE, "SAVE_AFTER_EXPANDING", save);
	}

	private static int array(String screen, String name) throws Exception
	{
		return R.array.class.getField(screen + "_track_" + name).getInt(null);
	}

	/** Handles one request and returns "ACTION STATUS" for each broadcast it sent. */
	private List<String> handle(Consumer<Intent> manager, Intent intent)
	{
		broadcasts.clear();
		manager.accept(intent);
		// LocalBroadcastManager delivers broadcasts from the main looper, so it is idled before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> sent = new ArrayList<>();
		for (Intent b : broadcasts)
		{
			String action = b.getAction();
			// A broadcast without STATUS gives "null", as in "PLAYLIST_LOADED null".
			sent.add(action.substring(action.lastIndexOf('.') + 1) + " " + b.getStringExtra(EXTRA + "STATUS"));
		}
		return sent;
	}

	private Intent last()
	{
		// Throws IndexOutOfBoundsException when the last request sent nothing.
		return broadcasts.get(broadcasts.size() - 1);
	}

	/** A running player holding the screen's placeholder, as the screen hands it over. */
	private static AudioService player(Playlist placeholder)
	{
		// A fresh service per call; the test calls onDestroy on it when done.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(placeholder);
		return service;
	}

	private static Playlist placeholder(String screen)
	{
		// Every field gets a distinct value so later checks can show it survives expanding, saving
		// and loading.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.id = screen + "/playlist_1";
		builder.owner = "com.mivevo.lagubugiselektonoffline." + screen;
		builder.title = screen + " list";
		builder.description = "d";
		builder.category = "c";
		builder.author = "a";
		builder.version = "1";
		builder.artwork = "art";
		builder.language = "id";
		builder.startTime = 7L;
		builder.metersPerSecond = 2.5;
		builder.skip = 3;
		builder.skipStaleAudioSuggestion = true;
		return builder.build();
	}

	@Test
	public void loadNotFoundThenExpandAndSaveThenLoadFresh() throws Exception
	{
		Audio609891_PlaylistManager m = Robolectric.buildIntentService(Audio609891_PlaylistManager.class).create().get();
		// With no file yet, LOAD reports NOT_FOUND and echoes the file name it was given.
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(m::onHandleIntent, request("Audio609891", "LOAD", "FILENAME", FILE)));
		assertEquals(FILE, last().getStringExtra(EXTRA + "FILENAME"));

		Audio609891_PlaylistManager.setCurrentPlaylist(placeholder("Audio609891"));
		// A player holding the placeholder, to show the expansion reaches it.
		AudioService player = player(Audio609891_PlaylistManager.getCurrentPlaylist());
		// Saving after expanding sends PLAYLIST_SAVED right after PLAYLIST_EXPANDED, neither with
		// a STATUS.
		assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), handle(m::onHandleIntent, expand("Audio609891", true)));
		assertEquals(PlaylistStatus.SAVED, Audio609891_PlaylistManager.readStatus(app));
		Playlist expanded = Audio609891_PlaylistManager.getCurrentPlaylist();
		// The player now holds a playlist equal to the expanded one.
		assertEquals(expanded, player.getPlaylist());
		player.onDestroy();
		assertEquals("Night Tone", expanded.getItem(2).title);
		// Category and version come from the placeholder, not from the track resources.
		assertEquals("c", expanded.category);
		assertEquals("1", expanded.version);

		Audio609891_PlaylistManager.setCurrentPlaylist(null);
		// With the current playlist cleared, LOAD reads the file just saved, and the stored status
		// moves from SAVED to FRESH.
		assertEquals(List.of("PLAYLIST_LOADED null"), handle(m::onHandleIntent, request("Audio609891", "LOAD", "FILENAME", FILE)));
		assertEquals("Audio609891/playlist_1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertTrue(Audio609891_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));
		assertEquals(PlaylistStatus.FRESH, Audio609891_PlaylistManager.readStatus(app));
	}

	@Test
	public void staleAndUnreadableFilesAreNotLoaded() throws Exception
	{
		Audio609891_PlaylistManager m = Robolectric.buildIntentService(Audio609891_PlaylistManager.class).create().get();
		new Playlist.PlaylistLoader(PlaylistTest.tracks("a")).save(app, FILE);
		// Sleeping 20 ms makes the file older than the 10 ms maximum age, so LOAD reports STALE.
		Thread.sleep(20);
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(m::onHandleIntent, request("Audio609891", "LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 10L)));
		// The screen's reload after a download asks for any age.
		assertEquals(List.of("PLAYLIST_LOADED null"), handle(m::onHandleIntent, Audio609891_PlaylistManager.createLoadIntent(app, FILE)));

		// Mode 0 (MODE_PRIVATE) replaces the file with JSON cut off after its opening, which fails
		// to parse.
		try (FileOutputStream out = app.openFileOutput(FILE, 0))
		{
			out.write("{\"tracks\": [".getBytes());
		}
		assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(m::onHandleIntent, request("Audio609891", "LOAD", "FILENAME", FILE)));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio609891_PlaylistManager.readStatus(app));
	}

	@Test
	public void requestsWithoutTheirInputReportErrors() throws Exception
	{
		Audio609891_PlaylistManager m = Robolectric.buildIntentService(Audio609891_PlaylistManager.class).create().get();
		// An empty file name makes LOAD fail with an ERROR broadcast rather than
		// PLAYLIST_NOT_LOADED.
		assertEquals(List.of("ERROR ERROR_LOADING"), handle(m::onHandleIntent, request("Audio609891", "LOAD", "FILENAME", "")));
		// setUp left no current playlist, so expanding and saving both fail; SAVE still echoes its
		// file name.
		assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(m::onHandleIntent, expand("Audio609891", false)));
		assertEquals(List.of("ERROR ERROR_SAVING"), handle(m::onHandleIntent, request("Audio609891", "SAVE", "FILENAME", FILE)));
		assertEquals(FILE, last().getStringExtra(EXTRA + "FILENAME"));

		Audio609891_PlaylistManager.setCurrentPlaylist(PlaylistTest.tracks("a"));
		// Once a current playlist is set, the same SAVE succeeds.
		assertEquals(List.of("PLAYLIST_SAVED null"), handle(m::onHandleIntent, request("Audio609891", "SAVE", "FILENAME", FILE)));
		assertEquals(PlaylistStatus.SAVED, Audio609891_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelEndsLoadAndExpandAsCancelled() throws Exception
	{
		Audio609891_PlaylistManager m = Robolectric.buildIntentService(Audio609891_PlaylistManager.class).create().get();
		new Playlist.PlaylistLoader(PlaylistTest.tracks("a")).save(app, FILE);
		// CANCEL arrives through onStartCommand and the service stops itself; the cancel then
		// applies to requests handled after it.
		m.onStartCommand(request("Audio609891", "CANCEL"), 0, 1);
		assertTrue(shadowOf(m).isStoppedBySelf());

		// The cancelled LOAD leaves the current playlist unset.
		assertEquals(List.of("ERROR CANCELLED_LOADING"), handle(m::onHandleIntent, request("Audio609891", "LOAD", "FILENAME", FILE)));
		assertNull(Audio609891_PlaylistManager.getCurrentPlaylist());
		Audio609891_PlaylistManager.setCurrentPlaylist(placeholder("Audio609891"));
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(m::onHandleIntent, expand("Audio609891", true)));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio609891_PlaylistManager.readStatus(app));
		assertEquals("Audio609891/playlist_1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The placeholder stays current with no items, and the broadcast still names its id.
		assertNull(Audio609891_PlaylistManager.getCurrentPlaylist().getItem(0));
	}

	@Test
	public void audio609906ManagerExpandsSavesAndLoadsItsPlaylist() throws Exception
	{
		Audio609906_PlaylistManager m = Robolectric.buildIntentService(Audio609906_PlaylistManager.class).create().get();
		Audio609906_PlaylistManager.setCurrentPlaylist(placeholder("Audio609906"));
		AudioService player = player(Audio609906_PlaylistManager.getCurrentPlaylist());
		// Without SAVE_AFTER_EXPANDING only PLAYLIST_EXPANDED is sent, so this playlist is saved
		// by a separate SAVE request.
		assertEquals(List.of("PLAYLIST_EXPANDED null"), handle(m::onHandleIntent, expand("Audio609906", false)));
		assertEquals(Audio609906_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
		player.onDestroy();
		assertEquals(List.of("PLAYLIST_SAVED null"), handle(m::onHandleIntent, request("Audio609906", "SAVE", "FILENAME", FILE)));
		Audio609906_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("PLAYLIST_LOADED null"), handle(m::onHandleIntent, request("Audio609906", "LOAD", "FILENAME", FILE)));

		Playlist p = Audio609906_PlaylistManager.getCurrentPlaylist();
		// Item 2 is read back as a LIVE_STREAM source after the round trip.
		assertEquals(AudioItem.Source.LIVE_STREAM, p.getItem(2).source);
		assertEquals("Sunset Tone", p.getItem(1).title);
		// Placeholder fields survive the round trip; status here is read through getStoredStatus.
		assertEquals("a art c id", p.author + " " + p.artwork + " " + p.category + " " + p.language);
		assertEquals(PlaylistStatus.FRESH, Audio609906_PlaylistManager.getStoredStatus(app));

		// A cancel delivered after the round trip turns the next expansion into
		// CANCELLED_EXPANDING.
		m.onStartCommand(request("Audio609906", "CANCEL"), 0, 1);
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(m::onHandleIntent, expand("Audio609906", false)));
	}

	@Test
	public void audio609913ManagerExpandsSavesAndLoadsItsPlaylist() throws Exception
	{
		Audio609913_PlaylistManager m = Robolectric.buildIntentService(Audio609913_PlaylistManager.class).create().get();
		Audio609913_PlaylistManager.setCurrentPlaylist(placeholder("Audio609913"));
		AudioService player = player(Audio609913_PlaylistManager.getCurrentPlaylist());
		// This manager saves after expanding, so both broadcasts come from one request.
		assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), handle(m::onHandleIntent, expand("Audio609913", true)));
		assertEquals(Audio609913_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
		player.onDestroy();
		Audio609913_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("PLAYLIST_LOADED null"), handle(m::onHandleIntent, request("Audio609913", "LOAD", "FILENAME", FILE)));

		Playlist p = Audio609913_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio609913 list", p.title);
		assertEquals("http://127.0.0.1:8001/stream", p.getItemUri(2));
		// Numeric and boolean placeholder fields come back unchanged after saving and loading;
		// status here is read through getStatus.
		assertEquals("7 2.5 3 true", p.startTime + " " + p.metersPerSecond + " " + p.skip + " " + p.skipStaleAudioSuggestion);
		assertEquals(PlaylistStatus.FRESH, Audio609913_PlaylistManager.getStatus(app));

		m.onStartCommand(request("Audio609913", "CANCEL"), 0, 1);
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(m::onHandleIntent, expand("Audio609913", false)));
	}
}
