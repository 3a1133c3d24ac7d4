/*
 * Forwards the outcome of loading stream info for one audio item to the player: success starts
 * playback of that item with the info, and some failures keep the returned HTML.
 */
package com.Zalbetor.Kenzo.songs.music;

final class AudioItemLoadListener implements LiveStreamInfoTask.AudioLoadListener {
	
	final Audio596188 audio;
	
	final AudioItem item;

	AudioItemLoadListener(Audio596188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		audio.initiatePlayback(item, info);
	}
	
	@Override
	public final void onError(String html, int status) {
		// Only these two status codes keep the returned page
		switch (status) {
		case -3:
		case -1:
			// Any other status is dropped without a trace.
			audio.lastBadHtml = html;
			break;
		}
	}

}
