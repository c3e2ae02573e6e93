package standin;

import static standin.Req.done;
import static standin.Req.found;
import static standin.Store.row;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.Req.Refusal;
import standin.Store.FileRec;
import standin.Store.GMsg;
import standin.Store.Group;
import standin.Store.Lock;
import standin.Store.Member;
import standin.Store.Msg;
import standin.Store.Report;
import standin.Store.User;

/**
 * Private messages with their delivery marks, groups with members and requests, the polling paths that hand out
 * each message once, message reports and the locks from private messages.
 */
final class MsgApi {

    static final long GROUP_JOIN_PRICE = 5000;

    static void register(Map<String, Server.Api> m) {
        m.put("send_msg", r -> {
            User u = r.need();
            User to = found(r.st.user(r.i("user_id")));
            Lock lock = r.st.activeLock(r.st.msgLocks, u.id);
            if (lock != null)
                return row("lock_date", Store.time(lock.date), "lock_reason", lock.reason);
            if (to == u)
                throw new Refusal(Req.NOT_ALLOWED);
            if (to.blocks.contains(u.id))
                throw new Refusal("این کاربر شما را مسدود کرده است");
            if (!to.msgAllow)
                throw new Refusal("این کاربر پیام دریافت نمی کند");
            if (to.friendMsgAllow && !r.st.friends(u.id, to.id))
                throw new Refusal("این کاربر فقط از دوستان خود پیام دریافت می کند");
            if (r.s("text").trim().isEmpty())
                throw new Refusal("پیام کوتاه است");
            u.typingTo = 0;
            Msg msg = send(r.st, u, to.id, r.s("text").trim(), false);
            return row("result_msg", "", "msg_id", msg.id, "msg_date", msg.date);
        });
        // The partner's new messages, each handed out once and so delivered; else one row with the partner's state in typing.
        m.put("get_private_msg", r -> {
            User u = r.need();
            User peer = found(r.st.user(r.i("u_id")));
            u.typingTo = r.i("typing") == 1 ? peer.id : 0;
            u.typingAt = Store.now();
            List<Msg> in = r.st.msgs.stream().filter(q -> q.from == peer.id && q.to == u.id && !q.got).collect(Collectors.toList());
            if (in.isEmpty()) {
                String typing = peer.typingTo == u.id && Store.now() - peer.typingAt < 6 ? "1"
                        : r.st.online(peer) ? "3" : peer.seen > 0 ? String.valueOf(peer.seen) : "2";
                return List.of(row("typing", typing));
            }
            in.forEach(q -> q.got = q.delivered = true);
            return in.stream().map(q -> msgRow(r.st, q, u)).collect(Collectors.toList());
        });
        m.put("send_msg_delivery", r -> {
            User u = r.need();
            r.st.msgs.stream().filter(q -> q.to == u.id && q.id <= r.i("msg_id")).forEach(q -> q.got = q.delivered = true);
            return done();
        });
        // The ids of both lists that are delivered; those sent to the caller are marked delivered first.
        m.put("get_delivery_msgs", r -> {
            User u = r.need();
            List<Object> out = new ArrayList<>();
            for (String id : (r.s("list1") + "," + r.s("list2")).split("[^0-9]+"))
                for (Msg q : r.st.msgs)
                    if (!id.isEmpty() && q.id == Integer.parseInt(id) && (q.from == u.id || q.to == u.id)) {
                        if (q.to == u.id)
                            q.got = q.delivered = true;
                        if (q.delivered)
                            out.add(q.id);
                    }
            return out;
        });
        // Every message not yet handed out: private ones, and those of groups whose notifications are on.
        m.put("get_user_inbox", r -> {
            User u = r.need();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object o : pending(r.st, u, 0, 0)) {
                if (o instanceof Msg) {
                    ((Msg) o).got = true;
                    out.add(msgRow(r.st, (Msg) o, u));
                } else {
                    GMsg g = (GMsg) o;
                    Member mb = r.st.member(g.group, u.id);
                    mb.got = Math.max(mb.got, g.id);
                    out.add(groupRow(r.st, g));
                }
            }
            return out;
        });
        // Counts only; pid and gid are the chat and the group on screen (-1: the inbox is on screen), left out.
        m.put("get_service_data", r -> {
            User u = r.need();
            List<Object> in = r.s("pid").equals("-1") ? List.of() : pending(r.st, u, r.i("pid"), r.i("gid"));
            Map<String, Object> out = row("msg_count", in.size(),
                    "last_admin_msg", in.stream().filter(o -> o instanceof Msg && ((Msg) o).admin).mapToInt(o -> ((Msg) o).id).max().orElse(0),
                    "last_msg", in.stream().filter(o -> o instanceof Msg && !((Msg) o).admin).mapToInt(o -> ((Msg) o).id).max().orElse(0),
                    "last_group_msg", in.stream().filter(o -> o instanceof GMsg).mapToInt(o -> ((GMsg) o).id).max().orElse(0));
            out.put("friend_request", String.valueOf(SocialApi.requests(r.st, u)));
            out.put("friend_id", r.st.friends.stream().filter(f -> !f.accepted && f.to == u.id).mapToInt(f -> f.id).max().orElse(0));
            return out;
        });
        m.put("send_user_send_image", r -> row("result_msg", "", "file_id", file(r.st, r.need(), r.i("type"), r.i("user_id"), r.s("image"))));
        m.put("send_group_create", r -> {
            User u = r.need();
            String name = r.s("group_name").trim();
            if (name.length() <= 4)
                throw new Refusal("نام گروه کوتاه است");
            if (UserApi.score(r.st, u) < 100000 && u.donate < 500000)
                throw new Refusal("برای ساخت گروه امتیاز شما باید حداقل 100000 یا کمک مالی شما حداقل 500000 ریال باشد");
            Group g = new Group();
            g.id = r.st.next();
            g.name = name;
            g.date = Store.now();
            r.st.groups.add(g);
            Member mb = join(r.st, g, u);
            mb.type = 2;
            mb.state = 1;
            return row("result_msg", "", "group_id", g.id);
        });
        m.put("get_groups_list", r -> Store.page(r.st.groups, g -> g.id, g -> !g.disabled, r.i("from"), r.i("limit"), true).stream()
                .map(g -> row("group_id", g.id, "group_name", g.name, "group_date", Store.date(g.date), "group_members", count(r.st, g)))
                .collect(Collectors.toList()));
        // Joining costs GROUP_JOIN_PRICE once; error_code -13 says the balance is short.
        m.put("send_group_member_request", r -> {
            User u = r.need();
            Group g = found(r.st.group(r.i("group_id")));
            Member mb = r.st.member(g.id, u.id);
            if (mb != null)
                throw new Refusal(mb.state == 1 ? "شما عضو این گروه هستید" : "درخواست شما قبلا ارسال شده است");
            if (!u.groupPaid) {
                if (u.money < GROUP_JOIN_PRICE)
                    return row("error_code", "-13");
                UserApi.pay(u, GROUP_JOIN_PRICE);
                u.groupPaid = true;
            }
            join(r.st, g, u);
            return done();
        });
        m.put("get_group_info", r -> {
            User u = r.need();
            Group g = r.st.group(r.i("group_id"));
            Member mb = g == null ? null : r.st.member(g.id, u.id);
            if (mb == null || mb.state != 1)
                return row("error_code", 1, "error", Req.NOT_ALLOWED);
            return row("group_id", g.id, "group_name", g.name, "group_date", Store.date(g.date), "group_members", count(r.st, g),
                    "member_type", mb.type, "group_notify", UserApi.flag(mb.notify));
        });
        m.put("get_group_members", r -> {
            Member me = member(r, r.i("group_id"), false);
            return Store.page(r.st.members, q -> q.id, q -> q.group == me.group && q.state == 1, r.i("from"), r.i("limit"), false).stream()
                    .map(q -> memberRow(r.st, q)).collect(Collectors.toList());
        });
        m.put("get_group_member_request_count", r -> {
            Member me = member(r, r.i("group_id"), true);
            return row("count", r.st.members.stream().filter(q -> q.group == me.group && q.state == 0).count());
        });
        m.put("get_group_request_list", r -> {
            Member me = member(r, r.i("group_id"), true);
            return r.st.members.stream().filter(q -> q.group == me.group && q.state == 0).map(q -> memberRow(r.st, q)).collect(Collectors.toList());
        });
        // value 1 accepts the request, any other refuses it.
        m.put("send_group_request_result", r -> {
            Member q = managed(r, 0);
            if (r.i("value") == 1) {
                q.state = 1;
                q.date = Store.now();
                q.got = lastGroupMsg(r.st);
                notice(r.st, q.group, r.st.name(q.user) + " به گروه پیوست");
            } else
                r.st.members.remove(q);
            return done();
        });
        m.put("send_group_member_delete", r -> {
            Member q = managed(r, 1);
            r.st.members.remove(q);
            notice(r.st, q.group, r.st.name(q.user) + " از گروه حذف شد");
            return done();
        });
        // A manager who leaves hands the group to its oldest member; a group left empty is disabled.
        m.put("send_group_exit", r -> {
            Member me = member(r, r.i("group_id"), false);
            r.st.members.remove(me);
            notice(r.st, me.group, r.st.name(me.user) + " از گروه خارج شد");
            if (me.type == 2) {
                Member heir = r.st.members.stream().filter(q -> q.group == me.group && q.state == 1).findFirst().orElse(null);
                if (heir != null)
                    heir.type = 2;
                else
                    r.st.group(me.group).disabled = true;
            }
            return done();
        });
        m.put("send_group_disable", r -> {
            r.staff(UserApi.ADMIN);
            found(r.st.group(r.i("group_id"))).disabled = true;
            return done();
        });
        m.put("send_group_change_name", r -> {
            Member me = member(r, r.i("group_id"), true);
            if (r.s("group_name").trim().length() <= 4)
                throw new Refusal("نام گروه کوتاه است");
            r.st.group(me.group).name = r.s("group_name").trim();
            return done();
        });
        m.put("send_group_info_notify_check", r -> {
            member(r, r.i("group_id"), false).notify = r.s("checked").equals("1");
            return done();
        });
        m.put("send_group_msg", r -> {
            User u = r.need();
            Member me = member(r, r.i("group_id"), false);
            Lock lock = r.st.activeLock(r.st.msgLocks, u.id);
            if (lock != null)
                return row("lock_date", Store.time(lock.date), "lock_reason", lock.reason);
            if (r.s("text").trim().isEmpty())
                throw new Refusal("پیام کوتاه است");
            GMsg g = new GMsg();
            g.id = r.st.next();
            g.group = me.group;
            g.user = u.id;
            g.text = r.s("text").trim();
            g.date = Store.now();
            r.st.gmsgs.add(g);
            return row("result_msg", "", "msg_id", g.id, "msg_date", g.date);
        });
        // The group's messages not yet handed out to the caller, oldest first; else one row with the number of members online.
        m.put("get_group_msgs", r -> {
            User u = r.need();
            Group g = r.st.group(r.i("group_id"));
            Member me = g == null ? null : r.st.member(g.id, u.id);
            if (me == null || me.state != 1)
                return List.of(row("error_code", 1));
            List<GMsg> in = Store.page(r.st.gmsgs, q -> q.id, q -> q.group == g.id && q.user != u.id, me.got, r.i("limit"), false);
            if (in.isEmpty())
                return List.of(row("onlines", r.st.members.stream().filter(q -> q.group == g.id && q.state == 1 && q.user != u.id
                        && r.st.online(r.st.user(q.user))).count()));
            me.got = in.get(in.size() - 1).id;
            return in.stream().map(q -> groupRow(r.st, q)).collect(Collectors.toList());
        });
        // type 2: the group of msg_id; type 1 (the inbox): every group whose notifications are on.
        m.put("send_group_msg_delivery", r -> {
            User u = r.need();
            for (Member q : r.st.members)
                if (q.user == u.id && q.state == 1 && (r.i("type") == 1 ? q.notify
                        : r.st.gmsgs.stream().anyMatch(g -> g.id == r.i("msg_id") && g.group == q.group)))
                    q.got = Math.max(q.got, r.i("msg_id"));
            return done();
        });
        m.put("get_admin_group_msgs", r -> {
            r.staff(UserApi.ADMIN);
            return Store.page(r.st.gmsgs, q -> q.id, q -> q.group == r.i("group_id"), r.i("from"), r.i("limit"), false).stream()
                    .map(q -> groupRow(r.st, q)).collect(Collectors.toList());
        });
        // code 1: a private message sent to the caller; 2: a chat message; 3: a message of one of the caller's groups.
        m.put("send_user_report", r -> {
            User u = r.need();
            int id = r.i("msg_id"), kind = r.i("code");
            boolean known = kind == 1 ? r.st.msgs.stream().anyMatch(q -> q.id == id && q.to == u.id)
                    : kind == 2 ? r.st.chats.stream().anyMatch(q -> q.id == id)
                    : kind == 3 && r.st.gmsgs.stream().anyMatch(q -> q.id == id && r.st.member(q.group, u.id) != null);
            if (!known)
                throw new Refusal(Req.NOT_FOUND);
            if (r.st.reports.stream().noneMatch(q -> q.kind == kind && q.item == id && q.user == u.id)) {
                Report rep = new Report();
                rep.id = r.st.next();
                rep.kind = kind;
                rep.item = id;
                rep.user = u.id;
                rep.date = Store.now();
                r.st.reports.add(rep);
            }
            return row("result_msg", "گزارش شما ثبت شد");
        });
        m.put("get_private_msg_reported", r -> {
            r.staff(UserApi.ADMIN);
            return Store.page(r.st.reports, q -> q.id, q -> q.kind == 1, r.i("from"), r.i("limit"), true).stream().map(q -> {
                Msg msg = privateMsg(r.st, q.item);
                return row("report_id", q.id, "msg_id", msg.id, "msg_text", msg.text, "msg_date", Store.time(msg.date),
                        "user_name", r.st.name(msg.from), "msg_sender_uid", msg.from, "msg_uid", msg.to, "msg_get_name", r.st.name(msg.to),
                        "report_user", r.st.name(q.user));
            }).collect(Collectors.toList());
        });
        m.put("get_group_msg_reported", r -> {
            r.staff(UserApi.ADMIN);
            return Store.page(r.st.reports, q -> q.id, q -> q.kind == 3, r.i("from"), r.i("limit"), true).stream().map(q -> {
                GMsg g = r.st.gmsgs.stream().filter(x -> x.id == q.item).findFirst().get();
                Group gr = r.st.groups.stream().filter(x -> x.id == g.group).findFirst().get();
                return row("report_id", q.id, "msg_id", g.id, "msg_text", g.text, "msg_date", Store.time(g.date), "user_name", r.st.name(g.user),
                        "msg_user_id", g.user, "group_id", gr.id, "group_name", gr.name, "report_user", r.st.name(q.user));
            }).collect(Collectors.toList());
        });
        // The private messages between uid1 and uid2 before (type 1) or after (type 2) the message from.
        m.put("get_private_msg_from_reported", r -> {
            r.staff(UserApi.ADMIN);
            int a = r.i("uid1"), b = r.i("uid2");
            return Store.page(r.st.msgs, q -> q.id, q -> q.from == a && q.to == b || q.from == b && q.to == a,
                    r.i("from"), r.i("limit"), r.i("type") == 1).stream()
                    .map(q -> row("msg_id", q.id, "msg_text", q.text, "msg_uid", q.from, "user_name", r.st.name(q.from), "msg_date", Store.time(q.date)))
                    .collect(Collectors.toList());
        });
        // Locks the sender of the message (private, or a group's) out of private and group messages until unlocked.
        m.put("send_private_msg_lock", r -> {
            User admin = r.staff(UserApi.ADMIN);
            Msg msg = privateMsg(r.st, r.i("msg_id"));
            int user = msg != null ? msg.from : found(r.st.gmsgs.stream().filter(q -> q.id == r.i("msg_id")).findFirst().orElse(null)).user;
            Lock l = new Lock();
            l.id = r.st.next();
            l.user = user;
            l.admin = admin.id;
            l.reason = r.s("reason").trim();
            l.date = Store.now();
            r.st.msgLocks.add(l);
            return done();
        });
        m.put("get_msg_locked_users", r -> {
            r.staff(UserApi.ADMIN);
            return Store.page(r.st.msgLocks, l -> l.id, Store::live, r.i("from"), r.i("limit"), true).stream()
                    .map(l -> row("lock_id", l.id, "lock_user_id", l.user, "user_name", r.st.name(l.user), "lock_date", Store.time(l.date),
                            "lock_reason", l.reason, "lock_admin", r.st.name(l.admin)))
                    .collect(Collectors.toList());
        });
        m.put("send_private_msg_unlock", r -> {
            r.staff(UserApi.ADMIN);
            r.st.msgLocks.stream().filter(l -> l.user == r.i("user_id")).forEach(l -> l.active = false);
            return done();
        });
    }

    static Msg send(Store st, User from, int to, String text, boolean admin) {
        Msg msg = new Msg();
        msg.id = st.next();
        msg.from = from.id;
        msg.to = to;
        msg.text = text;
        msg.admin = admin;
        msg.date = Store.now();
        st.msgs.add(msg);
        return msg;
    }

    /** The messages not yet handed out to u: private ones (not from pid) and those of groups (not gid) whose notifications are on. */
    static List<Object> pending(Store st, User u, int pid, int gid) {
        List<Object> out = new ArrayList<>();
        for (Msg q : st.msgs)
            if (q.to == u.id && !q.got && q.from != pid)
                out.add(q);
        for (GMsg g : st.gmsgs) {
            Member mb = st.member(g.group, u.id);
            if (mb != null && mb.state == 1 && mb.notify && g.id > mb.got && g.user != u.id && g.group != gid && st.group(g.group) != null)
                out.add(g);
        }
        return out;
    }

    /** Stores a picture sent in a chat: kind 1 to the user target, 2 to the group target; returns its file_id. */
    static int file(Store st, User u, int kind, int target, String image) {
        if (kind == 2 ? st.member(target, u.id) == null || st.member(target, u.id).state != 1 : kind != 1 || st.user(target) == null)
            throw new Refusal(Req.NOT_ALLOWED);
        FileRec f = new FileRec();
        f.id = st.next();
        f.from = u.id;
        f.kind = kind;
        f.target = target;
        f.data = Base64.getMimeDecoder().decode(image);
        if (f.data.length == 0)
            throw new Refusal("لطفا ابتدا تصویر خود را انتخاب کنید");
        st.files.add(f);
        return f.id;
    }

    private static Map<String, Object> msgRow(Store st, Msg q, User viewer) {
        return row("msg_id", q.id, "msg_uid", q.from, "msg_private_id", q.from == viewer.id ? q.to : q.from, "msg_group_id", 0,
                "user_name", st.name(q.from), "msg_text", q.text, "msg_date", q.date, "msg_delivery", UserApi.flag(q.delivered),
                "msg_read", "0", "anim", "0");
    }

    private static Map<String, Object> groupRow(Store st, GMsg q) {
        Group g = st.groups.stream().filter(x -> x.id == q.group).findFirst().get();
        return row("msg_id", q.id, "msg_group_id", q.group, "msg_user_id", q.user, "user_name", q.user < 0 ? g.name : st.name(q.user),
                "msg_group_name", g.name, "msg_text", q.text, "msg_date", q.date, "msg_delivery", "0", "msg_read", "0", "anim", "0");
    }

    private static Map<String, Object> memberRow(Store st, Member q) {
        return row("member_id", q.id, "user_id", q.user, "user_name", st.name(q.user), "online", UserApi.flag(st.online(st.user(q.user))),
                "member_type", q.type, "member_date", Store.date(q.date));
    }

    private static Member join(Store st, Group g, User u) {
        Member mb = new Member();
        mb.id = st.next();
        mb.group = g.id;
        mb.user = u.id;
        mb.date = Store.now();
        mb.got = lastGroupMsg(st);
        st.members.add(mb);
        return mb;
    }

    private static long count(Store st, Group g) {
        return st.members.stream().filter(q -> q.group == g.id && q.state == 1).count();
    }

    private static int lastGroupMsg(Store st) {
        return st.gmsgs.stream().mapToInt(q -> q.id).max().orElse(0);
    }

    /** A group's own notice: its user is minus the group's id. */
    private static void notice(Store st, int group, String text) {
        GMsg g = new GMsg();
        g.id = st.next();
        g.group = group;
        g.user = -group;
        g.text = text;
        g.date = Store.now();
        st.gmsgs.add(g);
    }

    static Msg privateMsg(Store st, int id) {
        for (Msg q : st.msgs)
            if (q.id == id)
                return q;
        return null;
    }

    /** The caller's membership of the group (its manager's, with manager). */
    private static Member member(Req r, int group, boolean manager) {
        User u = r.need();
        found(r.st.group(group));
        Member me = r.st.member(group, u.id);
        if (me == null || me.state != 1 || manager && me.type != 2)
            throw new Refusal(Req.NOT_ALLOWED);
        return me;
    }

    /** The membership member_id in a group the caller manages, in the given state. */
    private static Member managed(Req r, int state) {
        for (Member q : r.st.members)
            if (q.id == r.i("member_id") && q.state == state && q.type == 1) {
                member(r, q.group, true);
                return q;
            }
        throw new Refusal(Req.NOT_FOUND);
    }
}
