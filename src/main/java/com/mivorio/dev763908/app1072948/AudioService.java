package com.mivorio.dev763908.app1072948;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of the playlist that a screen hands it.
 */
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    /** The running service, which the PlaylistManagers tell of the playlists they read. */
    private static volatile AudioService running;

    private Playlist playlist;

    /** A PlaylistManager has loaded this playlist. */
    static void onPlaylistLoaded(Playlist loaded) {
        updatePlaylist(loaded);
    }

    /** A PlaylistManager has expanded this playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        updatePlaylist(expanded);
    }

    /** Takes the playlist when it is the list that the service holds. */
    private static void updatePlaylist(Playlist update) {
        AudioService service = running;
        if (service != null && service.playlist != null && update != null
                && service.playlist.id != null && service.playlist.id.equals(update.id)) {
            service.playlist = update;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
