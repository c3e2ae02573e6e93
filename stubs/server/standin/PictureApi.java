package standin;

import static standin.Req.done;
import static standin.Req.found;
import static standin.Store.row;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import standin.Req.Refusal;
import standin.Store.Ad;
import standin.Store.FileRec;
import standin.Store.Img;
import standin.Store.Member;
import standin.Store.User;

/** Profile and group pictures and their review, the pictures sent in chats, the ads, and the files the app loads by URL. */
final class PictureApi {

    /** The user types that review pictures (main.java's "Manage profile pictures"). */
    static final int[] REVIEW = {6, 4, 5};

    /** A reply that is not JSON from an API path; type is the content type, or a redirect's (302) location. */
    static final class Raw {
        final int status;
        final String type;
        final byte[] body;

        Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static void register(Map<String, Server.Api> m) {
        m.put("get_user_imgs", r -> {
            User u = r.need();
            return rows(Store.page(r.st.imgs, i -> i.id, i -> i.kind == 1 && i.owner == u.id, r.i("from"), r.i("limit"), true));
        });
        // type 1: the caller's own picture (user_id is the caller); 2: the picture of the group user_id, by its manager.
        m.put("send_user_img_upload", r -> {
            User u = r.need();
            int kind = r.i("type") == 2 ? 2 : 1;
            if (kind == 1 && r.i("user_id") != u.id || kind == 2 && !manages(r.st, u, r.i("user_id")))
                throw new Refusal(Req.NOT_ALLOWED);
            if (kind == 1 && u.imgLeft <= 0)
                throw new Refusal("تعداد دفعات مجاز تغییر نمایه تمام شده است");
            Img i = new Img();
            i.id = r.st.next();
            i.kind = kind;
            i.owner = r.i("user_id");
            i.data = Base64.getMimeDecoder().decode(r.s("image"));
            if (i.data.length == 0)
                throw new Refusal("لطفا ابتدا تصویر خود را انتخاب کنید");
            if (kind == 1)
                u.imgLeft--;
            r.st.imgs.add(i);
            return row("result_msg", "تصویر شما پس از بررسی نمایش داده می شود", "img_id", i.id);
        });
        m.put("send_user_img_active", r -> {
            User u = r.need();
            Img i = img(r);
            if (i.kind != 1 || i.owner != u.id || i.status != 1)
                throw new Refusal(Req.NOT_ALLOWED);
            activate(r.st, i);
            return done();
        });
        m.put("get_admin_user_img_list", r -> {
            r.staff(REVIEW);
            return rows(Store.page(r.st.imgs, i -> i.id, i -> i.status == 0, r.i("from"), r.i("limit"), false));
        });
        // An accepted picture becomes its owner's picture.
        m.put("send_user_img_accept", r -> {
            r.staff(REVIEW);
            Img i = img(r);
            i.status = 1;
            activate(r.st, i);
            return done();
        });
        m.put("send_user_img_delete", r -> {
            r.staff(REVIEW);
            Img i = img(r);
            i.status = 2;
            i.active = false;
            return done();
        });
        // code 1: the caller's picture user_id (a picture id), or the caller's current picture (user_id is the caller);
        // 2: staff remove the user's current picture; 3: a group's manager removes its current picture.
        m.put("send_user_img_remove", r -> {
            User u = r.need();
            int id = r.i("user_id"), code = r.i("code");
            Img gone = null;
            for (Img i : r.st.imgs)
                if (code == 1 && i.kind == 1 && i.owner == u.id && i.id == id)
                    gone = i;
            if (gone == null) {
                if (code == 1 && id != u.id || code == 2 && !java.util.Arrays.stream(REVIEW).anyMatch(t -> t == u.type)
                        || code == 3 && !manages(r.st, u, id))
                    throw new Refusal(Req.NOT_ALLOWED);
                gone = current(r.st, code == 3 ? 2 : 1, id);
            }
            r.st.imgs.remove(found(gone));
            return done();
        });
    }

