import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.*;
import javax.imageio.ImageIO;

/** The per-account file server: the file tree with versions, uploads, downloads, thumbnails, search. */
final class Evs {
    static final String BAD_LOGIN = Central.BAD_LOGIN, QUOTA = "File could not be transferred. Used quota reached the limit.";
    static final Map<String, String[]> streams = new ConcurrentHashMap<>();

    /** Who is calling: an account (uid/pwd), or a share session (cookie) limited to the shared paths. */
    record Who(String user, List<String> scope) {
        boolean can(String p) {
            if (scope == null) return true;
            for (String s : scope) if (p.equals(s) || (s.endsWith("/") && (p.startsWith(s) || (p + "/").equals(s)))) return true;
            return false;
        }
    }

    static Who who(StubServer.Req r, boolean write) {
        Properties a = Central.auth(r);
        if (a != null) inDevice(r, a.getProperty("username"));
        if (a != null) return new Who(a.getProperty("username"), null);
        String sid = r.cookie("SESSIONID");
        return sid == null || Central.user(r) != null ? null : Share.session(sid, write);
    }

    /** A call that names a device (device_id) gives its paths within that device's folder: they are made account paths here. */
    static void inDevice(StubServer.Req r, String u) {
        Properties d = Central.deviceById(u, r.p("device_id"));
        if (d == null) return;
        String base = d.getProperty("ReferencingFolder");
        for (String k : new String[]{"p", "oldpath", "newpath", "fileFolderPaths", "PATH", "File_path"}) {
            List<String> l = r.all(k).isEmpty() && r.p(k) != null ? List.of(r.p(k)) : r.all(k);
            if (!l.isEmpty()) r.q.put(k, new ArrayList<>(l.stream().map(v -> base + Store.rel(v) + (v.endsWith("/") && !Store.rel(v).isEmpty() ? "/" : "")).toList()));
        }
        r.q.put("device_id", new ArrayList<>(List.of("")));
        r.q.put("in_device", new ArrayList<>(List.of(base)));
    }

    /** A path as the call that named a device gave it (within the device's folder). */
    static String asSent(StubServer.Req r, String p) {
        String base = r.p("in_device");
        return base == null || !p.startsWith(base) ? p : p.substring(base.length() - 1);
    }

    static Who need(StubServer.Req r, boolean write) throws IOException {
        Who w = who(r, write);
        if (write && w != null && w.scope != null) // a share session that may write changes the shared paths alone
            for (String k : new String[]{"p", "oldpath", "newpath", "fileFolderPaths"})
                for (String v : r.all(k).isEmpty() && r.p(k) != null ? List.of(r.p(k)) : r.all(k)) if (w != null && !w.can(filePath(v)) && !w.can(dirPath(v))) w = null;
        if (w == null) r.fail(BAD_LOGIN);
        return w;
    }

    static String dirPath(String p) { String r = "/" + Store.rel(p); return r.endsWith("/") ? r : r + "/"; }
    static String filePath(String p) { return "/" + Store.rel(p); }
    static String name(String p) { String s = Store.rel(p); return s.substring(s.lastIndexOf('/') + 1); }
    static String parent(String p) { String s = Store.rel(p); return s.contains("/") ? "/" + s.substring(0, s.lastIndexOf('/') + 1) : "/"; }
    static boolean isImage(String n) { return n.toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|tiff?|jfif|heic|heif|webp)"); }

    /** One entry as the listing parsers read it. */
    static Map<String, Object> item(String u, String p) {
        Path f = Store.file(u, p);
        boolean dir = Files.isDirectory(f);
        Properties m = dir ? new Properties() : Store.meta(u, p);
        long lmd = Long.parseLong(m.getProperty("lmd", String.valueOf(f.toFile().lastModified())));
        return StubServer.Json.o("restype", dir ? "0" : "1", "resname", name(p), "size", String.valueOf(dir ? 0 : f.toFile().length()),
                "lmd", Store.lmd(lmd), "ver", m.getProperty("ver", dir ? "0" : "1"), "chk", m.getProperty("chk", "NA"),
                "thumb", !dir && isImage(p) ? "Y" : "N", "attrib_star", m.getProperty("star", "0"),
                "save_time", m.getProperty("save", String.valueOf(lmd)), "capture_date", m.getProperty("capture", "0"));
    }

    static Map<String, Object> jsonItem(Map<String, Object> i) {
        return StubServer.Json.o("is_dir", "0".equals(i.get("restype")), "name", i.get("resname"), "size", i.get("size"), "ver", i.get("ver"),
                "lmd", i.get("lmd"), "chk", i.get("chk"), "thumb_exists", "Y".equals(i.get("thumb")));
    }

