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
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.astuetz.PagerSlidingTabStrip;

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

/** The tabbed home screen's jobs, from MainTabs' own launcher entry against the stand-in: SmsTab, MessagesTab, GroupsTab, ChatTab. */
@RunWith(RobolectricTestRunner.class)
public class TabsJobsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final conn c = new conn(ctx);
    private ActivityController<MainTabs> ctl;
    private MainTabs a;
    private boolean rulesRead = true;

    @Before
    public void server() throws Exception {
        StandIn.start();
    }

    @After
    public void close() {
        if (ctl != null)
            ctl.pause().stop().destroy();
    }

    /** As after a log-in: splash stores the categories and the user's type; then MainTabs opens from its launcher entry. */
    private void open(String user, String... share) throws Exception {
        StandIn.login(user, user + "1234");
        Activity s = Robolectric.buildActivity(splash.class).setup().get();
        StandIn.waitFor(() -> shadowOf(s).getNextStartedActivity() != null);
        if (rulesRead)
            prefs().edit().putInt("chat_rule", 1).commit();
        Intent i = new Intent(ctx, MainTabs.class);
        if (share.length > 0)
            i.putExtra("share", share[0]);
        ctl = Robolectric.buildActivity(MainTabs.class, i).setup();
        a = ctl.get();
        StandIn.waitFor(() -> list(R.id.list_cat).getCount() == 4);
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("p", 0);
    }

    private ListView list(int id) {
        return (ListView) a.findViewById(id);
    }

    /** Another user's action on the server, between two of the app's requests. */
    private void as(String user, Runnable r) {
        String[] keep = {prefs().getString("aucode", ""), prefs().getString("user_id", "")};
        StandIn.login(user, user + "1234");
        r.run();
        prefs().edit().putString("aucode", keep[0]).putString("user_id", keep[1]).commit();
    }

    private static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper();
    }

    private void tab(int i) throws InterruptedException {
        View t = ((ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i);
        (t instanceof FrameLayout ? ((ViewGroup) t).getChildAt(0) : t).performClick();
        idle(200);
    }

    private SherlockFragment frag(int pos) {
        return (SherlockFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
    }

    /** Picks the entry with this shortcut from the tab's action bar (or its "more" submenu). */
    private void menu(int pos, char key) {
        MenuBuilder m = new MenuBuilder(a);
        frag(pos).onCreateOptionsMenu(m, a.getSupportMenuInflater());
        for (int i = 0; i < m.size(); i++) {
            MenuItem it = m.getItem(i);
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

    /** The texts of the dialogs showing now, "|" between views. */
    private static String dialogs() {
        StringBuilder b = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                texts(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        if (v instanceof TextView)
            b.append(((TextView) v).getText()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            texts(((ViewGroup) v).getChildAt(i), b);
    }

    private static void waitDialog(String text) throws InterruptedException {
        StandIn.waitFor(() -> dialogs().contains(text));
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    private static void closeDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            d.dismiss();
    }

    private static void waitToast(String text) throws InterruptedException {
        StandIn.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent next() throws InterruptedException {
        Intent[] n = new Intent[1];
        StandIn.waitFor(() -> (n[0] = shadowOf(a).getNextStartedActivity()) != null);
        return n[0];
    }

    private void offline() {
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // ---- the host: pages, titles, badge ----

    @Test
    public void theStripSwitchesPagesAndEachTabSetsItsTitle() throws Exception {
        open("sara");
        assertEquals("پیامک ها", a.getTitle().toString());
        String[] titles = {"پیامک ها", "پیام ها", "گروه ها", "گفتگوی آنلاین"};
        for (int i : new int[]{2, 1, 3, 0}) {
            tab(i);
            closeDialogs();
            assertEquals(i, PagerSlidingTabStrip.currentPosition);
            assertEquals(titles[i], a.getTitle().toString());
        }
    }

    @Test
    public void theBadgeShowsTheUnreadCountAndHidesWhenAConversationOpens() throws Exception {
        StandIn.login("reza", "reza1234");
        c.sendMsg("سلام سارا", "8");
        c.sendMsg("خوبی؟", "8");
        open("sara");
        StandIn.waitFor(() -> MainTabs.bv1.getVisibility() == View.VISIBLE);
        assertEquals("2", MainTabs.bv1.getText().toString());
        tab(1);
        ListView inbox = list(R.id.user_inbox_list);
        StandIn.waitFor(() -> inbox.getCount() == 1);
        shadowOf(inbox).performItemClick(0);
        Intent i = next();
        assertEquals(PrivateMsg.class.getName(), i.getComponent().getClassName());
        assertEquals(9, i.getIntExtra("user_id", 0));
        assertEquals("رضا", i.getStringExtra("user_name"));
        assertEquals(View.GONE, MainTabs.bv1.getVisibility());
    }
}
