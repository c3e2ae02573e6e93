/*
 * Drives the profile, user-info, settings, search, friends, payment and picture screens under
 * Robolectric against a running Server, then checks both what each screen shows and what the
 * server holds afterwards through the conn client. Each test starts with reza and sara logged in,
 * in that order, so sara's session is current. StandIn.login switches which account both the
 * screens and c act as. The helpers open a screen with extras, press dialog buttons, pick menu
 * items and poll with StandIn.waitFor until the background replies reach the main thread.
 */
package com.brimelix.payamak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

/** The jobs of the profile, people, money and picture screens, run through the screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

    /**
     * A small Base64 payload that the upload and send calls take as picture data. Flag 0 is
     * Base64.DEFAULT.
     */
    static final String IMG = android.util.Base64.encodeToString(new byte[]{1, 2, 3}, 0);
    Server server;
    /**
     * The Robolectric application context. c is built on it and shares the "p" preferences with
     * the screens, so each c call runs as the account last logged in through StandIn.login.
     */
    Context ctx = RuntimeEnvironment.getApplication();
    conn c = new conn(ctx);
    /**
     * Numeric user ids kept as strings. They are read from the login replies in start().
     */
    String sara, reza;

    @Before
    public void start() throws Exception {
        // A fresh Server for every test. Logging in reza and then sara leaves sara as the current
        // account.
        server = StandIn.start();
        reza = StandIn.login("reza", "reza1234").get("user_id");
        sara = StandIn.login("sara", "sara1234").get("user_id");
        // Reset on every start because the staff test sets this static to 5 and it would otherwise
        // leak into later tests.
        splash.user_type = 1;
    }

    /** Lets the last screen's pending frames and replies run here, not in the next test's set-up. */
    @After
    public void settle() throws InterruptedException {
        // Stops image loads still running from the last screen so they cannot finish during the
        // next test.
        if (com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited())
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().stop();
        // The short sleep gives worker threads time to post their results before the main looper
        // is drained for up to one second.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    // ---- helpers ----

    <T extends Activity> T open(Class<T> c, Object... extras) {
        // Extras come as name/value pairs. An Integer value is put as an int extra and anything
        // else is cast to String. An odd count of extras runs past the array's end.
        Intent i = new Intent(ctx, c);
        for (int k = 0; k < extras.length; k += 2)
            if (extras[k + 1] instanceof Integer)
                i.putExtra((String) extras[k], (Integer) extras[k + 1]);
            else
                i.putExtra((String) extras[k], (String) extras[k + 1]);
        // setup() takes the screen through create, start, resume and visible, so its first load
        // has already been started when it returns.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static String text(Object in, int id) {
        // Looks the id up in an Activity or in a row View, so the same helper reads both screen
        // fields and list rows.
        return ((TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
    }

    static CharSequence[] items() {
        // Any RuntimeException while reading the latest dialog's items gives null. This lets
        // waitFor poll until a list dialog is showing.
        try {
            return shadowOf(alert()).getItems();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static AlertDialog alert() {
        // Idling first lets any dialog that was posted but not yet shown become the latest one
        // before it is read.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the latest dialog's EditText and presses its positive button. */
    static void answer(String input) {
        AlertDialog d = alert();
        // With null nothing is typed, so the same call confirms dialogs that have no EditText.
        // With text, the dialog's view must be an EditText or the cast fails.
        if (input != null)
            ((EditText) shadowOf(d).getView()).setText(input);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button posted, such as the request start or a follow-up dialog, before
        // the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    static void menu(Activity a, int id, char shortcut) {
        // The item carries only the given id and numeric shortcut, and it reaches the screen's
        // handler as an options-panel selection.
        RoboMenuItem item = new RoboMenuItem(id);
        item.setNumericShortcut(shortcut);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    static void waitShown(Activity a, int id) throws InterruptedException {
        // A view turning visible is the sign that the screen's server load has finished.
        StandIn.waitFor(() -> a.findViewById(id).getVisibility() == View.VISIBLE);
    }

    // ---- Profile ----

    @Test
    public void profileShowsTheAccountAndUnblocksAUser() throws Exception {
        // Reza sends sara a friend request. Then sara blocks reza and user "1", so the profile
        // shows one pending request and two blocks.
        StandIn.login("reza", "reza1234");
        c.sendFriendAdd(sara);
        StandIn.login("sara", "sara1234");
        c.sendUserBlock(reza);
        c.sendUserBlock("1");
        Profile p = open(Profile.class);
        waitShown(p, R.id.profile_lnr_online_info);
        assertEquals("1", text(p, R.id.custom_menu_count2));
        // The id field shows the user id with a "P" in front.
        assertEquals("P" + sara, text(p, R.id.pay_txt_lastbuy));
        assertEquals("عادی", text(p, R.id.profile_txt_user_type));
        assertEquals("2", text(p, R.id.profile_txt_block_count));
        // The group-creation row stays hidden for this ordinary account.
        assertEquals(View.GONE, p.findViewById(R.id.profile_rtl_create_group).getVisibility());

        p.findViewById(R.id.admin_sms_btn_edit_blocks).performClick();
        // The first dialog may still be a loading one, so the wait lasts until a dialog whose view
        // is the block list appears.
        StandIn.waitFor(() -> alert() != null && shadowOf(alert()).getView() instanceof ListView);
        ListView blocks = (ListView) shadowOf(alert()).getView();
        // Row 0 is expected to be user "1". Clicking it and confirming unblocks that user, and
        // both the on-screen count and the server list drop from 2 to 1.
        assertEquals("مدیر پیامک", text(StandIn.row(blocks, 0), R.id.txt_cat_name));
        blocks.performItemClick(StandIn.row(blocks, 0), 0, 0);
        answer(null);
        StandIn.toast("کاربر مورد نظر از حالت مسدود خارج شد");
        assertEquals("1", text(p, R.id.profile_txt_block_count));
        assertEquals(1, c.getBlockUsersList().size());
    }

    @Test
    public void profileListsMySmsByTopicAndOpensOne() throws Exception {
        Profile p = open(Profile.class);
        waitShown(p, R.id.profile_lnr_online_info);
        // On this screen the button id opens the list of topics that hold the user's SMS, each
        // with its count.
        p.findViewById(R.id.pay_btn_add_money).performClick();
        StandIn.waitFor(() -> items() != null);
        assertEquals("عاشقانه (1)", shadowOf(alert()).getItems()[0].toString());
        // Item index 1 opens smsList with c_id 2, so the topic's id is passed on rather than its
        // position.
        shadowOf(alert()).clickOnItem(1);
        Intent i = StandIn.next(p);
        assertEquals(smsList.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("c_id", 0));
        assertEquals(Integer.parseInt(sara), i.getIntExtra("user_id", 0));
    }

    @Test
    public void profileCreatesAGroupWithALongEnoughName() throws Exception {
        // Only the admin account gets the group-creation row. The screen reads the account at open
        // time, so the login must come first.
        StandIn.login("admin", "admin1234");
        Profile p = open(Profile.class);
        waitShown(p, R.id.profile_rtl_create_group);
        p.findViewById(R.id.profile_btn_create_group).performClick();
        // A four-letter name padded with spaces must be refused with a toast. The next, longer
        // name is then created on the server.
        answer(" abcd ");
        StandIn.toast("نام وارد شده کوتاه است");
        p.findViewById(R.id.profile_btn_create_group).performClick();
        answer("گروه دوستان");
        StandIn.waitFor(() -> !c.getGroupsList(0, 20).isEmpty());
        assertEquals("گروه دوستان", c.getGroupsList(0, 20).get(0).get("group_name"));
    }

    @Test
    public void profileLinksOpenTheirScreensAndLogOutKeepsTheRest() throws Exception {
        Profile p = open(Profile.class);
        waitShown(p, R.id.profile_lnr_online_info);
        // Each row pairs a button with the screen it must start. StandIn.next reads the intent
        // each click started.
        Object[][] links = {{R.id.custom_btn_1, Inbox.class}, {R.id.custom_btn_2, Friends.class},
                {R.id.profile_friend_btn_show, Friends.class}, {R.id.profile_btn_money_management, PayManagement.class},
                {R.id.admin_sms_btn_no_accept, SentSms.class}, {R.id.profile_btn_change_info, ProfileEdit.class}};
        for (Object[] l : links) {
            p.findViewById((Integer) l[0]).performClick();
            assertEquals(((Class<?>) l[1]).getName(), StandIn.next(p).getComponent().getClassName());
        }
        p.findViewById(R.id.user_profile_img).performClick();
        Intent img = StandIn.next(p);
        // The picture screen gets the user id as a string and type as an int 1.
        assertEquals(sara, img.getStringExtra("user_id"));
        assertEquals(1, img.getIntExtra("type", 0));

        p.findViewById(R.id.profile_btn_add_donate).performClick();
        // The donate button asks for confirmation and then opens a payment URL in a browser
        // intent.
        answer(null);
        Intent pay = StandIn.next(p);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // the payment page is not rebuilt: it answers unpaid
        try (InputStream in = new URL(pay.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("پرداخت انجام نشد"));
        }

        // Logging out opens login and empties the stored aucode, but user_id stays in the "p"
        // preferences.
        p.findViewById(R.id.msg_send_btn_send).performClick();
        assertEquals(login.class.getName(), StandIn.next(p).getComponent().getClassName());
        assertEquals("", fn.getAucode(ctx));
        assertEquals(sara, ctx.getSharedPreferences("p", 0).getString("user_id", ""));
    }

    @Test
    public void profileWithoutLoginOrNetwork() throws Exception {
        // Removing aucode leaves the screen with no session. It must show both error toasts and
        // hide its progress bar.
        ctx.getSharedPreferences("p", 0).edit().remove("aucode").commit();
        Profile out = open(Profile.class);
        StandIn.toast("شما هنوز وارد نشده اید");
        StandIn.toast("خطا در دریافت اطلاعات");
        assertEquals(View.GONE, out.findViewById(R.id.pb).getVisibility());

        StandIn.login("sara", "sara1234");
        Profile p = open(Profile.class);
        waitShown(p, R.id.profile_lnr_online_info);
        p.findViewById(R.id.admin_sms_btn_edit_blocks).performClick();
        StandIn.toast("هیچ کاربر مسدود شده ای وجود ندارد");
        // From here requests cannot be sent. The block list must not leave its loading dialog
        // showing, and the friends link refuses with a toast.
        StandIn.offline();
        p.findViewById(R.id.admin_sms_btn_edit_blocks).performClick();
        StandIn.toast("برای مشاهده کاربران مسدود شده باید به اینترنت متصل شوید");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        p.findViewById(R.id.profile_friend_btn_show).performClick();
        StandIn.toast("برای مشاهده دوستان باید به اینترنت متصل شوید");
    }

    // ---- UserInfo ----

    @Test
    public void userInfoShowsAnotherUserTheirSmsAndSendsAFriendRequest() throws Exception {
        // Opened for reza by his id, the screen shows his name, id, type and online state.
        UserInfo u = open(UserInfo.class, "u_id", reza);
        waitShown(u, R.id.user_info_scr);
        assertEquals("رضا", text(u, R.id.profile_user_name));
        assertEquals("P" + reza, text(u, R.id.pay_txt_lastbuy));
        assertEquals("عادی", text(u, R.id.user_info_txt_user_type));
        assertEquals("آنلاین", text(u, R.id.user_info_is_online));

        u.findViewById(R.id.user_info_img).performClick();
        Intent show = StandIn.next(u);
        assertEquals(UserImgShow.class.getName(), show.getComponent().getClassName());
        assertEquals(reza, show.getStringExtra("user_id"));
        // This screen passes type as the string "1", unlike Profile, which passes an int.
        assertEquals("1", show.getStringExtra("type"));

        u.findViewById(R.id.pay_btn_add_money).performClick();
        StandIn.waitFor(() -> items() != null);
        // Item 0 opens reza's SMS in topic c_id 1.
        shadowOf(alert()).clickOnItem(0);
        Intent sms = StandIn.next(u);
        assertEquals(1, sms.getIntExtra("c_id", 0));
        assertEquals(Integer.parseInt(reza), sms.getIntExtra("user_id", 0));

        // Item id 0 with shortcut '2' is the friend-request action. Once confirmed, reza, after
        // logging in, sees one pending request.
        menu(u, 0, '2');
        answer(null);
        StandIn.toast("درخواست دوستی ارسال شد");
        StandIn.login("reza", "reza1234");
        assertEquals(Integer.valueOf(1), c.getFriendRequestCount());

        // The send-message button only opens a dialog here.
        u.findViewById(R.id.user_info_send_msg).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void staffSeeTheAccountLockUnlockRenameRetypeAndRemoveThePicture() throws Exception {
        StandIn.login("reza", "reza1234");
        // Reza posts a chat message and uploads a picture. The admin accepts the picture and locks
        // the chat message with a reason, so there is a lock to lift and a picture to remove.
        String chat = c.sendChatMsg("سلام به همه", 1).get("chat_id");
        c.sendUserImgUpload(IMG, reza, "1");
        StandIn.login("admin", "admin1234");
        c.sendUserImgAccept(c.getAdminUserImgList(0, 20).get(0).get("img_id"));
        c.sendUserChatLock("توهین", chat);
        // Staff type 5 makes the screen show account details such as the password and email.
        splash.user_type = 5;
        // opened from an SMS row by its message id (user id "0"): the actions go to the SMS's sender
        UserInfo u = open(UserInfo.class, "u_id", "0", "sms_id", c.getUserSms(0, 0, Integer.valueOf(reza), 1, 1).get(0).get("sms_id"));
        waitShown(u, R.id.user_info_scr);
        assertEquals("reza1234", text(u, R.id.user_info_txt_pass));
        assertEquals("reza@mail.example", text(u, R.id.user_info_txt_email));

        u.findViewById(R.id.user_info_btn_show_chat_locks).performClick();
        StandIn.waitFor(() -> items() != null);
        // The lock list shows the lock reason. Picking it and confirming sets that lock's locked
        // field to "0" on the server.
        assertTrue(items()[0].toString().contains("توهین"));
        shadowOf(alert()).clickOnItem(0);
        answer(null);
        StandIn.waitFor(() -> "0".equals(c.getChatUserLocks(reza).get(0).get("locked")));

        u.findViewById(R.id.user_info_admin_btn_remove_img).performClick();
        answer(null);
        u.findViewById(R.id.user_info_admin_btn_change_name).performClick();
        answer("رضا جان");
        u.findViewById(R.id.user_info_btn_change_type).performClick();
        // Item 1 of the type list stores user_type "2". Both this and the rename are checked on
        // the server rather than on screen.
        shadowOf(alert()).clickOnItem(1);
        StandIn.waitFor(() -> "رضا جان".equals(c.getUserInfo(reza, 1).get("user_name")) && "2".equals(c.getUserInfo(reza, 1).get("user_type")));
        // Once the picture is removed, fetching it returns HTTP 404.
        StandIn.waitFor(() -> StandIn.status(c.getImg(reza, 2, 1)) == 404);

        u.findViewById(R.id.user_info_user_lock).performClick();
        // A one-letter reason is refused with a toast. A longer one locks the account, after which
        // login returns no aucode.
        answer("x");
        StandIn.toast("طول عبارت وارد شده کوتاه است");
        u.findViewById(R.id.user_info_user_lock).performClick();
        answer("توهین");
        StandIn.waitFor(() -> !c.userLogin("reza", "reza1234").containsKey("aucode"));
        StandIn.offline();
        u.findViewById(R.id.user_info_btn_show_chat_locks).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- UserSettings ----

    @Test
    public void settingsAreSavedOnTheServerAndReadBack() throws Exception {
        UserSettings s = open(UserSettings.class);
        waitShown(s, R.id.user_settings_lnr_online);
        // The screen reads the settings from the server after it shows. Waiting for the first box
        // to be checked makes sure those values have arrived before anything is toggled.
        StandIn.waitFor(((CheckBox) s.findViewById(R.id.user_settings_check_msg_allow))::isChecked);
        int[] boxes = {R.id.user_settings_check_msg_allow, R.id.user_settings_check_friend_allow, R.id.user_settings_check_friend_msg_allow};
        String[] keys = {"msg_allow", "friend_allow", "friend_msg_allow"};
        for (int k = 0; k < 3; k++) {
            CheckBox box = (CheckBox) s.findViewById(boxes[k]);
            // Each click flips the box and sends the new value. The server value becomes "0" if
            // the box was checked and "1" if it was not.
            boolean was = box.isChecked();
            box.performClick();
            String key = keys[k], want = was ? "0" : "1";
            StandIn.waitFor(() -> want.equals(c.getUserSettings().get(key)));
        }
        // After the three toggles the friend-message row is hidden.
        assertEquals(View.GONE, s.findViewById(R.id.user_settings_rlt_friend_msg_allow).getVisibility());
        // A second screen that loads from the server must show the same three states as the first.
        UserSettings again = open(UserSettings.class);
        waitShown(again, R.id.user_settings_lnr_online);
        for (int k = 0; k < 3; k++)
            assertEquals(((CheckBox) s.findViewById(boxes[k])).isChecked(), ((CheckBox) again.findViewById(boxes[k])).isChecked());
        StandIn.offline();
        // An offline toggle must not leave a loading dialog open.
        again.findViewById(boxes[1]).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        again.findViewById(R.id.user_settings_btn_change_background).performClick();
        ListView colours = (ListView) shadowOf(alert()).getView();
        // The colour choice is stored only on the device: item 2 writes its hex string into the
        // "p" preferences.
        colours.performItemClick(StandIn.row(colours, 2), 2, 2);
        assertEquals("#0b3243", ctx.getSharedPreferences("p", 0).getString("back_color", ""));
        // android.R.id.home closes the screen.
        menu(again, android.R.id.home, '0');
        assertTrue(again.isFinishing());
    }

    // ---- SearchUsers, Friends, FriendsRequest ----

    @Test
    public void searchFindsUsersAndOpensOne() throws Exception {
        SearchUsers s = open(SearchUsers.class);
        // the text is cut short before the search for "سارا" answers: its result must not land
        s.searchUsers("سارا");
        // The one-letter search follows straight after, so the earlier reply must be dropped. The
        // list ends empty with its loading footer removed.
        s.searchUsers("ر");
        StandIn.waitFor(() -> s.list.getFooterViewsCount() == 0);
        assertEquals(0, s.list.getAdapter().getCount());
        s.searchUsers("رضا");
        // A full name finds exactly reza, shown as "P" plus his id.
        StandIn.waitRows(s.list, 1);
        View r = StandIn.row(s.list, 0);
        assertEquals("P" + reza, text(r, R.id.friend_row_id));
        s.list.performItemClick(r, 0, 0);
        // Row click opens an action list. Item 0 starts a screen with u_id set to the row's user.
        shadowOf(alert()).clickOnItem(0);
        assertEquals(reza, StandIn.next(s).getStringExtra("u_id"));
        StandIn.offline();
        s.list.performItemClick(r, 0, 0);
        shadowOf(alert()).clickOnItem(0);
        StandIn.toast("برای انجام این عملیات باید به اینترنت متصل شوید");
    }

    @Test
    public void friendRequestsAreAcceptedOrRejectedAndFriendsRemoved() throws Exception {
        // Admin and then sara send reza a request, so reza's friends screen shows a badge of 2.
        StandIn.login("admin", "admin1234");
        c.sendFriendAdd(reza);
        StandIn.login("sara", "sara1234");
        c.sendFriendAdd(reza);
        StandIn.login("reza", "reza1234");

        Friends f = open(Friends.class);
        View top = f.getSupportActionBar().getCustomView().findViewById(R.id.custom_btn_1);
        TextView badge = (TextView) top.findViewById(R.id.custom_menu_count1);
        StandIn.waitFor(() -> top.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));
        top.performClick();
        assertEquals(FriendsRequest.class.getName(), StandIn.next(f).getComponent().getClassName());

        FriendsRequest r = open(FriendsRequest.class);
        StandIn.waitRows(r.list, 2);
        // Sara's request, sent last, is listed first. Accepting it leaves one row, and rejecting
        // that one leaves none, with no requests left on the server.
        assertEquals("سارا", text(StandIn.row(r.list, 0), R.id.friend_row_username));
        StandIn.row(r.list, 0).findViewById(R.id.friend_request_row_btn_accept).performClick();
        StandIn.waitRows(r.list, 1);
        StandIn.row(r.list, 0).findViewById(R.id.friend_request_row_btn_reject).performClick();
        StandIn.waitRows(r.list, 0);
        assertEquals(Integer.valueOf(0), c.getFriendRequestCount());

        Friends f2 = open(Friends.class);
        StandIn.waitRows(f2.list, 1);
        assertEquals("P" + sara, text(StandIn.row(f2.list, 0), R.id.friend_row_id));
        StandIn.login("sara", "sara1234");
        // Acceptance is seen from both sides: sara's friends list holds reza.
        assertEquals(reza, c.getUserFriends(0, 20).get(0).get("user_id"));
        StandIn.login("reza", "reza1234");

        NetworkInfo net = StandIn.offline();
        // The first pass runs offline and must still close its loading dialog. The network is
        // restored after it, so the second pass removes the friend and the list empties.
        for (int k = 0; k < 2; k++) {
            ContextMenuBuilder m = new ContextMenuBuilder(f2);
            shadowOf(f2.list).getOnCreateContextMenuListener().onCreateContextMenu(m, f2.list,
                    new android.widget.AdapterView.AdapterContextMenuInfo(StandIn.row(f2.list, 0), 0, 0));
            m.performIdentifierAction(m.getItem(0).getItemId(), 0);
            answer(null);
            // offline nothing is sent, online the reply comes: either way the loading dialog closes
            StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            StandIn.online(net);
        }
        StandIn.waitRows(f2.list, 0);
        assertTrue(c.getUserFriends(0, 20).isEmpty());
    }

    @Test
    public void friendsArePagedByTwentyAgainOnResumeSearchedAndOpened() throws Exception {
        ArrayList<String> ids = new ArrayList<>();
        // Registers 21 users, k from 10 to 30. Each one sends sara a request, and sara adds each
        // back, so she has 21 friends.
        for (int k = 10; k < 31; k++) {
            c.userRegister("دوست" + k, "friend" + k, "pass" + k, k + "@mail.example");
            ids.add(StandIn.login("friend" + k, "pass" + k).get("user_id"));
            c.sendFriendAdd(sara);
        }
        StandIn.login("sara", "sara1234");
        for (String id : ids)
            c.sendFriendAdd(id);
        org.robolectric.android.controller.ActivityController<Friends> fc = Robolectric.buildActivity(Friends.class).setup();
        Friends f = fc.get();
        // Rows 0 to 19 come in the first page. Selecting row 19 loads one more, and selecting row
        // 20 finds no more and removes the footer. The second round runs after pause and resume to
        // show paging starts again from the first page.
        for (int round = 0; round < 2; round++) {
            if (round > 0)
                fc.pause().resume();
            StandIn.waitRows(f.list, 20);
            f.list.setSelection(19);
            StandIn.waitRows(f.list, 21);
            f.list.setSelection(20);
            StandIn.waitFor(() -> f.list.getFooterViewsCount() == 0);
        }
        // a search shows its matches alone, though more friends could still be paged
        fc.pause().resume();
        StandIn.waitRows(f.list, 20);
        // Searching "دوست17" gives one row. Since ids start at k = 10, that user is ids.get(17 -
        // 10), which is ids.get(7).
        f.searchFriend("دوست17");
        StandIn.waitRows(f.list, 1);
        // Time for any page load still running to land. The count must stay 1 because a search
        // shows its matches alone.
        StandIn.idle(1000);
        assertEquals(1, f.list.getAdapter().getCount());
        f.list.performItemClick(StandIn.row(f.list, 0), 0, 0);
        shadowOf(alert()).clickOnItem(0);
        assertEquals(ids.get(7), StandIn.next(f).getStringExtra("u_id"));
        // cleared before the search for "دوست1" answers: its result must not land
        f.searchFriend("دوست1");
        // A blank search clears the list, and the earlier search's reply must not refill it.
        f.searchFriend(" ");
        StandIn.waitFor(() -> f.list.getFooterViewsCount() == 0);
        assertEquals(0, f.list.getAdapter().getCount());
    }

    // ---- PayManagement ----

    @Test
    public void purchasesAreRefusedOnAnEmptyAccount() throws Exception {
        PayManagement p = open(PayManagement.class);
        // Money shows "0" on a fresh account, so the purchase is refused with a toast.
        StandIn.waitFor(() -> "0".equals(text(p, R.id.pay_txt_money)));
        p.findViewById(R.id.pay_btn_buy_change_name).performClick();
        answer(null);
        StandIn.toast("موجودی حساب شما کافی نیست");
        p.findViewById(R.id.pay_btn_add_donate).performClick();
        // Non-ASCII digits are refused as not numeric, and 999 is under the 1000 minimum.
        answer("۱۰۰۰");
        StandIn.toast("مقدار عددی وارد کنید");
        p.findViewById(R.id.pay_btn_add_donate).performClick();
        answer("999");
        StandIn.toast("حداقل مبلغ باید 1000 ریال باشد");
        p.findViewById(R.id.pay_btn_add_money).performClick();
        // Adding money opens the payment page in a browser, with the session aucode in the URL.
        assertTrue(StandIn.next(p).getDataString().contains("/pay/pay.php?aucode="));
    }

    @Test
    public void aCreditedAccountDonatesTransfersAndBuys() throws Exception {
        // Balance trace: 200000 minus the 5000 donation minus the picture purchase gives 194000.
        // The 2000 transfer gives 192000, and the exchange gives 92000.
        server.credit("sara", 200000);
        PayManagement p = open(PayManagement.class);
        StandIn.waitFor(() -> "200000".equals(text(p, R.id.pay_txt_money)));
        p.findViewById(R.id.pay_btn_add_donate).performClick();
        answer("5000");
        p.findViewById(R.id.pay_btn_buy_change_img).performClick();
        answer(null);
        StandIn.waitFor(() -> "194000".equals(c.getUserPaysInfo().get("money")));
        p.findViewById(R.id.pay_btn_transfer_money).performClick();
        // The transfer dialog holds two EditTexts: the receiver's id first and the amount second.
        android.widget.LinearLayout form = (android.widget.LinearLayout) shadowOf(alert()).getView();
        ((EditText) form.getChildAt(0)).setText(reza);
        ((EditText) form.getChildAt(1)).setText("2000");
        answer(null);
        StandIn.waitFor(() -> "192000".equals(c.getUserPaysInfo().get("money")));
        p.findViewById(R.id.pay_btn_buy_exchange).performClick();
        answer("abc");
        StandIn.toast("لطفا مقدار ورودی به صورت عددی وارد شود");
        p.findViewById(R.id.pay_btn_buy_exchange).performClick();
        // The exchange asks for a user id and then for a confirmation, hence the two answers.
        answer(reza);
        answer(null);
        StandIn.waitFor(() -> "92000".equals(c.getUserPaysInfo().get("money")));
        PayManagement again = open(PayManagement.class);
        // A freshly loaded screen counts 4 purchases after these operations and shows the balance
        // held by the server.
        StandIn.waitFor(() -> "4".equals(text(again, R.id.pay_txt_buycount)));
        assertEquals("92000", text(again, R.id.pay_txt_money));
        StandIn.login("reza", "reza1234");
        // Reza received the 2000 that was transferred.
        assertEquals("2000", c.getUserPaysInfo().get("money"));
    }

    // ---- pictures ----

    @Test
    public void aPictureFromTheGalleryIsUploadedReviewedAndMadeActive() throws Exception {
        File pic = new File(ctx.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // A real 40×30 PNG on disk, so the screen can read and encode it from a file path.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UserImgManage m = open(UserImgManage.class, "user_id", sara, "type", 1);
        // On first open a rules dialog is shown. Confirming it stores img_rule1 = 1 in the
        // preferences.
        answer(null);
        assertEquals(1, ctx.getSharedPreferences("p", 0).getInt("img_rule1", 0));
        // the second pick comes from a document provider that has no file path column: its URI's own path is taken
        Robolectric.setupContentProvider(Docs.class, "docs");
        for (int k = 0; k < 2; k++) {
            m.findViewById(R.id.user_img_btn_select).performClick();
            Intent pick = StandIn.next(m);
            Uri uri = k == 0 ? Uri.fromFile(pic) : Uri.parse("content://docs" + pic.getAbsolutePath());
            // Hands the pick result back as if the picker returned it. The answer that follows
            // confirms the upload, and the wait counts uploads reaching the server.
            shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            answer(null);
            int want = k + 1;
            StandIn.waitFor(() -> c.getUserImgs(0, 20).size() == want);
        }
        ArrayList<HashMap<String, String>> imgs = c.getUserImgs(0, 20);
        // A new upload starts unreviewed, with status "0". The imgmod account then accepts both
        // pictures.
        assertEquals("0", imgs.get(0).get("img_status"));
        StandIn.login("imgmod", "imgmod1234");
        c.sendUserImgAccept(imgs.get(1).get("img_id"));
        c.sendUserImgAccept(imgs.get(0).get("img_id"));
        StandIn.login("sara", "sara1234");

        UserImgs g = open(UserImgs.class);
        StandIn.waitRows(g.list, 2);
        View older = StandIn.row(g.list, 1);
        assertEquals("تایید شده", text(older, R.id.user_imgs_row_label));
        // Row 1 holds the older picture. Its accept button makes that picture the active one on
        // the server.
        older.findViewById(R.id.admin_user_img_btn_accept).performClick();
        StandIn.waitFor(() -> "1".equals(c.getUserImgs(0, 20).get(1).get("img_active")));
        StandIn.row(g.list, 1).findViewById(R.id.admin_user_img_image).performClick();
        Intent show = StandIn.next(g);
        // The show intent carries the picture's img_id in its "user_id" extra.
        assertEquals(imgs.get(1).get("img_id"), show.getStringExtra("user_id"));
        // Toasts are cleared so that the null check after loading shows the viewer itself raised
        // none.
        ShadowToast.reset();
        UserImgShow v = Robolectric.buildActivity(UserImgShow.class, show).setup().get();
        StandIn.waitFor(() -> v.findViewById(R.id.user_img_loading).getVisibility() == View.GONE);
        assertNull(ShadowToast.getTextOfLatestToast());

        // Removing row 0 leaves one picture. Offline, the same button only hides the row's
        // progress bar and the row stays.
        StandIn.row(g.list, 0).findViewById(R.id.admin_user_img_btn_remove).performClick();
        StandIn.waitRows(g.list, 1);
        assertEquals(1, c.getUserImgs(0, 20).size());
        StandIn.offline();
        StandIn.row(g.list, 0).findViewById(R.id.admin_user_img_btn_remove).performClick();
        StandIn.waitFor(() -> StandIn.row(g.list, 0).findViewById(R.id.admin_user_img_pb).getVisibility() == View.GONE);
        StandIn.waitRows(g.list, 1);

        // an upload that does not reach the server is told as failed
        server.stop();
        m.findViewById(R.id.user_img_btn_select).performClick();
        shadowOf(m).receiveResult(StandIn.next(m), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        answer(null);
        StandIn.toast("خطا در اتصال به سرور");
    }

    /** A document provider whose rows have no file path column. */
    public static class Docs extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * An empty cursor that has only the _display_name column, so no file path can be read from
         * it.
         */
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new android.database.MatrixCursor(new String[]{"_display_name"}); }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void theCurrentPictureIsRemoved() throws Exception {
        c.sendUserImgUpload(IMG, sara, "1");
        StandIn.login("imgmod", "imgmod1234");
        c.sendUserImgAccept(c.getAdminUserImgList(0, 20).get(0).get("img_id"));
        StandIn.login("sara", "sara1234");
        // Marks the rules as already accepted, so no rules dialog comes first and the first answer
        // confirms the removal.
        ctx.getSharedPreferences("p", 0).edit().putInt("img_rule1", 1).commit();
        UserImgManage m = open(UserImgManage.class, "user_id", sara, "type", 1);
        m.findViewById(R.id.user_img_btn_remove).performClick();
        answer(null);
        StandIn.toast("نمایه شما با موفقیت حذف شد");
        assertTrue(c.getUserImgs(0, 20).isEmpty());
        // with no picture left the server refuses, and the loading dialog still closes
        m.findViewById(R.id.user_img_btn_remove).performClick();
        answer(null);
        StandIn.toast("مورد درخواستی یافت نشد");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aReceivedPictureIsShownAndSavedToTheDevice() throws Exception {
        StandIn.login("reza", "reza1234");
        // Reza sends sara a picture. Opening it as sara saves a copy under external storage, in a
        // folder named "P" plus the sender's id, with the file id as the name.
        String fileId = c.sendUserSendImage(sara, IMG, "1").get("file_id");
        StandIn.login("sara", "sara1234");
        open(ImgReceivedShow.class, "user_id", reza, "file_id", fileId, "type", "1");
        File copy = new File(Environment.getExternalStorageDirectory(), "payamak/Files/P" + reza + "/" + fileId + ".jpg");
        StandIn.waitFor(copy::exists);
        assertNull(ShadowToast.getTextOfLatestToast());
        // A file id with nothing behind it must end in the display-error toast.
        open(ImgReceivedShow.class, "user_id", reza, "file_id", "999", "type", "1");
        StandIn.toast("خطا در نمایش عکس");
    }
}
