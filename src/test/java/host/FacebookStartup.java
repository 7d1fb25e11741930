package host;

import android.app.Application;

import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;

/**
 * Host part: on a device the Facebook SDK's manifest provider (FacebookInitProvider, from its library's manifest)
 * initialises the SDK as the app starts; Robolectric starts no manifest providers, so the host starts it here.
 */
final class FacebookStartup {
    private FacebookStartup() {
    }

    static void run(Application app) {
        Robolectric.buildContentProvider(FacebookInitProvider.class).create(app.getPackageName() + ".FacebookInitProvider");
    }
}
