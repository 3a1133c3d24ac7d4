/*
 * Keeps one CacheItem per track URI in a concurrent map. item creates an entry on first write,
 * while getItem returns a throwaway empty item for unknown keys, so reads never add entries. write
 * stores each entry's key, path and downloaded flag, and read rebuilds a map in that same order;
 * status and progress are not stored, so every item of a read map starts at READY and 0. Status
 * changes go to listener, and deletes the map starts itself go to event.
 */
package com.Zalbetor.Kenzo.songs.music;

import com.Zalbetor.Kenzo.songs.music.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached tracks of one cache file, keyed by their URI. Status changes are told to listener;
 * a file that the map deletes itself is told to event.
 */
public class AudioCacheMap
{
	interface DeleteListener
	{
		void onDeleteResult(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * May be null; delete results are then dropped.
	 */
	volatile DeleteListener event;
	volatile ItemStatusListener.StatusCallback listener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	AudioCacheMap(DeleteListener event)
	{
		this.event = event;
	}

	private CacheItem item(String key)
	{
		// computeIfAbsent creates the entry atomically, so two threads writing the same new key
		// share one item.
		return items.computeIfAbsent(key, k -> new CacheItem());
	}

	boolean hasItem(String key)
	{
		// A null key is answered false before it reaches the map, because ConcurrentHashMap
		// rejects null keys.
		return key != null && items.containsKey(key);
	}

	CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	void setStatus(String key, CacheState status)
	{
		CacheItem item = item(key);
		// Setting the status it already has tells no one.
		if (item.status != status)
		{
			item.status = status;
			// Read once into a local, so a listener cleared on another thread between the check
			// and the call is never called as null.
			ItemStatusListener.StatusCallback callback = listener;
			if (callback != null)
			{
				callback.onStatusChanged(key, status);
			}
		}
	}

	/**
	 * Clearing the flag of a track whose file is still there deletes that file.
	 */
	void setDownloaded(final String key, boolean downloaded)
	{
		CacheItem item = item(key);
		final String path = item.path;
		// The file is deleted only when the flag goes from true to false; clearing an item that
		// was not downloaded, or whose path is empty, only sets the flag.
		if (!downloaded && item.downloaded && path.length() > 0 && new File(path).exists())
		{
			new FileDeleteTask(success -> {
				DeleteListener listener = event;
				if (listener != null)
				{
					listener.onDeleteResult(key, path, success);
				}
			}).execute(path);
		}
		// The flag changes at once, before the background delete has finished.
		item.downloaded = downloaded;
	}

	boolean isDownloaded(String key)
	{
		return getItem(key).downloaded;
	}

	String getPath(String key)
	{
		return getItem(key).path;
	}

	void setPath(String key, String path)
	{
		item(key).path = path;
	}

	void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	/**
	 * Tracks are kept in the temporary folder, which Android sets to the app's cache folder.
	 */
	String getRootPath()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	String createPath(String uri)
	{
		// For a URI ending in /a b.mp3 the name becomes a_b.mp3, and the file is the URI's
		// hashCode in hex, an underscore and that name under getRootPath(); the hash keeps
		// same-named files from different addresses apart.
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getRootPath(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	/**
	 * The other map's entries replace those of this one.
	 */
	void addAll(AudioCacheMap other)
	{
		items.putAll(other.items);
	}

	void write(DataOutputStream out) throws IOException
	{
		// A snapshot, so the count written matches the number of entries written even if the map
		// changes meanwhile.
		Map<String, CacheItem> entries = new HashMap<String, CacheItem>(items);
		out.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> entry : entries.entrySet())
		{
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue().path);
			out.writeBoolean(entry.getValue().downloaded);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		// A count of zero or less gives an empty map.
		for (int count = in.readInt(); count > 0; count--)
		{
			CacheItem item = map.item(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
		}
		return map;
	}
}
