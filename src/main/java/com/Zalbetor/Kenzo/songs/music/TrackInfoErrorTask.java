/*
 * Removes dialog 3 and shows a long toast that track info is unavailable, leaving the timer, wifi
 * lock and track fields unchanged.
 */
package com.Zalbetor.Kenzo.songs.music;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio596188 audio;

	TrackInfoErrorTask(Audio596188 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
