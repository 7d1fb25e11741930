/*
 * Lets the user enter the private encryption key and checks it with the server before returning to
 * the caller. A button click trims the key into encKey, shows a dialog and starts ValidateTask.
 * Its background step calls requestEncryptionVerification, which posts the stored credentials and
 * the key over HTTPS and stores its outcome string in result. onValidationFinished then reads
 * result on the UI thread and either returns RESULT_OK or shows an error, reopens the dialog or
 * relogs in. Repeated wrong keys are counted per username, and the tenth calls
 * AppUtils.deleteAllData. A separate path builds a device report, asks ExportActivity for a mail
 * app and sends the report with the log file attached.
 */
package com.dordero.android.idriveonline;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.IDriveApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.util.AppLogger;
import common.AppPrefs;
import common.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;
import common.ServerResponse;

public class ValidateEncryptionKey extends BaseActivity implements OnClickListener {

	private Context context;
	/**
	 * Outcome of the last validation: SUCCESS, an error message, or empty for an unrecognised
	 * status. It is written on the background thread and read in onValidationFinished after the
	 * task posts back.
	 */
	public String result = "";
	/**
	 * Cached ErrorDialog that showProgressDialog reuses across calls; onDestroy clears it.
	 */
	private ErrorDialog progressDialog = null;
	ValidateTask validateTask = null;

	private String username = "";
	private String password = "";

	private String pendingError = "";

	/**
	 * Trimmed key from the input, set in onClick before the task starts.
	 * requestEncryptionVerification reads it on the background thread and saves it on success.
	 */
	String encKey = "";
	ClearableEditText confirmKeyInput = null;
	ClearableEditText secondKeyInput = null;
	Button encButton = null;
	String configStatus = "";

