/*
 * Reads tags with a new MediaMetadataRetriever on each run. The subclass's setDataSource points it
 * at the source, four tags are read, and the retriever is released whatever happens. The
 * TrackMetadata then reaches a TrackMetadataListener through deliver, or becomes an AudioItem from
 * newItem for the Callback form. A null result sends PlaylistRunnable down its failure path.
 */
package com.mivevo.lagubugiselektonoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a file's own tags (title, artist, album, year) through MediaMetadataRetriever: the part
 * AudioAssetMetadataTask and RemoteMetadataTask share. A source that cannot be read is a failure.
 */
abstract class TrackMetadataTask<Params> extends PlaylistRunnable<Params, TrackMetadata>
{
	private final TrackMetadataListener listener;

	/**
	 * The Callback gets an item carrying the tags read, and no stream statistics.
	 */
	TrackMetadataTask(Callback callback)
	{
		super(callback, null);
		listener = null;
	}

	TrackMetadataTask(TrackMetadataListener listener, Runnable onFailure)
	{
		super(null, onFailure);
		this.listener = listener;
	}

	/**
	 * Points the retriever at the source; throws when it cannot be read.
	 */
	abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

	/**
	 * The item to carry the tags in the Callback form: what is known of the source.
	 */
	abstract AudioItem newItem(String title);

	@SafeVarargs
	@Override
	protected final TrackMetadata doInBackground(Params... sources)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only the first parameter is used. Calling execute with none throws
			// ArrayIndexOutOfBoundsException, a RuntimeException, so that too ends as a failure.
			setDataSource(retriever, sources[0]);
			TrackMetadata metadata = new TrackMetadata();
			metadata.title = readTag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			metadata.artist = readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = readTag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return metadata;
		}
		catch (IOException | RuntimeException exception)
		{
			return null;
		}
		finally
		{
			try
			{
				// Newer platform versions declare that release throws IOException. It is ignored
				// here because the result is already decided.
				retriever.release();
			}
			catch (IOException exception)
			{
				// Nothing more to free
			}
		}
	}

	private static String readTag(MediaMetadataRetriever retriever, int key)
	{
		String tag = retriever.extractMetadata(key);
		// Missing tags become "", so listeners never see null.
		return (tag != null) ? tag : "";
	}

	@Override
	void callBack(Callback callback, TrackMetadata metadata)
	{
		AudioItem item = newItem(metadata.title);
		item.artist = metadata.artist;
		item.album = metadata.album;
		item.year = metadata.year;
		// Null stands where stream statistics would go, since a file has none.
		callback.onMetadata(item, null);
	}

	@Override
	void deliver(TrackMetadata metadata)
	{
		listener.onTrackMetadata(metadata);
	}
}
