/*
 * Drives the tabbed home activity MainTabs under Robolectric against the server run by StandIn,
 * covering its four pages: SMS categories, inbox, groups and chat. Each test logs a user in and
 * runs the splash activity until it starts its next screen. It then builds MainTabs from an
 * explicit intent and waits for the category list to fill. Menu entries are reached by building a
 * page fragment's options menu and matching numeric shortcuts, and dialogs are read by gathering
 * the TextView text of every showing dialog window. Other users' server actions go through `as`,
 * which puts back the app user's stored credentials afterwards.
 */
package com.brimelix.payamak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.astuetz.PagerSlidingTabStrip;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The tabbed home screen's jobs, from MainTabs' own launcher entry against the stand-in: SmsTab, MessagesTab, GroupsTab, ChatTab. */
@RunWith(RobolectricTestRunner.class)
public class TabsJobsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Shares ctx and so the same preference file as the app; `as` depends on this when it logs
     * another user in, runs calls through c, then puts the stored aucode and user_id back.
     */
    private final conn c = new conn(ctx);
    /**
     * Set only by open, so it stays null in a test that fails before opening the activity.
     */
    private ActivityController<MainTabs> ctl;
    private MainTabs a;
    /**
     * While true, open stores chat_rule as 1 before MainTabs is built, so the chat terms dialog
     * stays away; only the terms test turns it off to see that dialog appear.
     */
    private boolean rulesRead = true;

    @Before
    public void server() throws Exception {
        // Runs before every test, so each test starts with the server up and can log in through
        // open or as.
        StandIn.start();
    }

    @After
    public void close() {
        // The null check covers tests that never reached open; otherwise the activity is taken
        // down in lifecycle order, pause, then stop, then destroy.
        if (ctl != null)
            ctl.pause().stop().destroy();
    }

    /** As after a log-in: splash stores the categories and the user's type; then MainTabs opens from its launcher entry. */
    private void open(String user, String... share) throws Exception {
        // Passwords follow the user name plus "1234"; `as` uses the same rule.
        StandIn.login(user, user + "1234");
        Activity s = Robolectric.buildActivity(splash.class).setup().get();
        // Waiting until splash starts its next screen means its stored data is in place before
        // MainTabs reads it.
        StandIn.waitFor(() -> shadowOf(s).getNextStartedActivity() != null);
        // Written after splash has run and before MainTabs exists, so the chat tab finds the terms
        // already accepted when it is created.
        if (rulesRead)
            prefs().edit().putInt("chat_rule", 1).commit();
        Intent i = new Intent(ctx, MainTabs.class);
        // Only the first extra argument is used; passing one makes MainTabs open the topic picker
        // at once, as the shared-text test shows.
        if (share.length > 0)
            i.putExtra("share", share[0]);
        ctl = Robolectric.buildActivity(MainTabs.class, i).setup();
        a = ctl.get();
        // Four rows are the top categories the SMS page loads; no test step runs before that page
        // is filled.
        StandIn.waitFor(() -> list(R.id.list_cat).getCount() == 4);
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("p", 0);
    }

    private ListView list(int id) {
        return (ListView) a.findViewById(id);
    }

    private static Object cell(ListView l, int i, String key) {
        // Rows are maps, so a missing key gives null, and an item that is not a map throws
        // ClassCastException.
        return ((Map<?, ?>) l.getItemAtPosition(i)).get(key);
    }

    /** Another user's action on the server, between two of the app's requests. */
    private void as(String user, Runnable r) {
        // Read before the login replaces them; an absent value is kept as the empty string.
        String[] keep = {prefs().getString("aucode", ""), prefs().getString("user_id", "")};
        StandIn.login(user, user + "1234");
        r.run();
        // Committed so the app's next request uses its own user again; if r throws, the other
        // user's credentials stay in place.
        prefs().edit().putString("aucode", keep[0]).putString("user_id", keep[1]).commit();
    }

    private void tab(int i) throws InterruptedException {
        // The strip's first child holds one view per tab; a tab wrapped in a FrameLayout is
        // clicked through its first child, since the click listener is on that inner view.
        View t = ((ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i);
        (t instanceof FrameLayout ? ((ViewGroup) t).getChildAt(0) : t).performClick();
        StandIn.idle(200);
    }

    private SherlockFragment frag(int pos) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; the result
        // is null for a page that has not been created yet.
        return (SherlockFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
    }

    /** Picks the entry with this shortcut from the tab's action bar (or its "more" submenu). */
    private void menu(int pos, char key) {
        // A fresh menu is built on every call, so the entries reflect the current login state and
        // user type.
        MenuBuilder m = new MenuBuilder(a);
        frag(pos).onCreateOptionsMenu(m, a.getSupportMenuInflater());
        for (int i = 0; i < m.size(); i++) {
            MenuItem it = m.getItem(i);
            // A matching submenu item replaces it, and the check below then applies to that item;
            // if several submenu items match, the last one wins.
            for (int j = 0; it.hasSubMenu() && j < it.getSubMenu().size(); j++)
                if (it.getSubMenu().getItem(j).getNumericShortcut() == key)
                    it = it.getSubMenu().getItem(j);
            if (it.getNumericShortcut() == key) {
                frag(pos).onOptionsItemSelected(it);
                return;
            }
        }
        fail("no entry " + key);
    }

    private static String dialogs() {
        StringBuilder b = new StringBuilder();
        // Dialogs that were shown and later closed stay in the shadow's list, so only those still
        // showing add text, each piece ending with '|'.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                texts(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        // Buttons extend TextView, so button labels land in the text as well, which lets
        // waitDialog wait on a button label.
        if (v instanceof TextView)
            b.append(((TextView) v).getText()).append('|');
        // Walks the tree depth first in child order, so texts come out in layout order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            texts(((ViewGroup) v).getChildAt(i), b);
    }

    private static void waitDialog(String text) throws InterruptedException {
        StandIn.waitFor(() -> dialogs().contains(text));
    }

    /** The dialog on top. */
    private static Dialog top() {
        // The last showing dialog in shown order counts as the top one; the result is null when
        // none is showing.
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                top = d;
        return top;
    }

    /** Presses a button of the dialog on top; its listener runs from the main looper. */
    private static void press(int which) {
        ((AlertDialog) top()).getButton(which).performClick();
        // The button's listener runs only once the main looper is idled, so the caller sees its
        // effects right after press returns.
        ShadowLooper.idleMainLooper();
    }

    private static void closeDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            d.dismiss();
    }

    private Intent started(Class<?> screen) throws InterruptedException {
        Intent i = next();
        // Throws NullPointerException if the started intent names no component.
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private Intent next() throws InterruptedException {
        // A one-slot array because the lambda cannot assign a local; each started intent is
        // consumed, so the next call gets the one after it.
        Intent[] n = new Intent[1];
        StandIn.waitFor(() -> (n[0] = shadowOf(a).getNextStartedActivity()) != null);
        return n[0];
    }

    // ---- the host: pages, titles, badge ----

    @Test
    public void theStripSwitchesPagesAndEachTabSetsItsTitle() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        // Checks that the manifest declares MainTabs as a launcher entry, which is how open's
        // intent stands in for a launch.
        assertTrue(ctx.getPackageManager().queryIntentActivities(launcher, 0).stream().anyMatch(r -> r.activityInfo.name.equals(MainTabs.class.getName())));
        open("sara");
        assertEquals("پیامک ها", a.getTitle().toString());
        String[] titles = {"پیامک ها", "پیام ها", "گروه ها", "گفتگوی آنلاین"};
        // The order 2, 1, 3, 0 reaches every tab from a different one and ends back on the first.
        for (int i : new int[]{2, 1, 3, 0}) {
            tab(i);
            // The chat page opens a room picker when shown, so dialogs are closed before the next
            // tab is clicked.
            closeDialogs();
            assertEquals(i, PagerSlidingTabStrip.currentPosition);
            assertEquals(titles[i], a.getTitle().toString());
        }
    }

    @Test
    public void theBadgeCountsMessagesThatArriveOnAnotherTabAndHidesWhenAConversationOpens() throws Exception {
        open("sara");
        as("reza", () -> {
            c.sendMsg("سلام سارا", "8");
            c.sendMsg("خوبی؟", "8");
        });
        // The long idle gives the app's polling time to fetch both messages before the count is
        // checked.
        StandIn.idle(7000);
        assertEquals(2, (int) c.getNotifyCount());
        tab(2);
        // Both arrivals happen while another tab shows, so the badge must show 2 once the SMS tab
        // is back.
        tab(0);
        StandIn.waitFor(() -> MainTabs.bv1.getVisibility() == View.VISIBLE);
        assertEquals("2", MainTabs.bv1.getText().toString());
        tab(1);
        ListView inbox = list(R.id.user_inbox_list);
        StandIn.waitFor(() -> inbox.getCount() == 1);
        shadowOf(inbox).performItemClick(0);
        Intent i = started(PrivateMsg.class);
        assertEquals(9, i.getIntExtra("user_id", 0));
        assertEquals("رضا", i.getStringExtra("user_name"));
        // Opening the conversation from the inbox hides the badge at once.
        assertEquals(View.GONE, MainTabs.bv1.getVisibility());
    }

    // ---- SmsTab ----

    @Test
    public void theSmsTabListsTopCategoriesWithTheirOwnTotalsAndOpensOneOnce() throws Exception {
        prefs().edit().putString("back_color", "#123456").commit();
        open("sara");
        // The parsed "#RRGGBB" value gets a full alpha, so #123456 reads back as 0xFF123456.
        assertEquals(0xFF123456, ((ColorDrawable) ((ViewGroup) frag(0).getView()).getChildAt(0).getBackground()).getColor());
        ListView l = list(R.id.list_cat);
        List<HashMap<String, String>> totals = c.getSmsCatCount();
        // Waits for row 1's new count, so the page's second load has landed before rows are
        // compared.
        StandIn.waitFor(() -> "1".equals(cell(l, 1, "cat_new_count")));
        for (int i = 0; i < 4; i++) {
            Map<?, ?> row = (Map<?, ?>) l.getItemAtPosition(i);
            int id = Integer.parseInt((String) row.get("cat_id"));
            assertEquals(new int[]{1, 4, 7, 8}[i], id);
            // The totals list is read by category id minus one: row 1 holds id 4, so its total
            // must equal totals.get(3).
            assertEquals(totals.get(id - 1).get("cat_count"), row.get("cat_count"));
        }
        shadowOf(l).performItemClick(1);
        // A second click on the same row must not start a second screen; the last assertion finds
        // no further intent.
        shadowOf(l).performItemClick(1);
        Intent i = started(smsList.class);
        assertEquals(4, i.getIntExtra("c_id", 0));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void sendingAnSmsPicksATopicAndOpensTheComposer() throws Exception {
        open("sara");
        menu(0, '3');
        waitDialog("انتخاب موضوع :");
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView topics = (ListView) picker.findViewById(R.id.list_cat);
        assertEquals(8, topics.getCount());
        // Index 6 of the eight topics; the composer then shows that topic's title and the picker
        // has closed.
        shadowOf(topics).performItemClick(6);
        waitDialog("طنز");
        assertFalse(picker.isShowing());
        // Going offline makes the same entry give a toast instead of the picker.
        StandIn.offline();
        menu(0, '3');
        StandIn.toast("برای ارسال پیامک باید به اینترنت متصل شوید");
    }

    @Test
    public void sharedTextOpensThePickerAndReachesTheComposer() throws Exception {
        open("sara", "متن اشتراکی");
        // No menu call is needed: the shared text opened the picker when the activity started.
        ListView topics = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_cat);
        shadowOf(topics).performItemClick(0);
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edt_text) != null);
        assertEquals("متن اشتراکی", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edt_text)).getText().toString());
    }

    @Test
    public void loggedOutTheEntriesAskForALogInAndTheUserEntryOpensLogin() throws Exception {
        open("sara");
        // Removing only aucode is enough for the entries to treat the user as logged out.
        prefs().edit().remove("aucode").commit();
        menu(0, '3');
        waitDialog("برای ارسال پیامک باید وارد");
        // The negative button just closes the prompt; the positive one below finishes MainTabs and
        // starts the login screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        menu(0, '5');
        waitDialog("برای ارتباط با ما باید وارد");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        started(login.class);
    }

    @Test
    public void theUserEntryOpensTheProfileWhenLoggedIn() throws Exception {
        open("sara");
        menu(0, '2');
        Intent i = started(Profile.class);
        // The profile is started with CLEAR_TOP set while MainTabs finishes.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void updatingSectionsDownloadsTheNewSmsOfTheTickedOnes() throws Exception {
        open("sara");
        menu(0, '7');
        waitDialog("بخش های مورد نظر");
        ListView cats = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(8, cats.getCount());
        // Clicking each of the eight items toggles it, and the result is the nothing-selected
        // toast, so all eight started out ticked.
        for (int i = 0; i < 8; i++)
            shadowOf(cats).performItemClick(i);
        press(DialogInterface.BUTTON_POSITIVE);
        StandIn.toast("هیچ بخشی انتخاب نشده است");
        menu(0, '7');
        waitDialog("انصراف");
        // Accepting the default selection downloads new SMS; afterwards row 0 shows "2" while the
        // local store reports "3" for category 1.
        press(DialogInterface.BUTTON_POSITIVE);
        ListView l = list(R.id.list_cat);
        StandIn.waitFor(() -> "2".equals(cell(l, 0, "cat_get_count")));
        assertEquals("3", new fn(ctx).getCatSmsCount(1).get(0).get("cat_get_count"));
        menu(0, '7');
        waitDialog("انصراف");
        press(DialogInterface.BUTTON_POSITIVE);
        // A third update finds nothing new on the server.
        StandIn.toast("پیامک جدیدی وجود ندارد");
        StandIn.offline();
        menu(0, '7');
        StandIn.toast("برای بروزرسانی باید به اینترنت متصل شوید");
    }

    @Test
    public void statisticsShowTheServersCounts() throws Exception {
        open("sara");
        menu(0, '9');
        waitDialog("آمار کلی");
        // The full dialog text is the failure message, so a mismatch shows what was on screen.
        assertTrue(dialogs(), dialogs().contains("تعداد کاربران : 9"));
        StandIn.offline();
        menu(0, '9');
        StandIn.toast("برای مشاهده آمار باید به اینترنت متصل شوید");
    }

    @Test
    public void backupAndRestoreAskFirstAndTellTheResult() throws Exception {
        open("sara");
        menu(0, 'A');
        waitDialog("نسخه پشتیبانی تهیه کنید");
        press(DialogInterface.BUTTON_POSITIVE);
        StandIn.toast("نسخه پشتیبان با موفقیت بر روی کارت حافظه ذخیره شد");
        menu(0, 'B');
        waitDialog("اطلاعات را بازگردانی کنید");
        press(DialogInterface.BUTTON_POSITIVE);
        StandIn.toast("کلیه اطلاعات با موفقیت بازگردانی شد");
    }

    @Test
    public void contactUsSendsFeedbackOfTwoCharactersOrMore() throws Exception {
        open("sara");
        menu(0, '5');
        waitDialog("انتخاب بخش مورد نظر");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(4);
        waitDialog("ارتباط با پشتیبانی");
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edt_text)).setText(" a ");
        d.findViewById(R.id.btnNewSms).performClick();
        StandIn.toast("پیام شما کمتر از 2 کاراکتر است");
        ((TextView) d.findViewById(R.id.edt_text)).setText("برنامه خوبی است");
        d.findViewById(R.id.btnNewSms).performClick();
        // A valid message closes the dialog, which marks a successful send.
        StandIn.waitFor(() -> !d.isShowing());
    }

    @Test
    public void moreEntriesOpenTheirScreensByUserType() throws Exception {
        // The admin type sees every entry; each one's started screen is consumed in turn by
        // started.
        open("admin");
        Object[][] entries = {{'8', chat.class}, {'a', SearchUsers.class}, {'b', UserSettings.class}, {'D', SmsAdmin.class},
                {'E', AdminUserImg.class}, {'F', Admin.class}};
        for (Object[] e : entries) {
            menu(0, (Character) e[0]);
            started((Class<?>) e[1]);
        }
        menu(0, '6');
        waitDialog("support@messages.example");
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_site).performClick();
        // The site link starts a chooser, so the view intent is read from its EXTRA_INTENT.
        assertEquals("http://www.messages.example", ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        ShadowDialog.getLatestDialog().findViewById(R.id.donate_close).performClick();
        menu(0, 'C');
        waitDialog("قوانین استفاده از پیامک");
        // Entry '4' finishes MainTabs.
        menu(0, '4');
        assertTrue(a.isFinishing());
    }

    // ---- MessagesTab ----

    /** admin's group with sara in it and one message from admin; returns its id. */
    private String groupWithSara() {
        String[] g = new String[1];
        as("admin", () -> g[0] = c.sendGroupCreate("گروه دوستان").get("group_id"));
        // The join request below needs credit first; 5000 is the price the groups test sees.
        StandIn.server.credit("sara", 5000);
        c.sendGroupMemberRequest(g[0]);
        as("admin", () -> {
            // Accepts the first pending request, the only one, with result 1.
            c.sendGroupRequestResult(Integer.valueOf(c.getGroupRequestList(Integer.valueOf(g[0])).get(0).get("member_id")), 1);
            c.sendGroupMsg("سلام به همه", g[0]);
        });
        return g[0];
    }

    @Test
    public void messagesArriveWhileTheTabShowsAndAGroupRowOpensTheGroup() throws Exception {
        open("sara");
        tab(1);
        ListView inbox = list(R.id.user_inbox_list);
        // While the inbox page shows, the stored inbox value is "-1"; leaving the page sets it to
        // "0".
        assertEquals("-1", prefs().getString("inbox", ""));
        assertTrue(find(a.getSupportActionBar().getCustomView(), ProgressBar.class) != null);
        as("reza", () -> c.sendMsg("سلام سارا", "8"));
        String g = groupWithSara();
        // One private row and one group row.
        StandIn.waitFor(() -> inbox.getCount() == 2);
        StringBuilder b = new StringBuilder();
        texts(inbox, b);
        assertTrue(b.toString(), b.toString().contains("رضا|") && b.toString().contains("گروه دوستان|"));
        // The app's fetch leaves the user's server inbox empty.
        assertEquals(0, (int) c.getUserInbox().size());
        for (int i = 0; i < 2; i++)
            if ("2".equals(cell(inbox, i, "type")))
                shadowOf(inbox).performItemClick(i);
        Intent i = started(Groups.class);
        assertEquals(Integer.parseInt(g), i.getIntExtra("group_id", 0));
        assertEquals("گروه دوستان", i.getStringExtra("group_name"));
        tab(0);
        assertEquals("0", prefs().getString("inbox", ""));
    }

    @Test
    public void conversationsAreDeletedOneByLongPressOrAllFromTheMenu() throws Exception {
        // Sent before open, so both conversations are present on the first load.
        as("reza", () -> c.sendMsg("سلام", "8"));
        as("admin", () -> c.sendMsg("خوش آمدید", "8"));
        open("sara");
        tab(1);
        ListView inbox = list(R.id.user_inbox_list);
        StandIn.waitFor(() -> inbox.getCount() == 2);
        inbox.getChildAt(0).performLongClick();
        waitDialog("حذف پیام های کاربر");
        // Item 0 of the long-press menu deletes this one conversation after a confirm.
        shadowOf(((AlertDialog) top()).getListView()).performItemClick(0);
        waitDialog("کلیه پیام ها را حذف");
        press(DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(() -> inbox.getCount() == 1);
        menu(1, '3');
        waitDialog("کلیه پیام ها را حذف");
        press(DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(() -> inbox.getCount() == 0);
        // Deleting all also clears the local inbox store.
        assertTrue(new fn(ctx).getUserInbox().isEmpty());
        menu(1, '2');
        started(GroupsList.class);
        menu(1, '1');
        assertTrue(a.isFinishing());
    }

    // ---- GroupsTab ----

    @Test
    public void groupsPageOnScrollAndAJoinRequestAsksForMoneyFirst() throws Exception {
        as("admin", () -> {
            for (int i = 1; i <= 22; i++)
                c.sendGroupCreate("گروه شماره " + i);
        });
        open("sara");
        tab(2);
        ListView groups = list(R.id.group_list);
        // The first page holds at least 20 rows before scrolling can fetch more.
        StandIn.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() >= 20);
        StandIn.waitFor(() -> {
            // Scrolling inside the condition repeats on every check until the next page is in and
            // the loading footer is gone.
            groups.scrollListBy(300);
            return groups.getFooterViewsCount() == 0 && groups.getCount() == 22;
        });
        // Newest first: the last group created is row 0.
        assertEquals("گروه شماره 22", cell(groups, 0, "group_name"));
        for (int paid = 0; paid < 2; paid++) {
            shadowOf(groups).performItemClick(0);
            waitDialog("عضو این گروه");
            press(DialogInterface.BUTTON_POSITIVE);
            waitDialog("5000 ریال");
            press(DialogInterface.BUTTON_POSITIVE);
            // First pass: no credit, so the shortage dialog leads to PayManagement; credit is then
            // added and the second pass sends the request.
            if (paid == 0) {
                waitDialog("کافی نمی باشد");
                press(DialogInterface.BUTTON_POSITIVE);
                started(PayManagement.class);
                StandIn.server.credit("sara", 5000);
            }
        }
        waitDialog("درخواست شما ارسال شد");
    }

    @Test
    public void aManagerOpensTheGroupToManageIt() throws Exception {
        as("admin", () -> c.sendGroupCreate("گروه مدیران"));
        open("manager");
        tab(2);
        ListView groups = list(R.id.group_list);
        // The count includes the footer, so this waits for exactly one group row.
        StandIn.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1 + groups.getFooterViewsCount());
        shadowOf(groups).performItemClick(0);
        Intent i = started(AdminShowGroups.class);
        assertEquals("گروه مدیران", i.getStringExtra("group_name"));
        assertTrue(i.getIntExtra("group_id", 0) > 0);
    }

    // ---- ChatTab ----

    /** Shows the chat tab and enters the first room of its picker. */
    private ListView enterRoom() throws Exception {
        tab(3);
        waitDialog("اتاق جوانان");
        // Item 0 of the room picker is the first room.
        shadowOf(((AlertDialog) top()).getListView()).performItemClick(0);
        ListView l = list(R.id.list_message);
        // The footer goes away once the room's messages are loaded.
        StandIn.waitFor(() -> l.getFooterViewsCount() == 0);
        return l;
    }

    private static String chatTexts(ListView l) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i) instanceof Map)
                b.append(((Map<?, ?>) l.getAdapter().getItem(i)).get("chat_text")).append('|');
        return b.toString();
    }

    private void say(String user, String text) {
        as(user, () -> {
            // Every poster reads room 1 before posting to it; the empty-room test follows the same
            // order for room 2.
            c.getChatMsgs(0, 1, 1);
            c.sendChatMsg(text, 1);
        });
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth first, returning the first match in child order, or null if none.
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null)
                return t;
        }
        return null;
    }

    /** Taps the entry with this text in the list dialog on top. */
    private static void pick(String entry) throws InterruptedException {
        waitDialog(entry);
        ListView items = ((AlertDialog) top()).getListView();
        for (int k = 0; k < items.getCount(); k++)
            if (items.getItemAtPosition(k).toString().equals(entry))
                shadowOf(items).performItemClick(k);
    }

    @Test
    public void aRoomIsEnteredReadLiveAndWrittenTo() throws Exception {
        say("admin", "سلام همه");
        open("sara");
        ListView l = enterRoom();
        // The action bar subtitle names the room that was entered.
        assertEquals("اتاق عمومی", a.getSupportActionBar().getSubtitle());
        assertEquals("سلام همه|", chatTexts(l));
        say("reza", "رضا اینجاست");
        StandIn.waitFor(() -> chatTexts(l).equals("سلام همه|رضا اینجاست|"));
        TextView t = (TextView) a.findViewById(R.id.edt_message_show_send_text);
        t.setText("a");
        a.findViewById(R.id.btn_send_message).performClick();
        // The toast text starts with a space, and it is matched as shown.
        StandIn.toast(" متن شما کمتر از 2 کاراکتر است");
        t.setText("سلام رضا");
        a.findViewById(R.id.btn_send_message).performClick();
        // The sent text is listed at once, before the server has it; the next step waits for the
        // server copy.
        assertEquals("سلام همه|رضا اینجاست|سلام رضا|", chatTexts(l));
        StandIn.waitFor(() -> c.getChatMoreMsgs(1000, 1, 1).get(0).get("chat_text").equals("سلام رضا"));
        StandIn.offline();
        t.setText("دوباره");
        a.findViewById(R.id.btn_send_message).performClick();
        StandIn.toast("برای ارسال باید به اینترنت متصل شوید");
    }

    @Test
    public void backOnTheTabOrTheHostEachMessageShowsOnceAndPollingGoesOn() throws Exception {
        say("admin", "سلام همه");
        open("sara");
        ListView l = enterRoom();
        // Leaving the chat tab and coming back reloads the room, and no message may appear twice.
        tab(0);
        tab(3);
        StandIn.waitFor(() -> l.getFooterViewsCount() == 0);
        // Extra time for any late duplicate load to land before the texts are compared.
        StandIn.idle(500);
        assertEquals("سلام همه|", chatTexts(l));
        // Pausing and resuming the host must not stop polling: a later post still arrives.
        ctl.pause().resume();
        say("reza", "دوباره");
        StandIn.waitFor(() -> chatTexts(l).equals("سلام همه|دوباره|"));
    }

    @Test
    public void anEmptyRoomIsPolledForTheFirstMessagesOfOthers() throws Exception {
        open("sara");
        tab(3);
        waitDialog("اتاق جوانان");
        // Item 1 is the second room, which holds no messages; another user's first post there must
        // still arrive.
        shadowOf(((AlertDialog) top()).getListView()).performItemClick(1);
        ListView l = list(R.id.list_message);
        StandIn.waitFor(() -> l.getFooterViewsCount() == 0);
        as("reza", () -> {
            c.getChatMsgs(0, 1, 2);
            c.sendChatMsg("کسی هست؟", 2);
        });
        StandIn.waitFor(() -> chatTexts(l).equals("کسی هست؟|"));
    }

    @Test
    public void aLockedUserSeesTheLockAndLeaves() throws Exception {
        as("sara", () -> {
            c.getChatMsgs(0, 1, 1);
            String id = c.sendChatMsg("پیام بد", 1).get("chat_id");
            // Nested `as` calls work because each level saves and restores its own credentials;
            // the lock is tied to the id of the message just posted.
            as("chatlead", () -> c.sendUserChatLock("بی احترامی", id));
        });
        open("sara");
        tab(3);
        waitDialog("اتاق جوانان");
        shadowOf(((AlertDialog) top()).getListView()).performItemClick(0);
        // Entering the room shows the lock reason, and confirming it finishes MainTabs.
        waitDialog("بی احترامی");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void onlineUsersAMessagesMenuAndSmileys() throws Exception {
        say("reza", "سلام از رضا");
        open("sara");
        ListView l = enterRoom();
        a.getSupportActionBar().getCustomView().findViewById(R.id.custom_btn_1).performClick();
        waitDialog("کاربران آنلاین");
        ListView online = find(top().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < online.getCount(); i++)
            if ("رضا".equals(cell(online, i, "user_name")))
                shadowOf(online).performItemClick(i);
        waitDialog("ارسال پیام خصوصی");
        shadowOf(((AlertDialog) top()).getListView()).performItemClick(0);
        Intent i = started(UserInfo.class);
        // The user id arrives as a string extra here, unlike the int extra the inbox uses.
        assertEquals("9", i.getStringExtra("u_id"));
        closeDialogs();
        // Child 0 is not a message row; child 1 is the first message.
        l.getChildAt(1).performLongClick();
        pick("کپی کردن متن");
        StandIn.toast("پیام در حافظه کپی شد");
        assertEquals("سلام از رضا", ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        a.findViewById(R.id.chat_btn_add).performClick();
        View smiley = find(top().findViewById(R.id.emoji_tbl), ImageButton.class);
        smiley.performClick();
        // The smiley inserts its code into the send box, matching the first entry of the local
        // smiley list.
        assertEquals(new fn(ctx).getsmiles().get(0).get("code"), ((TextView) a.findViewById(R.id.edt_message_show_send_text)).getText().toString());
    }

    @Test
    public void termsFirstThenOlderMessagesLoadAboveAndStaffManageTheChat() throws Exception {
        as("admin", () -> {
            c.getChatMsgs(0, 1, 1);
            for (int i = 1; i <= 25; i++)
                c.sendChatMsg("پیام " + i, 1);
        });
        rulesRead = false;
        open("chatmod");
        // With the terms unread, no terms dialog shows until the chat tab is selected.
        assertFalse(dialogs(), dialogs().contains("قوانین گفتگوی آنلاین"));
        tab(3);
        waitDialog("قوانین گفتگوی آنلاین");
        // Found by title, since other dialogs such as the room picker may show at the same time.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && "قوانین گفتگوی آنلاین".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, prefs().getInt("chat_rule", 0));
        ListView l = enterRoom();
        // Of 25 messages the first load lists the latest 20, 6 through 25.
        assertTrue(chatTexts(l), chatTexts(l).startsWith("پیام 6|") && chatTexts(l).endsWith("|پیام 25|"));
        View more = l.findViewById(R.id.loading_more_btn);
        // The saved network state lets online put the connection back afterwards.
        android.net.NetworkInfo net = StandIn.offline();
        more.performClick();
        // Offline, the load-more button stays visible and nothing loads.
        assertEquals(View.VISIBLE, more.getVisibility());
        StandIn.online(net);
        more.performClick();
        // Older messages, 1 through 5, are added above while the newest stays last.
        StandIn.waitFor(() -> chatTexts(l).startsWith("پیام 1|پیام 2|"));
        assertTrue(chatTexts(l).endsWith("|پیام 25|"));
        // Entry '5' opens chat administration for staff, and '1' finishes MainTabs.
        menu(3, '5');
        started(ChatAdmin.class);
        menu(3, '1');
        assertTrue(a.isFinishing());
    }

    @Test
    public void theChatAdBannerOpensItsAdvertiserAndHidesOffline() throws Exception {
        open("sara");
        View ad = a.findViewById(R.id.img_ads);
        StandIn.waitFor(ad::hasOnClickListeners);
        ad.performClick();
        Intent browser = shadowOf(a).getNextStartedActivity();
        // Whether the banner opens a browser or shows the support dialog depends on the ad served,
        // so either outcome passes.
        if (browser != null)
            assertEquals("http://www.ads-host.example/ads/link.php?code=6", browser.getDataString());
        else
            waitDialog("افزایش حمایت مالی");
        StandIn.offline();
        // Going offline hides the whole ad container.
        StandIn.waitFor(() -> a.findViewById(R.id.lnr_ads).getVisibility() == View.GONE);
    }

    @Test
    public void staffMuteFromAMessagesMenuAndNobodyBlocksHimself() throws Exception {
        say("reza", "سلام از رضا");
        open("chatlead");
        ListView l = enterRoom();
        ((TextView) a.findViewById(R.id.edt_message_show_send_text)).setText("سلام از ناظر");
        a.findViewById(R.id.btn_send_message).performClick();
        // More than two children means the header row plus two messages: the other user's and the
        // staff member's own.
        StandIn.waitFor(() -> l.getChildCount() > 2);
        l.getChildAt(1).performLongClick();
        waitDialog("قفل کردن کاربر");
        pick("بی صدا کردن کاربر");
        pick("10 دقیقه");
        // Muting for 10 minutes must leave exactly one muted user on the server.
        StandIn.waitFor(() -> c.getChatMutedUsers(0, 20).size() == 1);
        closeDialogs();
        // Child 2 is the staff member's own message, so blocking from it is refused with a toast.
        l.getChildAt(2).performLongClick();
        pick("مسدود کردن کاربر");
        StandIn.toast("نمی توانید خودتان را مسدود کنید");
    }
}
