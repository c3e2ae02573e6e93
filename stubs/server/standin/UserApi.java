package standin;

import static standin.Req.done;
import static standin.Req.found;
import static standin.Store.row;

import java.util.Map;
import java.util.stream.Collectors;

import standin.Req.Refusal;
import standin.Store.Exchange;
import standin.Store.User;

/** Accounts: registration, log-in, the splash routing, profile and settings, payments, and the staff's work on users. */
final class UserApi {

    static final int[] ADMIN = {4, 5};
    static final long NAME_PRICE = 50000, IMG_PRICE = 1000, EXCHANGE_PRICE = 100000, MIN_AMOUNT = 1000;

    static void register(Map<String, Server.Api> m) {
        m.put("user_register", r -> {
            String user = r.d("user_user"), pass = r.d("user_pass"), name = r.d("user_name");
            if (name.isEmpty() || r.d("user_email").isEmpty())
                throw new Refusal("لطفا قسمت های خالی را پر کنید");
            checkUser(r.st, null, user);
            checkPass(pass);
            User u = new User();
            u.id = r.st.next();
            u.user = user;
            u.pass = pass;
            u.name = name;
            u.email = r.d("user_email");
            u.device = r.d("device_id");
            u.aucode = r.st.token();
            u.date = u.seen = Store.now();
            r.st.users.add(u);
            return login(u);
        });
        m.put("user_login", r -> {
            User u = r.st.byName(r.d("user_user"));
            if (u == null || !u.pass.equals(r.d("user_pass")))
                throw new Refusal("نام کاربری یا رمز عبور اشتباه است");
            if (u.locked)
                throw new Refusal("دسترسی شما قفل شده است: " + u.lockReason);
            if (u.aucode == null)
                u.aucode = r.st.token();
            u.seen = Store.now();
            return login(u);
        });
        // No mail is sent: the new password goes to the server's log.
        m.put("user_recovery", r -> {
            for (User u : r.st.users)
                if (!u.email.isEmpty() && u.email.equalsIgnoreCase(r.d("user_email"))) {
                    u.pass = r.st.password();
                    System.out.println("stand-in server: new password of " + u.user + " <" + u.email + ">: " + u.pass + " (no mail is sent)");
                    return done();
                }
            throw new Refusal("ایمیلی با این نشانی ثبت نشده است");
        });
        m.put("get_profile_data", r -> {
            User u = r.need();
            return row("user_name", u.name, "edit_num", u.editNum, "user_user", u.user, "user_pass", u.pass, "user_email", u.email);
        });
        // The first edit (edit_num 0) chooses the user name; later ones may not change it, and the nickname changes a limited number of times.
        m.put("user_edit", r -> {
            User u = r.need();
            String user = r.d("user_user"), pass = r.d("user_pass"), name = r.d("user_name");
            if (u.editNum == 0)
                checkUser(r.st, u, user);
            else if (!user.isEmpty() && !user.equals(u.user))
                throw new Refusal("نام کاربری قابل تغییر نیست");
            checkPass(pass);
            if (!name.isEmpty() && !name.equals(u.name)) {
                if (u.nameLeft <= 0)
                    throw new Refusal("تعداد دفعات مجاز تغییر نام مستعار تمام شده است");
                u.nameLeft--;
                u.name = name;
            }
            if (u.editNum == 0)
                u.user = user;
            u.pass = pass;
            if (!r.d("user_email").isEmpty())
                u.email = r.d("user_email");
            u.editNum++;
            u.aucode = r.st.token();
            return row("result_msg", "", "aucode", u.aucode);
        });
        m.put("get_splash_data", r -> {
            User u = r.find();
            Map<String, Object> out = row();
            if (u == null && (r.d("device_id").isEmpty() || byDevice(r.st, r.d("device_id")) == null))
                out.put("register", 1);
            int version = r.d("version").matches("\\d+") ? Integer.parseInt(r.d("version")) : -1;
            if (u != null) {
                u.version = version;
                if (u.locked) {
                    out.put("locked", 1);
                    out.put("lock_reason", u.lockReason);
                }
                if (u.editNum == 0)
                    out.put("edit", 1);
            }
            if (version >= 0 && version < r.st.version) {
                out.put("update", 1);
                out.put("update_ver", r.st.version);
                out.put("update_text", r.st.updateText);
            }
            out.put("last_cat_id", r.st.cats.stream().mapToInt(c -> c.id).max().orElse(0));
            out.put("last_report_id", r.st.deletions.stream().mapToInt(d -> d[0]).max().orElse(0));
            out.put("user_type", u == null ? "" : String.valueOf(u.type));
            return out;
        });
        // The account of this device, made on its first ask with a generated user name and password that its first edit changes.
        m.put("get_user_account_up", r -> {
            if (r.d("device_id").isEmpty())
                return row();
            User u = byDevice(r.st, r.d("device_id"));
            if (u == null) {
                u = new User();
                u.id = r.st.next();
                u.user = "user" + u.id;
                u.pass = r.st.password();
                u.name = "کاربر " + u.id;
                u.device = r.d("device_id");
                u.editNum = 0;
                u.date = Store.now();
                r.st.users.add(u);
            }
            return row("msg", "", "user_user", u.user, "user_pass", u.pass);
        });
        m.put("get_user_profile", r -> {
            User u = r.need();
            return row("type", u.type, "type_name", typeName(u.type), "noaccept_count", r.st.boxes.stream().filter(b -> b.user == u.id).count(),
                    "count", r.st.sms.stream().filter(s -> s.user == u.id).count(), "score", score(r.st, u), "blocks", u.blocks.size(),
                    "donate", u.donate, "money", u.money, "friend_count", r.st.friends.stream().filter(f -> f.accepted && (f.from == u.id || f.to == u.id)).count(),
                    "request_count", SocialApi.requests(r.st, u), "msg_count", MsgApi.pending(r.st, u, 0, 0).size());
        });
        m.put("get_user_info", r -> info(r, false));
        m.put("get_user_info_admin", r -> {
            r.staff(ADMIN);
            return info(r, true);
        });
        m.put("get_user_settings", r -> {
            User u = r.need();
            return row("msg_allow", flag(u.msgAllow), "friend_msg_allow", flag(u.friendMsgAllow), "friend_allow", flag(u.friendAllow));
        });
        // type 1: anyone may message me; 2: friend requests allowed; 3: only friends may message me.
        m.put("send_user_settings", r -> {
            User u = r.need();
            boolean on = r.s("value").equals("1");
            switch (r.i("type")) {
                case 1: u.msgAllow = on; break;
                case 2: u.friendAllow = on; break;
                case 3: u.friendMsgAllow = on; break;
                default: throw new Refusal(Req.NOT_FOUND);
            }
            return done();
        });
        m.put("get_user_pays_info", r -> {
            User u = r.need();
            return row("money", u.money, "buy_count", u.buyCount);
        });
        m.put("send_buy_change_name", r -> {
            User u = r.need();
            pay(u, NAME_PRICE);
            u.nameLeft++;
            return done();
        });
        m.put("send_buy_change_img", r -> {
            User u = r.need();
            pay(u, IMG_PRICE);
            u.imgLeft++;
            return done();
        });
        m.put("send_buy_donate", r -> {
            User u = r.need();
            long amount = amount(r);
            pay(u, amount);
            u.donate += amount;
            return done();
        });
        m.put("send_buy_transfer_money", r -> {
            User u = r.need();
            User to = other(r, u);
            long amount = amount(r);
            pay(u, amount);
            to.money += amount;
            return done();
        });
        m.put("send_buy_user_exchange", r -> {
            User u = r.need();
            User to = other(r, u);
            pay(u, EXCHANGE_PRICE);
            Exchange e = new Exchange();
            e.id = r.st.next();
            e.u1 = u.id;
            e.u2 = to.id;
            r.st.exchanges.add(e);
            return done();
        });
        m.put("get_user_exchange_list", r -> {
            r.staff(ADMIN);
            return Store.page(r.st.exchanges, e -> e.id, e -> true, r.i("from"), r.i("limit"), true).stream()
                    .map(e -> row("ex_id", e.id, "ex_user_id1", e.u1, "ex_user_id2", e.u2, "user_name1", r.st.name(e.u1), "user_name2", r.st.name(e.u2)))
                    .collect(Collectors.toList());
        });
        // An accepted exchange swaps the two accounts' log-ins: each person logs in to the other account from then on.
        m.put("send_user_exchange_accept", r -> {
            r.staff(ADMIN);
            Exchange e = exchange(r);
            User a = found(r.st.user(e.u1)), b = found(r.st.user(e.u2));
            String user = a.user, pass = a.pass, device = a.device;
            a.user = b.user;
            a.pass = b.pass;
            a.device = b.device;
            b.user = user;
            b.pass = pass;
            b.device = device;
            a.aucode = b.aucode = null;
            r.st.exchanges.remove(e);
            return done();
        });
        m.put("send_user_exchange_remove", r -> {
            r.staff(ADMIN);
            r.st.exchanges.remove(exchange(r));
            return done();
        });
        m.put("send_user_full_lock", r -> {
            r.staff(ADMIN);
            User u = found(r.st.user(r.i("user_id")));
            u.locked = true;
            u.lockReason = r.s("reason").trim();
            return done();
        });
        m.put("send_user_change_name", r -> {
            r.staff(ADMIN);
            if (r.s("user_name").trim().isEmpty())
                throw new Refusal("طول عبارت وارد شده کوتاه است");
            found(r.st.user(r.i("user_id"))).name = r.s("user_name").trim();
            return done();
        });
        // cats: the sections an SMS reviewer (type 3 or 23) reviews, as "1,4".
        m.put("send_user_change_type", r -> {
            r.staff(ADMIN);
            User u = found(r.st.user(r.i("user_id")));
            int type = r.i("type");
            if (!java.util.List.of(1, 2, 3, 6, 7, 23).contains(type))
                throw new Refusal(Req.NOT_ALLOWED);
            u.type = type;
            u.cats = type == 3 || type == 23 ? r.s("cats").trim() : "";
            return done();
        });
        // type 2: the chat's supervisors; 3: the SMS reviewers; others: the managers.
        m.put("get_admin_list", r -> {
            java.util.List<Integer> types = r.i("type") == 2 ? java.util.List.of(2, 7, 23)
                    : r.i("type") == 3 ? java.util.List.of(3, 23) : java.util.List.of(4, 5);
            return r.st.users.stream().filter(u -> types.contains(u.type))
                    .map(u -> row("user_id", u.id, "user_name", u.name, "user_type", u.type, "type_name", typeName(u.type), "online", flag(r.st.online(u))))
                    .collect(Collectors.toList());
        });
    }

