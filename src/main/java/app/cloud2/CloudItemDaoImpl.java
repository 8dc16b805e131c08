/*
 * Implements CloudItemDao on a Room database by mapping CloudItemInfo objects to rows of the
 * CloudItemInfo table. The constructor builds each entity adapter and shared statement once around
 * the given RoomDatabase, and the DAO holds them for its whole life. Each write binds its
 * arguments, runs inside a transaction and hands any shared statement back. The single query binds
 * the group, walks the cursor and builds a new CloudItemInfo for each row through its setters.
 * Binding positions must match the placeholder order in each SQL string, while cursor columns are
 * found by name.
 */
package app.cloud2;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Every write runs between beginTransaction() and endTransaction() in a try/finally, with setTransactionSuccessful() reached only after the statement
 * returns, so endTransaction() runs even when the write throws.
 */
public final class CloudItemDaoImpl implements CloudItemDao {
    /**
     * Database that every adapter, shared statement and query in this class runs against. Each
     * public method first asserts that it is not being called from inside a Room suspending
     * transaction, because these calls block the thread.
     */
    private final RoomDatabase __db;

    /**
     * Writes all 19 columns of one item with INSERT OR REPLACE. insert() runs it inside its own
     * transaction.
     */
    private final EntityInsertionAdapter<CloudItemInfo> __insertionAdapterOfCloudItemInfo;

    /**
     * Deletes a row by id alone, so only the id of the item passed in matters.
     */
    private final EntityDeletionOrUpdateAdapter<CloudItemInfo> __deletionAdapterOfCloudItemInfo;

    /**
     * Rewrites all 19 columns of the row whose id equals the item's id.
     */
    private final EntityDeletionOrUpdateAdapter<CloudItemInfo> __updateAdapterOfCloudItemInfo;

