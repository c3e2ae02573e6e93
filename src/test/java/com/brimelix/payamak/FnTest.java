/*
 * Exercises fn's local store and its static text helpers under Robolectric. Categories, SMS,
 * private messages and group messages are written as lists of string maps built by rows, then read
 * back and compared column by column through col. Each test writes its own fixture first, and its
 * expected ids, counts and orders assume the store holds only what that test wrote. The last two
 * tests cover fn's static helpers for digit conversion, number checks and smiley rendering.
 */
package com.brimelix.payamak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spannable;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FnTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own fn over
     * the Robolectric application.
     */
    fn store = new fn(RuntimeEnvironment.getApplication());

    /**
     * Turns comma-separated lines into maps keyed by the comma-separated header, so "1,0,Love,30"
     * under "cat_id,cat_pid,cat_name,cat_count" gives cat_id=1, cat_pid=0, cat_name=Love,
     * cat_count=30. Values can hold no commas. A line with fewer fields than keys throws
     * ArrayIndexOutOfBoundsException, and extra fields are dropped.
     */
    static ArrayList<HashMap<String, String>> rows(String keys, String... rows) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (String row : rows) {
            HashMap<String, String> m = new HashMap<>();
            String[] k = keys.split(","), v = row.split(",");
            for (int i = 0; i < k.length; i++) m.put(k[i], v[i]);
            list.add(m);
        }
        return list;
    }

    /**
     * Keeps row order and yields null for rows that lack the key, so an order check fails on an
     * absent column instead of skipping it.
     */
    static List<String> col(List<HashMap<String, String>> rows, String key) {
        List<String> l = new ArrayList<>();
        for (HashMap<String, String> m : rows) l.add(m.get(key));
        return l;
    }

    /**
     * Column header shared by every SMS fixture. The rate the store reports is rate_up minus
     * rate_down.
     */
    static final String SMS = "sms_id,text,u_id,u_name,date,rate_up,rate_down";

    /**
     * Fixture used by two tests: category 1 gets SMS 10, 11 and 12, category 2 gets SMS 20, and
     * category 3 gets none. The last argument of addAllSms is the category id.
     */
    void threeCategories() {
        store.addAllCat(rows("cat_id,cat_pid,cat_name,cat_count", "1,0,Love,30", "2,0,Jokes,20", "3,0,Sport,0"));
        store.addAllSms(rows(SMS, "10,ten,5,Ali,1700000000,1,0", "11,eleven :),6,Sara,1700000100,5,1",
                "12,twelve,5,Ali,1700000200,0,2"), 1);
        store.addAllSms(rows(SMS, "20,twenty,6,Sara,1700000300,0,0"), 2);
    }

    @Test
    public void categoriesAndSmsAreStoredAndCounted() {
        threeCategories();
        // The three inserted ids are 1, 2 and 3, so the highest is 3.
        assertEquals(3, store.getLastCatId());
        assertEquals("Jokes", store.getCatName(2));
        assertEquals(List.of("1", "2", "3"), col(new ArrayList(store.getCatList()), "cat_id"));
        ArrayList<HashMap<String, String>> cats = store.getCat(0);
        // cat_get_count holds the number of stored SMS per category: three in Love, one in Jokes
        // and none in Sport. cat_count keeps the supplied totals 30, 20 and 0 instead.
        assertEquals(List.of("3", "1", "0"), col(cats, "cat_get_count"));
        assertEquals(List.of("30", "20", "0"), col(cats, "cat_count"));
        assertEquals("0", cats.get(0).get("cat_new_count"));
        assertEquals(List.of("3", "1", "0"), col(store.getCatSmsCount(0), "cat_get_count"));
        assertEquals(List.of(1, 2, 3), store.getCatIdByLoc());

        // SMS ids in category 1 are 10, 11 and 12, so the last is 12, the first is 10 and the
        // count is 3. Category 3 has no rows, and its last id comes back as 0.
        assertEquals(12, store.getLastSmsId(1));
        assertEquals(10, store.getFirstSmsId(1));
        assertEquals(3, store.getSmsCount(1));
        assertEquals(0, store.getLastSmsId(3));
        assertEquals(Integer.valueOf(3), store.getSmsData(1).get("count"));
        assertEquals(Integer.valueOf(10), store.getSmsData(1).get("min"));
        // paging: newest first below the given id, and the rate is rate_up - rate_down
        ArrayList<HashMap<String, String>> page = store.getSms(1, 13, 0, 2, 1);
        assertEquals(List.of("12", "11"), col(page, "sms_id"));
        // SMS 12 has rate_up 0 and rate_down 2, so its rate is 0 - 2 = -2.
        assertEquals("-2", page.get(0).get("rate"));
        // Only ids below 11 qualify, which leaves SMS 10 alone even though the page size is 2.
        assertEquals(List.of("10"), col(store.getSms(1, 11, 0, 2, 1), "sms_id"));
        // With the last argument set to 2, rows sort by rate instead of id: 11 has 5 - 1 = 4, 10
        // has 1 - 0 = 1 and 12 has 0 - 2 = -2.
        assertEquals(List.of("11", "10", "12"), col(store.getSms(1, 13, 0, 20, 2), "sms_id"));
        // Of the three rows in category 1, only SMS 12 and SMS 10 were sent by u_id 5, and they
        // come back newest first.
        assertEquals(List.of("12", "10"), col(store.getUserSms(1, 13, 5, 20), "sms_id"));
        assertEquals(List.of("11"), col(store.searchSms(1, "eleven", 50), "sms_id"));
        // The two best rated in category 1 are 11 (rate 4) and 10 (rate 1). SMS 12 (rate -2) falls
        // outside the limit of 2.
        assertEquals(List.of("11", "10"), col(store.getTopRated(1, 2), "sms_id"));

        // The new counts are taken in list order: 31 goes to category 1, 22 to category 2 and 5 to
        // category 3. The rows carry no cat_id.
        store.updateCatCount(rows("cat_count", "31", "22", "5"));
        assertEquals(List.of("31", "22", "5"), col(store.getCat(0), "cat_count"));
        // Clearing category 1 removes only its SMS, so SMS 20 in category 2 is still counted.
        store.clearCat(1);
        assertEquals(0, store.getSmsCount(1));
        assertEquals(1, store.getSmsCount(2));
    }

    @Test
    public void faveAndRateFlagsOutliveARefreshOfTheSms() {
        threeCategories();
        // SMS 11 and 20 are marked as favourites and SMS 12 is marked as rated, before the SMS
        // rows are written again below.
        store.setFaveSms(11, 1);
        store.setFaveSms(20, 1);
        store.setRateCheck(12, 1);
        assertTrue(store.isFave(11));
        assertFalse(store.isFave(10));
        // With category 0, favourites from every category are listed, higher id first. With
        // category 1, only SMS 11 remains.
        assertEquals(List.of("20", "11"), col(store.getFaveSms(0), "sms_id"));
        assertEquals(List.of("11"), col(store.getFaveSms(1), "sms_id"));

        // Writes SMS 11 and 12 again with new rate columns. The assertions that follow expect the
        // earlier fave and rate marks to survive this rewrite.
        store.addAllSms(rows(SMS, "11,eleven,6,Sara,1700000100,9,1", "12,twelve,5,Ali,1700000200,0,3"), 1);
        // Only SMS 10 is named here; its rate becomes 4 - 4 = 0.
        store.updateSmsRate(rows("sms_id,rate_up,rate_down", "10,4,4"), 1);
        assertTrue(store.isFave(11));
        assertEquals(1, store.rateCheck(12));
        assertEquals(0, store.rateCheck(11));
        // After the refresh, SMS 11 has 9 - 1 = 8, SMS 10 has 0 and SMS 12 has 0 - 3 = -3, so the
        // top three in order are 8, 0 and -3.
        assertEquals(List.of("8", "0", "-3"), col(store.getTopRated(1, 3), "rate"));
        store.setFaveSms(11, 0);
        assertFalse(store.isFave(11));
    }

    /**
     * Column header for private messages. msg_uid is the other party, or the sender when the row
     * is the device user's own.
     */
    static final String MSG = "msg_id,msg_text,msg_date,msg_uid,user_name";

    @Test
    public void privateMessagesKeepConversationsReadStateAndDelivery() {
        // the inbox brings two messages from user 7 and one from user 8; user 1 (me) answered 7
        store.addMsg(rows(MSG, "40,hi,1700000000,7,Reza", "41,there,1700000050,7,Reza", "42,yo,1700000010,8,Mina"), 0, 1);
        // Message 43 is the user's reply to conversation 7, stored with type 2 and msg_delivery 0.
        // Incoming rows use conversation 0 and type 1.
        store.addMsg(rows(MSG + ",msg_delivery", "43,hello Reza,1700000100,1,Reza,0"), 7, 2);
        // The three incoming messages 40, 41 and 42 are unread. The user's own reply 43 is not
        // counted.
        assertEquals(3, store.getMsgUnreadCount());
        // Among the type-1 rows the highest id is 42, so that is the last incoming id.
        assertEquals(42, store.getLastMsgId(1));
        // Conversation 7 holds 40 and 41 from Reza plus reply 43, which makes 3.
        assertEquals(3, store.getMsgCount(7));

        ArrayList<HashMap<String, String>> inbox = store.getUserInbox();
        // Reza's conversation comes first because its latest message (43, at 1700000100) is newer
        // than Mina's only one (42, at 1700000010).
        assertEquals(List.of("7", "8"), col(inbox, "msg_private_id"));
        HashMap<String, String> reza = inbox.get(0);
        assertEquals("1", reza.get("type"));
        assertEquals("Reza", reza.get("user_name"));
        assertEquals("hello Reza", reza.get("msg_text"));
        // count covers all three messages with Reza. new counts only the two unread incoming ones,
        // and the row shows the text of the latest message, the reply.
        assertEquals("3", reza.get("count"));
        assertEquals("2", reza.get("new"));
        assertEquals("0", reza.get("msg_read"));

        // Marking conversation 7 as read leaves only Mina's message 42 unread.
        store.setReadPrivateMsg(7);
        assertEquals(1, store.getMsgUnreadCount());
        assertEquals("1", store.getUserInbox().get(0).get("msg_read"));

        // the latest page, oldest first, then the older ones
        assertEquals(List.of("41", "43"), col(store.getPrivateMsgs(7, 0, 2), "msg_id"));
        // Only messages older than id 41 are returned, and in conversation 7 that leaves only 40.
        assertEquals(List.of("40"), col(store.getPrivateMsgs(7, 41, 2), "msg_id"));

        // The reply 43 was stored with msg_delivery 0, so it is the only undelivered one. The
        // incoming 40 and 41 are listed as delivered.
        assertEquals(List.of("43"), store.getNotDeliveryMsg("7"));
        assertEquals(List.of("40", "41"), store.getDeliveredMsg("7"));
        // After 43 and 40 are passed here, no message is undelivered, and only 41 is still
        // returned by getDeliveredMsg.
        store.setDeliveryMsg(new ArrayList<>(List.of("43", "40")));
        assertEquals(List.of(), store.getNotDeliveryMsg("7"));
        assertEquals(List.of("41"), store.getDeliveredMsg("7"));

        // Removing 41 leaves 40 and 43 in conversation 7.
        store.removeMsg(41);
        assertEquals(2, store.getMsgCount(7));
        // Clearing conversation 8 drops Mina from the inbox. Clearing with 0 then empties what is
        // left.
        store.clearMsgs(8);
        assertEquals(1, store.getUserInbox().size());
        store.clearMsgs(0);
        assertEquals(0, store.getMsgCount(7));
    }

    /**
     * Column header for group messages. msg_group_id and msg_group_name place each row in its
     * group.
     */
    static final String GROUP = "msg_id,msg_text,msg_date,msg_user_id,user_name,msg_group_id,msg_group_name";

    @Test
    public void groupMessagesKeepReadStateAndLastId() {
        // Groups 3 and 4 receive three incoming messages (type 0). The next call stores the user's
        // own message 53 to group 3 with type 1.
        store.addGroupsMsgs(rows(GROUP, "50,hi all,1700000000,7,Reza,3,Friends", "51,hey,1700000100,8,Mina,3,Friends",
                "52,news,1700000200,7,Reza,4,Family"), 0);
        store.addGroupsMsgs(rows(GROUP, "53,me too,1700000300,1,Me,3,Friends"), 1);
        // Only the incoming 50, 51 and 52 count as unread. Of the group ids checked, 52 is the
        // highest.
        assertEquals(3, store.getMsgUnreadCount());
        assertEquals(52, store.getLastGroupMsgId(1));
        assertEquals(3, store.getGroupMsgCount(3));
        // The newest two of group 3 are 51 and 53, returned oldest first. Asking for messages
        // older than 51 leaves only 50.
        assertEquals(List.of("51", "53"), col(store.getGroupMsgs(3, 0, 2), "msg_id"));
        assertEquals(List.of("50"), col(store.getGroupMsgs(3, 51, 2), "msg_id"));
        // The one message before 53 in group 3 is 51, from Mina.
        assertEquals("Mina", store.getGroupMsgs(3, 53, 1).get(0).get("user_name"));

        // Group 3 has the newest message (53), so its row comes first. Its type is 2, which marks
        // a group row, and it has 2 unread messages (50 and 51).
        HashMap<String, String> friends = store.getUserInbox().get(0);
        assertEquals("2", friends.get("type"));
        assertEquals("3", friends.get("msg_private_id"));
        assertEquals("Friends", friends.get("msg_group_name"));
        assertEquals("2", friends.get("new"));

        // Marking group 3 as read leaves only 52 in group 4 unread. Removing 53 leaves 50 and 51
        // in group 3.
        store.setReadGroupMsg(3);
        assertEquals(1, store.getMsgUnreadCount());
        store.removeGroupMsg(53);
        assertEquals(2, store.getGroupMsgCount(3));
        store.clearGroupMsgs(0);
        assertEquals(0, store.getUserInbox().size());
    }

    @Test
    public void numbersAcceptOnlyWholeEnglishDigitsThatFitAnInt() {
        // Extended Arabic-Indic digits (U+06F0 to U+06F9) and Arabic-Indic digits (U+0660 to
        // U+0669) become ASCII digits, and other characters such as the hyphen pass through
        // unchanged.
        assertEquals("1403", fn.arabicToDecimal("\u06f1\u06f4\u06f0\u06f3"));
        assertEquals("12-45", fn.arabicToDecimal("\u0661\u0662-\u0664\u0665"));
        // 2147483647 is Integer.MAX_VALUE and is accepted, while one more is rejected. Empty text,
        // a sign, a letter and non-ASCII digits are all rejected.
        assertTrue(fn.isNumeric("2147483647"));
        assertFalse(fn.isNumeric("2147483648"));
        assertFalse(fn.isNumeric(""));
        assertFalse(fn.isNumeric("-5"));
        assertFalse(fn.isNumeric("12a"));
        assertFalse(fn.isNumeric("\u06f1\u06f2"));
    }

    @Test
    public void smileyCodesAreShownAsPictures() {
        // Each of the three smiley codes in the text, two of one kind and one of another, must
        // produce its own ImageSpan.
        Spannable s = fn.getSmiledText(RuntimeEnvironment.getApplication(), "hi :) and :( and :)");
        assertEquals(3, s.getSpans(0, s.length(), ImageSpan.class).length);
        // getsmiles and SMILES are expected to have the same number of entries.
        assertEquals(store.getsmiles().size(), fn.SMILES.length);
    }
}
