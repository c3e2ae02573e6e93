package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

/** The stand-in server's state, kept in memory and seeded from data.txt beside it. */
final class Store {

    static final class User {
        int id, type = 1, editNum = 1, nameLeft = 3, imgLeft = 3, buyCount, version, room;
        String user, pass, name, email = "", device = "", aucode, cats = "", lockReason = "";
        long date, money, donate, seen, roomSeen, typingAt;
        int typingTo;
        boolean groupPaid, locked, msgAllow = true, friendAllow = true, friendMsgAllow;
        final Set<Integer> blocks = new HashSet<>();
    }

    static final class Cat {
        int id, pid, loc;
        String name;
    }

    static final class Sms {
        int id, cat, user, acceptedBy;
        String text;
        long date, acceptedAt;
        final Map<Integer, Integer> votes = new LinkedHashMap<>();
        final Set<Integer> reports = new HashSet<>();
    }

    /** An SMS sent for review: state 0 waits, 2 was refused for reason. */
    static final class Box {
        int id, user, cat, state;
        String text, reason = "";
        long date;
    }

    /** A private message; admin marks a staff notice or reply. */
    static final class Msg {
        int id, from, to;
        String text;
        long date;
        boolean got, delivered, admin;
    }

    static final class Group {
        int id, img;
        String name;
        long date;
        boolean disabled;
    }

    /** A group membership: state 0 is a request, 1 a member; type 2 is the manager. got is the last message handed out. */
    static final class Member {
        int id, group, user, type = 1, state, got;
        long date;
        boolean notify = true;
    }

    /** A group message; a negative user is the group's own notice (minus the group id). */
    static final class GMsg {
        int id, group, user;
        String text;
        long date;
    }

    static final class Room {
        int id, limit;
        String name;
    }

    static final class Chat {
        int id, room, user;
        String text;
        long date;
    }

    /** A lock: from the chat (days long) or from private messages (days 0). */
    static final class Lock {
        int id, user, admin, days;
        String reason;
        long date;
        boolean active = true;
    }

    static final class Mute {
        int id, user, admin, type, chat;
        long date;
        boolean active = true;
    }

    /** A report of a message: kind 1 private, 2 chat, 3 group. admin is the staff member who gave notice. */
    static final class Report {
        int id, kind, item, user;
        long date;
        String admin;
    }

    static final class Friend {
        int id, from, to;
        boolean accepted;
        long date;
    }

    /** A picture: kind 1 a user's, 2 a group's; status 0 waits for review, 1 accepted, 2 refused. */
    static final class Img {
        int id, owner, kind, status;
        byte[] data;
        boolean active;
    }

    /** A picture sent in a chat: kind 1 to the user target, 2 to the group target. */
    static final class FileRec {
        int id, from, kind, target;
        byte[] data;
    }

    /** A message to staff: type 1 feedback, 2 chat, 3 SMS, 4 management, 5 support. */
    static final class Feed {
        int id, user, type;
        String text, reply = "";
        long date;
    }

    static final class Exchange {
        int id, u1, u2;
    }

    static final class Ad {
        int id, code, color;
        String link;
    }

    int seq, version;
    String updateText = "";
    final List<User> users = new ArrayList<>();
    final List<Cat> cats = new ArrayList<>();
    final List<Sms> sms = new ArrayList<>();
    final List<Box> boxes = new ArrayList<>();
    final List<int[]> deletions = new ArrayList<>();
    final List<Msg> msgs = new ArrayList<>();
    final List<Group> groups = new ArrayList<>();
    final List<Member> members = new ArrayList<>();
    final List<GMsg> gmsgs = new ArrayList<>();
    final List<Room> rooms = new ArrayList<>();
    final List<Chat> chats = new ArrayList<>();
    final List<Lock> chatLocks = new ArrayList<>();
    final List<Lock> msgLocks = new ArrayList<>();
    final List<Mute> mutes = new ArrayList<>();
    final List<Report> reports = new ArrayList<>();
    final List<Friend> friends = new ArrayList<>();
    final List<Img> imgs = new ArrayList<>();
    final List<FileRec> files = new ArrayList<>();
    final List<Feed> feeds = new ArrayList<>();
    final List<Exchange> exchanges = new ArrayList<>();
    final List<Ad> ads = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    int next() {
        return ++seq;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    String token() {
        return String.format("%032x", new java.math.BigInteger(128, random));
    }

    String password() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    /**
     * Reads the seed data: one record a line, fields split by "|", "#" starts a comment. The kinds are
     * version|code|update text, cat|id|parent id|name, user|user name|password|type|nickname|email|SMS
     * sections|edit_num|money|donate, sms|section id|user name|text, room|id|limit|name, ad|id|code|colour|link.
     */
    void load(InputStream in) throws IOException {
        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\s*\\|\\s*");
            switch (f[0]) {
                case "version":
                    version = Integer.parseInt(f[1]);
                    updateText = f[2];
                    break;
                case "cat":
                    Cat c = new Cat();
                    c.id = Integer.parseInt(f[1]);
                    c.pid = Integer.parseInt(f[2]);
                    c.name = f[3];
                    c.loc = cats.size() + 1;
                    cats.add(c);
                    break;
                case "user":
                    User u = new User();
                    u.id = next();
                    u.user = f[1];
                    u.pass = f[2];
                    u.type = Integer.parseInt(f[3]);
                    u.name = f[4];
                    u.email = f[5];
                    u.cats = f[6];
                    u.editNum = Integer.parseInt(f[7]);
                    u.money = Long.parseLong(f[8]);
                    u.donate = Long.parseLong(f[9]);
                    u.date = now();
                    users.add(u);
                    break;
                case "sms":
                    Sms s = new Sms();
                    s.id = next();
                    s.cat = Integer.parseInt(f[1]);
                    s.user = byName(f[2]).id;
                    s.acceptedBy = users.stream().filter(q -> q.type == 5).findFirst().orElse(byName(f[2])).id;
                    s.text = f[3];
                    s.date = s.acceptedAt = now();
                    sms.add(s);
                    break;
                case "room":
                    Room r = new Room();
                    r.id = Integer.parseInt(f[1]);
                    r.limit = Integer.parseInt(f[2]);
                    r.name = f[3];
                    rooms.add(r);
                    break;
                case "ad":
                    Ad a = new Ad();
                    a.id = Integer.parseInt(f[1]);
                    a.code = Integer.parseInt(f[2]);
                    a.color = Integer.parseInt(f[3], 16);
                    a.link = f[4];
                    ads.add(a);
                    break;
                default:
                    throw new IOException("unknown line in the data file: " + line);
            }
        }
    }

