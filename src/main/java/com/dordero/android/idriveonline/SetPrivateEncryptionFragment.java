/*
 * Collects a private encryption key from the user and uses it to configure the signed-in account
 * on the server. onCreateView wires the two key fields and the button. onClick checks the key and
 * starts ConfigureAccountTask, which calls configureAccount off the main thread. configureAccount
 * posts the form through openConfigureConnection, parses the XML reply and returns a result
 * string. handleConfigureResult then dismisses the progress dialog and either opens the next
 * screen or reports the error. The task's stored result is also read by leaveFragment, and
 * appContext must be set in onCreateView before any of this runs.
 */
package com.dordero.android.idriveonline;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.upload.UtilityWorkManager;
import app.util.AccountConfigTask;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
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

public class SetPrivateEncryptionFragment extends Fragment implements View.OnClickListener {
	/**
	 * Built lazily by showProgressDialog and reused across calls; onDestroy clears it so a
	 * destroyed activity is not kept.
	 */
	private ErrorDialog progressDialog = null;
	private String username = "";
	private String password = "";
	private String encryptionType = "";
	/**
	 * The latest configuration task; handleConfigureResult and leaveFragment both branch on its
	 * result string.
	 */
	ConfigureAccountTask configureTask;
	/**
	 * Application context captured in onCreateView; the background task and its error messages
	 * read it.
	 */
	private Context appContext;
	/**
	 * Kept as a field, together with responseBuffer, so the finally block in configureAccount can
	 * close it.
	 */
	private InputStream responseStream;
	private ByteArrayOutputStream responseBuffer;
	private String responseText;
	private ResponseParser responseParser;
	private String status;
	Dialog dialog = null;
	String encryptionKey = "";
	String confirmEncryptionKey = "";
	ClearableEditText keyField = null;
	ClearableEditText confirmKeyField = null;
	Button setButton = null;
	String configStatus = "";
	private String serverName;
	HttpsURLConnection connection;
	/**
	 * Sends the form as a POST over HTTPS, using the socket factory from AppUtils, and returns the
	 * response body. The stream is unzipped when the server reports gzip. Every IOException is
	 * rethrown with its own message, or with the generic server-error text when the message is
	 * null, so configureAccount can match on text such as "Connection refused".
	 */
	private InputStream openConfigureConnection(String addressStr,
			String username, String password, String encryptionType,
			String privateKey) throws IOException {
		InputStream response = null;
		try {
			// Each value is URL-encoded as UTF-8, so a username such as "a&b" becomes "a%26b" and
			// cannot split the form fields.
			String params = "uid=" + URLEncoder.encode(username, "UTF-8") + "&"
					+ "pwd=" + URLEncoder.encode(password, "UTF-8") + "&"
					+ "dedup=yes&" + "enctype="
					+ URLEncoder.encode(encryptionType, "UTF-8") + "&"
					+ "token=" + URLEncoder.encode(password, "UTF-8");

			// The pvtkey field is sent only for the private type; with "default" no key goes to
			// the server.
			if (encryptionType.equalsIgnoreCase("private")) {
				params += "&pvtkey=" + URLEncoder.encode(privateKey, "UTF-8");
			}

			URL address = new URL(addressStr);

			HttpsURLConnection connection = (HttpsURLConnection) address.openConnection();

			// All four certificate and keystore failures become one IOException carrying the
			// client-certificate message, which the outer catch rethrows unchanged.
			try {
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
			// Because gzip is requested, the Content-Encoding header is checked after the reply
			// arrives.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "CloudVault-Android" + "(" + AppUtils.getVersionName(appContext) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// The body must be written and closed before getInputStream, which waits for the
			// server's reply.
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(params);
			wr.flush();
			wr.close();

			InputStream in = connection.getInputStream();
			String encoding = connection.getContentEncoding();
			// The header may be absent, so null is treated as plain text.
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				response = new GZIPInputStream(in);
			} else {
				response = in;
			}
		} catch (IOException io) {
			String msg = io.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
			}
		}

