/*
 * Loads a saved audio cache on the IntentService worker thread. load opens the private file, reads
 * an AudioCacheMap from it and closes the stream even when reading fails. onHandleIntent registers
 * the map with AudioCacheService unless the worker was cancelled meanwhile, and answers with one
 * of LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 */
package com.Zalbetor.Kenzo.songs.music;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new map and registers it under that name. Its broadcasts
 * hand back FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheWorker
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String prefix = "com.Zalbetor.Kenzo.songs.music.AudioCacheLoader.broadcast.";
		String fileName = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME");
		try
		{
			AudioCacheMap cache = load(this, fileName);
			// A cancel during the read throws the map away instead of registering it.
			if (cancelled)
			{
				send(prefix + "CANCELLED", intent);
				return;
			}
			AudioCacheService.registerCache(fileName, cache);
			send(prefix + "LOADED", intent);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file gets its own answer.
			send(prefix + "FILE_NOT_FOUND", intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			send(prefix + "ERROR", intent);
		}
	}

	static AudioCacheMap load(Context context, String fileName) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
		{
			return AudioCacheMap.read(in);
		}
	}
}
