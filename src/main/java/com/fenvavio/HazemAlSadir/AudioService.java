/*
 * Keeps in a static volatile field whichever playlist was handed over last by onPlaylistLoaded or
 * onPlaylistExpanded; getPlaylist returns null until then.
 */
package com.fenvavio.HazemAlSadir;

/**
 * Stand-in for the player, which is not part of this project: it keeps the playlist it is handed.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
