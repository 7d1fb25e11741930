package host;

import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xmlpull.v1.XmlPullParser;

import com.dordero.android.idriveonline.util.IDriveApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Host part: on a device the manifest's androidx.startup provider initialises WorkManager before
 * Application.onCreate; Robolectric starts no manifest providers, so the host does that step here
 * (anew for each test), grants the manifest's install-time permissions as a phone does when it installs the app
 * (Robolectric grants none), makes the default trust read the test trust store, starts the phone's background
 * machinery and clock ({@link Background}), puts the device on a validated Wi-Fi network with shared storage and a
 * keystore, and then runs the app's own IDriveApplication.
 */
public class HostApplication extends IDriveApplication {
    @Override
    public void onCreate() {
        try {
            java.lang.reflect.Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException ignored) {
            // initialise below as it is
        }
        grantInstallTimePermissions();
        // Robolectric puts Conscrypt first, whose default trust ignores -Djavax.net.ssl.trustStore; libraries that
        // take the platform's default trust (OkHttp) then refuse the stand-in server's certificate. The JDK's
        // SunX509 trust reads that store, as a device's trust store would hold the server's CA.
        java.security.Security.setProperty("ssl.TrustManagerFactory.algorithm", "SunX509");
        Background.start();
        // the app runs in its default process, named after its package as the platform names it (WorkManager checks it)
        getApplicationInfo().processName = getPackageName();
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(this, new Configuration.Builder().build());
        // The device the app runs on: on Wi-Fi, with shared storage mounted and a keystore.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Shadows.shadowOf(cm).setNetworkCallbacksEnabled(true);
        wifiValidated(true);
        ShadowEnvironment.addExternalDir("emulated/0");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AndroidKeyStoreProvider.install();
        Phone.install(this);
        FacebookStartup.run(this);
        super.onCreate();
    }

    /** The platform's normal permissions (its manifest's protection level) that the app's manifest asks for; the
     *  dangerous ones wait for the app's request, the signature and app-op ones for the platform or the user's settings. */
    private void grantInstallTimePermissions() {
        Set<String> normal = new HashSet<>();
        String android = "http://schemas.android.com/apk/res/android";
        try (XmlResourceParser x = Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml")) {
            for (int e = x.next(); e != XmlPullParser.END_DOCUMENT; e = x.next()) {
                if (e == XmlPullParser.START_TAG && x.getName().equals("permission") && (x.getAttributeIntValue(android, "protectionLevel", 0)
                        & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_NORMAL) normal.add(x.getAttributeValue(android, "name"));
            }
            for (String p : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (normal.contains(p)) Shadows.shadowOf(this).grantPermissions(p);
            }
        } catch (Exception e) {
            throw new IllegalStateException("the platform's permissions not read", e);
        }
    }

    /**
     * The Wi-Fi network's capabilities, validated (it reaches the internet) or not yet (as behind a sign-in page),
     * told to the network callbacks: WorkManager's network constraint and the job scheduler wait for a validated one.
     */
    public static void wifiValidated(boolean validated) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        if (validated) Shadows.shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }
}
