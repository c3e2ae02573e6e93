/*
 * Drives the chat, ChatAdmin and MutedUsers screens under Robolectric while other accounts post,
 * report, mute and poll directly through c.RS, then checks what the screens show and what the
 * server returns afterwards. Each test starts StandIn and a fresh conn. start() logs an account
 * in, sets splash.user_type and builds the activity, keeping its controller in screens so close()
 * or leave() can tear it down. Because the screens poll, assertions wait through StandIn.waitFor,
 * latest() or until() rather than checking once. Dialogs are found by title through ShadowDialog
 * and driven by item index or by their positive button.
 */
package com.brimelix.payamak;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowToast;

/** The online chat, its moderation (ChatAdmin) and the muted users, run through the screens against the stand-in.
 *  Other users act through the same REST service with their own aucode, as their own app would. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by start(), in start order; leave() pops the last one, and close()
     * tears down whatever is still listed.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Rebuilt for every test after StandIn.start(), so the helpers below always act on the current
     * run.
     */
    private conn c;

    @Before
    public void server() throws Exception {
        StandIn.start();
        c = new conn(ctx);
    }

    @After
    public void close() {
        // Each screen gets its own try, so one that fails while being torn down does not keep the
        // later ones running.
        for (ActivityController<?> s : screens)
            try {
                s.pause().stop().destroy();
            } catch (Throwable ignored) {
            }
    }

    private String as(String user) {
        // Every test account uses its own name followed by 1234 as its password. The aucode from
        // the login reply is what authenticates the later c.RS calls made on that account's
        // behalf.
        return c.userLogin(user, user + "1234").get("aucode");
    }

    private String say(String aucode, String text, int room) {
        // Posts directly to the given room, not through a screen, and returns the new chat_id;
        // reports and mutes later take this id to name the message.
        return c.parseJsonMap(c.RS.sendChatMsg(aucode, text, String.valueOf(room))).get("chat_id");
    }

    /** Waits until the server shows what a screen asked of it. */
    private static void until(Callable<Boolean> check) throws Exception {
        StandIn.waitFor(() -> {
            try {
                // Any exception counts as "not yet". A check such as rows(...).getJSONObject(0) on
                // a list that is still empty therefore keeps waiting instead of failing the test.
                return check.call();
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static JSONArray rows(retrofit.client.Response r) throws Exception {
        // Reads the whole Retrofit body and decodes it as UTF-8 so Persian text survives; the
        // reply must be a JSON array or this throws.
        return new JSONArray(new String(r.getBody().in().readAllBytes(), "UTF-8"));
    }

    private <T extends Activity> T start(Class<T> cls, String user, int type) {
        StandIn.login(user, user + "1234");
        // A static field set before setup(), because the screen reads it while it is being
        // created; each test pairs an account with its own number.
        splash.user_type = type;
        // setup() runs create, start and resume, so the screen's polling begins here.
        ActivityController<T> s = Robolectric.buildActivity(cls).setup();
        screens.add(s);
        return s.get();
    }

    private chat chatIn(String user, int type, int room) throws Exception {
        chat a = start(chat.class, user, type);
        // Rooms are listed in order, so item 0 is the room that say() calls 1 and item 1 is room
        // 2, as the tests below pair them.
        shadowOf(latest("انتخاب اتاق")).clickOnItem(room);
        return a;
    }

    private static AlertDialog latest(String title) throws Exception {
        // Only the newest dialog counts, and only if it is showing with exactly this title; an
        // older dialog with the same title that is still open is not returned.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The items of a list dialog or of a context menu. */
    private static List<String> items(AlertDialog d) {
        List<String> out = new ArrayList<>();
        // List dialogs hold plain strings, while context menus hold MenuItems whose title is used
        // instead.
        ListAdapter ad = d.getListView().getAdapter();
        for (int i = 0; i < ad.getCount(); i++)
            out.add(String.valueOf(ad.getItem(i) instanceof MenuItem ? ((MenuItem) ad.getItem(i)).getTitle() : ad.getItem(i)));
        return out;
    }

    private static void choose(AlertDialog d, String item) {
        // Picks by the visible title, so a test that needs one entry does not depend on where it
        // sits in the list.
        shadowOf(d).clickOnItem(items(d).indexOf(item));
    }

    private static void yes(AlertDialog d) {
        // Idling the main looper lets the click handler and anything it posts run before the next
        // assertion.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent next(Activity a, Class<?> cls) {
        // Consumes the next started intent, so two calls in a row check two different launches; it
        // fails if the class differs.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private static List<String> menu(SherlockActivity a, String pick) {
        // A fresh menu is filled by onCreateOptionsMenu, so its titles reflect the current user
        // type. Every item whose title equals pick is selected during the loop, and all titles are
        // returned so callers can also check whether an entry is present.
        ActionMenu m = new ActionMenu(a);
        a.onCreateOptionsMenu(m);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) {
            titles.add(m.getItem(i).getTitle().toString());
            if (m.getItem(i).getTitle().toString().equals(pick))
                a.onOptionsItemSelected(m.getItem(i));
        }
        return titles;
    }

    /** Leaves the last screen opened, so that its pollers stop before the next one starts. */
    private void leave() {
        // Taken off screens as well, so close() does not tear this screen down a second time.
        screens.remove(screens.size() - 1).pause().stop().destroy();
    }

    // ---- chat ----

    private static List<String> texts(chat a) {
        // The adapter can hold items other than messages; only HashMap rows are counted, and their
        // chat_text is returned in list order.
        ListAdapter ad = ((ListView) a.findViewById(R.id.list_message)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++)
            if (ad.getItem(i) instanceof HashMap)
                out.add((String) ((HashMap<?, ?>) ad.getItem(i)).get("chat_text"));
        return out;
    }

    private static void shows(chat a, String... want) throws Exception {
        // Exact list equality, so an extra, missing, repeated or reordered message keeps the wait
        // going until it times out.
        StandIn.waitFor(() -> texts(a).equals(asList(want)));
    }

    private static void send(chat a, String text) {
        ((TextView) a.findViewById(R.id.edt_message_show_send_text)).setText(text);
        a.findViewById(R.id.btn_send_message).performClick();
    }

    private static AlertDialog longPress(chat a, int position) {
        ListView l = (ListView) a.findViewById(R.id.list_message);
        // setSelection scrolls the row into view, and idling lays it out. getChildAt counts
        // visible children only, hence the subtraction: position 2 with first visible 0 gives
        // child 2.
        l.setSelection(position);
        ShadowLooper.idleMainLooper();
        l.showContextMenuForChild(l.getChildAt(position - l.getFirstVisiblePosition()));
        // Robolectric shows the context menu as a dialog, which becomes the latest one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void twoUsersSeeEachOthersMessagesOnceInOrder() throws Exception {
        String reza = as("reza");
        say(reza, "salam", 1);
        chat a = chatIn("sara", 1, 0);
        // A message posted before the screen opened still appears on the first load.
        shows(a, "salam");
        assertEquals("اتاق عمومی", a.getSupportActionBar().getSubtitle());
        say(reza, "khubi?", 1);
        String last = say(reza, "kojayi?", 1);
        shows(a, "salam", "khubi?", "kojayi?");
        send(a, "inja hastam");
        say(reza, "aha", 1);
        shows(a, "salam", "khubi?", "kojayi?", "inja hastam", "aha");
        // Waits real time so that more polls run; a message fetched twice would raise the count
        // above five.
        Thread.sleep(3500);
        ShadowLooper.idleMainLooper();
        assertEquals(5, texts(a).size());
        // Asked as reza for what follows his last message, the server is expected to give only the
        // text sent from the screen, not reza's own later reply.
        JSONArray seen = rows(c.RS.getChatMsgs(reza, last, "10", "1"));
        assertEquals(1, seen.length());
        assertEquals("inja hastam", seen.getJSONObject(0).getString("chat_text"));
    }

    @Test
    public void anEmptyRoomIsPolledAndReturningLoadsThePageOnce() throws Exception {
        String reza = as("reza");
        chat a = chatIn("sara", 1, 1);
        send(a, "kasi hast?");
        say(reza, "man hastam", 2);
        shows(a, "kasi hast?", "man hastam");
        // Both accounts polling room 2 are counted as online.
        StandIn.waitFor(() -> "2".equals(a.online_count.getText().toString()));
        ActivityController<?> s = screens.get(0);
        // The message below arrives while the screen is stopped.
        s.pause().stop();
        say(reza, "raftam", 2);
        s.restart().resume();
        // After returning, the screen's earlier message is gone from the list. The wait that
        // follows checks that nothing is added twice.
        shows(a, "man hastam", "raftam");
        Thread.sleep(3500);
        ShadowLooper.idleMainLooper();
        assertEquals(asList("man hastam", "raftam"), texts(a));
    }

    private static List<AlertDialog> rules() {
        List<AlertDialog> out = new ArrayList<>();
        // Gathers every rules dialog shown so far, including ones already closed, so tests can
        // count how many times the rules appeared.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && "قوانین گفتگوی آنلاین".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                out.add((AlertDialog) d);
        return out;
    }

    @Test
    public void rulesRoomsAndTheMenu() throws Exception {
        chat a = start(chat.class, "sara", 1);
        latest("انتخاب اتاق");
        yes(rules().get(0));
        // Confirming the rules stores chat_rule as 1 in the preferences file p.
        assertEquals(1, ctx.getSharedPreferences("p", Context.MODE_PRIVATE).getInt("chat_rule", 0));
        AlertDialog rooms = latest("انتخاب اتاق");
        // Counts in parentheses are zero because nobody has polled either room yet.
        assertEquals(asList("اتاق عمومی (0)", "اتاق جوانان (0)"), items(rooms));
        // Type 1 gets no chat management entry. Picking the rules entry reopens the rules dialog,
        // as the next line waits for.
        assertFalse(menu(a, "قوانین استفاده").contains("مدیریت گفتگوی آنلاین"));
        latest("قوانین گفتگوی آنلاین");
        rooms.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        leave();

        chat lead = start(chat.class, "chatlead", 7);
        AlertDialog first = latest("انتخاب اتاق");
        // The first screen showed the rules twice, once on entry and once from the menu. A total
        // of two means this screen, with chat_rule already stored, showed none.
        assertEquals(2, rules().size());
        menu(lead, "انتخاب اتاق");
        // Waits for a new room dialog so that latest() does not hand back the first, stale one.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != first);
        shadowOf(latest("انتخاب اتاق")).clickOnItem(1);
        StandIn.waitFor(() -> "اتاق جوانان".equals(lead.getSupportActionBar().getSubtitle()));
        menu(lead, "مدیریت گفتگوی آنلاین");
        next(lead, ChatAdmin.class);
    }

    @Test
    public void aFullRoomIsRefused() throws Exception {
        List<String> guests = new ArrayList<>();
        for (int i = 0; i < 20; i++)
            guests.add(c.userRegister("guest" + i, "guest" + i, "pass" + i, "g" + i + "@mail.example").get("aucode"));
        // One poll per guest counts that guest in room 2, which fills 19 places.
        for (String g : guests.subList(0, 19))
            c.RS.getChatMsgs(g, "0", "20", "2");
        chat a = start(chat.class, "sara", 1);
        AlertDialog rooms = latest("انتخاب اتاق");
        assertEquals("اتاق جوانان (19)", items(rooms).get(1));
        // The twentieth guest joins after the list was built, so the list still shows 19.
        c.RS.getChatMsgs(guests.get(19), "0", "20", "2");
        shadowOf(rooms).clickOnItem(1);
        // This refusal comes back from the join request itself.
        AlertDialog message = latest("پیام سیستم");
        assertEquals("ظرفیت این اتاق پر است، لطفا اتاق دیگری را انتخاب کنید", shadowOf(message).getMessage().toString());
        yes(message);
        rooms = latest("انتخاب اتاق");
        assertEquals("اتاق جوانان (20)", items(rooms).get(1));
        shadowOf(rooms).clickOnItem(1);
        AlertDialog full = latest("پیام سیستم");
        // The list now shows 20, and the refusal carries a different text from the first one.
        assertEquals("ظرفیت این اتاق تکمیل است.لطفا اتاق دیگری را انتخاب کنید", shadowOf(full).getMessage().toString());
        yes(full);
        assertTrue(latest("انتخاب اتاق") != rooms);
        assertTrue(texts(a).isEmpty());
    }

    @Test
    public void sendRefusesWhatItChecks() throws Exception {
        chat a = start(chat.class, "sara", 1);
        latest("انتخاب اتاق");
        // Two characters, yet refused as fewer than two, so the spaces are not counted.
        send(a, "a ");
        assertEquals(" متن شما کمتر از 2 کاراکتر است", ShadowToast.getTextOfLatestToast());
        send(a, "salam");
        // No room has been chosen yet, so sending is refused with a request to choose a room.
        StandIn.toast("لطفا اتاق دیگری را انتخاب کنید");
        a.getSupportActionBar().getCustomView().findViewById(R.id.custom_btn_1).performClick();
        StandIn.toast("کاربر آنلاینی وجود ندارد");
        ctx.getSharedPreferences("p", Context.MODE_PRIVATE).edit().putString("aucode", "").commit();
        send(a, "salam");
        assertEquals("برای ارسال باید وارد سیستم شوید", ShadowToast.getTextOfLatestToast());
        // The aucode is still empty, but the internet message wins, so connectivity is checked
        // before login.
        StandIn.offline();
        send(a, "salam");
        assertEquals("برای ارسال باید به اینترنت متصل شوید", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(a).isEmpty());
    }

    @Test
    public void loadEarlierMessagesKeepsTheirOrderAndPlace() throws Exception {
        String reza = as("reza");
        List<String> all = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            say(reza, "m" + i, 1);
            all.add("m" + i);
        }
        chat a = chatIn("sara", 1, 0);
        // The first page holds the newest 20 of 25, m6 to m25.
        shows(a, all.subList(5, 25).toArray(new String[0]));
        ListView l = (ListView) a.findViewById(R.id.list_message);
        l.setSelection(0);
        ShadowLooper.idleMainLooper();
        Object top = l.getItemAtPosition(l.getFirstVisiblePosition());
        View more = a.findViewById(R.id.loading_more_btn);
        NetworkInfo net = StandIn.offline();
        // While offline the tap loads nothing and the button stays visible.
        more.performClick();
        assertEquals(View.VISIBLE, more.getVisibility());
        StandIn.online(net);
        more.performClick();
        shows(a, all.toArray(new String[0]));
        ShadowLooper.idleMainLooper();
        // The same item stays at the top, so the earlier messages are inserted without moving the
        // reader's place.
        assertEquals(top, l.getItemAtPosition(l.getFirstVisiblePosition()));
    }

    @Test
    public void onlineUsersAreCountedListedAndColoured() throws Exception {
        String reza = as("reza"), mod = as("chatmod");
        // chatlead mutes reza with mute type 1, naming one of his messages.
        c.RS.sendUserChatMute(as("chatlead"), "1", say(reza, "salam", 1));
        // One poll makes the moderator count as online without opening a screen.
        c.RS.getChatMsgs(mod, "0", "20", "1");
        chat a = chatIn("sara", 1, 0);
        StandIn.waitFor(() -> "3".equals(a.online_count.getText().toString()));
        a.getSupportActionBar().getCustomView().findViewById(R.id.custom_btn_1).performClick();
        latest("کاربران آنلاین");
        ListView l = a.onlineList;
        HashMap<String, Integer> colours = new HashMap<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            TextView t = (TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.txt_cat_name);
            colours.put(t.getText().toString(), t.getCurrentTextColor());
        }
        assertEquals(Color.parseColor("#ffff00"), (int) colours.get("رضا"));
        assertEquals(Color.parseColor("#5588ff"), (int) colours.get("ناظر گفتگو"));
        assertEquals(Color.BLACK, (int) colours.get("سارا"));
        int pos = 0;
        // Rows are looked up by user_name because their order is not fixed.
        while (!"رضا".equals(((HashMap<?, ?>) l.getAdapter().getItem(pos)).get("user_name")))
            pos++;
        shadowOf(l).performItemClick(pos);
        choose(latest("رضا"), "اطلاعات کاربر");
        assertEquals("9", next(a, UserInfo.class).getStringExtra("u_id"));
    }

    @Test
    public void smileysAreTypedAndDrawn() throws Exception {
        say(as("reza"), "salam :)", 1);
        chat a = chatIn("sara", 1, 0);
        shows(a, "salam :)");
        ListView l = (ListView) a.findViewById(R.id.list_message);
        CharSequence row = ((TextView) l.getAdapter().getView(1, null, l).findViewById(R.id.sms_admin_text)).getText();
        // The :) is drawn as exactly one ImageSpan.
        assertEquals(1, ((Spanned) row).getSpans(0, row.length(), ImageSpan.class).length);
        a.findViewById(R.id.chat_btn_add).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TableRow) ((TableLayout) d.findViewById(R.id.emoji_tbl)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(":(", ((TextView) a.findViewById(R.id.edt_message_show_send_text)).getText().toString());
        assertFalse(d.isShowing());
    }

    @Test
    public void aUsersContextMenuReportsInformsCopiesAndWritesButDoesNotBlockSelf() throws Exception {
        say(as("reza"), "harf e bad", 1);
        chat a = chatIn("sara", 1, 0);
        shows(a, "harf e bad");
        send(a, "na");
        AlertDialog m = longPress(a, 1);
        // The entries shown to a type 1 user on another user's message.
        assertEquals(asList("اطلاعات کاربر", "ارسال پیام خصوصی", "گزارش کردن کاربر", "مسدود کردن کاربر", "کپی کردن متن"), items(m));
        choose(m, "گزارش کردن کاربر");
        yes(latest("پیامک"));
        StandIn.toast("گزارش شما ثبت شد");
        choose(longPress(a, 1), "اطلاعات کاربر");
        assertEquals("9", next(a, UserInfo.class).getStringExtra("u_id"));
        choose(longPress(a, 1), "کپی کردن متن");
        assertEquals("harf e bad", ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // Position 2 is sara's own message, so blocking is refused.
        choose(longPress(a, 2), "مسدود کردن کاربر");
        StandIn.toast("نمی توانید خودتان را مسدود کنید");
    }

    @Test
    public void staffMuteAndLockFromTheContextMenuAndTheLockedUserIsShownOut() throws Exception {
        String reza = as("reza"), lead = as("chatlead");
        say(reza, "towhin", 1);
        chat mod = chatIn("chatmod", 2, 0);
        shows(mod, "towhin");
        // A moderator's menu begins with mute and user info.
        assertEquals(asList("بی صدا کردن کاربر", "اطلاعات کاربر"), items(longPress(mod, 1)).subList(0, 2));
        leave();
        chat a = chatIn("chatlead", 7, 0);
        shows(a, "towhin");
        choose(longPress(a, 1), "بی صدا کردن کاربر");
        // Item 0 is stored as mute_type 1; item 5 gives 6 further down.
        shadowOf(latest("بی صدا کردن رضا")).clickOnItem(0);
        until(() -> rows(c.RS.getChatMutedUsers(lead, "0", "20")).getJSONObject(0).getInt("mute_type") == 1);
        choose(longPress(a, 1), "قفل کردن کاربر");
        AlertDialog lock = latest("قفل کردن کاربر");
        ((EditText) shadowOf(lock).getView()).setText("bi adabi");
        yes(lock);
        // The lock has taken effect once the locked user's own poll reply carries a locked field.
        until(() -> rows(c.RS.getChatMsgs(reza, "0", "20", "1")).getJSONObject(0).has("locked"));
        leave();
        chat locked = chatIn("reza", 1, 0);
        AlertDialog out = latest("پیامک");
        // The reason is shown after a dash.
        assertTrue(shadowOf(out).getMessage().toString().contains("- bi adabi"));
        yes(out);
        // Confirming the message closes the chat.
        assertTrue(locked.isFinishing());
    }

    @Test
    public void theAdBannerOpensItsLinkOrTheDonation() throws Exception {
        chat a = start(chat.class, "sara", 1);
        latest("انتخاب اتاق");
        View banner = a.findViewById(R.id.img_ads);
        // Waits until the banner is clickable and both ads have loaded.
        StandIn.waitFor(() -> banner.hasOnClickListeners() && a.adsList.size() == 2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lnr_ads).getVisibility());
        // adsNum picks which ad a tap opens. Ad 1 opens its link page with code 6 on the server
        // stored under svr.
        a.adsNum = 1;
        banner.performClick();
        assertEquals(ctx.getSharedPreferences("p", 0).getString("svr", "http://appserver.example") + "/ads/link.php?code=6",
                shadowOf(a).getNextStartedActivity().getDataString());
        // Ad 0 asks for a donation instead, then opens the pay page with the aucode.
        a.adsNum = 0;
        banner.performClick();
        yes(latest("افزایش حمایت مالی"));
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains("/pay/pay.php?aucode="));
    }

    // ---- ChatAdmin ----

    private static View row(ListView l, int i) throws Exception {
        // Waits until row i exists and has been inflated with its name field.
        StandIn.waitFor(() -> l.getChildCount() > i && l.getChildAt(i).findViewById(R.id.chat_admin_name) != null);
        return l.getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chatAdminListsReportsOpensTheUserAndGivesOneNotice() throws Exception {
        String reza = as("reza"), sara = as("sara");
        c.RS.sendUserReport(sara, say(reza, "bad one", 1), "2");
        c.RS.sendUserReport(sara, say(reza, "bad two", 1), "2");
        ChatAdmin a = start(ChatAdmin.class, "chatlead", 7);
        ListView l = (ListView) a.findViewById(R.id.user_inbox_list);
        // Reports are listed newest first, so the first report sits in row 1.
        assertEquals("bad one", text(row(l, 1), R.id.chat_admin_text));
        View r = row(l, 0);
        assertEquals(asList("رضا", "bad two"), asList(text(r, R.id.chat_admin_name), text(r, R.id.chat_admin_text)));
        // The end-of-list toast follows a page that came back short.
        StandIn.toast("انتهای لیست");
        r.findViewById(R.id.chat_admin_lnr_top).performClick();
        assertEquals("9", next(a, UserInfo.class).getStringExtra("u_id"));
        r.findViewById(R.id.chat_admin_btn_notice).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("P9", ((TextView) d.findViewById(R.id.msg_send_txt_user_id)).getText().toString());
        ((TextView) d.findViewById(R.id.msg_send_edt_text)).setText("x");
        d.findViewById(R.id.msg_send_btn_send).performClick();
        // One character is refused as too short and the dialog stays open.
        StandIn.toast("طول پیام شما کمتر از حد مجاز است");
        ((TextView) d.findViewById(R.id.msg_send_edt_text)).setText("lotfan adab");
        d.findViewById(R.id.msg_send_btn_send).performClick();
        StandIn.waitFor(() -> !d.isShowing());
        // The sent notice reaches the user as a private message, read back through fn.
        assertEquals("lotfan adab", new fn(ctx).getPrivateMsgs(9, 0, 20).get(0).get("msg_text"));
        ShadowLooper.idleMainLooper();
        r = row(l, 0);
        // Afterwards the row names who gave the notice and hides its button, so a report gets one
        // notice.
        assertEquals("تذکر داده شده توسط : ناظر ارشد گفتگو", text(r, R.id.chat_admin_notice));
        assertEquals(View.INVISIBLE, r.findViewById(R.id.chat_admin_btn_notice).getVisibility());
    }

    @Test
    public void chatAdminShowsTheUsersMessagesAndLocksOrMutes() throws Exception {
        String reza = as("reza"), sara = as("sara"), lead = as("chatlead");
        String a1 = say(reza, "a1", 1), a2 = say(reza, "a2", 1);
        say(reza, "a3", 1);
        c.RS.sendUserReport(sara, a1, "2");
        c.RS.sendUserReport(sara, a2, "2");
        ChatAdmin a = start(ChatAdmin.class, "chatlead", 7);
        ListView l = (ListView) a.findViewById(R.id.user_inbox_list);
        row(l, 0).findViewById(R.id.chat_admin_show_msgs).performClick();
        // Item 1 lists messages after the reported one: row 0 is the a2 report, so a3.
        shadowOf(latest("انتخاب نوع نمایش")).clickOnItem(1);
        assertEquals(asList("a3"), items(latest("پیام های بعد تر")));
        row(l, 0).findViewById(R.id.chat_admin_show_msgs).performClick();
        shadowOf(latest("انتخاب نوع نمایش")).clickOnItem(0);
        AlertDialog before = latest("پیام های قبل تر");
        assertEquals(asList("a1"), items(before));
        shadowOf(before).clickOnItem(0);
        choose(latest("رضا"), "بی صدا کردن");
        // Item 5 is stored as mute_type 6.
        shadowOf(latest("بی صدا کردن رضا")).clickOnItem(5);
        until(() -> rows(c.RS.getChatMutedUsers(lead, "0", "20")).getJSONObject(0).getInt("mute_type") == 6);
        row(l, 1).findViewById(R.id.chat_admin_show_msgs).performClick();
        shadowOf(latest("انتخاب نوع نمایش")).clickOnItem(0);
        // Row 1 is the a1 report, which has no earlier messages.
        StandIn.toast("پیامی وجود ندارد");
        row(l, 0).findViewById(R.id.chat_admin_user_lock).performClick();
        choose(latest("رضا"), "قفل کردن");
        AlertDialog lock = latest("قفل کردن کاربر");
        ((EditText) shadowOf(lock).getView()).setText("tekrar");
        yes(lock);
        until(() -> rows(c.RS.getChatMsgs(reza, "0", "20", "1")).getJSONObject(0).has("locked"));

        ChatAdmin mod = start(ChatAdmin.class, "chatmod", 2);
        ListView ml = (ListView) mod.findViewById(R.id.user_inbox_list);
        // Type 2 sees no lock button.
        assertEquals(View.GONE, row(ml, 0).findViewById(R.id.chat_admin_user_lock).getVisibility());
    }

    @Test
    public void chatAdminBadgeOpensTheFeedbackInboxAndTheMenuItsLists() throws Exception {
        c.RS.sendFeed(as("sara"), "chat kond ast", "2");
        ChatAdmin a = start(ChatAdmin.class, "chatmod", 2);
        View bar = a.getSupportActionBar().getCustomView();
        TextView badge = (TextView) bar.findViewById(R.id.custom_menu_count1);
        // The badge counts the one feedback sent above and becomes visible.
        StandIn.waitFor(() -> "1".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
        bar.findViewById(R.id.custom_btn_1).performClick();
        // The type extra matches the type the feedback was sent with.
        assertEquals(2, next(a, AdminInbox.class).getIntExtra("type", 0));
        menu(a, "لیست کاربران بی صدا شده");
        next(a, MutedUsers.class);
        menu(a, "لیست کاربران قفل شده");
        next(a, LockedUsers.class);
        menu(a, "لیست ناظران بخش");
        assertEquals(asList("ناظر پیامک و گفتگو", "ناظر گفتگو", "ناظر ارشد گفتگو"), items(latest("لیست مدیران")));
    }

    // ---- MutedUsers ----

    @Test
    public void mutedUsersAreListedAndAManagerFreesOne() throws Exception {
        String lead = as("chatlead"), admin = as("admin");
        c.RS.sendUserChatMute(lead, "1", say(as("reza"), "r1", 1));
        c.RS.sendUserChatMute(admin, "6", say(as("sara"), "s1", 1));
        MutedUsers s = start(MutedUsers.class, "chatlead", 7);
        ListView sl = (ListView) s.findViewById(R.id.user_inbox_list);
        // Type 7 can list muted users but gets no button to free them.
        assertEquals(View.GONE, row(sl, 0).findViewById(R.id.muted_users_btn_unlock).getVisibility());

        MutedUsers a = start(MutedUsers.class, "manager", 4);
        ListView l = (ListView) a.findViewById(R.id.user_inbox_list);
        // Row 1 is fetched first, so both rows are known to exist.
        View r1 = row(l, 1), r0 = row(l, 0);
        StandIn.toast("انتهای لیست");
        // The newest mute comes first: sara, muted by admin.
        assertEquals(asList("سارا", "s1", "بی صدا شده توسط : مدیر پیامک"),
                asList(text(r0, R.id.chat_admin_name), text(r0, R.id.chat_admin_text), text(r0, R.id.admin_inbox_row_replyuser)));
        // Mute type 6 is shown as 24 hours and type 1 as 10 minutes.
        assertTrue(text(r0, R.id.chat_admin_date).endsWith("به مدت  24 ساعت"));
        assertTrue(text(r1, R.id.chat_admin_date).endsWith("به مدت  10 دقیقه"));
        r0.findViewById(R.id.admin_inbox_show_msgs).performClick();
        assertEquals("8", next(a, UserInfo.class).getStringExtra("u_id"));
        r0.findViewById(R.id.muted_users_btn_unlock).performClick();
        yes(latest("پیامک"));
        // Freeing a user removes their row, and the server then lists one mute.
        StandIn.waitFor(() -> l.getAdapter().getCount() == 1);
        assertEquals("رضا", text(row(l, 0), R.id.chat_admin_name));
        assertEquals(1, rows(c.RS.getChatMutedUsers(lead, "0", "20")).length());
    }
}
