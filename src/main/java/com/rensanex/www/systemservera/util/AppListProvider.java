/*
 * Each provider call goes straight to one SQLite table and ignores the uri, except insert, which
 * appends the new row id to the uri it was given. The database is opened through the helper made
 * in onCreate.
 */
package com.rensanex.www.systemservera.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app list behind DbHeplerUtil: one SQLite table of packageName, appName, type, picture and
 * systemFlag. Selections and their arguments are passed to SQLite as given.
 */
public class AppListProvider extends ContentProvider {
    private static final String DB_NAME = "app_list.db";
    private static final String TABLE = "app_list";
    /**
     * The helper is made in onCreate but opens the database only on the first read or write, so
     * the table is created then and not at provider start.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id is the row id that insert returns and appends to the uri; the other columns
                // are the keys callers put in their ContentValues.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT, "
                        + "appName TEXT, type INTEGER, picture BLOB, systemFlag INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is never looked at, so every query reads the one table whatever its path.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which gives null here instead of a uri
        // ending in -1; id 5 gives the caller's uri plus /5.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed; a null selection removes every row.
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
