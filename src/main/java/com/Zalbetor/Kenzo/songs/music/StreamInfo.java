/*
 * Built by LiveStreamInfoTask when an address answers with an audio type;
 * Audio596188.initiatePlayback plays its url.
 */
package com.Zalbetor.Kenzo.songs.music;

/**
 * A stream that answered as audio: the address to play and its content type.
 */
final class StreamInfo {

	final String url;

	final String contentType;

	StreamInfo(String url, String contentType) {
		this.url = url;
		this.contentType = contentType;
	}

}
