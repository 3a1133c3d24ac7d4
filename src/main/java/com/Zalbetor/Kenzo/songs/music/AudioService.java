/*
 * Plays audio for PLAY intents. Each PLAY reuses one MediaPlayer, reset between sources, and
 * prepares the data URI asynchronously; onPrepared starts playback once preparation ends. The
 * player is made on the first PLAY and released when the service is destroyed. Binding is refused
 * by returning null.
 */
package com.Zalbetor.Kenzo.songs.music;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service: plays the stream address of a PLAY intent with a MediaPlayer, and keeps the
 * playlist that the playlist manager last loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	static final String ACTION_PLAY = "com.Zalbetor.Kenzo.songs.music.AudioService.action.PLAY";

	/**
	 * Written by the static callbacks from any thread; volatile makes the latest write visible to
	 * readers.
	 */
	static volatile Playlist playlist;

	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			if (player == null) {
				player = new MediaPlayer();
				player.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
				player.setOnPreparedListener(this);
			} else {
				// reset brings a used player back to idle, the only state in which setDataSource
				// is allowed.
				player.reset();
			}
			try {
				player.setDataSource(intent.getDataString());
				player.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
				// After a failed setDataSource the player is reset, so the next PLAY starts from
				// idle.
				player.reset();
			}
		}
		// The service is not restarted with a null intent after its process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
