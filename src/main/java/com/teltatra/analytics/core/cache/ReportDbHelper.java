/*
 * Owns the SQLite file teltatra_analytics.db with two tables. events holds the rows DbCounter
 * stores and reads back; requests holds encoded payloads with their time and record count, kept to
 * be resent. getDatabase lazily builds one helper on the application context and hands out its
 * writable database. The static insert, query and delete work on the requests table.
 */
package com.teltatra.analytics.core.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The analytics database: the events table of DbCounter and the table of encoded requests waiting
 * to be resent.
 */
public class ReportDbHelper extends SQLiteOpenHelper {
    public static final String TABLE_EVENTS = "events";
    public static final String TABLE_REQUESTS = "requests";
    /**
     * Volatile so the double-checked creation in getDatabase publishes a fully built helper.
     */
    private static volatile ReportDbHelper instance;

    private ReportDbHelper(Context context) {
        super(context, "teltatra_analytics.db", null, 1);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        if (instance == null) {
            synchronized (ReportDbHelper.class) {
                if (instance == null) {
                    // Built on the application context, so a passed activity is not held by the
                    // singleton.
                    instance = new ReportDbHelper(context.getApplicationContext());
                }
            }
        }
        // Opening the writable database runs onCreate when the file is first made.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_EVENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, params TEXT, time INTEGER, flags INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_REQUESTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "time INTEGER, data BLOB, count INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return the row id, -1 on failure
     */
    public static long insert(Context context, byte[] data, int count) {
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("data", data);
        values.put("count", count);
        // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing.
        return getDatabase(context).insert(TABLE_REQUESTS, null, values);
    }

    /**
     * The oldest request the selection allows, as [Integer id, Long time, byte[] data, Integer
     * count], or an empty list.
     */
    public static List<Object> query(Context context, String selection) {
        List<Object> row = new ArrayList<>();
        // Ordered by _id with limit 1, so the oldest matching row comes back; a null or empty
        // selection matches every row.
        try (Cursor cursor = getDatabase(context).query(TABLE_REQUESTS, new String[]{"_id", "time", "data", "count"},
                selection == null || selection.isEmpty() ? null : selection, null, null, null, "_id", "1")) {
            if (cursor.moveToFirst()) {
                row.add(cursor.getInt(0));
                row.add(cursor.getLong(1));
                row.add(cursor.getBlob(2));
                row.add(cursor.getInt(3));
            }
        }
        // Empty when no row matches, so callers check the size before indexing.
        return row;
    }

    public static void delete(Context context, int id) {
        // An id that is not in the table deletes nothing.
        getDatabase(context).delete(TABLE_REQUESTS, "_id = ?", new String[]{String.valueOf(id)});
    }
}
