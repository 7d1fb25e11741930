/*
 * Shows a sign-in page in a WebView, loaded from the "URL" intent extra, and waits for that page's
 * script to call onAuthenticationCompleted through the JavaScript object registered as
 * "AuthenticationCompleted". The WebViewClient records each page URL in currentPageUrl and shows a
 * progress dialog while pages load. onAuthenticationCompleted checks that URL's host against
 * authHost before it stores the "isssosignin" flag, returns RESULT_OK and finishes.
 */
package com.dordero.android.idriveonline;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

public class SSOValidatingActiivty extends BaseActivity {

	private WebView webView = null;

	private Context appContext;

	// host of the sign-in URL and the page currently loading in the WebView
	private String authHost;
	/**
	 * Volatile because onPageStarted writes it on the UI thread, while WebView calls
	 * JavaScript-interface methods on a separate background thread.
	 */
	private volatile String currentPageUrl;

	private static String hostOf(String url) {
		// Returns null for a null URL, and Uri.getHost also returns null for a URL without a host;
		// a null host fails the equalsIgnoreCase check, so completion is refused.
		return url == null ? null : Uri.parse(url).getHost();
	}

	public class AuthResultHolder {
	}


	private void loadAuthUrl(String actionURL) {
		webView.setWebViewClient(new WebViewClient() {
			ProgressDialog progressDialog;
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation, redirects included, stays inside this WebView instead of
				// opening another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend,
										   Message resend) {
				super.onFormResubmission(view, dontResend, resend);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e("Web Url:loadingFinished", url);
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.e("Web Url::loadingStarted", url);
				currentPageUrl = url;
				// One dialog covers a whole run of loads: it is created only when none exists and
				// is cleared in onPageFinished, so the next load creates a fresh one.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(
							SSOValidatingActiivty.this);
					progressDialog.setMessage("Loading...");
					progressDialog.show();
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedLoginRequest(WebView view, String realm,
											   String account, String args) {
				super.onReceivedLoginRequest(view, realm, account, args);
			}

		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, "AuthenticationCompleted");
		// Taken only from the starting URL, so later redirects to other hosts cannot change which
		// host may complete sign-in; a missing "URL" extra leaves it null and every completion
		// call is refused.
		authHost = hostOf(actionURL);
		webView.loadUrl(actionURL);
	}

	// the sign-in page calls this once the account is signed in: back to the screen that opened this one
	@JavascriptInterface
	public void onAuthenticationCompleted() {
		// only a page from the sign-in host may complete the sign-in
		if (authHost == null || !authHost.equalsIgnoreCase(hostOf(currentPageUrl))) {
			return;
		}
		// apply saves the flag asynchronously, before the result is delivered to the calling
		// screen.
		app.util.AppPrefs.getPrefs().edit().putBoolean("isssosignin", true).apply();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Passes the window's focus state at pause time on to the base class handler.
		super.onWindowFocusChanged(this.hasWindowFocus());

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPostResume() {

		super.onPostResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this.getApplicationContext();
		setContentView(R.layout.ssovalidatingwebview);
		webView = (WebView) findViewById(R.id.id_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		String authUrl = this.getIntent().getStringExtra("URL");
		loadAuthUrl(authUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		getSupportFragmentManager().findFragmentByTag("dialog");
		ArrayList<Object> otherInfo = new ArrayList<>();
		new AuthResultHolder();

		return otherInfo;

	}

}
