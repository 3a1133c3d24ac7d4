/*
 * Holds a playlist in its three forms. Playlist is the fixed in-memory form, PlaylistFile is the
 * mutable form that reads and writes the stored layout, and PlaylistExpander builds a PlaylistFile
 * from parallel arrays. The Playlist constructor copies a PlaylistFile, making its track list
 * unmodifiable. Loading and expanding check a volatile cancel state between tracks, so another
 * thread can stop them early.
 */
package com.Zalbetor.Kenzo.songs.music;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A named list of tracks read under one base address.
 */
public class Playlist {

	final String id;

	final String name;

	String baseDir;

	String titleSource;

	String fileSource;

	String descriptionSource;

	final List<AudioItem> tracks;

	/**
	 * A file with no id makes a new playlist; one with no base address takes the base_url setting.
	 */
	Playlist(PlaylistFile file, Context context) {
		id = file.id != null ? file.id : UUID.randomUUID().toString();
		name = file.name;
		baseDir = file.baseDir != null ? file.baseDir : context.getString(R.string.base_url);
		titleSource = file.titleSource;
		fileSource = file.fileSource;
		descriptionSource = file.descriptionSource;
		// Copied, so later changes to the file's list do not reach this playlist.
		tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(file.tracks));
	}

	/**
	 * A playlist as it is stored in the app's private files.
	 */
	static class PlaylistFile {

		enum PlaylistFileState {
			NEW, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED
		}

		/**
		 * Volatile, so a cancel set on another thread is seen by the loading loop.
		 */
		volatile PlaylistFileState state = PlaylistFileState.NEW;

		/**
		 * Set by write to the time of writing, and by load to the stored value.
		 */
		long savedTime;

		String id, name, baseDir, titleSource, fileSource, descriptionSource;

		final List<AudioItem> tracks = new ArrayList<AudioItem>();

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			baseDir = playlist.baseDir;
			titleSource = playlist.titleSource;
			fileSource = playlist.fileSource;
			descriptionSource = playlist.descriptionSource;
			tracks.addAll(playlist.tracks);
		}

		boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		/**
		 * A missing file throws FileNotFoundException. A cancel stops the reading between tracks.
		 */
		void load(Context context, String filename) throws IOException {
			state = PlaylistFileState.LOADING;
			// Stored layout: saved time, then id, name, base address and the three sources, a
			// track count, then title, file, description and type for each track. A string written
			// as null comes back as the empty string, so a loaded playlist keeps an empty base
			// address instead of taking base_url.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				savedTime = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				baseDir = in.readUTF();
				titleSource = in.readUTF();
				fileSource = in.readUTF();
				descriptionSource = in.readUTF();
				// A cancel leaves the remaining tracks unread.
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
					tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
			} catch (IOException e) {
				// The file is marked ERROR and the exception goes on to the caller.
				state = PlaylistFileState.ERROR;
				throw e;
			}
			// Only LOADING becomes LOADED, so a cancel during the read leaves the state CANCELLED.
			if (state == PlaylistFileState.LOADING) {
				state = PlaylistFileState.LOADED;
			}
		}

		void write(DataOutputStream out) throws IOException {
			// savedTime changes even if the write then fails.
			savedTime = System.currentTimeMillis();
			out.writeLong(savedTime);
			for (String text : new String[] { id, name, baseDir, titleSource, fileSource, descriptionSource }) {
				writeText(out, text);
			}
			out.writeInt(tracks.size());
			for (AudioItem item : tracks) {
				writeText(out, item.title);
				writeText(out, item.file);
				writeText(out, item.description);
				writeText(out, item.trackType);
			}
		}

		private static void writeText(DataOutputStream out, String text) throws IOException {
			// writeUTF cannot take null, so null is written as the empty string.
			out.writeUTF(text != null ? text : "");
		}

		Playlist build() {
			return new Playlist(this, null);
		}

	}

	/**
	 * Makes the tracks of a playlist from parallel arrays, one track an index.
	 */
	static class PlaylistExpander {

		enum PlaylistExpanderState {
			QUEUED, RUNNING, DONE, CANCELLED
		}

		volatile PlaylistExpanderState state = PlaylistExpanderState.QUEUED;

		final String id;

		final String name;

		String baseDir, titleSource, fileSource, descriptionSource;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			state = PlaylistExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistExpanderState.CANCELLED;
		}

		/**
		 * Gives a builder of the expanded playlist; a cancel stops it between tracks.
		 */
		PlaylistFile expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			PlaylistFile file = new PlaylistFile();
			file.id = id;
			file.name = name;
			file.baseDir = baseDir;
			file.titleSource = titleSource;
			file.fileSource = fileSource;
			file.descriptionSource = descriptionSource;
			// A cancel that came first is kept, because the state moves to RUNNING or DONE only
			// while not cancelled.
			if (!isCancelled()) {
				state = PlaylistExpanderState.RUNNING;
			}
			// All four arrays are read at the same index, so titles, descriptions and trackTypes
			// must be at least as long as files; a cancelled expand returns the tracks made so
			// far.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				file.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = PlaylistExpanderState.DONE;
			}
			return file;
		}

	}

}
