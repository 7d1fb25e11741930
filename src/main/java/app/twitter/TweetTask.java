package app.twitter;

import android.content.Context;

/**
 * Posts a tweet (com.dordero.android.idriveonline.twitter.TweetTask) for the newer screens, which
 * are told through TweetFinishedListener and read the outcome with getResult()/getResultStatus():
 * "SUCCESS", "Authenticate", "retweet" or an error text.
 */
public class TweetTask extends com.dordero.android.idriveonline.twitter.TweetTask {

	public TweetTask(Context context, final TweetFinishedListener listener) {
		super(context, listener == null ? null : new TweetTaskInterface() {
			@Override
			public void onTweetTaskCompleted() {
				listener.onTweetFinished();
			}
		});
	}

	public String getResultStatus() {
		return getResult();
	}

	public interface TweetFinishedListener {
		void onTweetFinished();
	}
}