    static Map<String, Object> login(User u) {
        return row("aucode", u.aucode, "user_id", u.id, "user_user", u.user, "user_name", u.name,
                "user_email", u.email, "user_date", Store.date(u.date));
    }

    /** The rules of Register's fields. */
    static void checkUser(Store st, User self, String user) {
        if (!user.matches("[a-z0-9_-]{4,20}"))
            throw new Refusal("نام کاربری وارد شده قابل قبول نیست");
        User other = st.byName(user);
        if (other != null && other != self)
            throw new Refusal("این نام کاربری قبلا ثبت شده است");
    }

    static void checkPass(String pass) {
        if (!pass.matches("[0-9a-zA-Z!@#$%*()_+^&\\[\\]]{4,20}"))
            throw new Refusal("رمز عبور وارد شده قابل قبول نیست");
    }

    static User byDevice(Store st, String device) {
        for (User u : st.users)
            if (device.equals(u.device))
                return u;
        return null;
    }

    static String flag(boolean b) {
        return b ? "1" : "0";
    }

    static String typeName(int type) {
        switch (type) {
            case 2: return "ناظر گفتگوی آنلاین";
            case 3: return "ناظر پیامک ها";
            case 4: return "مدیر";
            case 5: return "مدیر کل";
            case 6: return "ناظر نمایه ها";
            case 7: return "ناظر ارشد گفتگو";
            case 23: return "ناظر پیامک ها و گفتگو";
            default: return "";
        }
    }

