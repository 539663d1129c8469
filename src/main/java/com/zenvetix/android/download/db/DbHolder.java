package com.zenvetix.android.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the FileInfo of each download in the database "download.db", so that a download can be
 * resumed and a finished file recognised later.
 */
public class DbHolder {
    private static final String TABLE = "file_info";
    private final Helper helper;

    public DbHolder(Context context) {
        helper = new Helper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** The record with this id, or null. */
    public FileInfo getFileInfo(String id) {
        synchronized (DbHolder.class) {
            SQLiteDatabase db = helper.getWritableDatabase();
            try (Cursor c = db.query(TABLE, new String[]{"id", "url", "path", "download_location", "size"},
                    "id = ?", new String[]{id}, null, null, null)) {
                if (!c.moveToFirst()) return null;
                return new FileInfo(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4));
            } finally {
                helper.close();
            }
        }
    }

    /** Inserts or replaces the record of info.getId(). */
    public void saveFile(FileInfo info) {
        synchronized (DbHolder.class) {
            ContentValues values = new ContentValues();
            values.put("id", info.getId());
            values.put("url", info.getUrl());
            values.put("path", info.getPath());
            values.put("download_location", info.getDownloadLocation());
            values.put("size", info.getSize());
            try {
                helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } finally {
                helper.close();
            }
        }
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "download.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, url TEXT, path TEXT, "
                    + "download_location INTEGER NOT NULL, size INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
