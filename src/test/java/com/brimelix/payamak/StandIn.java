package com.brimelix.payamak;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.Server;

/** Test support: a fresh stand-in server for each test, the proxy setting that points the app's hosts at it,
 *  a user logged in as login.java stores one, and a wait that runs the main looper while workers answer. */
final class StandIn {

    static Server server;

    static Server start() throws Exception {
        if (server != null)
            server.stop();
        server = Server.start(0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Logs in through conn and keeps the session in prefs "p", as login.java does. */
    static HashMap<String, String> login(String user, String pass) {
        Context ctx = RuntimeEnvironment.getApplication();
        HashMap<String, String> m = new conn(ctx).userLogin(user, pass);
        SharedPreferences.Editor e = ctx.getSharedPreferences("p", Context.MODE_PRIVATE).edit();
        for (String k : new String[]{"aucode", "user_id", "user_user", "user_name", "user_email", "user_date"})
            e.putString(k, m.get(k));
        e.commit();
        return m;
    }

    /** The texts of the visible, non-empty TextViews under v, each followed by '|'. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('|');
        if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
