/*
 * Callback through which a background tag lookup delivers its result.
 */
package com.Zalbetor.Kenzo.songs.music;

/**
 * Takes the result of a track-info lookup, null where no tags were found.
 */
interface TrackInfoListener {

	void onTrackInfo(TrackInfo trackInfo);

}
