package com.rennelin.djmalaysiafullbass;

//======================================================================================================================
/**
 *
 * The audio service's part that the playlist manager calls: it keeps the album and track covers
 * of the playlist last loaded or expanded.
 *
 **/
public final class AudioService {

	// Covers of the playlist last loaded or expanded
	static String albumCover, trackCover;

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Cache the album covers of a playlist that has been loaded.
	 *
	 * @param playlist The playlist loaded.
	 *
	 **/
	static void onPlaylistLoaded(Playlist playlist) {
		keepCovers(playlist);
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Cache the album covers of a playlist that has been expanded.
	 *
	 * @param playlist The playlist expanded.
	 *
	 **/
	static void onPlaylistExpanded(Playlist playlist) {
		keepCovers(playlist);
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Keep the covers of a playlist, or its default covers where it has none.
	 *
	 * @param playlist The playlist whose covers are kept.
	 *
	 **/
	private static void keepCovers(Playlist playlist) {
		albumCover = playlist.albumCover != null ? playlist.albumCover : playlist.defaultAlbumCover;
		trackCover = playlist.trackCover != null ? playlist.trackCover : playlist.defaultTrackCover;
	}
}
//**********************************************************************************************************************
