/*
 * A plain mutable record that goes through Java serialization; the fixed serialVersionUID keeps
 * earlier serialized entries readable while the fields stay compatible.
 */
package com.mivevo.lagubugiselektonoffline;

import java.io.Serializable;

/**
 * One cache entry: its state, whether its downloaded file is kept, the file's path and the
 * playback position to resume from.
 */
public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	public boolean keep;
	/**
	 * Starts empty rather than null, so callers can test its length without a null check.
	 */
	public String path = "";
	public int progress;

	/**
	 * A new entry with nothing recorded, for addresses the cache does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
