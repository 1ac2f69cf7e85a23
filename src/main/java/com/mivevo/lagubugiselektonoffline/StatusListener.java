/*
 * Callback for a change of cache state, given the entry's key and its new CacheItem.CacheState.
 */
package com.mivevo.lagubugiselektonoffline;

public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheState status);
}