    static List<String> children(String u, String dir) throws IOException {
        try (Stream<Path> s = Files.list(Store.file(u, dir))) {
            return s.sorted().map(f -> dir + f.getFileName() + (Files.isDirectory(f) ? "/" : "")).toList();
        }
    }

    static void browse(StubServer.Req r) throws Exception {
        Who w = need(r, false);
        if (w == null) return;
        String p = dirPath(r.p("p", "/")), f = filePath(r.p("p", "/"));
        // a file's path lists that file alone (the app reads a backed-up file's details this way)
        boolean one = !f.endsWith("/") && w.can(f) && Files.isRegularFile(Store.file(w.user, f));
        if (!one && (!w.can(p) || !Files.isDirectory(Store.file(w.user, p)))) { r.fail("INVALID PATH"); return; }
        List<Map<String, Object>> items = new ArrayList<>();
        if (one) items.add(item(w.user, f));
        else for (String c : children(w.user, p)) items.add(item(w.user, c));
        if (r.yes("json")) {
            r.json(StubServer.Json.o("message", "SUCCESS", "path", p, "contents", items.stream().map(Evs::jsonItem).toList()));
            return;
        }
        StringBuilder b = new StringBuilder(StubServer.X.open("tree", "message", "SUCCESS", "path", p, "desc", items.isEmpty() ? "NO RECORDS" : null));
        items.forEach(i -> b.append("<item").append(StubServer.X.attrs(i)).append("/>"));
        if (p.equals("/") && r.yes("devices") && w.scope == null) b.append(Central.devicesXml(w.user));
        r.xml(b.append("</tree>").toString());
    }

    static void ok(StubServer.Req r, Object... kv) throws IOException {
        List<Object> l = new ArrayList<>(List.of("message", "SUCCESS"));
        l.addAll(List.of(kv));
        r.xml(StubServer.X.el("tree", l.toArray()));
    }

    static void createFolder(StubServer.Req r) throws Exception {
        Who w = need(r, true);
        if (w == null) return;
        String p = dirPath(r.p("p", "/") + "/" + r.p("foldername", ""));
        Path d = Store.file(w.user, p);
        if (Files.exists(d)) { r.xml(StubServer.X.el("tree", "message", "EXISTS", "desc", "FOLDER ALREADY EXISTS")); return; }
        Files.createDirectories(d);
        ok(r, "path", p);
    }

    static void createFolders(StubServer.Req r) throws Exception {
        Who w = need(r, true);
        if (w == null) return;
        List<Object> c = new ArrayList<>();
        for (String n : r.all("foldername")) {
            Path d = Store.file(w.user, dirPath(r.p("p", "/") + "/" + n));
            c.add(StubServer.Json.o("foldername", n, "result", Files.exists(d) ? "EXISTS" : "SUCCESS"));
            Files.createDirectories(d);
        }
        r.json(StubServer.Json.o("message", "SUCCESS", "contents", c));
    }

    static void rename(StubServer.Req r) throws Exception {
        Who w = need(r, true);
        if (w == null) return;
        String from = r.p("oldpath", ""), to = r.p("newpath", "");
        if (!Files.exists(Store.file(w.user, from)) || Store.rel(from).isEmpty()) { r.fail("INVALID PATH"); return; }
        if (Files.exists(Store.file(w.user, to))) { r.xml(StubServer.X.el("tree", "message", "Exists", "desc", "FILE OR FOLDER ALREADY EXISTS")); return; }
        Store.transfer(w.user, from, to, true);
        ok(r);
    }

    /** One result row per input path, in input order. */
    static void moveCopy(StubServer.Req r, boolean move) throws Exception {
        Who w = need(r, true);
        if (w == null) return;
        String dest = dirPath(r.p("p", "/"));
        if (!Files.isDirectory(Store.file(w.user, dest))) { r.fail("INVALID PATH"); return; }
        StringBuilder b = new StringBuilder(StubServer.X.open("tree", "message", "SUCCESS"));
        for (String src : r.all("fileFolderPaths")) {
            String to = dest + name(src) + (src.endsWith("/") ? "/" : ""), res = "SUCCESS";
            if (!Files.exists(Store.file(w.user, src)) || Store.rel(src).isEmpty()) res = "INVALID PATH";
            else if (Files.exists(Store.file(w.user, to))) res = "FILE OR FOLDER ALREADY EXISTS";
            else if (("/" + Store.rel(dest)).startsWith("/" + Store.rel(src) + "/") || dirPath(src).equals(dest)) res = "INVALID DESTINATION";
            else Store.transfer(w.user, src, to, move);
            b.append(StubServer.X.el("item", "result", res, "path", src, "newpath", to));
        }
        r.xml(b.append("</tree>").toString());
    }

