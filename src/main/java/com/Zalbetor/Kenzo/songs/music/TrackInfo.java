/*
 * Artist, album and year are set once at construction and never change.
 */
package com.Zalbetor.Kenzo.songs.music;

/**
 * The tags of a track; a tag that was not found is null.
 */
final class TrackInfo {

	final String artist;

	final String album;

	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

}
