/*
 * Robolectric tests of the Audio596188 activity, driven through Host. The start() helper builds
 * the activity and settles until the track list holds three rows, which every later click relies
 * on. Each test binds AudioCacheService and clears the static current playlist first, so the
 * playlist is expanded or loaded afresh. Track data comes from Host.serve responses and from the
 * shadow MediaPlayer and MediaMetadataRetriever. The tests cover saving and reloading the
 * playlist, track clicks that either play audio or keep a non-audio page, the long-click info
 * dialog, and AspectRatioImageView measuring.
 */
package com.Zalbetor.Kenzo.songs.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio596188Test {

	private Host host;

	@Before
	public void setUp() {
		host = new Host();
		host.bind(AudioCacheService.class);
		// Clearing the static playlist makes each test start as a new process would, so the
		// activity has to expand or load it again.
		Audio596188_PlaylistManager.setCurrentPlaylist(null);
	}

	private Audio596188 start() {
		Audio596188 audio = Robolectric.buildActivity(Audio596188.class).setup().get();
		ListView tracks = audio.findViewById(R.id.tracks);
		// The lists hold three tracks, so waiting for that count means the playlist is ready
		// before any click.
		host.settle(() -> tracks.getCount() == 3);
		return audio;
	}

	private static void longClick(Audio596188 audio, int position) {
		ListView tracks = audio.findViewById(R.id.tracks);
		// Calls the listener directly with a null view, passing the position as the row id too.
		tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, position, position);
	}

	private static String trackInfo() {
		// Text of the newest dialog, which is the track-info message once the lookup has finished.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void firstStartExpandsAndSavesTheTracksNextStartLoadsThem() {
		Audio596188 first = start();
		assertEquals("First Song", ((ListView) first.findViewById(R.id.tracks)).getItemAtPosition(0).toString());
		// The first start expands the playlist and saves it in the background. Settling waits for
		// that save before the cache file name is checked.
		host.settle(() -> Audio596188_PlaylistManager.readStatus(first) == PlaylistStatus.SAVED);
		assertEquals(Audio596188.CACHE_FILE, first.cacheService.currentFileName);

		// Clearing the playlist again makes the second start read the saved file, which readStatus
		// reports as FRESH rather than SAVED.
		Audio596188_PlaylistManager.setCurrentPlaylist(null);
		start();
		assertEquals(PlaylistStatus.FRESH, Audio596188_PlaylistManager.readStatus(first));
	}

	@Test
	public void pickingATrackPlaysItsStreamOrKeepsThePage() throws Exception {
		String song = Host.serve("track1.mp3", "audio/mpeg", "audio");
		// Row 1 is served as HTML, so clicking it must leave AudioService unstarted and keep the
		// page body in lastBadHtml.
		Host.serve("track2.mp3", "text/html", "<html>moved</html>");
		// Gives the shadow player a 1000 ms duration and no preparation delay for this source, so
		// it can prepare and play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Audio596188 audio = start();
		ListView tracks = audio.findViewById(R.id.tracks);

		tracks.performItemClick(null, 1, 1);
		host.settle(() -> audio.lastBadHtml != null);
		assertEquals("<html>moved</html>", audio.lastBadHtml);
		assertFalse(host.running(AudioService.class));

		tracks.performItemClick(null, 0, 0);
		// Row 0 is audio, so the service must start and play exactly the served address.
		host.settle(() -> host.running(AudioService.class) && host.service(AudioService.class).player.isPlaying());
		assertEquals(DataSource.toDataSource(song),
				shadowOf(host.service(AudioService.class).player).getDataSource());
	}

	@Test
	public void trackInfoShowsTagsPlaceholdersOrAnError() throws Exception {
		Audio596188 audio = start();
		String song = Host.serve("track1.mp3", "audio/mpeg", "audio");
		// Tags are keyed by the served address, so only row 0's lookup finds them.
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best Album");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		longClick(audio, 0);
		// A progress dialog shows first, while the lookup runs off the main thread.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		host.settle(() -> audio.showingTrackInfo);
		// The message is the title, then the three labelled tags one per line, then a blank line
		// and the description.
		assertEquals("First Song\nArtist: Ann Artist\nAlbum: Best Album\nYear: 1999\n\nThe first song", trackInfo());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Waiting for the flag to clear after dismissal keeps the next long click from meeting the
		// old dialog.
		host.settle(() -> !audio.showingTrackInfo);

		longClick(audio, 2);
		// The live row's message is read straight after the long click, with nothing after each
		// tag label.
		assertEquals("Live Radio\nArtist: \nAlbum: \nYear: \n\nA live stream", trackInfo());

		// The exception registered for row 1's address makes the lookup fail, so a toast is shown
		// instead of the info dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(Host.serve("track2.mp3", "audio/mpeg", "")),
				new IllegalArgumentException("no data"));
		longClick(audio, 1);
		host.settle(() -> audio.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void imageMeasuresToItsDrawablesAspectRatio() {
		Audio596188 audio = Robolectric.buildActivity(Audio596188.class).setup().get();
		AspectRatioImageView image = audio.findViewById(R.id.image);
		// Width is fixed at 300 and height capped at 1000. The drawable's 2:1 shape should give a
		// height of about 150, within 0.02 of the ratio.
		image.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(2.0, image.getMeasuredWidth() / (double) image.getMeasuredHeight(), 0.02);

		// a related view that is no ancestor leaves the space uncapped
		AspectRatioImageView unrelated = new AspectRatioImageView(audio, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.relatedView, "@id/status").addAttribute(R.attr.heightRatio, "0.3").build());
		((ViewGroup) audio.findViewById(R.id.root)).addView(unrelated);
		unrelated.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// With no ancestor to bound it, the view keeps the exact 300 it was given.
		assertEquals(300, unrelated.getMeasuredWidth());
	}

}
