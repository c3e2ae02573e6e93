/*
 * Registers handlers by endpoint name that read and change the shared Store: SMS sections,
 * published SMS, submissions waiting for review, votes, reports, the counter and ads. A submission
 * lives as a Box until a reviewer accepts it, which copies it into a new Sms with a fresh id and
 * drops the Box. Rejecting only sets the Box to state 2 with the reason, and the sender can put it
 * back to state 0. Once an SMS's reports reach REPORTS_TO_DELETE entries, it is removed and a
 * deletion row is logged, which clients poll by rep_id. Reviewers of type 3 and 23 are limited to
 * the sections in their cats list.
 */
package standin;

import static standin.Req.done;
import static standin.Req.found;
import static standin.Store.row;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.Req.Refusal;
import standin.Store.Box;
import standin.Store.Cat;
import standin.Store.Sms;
import standin.Store.User;

/** SMS sections, SMS, rates and reports, submissions and their review, ads and the overall counter. */
final class SmsApi {

    /** The user types that review SMS (main.java's "Manage SMS"). */
    static final int[] REVIEW = {3, 23, 4, 5};
    /** Reports from this many users delete an SMS. */
    static final int REPORTS_TO_DELETE = 3;

    static void register(Map<String, Server.Api> m) {
        m.put("get_sms_cats", r -> r.st.cats.stream().filter(c -> under(r.st, c, r.i("cat_pid")))
                .map(c -> row("cat_id", c.id, "cat_pid", c.pid, "cat_name", c.name, "cat_loc", c.loc, "cat_count", count(r.st, c.id)))
                .collect(Collectors.toList()));
        m.put("get_sms_cat_count", r -> r.st.cats.stream().sorted(Comparator.comparingInt(c -> c.id))
                .map(c -> row("cat_id", c.id, "cat_count", count(r.st, c.id))).collect(Collectors.toList()));
        m.put("get_cats_new_sms_count", r -> {
            List<?> last = (List<?>) r.data().getOrDefault("last_ids", List.of());
            List<?> cats = (List<?>) r.data().getOrDefault("cat_ids", List.of());
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < cats.size(); i++) {
                int cat = ((Number) cats.get(i)).intValue(), from = i < last.size() ? ((Number) last.get(i)).intValue() : 0;
                out.add(r.st.sms.stream().filter(s -> s.cat == cat && s.id > from).count());
            }
            return out;
        });
        m.put("get_sms_data", r -> {
            List<Sms> in = r.st.sms.stream().filter(s -> s.cat == r.i("c_id")).collect(Collectors.toList());
            return row("count", in.size(), "last", in.stream().mapToInt(s -> s.id).max().orElse(0),
                    "first", in.stream().mapToInt(s -> s.id).min().orElse(0));
        });
        // Newest first: the ids below from (all when from is left out) and above end.
        m.put("get_sms", r -> rows(r.st, Store.page(r.st.sms, s -> s.id, s -> s.cat == r.i("c_id") && s.id > r.i("end"),
                r.i("from"), r.i("limit"), true)));
        m.put("get_sms_rate", r -> Store.page(r.st.sms, s -> s.id, s -> s.cat == r.i("c_id") && s.id >= r.i("end"),
                r.i("from"), r.i("limit"), true).stream()
                .map(s -> row("sms_id", s.id, "rate", up(s) - down(s), "rate_up", up(s), "rate_down", down(s))).collect(Collectors.toList()));
        // Oldest first: the ids above from, for the section update.
        m.put("get_sms_update", r -> rows(r.st, Store.page(r.st.sms, s -> s.id, s -> s.cat == r.i("c_id"), r.i("from"), r.i("limit"), false)));
        m.put("get_search_sms", r -> {
            String text = r.s("text").trim().toLowerCase();
            if (text.isEmpty())
                return List.of();
            return rows(r.st, Store.page(r.st.sms, s -> s.id, s -> (r.i("c_id") == 0 || s.cat == r.i("c_id"))
                    && s.text.toLowerCase().contains(text), 0, r.i("limit"), true));
        });
        m.put("get_top_sms", r -> rows(r.st, r.st.sms.stream().filter(s -> r.i("c_id") == 0 || s.cat == r.i("c_id"))
                .sorted(Comparator.comparingInt((Sms s) -> up(s) - down(s)).thenComparingInt(s -> s.id).reversed())
                .limit(Math.max(r.i("limit"), 1)).collect(Collectors.toList())));
        // code 1: id is the user's id; code 2: id is one of the user's SMS.
        m.put("get_user_sms", r -> {
            int user = r.i("code") == 2 ? found(sms(r.st, r.i("id"))).user : r.i("id");
            return rows(r.st, Store.page(r.st.sms, s -> s.id, s -> s.user == user && (r.i("c_id") == 0 || s.cat == r.i("c_id")),
                    r.i("from"), r.i("limit"), true));
        });
        m.put("get_sms_rate_list", r -> found(sms(r.st, r.i("sms_id"))).votes.entrySet().stream()
                .map(e -> row("user_id", e.getKey(), "user_name", r.st.name(e.getKey()), "rate_value", e.getValue()))
                .collect(Collectors.toList()));
        m.put("get_sms_accept_admin", r -> {
            r.staff(REVIEW);
            Sms s = found(sms(r.st, r.i("sms_id")));
            return row("user_name", r.st.name(s.acceptedBy), "date", Store.time(s.acceptedAt));
        });
        m.put("get_sms_delete_ids", r -> r.st.deletions.stream().filter(d -> d[0] > r.i("rep_max"))
                .map(d -> row("rep_id", d[0], "sms_id", d[1])).collect(Collectors.toList()));
        m.put("send_sms_rate", r -> {
            User u = r.need();
            Sms s = found(sms(r.st, r.i("sms_id")));
            if (s.votes.containsKey(u.id))
                throw new Refusal("شما قبلا به این پیامک امتیاز داده اید");
            // Any positive rate_value counts as an up-vote; anything else, including 0 or an
            // unparsable value, counts as a down-vote. Each user can vote only once per SMS.
            s.votes.put(u.id, r.i("rate_value") > 0 ? 1 : -1);
            return row("result_msg", "", "rate", up(s) - down(s), "rate_up", up(s), "rate_down", down(s));
        });
        m.put("send_sms_report", r -> {
            User u = r.need();
            Sms s = found(sms(r.st, r.i("sms_id")));
            s.reports.add(u.id);
            if (s.reports.size() >= REPORTS_TO_DELETE) {
                r.st.sms.remove(s);
                r.st.deletions.add(new int[] {r.st.next(), s.id});
            }
            return done();
        });
        // code 3 asks whether the text is already an SMS; other codes send it for review.
        m.put("send_sms", r -> {
            String text = r.s("text").trim();
            if (r.i("code") == 3) {
                r.staff(REVIEW);
                for (Sms s : r.st.sms)
                    if (s.text.trim().equalsIgnoreCase(text))
                        return row("result_msg", "این پیامک تکراری است: بخش " + r.st.cat(s.cat).name + " (شماره " + s.id + ")");
                return row("result_msg", "پیامک تکراری یافت نشد");
            }
            User u = r.need();
            if (text.isEmpty())
                throw new Refusal("متن پیامک خالی است");
            found(r.st.cat(r.i("c_id")));
            Box b = new Box();
            b.id = r.st.next();
            b.user = u.id;
            b.cat = r.i("c_id");
            b.text = text;
            b.date = Store.now();
            r.st.boxes.add(b);
            return row("result_msg", "پیامک شما ارسال شد و پس از بررسی نمایش داده می شود", "box_id", b.id);
        });
        m.put("get_sent_sms", r -> {
            User u = r.need();
            return boxes(r.st, Store.page(r.st.boxes, b -> b.id, b -> b.user == u.id, r.i("from"), r.i("limit"), true));
        });
        m.put("send_sent_sms_review", r -> {
            Box b = ownBox(r);
            b.state = 0;
            b.reason = "";
            return done();
        });
        m.put("send_sent_sms_remove", r -> {
            r.st.boxes.remove(ownBox(r));
            return done();
        });
        m.put("get_user_sent_sms", r -> {
            r.staff(REVIEW);
            return boxes(r.st, Store.page(r.st.boxes, b -> b.id, b -> b.user == r.i("user_id")
                    && (r.i("cat_id") == 0 || b.cat == r.i("cat_id")), r.i("from"), r.i("limit"), true));
        });
        m.put("get_user_sent_sms_cats", r -> r.st.cats.stream()
                .filter(c -> r.st.sms.stream().anyMatch(s -> s.cat == c.id && s.user == r.i("user_id")))
                .map(c -> row("cat_id", c.id, "cat_name", c.name,
                        "cat_count", r.st.sms.stream().filter(s -> s.cat == c.id && s.user == r.i("user_id")).count()))
                .collect(Collectors.toList()));
        // The oldest waiting submission in the reviewer's sections, one at a time, with the number waiting.
        m.put("get_admin_sms_box_list", r -> {
            User u = r.staff(REVIEW);
            List<Box> waiting = r.st.boxes.stream().filter(b -> b.state == 0 && mayReview(u, b.cat)).collect(Collectors.toList());
            if (waiting.isEmpty())
                return row("count", 0);
            // Only the first waiting box in the store's list order is returned, with the total
            // waiting count added to its row.
            Map<String, Object> out = boxes(r.st, waiting.subList(0, 1)).get(0);
            out.put("count", waiting.size());
            return out;
        });
        m.put("send_sms_box_accept", r -> {
            User u = r.staff(REVIEW);
            Box b = reviewBox(r, u);
            Sms s = new Sms();
            s.id = r.st.next();
            s.cat = b.cat;
            s.user = b.user;
            s.text = b.text;
            s.acceptedBy = u.id;
            s.date = s.acceptedAt = Store.now();
            r.st.sms.add(s);
            r.st.boxes.remove(b);
            return row("result_msg", "", "sms_id", s.id);
        });
        m.put("send_sms_box_remove", r -> {
            Box b = reviewBox(r, r.staff(REVIEW));
            b.state = 2;
            b.reason = r.s("reason").trim();
            return done();
        });
        // cat_id 0 keeps the section.
        m.put("send_sms_box_edit", r -> {
            Box b = reviewBox(r, r.staff(REVIEW));
            if (r.s("text").trim().isEmpty())
                throw new Refusal("متن پیامک خالی است");
            b.text = r.s("text").trim();
            if (r.st.cat(r.i("cat_id")) != null)
                b.cat = r.i("cat_id");
            return done();
        });
        m.put("get_counter", r -> row("sms", r.st.sms.size(), "users", r.st.users.size(),
                "rates", r.st.sms.stream().mapToInt(s -> s.votes.size()).sum(),
                "locked", r.st.users.stream().filter(u -> u.locked).count(),
                "online", r.st.users.stream().filter(r.st::online).count()));
        m.put("get_ads", r -> {
            List<Map<String, Object>> out = r.st.ads.stream().filter(a -> a.code == r.i("code"))
                    .map(a -> row("ads_id", a.id)).collect(Collectors.toList());
            return out.isEmpty() ? List.of(row("error_code", 1)) : out;
        });
    }

    /** Whether the section is pid or lies below it (every section lies below 0). */
    static boolean under(Store st, Cat c, int pid) {
        for (Cat p = c; p != null; p = st.cat(p.pid))
            if (p.pid == pid)
                return true;
        return false;
    }

    static long count(Store st, int cat) {
        return st.sms.stream().filter(s -> s.cat == cat).count();
    }

    static Sms sms(Store st, int id) {
        for (Sms s : st.sms)
            if (s.id == id)
                return s;
        return null;
    }

    static int up(Sms s) {
        return (int) s.votes.values().stream().filter(v -> v > 0).count();
    }

    static int down(Sms s) {
        return (int) s.votes.values().stream().filter(v -> v < 0).count();
    }

    static List<Map<String, Object>> rows(Store st, List<Sms> in) {
        return in.stream().map(s -> row("sms_id", s.id, "c_id", s.cat, "u_id", s.user, "u_name", st.name(s.user),
                "date", Store.date(s.date), "text", s.text, "rate", up(s) - down(s), "rate_up", up(s), "rate_down", down(s)))
                .collect(Collectors.toList());
    }

    static List<Map<String, Object>> boxes(Store st, List<Box> in) {
        return in.stream().map(b -> row("box_id", b.id, "box_cat_id", b.cat, "cat_id", b.cat, "cat_name", st.cat(b.cat).name,
                "user_id", b.user, "user_name", st.name(b.user), "box_sms_text", b.text, "box_sms_date", Store.time(b.date),
                "date", Store.time(b.date), "box_state", b.state == 0 ? "در انتظار بررسی" : "رد شده به دلیل : " + b.reason))
                .collect(Collectors.toList());
    }

    /** Type 3 and 23 reviewers review only the sections listed in their cats, when any are listed. */
    static boolean mayReview(User u, int cat) {
        if (u.type == 4 || u.type == 5 || u.cats.isBlank())
            return true;
        for (String c : u.cats.split("[^0-9]+"))
            if (c.equals(String.valueOf(cat)))
                return true;
        return false;
    }

    private static Box box(Store st, int id) {
        for (Box b : st.boxes)
            if (b.id == id)
                return b;
        return null;
    }

    private static Box ownBox(Req r) {
        User u = r.need();
        Box b = found(box(r.st, r.i("box_id")));
        if (b.user != u.id)
            throw new Refusal(Req.NOT_ALLOWED);
        return b;
    }

    private static Box reviewBox(Req r, User u) {
        Box b = found(box(r.st, r.i("box_id")));
        if (!mayReview(u, b.cat))
            throw new Refusal(Req.NOT_ALLOWED);
        return b;
    }
}
