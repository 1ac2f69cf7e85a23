/*
 * Holds one screen's tracks with a cursor and the modes that move it, plus a builder that makes a
 * playlist from resource arrays and a loader that stores one as JSON. Callers read items by list
 * position and move the cursor through advance and playPrevious, both of which go through step; in
 * SHUFFLE mode step walks a permutation that shuffle() makes when it is first needed. The builder
 * and the loader each keep a volatile state that another thread may set to CANCELLED, which the
 * loop in addTracks and the end of load check. Identity is the id alone: isSameAs compares ids,
 * and isEqualTo also compares the tracks.
 */
package com.mivevo.lagubugiselektonoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index) and the repeat and shuffle modes
 * that decide where the cursor goes next. Item positions (getItem(i)) are always the list order;
 * in SHUFFLE mode only the play order differs.
 */
public class Playlist
{
	/**
	 * advance uses the reason to decide whether to repeat a track and whether to wrap past the
	 * end.
	 */
	public enum AdvanceReason
	{
		/** The user asked for the next track. */
		MANUAL,
		/** The current track played to its end. */
		TRACK_ENDED
	}

	public enum PlaylistSource
	{
		/** Built from the screen's track arrays. */
		AUTOMATIC
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/** The random source of shuffle(); see reset(). */
	private static Random random = new Random();

	public final String id;
	public final String title;
	/** The assets folder of the playlist's bundled tracks: the part of the id before the first '/'. */
	public final String folder;
	/** The class name of the screen the playlist belongs to. */
	public String ownerName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	// Fields the playlist managers carry over from the playlist they expand.
	public String artwork;
	public String language;
	public String description;
	public String category;
	public String author;
	public String version;
	public long startTime;
	public double metersPerSecond;
	public int skip;
	public boolean skipStaleAudioSuggestion;

	/**
	 * Kept as given by the constructor; build passes a copy so that later additions to the builder
	 * don't reach it.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; step then starts from the first or the last track.
	 */
	private int currentIndex = -1;
	/** The play order in SHUFFLE mode: a permutation of the item positions. */
	private int[] order;

	Playlist(String id, String title, List<AudioItem> items)
	{
		this.id = id;
		this.title = title;
		this.items = items;
		int slash = (id == null) ? -1 : id.indexOf('/');
		// With id music/live, folder is music; an id without a slash is used whole, and a null id
		// gives a null folder.
		folder = (slash < 0) ? id : id.substring(0, slash);
	}

	/**
	 * Starts a fresh random source for shuffle(), so orders made after it do not follow from the
	 * ones made before.
	 */
	public static void reset()
	{
		random = new Random();
	}

