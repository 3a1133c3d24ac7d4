/*
 * Holds a playlist track's title, file, description and type, all fixed at construction.
 */
package com.Zalbetor.Kenzo.songs.music;

/**
 * One track of a playlist. Its file is read under the playlist's base address; a live track is a
 * stream with no tags to look up.
 */
final class AudioItem {

	final String title;

	final String file;

	final String description;

	final String trackType;

	AudioItem(String title, String file, String description, String trackType) {
		this.title = title;
		this.file = file;
		this.description = description;
		this.trackType = trackType;
	}

	final String getAddress(String baseDir) {
		return baseDir + file;
	}

	final boolean isLive() {
		// Comparing from the constant's side makes a null type count as not live.
		return "live".equals(trackType);
	}

	/**
	 * The title is what a list of tracks shows.
	 */
	@Override
	public final String toString() {
		return title;
	}

}
