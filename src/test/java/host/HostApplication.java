package host;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.dordero.android.idriveonline.util.IDriveApplication;

/**
 * Host part: on a device the manifest's androidx.startup provider initialises WorkManager before
 * Application.onCreate; Robolectric starts no manifest providers, so the host does that step here
 * (anew for each test), makes the default trust read the test trust store, puts the device on Wi-Fi with
 * shared storage and a keystore, and then runs the app's own IDriveApplication.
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
        // Robolectric puts Conscrypt first, whose default trust ignores -Djavax.net.ssl.trustStore; libraries that
        // take the platform's default trust (OkHttp) then refuse the stand-in server's certificate. The JDK's
        // SunX509 trust reads that store, as a device's trust store would hold the server's CA.
        java.security.Security.setProperty("ssl.TrustManagerFactory.algorithm", "SunX509");
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(this, new Configuration.Builder().build());
        // The device the app runs on: on Wi-Fi, with shared storage mounted and a keystore.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.addExternalDir("emulated/0");
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AndroidKeyStoreProvider.install();
        Phone.install(this);
        FacebookStartup.run(this);
        super.onCreate();
    }
}
