/*
 * Checks the local SQLite schema under Robolectric in two ways. A fresh database opened through
 * database's writable handle must have the sms, cat, msg and groups tables and must store and
 * return a cat row. A version-1 sms.db built by hand must still let fn store and return a private
 * message.
 */
package com.brimelix.payamak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        // sqlite_master has one row per table in the file. containsAll passes even when other
        // tables exist, so only these four are required.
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

    @Test
    public void aVersion1StoreIsUpgradedAndKeepsConversations() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE. The file is created here before anything else opens it,
        // so it holds only the three version-1 tables and no groups table.
        SQLiteDatabase old = ctx.openOrCreateDatabase("sms.db", 0, null);
        old.execSQL("CREATE TABLE sms (sms_id INTEGER PRIMARY KEY NOT NULL, text TEXT, c_id INTEGER, u_name TEXT, date DATETIME, visible INTEGER, fave INTEGER NOT NULL DEFAULT 0)");
        old.execSQL("CREATE TABLE cat (cat_id INTEGER PRIMARY KEY NOT NULL, cat_pid INTEGER, cat_name TEXT, cat_count INTEGER)");
        old.execSQL("CREATE TABLE msg (msg_id INTEGER PRIMARY KEY NOT NULL, msg_text TEXT, msg_date DATETIME, msg_read INTEGER)");
        // setVersion writes SQLite's user_version, the number SQLiteOpenHelper compares with its
        // own version to decide whether an upgrade runs.
        old.setVersion(1);
        old.close();
        fn f = new fn(ctx);
        // The stored row's msg_uid of 7 matches the conversation id 7 passed next to it, and
        // getPrivateMsgs(7, 0, 10) must then return that row first.
        f.addMsg(new ArrayList<>(List.of(new HashMap<>(Map.of("msg_id", "9", "msg_text", "hi", "msg_uid", "7", "user_name", "reza")))), 7, 2);
        assertEquals("hi", f.getPrivateMsgs(7, 0, 10).get(0).get("msg_text"));
    }
}
