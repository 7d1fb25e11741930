import java.nio.file.*;
import java.util.*;

/** Central calls: sign-up, sign-in, passwords, account and quota, server addresses, devices and links,
 *  the sync account, codes, billing (always unpaid) and the calls that only record what they get. */
final class Central {
    static final String BAD_LOGIN = "invalid username or password";
    static final String[] FOLDERS = {"Calendar", "Contacts", "Photos", "Videos", "Call Logs", "Other Files", "SMS", "Music"};
    static final String W = StubServer.W;

    static String user(StubServer.Req r) { return r.p("uid", "username", "USERNAME", "User", "email", "EMAIL"); }
    static String pass(StubServer.Req r) { return r.p("pwd", "password", "PASSWORD"); }
    static Properties auth(StubServer.Req r) { return Store.auth(user(r), pass(r)); }
    static String ip(StubServer.Req r) { return r.ex.getRemoteAddress().getAddress().getHostAddress(); }
    static Map<String, Object> err(String desc) { return StubServer.Json.o("res", "FAIL", "message", "ERROR", "desc", desc); }

    // ---- sign-up and sign-in ----

    static void signup(StubServer.Req r) throws Exception {
        String u = r.p("email", "username"), pw = r.p("password", r.p("LoginType") == null ? "" : Store.token(8));
        if (u == null || u.isBlank() || pw.isEmpty()) { r.json(err("Please enter a valid e-mail address and password.")); return; }
        if (r.p("LoginType") != null && !SignIn.social(r, u)) return;
        if (Store.account(u) != null) { r.json(err("An account already exists with this e-mail address.")); return; }
        boolean priv = "private".equalsIgnoreCase(r.p("encType"));
        Properties a = newAccount(u, pw, priv ? "PRIVATE" : "DEFAULT", priv ? r.p("pvtkey") : null);
        a.setProperty("email", Objects.toString(r.p("comm_email"), u));
        // -Dstub.twostep=<2f_type> (start.sh: STUB_TWOSTEP) turns two-step sign-in on for the accounts made from then on.
        if (!System.getProperty("stub.twostep", "").isEmpty()) a.setProperty("twostep", System.getProperty("stub.twostep"));
        Store.saveAccount(a);
        registerDevice(u, r);
        imports(u);
        Map<String, Object> m = loginReply(a);
        if (r.p("LoginType") != null) { m.put("SHOW_COMM_EMAIL_PROMPT", "false"); m.put("SHOW_PASSWORD_PROMP", "false"); }
        r.json(m);
    }

    static Properties newAccount(String u, String pw, String enctype, String pvtkey) {
        Properties a = new Properties();
        long now = System.currentTimeMillis();
        a.setProperty("username", u);
        a.setProperty("password", pw);
        a.setProperty("created", String.valueOf(now));
        a.setProperty("userInfo", Store.token(8));
        a.setProperty("IVvalue", Store.token(8));
        a.setProperty("totalquota", String.valueOf(10L << 30));
        a.setProperty("enctype", enctype);
        if (pvtkey != null) a.setProperty("pvtkey", pvtkey);
        return a;
    }

    static void login(StubServer.Req r) throws Exception {
        Properties a = auth(r), sso = Store.account(user(r));
        // An enterprise single-sign-on account (property sso) signs in on its web page, opened with the reply's token; once the
        // page has signed it in (ssoPage), the next sign-in without a password opens it, and the reply hands the app its password.
        boolean ssoStep = a == null && sso != null && sso.getProperty("sso") != null && Objects.toString(pass(r), "").isEmpty();
        if (ssoStep && sso.remove("ssosigned") != null) Store.saveAccount(a = sso);
        else if (ssoStep) {
            sso.setProperty("ssotoken", Store.token(8));
            Store.saveAccount(sso);
            r.json(StubServer.Json.o("res", "FAIL", "message", "ERROR", "desc", "SSO ENABLED ACCOUNT", "token", sso.getProperty("ssotoken")));
            return;
        }
        if (a == null) { r.json(err(BAD_LOGIN)); return; }
        String u = a.getProperty("username");
        boolean coded = "true".equals(r.p("verify_2fa"));
        if (coded && !takeCode(u, r.p("otp"))) { r.json(StubServer.Json.o("res", "FAIL", "message", "INVALID OTP", "desc", "INVALID OTP")); return; }
        // Two-step sign-in on (account property twostep = its 2f_type, 1 = e-mailed code): the first reply asks for the code.
        if (!coded && a.getProperty("twostep") != null) {
            r.json(StubServer.Json.o("res", "SUCCESS", "is2FAEnabled", "true", "2f_type", a.getProperty("twostep"), "email", a.getProperty("email", u), "password", a.getProperty("password")));
            return;
        }
        // a dedup account's phone becomes a device when its user picks New device (the device list call, buckets) or a backup (updateUid)
        r.json(loginReply(a));
    }

