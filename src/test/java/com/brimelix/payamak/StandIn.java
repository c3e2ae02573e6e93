package com.brimelix.payamak;

import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

/** Test support: a fresh stand-in server for each test, the proxy setting that points the app's hosts at it,
 *  a user logged in as login.java stores one, a wait that runs the main looper while workers answer, and the
 *  job tests' shared looks at what screens show and do. */
final class StandIn {

    /**
     * Refers only to the server from the latest start; tests read its port from here.
     */
    static Server server;

    static Server start() throws Exception {
        // The previous test's server is stopped first, so servers from earlier tests don't keep
        // running alongside the new one.
        if (server != null)
            server.stop();
        // The real port is read back through port() for the proxy setting below, so no fixed port
        // is assumed.
        server = Server.start(0);
        // These standard JVM properties route plain http requests through localhost:port, so the
        // app's own host names never have to resolve.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Logs in through conn and keeps the session in prefs "p", as login.java does. */
    static HashMap<String, String> login(String user, String pass) {
        Context ctx = RuntimeEnvironment.getApplication();
        // The map conn returns supplies the six keys copied below, so a failed login leaves them
        // without string values.
        HashMap<String, String> m = new conn(ctx).userLogin(user, pass);
        SharedPreferences.Editor e = ctx.getSharedPreferences("p", Context.MODE_PRIVATE).edit();
        for (String k : new String[]{"aucode", "user_id", "user_user", "user_name", "user_email", "user_date"})
            e.putString(k, m.get(k));
        // commit writes synchronously, so a screen built right after this call already reads the
        // session.
        e.commit();
        return m;
    }

    /** The texts of the visible, non-empty TextViews under v, each followed by '|'. */
    static String texts(View v) {
        // The walk is depth-first in child order, so the output follows layout order. A hidden
        // ViewGroup skips its whole subtree.
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('|');
        if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Polls for up to 15 s. Each turn first runs what worker threads posted to the main looper,
     * then checks done, then sleeps 20 ms so those threads can answer. On timeout it fails the
     * test with an AssertionError.
     */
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

    /** Runs the main looper for ms milliseconds. */
    static void idle(long ms) throws InterruptedException {
        // Unlike waitFor, this never fails and always runs for the full time.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper();
    }

    /** Waits for a toast of that text, shown now or before. */
    static void toast(String text) throws InterruptedException {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /** Waits for the next screen that a starts, and gives its intent. */
    static Intent next(Activity a) throws InterruptedException {
        // The one-element array lets the lambda hand the intent out. getNextStartedActivity
        // consumes each started intent, so the one it finds is kept rather than asked for again.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    static View row(ListView l, int pos) {
        // With no view to reuse, the adapter builds the row afresh, so the list need not be laid
        // out.
        return l.getAdapter().getView(pos, null, l);
    }

    static void waitRows(ListView l, int n) throws InterruptedException {
        // Footer views count in the adapter, so they are subtracted: 10 data rows plus a loading
        // footer count 11 and match n = 10.
        waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() - l.getFooterViewsCount() == n);
    }

    /** The phone loses its network; the one it had is returned for online. */
    static NetworkInfo offline() {
        NetworkInfo net = connectivity().getActiveNetworkInfo();
        // With no active network, the shadowed ConnectivityManager reports the phone as offline.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        return net;
    }

    static void online(NetworkInfo net) {
        shadowOf(connectivity()).setActiveNetworkInfo(net);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The HTTP status a URL answers with; -1 when it can't be reached. */
    static int status(String url) {
        try {
            return ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode();
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
