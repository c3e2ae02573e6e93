/*
 * Checks how conn turns HTTP replies into maps, lists and counts, what it puts on the wire, and
 * that failures give empty results instead of exceptions. A JDK HttpServer on a free localhost
 * port answers every path. Its handler strips /server/v1/ to get an endpoint name and records that
 * request's Authorization header, raw query and body in seen under "name auth", "name query" and
 * "name body". It replies with replies.get(name), or {} when none is set; a reply of exactly "500"
 * is sent with status 500 instead of 200.
 */
package com.brimelix.payamak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnTest {

    HttpServer server;
    Map<String, String> replies = new HashMap<>();
    Map<String, String> seen = new HashMap<>();
    Context ctx;

    @Before
    public void startServer() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Stored before any conn is built; requests are then checked for it in the Authorization
        // header.
        ctx.getSharedPreferences("p", Context.MODE_PRIVATE).edit().putString("aucode", "au-42").commit();
        // Port 0 lets the system pick a free port; connect() reads the actual one back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String name = ex.getRequestURI().getPath().replace("/server/v1/", "");
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            seen.put(name + " auth", ex.getRequestHeaders().getFirst("Authorization"));
            seen.put(name + " query", ex.getRequestURI().getRawQuery());
            seen.put(name + " body", body.toString("UTF-8"));
            String reply = replies.getOrDefault(name, "{}");
            byte[] bytes = reply.getBytes("UTF-8");
            // The length comes from the bytes rather than the characters, since Persian text takes
            // more bytes.
            ex.sendResponseHeaders(reply.equals("500") ? 500 : 200, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    conn connect() {
        // Uses the conn constructor that takes a base URL, so every request reaches this server.
        return new conn(ctx, "http://localhost:" + server.getAddress().getPort() + "/server/v1");
    }

    static String param(String form, String key) throws Exception {
        // Splits form-encoded text on & and returns the decoded value of the first pair with this
        // key, or null if none. For example, "data=%5B1%5D&x=2" with key data gives [1].
        for (String pair : form.split("&"))
            if (pair.startsWith(key + "="))
                return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
        return null;
    }

    @Test
    public void repliesBecomeMapsListsAndCounts() {
        replies.put("get_sms_data", "{\"count\":12,\"last\":\"40\",\"ok\":true,\"inner\":{\"a\":1},\"gone\":null}");
        replies.put("get_sms", "[{\"sms_id\":7,\"sms_text\":\"سلام\"},{\"sms_id\":8}]");
        replies.put("get_notify_count", "{\"count\":3}");
        replies.put("get_cats_new_sms_count", "[4,0]");
        conn c = connect();

        HashMap<String, String> data = c.getSmsData(1);
        // Numbers, booleans and nested objects all come back as their JSON text, and null fields
        // are dropped.
        assertEquals("12", data.get("count"));
        assertEquals("40", data.get("last"));
        assertEquals("true", data.get("ok"));
        assertEquals("{\"a\":1}", data.get("inner"));
        assertFalse(data.containsKey("gone"));

        // The null argument leaves the end parameter out of the query, as the next test checks.
        ArrayList<HashMap<String, String>> rows = c.getSms(1, 7, null, 20);
        assertEquals(2, rows.size());
        assertEquals("7", rows.get(0).get("sms_id"));
        assertEquals("سلام", rows.get(0).get("sms_text"));

        assertEquals(Integer.valueOf(3), c.getNotifyCount());
        // An array reply becomes a list of Integers.
        assertEquals(Arrays.asList(4, 0), c.getCatsNewSmsCount(new ArrayList<>(Arrays.asList(50, 60)), new ArrayList<>(Arrays.asList(1, 2))));
    }

    @Test
    public void requestsCarryTheAucodeAndTheDataField() throws Exception {
        conn c = connect();
        c.getSms(3, 10, null, 20);
        assertEquals("au-42", seen.get("get_sms auth"));
        String query = seen.get("get_sms query");
        assertTrue(query, query.contains("c_id=3") && query.contains("from=10") && query.contains("limit=20") && !query.contains("end="));

        c.getCatsNewSmsCount(new ArrayList<>(Arrays.asList(50, 60)), new ArrayList<>(Arrays.asList(1, 2)));
        // Both lists travel as one JSON object in the data query parameter.
        JSONObject counts = new JSONObject(param(seen.get("get_cats_new_sms_count query"), "data"));
        assertEquals("[50,60]", counts.getJSONArray("last_ids").toString());
        assertEquals("[1,2]", counts.getJSONArray("cat_ids").toString());

        c.userLogin("ali", "رمز");
        // Login sends no Authorization header; the credentials go into the form body under data.
        assertEquals(null, seen.get("user_login auth"));
        JSONObject login = new JSONObject(param(seen.get("user_login body"), "data"));
        assertEquals("ali", login.getString("user_user"));
        assertEquals("رمز", login.getString("user_pass"));

        c.getProfileData();
        // The profile request also carries the aucode inside its data body.
        assertEquals("au-42", new JSONObject(param(seen.get("get_profile_data body"), "data")).getString("aucode"));

        c.getPrivateMsg(5, 90, 1);
        query = seen.get("get_private_msg query");
        assertTrue(query, query.contains("u_id=5") && query.contains("start=90"));
    }

    @Test
    public void failuresGiveEmptyResultsNotExceptions() throws Exception {
        replies.put("get_sms_data", "not json");
        replies.put("get_sms", "500");
        conn c = connect();
        // An unparseable reply gives an empty map, and a 500 gives an empty list.
        assertTrue(c.getSmsData(1).isEmpty());
        assertTrue(c.getSms(1, 1, null, 20).isEmpty());

        int port;
        // Opening and then closing a socket on a free port leaves nothing listening there, so
        // every call below fails to connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        conn nobody = new conn(ctx, "http://localhost:" + port + "/server/v1");
        assertTrue(nobody.getUserProfile().isEmpty());
        assertTrue(nobody.getUserInbox().isEmpty());
        assertEquals(Integer.valueOf(0), nobody.getNotifyCount());
        assertTrue(nobody.getCatsNewSmsCount(new ArrayList<>(), new ArrayList<>()).isEmpty());
        // Calls that return a boolean report false.
        assertFalse(nobody.sendUserImgRemove("1", "1"));
    }

    @Test
    public void aRefusalIsToastedAndGivesNoSuccessKeys() {
        replies.put("user_login", "{\"error\":\"نام کاربری یا رمز اشتباه است\"}");
        replies.put("get_user_friends", "{\"error\":\"اجازه ندارید\"}");
        conn c = connect();

        HashMap<String, String> login = c.userLogin("ali", "x");
        assertFalse(login.containsKey("aucode"));
        // The toast is posted to the main looper, so it must be idled before the text can be read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("نام کاربری یا رمز اشتباه است", ShadowToast.getTextOfLatestToast());

        // A refused list call returns an empty list and toasts the error as well.
        assertTrue(c.getUserFriends(0, 20).isEmpty());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("اجازه ندارید", ShadowToast.getTextOfLatestToast());
    }
}
