/*
 * Describes one track and carries it between components as a Parcelable. source decides what the
 * track allows (sharing, downloading) and, together with uri, whether two items are the same
 * track. Parcel reading and writing follow one fixed field order. artist, album and year stay null
 * until something sets them.
 */
package com.mivevo.lagubugiselektonoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (uri relative to the playlist's folder), a remote file
 * or a live stream (uri an address).
 */
public class AudioItem implements Parcelable
{
	/**
	 * Where a track comes from. The track type arrays name it: "asset", "file" or "stream".
	 */
	public enum Source
	{
		ASSET, REMOTE_FILE, LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/**
		 * Anything that is not "stream" or "file" is a bundled asset.
		 */
		public static Source fromTrackType(String trackType)
		{
			// The match is exact and case-sensitive, so null, "mp3" and "Stream" all give ASSET.
			if ("stream".equals(trackType))
			{
				return LIVE_STREAM;
			}
			return "file".equals(trackType) ? REMOTE_FILE : ASSET;
		}
	}

	/**
	 * empty() returns this one shared instance on every call.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	protected AudioItem(Parcel in)
	{
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		uri = in.readString();
		description = in.readString();
		// Fields are read in the order writeToParcel writes them; valueOf throws for a name that
		// is not one of the constants.
		source = Source.valueOf(in.readString());
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * A bundled asset cannot be opened by whoever receives the text; an address can.
	 */
	public boolean isShareable()
	{
		return source != Source.ASSET;
	}

	/**
	 * Only a remote file can be downloaded into the cache; a live stream never ends.
	 */
	public boolean isDownloadable()
	{
		return source == Source.REMOTE_FILE;
	}

	public boolean isAsset()
	{
		return source == Source.ASSET;
	}

	/**
	 * The same track: same source and same uri.
	 */
	public boolean matches(AudioItem other)
	{
		// A null uri never matches, not even another null uri; title and the other fields are
		// ignored.
		return other != null && source == other.source && uri != null && uri.equals(other.uri);
	}

	/**
	 * Null-safe matches: two nulls are the same, a null and an item are not.
	 */
	public static boolean isSame(AudioItem a, AudioItem b)
	{
		return (a == null) ? (b == null) : a.matches(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// A Parcel holds no field names, so this order has to stay the same as in
		// AudioItem(Parcel).
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(uri);
		dest.writeString(description);
		// source has to be non-null here, since name() is called on it.
		dest.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
