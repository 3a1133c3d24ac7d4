/*
 * Downloads a track for the cache. Each request opens FROM_URI, optionally sends an Accept header,
 * and refuses any answer but HTTP 200 and any content type listed in UNACCEPTABLE_MIME_TYPES. It
 * streams the body into TO_PATH plus .part, broadcasting DOWNLOADING once and PROGRESS after each
 * chunk, and renames the part file to TO_PATH only after the whole body arrived. A failure deletes
 * the part file and broadcasts ERROR with the exception text; a cancel between chunks deletes it
 * and broadcasts CANCELLED.
 */
package com.Zalbetor.Kenzo.songs.music;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Its broadcasts hand the cache
 * service back its URI, path, cache file and autoplay intent.
 */
public class FileDownloader extends CacheWorker
{
	static final String EXTRA = "com.Zalbetor.Kenzo.songs.music.extra.";

	private static final String BROADCAST = "com.Zalbetor.Kenzo.songs.music.FileDownloader.broadcast.";

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		// TO_PATH itself is written only by the final rename.
		File part = new File(toPath + ".part");
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			try
			{
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				String type = connection.getContentType();
				// Parameters are cut off and the case folded: "Audio/MPEG; charset=x" becomes
				// audio/mpeg, and a missing type becomes the empty string.
				String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				List<String> rejects = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (rejects != null && rejects.contains(mimeType))
				{
					throw new IOException("Unacceptable type " + mimeType);
				}
				send(BROADCAST + "DOWNLOADING", intent);

				long total = connection.getContentLengthLong();
				long completed = 0;
				byte[] buffer = new byte[65536];
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
				{
					for (int count; (count = in.read(buffer)) >= 0;)
					{
						if (cancelled)
						{
							part.delete();
							send(BROADCAST + "CANCELLED", intent);
							return;
						}
						out.write(buffer, 0, count);
						completed += count;
						// With no known length, total is reported as the bytes so far; three
						// chunks of 65536 bytes are then reported as 196608 of 196608.
						send(BROADCAST + "PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", completed)
								.putExtra(EXTRA + "TOTAL_BYTES", total < 0 ? completed : total));
					}
				}
			}
			finally
			{
				// Runs after success, failure and cancel alike.
				connection.disconnect();
			}
			if (!part.renameTo(new File(toPath)))
			{
				throw new IOException("Unable to write " + toPath);
			}
			send(BROADCAST + "DOWNLOADED", intent);
		}
		catch (IOException e)
		{
			part.delete();
			send(BROADCAST + "ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
		}
	}

}