    /**
     * Sets localFilePath on rows with a given key, leaving every other column as it was.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateLocalFilePath;

    /**
     * Sets localFilePath, fileSize and modifiedDate together on rows with a given key.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateFileInfo;

    /**
     * Sets thumbnailURL on rows with a given key.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateThumbnailUrl;

    /**
     * Removes every row of the table in a single statement with no arguments.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Only stores the database and creates the adapter objects. No SQL runs here; the statements
     * run when the DAO methods call them.
     */
    public CloudItemDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCloudItemInfo = new EntityInsertionAdapter<CloudItemInfo>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE deletes any existing row that clashes on a primary or unique
                // key and writes this one, so inserting an item whose id is already stored
                // overwrites that row. nullif(?, 0) stores NULL in place of an id of 0. For
                // example, an item created with the default id 0 is not written with id 0. The 19
                // placeholders follow the column list, and bind() must fill them in the same
                // order.
                return "INSERT OR REPLACE INTO `CloudItemInfo` (`id`,`name`,`key`,`mimeType`,`provider`,`identifier`,`parentIdentifier`,`fileSize`,`modifiedDate`,`createdDate`,`thumbnailURL`,`rotation`,`isFolder`,`width`,`height`,`duration`,`localFilePath`,`localThumbnailPath`,`group`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt,
                             final CloudItemInfo value) {
                // Each nullable string goes through bindNull when null and bindString otherwise. The primitive
                // fields need no such check.
                stmt.bindLong(1, value.getId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getKey() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getKey());
                }
                if (value.getMimeType() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getMimeType());
                }
                if (value.getProvider() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getProvider());
                }
                if (value.getIdentifier() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getIdentifier());
                }
                if (value.getParentIdentifier() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getParentIdentifier());
                }
                stmt.bindLong(8, value.getFileSize());
                stmt.bindLong(9, value.getModifiedDate());
                stmt.bindLong(10, value.getCreatedDate());
                if (value.getThumbnailURL() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getThumbnailURL());
                }
                stmt.bindLong(12, value.getRotation());
                // The boolean is stored as an integer, 1 for true and 0 for false. getItemsByGroup
                // turns any nonzero value back into true.
                final int _tmp = value.isFolder() ? 1 : 0;
                stmt.bindLong(13, _tmp);
                stmt.bindLong(14, value.getWidth());
                stmt.bindLong(15, value.getHeight());
                stmt.bindLong(16, value.getDuration());
                if (value.getLocalFilePath() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getLocalFilePath());
                }
                if (value.getLocalThumbnailPath() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getLocalThumbnailPath());
                }
                // group is the last placeholder, at 19. A new column added to the SQL needs a
                // matching position here.
                if (value.getGroup() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getGroup());
                }
            }
        };
        this.__deletionAdapterOfCloudItemInfo = new EntityDeletionOrUpdateAdapter<CloudItemInfo>(__db) {
            @Override
            public String createQuery() {
                // Only the id picks the row, so key and the other fields of the item passed in
                // have no effect on what is deleted.
                return "DELETE FROM `CloudItemInfo` WHERE `id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt,
                             final CloudItemInfo value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfCloudItemInfo = new EntityDeletionOrUpdateAdapter<CloudItemInfo>(__db) {
            @Override
            public String createQuery() {
                // The id is bound twice. Position 1 sets the id column and position 20 finds the
                // row by the item's current id, so the row keeps its id. OR ABORT stops the
                // statement and throws if it would break a constraint, for example a unique key.
                return "UPDATE OR ABORT `CloudItemInfo` SET `id` = ?,`name` = ?,`key` = ?,`mimeType` = ?,`provider` = ?,`identifier` = ?,`parentIdentifier` = ?,`fileSize` = ?,`modifiedDate` = ?,`createdDate` = ?,`thumbnailURL` = ?,`rotation` = ?,`isFolder` = ?,`width` = ?,`height` = ?,`duration` = ?,`localFilePath` = ?,`localThumbnailPath` = ?,`group` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt,
                             final CloudItemInfo value) {
                stmt.bindLong(1, value.getId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getKey() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getKey());
                }
                if (value.getMimeType() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getMimeType());
                }
                if (value.getProvider() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getProvider());
                }
                if (value.getIdentifier() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getIdentifier());
                }
                if (value.getParentIdentifier() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getParentIdentifier());
                }
                stmt.bindLong(8, value.getFileSize());
                stmt.bindLong(9, value.getModifiedDate());
                stmt.bindLong(10, value.getCreatedDate());
                if (value.getThumbnailURL() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getThumbnailURL());
                }
                stmt.bindLong(12, value.getRotation());
                final int _tmp = value.isFolder() ? 1 : 0;
                stmt.bindLong(13, _tmp);
                stmt.bindLong(14, value.getWidth());
                stmt.bindLong(15, value.getHeight());
                stmt.bindLong(16, value.getDuration());
                if (value.getLocalFilePath() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getLocalFilePath());
                }
                if (value.getLocalThumbnailPath() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getLocalThumbnailPath());
                }
                if (value.getGroup() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getGroup());
                }
                // Binds the WHERE id. It must stay the 20th and last placeholder to match the SQL.
                stmt.bindLong(20, value.getId());
            }
        };
        this.__preparedStmtOfUpdateLocalFilePath = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The row is matched on `key`, not id, so every row that holds this key is
                // updated.
                final String _query = "UPDATE CloudItemInfo SET localFilePath = ? WHERE `key` = ?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateFileInfo = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The three columns change in one statement, so a row never holds the new path
                // with the old size or date. The placeholders run path, size, date, key, which
                // differs from the parameter order of updateFileInfo.
                final String _query = "UPDATE CloudItemInfo SET localFilePath = ?, fileSize = ?, modifiedDate = ? WHERE `key` = ?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateThumbnailUrl = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Matched on `key`, like the other key-based updates. A null URL writes NULL to
                // the column.
                final String _query = "UPDATE CloudItemInfo SET thumbnailURL = ? WHERE `key` = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // There is no WHERE clause, so every row goes, whatever its group.
                final String _query = "DELETE FROM CloudItemInfo";
                return _query;
            }
        };
    }

    @Override
    public void insert(final CloudItemInfo item) {
        // Fails at once if called from inside a Room suspending transaction, which this blocking
        // transaction cannot join.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The adapter binds the item and runs the INSERT OR REPLACE. The row id that SQLite
            // assigns is not read back, so the item keeps whatever id it already had.
            this.__insertionAdapterOfCloudItemInfo.insert(item);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void delete(final CloudItemInfo item) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handle() binds the item's id and runs the DELETE. If no row matches, nothing is
            // deleted and no error is raised.
            this.__deletionAdapterOfCloudItemInfo.handle(item);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<CloudItemInfo> getItemsByGroup(final String group) {
        // `group` is quoted because GROUP is an SQL keyword, and the 1 is the number of arguments.
        // ORDER BY id DESC returns the highest id first; for example, stored ids 3, 7 and 5 come
        // back as 7, 5, 3.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM CloudItemInfo WHERE `group` = ? ORDER BY id DESC", 1);
        int _argIndex = 1;
        // A null group binds NULL. In SQL, `group` = NULL is never true, so a null argument
        // returns an empty list, not the rows whose group is null.
        if (group == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, group);
        }
        this.__db.assertNotSuspendingTransaction();
        // false makes Room read this cursor directly instead of copying it first, and null means
        // the query has no cancellation signal.
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Column indexes are looked up by name once, before the loop. A missing column throws
            // before any row is mapped, so the table's column names and these names must agree.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
            final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
            final int _cursorIndexOfProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
            final int _cursorIndexOfIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "identifier");
            final int _cursorIndexOfParentIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "parentIdentifier");
            final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
            final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedDate");
            final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
            final int _cursorIndexOfThumbnailURL = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailURL");
            final int _cursorIndexOfRotation = CursorUtil.getColumnIndexOrThrow(_cursor, "rotation");
            final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "isFolder");
            final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
            final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            final int _cursorIndexOfLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localFilePath");
            final int _cursorIndexOfLocalThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localThumbnailPath");
            final int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
            // The list is sized to the row count. No matching rows gives an empty list, never
            // null.
            final List<CloudItemInfo> _result = new ArrayList<CloudItemInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final CloudItemInfo _item;
                _item = new CloudItemInfo();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                final String _tmpName;
                // Each text column is checked with isNull first, so an SQL NULL becomes a Java
                // null. The numeric columns have no such check because the entity fields they fill
                // are primitives.
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _item.setName(_tmpName);
                final String _tmpKey;
                if (_cursor.isNull(_cursorIndexOfKey)) {
                    _tmpKey = null;
                } else {
                    _tmpKey = _cursor.getString(_cursorIndexOfKey);
                }
                _item.setKey(_tmpKey);
                final String _tmpMimeType;
                if (_cursor.isNull(_cursorIndexOfMimeType)) {
                    _tmpMimeType = null;
                } else {
                    _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
                }
                _item.setMimeType(_tmpMimeType);
                final String _tmpProvider;
                if (_cursor.isNull(_cursorIndexOfProvider)) {
                    _tmpProvider = null;
                } else {
                    _tmpProvider = _cursor.getString(_cursorIndexOfProvider);
                }
                _item.setProvider(_tmpProvider);
                final String _tmpIdentifier;
                if (_cursor.isNull(_cursorIndexOfIdentifier)) {
                    _tmpIdentifier = null;
                } else {
                    _tmpIdentifier = _cursor.getString(_cursorIndexOfIdentifier);
                }
                _item.setIdentifier(_tmpIdentifier);
                final String _tmpParentIdentifier;
                if (_cursor.isNull(_cursorIndexOfParentIdentifier)) {
                    _tmpParentIdentifier = null;
                } else {
                    _tmpParentIdentifier = _cursor.getString(_cursorIndexOfParentIdentifier);
                }
                _item.setParentIdentifier(_tmpParentIdentifier);
                final long _tmpFileSize;
                _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
                _item.setFileSize(_tmpFileSize);
                final long _tmpModifiedDate;
                _tmpModifiedDate = _cursor.getLong(_cursorIndexOfModifiedDate);
                _item.setModifiedDate(_tmpModifiedDate);
                final long _tmpCreatedDate;
                _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
                _item.setCreatedDate(_tmpCreatedDate);
                final String _tmpThumbnailURL;
                if (_cursor.isNull(_cursorIndexOfThumbnailURL)) {
                    _tmpThumbnailURL = null;
                } else {
                    _tmpThumbnailURL = _cursor.getString(_cursorIndexOfThumbnailURL);
                }
                _item.setThumbnailURL(_tmpThumbnailURL);
                final int _tmpRotation;
                _tmpRotation = _cursor.getInt(_cursorIndexOfRotation);
                _item.setRotation(_tmpRotation);
                final boolean _tmpIsFolder;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsFolder);
                // Any nonzero integer counts as true, which matches the 1 and 0 that the binders
                // write.
                _tmpIsFolder = _tmp != 0;
                _item.setFolder(_tmpIsFolder);
                final int _tmpWidth;
                _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
                _item.setWidth(_tmpWidth);
                final int _tmpHeight;
                _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
                _item.setHeight(_tmpHeight);
                final long _tmpDuration;
                _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
                _item.setDuration(_tmpDuration);
                final String _tmpLocalFilePath;
                if (_cursor.isNull(_cursorIndexOfLocalFilePath)) {
                    _tmpLocalFilePath = null;
                } else {
                    _tmpLocalFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
                }
                _item.setLocalFilePath(_tmpLocalFilePath);
                final String _tmpLocalThumbnailPath;
                if (_cursor.isNull(_cursorIndexOfLocalThumbnailPath)) {
                    _tmpLocalThumbnailPath = null;
                } else {
                    _tmpLocalThumbnailPath = _cursor.getString(_cursorIndexOfLocalThumbnailPath);
                }
                _item.setLocalThumbnailPath(_tmpLocalThumbnailPath);
                final String _tmpGroup;
                if (_cursor.isNull(_cursorIndexOfGroup)) {
                    _tmpGroup = null;
                } else {
                    _tmpGroup = _cursor.getString(_cursorIndexOfGroup);
                }
                _item.setGroup(_tmpGroup);
                // Only the stored columns are set. Download state, absolute path, bytes and
                // listener stay at their defaults on each new object.
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs on success and on any exception while mapping rows, so the cursor is closed and
            // release() is called even if a row fails.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Updates path, size and modified date on every row whose key equals key. If no row matches,
     * nothing changes and no error is raised. A null key binds NULL, which matches no row.
     */
    @Override
    public void updateFileInfo(final String key, final String newPath, final long newSize,
                               final long newModifiedDate) {
        this.__db.assertNotSuspendingTransaction();
        // The statement from the shared holder is passed back with release() in finally, after endTransaction(),
        // whether or not executeUpdateDelete() throws. All values are bound before beginTransaction().
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateFileInfo.acquire();
        // Positions follow the SQL placeholders, not the parameter list: path 1, size 2, date 3,
        // key 4. For example, updateFileInfo("k", "/a", 10, 20) binds "/a", 10, 20, "k".
        int _argIndex = 1;
        if (newPath == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, newPath);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, newSize);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, newModifiedDate);
        _argIndex = 4;
        if (key == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, key);
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfUpdateFileInfo.release(_stmt);
        }
    }

    /**
     * Updates thumbnailURL on every row with this key. A null thumbnailUrl clears the column to
     * NULL, and a null key updates no row.
     */
    @Override
    public void updateThumbnailUrl(final String key, final String thumbnailUrl) {
        this.__db.assertNotSuspendingTransaction();
        // Taken from the shared holder and handed back in finally after the transaction ends,
        // whether or not the update throws.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateThumbnailUrl.acquire();
        int _argIndex = 1;
        if (thumbnailUrl == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, thumbnailUrl);
        }
        _argIndex = 2;
        if (key == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, key);
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfUpdateThumbnailUrl.release(_stmt);
        }
    }

    /**
     * Removes every row in one statement inside its own transaction. The table itself is left in
     * place.
     */
    @Override
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        // No arguments are bound because the DELETE has no placeholders.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }
}
