/*
 * Drives the Inbox, PrivateMsg, Groups, GroupsInfo and GroupsList screens under Robolectric
 * against a server that StandIn.start runs locally. The device user logs in through login. Each
 * other user gets a conn built by other, whose preferences live in files of their own, so both
 * sides of a chat can act in one test. Helpers read rows, dialogs, menus and context menus as
 * pipe-separated text, and press dialog buttons. waitFor and StandIn.idle give background work
 * time to finish. Every opened screen is recorded, so leave can pause, stop and destroy it after
 * each test.
 */
package com.brimelix.payamak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brimelix.payamak.StandIn.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Private messages and groups (Inbox, PrivateMsg, Groups, GroupsInfo, GroupsList) between users of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {

    /**
     * The button the tests press to confirm a dialog.
     */
    static final int YES = AlertDialog.BUTTON_POSITIVE;
    /**
     * Matches four digits, a slash, then more digits and slashes up to a pipe. replaceAll uses it
     * to strip date fields, so row text can be compared exactly.
     */
    static final String DATE = "[0-9]{4}/[0-9/]+\\|";
    /**
     * me is the device user's id as returned at login, and meUser is the name used to log in.
     * group compares against meUser to decide whose conn sends a join request.
     */
    Context app;
    String me, meUser;
    /**
     * The controller opened last, which tests pause and resume directly. screens collects every
     * controller for leave.
     */
    ActivityController<?> screen;
    ArrayList<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void server() throws Exception {
        // The server is started before each test, so every test begins with its own users, groups
        // and messages.
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // user_type is static and persists between tests. It is set back to 1 here because
        // groupsListFromAdminOpensTheStaffView sets it to 5.
        splash.user_type = 1;
    }

    /** Screens stop their polling timers when left, as they are when the user leaves them. */
    @After
    public void leave() {
        // JUnit runs this even after a failed test, so screens of a failed test are shut down too.
        for (ActivityController<?> c : screens)
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already paused by the test
            }
    }

    <T extends Activity> T open(Class<T> screenClass, Intent i) {
        // setup runs create, start, postCreate, resume and visible, so the screen is fully shown
        // when open returns.
        screen = Robolectric.buildActivity(screenClass, i).setup();
        screens.add(screen);
        return screenClass.cast(screen.get());
    }

    /** Logs in the user on this device; the server address is kept as splash keeps it from /chk.json. */
    void login(String user) {
        // Each user's password is its name followed by 1234. other and StandIn.server.credit
        // depend on the same names.
        me = StandIn.login(user, user + "1234").get("user_id");
        meUser = user;
        // The server address goes into the device's own "p" preferences, with the port the server
        // is listening on.
        app.getSharedPreferences("p", 0).edit().putString("svr", "http://localhost:" + StandIn.server.port()).commit();
    }

    /** Another user on another device: a conn over prefs of its own. */
    conn other(final String user) {
        // Overriding getSharedPreferences moves every preferences file to name_user; for example,
        // "p" for sara becomes "p_sara". Each simulated user then keeps its own login separate
        // from the device user's.
        Context c = new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences(name + "_" + user, mode);
            }
        };
        // The first conn only logs in. Its aucode and user_id are written to that user's
        // preferences, and a new conn is built over the same context only after that write.
        HashMap<String, String> m = new conn(c).userLogin(user, user + "1234");
        c.getSharedPreferences("p", 0).edit().putString("aucode", m.get("aucode")).putString("user_id", m.get("user_id")).commit();
        return new conn(c);
    }

    static String id(conn c) {
        // Gives "" when that conn's preferences have no user_id.
        return c.ctx.getSharedPreferences("p", 0).getString("user_id", "");
    }

    /** A group that admin manages, with the given users let in. */
    String group(conn admin, String name, String... members) {
        // Each member gets 5000 in credit before asking to join, because joining costs that much
        // (see groupsListShowsAllGroupsAndAsksToJoinOne).
        String gid = admin.sendGroupCreate(name).get("group_id");
        for (String u : members) {
            StandIn.server.credit(u, 5000);
            (u.equals(meUser) ? new conn(app) : other(u)).sendGroupMemberRequest(gid);
            // Each request is accepted before the next member asks, so the only pending request is
            // at index 0. Result 1 accepts it.
            ArrayList<HashMap<String, String>> r = admin.getGroupRequestList(Integer.valueOf(gid));
            admin.sendGroupRequestResult(Integer.valueOf(r.get(0).get("member_id")), 1);
        }
        return gid;
    }

    static String row(ListView l, int pos) {
        // Builds the row view from the adapter with no convertView instead of reading a child on
        // screen, so rows that are scrolled off can be checked too.
        return StandIn.texts(l.getAdapter().getView(pos, null, l));
    }

    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that exists but has been dismissed counts as no dialog, and gives "".
        return d == null || !d.isShowing() ? "" : StandIn.texts(d.getWindow().getDecorView());
    }

    /**
     * The latest dialog must be an AlertDialog, or the cast throws. The short idle afterwards lets
     * the click's background work start before the test moves on.
     */
    static void press(int button) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        StandIn.idle(50);
    }

    static boolean anyDialogShowing() {
        // All dialogs ever shown are checked, not only the latest, so a loading dialog hidden
        // behind a newer one is still found.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                return true;
        return false;
    }

    /** Chooses a menu item as the options menu hands it to the screen. */
    static void menu(Activity a, String title) {
        // The menu is built by the screen's own onCreatePanelMenu, so only items the screen adds
        // in its current state can be found by title.
        MenuBuilder mb = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, mb);
        for (int i = 0; i < mb.size(); i++)
            if (mb.getItem(i).getTitle().toString().equals(title)) {
                a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mb.getItem(i));
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    /** Long-presses a row and chooses an item of its context menu; returns the menu's texts. */
    static String longPress(ListView l, int pos, String item) throws InterruptedException {
        // Selecting the row and idling first lets the list scroll it into view. The child index is
        // then the position minus the first visible position.
        l.setSelection(pos);
        StandIn.idle(100);
        l.showContextMenuForChild(l.getChildAt(pos - l.getFirstVisiblePosition()));
        // Robolectric shows a context menu as an AlertDialog, so its items are read from that
        // dialog's list adapter.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter a = d.getListView().getAdapter();
        // All item titles are gathered as "a|b|" before one is chosen. The return value lets a
        // test check which items a row offered, as in the group chat test.
        String items = "";
        for (int i = 0; i < a.getCount(); i++)
            items += a.getItem(i) + "|";
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i).toString().equals(item)) {
                shadowOf(d).clickOnItem(i);
                StandIn.idle(50);
                return items;
            }
        throw new AssertionError("no item " + item + " in " + dialog());
    }

    static void type(Activity a, String text) {
        ((TextView) a.findViewById(R.id.edt_message_show_send_text)).setText(text);
        a.findViewById(R.id.btn_send_message).performClick();
    }

    /** Picks a picture in the gallery the screen opened, and confirms sending it. */
    static void sendPicture(Activity a) throws Exception {
        // Writes a 40 x 30 PNG to the cache directory, whose file Uri is handed back as the picker
        // result.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        menu(a, "ارسال فایل");
        // The menu item must have started an activity for a result. Its intent is answered with
        // RESULT_OK and the file Uri, as a gallery would answer.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        StandIn.idle(50);
        // Before anything is uploaded, a confirmation with no and yes buttons must appear, and YES
        // confirms it.
        assertEquals("پیامک|آیا میخواهید این عکس را ارسال کنید؟|خیر|بله|", dialog());
        press(YES);
    }

    static Intent next(Activity a) {
        // Takes the next started intent off Robolectric's queue, so each call sees a different
        // one. It gives null when the screen started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    static Intent opened(Intent i, String cls) {
        // The short class name keeps its leading dot, as in ".PrivateMsg".
        assertEquals(cls, i.getComponent().getShortClassName());
        return i;
    }

    PrivateMsg chat(String userId, String name) throws InterruptedException {
        // user_id is put as an Integer, while user_name is a String.
        Intent i = new Intent(app, PrivateMsg.class).putExtra("user_id", Integer.valueOf(userId)).putExtra("user_name", name);
        PrivateMsg a = open(PrivateMsg.class, i);
        // adapter is only checked for null, which here marks the first page as loaded before the
        // test goes on.
        waitFor(() -> a.adapter != null);
        return a;
    }

    Groups groupChat(String gid, String name) throws InterruptedException {
        Intent i = new Intent(app, Groups.class).putExtra("group_id", Integer.valueOf(gid)).putExtra("group_name", name);
        Groups a = open(Groups.class, i);
        waitFor(() -> a.adapter != null);
        return a;
    }

    static String last(ArrayList<HashMap<String, String>> l) {
        // Gives "" for an empty list, so waitFor conditions on last can be polled before any
        // message arrives.
        return l.isEmpty() ? "" : l.get(l.size() - 1).get("msg_text");
    }

    static String texts(ArrayList<HashMap<String, String>> l) {
        StringBuilder sb = new StringBuilder();
        for (HashMap<String, String> m : l)
            sb.append(m.get("msg_text")).append(' ');
        // Texts are joined with single spaces and trimmed, so an empty list gives "".
        return sb.toString().trim();
    }

    /** 45 stored messages m1..m45, every other one the user's own. */
    ArrayList<HashMap<String, String>> stored(String gid) {
        // Messages get ids 1001 to 1045. Both msg_uid and msg_user_id are filled, so the same list
        // can be passed to addMsg and to addGroupsMsgs.
        ArrayList<HashMap<String, String>> l = new ArrayList<>();
        for (int i = 1; i <= 45; i++) {
            HashMap<String, String> m = new HashMap<>();
            m.put("msg_id", String.valueOf(1000 + i));
            // Even numbers belong to the device user and odd numbers to user 8, so m1 comes from 8
            // and m2 from me.
            m.put("msg_uid", i % 2 == 0 ? me : "8");
            m.put("msg_user_id", i % 2 == 0 ? me : "8");
            m.put("msg_group_id", gid);
            m.put("msg_text", "m" + i);
            m.put("user_name", "u" + m.get("msg_uid"));
            // All 45 share the same second, so the order pagesInOrder checks has to hold even with
            // equal dates.
            m.put("msg_date", String.valueOf(System.currentTimeMillis() / 1000));
            l.add(m);
        }
        return l;
    }

    /** The newest 20 are shown under the "more" header; each "more" puts the next older page above them, in order. */
    static void pagesInOrder(Activity a, ArrayList<HashMap<String, String>> shown, ListView l) throws InterruptedException {
        assertEquals(1, l.getHeaderViewsCount());
        // m26 first means the first page shows m26 to m45, the newest 20 of 45.
        assertEquals("m26", shown.get(0).get("msg_text"));
        // Pages are 20 long: one click brings the count from 20 to 40, and the next adds the last
        // 5 for 45.
        for (int n : new int[] {40, 45}) {
            a.findViewById(R.id.loading_more_btn).performClick();
            waitFor(() -> shown.size() == n);
        }
        StandIn.idle(100);
        for (int i = 0; i < 45; i++)
            assertEquals("m" + (i + 1), shown.get(i).get("msg_text"));
        // Once all 45 are shown, the header with the "more" button is removed.
        assertEquals(0, l.getHeaderViewsCount());
    }

    // ---------------- Inbox ----------------

    @Test
    public void inboxListsConversationsAndGroupsWithUnreadCountsOpensAndClearsThem() throws Exception {
        // Reza joins admin's group. sara sends two private messages and admin sends one to the
        // group, so the inbox should show one private row and one group row.
        login("reza");
        conn admin = other("admin"), sara = other("sara");
        String gid = group(admin, "گروه دوستان", "reza");
        sara.sendMsg("salam 1", me);
        sara.sendMsg("salam 2", me);
        admin.sendGroupMsg("hello group", gid);
        Inbox a = open(Inbox.class, new Intent(app, Inbox.class));
        waitFor(() -> a.msg.size() == 2 && a.list.getAdapter() != null);
        // The two rows may come in either order, so g is the index of the group row and 1 - g is
        // the index of sara's.
        int g = a.msg.get(0).get("type").equals("2") ? 0 : 1;
        // Going by the expectation, each row reads name, (count), time, last text, then unread
        // count. The group's count is 2 because the group test shows a join notice before "hello
        // group".
        assertTrue(row(a.list, 1 - g), row(a.list, 1 - g).matches("سارا\\|\\(2\\)\\|[0-9:/]+\\|salam 2\\|2\\|"));
        assertTrue(row(a.list, g), row(a.list, g).matches("گروه دوستان\\|\\(2\\)\\|[0-9:/]+\\|مدیر پیامک : hello group\\|2\\|"));
        // While Inbox is in front the "inbox" preference holds -1. After the screen is paused at
        // the end it holds 0.
        assertEquals("-1", app.getSharedPreferences("p", 0).getString("inbox", ""));

        a.list.performItemClick(null, 1 - g, 1 - g);
        Intent i = opened(next(a), ".PrivateMsg");
        assertEquals(Integer.valueOf(id(sara)), i.getExtras().get("user_id"));
        assertEquals("سارا", i.getStringExtra("user_name"));
        a.list.performItemClick(null, g, g);
        i = opened(next(a), ".Groups");
        assertEquals(Integer.valueOf(gid), i.getExtras().get("group_id"));
        assertEquals("گروه دوستان", i.getStringExtra("group_name"));
        // Opening both rows marked their messages read, so the unread count drops to 0.
        assertEquals(0, new fn(app).getMsgUnreadCount());

        menu(a, "لیست گروه ها");
        opened(next(a), ".GroupsList");
        // The context menu item on sara's row clears her whole conversation after a confirmation.
        // Only the group row is left, and her local count drops to 0.
        longPress(a.list, 1 - g, "حذف پیام های کاربر");
        assertTrue(dialog().contains("آیا می خواهید کلیه پیام ها را حذف کنید؟"));
        press(YES);
        assertEquals("2", a.msg.get(0).get("type"));
        assertEquals(1, a.msg.size());
        assertEquals(0, new fn(app).getMsgCount(Integer.valueOf(id(sara))));
        screen.pause();
        assertEquals("0", app.getSharedPreferences("p", 0).getString("inbox", ""));
    }

    @Test
    public void inboxOfflineShowsTheStoredListWithoutPolling() throws Exception {
        login("reza");
        ArrayList<HashMap<String, String>> l = stored("0");
        // Only user 8's 23 messages are kept (m1, m3 and so on up to m45), so the one inbox row
        // counts 23, and all of them are new.
        l.removeIf(m -> m.get("msg_uid").equals(me));
        // Index 22 is the last kept message, m45. Its image markup means the row shows a word
        // instead of the markup.
        l.get(22).put("msg_text", "<IMG>5</IMG>");
        new fn(app).addMsg(l, 8, 1);
        // The message sara sends while the device is offline must not be fetched, so the list
        // still has only the stored row after the idle.
        StandIn.offline();
        other("sara").sendMsg("not fetched", me);
        Inbox a = open(Inbox.class, new Intent(app, Inbox.class));
        waitFor(() -> a.list.getChildCount() == 1);
        StandIn.idle(500);
        assertEquals(1, a.msg.size());
        assertTrue(row(a.list, 0), row(a.list, 0).matches("u8\\|\\(23\\)\\|[0-9:/]+\\|عکس\\|23\\|"));
        // The custom_btn_1 header button stays invisible offline.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.custom_btn_1).getVisibility());
    }

    // ---------------- PrivateMsg ----------------

    @Test
    public void privateChatSendsAndReceivesBetweenTwoUsersWithStatusAndDeliveryTick() throws Exception {
        login("reza");
        conn sara = other("sara");
        PrivateMsg a = chat(id(sara), "سارا");
        assertEquals("سارا", a.getSupportActionBar().getTitle());
        screen.pause();
        // While PrivateMsg is paused the "inbox" preference is 0. Once it is resumed it holds the
        // partner's id.
        assertEquals("0", app.getSharedPreferences("p", 0).getString("inbox", ""));
        screen.resume();
        assertEquals(id(sara), app.getSharedPreferences("p", 0).getString("inbox", ""));
        sara.sendMsg("one", me);
        sara.sendMsg("two", me);
        waitFor(() -> a.myList.size() == 2);
        assertEquals("one two", texts(a.myList));
        // The time at the end of the row is stripped, leaving the message text alone.
        assertEquals("two|", row(a.list, 1).replaceAll("[0-9:]+\\|$", ""));
        waitFor(() -> "آنلاین".equals(String.valueOf(a.getSupportActionBar().getSubtitle())));
        // After sara calls getPrivateMsg with 1 as its last argument, the subtitle is expected to
        // change from the online status to the typing status.
        sara.getPrivateMsg(Integer.valueOf(me), 0, 1);
        waitFor(() -> "در حال نوشتن...".equals(String.valueOf(a.getSupportActionBar().getSubtitle())));

        // The surrounding spaces are trimmed before sending, and the send box is emptied once the
        // message is stored.
        type(a, "  hi sara ");
        waitFor(() -> last(a.myList).equals("hi sara"));
        assertEquals("", ((TextView) a.findViewById(R.id.edt_message_show_send_text)).getText().toString());
        View mine = a.list.getAdapter().getView(2, null, a.list);
        // The delivery tick on the user's own row stays hidden until sara fetches the message with
        // the call below. msg_delivery then becomes "1" and the tick is shown.
        assertEquals(View.GONE, mine.findViewById(R.id.private_row_delivery).getVisibility());
        assertEquals("hi sara", sara.getPrivateMsg(Integer.valueOf(me), 0, 0).get(0).get("msg_text"));
        waitFor(() -> "1".equals(a.myList.get(2).get("msg_delivery")));
        mine = a.list.getAdapter().getView(2, null, a.list);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.private_row_delivery).getVisibility());
        assertEquals(3, new fn(app).getMsgCount(Integer.valueOf(id(sara))));
    }

    @Test
    public void privateChatLeftBeforeItsFirstPageIsShownPollsOnlyWhenBack() throws Exception {
        login("reza");
        conn sara = other("sara");
        Intent i = new Intent(app, PrivateMsg.class).putExtra("user_id", Integer.valueOf(id(sara))).putExtra("user_name", "سارا");
        // The screen is paused before its first page loads. The message that arrives meanwhile
        // must not be fetched while paused, and only shows once the screen is resumed.
        screen = Robolectric.buildActivity(PrivateMsg.class, i).create().start().resume().pause();
        screens.add(screen);
        PrivateMsg a = (PrivateMsg) screen.get();
        assertEquals("0", app.getSharedPreferences("p", 0).getString("inbox", ""));
        sara.sendMsg("one", me);
        waitFor(() -> a.adapter != null);
        StandIn.idle(1500);
        assertTrue(a.myList.isEmpty());
        screen.resume();
        waitFor(() -> last(a.myList).equals("one"));
    }

    @Test
    public void privateChatLoadsOlderPagesInOrderAboveTheFirst() throws Exception {
        login("reza");
        new fn(app).addMsg(stored("0"), 8, 2);
        PrivateMsg a = chat("8", "سارا");
        pagesInOrder(a, a.myList, a.list);
    }

    @Test
    public void privateChatRowsAreCopiedReportedAndDeleted() throws Exception {
        login("reza");
        conn sara = other("sara");
        PrivateMsg a = chat(id(sara), "سارا");
        sara.sendMsg("report me", me);
        waitFor(() -> a.myList.size() == 1);
        type(a, "mine");
        waitFor(() -> a.myList.size() == 2);

        longPress(a.list, 0, "کپی کردن متن");
        // The copy item writes to the legacy android.text.ClipboardManager.
        assertEquals("report me", ((android.text.ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        StandIn.idle(50);
        assertEquals("پیام در حافظه کپی شد", ShadowToast.getTextOfLatestToast());
        longPress(a.list, 0, "گزارش کردن پیام");
        press(YES);
        waitFor(() -> "گزارش شما ثبت شد".equals(ShadowToast.getTextOfLatestToast()));
        // Row 1 is the user's own message. Reporting it is refused with a toast and no dialog.
        longPress(a.list, 1, "گزارش کردن پیام");
        StandIn.idle(50);
        assertEquals("نمی توانید خودتان را گزارش کنید", ShadowToast.getTextOfLatestToast());
        // Deleting sara's row leaves only "mine", both on screen and in the local count.
        longPress(a.list, 0, "حذف پیام");
        assertEquals("mine", texts(a.myList));
        assertEquals(1, new fn(app).getMsgCount(Integer.valueOf(id(sara))));
    }

    @Test
    public void privateChatMenuBlocksTheUserAndAsksForFriendship() throws Exception {
        login("reza");
        conn sara = other("sara");
        PrivateMsg a = chat(id(sara), "سارا");
        menu(a, "افزودن دوست");
        assertTrue(dialog().contains("درخواست دوستی برای سارا ارسال شود؟"));
        press(YES);
        waitFor(() -> "درخواست دوستی ارسال شد".equals(ShadowToast.getTextOfLatestToast()));
        menu(a, "مسدود کردن کاربر");
        assertTrue(dialog().contains("آیا می خواهید این کاربر را مسدود کنید؟"));
        press(YES);
        waitFor(() -> !anyDialogShowing());
        // After the block, sara's sendMsg to this user comes back with an error entry.
        assertEquals("این کاربر شما را مسدود کرده است", sara.sendMsg("hello?", me).get("error"));

        // The home button opens UserInfo with the partner's id as a String u_id. When offline,
        // nothing starts and a toast is shown instead.
        a.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        Intent i = opened(next(a), ".UserInfo");
        assertEquals(id(sara), i.getStringExtra("u_id"));
        StandIn.offline();
        a.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        StandIn.idle(50);
        assertNull(next(a));
        assertEquals("برای مشاهده اطلاعات کاربر باید به اینترنت متصل شوید", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privateChatSendsAPictureThatBothSee() throws Exception {
        login("reza");
        conn sara = other("sara");
        PrivateMsg a = chat(id(sara), "سارا");
        // While sara blocks the user, the upload fails and a retry dialog is shown. Pressing YES
        // while offline brings the same dialog back. Only once online again does the retry
        // succeed.
        sara.sendUserBlock(me);
        sendPicture(a);
        waitFor(() -> dialog().contains("ارسال انجام نشد"));
        sara.sendUserUnblock(me);
        // offline returns the NetworkInfo that online later restores.
        android.net.NetworkInfo net = StandIn.offline();
        press(YES);
        assertTrue(dialog(), dialog().contains("ارسال انجام نشد"));
        StandIn.online(net);
        press(YES);
        waitFor(() -> last(a.myList).matches("<IMG>[0-9]+</IMG>"));
        StandIn.idle(50);
        assertFalse(anyDialogShowing());
        String file = last(a.myList).replaceAll("[^0-9]", "");
        assertEquals("<IMG>" + file + "</IMG>", sara.getPrivateMsg(Integer.valueOf(me), 0, 0).get(0).get("msg_text"));
        View r = a.list.getAdapter().getView(0, null, a.list);
        // A picture row hides sms_admin_text. Tapping the picture opens ImgReceivedShow with the
        // partner's id, the file id taken from the markup and type "1".
        assertEquals(View.GONE, r.findViewById(R.id.sms_admin_text).getVisibility());
        r.findViewById(R.id.private_row_img).performClick();
        Intent i = opened(next(a), ".ImgReceivedShow");
        assertEquals(id(sara), i.getStringExtra("user_id"));
        assertEquals(file, i.getStringExtra("file_id"));
        assertEquals("1", i.getStringExtra("type"));
        // With the server stopped, the upload ends in a toast and no dialog is left open.
        StandIn.server.stop();
        sendPicture(a);
        StandIn.toast("اشکال در ارسال");
        assertFalse(anyDialogShowing());
    }

    @Test
    public void privateChatSendIsCheckedForNetworkLoginAndText() throws Exception {
        login("reza");
        PrivateMsg a = chat("8", "سارا");
        a.findViewById(R.id.chat_btn_add).performClick();
        ViewGroup grid = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.emoji_tbl);
        ((ViewGroup) grid.getChildAt(0)).getChildAt(2).performClick();
        assertEquals(":D", ((TextView) a.findViewById(R.id.edt_message_show_send_text)).getText().toString());
        assertFalse(anyDialogShowing());
        // Three checks run in turn and each shows its own toast: text that is blank after
        // trimming, an empty aucode, then no network. None of them adds a message.
        a.sendMsg("   ");
        assertEquals(" طول پیام شما کافی نیست", ShadowToast.getTextOfLatestToast());
        app.getSharedPreferences("p", 0).edit().putString("aucode", "").commit();
        a.sendMsg("hello");
        assertEquals("برای ارسال باید وارد سیستم شوید", ShadowToast.getTextOfLatestToast());
        StandIn.offline();
        a.sendMsg("hello");
        assertEquals("برای ارسال باید به اینترنت متصل شوید", ShadowToast.getTextOfLatestToast());
        assertTrue(a.myList.isEmpty());
    }

    @Test
    public void privateChatLockShowsItsReasonAndLeavesNoSendingDialog() throws Exception {
        login("reza");
        conn admin = other("admin");
        // The device user sends to admin, and admin then locks the user, giving the reason "spam"
        // and that message's id.
        String bad = new conn(app).sendMsg("bad words", id(admin)).get("msg_id");
        admin.sendPrivateMsgLock("spam", bad);
        PrivateMsg a = chat(id(admin), "مدیر");
        type(a, "again");
        waitFor(() -> dialog().contains("spam"));
        assertTrue(dialog(), dialog().startsWith("پیامک|ارسال پیام برای شما از تاریخ "));
        press(YES);
        sendPicture(a);
        waitFor(() -> dialog().contains("spam"));
        StandIn.idle(100);
        // Whether the text or the picture was sent, the lock dialog must be the only one left. No
        // dialog showing the sending-progress text may stay open.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d.isShowing() && StandIn.texts(d.getWindow().getDecorView()).contains("در حال ارسال اطلاعات..."));
        assertTrue(a.myList.isEmpty());
    }

    // ---------------- Groups ----------------

    @Test
    public void groupChatSendsAndReceivesBetweenMembers() throws Exception {
        login("reza");
        conn admin = other("admin");
        String gid = group(admin, "گروه دوستان", "reza");
        admin.sendGroupMsg("hello group", gid);
        Groups a = groupChat(gid, "گروه دوستان");
        // Pausing and resuming before the first message arrives checks that polling starts again
        // on resume.
        screen.pause().resume();
        waitFor(() -> last(a.myList).equals("hello group"));
        // The list begins with the join notice, followed by admin's message.
        assertEquals("رضا به گروه پیوست hello group", texts(a.myList));
        assertTrue(row(a.list, 1), row(a.list, 1).startsWith("مدیر پیامک|hello group|"));
        waitFor(() -> "آنلاین(1)".equals(String.valueOf(a.getSupportActionBar().getSubtitle())));
        admin.sendGroupMsg("g1", gid);
        admin.sendGroupMsg("g2", gid);
        waitFor(() -> last(a.myList).equals("g2"));
        type(a, "from reza");
        waitFor(() -> last(a.myList).equals("from reza"));
        assertEquals("from reza", last(admin.getGroupMsgs(0, Integer.valueOf(gid), 20)));
        // Five local messages: the join notice, hello group, g1, g2 and from reza.
        assertEquals(5, new fn(app).getGroupMsgCount(Integer.valueOf(gid)));

        longPress(a.list, 1, "گزارش کردن پیام");
        press(YES);
        waitFor(() -> "گزارش شما ثبت شد".equals(ShadowToast.getTextOfLatestToast()));
        longPress(a.list, 1, "مشاهده اطلاعات کاربر");
        assertEquals(id(admin), next(a).getStringExtra("u_id"));
        longPress(a.list, 1, "ارسال پیام خصوصی");
        // The private-message item opens a dialog whose text starts with admin's name and then P
        // followed by admin's id. It is dismissed without sending.
        assertTrue(dialog(), dialog().startsWith("مدیر پیامک|P" + id(admin)));
        ShadowDialog.getLatestDialog().dismiss();
        longPress(a.list, 1, "حذف پیام");
        assertEquals("رضا به گروه پیوست g1 g2 from reza", texts(a.myList));
        // The join notice at row 0 offers only two items, so the string of items is compared in
        // full.
        assertEquals("حذف پیام|کپی کردن متن|", longPress(a.list, 0, "کپی کردن متن"));
        // Deleting admin's "hello group" leaves four messages locally.
        assertEquals(4, new fn(app).getGroupMsgCount(Integer.valueOf(gid)));
    }

    @Test
    public void groupChatLeftBeforeItsFirstPageIsShownPollsOnlyWhenBack() throws Exception {
        login("reza");
        conn admin = other("admin");
        String gid = group(admin, "گروه دوستان", "reza");
        Intent i = new Intent(app, Groups.class).putExtra("group_id", Integer.valueOf(gid)).putExtra("group_name", "گروه دوستان");
        screen = Robolectric.buildActivity(Groups.class, i).create().start().resume().pause();
        screens.add(screen);
        Groups a = (Groups) screen.get();
        // While paused, Groups keeps 0 in the "group_id" preference.
        assertEquals("0", app.getSharedPreferences("p", 0).getString("group_id", ""));
        admin.sendGroupMsg("while away", gid);
        waitFor(() -> a.adapter != null);
        StandIn.idle(1500);
        assertFalse(texts(a.myList).contains("while away"));
        screen.resume();
        waitFor(() -> last(a.myList).equals("while away"));
    }

    @Test
    public void groupChatLoadsOlderPagesInOrderAndShowsAllOffline() throws Exception {
        login("admin");
        // The group has no members but admin, so the subtitle should report everyone offline.
        String gid = group(new conn(app), "گروه تنها");
        new fn(app).addGroupsMsgs(stored(gid), 1);
        Groups a = groupChat(gid, "گروه تنها");
        waitFor(() -> "همه آفلاین".equals(String.valueOf(a.getSupportActionBar().getSubtitle())));
        pagesInOrder(a, a.myList, a.list);
    }

    @Test
    public void groupChatUploadsAPictureRefusesOutsidersAndHomeOpensGroupInfo() throws Exception {
        login("reza");
        conn admin = other("admin");
        String gid = group(admin, "گروه دوستان", "reza");
        Groups a = groupChat(gid, "گروه دوستان");
        sendPicture(a);
        waitFor(() -> last(a.myList).matches("<IMG>[0-9]+</IMG>"));
        StandIn.idle(50);
        assertFalse(anyDialogShowing());
        String file = last(a.myList).replaceAll("[^0-9]", "");
        assertEquals("<IMG>" + file + "</IMG>", last(admin.getGroupMsgs(0, Integer.valueOf(gid), 20)));
        // The user's own picture is the last row. Tapping it opens ImgReceivedShow with the group
        // id as user_id and type "2".
        View r = a.list.getAdapter().getView(a.myList.size() - 1, null, a.list);
        r.findViewById(R.id.group_row_img_file).performClick();
        Intent i = opened(next(a), ".ImgReceivedShow");
        assertEquals(gid, i.getStringExtra("user_id"));
        assertEquals(file, i.getStringExtra("file_id"));
        assertEquals("2", i.getStringExtra("type"));
        // Home opens GroupsInfo for a result, and answering RESULT_OK finishes Groups.
        a.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        ShadowActivity.IntentForResult info = shadowOf(a).getNextStartedActivityForResult();
        opened(info.intent, ".GroupsInfo");
        assertEquals(Integer.valueOf(gid), info.intent.getExtras().get("group_id"));
        assertEquals("گروه دوستان", info.intent.getStringExtra("group_name"));
        shadowOf(a).receiveResult(info.intent, Activity.RESULT_OK, new Intent());
        assertTrue(a.isFinishing());

        // The device user never asked to join this second group, so the upload is refused with a
        // toast, no dialog stays open and the list stays empty.
        String closed = admin.sendGroupCreate("گروه دیگر").get("group_id");
        Groups b = groupChat(closed, "گروه دیگر");
        sendPicture(b);
        waitFor(() -> "شما اجازه انجام این عملیات را ندارید".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !anyDialogShowing());
        assertTrue(b.myList.isEmpty());
    }

    @Test
    public void groupChatPictureNotSentOfflineOrUnreachedIsOfferedAgain() throws Exception {
        login("reza");
        Groups a = groupChat(group(other("admin"), "گروه دوستان", "reza"), "گروه دوستان");
        // Whether the device is offline or the server is stopped, the retry dialog comes back, and
        // no progress dialog is left open.
        NetworkInfo net = StandIn.offline();
        sendPicture(a);
        waitFor(() -> dialog().contains("ارسال انجام نشد"));
        StandIn.online(net);
        StandIn.server.stop();
        press(YES);
        waitFor(() -> dialog().contains("ارسال انجام نشد"));
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d.isShowing() && StandIn.texts(d.getWindow().getDecorView()).contains("در حال ارسال اطلاعات..."));
        // A fresh picture sent while the server is still down ends in a toast.
        sendPicture(a);
        StandIn.toast("اشکال در ارسال");
    }

    // ---------------- GroupsInfo ----------------

    GroupsInfo info(String gid, String name) throws InterruptedException {
        Intent i = new Intent(app, GroupsInfo.class).putExtra("group_id", Integer.valueOf(gid)).putExtra("group_name", name);
        GroupsInfo a = open(GroupsInfo.class, i);
        // Waits until the info layout is shown and at least one member has loaded. The extra idle
        // lets the remaining views settle.
        waitFor(() -> a.findViewById(R.id.groups_info_lnr).getVisibility() == View.VISIBLE && a.myList.size() > 0);
        StandIn.idle(100);
        return a;
    }

    @Test
    public void groupsInfoShowsTheGroupAndItsManagerAcceptsAndRefusesRequests() throws Exception {
        login("admin");
        // Admin manages a group holding itself and chatmod. reza and sara then ask to join, which
        // leaves two pending requests.
        String gid = group(new conn(app), "گروه اول", "chatmod");
        StandIn.server.credit("reza", 5000);
        StandIn.server.credit("sara", 5000);
        other("reza").sendGroupMemberRequest(gid);
        other("sara").sendGroupMemberRequest(gid);
        GroupsInfo a = info(gid, "گروه اول");
        String screen = StandIn.texts(a.findViewById(R.id.groups_info_lnr));
        // The header starts with the group name and a date and includes "( 2 )". The group has two
        // members at this point.
        assertTrue(screen, screen.matches("گروه اول\\|[0-9]{4}/.*") && screen.contains("|( 2 )|"));
        assertTrue(((android.widget.CheckBox) a.findViewById(R.id.groups_info_chk_notify)).isChecked());
        assertEquals("مدیر پیامک|مدیر|", row(a.list, 0).replaceAll(DATE, ""));
        assertEquals("ناظر گفتگو|حذف|", row(a.list, 1).replaceAll(DATE, ""));
        // custom_btn_1 appears for the manager and shows 2, the number of pending requests.
        waitFor(() -> a.findViewById(R.id.custom_btn_1).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) a.findViewById(R.id.custom_menu_count1)).getText().toString());

        a.findViewById(R.id.custom_btn_1).performClick();
        waitFor(() -> dialog().startsWith("درخواست های عضویت"));
        assertEquals("رضا|", row(a.reqList, 0).replaceAll(DATE, ""));
        a.reqList.performItemClick(null, 0, 0);
        StandIn.idle(50);
        assertEquals("رضا|بررسی عضویت|اطلاعات کاربر|ارسال پیام خصوصی|", dialog());
        // For reza's request, the first option followed by YES accepts it. For sara's, the same
        // option followed by NEUTRAL turns it down.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        press(YES);
        waitFor(() -> a.requestList.size() == 1);
        a.reqList.performItemClick(null, 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        press(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> a.requestList.isEmpty());
        conn mine = new conn(app);
        // Three members remain: admin, chatmod and reza. No requests are left, and sara, turned
        // down, gets an error_code from getGroupInfo.
        assertEquals("3", mine.getGroupInfo(Integer.valueOf(gid)).get("group_members"));
        assertTrue(mine.getGroupRequestList(Integer.valueOf(gid)).isEmpty());
        assertTrue(other("sara").getGroupInfo(Integer.valueOf(gid)).containsKey("error_code"));
    }

    @Test
    public void groupsInfoManagerRenamesRemovesAMemberAndTurnsNotificationsOff() throws Exception {
        login("admin");
        conn mine = new conn(app);
        String gid = group(mine, "گروه اول", "chatmod");
        GroupsInfo a = info(gid, "گروه اول");
        a.findViewById(R.id.group_info_btn_change_name).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // "abcd" is four characters and is refused as too short. The next name is saved without
        // its surrounding spaces.
        edit(d.getWindow().getDecorView()).setText("abcd");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.idle(50);
        assertEquals("نام وارد شده کوتاه است", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.group_info_btn_change_name).performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        edit(d.getWindow().getDecorView()).setText(" گروه تازه ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "گروه تازه".equals(mine.getGroupInfo(Integer.valueOf(gid)).get("group_name")));

        a.findViewById(R.id.groups_info_chk_notify).performClick();
        waitFor(() -> "0".equals(mine.getGroupInfo(Integer.valueOf(gid)).get("group_notify")));

        View r = a.list.getAdapter().getView(1, null, a.list);
        // The manager's own row at position 0 has no delete button. chatmod's row at position 1
        // does, and deleting chatmod leaves one member.
        assertEquals(View.GONE, a.list.getAdapter().getView(0, null, a.list).findViewById(R.id.member_row_btn_del_member).getVisibility());
        r.findViewById(R.id.member_row_btn_del_member).performClick();
        assertTrue(dialog().contains("آیا می خواهید این کاربر را از گروه حذف کنید؟"));
        press(YES);
        waitFor(() -> a.myList.size() == 1);
        assertEquals("1", mine.getGroupInfo(Integer.valueOf(gid)).get("group_members"));

        a.findViewById(R.id.groups_info_img).performClick();
        Intent i = opened(next(a), ".UserImgManage");
        // The manager's picture tap passes type as an int 2 and the group id as a String user_id.
        assertEquals(2, i.getIntExtra("type", 0));
        assertEquals(gid, i.getStringExtra("user_id"));
    }

    static EditText edit(View v) {
        // Searches depth first and returns the first EditText found, or null when there is none.
        if (v instanceof EditText)
            return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (edit(((ViewGroup) v).getChildAt(i)) != null)
                return edit(((ViewGroup) v).getChildAt(i));
        return null;
    }

    @Test
    public void groupsInfoMemberSeesMembersAndLeavesTheGroup() throws Exception {
        login("reza");
        conn admin = other("admin");
        String gid = group(admin, "گروه دوستان", "reza");
        new fn(app).addGroupsMsgs(stored(gid), 1);
        GroupsInfo a = info(gid, "گروه دوستان");
        // A plain member sees neither the rename button nor the requests button.
        assertEquals(View.GONE, a.findViewById(R.id.group_info_btn_change_name).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.custom_btn_1).getVisibility());
        longPress(a.list, 0, "مشاهده اطلاعات کاربر");
        assertEquals(id(admin), next(a).getStringExtra("u_id"));
        a.findViewById(R.id.groups_info_img).performClick();
        // A member's picture tap opens UserImgShow with type as the String "2".
        Intent i = opened(next(a), ".UserImgShow");
        assertEquals("2", i.getStringExtra("type"));

        a.findViewById(R.id.groups_info_btn_exit).performClick();
        assertTrue(dialog().contains("آیا می خواهید این گروه را ترک کنید و پیام های آن را حذف نمایید؟"));
        press(YES);
        // Leaving ends the screen with RESULT_OK, deletes the group's local messages and leaves
        // admin as the only member.
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(0, new fn(app).getGroupMsgCount(Integer.valueOf(gid)));
        assertEquals("1", admin.getGroupInfo(Integer.valueOf(gid)).get("group_members"));
    }

    @Test
    public void groupsInfoOfflineLeavesNoLoadingDialogOpen() throws Exception {
        login("admin");
        String gid = group(new conn(app), "گروه اول", "reza");
        StandIn.server.credit("sara", 5000);
        other("sara").sendGroupMemberRequest(gid);
        GroupsInfo a = info(gid, "گروه اول");
        waitFor(() -> a.findViewById(R.id.custom_btn_1).getVisibility() == View.VISIBLE);
        // Toggling notifications, opening requests and leaving the group while offline must leave
        // no dialog showing and the screen open.
        StandIn.offline();
        a.findViewById(R.id.groups_info_chk_notify).performClick();
        a.findViewById(R.id.custom_btn_1).performClick();
        a.findViewById(R.id.groups_info_btn_exit).performClick();
        press(YES);
        StandIn.idle(200);
        assertFalse(anyDialogShowing());
        assertFalse(a.isFinishing());
    }

    // ---------------- GroupsList ----------------

    @Test
    public void groupsListShowsAllGroupsAndAsksToJoinOne() throws Exception {
        login("reza");
        conn admin = other("admin");
        group(admin, "گروه اول", "chatmod");
        String gid2 = group(admin, "گروه دوم");
        GroupsList a = open(GroupsList.class, new Intent(app, GroupsList.class));
        waitFor(() -> a.chatList.size() == 2);
        StandIn.idle(50);
        // The group created later is listed first. The counts are 1 for the second group, which
        // has only admin, and 2 for the first, which also has chatmod.
        assertEquals("گروه دوم|(1)|", row(a.list, 0).replaceAll(DATE, ""));
        assertEquals("گروه اول|(2)|", row(a.list, 1).replaceAll(DATE, ""));

        a.list.performItemClick(null, 0, 0);
        assertTrue(dialog().contains("آیا می خواهید عضو این گروه باشید؟"));
        // Joining goes through a confirmation and then a 5000 fee prompt. Without credit, a third
        // dialog appears, and YES there opens PayManagement.
        press(YES);
        assertTrue(dialog().contains("مبلغ 5000 ریال"));
        press(YES);
        waitFor(() -> dialog().contains("موجودی حساب شما کافی نمی باشد"));
        press(YES);
        opened(next(a), ".PayManagement");

        // Once reza has credit, the same steps send a request, which admin then sees pending.
        StandIn.server.credit("reza", 5000);
        a.list.performItemClick(null, 0, 0);
        press(YES);
        press(YES);
        waitFor(() -> dialog().contains("درخواست شما ارسال شد"));
        press(YES);
        assertEquals(1, admin.getGroupRequestList(Integer.valueOf(gid2)).size());

        // Offline, the join steps must leave no dialog showing.
        StandIn.offline();
        a.list.performItemClick(null, 1, 1);
        press(YES);
        press(YES);
        StandIn.idle(100);
        assertFalse(anyDialogShowing());
    }

    @Test
    public void groupsListFromAdminOpensTheStaffView() throws Exception {
        login("admin");
        // user_type 5, together with the "admin" extra, makes a tap on a row open AdminShowGroups
        // for that group.
        splash.user_type = 5;
        String gid = group(new conn(app), "گروه اول");
        GroupsList a = open(GroupsList.class, new Intent(app, GroupsList.class).putExtra("admin", 1));
        waitFor(() -> a.chatList.size() == 1);
        a.list.performItemClick(null, 0, 0);
        Intent i = opened(next(a), ".AdminShowGroups");
        assertEquals(Integer.valueOf(gid), i.getExtras().get("group_id"));
        assertEquals("گروه اول", i.getStringExtra("group_name"));
    }
}
