/*
 * Contract for changing playlist entries and reading those that belong to one playlist id.
 */
package com.obtazo.swiftlink.mirror.tv.database;

import java.util.List;

public interface PlaylistItemDao {

    void insert(PlaylistItem playlistItem);

    void delete(PlaylistItem playlistItem);

    void update(PlaylistItem playlistItem);

    List<PlaylistItem> getAllItemsInPlaylist(int playlistId);
}
