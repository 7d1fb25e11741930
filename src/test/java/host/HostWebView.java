package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host part: the phone's web engine, as far as the app's pages need it (Robolectric's WebView loads nothing). A page
 * that the app loads is fetched (the stand-in server answers the service's pages), the app's WebViewClient hears it
 * start and finish, and between the two the page's scripts make their calls on the objects the app gave the page
 * with addJavascriptInterface (calls without arguments, such as {@code Name.method();}). A page that the server sends
 * on to another address goes there, unless the app's WebViewClient takes that address (an app's own scheme). Hooked in
 * by robolectric.properties.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    private static final Pattern SCRIPT = Pattern.compile("(?s)<script[^>]*>(.*?)</script>"), CALL = Pattern.compile("(\\w+)\\.(\\w+)\\(\\)");

    @RealObject
    private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!url.startsWith("http")) return;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String page = "", moved = null;
            try {
                URLConnection c = new URL(url).openConnection();
                if (c instanceof HttpURLConnection) ((HttpURLConnection) c).setInstanceFollowRedirects(false);
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                try (InputStream in = c.getInputStream()) {
                    page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                moved = c.getHeaderField("Location");
            } catch (Exception e) {
                System.out.println("page not loaded: " + url + " (" + e + ")");
            }
            String loaded = page, to = moved;
            main.post(() -> {
                WebViewClient client = getWebViewClient();
                if (to != null) {
                    if (client == null || !client.shouldOverrideUrlLoading(view, to)) view.loadUrl(to);
                    return;
                }
                if (client != null) client.onPageStarted(view, url, null);
                for (Matcher s = SCRIPT.matcher(loaded); s.find(); ) {
                    for (Matcher m = CALL.matcher(s.group(1)); m.find(); ) call(getJavascriptInterface(m.group(1)), m.group(2));
                }
                if (client != null) client.onPageFinished(view, url);
            });
        }).start();
    }

    private static void call(Object target, String name) {
        try {
            Method m = target == null ? null : target.getClass().getMethod(name);
            if (m != null && m.isAnnotationPresent(JavascriptInterface.class)) m.invoke(target);
        } catch (ReflectiveOperationException e) {
            System.out.println("page script call failed: " + name + " (" + e + ")");
        }
    }
}
