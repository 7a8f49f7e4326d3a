package com.garlano.ituner.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/** The SQLite-bindings replacement: the SQL functions of libsqliteX, FTS4 and Android's nested transactions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SqliteBindingsTest {
    private SQLiteDatabase mDb;

    @Before
    public void open() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.sqlite");
        mDb = new SQLiteOpenHelper(null, file.getPath(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE city (name TEXT, latitude REAL, longitude REAL)");
                db.execSQL("CREATE VIRTUAL TABLE v USING fts4(name, terms, country)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    private String first(String sql, String... args) {
        Cursor c = mDb.rawQuery(sql, args);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void distanceIsGreatCircleAndOrdersClosestFirst() {
        mDb.execSQL("INSERT INTO city VALUES ('Madrid', 40.4168, -3.7038), ('Barcelona', 41.3874, 2.1686), ('Lisbon', 38.7223, -9.1393)");
        double km = Double.parseDouble(first("SELECT distance(40.4168, -3.7038, 41.3874, 2.1686)"));
        assertEquals(505, km, 5);
        // text arguments, as the app binds them
        assertEquals("Lisbon", first("SELECT name FROM city ORDER BY distance(latitude, longitude, ?, ?) LIMIT 1", "38.9", "-9.0"));
    }

    @Test
    public void bm25fRanksWeightedColumnsAndBoost() {
        mDb.execSQL("INSERT INTO v (rowid, name, terms, country) VALUES (1, 'Jazz Night', 'smooth', 'Spain'),"
                + " (2, 'Classic Hits', 'jazz blues soul funk', 'Spain'), (3, 'Jazz Cafe Lounge', 'smooth', 'Portugal'), (4, 'Talk', 'news', 'Spain')");
        String sql = "SELECT group_concat(rowid) FROM (SELECT rowid FROM v WHERE v MATCH ? ORDER BY"
                + " okapi_bm25f(matchinfo(v, 'pcxnal'), 3, 1, 0, (CASE WHEN country = ? THEN 30 ELSE 0 END), 0) DESC)";
        // a hit in the name (weight 3) beats one in the terms; the country boost beats both
        assertEquals("1,3,2", first(sql, "jazz*", "Nowhere"));
        assertEquals("3,1,2", first(sql, "jazz*", "Portugal"));
    }

    @Test
    public void innerTransactionNotMarkedSuccessfulRollsBackTheOuter() {
        mDb.beginTransaction();
        mDb.execSQL("INSERT INTO city VALUES ('A', 0, 0)");
        mDb.beginTransaction();
        mDb.endTransaction();
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        assertEquals("0", first("SELECT count(*) FROM city"));
        mDb.beginTransaction();
        mDb.execSQL("INSERT INTO city VALUES ('B', 0, 0)");
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        assertTrue(first("SELECT group_concat(name) FROM city").equals("B"));
    }
}
