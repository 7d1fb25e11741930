import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/** Share links with share-scoped sessions, and the face tag table. */
final class Share {
    static final String LINK = "https://www.sharehost.example/sh/sh?k=";
    static final Map<String, String> tokens = new ConcurrentHashMap<>(), sessions = new ConcurrentHashMap<>();

    static String now() { return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()); }
    static List<String> paths(Properties s) { return List.of(s.getProperty("paths", "").split("\n")); }

    static String inDevice(String u, String p) {
        Properties d = p.indexOf('/') > 0 ? Central.deviceById(u, p.substring(0, p.indexOf('/'))) : null;
        return d == null ? p : d.getProperty("ReferencingFolder") + Store.rel(p.substring(p.indexOf('/'))) + (p.endsWith("/") ? "/" : "");
    }

    /** One link per path: <share res=...><filehref name=path href=link/>...</share>. SYNC=YES shares the account's Sync
     *  items, and WRITE=YES lets those it is shared with change them. */
    static void generate(StubServer.Req r) throws Exception {
        Properties a = Central.auth(r);
        if (a == null) { r.xml(StubServer.X.el("share", "res", "FAIL", "desc", Central.BAD_LOGIN)); return; }
        String u = r.yes("SYNC") ? a.getProperty("sync", "") : a.getProperty("username");
        // DEDUP=YES names each item by its device's id and its path in that device's folder
        List<String> ps = r.all("PATHS").stream().map(p -> r.yes("DEDUP") ? inDevice(u, p) : p).toList();
        StringBuilder b = new StringBuilder();
        for (String p : ps) {
            if (!Files.exists(Store.file(u, p)) || Store.rel(p).isEmpty()) { r.xml(StubServer.X.el("share", "res", "FAIL", "desc", "INVALID PATH " + p)); return; }
        }
        if (ps.isEmpty()) { r.xml(StubServer.X.el("share", "res", "FAIL", "desc", "INVALID PATH")); return; }
        for (String p : ps) {
            Properties s = new Properties();
            s.setProperty("id", Store.token(6));
            s.setProperty("owner", u);
            s.setProperty("paths", Files.isDirectory(Store.file(u, p)) ? Evs.dirPath(p) : Evs.filePath(p));
            s.setProperty("password", r.p("PPASSWORD", ""));
            s.setProperty("write", r.p("WRITE", "0"));
            s.setProperty("created", now());
            if (r.p("rec_email") != null) s.setProperty("recipients", r.p("rec_email").toLowerCase());
            if (r.p("description") != null) s.setProperty("description", r.p("description"));
            Store.saveShare(s);
            if (s.getProperty("recipients") != null)
                for (String e : s.getProperty("recipients").split("[,; ]+")) Central.outbox(e, "share from " + u + ": " + LINK + s.getProperty("id"));
            b.append(StubServer.X.el("filehref", "name", s.getProperty("paths"), "href", LINK + s.getProperty("id")));
        }
        r.xml(StubServer.X.open("share", "res", "SUCCESS", "desc", "Share link created") + b + "</share>");
    }

    static void history(StubServer.Req r) throws Exception {
        Properties a = Central.auth(r);
        if (a == null) { r.json(StubServer.Json.o("res", "ERROR", "desc", Central.BAD_LOGIN)); return; }
        List<Object> l = new ArrayList<>();
        for (Properties s : Store.shares())
            if (s.getProperty("owner").equals(a.getProperty("username")) || s.getProperty("owner").equals(a.getProperty("sync"))) {
                List<Object> res = new ArrayList<>(); // the shared items as the app's share list reads them: path, restype (0 a folder)
                for (String p : paths(s)) res.add(StubServer.Json.o("path", p, "restype", p.endsWith("/") ? "0" : "1", "device_id", ""));
                l.add(StubServer.Json.o("shareid", s.getProperty("id"), "sharedLink", LINK + s.getProperty("id"), "creation_date", s.getProperty("created"),
                        "shared_resources", res, "sync_acc", s.getProperty("owner").equals(a.getProperty("sync"))));
            }
        r.json(StubServer.Json.o("res", "SUCCESS", "desc", l.isEmpty() ? "NO RECORDS" : "", "shared_details", l));
    }

    static void unshare(StubServer.Req r) throws Exception {
        Properties a = Central.auth(r);
        if (a == null) { r.json(StubServer.Json.o("res", "ERROR", "desc", Central.BAD_LOGIN)); return; }
        int n = 0;
        for (String id : r.p("shareIds", "").split(",")) {
            Properties s = Store.share(id.trim());
            if (s != null && (s.getProperty("owner").equals(a.getProperty("username")) || s.getProperty("owner").equals(a.getProperty("sync")))) {
                Files.delete(Store.root.resolve("shares").resolve(Store.key(id.trim()) + ".properties"));
                n++;
            }
        }
        r.json(n > 0 ? StubServer.Json.o("res", "SUCCESS", "desc", "unshared successfully") : StubServer.Json.o("res", "ERROR", "desc", "INVALID SHARE ID"));
    }

    static String email(Properties a, StubServer.Req r) { return r.p("EMAIL", r.p("email", a.getProperty("email", a.getProperty("username")))).toLowerCase(); }
    static boolean sentTo(Properties s, String email) { return Arrays.asList(s.getProperty("recipients", "").split("[,; ]+")).contains(email); }

    static void withMe(StubServer.Req r) throws Exception {
        Properties a = Central.auth(r);
        if (a == null) { r.json(StubServer.Json.o("message", "ERROR", "desc", Central.BAD_LOGIN)); return; }
        String e = email(a, r);
        List<Object> l = new ArrayList<>();
        for (Properties s : Store.shares())
            if (sentTo(s, e) && !s.containsKey("removed." + e))
                l.add(StubServer.Json.o("shareid", s.getProperty("id"), "sharedby", s.getProperty("paths"), "username", s.getProperty("owner"),
                        "status", s.containsKey("accepted." + e) ? "accepted" : "pending", "accept_date", s.getProperty("accepted." + e, s.getProperty("created"))));
        r.json(StubServer.Json.o("message", "SUCCESS", "details", l));
    }

    static void deleteWithMe(StubServer.Req r) throws Exception {
        Properties a = Central.auth(r), s = Store.share(r.p("shareid", ""));
        if (a == null) { r.json(StubServer.Json.o("message", "ERROR", "desc", Central.BAD_LOGIN)); return; }
        String e = email(a, r);
        if (s == null || !sentTo(s, e)) { r.json(StubServer.Json.o("message", "ERROR", "desc", "INVALID SHARE ID")); return; }
        s.setProperty("removed." + e, now());
        Store.saveShare(s);
        r.json(StubServer.Json.o("message", "SUCCESS", "desc", "share removed"));
    }

    static void validate(StubServer.Req r) throws Exception {
        Properties a = Central.auth(r), s = Store.share(r.p("shareid", ""));
        if (a == null) { r.json(StubServer.Json.o("message", "ERROR", "desc", Central.BAD_LOGIN)); return; }
        String e = email(a, r);
        if (s == null || (s.containsKey("recipients") && !sentTo(s, e))) { r.json(StubServer.Json.o("message", "ERROR", "desc", "access denied")); return; }
        if (s.getProperty("owner").equals(a.getProperty("username"))) { r.json(StubServer.Json.o("message", "ERROR", "desc", "same user")); return; }
        s.setProperty("accepted." + e, now());
        Store.saveShare(s);
        r.json(StubServer.Json.o("message", "SUCCESS", "desc", "share validated"));
    }

    /** Opens a share by id and password: a token to exchange for a session on the file server. */
    static void desktop(StubServer.Req r) throws Exception {
        Properties s = Store.share(r.p("share_id", ""));
        if (s == null) { r.json(StubServer.Json.o("message", "ERROR", "desc", "INVALID SHARE ID")); return; }
        if (!s.getProperty("password", "").isEmpty() && !s.getProperty("password").equals(r.p("share_pwd", ""))) {
            r.json(StubServer.Json.o("message", "ERROR", "desc", "INVALID PASSWORD"));
            return;
        }
        String sid = Store.token(12), tok = Store.token(12), owner = s.getProperty("owner");
        tokens.put(tok, sid + "\t" + s.getProperty("id"));
        List<Object> c = new ArrayList<>();
        for (String p : paths(s)) c.add(StubServer.Json.o("resourcePath", p, "resourceType", p.endsWith("/") ? "0" : "1", "device_id", ""));
        Properties oa = Store.account(owner);
        r.json(StubServer.Json.o("message", "SUCCESS", "session_id", sid, "token", tok, "evsServer", Central.server(oa), StubServer.W + "_username", owner, "contents", c));
    }

    static void tokenLogin(StubServer.Req r) throws Exception {
        String t = tokens.remove(Objects.toString(r.p("token"), ""));
        if (t == null || !t.startsWith(r.p("sid", "") + "\t")) { r.fail("INVALID TOKEN"); return; }
        String[] st = t.split("\t");
        sessions.put(st[0], st[1]);
        // The JDK's Headers would send the name as "Set-cookie"; the app looks it up as "Set-Cookie",
        // as servers send it (needs start.sh's --add-opens for jdk.httpserver).
        java.lang.reflect.Field raw = com.sun.net.httpserver.Headers.class.getDeclaredField("map");
        raw.setAccessible(true);
        @SuppressWarnings("unchecked") Map<String, List<String>> headers = (Map<String, List<String>>) raw.get(r.ex.getResponseHeaders());
        headers.put("Set-Cookie", new ArrayList<>(List.of("SESSIONID=" + st[0] + "; Secure")));
        r.xml(StubServer.X.el("tree", "message", "SUCCESS"));
    }

    /** The caller of a share session: the owner's tree, limited to the shared paths, and read-only unless shared with WRITE=YES. */
    static Evs.Who session(String sid, boolean write) {
        String id = sessions.get(sid);
        Properties s = id == null ? null : Store.share(id);
        return s == null || (write && !s.getProperty("write", "").equalsIgnoreCase("YES")) ? null : new Evs.Who(s.getProperty("owner"), paths(s));
    }

    static void publicLink(StubServer.Req r) throws Exception {
        Properties a = Central.auth(r);
        String p = r.p("path", "");
        if (a == null || !Files.exists(Store.file(a.getProperty("username"), p)) || Store.rel(p).isEmpty()) {
            r.json(StubServer.Json.o("error", "true", "desc", a == null ? Central.BAD_LOGIN : "INVALID PATH"));
            return;
        }
        Properties s = new Properties();
        s.setProperty("id", Store.token(6));
        s.setProperty("owner", a.getProperty("username"));
        s.setProperty("paths", Files.isDirectory(Store.file(a.getProperty("username"), p)) ? Evs.dirPath(p) : Evs.filePath(p));
        s.setProperty("created", now());
        Store.saveShare(s);
        r.json(StubServer.Json.o("error", "false", "public_link", LINK + s.getProperty("id"), "desc", ""));
    }

    // ---- faces: a table of face, photo path and tag, filled by the stand-in face finder (Faces) ----

    static Path table(String u) { return Store.user(u).resolve("faces.tsv"); }
    static List<String[]> rows(String u) {
        List<String[]> l = new ArrayList<>();
        for (String s : Store.lines(table(u))) l.add(s.split("\t", -1));
        return l;
    }
    static void write(String u, List<String[]> rows) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String[] x : rows) b.append(String.join("\t", x)).append('\n');
        Files.createDirectories(table(u).getParent());
        Files.writeString(table(u), b);
    }
    static String base(String p) { return p == null ? "" : p.substring(p.lastIndexOf('/') + 1); }

    static synchronized void face(StubServer.Req r, String n) throws Exception {
        Central.record(r);
        Properties a = Central.auth(r);
        if (a == null) { r.json(StubServer.Json.o("status", "Fail", "message", Central.BAD_LOGIN)); return; }
        String u = a.getProperty("username");
        List<String[]> rows = rows(u);
        Map<String, String> faces = new LinkedHashMap<>();
        rows.forEach(x -> faces.put(x[0], x[2]));
        switch (n) {
            case "thumbnail_api", "latest_four_thumbnail_api" -> {
                List<Object> res = new ArrayList<>();
                List<String> keys = new ArrayList<>(faces.keySet());
                if (n.startsWith("latest")) keys = keys.subList(Math.max(0, keys.size() - 4), keys.size());
                // a face's path is its picture; an untagged face has the tag "NA"
                for (String f : keys) res.add(n.startsWith("latest") ? StubServer.Json.o("path", Faces.url(u, f))
                        : StubServer.Json.o("path", Faces.url(u, f), "tag", faces.get(f).isEmpty() ? "NA" : faces.get(f)));
                r.json(n.startsWith("latest") ? StubServer.Json.o("status", "Success", "result", res)
                        : StubServer.Json.o("status", "Success", "count", res.isEmpty() ? "0" : "1", "result", res));
            }
            case "search_api" -> {
                String f = base(r.p("filename")), tag = r.p("tagged_name", "");
                List<Object> res = new ArrayList<>();
                Set<String> similar = new LinkedHashSet<>();
                for (String[] x : rows) {
                    boolean hit = x[0].equals(f) || (!tag.isEmpty() && tag.equals(x[2]));
                    if (!hit) continue;
                    if (!x[0].equals(f)) similar.add(x[0]);
                    if (x[1].isEmpty() || !Files.isRegularFile(Store.file(u, x[1]))) continue;
                    Properties m = Store.meta(u, x[1]);
                    res.add(StubServer.Json.o("path", x[1], "chk", m.getProperty("chk", "NA"), "device_id", "",
                            "fileSize", String.valueOf(Store.file(u, x[1]).toFile().length()), "upload_date_time", m.getProperty("save", "")));
                }
                r.json(StubServer.Json.o("status", "Success", "status_code", "200", "similar_thumb_names", new ArrayList<>(similar), "result", res));
            }
            case "tag_api" -> {
                String f = base(r.p("facename")), tag = r.p("tag_name", r.p("tagname", ""));
                if (!faces.containsKey(f)) rows.add(new String[]{f, "", tag});
                for (String[] x : rows) if (x[0].equals(f)) x[2] = tag;
                write(u, rows);
                List<String> similar = new ArrayList<>();
                faces.forEach((k, v) -> { if (!k.equals(f) && !tag.isEmpty() && tag.equals(v)) similar.add(k); });
                r.json(StubServer.Json.o("status", "Success", "message", "face tagged", "similar_thumb_names", similar));
            }
            case "delete_api" -> {
                String p = r.p("imgpath", "");
                rows.removeIf(x -> x[1].equals(p) || x[0].equals(base(p)));
                write(u, rows);
                r.json(StubServer.Json.o("status", "Success"));
            }
            case "same_different_thumbnails" -> {
                List<String> ts = new ArrayList<>();
                r.all("thumbnails").forEach(t -> ts.add(base(t)));
                if (r.yes("same")) {
                    String tag = ts.stream().map(faces::get).filter(t -> t != null && !t.isEmpty()).findFirst().orElse("");
                    for (String[] x : rows) if (ts.contains(x[0])) x[2] = tag;
                } else for (String[] x : rows) if (ts.contains(x[0]) && !x[0].equals(ts.get(0))) x[2] = "";
                write(u, rows);
                r.json(StubServer.Json.o("status", "Success", "message", "updated"));
            }
            case "account_reset_api" -> { write(u, new ArrayList<>()); r.json(StubServer.Json.o("status", "Success", "message", "reset")); }
            default -> r.json(StubServer.Json.o("status", "Success", "message", "queued"));
        }
    }
}
