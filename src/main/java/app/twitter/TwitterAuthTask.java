package app.twitter;

import android.content.Context;

import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;

import app.util.BackgroundTask;

/**
 * First step of the Twitter sign-in for the newer screens: fetches a request token and hands the
 * authorization page (null when it failed) to the caller, which shows it in TwitterAuthDialog.
 * The token work is TwitterAuthenticateTask's.
 */
public class TwitterAuthTask extends BackgroundTask<String, Void, String> {

	private final Context context;
	private AuthUrlListener listener;

	public TwitterAuthTask(Context context, AuthUrlListener listener) {
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		return TwitterAuthenticateTask.getAuthorizationUrl(context);
	}

	/**
	 * The screens override one of the two names; both are called.
	 */
	@Override
	protected void onPostExecute(String url) {
		super.onPostExecute(url);
		if (listener != null) {
			listener.onAuthUrlReady(url);
			listener.onAuthUrlReceived(url);
		}
	}

	public interface AuthUrlListener {
		default void onAuthUrlReady(String url) {
		}

		default void onAuthUrlReceived(String url) {
		}
	}

	/**
	 * The same callback under the name some screens implement.
	 */
	public interface TwitterLoginListener extends AuthUrlListener {
	}
}
