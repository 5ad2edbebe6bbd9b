/*
 * Stores settings as text key/value rows in a single SQLite table, and SQLiteOpenHelper opens or
 * creates the file and calls onCreate or onUpgrade. Reads go through getStringProperty, which
 * returns the first matching row's value or the caller's default. Writes go through
 * setStringProperty, which updates any rows for the key and inserts only when none matched.
 * Boolean settings are kept as the strings true and false and parsed back on read.
 */
package com.zenmedor.arielacore.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

public class DBSettings extends SQLiteOpenHelper {
    public static final String DB_NAME = "ArielaSettings.db";
    public static final String COMMON_DB_NAME = "CommonSettings.db";
    private static final String SETTINGS_TABLE = "settings";
    private static final String TAG = Utils.makeTAG(DBSettings.class);
    private static final String _ID = "_id";
    private static final String PROPERTY = "property";
    private static final String PROPERTY_VALUE = "value";

    /**
     * A null or empty dbName falls back to DB_NAME, and any other name is a separate file with the
     * same one-table schema. The version passed is 2, so a file still at version 1 goes through
     * onUpgrade on first open.
     */
    public DBSettings(Context context, String dbName) {
        super(context, TextUtils.isEmpty(dbName) ? DB_NAME : dbName, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Any upgrade drops the table and recreates it empty, so every setting stored in that file
        // is lost; raising the version in the constructor triggers this.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE);
        onCreate(sqLiteDatabase);
    }


    private boolean addProperty(SQLiteDatabase db, String key, String value) {
        // first check if property exists
        Cursor cursor = db.query(SETTINGS_TABLE, null,
                PROPERTY + "=?", new String[]{key}, null, null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                return false;
            }
        }
        ContentValues values = new ContentValues();
        values.put(PROPERTY, key);
        values.put(PROPERTY_VALUE, value);
        return db.insert(SETTINGS_TABLE, null, values) > 0;
    }

    private boolean addProperty(SQLiteDatabase db, String key, boolean value) {
        return addProperty(db, key, String.valueOf(value));
    }

    private String getProperty(SQLiteDatabase db, String key, String defValue) {
        String value = defValue;
        Cursor cursor = db.query(SETTINGS_TABLE,
                null, PROPERTY + "=?",
                new String[]{key},
                null, null, null);
        if (cursor == null) {
            Log.e(TAG, "getProperty: failed to find property key = " + key );
            return value;
        }
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(PROPERTY_VALUE);
            if (columnIndex != -1) {
                value = cursor.getString(columnIndex);
            }
        }
        cursor.close();
        return value;
    }

    public String getStringProperty(String key, String defValue) {
        if (Utils.DEBUG) Log.d(TAG, "getStringProperty: key = " + key);
        SQLiteDatabase db = getReadableDatabase();
        String value = defValue;
        // The key is bound as a query argument, so it needs no quoting or escaping.
        Cursor cursor = db.query(SETTINGS_TABLE,
                null, PROPERTY + "=?",
                new String[]{key},
                null, null, null);
        if (cursor == null) {
            Log.e(TAG, "getStringProperty: failed to find property key = " + key);
            return value;
        }
        // Only the first row is read. The property column has no unique constraint, so if
        // duplicates exist, which one comes back depends on SQLite's row order. With no match the
        // default is returned unchanged; for example, a missing key read with defValue 5 yields 5.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(PROPERTY_VALUE);
            if (columnIndex != -1) {
                value = cursor.getString(columnIndex);
            }
        }
        cursor.close();
        return value;
    }

    /**
     * Inserts without checking, so calling it for a key that already exists adds a second row
     * rather than replacing the first; setStringProperty avoids this by trying an update first.
     */
    public boolean insertStringProperty(String key, String value) {
        if (Utils.DEBUG)
            Log.d(TAG, "insertStringProperty: key = " + key + " value = " + value);
        ContentValues values = new ContentValues();
        values.put(PROPERTY, key);
        values.put(PROPERTY_VALUE, value);
        SQLiteDatabase database = getWritableDatabase();
        // insert returns the new row id, or -1 on failure. Autoincrement ids start at 1, so res >
        // 0 means the row was stored. A null value breaks the not-null column and gives -1.
        long res = database.insert(SETTINGS_TABLE, null, values);
        if (Utils.DEBUG) Log.d(TAG, "insertStringProperty: Updated: " + res + " rows");
        return res > 0;
    }

    public boolean setStringProperty(String key, String value) {
        if (Utils.DEBUG) Log.d(TAG, "setStringProperty: key = " + key + " value = " + value);
        ContentValues values = new ContentValues();
        values.put(PROPERTY_VALUE, value);
        SQLiteDatabase database = getWritableDatabase();
        // update returns how many rows changed and touches every row whose property matches, so
        // duplicate rows all get the new value.
        long res = database.update(SETTINGS_TABLE, values, PROPERTY + " = ?", new String[]{key});
        if (Utils.DEBUG) Log.d(TAG, "setStringProperty: Updated: " + res + " rows");
        // Zero rows means the key was never stored, so the value is inserted. For example, a first
        // setStringProperty("a","1") inserts a row and a second setStringProperty("a","2") updates
        // that same row.
        if (res == 0) { //no settings found
            return insertStringProperty(key, value);
        }
        return res > 0;
    }

    public boolean getBooleanProperty(String key, boolean value) {
        // The default is turned into text so that a missing key returns it; Boolean.valueOf then
        // gives true only for true in any letter case, and any other stored text reads as false.
        return Boolean.valueOf(getStringProperty(key, String.valueOf(value)));
    }

    public boolean setBooleanProperty(String key, boolean value) {
        // Writes exactly true or false, which getBooleanProperty reads back unchanged.
        return setStringProperty(key, String.valueOf(value));
    }

    private void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS leaves an existing table alone. Both columns reject null, and nothing
        // makes property unique, so one row per key holds only while writers use
        // setStringProperty.
        db.execSQL("CREATE table IF NOT EXISTS " + SETTINGS_TABLE + "(" +
                _ID + " integer primary key autoincrement, " +
                PROPERTY + " text not null, " +
                PROPERTY_VALUE + " text not null);");
        if (Utils.DEBUG) Log.d(TAG, "table created!");
    }

}