    /** -Dstub.sso=a@x,b@y (start.sh: STUB_SSO) makes those accounts, when missing, single-sign-on ones with a password of their own. */
    static void ssoAccounts(String users) {
        for (String u : users.split("[, ]+")) {
            if (u.isBlank() || Store.account(u) != null) continue;
            Properties a = newAccount(u, Store.token(8), "DEFAULT", null);
            a.setProperty("sso", "yes");
            Store.saveAccount(a);
        }
    }

    /** The organisation's sign-in page that an SSO account's token opens. It signs the token's holder in (the organisation's
     *  own sign-in is not rebuilt) and tells the app so through the object the app gives the page, AuthenticationCompleted. */
    static void ssoPage(StubServer.Req r) throws Exception {
        String t = r.p("token", ""), page = "This sign-in link is not valid.";
        try (var s = Files.list(Store.root.resolve("users"))) {
            for (Path up : s.toList()) {
                Properties a = Store.load(up.resolve("account.properties"));
                if (t.isEmpty() || !t.equals(a.getProperty("ssotoken"))) continue;
                a.remove("ssotoken");
                a.setProperty("ssosigned", "yes");
                Store.saveAccount(a);
                page = "Signed in as " + StubServer.X.esc(a.getProperty("username")) + ".<script>AuthenticationCompleted.onAuthenticationCompleted();</script>";
            }
        }
        r.html(page);
    }

    static void liteLogin(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        r.xml(a == null ? StubServer.X.el("login", "message", "FAIL", "desc", BAD_LOGIN)
                : StubServer.X.el("login", "message", "SUCCESS", "username", a.getProperty("username"), "acctype", "evs", "servername", StubServer.EVS));
    }

    /** Every key the sign-in and sign-up parsers read; quota and devices from the stored data. */
    static Map<String, Object> loginReply(Properties a) {
        String u = a.getProperty("username"), created = Store.day(Long.parseLong(a.getProperty("created")));
        Properties s = a.getProperty("sync") == null ? null : Store.account(a.getProperty("sync"));
        Map<String, Object> devs = new LinkedHashMap<>();
        for (Properties d : Store.devices(u)) devs.put(d.getProperty("Name") + "_" + d.getProperty("Identifier"), deviceJson(u, d));
        Map<String, Object> m = StubServer.Json.o("res", "SUCCESS", "configstatus", a.getProperty("configstatus", "NOT SET"), "encstatus", a.getProperty("configstatus", "NOT SET"),
                "configtype", a.getProperty("enctype"), "acctype", "evs", "accounttype", "F", "servername", server(a), "faceWebApiServer", StubServer.FACE,
                "username", u, "password", a.getProperty("password"), "emailid", a.getProperty("email", u), "firstname", a.getProperty("firstname", ""), "lastname", a.getProperty("lastname", ""),
                "userInfo", a.getProperty("userInfo"), "IVvalue", a.getProperty("IVvalue"), "syncEnabled", s == null ? "NO" : "YES",
                W + "sync_username", s == null ? "" : s.getProperty("username"), W + "sync_password", s == null ? "" : s.getProperty("password"),
                W + "_sync_server_address", StubServer.SYNC, W + "_sync_websock_server", StubServer.WS, "websock_server", StubServer.WS,
                "pns_server", StubServer.PNS, "data_center", StubServer.DC, "sync_datacenter", StubServer.DC, "media_center", StubServer.MEDIA,
                "discountval", "0", "accountCreation_date", created, "totalquota", a.getProperty("totalquota"), "usedquota", String.valueOf(Store.used(u)),
                "android_base64_key", "", "optionid", "0", "new_backup_approach_android", "yes", "new_backup_approach_date", created,
                "playtype", a.getProperty("playtype", "Free"), "planCode", "F", "enddate", "", "international_add_flag", "N", "encFlag", "N", "pwdEditFlag", "Y",
                "face_enabled", a.getProperty("face_enabled", "true"), "isEmpty", String.valueOf(Store.used(u) == 0));
        if (!devs.isEmpty()) m.put("devices", devs); // an account without a device yet has no device list
        // Every account is one with device de-duplication, as the app's sign-up sets them up (configureAccount sends dedup=yes):
        // each phone is a bucket, listed as dedupDevices, and file calls name it by device_id.
        m.put("dedup", "yes");
        m.put("dedupDevices", StubServer.Json.o("message", "SUCCESS", "contents", buckets(u)));
        return m;
    }

