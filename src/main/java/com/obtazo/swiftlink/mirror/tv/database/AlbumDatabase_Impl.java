package com.obtazo.swiftlink.mirror.tv.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import app.cloud2.CloudItemDao;
import app.cloud2.CloudItemDaoImpl;
import app.cloud2.DeviceDao;
import app.cloud2.DeviceDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room implementation of AlbumDatabase: schema version 4 with tables Device, Playlist,
 * playlist_item and CloudItemInfo. The table SQL, the validation maps and the identity hash must
 * change together.
 */
@SuppressWarnings("unchecked")
public final class AlbumDatabase_Impl extends AlbumDatabase {
  private volatile DeviceDao playlistDao;

  private volatile CloudItemDao cloudItemDao;

  @Override
  protected InvalidationTracker e() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the created tables exactly, or observers are not told about changes
    // to a table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Device","Playlist","playlist_item","CloudItemInfo");
  }

  @Override
  protected f3.c_2 f(DatabaseConfiguration config) {
    // 4 is the schema version. A file that stores a different version goes through Room's upgrade
    // path instead of the create path.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void a(f3.b_2 _db) {
        // Unique index on key: inserting a second row with the same key fails unless the insert
        // uses a conflict clause.
        _db.g("CREATE TABLE IF NOT EXISTS `Device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `key` TEXT, `type` INTEGER)");
        _db.g("CREATE UNIQUE INDEX IF NOT EXISTS `index_Device_key` ON `Device` (`key`)");
        _db.g("CREATE TABLE IF NOT EXISTS `Playlist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT)");
        _db.g("CREATE UNIQUE INDEX IF NOT EXISTS `index_Playlist_name` ON `Playlist` (`name`)");
        // playlist_id is NOT NULL but has no foreign key, so deleting a Playlist leaves its items
        // in place.
        _db.g("CREATE TABLE IF NOT EXISTS `playlist_item` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlist_id` INTEGER NOT NULL, `path` TEXT)");
        // group is backquoted because GROUP is an SQL keyword. Any hand-written query on this
        // column needs the same quoting.
        _db.g("CREATE TABLE IF NOT EXISTS `CloudItemInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `key` TEXT, `mimeType` TEXT, `provider` TEXT, `identifier` TEXT, `parentIdentifier` TEXT, `fileSize` INTEGER NOT NULL, `modifiedDate` INTEGER NOT NULL, `createdDate` INTEGER NOT NULL, `thumbnailURL` TEXT, `rotation` INTEGER NOT NULL, `isFolder` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `localFilePath` TEXT, `localThumbnailPath` TEXT, `group` TEXT)");
        _db.g("CREATE UNIQUE INDEX IF NOT EXISTS `index_CloudItemInfo_key` ON `CloudItemInfo` (`key`)");
        _db.g("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash passed to RoomOpenHelper below. Room compares them
        // on open to detect a stored schema that differs from this code.
        _db.g("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '35fdd40611b5b6dc9189762438a1d7bb')");
      }

      @Override
      public void b(f3.b_2 _db) {
        // Drops every table, so all stored data is lost.
        _db.g("DROP TABLE IF EXISTS `Device`");
        _db.g("DROP TABLE IF EXISTS `Playlist`");
        _db.g("DROP TABLE IF EXISTS `playlist_item`");
        _db.g("DROP TABLE IF EXISTS `CloudItemInfo`");
        if (AlbumDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = AlbumDatabase_Impl.this.h.size(); _i < _size; _i++) {
            AlbumDatabase_Impl.this.h.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(f3.b_2 _db) {
        if (AlbumDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = AlbumDatabase_Impl.this.h.size(); _i < _size; _i++) {
            AlbumDatabase_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(f3.b_2 _db) {
        AlbumDatabase_Impl.this.a = _db;
        AlbumDatabase_Impl.this.m(_db);
        if (AlbumDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = AlbumDatabase_Impl.this.h.size(); _i < _size; _i++) {
            AlbumDatabase_Impl.this.h.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(f3.b_2 _db) {
      }

      @Override
      public void f(f3.b_2 _db) {
        e3.c_2.a(_db);
      }

      // Compares each table on disk with its expected shape in the order Device, Playlist,
      // playlist_item, CloudItemInfo. It returns at the first mismatch with both descriptions in
      // the message.
      @Override
      protected RoomOpenHelper.ValidationResult g(f3.b_2 _db) {
        final HashMap<String, e3.e_2.a_2> _columnsDevice = new HashMap<String, e3.e_2.a_2>(4);
        // The boolean is true exactly for columns declared NOT NULL above, and the 1 after it
        // marks only id as the primary key. Keep these in step with the CREATE statements.
        _columnsDevice.put("id", new e3.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsDevice.put("name", new e3.e_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsDevice.put("key", new e3.e_2.a_2("key", "TEXT", false, 0, null, 1));
        _columnsDevice.put("type", new e3.e_2.a_2("type", "INTEGER", false, 0, null, 1));
        final HashSet<e3.e_2.b_2> _foreignKeysDevice = new HashSet<e3.e_2.b_2>(0);
        final HashSet<e3.e_2.d_2> _indicesDevice = new HashSet<e3.e_2.d_2>(1);
        _indicesDevice.add(new e3.e_2.d_2("index_Device_key", true, Arrays.asList("key")));
        final e3.e_2 _infoDevice = new e3.e_2("Device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        final e3.e_2 _existingDevice = e3.e_2.a(_db, "Device");
        if (!_infoDevice.equals(_existingDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "Device(com.obtazo.swiftlink.mirror.tv.database.Device).\n"
                  + " Expected:\n" + _infoDevice + "\n"
                  + " Found:\n" + _existingDevice);
        }
        final HashMap<String, e3.e_2.a_2> _columnsPlaylist = new HashMap<String, e3.e_2.a_2>(2);
        _columnsPlaylist.put("id", new e3.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsPlaylist.put("name", new e3.e_2.a_2("name", "TEXT", false, 0, null, 1));
        final HashSet<e3.e_2.b_2> _foreignKeysPlaylist = new HashSet<e3.e_2.b_2>(0);
        final HashSet<e3.e_2.d_2> _indicesPlaylist = new HashSet<e3.e_2.d_2>(1);
        _indicesPlaylist.add(new e3.e_2.d_2("index_Playlist_name", true, Arrays.asList("name")));
        final e3.e_2 _infoPlaylist = new e3.e_2("Playlist", _columnsPlaylist, _foreignKeysPlaylist, _indicesPlaylist);
        final e3.e_2 _existingPlaylist = e3.e_2.a(_db, "Playlist");
        if (!_infoPlaylist.equals(_existingPlaylist)) {
          return new RoomOpenHelper.ValidationResult(false, "Playlist(com.obtazo.swiftlink.mirror.tv.database.Playlist).\n"
                  + " Expected:\n" + _infoPlaylist + "\n"
                  + " Found:\n" + _existingPlaylist);
        }
        final HashMap<String, e3.e_2.a_2> _columnsPlaylistItem = new HashMap<String, e3.e_2.a_2>(3);
        _columnsPlaylistItem.put("id", new e3.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsPlaylistItem.put("playlist_id", new e3.e_2.a_2("playlist_id", "INTEGER", true, 0, null, 1));
        _columnsPlaylistItem.put("path", new e3.e_2.a_2("path", "TEXT", false, 0, null, 1));
        final HashSet<e3.e_2.b_2> _foreignKeysPlaylistItem = new HashSet<e3.e_2.b_2>(0);
        final HashSet<e3.e_2.d_2> _indicesPlaylistItem = new HashSet<e3.e_2.d_2>(0);
        final e3.e_2 _infoPlaylistItem = new e3.e_2("playlist_item", _columnsPlaylistItem, _foreignKeysPlaylistItem, _indicesPlaylistItem);
        final e3.e_2 _existingPlaylistItem = e3.e_2.a(_db, "playlist_item");
        if (!_infoPlaylistItem.equals(_existingPlaylistItem)) {
          return new RoomOpenHelper.ValidationResult(false, "playlist_item(com.obtazo.swiftlink.mirror.tv.database.PlaylistItem).\n"
                  + " Expected:\n" + _infoPlaylistItem + "\n"
                  + " Found:\n" + _existingPlaylistItem);
        }
        // Capacity 19 matches the 19 columns of CloudItemInfo.
        final HashMap<String, e3.e_2.a_2> _columnsCloudItemInfo = new HashMap<String, e3.e_2.a_2>(19);
        _columnsCloudItemInfo.put("id", new e3.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsCloudItemInfo.put("name", new e3.e_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("key", new e3.e_2.a_2("key", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("mimeType", new e3.e_2.a_2("mimeType", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("provider", new e3.e_2.a_2("provider", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("identifier", new e3.e_2.a_2("identifier", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("parentIdentifier", new e3.e_2.a_2("parentIdentifier", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("fileSize", new e3.e_2.a_2("fileSize", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("modifiedDate", new e3.e_2.a_2("modifiedDate", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("createdDate", new e3.e_2.a_2("createdDate", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("thumbnailURL", new e3.e_2.a_2("thumbnailURL", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("rotation", new e3.e_2.a_2("rotation", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("isFolder", new e3.e_2.a_2("isFolder", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("width", new e3.e_2.a_2("width", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("height", new e3.e_2.a_2("height", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("duration", new e3.e_2.a_2("duration", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("localFilePath", new e3.e_2.a_2("localFilePath", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("localThumbnailPath", new e3.e_2.a_2("localThumbnailPath", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("group", new e3.e_2.a_2("group", "TEXT", false, 0, null, 1));
        final HashSet<e3.e_2.b_2> _foreignKeysCloudItemInfo = new HashSet<e3.e_2.b_2>(0);
        final HashSet<e3.e_2.d_2> _indicesCloudItemInfo = new HashSet<e3.e_2.d_2>(1);
        _indicesCloudItemInfo.add(new e3.e_2.d_2("index_CloudItemInfo_key", true, Arrays.asList("key")));
        final e3.e_2 _infoCloudItemInfo = new e3.e_2("CloudItemInfo", _columnsCloudItemInfo, _foreignKeysCloudItemInfo, _indicesCloudItemInfo);
        final e3.e_2 _existingCloudItemInfo = e3.e_2.a(_db, "CloudItemInfo");
        if (!_infoCloudItemInfo.equals(_existingCloudItemInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "CloudItemInfo(com.obtazo.swiftlink.mirror.tv.database.CloudItemInfo).\n"
                  + " Expected:\n" + _infoCloudItemInfo + "\n"
                  + " Found:\n" + _existingCloudItemInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "35fdd40611b5b6dc9189762438a1d7bb", "dddd9a9de74c57d8d11ab3af82ca8ea6");
    final f3.c_2.b_2 _sqliteConfig = f3.c_2.b_2.a(config.b)
        .c(config.c)
        .b(_openCallback)
        .a();
    final f3.c_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public CloudItemDao getCloudItemDao() {
    // Double-checked lazy creation on a volatile field: one CloudItemDaoImpl per database
    // instance, created at most once even with concurrent callers.
    if (cloudItemDao != null) {
      return cloudItemDao;
    } else {
      synchronized(this) {
        if(cloudItemDao == null) {
          cloudItemDao = new CloudItemDaoImpl(this);
        }
        return cloudItemDao;
      }
    }
  }

  @Override
  public DeviceDao getPlaylistDao() {
    // Same pattern as getCloudItemDao. Despite the name, this returns a DeviceDao.
    if (playlistDao != null) {
      return playlistDao;
    } else {
      synchronized(this) {
        if(playlistDao == null) {
          playlistDao = new DeviceDaoImpl(this);
        }
        return playlistDao;
      }
    }
  }
}
