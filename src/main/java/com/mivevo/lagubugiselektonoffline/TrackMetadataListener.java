/*
 * Callback that receives the tags read from one file as a TrackMetadata.
 */
package com.mivevo.lagubugiselektonoffline;

/**
 * Receives the tags read by AudioAssetMetadataTask or RemoteMetadataTask, on the main thread.
 */
public interface TrackMetadataListener
{
	void onTrackMetadata(TrackMetadata metadata);
}
