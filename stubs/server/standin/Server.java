package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in for the app's backend server, which can't be had: a small working replacement, JDK only.
 * <p>
 * It answers every path of RestService (under /server/v1/, or any path by its last segment), in the wire format
 * that conn and it share (form field or query "data" as a JSON object, the aucode in the Authorization header,
 * replies as a JSON object or array, a refusal as {"error": text}), and the URLs the app loads itself:
 * /chk.json (this server's own address), /imgs/img.php, /files/get_file.php, /files/upload.php, /ads/...,
 * /pic/n.png, /pay/pay.php (always unpaid) and /apps/Payamak.apk. It answers by path whatever host was asked,
 * so the app reaches it through http.proxyHost/http.proxyPort.
 * <p>
 * It does the real work on what it is sent, kept in memory and seeded at start from data.txt beside it (the SMS
 * sections and some SMS, staff accounts, the app's current version, the chat rooms, the ads): users register and
 * log in, send SMS for review, rate and report them, exchange private messages with delivery marks, run groups,
 * talk in chat rooms, add and block friends, upload pictures that staff review; staff moderate all of it.
 * Ads and payment are not rebuilt: the ads are plain one-colour images, and every purchase is refused for want
 * of money unless a test credited the account with {@link #credit}. A password recovery writes the new password
 * to this server's log; no mail is sent.
 * <p>
 * Alone: {@code javac -encoding UTF-8 -d target/standin stubs/server/standin/*.java && java -cp target/standin
 * standin.Server 8080}. In-process: {@code Server.start(0)} (a free port), {@link #port()}, {@link #stop()}.
 */
public final class Server {

    interface Api {
        Object run(Req r) throws Exception;
    }

    private final Store st = new Store();
    private final Map<String, Api> apis = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    /** Starts a server seeded from data.txt on the port (0: a free one). */
    public static Server start(int port) throws IOException {
        Server s = new Server();
        try (InputStream in = Store.dataFile()) {
            s.st.load(in);
        }
        SmsApi.register(s.apis);
        UserApi.register(s.apis);
        SocialApi.register(s.apis);
        MsgApi.register(s.apis);
        ChatApi.register(s.apis);
        PictureApi.register(s.apis);
        s.http = HttpServer.create(new InetSocketAddress(port), 0);
        s.http.createContext("/", s::handle);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Adds money to the account with this user name: payments are not rebuilt, and only a test's own call pays. */
    public void credit(String userName, long amount) {
        synchronized (st) {
            st.byName(userName).money += amount;
        }
    }

    public static void main(String[] args) throws IOException {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server on http://localhost:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            fields(ex.getRequestURI().getRawQuery(), p);
            fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            if (path.equals("/chk.json")) {
                json(ex, Store.row("svr", "http://localhost:" + port()));
                return;
            }
            PictureApi.Raw raw;
            synchronized (st) {
                raw = PictureApi.serve(st, path, p);
            }
            if (raw != null) {
                if (raw.status == 302)
                    ex.getResponseHeaders().set("Location", raw.type);
                else
                    ex.getResponseHeaders().set("Content-Type", raw.type);
                reply(ex, raw.status, raw.body);
                return;
            }
            Api api = apis.get(path.substring(path.lastIndexOf('/') + 1));
            if (api == null) {
                reply(ex, 404, new byte[0]);
                return;
            }
            Object out;
            synchronized (st) {
                try {
                    out = api.run(new Req(st, p, ex.getRequestHeaders().getFirst("Authorization")));
                } catch (Req.Refusal e) {
                    out = Store.row("error", e.getMessage());
                }
            }
            json(ex, out);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Adds the fields of a query or a url-encoded form. */
    private static void fields(String s, Map<String, String> p) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void json(HttpExchange ex, Object out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(ex, 200, Json.write(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }
}
