/*
 * Exercises AudioCacheService through Host. Intents built from the action prefix are run through
 * onStartCommand, and results are judged by counting the local broadcasts that listening()
 * registers. setUp serves three addresses: two audio bodies and one HTML page. The tests cover
 * downloading, repeated downloads, deletion, saving and reloading the cache map, the network
 * policy switch, a download recorded in a cache file that is no longer current, a save racing a
 * change, loader merges, and the item calls of a bound client.
 */
package com.Zalbetor.Kenzo.songs.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.Zalbetor.Kenzo.songs.music.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the service's broadcast actions; each name from listening() is appended to it.
	 */
	private static final String BROADCAST = "com.Zalbetor.Kenzo.songs.music.AudioCache.broadcast.";

	private static final String EXTRA = "com.Zalbetor.Kenzo.songs.music.extra.";

	private Host host;

	private AudioCacheService cache;

	private String a, b, page;

	@Before
	public void setUp() throws Exception {
		host = listening(new Host());
		cache = host.service(AudioCacheService.class);
		a = Host.serve("cache/a.mp3", "audio/mpeg", "first track");
		b = Host.serve("cache/b.mp3", "audio/mpeg", "second track");
		page = Host.serve("cache/page.mp3", "text/html", "<html>moved</html>");
	}

	private static Host listening(Host host) {
		// Every broadcast a test awaits must be in this list. One that is not registered is never
		// counted, and await would time out.
		for (String broadcast : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
				"SAVED", "LOADED", "STATUS_CHANGE" }) {
			host.listen(BROADCAST + broadcast);
		}
		return host;
	}

	private Intent action(String name) {
		// Explicit intent to the service, so Host.start can resolve the class from its component.
		return new Intent("com.Zalbetor.Kenzo.songs.music.AudioCache.action." + name, null, host.app, AudioCacheService.class);
	}

	private void await(String broadcast, long count) {
		// Waits for equality, not "at least", so overshooting the count also ends in a timeout.
		host.settle(() -> host.count(BROADCAST + broadcast) == count);
	}

	@Test
	public void downloadsDeletesSavesAndLoadsTracks() throws Exception {
		// No file named cache1 exists yet, so making it current ends in one ERROR broadcast.
		cache.setCurrent("cache1", false);
		await("ERROR", 1);

		assertTrue(cache.download(a));
		// The second download arrives as an intent with autoplay, and its pending intent is
		// expected to start AudioService once the download is done.
		host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", b).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(host.app, 0,
						new Intent(host.app, AudioService.class), PendingIntent.FLAG_IMMUTABLE)));
		await("DOWNLOADED", 2);
		host.settle(() -> host.running(AudioService.class));
		// Each of the two downloads announced DOWNLOADING once.
		assertEquals(2, host.count(BROADCAST + "DOWNLOADING"));
		assertEquals("first track", Files.readString(new File(cache.getFilePath(a)).toPath()));
		assertTrue(cache.isDownloaded(b));

		// Downloading a track that is already downloaded is still accepted, but it reports
		// ALREADY_IN_CACHE and leaves the foreground.
		assertTrue(cache.download(a));
		await("ALREADY_IN_CACHE", 1);
		assertTrue(shadowOf(cache).isForegroundStopped());

		// The HTML page is accepted for download but ends in ERROR, with its file removed and the
		// item not marked downloaded.
		assertTrue(cache.download(page));
		await("ERROR", 2);
		assertFalse(new File(cache.getFilePath(page)).exists());
		assertFalse(cache.isDownloaded(page));

		// The path is taken before the delete so the test can check afterwards that the file is
		// gone.
		String path = cache.getFilePath(b);
		assertTrue(cache.delete(b));
		await("DELETED", 1);
		assertFalse(new File(path).exists());
		assertFalse(cache.isDownloaded(b));

		// Clearing the recorded broadcasts restarts every count at zero. The map changed since
		// loading, so ONLY_IF_CHANGED still saves.
		host.received.clear();
		host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		await("SAVED", 1);

		// a new process has no registered map, so the file is read
		AudioCacheService.registerCache("cache1", null);
		host = listening(new Host());
		AudioCacheService next = host.service(AudioCacheService.class);
		next.setCurrent("cache1", false);
		await("LOADED", 1);
		// The reloaded map keeps a as downloaded, and keeps b as an item that is no longer
		// downloaded.
		assertTrue(next.isDownloaded(a));
		assertTrue(next.hasItem(b));
		assertFalse(next.isDownloaded(b));
	}

	@Test
	public void downloadIsRefusedWhenTheNetworkIsNot() {
		// The flag is static and shared by every test, so the finally block restores it for the
		// others.
		NetworkPolicy.allowed = false;
		try {
			assertFalse(cache.download(a));
			assertFalse(cache.hasItem(a));
			// A refused download adds no item and never goes into the foreground.
			assertNull(shadowOf(cache).getLastForegroundNotification());
		} finally {
			NetworkPolicy.allowed = true;
		}
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		cache.setCurrent("cacheA", false);
		cache.download(a);
		// Switching files before the download finishes sends its result into cacheA's file, not
		// into cacheB's map.
		cache.setCurrent("cacheB", false);
		await("DOWNLOADED", 1);
		assertFalse(cache.hasItem(a));
		assertTrue(AudioCacheLoader.load(host.app, "cacheA").isDownloaded(a));
	}

	@Test
	public void aChangeDuringASaveIsSavedNextTime() throws Exception {
		cache.setCurrent("saving", false);
		await("ERROR", 1);
		host.start(action("SAVE_CACHE"));
		// The short sleep lets the save start before the status change, so the change lands while
		// the save is running.
		Thread.sleep(5);
		cache.setItemStatus("key", CacheState.DOWNLOADING);
		await("SAVED", 1);

		// This save still happens under ONLY_IF_CHANGED, which shows the mid-save change was kept
		// as unsaved.
		host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		await("SAVED", 2);
	}

	@Test
	public void aLoadOfAnotherFileLetsItsNextLoadRun() throws Exception {
		// Writes an empty map as "later" so the loader has a file to read.
		AudioCacheSaver.save(host.app, "later", new AudioCacheMap(null));
		host.listen("com.Zalbetor.Kenzo.songs.music.AudioCacheLoader.broadcast.LOADED");
		// Loading a file that is not current broadcasts the loader's own LOADED action, not the
		// service's.
		host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "later"));
		host.settle(() -> host.count("com.Zalbetor.Kenzo.songs.music.AudioCacheLoader.broadcast.LOADED") == 1);

		cache.setCurrent("later", false);
		// LOAD_CACHE with no filename loads the current file. The earlier load of the same file
		// must not block this one.
		host.start(action("LOAD_CACHE"));
		await("LOADED", 1);
	}

	@Test
	public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
		cache.setCurrent("current", false);
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath("key", "/music/key.mp3");
		other.setDownloaded("key", true);
		AudioCacheSaver.save(host.app, "other", other);

		// Started on AudioCacheLoader itself: MERGE_AND_DELETE folds the other file's entries into
		// the current map, then removes that file.
		host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		host.settle(() -> host.count(BROADCAST + "LOADED") == 1 && !host.app.getFileStreamPath("other").exists());
		assertTrue(cache.isDownloaded("key"));
		assertEquals("/music/key.mp3", cache.getFilePath("key"));
		// After the merge, the other file reads as not found and has no registered map.
		assertTrue(AudioCacheService.isNotFound(host.app, "other"));
		assertNull(AudioCacheService.getCache("other"));
	}

	@Test
	public void itemCallsOfABoundClient() {
		@SuppressWarnings("unchecked")
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) cache.onBind(null)).getService();
		// An unknown key yields a READY item without adding it to the map.
		assertEquals(CacheState.READY, bound.getItem("key").status);
		assertFalse(bound.hasItem("key"));

		bound.setItemStatus("key", CacheState.QUEUED);
		// The same status is set twice. The status change is broadcast with the status name and
		// key as extras.
		bound.setItemStatus("key", CacheState.QUEUED);
		await("STATUS_CHANGE", 1);
		assertEquals("QUEUED", host.received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("key", host.received.get(0).getStringExtra(EXTRA + "FILE"));

		bound.setItemFlag("key", true);
		bound.setItemProgress("key", 40);
		assertTrue(bound.isDownloaded("key"));
		assertEquals(40, bound.getItem("key").progress);

		// A non-empty folder at the item's path cannot be deleted as a file. delete() therefore
		// broadcasts ERROR with the folder path and leaves the item downloaded.
		File folder = new File(host.app.getCacheDir(), "folder");
		new File(folder, "file").mkdirs();
		bound.cache.setPath("key", folder.getPath());
		assertTrue(bound.delete("key"));
		await("ERROR", 1);
		assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
				host.received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(bound.isDownloaded("key"));
	}

}
