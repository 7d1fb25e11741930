// SignIn: a plain stand-in for the sign-in services' own web ends that the app's sign-in libraries call (Facebook's Graph
// "me"; Microsoft's identity platform: cloud discovery, token, Graph "me"), not the services themselves, and the service's
// rules for a social sign-in (LiteEVSFreeSignup with LoginType). They answer for the accounts that the host's sign-in
// stand-ins (src/test/java/host/SignInServices.java) hand out: a Facebook access token and a Microsoft code carry the
// account's address (Base64, URL-safe), the code also its PKCE challenge, as the services' tokens stand for an account.
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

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
        } else {
            return false;
        }
        return true;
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
            Central.registerDevice(u, r);
            Map<String, Object> m = Central.loginReply(a);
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
