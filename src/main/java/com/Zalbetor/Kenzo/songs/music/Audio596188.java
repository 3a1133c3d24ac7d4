/*
 * Shows the playlist's tracks and hands them to the playback and cache services. On create it
 * registers for the playlist manager's local broadcasts, asks for PLAYLIST_FILE to be loaded, and
 * starts and binds the audio cache service. A not-loaded broadcast builds a new playlist from
 * resource arrays and asks for it to be expanded and saved; any other registered broadcast refills
 * the list from the manager's current playlist. A tap probes the track's address with
 * LiveStreamInfoTask and passes the answer to AudioItemLoadListener. A long press on a non-live
 * track holds a Wi-Fi lock, shows dialog 3 and runs TrackInfoTask against a timeout posted on
 * handler.
 */
package com.Zalbetor.Kenzo.songs.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Zalbetor.Kenzo.songs.music.Playlist.PlaylistFile;

/**
 * The app's screen: lists the tracks of the current playlist, plays a picked track and shows the
 * track info of a long-pressed one.
 */
public class Audio596188 extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, ServiceConnection {

	/**
	 * File name used both for the load at start and as the save target of the expand request, so a
	 * saved expansion is what the next load reads.
	 */
	static final String PLAYLIST_FILE = "playlist";

	/**
	 * Cache file the bound cache service is switched to as soon as it connects.
	 */
	static final String CACHE_FILE = "audio_cache";

	/**
	 * Extras of the EXPAND request are this prefix plus a key, as in EXTRA + "FILENAME".
	 */
	private static final String EXTRA = "com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.";

	/**
	 * If no answer comes within 15000 ms, trackInfoError ends the lookup.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000L;

	String lastBadHtml;

	/**
	 * Arguments of the track_info string of dialog 2, read when that dialog is built.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Cleared when dialog 2 is dismissed.
	 */
	boolean showingTrackInfo;

	/**
	 * Null until the cache service's binder arrives, and null again after it disconnects.
	 */
	AudioCacheService cacheService;

	private Playlist playlist;

	private ArrayAdapter<AudioItem> adapter;

	private TextView status;

	/**
	 * Made on the first long press of a non-live track; it is not reference counted, so one
	 * release frees it however many times it was acquired.
	 */
	private WifiManager.WifiLock wifiLock;

	/**
	 * The lookup in flight, which trackInfoError cancels.
	 */
	private TrackInfoTask trackInfoTask;

	/**
	 * Runs the track-info timer, and shows the messages sent to the status line.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), message -> {
		// message.what is a string resource id, as sendConnected posts it.
		status.setText(message.what);
		return true;
	});

	/**
	 * Ends a track-info lookup that failed or took too long.
	 */
	private final Runnable trackInfoError = () -> {
		// trackInfoError is both the posted timeout and the task's error callback, so removing the
		// timer here keeps a failure from being handled a second time when the timeout fires.
		stopTimerHandler();
		trackInfoTask.cancel(true);
		releaseWifiLock();
		new TrackInfoErrorTask(this).run();
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the not-loaded broadcast needs work; LOADED and EXPANDED both leave a playlist
			// with the manager to show.
			if ((Audio596188_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// No saved playlist: make a new one from the shipped arrays and save it
				Audio596188_PlaylistManager.setCurrentPlaylist(new Playlist(new PlaylistFile(), Audio596188.this));
				// SAVE_AFTER_EXPANDING with FILENAME set to PLAYLIST_FILE stores the expanded
				// playlist where the load at start looks for it.
				startService(new Intent(Audio596188_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
						Audio596188.this, Audio596188_PlaylistManager.class)
						.putExtra(EXTRA + "FILES_RES_ID", R.array.files)
						.putExtra(EXTRA + "TITLES_RES_ID", R.array.titles)
						.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions)
						.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
						.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
						.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			} else {
				playlist = Audio596188_PlaylistManager.getCurrentPlaylist();
				// Clearing first keeps a second broadcast, such as EXPANDED after an earlier one,
				// from listing the tracks twice.
				adapter.clear();
				adapter.addAll(playlist.tracks);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		status = findViewById(R.id.status);
		adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1);
		ListView tracks = findViewById(R.id.tracks);
		tracks.setAdapter(adapter);
		tracks.setOnItemClickListener(this);
		tracks.setOnItemLongClickListener(this);

		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
			filter.addAction(Audio596188_PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
		}
		// An intent filter matches a broadcast only if it lists every category the broadcast
		// carries, so senders that add CATEGORY_DEFAULT need this line.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request is sent, so its answer cannot arrive before anyone
		// listens.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		startService(Audio596188_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		startService(new Intent("com.Zalbetor.Kenzo.songs.music.AudioCache.action.START", null, this,
				AudioCacheService.class));
		// The service is started as well as bound, so unbinding in onDestroy does not by itself
		// end it.
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// The receiver and the pending timeout are removed so no callback reaches a destroyed
		// screen; the Wi-Fi lock is let go in case a lookup was still running.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(this);
		stopTimerHandler();
		releaseWifiLock();
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// Only a ServiceBinder from this process carries the service object; any other binder is
		// ignored.
		if (binder instanceof ServiceBinder) {
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.setCurrent(CACHE_FILE, false);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cacheService = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AudioItem item = adapter.getItem(position);
		// The address is the playlist's base address followed by the track's file.
		new LiveStreamInfoTask(new AudioItemLoadListener(this, item)).execute(item.getAddress(playlist.baseDir));
	}

	/**
	 * A live track has no tags to look up; any other is looked up while dialog 3 shows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		AudioItem item = adapter.getItem(position);
		if (item.isLive()) {
			new ShowTrackInfoTask(this, item).run();
			return true;
		}
		if (wifiLock == null) {
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Audio596188");
			wifiLock.setReferenceCounted(false);
		}
		// acquire is called on every long press; because the lock is not reference counted, one
		// release still frees it.
		wifiLock.acquire();
		showDialog(3);
		trackInfoTask = new TrackInfoTask(new TrackInfoCallback(this, item), trackInfoError);
		// The timeout is posted before the task starts, so trackInfoError still runs if the task
		// never answers.
		handler.postDelayed(trackInfoError, TRACK_INFO_TIMEOUT_MILLIS);
		trackInfoTask.execute(item.getAddress(playlist.baseDir));
		return true;
	}

	void initiatePlayback(AudioItem item, StreamInfo info) {
		status.setText(item.title);
		// The address that answered as audio goes to AudioService as the data of a PLAY intent.
		startService(new Intent(AudioService.ACTION_PLAY, Uri.parse(info.url), this, AudioService.class));
	}

	void stopTimerHandler() {
		// Removes a pending timeout; with none pending it does nothing.
		handler.removeCallbacks(trackInfoError);
	}

	void releaseWifiLock() {
		// isHeld keeps a lock that was never acquired, or was already released, from being
		// released.
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	void sendConnected() {
		// Posting through handler lets this be called from any thread, since the text is set on
		// the main looper.
		handler.sendEmptyMessage(R.string.connected);
	}

	/**
	 * Dialog 2 is made anew for each showing, from the track-info fields of the latest call.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setMessage(getString(R.string.track_info, trackInfoTitle, trackInfoArtist, trackInfoAlbum,
							trackInfoYear, trackInfoShoutcast, trackInfoDescription))
					.setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(dialog -> {
						showingTrackInfo = false;
						removeDialog(2);
					})
					.create();
		}
		// The activity keeps this progress dialog after the first showDialog(3) and reuses it for
		// later lookups.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

}
