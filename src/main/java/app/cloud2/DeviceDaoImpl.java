/*
 * Stores Device2 objects in the Device table through Room adapters and reads them all back. The
 * constructor builds an insertion, a deletion and an update adapter around the database. insert()
 * runs the insertion adapter inside a transaction, and getAll() maps each cursor row to a new
 * Device2. The type travels as an integer through DeviceTypeConverter in both directions, so the
 * stored number depends on the declaration order of DeviceType2.
 */
package app.cloud2;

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

public final class DeviceDaoImpl implements DeviceDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Device2> __insertionAdapterOfDevice;

    private final EntityDeletionOrUpdateAdapter<Device2> __deletionAdapterOfDevice;

    private final EntityDeletionOrUpdateAdapter<Device2> __updateAdapterOfDevice;

    public DeviceDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDevice = new EntityInsertionAdapter<Device2>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE overwrites a row that clashes on a primary or unique key.
                // nullif(?, 0) writes NULL in place of an id of 0.
                return "INSERT OR REPLACE INTO `Device` (`id`,`name`,`key`,`type`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt,
                             final Device2 value) {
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
                // Stores the type as its enum ordinal. The type must be non-null because toInt
                // calls ordinal() on it.
                stmt.bindLong(4, DeviceTypeConverter.toInt(value.getType()));
            }
        };
        this.__deletionAdapterOfDevice = new EntityDeletionOrUpdateAdapter<Device2>(__db) {
            @Override
            public String createQuery() {
                // Only the id picks the row to delete.
                return "DELETE FROM `Device` WHERE `id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt,
                             final Device2 value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfDevice = new EntityDeletionOrUpdateAdapter<Device2>(__db) {
            @Override
            public String createQuery() {
                // The id is bound at 1 and again at 5 for the WHERE, so the row keeps its id. OR
                // ABORT throws on a constraint clash.
                return "UPDATE OR ABORT `Device` SET `id` = ?,`name` = ?,`key` = ?,`type` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt,
                             final Device2 value) {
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
                stmt.bindLong(4, DeviceTypeConverter.toInt(value.getType()));
                stmt.bindLong(5, value.getId());
            }
        };
    }

    @Override
    public void insert(final Device2 device) {
        // Fails at once inside a Room suspending transaction. Otherwise the insert runs in its own
        // transaction, which finally ends even if the insert throws.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfDevice.insert(device);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<Device2> getAll() {
        // Lower-case device still names the Device table because SQLite ignores case in
        // identifiers. The query has no arguments, hence 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM device", 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Indexes are looked up by name once. A missing column throws before any row is read.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            // An empty table gives an empty list, not null.
            final List<Device2> _result = new ArrayList<Device2>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Device2 _item;
                _item = new Device2();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                final String _tmpName;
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
                final DeviceType2 _tmpType;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfType);
                // Turns the stored integer back into a type through fromValue, the reverse of the
                // ordinal written on insert.
                _tmpType = DeviceTypeConverter.fromInt(_tmp);
                _item.setType(_tmpType);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closes the cursor and releases the query on every exit, including a failure while
            // mapping a row.
            _cursor.close();
            _statement.release();
        }
    }
}
