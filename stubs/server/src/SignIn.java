// SignIn: a plain stand-in for the sign-in services' own web ends that the app's sign-in libraries call (Facebook's Graph
// "me" and its feed dialog page; Microsoft's identity platform: cloud discovery, token, Graph "me"; Twitter's OAuth 1.0a
// sign-in and the two calls the app signs with its user token, a tweet and a follow), not the services themselves, and the
// service's rules for a social sign-in (LiteEVSFreeSignup with LoginType). They answer for the accounts that the host's
// sign-in stand-ins (src/test/java/host/SignInServices.java) hand out: a Facebook access token and a Microsoft code carry the
// account's address (Base64, URL-safe), the code also its PKCE challenge, as the services' tokens stand for an account.
// Twitter's tokens are handed out here and kept while the server runs; its sign-in page signs in at once, as the feed
// dialog posts at once: each goes on to the app's address (an HTTP redirect) as the service's page does once the user
// tapped its button. The post, tweet and follow are recorded (log/feed.log, log/update.json.log, log/create.json.log).
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SignIn {
    static final String MICROSOFT = "login.microsoftonline.com";

    /** Handles the call when it is one of the services' own; false when it is not. */
    static boolean route(StubServer.Req r) throws Exception {
        if (r.path.endsWith("/discovery/instance")) {
            r.json(StubServer.Json.o("tenant_discovery_endpoint", "https://" + MICROSOFT + "/common/v2.0/.well-known/openid-configuration",
                    "api-version", "1.1", "metadata", List.of(StubServer.Json.o("preferred_network", MICROSOFT, "preferred_cache", MICROSOFT,
                            "aliases", List.of(MICROSOFT)))));
        } else if (r.path.toLowerCase().endsWith("/oauth2/v2.0/token")) {
            token(r);
        } else if (r.path.endsWith("/me")) {
            String auth = Objects.toString(r.header("Authorization"), ""), email = account(r.p("access_token", auth.replaceFirst("^Bearer ", "")));
            r.json(email == null ? StubServer.Json.o("error", StubServer.Json.o("message", "Invalid OAuth access token.", "code", 190))
                    : StubServer.Json.o("id", id(email), "email", email, "mail", email, "userPrincipalName", email, "name", email));
        } else if (r.path.endsWith("/dialog/feed")) {
            Central.record(r);
            redirect(r, r.p("redirect_uri", "fbconnect://success") + "?post_id=" + UUID.randomUUID());
        } else {
            return twitter(r);
        }
        return true;
    }

    /** Twitter's request tokens (to the app's callback), verifiers (to their request token) and users' tokens (to their secret). */
    static final Map<String, String> TWITTER_REQUESTS = new ConcurrentHashMap<>(), TWITTER_VERIFIERS = new ConcurrentHashMap<>(),
            TWITTER_USERS = new ConcurrentHashMap<>();

    /** Twitter's OAuth 1.0a ends and the calls its user token signs; false when the call is none of them. */
    static boolean twitter(StubServer.Req r) throws Exception {
        Map<String, String> oauth = new HashMap<>();
        for (Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(Objects.toString(r.header("Authorization"), "")); m.find(); )
            oauth.put(m.group(1), StubServer.Req.dec(m.group(2)));
        String token = oauth.getOrDefault("oauth_token", ""), id = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
        if (r.path.endsWith("/oauth/request_token")) {
            TWITTER_REQUESTS.put(id, oauth.getOrDefault("oauth_callback", "oob"));
            r.text("oauth_token=" + id + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        } else if (r.path.endsWith("/oauth/authorize")) {
            String callback = TWITTER_REQUESTS.get(r.p("oauth_token", ""));
            if (callback == null) { r.html("This page is no longer valid."); return true; }
            TWITTER_VERIFIERS.put(id, r.p("oauth_token"));
            redirect(r, callback + "?oauth_token=" + r.p("oauth_token") + "&oauth_verifier=" + id);
        } else if (r.path.endsWith("/oauth/access_token")) {
            if (TWITTER_REQUESTS.remove(token) == null || !token.equals(TWITTER_VERIFIERS.remove(oauth.getOrDefault("oauth_verifier", "")))) {
                send(r, 401, "text/plain", "Invalid request token.");
                return true;
            }
            TWITTER_USERS.put(id, secret);
            r.text("oauth_token=" + id + "&oauth_token_secret=" + secret + "&user_id=" + Math.abs(id.hashCode()) + "&screen_name=user" + Math.abs(id.hashCode()));
        } else if (r.path.endsWith("/statuses/update.json") || r.path.endsWith("/friendships/create.json")) {
            if (!TWITTER_USERS.containsKey(token)) {
                send(r, 401, "application/json", StubServer.Json.str(StubServer.Json.o("errors", List.of(StubServer.Json.o("code", 89, "message", "Invalid or expired token.")))));
                return true;
            }
            Central.record(r);
            r.json(r.path.endsWith("/update.json") ? StubServer.Json.o("id_str", id, "text", r.p("status", ""), "created_at", new Date().toString())
                    : StubServer.Json.o("screen_name", r.p("screen_name", ""), "following", true));
        } else {
            return false;
        }
        return true;
    }

    /** The page goes on to another address, as a service's page does once the user tapped its button. */
    static void redirect(StubServer.Req r, String location) throws IOException {
        r.ex.getResponseHeaders().set("Location", location);
        send(r, 302, "text/plain", "");
    }

    static void send(StubServer.Req r, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        r.sent = true;
        r.ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        r.ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        r.ex.getResponseBody().write(b);
    }

    /** Microsoft's token end: a code whose PKCE challenge the verifier meets gives the account's tokens. */
    static void token(StubServer.Req r) throws Exception {
        String[] code = r.p("code", "").split("\\.");
        String email = account(code[0]);
        if (email == null || code.length < 2 || !code[1].equals(b64(MessageDigest.getInstance("SHA-256").digest(r.p("code_verifier", "").getBytes())))) {
            r.json(StubServer.Json.o("error", "invalid_grant", "error_description", "The code is not valid."));
            return;
        }
        String uid = id(email), tenant = "9188040d-6c67-4c5b-b112-36a304b66dad";
        long now = System.currentTimeMillis() / 1000;
        String idToken = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes()) + "." + b64(StubServer.Json.str(StubServer.Json.o(
                "aud", r.p("client_id"), "iss", "https://" + MICROSOFT + "/" + tenant + "/v2.0", "iat", now, "nbf", now, "exp", now + 3600,
                "name", email, "oid", uid, "preferred_username", email, "sub", uid, "tid", tenant, "ver", "2.0")).getBytes(StandardCharsets.UTF_8)) + ".";
        r.json(StubServer.Json.o("token_type", "Bearer", "scope", r.p("scope", ""), "expires_in", 3599, "ext_expires_in", 3599,
                "access_token", code[0], "refresh_token", code[0], "id_token", idToken,
                "client_info", b64(StubServer.Json.str(StubServer.Json.o("uid", uid, "utid", tenant)).getBytes(StandardCharsets.UTF_8))));
    }

    /** The social sign-in's rules: the token must be the address the app encrypted; an existing account signs in; an Apple
     *  relay address without an address to mail is asked for one. True when a new account is to be made. */
    static boolean social(StubServer.Req r, String u) throws Exception {
        Properties a = Store.account(u);
        if (!u.equals(Central.plain(r.p("auth_token")))) {
            r.json(Central.err("The sign-in token is not valid."));
        } else if (a != null) {
            Map<String, Object> m = Central.loginReply(a); // the device is picked as in Central.login
            m.put("SHOW_COMM_EMAIL_PROMPT", "false");
            m.put("SHOW_PASSWORD_PROMP", "false");
            r.json(m);
        } else if (u.endsWith("privaterelay.appleid.com") && r.p("comm_email", "").isEmpty()) {
            r.json(StubServer.Json.o("res", "FAIL", "message", "ERROR", "desc", "Communication email address required", "SHOW_COMM_EMAIL_PROMPT", "true"));
        } else {
            return true;
        }
        return false;
    }

    /** The address a token carries, null when it carries none. */
    static String account(String token) {
        try {
            String email = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
            return email.contains("@") ? email : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String id(String email) { return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString(); }

    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
}
