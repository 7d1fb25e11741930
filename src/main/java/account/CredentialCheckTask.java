package account;

import android.view.View;

/**
 * The connection check the rewritten screens ask for through AppUtils.checkConnection/showMenu. The
 * check itself is InternetAvailableOrNotTask; AppUtils passes its result on to this listener.
 */
public class CredentialCheckTask {

	public interface ResultListener {
		void onResult(boolean isInternetAvailable, View view, int requestCode, String isFromWhichModule);
	}
}
