/*
 * Every method takes an address as its key; the setters change that address's CacheItem, namely
 * its progress, state and keep flag.
 */
package com.mivevo.lagubugiselektonoffline;

/**
 * The download cache as the screens use it: one entry per address, kept in the current cache file.
 */
public interface BackgroundLoader
{
	boolean downloadItem(String key);

	void cancelDownload(String key);

	boolean deleteItem(String key);

	CacheItem getItem(String key);

	void setItemProgress(String key, int progress);

	void setItemStatus(String key, CacheItem.CacheState status);

	void setItemFlag(String key, boolean keep);

	boolean containsItem(String key);

	void setCurrentCache(String filename);

	boolean isCached(String key);

	String getFilePath(String key);

	void mergeAndDelete(String filename);
}
