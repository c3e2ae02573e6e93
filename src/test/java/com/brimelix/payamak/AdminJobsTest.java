/*
 * Drives the staff screens through Robolectric against data that ordinary users' own calls create
 * first: SMS and chat inboxes, a group's messages, exchange and picture review, reported messages
 * and the lock lists. Each test logs in through `as`, which also sets splash.user_type, acts as
 * one or more users through conn, then switches to a staff account and opens the screen, often by
 * following the intent another screen started. The helpers share one pattern: click a view, pick a
 * menu shortcut or press a dialog button, then idle the main looper so that posted work and new
 * dialogs exist before anything is asserted. Offline checks sit between StandIn.offline and
 * StandIn.online so that the rest of the test runs with the network back.
 */
package com.brimelix.payamak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The jobs of the admin and moderation screens, run as the staff who open them, on what users' own jobs made on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdminJobsTest {

    /**
     * Base64 text of three bytes, encoded with flags 0 (Base64.DEFAULT), passed wherever an upload
     * call takes image data.
     */
    static final String PNG = android.util.Base64.encodeToString(new byte[]{1, 2, 3}, 0);
    /**
     * Used for every conn and for reading the "p" preferences, where the screens' stored values
     * are checked.
     */
    Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Ids as strings, read once per test, because intents and server results are compared against
     * them.
     */
    String sara, reza;

    @Before
    public void start() throws Exception {
        // StandIn.start runs before the logins so that each test begins from its own state; reza
        // logs in first, then sara.
        StandIn.start();
        reza = StandIn.login("reza", "reza1234").get("user_id");
        sara = StandIn.login("sara", "sara1234").get("user_id");
    }

    // ---- helpers ----

    /** Logs in on this device as user (password user1234), with the user_type splash keeps for it. */
    conn as(String user, int type) {
        // Passwords follow user + "1234", so "sara" gives "sara1234"; the conn is only made after
        // the login and user_type are set. The tests pass 1 for ordinary users and other numbers
        // for the staff accounts.
        StandIn.login(user, user + "1234");
        splash.user_type = type;
        return new conn(ctx);
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        // setup() takes the activity through create, start and resume, so its first load has
        // already been started when this returns.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** The screen that a started intent opens, built with the intent's own extras. */
    static <T extends Activity> T follow(Activity from, Class<T> c) throws InterruptedException {
        // The class name is checked before building, so a wrong target fails with both names
        // instead of building the wrong screen.
        Intent i = StandIn.next(from);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return open(c, i);
    }

    static void menu(Activity a, char shortcut) {
        // Only the numeric shortcut is set and the item id is 0, so the handlers are told apart
        // here by the shortcut character alone; '1' closes each screen, as the tests assert with
        // isFinishing.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setNumericShortcut(shortcut);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        ShadowLooper.idleMainLooper();
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.user_inbox_list);
    }

    /** Scrolls the list to its end, as the user does to see more. */
    static void scrollDown(ListView l) {
        // Selects the last real row: with 21 rows and one loading footer the adapter count is 22,
        // so the selection is 22 - 1 - 1 = 20. The 50 ms idle lets the scroll handler ask for the
        // next page.
        l.setSelection(l.getAdapter().getCount() - 1 - l.getFooterViewsCount());
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static void click(ListView l, int pos, int id) {
        // Clicks a child view of the row, not the row itself, so the row's own click listener is
        // not involved.
        StandIn.row(l, pos).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog alert() {
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the newest dialog is not an AlertDialog or has been dismissed; callers
        // that pass this on to shadowOf fail, which `listed` relies on.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static String items() {
        StringBuilder sb = new StringBuilder();
        // Every item gets a trailing '|', so two items give "a|b|" and the tests compare the whole
        // string.
        for (CharSequence c : shadowOf(alert()).getItems())
            sb.append(c).append('|');
        return sb.toString();
    }

    /** How many items the shown list dialog has; -1 while none (or only the loading dialog) is shown. */
    static int listed() {
        // Catching RuntimeException turns both "no alert shown" and "alert without an item list"
        // into -1, so waitFor can poll until the list arrives.
        try {
            return shadowOf(alert()).getItems().length;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static void press(int button) {
        alert().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void pick(int item) {
        shadowOf(alert()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    static boolean anyDialogShowing() {
        ShadowLooper.idleMainLooper();
        // Scans every shown dialog, not just the latest, so a progress dialog left under another
        // still counts as showing.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                return true;
        return false;
    }

    // ---- AdminInbox ----

    @Test
    public void smsInboxListsUsersMessagesShowsAUsersMessagesAndReplies() throws Exception {
        // sara sends two SMS feeds (type 3), then reza one, then sara one chat feed (type 2). The
        // SMS inbox lists only type 3, one row per message, newest first: reza's, then sara's two.
        conn c = as("sara", 1);
        c.sendFeed("پیامک من هنوز تایید نشده", 3);
        c.sendFeed("لطفا پیامک من را بررسی کنید", 3);
        as("reza", 1).sendFeed("سلام مدیر پیامک", 3);
        c.sendFeed("این پیام برای گفتگو است", 2);
        as("smsmod", 3);
        SmsAdmin s = open(SmsAdmin.class, new Intent(ctx, SmsAdmin.class));
        s.findViewById(R.id.custom_btn_1).performClick();
        AdminInbox a = follow(s, AdminInbox.class);
        ListView l = list(a);
        StandIn.waitRows(l, 3);
        scrollDown(l);
        // Scrolling past the last page shows the end-of-list toast and no further rows.
        StandIn.toast("انتهای لیست");
        assertTrue(StandIn.texts(StandIn.row(l, 0)).startsWith("رضا|"));
        assertTrue(StandIn.texts(StandIn.row(l, 0)).contains("سلام مدیر پیامک|"));
        assertTrue(StandIn.texts(StandIn.row(l, 1)).contains("لطفا پیامک من را بررسی کنید|"));
        // Opening the inbox stores the feed_id of the newest row under smsadmin_last_feedid.
        assertEquals(((HashMap<?, ?>) l.getAdapter().getItem(0)).get("feed_id"),
                ctx.getSharedPreferences("p", 0).getString("smsadmin_last_feedid", ""));

        click(l, 1, R.id.admin_inbox_show_msgs);
        // Row 1 is sara's, and her message list holds only her two SMS feeds, newest first; the
        // chat feed is left out.
        StandIn.waitFor(() -> listed() > 0);
        assertEquals("لطفا پیامک من را بررسی کنید|پیامک من هنوز تایید نشده|", items());
        alert().dismiss();

        // The SMS inbox's user menu has two entries; the chat inbox's has only the first (see the
        // next test).
        click(l, 1, R.id.chat_admin_lnr_top);
        assertEquals("اطلاعات کاربر|پیامک های تایید نشده|", items());
        pick(1);
        Intent i = StandIn.next(a);
        assertEquals(UserSentSms.class.getName(), i.getComponent().getClassName());
        // UserSentSms takes user_id as an int extra, while the user-info screen below takes u_id
        // as a string.
        assertEquals(Integer.parseInt(sara), i.getIntExtra("user_id", 0));
        click(l, 1, R.id.chat_admin_lnr_top);
        pick(0);
        assertEquals(sara, StandIn.next(a).getStringExtra("u_id"));

        // The reply goes through a custom dialog whose send button posts the text; success shows
        // the sent toast.
        click(l, 0, R.id.admin_inbox_reply);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.msg_send_edt_text)).setText("پیامک شما بررسی شد");
        d.findViewById(R.id.msg_send_btn_send).performClick();
        StandIn.toast("پیام ارسال شد");
        // A fresh inbox opened with type 3 shows reza's row marked as answered with the staff
        // name, and sara's row unmarked.
        AdminInbox again = open(AdminInbox.class, new Intent(ctx, AdminInbox.class).putExtra("type", 3));
        StandIn.waitRows(list(again), 3);
        assertTrue(StandIn.texts(StandIn.row(list(again), 0)).contains("پاسخ داده شده توسط : ناظر پیامک|"));
        assertFalse(StandIn.texts(StandIn.row(list(again), 1)).contains("پاسخ داده شده"));
        menu(a, '1');
        assertTrue(a.isFinishing());
    }

    @Test
    public void chatInboxFromChatAdminPagesOnAndNeedsTheNetworkForItsActions() throws Exception {
        conn c = as("sara", 1);
        // 21 chat feeds are more than one page, since the first page shows 20 rows; the oldest,
        // number 1, only arrives after scrolling, at index 20.
        for (int k = 1; k <= 21; k++)
            c.sendFeed("پیام شماره " + k, 2);
        c.sendFeed("پیامک", 3);
        as("chatmod", 2);
        ChatAdmin ca = open(ChatAdmin.class, new Intent(ctx, ChatAdmin.class));
        ca.findViewById(R.id.custom_btn_1).performClick();
        AdminInbox a = follow(ca, AdminInbox.class);
        ListView l = list(a);
        StandIn.waitRows(l, 20);
        scrollDown(l);
        StandIn.waitRows(l, 21);
        assertTrue(StandIn.texts(StandIn.row(l, 20)).contains("پیام شماره 1|"));
        assertEquals(((HashMap<?, ?>) l.getAdapter().getItem(0)).get("feed_id"),
                ctx.getSharedPreferences("p", 0).getString("chatadmin_last_feedid", ""));

        click(l, 0, R.id.chat_admin_lnr_top);
        assertEquals("اطلاعات کاربر|", items());
        NetworkInfo net = StandIn.offline();
        // Offline, the user-info entry only toasts that a connection is needed, and the message
        // list button opens no dialog at all.
        pick(0);
        StandIn.toast("برای انجام این عملیات باید به اینترنت متصل شوید");
        click(l, 0, R.id.admin_inbox_show_msgs);
        StandIn.idle(300);
        assertFalse(anyDialogShowing());
        StandIn.online(net);
    }

    // ---- AdminShowGroups ----

    @Test
    public void managerReadsAGroupFromTheGroupsListAndDisablesIt() throws Exception {
        conn admin = as("admin", 5);
        // The group exists before sara asks to join; admin accepts the first pending request with
        // result 1, which is hers.
        String gid = admin.sendGroupCreate("گروه دوستان").get("group_id");
        StandIn.server.credit("sara", 5000);
        conn c = as("sara", 1);
        c.sendGroupMemberRequest(gid);
        admin = as("admin", 5);
        admin.sendGroupRequestResult(Integer.valueOf(admin.getGroupRequestList(Integer.valueOf(gid)).get(0).get("member_id")), 1);
        admin.sendGroupMsg("خوش آمدید :)", gid);
        c = as("sara", 1);
        c.sendGroupMsg("سلام به همه", gid);
        String fid = c.sendUserSendImage(gid, PNG, "2").get("file_id");
        // The image is sent as a group message whose text wraps the uploaded file_id in <IMG>
        // tags; such rows show an image instead of text.
        c.sendGroupMsg("<IMG>" + fid + "</IMG>", gid);
        as("manager", 4);
        GroupsList g = open(GroupsList.class, new Intent(ctx, GroupsList.class));
        ListView gl = list(g);
        StandIn.waitRows(gl, 1);
        // GroupsList starts AdminShowGroups with the group's extras, and the screen uses the name
        // as its title.
        gl.performItemClick(StandIn.row(gl, 0), 0, 0);
        AdminShowGroups a = follow(g, AdminShowGroups.class);
        assertEquals("گروه دوستان", a.getSupportActionBar().getTitle());
        ListView l = list(a);
        StandIn.waitRows(l, 4);
        scrollDown(l);
        // No footer means no further page is expected, so all four rows are loaded: the join
        // notice, the admin's welcome, sara's hello and the image.
        StandIn.waitFor(() -> l.getFooterViewsCount() == 0);
        assertTrue(StandIn.texts(StandIn.row(l, 0)).startsWith("گروه دوستان|سارا به گروه پیوست|"));
        assertTrue(StandIn.texts(StandIn.row(l, 1)).startsWith("مدیر پیامک|خوش آمدید "));
        assertTrue(StandIn.texts(StandIn.row(l, 2)).matches("سارا\\|سلام به همه\\|\\d{1,2}:\\d{1,2}\\|"));
        // The join notice's name is drawn in cyan and a member's in white.
        assertEquals(android.graphics.Color.CYAN, ((TextView) StandIn.row(l, 0).findViewById(R.id.group_row_username)).getCurrentTextColor());
        assertEquals(android.graphics.Color.WHITE, ((TextView) StandIn.row(l, 2).findViewById(R.id.group_row_username)).getCurrentTextColor());
        assertEquals(View.GONE, StandIn.row(l, 3).findViewById(R.id.group_row_text).getVisibility());
        assertEquals(View.VISIBLE, StandIn.row(l, 3).findViewById(R.id.group_row_img_rlt).getVisibility());
        // Staff can fetch the uploaded file through getFileAdmin with type 2.
        assertEquals(200, StandIn.status(new conn(ctx).getFileAdmin(fid, 2)));

        // Disabling while offline closes the confirm dialog and leaves no progress dialog, and the
        // group is still listed afterwards.
        NetworkInfo net = StandIn.offline();
        menu(a, '2');
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(anyDialogShowing());
        StandIn.online(net);
        assertEquals(1, new conn(ctx).getGroupsList(0, 20).size());
        menu(a, '2');
        assertEquals("آیا می خواهید این گروه را غیر فعال کنید؟", shadowOf(alert()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(() -> !anyDialogShowing());
        // Once online, the confirmed disable removes the group from getGroupsList.
        assertEquals(0, new conn(ctx).getGroupsList(0, 20).size());
        menu(a, '1');
        assertTrue(a.isFinishing());
    }

    // ---- AdminUserExchange ----

    @Test
    public void adminAcceptsOneExchangeAndRemovesAnother() throws Exception {
        StandIn.server.credit("sara", 100000);
        StandIn.server.credit("reza", 100000);
        // Two exchanges: sara with reza, then reza with imgmod. Row 0 is the newer one, and each
        // row shows both users as "P" plus their id.
        as("sara", 1).sendBuyUserExchange(reza);
        String imgmod = StandIn.login("imgmod", "imgmod1234").get("user_id");
        as("reza", 1).sendBuyUserExchange(imgmod);
        as("admin", 5);
        Admin ad = open(Admin.class, new Intent(ctx, Admin.class));
        ad.findViewById(R.id.admin_btn_show_users_exchange).performClick();
        AdminUserExchange a = follow(ad, AdminUserExchange.class);
        // The rules dialog comes first, and accepting it stores img_rule = 1.
        assertEquals("قوانین نمایه ها", shadowOf(alert()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ctx.getSharedPreferences("p", 0).getInt("img_rule", 0));
        ListView l = list(a);
        StandIn.waitRows(l, 2);
        assertEquals("P" + reza + "|P" + imgmod + "|تایید|حذف|", StandIn.texts(StandIn.row(l, 0)));

        click(l, 1, R.id.admin_user_exchange_user2_lnr);
        assertEquals(reza, StandIn.next(a).getStringExtra("u_id"));
        // Accepting while offline leaves both rows in place.
        NetworkInfo net = StandIn.offline();
        click(l, 1, R.id.admin_user_img_btn_accept);
        StandIn.idle(300);
        assertEquals(2, l.getAdapter().getCount() - l.getFooterViewsCount());
        StandIn.online(net);
        View newer = StandIn.row(l, 0), older = StandIn.row(l, 1);
        // The two rows' views are taken before either click, so removing the newer row cannot
        // shift which view the second click lands on.
        newer.findViewById(R.id.admin_user_img_btn_remove).performClick();
        older.findViewById(R.id.admin_user_img_btn_accept).performClick();
        StandIn.waitRows(l, 0);
        assertTrue(new conn(ctx).getUserExchangeList(0, 20).isEmpty());
        // After the older exchange is accepted, logging in with sara's password returns reza's
        // user_id.
        assertEquals(reza, StandIn.login("sara", "sara1234").get("user_id"));
        menu(a, '1');
        assertTrue(a.isFinishing());
    }

    // ---- AdminUserImg ----

    @Test
    public void pictureReviewerAcceptsOnePictureAndRemovesAnother() throws Exception {
        // sara's picture is uploaded first and is row 0, so this list runs oldest first, unlike
        // the inboxes.
        as("sara", 1).sendUserImgUpload(PNG, sara, "1");
        as("reza", 1).sendUserImgUpload(PNG, reza, "1");
        conn c = as("imgmod", 6);
        AdminUserImg a = open(AdminUserImg.class, new Intent(ctx, AdminUserImg.class));
        assertEquals("قوانین نمایه ها", shadowOf(alert()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Menu '2' shows a rules message, closed with its positive button before the list is used.
        menu(a, '2');
        assertTrue(shadowOf(alert()).getMessage().toString().contains("شماره تلفن"));
        press(DialogInterface.BUTTON_POSITIVE);
        ListView l = list(a);
        StandIn.waitRows(l, 2);
        String first = (String) ((HashMap<?, ?>) l.getAdapter().getItem(0)).get("img_id");
        click(l, 0, R.id.admin_user_img_image);
        Intent i = StandIn.next(a);
        assertEquals(UserImgShow.class.getName(), i.getComponent().getClassName());
        // The picture screen gets the row's img_id under the "user_id" extra, with type "3".
        assertEquals(first, i.getStringExtra("user_id"));
        assertEquals("3", i.getStringExtra("type"));

        NetworkInfo net = StandIn.offline();
        // Offline, the accept leaves only that row's progress bar showing, while row 1's stays
        // gone.
        click(l, 0, R.id.admin_user_img_btn_accept);
        StandIn.idle(300);
        assertEquals(View.VISIBLE, StandIn.row(l, 0).findViewById(R.id.admin_user_img_pb).getVisibility());
        assertEquals(View.GONE, StandIn.row(l, 1).findViewById(R.id.admin_user_img_pb).getVisibility());
        StandIn.online(net);
        View saras = StandIn.row(l, 0), rezas = StandIn.row(l, 1);
        saras.findViewById(R.id.admin_user_img_btn_accept).performClick();
        rezas.findViewById(R.id.admin_user_img_btn_remove).performClick();
        StandIn.waitRows(l, 0);
        // Accepting keeps sara's picture (200); removing deletes reza's (404); the review list
        // ends empty.
        assertEquals(200, StandIn.status(c.getImg(sara, 1, 1)));
        assertTrue(c.getAdminUserImgList(0, 20).isEmpty());
        assertEquals(404, StandIn.status(c.getImg(reza, 1, 1)));
        menu(a, '1');
        assertTrue(a.isFinishing());
    }

    // ---- GroupMsgReports ----

    @Test
    public void adminBrowsesReportedGroupMessages() throws Exception {
        conn admin = as("admin", 5);
        String gid = admin.sendGroupCreate("گروه ورزشی").get("group_id");
        // Each join is accepted right after it is asked for, so the first pending request is
        // always the current user's.
        for (String u : new String[]{"sara", "reza"}) {
            StandIn.server.credit(u, 5000);
            as(u, 1).sendGroupMemberRequest(gid);
            admin = as("admin", 5);
            admin.sendGroupRequestResult(Integer.valueOf(admin.getGroupRequestList(Integer.valueOf(gid)).get(0).get("member_id")), 1);
        }
        conn r = as("reza", 1);
        String bad = r.sendGroupMsg("<IMG>" + r.sendUserSendImage(gid, PNG, "2").get("file_id") + "</IMG>", gid).get("msg_id");
        // Each user reports the other's message with type "3"; reza's is an image message.
        String worse = as("sara", 1).sendGroupMsg("پیام زشت سارا", gid).get("msg_id");
        as("sara", 1).sendUserReport(bad, "3");
        as("reza", 1).sendUserReport(worse, "3");
        as("admin", 5);
        Admin ad = open(Admin.class, new Intent(ctx, Admin.class));
        ad.findViewById(R.id.admin_btn_show_group_report).performClick();
        GroupMsgReports a = follow(ad, GroupMsgReports.class);
        ListView l = list(a);
        StandIn.waitRows(l, 2);
        StandIn.toast("انتهای لیست");
        // The newest report, sara's text, is row 0; the row ends with the group name and the
        // message text.
        assertTrue(StandIn.texts(StandIn.row(l, 0)).startsWith("سارا|"));
        assertTrue(StandIn.texts(StandIn.row(l, 0)).endsWith("|نام گروه : گروه ورزشی|پیام زشت سارا|"));
        assertTrue(StandIn.texts(StandIn.row(l, 1)).startsWith("رضا|"));
        // For an image message the text view is hidden and the image layout shows.
        assertEquals(View.GONE, StandIn.row(l, 1).findViewById(R.id.chat_admin_text).getVisibility());
        assertEquals(View.VISIBLE, StandIn.row(l, 1).findViewById(R.id.msg_report_row_img_rlt).getVisibility());
        click(l, 1, R.id.chat_admin_lnr_top);
        assertEquals(reza, StandIn.next(a).getStringExtra("u_id"));
        menu(a, '1');
        assertTrue(a.isFinishing());
    }

    // ---- LockedUsers ----

    @Test
    public void chatSupervisorListsTheChatLocksFromChatAdmin() throws Exception {
        // Each user opens a chat with one message; chatlead (type 7) then locks both chats with a
        // reason.
        String c1 = as("reza", 1).sendChatMsg("سلام", 1).get("chat_id");
        String c2 = as("sara", 1).sendChatMsg("درود", 1).get("chat_id");
        conn lead = as("chatlead", 7);
        lead.sendUserChatLock("توهین به کاربران", c1);
        lead.sendUserChatLock("تبلیغات", c2);
        as("chatmod", 2);
        ChatAdmin ca = open(ChatAdmin.class, new Intent(ctx, ChatAdmin.class));
        // Menu '3' on ChatAdmin opens the chat lock list.
        menu(ca, '3');
        LockedUsers a = follow(ca, LockedUsers.class);
        ListView l = list(a);
        StandIn.waitRows(l, 2);
        StandIn.toast("انتهای لیست");
        // The newest lock is row 0. The pattern needs the double space before the duration, the
        // one-day length, the reason and the name of whoever locked.
        assertTrue(StandIn.texts(StandIn.row(l, 0)).matches("سارا\\|از تاریخ \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d به مدت  1 روز\\|تبلیغات\\|قفل شده توسط : ناظر ارشد گفتگو\\|.*"));
        click(l, 1, R.id.admin_inbox_show_msgs);
        assertEquals(reza, StandIn.next(a).getStringExtra("u_id"));
        menu(a, '1');
        assertTrue(a.isFinishing());
    }

    // ---- MsgReports and MsgLockedUsers ----

    /** reza writes sara three messages, sara answers once and reports reza's second; returns the ids in order. */
    String[] conversation() {
        conn r = as("reza", 1);
        // The fourth slot is filled after sara's reply, so the array keeps send order: reza's
        // three messages, then sara's.
        String[] ids = {r.sendMsg("سلام سارا", sara).get("msg_id"), r.sendMsg("پیام توهین آمیز", sara).get("msg_id"),
                r.sendMsg("جواب بده", sara).get("msg_id"), null};
        conn s = as("sara", 1);
        ids[3] = s.sendMsg("مزاحم نشو", reza).get("msg_id");
        // Report type "1" is the one that lists in MsgReports; only reza's second message is
        // reported here.
        s.sendUserReport(ids[1], "1");
        return ids;
    }

    MsgReports reports() throws InterruptedException {
        as("admin", 5);
        Admin ad = open(Admin.class, new Intent(ctx, Admin.class));
        ad.findViewById(R.id.admin_btn_show_msg_report).performClick();
        return follow(ad, MsgReports.class);
    }

    @Test
    public void adminReadsAReportAndTheMessagesAroundItAndLocksTheSender() throws Exception {
        conversation();
        MsgReports a = reports();
        ListView l = list(a);
        StandIn.waitRows(l, 1);
        StandIn.toast("انتهای لیست");
        assertTrue(StandIn.texts(StandIn.row(l, 0)).startsWith("رضا|"));
        // The row shows the sender first, then the receiver and the reported text; the receiver's
        // name opens sara's info and the header opens reza's.
        assertTrue(StandIn.texts(StandIn.row(l, 0)).contains("|گیرنده : سارا|پیام توهین آمیز|"));
        click(l, 0, R.id.msg_report_get_name);
        assertEquals(sara, StandIn.next(a).getStringExtra("u_id"));
        click(l, 0, R.id.chat_admin_lnr_top);
        assertEquals(reza, StandIn.next(a).getStringExtra("u_id"));

        click(l, 0, R.id.chat_admin_show_msgs);
        // Option 0 lists the one message sent before the reported one; option 1 lists the two sent
        // after it, in send order.
        pick(0);
        StandIn.waitFor(() -> listed() == 1);
        assertEquals("سلام سارا|", items());
        alert().dismiss();
        click(l, 0, R.id.chat_admin_show_msgs);
        pick(1);
        StandIn.waitFor(() -> listed() == 2);
        assertEquals("جواب بده|مزاحم نشو|", items());
        pick(0);
        // Picking a message shows it in full, and its positive button leads on to the lock
        // confirmation.
        assertTrue(shadowOf(alert()).getMessage().toString().endsWith("جواب بده"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("آیا می خواهید این کاربر را قفل کنید؟", shadowOf(alert()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // The lock reasons are three presets; picking one locks reza, whose next message returns
        // lock_date instead of msg_id.
        assertEquals("فحاشی|درگیری با کاربران|ارسال پیام های غیر اخلاقی|", items());
        pick(0);
        StandIn.waitFor(() -> as("reza", 1).sendMsg("باز هم سلام", sara).containsKey("lock_date"));
    }

    @Test
    public void lockRefusesAShortCustomReasonAndNeedsALogIn() throws Exception {
        conversation();
        MsgReports a = reports();
        ListView l = list(a);
        StandIn.waitRows(l, 1);
        click(l, 0, R.id.chat_admin_user_lock);
        // The first press confirms the lock and the second, on the reasons list, opens a text box
        // for a custom reason.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) shadowOf(alert()).getView()).setText(" کوتاه ");
        press(DialogInterface.BUTTON_POSITIVE);
        StandIn.toast("طول عبارت وارد شده کوتاه است");
        NetworkInfo net = StandIn.offline();
        // Offline, the message list option opens no dialog.
        click(l, 0, R.id.chat_admin_show_msgs);
        pick(0);
        StandIn.idle(300);
        assertFalse(anyDialogShowing());
        StandIn.online(net);
        // With aucode cleared from the stored preferences, picking a preset reason shows the
        // not-logged-in toast instead of locking.
        ctx.getSharedPreferences("p", 0).edit().putString("aucode", "").commit();
        click(l, 0, R.id.chat_admin_user_lock);
        press(DialogInterface.BUTTON_POSITIVE);
        pick(2);
        StandIn.toast("شما هنوز وارد نشده اید");
        menu(a, '1');
        assertTrue(a.isFinishing());
    }

    @Test
    public void adminListsMessageLocksAndFreesAUser() throws Exception {
        String[] ids = conversation();
        // reza reports sara's reply, so there are two reports and each sender can be locked from
        // its own row.
        as("reza", 1).sendUserReport(ids[3], "1");
        MsgReports r = reports();
        StandIn.waitRows(list(r), 2);
        for (int k = 0; k < 2; k++) {
            click(list(r), k, R.id.chat_admin_user_lock);
            press(DialogInterface.BUTTON_POSITIVE);
            press(DialogInterface.BUTTON_POSITIVE);
            ((EditText) shadowOf(alert()).getView()).setText("مزاحمت برای کاربران");
            press(DialogInterface.BUTTON_POSITIVE);
        }
        conn admin = new conn(ctx);
        // The locks are sent from the screen without waiting, so this polls the server until both
        // are stored.
        StandIn.waitFor(() -> admin.getMsgLockedUsers(0, 20).size() == 2);
        Admin ad = open(Admin.class, new Intent(ctx, Admin.class));
        ad.findViewById(R.id.admin_btn_show_msg_users_lock).performClick();
        MsgLockedUsers a = follow(ad, MsgLockedUsers.class);
        ListView l = list(a);
        StandIn.waitRows(l, 2);
        StandIn.toast("انتهای لیست");
        // reza's lock is row 0 and shows the custom reason and the admin's name.
        assertTrue(StandIn.texts(StandIn.row(l, 0)).matches("رضا\\|از تاریخ [0-9/: ]+\\|مزاحمت برای کاربران\\|قفل شده توسط : مدیر پیامک\\|.*"));
        assertTrue(StandIn.texts(StandIn.row(l, 1)).startsWith("سارا|"));
        click(l, 0, R.id.admin_inbox_show_msgs);
        assertEquals(reza, StandIn.next(a).getStringExtra("u_id"));
        click(l, 0, R.id.msg_locked_users_btn_unlock);
        assertEquals("آیا می خواهید این کاربر را آزاد کنید؟", shadowOf(alert()).getMessage().toString());
        // Confirming the unlock removes reza's row, leaving sara as the only lock, and reza can
        // send messages again.
        press(DialogInterface.BUTTON_POSITIVE);
        StandIn.waitRows(l, 1);
        assertTrue(StandIn.texts(StandIn.row(l, 0)).startsWith("سارا|"));
        assertEquals(sara, admin.getMsgLockedUsers(0, 20).get(0).get("lock_user_id"));
        assertTrue(as("reza", 1).sendMsg("ببخشید", sara).containsKey("msg_id"));
        menu(a, '1');
        assertTrue(a.isFinishing());
    }
}
