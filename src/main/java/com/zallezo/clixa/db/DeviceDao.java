/*
 * Persists RokuDevice rows in the device table. saveDevice is the entry point: it reads every
 * stored device to choose between insertDevice and updateDevice. deleteDevice and the update path
 * select rows by snum when the device has a UUID and by numeric id otherwise. Requires open to
 * have been called on the inherited manager.
 */
package com.zallezo.clixa.db;

import android.content.Context;
import android.database.Cursor;

import com.zallezo.clixa.RokuDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceDao extends DatabaseManager {

    public DeviceDao(Context context) {
        super(context);
    }

    /**
     * With a null UUID the row stores url and a null snum; with a UUID it stores snum and name and
     * leaves url null.
     */
    private void insertDevice(RokuDevice device) {
        if (device.getUuid() == null) {
            db.execSQL("insert into device (snum, url, name) values (" +
                    sqlQuote(device.getUuid()) + ", " + sqlQuote(device.getLocation()) + ", " +
                            sqlQuote(device.getName()) + ")");
        } else {
            db.execSQL("insert into device (snum, name) values (" +
                    sqlQuote(device.getUuid()) + ", " +
                    sqlQuote(device.getName()) + ")");
        }
    }

    private void updateDevice(RokuDevice device) {
        if (device.getUuid() == null) {
            db.execSQL("update device set name=" + sqlQuote(device.getName()) +
                    ", url=" + sqlQuote(device.getLocation()) +
                    " where id=" + device.getIndex());
        } else {
            db.execSQL("update device set name=" + sqlQuote(device.getName()) +
                    " where snum=" + sqlQuote(device.getUuid()));
        }
    }

    public void deleteDevice(RokuDevice device) {
        if (device.getUuid() == null) {
            db.execSQL("delete from device where id =" + device.getIndex());
        } else {
            db.execSQL("delete from device where snum=" + sqlQuote(device.getUuid()));
        }
    }

    public void saveDevice(RokuDevice device) {
        // Inserts only when the index is -1 and no stored device equals this one under
        // RokuDevice's equals; every other case becomes an update, and each call runs a full table
        // read.
        if (device.getIndex() == -1 && !getAllDevices().contains(device)) {
            insertDevice(device);
        } else {
            updateDevice(device);
        }
    }

    public void clearDevices() {
        db.execSQL("delete from device");
    }

    public List<RokuDevice> getAllDevices() {
        List<RokuDevice> list = new ArrayList<RokuDevice>();
        String query = "select * from device order by name";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // select * returns the columns in table order id, snum, url, name, and they are
                // passed positionally in that order.
                RokuDevice device = new RokuDevice(cursor.getInt(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3));
                list.add(device);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }
}
