/*
 * Keeps saved measurements in an SQLite table inside measurements.db at schema version 1. onCreate
 * builds the table on the first open, save inserts one row per call, and getAll reads every row
 * back in id order as Measurement objects. Values are stored as TEXT, so the strings come back
 * exactly as they were saved.
 */
package com.jaldeza.ruler.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaldeza.ruler.modal.Measurement;

import java.util.ArrayList;
import java.util.List;

/**
 * The history of saved measurements, kept in an SQLite database so it lasts across runs.
 */
public class MeasurementStore extends SQLiteOpenHelper {
    private static final String TABLE = "measurements";

    public MeasurementStore(Context context) {
        // Version 1 with an empty onUpgrade: raising the version would leave the existing table as
        // it is.
        super(context, "measurements.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT id records insertion order, which getAll sorts on.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " width TEXT, height TEXT, dimensions TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns whether the row was stored.
     */
    public boolean save(String width, String height, String dimensions) {
        ContentValues values = new ContentValues();
        values.put("width", width);
        values.put("height", height);
        values.put("dimensions", dimensions);
        // SQLiteDatabase.insert returns -1 when the row could not be inserted, so the result is
        // false only in that case.
        return getWritableDatabase().insert(TABLE, null, values) != -1;
    }

    /**
     * Every saved measurement, oldest first.
     */
    public List<Measurement> getAll() {
        List<Measurement> measurements = new ArrayList<Measurement>();
        Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"width", "height", "dimensions"}, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            measurements.add(new Measurement(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        // The cursor is closed once it has been read; the open database stays with the helper
        // until close is called.
        cursor.close();
        return measurements;
    }
}