    /** The sum of the rates of the user's SMS. */
    static int score(Store st, User u) {
        return st.sms.stream().filter(s -> s.user == u.id).mapToInt(s -> SmsApi.up(s) - SmsApi.down(s)).sum();
    }

    /** code 1: id is the user's id; code 2: id is one of the user's SMS. */
    private static Map<String, Object> info(Req r, boolean admin) {
        User u = found(r.i("code") == 2 ? r.st.user(found(SmsApi.sms(r.st, r.i("id"))).user) : r.st.user(r.i("id")));
        Map<String, Object> out = row("user_id", u.id, "user_name", u.name, "user_user", u.user, "user_date", Store.date(u.date),
                "user_type", u.type, "user_type_name", typeName(u.type), "user_online", flag(r.st.online(u)),
                "count", r.st.sms.stream().filter(s -> s.user == u.id).count(), "score", score(r.st, u), "donate", u.donate);
        if (admin) {
            out.put("account", u.money);
            out.put("user_pass", u.pass);
            out.put("user_email", u.email);
            out.put("user_imei", u.device);
            out.put("user_model", "");
            out.put("version", u.version);
            out.put("lock_count", r.st.chatLocks.stream().filter(l -> l.user == u.id).count());
        }
        return out;
    }

    /** Payments are not rebuilt: only money that a test credited (Server.credit) pays; otherwise the purchase is refused. */
    static void pay(User u, long amount) {
        if (u.money < amount)
            throw new Refusal(Req.NO_MONEY);
        u.money -= amount;
        u.buyCount++;
    }

    private static long amount(Req r) {
        try {
            long a = Long.parseLong(r.s("money").trim());
            if (a >= MIN_AMOUNT)
                return a;
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Refusal("حداقل مبلغ 1000 ریال است");
    }

    private static User other(Req r, User u) {
        User to = found(r.st.user(r.i("user_id")));
        if (to == u)
            throw new Refusal(Req.NOT_ALLOWED);
        return to;
    }

    private static Exchange exchange(Req r) {
        for (Exchange e : r.st.exchanges)
            if (e.id == r.i("ex_id"))
                return e;
        throw new Refusal(Req.NOT_FOUND);
    }
}
