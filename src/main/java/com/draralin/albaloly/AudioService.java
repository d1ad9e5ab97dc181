/*
 * A static holder: both notify methods overwrite the same volatile field, so the last playlist
 * loaded or expanded wins.
 */
package com.draralin.albaloly;

/**
 * Only the part of the app's player that the playlist manager calls: it keeps the playlist it is
 * handed as the one it plays. The player itself is not part of this project.
 */
public class AudioService
{
	static volatile Playlist playlist;

	static void notifyPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void notifyPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
