package app.twitter;

import android.app.Activity;

import com.dordero.android.idriveonline.twitter.TwitterPostDialog;

import listeners.ShareListener;

/**
 * The tweet editor (TwitterPostDialog) for the newer screens, which take the text through
 * ShareListener. The screens override different names for it, so every one is called; the others
 * do nothing.
 */
public class TweetDialogFragment extends TwitterPostDialog {

	private ShareListener listener;

	public TweetDialogFragment() {
	}

	public TweetDialogFragment(Activity activity, String link, ShareListener listener) {
		super(activity, link, null);
		this.listener = listener;
	}

	@Override
	protected void onTweet(String text) {
		if (listener == null)
			return;
		listener.sendTweet(text);
		listener.postTweet(text);
		listener.onTweetComposed(text);
		listener.onTweetMessage(text);
		listener.onTweetTextEntered(text);
	}
}
