package standin;

import java.util.HashMap;
import java.util.Map;

/** One request to the stand-in server: its query and form fields, its aucode, and the user they name. */
final class Req {

    static final String NOT_LOGGED = "ابتدا باید وارد سیستم شوید";
    static final String NOT_ALLOWED = "شما اجازه انجام این عملیات را ندارید";
    static final String NOT_FOUND = "مورد درخواستی یافت نشد";
    static final String NO_MONEY = "موجودی حساب شما کافی نیست";

    /** A refusal: the reply becomes {"error": message}. */
    static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    final Store st;
    private final Map<String, String> p;
    private final String auth;
    private Map<String, Object> data;

    Req(Store st, Map<String, String> p, String auth) {
        this.st = st;
        this.p = p;
        this.auth = auth;
    }

    String s(String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    int i(String key) {
        try {
            return Integer.parseInt(s(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The JSON object of the form field or query "data". */
    @SuppressWarnings("unchecked")
    Map<String, Object> data() {
        if (data == null) {
            try {
                Object o = Json.parse(s("data"));
                data = o instanceof Map ? (Map<String, Object>) o : new HashMap<>();
            } catch (RuntimeException e) {
                data = new HashMap<>();
            }
        }
        return data;
    }

    String d(String key) {
        Object v = data().get(key);
        return v == null ? "" : v.toString().trim();
    }

    /** The user that the Authorization header (or, on the header-less posts, data's aucode) names; null if none. */
    Store.User find() {
        Store.User u = st.byAucode(auth != null && !auth.isEmpty() ? auth : d("aucode"));
        if (u != null)
            u.seen = Store.now();
        return u;
    }

    Store.User need() {
        Store.User u = find();
        if (u == null)
            throw new Refusal(NOT_LOGGED);
        if (u.locked)
            throw new Refusal("دسترسی شما قفل شده است: " + u.lockReason);
        return u;
    }

    Store.User staff(int... types) {
        Store.User u = need();
        for (int t : types)
            if (u.type == t)
                return u;
        throw new Refusal(NOT_ALLOWED);
    }

    static <T> T found(T t) {
        if (t == null)
            throw new Refusal(NOT_FOUND);
        return t;
    }

    static Map<String, Object> done() {
        return Store.row("result_msg", "");
    }
}
