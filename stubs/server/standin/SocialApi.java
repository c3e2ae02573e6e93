/*
 * Registers handlers for user search, blocks, friendships and the staff inbox against the shared
 * Store. A friendship is a single Friend record from requester to target, and it counts for both
 * users once accepted. If the target of send_friend_add has already asked the sender, that pending
 * request is accepted instead of a second one being made. Messages to staff are Feed records whose
 * type picks the staff group allowed to read and answer them, and each answer is delivered as a
 * private message through MsgApi.
 */
package standin;

import static standin.Req.done;
import static standin.Req.found;
import static standin.Store.row;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.Req.Refusal;
import standin.Store.Feed;
import standin.Store.Friend;
import standin.Store.User;

/** Friends and their requests, blocks, the user search, and the messages users send to staff (the admin inbox). */
final class SocialApi {

    static void register(Map<String, Server.Api> m) {
        m.put("get_search_users", r -> {
            String text = r.s("text").trim().toLowerCase();
            if (text.isEmpty())
                return List.of();
            return r.st.users.stream().filter(u -> u.name.toLowerCase().contains(text) || u.user.contains(text)
                    || ("p" + u.id).equals(text) || String.valueOf(u.id).equals(text))
                    .limit(Math.max(r.i("limit"), 1)).map(u -> row("user_id", u.id, "user_name", u.name)).collect(Collectors.toList());
        });
        m.put("get_block_users_list", r -> r.need().blocks.stream().map(id -> row("user_id", id, "user_name", r.st.name(id)))
                .collect(Collectors.toList()));
        m.put("send_user_block", r -> {
            User u = r.need();
            User b = found(r.st.user(r.i("user_id")));
            if (b == u)
                throw new Refusal("نمی توانید خودتان را مسدود کنید");
            u.blocks.add(b.id);
            return done();
        });
        m.put("send_user_unblock", r -> {
            if (!r.need().blocks.remove(r.i("user_id")))
                throw new Refusal(Req.NOT_FOUND);
            return done();
        });
        m.put("get_user_friends", r -> {
            User u = r.need();
            return friends(r.st, u, Store.page(r.st.friends, f -> f.id, f -> f.accepted && (f.from == u.id || f.to == u.id),
                    r.i("from"), r.i("limit"), true));
        });
        m.put("get_user_friends_search", r -> {
            User u = r.need();
            String text = r.s("text").trim().toLowerCase();
            return friends(r.st, u, Store.page(r.st.friends, f -> f.id, f -> f.accepted && (f.from == u.id || f.to == u.id)
                    && r.st.name(f.from == u.id ? f.to : f.from).toLowerCase().contains(text), 0, r.i("limit"), true));
        });
        m.put("get_user_friend_request", r -> {
            User u = r.need();
            return friends(r.st, u, Store.page(r.st.friends, f -> f.id, f -> !f.accepted && f.to == u.id, r.i("from"), r.i("limit"), true));
        });
        m.put("get_friend_request_count", r -> row("count", requests(r.st, r.need())));
        m.put("send_friend_add", r -> {
            User u = r.need();
            User to = found(r.st.user(r.i("user_id")));
            if (to == u)
                throw new Refusal(Req.NOT_ALLOWED);
            // A request is refused when the target has turned off friendAllow or has blocked the
            // sender.
            if (!to.friendAllow || to.blocks.contains(u.id))
                throw new Refusal("این کاربر درخواست دوستی نمی پذیرد");
            for (Friend f : r.st.friends)
                if (f.from == u.id && f.to == to.id || f.from == to.id && f.to == u.id) {
                    if (f.accepted)
                        throw new Refusal("این کاربر در لیست دوستان شما است");
                    if (f.from == u.id)
                        throw new Refusal("درخواست دوستی شما قبلا ارسال شده است");
                    f.accepted = true;
                    return row("result_msg", "درخواست دوستی این کاربر پذیرفته شد");
                }
            Friend f = new Friend();
            f.id = r.st.next();
            f.from = u.id;
            f.to = to.id;
            f.date = Store.now();
            r.st.friends.add(f);
            return row("result_msg", "درخواست دوستی ارسال شد");
        });
        m.put("send_friend_remove", r -> {
            User u = r.need();
            r.st.friends.remove(friend(r, f -> f.accepted && (f.from == u.id || f.to == u.id)));
            return done();
        });
        // type 1 accepts the request, any other refuses it.
        m.put("send_friend_request_response", r -> {
            User u = r.need();
            Friend f = friend(r, q -> !q.accepted && q.to == u.id);
            if (r.i("type") == 1)
                f.accepted = true;
            else
                r.st.friends.remove(f);
            return done();
        });
        // The messages waiting on the server and the friend requests.
        m.put("get_notify_count", r -> {
            User u = r.need();
            return row("count", MsgApi.pending(r.st, u, 0, 0).size() + requests(r.st, u));
        });
        m.put("send_feed", r -> {
            User u = r.need();
            if (r.i("type") < 1 || r.i("type") > 5)
                throw new Refusal(Req.NOT_FOUND);
            if (r.s("text").trim().length() < 2)
                throw new Refusal("پیام شما کوتاه تر از 2 حرف است");
            Feed f = new Feed();
            f.id = r.st.next();
            f.user = u.id;
            f.type = r.i("type");
            f.text = r.s("text").trim();
            f.date = Store.now();
            r.st.feeds.add(f);
            return done();
        });
        // Newest first; the screens page on from = the last feed_id.
        m.put("get_admin_inbox", r -> {
            r.staff(feedStaff(r.i("type")));
            return feeds(r.st, Store.page(r.st.feeds, f -> f.id, f -> f.type == r.i("type"), r.i("from"), r.i("limit"), true));
        });
        m.put("get_admin_inbox_count", r -> {
            r.staff(feedStaff(r.i("type")));
            return row("count", r.st.feeds.stream().filter(f -> f.type == r.i("type") && f.id > r.i("from")).count());
        });
        // The user's messages from the feed from on, back.
        m.put("get_admin_inbox_user_msgs", r -> {
            r.staff(feedStaff(r.i("type")));
            return feeds(r.st, Store.page(r.st.feeds, f -> f.id, f -> f.user == r.i("user_id") && f.type == r.i("type"),
                    r.i("from") > 0 ? r.i("from") + 1 : 0, r.i("limit"), true));
        });
        // The reply goes to the user as a private message from the staff member.
        m.put("send_admins_feed_reply_msg", r -> {
            User u = r.staff(feedStaff(r.i("type")));
            Feed f = null;
            for (Feed q : r.st.feeds)
                if (q.id == r.i("feed_id"))
                    f = q;
            found(f).reply = u.name;
            Store.Msg msg = MsgApi.send(r.st, u, f.user, r.s("text").trim(), true);
            return row("result_msg", "", "msg_id", msg.id, "msg_date", msg.date);
        });
    }

