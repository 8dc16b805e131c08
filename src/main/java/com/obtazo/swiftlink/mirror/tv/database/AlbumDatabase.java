/*
 * Opens Room databases that share one entity set: a single default file, plus one file per domain
 * that is cached by key so repeated calls return the same instance. Both builders enable
 * destructive migration fallback, so a version change that has no migration drops and recreates
 * the tables, losing their rows.
 */
package com.obtazo.swiftlink.mirror.tv.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.cloud2.CloudItemDao;
import app.cloud2.DeviceDao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AlbumDatabase extends RoomDatabase {
    private static volatile AlbumDatabase instance;
    private static final Map<String, AlbumDatabase> instances = new ConcurrentHashMap<>();

    public abstract DeviceDao  getDeviceDao();
    public abstract CloudItemDao getCloudItemDao();


    private static AlbumDatabase createDefaultDatabase(Context context)
    {
        return Room.databaseBuilder(context, AlbumDatabase.class, "AlbumDatabase.db").fallbackToDestructiveMigration().build();
    }

    /**
     * Each domain gets its own file named domain + ".CloudItemInfo.db", so "work" gives
     * work.CloudItemInfo.db; TRUNCATE selects a rollback journal instead of write-ahead logging.
     */
    private static AlbumDatabase createCloudDatabase(Context context, String domain){
        return Room.databaseBuilder(context, AlbumDatabase.class, domain + ".CloudItemInfo.db")
                .setJournalMode(JournalMode.TRUNCATE)
                .fallbackToDestructiveMigration().build();
    }

    /**
     * A null domain maps to the key "default", which also names the file default.CloudItemInfo.db,
     * separate from AlbumDatabase.db.
     */
    private static String orDefaultKey(String domain)
    {
        return domain == null ? "default" : domain;
    }

    public static synchronized  AlbumDatabase getInstance(Context context) {
        if(instance == null)
            instance = createDefaultDatabase(context);
        return instance;
    }

    /**
     * Holds the class lock for the whole lookup, so at most one database is built per normalized
     * key.
     */
    public static AlbumDatabase getInstanceFor(Context context, String domain) {
        synchronized (AlbumDatabase.class) {
            String key = domain;
            key = orDefaultKey(key);
            AlbumDatabase current = instances.get(key);
            if (current == null) {
                synchronized (AlbumDatabase.class) {
                    current = instances.get(key);
                    if (current == null) {
                        current = createCloudDatabase(context, key);
                        instances.put(key, current);
                    }
                }
            }
            return current;
        }
    }
}