	/** Body of the problem report mail sent after ExportActivity returns **/
	String reportLog = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validate_encryption_key);

		// Application context, used by the background task and connection code for network checks,
		// resources and the SSL socket factory.
		context = getApplicationContext();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.privEncKey);
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsRelative(0, 0);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackButton();
			}
		});
		// Phones are held in portrait; tablet layouts can still rotate.
		if (!AppUtils.isTabletLayout(getApplicationContext())) {
			AppUtils.lockPortraitOrientation(this);
		}
		AppLogger.appendLog(this, "ValidateEncryptionKey called");
		AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color_backupall));
		configStatus = AppPrefs.getPrefs().getString("configstatus", "");

		confirmKeyInput = (ClearableEditText) findViewById(R.id.confirm_priv_key);
		confirmKeyInput.addTextWatcher(keyTextWatcher);

		encButton = (Button) findViewById(R.id.priv_enc_button);
		// Stays disabled until the text watcher sees a non-empty field.
		encButton.setEnabled(false);
		encButton.setBackground(getResources().getDrawable(R.drawable.ripple_effect_opacity));

		confirmKeyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// With a key event, either the Done action or an Enter key-down submits. With no
				// event, as when the soft keyboard sends an action alone, only Done submits.
				// Returning true consumes the action.
				boolean handled = false;
				if (event != null) {
					if (actionId == EditorInfo.IME_ACTION_DONE || (event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						onClick(encButton);
						handled = true;
					}
				} else {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						onClick(encButton);
						handled = true;
					}

				}
				return handled;
			}
		});
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(confirmKeyInput.getApplicationWindowToken(),
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		confirmKeyInput.requestFocus();

	}

	@Override
	protected void onDestroy()  {
		super.onDestroy();
		progressDialog = null;
	}

	private TextWatcher keyTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateSubmitButton();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void startValidation(String encPassword) {
		AppLogger.appendLog(this, "ValidateEncryptionKey validateEncriptionKeyTask() called ::");
		// Runs ValidateTask on BackgroundTask's shared executor. The outcome reaches the UI
		// through the result field, not through a return value.
		new ValidateTask(this).executeOnExecutor(BackgroundTask.executor, new String[] { encPassword });

	}

	/**
	 * Does the network work off the UI thread, then hands control back through owner.
	 */
	private class ValidateTask extends BackgroundTask<String, Void, Void> {

		ValidateEncryptionKey owner;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) { 
				 // Without a connection no request is made, and the no-internet message becomes
				 // result.
				 if (AppUtils.isNetworkConnected(ValidateEncryptionKey.this.context)) 
					 ValidateEncryptionKey.this.result = ValidateEncryptionKey.this.requestEncryptionVerification();
				 else
				 {
					 ValidateEncryptionKey.this.result = ValidateEncryptionKey.this.context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
					 AppLogger.appendLog(ValidateEncryptionKey.this,
								"ValidateEncryptionKey -> ValidateEncTask doInBackground() NO_INTERNET_CONNECTION");
				 }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (owner != null)
				owner.onValidationFinished();
		}
		ValidateTask(ValidateEncryptionKey owner) {
			this.owner = owner;
		}
	}


	/**
	 * Branches on result after the dialog is dismissed. SUCCESS, in any letter case, sets
	 * RESULT_OK with the text under the response extra and finishes. A result containing INVALID
	 * SERVER ADDRESS starts a background relogin and shows no message. The maintenance and
	 * connection-error texts each get their own message, and the connection error also reopens the
	 * ErrorDialog. Anything else, including an empty result, is shown as an error as it stands.
	 */
	private void onValidationFinished() {
		dismissProgressDialog();
		AppLogger.appendLog(this,
				"ValidateEncryptionKey -> ValidateEncTask onenckeyValidateTaskCompleted() response :: " + result);
		if (result.equalsIgnoreCase("SUCCESS")) {
			Intent intent = new Intent();
			intent.putExtra("response", result);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			if (result.contains("INVALID SERVER ADDRESS")) {
				reloginInBackground();
			} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE"))
				AppUtils.showMessage(ValidateEncryptionKey.this, getApplicationContext(),
						getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				AppUtils.showErrorMessage(ValidateEncryptionKey.this, getApplicationContext(),
						getResources().getString(R.string.server_error_connection_msg));
				showProgressDialog(52);
			} else {
				AppUtils.showErrorMessage(ValidateEncryptionKey.this, getApplicationContext(), result);
			}
		}
	}

	private void reloginInBackground() {

		// Fetches the server address again on a plain thread, using the stored username and
		// password. Nothing here waits for it or repeats the validation, so the user has to submit
		// again.
		Runnable runnable = new Runnable() {

			public void run() {
				SharedPreferences prefs = AppPrefs.getPrefs();
				String username = prefs.getString("username", "");
				String userpwd = prefs.getString("password", "");
				HttpUtils.getServerAddress(username, userpwd, getApplicationContext(), false);
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Sends the problem report (which contains app logs) to developer.It is
	 * called after result from Export activity is received
	 * 
	 * @param reportLog
	 *            the mail body
	 * @param componentName
	 *            the mail app returned by ExportActivity
	 */

	private void sendProblemReport(String reportLog, ComponentName componentName) {
		// Builds a send intent aimed at the mail component that ExportActivity returned. It
		// carries fixed recipients, the subject string, and reportLog rendered from HTML as the
		// body.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setDataAndType(Uri.parse("mailto:"), "text/html");
		intent.setComponent(componentName);
		String emailRecipients[] = { "support@helpdesk.example", "devteam@helpdesk.example" };
		intent.putExtra(Intent.EXTRA_EMAIL, emailRecipients);
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.MAIL_SUBJECT));
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(reportLog));
		File sdcard = Environment.getExternalStorageDirectory();
		File internalFilesDirectory = getFilesDir();
		File folderFiles = new File(internalFilesDirectory, "Applogger");
		File file = new File(folderFiles, "idrive_log.txt");
		// The log file is attached only if it exists. Its content URI comes from FileProvider,
		// which needs a provider declared with this authority, and the read grant lets the mail
		// app open it.
		if (file.exists()) {
			Uri attachment =  FileProvider.getUriForFile(getApplicationContext(),
                    "com.dordero.android.idriveonline.provider",file);
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		try {
			// If no activity can take the intent, the user sees the no-email-clients message.
			startActivity(Intent.createChooser(intent, "Report problem"));
		} catch (ActivityNotFoundException ex) {
			AppUtils.showErrorMessage(this, getApplicationContext(),
					getResources().getString(R.string.NO_EMAIL_CLIENTS_INSTALLED));
		}
	}

	/**
	 * Runs on the background thread and returns the outcome string for result. Stored credentials
	 * replace the fields, whose current values act only as fallbacks, and the URL host is the
	 * stored server name.
	 */
	public String requestEncryptionVerification() {
		String result = "SUCCESS";
		SharedPreferences prefs1 = AppPrefs.getPrefs();
		
		username = prefs1.getString("username", username);
		password = prefs1.getString("password", password);
		
		String servername = prefs1.getString("servername", "");
		// Only a stored value of yes adds the dedup parameter; the default no leaves it out.
		String dedup = prefs1.getString("dedup", "no");
		String url = "https://" + servername + "/sc/evs/validatePvtKey";

		InputStream is = null;
		ByteArrayOutputStream bos = null;

		try {
			is = openHttpConnectionForEncKey(url, username, password, encKey, dedup);
			bos = new ByteArrayOutputStream();
			byte[] buffer1 = new byte[1024];
			int readLen = 0;

			// Copies the response in 1024-byte chunks until read returns -1 at the end of the
			// stream.
			while ((readLen = is.read(buffer1)) >= 0) {
				bos.write(buffer1, 0, readLen);
			}
			buffer1 = bos.toByteArray();
			String xml = new String(buffer1, "UTF-8");
			AppLogger.appendLog(this,
					"ValidateEncryptionKey -> ValidateEncTask request_encryptionVerification() response :: " + xml);

			// A blank or whitespace-only body counts as no response.
			if (xml.trim().equals("")) {
				result = getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {

				ServerResponse serverObj = new ServerResponse(8, getApplicationContext());
				serverObj.parseXmlString(xml);
				String strStatus = serverObj.getMessage();
				// The status is compared exactly here. A match clears every cached attempt counter
				// and saves the key through AppUtils.
				if (strStatus.equals("SUCCESS")) {
					IDriveApplication.intCache.clear();
					AppUtils.saveEncryptedPassword(getApplicationContext(), encKey);
					if (AppUtils.isNetworkConnected(getApplicationContext()))
						AppUtils.logServerResponse(getApplicationContext(), url, "Success", "false");
					result="SUCCESS";
				} else if (strStatus.equalsIgnoreCase("error")) {

					/*
					 * Store failure response in logs
					 */

					if (AppUtils.isNetworkConnected(getApplicationContext()))
						AppUtils.logServerResponse(getApplicationContext(), url, "Error : " + xml, "true");

					// Any error status blanks the stored encpassword. The result becomes the
					// invalid-key message whatever the error description says.
					SharedPreferences prefs = AppPrefs.getPrefs();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("encpassword", "");
					editor.apply();

					result = getResources().getString(R.string.ERROR_INVALID_ENCRYPTION_KEY);
					// Only this description counts as a wrong-key attempt. The counter lives in
					// intCache under the username plus enc, and a missing or unreadable entry
					// leaves attempt at 0. For example, after nine recorded failures attempt
					// becomes 10: the cache is cleared, the result switches to the
					// attempts-exceeded message and deleteAllData runs.
					if (serverObj.getErrorDesc().equalsIgnoreCase("ENCRYPTION VALIDATION FAILED")) {
						int attempt = 0;
						try {
							attempt = IDriveApplication.intCache.get(username+"enc");
						} catch (Exception e) {
							// no attempts recorded yet
						}
						attempt++;
						IDriveApplication.intCache.put(username + "enc", attempt);
						if (attempt >= 10) {
							IDriveApplication.intCache.clear();
							result = getResources().getString(R.string.attempts_exceeded);
							AppUtils.deleteAllData(getApplicationContext());
						}
					}

				} else {
					// Any other status gives an empty result, which onValidationFinished passes to
					// its generic error branch.
					result = "";
				}

			}

		} catch (IOException e) {
			// openHttpConnectionForEncKey keeps the original exception message. A refused
			// connection therefore maps to the maintenance text, and anything else maps to the
			// connection-error text that onValidationFinished matches. String.valueOf turns a null
			// message into the word null instead of throwing.
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				result = getResources().getString(R.string.server_error_connection_msg);
			}
			AppLogger.appendLog(this, "Exception 1 in ValidateEncryptionKey -> ValidateEncTask request_encryptionVerification() :: "+ AppUtils.stackTraceToString(e));
		} catch (Exception e) {
			result = getResources().getString(R.string.ERROR_EXCEPTION);
			AppLogger.appendLog(this, "Exception 2 in ValidateEncryptionKey -> ValidateEncTask request_encryptionVerification() :: " + AppUtils.stackTraceToString(e));
		} finally {
			// Either stream may still be null when the request failed before it was opened; the
			// empty catches absorb that and any close failure.
			try {
				is.close();
			} catch (Exception e) {
			}
			try {
				bos.close();
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Posts the credentials and the encryption key to the validation URL.
	 * 
	 * @return the response stream, gzip-decoded when the server compressed it
	 */
	private InputStream openHttpConnectionForEncKey(String url, String username, String password, String encPass,
			String dedup) throws IOException {
		InputStream in = null;
		HttpURLConnection httpConn = null;
		String requestParams = "";

		try {

			// Builds a form body with each value URL-encoded in UTF-8, so a key such as a b is
			// sent as pvtkey=a+b.
			requestParams = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8")
					+ "&pvtkey=" + URLEncoder.encode(encPass, "UTF-8");

			if (dedup.equalsIgnoreCase("yes"))
				requestParams = requestParams + "&dedup=" + URLEncoder.encode("yes", "UTF-8");

			URL url2 = new URL(url);
			URLConnection conn = url2.openConnection();
			// The cast requires an https URL, which requestEncryptionVerification always builds.
			httpConn = (HttpsURLConnection) conn;

			// Installs the app's own SSL socket factory. If the factory cannot be built, the
			// failure becomes an IOException, which the caller reports with the connection-error
			// text unless the message contains Connection refused.
			try {
				((HttpsURLConnection) httpConn).setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			}
			catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				String message = context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(message);
			}

			httpConn.setRequestMethod("POST");
			// The server may then gzip the body; the Content-Encoding check below wraps the stream
			// to decode it.
			httpConn.setRequestProperty("Accept-Encoding", "gzip");

			httpConn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + AppUtils.getVersionName(context) + ")");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			// writeBytes sends only the low byte of each char, which is enough because URL
			// encoding leaves the body ASCII.
			DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
			wr.writeBytes(requestParams);

			wr.flush();
			wr.close();

			// getInputStream below throws for error status codes, which sends control to the catch
			// with the status already logged.
			int responseCode = httpConn.getResponseCode();
			AppLogger.appendLog(context, "Validate encryption key API response code :: " + responseCode);

			in = httpConn.getInputStream();
			String responseEncoding = httpConn.getContentEncoding();
			if ((responseEncoding != null) && (responseEncoding.equalsIgnoreCase("gzip")))
				in = new GZIPInputStream(in);
		} catch (IOException e) {
			AppLogger.appendLog(this, "Exception in ValidateEncryptionKey -> ValidateEncTask OpenHttpConnectionForEncKey() :: "
					 +  AppUtils.stackTraceToString(e));
			// Closes any error stream and disconnects, so a failed request does not keep the
			// connection open.
			if (httpConn != null) {
				try {
					InputStream errorStream = httpConn.getErrorStream();
					if (errorStream != null)
						errorStream.close();
				} catch (Exception ignored) {
				}
				httpConn.disconnect();
			}
			// Rethrows with the original message so the caller's Connection refused check still
			// sees it. A null message is replaced by the connection-error text.
			String message = e.getMessage();
			if(message != null) {
				throw new IOException(message);
			}
			else {
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
			}
		}

		return in;
	}

	/**
	 * Returns an HTML fragment with one line per item, each ending in br: the stored username, app
	 * version, API level, and manufacturer with model.
	 */
	private String buildDeviceInfo() {

		String reportLog = "";

		/*
		 * Report sent will have UserName,AppVersion,AndroidAPILevel,Brand and
		 * deviceinfo
		 */
		SharedPreferences prefs = AppPrefs.getPrefs();
		reportLog = "UserName : " + prefs.getString("username", "") + "<br>";

		reportLog += "App Version : " + AppUtils.getVersionName(getApplicationContext()) + "<br>";

		reportLog += "Android API Level : " + Build.VERSION.SDK_INT + "<br>";

		reportLog += "Device Name : " + Build.MANUFACTURER + " " + Build.MODEL + "<br>";
		return reportLog;
	}

	/**
	 * Dismisses the fragment tagged dialog when its dialog is showing. If no fragment has that
	 * tag, or it is not a DialogFragment, the exception is caught and the call does nothing.
	 */
	public void dismissProgressDialog() {
		try {
			DialogFragment fragment = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("dialog");

			if (fragment.getDialog() != null && fragment.getDialog().isShowing()) {
				fragment.dismiss();
			}
		} catch (Exception ex) {
			Log.e("", "");
		}

	}

	/**
	 * Keeps one ErrorDialog under the tag dialog. The cached instance is reused, so i only takes
	 * effect when a new ErrorDialog is built: on the first call, or when a tagged ErrorDialog
	 * exists but the cached one is not showing, in which case the old one is replaced. If the
	 * cached one is showing, it is removed and added again on the back stack.
	 */
	public void showProgressDialog(int i) {
		try {
			Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
			if (progressDialog == null)
				progressDialog = new ErrorDialog(i);
			FragmentTransaction ft = null;
			if (prev != null && prev instanceof ErrorDialog) {

				if (progressDialog.getDialog() != null && progressDialog.getDialog().isShowing()) {
					getSupportFragmentManager().beginTransaction().remove(progressDialog).commit();
					ft = getSupportFragmentManager().beginTransaction();
					ft.add(progressDialog, "dialog");
					ft.addToBackStack(null);
				} else {
					progressDialog = new ErrorDialog(i);
					ft = getSupportFragmentManager().beginTransaction();
					ft.remove(prev);
					ft.add(progressDialog, "dialog");
					ft.addToBackStack(null);
				}
			} else {
				ft = getSupportFragmentManager().beginTransaction();
				ft.add(progressDialog, "dialog");
			}
			ft.commit();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * reportLog has to be set before ExportActivity starts, because onActivityResult sends this
	 * field when request code 4000 returns.
	 */
	public void openLogExport() {

		reportLog = buildDeviceInfo();

		/*
		 * Open ExportActivity; its result names the mail app that receives
		 * the problem report
		 */
		Intent intent = new Intent(this, ExportActivity.class);
		intent.putExtra("mail", "yes");
		startActivityForResult(intent, 4000);
	}

	/**
	 * Reattaches this activity as the click listener, then enables the button for any untrimmed
	 * text. Spaces alone enable it, and onClick then trims them to empty and shows the empty-key
	 * toast.
	 */
	void updateSubmitButton() {
		encButton.setOnClickListener(this);
		if (confirmKeyInput.getText().toString().equals("")) {
			encButton.setClickable(false);
			encButton.setEnabled(false);
			encButton.setBackground(getResources().getDrawable(R.drawable.ripple_effect_opacity));
		} else {
			encButton.setClickable(true);
			encButton.setEnabled(true);
			encButton.setBackground(getResources().getDrawable(R.drawable.ripple_effect));
		}
	}

	/**
	 * Clears the field, hides the keyboard and finishes without setResult, so the caller receives
	 * RESULT_CANCELED.
	 */
	public void handleBackButton() {
		if (confirmKeyInput != null) confirmKeyInput.setText("");
		AppUtils.hideKeyboard(this);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);

		AppLogger.appendLog(this, "ValidateEncryptionKey -> onActivityResult() called :: " + "requestCode " + requestCode
				+ " :: resultCode " + resultCode);

		switch (requestCode) {

		case 4000:

			// The returned intent's component names the mail app; when no intent comes back,
			// nothing is sent.
			if (result != null) {
				ComponentName componentName = result.getComponent();
				sendProblemReport(reportLog, componentName);

			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The editor action also calls this with encButton, so Done and Enter follow the same
		// path.
		if (v.getId() == R.id.priv_enc_button)
		{
			encKey = confirmKeyInput.getText().toString().trim();			
			if (encKey.equals("")) {
				Toast.makeText(getApplicationContext(), R.string.ERROR_ENCRYPTION_KEY_EMPTY, Toast.LENGTH_SHORT).show();
				AppLogger.appendLog(this, "ValidateEncryptionKey onClick() :: encPass is empty ");
			} else {
				InputMethodManager imm = (InputMethodManager) confirmKeyInput.getContext().getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(confirmKeyInput.getApplicationWindowToken(), 0);
				// The dialog opens before the task starts and is dismissed in
				// onValidationFinished.
				showProgressDialog(1);
				startValidation(encKey);
			}
		} 
	}
}
