/*
 * Implements AlbumDatabase on Room, declaring four tables: Device, Playlist, playlist_item and
 * CloudItemInfo. It creates these tables on a fresh file, drops them during a destructive
 * migration, and checks that each existing table matches the expected columns and indices. The
 * open helper built in createOpenHelper carries schema version 4, passes SQLite lifecycle events
 * on to the registered callbacks, and stores the opened database in mDatabase. DAO objects are
 * created lazily, one per database instance, and clearAllTables empties every table in a single
 * transaction.
 */
package com.obtazo.swiftlink.mirror.tv.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.cloud2.CloudItemDao;
import app.cloud2.CloudItemDaoImpl;
import app.cloud2.DeviceDao;
import app.cloud2.DeviceDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AlbumDatabase_Impl extends AlbumDatabase {
  /**
   * Set lazily by getDeviceDao; volatile so the unlocked null check sees a DAO fully published by
   * another thread.
   */
  private volatile DeviceDao deviceDao;

  private volatile CloudItemDao cloudItemDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the tables in createAllTables, because Room notifies observers only
    // for the tables listed here; the empty maps declare no FTS shadow tables and no views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Device","Playlist","playlist_item","CloudItemInfo");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 4 is the schema version; a stored file with another version and no migration is
    // rebuilt through dropAllTables and createAllTables, because the builders in AlbumDatabase
    // enable destructive fallback.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The unique index on key makes a second Device with the same non-null key conflict on
        // insert.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `key` TEXT, `type` INTEGER)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Device_key` ON `Device` (`key`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Playlist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT)");
        // Playlist names are unique, so two playlists cannot share a name.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Playlist_name` ON `Playlist` (`name`)");
        // playlist_id links a row to a Playlist only by value; no foreign key constraint is
        // declared.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `playlist_item` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlist_id` INTEGER NOT NULL, `path` TEXT)");
        // The numeric CloudItemInfo columns are NOT NULL while the text columns accept null; group
        // is back-quoted because it is an SQL keyword.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CloudItemInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `key` TEXT, `mimeType` TEXT, `provider` TEXT, `identifier` TEXT, `parentIdentifier` TEXT, `fileSize` INTEGER NOT NULL, `modifiedDate` INTEGER NOT NULL, `createdDate` INTEGER NOT NULL, `thumbnailURL` TEXT, `rotation` INTEGER NOT NULL, `isFolder` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `localFilePath` TEXT, `localThumbnailPath` TEXT, `group` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_CloudItemInfo_key` ON `CloudItemInfo` (`key`)");
        // room_master_table keeps the identity hash string that is also passed to RoomOpenHelper
        // below; INSERT OR REPLACE keeps a single row for it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '35fdd40611b5b6dc9189762438a1d7bb')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops all four tables and then notifies each registered callback of the destructive
        // migration.
        _db.execSQL("DROP TABLE IF EXISTS `Device`");
        _db.execSQL("DROP TABLE IF EXISTS `Playlist`");
        _db.execSQL("DROP TABLE IF EXISTS `playlist_item`");
        _db.execSQL("DROP TABLE IF EXISTS `CloudItemInfo`");
        if (AlbumDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AlbumDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AlbumDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (AlbumDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AlbumDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AlbumDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker initialized before any callback's
        // onOpen runs, so Room's query paths have an open database by then.
        AlbumDatabase_Impl.this.mDatabase = _db;
        AlbumDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AlbumDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AlbumDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AlbumDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers before migrations run; this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table and compares it with what TableInfo.read finds
        // in the file. The first mismatch returns a failed result whose message holds both
        // descriptions.
        final HashMap<String, TableInfo.Column> _columnsDevice = new HashMap<String, TableInfo.Column>(4);
        // Column arguments are the name, type affinity, not-null flag and primary-key position (1
        // for id, 0 for the others), followed by no default value.
        _columnsDevice.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsDevice.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsDevice.put("key", new TableInfo.Column("key", "TEXT", false, 0, null, 1));
        _columnsDevice.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDevice = new HashSet<TableInfo.Index>(1);
        // Must match the CREATE UNIQUE INDEX in createAllTables; changing one without the other
        // makes validation fail.
        _indicesDevice.add(new TableInfo.Index("index_Device_key", true, Arrays.asList("key")));
        final TableInfo _infoDevice = new TableInfo("Device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        final TableInfo _existingDevice = TableInfo.read(_db, "Device");
        if (!_infoDevice.equals(_existingDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "Device(com.obtazo.swiftlink.mirror.tv.database.Device).\n"
                  + " Expected:\n" + _infoDevice + "\n"
                  + " Found:\n" + _existingDevice);
        }
        final HashMap<String, TableInfo.Column> _columnsPlaylist = new HashMap<String, TableInfo.Column>(2);
        _columnsPlaylist.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPlaylist.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlaylist = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPlaylist = new HashSet<TableInfo.Index>(1);
        _indicesPlaylist.add(new TableInfo.Index("index_Playlist_name", true, Arrays.asList("name")));
        final TableInfo _infoPlaylist = new TableInfo("Playlist", _columnsPlaylist, _foreignKeysPlaylist, _indicesPlaylist);
        final TableInfo _existingPlaylist = TableInfo.read(_db, "Playlist");
        if (!_infoPlaylist.equals(_existingPlaylist)) {
          return new RoomOpenHelper.ValidationResult(false, "Playlist(com.obtazo.swiftlink.mirror.tv.database.Playlist).\n"
                  + " Expected:\n" + _infoPlaylist + "\n"
                  + " Found:\n" + _existingPlaylist);
        }
        final HashMap<String, TableInfo.Column> _columnsPlaylistItem = new HashMap<String, TableInfo.Column>(3);
        _columnsPlaylistItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        // Expected as not null, matching NOT NULL in the CREATE statement for playlist_item.
        _columnsPlaylistItem.put("playlist_id", new TableInfo.Column("playlist_id", "INTEGER", true, 0, null, 1));
        _columnsPlaylistItem.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlaylistItem = new HashSet<TableInfo.ForeignKey>(0);
        // No indices are expected on playlist_item, so adding an index in createAllTables alone
        // would fail this check.
        final HashSet<TableInfo.Index> _indicesPlaylistItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlaylistItem = new TableInfo("playlist_item", _columnsPlaylistItem, _foreignKeysPlaylistItem, _indicesPlaylistItem);
        final TableInfo _existingPlaylistItem = TableInfo.read(_db, "playlist_item");
        if (!_infoPlaylistItem.equals(_existingPlaylistItem)) {
          return new RoomOpenHelper.ValidationResult(false, "playlist_item(com.obtazo.swiftlink.mirror.tv.database.PlaylistItem).\n"
                  + " Expected:\n" + _infoPlaylistItem + "\n"
                  + " Found:\n" + _existingPlaylistItem);
        }
        // Holds nineteen columns, and the map's initial capacity equals that count.
        final HashMap<String, TableInfo.Column> _columnsCloudItemInfo = new HashMap<String, TableInfo.Column>(19);
        _columnsCloudItemInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsCloudItemInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("key", new TableInfo.Column("key", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("mimeType", new TableInfo.Column("mimeType", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("provider", new TableInfo.Column("provider", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("identifier", new TableInfo.Column("identifier", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("parentIdentifier", new TableInfo.Column("parentIdentifier", "TEXT", false, 0, null, 1));
        // The not-null flags follow the CREATE statement: fileSize through duration are NOT NULL,
        // and the text columns are nullable.
        _columnsCloudItemInfo.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("modifiedDate", new TableInfo.Column("modifiedDate", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("createdDate", new TableInfo.Column("createdDate", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("thumbnailURL", new TableInfo.Column("thumbnailURL", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("rotation", new TableInfo.Column("rotation", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("isFolder", new TableInfo.Column("isFolder", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsCloudItemInfo.put("localFilePath", new TableInfo.Column("localFilePath", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("localThumbnailPath", new TableInfo.Column("localThumbnailPath", "TEXT", false, 0, null, 1));
        _columnsCloudItemInfo.put("group", new TableInfo.Column("group", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCloudItemInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCloudItemInfo = new HashSet<TableInfo.Index>(1);
        _indicesCloudItemInfo.add(new TableInfo.Index("index_CloudItemInfo_key", true, Arrays.asList("key")));
        final TableInfo _infoCloudItemInfo = new TableInfo("CloudItemInfo", _columnsCloudItemInfo, _foreignKeysCloudItemInfo, _indicesCloudItemInfo);
        final TableInfo _existingCloudItemInfo = TableInfo.read(_db, "CloudItemInfo");
        if (!_infoCloudItemInfo.equals(_existingCloudItemInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "CloudItemInfo(com.obtazo.swiftlink.mirror.tv.database.CloudItemInfo).\n"
                  + " Expected:\n" + _infoCloudItemInfo + "\n"
                  + " Found:\n" + _existingCloudItemInfo);
        }
        // Reached only when all four tables match their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "35fdd40611b5b6dc9189762438a1d7bb", "dddd9a9de74c57d8d11ab3af82ca8ea6");
    // Hands the RoomOpenHelper to the configured factory under the file name from the builder,
    // such as AlbumDatabase.db or domain.CloudItemInfo.db.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, since the deletes
    // below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction; if any of them throws, setTransactionSuccessful is
      // skipped and endTransaction rolls every delete back.
      super.beginTransaction();
      // DELETE removes rows but leaves the tables and their AUTOINCREMENT counters in place, so
      // new ids continue after the last one issued.
      _db.execSQL("DELETE FROM `Device`");
      _db.execSQL("DELETE FROM `Playlist`");
      _db.execSQL("DELETE FROM `playlist_item`");
      _db.execSQL("DELETE FROM `CloudItemInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public CloudItemDao getCloudItemDao() {
    // Double-checked lazy creation: the volatile read avoids locking once the field is set, and
    // the second null check under the lock stops two threads from each building a
    // CloudItemDaoImpl.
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
  public DeviceDao getDeviceDao() {
    // Same pattern as getCloudItemDao.
    if (deviceDao != null) {
      return deviceDao;
    } else {
      synchronized(this) {
        if(deviceDao == null) {
          // Locks on this database instance, the same monitor getCloudItemDao uses, so the two DAO
          // creations never run at the same time.
          deviceDao = new DeviceDaoImpl(this);
        }
        return deviceDao;
      }
    }
  }
}
