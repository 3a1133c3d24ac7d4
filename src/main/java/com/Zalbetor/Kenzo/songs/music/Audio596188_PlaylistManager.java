package com.Zalbetor.Kenzo.songs.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.Zalbetor.Kenzo.songs.music.Playlist.PlaylistExpander;
import com.Zalbetor.Kenzo.songs.music.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.Zalbetor.Kenzo.songs.music.Playlist.PlaylistFile;
import com.Zalbetor.Kenzo.songs.music.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread. Each
 * step's status is persisted so readStatus can see it from other components, and results go out as
 * local broadcasts.
 */
public class Audio596188_PlaylistManager extends IntentService {
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the loaded playlist outlives any single service instance.
	 */
	private static Playlist currentPlaylist = null;
	
	private volatile PlaylistFile playlistFile;
	
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;


	
	public Audio596188_PlaylistManager() {
		super("Audio596188_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager.action.LOAD", null, context,
				Audio596188_PlaylistManager.class);
		intent.putExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, so a file of any age is accepted.
		intent.putExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new PlaylistFile();
		try {
			long nowMillis = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A cancelled or failed load returns null. A failed one sets ERROR_LOADING; the
			// caller then reports either CANCELLED_LOADING or PLAYLIST_NOT_LOADED.
			if (playlistFile.state == PlaylistFileState.ERROR) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (playlistFile.isCancelled() || playlistFile.state == PlaylistFileState.ERROR) {
				return null;
			}
			// Example: with a one-day max age, a file saved 25 hours ago is STALE. So is one
			// with a future timestamp, since its age is negative.
			long ageMillis = nowMillis - playlistFile.savedTime;
			if (maxAgeMillis > 0) {
				if (ageMillis < 0 || ageMillis > maxAgeMillis) {
					// Set status to STALE
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			
			// Build playlist
			playlist = new Playlist(playlistFile, this);
			
			// Set status to FRESH
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is notified before currentPlaylist is set and before
			// PLAYLIST_LOADED is broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// Set status to NOT FOUND
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			// Set status to ERROR LOADING
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences("com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// A stored name that matches no constant makes valueOf throw.
			status = PlaylistStatus.valueOf(statusText);
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		// Action and broadcast names share this prefix. Extras use
		// com.Zalbetor.Kenzo.songs.music.PlaylistManager. instead.
		return "com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename writes nothing. It ends in ERROR_SAVING
		// and an ERROR broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Set status to ERROR SAVING
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Send ERROR broadcast
			broadcastError(filename, null);
			
			// Exit now
			return;
		}
		
		// Set status to SAVING
		setStatus(PlaylistStatus.SAVING);
		
		// Create a PlaylistFile object and save it as DataOutputStream
		playlistFile = new PlaylistFile(playlist);
		DataOutputStream stream = null;
		
		try {
			playlistFile.state = PlaylistFileState.SAVING;
			try {
				// Open playlist file for output
				stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				
				playlistFile.write(stream);
				playlistFile.state = PlaylistFileState.SAVED;
			} catch (IOException e) {
				playlistFile.state = PlaylistFileState.ERROR;
				throw e;
			} finally {
				// The stream is flushed and closed even after a failed write or flush. An
				// IOException from either also reaches the outer catch and becomes ERROR_SAVING.
				if (stream != null) {
					try {
						stream.flush();
					} finally {
						stream.close();
					}
				}
			}

			// Set status to SAVED
			setStatus(PlaylistStatus.SAVED);
						
			// Send PLAYLIST SAVED broadcast
			Intent intent = new Intent();
			intent.setAction("com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();

			// Set status to ERROR SAVING
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Send ERROR broadcast
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		// Save status
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers set the status before calling this.
		intent.putExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If not currently SAVING and not finished loading, set cancelled
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.state == PlaylistFileState.LOADING
					|| playlistFile.state == PlaylistFileState.SAVING) {
				
				playlistFile.state = PlaylistFileState.CANCELLED;
			}
		}
		
		// If not finished expanding, set cancelled
		if (playlistExpander != null) {
			if (playlistExpander.state == PlaylistExpanderState.RUNNING
					|| playlistExpander.state == PlaylistExpanderState.QUEUED) {
				
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if ("com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager.action.LOAD".equals(action)) {
			// Set status to LOADING
			setStatus(PlaylistStatus.LOADING);
    		
			// Load File and Create Playlist
			String filename = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.FILENAME");
			// A one-day default applies only when the extra is missing; createLoadIntent always
			// sends 0.
			long maxAgeMillis = intent.getLongExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
	
			// If no filename, error has occurred
			if (filename == null || "".equals(filename)) {
				// Set status to ERROR LOADING
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				// Send ERROR broadcast
				broadcastError(filename, null);
				
				// Exit now
				return;
			}
	
			// Load playlist
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after loading and takes precedence over a null result.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				// Set status to CANCELLED loading
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				// Send ERROR broadcast
				broadcastError(filename, null);
				
				return;
			}

			// Exit early if playlist can't be loaded (leaving error status untouched)
			if (playlist == null) {
				// Send NOT LOADED broadcast
				Intent msgIntent = new Intent();
				msgIntent.setAction("com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				msgIntent.putExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.STATUS", status.name());
				msgIntent.putExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(msgIntent);
				
				return;
			}
			
			// Playlist is loaded; broadcast message
			Intent msgIntent = new Intent();
			msgIntent.setAction("com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager.broadcast.PLAYLIST_LOADED");
			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set current playlist
			currentPlaylist = playlist;
			
			// Send message to activity
			msgIntent.putExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.FILENAME", filename);
			msgIntent.putExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(msgIntent);
		} else if ("com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager.action.EXPAND".equals(action)) {
			// Set status to EXPANDING
			setStatus(PlaylistStatus.EXPANDING);
			
			// Grab existing playlist
			Playlist playlist = null;
			// Expansion needs an already loaded playlist; without one it ends in ERROR_EXPANDING
			// with no ID.
			Playlist existingPlaylist = currentPlaylist;
			if (existingPlaylist != null) {
				// Grab ID
				String playlistId = existingPlaylist.id;
				
				// Load from resources, expand, and create new playlist
				boolean save = false;
							
				// Get the Intent's extras
				int filesId = intent.getIntExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra(
						"com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra(
						"com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				// Optional filename and save setting for expanded playlist
				String filename = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.FILENAME");
				// The save flag is read whenever the filename is not empty, including when it is
				// null. savePlaylist then rejects a null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(
							"com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				if (cancelled) {
					// Set status to CANCELLED expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// Send ERROR broadcast
					broadcastError(null, existingPlaylist.id);
					
					return;
				} else {
					// Get resources
					Resources resources = getResources();
					if (resources != null) {
						// Create playlist expander
						playlistExpander = new PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
						// Get arrays
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						// Copy in existing (minimal) data
						playlistExpander.baseDir = existingPlaylist.baseDir;
						playlistExpander.titleSource = existingPlaylist.titleSource;
						playlistExpander.fileSource = existingPlaylist.fileSource;
						playlistExpander.descriptionSource = existingPlaylist.descriptionSource;
						
						// Expand to a builder
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Set status to CANCELLED expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// Send ERROR broadcast
					broadcastError(null, playlistId);
					
					return;
				}
	
				if (playlist != null) {
					// Set status to EXPANDED
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives the expanded playlist, before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					
					// Playlist is loaded; broadcast message
					Intent msgIntent = new Intent();
					msgIntent.setAction(
							"com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set current playlist
					currentPlaylist = playlist;
					
					// Send message to activity
					msgIntent.putExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(msgIntent);
					
					// Save playlist if requested
					if (save) {
						// The save runs after PLAYLIST_EXPANDED is sent, so a save error can
						// follow a success broadcast.
						savePlaylist(playlist, filename);
					}
				} else {
					// Set status to ERROR expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Send ERROR broadcast
					broadcastError(null, playlistId);
				}
			} else {
				// Set status to ERROR expanding
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				// Send ERROR broadcast
				broadcastError(null, null);
			}
		} else if ("com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager.action.SAVE".equals(action)) {
			// Set status to SAVING
			setStatus(PlaylistStatus.SAVING);
			
			// Save current playlist
			String filename = intent.getStringExtra("com.Zalbetor.Kenzo.songs.music.PlaylistManager.extra.FILENAME");
			
			savePlaylist(currentPlaylist, filename);
		} else if ("com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do here
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread, so these flags can be raised while the
			// worker is still busy with an earlier intent.
			if ("com.Zalbetor.Kenzo.songs.music.Audio596188.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = PlaylistFileState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stopping leads to onDestroy, which also cancels any queued or running expansion.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
