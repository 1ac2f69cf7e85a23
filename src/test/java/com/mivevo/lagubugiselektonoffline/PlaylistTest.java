/*
 * Checks Playlist on its own: building from parallel arrays, saving to and loading from an app
 * file through PlaylistLoader, the three ways of comparing lists, and how advance and playPrevious
 * move under each repeat and shuffle mode. It also covers cancelling a builder that reads resource
 * arrays. Most tests build their lists with tracks, which uses each URI as the track's uri, title
 * and description, so results can be checked by those strings. Robolectric supplies the
 * application context that the loader and the resource-based builders need.
 */
package com.mivevo.lagubugiselektonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivevo.lagubugiselektonoffline.Playlist.AdvanceReason;
import com.mivevo.lagubugiselektonoffline.Playlist.RepeatMode;
import com.mivevo.lagubugiselektonoffline.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context app = RuntimeEnvironment.getApplication();

	static Playlist tracks(String... uris)
	{
		String[] types = new String[uris.length];
		for (int i = 0; i < uris.length; i++)
		{
			types[i] = uris[i].startsWith("http") ? "stream" : "asset";
		}
		return new Playlist.PlaylistBuilder("Audio609891/list", "List").addTracks(uris, uris, uris, types).build();
	}

	@Test
	public void savedPlaylistLoadsBackEqual() throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio609906/list", "List");
		builder.owner = "owner";
		builder.artwork = "art.png";
		builder.metersPerSecond = 1.5;
		Playlist saved = builder.addTracks(new String[] {"a.wav", "http://127.0.0.1:8000/s"},
			new String[] {"A", "S"}, new String[] {"dA", "dS"}, new String[] {"asset", "stream"}).build();
		// Taken before the save, so the loader's timestamp can be checked to come from this save.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(app, "p.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "p.json");
		Playlist loaded = loader.getPlaylist(app);
		assertTrue(loaded.isEqualTo(saved));
		assertTrue(loader.timestamp >= before && !loader.isFailed());
		// The loaded folder is the part of the list name before the slash.
		assertEquals("Audio609906", loaded.folder);
		assertEquals("owner", loaded.ownerName);
		assertEquals("art.png", loaded.artwork);
		assertEquals(1.5, loaded.metersPerSecond, 0);
		assertEquals("dS", loaded.getItem(1).description);
		// The "stream" type given at build time comes back as LIVE_STREAM after the round trip.
		assertEquals(AudioItem.Source.LIVE_STREAM, loaded.getItem(1).source);
	}

	@Test
	public void identityAndTrackComparisons()
	{
		Playlist a = tracks("a", "b");
		assertTrue(a.isEqualTo(tracks("a", "b")));
		// isSameAs still holds after reordering, while hasSameTracks and isEqualTo below fail for
		// the same pair, so isSameAs does not depend on track order. A different list name or null
		// fails it.
		assertTrue(a.isSameAs(tracks("b", "a")));
		assertFalse(a.hasSameTracks(tracks("b", "a")));
		assertFalse(a.isEqualTo(tracks("b", "a")));
		assertFalse(a.isSameAs(new Playlist.PlaylistBuilder("Audio609891/other", "List").build()));
		assertFalse(a.isSameAs(null));
		// indexOf by URI string finds "b" at 1, but an AudioItem with the same URI and a
		// REMOTE_FILE source is not found, so an item lookup compares more than the URI.
		assertEquals(1, a.indexOf("b"));
		assertEquals(-1, a.indexOf(new AudioItem("b", "", "", AudioItem.Source.REMOTE_FILE)));
	}

	@Test
	public void advanceFollowsRepeatModes()
	{
		Playlist p = tracks("a", "b", "c");
		// With no current track yet, a track ending starts at index 0.
		assertEquals(0, p.advance(AdvanceReason.TRACK_ENDED));
		p.setCurrentIndex(2);
		// At the last track in the default repeat mode, a track ending returns -1 and leaves the
		// current index at 2. MANUAL wraps to 0, and playPrevious wraps back to 2.
		assertEquals(-1, p.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		assertEquals(0, p.advance(AdvanceReason.MANUAL));
		assertEquals(2, p.playPrevious());
		p.repeatMode = RepeatMode.ALL_TRACKS;
		assertEquals(0, p.advance(AdvanceReason.TRACK_ENDED));
		// ONE_TRACK repeats only when a track ends: from 0 it stays at 0, but MANUAL still moves
		// on to 1.
		p.repeatMode = RepeatMode.ONE_TRACK;
		assertEquals(0, p.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(1, p.advance(AdvanceReason.MANUAL));
	}

	@Test
	public void shufflePlaysEveryTrackOnceInANewOrder()
	{
		String[] uris = new String[20];
		for (int i = 0; i < uris.length; i++)
		{
			uris[i] = "t" + i;
		}
		Playlist p = tracks(uris);
		p.shuffleMode = ShuffleMode.SHUFFLE;
		// Track 5 is chosen before shuffling, so the walk below starts from it and counts it as
		// already played.
		p.setCurrentIndex(5);
		p.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(5);
		boolean inListOrder = true;
		// Walks the shuffled order until advance returns -1. Each index must be new, and
		// inListOrder stays true only if every step went to previous + 1 mod 20.
		for (int previous = 5, i; (i = p.advance(AdvanceReason.TRACK_ENDED)) != -1; previous = i)
		{
			assertTrue(played.add(i));
			inListOrder &= i == (previous + 1) % 20;
		}
		assertEquals(20, played.size());
		// With 20 tracks, an unchanged order fails the test. Shuffling changes only the play
		// order, so item 3 is still "t3".
		assertFalse(inListOrder);
		assertEquals("t3", p.getItem(3).uri);
	}

	@Test
	public void expandableWhenAnyTrackIsNotAnAsset()
	{
		// Every track type of Audio609891 is an asset, while Audio609906 has at least one other
		// type.
		assertFalse(Playlist.isExpandable(app, R.array.Audio609891_track_types, R.array.Audio609891_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Audio609906_track_types, R.array.Audio609906_track_files));
	}

	@Test
	public void cancelledBuildReturnsNull()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withTracks(app,
			R.array.Audio609891_track_files, R.array.Audio609891_track_titles,
			R.array.Audio609891_track_descriptions, R.array.Audio609891_track_types);
		// withTracks leaves the builder running. After cancel, build returns null, whereas a
		// builder given no tracks still builds a playlist.
		assertTrue(builder.isRunning());
		builder.cancel();
		assertEquals(null, builder.build());
		assertNotEquals(null, new Playlist.PlaylistBuilder(app).build());
	}
}
