/*
 * Keeps one current AudioCacheMap of audio items keyed by URI, runs their downloads, deletions and
 * the loading and saving of cache files by starting FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater, and reports results as local broadcasts. Requests come in
 * as start commands or through the binder, and the worker services answer with local broadcasts
 * that four inner receivers, registered in onCreate, turn into map updates and outgoing
 * broadcasts. The name fields for the current, loading, saving and queued file keep duplicate or
 * stale loads and saves from being acted on. activeDownloads and pendingDownloads decide when to
 * save and leave the foreground, and statusListener stamps lastChangeTime so saveIfChanged writes
 * only when something changed since the last save began. A static registry maps file names to maps
 * so that a cache can be found by name.
 */
package com.Zalbetor.Kenzo.songs.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.Zalbetor.Kenzo.songs.music.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ItemStatusListener
{
	/**
	 * Set in onCreate; every send method uses it, so none of them can run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Name of the cache file the current map belongs to; empty until setCurrent runs, and compared
	 * against the file names carried by downloader and loader broadcasts.
	 */
	String currentFileName = "";
	/**
	 * File to load once the running save finishes; the saver receiver loads it and clears it after
	 * a save succeeds, is cancelled or fails.
	 */
	private String queuedFileName = "";
	/**
	 * Name of the load or save in flight, or empty when none; a broadcast for any other name is
	 * ignored, and load and startSaving skip a request for the name already in flight.
	 */
	private String loadingFileName, savingFileName;
	/**
	 * Wall-clock milliseconds; hasChanged compares lastChangeTime with lastSaveTime, and a
	 * successful save copies saveStartTime into lastSaveTime.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * Built once by getNotificationBuilder and reused, so each progress update replaces the text
	 * and bar of the previous one.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * URIs whose download is being tracked; set back to null whenever it empties, so isPending and
	 * addPending check for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Counts downloads handed to FileDownloader; when it drops to zero or below it is clamped to
	 * 0, the cache is saved if changed and the foreground notification is removed.
	 */
	private int activeDownloads;

	/**
	 * Shared by all instances and created on the first registerCache; a ConcurrentHashMap rejects
	 * null keys and values, which is why registerCache removes rather than puts a null map.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Returns null for a null or empty key, before any map is registered, or when no map is
	 * registered under the key.
	 */
	public static AudioCacheMap getCache(String key)
	{
		if (key != null && key.length() > 0)
		{
			if (caches != null)
			{
				return caches.get(key);
			}
		}
		return null;
	}

	/**
	 * A null map removes the entry and a repeated key replaces the old map; a null or empty key is
	 * ignored.
	 */
	public static void registerCache(String key, AudioCacheMap cache)
	{
		if (key != null && key.length() > 0)
		{
			if (caches == null)
			{
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cache != null)
			{
				caches.put(key, cache);
			}
			else
			{
				caches.remove(key);
			}
		}
	}

	/**
	 * Reads the persistent flag set by markNotFound; key must not be null because its length is
	 * read unchecked, and an empty key gives false.
	 */
	static boolean isNotFound(Context context, String key)
	{
		boolean rc = false;
		if (key.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				rc = prefs.getBoolean("notfound_" + key, false);
			}
		}
		return rc;
	}

	/**
	 * Stores notfound_<key> as true in the private "AudioCacheService" preferences; apply writes
	 * it asynchronously, and no code here clears the flag.
	 */
	private static void markNotFound(Context context, String key)
	{
		if (key != null && key.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putBoolean("notfound_" + key, true);
					ed.apply();
				}
			}
		}
	}

	/**
	 * Handles the saver's SAVED, CANCELLED and ERROR replies, but only for the file named in
	 * savingFileName; each reports to clients, clears savingFileName so that file can be saved
	 * again, and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Zalbetor.Kenzo.songs.music.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME");
				if (fileName != null &&
						fileName.equals(savingFileName))
				{
					// The save counts from its start, so a status change made while it ran moves
					// lastChangeTime past it and hasChanged() stays true.
					lastSaveTime = saveStartTime;

					sendSaved(fileName);
					// startSaving skips a file equal to savingFileName, so this reset is what lets
					// the same file be saved again.
					savingFileName = "";

					if (queuedFileName != null &&
							queuedFileName.length() > 0)
					{
						// load itself clears queuedFileName only when it actually starts; the next
						// line clears it even when load skipped a file already loading.
						load(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.Zalbetor.Kenzo.songs.music.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME");
				if (fileName != null &&
						fileName.equals(savingFileName))
				{
					// lastSaveTime is not moved on cancel, so hasChanged stays true and the next
					// saveIfChanged tries again.
					sendCancelled(fileName);
					savingFileName = "";

					if (queuedFileName != null &&
							queuedFileName.length() > 0)
					{
						load(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.Zalbetor.Kenzo.songs.music.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME");
				if (fileName != null &&
						fileName.equals(savingFileName))
				{
					// The error broadcast carries an empty FILE and no message, so clients cannot
					// tell which file failed.
					sendError();
					savingFileName = "";

					if (queuedFileName != null &&
							queuedFileName.length() > 0)
					{
						load(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Handles AudioCacheLoader replies. A normal load is applied only to the current file; a
	 * merge-and-delete load folds the loaded map into the current one, deletes the source file and
	 * forgets it. Not-found and error replies for a merge send nothing to clients.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Zalbetor.Kenzo.songs.music.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.Zalbetor.Kenzo.songs.music.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						if (!fileName.equals(currentFileName))
						{
							// The loaded map is looked up in the static registry under its file
							// name; if none is registered, the reply is dropped.
							AudioCacheMap nextCache = getCache(fileName);
							if (nextCache != null)
							{
								nextCache.event = deleteCallback;
								nextCache.listener = statusListener;
								// Entries of the current map are added into the loaded one, which
								// then becomes current under currentFileName.
								if (nextCache != cache && cache != null)
								{
									nextCache.addAll(cache);
								}
								cache = nextCache;

								// Re-registering under the current name makes later saves of that
								// file use the merged map; with an empty currentFileName
								// registerCache ignores the call.
								registerCache(currentFileName, cache);

								// getFileStreamPath resolves the name in the app's private files
								// directory; the delete runs asynchronously and its result is
								// ignored.
								File file = getFileStreamPath(fileName);
								String path = file.getAbsolutePath();
								if (file.exists())
								{
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(boolean success) {}
									}).execute(path);
								}

								// After the merge the source file is flagged as not found, so
								// isNotFound reports true for it from then on.
								markNotFound(AudioCacheService.this, fileName);

								if (caches != null)
								{
									caches.remove(fileName);
								}

								// Stamping a change makes hasChanged true, so the merged contents
								// are written by the next saveIfChanged.
								lastChangeTime = System.currentTimeMillis();
								sendLoaded(fileName);
							}
						}
					}
					else
					{
						// Only a load of the file that is still current is applied. A load for a
						// file that was switched away from is dropped, but it no longer blocks the
						// next load of that file.
						if (fileName.equals(currentFileName))
						{
							// loadingFileName still equals fileName here, so if setCurrent finds
							// no registered map its load(key) call is skipped rather than starting
							// the same load again; that is why the reset comes after this call.
							setCurrent(fileName, true);

							if (fileName.equals(queuedFileName))
							{
								queuedFileName = "";
							}

							lastChangeTime = System.currentTimeMillis();
							sendLoaded(fileName);

							loadingFileName = "";
						}
						else if (fileName.equals(loadingFileName))
						{
							// A stale load still clears the in-flight name so that later requests
							// for that file are not skipped.
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.Zalbetor.Kenzo.songs.music.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Only a cancel of the load in flight is reported.
				String fileName = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME");
				if (fileName != null &&
						fileName.equals(loadingFileName))
				{
					sendCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.Zalbetor.Kenzo.songs.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.Zalbetor.Kenzo.songs.music.extra.MERGE_AND_DELETE", false);
				// For a merge a missing file is only recorded as not found; no error is broadcast.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if (fileName != null &&
							fileName.equals(loadingFileName))
					{
						sendError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.Zalbetor.Kenzo.songs.music.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.Zalbetor.Kenzo.songs.music.extra.MERGE_AND_DELETE", false);
				// Errors from a merge load are dropped; only a normal load in flight reports an
				// error.
				if (!mergeAndDelete)
				{
					if (fileName != null &&
							fileName.equals(loadingFileName))
					{
						sendError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Handles FileDownloader broadcasts. An event counts when its AUDIO_CACHE_FILENAME equals the
	 * current file, or otherwise when the current map already has the URI. The terminal events
	 * DOWNLOADED, CANCELLED and ERROR release the pending entry and the active count.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String audioCacheFileName = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.AUDIO_CACHE_FILENAME");
			// False when the extra is missing, so such events depend only on cache.hasItem.
			boolean currentCache = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

			if ("com.Zalbetor.Kenzo.songs.music.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromURI = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FROM_URI");
				if (fromURI != null &&
						fromURI.length() > 0 &&
						(currentCache || cache.hasItem(fromURI)))
				{
					String toPath = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.TO_PATH");

					// The URI is marked pending here as well, so its later terminal event is
					// matched by isPending.
					cache.setStatus(fromURI, CacheState.DOWNLOADING);
					addPending(fromURI);

					sendDownloading(fromURI, toPath);
				}
			}

			// Two independent steps: update the current map when the event counts for it, then, if
			// the download was started for another cache file, hand it to AudioCacheUpdater.
			// Example: queued under file A, with B now current and B's map holding the same URI,
			// both steps run.
			if ("com.Zalbetor.Kenzo.songs.music.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FROM_URI");
				if (fromURI != null &&
						fromURI.length() > 0)
				{
					if (currentCache || cache.hasItem(fromURI))
					{
						String toPath = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.TO_PATH");

						cache.setDownloaded(fromURI, true);
						cache.setStatus(fromURI, CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.Zalbetor.Kenzo.songs.music.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.Zalbetor.Kenzo.songs.music.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null)
							{
								try
								{
									// A cancelled PendingIntent is ignored; the download still
									// counts as finished.
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Read before the URI leaves the set, since isPending would be false
						// afterwards.
						boolean pending = currentCache || isPending(fromURI);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromURI);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						sendDownloaded(fromURI, toPath);

						if (pending)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfChanged();

								// stopForeground(true) also removes the download notification.
								stopForeground(true);
							}
						}
					}

					if (!currentCache)
					{
						String toPath = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.TO_PATH");
						if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
								toPath != null && toPath.length() > 0)
						{
							Intent i = new Intent("com.Zalbetor.Kenzo.songs.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							// All of the downloader's extras are copied first, then the file, key
							// and path are set explicitly for the updater.
							i.putExtras(intent.getExtras());

							i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.KEY", fromURI);
							i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.PATH", toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			}

			// Shows progress on the foreground notification. The text is the last segment of
			// TO_PATH: "/a/b/song.mp3" gives "song.mp3", a path with only backslashes is split on
			// the last one, and a path with no separator is shown whole.
			if ("com.Zalbetor.Kenzo.songs.music.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromURI = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FROM_URI");
				if (fromURI != null &&
						fromURI.length() > 0 &&
						(currentCache || cache.hasItem(fromURI)))
				{
					long completed = intent.getLongExtra("com.Zalbetor.Kenzo.songs.music.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.Zalbetor.Kenzo.songs.music.extra.TOTAL_BYTES", 0);

					String path = "";
					String toPath = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.TO_PATH");
					if (toPath != null)
					{
						path = toPath;
						int pos = path.lastIndexOf('/');
						if (pos < 0)
						{
							pos = path.lastIndexOf('\\');
						}
						if (pos >= 0)
						{
							path = path.substring(pos + 1);
						}
					}

					// Posting under the id used by startForeground updates that same notification;
					// the byte counts are narrowed to int because setProgress takes ints.
					NotificationCompat.Builder builder = getNotificationBuilder();

					Notification notification = builder.setContentText(path)
							.setProgress((int) total, (int) completed, false).build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			// A cancel updates the item status and releases the counts, but sends no AudioCache
			// broadcast.
			if ("com.Zalbetor.Kenzo.songs.music.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FROM_URI");
				if (fromURI != null &&
						fromURI.length() > 0 &&
						(currentCache || cache.hasItem(fromURI)))
				{
					cache.setStatus(fromURI, CacheState.CANCELLED);

					// An event for the current file counts as pending even when the URI is not in
					// the set, so activeDownloads still drops.
					boolean pending = currentCache || isPending(fromURI);
					if (pending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromURI);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}

			// Errors are reported to clients before the counts are released.
			if ("com.Zalbetor.Kenzo.songs.music.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromURI = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FROM_URI");
				if (fromURI != null &&
						fromURI.length() > 0 &&
						(currentCache || cache.hasItem(fromURI)))
				{
					cache.setStatus(fromURI, CacheState.ERROR);

					String errorMessage = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// When the downloader gives a message, it is sent with the URI; otherwise
						// sendError sends an empty FILE.
						Intent i = new Intent();
						i.setAction("com.Zalbetor.Kenzo.songs.music.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);

						i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.ERROR_MESSAGE", errorMessage);
						i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.FILE", fromURI);

						broadcastManager.sendBroadcast(i);
					}
					else
					{
						sendError();
					}

					boolean pending = currentCache || isPending(fromURI);
					if (pending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromURI);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Handles AudioCacheUpdater replies for downloads recorded into a cache file other than the
	 * current one; the item is identified by KEY, not FROM_URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Zalbetor.Kenzo.songs.music.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.PATH");

					if (intent.getBooleanExtra("com.Zalbetor.Kenzo.songs.music.extra.AUTOPLAY", false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.Zalbetor.Kenzo.songs.music.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// DOWNLOADED is broadcast in both branches; only a URI still pending also
					// releases the active count.
					boolean pending = isPending(key);
					if (pending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						sendDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
					else
					{
						sendDownloaded(key, path);
					}
				}
			}

			if ("com.Zalbetor.Kenzo.songs.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// Cancel and error replies only release the counts; clients are not notified
					// here.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}

			if ("com.Zalbetor.Kenzo.songs.music.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Optional extra receiver of item status changes, called after the STATUS_CHANGE broadcast.
	 */
	private ItemStatusListener.StatusCallback listener;

	/**
	 * Set as the event of every map the service adopts, so deletions reported by the map become
	 * DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleteResult(String key, String path, boolean success)
		{
			if (success)
			{
				sendDeleted(key, path);
			}
			else
			{
				sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * statusListener is declared further down and is still null while this initialiser runs, so
	 * onCreate attaches it to the map.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);

	/**
	 * Makes the map registered under key current. With none registered, an empty map is created,
	 * registered and filled by starting a load; otherwise the existing map gets this service's
	 * callbacks and, if merge is set and it is another map, the current entries.
	 */
	final void setCurrent(String key, boolean merge)
	{
		AudioCacheMap nextCache = getCache(key);
		if (nextCache == null)
		{
			cache = new AudioCacheMap(deleteCallback);
			cache.listener = statusListener;
			registerCache(key, cache);

			// Skipped when key is already the file being loaded.
			load(key);
		}
		else
		{
			nextCache.event = deleteCallback;
			nextCache.listener = statusListener;
			if (merge && cache != null && nextCache != cache)
			{
				nextCache.addAll(cache);
			}
			// The previous map stays in the registry under its own name; only the service's
			// reference moves.
			cache = nextCache;
		}
		currentFileName = key;
	}

	private ItemStatusListener.StatusCallback statusListener = new ItemStatusListener.StatusCallback()
	{
		@Override
		public void onStatusChanged(String key, CacheState status)
		{
			// Every status change through any adopted map marks the cache as changed for
			// saveIfChanged.
			lastChangeTime = System.currentTimeMillis();
			sendStatusChange(key, status);

			if (listener != null)
			{
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * These accessors act on whichever map is current; after onDestroy the map is null, so setters
	 * do nothing and getters return false, "" or CacheItem.empty().
	 */
	public final void setItemStatus(String key, CacheState status)
	{
		if (cache != null)
		{
			cache.setStatus(key, status);
		}
	}

	public final void setItemFlag(String key, boolean flag)
	{
		if (cache != null)
		{
			cache.setDownloaded(key, flag);
		}
	}

	public final void setItemProgress(String key, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(key, progress);
		}
	}

	public final boolean hasItem(String key)
	{
		if (cache != null)
		{
			return cache.hasItem(key);
		}
		return false;
	}

	public final boolean isDownloaded(String key)
	{
		if (cache != null)
		{
			return cache.isDownloaded(key);
		}
		return false;
	}

	public final String getFilePath(String key)
	{
		if (cache != null)
		{
			return cache.getPath(key);
		}
		return "";
	}

	public final CacheItem getItem(String key)
	{
		if (cache != null)
		{
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	/**
	 * Creates the notification channel, ensures an owned map with the status listener, and
	 * registers each receiver once, guarded by its null check.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The "audio_cache" id must match the one in getNotificationBuilder; channels exist
			// only from API 26, and earlier versions ignore the id.
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// AudioCacheMap.EMPTY is replaced with a new map so that the status listener set next goes
		// on a map owned by this service.
		if (cache == null ||
				cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(deleteCallback);
		}
		cache.listener = statusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Zalbetor.Kenzo.songs.music.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.Zalbetor.Kenzo.songs.music.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.Zalbetor.Kenzo.songs.music.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.Zalbetor.Kenzo.songs.music.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.Zalbetor.Kenzo.songs.music.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Zalbetor.Kenzo.songs.music.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.Zalbetor.Kenzo.songs.music.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.Zalbetor.Kenzo.songs.music.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// Resetting the in-flight names makes sure no earlier name blocks the first save or
			// load.
			savingFileName = "";
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Zalbetor.Kenzo.songs.music.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.Zalbetor.Kenzo.songs.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.Zalbetor.Kenzo.songs.music.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.Zalbetor.Kenzo.songs.music.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Zalbetor.Kenzo.songs.music.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.Zalbetor.Kenzo.songs.music.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.Zalbetor.Kenzo.songs.music.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Receivers are unregistered first, so replies to the save started below never reach this
	 * instance.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// startSaving registers the map under the file name before starting AudioCacheSaver.
		saveIfChanged();

		if (cache != null)
		{
			// Detaching the callbacks stops the map, which stays in the registry, from calling
			// into this destroyed service.
			cache.listener = null;
			cache.event = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent's action; the intent and its action must not be null because equals
	 * is called on the action directly, and an unknown action does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.Zalbetor.Kenzo.songs.music.AudioCache.action.START"))
		{
			// starting needs no further work
		}
		else if (action.equals("com.Zalbetor.Kenzo.songs.music.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file; if both are empty,
			// startSaving ignores the request.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED a save starts only when a status change came after the last
			// save began.
			boolean onlyIfChanged = intent.getBooleanExtra("com.Zalbetor.Kenzo.songs.music.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChanged())
			{
				save(fileName);
			}
		}
		else if (action.equals("com.Zalbetor.Kenzo.songs.music.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			// load ignores an empty name and the file already loading.
			load(fileName);
		}
		else if (action.equals("com.Zalbetor.Kenzo.songs.music.AudioCache.action.SET_ITEM"))
		{
			// this action needs no work here
		}
		else if (action.equals("com.Zalbetor.Kenzo.songs.music.AudioCache.action.DOWNLOAD"))
		{
			String fromURI = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.Zalbetor.Kenzo.songs.music.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.Zalbetor.Kenzo.songs.music.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.Zalbetor.Kenzo.songs.music.extra.AUTOPLAY_INTENT");

			enqueueDownload(fromURI, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.Zalbetor.Kenzo.songs.music.AudioCache.action.DELETE"))
		{
			String fromURI = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.extra.FROM_URI");

			delete(fromURI);
		}

		// START_NOT_STICKY keeps the system from restarting the service after it is killed unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	/**
	 * Same as enqueueDownload without overwrite or autoplay.
	 */
	public final boolean download(String fromURI)
	{
		return enqueueDownload(fromURI, false, false, null);
	}

	/**
	 * Returns true if the URI is already pending, already on disk, or handed to FileDownloader;
	 * returns false with no map, an empty URI, or when NetworkPolicy.isAllowed() is false.
	 */
	public final boolean enqueueDownload(final String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean rc = false;

		boolean pending = isPending(fromURI);
		if (pending)
		{
			rc = true;
		}
		else
		{
			if (cache != null && fromURI != null && fromURI.length() > 0)
			{
				// A cached item counts only when its file still exists. Example: the flag is set
				// but the file was removed, so rc stays false and the URI is downloaded again.
				if (!overwrite && cache.isDownloaded(fromURI))
				{
					String path = cache.getPath(fromURI);
					File file = new File(path);
					if (file.exists())
					{
						rc = true;
						cache.setStatus(fromURI, CacheState.READY);

						sendAlreadyInCache(fromURI, path);
					}
				}
				if (!rc)
				{
					if (NetworkPolicy.isAllowed())
					{
						Notification notification = getNotificationBuilder().setContentText("").build();
						// The count rises only for a download handed to FileDownloader, before
						// startForeground, and each count is released by a downloaded, cancelled or
						// error event.
						activeDownloads++;

						startForeground(R.id.audio_download_notification, notification);

						cache.setStatus(fromURI, CacheState.QUEUED);

						String root = cache.getRootPath();
						File dir = new File(root);
						// Creates the cache root if missing; the result of mkdirs is not checked.
						dir.mkdirs();

						String path = cache.createPath(fromURI);
						// The target path is stored in the map before the downloader starts, so
						// getPath already gives it.
						cache.setPath(fromURI, path);

						Intent i = new Intent(this, FileDownloader.class);
						i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.FROM_URI", fromURI);
						i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.TO_PATH", cache.getPath(fromURI));

						i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.ACCEPT_HEADER", "audio/*");
						i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.AUTOPLAY", autoplay);
						// Tags the download with the cache file current now, so the receiver can
						// route it through AudioCacheUpdater if the current file changes before it
						// completes.
						i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.AUDIO_CACHE_FILENAME", currentFileName);
						i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.TIMESTAMP", System.currentTimeMillis());

						if (autoplayIntent != null)
						{
							i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.AUTOPLAY_INTENT", autoplayIntent);
						}

						// overwrite only decides whether the cache check above is skipped; the
						// downloader always receives false.
						i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.OVERWRITE", false);

						ArrayList<String> rejects = new ArrayList<String>();
						rejects.add("text/html");
						// Responses of type text/html are listed as unacceptable for the
						// downloader.
						i.putStringArrayListExtra("com.Zalbetor.Kenzo.songs.music.extra.UNACCEPTABLE_MIME_TYPES", rejects);

						startService(i);
						rc = true;

						addPending(fromURI);
					}
				}
			}
		}

		return rc;
	}

	/**
	 * Returns true whenever the map marks key as downloaded, before any deletion result is known;
	 * that result arrives later as a DELETED or ERROR broadcast. Nothing happens unless
	 * NetworkPolicy.isAllowed() is true.
	 */
	public final boolean delete(final String key)
	{
		boolean rc = false;

		if (cache != null &&
				key != null && key.length() > 0 &&
				NetworkPolicy.isAllowed())
		{
			if (cache.isDownloaded(key))
			{
				rc = true;

				String path = cache.getPath(key);
				if (path != null && path.length() > 0)
				{
					File file = new File(path);
					if (file.exists())
					{
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onComplete(boolean success)
							{
								if (success)
								{
									// cache is read when the callback runs, so it updates
									// whichever map is current at that moment.
									cache.setDownloaded(key, false);
									cache.setStatus(key, CacheState.READY);

									sendDeleted(key, path);
								}
								else
								{
									sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					}
					else
					{
						// With the file already gone the flag is cleared at once and no broadcast
						// is sent.
						cache.setDownloaded(key, false);
						cache.setStatus(key, CacheState.READY);
					}
				}
			}
		}

		return rc;
	}

	/**
	 * Saves regardless of hasChanged.
	 */
	final void save(String fileName)
	{
		startSaving(fileName, cache);
	}

	/**
	 * Starts AudioCacheLoader for fileName unless it is empty or already loading; a started load
	 * also clears a matching queued name.
	 */
	final void load(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (!fileName.equals(loadingFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME", fileName);
				loadingFileName = fileName;

				startService(intent);

				if (fileName.equals(queuedFileName))
				{
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Example: a change at 1000 ms after a save that began at 900 ms gives 1000 > 900, so true; a
	 * change at 850 ms during that same save gives false once SAVED arrives.
	 */
	private boolean hasChanged()
	{
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged()
	{
		// Saves to currentFileName; with no current file, startSaving does nothing.
		if (hasChanged())
		{
			startSaving(currentFileName, cache);
		}
	}

	/**
	 * Skips a save of the file already being saved. Starting a different file replaces
	 * savingFileName, so a reply for the earlier save is ignored by the saver receiver.
	 */
	private void startSaving(String fileName, AudioCacheMap cache)
	{
		if (fileName != null && fileName.length() > 0 && cache != null)
		{
			if (!fileName.equals(savingFileName))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(fileName, cache);
				intent.putExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME", fileName);
				savingFileName = fileName;
				// Recorded at the start so that a successful save covers only the changes made
				// before it began.
				saveStartTime = System.currentTimeMillis();

				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Created lazily on the "audio_cache" channel as an ongoing, alert-once notification, shared
	 * by the queued and progress notifications.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(),
							"audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPending(String fromURI)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		// The set ignores a URI that is already present.
		pendingDownloads.add(fromURI);
	}

	final boolean isPending(String fromURI)
	{
		// False for a null URI or when nothing is pending.
		return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
	}

	/**
	 * Like the other send methods, this sends a local broadcast with CATEGORY_DEFAULT, so only
	 * receivers registered with LocalBroadcastManager in this process get it.
	 */
	void sendSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.Zalbetor.Kenzo.songs.music.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	final void sendCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.Zalbetor.Kenzo.songs.music.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	final void sendLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.Zalbetor.Kenzo.songs.music.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.Zalbetor.Kenzo.songs.music.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	void sendDownloading(String fromURI, String toPath)
	{
		Intent i = new Intent();
		i.setAction("com.Zalbetor.Kenzo.songs.music.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.FROM_URI", fromURI);
		i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(i);
	}

	final void sendDownloaded(String fromURI, String toPath)
	{
		Intent i = new Intent();
		i.setAction("com.Zalbetor.Kenzo.songs.music.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.FROM_URI", fromURI);
		i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(i);
	}

	void sendAlreadyInCache(String fromURI, String toPath)
	{
		Intent i = new Intent();
		i.setAction("com.Zalbetor.Kenzo.songs.music.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.FROM_URI", fromURI);
		i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(i);
	}

	final void sendDeleted(String fromURI, String toPath)
	{
		Intent i = new Intent();
		i.setAction("com.Zalbetor.Kenzo.songs.music.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.FROM_URI", fromURI);
		i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Sends no ERROR_MESSAGE and an empty FILE; sendErrorFor carries both.
	 */
	final void sendError()
	{
		Intent i = new Intent();
		i.setAction("com.Zalbetor.Kenzo.songs.music.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.FILE", "");

		broadcastManager.sendBroadcast(i);
	}

	final void sendErrorFor(String file, String message)
	{
		Intent i = new Intent();
		i.setAction("com.Zalbetor.Kenzo.songs.music.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.ERROR_MESSAGE", message);
		i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.FILE", file);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * statusListener passes the item key as fileName; the status is sent by its enum name.
	 */
	void sendStatusChange(String fileName, CacheState status)
	{
		Intent i = new Intent();
		i.setAction("com.Zalbetor.Kenzo.songs.music.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.STATUS", status.name());
		i.putExtra("com.Zalbetor.Kenzo.songs.music.extra.FILE", fileName);

		broadcastManager.sendBroadcast(i);
	}
}
