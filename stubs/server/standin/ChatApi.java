package standin;

import static standin.Req.done;
import static standin.Req.found;
import static standin.Store.row;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.Req.Refusal;
import standin.Store.Chat;
import standin.Store.Lock;
import standin.Store.Mute;
import standin.Store.Report;
import standin.Store.Room;
import standin.Store.User;

/** The online chat: rooms and who is in them, messages, mutes, locks, reports and the staff's notices. */
final class ChatApi {

    /** The user types that supervise the chat (chat.java's "Online chat management"); the lockers among them. */
    static final int[] CHAT_STAFF = {7, 2, 23, 4, 5}, CHAT_LOCK = {7, 4, 5};

    static void register(Map<String, Server.Api> m) {
        m.put("get_chat_rooms", r -> r.st.rooms.stream()
                .map(q -> row("room_id", q.id, "room_name", q.name, "room_online", online(r.st, q.id).size(), "room_limit", q.limit))
                .collect(Collectors.toList()));
        // from 0 enters the room and gives the last messages of others; later polls give the newer ones. Oldest first.
        // The user's own messages never come back here (the app shows its own copy at once, and polls from 0 in a room
        // where no one else wrote yet); get_chat_more_msgs gives them with the rest.
        m.put("get_chat_msgs", r -> {
            User u = r.need();
            Room room = room(r.st, r.i("room_id"));
            if (room == null)
                return List.of(row("message", "این اتاق وجود ندارد"));
            List<Map<String, Object>> lock = lockRow(r.st, u);
            if (lock != null)
                return lock;
            if (r.i("from") == 0 && u.room != room.id && online(r.st, room.id).size() >= room.limit)
                return List.of(row("message", "ظرفیت این اتاق پر است، لطفا اتاق دیگری را انتخاب کنید"));
            enter(u, room.id);
            List<Chat> in = r.i("from") == 0
                    ? Store.page(r.st.chats, c -> c.id, c -> c.room == room.id && c.user != u.id, 0, r.i("limit"), true)
                    : Store.page(r.st.chats, c -> c.id, c -> c.room == room.id && c.user != u.id, r.i("from"), r.i("limit"), false);
            return in.stream().sorted((a, b) -> a.id - b.id).map(c -> chatRow(r.st, c)).collect(Collectors.toList());
        });
        // The messages before from, newest first.
        m.put("get_chat_more_msgs", r -> {
            User u = r.need();
            List<Map<String, Object>> lock = lockRow(r.st, u);
            if (lock != null)
                return lock;
            return Store.page(r.st.chats, c -> c.id, c -> c.room == r.i("room_id"), r.i("from"), r.i("limit"), true).stream()
                    .map(c -> chatRow(r.st, c)).collect(Collectors.toList());
        });
        m.put("get_chat_online_count", r -> {
            User u = r.need();
            if (u.room == r.i("room_id"))
                enter(u, u.room);
            return row("count", online(r.st, r.i("room_id")).size());
        });
        m.put("get_chat_online_list", r -> {
            r.need();
            return online(r.st, r.i("room_id")).stream().map(q -> row("user_id", q.id, "user_name", q.name, "type", q.type,
                    "mute", UserApi.flag(r.st.activeMute(q.id) != null))).collect(Collectors.toList());
        });
        m.put("send_chat_msg", r -> {
            User u = r.need();
            Room room = found(room(r.st, r.i("room_id")));
            Lock lock = r.st.activeLock(r.st.chatLocks, u.id);
            if (lock != null)
                throw new Refusal("دسترسی شما به گفتگو قفل شده است: " + lock.reason);
            Mute mute = r.st.activeMute(u.id);
            if (mute != null)
                throw new Refusal("شما تا ساعت " + Store.time(mute.date + Store.MUTE_SECONDS[mute.type]).substring(11) + " بی صدا شده اید");
            if (r.s("text").trim().length() < 2)
                throw new Refusal("متن شما کمتر از 2 حرف است");
            Chat c = new Chat();
            c.id = r.st.next();
            c.room = room.id;
            c.user = u.id;
            c.text = r.s("text").trim();
            c.date = Store.now();
            r.st.chats.add(c);
            enter(u, room.id);
            return row("result_msg", "", "chat_id", c.id);
        });
        // type 1..6: 10 and 30 minutes, 1, 6, 12 and 24 hours.
        m.put("send_user_chat_mute", r -> {
            User admin = r.staff(CHAT_STAFF);
            Chat c = found(chat(r.st, r.i("chat_id")));
            if (r.i("type") < 1 || r.i("type") > 6)
                throw new Refusal(Req.NOT_FOUND);
            Mute mu = new Mute();
            mu.id = r.st.next();
            mu.user = c.user;
            mu.admin = admin.id;
            mu.type = r.i("type");
            mu.chat = c.id;
            mu.date = Store.now();
            r.st.mutes.add(mu);
            return done();
        });
        m.put("send_user_chat_unmute", r -> {
            r.staff(UserApi.ADMIN);
            r.st.mutes.stream().filter(q -> q.user == r.i("user_id")).forEach(q -> q.active = false);
            return done();
        });
        m.put("get_chat_muted_users", r -> {
            r.staff(CHAT_STAFF);
            return Store.page(r.st.mutes, q -> q.id, Store::live, r.i("from"), r.i("limit"), true).stream()
                    .map(q -> row("mute_id", q.id, "mute_user_id", q.user, "user_name", r.st.name(q.user), "mute_time", q.date,
                            "mute_type", q.type, "mute_chat_text", chat(r.st, q.chat).text, "mute_admin", r.st.name(q.admin)))
                    .collect(Collectors.toList());
        });
        // A user's first lock lasts a day, each later one a day longer.
        m.put("send_user_chat_lock", r -> {
            User admin = r.staff(CHAT_LOCK);
            Chat c = found(chat(r.st, r.i("chat_id")));
            Lock l = new Lock();
            l.id = r.st.next();
            l.user = c.user;
            l.admin = admin.id;
            l.days = 1 + (int) r.st.chatLocks.stream().filter(q -> q.user == c.user).count();
            l.reason = r.s("reason").trim();
            l.date = Store.now();
            r.st.chatLocks.add(l);
            return done();
        });
        m.put("send_user_chat_unlock", r -> {
            r.staff(CHAT_LOCK);
            r.st.chatLocks.stream().filter(q -> q.id == r.i("lock_id")).forEach(q -> q.active = false);
            return done();
        });
        m.put("get_locked_users", r -> {
            r.staff(CHAT_STAFF);
            return Store.page(r.st.chatLocks, l -> l.id, Store::live, r.i("from"), r.i("limit"), true).stream()
                    .map(l -> row("lock_id", l.id, "lock_user_id", l.user, "user_name", r.st.name(l.user), "lock_date", Store.time(l.date),
                            "lock_len", l.days, "lock_reason", l.reason, "lock_admin", r.st.name(l.admin)))
                    .collect(Collectors.toList());
        });
        m.put("get_chat_user_locks", r -> {
            r.staff(UserApi.ADMIN);
            return r.st.chatLocks.stream().filter(l -> l.user == r.i("user_id"))
                    .map(l -> row("lock_id", l.id, "lock_date", Store.time(l.date), "lock_len", l.days, "lock_reason", l.reason,
                            "locked", UserApi.flag(Store.live(l))))
                    .collect(Collectors.toList());
        });
        // One row a reported message, newest first, paged on chat_id; admin_name is "null" until a notice is given.
        m.put("get_chat_reported_msgs", r -> {
            r.staff(CHAT_STAFF);
            return Store.page(r.st.chats, c -> c.id, c -> !reports(r.st, c).isEmpty(), r.i("from"), r.i("limit"), true).stream().map(c -> {
                List<Report> reps = reports(r.st, c);
                String admin = reps.stream().filter(q -> q.admin != null).map(q -> q.admin).findFirst().orElse("null");
                Map<String, Object> out = chatRow(r.st, c);
                out.put("report_id", reps.get(reps.size() - 1).id);
                out.put("admin_name", admin);
                return out;
            }).collect(Collectors.toList());
        });
        // The user's messages before (type 1) or after (type 2) the message from.
        m.put("get_chat_admin_user_msgs", r -> {
            r.staff(CHAT_STAFF);
            return Store.page(r.st.chats, c -> c.id, c -> c.user == r.i("user_id"), r.i("from"), r.i("limit"), r.i("type") == 1).stream()
                    .map(c -> chatRow(r.st, c)).collect(Collectors.toList());
        });
        // The notice goes to the user as a private message from the staff member.
        m.put("send_chat_report_notice", r -> {
            User admin = r.staff(CHAT_STAFF);
            Report rep = found(r.st.reports.stream().filter(q -> q.kind == 2 && q.id == r.i("report_id")).findFirst().orElse(null));
            if (r.s("text").trim().length() < 2)
                throw new Refusal("پیام کوتاه است");
            rep.admin = admin.name;
            Store.Msg msg = MsgApi.send(r.st, admin, found(r.st.user(r.i("user_id"))).id, r.s("text").trim(), true);
            return row("result_msg", "", "msg_id", msg.id, "msg_date", msg.date);
        });
    }

