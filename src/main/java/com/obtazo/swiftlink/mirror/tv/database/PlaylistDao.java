/*
 * Contract for inserting, deleting, updating and listing all stored playlists.
 */
package com.obtazo.swiftlink.mirror.tv.database;

import java.util.List;

public interface PlaylistDao {

    void insert(Playlist playlist);

    void delete(Playlist playlist);

    void update(Playlist playlist);

    List<Playlist> getAllPlaylists();
}
