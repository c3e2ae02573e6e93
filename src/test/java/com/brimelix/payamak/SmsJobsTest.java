/*
 * Robolectric tests that drive the SMS screens smsList, its copy Sms, SentSms, UserSentSms and
 * SmsAdmin through their real layouts, menus, dialogs and toasts, checking both what the screens
 * show and what the server and the local store then hold. Every test gets a freshly started
 * StandIn, the category list copied into fn, and splash.user_type reset to 0. Helpers then create
 * pending or accepted submissions through conn under different logins. The login is global state:
 * each conn call acts as whoever StandIn.login last named, so helpers switch users before acting.
 * Screens load on background work, so assertions follow waitFor, which turns the main looper and
 * real time until a condition holds.
 */
package com.brimelix.payamak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of smsList (Sms is its copy), SentSms, UserSentSms and SmsAdmin, through the screens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {

    // As on a device, the category drop-down reports a selection once, when it is laid out, and only when it changes.
    @BeforeClass
    public static void realSpinner() {
        // Set once for the whole class so that every spinner built by any test here behaves this
        // way; aUsersSmsFollowTheCategoryPicked depends on the selection callback firing only on a
        // real change.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinner() {
        // Cleared after the class so that later test classes in the same JVM get the default
        // shadow spinner back.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Before
    public void server() throws Exception {
        // Started anew before each test, so submissions, rates and reports made by one test are
        // not seen by the next.
        StandIn.start();
        // Categories are fetched from the server at offset 0 and copied into fn, so this must
        // follow StandIn.start(); screens and dialogs that list topics by position read them from
        // there.
        new fn(ctx()).addAllCat(new conn(ctx()).getSmsCats(0));
        // A static field that outlives each test; staffSeeWhoApprovedAnSms sets it to 3, and
        // without this reset the staff-only views would show in every later test.
        splash.user_type = 0;
    }

    private static Context ctx() {
        // The one application context; every conn and fn built on it shares the same preferences,
        // store and clipboard.
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, its clock moving so that lists lay out and scroll, until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 15-second wall-clock budget, so a condition that never holds fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The paused main looper's clock moves 10 ms and due tasks run, which lets delayed
            // posts such as layout, scroll and ad timers fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Real time also passes so that background threads waiting on the server can finish; a
            // reply taking 200 ms is picked up after about ten turns.
            Thread.sleep(10);
        }
    }

    /** SMS of category cat by user, sent and accepted: the last is the newest. */
    private static void accepted(int cat, String user, String... texts) {
        // Every test account's password is its name followed by "1234".
        StandIn.login(user, user + "1234");
        // One conn serves both phases, since its requests go out as whoever is logged in at the
        // time of each call.
        conn c = new conn(ctx());
        List<String> boxes = new ArrayList<>();
        for (String t : texts)
            boxes.add(c.sendSms(t, String.valueOf(cat), "1").get("box_id"));
        // Only after all texts are submitted does the admin accept them, in the same order, so the
        // last text becomes the newest accepted SMS.
        StandIn.login("admin", "admin1234");
        for (String b : boxes)
            c.sendSmsBoxAccept(b);
    }

    /**
     * Leaves the submission pending review and returns its box_id; the submitting user stays
     * logged in afterwards.
     */
    private static String box(String user, int cat, String text) {
        StandIn.login(user, user + "1234");
        return new conn(ctx()).sendSms(text, String.valueOf(cat), "1").get("box_id");
    }

    private static smsList open(int cat, int user) throws InterruptedException {
        // A user of 0 leaves user_id out, so the screen lists the whole category; any other value
        // lists only that user's SMS in it.
        Intent i = new Intent(ctx(), smsList.class).putExtra("c_id", cat);
        if (user != 0)
            i.putExtra("user_id", user);
        // setup() runs create, start and resume, so the first page request is already under way
        // when this returns.
        smsList a = Robolectric.buildActivity(smsList.class, i).setup().get();
        // rows, or no footer left when there are none: a toast may come from an earlier test's screen
        waitFor(() -> !sms(a.list).isEmpty() || a.list.getAdapter() != null && a.list.getFooterViewsCount() == 0);
        // Also waits for the ListView to lay out, so StandIn.row sees the rows counted in the
        // adapter.
        shown(a.list);
        return a;
    }

    /** Waits until the list has taken in the rows added to it. */
    private static void shown(ListView l) throws InterruptedException {
        // ListView.getCount() follows the adapter only after a layout pass, so equality means the
        // last notifyDataSetChanged has been drawn; for example after a second page it moves from
        // 20 to 28.
        waitFor(() -> l.getAdapter() != null && l.getCount() == l.getAdapter().getCount());
    }

    private static List<String> sms(ListView l) {
        // Every screen here puts the SMS text in a view with this id, so the same helper reads
        // smsList, SentSms and SmsAdmin rows.
        return texts(l, R.id.sms_admin_text);
    }

    private static void tap(ListView l, int i, int id) {
        // Clicks the child view with that id inside the row view that StandIn.row returns for
        // position i.
        StandIn.row(l, i).findViewById(id).performClick();
    }

    private static void tap(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The given view's text in each row the list shows, footers left out. */
    private static List<String> texts(ListView l, int id) {
        List<String> out = new ArrayList<>();
        // The adapter is checked on each pass because a list may still have none; the loop then
        // returns an empty list.
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItemViewType(i) >= 0)
                out.add(text(StandIn.row(l, i), id));
        return out;
    }

    /** Taps the options menu item of that title, as the action bar hands it on. */
    private static void menu(Activity a, String title) {
        RoboMenu m = new RoboMenu(a);
        // The activity fills the menu just as the action bar would ask, so each call sees the
        // menu's current items.
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        for (int i = 0; i < m.size(); i++)
            if (title.contentEquals(m.getItem(i).getTitle()))
                a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.getItem(i));
    }

    private static AlertDialog last() {
        // The most recent alert dialog of the whole run, which may be one from an earlier step, so
        // callers use it right after the action that opens a dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void yes() {
        last().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button's handler posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String clip() {
        // Reads the clipboard through the older android.text ClipboardManager, which yields plain
        // text.
        return ((ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    private static Dialog showing() {
        Dialog shown = null;
        // Later dialogs overwrite earlier ones, so the most recently shown dialog that is still
        // open is returned, or null if none is open.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                shown = d;
        return shown;
    }

    // ---- smsList ----

    @Test
    public void aCategoryIsDownloadedPagedAndStored() throws Exception {
        // 25 texts with the index appended, so the first page and its order can be told apart.
        String[] texts = new String[25];
        for (int i = 0; i < 25; i++)
            texts[i] = "متن " + i;
        accepted(2, "sara", texts);
        smsList a = open(2, 0);
        List<String> shown = sms(a.list);
        // A page holds 20 rows, so 5 of the 25 new SMS are left for the next page.
        assertEquals(20, shown.size());
        // Newest first: text 24 was accepted last.
        assertEquals("متن 24", shown.get(0));
        // In this list the row's category field shows the sender's name.
        assertEquals("سارا", text(StandIn.row(a.list, 0), R.id.sms_admin_sms_cat));
        // The first page is stored locally as it arrives, so the store holds exactly the 20 rows
        // shown.
        assertEquals(20, new fn(ctx()).getSmsCount(2));

        // offline the next page offers a retry, which loads it once online again
        android.net.NetworkInfo online = StandIn.offline();
        // Scrolling to the last row asks for the next page; offline that request yields the retry
        // button instead of rows.
        a.list.setSelection(19);
        waitFor(() -> a.list.findViewById(R.id.loading_more_btn) != null);
        StandIn.online(online);
        a.list.findViewById(R.id.loading_more_btn).performClick();
        waitFor(() -> a.list.getFooterViewsCount() == 0);
        // The second page brings the last 5 new SMS and the section's older SMS: 25 new plus 3
        // older makes 28 rows, and the oldest is at index 27.
        assertEquals("دلتنگی یعنی همه باشند و تو نباشی", sms(a.list).get(27));
        assertEquals(28, new fn(ctx()).getSmsCount(2));
    }

    @Test
    public void offlineTheStoredSmsAreShownAndAnEmptySectionSaysSo() throws Exception {
        // the online screen that stored them is left first, so its ad timer is stopped
        org.robolectric.android.controller.ActivityController<smsList> first = Robolectric.buildActivity(smsList.class,
                new Intent(ctx(), smsList.class).putExtra("c_id", 3)).setup();
        // The screen stores its rows only after the first page arrives, so it must be waited for
        // before being torn down.
        waitFor(() -> !sms(first.get().list).isEmpty());
        first.pause().stop().destroy();
        StandIn.offline();
        // Offline the screen reads the category from the store, which now holds the 2 SMS
        // downloaded above.
        assertEquals(2, texts(open(3, 0).list, R.id.sms_admin_text).size());
        // Category 4 was never opened online, so nothing is stored for it and the screen shows a
        // toast.
        open(4, 0);
        assertEquals("تا کنون در این بخش پیامکی اضافه نشده است", toast());
    }

    @Test
    public void searchAsksTheServerOnlineAndTheStoreOffline() throws Exception {
        // Two accepted texts so that the online search can tell a match from a non-match.
        accepted(1, "reza", "دل تنگ", "ستاره");
        smsList a = open(1, 0);
        // The query is only set, not submitted, so the list follows the text as it changes.
        a.mSearchView.setQuery("ستاره", false);
        waitFor(() -> sms(a.list).size() == 1);
        assertEquals("ستاره", sms(a.list).get(0));
        // the older devices' search dialog shows its matches alone: no section page follows them
        a.showSearch();
        ((EditText) shadowOf(last()).getView()).setText("ستاره");
        last().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !last().isShowing() && a.list.getFooterViewsCount() == 0);
        // Extra time for a late page to load: the assertion below checks that none arrives after
        // the search dialog's matches.
        StandIn.idle(1000);
        assertEquals(List.of("ستاره"), sms(a.list));

        StandIn.offline();
        // Offline the same search reads the store instead, which also holds the category's older
        // SMS, so two rows match here.
        a.mSearchView.setQuery("دل", false);
        waitFor(() -> sms(a.list).size() == 2);
        assertTrue(sms(a.list).contains("دل تنگ"));
    }

    @Test
    public void topSmsComeByRateAndHideTheComposeBar() throws Exception {
        smsList a = open(7, 0);
        StandIn.login("reza", "reza1234");
        // Gives the second row a +1 as a logged-in user, so that it ranks first by rate; its text
        // is kept just below.
        new conn(ctx()).sendSmsRate(Integer.valueOf(a.mylist.get(1).get("sms_id")), 1);
        String best = sms(a.list).get(1);
        menu(a, "برترین پیامک ها");
        // The first choice of the top-SMS dialog asks the server for the category ordered by rate.
        shadowOf(last()).clickOnItem(0);
        waitFor(() -> sms(a.list).indexOf(best) == 0);
        // While a top list is shown, the compose bar at the bottom is hidden.
        assertEquals(View.GONE, a.rltSend.getVisibility());

        StandIn.offline();
        menu(a, "برترین پیامک ها");
        // Offline the third choice is taken and the list comes from the store, which holds the
        // category's 2 SMS.
        shadowOf(last()).clickOnItem(2);
        assertEquals(2, sms(a.list).size());
    }

    @Test
    public void favouritesAreSavedListedRemovedAndLeft() throws Exception {
        smsList a = open(2, 0);
        tap(a.list, 1, R.id.sms_row_menu_btn);
        // The row menu's favourite button saves the SMS locally for this category.
        tap(a.menuDialog, R.id.sms_list_menu_btn_setfave);
        assertEquals("به علاقه مندی ها اضافه شد", toast());
        String fave = sms(a.list).get(1);

        menu(a, "علاقه مندی ها");
        // The favourites item swaps the list for the stored favourites of the category, here only
        // the one just saved.
        assertEquals(List.of(fave), sms(a.list));
        tap(a.list, 0, R.id.sms_row_menu_btn);
        tap(a.menuDialog, R.id.sms_list_menu_btn_delfave);
        assertEquals("از علاقه مندی ها حذف شد", toast());
        // Removing it leaves no favourites stored for category 2.
        assertTrue(new fn(ctx()).getFaveSms(2).isEmpty());

        menu(a, "علاقه مندی ها");
        // Tapping the favourites item again leaves favourites and reloads the section's 3 SMS.
        waitFor(() -> sms(a.list).size() == 3);

        // Sms, its copy, comes back from its favourites to the section too
        Sms b = Robolectric.buildActivity(Sms.class, new Intent(ctx(), Sms.class).putExtra("c_id", 2)).setup().get();
        waitFor(() -> sms(b.list).size() == 3);
        // The same menu item is tapped twice on Sms, so it both enters favourites and leaves them,
        // and the section's 3 rows must come back.
        menu(b, "علاقه مندی ها");
        menu(b, "علاقه مندی ها");
        waitFor(() -> sms(b.list).size() == 3);
    }

    @Test
    public void deletingSavedSmsEmptiesTheStoreAndHomeCloses() throws Exception {
        smsList a = open(5, 0);
        // Opening the category online stored its 2 SMS, which the menu item below deletes.
        assertEquals(2, new fn(ctx()).getSmsCount(5));
        menu(a, "حذف پیامک های ذخیره شده");
        assertEquals("آیا می خواهید کلیه پیامک های ذخیره شده این بخش را حذف کنید؟", shadowOf(last()).getMessage());
        // Only the confirming button deletes; the count below would stay at 2 if the dialog were
        // dismissed.
        yes();
        assertEquals(0, new fn(ctx()).getSmsCount(5));
        // The home item closes this screen.
        menu(a, "صفحه اصلی");
        assertTrue(a.isFinishing());
    }

    @Test
    public void aNewSmsIsSentForReviewFromTheBarOrTheEditor() throws Exception {
        // Logged in first so that the submission is sent as this user.
        StandIn.login("reza", "reza1234");
        smsList a = open(8, 0);
        View send = a.findViewById(R.id.btn_send_sms);
        // The send button is disabled while the input is empty.
        assertFalse(send.isEnabled());
        a.text.setText("  پیامک تازه ");
        assertTrue(send.isEnabled());
        // The text is trimmed before it is sent, as the stored box_sms_text shows, and the
        // category is sent as the string "8".
        send.performClick();
        StandIn.toast("پیامک شما ارسال شد و پس از بررسی نمایش داده می شود");
        // The first row of this user's submission list at offset 0 is the newest, which is the one
        // just sent.
        HashMap<String, String> sent = new conn(ctx()).getSentSms(0, 20).get(0);
        assertEquals("پیامک تازه", sent.get("box_sms_text"));
        assertEquals("8", sent.get("box_cat_id"));

        // The larger editor takes over the bar's untrimmed text and names the current category.
        a.findViewById(R.id.btn_show_sms_big_input).performClick();
        View editor = showing().getWindow().getDecorView();
        assertEquals("  پیامک تازه ", text(editor, R.id.edt_text));
        assertEquals("جملات زیبا", text(editor, R.id.writeSms_txt_Cat));
    }

    @Test
    public void anSmsIsRatedUpOrDownOnceByALoggedInUserOnline() throws Exception {
        smsList a = open(7, 0);
        // The up-vote button; without a login the vote is refused with a toast and nothing is
        // sent.
        tap(a.list, 0, R.id.msg_btn_reply);
        assertEquals("برای امتیازدهی باید وارد سیستم شوید", toast());

        StandIn.login("reza", "reza1234");
        tap(a.list, 0, R.id.msg_btn_reply);
        // After a vote the row's rate changes only when the server replies, so the test waits for
        // it.
        waitFor(() -> text(StandIn.row(a.list, 0), R.id.txt_sms_show_rate).equals("1"));
        // This button is the down-vote in this row layout, despite its id.
        tap(a.list, 1, R.id.sms_sent_btn_remove);
        waitFor(() -> text(StandIn.row(a.list, 1), R.id.txt_sms_show_rate).equals("-1"));
        assertEquals("+1", text(StandIn.row(a.list, 0), R.id.sms_row_txt_rate_up));
        assertEquals("-1", text(StandIn.row(a.list, 1), R.id.sms_row_txt_rate_down));
        // Once voted, a row's up-vote button is disabled.
        assertFalse(StandIn.row(a.list, 0).findViewById(R.id.msg_btn_reply).isEnabled());
        // The server's rated list for category 7 shows the -1 on the second SMS.
        assertEquals("-1", new conn(ctx()).getTopSms(7, 2).get(1).get("rate"));

        smsList again = open(7, 0);
        // A new screen has enabled buttons again, so the server itself refuses the second vote
        // with a toast.
        tap(again.list, 0, R.id.sms_sent_btn_remove);
        assertEquals("قبلا به این پیامک امتیاز داده اید", toast());
        StandIn.offline();
        // Offline the vote is refused before any request is made.
        tap(again.list, 0, R.id.msg_btn_reply);
        assertEquals("برای امتیازدهی باید به اینترنت متصل شوید", toast());
    }

    @Test
    public void theSmsMenuForwardsCopiesAndShares() throws Exception {
        smsList a = open(3, 0);
        String sms = sms(a.list).get(0);
        tap(a.list, 0, R.id.sms_row_menu_btn);
        tap(a.menuDialog, R.id.sms_list_menu_btn_forward);
        // Forwarding starts an activity carrying the SMS text under sms_body.
        Intent forward = shadowOf(a).getNextStartedActivity();
        assertEquals(sms, forward.getStringExtra("sms_body"));
        tap(a.menuDialog, R.id.sms_list_menu_btn_copy);
        assertEquals("پیامک در حافظه کپی شد", toast());
        assertEquals(sms, clip());
        tap(a.menuDialog, R.id.sms_list_menu_btn_share);
        Intent share = shadowOf(a).getNextStartedActivity();
        // Sharing goes through a chooser, so the text is found in the wrapped intent inside
        // EXTRA_INTENT.
        assertEquals(sms, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aReportAsksForRemovalOfAnSms() throws Exception {
        smsList a = open(8, 0);
        String id = a.mylist.get(0).get("sms_id");
        tap(a.list, 0, R.id.sms_row_menu_btn);
        // Without a login the report is refused with a toast.
        tap(a.menuDialog, R.id.sms_list_menu_btn_report);
        assertEquals("برای درخواست حذف این پیامک باید وارد سیستم شوید", toast());

        // two users asked before; the third request removes it
        for (String u : new String[] {"sara", "smsmod"}) {
            StandIn.login(u, u + "1234");
            // Two other users report the same SMS directly through conn.
            new conn(ctx()).sendSmsReport(id);
        }
        StandIn.login("reza", "reza1234");
        tap(a.menuDialog, R.id.sms_list_menu_btn_report);
        assertEquals("آیا درخواست حذف این پیامک را دارید؟", shadowOf(last()).getMessage());
        // The confirmation must be accepted before any request is made.
        yes();
        // The progress dialog closes when the reply has been handled, which the server count below
        // depends on.
        waitFor(() -> a.progressDialog != null && !a.progressDialog.isShowing());
        // After the third report the server lists only 1 SMS in category 8.
        assertEquals(1, new conn(ctx()).getSms(8, 0, 0, 20).size());

        StandIn.offline();
        // Offline the report is refused with a toast before asking for confirmation.
        tap(a.menuDialog, R.id.sms_list_menu_btn_report);
        assertEquals("برای درخواست حذف باید به اینترنت متصل شوید", toast());
    }

    @Test
    public void theRatersAreListedAndEachLeadsToTheUser() throws Exception {
        // An accepted SMS in category 8 by the second rater, which the category pick at the end
        // must list.
        accepted(8, "reza", "جمله رضا");
        smsList a = open(7, 0);
        String id = a.mylist.get(0).get("sms_id");
        for (String u : new String[] {"sara", "reza"}) {
            StandIn.login(u, u + "1234");
            // One user rates +1 and the other -1, so the raters list holds two entries.
            new conn(ctx()).sendSmsRate(Integer.valueOf(id), u.equals("sara") ? 1 : -1);
        }
        tap(a.list, 0, R.id.sms_row_menu_btn);
        tap(a.menuDialog, R.id.lnr_top_rate);
        waitFor(() -> a.rateDialog != null && a.rateDialog.isShowing());
        // The dialog title carries the number of raters in parentheses.
        assertEquals("امتیازات کاربران(2)", shadowOf((AlertDialog) a.rateDialog).getTitle());
        ListView raters = (ListView) a.rateDialog.findViewById(R.id.list_cat);
        assertEquals(List.of("سارا", "رضا"), texts(raters, R.id.txt_rate_name));

        StandIn.row(raters, 1).performClick();
        // The first choice on a rater opens that user's info screen with the user's id, here 9.
        shadowOf(last()).clickOnItem(0);
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals("9", info.getStringExtra("u_id"));

        StandIn.row(raters, 1).performClick();
        shadowOf(last()).clickOnItem(1);
        // Position 7 in the category dialog leads here to category 8, where the rater's one SMS is
        // listed.
        shadowOf((ListView) a.dlgshowUserSmsDialog.findViewById(R.id.list_cat)).performItemClick(7);
        waitFor(() -> sms(a.list).equals(List.of("جمله رضا")));
    }

    @Test
    public void staffSeeWhoApprovedAnSms() throws Exception {
        accepted(6, "sara", "تولد");
        // A user_type of 3 shows the approver button in the row menu.
        splash.user_type = 3;
        smsList a = open(6, 0);
        tap(a.list, 0, R.id.sms_row_menu_btn);
        View who = a.menuDialog.findViewById(R.id.sms_accept_admin);
        assertEquals(View.VISIBLE, who.getVisibility());
        who.performClick();
        // The toast arrives after the server reply and starts with a fixed heading line followed
        // by a newline.
        waitFor(() -> toast() != null && toast().startsWith("مدیر پیامک\n"));
    }

    @Test
    public void aSendersSmsAreListedFromTheRowOrTheExtra() throws Exception {
        accepted(1, "reza", "یک", "دو");
        smsList a = open(1, 0);
        // Category 1 holds 2 older SMS plus the 2 just accepted.
        assertEquals(4, sms(a.list).size());
        tap(a.list, 0, R.id.sms_row_user_info);
        shadowOf(last()).clickOnItem(0);
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals("9", info.getStringExtra("u_id"));
        // The info screen gets both the sender's id and the SMS id of the tapped row.
        assertEquals(a.mylist.get(0).get("sms_id"), info.getStringExtra("sms_id"));

        tap(a.list, 0, R.id.sms_row_user_info);
        shadowOf(last()).clickOnItem(1);
        // The second choice lists only this sender's SMS in the category: the two new ones, newest
        // first, and one older one.
        waitFor(() -> sms(a.list).equals(List.of("دو", "یک", "هر جا که باشی، قلب من همان جاست")));
        shown(a.list);
        // Scrolling to the end asks for another page, and the server has none left.
        a.list.setSelection(2);
        StandIn.toast("پیامکی وجود ندارد");

        // A user_id extra of 8 lists that user's SMS in category 1 instead of the whole category.
        smsList sent = open(1, 8);
        waitFor(() -> texts(sent.list, R.id.sms_admin_text).equals(List.of("دلم را به تو سپردم، مراقبش باش که جز تو جایی ندارد")));
        StandIn.offline();
        tap(a.list, 0, R.id.sms_row_user_info);
        shadowOf(last()).clickOnItem(0);
        StandIn.toast("برای انجام این عملیات باید به اینترنت متصل شوید");
        // Offline the info choice is refused with a toast, so no activity is started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aUsersSmsFollowTheCategoryPicked() throws Exception {
        smsList a = open(1, 9);
        assertEquals(List.of("هر جا که باشی، قلب من همان جاست"), sms(a.list));
        // Picking another category in the action bar reloads this user's SMS for it; position 6
        // leads to the category holding this user's one SMS there.
        a.getSupportActionBar().setSelectedNavigationItem(6);
        waitFor(() -> sms(a.list).equals(List.of("به ساعتم گفتم عجله نکن، گوش نداد و رفت")));
    }

    @Test
    public void offlineAUsersStoredSmsStartWithTheNewest() throws Exception {
        accepted(2, "reza", "تازه ترین");
        // Opening the category online stores its SMS, including the newest one, for the offline
        // user list below.
        open(2, 0);
        StandIn.offline();
        smsList a = open(2, 9);
        // Offline the user's list is built from the store, newest first.
        waitFor(() -> sms(a.list).size() == 2);
        assertEquals("تازه ترین", sms(a.list).get(0));
    }

    @Test
    public void theAdStripShowsTheStandInsAdsAndHidesWithoutThem() throws Exception {
        // With the server stopped no ads can load, so the strip must end up hidden.
        StandIn.server.stop();
        smsList none = Robolectric.buildActivity(smsList.class, new Intent(ctx(), smsList.class).putExtra("c_id", 4)).setup().get();
        waitFor(() -> none.findViewById(R.id.lnr_ads).getVisibility() == View.GONE);

        StandIn.start();
        smsList a = open(4, 0);
        // Two ads are fetched once the server runs again.
        waitFor(() -> a.adsList.size() == 2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lnr_ads).getVisibility());
        // The ad image is saved under the external storage directory before it is shown.
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "payamak/ads/5.png").length() > 0);
        waitFor(() -> ((ImageButton) a.findViewById(R.id.img_ads)).getDrawable() != null);
        a.findViewById(R.id.img_ads).performClick();
        Intent link = shadowOf(a).getNextStartedActivity();
        // The tap either opens the ad's link in another activity or shows a dialog instead; the
        // test accepts both outcomes.
        if (link != null)
            assertEquals("http://www.sms-app.example/ads/link.php?code=5", link.getDataString());
        else
            assertEquals("افزایش حمایت مالی", shadowOf(last()).getTitle());
        // Going offline hides the strip again while the screen is still open.
        StandIn.offline();
        waitFor(() -> a.findViewById(R.id.lnr_ads).getVisibility() == View.GONE);
    }

    // ---- SentSms ----

    @Test
    public void mySubmissionsAreListedResentEditedAndRemoved() throws Exception {
        String first = box("sara", 1, "اولین ارسال");
        box("sara", 2, "دومین ارسال");
        StandIn.login("admin", "admin1234");
        // The admin rejects the first submission with a reason; the reason is passed before the
        // box id.
        new conn(ctx()).sendSmsBoxRemove("بی محتوا", first);
        StandIn.login("sara", "sara1234");
        // Built as the submitting user, since SentSms lists the current user's own submissions.
        SentSms a = Robolectric.buildActivity(SentSms.class).setup().get();
        StandIn.toast("انتهای لیست");
        assertEquals(List.of("دومین ارسال", "اولین ارسال"), sms(a.list));
        // A rejected row states its reason and is colored red.
        assertEquals("رد شده به دلیل : بی محتوا", text(StandIn.row(a.list, 1), R.id.sms_sent_state));
        assertEquals(android.graphics.Color.RED, ((TextView) StandIn.row(a.list, 1).findViewById(R.id.sms_sent_state)).getCurrentTextColor());

        // The edit button opens an editor filled with the row's text; it is dismissed so later
        // dialog lookups do not find it.
        tap(a.list, 1, R.id.sms_sent_btn_edit);
        View editor = showing().getWindow().getDecorView();
        assertEquals("اولین ارسال", text(editor, R.id.edt_text));
        showing().dismiss();

        tap(a.list, 1, R.id.sms_sent_btn_copy);
        yes();
        // Resending the rejected row after confirmation puts it back to the pending state on the
        // server; it is still the second row.
        waitFor(() -> new conn(ctx()).getSentSms(0, 20).get(1).get("box_state").equals("در انتظار بررسی"));

        tap(a.list, 0, R.id.sms_sent_btn_remove);
        yes();
        // Removing the newer submission deletes it on the server and from the list.
        waitFor(() -> sms(a.list).equals(List.of("اولین ارسال")));
        assertEquals(1, new conn(ctx()).getSentSms(0, 20).size());
    }

    @Test
    public void offlineASubmissionsActionLeavesNoLoadingDialog() throws Exception {
        box("sara", 1, "ارسال");
        SentSms a = Robolectric.buildActivity(SentSms.class).setup().get();
        waitFor(() -> sms(a.list).size() == 1);
        StandIn.offline();
        for (int button : new int[] {R.id.sms_sent_btn_copy, R.id.sms_sent_btn_remove}) {
            // Offline each action still asks for confirmation first.
            StandIn.row(a.list, 0).findViewById(button).performClick();
            yes();
            // After confirming offline, no progress dialog is left showing.
            assertFalse(showing() instanceof android.app.ProgressDialog);
        }
        // Neither action offline changes the list.
        assertEquals(1, sms(a.list).size());
    }

    // ---- UserSentSms ----

    @Test
    public void aUsersSubmissionsInAChosenTopicAreListedAndCopied() throws Exception {
        box("sara", 7, "طنز یک");
        box("sara", 7, "طنز دو");
        box("sara", 8, "جمله");
        // A moderator views another user's submissions; user 8 is the account that made these
        // three.
        StandIn.login("smsmod", "smsmod1234");
        Intent i = new Intent(ctx(), UserSentSms.class).putExtra("user_id", 8);
        UserSentSms a = Robolectric.buildActivity(UserSentSms.class, i).setup().get();
        // The topic dialog opens on start; position 6 picks category 7, so the category 8
        // submission is left out.
        shadowOf(last()).clickOnItem(6);
        StandIn.toast("انتهای لیست");
        assertEquals(List.of("طنز دو", "طنز یک"), sms(a.list));
        tap(a.list, 1, R.id.sms_sent_btn_copy);
        StandIn.toast("پیامک در حافظه کپی شد");
        // The copy button here copies the row's text.
        assertEquals("طنز یک", clip());

        UserSentSms b = Robolectric.buildActivity(UserSentSms.class, i).setup().get();
        // Cancelling the topic dialog without a choice closes the screen.
        last().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());
    }

    // ---- SmsAdmin ----

    private static SmsAdmin admin(String user) {
        // The login must come first, since the screen asks for work as the current user.
        StandIn.login(user, user + "1234");
        return Robolectric.buildActivity(SmsAdmin.class).setup().get();
    }

    private static void logout() {
        // Removing this stored code makes the app send later requests without a login; the StandIn
        // login is not changed.
        ctx().getSharedPreferences("p", Context.MODE_PRIVATE).edit().remove("aucode").commit();
    }

    /** Taps "Get new SMS" and waits for the reply. */
    private static void fetch(SmsAdmin a) throws InterruptedException {
        View more = a.findViewById(R.id.sms_list_admin_btn_more);
        // The wait ends once the button is visible, which it is again after the reply.
        more.performClick();
        waitFor(() -> more.getVisibility() == View.VISIBLE);
    }

    @Test
    public void reviewersTakeSubmissionsOneByOneAndAcceptThem() throws Exception {
        box("sara", 7, "طنز یک");
        box("reza", 8, "جمله");
        box("reza", 3, "دوستی");
        SmsAdmin a = admin("smsmod");
        fetch(a);
        // A fetch brings one submission, not all that are pending.
        assertEquals(List.of("طنز یک"), sms(a.list));
        assertEquals("طنز", text(StandIn.row(a.list, 0), R.id.sms_admin_sms_cat));
        // The button counts the submissions still waiting, 2 of the 3 here.
        assertEquals("دریافت پیامک جدید (2)", ((TextView) a.findViewById(R.id.sms_list_admin_btn_more)).getText().toString());

        tap(a.list, 0, R.id.sms_sent_btn_copy);
        assertEquals("آیا می خواهید این پیامک را تایید کنید؟", shadowOf(last()).getMessage());
        yes();
        waitFor(() -> sms(a.list).isEmpty());
        // After acceptance the text is the newest SMS in category 7 on the server.
        assertEquals("طنز یک", new conn(ctx()).getSms(7, 0, 0, 1).get(0).get("text"));

        fetch(a);
        // The next fetch brings the category 3 submission rather than the category 8 one.
        assertEquals(List.of("دوستی"), sms(a.list));
        // logged out, the tap is refused and the earlier acceptance removes nothing
        logout();
        tap(a.list, 0, R.id.sms_sent_btn_copy);
        yes();
        StandIn.toast("شما هنوز وارد نشده اید");
        // Without a login the acceptance is refused and the row stays.
        assertEquals(List.of("دوستی"), sms(a.list));
    }

    @Test
    public void reviewersRemoveASubmissionWithAReason() throws Exception {
        box("sara", 1, "اول");
        box("sara", 1, "دوم");
        SmsAdmin a = admin("admin");
        fetch(a);
        logout();
        tap(a.list, 0, R.id.sms_sent_btn_remove);
        // Position 3 is a preset reason; without a login the removal is refused and the row stays.
        shadowOf(last()).clickOnItem(3);
        StandIn.toast("شما هنوز وارد نشده اید");
        assertEquals(1, sms(a.list).size());
        StandIn.login("admin", "admin1234");
        tap(a.list, 0, R.id.sms_sent_btn_remove);
        shadowOf(last()).clickOnItem(3);
        // Logged in again, the same preset reason removes the submission.
        waitFor(() -> sms(a.list).isEmpty());

        fetch(a);
        tap(a.list, 0, R.id.sms_sent_btn_remove);
        // Confirming here opens a dialog for a reason typed by hand.
        yes();
        ((EditText) shadowOf(last()).getView()).setText("کوتاه");
        yes();
        // A reason that is too short is refused with a toast and the row stays.
        StandIn.toast("طول عبارت وارد شده کوتاه است");
        tap(a.list, 0, R.id.sms_sent_btn_remove);
        yes();
        ((EditText) shadowOf(last()).getView()).setText("شماره تلفن دارد");
        yes();
        // The longer typed reason removes the second submission.
        waitFor(() -> sms(a.list).isEmpty());

        StandIn.login("sara", "sara1234");
        // The sender's list shows the typed reason on the newer submission and the preset reason
        // on the older one.
        assertEquals("رد شده به دلیل : شماره تلفن دارد", new conn(ctx()).getSentSms(0, 20).get(0).get("box_state"));
        assertEquals("رد شده به دلیل : تکراری", new conn(ctx()).getSentSms(0, 20).get(1).get("box_state"));
    }

    @Test
    public void reviewersEditTextAndTopicThenAccept() throws Exception {
        box("reza", 1, "متن اصلی");
        SmsAdmin a = admin("smsmod");
        fetch(a);
        tap(a.list, 0, R.id.sms_sent_btn_edit);
        // Confirming an unchanged edit shows a toast and closes the dialog without sending
        // anything.
        tap(a.EditDialog, R.id.admin_sms_no_accept_btn);
        StandIn.toast("تغییری انجام نشد");
        assertFalse(a.EditDialog.isShowing());

        tap(a.list, 0, R.id.sms_sent_btn_edit);
        ((TextView) a.EditDialog.findViewById(R.id.admin_edit_sms_text)).setText("متن ویرایش شده");
        // This button opens the topic choice; position 6 selects category 7, whose name the dialog
        // then shows.
        tap(a.EditDialog, R.id.pay_btn_add_money);
        shadowOf(last()).clickOnItem(6);
        assertEquals("طنز", ((TextView) a.EditDialog.findViewById(R.id.sms_admin_sms_date)).getText().toString());
        logout();
        tap(a.EditDialog, R.id.admin_sms_no_accept_btn);
        StandIn.toast("شما هنوز وارد نشده اید");
        // Without a login the edit is refused and the dialog stays open so it can be retried.
        assertTrue(a.EditDialog.isShowing());
        StandIn.login("smsmod", "smsmod1234");
        tap(a.EditDialog, R.id.admin_sms_no_accept_btn);
        // A successful edit closes the dialog and asks to accept the SMS.
        waitFor(() -> !a.EditDialog.isShowing());
        assertEquals("آیا می خواهید این پیامک را تایید کنید؟", shadowOf(last()).getMessage());
        yes();
        waitFor(() -> sms(a.list).isEmpty());
        // The accepted SMS has the edited text and is stored under category 7, not the category it
        // was submitted to.
        assertEquals("متن ویرایش شده", new conn(ctx()).getSms(7, 0, 0, 1).get(0).get("text"));
    }

    @Test
    public void aLongPressChecksForDuplicatesOrCopies() throws Exception {
        box("reza", 7, "رژیم گرفتم، فقط تا شام");
        SmsAdmin a = admin("smsmod");
        fetch(a);
        // The context menu needs a laid-out child view to open on.
        waitFor(() -> a.list.getChildCount() > 0);
        a.list.showContextMenuForChild(a.list.getChildAt(0));
        shadowOf(last()).clickOnItem(0);
        // The first choice asks the server whether the text already exists and names the section
        // and number of the match.
        StandIn.toast("این پیامک تکراری است: بخش طنز (شماره 23)");
        a.list.showContextMenuForChild(a.list.getChildAt(0));
        shadowOf(last()).clickOnItem(1);
        StandIn.toast("پیامک در حافظه کپی شد");
        assertEquals("رژیم گرفتم، فقط تا شام", clip());
    }

    @Test
    public void theFeedbackBadgeAndTheMenuLeadOn() throws Exception {
        StandIn.login("sara", "sara1234");
        // A feedback message addressed to type 3 makes the moderator's badge count 1.
        new conn(ctx()).sendFeed("سلام ناظر", 3);
        SmsAdmin a = admin("smsmod");
        TextView badge = (TextView) a.getSupportActionBar().getCustomView().findViewById(R.id.custom_menu_count1);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        a.getSupportActionBar().getCustomView().findViewById(R.id.custom_btn_1).performClick();
        Intent inbox = shadowOf(a).getNextStartedActivity();
        // The badge button opens the inbox for type 3.
        assertEquals(3, inbox.getIntExtra("type", 0));

        menu(a, "قوانین مدیریت پیامک ها");
        assertTrue(shadowOf(last()).getMessage().toString().startsWith("-تایید پیامک های خصوصی"));
        menu(a, "لیست ناظران بخش");
        // The moderators list arrives from the server, so the dialog's title is waited for.
        waitFor(() -> "لیست مدیران".equals(String.valueOf(shadowOf(last()).getTitle())));
        menu(a, "بازگشت");
        // The back item closes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void fetchingSaysWhenNothingWaitsOrItCannot() throws Exception {
        SmsAdmin a = admin("smsmod");
        fetch(a);
        // With nothing pending the fetch shows a toast and the count becomes 0.
        StandIn.toast("پیامکی وجود ندارد");
        assertEquals("دریافت پیامک جدید (0)", ((TextView) a.findViewById(R.id.sms_list_admin_btn_more)).getText().toString());
        StandIn.server.stop();
        // Stopped and cleared, so that the next fetch meets a server that does not answer.
        StandIn.server = null;
        fetch(a);
        StandIn.toast("خطا در دریافت پیامک");
        StandIn.offline();
        // Offline the request is not made at all, so the button is clicked directly rather than
        // through fetch, which would wait on it.
        a.findViewById(R.id.sms_list_admin_btn_more).performClick();
        StandIn.toast("به اینترنت متصل نیستید");
    }
}
