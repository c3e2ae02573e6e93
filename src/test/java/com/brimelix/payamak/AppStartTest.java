/*
 * Checks where splash sends a fresh start, online and offline, then opens every activity with the
 * extras its callers put in the intent and takes it through its whole lifecycle. Before each test
 * StandIn.start runs, and `next` polls the shadow for the first activity the screen starts.
 */
package com.brimelix.payamak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start, and every screen opening with the extras its callers give. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void server() throws Exception {
        StandIn.start();
    }

    private static String next(Activity a) throws InterruptedException {
        // A one-element array, because the lambda cannot assign to a local variable; it keeps the
        // intent that ended the wait.
        Intent[] next = new Intent[1];
        StandIn.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    @Test
    public void aNewInstallIsSentToRegister() throws Exception {
        assertEquals(Register.class.getName(), next(Robolectric.buildActivity(splash.class).setup().get()));
    }

    @Test
    public void offlineWithNothingStoredGoesToLogin() throws Exception {
        // Offline with no stored login, splash goes to login instead of Register.
        StandIn.offline();
        assertEquals(login.class.getName(), next(Robolectric.buildActivity(splash.class).setup().get()));
    }

    @Test
    public void everyScreenOpensWithItsCallersExtras() {
        // Each row is a class followed by key/value pairs of extras; an Integer value becomes an
        // int extra and anything else a String, matching what each screen reads.
        Object[][] screens = {
                {Admin.class}, {AdminInbox.class, "type", 2}, {AdminShowGroups.class, "group_id", 1, "group_name", "g"},
                {AdminUserExchange.class}, {AdminUserImg.class}, {ChatAdmin.class}, {Friends.class}, {FriendsRequest.class},
                {GroupMsgReports.class}, {Groups.class, "group_id", 1, "group_name", "g"}, {GroupsInfo.class, "group_id", 1, "group_name", "g"},
                {GroupsList.class, "admin", 1}, {ImgReceivedShow.class, "user_id", "2", "file_id", "3", "type", "1"}, {Inbox.class},
                {LockedUsers.class}, {MainTabs.class}, {MsgLockedUsers.class}, {MsgReports.class}, {MutedUsers.class}, {PayManagement.class},
                {PrivateMsg.class, "user_id", 2, "user_name", "u"}, {Profile.class}, {ProfileEdit.class}, {Register.class}, {SearchUsers.class},
                {SentSms.class}, {Sms.class, "c_id", 1}, {SmsAdmin.class}, {UserImgManage.class, "user_id", "1", "type", 1},
                {UserImgShow.class, "user_id", "1", "type", "1"}, {UserImgs.class}, {UserInfo.class, "u_id", "1"},
                {UserSentSms.class, "user_id", 1}, {UserSettings.class}, {chat.class}, {login.class}, {main.class},
                {serviceShow.class, "code", 1, "private_id", 2, "user_name", "u"}, {smsList.class, "c_id", 1}, {splash.class}};
        List<String> failed = new ArrayList<>();
        for (Object[] s : screens) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), (Class<?>) s[0]);
            // Steps by two over the pairs: k is a key and k + 1 its value, so an odd-length row
            // would index past its end.
            for (int k = 1; k < s.length; k += 2)
                if (s[k + 1] instanceof Integer)
                    i.putExtra((String) s[k], (Integer) s[k + 1]);
                else
                    i.putExtra((String) s[k], (String) s[k + 1]);
            // Failures are collected rather than thrown, so one run names every screen that fails
            // to open or close.
            try {
                ActivityController<? extends Activity> c = Robolectric.buildActivity(((Class<?>) s[0]).asSubclass(Activity.class), i).setup();
                // Runs to destroy, so errors in pause, stop or destroy are caught as well as in
                // setup.
                c.pause().stop().destroy();
            } catch (Throwable t) {
                failed.add(((Class<?>) s[0]).getSimpleName() + ": " + t);
            }
        }
        // The message lists each failing screen with its error.
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
