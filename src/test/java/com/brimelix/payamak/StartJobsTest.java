package com.brimelix.payamak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the start chain (splash, login, Register, ProfileEdit, main with UpdateAllCatsTask, service, Admin), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * The application context and its prefs "p", where login and the screens keep the session.
     */
    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void server() throws Exception {
        // A new server for each test, so data changed by one test never reaches another.
        StandIn.start();
        ctx = RuntimeEnvironment.getApplication();
        prefs = ctx.getSharedPreferences("p", Context.MODE_PRIVATE);
    }

    // ---- helpers: what the screen shows, and the host's part (menus, clicks) ----

    private static String opened(Activity a) throws InterruptedException {
        return StandIn.next(a).getComponent().getClassName();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * On timeout, the assertEquals reports the expected and actual text instead of a bare timeout.
     * The reset afterwards keeps the same toast from satisfying the next call, so two equal toasts
     * in a row must each really be shown.
     */
    private static void toast(String text) throws InterruptedException {
        try {
            StandIn.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
    }

    private static Dialog dialog() {
        // Pending main-looper work runs first, so a dialog posted by the last click is already
        // shown.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static String shown() {
        return StandIn.texts(dialog().getWindow().getDecorView());
    }

    private static void button(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        // Idling runs what the button's listener posted, such as an activity start or a toast.
        ShadowLooper.idleMainLooper();
    }

    private static void type(Object screen, int id, String text) {
        // screen must be an Activity or a Dialog, since anything else is cast to Dialog.
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        ((TextView) v).setText(text);
    }

    private static void tapRow(ListView list, int pos) {
        // A ListView creates children only once it is laid out. A large size lets every row these
        // tests use exist, so child pos and adapter pos refer to the same row while the list sits
        // at its top.
        list.measure(1000, 5000);
        list.layout(0, 0, 1000, 5000);
        list.performItemClick(list.getChildAt(pos), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    private static Menu menu(main m) {
        Menu menu = new MenuBuilder(m);
        // Each call builds a fresh menu through the activity's own panel-menu creation, so the
        // items reflect the current login.
        m.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private static MenuItem find(Menu menu, char shortcut) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem it = menu.getItem(i);
            // A submenu is searched before its parent's own shortcut is checked, so an item inside
            // a submenu is found first. The result is null when nothing matches.
            MenuItem in = it.hasSubMenu() ? find(it.getSubMenu(), shortcut) : null;
            if (in != null || it.getNumericShortcut() == shortcut)
                return in != null ? in : it;
        }
        return null;
    }

    private static void select(main m, char shortcut) {
        m.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, find(menu(m), shortcut));
        ShadowLooper.idleMainLooper();
    }

    /** Logs in, runs splash and opens main with the intent splash starts, once its rows show the server's new counts. */
    private main startMain(String user, String pass) throws Exception {
        // splash is run after login, and main is built from the intent splash started, so any
        // extras splash adds reach main.
        StandIn.login(user, pass);
        Intent i = StandIn.next(Robolectric.buildActivity(splash.class).setup().get());
        main m = Robolectric.buildActivity(main.class, i).setup().get();
        // The wait ends once the first row's new count is 2, so tests begin only after main's
        // count request has answered.
        StandIn.waitFor(() -> m.catCountList1 != null && !m.catCountList1.isEmpty() && "2".equals(m.catCountList1.get(0).get("cat_new_count")));
        return m;
    }

    /** Each row of main's list: name|new|stored|total|. */
    private static List<String> rows(main m) {
        // Idling first lets a finished task refresh the adapter. The layout then makes every row a
        // child, and a row with 2 new, 0 stored and 2 in total reads name|2|0|2|.
        ShadowLooper.idleMainLooper();
        m.list.measure(1000, 5000);
        m.list.layout(0, 0, 1000, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < m.list.getChildCount(); i++)
            rows.add(StandIn.texts(m.list.getChildAt(i)));
        return rows;
    }

    // ---- splash ----

    @Test
    public void splashShowsTheLockOnlineAndOfflineAndExits() throws Exception {
        String admin = StandIn.login("admin", "admin1234").get("aucode");
        HashMap<String, String> reza = StandIn.login("reza", "reza1234");
        // With the admin's session code in prefs, conn acts as admin to lock the other account.
        // The other account's code is then put back so that splash checks a locked user.
        prefs.edit().putString("aucode", admin).commit();
        new conn(ctx).sendUserFullLock("spam", reza.get("user_id"));
        prefs.edit().putString("aucode", reza.get("aucode")).commit();
        Activity s = Robolectric.buildActivity(splash.class).setup().get();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(shown(), shown().contains("- spam"));
        assertEquals(1, prefs.getInt("locked", 0));
        // Offline, splash still shows the lock from what the online run stored in prefs, so the
        // lock is kept locally.
        StandIn.offline();
        ShadowDialog.reset();
        s = Robolectric.buildActivity(splash.class).setup().get();
        assertTrue(shown().contains("- spam"));
        // Confirming the lock dialog closes splash and starts no other screen.
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(s.isFinishing());
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void splashForgetsALockTheServerNoLongerReports() throws Exception {
        StandIn.login("sara", "sara1234");
        // A stored lock that the server no longer reports is removed, and splash goes on to main.
        prefs.edit().putInt("locked", 1).putString("lock_reason", "old").commit();
        assertEquals(main.class.getName(), opened(Robolectric.buildActivity(splash.class).setup().get()));
        assertFalse(prefs.contains("locked"));
    }

    private splash updateOffered() throws InterruptedException {
        // The reset makes getLatestDialog see only this splash's dialog, which must offer version
        // 1.
        ShadowDialog.reset();
        splash s = Robolectric.buildActivity(splash.class).setup().get();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(shown(), shown().contains("- نسخه : 1"));
        return s;
    }

    @Test
    public void splashOffersAnUpdateWhoseCancelOrDownloadsCancelClosesTheAppElseItOpensTheInstaller() throws Exception {
        StandIn.login("sara", "sara1234");
        // A versionCode of 0 puts the installed app below the server's version, so splash offers
        // the update.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionCode = 0;
        splash s = updateOffered();
        button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(s.isFinishing());

        splash s2 = updateOffered();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog progress = ShadowDialog.getLatestDialog();
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        StandIn.waitFor(s2::isFinishing);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shadowOf(s2).getNextStartedActivity());

        // Left to finish, the download writes the APK under payamak/ on external storage and
        // starts the installer's view intent, and the wake lock is released here too.
        splash s3 = updateOffered();
        button(AlertDialog.BUTTON_POSITIVE);
        Intent view = StandIn.next(s3);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "payamak/Payamak.apk").length() > 0);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sharedTextOrSendSmsOpensTheTopicPickerThenTheComposeDialogWhichSendsIt() throws Exception {
        StandIn.login("sara", "sara1234");
        Intent share = new Intent(ctx, splash.class).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
        // splash hands the shared text to main as the "share" extra.
        Intent i = StandIn.next(Robolectric.buildActivity(splash.class, share).setup().get());
        assertEquals("shared words", i.getStringExtra("share"));
        main m = Robolectric.buildActivity(main.class, i).setup().get();
        Dialog picker = dialog();
        assertTrue(shown().startsWith("انتخاب موضوع :|عاشقانه|دلتنگی|"));
        // The seventh topic is picked, and the compose dialog then carries that topic's name as
        // its title along with the shared text.
        tapRow((ListView) picker.findViewById(R.id.list_cat), 6);
        assertFalse(picker.isShowing());
        Dialog compose = dialog();
        assertEquals("طنز|shared words|ارسال|", shown());
        // The toast says the text was sent for review, and the compose dialog closes only after
        // the server has answered.
        compose.findViewById(R.id.btnNewSms).performClick();
        toast("پیامک شما ارسال شد و پس از بررسی نمایش داده می شود");
        StandIn.waitFor(() -> !compose.isShowing());
        // Shortcut '3' opens the same topic picker without any shared text.
        select(m, '3');
        assertTrue(shown().startsWith("انتخاب موضوع :|"));
        // Logged in as admin, conn reads the review box, where the shared text is expected.
        StandIn.login("admin", "admin1234");
        assertEquals("shared words", new conn(ctx).getAdminSmsBoxList().get("box_sms_text"));
    }

    // ---- login, Register, ProfileEdit ----

    @Test
    public void loginChecksItsFieldsAndLogsIn() throws Exception {
        Activity l = Robolectric.buildActivity(login.class).setup().get();
        // The checks come in order: empty fields, then a wrong password, then the right password
        // with spaces around it, which must still log in. On success the stored session code is 32
        // characters long.
        click(l, R.id.msg_send_btn_send);
        toast("قسمت های خالی باید پر شود");
        type(l, R.id.edt_register_user_name, "sara");
        type(l, R.id.edt_register_user_pass1, "wrong");
        click(l, R.id.msg_send_btn_send);
        toast("نام کاربری یا رمز عبور اشتباه است");
        type(l, R.id.edt_register_user_pass1, " sara1234 ");
        click(l, R.id.msg_send_btn_send);
        toast("سارا به پیامک خوش آمدید");
        assertEquals(main.class.getName(), opened(l));
        assertEquals("sara", prefs.getString("user_user", null));
        assertEquals(32, prefs.getString("aucode", "").length());

        // The empty fields still give the not-connected toast offline, so the connection check
        // comes before the field checks.
        StandIn.offline();
        Activity l2 = Robolectric.buildActivity(login.class).setup().get();
        click(l2, R.id.msg_send_btn_send);
        toast("به اینترنت متصل نیستید");
    }

    @Test
    public void passwordRecoverySendsANewPasswordAndReturnsToLogin() throws Exception {
        Activity l = Robolectric.buildActivity(login.class).setup().get();
        click(l, R.id.btn_pass_forget);
        // One second of looper time runs delayed work before the recovery panel is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, l.findViewById(R.id.login_lnr_recovery).getVisibility());
        click(l, R.id.login_recovery_send);
        toast("قسمت های خالی باید پر شود");
        type(l, R.id.login_recovery_email, "nobody@mail.example");
        click(l, R.id.login_recovery_send);
        toast("ایمیلی با این نشانی ثبت نشده است");
        // After a failed request the loading spinner must be hidden with no animation left on it.
        View spinner = l.findViewById(R.id.register_loading);
        StandIn.waitFor(() -> spinner.getVisibility() == View.INVISIBLE);
        assertNull(spinner.getAnimation());
        type(l, R.id.login_recovery_email, "sara@mail.example");
        click(l, R.id.login_recovery_send);
        toast("رمز عبور جدید به ایمیل شما ارسال شد");
        // After a successful recovery the login panel is shown again, and the old password no
        // longer logs in.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, l.findViewById(R.id.register_lnr).getVisibility());
        assertFalse(new conn(ctx).userLogin("sara", "sara1234").containsKey("aucode"));
    }

    @Test
    public void registerChecksEachFieldInTurnThenSignsUp() throws Exception {
        Activity r = Robolectric.buildActivity(Register.class).setup().get();
        // Register opens with its terms dialog, and accepting it leaves the form.
        assertTrue(shown().startsWith("قوانین استفاده از پیامک|"));
        button(AlertDialog.BUTTON_POSITIVE);
        // the field(s) changed from a valid sign-up, and the toast
        String[][] cases = {{"0", "", "لطفا جاهای خالی را پر کنید"}, {"0", "Ali Name Far Too Long For It", "مقادیر ورودی نباید بیشتر از 20 حرف باشند"},
                {"0", "Ali", "طول هر قسمت نباید کمتر از 4 باشد"}, {"3", "pass2", "تکرار رمز ورود اشتباه است"}, {"4", "ali@mail", "ایمیل وارد شده صحیح نیست"},
                {"1", "Ali_1", "نام کاربری وارد شده قابل قبول نیست"}, {"23", "pass word", "رمز عبور وارد شده قابل قبول نیست"},
                {"1", "sara", "این نام کاربری قبلا ثبت شده است"}, {"", "", "ثبت نام با موفقیت انجام شد.به دنیای پیامک خوش آمدید"}};
        // In each case the first string lists the indexes into ids that get the case's text, while
        // the other fields keep valid values: {"23","pass word"} sets both password fields. Each
        // case breaks one rule, so its toast proves that check. The final case changes nothing and
        // signs up.
        int[] ids = {R.id.edt_register_user_name, R.id.edt_register_user_user, R.id.edt_register_user_pass1, R.id.edt_register_user_pass2, R.id.edt_register_user_email};
        String[] valid = {"Alii", "ali_1", "pass1", "pass1", "ali@mail.ir"};
        // Of the six touches, only the first on each of name, username and email shows a help
        // dialog, so exactly three dialogs are added.
        int dialogs = ShadowDialog.getShownDialogs().size();
        for (int id : new int[]{ids[0], ids[1], ids[4], ids[0], ids[1], ids[4]})
            r.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(dialogs + 3, ShadowDialog.getShownDialogs().size());
        for (String[] c : cases) {
            for (int k = 0; k < ids.length; k++)
                type(r, ids[k], c[0].contains("" + k) ? c[1] : valid[k]);
            click(r, R.id.msg_send_btn_send);
            toast(c[2]);
        }
        // A sign-up logs in directly: main opens, prefs hold the username and the server profile
        // holds the nickname.
        assertEquals(main.class.getName(), opened(r));
        assertEquals("ali_1", prefs.getString("user_user", null));
        assertEquals("Alii", new conn(ctx).getProfileData().get("user_name"));

        Activity r2 = Robolectric.buildActivity(Register.class).setup().get();
        // Declining the terms closes Register.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(r2.isFinishing());
    }

    @Test
    public void aDevicesFirstAccountLogsInWithTheShownNamesAndMustEditThemOnce() throws Exception {
        // With a device id set, login shows a dialog saying that the account's username and
        // password appear in the form, and they are given as the fields' hints.
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Activity l = Robolectric.buildActivity(login.class).setup().get();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(shown().contains("نام کاربری و رمز عبور در قسمت ورود اطلاعات نمایش داده می شود"));
        button(AlertDialog.BUTTON_POSITIVE);
        TextView user = l.findViewById(R.id.edt_register_user_name), pass = l.findViewById(R.id.edt_register_user_pass1);
        assertTrue(user.getHint().toString().startsWith("user"));
        // Until that account has logged in, splash still sends the user to login.
        assertEquals(login.class.getName(), opened(Robolectric.buildActivity(splash.class).setup().get()));
        user.setText(user.getHint());
        pass.setText(pass.getHint());
        click(l, R.id.msg_send_btn_send);
        // The login only has to open some next screen; which one is not checked here.
        StandIn.next(l);

        ShadowDialog.reset();
        // Logged in with the device account, splash sends the user to ProfileEdit instead of main.
        Intent i = StandIn.next(Robolectric.buildActivity(splash.class).setup().get());
        assertEquals(ProfileEdit.class.getName(), i.getComponent().getClassName());
        Activity e = Robolectric.buildActivity(ProfileEdit.class, i).setup().get();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // In this first edit the nickname field is hidden, and the username field's hint shows the
        // current username.
        assertEquals(View.GONE, e.findViewById(R.id.edt_register_user_name).getVisibility());
        assertEquals("نام کاربری : " + user.getHint(), ((TextView) e.findViewById(R.id.edt_register_user_user)).getHint());
        // The username must be changed first and then the password, and only with both changed
        // does the edit succeed.
        click(e, R.id.msg_send_btn_send);
        toast("حتما باید نام کاربری را تغییر دهید");
        type(e, R.id.edt_register_user_user, "my_name");
        click(e, R.id.msg_send_btn_send);
        toast("حتما باید رمز عبور را تغییر دهید");
        type(e, R.id.edt_register_user_pass1, "mypass");
        type(e, R.id.edt_register_user_pass2, "mypass");
        click(e, R.id.msg_send_btn_send);
        toast("تغییرات با موفقیت انجام شد");
        assertEquals(main.class.getName(), opened(e));
        // The new names are kept in prefs and log in on the server.
        assertEquals("my_name", prefs.getString("user_user", null));
        assertTrue(new conn(ctx).userLogin("my_name", "mypass").containsKey("aucode"));
    }

    @Test
    public void aLaterProfileEditKeepsTheUserNameAndChangesTheNickname() throws Exception {
        StandIn.login("reza", "reza1234");
        Activity e = Robolectric.buildActivity(ProfileEdit.class).setup().get();
        // The form becomes visible once the profile has loaded from the server.
        StandIn.waitFor(() -> e.findViewById(R.id.profile_edit_lnr).getVisibility() == View.VISIBLE);
        // On a later edit the username field is hidden, and sending with nothing typed reports no
        // change yet still goes on to main.
        assertEquals(View.GONE, e.findViewById(R.id.edt_register_user_user).getVisibility());
        assertEquals("نام مستعار : رضا", ((TextView) e.findViewById(R.id.edt_register_user_name)).getHint());
        click(e, R.id.msg_send_btn_send);
        toast("تغییری انجام نشد");
        assertEquals(main.class.getName(), opened(e));

        Activity e2 = Robolectric.buildActivity(ProfileEdit.class).setup().get();
        StandIn.waitFor(() -> e2.findViewById(R.id.profile_edit_lnr).getVisibility() == View.VISIBLE);
        // A new nickname updates user_name in prefs while the username on the server stays the
        // same.
        type(e2, R.id.edt_register_user_name, "Reza Two");
        click(e2, R.id.msg_send_btn_send);
        toast("تغییرات با موفقیت انجام شد");
        assertEquals("Reza Two", prefs.getString("user_name", null));
        assertEquals("reza", new conn(ctx).getProfileData().get("user_user"));
    }

    // ---- main ----

    @Test
    public void mainShowsTheSectionsWithTheirCountsAndOpensOne() throws Exception {
        main m = startMain("manager", "manager1234");
        assertEquals("http://localhost:" + StandIn.server.port(), prefs.getString("svr", null));
        assertEquals(4, splash.user_type);
        // name|new|stored|total: section 4 (مناسبت ها) has 1 SMS, 8 has 2
        assertEquals(List.of("عاشقانه|2|0|2|", "مناسبت ها|1|0|1|", "طنز|2|0|2|", "جملات زیبا|2|0|2|"), rows(m));
        // Row 1 is the section with id 4, which the next screen receives as c_id.
        tapRow(m.list, 1);
        assertEquals(4, StandIn.next(m).getIntExtra("c_id", 0));
    }

    @Test
    public void theProfileButtonShowsTheBadgeAndOpensProfileOrLogin() throws Exception {
        HashMap<String, String> sara = StandIn.login("sara", "sara1234");
        StandIn.login("reza", "reza1234");
        // A message from the second account gives the first account one unread message.
        new conn(ctx).sendMsg("hello sara", sara.get("user_id"));
        main m = startMain("sara", "sara1234");
        // Item 1's action view is the profile button, and onResume makes main refresh its badge.
        View button = menu(m).getItem(1).getActionView();
        m.onResume();
        StandIn.waitFor(() -> ((TextView) button.findViewById(R.id.custom_menu_count1)).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) button.findViewById(R.id.custom_menu_count1)).getText().toString());
        button.performClick();
        assertEquals(Profile.class.getName(), opened(m));

        // With prefs cleared no one is logged in, so the same item shows the login title and icon.
        prefs.edit().clear().commit();
        main out = Robolectric.buildActivity(main.class).setup().get();
        Menu menu = menu(out);
        assertEquals("ورود", menu.getItem(1).getTitle());
        ImageView icon = menu.getItem(1).getActionView().findViewById(R.id.custom_menu_img1);
        assertEquals(R.drawable.img_login_dark, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Shortcuts '3' and '5' both ask for a login, and confirming opens login.
        for (char c : new char[]{'3', '5'}) {
            select(out, c);
            assertTrue(shown().contains("باید وارد سیستم شوید"));
        }
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(login.class.getName(), opened(out));
    }

    @Test
    public void mainsLinksDialogsAndStatistics() throws Exception {
        main m = startMain("reza", "reza1234");
        // Each pair is a menu shortcut and the activity it must open.
        Object[][] links = {{'a', SearchUsers.class}, {'b', UserSettings.class}, {'8', chat.class}};
        for (Object[] l : links) {
            select(m, (Character) l[0]);
            assertEquals(((Class<?>) l[1]).getName(), opened(m));
        }
        // '6' shows the contact dialog, which its close button hides.
        select(m, '6');
        assertTrue(shown().contains("support@smsapp.example|www.smsapp.example|"));
        dialog().findViewById(R.id.donate_close).performClick();
        assertFalse(dialog().isShowing());
        // 'C' shows the terms again, and '9' loads the server's overall totals of 16 SMS and 9
        // users.
        select(m, 'C');
        assertTrue(shown().startsWith("قوانین استفاده از پیامک|"));
        select(m, '9');
        StandIn.waitFor(() -> shown().startsWith("آمار کلی|"));
        assertTrue(shown(), shown().contains("کل پیامک ها : 16\nتعداد کاربران : 9\n"));
    }

    @Test
    public void offlineMainTellsTheUserToConnect() throws Exception {
        StandIn.login("reza", "reza1234");
        StandIn.offline();
        main m = Robolectric.buildActivity(main.class).setup().get();
        // Offline, each of these shortcuts gives the connect toast instead of its action, and the
        // reset keeps one toast from counting for the next shortcut.
        for (char c : new char[]{'3', '5', '7', '8', '9'}) {
            select(m, c);
            StandIn.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("باید به اینترنت متصل شوید"));
            ShadowToast.reset();
        }
    }

    @Test
    public void contactUsSendsEachOfTheFiveKinds() throws Exception {
        main m = startMain("reza", "reza1234");
        String[] titles = {"ارسال نظر", "ارتباط با بخش گفتگوی آنلاین", "ارتباط با بخش پیامک ها", "ارتباط با مدیریت", "ارتباط با پشتیبانی"};
        // Item k of the contact list sends a message of server type k + 1, and a one-character
        // text is refused before anything is sent.
        for (int k = 0; k < 5; k++) {
            select(m, '5');
            shadowOf((AlertDialog) dialog()).clickOnItem(k);
            Dialog feed = dialog();
            assertEquals(titles[k] + "|ارسال|", shown());
            type(feed, R.id.edt_text, "x");
            feed.findViewById(R.id.btnNewSms).performClick();
            toast("پیام شما کمتر از 2 کاراکتر است");
            type(feed, R.id.edt_text, "message " + k);
            feed.findViewById(R.id.btnNewSms).performClick();
            toast("با تشکر ،پیام شما ارسال شد");
            assertFalse(feed.isShowing());
        }
        StandIn.login("admin", "admin1234");
        // As admin, the newest inbox entry of type k + 1 must be message k.
        for (int type = 1; type <= 5; type++)
            assertEquals("message " + (type - 1), new conn(ctx).getAdminInbox(0, type, 10).get(0).get("text"));
    }

    @Test
    public void updatingSectionsDownloadsNewSmsInBatches() throws Exception {
        StandIn.login("admin", "admin1234");
        conn admin = new conn(ctx);
        // 25 jokes are posted to section 7 and accepted, so the update has more to fetch.
        for (int k = 0; k < 25; k++)
            admin.sendSmsBoxAccept(admin.sendSms("joke number " + k, "7", "1").get("box_id"));
        main m = startMain("sara", "sara1234");
        select(m, '7');
        AlertDialog choose = (AlertDialog) dialog();
        assertTrue(shown().startsWith("بخش های مورد نظر خود را انتخاب کنید:|عاشقانه|"));
        // Every row starts checked, so tapping all eight unchecks them and confirming reports that
        // none was chosen.
        for (int k = 0; k < 8; k++)
            tapRow(choose.getListView(), k);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("هیچ بخشی انتخاب نشده است");

        select(m, '7');
        button(AlertDialog.BUTTON_POSITIVE);
        StandIn.waitFor(() -> !m.updateAll && m.mProgressDialog != null && !m.mProgressDialog.isShowing() && m.getCount > 0);
        assertEquals(41, m.getCount.intValue());
        assertEquals(41, m.mProgressDialog.getMax());
        fn f = new fn(ctx);
        assertEquals(27, f.getSmsCount(7));
        assertEquals(3, f.getSmsCount(2));
        StandIn.waitFor(() -> rows(m).get(2).equals("طنز|0|27|27|"));

        // A second update finds nothing new.
        select(m, '7');
        button(AlertDialog.BUTTON_POSITIVE);
        toast("پیامک جدیدی وجود ندارد");
    }

    @Test
    public void cancellingTheSectionUpdateStopsBetweenBatches() throws Exception {
        StandIn.login("admin", "admin1234");
        conn admin = new conn(ctx);
        // 60 accepted jokes give the update more than one batch to fetch.
        for (int k = 0; k < 60; k++)
            admin.sendSmsBoxAccept(admin.sendSms("joke number " + k, "7", "1").get("box_id"));
        main m = startMain("sara", "sara1234");
        select(m, '7');
        button(AlertDialog.BUTTON_POSITIVE);
        // the task's dialog shows and is cancelled in one turn of the main looper, before any batch can end
        long end = System.currentTimeMillis() + 15000;
        // isIdle keeps runOneTask off an empty queue, and the loop also gives up after 15 s.
        while ((m.mProgressDialog == null || !m.mProgressDialog.isShowing()) && System.currentTimeMillis() < end)
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                shadowOf(Looper.getMainLooper()).runOneTask();
        // Cancelling through the dialog's own listener must end the update with at most 20 of
        // section 7's SMS stored.
        shadowOf(m.mProgressDialog).getOnCancelListener().onCancel(m.mProgressDialog);
        StandIn.waitFor(() -> !m.updateAll && !m.mProgressDialog.isShowing());
        assertTrue(new fn(ctx).getSmsCount(7) <= 20);
        StandIn.waitFor(() -> rows(m).get(2).startsWith("طنز|"));
    }

    @Test
    public void backupAndRestoreTheLocalSms() throws Exception {
        main m = startMain("sara", "sara1234");
        // The backup is taken while section 2 stores nothing, the update then stores 3, and
        // restoring the backup brings the count back to 0.
        select(m, 'A');
        button(AlertDialog.BUTTON_POSITIVE);
        toast("نسخه پشتیبان با موفقیت بر روی کارت حافظه ذخیره شد");
        select(m, '7');
        button(AlertDialog.BUTTON_POSITIVE);
        StandIn.waitFor(() -> new fn(ctx).getSmsCount(2) == 3 && !m.updateAll);
        select(m, 'B');
        button(AlertDialog.BUTTON_POSITIVE);
        toast("کلیه اطلاعات با موفقیت بازگردانی شد");
        assertEquals(0, new fn(ctx).getSmsCount(2));
        StandIn.waitFor(() -> rows(m).get(0).equals("عاشقانه|2|0|2|"));
    }

    @Test
    public void staffEntriesFollowTheUserTypeAndOpenTheirScreens() throws Exception {
        // Each row holds an account, its password and the staff shortcuts its menu must have, and
        // a failure message names the account and shortcut.
        String[][] users = {{"reza", "reza1234", ""}, {"smschat", "smschat1234", "D"}, {"imgmod", "imgmod1234", "E"}, {"admin", "admin1234", "DEF"}};
        main m = null;
        for (String[] u : users) {
            m = startMain(u[0], u[1]);
            Menu menu = menu(m);
            for (char c : "DEF".toCharArray())
                assertEquals(u[0] + c, u[2].indexOf(c) >= 0, find(menu, c) != null);
        }
        // The last main built is the admin's, which has all three shortcuts.
        Object[][] screens = {{'D', SmsAdmin.class}, {'E', AdminUserImg.class}, {'F', Admin.class}};
        for (Object[] s : screens) {
            select(m, (Character) s[0]);
            assertEquals(((Class<?>) s[1]).getName(), opened(m));
        }
    }

    @Test
    public void adminOpensEachStaffScreen() throws Exception {
        StandIn.login("admin", "admin1234");
        Activity a = Robolectric.buildActivity(Admin.class).setup().get();
        // Each button must open its staff screen, and the last one, the group list, also carries
        // admin = 1.
        Object[][] buttons = {{R.id.admin_btn_show_msg_report, MsgReports.class}, {R.id.admin_btn_show_msg_users_lock, MsgLockedUsers.class},
                {R.id.admin_btn_show_users_exchange, AdminUserExchange.class}, {R.id.admin_btn_show_group_report, GroupMsgReports.class},
                {R.id.admin_btn_show_group_list, GroupsList.class}};
        Intent last = null;
        for (Object[] b : buttons) {
            a.findViewById((Integer) b[0]).performClick();
            last = StandIn.next(a);
            assertEquals(((Class<?>) b[1]).getName(), last.getComponent().getClassName());
        }
        assertEquals(1, last.getIntExtra("admin", 0));
        // The home item finishes Admin.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    @Test
    public void exitAndTheSecondBackPressLeaveMain() throws Exception {
        main m = startMain("reza", "reza1234");
        // The first back press only warns with a toast, and the second finishes main.
        m.onBackPressed();
        toast("برای خروج دوباره کلید بازگشت را فشار دهید");
        assertFalse(m.isFinishing());
        m.onBackPressed();
        assertTrue(m.isFinishing());

        main m2 = Robolectric.buildActivity(main.class).setup().get();
        // '4' finishes main at once.
        select(m2, '4');
        assertTrue(m2.isFinishing());
    }

    // ---- service ----

    @Test
    public void serviceNotifiesNewMessagesAndFriendRequests() throws Exception {
        // The second account sends a message and a friend request to the first, which then logs in
        // again so the service polls for it.
        HashMap<String, String> sara = StandIn.login("sara", "sara1234");
        StandIn.login("reza", "reza1234");
        conn reza = new conn(ctx);
        reza.sendMsg("hi sara", sara.get("user_id"));
        reza.sendFriendAdd(sara.get("user_id"));
        StandIn.login("sara", "sara1234");
        ServiceController<service> poller = Robolectric.buildService(service.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The start_check broadcast makes the service poll at once, without waiting for its timer.
        ctx.sendBroadcast(new Intent("start_check"));
        StandIn.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2);
        // One notification for each kind, each carrying its count in the ticker and opening the
        // inbox or the friend requests screen.
        Notification msg = shadowOf(nm).getNotification(0), friend = shadowOf(nm).getNotification(1);
        assertEquals("1 پیام جدید", msg.tickerText);
        assertEquals(Inbox.class.getName(), shadowOf(msg.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("1 درخواست دوستی", friend.tickerText);
        assertEquals(FriendsRequest.class.getName(), shadowOf(friend.contentIntent).getSavedIntent().getComponent().getClassName());
        // The first start's Timer is kept so it can be checked after the second start, since
        // Timer.schedule throws IllegalStateException once a Timer has been cancelled.
        Timer first = poller.get().timer;
        poller.startCommand(0, 2).destroy(); // its Timer would poll on into later tests
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() { public void run() {} }, 0)); // started again, the first poller stopped
    }
}
