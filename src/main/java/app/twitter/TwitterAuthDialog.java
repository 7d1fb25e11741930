package app.twitter;

import android.app.Activity;

import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;

/**
 * The Twitter authorization page for the newer screens (TwitterWebviewFragment); the result,
 * TwitterAuthenticateTask.AUTH_SUCCESS (10001) or null, goes to TwitterLoginListener.onResult.
 */
public class TwitterAuthDialog extends TwitterWebviewFragment {

	private TwitterLoginListener loginListener;

	public TwitterAuthDialog() {
	}

	public TwitterAuthDialog(Activity activity, TwitterLoginListener listener, String url) {
		super(activity, null, url);
		this.loginListener = listener;
	}

	@Override
	protected void onAuthenticationFinished(Integer result) {
		if (loginListener != null) {
			loginListener.onResult(result);
			loginListener.onTwitterLoginResult(result);
		}
	}

	/**
	 * The screens override one of the two names; both are called.
	 */
	public interface TwitterLoginListener {
		default void onResult(Integer result) {
		}

		default void onTwitterLoginResult(Integer result) {
		}
	}

	/**
	 * The same callback under the name some screens implement.
	 */
	public interface AuthDialogListener extends TwitterLoginListener {
	}
}