    static long requests(Store st, User u) {
        return st.friends.stream().filter(f -> !f.accepted && f.to == u.id).count();
    }

    private static List<Map<String, Object>> friends(Store st, User u, List<Friend> in) {
        return in.stream().map(f -> {
            int other = f.from == u.id ? f.to : f.from;
            return row("friend_id", f.id, "user_id", other, "user_name", st.name(other), "friend_date", Store.date(f.date));
        }).collect(Collectors.toList());
    }

    private static Friend friend(Req r, java.util.function.Predicate<Friend> mine) {
        for (Friend f : r.st.friends)
            if (f.id == r.i("friend_id") && mine.test(f))
                return f;
        throw new Refusal(Req.NOT_FOUND);
    }

    /** Feed type 2 (the chat) goes to the chat's staff, 3 (SMS) to the SMS reviewers, the rest to the managers. */
    static int[] feedStaff(int type) {
        return type == 2 ? ChatApi.CHAT_STAFF : type == 3 ? SmsApi.REVIEW : UserApi.ADMIN;
    }

    private static List<Map<String, Object>> feeds(Store st, List<Feed> in) {
        return in.stream().map(f -> row("feed_id", f.id, "user_id", f.user, "user_name", st.name(f.user), "text", f.text,
                "feed_time", Store.time(f.date), "reply_user", f.reply, "type", f.type)).collect(Collectors.toList());
    }
}
