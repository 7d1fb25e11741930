package host;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.dordero.android.idriveonline.util.IDriveApplication;

/**
 * Host part: on a device the manifest's androidx.startup provider initialises WorkManager before
 * Application.onCreate; Robolectric starts no manifest providers, so the host does that step here
 * (anew for each test) and then runs the app's own IDriveApplication.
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
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(this, new Configuration.Builder().build());
        super.onCreate();
    }
}
