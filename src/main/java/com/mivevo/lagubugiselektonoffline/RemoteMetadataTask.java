/*
 * Fills TrackMetadataTask's two hooks for a file at a URL. The retriever reads the file over the
 * network, and the Callback form gets a REMOTE_FILE item for that address.
 */
package com.mivevo.lagubugiselektonoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file: execute(uri).
 */
public class RemoteMetadataTask extends TrackMetadataTask<String>
{
	private String uri;

	public RemoteMetadataTask(Callback callback)
	{
		super(callback);
	}

	public RemoteMetadataTask(TrackMetadataListener listener, Runnable onFailure)
	{
		super(listener, onFailure);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String uri)
	{
		// Kept because newItem runs later on the main thread and receives only the title.
		this.uri = uri;
		// Passes no extra request headers.
		retriever.setDataSource(uri, new HashMap<String, String>());
	}

	@Override
	AudioItem newItem(String title)
	{
		return new AudioItem(uri, title, "", AudioItem.Source.REMOTE_FILE);
	}
}