    static void delete(StubServer.Req r) throws Exception {
        Who w = need(r, true);
        if (w == null) return;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String p : r.all("p")) {
            boolean ok = !Store.rel(p).isEmpty() && Files.exists(Store.file(w.user, p));
            if (ok) Store.delete(w.user, p);
            rows.add(StubServer.Json.o("path", asSent(r, p), "result", ok ? "SUCCESS" : "ERROR", "desc", ok ? null : "INVALID PATH"));
        }
        rows(r, rows);
    }

    static void rows(StubServer.Req r, List<Map<String, Object>> rows) throws IOException {
        if (r.yes("json")) { r.json(StubServer.Json.o("message", "SUCCESS", "contents", rows)); return; }
        StringBuilder b = new StringBuilder(StubServer.X.open("tree", "message", "SUCCESS"));
        rows.forEach(m -> b.append("<item").append(StubServer.X.attrs(m)).append("/>"));
        r.xml(b.append("</tree>").toString());
    }

    static boolean exists(Who w, String p) {
        Path f = Store.file(w.user, p);
        return w.can(p) && (p.endsWith("/") ? Files.isDirectory(f) : Files.exists(f));
    }

    static void exists(StubServer.Req r) throws Exception {
        Who w = need(r, false);
        if (w == null) return;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String p : r.all("p")) rows.add(StubServer.Json.o("path", asSent(r, p), "result", exists(w, p) ? "SUCCESS" : "ERROR", "desc", exists(w, p) ? null : "INVALID PATH"));
        rows(r, rows);
    }

    static void properties(StubServer.Req r) throws Exception {
        Who w = need(r, false);
        if (w == null) return;
        List<Object> c = new ArrayList<>();
        for (String p : r.all("p")) {
            Path d = Store.file(w.user, p);
            if (!Files.isDirectory(d) || !w.can(p)) continue;
            try (Stream<Path> s = Files.walk(d)) {
                List<Path> f = s.filter(Files::isRegularFile).toList();
                c.add(StubServer.Json.o("path", p, "filecount", String.valueOf(f.size()), "size", String.valueOf(f.stream().mapToLong(x -> x.toFile().length()).sum())));
            }
        }
        if (c.isEmpty()) r.fail("INVALID PATH");
        else r.json(StubServer.Json.o("message", "SUCCESS", "contents", c));
    }

    static void fileProperties(StubServer.Req r) throws Exception {
        Who w = need(r, false);
        if (w == null) return;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String p : r.all("p")) {
            if (!exists(w, p)) { rows.add(StubServer.Json.o("path", asSent(r, p), "message", "ERROR", "desc", "INVALID PATH")); continue; }
            Map<String, Object> i = item(w.user, p);
            rows.add(StubServer.Json.o("path", asSent(r, p), "message", "SUCCESS", "restype", i.get("restype"), "size", i.get("size"), "ver", i.get("ver"),
                    "lmd", i.get("lmd"), "thumb", i.get("thumb"), "chk", i.get("chk")));
        }
        rows(r, rows);
    }

    /** All entries under the roots, each with the folder it sits in. */
    static List<Map<String, Object>> walk(Who w, List<String> roots, java.util.function.Predicate<String> keep) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String root : roots.isEmpty() ? List.of("/") : roots) {
            Path d = Store.file(w.user, root);
            if (!Files.isDirectory(d)) continue;
            try (Stream<Path> s = Files.walk(d)) {
                for (Path f : s.sorted().toList()) {
                    if (f.equals(d)) continue;
                    String p = dirPath(root) + d.relativize(f).toString().replace(File.separatorChar, '/') + (Files.isDirectory(f) ? "/" : "");
                    if (!w.can(p) || !keep.test(p)) continue;
                    Map<String, Object> i = item(w.user, p);
                    i.put("path", parent(p));
                    out.add(i);
                }
            }
        }
        return out;
    }

    /** searchkey: "*", "*.*", a name pattern with * and ?, plain text, or extensions joined by ':'. */
    static java.util.function.Predicate<String> matcher(String key, boolean folders) {
        String k = key == null ? "*" : key.trim().toLowerCase();
        if (k.isEmpty() || k.equals("*") || k.equals("*.*")) return p -> !p.endsWith("/");
        if (k.contains(":")) { Set<String> ext = new HashSet<>(Arrays.asList(k.split(":"))); return p -> !p.endsWith("/") && ext.contains(p.substring(p.lastIndexOf('.') + 1).toLowerCase()); }
        Pattern g = Pattern.compile(k.contains("*") || k.contains("?") ? k.replace(".", "\\.").replace("*", ".*").replace("?", ".") : ".*" + Pattern.quote(k) + ".*");
        return p -> (folders || !p.endsWith("/")) && g.matcher(name(p).toLowerCase()).matches();
    }

    static void search(StubServer.Req r) throws Exception {
        Who w = need(r, false);
        if (w == null) return;
        boolean star = r.yes("star");
        var m = matcher(r.p("searchkey"), true);
        List<Map<String, Object>> items = walk(w, r.all("p"), p -> m.test(p) && (!star || "1".equals(Store.meta(w.user, p).getProperty("star"))));
        if (r.yes("json")) {
            r.json(StubServer.Json.o("message", "SUCCESS", "contents", items.stream().map(i -> { var j = jsonItem(i); j.put("path", i.get("path")); return j; }).toList()));
            return;
        }
        StringBuilder b = new StringBuilder(StubServer.X.open("tree", "message", "SUCCESS", "desc", items.isEmpty() ? "NO RECORDS" : null));
        items.forEach(i -> b.append("<item").append(StubServer.X.attrs(inDevice(w.user, i))).append("/>"));
        r.xml(b.append("</tree>").toString());
    }

    /** A dedup account's found item is named by its device and its path in that device's folder. */
    static Map<String, Object> inDevice(String u, Map<String, Object> i) {
        Properties d = device(u, (String) i.get("path"));
        if (d.isEmpty()) return i;
        i.put("path", ((String) i.get("path")).substring(d.getProperty("ReferencingFolder").length() - 1));
        i.put("device_id", d.getProperty("device_id"));
        return i;
    }

    /** Photos and videos under the named folders, for the timeline; "message" must come first. */
    static void searchPhotos(StubServer.Req r) throws Exception {
        Who w = need(r, false);
        if (w == null) return;
        List<String> folders = r.all("folders").isEmpty() ? List.of("Photos", "Videos") : r.all("folders");
        var m = matcher(r.p("searchkey", "*"), false);
        List<Object> c = new ArrayList<>();
        for (Map<String, Object> i : walk(w, List.of("/"), p -> m.test(p) && folders.stream().anyMatch(f -> p.contains("/" + f.replaceFirst("^/", "") + "/")))) {
            String p = i.get("path") + "" + i.get("resname");
            // a dedup account's photo is named by its device (the phone whose folder holds it) and its path in that folder
            Properties d = device(w.user, p);
            String dir = d.getProperty("ReferencingFolder", "/");
            Properties meta = Store.meta(w.user, p);
            String loc = meta.getProperty("loc", ""); // as uploaded: {"loc":{nm, adm, ..., cn},"time":"","desc":""}; the app reads the place
            Object place = loc.startsWith("{") ? StubServer.Json.obj(StubServer.Json.parse(loc)).get("loc") : null;
            c.add(StubServer.Json.o("is_dir", false, "name", i.get("resname"), "path", ((String) i.get("path")).substring(dir.length() - 1), "device_id", d.getProperty("device_id", ""),
                    "nick_name", d.getProperty("Nickname", ""), "os", d.getProperty("Type", ""), "unique_id", d.getProperty("Identifier", ""), "size", i.get("size"), "ver", i.get("ver"), "lmd", i.get("lmd"), "thumb_exists", "Y".equals(i.get("thumb")),
                    "attrib_star", i.get("attrib_star"), "ct", "0".equals(i.get("capture_date")) ? i.get("save_time") : i.get("capture_date"),
                    "c_loc", place instanceof Map ? StubServer.Json.str(place) : "1", "lc", meta.getProperty("lc", "0x0"), "save_time", i.get("save_time"), "chk", i.get("chk")));
        }
        r.json(StubServer.Json.o("searchresults", List.of(StubServer.Json.o("contents", c))));
    }

    static void versions(StubServer.Req r) throws Exception {
        Who w = need(r, false);
        if (w == null) return;
        String p = filePath(r.p("p", ""));
        if (!exists(w, p) || Files.isDirectory(Store.file(w.user, p))) { r.fail("INVALID PATH"); return; }
        Properties m = Store.meta(w.user, p);
        int cur = Integer.parseInt(m.getProperty("ver", "1"));
        StringBuilder b = new StringBuilder();
        for (int v = 1; v < cur; v++) {
            String[] t = m.getProperty("v." + v, "").split("\\|");
            if (t.length >= 2) b.append(StubServer.X.el("item", "ver", v, "lmd", Store.lmd(Long.parseLong(t[1])), "size", t[0]));
        }
        Map<String, Object> i = item(w.user, p);
        b.append(StubServer.X.el("item", "ver", cur, "lmd", i.get("lmd"), "size", i.get("size")));
        r.xml(StubServer.X.open("tree", "message", "SUCCESS", "path", p, "fcount", b.toString().split("<item").length - 1) + b + "</tree>");
    }

    static void star(StubServer.Req r) throws Exception {
        Who w = need(r, true);
        if (w == null) return;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String p : r.all("p")) {
            boolean ok = Files.isRegularFile(Store.file(w.user, p));
            if (ok) {
                Properties m = Store.meta(w.user, p);
                m.setProperty("star", r.yes("star") ? "1" : "0");
                Store.save(Store.metaFile(w.user, p), m);
            }
            rows.add(StubServer.Json.o("path", p, "result", ok ? "SUCCESS" : "ERROR"));
        }
        rows(r, rows);
    }

    /** The device whose folder holds the path (an empty record when none does). */
    static Properties device(String u, String p) {
        return Store.devices(u).stream().filter(x -> p.startsWith(x.getProperty("ReferencingFolder"))).findFirst().orElse(new Properties());
    }

    static void md5(StubServer.Req r, boolean tree) throws Exception {
        Who w = need(r, false);
        if (w == null) return;
        String root = dirPath(r.p("p", "/"));
        StringBuilder b = new StringBuilder(StubServer.X.open("tree", "message", "SUCCESS", "api_type", "md5", "path", root));
        List<Map<String, Object>> items = tree ? walk(w, List.of(root), p -> !p.endsWith("/"))
                : Files.isDirectory(Store.file(w.user, root)) ? children(w.user, root).stream().filter(p -> !p.endsWith("/")).map(p -> { var i = item(w.user, p); i.put("path", root); return i; }).toList() : List.of();
        for (Map<String, Object> i : items) {
            String p = i.get("path") + "" + i.get("resname");
            // a dedup account's file paths are within the device's folder that the asked path names
            String dir = device(w.user, root).getProperty("ReferencingFolder", "/");
            b.append(tree ? StubServer.X.el("item", "md5", md5(w.user, p), "file_path", p.substring(dir.length() - 1)) : StubServer.X.el("item", "md5", md5(w.user, p), "name", i.get("resname")));
        }
        r.xml(b.append("</tree>").toString());
    }

    static String md5(String u, String p) {
        Properties m = Store.meta(u, p);
        if (m.getProperty("md5") == null) { m.setProperty("md5", Store.md5(Store.file(u, p))); Store.save(Store.metaFile(u, p), m); }
        return m.getProperty("md5");
    }

    static void insertMd5(StubServer.Req r) throws Exception {
        Who w = need(r, true);
        if (w == null) return;
        String p = filePath(r.p("p", ""));
        if (!Files.isRegularFile(Store.file(w.user, p))) { r.fail("INVALID PATH"); return; }
        Properties m = Store.meta(w.user, p);
        m.setProperty("md5", r.p("md5", ""));
        Store.save(Store.metaFile(w.user, p), m);
        ok(r);
    }

    // ---- uploads ----

    /** Writes a new version of a file; returns null or the error text. */
    static synchronized String save(String u, String p, byte[] data, String chk, StubServer.Req r) throws IOException {
        Path f = Store.file(u, p);
        if (Files.isDirectory(f) || Store.rel(p).isEmpty()) return "INVALID PATH";
        Properties m = Store.meta(u, p), acct = Store.account(u);
        String md5 = Store.md5(data);
        if (Files.isRegularFile(f) && (md5.equals(m.getProperty("md5")) || (chk != null && !chk.isEmpty() && !chk.equalsIgnoreCase("NA") && chk.equals(m.getProperty("chk"))))) return "FILE ALREADY EXISTS";
        if (Store.used(u) + data.length > Long.parseLong(acct.getProperty("totalquota"))) return QUOTA;
        int ver = Integer.parseInt(m.getProperty("ver", Files.isRegularFile(f) ? "1" : "0")); // a file put there without a record is version 1, as listed
        if (Files.isRegularFile(f)) {
            String was = m.getProperty("lmd", String.valueOf(Files.getLastModifiedTime(f).toMillis())); // a file without a record: its own time, as listed
            Files.createDirectories(Store.verDir(u, p));
            Files.move(f, Store.verDir(u, p).resolve(String.valueOf(ver)), StandardCopyOption.REPLACE_EXISTING);
            m.setProperty("v." + ver, Files.size(Store.verDir(u, p).resolve(String.valueOf(ver))) + "|" + was + "|" + m.getProperty("chk", "NA"));
        }
        Files.createDirectories(f.getParent());
        Files.write(f, data);
        long now = System.currentTimeMillis();
        String lmd = r == null ? null : r.p("file_lmd");
        m.setProperty("ver", String.valueOf(ver + 1));
        m.setProperty("lmd", lmd != null && lmd.matches("\\d{10,13}") ? String.valueOf(lmd.length() == 13 ? Long.parseLong(lmd) : Long.parseLong(lmd) * 1000) : String.valueOf(now));
        m.setProperty("save", String.valueOf(now));
        m.setProperty("md5", md5);
        m.setProperty("chk", chk == null || chk.isEmpty() ? md5 : chk);
        if (r != null) {
            String ct = r.p("capture_time");
            if (ct != null && ct.startsWith("{")) {
                Map<String, Object> j = StubServer.Json.obj(StubServer.Json.parse(ct.replace('\'', '"')));
                if (j.get("ct") != null) m.setProperty("capture", j.get("ct").toString());
                if (j.get("lc") != null) m.setProperty("lc", j.get("lc").toString());
            }
            if (r.p("location") != null) m.setProperty("loc", r.p("location"));
            if (r.p("ornt") != null) m.setProperty("ornt", r.p("ornt"));
        }
        Store.save(Store.metaFile(u, p), m);
        return null;
    }

    /** The upload reply: XML with the item carrying its own message, or JSON when asked for. */
    static void uploaded(StubServer.Req r, String u, String p, String error) throws IOException {
        if (error != null) {
            String message = QUOTA.equals(error) ? "FAIL" : "ERROR"; // the upload clients read a full quota under FAIL
            if (r.yes("json")) r.json(StubServer.Json.o("message", message, "desc", error));
            else r.xml(StubServer.X.el("tree", "message", message, "desc", error));
            return;
        }
        Map<String, Object> i = item(u, p);
        Map<String, Object> c = StubServer.Json.o("filename", name(p), "filesize", i.get("size"), "lmd", i.get("lmd"), "p", parent(p), "message", "SUCCESS");
        if (r.yes("json")) { r.json(StubServer.Json.o("message", "SUCCESS", "desc", "", "contents", List.of(c))); return; }
        r.xml(StubServer.X.open("tree", "message", "SUCCESS") + StubServer.X.el("item", "message", "SUCCESS", "filename", c.get("filename"),
                "filesize", c.get("filesize"), "lmd", c.get("lmd"), "p", c.get("p"), "ver", i.get("ver")) + "</tree>");
    }

    /** postFile (raw body, metadata in headers) and uploadFile (multipart; zips of contacts, SMS,
     *  call logs and calendar unpacked into p; without a body it is the exists check). */
    static void upload(StubServer.Req r) throws Exception {
        boolean multipart = Objects.toString(r.header("Content-Type"), "").toLowerCase().startsWith("multipart/");
        if (!multipart && r.body.length == 0 && r.path.endsWith("uploadFile") && r.p("File_path") != null) { existsCheck(r); return; }
        Who w = need(r, true);
        if (w == null) return;
        String dir = dirPath(r.p("p", "/"));
        if (!multipart) {
            String n = r.p("file_name");
            if (n == null || n.isBlank()) { uploaded(r, w.user, dir, "INVALID FILE NAME"); return; }
            String p = dir + Store.rel(n), error = save(w.user, p, r.body, r.p("chk", r.p("Photo_MD5")), r);
            Faces.find(r, w.user, p, error);
            uploaded(r, w.user, p, error);
            return;
        }
        if (r.files.isEmpty()) { uploaded(r, w.user, dir, "NO FILE"); return; }
        byte[] data = r.files.get(0);
        String fn = name(r.fileNames.get(0).isBlank() ? r.p("definition", "upload") : r.fileNames.get(0)), first = null, error = null;
        if (r.yes("iscontacts") && data.length > 4 && data[0] == 'P' && data[1] == 'K') {
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(data))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    if (e.isDirectory()) continue;
                    String p = dir + Store.rel(e.getName());
                    String err = save(w.user, p, z.readAllBytes(), null, r);
                    if (err != null && !err.equals("FILE ALREADY EXISTS")) error = err;
                    if (first == null || p.endsWith(".xml")) first = p;
                }
            }
        } else {
            first = dir + fn;
            error = save(w.user, first, data, r.p("chk", r.p("Photo_MD5")), r);
        }
        String fp = r.p("File_path"), md5 = r.p("Photo_MD5");
        if (error == null && fp != null && md5 != null && Files.isRegularFile(Store.file(w.user, fp))) {
            Properties m = Store.meta(w.user, fp);
            m.setProperty("chk", md5);
            Store.save(Store.metaFile(w.user, fp), m);
            first = filePath(fp);
        }
        uploaded(r, w.user, first == null ? dir : first, first == null && error == null ? "EMPTY ARCHIVE" : error);
    }

    static void existsCheck(StubServer.Req r) throws IOException {
        String u = r.p("User", "uid"), p = r.p("File_path"), md5 = r.p("Photo_MD5");
        if (Store.account(u) == null) { r.fail(BAD_LOGIN); return; }
        boolean same = Files.isRegularFile(Store.file(u, p)) && md5 != null && md5.equals(Store.meta(u, p).getProperty("chk"));
        r.xml(StubServer.X.el("tree", "message", same ? "ERROR" : "SUCCESS", "desc", same ? "FILE ALREADY EXISTS" : "FILE DOES NOT EXIST"));
    }

    static Path upl(String id, String ext) { return Store.root.resolve("uploads").resolve(Store.key(id) + ext); }

    static void uploadId(StubServer.Req r) throws Exception {
        Who w = need(r, true);
        if (w == null) return;
        Properties s = new Properties();
        String id = Store.token(12), n = r.p("file_name");
        if (n == null) { r.fail("INVALID FILE NAME"); return; }
        s.setProperty("user", w.user);
        s.setProperty("auth", Store.token(12));
        s.setProperty("p", dirPath(r.p("p", "/")) + Store.rel(n));
        for (String k : new String[]{"file_size", "chk", "Photo_MD5", "file_lmd", "capture_time", "location", "ornt"}) if (r.p(k) != null) s.setProperty(k, r.p(k));
        Store.save(upl(id, ".properties"), s);
        Files.write(upl(id, ""), new byte[0]);
        ok(r, "upload_id", id, "auth", s.getProperty("auth"));
    }

    static Properties session(StubServer.Req r) throws IOException {
        String id = r.p("upload_id");
        Properties s = id == null ? new Properties() : Store.load(upl(id, ".properties"));
        if (s.isEmpty() || !s.getProperty("auth").equals(r.p("auth"))) { r.fail("INVALID UPLOAD ID"); return null; }
        return s;
    }

    /** PUT of the bytes from the Range offset on; the file is written when all have come. */
    static void put(StubServer.Req r) throws Exception {
        Properties s = session(r);
        if (s == null) return;
        Path data = upl(r.p("upload_id"), "");
        long off = Files.size(data);
        String range = r.header("Range");
        if (range != null && range.matches("bytes=\\d+-.*")) off = Math.min(off, Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1")));
        try (RandomAccessFile f = new RandomAccessFile(data.toFile(), "rw")) { f.setLength(off); f.seek(off); f.write(r.body); }
        long size = Files.size(data), want = Long.parseLong(s.getProperty("file_size", String.valueOf(size)));
        if (size < want) { r.xml(StubServer.X.el("tree", "message", "ERROR", "desc", "UPLOAD INCOMPLETE", "uploaded_file_size", size)); return; }
        s.forEach((k, v) -> r.q.computeIfAbsent((String) k, x -> new ArrayList<>(List.of((String) v))));
        String u = s.getProperty("user"), p = s.getProperty("p");
        String err = save(u, p, Files.readAllBytes(data), s.getProperty("chk", s.getProperty("Photo_MD5")), r);
        Files.deleteIfExists(data);
        Files.deleteIfExists(upl(r.p("upload_id"), ".properties"));
        Faces.find(r, u, p, err);
        uploaded(r, u, p, err);
    }

    static void uploadedSize(StubServer.Req r) throws Exception {
        Properties s = session(r);
        if (s == null) return;
        long have = Files.size(upl(r.p("upload_id"), ""));
        ok(r, "uploaded_file_size", have, "actual_file_size", s.getProperty("file_size", String.valueOf(have)));
    }

    static void token(StubServer.Req r, boolean revoke) throws Exception {
        Who w = need(r, true);
        if (w == null) return;
        Central.record(r);
        long now = System.currentTimeMillis();
        r.json(revoke ? StubServer.Json.o("message", "SUCCESS", "desc", "TOKEN REVOKED")
                : StubServer.Json.o("message", "SUCCESS", "auth_token", Store.token(16), "refresh_token", Store.token(16),
                "auth_token_expiry_date", Store.lmd(now + 3600_000), "refresh_token_expiry_date", Store.lmd(now + 30 * 86400_000L), "desc", ""));
    }

    // ---- downloads ----

    static void restoreError(StubServer.Req r, String desc) throws IOException {
        r.ex.getResponseHeaders().set("RESTORE_STATUS", "ERROR");
        r.xml(StubServer.X.el("tree", "message", "ERROR", "desc", desc));
    }

    /** The stored bytes of a path at a version ("" or the current one = the latest). */
    static Path version(String u, String p, String v) {
        String cur = Store.meta(u, p).getProperty("ver", "1");
        return v == null || v.isEmpty() || v.equals(cur) ? Store.file(u, p) : Store.verDir(u, p).resolve(v);
    }

    static void download(StubServer.Req r) throws Exception {
        Who w = who(r, false);
        if (w == null) { restoreError(r, BAD_LOGIN); return; }
        List<String> ps = r.all("p").isEmpty() ? r.all("PATH") : r.all("p");
        for (String p : ps) if (!exists(w, filePath(p)) || !Files.isRegularFile(Store.file(w.user, p))) { restoreError(r, "INVALID PATH"); return; }
        if (ps.isEmpty()) { restoreError(r, "INVALID PATH"); return; }
        if (r.yes("zipfile") || ps.size() > 1) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            Set<String> names = new HashSet<>();
            try (ZipOutputStream z = new ZipOutputStream(bo)) {
                for (String p : ps) {
                    if (!names.add(name(p))) continue;
                    z.putNextEntry(new ZipEntry(name(p)));
                    z.write(Files.readAllBytes(Store.file(w.user, p)));
                }
            }
            r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"download.zip\"");
            r.send("application/zip", bo.toByteArray());
            return;
        }
        Path f = version(w.user, ps.get(0), r.p("version", r.p("VERSION")));
        if (!Files.isRegularFile(f)) { restoreError(r, "INVALID VERSION"); return; }
        bytes(r, f);
    }

    /** The file's bytes from the Range start (status 200; the client reads the body and its length). */
    static void bytes(StubServer.Req r, Path f) throws IOException {
        byte[] b = Files.readAllBytes(f);
        String range = r.header("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*")) {
            String[] t = range.substring(6).split("-", -1);
            int from = t[0].isEmpty() ? Math.max(0, b.length - Integer.parseInt(t[1])) : (int) Math.min(b.length, Long.parseLong(t[0]));
            int to = t[0].isEmpty() || t[1].isEmpty() ? b.length : (int) Math.min(b.length, Long.parseLong(t[1]) + 1);
            r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + b.length);
            b = Arrays.copyOfRange(b, from, Math.max(from, to));
        }
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        r.send(Objects.toString(java.net.URLConnection.guessContentTypeFromName(f.getFileName().toString()), "application/octet-stream"), b);
    }

    static void streamToken(StubServer.Req r) throws Exception {
        Who w = need(r, false);
        if (w == null) return;
        String p = filePath(r.p("p", ""));
        if (!exists(w, p) || !Files.isRegularFile(Store.file(w.user, p))) { r.fail("INVALID PATH"); return; }
        String t = Store.token(16);
        streams.put(t, new String[]{w.user, p});
        ok(r, "token", t);
    }

    static void datafile(StubServer.Req r) throws Exception {
        String[] up = streams.get(Objects.toString(r.p("token"), ""));
        if (up == null) { restoreError(r, "INVALID TOKEN"); return; }
        bytes(r, Store.file(up[0], up[1]));
    }

    // ---- images ----

    static void thumbnail(StubServer.Req r) throws Exception {
        Who w = need(r, false);
        if (w == null) return;
        String p = filePath(r.p("p", ""));
        BufferedImage img = exists(w, p) ? read(version(w.user, p, r.p("version"))) : null;
        if (img == null) { r.fail("THUMBNAIL NOT AVAILABLE"); return; }
        int max = switch (r.p("thumbnail_type", "T").toUpperCase()) { case "S" -> 480; case "I" -> 1024; default -> 160; };
        double k = Math.min(1.0, (double) max / Math.max(img.getWidth(), img.getHeight()));
        int tw = Math.max(1, (int) (img.getWidth() * k)), th = Math.max(1, (int) (img.getHeight() * k));
        BufferedImage t = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        t.createGraphics().drawImage(img.getScaledInstance(tw, th, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(t, "jpg", bo);
        r.send("image/jpeg", bo.toByteArray());
    }

    static BufferedImage read(Path f) {
        try { return Files.isRegularFile(f) ? ImageIO.read(f.toFile()) : null; } catch (Exception e) { return null; }
    }

    /** Turns the stored image by angle degrees; the result is a new version. */
    static void rotate(StubServer.Req r) throws Exception {
        Who w = need(r, true);
        if (w == null) return;
        String p = filePath(r.p("p", ""));
        BufferedImage img = read(Store.file(w.user, p));
        if (img == null) { r.fail("INVALID PATH"); return; }
        int q = Math.floorMod(Math.round(Float.parseFloat(r.p("angle", "90")) / 90f), 4);
        boolean swap = q % 2 == 1;
        AffineTransform t = new AffineTransform();
        t.translate(swap ? img.getHeight() / 2.0 : img.getWidth() / 2.0, swap ? img.getWidth() / 2.0 : img.getHeight() / 2.0);
        t.rotate(q * Math.PI / 2);
        t.translate(-img.getWidth() / 2.0, -img.getHeight() / 2.0);
        BufferedImage out = new BufferedImage(swap ? img.getHeight() : img.getWidth(), swap ? img.getWidth() : img.getHeight(), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.drawImage(img, t, null);
        g.dispose();
        String ext = p.substring(p.lastIndexOf('.') + 1).toLowerCase();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        if (!ImageIO.write(out, ext.equals("jpeg") ? "jpg" : ext, bo)) ImageIO.write(out, "jpg", bo);
        String err = save(w.user, p, bo.toByteArray(), null, null);
        if (err != null) { r.fail(err); return; }
        Map<String, Object> i = item(w.user, p);
        ok(r, "filesize", i.get("size"), "ver", i.get("ver"), "lmd", i.get("lmd"));
    }
}
