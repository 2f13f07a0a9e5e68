/*
 * Stores alternative names per app id in othNames. The table has no key, so inserting the same
 * appId twice keeps both rows, and deleteOtherName removes every row for that appId; replacing a
 * name therefore takes a delete before the insert.
 */
package com.zallezo.clixa.db;

import android.content.Context;
import android.database.Cursor;

import com.zallezo.clixa.KeyValue;

import java.util.ArrayList;
import java.util.List;

public class OtherNameDao extends DatabaseManager {

    public OtherNameDao(Context context) {
        super(context);
    }

    public void insertOtherName(String appId, String otherName) {
        db.execSQL("insert into othNames (appId, otherName) values (" +
                sqlQuote(appId) + ", " + sqlQuote(otherName) + ")");
    }

    public void deleteOtherName(String appId) {
        db.execSQL("delete from othNames where appId = " + sqlQuote(appId));
    }

    /**
     * Returns one KeyValue per row with appId as the key, in no guaranteed order, since the query
     * has no ORDER BY.
     */
    public List<KeyValue> getAllOtherNames() {
        List<KeyValue> list = new ArrayList<KeyValue>();
        String query = "select appId, otherName from othNames";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                KeyValue keyValue = new KeyValue(cursor.getString(0), cursor.getString(1));
                list.add(keyValue);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }
}
