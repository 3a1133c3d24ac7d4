/*
 * Tests Audio596188_PlaylistManager by calling onHandleIntent on the test thread and then idling
 * the main looper, so each request's broadcasts and status can be read right after it. Intents are
 * built from the service's action prefix with a FILENAME extra, and expand() adds the resource
 * arrays for files, titles, descriptions and track types. The tests cover expanding with a save,
 * loading back, missing, unnamed or stale files, requests with no playlist or no name, and
 * cancellation. setUp clears the static current playlist, so each test starts with none.
 */
package com.Zalbetor.Kenzo.songs.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.Zalbetor.Kenzo.songs.music.Playlist.PlaylistFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PREFIX = "com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager.";

	private static final String EXTRA = "com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.";

	private Host host;

	private Audio596188_PlaylistManager manager;

	@Before
	public void setUp() {
		host = new Host();
		host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
				PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
		Audio596188_PlaylistManager.setCurrentPlaylist(null);
		// Created but never started, so each test feeds intents to it directly.
		manager = Robolectric.buildService(Audio596188_PlaylistManager.class).create().get();
	}

	/**
	 * Handles one intent as the worker thread would, then delivers its broadcasts.
	 */
	private PlaylistStatus handle(Intent intent) {
		// Clearing first means broadcasts() lists only this request's broadcasts.
		host.received.clear();
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return Audio596188_PlaylistManager.readStatus(manager);
	}

	private List<String> broadcasts() {
		// Adding 10 skips "broadcast." (ten characters), leaving names such as PLAYLIST_SAVED.
		return host.received.stream().map(intent -> intent.getAction().substring(PREFIX.length() + 10))
				.collect(Collectors.toList());
	}

	private static Intent intent(String action, String filename) {
		return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent expand(String filename) {
		return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandSavesAndLoadGivesTheTracksBack() {
		// Expanding needs a current playlist to fill; without one it fails, as
		// expandAndSaveNeedAPlaylistAndAName shows.
		Audio596188_PlaylistManager.setCurrentPlaylist(new Playlist(new PlaylistFile(), manager));
		// SAVE_AFTER_EXPANDING makes the expand also save, so the status ends as SAVED after two
		// broadcasts in that order.
		assertEquals(PlaylistStatus.SAVED, handle(expand("list")));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		Playlist expanded = Audio596188_PlaylistManager.getCurrentPlaylist();
		// The manager and AudioService hold the same playlist object.
		assertSame(expanded, AudioService.playlist);

		Audio596188_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(PlaylistStatus.FRESH, handle(Audio596188_PlaylistManager.createLoadIntent(manager, "list")));
		assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
		assertFalse(Audio596188_PlaylistManager.isLoadingOrExpanding(manager));
		Playlist loaded = Audio596188_PlaylistManager.getCurrentPlaylist();
		assertSame(loaded, AudioService.playlist);
		// The loaded broadcast carries the id of the playlist that was saved.
		assertEquals(expanded.id, host.received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(manager.getString(R.string.base_url), loaded.baseDir);
		assertEquals(3, loaded.tracks.size());
		AudioItem live = loaded.tracks.get(2);
		// Row 2's title, file, description and track type as read back from the saved file.
		assertEquals(List.of("Live Radio", "radio", "A live stream", "live"),
				List.of(live.title, live.file, live.description, live.trackType));
	}

	@Test
	public void loadReportsMissingNamelessAndStaleFiles() throws Exception {
		assertEquals(PlaylistStatus.NOT_FOUND, handle(Audio596188_PlaylistManager.createLoadIntent(manager, "none")));
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
		// A null filename gives ERROR_LOADING with an ERROR broadcast, not PLAYLIST_NOT_LOADED.
		assertEquals(PlaylistStatus.ERROR_LOADING, handle(intent("LOAD", null)));
		assertEquals(List.of("ERROR"), broadcasts());

		Audio596188_PlaylistManager.setCurrentPlaylist(new Playlist(new PlaylistFile(), manager));
		assertEquals(PlaylistStatus.SAVED, handle(intent("SAVE", "old")));
		// Sleeping 20 ms makes the saved file older than the 10 ms maximum age, so the load
		// reports STALE.
		Thread.sleep(20);
		assertEquals(PlaylistStatus.STALE,
				handle(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
	}

	@Test
	public void expandAndSaveNeedAPlaylistAndAName() {
		assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(expand("list")));
		assertEquals(List.of("ERROR"), broadcasts());
		// With no current playlist, save fails; with a playlist but no name, it fails the same
		// way.
		assertEquals(PlaylistStatus.ERROR_SAVING, handle(intent("SAVE", "list")));
		Audio596188_PlaylistManager.setCurrentPlaylist(new Playlist(new PlaylistFile(), manager));
		assertEquals(PlaylistStatus.ERROR_SAVING, handle(intent("SAVE", null)));
		assertEquals(List.of("ERROR"), broadcasts());
	}

	@Test
	public void cancelStopsLoadingAndExpanding() {
		Audio596188_PlaylistManager.setCurrentPlaylist(new Playlist(new PlaylistFile(), manager));
		// The cancel is sent through onStartCommand, and the load and expand handled after it both
		// end as cancelled.
		manager.onStartCommand(intent("CANCEL", null), 0, 1);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, handle(Audio596188_PlaylistManager.createLoadIntent(manager, "list")));
		assertEquals(List.of("ERROR"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, handle(expand("list")));
	}

}
