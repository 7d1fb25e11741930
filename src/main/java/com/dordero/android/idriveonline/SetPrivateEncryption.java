/*
 * Lets the user choose a private encryption key for the backup account, checks it locally, then
 * sends it to the server's configureAccount endpoint on a background thread. A click on the set
 * button, or Done/Enter on the confirm field, validates both entries, shows a progress dialog and
 * runs ConfigureTask. ConfigureTask's doInBackground calls configureAccount, which uses
 * postConfigureRequest to post the form and read the XML reply. On success, preferences are marked
 * as configured and the key is stored; onConfigureResult then closes this screen and opens the
 * backup-all screen or the share list. If configstatus never reaches "set", onDestroy wipes the
 * partial encryption entries from preferences.
 */
package com.dordero.android.idriveonline;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.upload.UtilityWorkManager;
import app.util.AccountConfigTask;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;
import app.util.ResponseParser;

import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.sharelist.ShareListActivity;
import com.dordero.android.idriveonline.util.ClearableEditText;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class SetPrivateEncryption extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Reloaded from the "servername" preference on each configureAccount call; the current value
	 * is used only as the fallback when that preference is absent.
	 */
	private String serverName;
	  
	/**
	 * Progress fragment kept across calls; created lazily in showProgressDialog and dropped in
	 * onDestroy.
	 */
	private OtpDialogFragment progressFragment = null;
	private String username = "";
	private String password = "";
	private String encryptionType = "";
	/**
	 * Kept as fields so the finally block in configureAccount can close them after any outcome.
	 */
	private InputStream responseStream;
    private ByteArrayOutputStream responseBuffer;
    private String responseText;
    HttpsURLConnection connection;
    private ResponseParser responseParser;
    private String resultStatus;
    private Context appContext;
    /**
     * Assigned in onClick just before execution; onConfigureResult reads its result, so it must
     * point at the task that just finished.
     */
    ConfigureTask configureTask;
    Dialog dialog = null;
    String keyText = "";
    String confirmText = "";
    ClearableEditText keyInput = null;
    ClearableEditText confirmInput = null;
    Button setButton = null;
    String configStatus = "";
	/**
	 * Static, so the values outlive this activity instance; onSaveInstanceState fills them with
	 * the raw field text and onDestroy resets both to empty.
	 */
	private static String savedPrivateKey;
	private static String savedConfirmKey;


	/**
	 * Runs on the background thread and turns the outcome into a message. It returns "SUCCESS"
	 * when the server accepts the key and a localized error text on failure. The message stays
	 * empty when the server reports an invalid address, because a background relogin is started
	 * instead; it also stays empty for any other unmatched status. ConfigureTask only passes keys
	 * that onClick has already checked.
	 */
	private String configureAccount(String encryptionKey) {

		SharedPreferences settings = AppPrefs.getPreferences();

		serverName = settings.getString("servername", serverName);
		String deviceUrl = "https://" + serverName + "/" + "sc/evs/configureAccount";
		String message = "";

		username = settings.getString("username", username);
		password = settings.getString("password", password);
		// Example: an empty key gives enctype "default" and no pvtkey is sent; "secret1" gives
		// "private" plus pvtkey=secret1.
		if (encryptionKey.equalsIgnoreCase("")) {// default encryption
			encryptionType = "default";
		} else
			encryptionType = "private";
		String isdedup = "no";
		isdedup = settings.getString("dedup", isdedup);

		try {
			responseStream = postConfigureRequest(deviceUrl, username, password, encryptionType, encryptionKey);

			responseBuffer = new ByteArrayOutputStream();
			// transfer bytes from the input stream to the output stream
			byte[] buf = new byte[1024];
			int count = 0;
			// Copies the reply in 1024-byte chunks until read returns -1, which marks end of
			// stream.
			while ((count = responseStream.read(buf)) >= 0) {
				responseBuffer.write(buf, 0, count);
			}
			byte[] response = responseBuffer.toByteArray();

			responseText = new String(response, "UTF-8");
			// A body that is blank after trimming is reported as no response rather than handed to
			// the XML parser.
			if (responseText.trim().equals("")) {
				message = getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				responseParser = new ResponseParser(8, getApplicationContext());
				responseParser.parseXmlString(responseText);
				resultStatus = responseParser.getMessage();
				// On success, the account is recorded as configured with private encryption and
				// both backup flags are reset. onDestroy checks configstatus "set" to decide
				// whether to keep these entries.
				if (resultStatus.equals("SUCCESS")) {
					SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
					editor.putString("advertising_id", AppUtils.getPhoneState(getApplicationContext()));
					editor.putString("configstatus", "set");
					editor.putString("configtype", "private");
					editor.putBoolean("isbackup", false);
					editor.putBoolean("isbackupallfrag", false);
					editor.apply(); 

					// The key is stored only after the server has accepted it.
					AppUtils.saveEncryptedPassword(getApplicationContext(), encryptionKey);
					message = resultStatus;
				} else if (resultStatus.contains("INVALID SERVER ADDRESS")) {
					// Fetch the server address again in the background
					reloginInBackground();
				} else if (resultStatus.equalsIgnoreCase("error")) {
					message = getResources().getString(R.string.ERROR_INVALID_ENCRYPTION_KEY);
				}
			}

		} catch (IOException e) {
			// String.valueOf turns a null exception message into "null", so contains cannot throw.
			// The maintenance text returned here is matched exactly in onConfigureResult, which
			// then shows the maintenance dialog.
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {
				message = "ACCOUNT IS UNDER MAINTENANCE";
			} else
				message = appContext.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception ex) {
			// Any other failure, such as a parsing error, becomes the generic exception text.
			message = appContext.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Errors while closing are ignored so the message computed above is still returned.
			try {
				responseStream.close();
				responseBuffer.close();
				connection = null;
			} catch (Exception e) {
			}
		}
		return message;
	}

	/**
	 * Reads the stored credentials and asks HttpUtils for the server address on a plain new
	 * thread. Nothing waits for it, so the current attempt still ends with an empty message.
	 */
	private void reloginInBackground() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				SharedPreferences settings = AppPrefs.getPreferences();
				String user = settings.getString("username", "");
				String pwd = settings.getString("password", "");
				HttpUtils.getServerAddress2(user, pwd, getApplicationContext(), false);
			}
		};

		new Thread(runnable).start();
	}

	/**
	 * Runs on the UI thread once ConfigureTask finishes. finish is called first, but the rest of
	 * this method still runs. On "SUCCESS" it starts dedup work, and also account config when
	 * syncEnabled is "YES". It then zeroes the stored photo and video counts and opens the next
	 * screen. On any other result it clears the username unless the account was already
	 * configured, then reports the error.
	 */
	private void onConfigureResult() {

		finish();
		dismissProgressDialog();
		Bundle extras = getIntent().getExtras();

		String result = configureTask.getResult();
		if (result.equalsIgnoreCase("SUCCESS")) {
			UtilityWorkManager.startDedupThread(getApplicationContext());
			SharedPreferences settings = AppPrefs.getPreferences();
			String syncenabled = settings.getString("syncEnabled", "NO");
			SharedPreferences.Editor editor2 = settings.edit();
			editor2.putBoolean("launchfromdevicefragmentdedup", true);
			editor2.apply();
			if (syncenabled.equalsIgnoreCase("YES")) {
				AccountConfigTask accoutConfigTask = new AccountConfigTask(getApplicationContext());
				accoutConfigTask.executeOnExecutor(BackgroundTask.HTTP_THREAD_POOL_EXECUTOR);
			}
 
			// Reset the photo and video counts stored for the account
			Context context = getApplicationContext();
			// These counts live in a separate per-account preference file named by getPrefsName,
			// not in AppPrefs; commit writes them synchronously before the next screen starts.
			String prefsName = AppUtils.getPrefsName(context);
			SharedPreferences appManagerPrefs = getSharedPreferences(prefsName, MODE_PRIVATE);
			SharedPreferences.Editor editor = appManagerPrefs.edit();
			editor.putString("photoscountinaccount", "0");
			editor.putString("videoscountinaccount", "0");
			editor.commit();
			Intent intentBackupAll;
			// With no extras, or a missing or empty "shareid", the backup-all screen opens flagged
			// as coming from signup; a non-empty shareid opens the share list for it instead.
			if (extras == null) {
				intentBackupAll = new Intent(
						getApplicationContext(),
						BackupallActivtiy_New.class);
				intentBackupAll.putExtra("isfromsignup", true);
				startActivity(intentBackupAll);
			} else {
				String shareId = extras.getString("shareid");
				if (shareId != null && (!shareId.equals(""))) {
					Intent intent_share = new Intent(
							getApplicationContext(),
							ShareListActivity.class);
					intent_share.putExtra("shareid", shareId);
					intent_share.putExtra("isfrombrowser", true);
					startActivity(intent_share);
				} else {
					intentBackupAll = new Intent(
							getApplicationContext(),
							BackupallActivtiy_New.class);
					intentBackupAll.putExtra("isfromsignup", true);
					startActivity(intentBackupAll);
				}
			}
		} else {
			SharedPreferences settings = AppPrefs.getPreferences();
			String prevconfigstatus = settings.getString("configstatus", "");
			SharedPreferences.Editor editor = settings.edit();

			// The username is cleared only for accounts that were never configured; a prior "set"
			// status keeps it.
			if (!prevconfigstatus.equalsIgnoreCase("set")) {
				editor.putString("username", "");
				editor.apply();
			}

			// Comparisons use the exact strings configureAccount returns. Any other result,
			// including the no-internet text, is shown as a short Toast.
			if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showMessage(SetPrivateEncryption.this, getApplicationContext(),
						getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				AppUtils.showMessage2(SetPrivateEncryption.this, getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
			} else {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Posts the user's credentials and encryption settings to the configure
	 * account URL using an HTTP POST request.
	 *
	 * @returns the response stream, unzipped when the response is gzip encoded
	 */
	private InputStream postConfigureRequest(String url, String username, String password, String enctype,
			String pvtkey) throws IOException {

		try {
			// Form-encoded body; for example enctype "default" yields
			// "uid=<user>&pwd=<pass>&enctype=default", and pvtkey is appended only for "private".
			String urlParameters = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&enctype=" + URLEncoder.encode(enctype, "UTF-8");
			if (enctype.equalsIgnoreCase("private")) {
				urlParameters += "&" + "pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");
			}

			URL obj = new URL(url);
			HttpsURLConnection connection = (HttpsURLConnection) obj.openConnection();
			try {
				// Each checked failure while building the SSL factory is rethrown as an
				// IOException with the client certificate text. The outer catch passes it on, and
				// configureAccount then shows its server connection message.
				connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(appContext.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(
						appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(
						appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(
						appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(
						appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");

			// Requests gzip; the reply is unwrapped below only when the Content-Encoding header
			// says gzip.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(appContext)
					+ ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			// writeBytes keeps only the low byte of each char, which is enough here because
			// URLEncoder output is all ASCII.
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			// For HTTP error statuses, getInputStream throws an IOException, which is handled by
			// the catch below.
			InputStream inputStream = connection.getInputStream();
			String encoding = connection.getContentEncoding();

			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				return new GZIPInputStream(inputStream);
			}
			return inputStream;
		} catch (IOException e) {
			String errorMessage = e.getMessage();
			if (errorMessage != null) {
				throw new IOException(errorMessage);
			}
			throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		}
	}

	/**
	 * A background task which contacts the backup service to configure the user's
	 * account.
	 */
	private class ConfigureTask extends BackgroundTask<String, Void, Void> {
		/**
		 * Store result code for further processing.
		 */
		private String result = "";

		/**
		 * Hands the result over to the activity.
		 */
		private void proceedAfterConfigure() {
			onConfigureResult();
		}

		/**
		 * This callback runs on the UI thread and handles any UI preparation before
		 * execution.
		 */
		@Override
		protected void onPreExecute() {
			// onClick has already shown the fragment-based progress dialog before this runs.
			showDialog(1);
		}

		/**
		 * Configures the account with the given private key, or reports a missing
		 * internet connection.
		 *
		 * @param credentials the private key at index 0
		 * @returns always null; the outcome is kept as the result
		 */
		@Override
		protected Void doInBackground(String... credentials) {
			String res = "";
			// Reachability is checked first; when offline, no request is made and the no-internet
			// text becomes the result.
			final boolean isReachable = AppUtils.isInternetReachable(appContext);
			if (isReachable) {
				res = configureAccount(credentials[0]);
			} else {
				dismissProgressDialog();
				res = appContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			// Written here and read through getResult from onPostExecute on the UI thread.
			result = res;

			return null;
		}

		public String getResult() {
			return result;
		}

		/**
		 * This callback runs on the UI thread and processes the configure result.
		 */
		@Override
		protected void onPostExecute(Void param) {
			proceedAfterConfigure();
		}
	}

	/**
	 * Looks up the fragment tagged "dialog". If none exists, the resulting exception is caught and
	 * ignored, so calling this with no dialog showing does nothing.
	 */
	public void dismissProgressDialog() {
		// Call fragment dialog dismiss here
		try
		{
			DialogFragment frag = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
			if (frag.getDialog() != null && frag.getDialog().isShowing()) {
				frag.dismiss();
			}
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Keeps progressFragment under the "dialog" tag. If its dialog is already showing, it is
	 * removed and re-added. If another OtpDialogFragment holds the tag, a fresh one for id
	 * replaces it. Every path adds to the back stack. An IllegalStateException from the
	 * transaction is printed, and the dialog then stays unshown.
	 */
	public void showProgressDialog(int id) {
		try {
			Fragment frag = getSupportFragmentManager().findFragmentByTag("dialog");
			FragmentTransaction ft = null;
			if (progressFragment == null) {
				progressFragment = new OtpDialogFragment(id, this);
			}
			if (frag != null && frag instanceof OtpDialogFragment) {
				if (progressFragment.getDialog() != null && progressFragment.getDialog().isShowing()) {
					getSupportFragmentManager().beginTransaction().remove(progressFragment).commit();
					ft = getSupportFragmentManager().beginTransaction();
					ft.add(progressFragment, "dialog");
					ft.addToBackStack(null);
				} else {
					progressFragment = new OtpDialogFragment(id, this);
					ft = getSupportFragmentManager().beginTransaction();
					ft.remove(frag);
					ft.add(progressFragment, "dialog");
					ft.addToBackStack(null);
				}
			} else {
				// No OtpDialogFragment holds the tag, so the kept instance is removed from any
				// earlier transaction before being added again.
				ft = getSupportFragmentManager().beginTransaction();
				ft.remove(progressFragment);
				ft.add(progressFragment, "dialog");
				ft.addToBackStack(null);
			}
			ft.commit();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both fields are emptied before finishing, so the typed key does not stay in the views.
	 */
	private void handleBackButton() {
		if (keyInput != null)
			keyInput.setText("");
		if (confirmInput != null)
			confirmInput.setText("");
		AppUtils.hideKeyboard(this);
		finish();
	}

	@Override
	public void onClick(View view) {
		// Both entries are trimmed first, so surrounding spaces are neither counted nor sent.
		// Checks run in order: empty key, length outside 6 to 255 (the 5-character "abc12" fails),
		// then a missing or different confirmation. Only input passing all three starts the task.
		if(view.getId() == R.id.set_priv_enc_button){
			InputMethodManager mgr = (InputMethodManager) keyInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    mgr.hideSoftInputFromWindow(keyInput.getApplicationWindowToken(), 0);
		    keyText = keyInput.getText().toString().trim();
		    confirmText = confirmInput.getText().toString().trim();
		    if (keyText.equals("")) {
		        Toast.makeText(getApplicationContext(), R.string.ERROR_ENCRYPTION_KEY_EMPTY,
		        Toast.LENGTH_SHORT).show();
		    } else if ((keyText.length() < 6) || (keyText.length() > 255)) {
		        Toast.makeText(getApplicationContext(), R.string.ERROR_ENCRYPTION_KEY_LENGTH,
		        Toast.LENGTH_SHORT).show();
		    } else if (confirmText.equals("") || !(keyText.equals(confirmText))) {
		        Toast.makeText(getApplicationContext(), R.string.ENCRYPTION_KEY_DONOT_MATCh,
		                Toast.LENGTH_SHORT).show();
		    } else {
		        // The key is the single varargs element that doInBackground reads at index 0; a
		        // new task is created for each valid click.
		        String mykey[] = new String[1];
		        mykey[0] = keyText;
		        configureTask = new ConfigureTask();
		        showProgressDialog(1);
		        configureTask.executeOnExecutor(BackgroundTask.HTTP_THREAD_POOL_EXECUTOR, mykey);
		    }
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_private_encryption_key);
		// Must be set before any task runs, because configureAccount's error paths and
		// postConfigureRequest read it.
		appContext = getApplicationContext();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.set_encryption_description);
		toolbar.setPadding(0,0,0,0);
		toolbar.setContentInsetsAbsolute(0, 0);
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

		// for auto lock orientation
		if (!AppUtils.isTabletLayout(getApplicationContext())) {
			AppUtils.lockPortraitOrientation(this);
		}
		AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color_backupall));

		SharedPreferences settings = AppPrefs.getPreferences();
		configStatus = settings.getString("configstatus", "");
		keyInput = (ClearableEditText) findViewById(R.id.enter_priv_key);
		confirmInput = (ClearableEditText) findViewById(R.id.confirm_priv_key);
		setButton = (Button) findViewById(R.id.set_priv_enc_button);
		setButton.setOnClickListener(this);
		// Done, or a hardware Enter on key-down, acts like pressing the set button. Matching only
		// ACTION_DOWN submits once per press, and the null-event branch covers keyboards that
		// report only the action id.
		confirmInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (event != null) {
					if (actionId == EditorInfo.IME_ACTION_DONE || ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
						onClick(setButton);
						handled = true;
					}
				} else if (actionId == EditorInfo.IME_ACTION_DONE) {
					onClick(setButton);
					handled = true;
				}
				return handled;
			}
		});
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opens the soft keyboard with focus on the key field, ready for typing.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		keyInput.requestFocus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.hideKeyboard(this);
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		// Unless configuration reached "set", clears configstatus, configtype and encpassword with
		// a blocking commit, so leaving without success keeps no partial encryption state.
		try {
			progressFragment = null;
			savedPrivateKey = "";
			savedConfirmKey = "";
			settings = AppPrefs.getPreferences();
			if (!settings.getString("configstatus", "").equalsIgnoreCase("set")) {
				editor = settings.edit();

				editor.putString("configstatus", "");
				editor.putString("configtype", "");
				editor.putString("encpassword", "");
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// The raw, untrimmed text goes into the static fields rather than into outState.
		savedPrivateKey = keyInput.getText().toString();
		savedConfirmKey = confirmInput.getText().toString();
		super.onSaveInstanceState(outState);
	}
}