    static String server(Properties a) { return a.getProperty("syncOf") != null ? StubServer.SYNC : StubServer.EVS; }

    // ---- devices ----

    /** Records the calling phone as a device and makes its backup folders. */
    static Properties registerDevice(String u, StubServer.Req r) throws Exception {
        String id = r.p("Identifier", "identifier", "unique_id"), name = r.p("Name", "name", "nick_name");
        // A phone without an advertising id sends an empty Identifier; it is still recorded.
        if (id == null) return null;
        if (name == null || name.isBlank()) name = "Android";
        Properties d = Store.load(Store.deviceFile(u, id));
        if (d.isEmpty()) {
            d.setProperty("Identifier", id);
            d.setProperty("Name", name);
            d.setProperty("Nickname", name);
            d.setProperty("Type", r.p("Type", r.p("type", r.p("os", "android"))));
            d.setProperty("ReferencingFolder", "/" + name + "_" + id + "/");
            d.setProperty("device_id", Store.token(4));
            d.setProperty("ctime", String.valueOf(System.currentTimeMillis()));
        }
        String adid = r.p("android_id");
        if (adid != null) d.setProperty("adid", adid);
        Store.saveDevice(u, d);
        if (!r.yes("no_folder")) {
            Path dir = Store.file(u, d.getProperty("ReferencingFolder"));
            Files.createDirectories(dir);
            if (r.yes("android_folders")) for (String f : FOLDERS) Files.createDirectories(dir.resolve(f));
        }
        return d;
    }