    private static Room room(Store st, int id) {
        for (Room q : st.rooms)
            if (q.id == id)
                return q;
        return null;
    }

    private static Chat chat(Store st, int id) {
        for (Chat c : st.chats)
            if (c.id == id)
                return c;
        return null;
    }

    /** Who polled the room in the last 30 seconds. */
    static List<User> online(Store st, int room) {
        return st.users.stream().filter(u -> u.room == room && Store.now() - u.roomSeen < 30).collect(Collectors.toList());
    }

    private static void enter(User u, int room) {
        u.room = room;
        u.roomSeen = Store.now();
    }

    private static List<Map<String, Object>> lockRow(Store st, User u) {
        Lock l = st.activeLock(st.chatLocks, u.id);
        return l == null ? null : List.of(row("locked", 1, "lock_date", Store.time(l.date), "lock_len", l.days, "lock_reason", l.reason));
    }

    private static List<Report> reports(Store st, Chat c) {
        return st.reports.stream().filter(q -> q.kind == 2 && q.item == c.id).collect(Collectors.toList());
    }

    private static Map<String, Object> chatRow(Store st, Chat c) {
        return row("chat_id", c.id, "chat_user_id", c.user, "user_name", st.name(c.user), "chat_text", c.text,
                "chat_time", Store.time(c.date), "anim", "0");
    }
}
