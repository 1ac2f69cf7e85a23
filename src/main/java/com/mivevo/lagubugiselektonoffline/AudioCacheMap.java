/*
 * Holds one cache file's entries keyed by track address. The setters create the CacheItem records
 * on demand. Status changes are reported to statusListener. A replaced file is deleted by a
 * FileDeleteTask, which reports to deleteListener. mergeFrom reconciles a freshly loaded map with
 * the one in use. The whole map is written and read with Java serialization, and the transient
 * listeners come back null after read.
 */
package com.mivevo.lagubugiselektonoffline;

import android.webkit.MimeTypeMap;

import com.mivevo.lagubugiselektonoffline.CacheItem.CacheState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file by address. Its savers, loaders and screens read it from other
 * threads, hence the concurrent map. It is stored by serialization; the listeners are not.
 */
public class AudioCacheMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	public interface DeleteListener
	{
		void onDeleteResult(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public transient StatusListener statusListener;
	public transient DeleteListener deleteListener;
	/**
	 * A ConcurrentHashMap rejects null keys, which is why find and item check the key before using
	 * it.
	 */
	final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	public boolean contains(String key)
	{
		return find(key) != null;
	}

	/**
	 * True for an entry whose download is kept, with a file path.
	 */
	public boolean isCached(String key)
	{
		CacheItem item = find(key);
		// An entry that has a path but keep false, for example one still downloading, is not
		// counted as cached.
		return item != null && item.keep && item.path.length() > 0;
	}

	/**
	 * The entry itself, or an empty one (not added) for an address the map does not hold.
	 */
	public CacheItem getItem(String key)
	{
		CacheItem item = find(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheState getStatus(String key)
	{
		return getItem(key).state;
	}

	/**
	 * The setters add the entry when it is missing. statusListener hears only of real changes.
	 */
	public void setStatus(String key, CacheState status)
	{
		// item is null only for a null key, which every setter then ignores.
		CacheItem item = item(key);
		if (item != null && item.state != status)
		{
			item.state = status;
			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public void setFlag(String key, boolean keep)
	{
		CacheItem item = item(key);
		if (item != null)
		{
			item.keep = keep;
		}
	}

	public void setProgress(String key, int progress)
	{
		CacheItem item = item(key);
		if (item != null)
		{
			item.progress = progress;
		}
	}

	public String getFilePath(String key)
	{
		return getItem(key).path;
	}

	/**
	 * An entry given another path would leave its old file behind, so that file is deleted and the
	 * result reported to deleteListener.
	 */
	public void setFilePath(final String key, String path)
	{
		CacheItem item = item(key);
		if (item == null)
		{
			return;
		}
		final String oldPath = item.path;
		item.path = path;
		// Nothing is deleted when the entry had no path, keeps the same path, or its old file is
		// already gone. The new path is stored first in every case.
		if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists())
		{
			new FileDeleteTask(new FileDeleteTask.DeleteCallback()
			{
				@Override
				public void onComplete(boolean result)
				{
					// The listener field is read when the task reports completion, not when the
					// task starts, so whichever listener is set at that moment gets the result.
					if (deleteListener != null)
					{
						deleteListener.onDeleteResult(key, oldPath, result);
					}
				}
			}).execute(oldPath);
		}
	}

	/**
	 * The app's own external folder "audio_cache", which needs no storage permission.
	 */
	public String getDirectory()
	{
		return AndromoApplication.getContext().getExternalFilesDir("audio_cache").getAbsolutePath();
	}

	/**
	 * The same address always gets the same file, named after it, with the address's extension.
	 */
	public String generateFilePath(String key)
	{
		// A name-based UUID is derived only from the bytes of the key, so the same address gives
		// the same file name on every run. Example: an address ending in song.mp3 gets the UUID
		// plus ".mp3"; an address without an extension gets the bare UUID.
		String name = UUID.nameUUIDFromBytes(key.getBytes()).toString();
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		return new File(getDirectory(), extension.length() > 0 ? name + "." + extension : name).getPath();
	}

	/**
	 * Takes in the entries of other, the map in use until now. An entry only in other is added.
	 * For an address in both, other's entry wins unless this map's is further along (see rank):
	 * neither map's download under way or kept file gives way to an entry that knows less.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			CacheItem item = items.get(entry.getKey());
			// Example: other holds a QUEUED entry (rank 2) and this map a DOWNLOADED entry with
			// keep false (rank 1), so other's entry wins. If this map's entry were kept (rank 2)
			// and other's at NONE (rank 0), this map's entry would stay. Equal ranks favour other.
			if (item == null || rank(entry.getValue()) >= rank(item))
			{
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * 0: nothing recorded; 1: some state; 2: a download under way or a kept file.
	 */
	private static int rank(CacheItem item)
	{
		// keep alone gives rank 2, whatever the state.
		if (item.keep || item.state == CacheState.QUEUED || item.state == CacheState.DOWNLOADING)
		{
			return 2;
		}
		return item.state != CacheState.NONE ? 1 : 0;
	}

	/**
	 * The entry for key, added when missing; null for a null key.
	 */
	CacheItem item(String key)
	{
		CacheItem item = find(key);
		if (item == null && key != null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private CacheItem find(String key)
	{
		return key != null ? items.get(key) : null;
	}

	void write(File file) throws IOException
	{
		// FileOutputStream truncates the file, and try-with-resources closes the stream even when
		// writing fails.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
		{
			out.writeObject(this);
		}
	}

	static AudioCacheMap read(File file) throws IOException
	{
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
		{
			// A file holding some other object (ClassCastException) and a missing class both
			// become IOException, so callers handle a single exception type.
			return (AudioCacheMap) in.readObject();
		}
		catch (ClassNotFoundException | ClassCastException e)
		{
			throw new IOException(e);
		}
	}
}
