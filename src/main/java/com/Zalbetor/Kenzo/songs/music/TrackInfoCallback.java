/*
 * Shows the track info dialog for an item once a lookup returns, filling artist, album and year
 * from the result when there is one.
 */
package com.Zalbetor.Kenzo.songs.music;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio596188 audio;
	
	final AudioItem item;

	TrackInfoCallback(Audio596188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopTimerHandler();

		audio.trackInfoTitle = item.title;
		
		// A null result empties these fields instead of keeping an earlier track's values.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;
		audio.sendConnected();
		
		audio.showingTrackInfo = true;
		// Here the wifi lock is released only after the fields are set and the connection is sent,
		// later than in ShowTrackInfoTask.
		audio.releaseWifiLock();
		audio.showDialog(2);
	}

}