	/**
	 * True when any track of the arrays is not a bundled asset (a remote file or a live stream):
	 * such a playlist is built and kept by its playlist manager.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		// Entries beyond the shorter array are ignored.
		int count = Math.min(types.length, res.getStringArray(filesResId).length);
		for (int i = 0; i < count; i++)
		{
			// The first non-asset type ends the scan with true.
			if (AudioItem.Source.fromTrackType(types[i]) != AudioItem.Source.ASSET)
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/**
	 * True when the index names a track with an address to play.
	 */
	public boolean isPlayable(int index)
	{
		String uri = getItemUri(index);
		// An empty uri counts as unplayable, just like an index out of range.
		return uri != null && uri.length() > 0;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// The index is not checked; takePlaylist passes -1 when the playing track is gone, which
		// step treats as no current track.
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (AudioItem.isSame(items.get(i), item))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first match; items with a null uri never match.
	 */
	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes a new random play order. The current track, if any, comes first, so every other track
	 * follows it once.
	 */
	public void shuffle()
	{
		List<Integer> positions = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
		{
			positions.add(i);
		}
		Collections.shuffle(positions, random);
		if (isValidIndex(currentIndex))
		{
			// Integer.valueOf makes this remove the value, not the element at that index: with
			// currentIndex 2 and [3, 2, 0, 1] it leaves [3, 0, 1], and the next line gives [2, 3,
			// 0, 1].
			positions.remove(Integer.valueOf(currentIndex));
			positions.add(0, currentIndex);
		}
		order = new int[positions.size()];
		for (int i = 0; i < order.length; i++)
		{
			order[i] = positions.get(i);
		}
	}

	/**
	 * Moves to the track after the current one in play order and returns its index, or -1 when
	 * playback should stop (the current index is then left as it was). At a track's end ONE_TRACK
	 * repeats the track, ALL_TRACKS wraps after the last one and OFF stops there. MANUAL always moves
	 * on and wraps after the last track whatever the repeat mode, so a press of next never does
	 * nothing. With no current track it goes to the first one.
	 */
	public int advance(AdvanceReason reason)
	{
		// Only a track's end repeats it; a MANUAL next moves on even in ONE_TRACK mode.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
			&& isValidIndex(currentIndex))
		{
			return currentIndex;
		}
		return step(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
	}

	/**
	 * Moves to the track before the current one in play order, wrapping before the first one, and
	 * returns its index (-1 for an empty playlist).
	 */
	public int playPrevious()
	{
		return step(-1, true);
	}

	private int step(int delta, boolean wrap)
	{
		int count = items.size();
		if (count == 0)
		{
			return -1;
		}
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		// The order is made on the first shuffled step and again whenever its length no longer
		// matches the track count; otherwise the existing order is kept.
		if (shuffled && (order == null || order.length != count))
		{
			shuffle();
		}
		int position = -1;
		// Finds where the current track sits in play order; in sequential mode that position is
		// the index itself.
		for (int i = 0; isValidIndex(currentIndex) && i < count; i++)
		{
			if ((shuffled ? order[i] : i) == currentIndex)
			{
				position = i;
			}
		}
		// With no current track, forward starts at 0 and backward at the last position; otherwise
		// the step is taken. On the last of 5, forward gives 5, which is out of range.
		position = (position < 0) ? (delta > 0 ? 0 : count - 1) : position + delta;
		if (position < 0 || position >= count)
		{
			if (!wrap)
			{
				// Returned before currentIndex is touched, so a stop at the end leaves the cursor
				// on the last track.
				return -1;
			}
			// Adding count first handles both ends: -1 becomes count - 1, and count becomes 0.
			position = (position + count) % count;
		}
		// In shuffle mode the play position is turned back into an item index through order.
		currentIndex = shuffled ? order[position] : position;
		return currentIndex;
	}

	/**
	 * The same playlist: the same id (two null ids count as the same).
	 */
	public boolean isSameAs(Playlist other)
	{
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	public boolean hasSameTracks(Playlist other)
	{
		if (other == null || other.size() != size())
		{
			return false;
		}
		for (int i = 0; i < size(); i++)
		{
			// Tracks are compared position by position, so the same tracks in another order are
			// not the same.
			if (!AudioItem.isSame(items.get(i), other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The same playlist with the same tracks in the same order.
	 */
	public boolean isEqualTo(Playlist other)
	{
		return isSameAs(other) && hasSameTracks(other);
	}

	/**
	 * Builds a playlist from track arrays. A build can be cancelled from another thread; a
	 * cancelled build returns null.
	 */
	public static class PlaylistBuilder
	{
		public String id;
		public String title;
		public String owner;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String artwork;
		public String language;
		public String description;
		public String category;
		public String author;
		public String version;
		public long startTime;
		public double metersPerSecond;
		public int skip;
		public boolean skipStaleAudioSuggestion;

		/**
		 * Collects tracks across addTracks calls; build copies it.
		 */
		private final List<AudioItem> items = new ArrayList<>();
		/** PENDING, then LOADING while tracks are added, DONE once built, or CANCELLED. */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * The context is not kept; withTracks reads the arrays through its own.
		 */
		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder withTracks(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
				res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/**
		 * One track per entry of files: an asset file name (under the playlist's folder) or an
		 * address, by its track type.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
			String[] trackTypes)
		{
			// Only the first call moves PENDING to LOADING; a cancelled builder stays cancelled.
			if (state == PlaylistLoader.LoaderState.PENDING)
			{
				state = PlaylistLoader.LoaderState.LOADING;
			}
			// Cancellation is checked before each track, so a cancel stops the build partway
			// through the array. titles, descriptions and trackTypes must be at least as long as
			// files.
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				items.add(new AudioItem(files[i], titles[i], descriptions[i],
					AudioItem.Source.fromTrackType(trackTypes[i])));
			}
			return this;
		}

		public Playlist build()
		{
			if (isCancelled())
			{
				// A cancel that comes after the last track still makes the build return null.
				return null;
			}
			// A copy, so further additions to the builder leave this playlist unchanged.
			Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
			playlist.ownerName = owner;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.artwork = artwork;
			playlist.language = language;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.version = version;
			playlist.startTime = startTime;
			playlist.metersPerSecond = metersPerSecond;
			playlist.skip = skip;
			playlist.skipStaleAudioSuggestion = skipStaleAudioSuggestion;
			state = PlaylistLoader.LoaderState.DONE;
			return playlist;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.LOADING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	/**
	 * Saves a playlist as a JSON file in the app's files folder, with the time of saving, and loads
	 * it back. The managers may set state to CANCELLED from another thread.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile, because the managers may write CANCELLED from another thread while load or
		 * save runs.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved (ms since the epoch). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it cannot
		 * be read or parsed.
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = LoaderState.LOADING;
			try (InputStream in = context.openFileInput(filename))
			{
				// The whole file is read before decoding, so a multi-byte UTF-8 character split
				// across two reads still decodes correctly.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					bytes.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					// Absent keys come back as null, matching save, which leaves null fields out.
					AudioItem item = new AudioItem(track.optString("uri", null),
						track.optString("title", null), track.optString("description", null),
						AudioItem.Source.valueOf(track.getString("source")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(json.optString("id", null),
					json.optString("title", null), items);
				loaded.ownerName = json.optString("ownerName", null);
				loaded.source = PlaylistSource.valueOf(json.getString("source"));
				loaded.artwork = json.optString("artwork", null);
				loaded.language = json.optString("language", null);
				loaded.description = json.optString("description", null);
				loaded.category = json.optString("category", null);
				loaded.author = json.optString("author", null);
				loaded.version = json.optString("version", null);
				// These keys are required: a missing one throws JSONException and the load fails.
				loaded.startTime = json.getLong("startTime");
				loaded.metersPerSecond = json.getDouble("metersPerSecond");
				loaded.skip = json.getInt("skip");
				loaded.skipStaleAudioSuggestion = json.getBoolean("skipStaleAudioSuggestion");
				timestamp = json.getLong("timestamp");
				playlist = loaded;
			}
			catch (IOException | JSONException | IllegalArgumentException e)
			{
				state = LoaderState.FAILED;
				// FileNotFoundException is an IOException and passes through as it is; JSON and
				// enum errors are wrapped.
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
			// A cancel set while loading is kept rather than overwritten with DONE, although the
			// playlist has already been stored.
			if (state != LoaderState.CANCELLED)
			{
				state = LoaderState.DONE;
			}
		}

		/**
		 * The loaded playlist (null before a load).
		 */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.SAVING;
			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				// The saving time becomes the file's timestamp, which load reads back into the
				// same field.
				timestamp = System.currentTimeMillis();
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					// putOpt leaves out null values, so load's optString defaults give them back
					// as null.
					tracks.put(new JSONObject().putOpt("uri", item.uri).putOpt("title", item.title)
						.putOpt("description", item.description).put("source", item.source.name())
						.putOpt("artist", item.artist).putOpt("album", item.album)
						.putOpt("year", item.year));
				}
				JSONObject json = new JSONObject().put("timestamp", timestamp)
					.putOpt("id", playlist.id).putOpt("title", playlist.title)
					.putOpt("ownerName", playlist.ownerName).put("source", playlist.source.name())
					.putOpt("artwork", playlist.artwork).putOpt("language", playlist.language)
					.putOpt("description", playlist.description)
					.putOpt("category", playlist.category).putOpt("author", playlist.author)
					.putOpt("version", playlist.version).put("startTime", playlist.startTime)
					.put("metersPerSecond", playlist.metersPerSecond).put("skip", playlist.skip)
					.put("skipStaleAudioSuggestion", playlist.skipStaleAudioSuggestion)
					.put("tracks", tracks);
				out.write(json.toString().getBytes("UTF-8"));
			}
			catch (IOException | JSONException e)
			{
				state = LoaderState.FAILED;
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
			state = LoaderState.DONE;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isLoading()
		{
			return state == LoaderState.LOADING;
		}

		public boolean isSaving()
		{
			return state == LoaderState.SAVING;
		}

		public boolean isRunning()
		{
			return isLoading() || isSaving();
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}
	}
}
