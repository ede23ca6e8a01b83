/*
 * Keeps one JSON string per category in a SQLite table, so a category's last response can be read
 * back later; a write replaces the earlier row and a read returns null for an unknown category.
 * One shared instance is handed out through getInstance.
 */
package com.ralbezo.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Caches the last response of each category, one row per category.
 */
public class DatabaseBackend extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ralbezo.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CATEGORY = "category_data";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_DATA = "data";
    private static DatabaseBackend instance = null;

    private DatabaseBackend(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build only one helper; it is tied to the application
     * context, so the instance does not hold the caller's activity.
     */
    public static synchronized DatabaseBackend getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseBackend(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CATEGORY + " (" + KEY_CATEGORY + " TEXT PRIMARY KEY, "
                + KEY_DATA + " TEXT)");
    }

    /**
     * A version bump drops the table and rebuilds it empty, so all cached responses are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
        onCreate(db);
    }

    public void writeCategoryData(String category, String json) {
        ContentValues values = new ContentValues();
        values.put(KEY_CATEGORY, category);
        values.put(KEY_DATA, json);
        // The category column is the primary key, so CONFLICT_REPLACE swaps out that category's
        // earlier row instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE_CATEGORY, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Returns null when nothing is stored for the category
    public String getCategoryData(String category) {
        Cursor cursor = getReadableDatabase().query(TABLE_CATEGORY, new String[]{KEY_DATA},
                KEY_CATEGORY + " = ?", new String[]{category}, null, null, null);
        // The finally closes the cursor even when reading the column throws.
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
