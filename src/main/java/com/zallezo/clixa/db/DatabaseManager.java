/*
 * Base for the DAOs: opens the qr_alexa.db SQLite file through a private open helper that creates
 * the device and othNames tables on first use. Subclasses build SQL by string concatenation with
 * sqlQuote, and must call open before any query, because db stays null until then.
 */
package com.zallezo.clixa.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

    protected SQLiteDatabase db;
    private DbOpenHelper helper;

    private class DbOpenHelper extends SQLiteOpenHelper {

        public DbOpenHelper(Context context) {
            super(context, "qr_alexa.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("create table device (id integer primary "+
                    "key autoincrement, snum text, url text, name text)");
            database.execSQL("create table othNames (appId text, otherName text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }
    }

    public DatabaseManager(Context context) {
        helper = new DbOpenHelper(context);
    }

    /**
     * Doubles embedded single quotes and wraps the value in quotes, so O'Neil becomes 'O''Neil';
     * null returns null, which concatenates as the SQL literal null.
     */
    protected String sqlQuote(String param) {
        String result = null;
        if (param == null)
            result = null;
        else
            result = "'" + param.replaceAll("'", "''") + "'";
        return result;
    }

    public void close() {
        helper.close();
    }

    public void open() {
        db = helper.getWritableDatabase();
        db.execSQL("PRAGMA foreign_keys=ON;");
    }
}