    /** The file named by -Dstandin.data, else data.txt beside the classes, else stubs/server/standin/data.txt. */
    static InputStream dataFile() throws IOException {
        InputStream in = System.getProperty("standin.data") == null ? Store.class.getResourceAsStream("data.txt") : null;
        return in != null ? in : Files.newInputStream(Path.of(System.getProperty("standin.data", "stubs/server/standin/data.txt")));
    }

    User user(int id) {
        for (User u : users)
            if (u.id == id)
                return u;
        return null;
    }

    User byName(String userName) {
        for (User u : users)
            if (u.user.equalsIgnoreCase(userName))
                return u;
        return null;
    }

    User byAucode(String aucode) {
        if (aucode == null || aucode.isEmpty())
            return null;
        for (User u : users)
            if (aucode.equals(u.aucode))
                return u;
        return null;
    }

    String name(int userId) {
        User u = user(userId);
        return u == null ? "" : u.name;
    }

    Cat cat(int id) {
        for (Cat c : cats)
            if (c.id == id)
                return c;
        return null;
    }

    Group group(int id) {
        for (Group g : groups)
            if (g.id == id && !g.disabled)
                return g;
        return null;
    }

    Member member(int group, int user) {
        for (Member m : members)
            if (m.group == group && m.user == user)
                return m;
        return null;
    }

    boolean online(User u) {
        return u != null && now() - u.seen < 120;
    }

    boolean friends(int a, int b) {
        for (Friend f : friends)
            if (f.accepted && (f.from == a && f.to == b || f.from == b && f.to == a))
                return true;
        return false;
    }

    /** Whether the lock holds: not lifted, and days long (0: until lifted). */
    static boolean live(Lock l) {
        return l.active && (l.days == 0 || l.date + l.days * 86400L > now());
    }

    static boolean live(Mute m) {
        return m.active && m.date + MUTE_SECONDS[m.type] > now();
    }

    Lock activeLock(List<Lock> locks, int user) {
        for (Lock l : locks)
            if (l.user == user && live(l))
                return l;
        return null;
    }

    Mute activeMute(int user) {
        for (Mute m : mutes)
            if (m.user == user && live(m))
                return m;
        return null;
    }

    /** Mute lengths by mute type 1..6: 10 and 30 minutes, 1, 6, 12 and 24 hours. */
    static final long[] MUTE_SECONDS = {0, 600, 1800, 3600, 6 * 3600, 12 * 3600, 24 * 3600};

    /**
     * One page of a list kept in id order: with desc the ids below from (all when from is 0), newest first;
     * otherwise the ids above from, oldest first.
     */
    static <T> List<T> page(List<T> all, ToIntFunction<T> id, Predicate<T> keep, int from, int limit, boolean desc) {
        Comparator<T> order = Comparator.comparingInt(id);
        return all.stream().filter(keep)
                .filter(t -> desc ? from <= 0 || id.applyAsInt(t) < from : id.applyAsInt(t) > from)
                .sorted(desc ? order.reversed() : order).limit(limit <= 0 ? 20 : limit).collect(Collectors.toList());
    }

    static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");

    /** The Shamsi (Persian calendar) date of epoch seconds, as 1403/05/12. */
    static String date(long sec) {
        LocalDate d = Instant.ofEpochSecond(sec).atZone(TEHRAN).toLocalDate();
        int gy = d.getYear(), gm = d.getMonthValue();
        int[] before = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + d.getDayOfMonth() + before[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        long jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format("%d/%02d/%02d", jy, jm, jd);
    }

    /** The Shamsi date and Tehran time of epoch seconds, as 1403/05/12 14:05. */
    static String time(long sec) {
        ZonedDateTime t = Instant.ofEpochSecond(sec).atZone(TEHRAN);
        return date(sec) + String.format(" %02d:%02d", t.getHour(), t.getMinute());
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
