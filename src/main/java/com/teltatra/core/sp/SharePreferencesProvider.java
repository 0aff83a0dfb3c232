/*
 * Exposes named preference stores to callers through a ContentProvider, addressed by URIs whose
 * first path segment is the store name and whose optional second segment picks an action. insert
 * writes one typed value or runs the clear, remove or importToMMKV action, and query reads one
 * typed value or answers the contains and getall actions as a MatrixCursor. Values travel as
 * strings tagged "int", "boolean", "string", "long" or "float", with booleans carried as 1 or 0.
 * Opening a store registers this provider once as its change listener, and each change is
 * re-announced as a notifyChange on a store/key URI from a background executor.
 */
package com.teltatra.core.sp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.tencent.mmkv.MMKV;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharePreferencesProvider extends ContentProvider implements
    SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "SharePreferencesProvider";
    /**
     * Column and ContentValues keys shared by insert and query; COLUMN_COMMIT is read only from
     * insert values, where 1 selects a synchronous commit and any other value an apply.
     */
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_COMMIT = "commit";

    /**
     * Action names appear as the second path segment: insert handles clear, remove and
     * importToMMKV, while query handles contains and getall.
     */
    public static final String ACTION_CLEAR = "clear";
    public static final String ACTION_REMOVE = "remove";
    public static final String ACTION_GETALL = "getall";
    public static final String ACTION_CONTAINS = "contains";
    public static final String ACTION_IMPORT_TO_MMKV = "importToMMKV";


    /**
     * Column order of single-value and getall cursors.
     */
    public static final String[] COLUMNS = {
        COLUMN_KEY,
        COLUMN_VALUE,
        COLUMN_TYPE
    };

    public static Uri getContentUri() {
        return Uri.parse("content://" + ContextHolder.getPackageName() + ".sp");
    }

    /**
     * No setup happens here; stores are opened on first request.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // clear and remove return true and end the call here; importToMMKV returns false, so after
        // importing, the call falls through to the write below, which writes only if values carry
        // all three columns.
        if (handleAction(uri, values)) {
            return uri;
        }
        List<String> paths = uri.getPathSegments();
        if (paths == null || paths.size() < 1) {
            return null;
        }
        // The first path segment names the store to write.
        String preName = paths.get(0);
        if (TextUtils.isEmpty(preName)) {
            return null;
        }
        // A missing column, empty key or empty type writes nothing and returns null.
        if (values != null
            && values.containsKey(COLUMN_KEY)
            && values.containsKey(COLUMN_VALUE)
            && values.containsKey(COLUMN_TYPE)) {
            String key = values.getAsString(COLUMN_KEY);
            String type = values.getAsString(COLUMN_TYPE);
            String valueString = values.getAsString(COLUMN_VALUE);
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(type)) {
                SharedPreferences.Editor editor = getEditor(preName);

                // A parse failure, such as type "int" with value "abc", is swallowed, so the
                // editor is still saved without that entry and the uri is still returned.
                try {
                    putValue(editor, key, type, valueString);
                } catch (Throwable ignored) {
                }

                // 1 means a blocking commit; absent or any other value means an asynchronous
                // apply.
                if (values.containsKey(COLUMN_COMMIT)
                    && values.getAsInteger(COLUMN_COMMIT) == 1) {
                    editor.commit();
                } else {
                    try {
                        editor.apply();
                    } catch (Throwable ignored) {
                    }
                }
                return uri;
            }
        }
        return null;
    }

    /**
     * Removal and clearing go through insert with an action segment instead, so delete and update
     * change nothing and report 0 rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] columnNames, String selection, String[] selectionArgs,
                        String sortOrder) {
        try {
            // contains and getall are answered first; otherwise selectionArgs must hold key, type
            // and an optional default.
            Cursor c = handleQueryAction(uri, selectionArgs);
            if (c != null) {
                return c;
            }
            List<String> paths = uri.getPathSegments();
            if (paths == null || paths.size() < 1) {
                return null;
            }
            String preName = paths.get(0);
            if (TextUtils.isEmpty(preName)) {
                return null;
            }
            if (selectionArgs != null
                && selectionArgs.length >= 2) {
                String key = selectionArgs[0];
                String type = selectionArgs[1];
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(type)) {
                    return null;
                }

                // The default stays a string here and is parsed by type in getValue; any exception
                // there is caught below and makes query return null.
                String defValue = "";
                if (selectionArgs.length > 2) {
                    defValue = selectionArgs[2];
                }

                SharedPreferences sp = getSharedPreferences(preName);
                Object value = getValue(sp, key, type, defValue);
                // getValue returns null for a type outside the five known ones, so no cursor is
                // built.
                if (value != null) {
                    MatrixCursor cursor = new MatrixCursor(COLUMNS);
                    cursor.addRow(new Object[] {key, value, type});
                    return cursor;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private Cursor handleQueryAction(Uri uri, String[] selectionArgs) {
        List<String> paths = uri.getPathSegments();
        // Actions need both a store segment and an action segment; shorter paths fall back to the
        // plain read.
        if (paths == null || paths.size() < 2) {
            return null;
        }
        String preName = paths.get(0);
        if (TextUtils.isEmpty(preName)) {
            return null;
        }
        String action = paths.get(1);
        if (ACTION_CONTAINS.equals(action)) {
            String key = null;
            if (selectionArgs != null && selectionArgs.length > 0) {
                key = selectionArgs[0];
            }
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            SharedPreferences sp = getSharedPreferences(preName);
            boolean result = sp.contains(key);
            // The answer is one row holding the key and 1 if present or 0 if not.
            MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_KEY, ACTION_CONTAINS});
            cursor.addRow(new Object[] {key, result ? 1 : 0});
            return cursor;
        } else if (ACTION_GETALL.equals(action)) {
            SharedPreferences sp = getSharedPreferences(preName);
            // Each entry becomes a row with its value as text; an Integer 5 yields the row (key,
            // "5", "int").
            Map<String, ?> values = sp.getAll();
            if (values == null) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (Map.Entry<String, ?> e : values.entrySet()) {
                // A type not listed below, such as a string set, goes out with a null type.
                String type = null;
                Object o = e.getValue();
                if (o instanceof Integer) {
                    type = "int";
                } else if (o instanceof Boolean) {
                    type = "boolean";
                } else if (o instanceof String) {
                    type = "string";
                } else if (o instanceof Long) {
                    type = "long";
                } else if (o instanceof Float) {
                    type = "float";
                }
                cursor.addRow(new Object[] {e.getKey(), o.toString(), type});
            }
            return cursor;
        }
        return null;
    }

    /**
     * Mirrors putValue: the default string is parsed per type and booleans come back as 1 or 0, so
     * a stored true reads as 1; a default that does not parse throws to query's catch.
     */
    private Object getValue(SharedPreferences sp, String key, String type, String defValue) {
        if ("int".equals(type)) {
            return sp.getInt(key, Integer.parseInt(defValue));
        } else if ("boolean".equals(type)) {
            return sp.getBoolean(key, Boolean.parseBoolean(defValue)) ? 1 : 0;
        } else if ("string".equals(type)) {
            return sp.getString(key, defValue);
        } else if ("long".equals(type)) {
            return sp.getLong(key, Long.parseLong(defValue));
        } else if ("float".equals(type)) {
            return sp.getFloat(key, Float.parseFloat(defValue));
        }
        return null;
    }

    /**
     * Every open passes through the listener registration, which the map makes a no-op after the
     * first time for the same store instance.
     */
    private SharedPreferences getSharedPreferences(String preName) {
        SharedPreferences sp = CVSharedPreferencesFactory.getSharedPreferences(getContext(), preName, Context.MODE_PRIVATE, false);
        registerOnSharedPreferenceChangeListener(sp, preName);
        return sp;
    }

    /**
     * Each call starts a new editor, so every insert or action saves its own edits.
     */
    private SharedPreferences.Editor getEditor(String preName) {
        SharedPreferences sp = getSharedPreferences(preName);
        return sp.edit();
    }

    /**
     * Returns true only for clear and remove, telling insert the request is done; any other
     * action, including importToMMKV, returns false.
     */
    private boolean handleAction(Uri uri, ContentValues values) {
        List<String> paths = uri.getPathSegments();
        if (paths == null || paths.size() < 2) {
            return false;
        }
        String preName = paths.get(0);
        String action = paths.get(1);
        if (TextUtils.isEmpty(preName) || TextUtils.isEmpty(action)) {
            return false;
        }
        // clear empties the whole named store, not a single key.
        if (ACTION_CLEAR.equals(action)) {
            SharedPreferences.Editor editor = getEditor(preName);
            editor.clear();

            if (values != null
                && values.containsKey(COLUMN_COMMIT)
                && values.getAsInteger(COLUMN_COMMIT) == 1) {
                editor.commit();
            } else {
                try {
                    editor.apply();
                } catch (Throwable ignored) {
                }
            }
            return true;
        } else if (ACTION_REMOVE.equals(action)) {
            // With no usable key nothing is removed, yet true is still returned so insert does not
            // try a write.
            if (values != null
                && values.containsKey(COLUMN_KEY)) {
                String key = values.getAsString(COLUMN_KEY);
                if (!TextUtils.isEmpty(key)) {
                    SharedPreferences.Editor editor = getEditor(preName);
                    editor.remove(key);
                    if (values.containsKey(COLUMN_COMMIT)
                        && values.getAsInteger(COLUMN_COMMIT) == 1) {
                        editor.commit();
                    } else {
                        try {
                            editor.apply();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            return true;
        } else if (ACTION_IMPORT_TO_MMKV.equals(action)) {
            // The lock keeps two concurrent imports from both passing the flag check before either
            // sets it; the flag is stored in the MMKV instance itself, so each store is imported
            // once.
            synchronized (mImportToMMKVLock) {
                try {
                    MMKV mmkv = MMKVManager.getInstance(getContext())
                            .mmkvWithID(preName, 2);
                    if (!mmkv.getBoolean(MMKVSharedPreferences.getKeyForImportedFromSp(preName), false)) {
                        mmkv.importFromSharedPreferences(getSharedPreferences(preName));
                        mmkv.putBoolean(MMKVSharedPreferences.getKeyForImportedFromSp(preName), true);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Inverse of getValue: a boolean arrives as an integer string where "1" means true and any
     * other integer false, while text like "true" throws NumberFormatException; an unknown type
     * writes nothing.
     */
    private void putValue(SharedPreferences.Editor editor, String key, String type,
                          String valueString) {
        if ("int".equals(type)) {
            editor.putInt(key, Integer.parseInt(valueString));
        } else if ("boolean".equals(type)) {
            int value = Integer.parseInt(valueString);
            editor.putBoolean(key, value == 1);
        } else if ("string".equals(type)) {
            editor.putString(key, valueString);
        } else if ("long".equals(type)) {
            editor.putLong(key, Long.parseLong(valueString));
        } else if ("float".equals(type)) {
            editor.putFloat(key, Float.parseFloat(valueString));
        }
    }

    /**
     * Maps each store instance this provider listens to onto its name; created on first use,
     * guarded by mListenerLock, and used both to register only once and to name the store in
     * change callbacks.
     */
    private HashMap<SharedPreferences, String> mListenerMap = null;
    private Object mListenerLock = new Object();
    /**
     * Serializes importToMMKV requests separately from listener bookkeeping.
     */
    private Object mImportToMMKVLock = new Object();

    private void registerOnSharedPreferenceChangeListener(SharedPreferences sp, String name) {
        synchronized (mListenerLock) {
            if (mListenerMap == null) {
                mListenerMap = new HashMap<SharedPreferences, String>();
            }
            // Registers this provider only for a store instance not yet in the map.
            if (mListenerMap.get(sp) == null) {
                sp.registerOnSharedPreferenceChangeListener(this);
                mListenerMap.put(sp, name);
            }

        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        synchronized (mListenerLock) {
            if (mListenerMap != null) {
                final String spName = mListenerMap.get(sharedPreferences);
                if (spName != null) {
                    CVExecutorSupplier.getInstance().getCoreTaskExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Store "user" and key "k" give getContentUri() plus "/user/k", so
                            // observers can watch a single key or a whole store.
                            Uri uri = Uri.withAppendedPath(getContentUri(), spName + "/" + key);
                            try {
                                getContext().getContentResolver().notifyChange(uri, null);
                            } catch (Throwable ignored) {

                            }
                        }
                    });
                }
            }
        }
    }
}
