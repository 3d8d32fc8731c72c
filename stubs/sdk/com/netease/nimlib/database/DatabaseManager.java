// Stand-in for the IM SDK (stubs/sdk): opens the SQLite database of the logged-in account (teams, members, timetags).
package com.netease.nimlib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class DatabaseManager {
    private static final DatabaseManager instance = new DatabaseManager();
    private Database database;

    public static DatabaseManager getInstance() {
        return instance;
    }

    public synchronized Database getDatabase() {
        return database;
    }

    public synchronized void open(Context context, String account) {
        close();
        SQLiteDatabase db = context.openOrCreateDatabase("nim_" + account + ".db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS team (id TEXT PRIMARY KEY, name TEXT, creator TEXT, type TEXT,"
                + " level INTEGER, member_count INTEGER, update_time INTEGER, status INTEGER, invite_mode INTEGER,"
                + " valid_flag TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS tuser (tid TEXT, account TEXT, nick TEXT, type TEXT, mute TEXT,"
                + " valid TEXT, join_time INTEGER, PRIMARY KEY (tid, account))");
        db.execSQL("CREATE TABLE IF NOT EXISTS timetag (name TEXT PRIMARY KEY, value INTEGER)");
        database = new Database(db);
    }

    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
