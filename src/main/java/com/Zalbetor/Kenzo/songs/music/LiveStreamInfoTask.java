/*
 * Checks a track's address before playback. doInBackground probes only the first address and keeps
 * status and html in fields, which onPostExecute on the main thread passes to the listener when no
 * StreamInfo came back. A type starting with audio/ or application/ogg counts as playable, and its
 * body is left unread.
 */
package com.Zalbetor.Kenzo.songs.music;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a track's address over HTTP off the main thread. An audio answer is a stream to play; an
 * HTML page is handed back with -1, any other answer with -3, and a failed request gives -2 or the
 * HTTP status, with no page.
 */
final class LiveStreamInfoTask extends AsyncTask<String, Void, StreamInfo> {

	interface AudioLoadListener {

		void onLoaded(StreamInfo info);

		void onError(String html, int status);

	}

	private final AudioLoadListener listener;

	private String html;

	private int status;

	LiveStreamInfoTask(AudioLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			try {
				status = connection.getResponseCode();
				// A non-200 answer keeps that code as status and leaves html null.
				if (status != HttpURLConnection.HTTP_OK) {
					return null;
				}
				String type = connection.getContentType();
				if (type != null && (type.startsWith("audio/") || type.startsWith("application/ogg"))) {
					return new StreamInfo(urls[0], type);
				}
				// text/html; charset=utf-8 gives -1, text/plain gives -3, and a missing type also
				// gives -3.
				status = type != null && type.contains("html") ? -1 : -3;
				html = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Any I/O failure, including one while reading the page, replaces the status with -2.
			status = -2;
		}
		return null;
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = stream.read(buffer)) >= 0;) {
				out.write(buffer, 0, count);
			}
			// The page is decoded as UTF-8 whatever charset the answer named.
			return out.toString("UTF-8");
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info != null) {
			listener.onLoaded(info);
		} else {
			listener.onError(html, status);
		}
	}

}
