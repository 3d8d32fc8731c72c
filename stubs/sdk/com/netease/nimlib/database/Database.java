// Stand-in for the IM SDK (stubs/sdk): the SDK's SQLite database of one account.
package com.netease.nimlib.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Database {
    private final SQLiteDatabase db;

    Database(SQLiteDatabase db) {
        this.db = db;
    }

    public void exec(String sql) {
        db.execSQL(sql);
    }

    public void exec(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    public Cursor query(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    void close() {
        db.close();
    }
}