		return response;
	}

	/**
	 * Runs on the background thread and returns "SUCCESS", "ACCOUNT IS UNDER MAINTENANCE" or a
	 * localized error message. It returns an empty string when the status names an invalid server
	 * address or matches no branch. Server name and credentials come from stored preferences; the
	 * fields keep their old values when a key is missing.
	 */
	private String configureAccount(String privateKey) {

		String returnPattern = "";
		SharedPreferences settings = AppPrefs.getPrefs();
		serverName = settings.getString("servername", serverName);
		// The server name saved at login plus the fixed path /sc/evs/configureAccount forms the
		// endpoint.
		String addressStr = "https://" + serverName + "/sc/evs/configureAccount";
		username = settings.getString("username", username);
		password = settings.getString("password", password);

		// encryption type
		if (privateKey.equalsIgnoreCase("")) {
			encryptionType = "default";
		} else {
			encryptionType = "private";
		}

		String dedup = settings.getString("dedup", "no");

		try {
			responseStream = openConfigureConnection(addressStr, username,
					password, encryptionType, privateKey);
			responseBuffer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int numBytesRead = 0;
			// Reads in 1024-byte chunks until read returns -1, collecting the whole body in memory
			// before decoding it as UTF-8.
			while ((numBytesRead = responseStream.read(buffer)) >= 0) {
				responseBuffer.write(buffer, 0, numBytesRead);
			}

			byte[] resonseBytes = responseBuffer.toByteArray();
			responseText = new String(resonseBytes, "UTF-8");
			String errorDesc = "";
			// A blank or whitespace-only body counts as no response, and parsing is skipped.
			if (responseText.trim().equals("")) {
				returnPattern = getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				// parse the response
				responseParser = new ResponseParser(8, requireActivity().getApplicationContext());
				responseParser.parseXmlString(responseText);
				status = responseParser.getMessage();
				errorDesc = responseParser.getErrorDesc();
				// On success the account is marked configured and the key is saved through
				// AppUtils before returning; handleConfigureResult depends on these preferences.
				if (status.equals("SUCCESS")) {
					SharedPreferences settings2 = AppPrefs.getPrefs();
					SharedPreferences.Editor editor = settings2.edit();
					String advertisingId = AppUtils.getPhoneState(requireActivity().getApplicationContext());
					editor.putString(
							"advertising_id",
							advertisingId);

					editor.putString("configstatus", "set");
					editor.putString("configtype", "private");
					editor.putBoolean("isbackup", false);
					editor.putBoolean("isbackupallfrag", false);
					editor.apply();
					AppUtils.saveEncryptedPassword(requireActivity().getApplicationContext(), privateKey);

					returnPattern = status;
				} else if (status.contains("INVALID SERVER ADDRESS")) {
					// The server address is refreshed on a separate thread that is not awaited;
					// returnPattern stays empty, which handleConfigureResult treats as a failure.
					reloginInBackground();

				} else if (status.equalsIgnoreCase("error")) {
					AppLogger.appendLog(appContext, "SetPrivateEncryptionFragment -> configureAccount error response ---> "+responseText);
					// Both "already configured" and "INVALID PARAMETERS" map to the
					// already-configured message, and leaveFragment checks for that exact text.
					if (errorDesc.equalsIgnoreCase(appContext.getResources().getString(R.string.account_already_configured))
							|| errorDesc.equalsIgnoreCase("INVALID PARAMETERS")) {
						returnPattern = appContext.getResources().getString(R.string.account_already_configured);
					} else {
						returnPattern = appContext.getResources().getString(R.string.server_error_connection_msg);
					}
				}
			}
		} catch (IOException io) {

			// String.valueOf turns a null message into "null", so the contains check cannot throw;
			// a refused connection is reported as maintenance.
			if (String.valueOf(io.getMessage()).contains("Connection refused")) {
				returnPattern = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				returnPattern = appContext.getResources().getString(R.string.server_error_connection_msg);
			}

		} catch (Exception e) {
			returnPattern = appContext.getResources().getString(R.string.ERROR_EXCEPTION); 

		} finally {
			// Both closes share one try, so if the first throws, the second is skipped; every
			// exception here is ignored.
			try {
				responseStream.close();
				responseBuffer.close();
				connection = null;
			} catch (Exception e) {
				
			}
		}

		return returnPattern;
	}

	/**
	 * Looks up the server address again with the stored username and password on a plain thread;
	 * the caller does not wait for it.
	 */
	private void reloginInBackground() {
		Runnable backgroundTask = new Runnable() {
			@Override
			public void run() {
				SharedPreferences settings = AppPrefs.getPrefs();
				String username = settings.getString("username", "");
				String password = settings.getString("password", "");
				HttpUtils.getServerAddress2(username, password, requireActivity().getApplicationContext(), false);
			}
		};
		Thread backgroundThread = new Thread(backgroundTask);
		backgroundThread.start();
	}

	/**
	 * Runs configureAccount off the main thread and keeps its string result for getResult;
	 * onPostExecute passes control to handleConfigureResult.
	 */
	private class ConfigureAccountTask extends BackgroundTask<String, Void, Void> {

		private String result = "";

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... privateKey) {

			// Without a reachable network no request is made, and the no-internet message becomes
			// the result that handleConfigureResult shows in a toast.
			if (AppUtils.isInternetReachable(appContext)) {
				result = configureAccount(privateKey[0]);
			} else {
				dismissProgressDialog();
				result = appContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			return null;
		}

		public String getResult() {
			return result;
		}

		@Override
		protected void onPostExecute(Void unused) {
			dispatchResult();
		}

		private void dispatchResult() {
			handleConfigureResult();
		}

	}

	/**
	 * Clears both key fields so the typed key does not stay in the views, then hides the keyboard
	 * before leaving.
	 */
	private void leaveFragment() {
		if (keyField != null)
			keyField.setText("");

		if (confirmKeyField != null)
			confirmKeyField.setText("");

		AppUtils.hideKeyboard(requireActivity());

		// After an already-configured result the fragment is removed directly; in every other case
		// the back stack is popped.
		if (configureTask != null
				&& configureTask.getResult()
						.equalsIgnoreCase(appContext.getResources().getString(R.string.account_already_configured))) {
			requireActivity().getSupportFragmentManager().beginTransaction()
					.remove(SetPrivateEncryptionFragment.this).commit();
		} else {
			requireActivity().getSupportFragmentManager().popBackStack();
		}

	}

	/**
	 * Runs on the main thread after the task finishes. On success it starts the dedup work and the
	 * account-config task, resets the photo and video counts to "0", opens the next screen and
	 * finishes the host activity. On failure it shows a message chosen by the result text.
	 */
	private void handleConfigureResult() {

		String signupSharedId = null;
		dismissProgressDialog();
		Intent intent = null;
		Bundle extras = getArguments();
		String result = configureTask.getResult();
		if (result.equalsIgnoreCase("SUCCESS")) {
			UtilityWorkManager.startDedupThread(requireActivity().getApplicationContext());
			SharedPreferences settings = AppPrefs.getPrefs();

			String syncStatus = settings.getString("syncEnabled",
					"NO");
			SharedPreferences.Editor prfs = settings.edit();
			prfs.putBoolean(
					"launchfromdevicefragmentdedup", true);
			prfs.apply();

			AccountConfigTask accountConfigTask = new AccountConfigTask(requireActivity().getApplicationContext());
			accountConfigTask.executeOnExecutor(BackgroundTask.executor);
			
			SharedPreferences.Editor editor1 = requireActivity().getSharedPreferences(
					AppUtils.getPrefsName(requireActivity().getApplicationContext()), 0).edit();
			editor1.putString("photoscountinaccount",
					"0");
			editor1.putString("videoscountinaccount",
					"0");
			editor1.commit();

			// With no arguments, or with an empty or missing shareid, the backup screen opens; a
			// non-empty shareid opens the share list with that id instead.
			if (extras == null) {
				intent = new Intent(requireActivity()
						.getApplicationContext(),
						BackupallActivtiy_New.class);
				intent.putExtra("isfromsignup",
						true);
				startActivity(intent);
			} else {
				signupSharedId = extras.getString(
						"shareid");
				if (signupSharedId != null && !signupSharedId.equals("")) {
					intent = new Intent(requireActivity()
							.getApplicationContext(),
							ShareListActivity.class);

					intent.putExtra("shareid",
							signupSharedId);
					intent.putExtra("isfrombrowser", true);
					startActivity(intent);
				} else {

					intent = new Intent(requireActivity()
							.getApplicationContext(),
							BackupallActivtiy_New.class);
					intent.putExtra("isfromsignup",
							true);
					startActivity(intent);
				}
			}

			// The host activity is finished after the next activity is started, so Back does not
			// return to key entry.
			requireActivity().finish();
			Toast.makeText(requireActivity().getApplicationContext(),
					R.string.signup_success_message,
					Toast.LENGTH_LONG).show();

		} else {
			SharedPreferences settings = AppPrefs.getPrefs();
			String params_configStatus = settings.getString(
					"configstatus", "");
			SharedPreferences.Editor editor = settings.edit();
			// If the account was never configured before, the stored username is cleared.
			if (!(params_configStatus
					.equalsIgnoreCase("set"))) {
				editor.putString("username", "");
				editor.commit();
			}
			// Results are matched by text: the maintenance sentinel from configureAccount gets its
			// own message, the server-error string gets a dialog, and anything else is shown as a
			// toast.
			if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showMessage(
						requireActivity(),
						requireActivity().getApplicationContext(),
						getResources().getString(
								R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(
						R.string.server_error_connection_msg));
			} else {
				Toast.makeText(requireActivity().getApplicationContext(),
						result, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Looks up the dialog registered under the tag "dialog" and dismisses it only if it is
	 * showing. When no dialog exists, the exception is swallowed instead of crashing.
	 */
	public void dismissProgressDialog() {
		try {
			DialogFragment dFragment = (DialogFragment) requireActivity()
					.getSupportFragmentManager().findFragmentByTag("dialog");
			try {
				if (dFragment.getDialog() != null) {
					if (dFragment.getDialog().isShowing()) {
						dFragment.dismiss();
					}
				}
			} catch (Exception e) {
			}
		} catch (Exception everything) {

		}
	}

	/**
	 * Registers progressDialog under the tag "dialog" and replaces any earlier one; type is used
	 * only when a new ErrorDialog is built.
	 */
	public void showProgressDialog(int type) {
		Fragment prev;
		FragmentTransaction ft;
		try {
			prev = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			if (progressDialog == null)
				progressDialog = new ErrorDialog(type, requireActivity());
			// replace a progress dialog already registered under the same tag
			if (prev != null && prev instanceof ErrorDialog) {
			    // Our own dialog is still showing, so it is removed and added again; otherwise a
			    // fresh ErrorDialog replaces the earlier fragment.
			    if (progressDialog.getDialog() != null && progressDialog.getDialog().isShowing()) {
					requireActivity().getSupportFragmentManager().beginTransaction().remove(progressDialog).commit();
					ft = requireActivity().getSupportFragmentManager().beginTransaction();
					ft.add(progressDialog, "dialog");
					ft.addToBackStack(null);
			    } else {

					progressDialog = new ErrorDialog(type, requireActivity());
					ft = requireActivity().getSupportFragmentManager().beginTransaction();
					ft.remove(prev);
					ft.add(progressDialog, "dialog");
					ft.addToBackStack(null);
			    }
			} else {

				// No ErrorDialog is under the tag yet, so the current one is removed, if attached,
				// and then added.
				ft = requireActivity().getSupportFragmentManager().beginTransaction();
				ft.remove(progressDialog);
				ft.add(progressDialog, "dialog");
				ft.addToBackStack(null);
			}
			ft.commit();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.set_priv_enc_button) {

			InputMethodManager imm = (InputMethodManager) keyField.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(keyField.getApplicationWindowToken(), 0);

			encryptionKey = keyField.getText().toString().trim();
			confirmEncryptionKey = confirmKeyField.getText().toString().trim();

			if (encryptionKey.equals("")) {
				Toast.makeText(
						requireActivity().getApplicationContext(),
						R.string.ERROR_ENCRYPTION_KEY_EMPTY,
						Toast.LENGTH_SHORT).show();
				return;
			}

			else if (!(encryptionKey.length() >= 6 && encryptionKey.length() <= 255)) {
				Toast.makeText(requireActivity().getApplicationContext(),
						R.string.ERROR_ENCRYPTION_KEY_LENGTH,
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (confirmEncryptionKey.equals("")
					|| !encryptionKey.equals(confirmEncryptionKey)) {
				Toast.makeText(requireActivity().getApplicationContext(),
						R.string.ENCRYPTION_KEY_DONOT_MATCh,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// The progress dialog is shown before the task starts, so handleConfigureResult always
			// has a dialog to dismiss.
			String[] encryptionParms = new String[] { encryptionKey };
			configureTask = new ConfigureAccountTask();
			showProgressDialog(1);
			configureTask.executeOnExecutor(BackgroundTask.executor,
					encryptionParms);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_set_private_encryption_key,
				container, false);
		appContext = requireActivity().getApplicationContext();

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

		toolbar.setTitle(R.string.set_encryption_description);
		toolbar.setPadding(0,0,0,0);
		toolbar.setContentInsetsAbsolute(0,0);
		((AppCompatActivity)requireActivity()).setSupportActionBar(toolbar);

		ActionBar actionBar = ((AppCompatActivity)requireActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leaveFragment();
			}
		});

		if(!AppUtils.isTabletLayout(requireActivity().getApplicationContext())) {
			AppUtils.lockPortraitOrientation(requireActivity());
		}
		AppUtils.setStatusBarColor(requireActivity().getWindow(), ContextCompat.getColor(requireActivity(), R.color.statusbar_color_backupall));

		SharedPreferences settings = AppPrefs.getPrefs();
		configStatus = settings.getString("configstatus", "");

		keyField = (ClearableEditText) view.findViewById(R.id.enter_priv_key);
		confirmKeyField = (ClearableEditText) view.findViewById(R.id.confirm_priv_key);
		setButton = (Button) view.findViewById(R.id.set_priv_enc_button);
		setButton.setOnClickListener(this);

		confirmKeyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Soft-keyboard actions arrive with a null event; with an event, a hardware Enter
				// key-down also submits, because && binds tighter than ||.
				if (event != null) {
					handled = actionId == EditorInfo.IME_ACTION_DONE
							|| event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
				} else
					handled = actionId == EditorInfo.IME_ACTION_DONE;

				if (handled) {
					onClick(setButton);
				}
				return handled;
			}
		});

		// Forces the soft keyboard open and focuses the first key field so typing can start at
		// once.
		InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		keyField.requestFocus();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.hideKeyboard(requireActivity());
		// Dropping the dialog reference makes the next instance build a new ErrorDialog for its
		// own activity.
		progressDialog = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		AppUtils.hideKeyboard(requireActivity());

	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

}
