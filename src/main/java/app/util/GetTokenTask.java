package app.util;

import android.content.Context;

/**
 * com.dordero.android.idriveonline.util.GetTokenTask (POSTs the main account credentials and an
 * operation type to the getToken endpoint) with the listener names the newer screens use.
 */
public class GetTokenTask extends com.dordero.android.idriveonline.util.GetTokenTask {

	public GetTokenTask(Context myCon,
			ResultListener listener) {
		super(myCon, null);
		setListener(listener);
	}

	public interface ResultListener {

		public void onTokenReceived(String result);

	}

	/**
	 * The listener under a second name.
	 */
	public interface Callback extends ResultListener {
	}

	public void setListener(ResultListener listener) {
		setActivity(listener == null ? null : listener::onTokenReceived);
	}
}