    /**
     * The paths the app loads by URL: /imgs/img.php, /files/get_file.php, /files/upload.php, /ads/link.php, /ads/n.png,
     * /pic/n.png, /pay/pay.php and /apps/Payamak.apk. Null when the path is none of them.
     */
    static Raw serve(Store st, String path, Map<String, String> p) throws IOException {
        User u = st.byAucode(p.get("aucode"));
        int admin = num(p.get("admin"));
        switch (path) {
            case "/imgs/img.php": {
                Img i = null;
                if (admin == 1) {
                    for (Img q : st.imgs)
                        if (q.id == num(p.get("img_id")) && u != null && (q.kind == 1 && q.owner == u.id
                                || q.kind == 2 && manages(st, u, q.owner) || java.util.Arrays.stream(REVIEW).anyMatch(t -> t == u.type)))
                            i = q;
                } else
                    i = current(st, num(p.get("type")) == 2 ? 2 : 1, num(p.get("id")));
                return i == null ? new Raw(404, "text/plain", new byte[0]) : picture(i.data);
            }
            case "/files/get_file.php":
                for (FileRec f : st.files)
                    if (f.id == num(p.get("file_id")) && u != null && (admin == 1 ? u.type == 4 || u.type == 5
                            : f.kind == 1 ? f.from == u.id || f.target == u.id : st.member(f.target, u.id) != null))
                        return picture(f.data);
                return new Raw(404, "text/plain", new byte[0]);
            case "/files/upload.php": {
                Map<String, Object> out;
                try {
                    if (u == null)
                        out = row("result", 0, "error_code", 1, "error_msg", Req.NOT_LOGGED);
                    else
                        out = row("result", 1, "result_msg", "", "file_id", MsgApi.file(st, u, num(p.get("type")), num(p.get("user_id")), p.getOrDefault("image", "")));
                } catch (Refusal e) {
                    out = row("result", 0, "error_code", e.getMessage().equals(Req.NOT_ALLOWED) ? 2 : 3, "error_msg", e.getMessage());
                }
                return new Raw(200, "application/json; charset=utf-8", Json.write(List.of(out)).getBytes(StandardCharsets.UTF_8));
            }
            case "/ads/link.php":
                for (Ad a : st.ads)
                    if (a.id == num(p.get("code")))
                        return new Raw(302, a.link, new byte[0]);
                return new Raw(404, "text/plain", new byte[0]);
            // fn.addMoney opens this page: payment is not rebuilt, so it always answers unpaid and adds no money.
            case "/pay/pay.php":
                return new Raw(200, "text/html; charset=utf-8", ("<html><body>" + (u == null ? Req.NOT_LOGGED : "پرداخت انجام نشد")
                        + "</body></html>").getBytes(StandardCharsets.UTF_8));
            // The app download is a zip holding only a version.txt entry with the store's version
            // number, so it is not an installable Android package, which always also carries an
            // AndroidManifest.xml and compiled code.
            case "/apps/Payamak.apk": {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try (ZipOutputStream z = new ZipOutputStream(b)) {
                    z.putNextEntry(new ZipEntry("version.txt"));
                    z.write(String.valueOf(st.version).getBytes(StandardCharsets.UTF_8));
                }
                return new Raw(200, "application/vnd.android.package-archive", b.toByteArray());
            }
            default:
        }
        if (path.matches("/ads/\\d+\\.png"))
            for (Ad a : st.ads)
                if (a.id == num(path.replaceAll("\\D", "")))
                    return png(new Color(a.color));
        if (path.matches("/pic/\\d+\\.png"))
            return png(Color.getHSBColor(num(path.replaceAll("\\D", "")) * 0.13f, 0.5f, 0.8f));
        return path.startsWith("/imgs/") || path.startsWith("/files/") || path.startsWith("/ads/") || path.startsWith("/pic/")
                || path.startsWith("/apps/") ? new Raw(404, "text/plain", new byte[0]) : null;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A plain banner of one colour: the ads are not rebuilt. */
    private static Raw png(Color c) throws IOException {
        BufferedImage img = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[320 * 50];
        java.util.Arrays.fill(pixels, c.getRGB());
        img.setRGB(0, 0, 320, 50, pixels, 0, 320);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return new Raw(200, "image/png", b.toByteArray());
    }

    private static Raw picture(byte[] data) {
        boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        return new Raw(200, png ? "image/png" : "image/jpeg", data);
    }

    static boolean manages(Store st, User u, int group) {
        Member mb = st.group(group) == null ? null : st.member(group, u.id);
        return mb != null && mb.state == 1 && mb.type == 2;
    }

    /** The accepted picture in use by the user (kind 1) or group (kind 2) owner. */
    private static Img current(Store st, int kind, int owner) {
        for (Img i : st.imgs)
            if (i.kind == kind && i.owner == owner && i.active && i.status == 1)
                return i;
        return null;
    }

    private static void activate(Store st, Img i) {
        for (Img q : st.imgs)
            if (q.kind == i.kind && q.owner == i.owner)
                q.active = q == i;
    }

    private static Img img(Req r) {
        for (Img i : r.st.imgs)
            if (i.id == r.i("img_id"))
                return i;
        throw new Refusal(Req.NOT_FOUND);
    }

    private static List<Map<String, Object>> rows(List<Img> in) {
        return in.stream().map(i -> row("img_id", i.id, "img_status", i.status, "img_active", UserApi.flag(i.active),
                "img_type", i.kind, "owner_id", i.owner, "loading", "0")).collect(Collectors.toList());
    }
}
