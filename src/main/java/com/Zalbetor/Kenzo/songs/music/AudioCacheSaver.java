/*
 * Saves a registered audio cache to its private file. onCreate puts the service in the foreground
 * before any work is handled. onHandleIntent takes the map AudioCacheService holds under FILENAME
 * and saves it, answering SAVED, CANCELLED or ERROR. save writes through AudioCacheMap.write into
 * a private file, replacing its old contents, and closes the stream even on failure;
 * AudioCacheUpdater reuses save and goForeground.
 */
package com.Zalbetor.Kenzo.songs.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that private file, in the foreground.
 */
public class AudioCacheSaver extends CacheWorker
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		goForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String prefix = "com.Zalbetor.Kenzo.songs.music.AudioCacheSaver.broadcast.";
		String fileName = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		// A worker destroyed before this point saves nothing.
		if (cancelled)
		{
			send(prefix + "CANCELLED", intent);
			return;
		}
		try
		{
			if (cache == null)
			{
				// A missing map is reported as ERROR, the same answer as a failed write.
				throw new IOException("No cache registered under " + fileName);
			}
			save(this, fileName, cache);
			send(prefix + "SAVED", intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			send(prefix + "ERROR", intent);
		}
	}

	static void save(Context context, String fileName, AudioCacheMap cache) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(fileName, Context.MODE_PRIVATE))))
		{
			cache.write(out);
		}
	}

	/**
	 * A service started with startForegroundService shows this notification while it writes.
	 */
	static void goForeground(Service service)
	{
		// The notification is posted on the audio_cache channel, and its id is shared with
		// AudioCacheUpdater.
		service.startForeground(R.id.audio_save_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.setOngoing(true)
						.build());
	}
}
