package com.brimelix.payamak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void createsItsTablesAndKeepsACategory() {
        SQLiteDatabase db = new database(RuntimeEnvironment.getApplication()).getWritableDatabase();
        List<String> tables = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        assertTrue(tables.containsAll(List.of("sms", "cat", "msg", "groups")));

        ContentValues v = new ContentValues();
        v.put("cat_id", 3);
        v.put("cat_name", "Friendship");
        v.put("cat_count", 12);
        db.insert("cat", null, v);
        c = db.rawQuery("SELECT cat_name, cat_count FROM cat WHERE cat_id=?", new String[]{"3"});
        assertTrue(c.moveToFirst());
        assertEquals("Friendship", c.getString(0));
        assertEquals(12, c.getInt(1));
        c.close();
        db.close();
    }
}
