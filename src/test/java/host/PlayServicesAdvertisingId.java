package host;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * Host part, not the app's: the phone's Google Play services answering the advertising-id request (AdvertisingIdClient
 * binds to the Play services app, which Robolectric's phone does not have). The app keeps the id as the phone's identity
 * ("phonestate"); without one it skips what rests on it, the passcode lock on coming back among them. One id per phone
 * (a new one with {@code device new}).
 */
@Implements(AdvertisingIdClient.class)
public class PlayServicesAdvertisingId {
    static String id = UUID.randomUUID().toString();

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        return new AdvertisingIdClient.Info(id, false);
    }
}
