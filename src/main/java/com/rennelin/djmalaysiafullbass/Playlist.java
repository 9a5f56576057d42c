package com.rennelin.djmalaysiafullbass;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

//======================================================================================================================
/**
 *
 * A playlist: its id, name, album and track covers, and its tracks.
 *
 **/
public class Playlist {

	// Identifier and name of the playlist
	final String id, name;

	// Covers of the album and of the tracks, each with the default used in its place
	String albumCover, defaultAlbumCover, trackCover, defaultTrackCover;

	// The tracks of the playlist, in order
	final List<Track> tracks = new ArrayList<>();

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * One track of a playlist.
	 *
	 **/
	static class Track {

		// The audio file, its title, description and type
		final String file, title, description, trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Create an empty playlist.
	 *
	 * @param id   The identifier of the playlist.
	 * @param name The name of the playlist.
	 *
	 **/
	private Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Build a playlist from the data loaded by a file storage.
	 *
	 * @param storage The file storage that has loaded the playlist.
	 * @param context The context the playlist is loaded in.
	 *
	 **/
	Playlist(FileStorage storage, Context context) {
		this(storage.playlist.id, storage.playlist.name);
		albumCover = storage.playlist.albumCover;
		defaultAlbumCover = storage.playlist.defaultAlbumCover;
		trackCover = storage.playlist.trackCover;
		defaultTrackCover = storage.playlist.defaultTrackCover;
		tracks.addAll(storage.playlist.tracks);
	}

	//==================================================================================================================
	/**
	 *
	 * Loads a playlist from, or saves it to, a file in the app's files directory, with the time of
	 * saving. A cancel request set on its state while it reads makes it stop and report cancelled.
	 *
	 **/
	static class FileStorage {

		// States of the loading or saving process
		enum State { PENDING, RUNNING, CANCEL_REQUESTED, CANCELLED }

		// State of the loading or saving process
		volatile State state = State.PENDING;

		// Time the playlist was saved at, in milliseconds since the epoch
		long timestamp;

		// The playlist loaded or to be saved
		private Playlist playlist;

		//--------------------------------------------------------------------------------------------------------------
		/**
		 *
		 * Create a file storage to load a playlist with.
		 *
		 **/
		FileStorage() {
		}

		//--------------------------------------------------------------------------------------------------------------
		/**
		 *
		 * Create a file storage to save a playlist with.
		 *
		 * @param playlist The playlist to be saved.
		 *
		 **/
		FileStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		//--------------------------------------------------------------------------------------------------------------
		/**
		 *
		 * Tell if the loading or saving process has been cancelled, or asked to be.
		 *
		 **/
		boolean isCancelled() {
			return state == State.CANCEL_REQUESTED || state == State.CANCELLED;
		}

		//--------------------------------------------------------------------------------------------------------------
		/**
		 *
		 * Load the playlist from a file, unless a cancel request comes first.
		 *
		 * @param context  The context whose files directory holds the file.
		 * @param filename The name of the file.
		 * @throws java.io.FileNotFoundException If there is no such file.
		 * @throws IOException If the file can't be read.
		 *
		 **/
		void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				timestamp = in.readLong();
				Playlist loaded = new Playlist(readString(in), readString(in));
				loaded.albumCover = readString(in);
				loaded.defaultAlbumCover = readString(in);
				loaded.trackCover = readString(in);
				loaded.defaultTrackCover = readString(in);
				for (int count = in.readInt(); count > 0; count--) {
					if (state == State.CANCEL_REQUESTED) {
						state = State.CANCELLED;
						return;
					}
					loaded.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
				}
				playlist = loaded;
			} finally {
				in.close();
			}
		}

		//--------------------------------------------------------------------------------------------------------------
		/**
		 *
		 * Save the playlist to a file, stamped with the current time.
		 *
		 * @param context  The context whose files directory holds the file.
		 * @param filename The name of the file.
		 * @throws IOException If the file can't be written.
		 *
		 **/
		void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			timestamp = System.currentTimeMillis();
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				out.writeLong(timestamp);
				writeString(out, playlist.id);
				writeString(out, playlist.name);
				writeString(out, playlist.albumCover);
				writeString(out, playlist.defaultAlbumCover);
				writeString(out, playlist.trackCover);
				writeString(out, playlist.defaultTrackCover);
				out.writeInt(playlist.tracks.size());
				for (Track track : playlist.tracks) {
					writeString(out, track.file);
					writeString(out, track.title);
					writeString(out, track.description);
					writeString(out, track.trackType);
				}
			} finally {
				out.close();
			}
		}

		//--------------------------------------------------------------------------------------------------------------
		/**
		 *
		 * Write a string that may be null.
		 *
		 **/
		private static void writeString(DataOutputStream out, String value) throws IOException {
			out.writeBoolean(value != null);
			if (value != null) {
				out.writeUTF(value);
			}
		}

		//--------------------------------------------------------------------------------------------------------------
		/**
		 *
		 * Read a string written by writeString.
		 *
		 **/
		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	//==================================================================================================================
	/**
	 *
	 * Builds a playlist's tracks from its string arrays, checking for cancellation between tracks.
	 *
	 **/
	static class Expander {

		// States of the expansion
		enum State { PENDING, RUNNING }

		// State of the expansion
		volatile State state = State.PENDING;

		// Covers given to the expanded playlist
		String albumCover, defaultAlbumCover, trackCover, defaultTrackCover;

		// If true, the expansion has been cancelled
		private volatile boolean cancelled;

		// The playlist being expanded
		private final Playlist playlist;

		//--------------------------------------------------------------------------------------------------------------
		/**
		 *
		 * Create an expander for a playlist.
		 *
		 * @param id   The identifier of the playlist.
		 * @param name The name of the playlist.
		 *
		 **/
		Expander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		//--------------------------------------------------------------------------------------------------------------
		/**
		 *
		 * Add a track for each file, until the expansion is cancelled.
		 *
		 * @param files        The audio files of the tracks.
		 * @param titles       Their titles.
		 * @param descriptions Their descriptions.
		 * @param trackTypes   Their types.
		 * @return             This expander, to build the playlist with.
		 *
		 **/
		Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = State.RUNNING;
			for (int i = 0; i < files.length && !cancelled; i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		//--------------------------------------------------------------------------------------------------------------
		/**
		 *
		 * Return the expanded playlist, with the covers given to this expander.
		 *
		 **/
		Playlist build() {
			playlist.albumCover = albumCover;
			playlist.defaultAlbumCover = defaultAlbumCover;
			playlist.trackCover = trackCover;
			playlist.defaultTrackCover = defaultTrackCover;
			return playlist;
		}

		//--------------------------------------------------------------------------------------------------------------
		/**
		 *
		 * Ask the expansion to stop.
		 *
		 **/
		void cancel() {
			cancelled = true;
		}

		//--------------------------------------------------------------------------------------------------------------
		/**
		 *
		 * Tell if the expansion has been cancelled.
		 *
		 **/
		boolean isCancelled() {
			return cancelled;
		}
	}
}
//**********************************************************************************************************************
