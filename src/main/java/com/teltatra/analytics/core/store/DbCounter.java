/*
 * Reads, writes, deletes and counts rows of ReportDbHelper's events table. restore writes records
 * in one transaction, storing params as JSON text. query reads them back in _id order and parses
 * the params into a string map. delete takes the row ids of the records an upload has sent.
 * getRequestCount counts the requests table instead.
 */
package com.teltatra.analytics.core.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.teltatra.analytics.core.cache.ReportDbHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The table of stored events waiting to be uploaded.
 */
public class DbCounter {

    /**
     * The oldest records first.
     *
     * @param selection a WHERE clause, or null for all
     */
    public static List<CachedRecord> query(Context context, String selection, int limit) {
        List<CachedRecord> records = new ArrayList<>();
        // The limit is passed as text; the _id read back becomes the record's id, which delete
        // later takes.
        try (Cursor cursor = ReportDbHelper.getDatabase(context).query(ReportDbHelper.TABLE_EVENTS,
                new String[]{"_id", "name", "params", "time", "flags"}, selection, null, null, null, "_id",
                String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                records.add(new CachedRecord(cursor.getLong(0), cursor.getString(1), toMap(cursor.getString(2)),
                        cursor.getLong(3), cursor.getInt(4)));
            }
        }
        return records;
    }

    /**
     * One placeholder per id, e.g. ids {4, 7, 9} give "_id IN (?,?,?)" with args "4", "7" and "9";
     * returns how many rows were deleted.
     */
    public static int delete(Context context, Long[] ids) {
        StringBuilder where = new StringBuilder("_id IN (");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
        }
        return ReportDbHelper.getDatabase(context).delete(ReportDbHelper.TABLE_EVENTS, where.append(")").toString(), args);
    }

    /**
     * Stores the records, new ones and ones given back after a failed upload.
     */
    public static void restore(Context context, List<CachedRecord> records) {
        SQLiteDatabase db = ReportDbHelper.getDatabase(context);
        // One transaction for the list: if any step throws, endTransaction without
        // setTransactionSuccessful rolls back every row of the batch.
        db.beginTransaction();
        try {
            for (CachedRecord record : records) {
                ContentValues values = new ContentValues();
                values.put("name", record.name);
                // Null params stay null in the column, and toMap reads them back as null.
                values.put("params", record.params == null ? null : new JSONObject(record.params).toString());
                values.put("time", record.time);
                values.put("flags", record.flags);
                // The record's own id is not written, so a record given back after a failed upload
                // gets a new _id and sorts after the older rows.
                db.insert(ReportDbHelper.TABLE_EVENTS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static int getRecordCount(Context context) {
        // queryNumEntries returns a long, narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(ReportDbHelper.getDatabase(context), ReportDbHelper.TABLE_EVENTS);
    }

    public static int getRequestCount(Context context) {
        return (int) DatabaseUtils.queryNumEntries(ReportDbHelper.getDatabase(context), ReportDbHelper.TABLE_REQUESTS);
    }

    /**
     * Returns null for null or unparsable text, so a damaged row reads as having no params. JSON
     * null values become null entries and other values their string form, e.g. {"n":1} gives n ->
     * "1".
     */
    private static Map<String, String> toMap(String json) {
        if (json == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.isNull(key) ? null : object.getString(key));
            }
        } catch (JSONException e) {
            return null;
        }
        return map;
    }
}
