package host;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Shadows;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Host part, not the app's: plain stand-ins for the sign-in services behind the app's Google, Facebook, Microsoft and
 * Apple buttons (the services are not rebuilt). Each hands back the account the user gives with the step
 * {@code signin-as <service> <e-mail>}:
 * <ul>
 * <li>google: the phone's account chooser (AccountManager.newChooseAccountIntent) answers with that account;</li>
 * <li>facebook: the Facebook app (the SDK's sign-in through it, com.facebook.katana.ProxyAuth) answers with an access
 * token for it, which the stand-in server's Graph "me" reads the address back from (stubs/server/src/SignIn.java);</li>
 * <li>microsoft, apple: their sign-in pages, which open in a web view (MSAL's own when the phone has no browser it
 * trusts; the app's for Apple), go on to the app's redirect address as the service does once the user signed in:
 * Microsoft's with a code for the account, which the stand-in server's token end redeems, Apple's with an identity
 * token that names it.</li>
 * </ul>
 * Without an account given, the chooser and the Facebook app answer as cancelled, and a page stays open.
 * The Facebook SDK's Graph calls go through Android's own URL connections (com.android.okhttp in android-all), as on a
 * phone: the JDK's refuse a GET in chunked streaming mode, which the SDK asks for on every call.
 */
public final class SignInServices {
    private static final Map<String, String> accounts = new HashMap<>();
    /** The pages seen: false while one waits for an account, true once answered. */
    private static final Map<WebView, Boolean> seen = new WeakHashMap<>();
    private static boolean androidUrls;

    private SignInServices() {
    }

    /** The chooser and the Facebook app on the phone, without accounts; the Facebook SDK's Graph calls go through the
     *  phone's own connections. */
    static void install(Context context) throws IOException {
        accounts.clear();
        StandInApps.add(context, new ComponentName("android", "android.accounts.ChooseTypeAndAccountActivity"), "Accounts",
                SignInServices::chooseAccount);
        StandInApps.add(context, new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth"), "Facebook",
                SignInServices::facebook);
        if (androidUrls) return;
        URL jdk = new URL("https://localhost/"), android = new URL(null, "https://localhost/", new com.android.okhttp.HttpsHandler());
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return new URL(u.getHost().equals("graph.facebook.com") ? android : jdk, u.toString()).openConnection();
            }
        });
        androidUrls = true;
    }

    /** The step {@code signin-as <service> <e-mail>}: the account that service hands back when the app next asks it. */
    public static void signInAs(String service, String email) {
        accounts.put(service.toLowerCase(), email);
        System.out.println(service + " signs in as " + email);
    }

    /** The phone's account chooser: the Google account given. */
    static ActivityResult chooseAccount(Intent intent) {
        String email = accounts.get("google");
        System.out.println("account chooser: " + (email == null ? "no account given, cancelled" : "the user picks " + email));
        return email == null ? new ActivityResult(Activity.RESULT_CANCELED, null) : new ActivityResult(Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
    }

    /** The Facebook app, asked to sign the app in: a token for the account given, and the signed request naming its user. */
    static ActivityResult facebook(Intent intent) {
        String email = accounts.get("facebook");
        System.out.println("Facebook app: " + (email == null ? "no account given, cancelled" : "signed in as " + email));
        if (email == null) return new ActivityResult(Activity.RESULT_CANCELED, null);
        Bundle result = new Bundle();
        result.putString("access_token", token(email));
        result.putString("expires_in", "5183999");
        result.putString("granted_scopes", intent.getStringExtra("scope"));
        result.putString("signed_request", "stand-in." + Base64.getEncoder().encodeToString(
                ("{\"user_id\":\"" + id(email) + "\"}").getBytes(StandardCharsets.UTF_8)));
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtras(result));
    }

    /** A sign-in page open in a web view of these windows goes on to the app's redirect address, once an account is given. */
    public static void pages(View... windows) {
        for (View window : windows) {
            if (window == null) continue;
            WebView web = webView(window);
            String url = web == null ? null : Shadows.shadowOf(web).getLastLoadedUrl();
            if (url == null || Shadows.shadowOf(web).getWebViewClient() == null || Boolean.TRUE.equals(seen.get(web))) continue;
            Uri page = Uri.parse(url);
            String service = url.startsWith("https://login.microsoftonline.com/") ? "microsoft"
                    : url.startsWith("https://appleid.apple.com/") ? "apple" : null;
            if (service == null || page.getQueryParameter("redirect_uri") == null) continue;
            String email = accounts.get(service);
            if (email == null) {
                if (seen.put(web, false) == null) System.out.println(service + " sign-in page open: waits for signin-as " + service + " <e-mail>");
                continue;
            }
            String back = service.equals("microsoft")
                    ? page.getQueryParameter("redirect_uri") + "?code=" + token(email) + "." + page.getQueryParameter("code_challenge")
                    + "&state=" + Uri.encode(page.getQueryParameter("state"))
                    : page.getQueryParameter("redirect_uri") + "#id_token=" + token("{\"alg\":\"none\"}") + "."
                    + token("{\"iss\":\"https://appleid.apple.com\",\"sub\":\"" + id(email) + "\",\"email\":\"" + email + "\"}") + ".";
            System.out.println(service + " sign-in page: signed in as " + email);
            seen.put(web, true);
            Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
        }
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    private static String token(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String id(String email) {
        return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
