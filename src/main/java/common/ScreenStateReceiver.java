package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dordero.android.idriveonline.util.IDriveApplication;

/**
 * Registered by IDriveActivity for screen on/off: when the screen goes off the app counts as gone to the
 * background, so the passcode lock is due on the next start.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			IDriveApplication.isForeground = true;
		}
	}
}
