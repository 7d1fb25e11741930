package com.dordero.android.idriveonline.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;

/**
 * Shows the Twitter authorization page. When the page returns to the callback address, the
 * verifier is traded for the user token and the caller gets the result through
 * TwitterCallBackInterface (TwitterAuthenticateTask.AUTH_SUCCESS, or null when it failed or the
 * dialog was closed).
 */
public class TwitterWebviewFragment extends DialogFragment {

	private Context appContext;
	private TwitterCallBackInterface callBack;
	private String url;
	private boolean reported = false;

	public TwitterWebviewFragment() {
	}

	public TwitterWebviewFragment(Activity activity, TwitterCallBackInterface callBack, String url) {
		this.appContext = activity.getApplicationContext();
		this.callBack = callBack;
		this.url = url;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (appContext == null)
			appContext = requireActivity().getApplicationContext();
		WebView webView = new WebView(requireActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String loadUrl) {
				if (loadUrl != null && loadUrl.startsWith(TwitterAuthenticateTask.CALLBACK_URL)) {
					onCallback(Uri.parse(loadUrl).getQueryParameter("oauth_verifier"));
					return true;
				}
				return false;
			}
		});
		if (url != null)
			webView.loadUrl(url);
		return new AlertDialog.Builder(requireActivity()).setView(webView)
				.setNegativeButton(R.string.cancel, (dialog, which) -> report(null)).create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without an authorization page there is nothing to show.
		if (url == null)
			report(null);
	}

	void onCallback(final String verifier) {
		if (verifier == null) {
			report(null);
			return;
		}
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return TwitterAuthenticateTask.retrieveAccessToken(appContext, verifier);
			}

			@Override
			protected void onPostExecute(Integer result) {
				report(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onCancel(android.content.DialogInterface dialog) {
		super.onCancel(dialog);
		report(null);
	}

	/**
	 * Closes the dialog and reports once.
	 */
	void report(Integer result) {
		if (reported)
			return;
		reported = true;
		try {
			dismissAllowingStateLoss();
		} catch (Exception e) {
		}
		onAuthenticationFinished(result);
	}

	protected void onAuthenticationFinished(Integer result) {
		if (callBack != null)
			callBack.onTwitterAuthenticationFinished(result);
	}

	public interface TwitterCallBackInterface {
		public void onTwitterAuthenticationFinished(Integer result);
	}
}
