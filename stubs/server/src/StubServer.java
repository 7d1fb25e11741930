// StubServer: a local stand-in for the service's HTTPS servers (central sign-in and account pages, the
// per-account file servers, share, face and push hosts), for the tests and the start command on this
// machine only. One JDK HttpsServer answers every call the app makes, routed on the path (the Host is
// ignored), always with status 200 and errors in the body. Every reply is computed from the request and
// the data folder (see Store). Usage:
//   java -cp DIR StubServer DATA_DIR KEYSTORE.p12 STOREPASS [PORT]    serve (PORT defaults to 443)
//   java -cp DIR StubServer hosts                                      print the host names it hands out
// -Dstub.word=W gives the product word that some wire names carry (start.sh reads it off the package name).
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

public class StubServer {
    static final String EVS = "evs.local.example", SYNC = "sync.local.example", FACE = "face.local.example",
            DC = "dc.local.example", PNS = "pns.local.example", WS = "ws.local.example", MEDIA = "media.local.example";
    static final String W = System.getProperty("stub.word", "");

    public static void main(String[] a) throws Exception {
        if (a.length > 0 && a[0].equals("hosts")) {
            System.out.println(String.join(" ", EVS, SYNC, FACE, DC, PNS, WS, MEDIA, SignIn.MICROSOFT));
            return;
        }
        Store.init(Paths.get(a[0]));
        Central.ssoAccounts(System.getProperty("stub.sso", ""));
        char[] pw = a[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[1])) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), a.length > 3 ? Integer.parseInt(a[3]) : 443), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", ex -> {
            try (ex) {
                Req r = new Req(ex);
                try { route(r); } catch (Exception e) {
                    e.printStackTrace();
                    if (!r.sent) r.fail("SERVER ERROR: " + e);
                }
            } catch (Exception e) { e.printStackTrace(); }
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        WsStub.start(ssl, a.length > 3 ? Integer.parseInt(a[3]) : 443);
        System.out.println("stub server listening");
    }

    /** Dispatch on the path alone: the same call comes to many hosts and under several prefixes. */
    static void route(Req r) throws Exception {
        String p = r.path;
        if (p.contains("/datafiles/")) { Evs.datafile(r); return; }
        if (p.contains("/face/v1/faces/")) { Faces.image(r); return; }
        if (p.endsWith("/trusted/check/ip")) { Central.trustedCheck(r); return; }
        if (p.endsWith("/trusted/send/otp")) { Central.trustedSend(r); return; }
        if (p.endsWith("/trusted/verify/otp")) { Central.trustedVerify(r); return; }
        if (p.endsWith("/token/generate") || p.endsWith("/token/revoke")) { Evs.token(r, p.endsWith("revoke")); return; }
        if (p.endsWith("faq-list.txt")) { Central.faq(r); return; }
        if (SignIn.route(r)) return;
        String n = p.substring(p.lastIndexOf('/') + 1).replaceFirst("\\.jsp$", "");
        switch (n) {
            case "EVSLogin", "IDELiteEVSLogin" -> Central.login(r);
            case "LiteLogin", "IDELiteLogin" -> Central.liteLogin(r);
            case "freeSignup", "LiteEVSFreeSignup", "IDELiteEVSFreeSingup" -> Central.signup(r);
            case "sendOTP" -> Central.sendOtp(r);
            case "verifyOTP" -> Central.verifyOtp(r);
            case "validate_user" -> Central.validateUser(r);
            case "getToken" -> Central.getToken(r);
            case "m_loginValidate" -> Central.ssoPage(r);
            case "ForgotPassword", "LiteForgotPassword", "IDELiteForgotPassword" -> Central.forgot(r);
            case "EditPassword", "LiteEditPassword", "IDELiteEditPassword" -> Central.editPassword(r);
            case "AccountInfo", "LiteAccountInfo", "IDELiteAccountInfo" -> Central.accountInfo(r);
            case "getAccountQuota" -> Central.quota(r);
            case "ValidateReceipt_new", "IDEValidateReceipt_new", "InappCancel", "IDEInappCancel" -> Central.receipt(r);
            case "ReferralLink", "LiteReferralLink", "IDLiteReferralLink" -> Central.referral(r);
            case "LiteFBTWLike_getSpace", "IDLiteFBTWLike_getSpace" -> Central.fbtw(r);
            case "sendAppEmail" -> Central.record(r, Json.o("result", "mailSent"));
            case "UploadServers" -> Central.uploadServers(r);
            case "FaceStatus", "status", "FRStatus", "IDFRStatus" -> Central.faceStatus(r);
            case "getServerAddress", "validateAccount" -> Central.serverAddress(r);
            case "allocateServer" -> Central.allocateFace(r);
            case "EVSLiteGetXml_async" -> Central.deviceXml(r);
            case "DeviceListNew", "IDEDeviceListNew" -> Central.deviceListNew(r);
            case "IDEVSDedupDevices", "listDevices" -> Central.buckets(r, n.equals("listDevices"));
            case "createBucket" -> Central.createBucket(r);
            case "updateNickname" -> Central.nickname(r);
            case "updateUid" -> Central.updateUid(r);
            case "deviceLink", "accountLink", "deviceUnlink" -> Central.link(r, !n.contains("nlink"));
            case "deviceLinkStatus", "linkStatus" -> Central.linkStatus(r);
            case "deviceList" -> Central.linkedDevices(r);
            case "SyncAccountCheck", "IDELiteSyncAccountCheck" -> Central.syncAccount(r, false);
            case "SyncAccountConfigure", "IDELiteSyncAccountConfigure" -> Central.syncAccount(r, true);
            case "GenerateShare_evs", "LiteGenerateShare", "GenerateShare", "IDELiteGenerateShare_evs",
                    "GenerateShare_evs_collab", "IDELiteGenerateShare_evs_collab" -> Share.generate(r);
            case "ShareHistory", "IDELiteShareHistory" -> Share.history(r);
            case "UnShare", "IDELiteUnShare" -> Share.unshare(r);
            case "LiteShareWithMeNew", "IDEliteShareWithMeNew" -> Share.withMe(r);
            case "LiteDeleteShare", "IDELiteDeleteShare" -> Share.deleteWithMe(r);
            case "ValidateShare_New", "IDELiteValidateShare_New" -> Share.validate(r);
            case "validateDesktopShare" -> Share.desktop(r);
            case "tokenLogin" -> Share.tokenLogin(r);
            case "getPublicLink" -> Share.publicLink(r);
            case "thumbnail_api", "search_api", "tag_api", "delete_api", "same_different_thumbnails",
                    "latest_four_thumbnail_api", "face_clustering_api", "account_reset_api", "updateFilesToDownload" -> Share.face(r, n);
            case "trackFacebookImport", "deleteFacebookRequest", "trackInstagramImport", "deleteInstagramRequest" -> Central.socialImport(r, n);
            case "registerDevice", "removeDevice", "broadcast", "BackupReportInput", "IDBackupReportInput" -> Central.record(r, Json.o("message", "SUCCESS"));
            case "BackupReport", "IDBackupReport" -> Central.backupReport(r);
            case "browseFolder" -> Evs.browse(r);
            case "createFolder" -> Evs.createFolder(r);
            case "createFolderMultiple" -> Evs.createFolders(r);
            case "renameFileFolder" -> Evs.rename(r);
            case "move", "copyPasteFileFolder" -> Evs.moveCopy(r, n.equals("move"));
            case "deleteFile" -> Evs.delete(r);
            case "isFileFolderExists" -> Evs.exists(r);
            case "getProperties" -> Evs.properties(r);
            case "getFileListProperties" -> Evs.fileProperties(r);
            case "searchFiles" -> Evs.search(r);
            case "searchMobilePhotos" -> Evs.searchPhotos(r);
            case "getVersions" -> Evs.versions(r);
            case "updateStar" -> Evs.star(r);
            case "rotate" -> Evs.rotate(r);
            case "getThumbnail" -> Evs.thumbnail(r);
            case "getMD5Tree", "getMD5List" -> Evs.md5(r, n.endsWith("Tree"));
            case "insertMD5" -> Evs.insertMd5(r);
            case "configureAccount" -> Central.configure(r);
            case "validatePvtKey" -> Central.validateKey(r);
            case "postFile", "uploadFile" -> Evs.upload(r);
            case "getUploadID" -> Evs.uploadId(r);
            case "put" -> Evs.put(r);
            case "checkUploadedSize" -> Evs.uploadedSize(r);
            case "downloadFile", "LiteRestore", "IDELiteRestore" -> Evs.download(r);
            case "getStreamToken" -> Evs.streamToken(r);
            default -> {
                // The names of the product's own link calls carry its word: <w>Link, <w>Unlink, ...
                if (n.endsWith("LinkStatus")) Central.linkStatus(r);
                else if (n.endsWith("Unlink")) Central.link(r, false);
                else if (n.endsWith("Link")) Central.link(r, true);
                else if (n.endsWith("DeviceList")) Central.linkedDevices(r);
                else Central.record(r, null); // ping probes, browser pages and anything else: a plain 200
            }
        }
    }

    /** One request: the parameters from form, query, multipart or JSON body, then the headers. */
    static final class Req {
        final HttpExchange ex;
        final String path, method;
        final Map<String, List<String>> q = new LinkedHashMap<>();
        byte[] body;
        final List<String> fileNames = new ArrayList<>();
        final List<byte[]> files = new ArrayList<>();
        Map<String, Object> json;
        boolean sent;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            path = ex.getRequestURI().getPath();
            method = ex.getRequestMethod();
            body = ex.getRequestBody().readAllBytes();
            String ct = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            boolean raw = path.endsWith("/postFile") || path.endsWith("/put") || path.endsWith("/uploadFile");
            if (ct.toLowerCase().startsWith("multipart/")) multipart(ct);
            else if (body.length > 0 && body[0] == '{' && !raw) {
                json = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                json.forEach((k, v) -> { if (v instanceof List<?> l) l.forEach(x -> add(k, String.valueOf(x))); else if (v != null) add(k, String.valueOf(v)); });
            } else if (!raw) form(new String(body, StandardCharsets.UTF_8));
            form(Objects.toString(ex.getRequestURI().getRawQuery(), ""));
        }

        void add(String k, String v) { q.computeIfAbsent(k, x -> new ArrayList<>()).add(v); }

        void form(String s) {
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                add(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
        }

        static String dec(String s) {
            try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (Exception e) { return s; }
        }

        /** multipart/form-data, also the hand-built kind: `form-data; charset=UTF-8; name="x"; filename=y`. */
        void multipart(String ct) {
            String b = ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            byte[] sep = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
            int i = indexOf(body, sep, 0);
            while (i >= 0) {
                int start = i + sep.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int next = indexOf(body, sep, start);
                if (next < 0) next = body.length;
                int h = indexOf(body, "\r\n\r\n".getBytes(), start);
                if (h < 0 || h > next) break;
                String head = new String(body, start, h - start, StandardCharsets.UTF_8);
                int end = next;
                if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
                byte[] data = Arrays.copyOfRange(body, h + 4, Math.max(h + 4, end));
                String name = head.replaceAll("(?is).*?\\bname=\"?([^\";\r\n]*)\"?.*", "$1");
                String fn = head.matches("(?is).*\\bfilename=.*") ? head.replaceAll("(?is).*\\bfilename=\"?([^\";\r\n]*)\"?.*", "$1") : null;
                if (fn != null) { fileNames.add(dec(fn)); files.add(data); }
                else add(name, new String(data, StandardCharsets.UTF_8));
                i = next < body.length ? next : -1;
            }
        }

        static int indexOf(byte[] a, byte[] n, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= a.length - n.length; i++) {
                for (int j = 0; j < n.length; j++) if (a[i + j] != n[j]) continue outer;
                return i;
            }
            return -1;
        }

        /** First value of the first name present; headers last (URL-decoded where the client encodes them). */
        String p(String... names) {
            for (String n : names) { List<String> l = q.get(n); if (l != null && !l.isEmpty()) return l.get(0); }
            for (String n : names) {
                String h = ex.getRequestHeaders().getFirst(n);
                if (h != null) return Set.of("pwd", "p", "file_name", "pvtkey", "device_id", "location").contains(n) ? dec(h) : h;
            }
            return null;
        }

        String p(String n, String def) { String v = p(n); return v == null ? def : v; }
        List<String> all(String n) { return q.getOrDefault(n, List.of()); }
        boolean yes(String n) { String v = p(n); return v != null && (v.equalsIgnoreCase("yes") || v.equals("1") || v.equalsIgnoreCase("true")); }
        String header(String n) { return ex.getRequestHeaders().getFirst(n); }

        String cookie(String name) {
            for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String kv : c.split(";")) {
                    String[] t = kv.trim().split("=", 2);
                    if (t.length == 2 && t[0].equals(name)) return t[1];
                }
            return null;
        }

        void send(String type, byte[] b) throws IOException {
            if (sent) return;
            sent = true;
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
        }

        void xml(String s) throws IOException { send("text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s).getBytes(StandardCharsets.UTF_8)); }
        void html(String body) throws IOException { send("text/html; charset=UTF-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8)); }
        void json(Object o) throws IOException { send("application/json; charset=UTF-8", Json.str(o).getBytes(StandardCharsets.UTF_8)); }
        void text(String s) throws IOException { send("text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }

        /** An error in the shape the caller reads: JSON when asked for, else the generic XML tree. */
        void fail(String desc) throws IOException {
            if (yes("json") || json != null) json(Json.o("message", "ERROR", "desc", desc));
            else xml(X.el("tree", "message", "ERROR", "desc", desc));
        }
    }

    /** XML written with the status attribute first, as the client's parsers need. */
    static final class X {
        static String attrs(Object... kv) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i + 1 < kv.length; i += 2)
                if (kv[i + 1] != null) b.append(' ').append(kv[i]).append("=\"").append(esc(String.valueOf(kv[i + 1]))).append('"');
            return b.toString();
        }
        static String el(String name, Object... kv) { return "<" + name + attrs(kv) + "/>"; }
        static String open(String name, Object... kv) { return "<" + name + attrs(kv) + ">"; }
        static String attrs(Map<String, ?> m) {
            List<Object> kv = new ArrayList<>();
            m.forEach((k, v) -> { kv.add(k); kv.add(v); });
            return attrs(kv.toArray());
        }
        static String text(String name, Object v) { return "<" + name + ">" + esc(Objects.toString(v, "")) + "</" + name + ">"; }
        static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    }

    /** Just enough JSON: ordered objects, arrays, strings, numbers, booleans. */
    static final class Json {
        static Map<String, Object> o(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
            return m;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

        static String str(Object o) {
            if (o == null) return "null";
            if (o instanceof Map<?, ?> m) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                m.forEach((k, v) -> { if (v != null) j.add(str(String.valueOf(k)) + ":" + str(v)); });
                return j.toString();
            }
            if (o instanceof Collection<?> c) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                c.forEach(v -> j.add(str(v)));
                return j.toString();
            }
            if (o instanceof Boolean || o instanceof Number) return o.toString();
            StringBuilder b = new StringBuilder("\"");
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') b.append('\\').append(ch);
                else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                else b.append(ch);
            }
            return b.append('"').toString();
        }

        static Object parse(String s) { return new Object() {
            int i;
            Object v() {
                ws();
                char c = s.charAt(i);
                if (c == '{') {
                    Map<String, Object> m = new LinkedHashMap<>();
                    i++; ws();
                    if (s.charAt(i) == '}') { i++; return m; }
                    do { ws(); String k = (String) v(); ws(); i++; m.put(k, v()); ws(); } while (s.charAt(i++) == ',');
                    return m;
                }
                if (c == '[') {
                    List<Object> l = new ArrayList<>();
                    i++; ws();
                    if (s.charAt(i) == ']') { i++; return l; }
                    do { l.add(v()); ws(); } while (s.charAt(i++) == ',');
                    return l;
                }
                if (c == '"') {
                    StringBuilder b = new StringBuilder();
                    for (i++; s.charAt(i) != '"'; i++) {
                        char ch = s.charAt(i);
                        if (ch == '\\') {
                            ch = s.charAt(++i);
                            if (ch == 'u') { ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                            else ch = switch (ch) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> ch; };
                        }
                        b.append(ch);
                    }
                    i++;
                    return b.toString();
                }
                int st = i;
                while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
                String t = s.substring(st, i);
                return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null : t;
            }
            void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        }.v(); }
    }
}
