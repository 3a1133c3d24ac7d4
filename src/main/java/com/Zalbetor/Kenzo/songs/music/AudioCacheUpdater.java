/*
 * Records a finished download, handling only SET_DOWNLOADED, one intent at a time and in the
 * foreground. It uses the map already registered under the file name, falls back to reading the
 * file, and starts from an empty map when the file does not exist yet. It then sets KEY's path and
 * flag, saves the whole map back and broadcasts SAVED, or ERROR when a read or write fails.
 */
package com.Zalbetor.Kenzo.songs.music;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in AUDIO_CACHE_FILENAME (its registered map, else that file) and saves it.
 */
public class AudioCacheUpdater extends CacheWorker
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.goForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null ||
				!"com.Zalbetor.Kenzo.songs.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		String prefix = "com.Zalbetor.Kenzo.songs.music.AudioCacheUpdater.broadcast.";
		String fileName = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.KEY");
		if (cancelled)
		{
			send(prefix + "CANCELLED", intent);
			return;
		}
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null)
			{
				try
				{
					cache = AudioCacheLoader.load(this, fileName);
				}
				catch (FileNotFoundException e)
				{
					// A missing file is not an error; recording the first download creates it.
					cache = new AudioCacheMap(null);
				}
			}
			cache.setPath(key, intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.PATH"));
			cache.setDownloaded(key, true);
			AudioCacheSaver.save(this, fileName, cache);
			send(prefix + "SAVED", intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			send(prefix + "ERROR", intent);
		}
	}
}
