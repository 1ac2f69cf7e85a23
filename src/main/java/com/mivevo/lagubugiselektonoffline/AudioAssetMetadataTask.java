/*
 * Reads the tags of a track packaged with the app. TrackMetadataTask drives the retrieval; this
 * subclass points the MediaMetadataRetriever at the asset's byte range and builds the result as an
 * ASSET item with an empty uri.
 */
package com.mivevo.lagubugiselektonoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track: execute(assetFileDescriptor). The descriptor is closed.
 */
public class AudioAssetMetadataTask extends TrackMetadataTask<AssetFileDescriptor>
{
	public AudioAssetMetadataTask(Callback callback)
	{
		super(callback);
	}

	public AudioAssetMetadataTask(TrackMetadataListener listener, Runnable onFailure)
	{
		super(listener, onFailure);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException
	{
		try
		{
			// Offset and length are passed because an asset descriptor can refer to a range inside
			// a larger file; the bare descriptor alone would read from the wrong place.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		}
		finally
		{
			// Closed in finally, so a failing setDataSource still releases the descriptor.
			asset.close();
		}
	}

	/**
	 * The descriptor does not tell the asset's name.
	 */
	@Override
	AudioItem newItem(String title)
	{
		return new AudioItem("", title, "", AudioItem.Source.ASSET);
	}
}
