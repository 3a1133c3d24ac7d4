/*
 * Shows the track info dialog for an item from its title and description alone, after removing
 * dialog 3, stopping the timer handler and releasing the wifi lock.
 */
package com.Zalbetor.Kenzo.songs.music;

final class ShowTrackInfoTask implements Runnable {
	
	final Audio596188 audio;
	
	final AudioItem item;

	ShowTrackInfoTask(Audio596188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTimerHandler();
		audio.releaseWifiLock();

		// These fields live on the shared player, so each one is overwritten here and no value
		// from an earlier track remains.
		audio.trackInfoTitle = item.title;
		
		// Show Placeholders
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;
		audio.sendConnected();
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