    /** -Dstub.imports=a@x,b@y (start.sh: STUB_IMPORTS) gives those accounts, when they sign up, a Facebook and an Instagram
     *  import, which those services start outside the app: each a device of that type holding two photos. */
    static void imports(String u) throws Exception {
        if (!List.of(System.getProperty("stub.imports", "").split("[, ]+")).contains(u)) return;
        for (String kind : new String[]{"Facebook", "Instagram"}) {
            Properties d = new Properties();
            String id = Store.token(6);
            d.setProperty("Identifier", id);
            d.setProperty("Name", kind);
            d.setProperty("Nickname", kind);
            d.setProperty("Type", kind.toUpperCase());
            d.setProperty("ReferencingFolder", "/" + kind + "_" + id + "/");
            d.setProperty("device_id", Store.token(4));
            d.setProperty("ctime", String.valueOf(System.currentTimeMillis()));
            d.setProperty("BackupTime", Store.lmd(System.currentTimeMillis()));
            Store.saveDevice(u, d);
            Path dir = Files.createDirectories(Store.file(u, d.getProperty("ReferencingFolder")));
            for (int i = 1; i <= 2; i++)
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg",
                        dir.resolve(kind.toLowerCase() + "_photo" + i + ".jpg").toFile());
        }
    }

    static String isEmpty(String u, Properties d) { return String.valueOf(Store.size(Store.file(u, d.getProperty("ReferencingFolder"))) == 0); }

    static Map<String, Object> deviceJson(String u, Properties d) {
        return StubServer.Json.o("Name", d.getProperty("Name"), "Type", d.getProperty("Type"), "Identifier", d.getProperty("Identifier"),
                "ReferencingFolder", d.getProperty("ReferencingFolder"), "adid", d.getProperty("adid", "NA"), "Nickname", d.getProperty("Nickname", ""),
                "isEmpty", isEmpty(u, d), "BackupTime", d.getProperty("BackupTime", ""), "FBStatus", d.getProperty("FBStatus", ""));
    }

    static Map<String, Object> bucketJson(String u, Properties d) {
        return StubServer.Json.o("nick_name", d.getProperty("Nickname", d.getProperty("Name")), "os", d.getProperty("Type"),
                "uniqueId", d.getProperty("Identifier"), "device_id", d.getProperty("device_id"), "server_root", d.getProperty("ReferencingFolder"),
                "bucket_ctime", Store.lmd(Long.parseLong(d.getProperty("ctime"))), "isEmpty", isEmpty(u, d));
    }

    static List<Object> buckets(String u) {
        List<Object> l = new ArrayList<>();
        for (Properties d : Store.devices(u)) l.add(bucketJson(u, d));
        return l;
    }

    /** The device list as elements, read by the device-list parsers (browseFolder at the root too). */
    static String devicesXml(String u) {
        StringBuilder b = new StringBuilder("<Devices>");
        for (Properties d : Store.devices(u)) {
            b.append("<Device>");
            for (String k : new String[]{"Identifier", "Name", "Nickname", "ReferencingFolder", "Type", "BackupTime", "FBStatus", "adid"})
                b.append(StubServer.X.text(k, d.getProperty(k, "")));
            b.append(StubServer.X.text("isEmpty", isEmpty(u, d))).append("</Device>");
        }
        return b.append("</Devices>").toString();
    }

    static void deviceXml(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        if (a == null) { r.ex.getResponseHeaders().set("RESTORE_STATUS", "ERROR"); r.fail(BAD_LOGIN); return; }
        String u = a.getProperty("username");
        registerDevice(u, r);
        r.xml(StubServer.X.open("tree", "message", "SUCCESS") + devicesXml(u) + "</tree>");
    }

    static void deviceListNew(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        if (a == null) { r.json(err(BAD_LOGIN)); return; }
        String u = a.getProperty("username");
        registerDevice(u, r);
        r.json(StubServer.Json.o("message", "SUCCESS", "devices", loginReply(a).getOrDefault("devices", Map.of())));
    }

    static void buckets(StubServer.Req r, boolean flat) throws Exception {
        Properties a = auth(r);
        if (a == null) { r.json(err(BAD_LOGIN)); return; }
        registerDevice(a.getProperty("username"), r); // New device (BucketDedupCreator) sends the phone's identifier and looks for its bucket
        Map<String, Object> m = StubServer.Json.o("message", "SUCCESS", "contents", buckets(a.getProperty("username")));
        r.json(flat ? m : StubServer.Json.o("dedupDevices", m));
    }

    static void createBucket(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        if (a == null) { r.json(err(BAD_LOGIN)); return; }
        String u = a.getProperty("username");
        Properties d = registerDevice(u, r);
        if (d == null) { r.json(err("INVALID DEVICE ID")); return; }
        r.json(StubServer.Json.o("message", "SUCCESS", "contents", List.of(bucketJson(u, d))));
    }

    static Properties deviceById(String u, String id) {
        for (Properties d : Store.devices(u)) if (Objects.equals(id, d.getProperty("device_id")) || Objects.equals(id, d.getProperty("Identifier"))) return d;
        return null;
    }

    static void nickname(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        if (a == null) { r.json(err(BAD_LOGIN)); return; }
        String u = a.getProperty("username");
        Properties d = deviceById(u, r.p("device_id"));
        if (d == null) { r.json(err("INVALID DEVICE ID")); return; }
        d.setProperty("Nickname", r.p("nick_name", d.getProperty("Name")));
        refolder(u, d);
        Store.saveDevice(u, d);
        r.json(StubServer.Json.o("message", "SUCCESS", "desc", "NICKNAME UPDATED",
                "dedupDevices", StubServer.Json.o("message", "SUCCESS", "contents", buckets(u))));
    }

    /** The app names a dedup device's folder by its nickname and unique id (DedupDeviceList): the folder follows them. */
    static void refolder(String u, Properties d) throws Exception {
        String from = d.getProperty("ReferencingFolder"), to = "/" + d.getProperty("Nickname") + "_" + d.getProperty("Identifier") + "/";
        if (!to.equals(from) && Files.exists(Store.file(u, from))) Store.transfer(u, from, to, true);
        d.setProperty("ReferencingFolder", to);
        for (Properties s : Store.shares()) // the links to its items follow them
            if (u.equals(s.getProperty("owner")) && s.getProperty("paths", "").contains(from)) { s.setProperty("paths", s.getProperty("paths").replace(from, to)); Store.saveShare(s); }
    }

    /** Moves a device record to a new unique id (the phone's id changed). */
    static void updateUid(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        if (a == null) { r.json(err(BAD_LOGIN)); return; }
        String u = a.getProperty("username");
        Properties d = deviceById(u, r.p("old_unique_id"));
        String nu = r.p("unique_id");
        if (d == null || nu == null) { r.json(err("INVALID DEVICE ID")); return; }
        Files.deleteIfExists(Store.deviceFile(u, d.getProperty("Identifier")));
        d.setProperty("Identifier", nu);
        refolder(u, d);
        Store.saveDevice(u, d);
        r.json(StubServer.Json.o("message", "SUCCESS", "desc", "UID UPDATED", "status", "SUCCESS",
                "contents", List.of(StubServer.Json.o("desc", "UID UPDATED", "status", "SUCCESS", "nick_name", d.getProperty("Nickname"), "uniqueId", nu))));
    }

    // ---- linked devices (push and sync) ----

    static Path links(String u) { return Store.user(u).resolve("links.properties"); }

    static void link(StubServer.Req r, boolean on) throws Exception {
        Properties a = auth(r);
        String id = r.p("device_id", "deviceId");
        if (a == null) { r.json(err(BAD_LOGIN)); return; }
        if (id == null) { r.json(err("INVALID DEVICE ID")); return; }
        Properties l = Store.load(links(a.getProperty("username")));
        if (on) l.setProperty(id, String.join("\t", r.p("device_name", r.p("Name", "Android")), r.p("device_type", "5"), r.p("app_type", "I"),
                Store.lmd(System.currentTimeMillis())));
        else if (l.remove(id) == null) { r.json(err("Unlinking failed. The record does not exist.")); return; }
        Store.save(links(a.getProperty("username")), l);
        r.json(StubServer.Json.o("message", "SUCCESS", "desc", on ? "DEVICE LINKED" : "DEVICE UNLINKED"));
    }

    static void linkStatus(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        String id = r.p("device_id");
        boolean linked = false;
        if (a != null) linked = Store.load(links(a.getProperty("username"))).containsKey(id);
        else try (var s = Files.list(Store.root.resolve("users"))) { // credentials may come encrypted: find the device alone
            for (Path up : s.toList()) linked |= Store.load(up.resolve("links.properties")).containsKey(id);
        } catch (Exception ignored) { }
        r.json(StubServer.Json.o("error", false, "message", "SUCCESS", "device_status", linked ? "Y" : "N"));
    }

    static void linkedDevices(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        if (a == null) { r.json(StubServer.Json.o("error", true, "desc", BAD_LOGIN)); return; }
        List<Object> c = new ArrayList<>();
        Store.load(links(a.getProperty("username"))).forEach((k, v) -> {
            String[] t = v.toString().split("\t", -1);
            c.add(StubServer.Json.o("device_name", t[0], "device_id", k, "updated_date", t[3], "device_type", t[1], "app_type", t[2]));
        });
        r.json(StubServer.Json.o("error", false, "contents", c));
    }

    // ---- account, passwords, server addresses ----

    static void accountInfo(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        if (a == null) { r.xml(StubServer.X.el("accountinfo", "message", "FAIL", "desc", BAD_LOGIN)); return; }
        String u = a.getProperty("username");
        Properties s = a.getProperty("sync") == null ? null : Store.account(a.getProperty("sync"));
        r.xml(StubServer.X.el("accountinfo", "message", "SUCCESS", "username", u, "totalquota", a.getProperty("totalquota"),
                "usedquota", Store.used(u), "fcount", fileCount(u), "filecount", fileCount(u), "playtype", a.getProperty("playtype", "Free"), "enddate", "",
                "accounttype", "F", "planCode", "F", "optionid", "0", "encstatus", a.getProperty("configstatus", "NOT SET"), "data_center", StubServer.DC,
                "sync_datacenter", StubServer.DC, "discountval", "0", W + "sync_totalquota", s == null ? null : s.getProperty("totalquota"),
                W + "sync_usedQuota", s == null ? null : Store.used(s.getProperty("username")), W + "_sync_server_address", StubServer.SYNC,
                "websock_server", StubServer.WS));
    }

    static long fileCount(String u) {
        try (var s = Files.walk(Store.file(u, "/"))) { return s.filter(Files::isRegularFile).count(); } catch (Exception e) { return 0; }
    }

    static void quota(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        if (a == null) { r.fail(BAD_LOGIN); return; }
        String u = a.getProperty("username");
        r.xml(StubServer.X.el("tree", "message", "SUCCESS", "totalquota", a.getProperty("totalquota"), "usedquota", Store.used(u), "filecount", fileCount(u)));
    }

    static void serverAddress(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        if (a == null) { r.fail(BAD_LOGIN); return; }
        r.xml(StubServer.X.el("tree", "message", "SUCCESS", "webApiServer", server(a), "faceWebApiServer", StubServer.FACE));
    }

    static void allocateFace(StubServer.Req r) throws Exception {
        if (auth(r) == null) { r.json(StubServer.Json.o("message", "ERROR", "desc", BAD_LOGIN)); return; }
        r.json(StubServer.Json.o("message", "SUCCESS", "faceWebApiServer", StubServer.FACE));
    }

    static void editPassword(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        String np = r.p("NEW_PASSWORD", "new_password");
        if (a == null || np == null || np.isEmpty()) { r.xml(StubServer.X.el("changepassword", "message", "FAIL", "desc", a == null ? BAD_LOGIN : "INVALID NEW PASSWORD")); return; }
        a.setProperty("password", np);
        Store.saveAccount(a);
        Properties s = a.getProperty("sync") == null ? null : Store.account(a.getProperty("sync"));
        if (s != null) { s.setProperty("password", np); Store.saveAccount(s); }
        r.xml(StubServer.X.el("changepassword", "message", "SUCCESS", "desc", "PASSWORD CHANGED", "sync_password", s == null ? null : np));
    }

    /** Mails a reset code to the outbox; the account itself is left alone. */
    static void forgot(StubServer.Req r) throws Exception {
        Properties a = Store.account(user(r));
        if (a == null) { r.xml(StubServer.X.el("forgotpassword", "message", "FAIL", "desc", "ACCOUNT DOES NOT EXIST")); return; }
        outbox(a.getProperty("username"), "password reset code " + newCode(a.getProperty("username")));
        r.xml(StubServer.X.el("forgotpassword", "message", "SUCCESS", "desc", "A password reset e-mail has been sent to " + a.getProperty("email", "you") + "."));
    }

    static void validateUser(StubServer.Req r) throws Exception {
        r.json(StubServer.Json.o("message", "SUCCESS", "user_exist", String.valueOf(Store.account(user(r)) != null), "error", ""));
    }

    static void configure(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        if (a == null) { r.fail(BAD_LOGIN); return; }
        String t = r.p("enctype", "DEFAULT").toUpperCase();
        a.setProperty("enctype", t);
        if (t.equals("PRIVATE") && r.p("pvtkey") != null) a.setProperty("pvtkey", r.p("pvtkey")); else a.remove("pvtkey");
        a.setProperty("configstatus", "SET");
        Store.saveAccount(a);
        r.xml(StubServer.X.el("tree", "message", "SUCCESS", "desc", "ACCOUNT CONFIGURED"));
    }

    static void validateKey(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        if (a == null) { r.fail(BAD_LOGIN); return; }
        if (!Objects.equals(a.getProperty("pvtkey"), r.p("pvtkey"))) { r.fail("ENCRYPTION VALIDATION FAILED"); return; }
        r.xml(StubServer.X.el("tree", "message", "SUCCESS"));
    }

    /** The separate sync account: check reports it, configure makes it when missing. */
    static void syncAccount(StubServer.Req r, boolean configure) throws Exception {
        Properties a = auth(r);
        String root = configure ? "accountconfigure" : "syncaccountcheck";
        if (a == null) { r.xml(StubServer.X.el(root, "message", "FAIL", "desc", BAD_LOGIN)); return; }
        Properties s = a.getProperty("sync") == null ? null : Store.account(a.getProperty("sync"));
        if (s == null && configure) {
            s = newAccount("sync_" + a.getProperty("username"), a.getProperty("password"), r.p("enctype", "DEFAULT").toUpperCase(), r.p("pvtkey"));
            s.setProperty("syncOf", a.getProperty("username"));
            s.setProperty("configstatus", "SET");
            Store.saveAccount(s);
            a.setProperty("sync", s.getProperty("username"));
            Store.saveAccount(a);
        }
        r.xml(StubServer.X.el(root, "message", "SUCCESS", "desc", s == null ? "ACCOUNT DOES NOT EXIST" : "ACCOUNT EXISTS",
                "username", s == null ? null : s.getProperty("username"), "password", s == null ? null : s.getProperty("password"),
                W + "_sync_server_address", s == null ? null : StubServer.SYNC, "pns", StubServer.PNS));
    }

    // ---- codes: two-step sign-in and trusted devices ----

    static Path codes() { return Store.root.resolve("codes.properties"); }
    static String newCode(String key) {
        String c = String.format("%06d", Store.RND.nextInt(1_000_000));
        Properties p = Store.load(codes());
        p.setProperty(key, c);
        Store.save(codes(), p);
        return c;
    }
    static synchronized boolean takeCode(String key, String code) {
        Properties p = Store.load(codes());
        if (code == null || !code.equals(p.getProperty(key))) return false;
        p.remove(key);
        Store.save(codes(), p);
        return true;
    }
    static void outbox(String to, String text) { Store.append(Store.root.resolve("outbox.log"), new Date() + "\t" + to + "\t" + text); }

    static void sendOtp(StubServer.Req r) throws Exception {
        Properties a = Store.auth(plain(user(r)), plain(pass(r)));
        if (a == null) { r.json(StubServer.Json.o("message", BAD_LOGIN, "desc", BAD_LOGIN, "error", 1)); return; }
        outbox(a.getProperty("username"), "sign-in code " + newCode(a.getProperty("username")));
        r.json(StubServer.Json.o("message", "SUCCESS", "desc", "OTP SENT", "error", 0));
    }

    /** sendOTP carries user name and password AES/CBC-encrypted, Base64 of IV and cipher text, with the key the app's
     *  native library holds; the stand-ins share a made-up one (-Dnativelib.secret.key, from stubs/nativelib.key). */
    static String plain(String v) {
        String key = System.getProperty("nativelib.secret.key");
        if (v == null || key == null) return v;
        try {
            byte[] b = Base64.getMimeDecoder().decode(v);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key.getBytes(), "AES"), new javax.crypto.spec.IvParameterSpec(b, 0, 16));
            return new String(c.doFinal(b, 16, b.length - 16), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            return v;
        }
    }

    static void verifyOtp(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        r.json(a != null && takeCode(a.getProperty("username"), r.p("otp")) ? StubServer.Json.o("message", "SUCCESS", "desc", "OTP verified successfully")
                : StubServer.Json.o("message", "ERROR", "desc", a == null ? BAD_LOGIN : "INVALID OTP"));
    }

    /** Trusted-device calls carry the credentials encrypted (see plain); a device is trusted for an account by its address. */
    static Path trusted() { return Store.root.resolve("trusted.properties"); }
    static Properties trustedAuth(StubServer.Req r) { return Store.auth(plain(user(r)), plain(pass(r))); }
    static String trustKey(StubServer.Req r, Properties a) { return a.getProperty("username") + "@" + ip(r); }

    static void trustedCheck(StubServer.Req r) throws Exception {
        record(r);
        Properties a = trustedAuth(r);
        if (a == null) { r.json(StubServer.Json.o("message", "ERROR", "desc", BAD_LOGIN)); return; }
        boolean t = Store.load(trusted()).containsKey(trustKey(r, a));
        r.json(StubServer.Json.o("message", "SUCCESS", "desc", StubServer.Json.o("ip", ip(r), "is_trusted", String.valueOf(t))));
    }

    static void trustedSend(StubServer.Req r) throws Exception {
        record(r);
        Properties a = trustedAuth(r);
        if (a == null) { r.json(StubServer.Json.o("message", "ERROR", "desc", BAD_LOGIN)); return; }
        outbox(a.getProperty("username"), "trusted device code " + newCode("trusted:" + trustKey(r, a)));
        r.json(StubServer.Json.o("message", "SUCCESS", "email", a.getProperty("email", a.getProperty("username")), "desc", "OTP SENT"));
    }

    static void trustedVerify(StubServer.Req r) throws Exception {
        record(r);
        Properties a = trustedAuth(r);
        if (a == null) { r.json(StubServer.Json.o("message", "ERROR", "desc", BAD_LOGIN)); return; }
        if (!takeCode("trusted:" + trustKey(r, a), r.p("otp"))) { r.json(StubServer.Json.o("message", "ERROR", "desc", "Failed to verify OTP")); return; }
        Properties t = Store.load(trusted());
        t.setProperty(trustKey(r, a), "true");
        Store.save(trusted(), t);
        r.json(StubServer.Json.o("message", "SUCCESS", "desc", "OTP verified successfully"));
    }

    // ---- billing, offers and records ----

    static void receipt(StubServer.Req r) throws Exception {
        record(r);
        r.json(StubServer.Json.o("message", "ERROR", "desc", "RECEIPT NOT VALIDATED"));
    }

    static void referral(StubServer.Req r) throws Exception {
        String u = user(r);
        record(r);
        r.json(Store.account(u) == null ? StubServer.Json.o("message", "ERROR", "desc", BAD_LOGIN)
                : StubServer.Json.o("link", "https://www.sharehost.example/r/" + Store.key(u)));
    }

    static void fbtw(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        record(r);
        if (a == null) { r.json(StubServer.Json.o("message", "ERROR", "desc", BAD_LOGIN)); return; }
        String t = Objects.toString(r.p("type"), "").toUpperCase();
        // an offer is "availed" once earned; the claim that earns it answers "added extra space" (FB_TwitterLiketask)
        String added = t.isEmpty() || a.containsKey("offer." + t) ? "" : t;
        if (!t.isEmpty()) { a.setProperty("offer." + t, Store.lmd(System.currentTimeMillis())); Store.saveAccount(a); }
        java.util.function.Function<String, String> offer = k -> k.equals(added) ? "added extra space" : a.containsKey("offer." + k) ? "availed" : "false";
        r.json(StubServer.Json.o("fblike", offer.apply("FACEBOOKLIKE"), "twfollow", offer.apply("TWITTERFOLLOW"), "desktop", "false", "mobile", "true"));
    }

    static void uploadServers(StubServer.Req r) throws Exception {
        r.json(List.of(StubServer.Json.o("serverName", StubServer.EVS), StubServer.Json.o("serverName", StubServer.SYNC)));
    }

    static void faceStatus(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        if (a == null) { r.json(StubServer.Json.o("message", "ERROR", "desc", BAD_LOGIN)); return; }
        String f = r.p("flag");
        if (f != null && !f.isEmpty() && !f.equalsIgnoreCase("get")) { a.setProperty("face_enabled", String.valueOf(f.equalsIgnoreCase("on") || f.equals("1") || f.equalsIgnoreCase("true") || f.equalsIgnoreCase("enable"))); Store.saveAccount(a); }
        r.json(StubServer.Json.o("message", "SUCCESS", "face_enabled", a.getProperty("face_enabled", "true")));
    }

    static void socialImport(StubServer.Req r, String n) throws Exception {
        Properties a = auth(r);
        if (a == null) { r.fail(BAD_LOGIN); return; }
        String kind = n.contains("Facebook") ? "facebook" : "instagram", id = r.p(kind + "_id", "");
        if (n.startsWith("delete")) a.remove("import." + kind); else a.setProperty("import." + kind, id);
        if (n.startsWith("delete")) // the import's device goes with it
            for (Properties d : Store.devices(a.getProperty("username"))) if (d.getProperty("Type").equalsIgnoreCase(kind)) Files.deleteIfExists(Store.deviceFile(a.getProperty("username"), d.getProperty("Identifier")));
        Store.saveAccount(a);
        record(r);
        r.xml(StubServer.X.el("tree", "message", "SUCCESS", kind + "_id", a.getProperty("import." + kind, ""),
                kind + "_profile_name", a.getProperty("import." + kind, ""), "device_id", ""));
    }

    /** The user's recorded backup summaries (BackupReportInput), by day of receipt in the server's zone, newest last. */
    static void backupReport(StubServer.Req r) throws Exception {
        if (auth(r) == null) { r.json(err(BAD_LOGIN)); return; }
        java.text.SimpleDateFormat logged = new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.US);
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US), time = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles")); time.setTimeZone(day.getTimeZone());
        Map<String, Object> m = new LinkedHashMap<>();
        for (String l : Store.lines(Store.root.resolve("log/BackupReportInput.log"))) {
            int tab = l.indexOf('\t');
            Map<String, Object> in = StubServer.Json.obj(StubServer.Json.parse(l.substring(tab + 1)));
            if (tab < 0 || !List.of(Objects.toString(user(r), "")).equals(in.get("username"))) continue;
            Date at = logged.parse(l.substring(0, tab));
            Map<String, Object> e = StubServer.Json.o("backup_time", time.format(at));
            for (String k : List.of("backup_type", "backup_status", "backup_file_count", "backup_success_file_count", "backup_failure_file_count", "existing_file_count", "backup_quota", "device_name"))
                if (in.get(k) instanceof List<?> v && !v.isEmpty()) e.put(k, v.get(0));
            ((List<Object>) m.computeIfAbsent(day.format(at), k -> new ArrayList<>())).add(e);
        }
        r.json(m);
    }

    /** The help list of faq/<name> (question TAB answer a line); each answer is a page of its own, the list's URL with ?entry=<n>. */
    static void faq(StubServer.Req r) throws Exception {
        List<Object> items = new ArrayList<>();
        String entry = r.p("entry"), link = "https://" + r.header("Host") + r.path + "?entry=";
        for (String l : Store.lines(Store.root.resolve("faq/" + r.path.substring(r.path.lastIndexOf('/') + 1)))) {
            String[] t = l.split("\t", 2);
            if (t.length < 2) continue;
            if (String.valueOf(items.size()).equals(entry)) {
                r.html("<h3>" + StubServer.X.esc(t[0]) + "</h3><p>" + StubServer.X.esc(t[1]) + "</p>");
                return;
            }
            items.add(StubServer.Json.o("_question", t[0], "_answer", link + items.size()));
        }
        r.json(StubServer.Json.o("tree", StubServer.Json.o("item", items)));
    }

    static void getToken(StubServer.Req r) throws Exception {
        Properties a = auth(r);
        record(r);
        r.text(a == null ? "" : Store.token(16));
    }

    /** Keeps what a call with nothing behind it received, in log/<call>.log. */
    static void record(StubServer.Req r) {
        Map<String, Object> m = new LinkedHashMap<>(r.q);
        m.remove("password"); m.remove("pwd"); m.remove("PASSWORD");
        String n = r.path.substring(r.path.lastIndexOf('/') + 1).replaceFirst("\\.jsp$", "").replaceFirst("^ID", "");
        Store.append(Store.root.resolve("log").resolve((n.isEmpty() ? "root" : n) + ".log"), new Date() + "\t" + StubServer.Json.str(m));
    }

    static void record(StubServer.Req r, Map<String, Object> reply) throws Exception {
        record(r);
        if (reply == null) r.text("OK"); else r.json(reply);
    }
}
