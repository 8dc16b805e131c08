/*
 * Room-style data access for the playlist_item table, mapping PlaylistItem objects to rows and
 * back. The constructor builds three statement adapters that bind an item's id, playlist id and
 * path into fixed SQL for insert, delete and update. Each write method runs its adapter inside its
 * own transaction on the shared database. The read method binds a playlist id, walks the cursor
 * and copies every row into a new PlaylistItem, closing the cursor and releasing the query whether
 * or not reading succeeds.
 */
package com.obtazo.swiftlink.mirror.tv.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class PlaylistItemDao_Impl implements PlaylistItemDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PlaylistItem> __insertionAdapterOfPlaylistItem;

  private final EntityDeletionOrUpdateAdapter<PlaylistItem> __deletionAdapterOfPlaylistItem;

  private final EntityDeletionOrUpdateAdapter<PlaylistItem> __updateAdapterOfPlaylistItem;

  public PlaylistItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlaylistItem = new EntityInsertionAdapter<PlaylistItem>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL so the database can pick the key for a new item; an
        // existing id replaces that row instead.
        return "INSERT OR REPLACE INTO `playlist_item` (`id`,`playlist_id`,`path`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PlaylistItem value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getPlaylistId());
        // A null path is bound as SQL NULL rather than passed to bindString.
        if (value.getPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPath());
        }
      }
    };
    this.__deletionAdapterOfPlaylistItem = new EntityDeletionOrUpdateAdapter<PlaylistItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `playlist_item` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PlaylistItem value) {
        // Deletion matches only on id; the other fields of the passed item are ignored.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfPlaylistItem = new EntityDeletionOrUpdateAdapter<PlaylistItem>(__db) {
      @Override
      public String createQuery() {
        // The id is bound both as the new value and in the WHERE clause, so the row keeps its id;
        // a constraint conflict aborts the statement.
        return "UPDATE OR ABORT `playlist_item` SET `id` = ?,`playlist_id` = ?,`path` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PlaylistItem value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getPlaylistId());
        if (value.getPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPath());
        }
        stmt.bindLong(4, value.getId());
      }
    };
  }

  @Override
  public void insert(final PlaylistItem playlistItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPlaylistItem.insert(playlistItem);
      // Marks the write to be committed; if the adapter throws, this is skipped and endTransaction
      // rolls the change back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PlaylistItem playlistItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPlaylistItem.handle(playlistItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final PlaylistItem playlistItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPlaylistItem.handle(playlistItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PlaylistItem> getAllItemsInPlaylist(final int playlistId) {
    final String _sql = "SELECT * FROM playlist_item WHERE playlist_id=?";
    // Acquires a query holder sized for one argument; it is released in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, playlistId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once, and a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      // No matching rows yield an empty list, never null.
      final List<PlaylistItem> _result = new ArrayList<PlaylistItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PlaylistItem _item;
        _item = new PlaylistItem();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpPlaylistId;
        _tmpPlaylistId = _cursor.getInt(_cursorIndexOfPlaylistId);
        _item.setPlaylistId(_tmpPlaylistId);
        final String _tmpPath;
        // Path comes back null when the stored column is NULL.
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _item.setPath(_tmpPath);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
