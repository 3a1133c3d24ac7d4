/*
 * Reads artist, album and year tags with MediaMetadataRetriever in doInBackground, then, on the
 * main thread, onPostExecute picks one of two callbacks. The volatile failed flag is the only
 * state passed between the two steps, and it is set only when the retriever throws a
 * RuntimeException.
 */
package com.Zalbetor.Kenzo.songs.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Looks up a track's artist, album and year from its address off the main thread. The result goes
 * to the listener, null where no tag is found; a lookup that fails runs the error task instead.
 */
final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {

	private final TrackInfoListener listener;

	private final Runnable errorTask;

	/**
	 * Written on the worker thread and read on the main thread, so it is volatile. An AsyncTask
	 * runs once, so the flag is never reset.
	 */
	private volatile boolean failed;

	TrackInfoTask(TrackInfoListener listener, Runnable errorTask) {
		this.listener = listener;
		this.errorTask = errorTask;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// Returning null only when all three tags are absent keeps "no tags" apart from a
			// failure, which goes to errorTask instead.
			if (artist == null && album == null && year == null) {
				return null;
			}
			return new TrackInfo(artist, album, year);
		} catch (RuntimeException e) {
			failed = true;
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing is left to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (failed) {
			errorTask.run();
		} else {
			listener.onTrackInfo(trackInfo);
		}
	}

}
