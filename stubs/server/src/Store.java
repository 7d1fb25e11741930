import java.io.*;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Stream;

/**
 * The stand-in's data folder:
 *   users/<user>/account.properties   password, e-mail, keys, quota, encryption, sync account, two-step (twostep),
 *                                      single sign-on (sso=yes), plan name (playtype)
 *   users/<user>/devices/<id>.properties   one per backed-up device
 *   users/<user>/links.properties      linked devices (device_id -> name, type, app, date)
 *   users/<user>/faces.tsv             face tag table: face, photo path, tag; users/<user>/faces/ their pictures
 *   files/<user>/...                   the file tree, latest versions
 *   meta/<user>/<path>~m               per-file properties: ver, lmd, size, chk, star, save, capture, loc, v.<n>
 *   versions/<user>/<path>~v/<n>       older versions
 *   shares/<id>.properties             share links
 *   uploads/<id>, uploads/<id>.properties   resumable uploads in progress
 *   log/<call>.log                     what the calls with nothing behind them received
 *   outbox.log                         codes and mails the service would have sent
 *   codes.properties, trusted.properties   codes waiting to be entered; addresses of trusted devices
 *   faq/<name>                         help entries (question TAB answer), if any
 * <user> is the URL-encoded lower-case user name.
 */
final class Store {
    static Path root;
    static final SecureRandom RND = new SecureRandom();

    static void init(Path r) throws IOException { root = r; Files.createDirectories(r); }

    static String key(String user) { return URLEncoder.encode(user.trim().toLowerCase(), StandardCharsets.UTF_8); }
    static Path user(String u) { return root.resolve("users").resolve(key(u)); }

    static synchronized Properties load(Path f) {
        Properties p = new Properties();
        if (Files.isRegularFile(f)) try (Reader r = Files.newBufferedReader(f)) { p.load(r); } catch (IOException e) { throw new UncheckedIOException(e); }
        return p;
    }

    static synchronized void save(Path f, Properties p) {
        try {
            Files.createDirectories(f.getParent());
            try (Writer w = Files.newBufferedWriter(f)) { p.store(w, null); }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    static Properties account(String u) {
        if (u == null || u.isBlank()) return null;
        Path f = user(u).resolve("account.properties");
        return Files.exists(f) ? load(f) : null;
    }
    static void saveAccount(Properties a) {
        save(user(a.getProperty("username")).resolve("account.properties"), a);
        try { Files.createDirectories(file(a.getProperty("username"), "/")); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** The account when the password matches, else null. */
    static Properties auth(String u, String pwd) {
        Properties a = account(u);
        return a != null && pwd != null && pwd.equals(a.getProperty("password")) ? a : null;
    }

    static List<Properties> devices(String u) {
        List<Properties> l = new ArrayList<>();
        try (Stream<Path> s = Files.list(user(u).resolve("devices"))) { s.sorted().forEach(f -> l.add(load(f))); } catch (IOException ignored) { }
        return l;
    }
    static Path deviceFile(String u, String id) { return user(u).resolve("devices").resolve(key(id) + ".properties"); }
    static void saveDevice(String u, Properties d) { save(deviceFile(u, d.getProperty("Identifier")), d); }

    static Properties share(String id) {
        Path f = root.resolve("shares").resolve(key(id) + ".properties");
        return Files.exists(f) ? load(f) : null;
    }
    static void saveShare(Properties s) { save(root.resolve("shares").resolve(key(s.getProperty("id")) + ".properties"), s); }
    static List<Properties> shares() {
        List<Properties> l = new ArrayList<>();
        try (Stream<Path> s = Files.list(root.resolve("shares"))) { s.sorted().forEach(f -> l.add(load(f))); } catch (IOException ignored) { }
        return l;
    }

    static synchronized void append(Path f, String line) {
        try {
            Files.createDirectories(f.getParent());
            Files.writeString(f, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    static List<String> lines(Path f) {
        try { return Files.exists(f) ? Files.readAllLines(f) : new ArrayList<>(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    // ---- file trees ----

    /** "/a/b/" -> "a/b"; refuses "." and ".." segments. */
    static String rel(String p) {
        StringJoiner j = new StringJoiner("/");
        for (String s : Objects.toString(p, "").split("/")) {
            if (s.isEmpty()) continue;
            if (s.equals(".") || s.equals("..")) throw new IllegalArgumentException("INVALID PATH");
            j.add(s);
        }
        return j.toString();
    }
    static Path at(String area, String u, String p, String suffix) {
        String r = rel(p);
        Path base = root.resolve(area).resolve(key(u));
        return r.isEmpty() ? base : base.resolve(r + suffix);
    }
    static Path file(String u, String p) { return at("files", u, p, ""); }
    static Path metaFile(String u, String p) { return at("meta", u, p, "~m"); }
    static Path verDir(String u, String p) { return at("versions", u, p, "~v"); }
    static Path metaDir(String u, String p) { return at("meta", u, p, ""); }
    static Path verBase(String u, String p) { return at("versions", u, p, ""); }
    static Properties meta(String u, String p) { return load(metaFile(u, p)); }

    static long used(String u) {
        return size(root.resolve("files").resolve(key(u))) + size(root.resolve("versions").resolve(key(u)));
    }
    static long size(Path d) {
        if (!Files.exists(d)) return 0;
        try (Stream<Path> s = Files.walk(d)) { return s.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum(); }
        catch (IOException e) { return 0; }
    }

    /** A file or folder with its metadata and versions. */
    static Path[] parts(String u, String p, boolean dir) {
        return dir ? new Path[]{file(u, p), metaDir(u, p), verBase(u, p)} : new Path[]{file(u, p), metaFile(u, p), verDir(u, p)};
    }

    static void transfer(String u, String from, String to, boolean move) throws IOException {
        boolean dir = Files.isDirectory(file(u, from));
        Path[] a = parts(u, from, dir), b = parts(u, to, dir);
        for (int i = 0; i < a.length; i++) {
            if (!Files.exists(a[i])) continue;
            Files.createDirectories(b[i].getParent());
            if (move) { Files.move(a[i], b[i]); continue; }
            try (Stream<Path> s = Files.walk(a[i])) {
                for (Path x : (Iterable<Path>) s::iterator) {
                    Path y = b[i].resolve(a[i].relativize(x).toString());
                    if (Files.isDirectory(x)) Files.createDirectories(y); else Files.copy(x, y, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void delete(String u, String p) throws IOException {
        for (Path x : parts(u, p, Files.isDirectory(file(u, p)))) {
            if (!Files.exists(x)) continue;
            try (Stream<Path> s = Files.walk(x)) { for (Path y : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(y); }
        }
    }

    // ---- small helpers ----
    static String lmd(long millis) { return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).format(new Date(millis)); }
    static String day(long millis) { return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(millis)); }
    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
    static String md5(byte[] b) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b)); } catch (Exception e) { throw new RuntimeException(e); }
    }
    static String md5(Path f) {
        try (InputStream in = Files.newInputStream(f)) {
            MessageDigest d = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) d.update(buf, 0, n);
            return HexFormat.of().formatHex(d.digest());
        } catch (Exception e) { return ""; }
    }
}
