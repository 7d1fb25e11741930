/*
 * Collects a private encryption key in a dialog, validates it, and sends it to the account's
 * configuration endpoint on a background task. onClick checks the two fields and starts EncTask.
 * EncTask's doInBackground calls configureAccount, which posts the key over HTTPS through
 * OpenHttpConnectionForEncConfig and parses the XML reply into a result string. On the main
 * thread, onEncDefaultTaskCompleted reads that string and either records state, finishes the
 * activity and opens the backup or share-list screen, or shows the message as a toast. A progress
 * dialog fragment tagged "dialog" is shown before the request and removed after it.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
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

import androidx.fragment.app.DialogFragment;

import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.sharelist.ShareListActivity;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.SyncConfigurationTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;
import com.dordero.android.workmanager.UtilityWorkManager;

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

/**
 * This class is used to set the private encryption key.
 */

public class PrivEncryptionDialog extends IDriveDialogFragment implements
		View.OnClickListener {

	/** Constants required for the progress dialog box */
	final static int DIALOG_UNBACKEDUP = 1;

	/**
	 * Static copies of both fields' text, written in onSaveInstanceState, restored in
	 * onActivityCreated and blanked in onDestroy; being static, they are shared by every instance
	 * of this dialog.
	 */
	private static String enckey;
	private static String confirmenckey;
	/**
	 * Opened by OpenHttpConnectionForEncConfig and disconnected in configureAccount's finally
	 * block, so both methods reach it through this field.
	 */
	HttpsURLConnection httpConn = null;
	private InputStream in = null;
	private ByteArrayOutputStream bout = null;
	private View oView = null;

	private XMLParser parser = null;
	private String strUsername = "";
	private String strPassword = "";
	private String strEvsServerName;
	private String strStatus = null;
	private String strResponse = null;
	private String encType = "";
	/** Progress dialog object */
	Dialog myStatusDialog = null;
	/**
	 * Trimmed field values captured by onClick; only encPass is passed on to the task.
	 */
	String encPass = "";
	String encConfirmPass = "";
	ClearableEditText encValue = null;
	ClearableEditText confirmEncValue = null;
	Button defaultEncr = null;

	public SharedPreferences settings = null;
	EncTask enctask;

	String strEncStatus = "";
	private Context mContext = null;

	/**
	 * Set true on attach and view creation, and false on detach, destroy and a successful
	 * configuration.
	 */
	private static boolean shouldShowEncDialog = true;

	// call when the fragnment created
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.custom_Theme_Dailog);
		// The fragment instance survives configuration changes, which is why onDestroyView clears
		// the dismiss message.
		setRetainInstance(true);
		// The application context is kept so the background task can read resources and check
		// connectivity without the activity.
		mContext = getActivity().getApplicationContext();

	}

	// call when the initialize the activity
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restores the text saved in the static fields; they hold empty strings after a previous
		// onDestroy and null before any save.
		encValue.setText(enckey);
		confirmEncValue.setText(confirmenckey);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		shouldShowEncDialog = true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		shouldShowEncDialog = false;
	}

	// call when the dialog was closed.
	@Override
	public void onDestroy() {

		try {
			enckey = "";
			confirmenckey = "";
			shouldShowEncDialog = false;

			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Runs before the view is torn down on rotation, so the typed key survives recreation of
		// the view.
		enckey = encValue.getText().toString();
		confirmenckey = confirmEncValue.getText().toString();
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		android.content.SharedPreferences settings = getActivity()
				.getSharedPreferences("IDrivePrefFile", 0);
		strEncStatus = settings.getString("configstatus", "");
		shouldShowEncDialog = true;
		if (getDialog() != null) {
			getDialog().setTitle(R.string.private_encryption);
			// Back cancels the dialog, which triggers onCancel's preference reset, while a touch
			// outside does nothing.
			getDialog().setCancelable(true);
			getDialog().setCanceledOnTouchOutside(false);

		}
		oView = inflater.inflate(R.layout.privencryption, container, false);

		encValue = (ClearableEditText) oView.findViewById(R.id.editText1);

		confirmEncValue = (ClearableEditText) oView.findViewById(R.id.editText2);
		confirmEncValue
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// A soft keyboard's action button may deliver a null event, so only
						// actionId can be checked; with an event, && binds tighter than ||, so the
						// test is DONE, or Enter on key down.
						if (event != null) {

							if (actionId == EditorInfo.IME_ACTION_DONE
									|| event.getAction() == KeyEvent.ACTION_DOWN
									&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
								// Passing defaultEncr makes onClick see the confirm id, so the
								// keyboard action runs the same validation as tapping the button.
								onClick(defaultEncr);
								return true;
							}

						} else {
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								onClick(defaultEncr);
								return true;
							}
						}

						return false;
					}
				});
		defaultEncr = (Button) oView.findViewById(R.id.confirm);
		defaultEncr.setOnClickListener(this);

		return (oView);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.confirm) {

			InputMethodManager imm = (InputMethodManager) encValue
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(encValue.getApplicationWindowToken(), 0);
			// Trimming means leading and trailing spaces are not part of the key or counted in its
			// length.
			encPass = encValue.getText().toString().trim();
			encConfirmPass = confirmEncValue.getText().toString().trim();

			if (encPass.equals("")) {
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.ERROR_ENCRYPTION_KEY_EMPTY, Toast.LENGTH_SHORT)
						.show();
			} else {
				// Length is checked after trimming and must be 6 to 255 inclusive; for example
				// "abcde" (5) is rejected and "abcdef" (6) passes.
				if (encPass.length() < 6 || encPass.length() > 255) {
					Toast.makeText(getActivity().getApplicationContext(),
							R.string.ERROR_ENCRYPTION_KEY_LENGTH,
							Toast.LENGTH_SHORT).show();
				} else if (encConfirmPass.equals("")
						|| !encPass.equals(encConfirmPass)) {
					Toast.makeText(getActivity().getApplicationContext(),
							R.string.ENCRYPTION_KEY_DONOT_MATCh,
							Toast.LENGTH_SHORT).show();
				} else {

					// doInBackground reads only params[0], the validated key.
					String[] strings = { encPass };
					enctask = new EncTask(PrivEncryptionDialog.this);
					if (Build.VERSION.SDK_INT >= 14)
						enctask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, strings);
					else
						enctask.execute(strings);

				}
			}

		}

	}

	/**
	 * Runs on the background thread and returns "SUCCESS" when the server accepts the key, a
	 * displayable message on failure, or an empty string when the reply is neither SUCCESS nor
	 * "error", for example on INVALID SERVER ADDRESS, which only starts a server lookup.
	 */
	private String configureAccount(String enckey) {

		SharedPreferences prefs = getActivity().getApplicationContext()
				.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

		String strResult = "";
		// Server name and credentials come from preferences, falling back to the current field
		// values when a key is absent.
		strEvsServerName = prefs.getString("servername", strEvsServerName);
		String strConfigURL = "https://" + strEvsServerName
				+ "/sc/evs/configureAccount";
		strUsername = prefs.getString("username", strUsername);
		strPassword = prefs.getString("password", strPassword);

		// An empty key selects "default" encryption and drops the pvtkey parameter; onClick never
		// passes an empty key, so from this dialog the type is "private".
		if (enckey.equalsIgnoreCase("")) {
			encType = "default";
		} else {
			encType = "private";
		}

		String versiontype = prefs.getString("dedup", "no");

		try {

			in = OpenHttpConnectionForEncConfig(strConfigURL, strUsername,
					strPassword, encType, enckey);

			bout = new ByteArrayOutputStream();

			// create a buffer... save download data here
			byte[] buffer = new byte[1024];

			int len1;

			// while there is still data to read...
			// writing read data into the buffer from the output stream
			while ((len1 = in.read(buffer)) >= 0) {
				bout.write(buffer, 0, len1);
			}

			byte[] response = bout.toByteArray();

			strStatus = new String(response, "UTF-8");

			// A blank body means the server sent nothing usable, so the no-response message is
			// returned instead of parsing.
			if (strStatus.trim().equals("")) {
				strResult = getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {

				parser = new XMLParser(8, getActivity()
						.getApplicationContext());

				parser.parseDocument(strStatus);
				strResponse = parser.getResponse();

				// On success the configuration is marked set and private, both backup flags are
				// cleared and the key is stored through Utility.setEncryptedPvtKey; commit writes
				// synchronously, which here happens off the main thread.
				if (strResponse.equals("SUCCESS")) {
					SharedPreferences.Editor iDrivePrefs = getActivity()
							.getSharedPreferences("IDrivePrefFile",
									Context.MODE_PRIVATE).edit();
					iDrivePrefs.putString("advertising_id", Utility
							.getDeviceID(getActivity().getApplicationContext()));

					iDrivePrefs.putString("configstatus", "set");
					iDrivePrefs.putString("configtype", "private");
					iDrivePrefs.putBoolean("isbackup", false);
					iDrivePrefs.putBoolean("isbackupallfrag", false);
					iDrivePrefs.commit();

					Utility.setEncryptedPvtKey(getActivity()
							.getApplicationContext(), enckey);

					strResult = strResponse;
				} else if (strResponse.indexOf("INVALID SERVER ADDRESS") != -1) {
					getServerThreadCall();
				} else if (strResponse
						.equalsIgnoreCase("error")) {
					strResult = getResources().getString(
							R.string.ERROR_INVALID_ENCRYPTION_KEY);
				}

			}

		} catch (IOException ce) {
			// A message containing "Connection refused" becomes the maintenance marker that
			// onEncDefaultTaskCompleted matches; any other IO failure, including the certificate
			// failures rethrown below, becomes the connection error message.
			String strException = ce.getMessage();
			if (strException != null && strException.contains("Connection refused")) {
				// Showing ACCOUNT MAINTENANCE message to the user
				strResult = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				strResult = mContext.getResources().getString(
						R.string.server_error_connection_msg);
			}

		} catch (Exception e) {
			strResult = mContext.getResources()
					.getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Errors while closing are ignored so the computed result is still returned.
			try {

				if (httpConn != null) {
					httpConn.disconnect();
				}

				in.close();

				if (bout != null) {
					bout.close();
				}

				httpConn = null;

			} catch (Exception ex) {

			}
		}

		return (strResult);

	}

	/**
	 * Builds a form-encoded body of URL-encoded uid, pwd, enctype and, for the private type,
	 * pvtkey; a username "a b" is sent as "uid=a+b". Stores the connection in httpConn and returns
	 * the response stream, unzipped when the server reports gzip.
	 */
	private InputStream OpenHttpConnectionForEncConfig(String strURL,
			String strUName, String strPassword, String encType, String enckey)
			throws IOException {

		try {

			String postParams = "uid=" + URLEncoder.encode(strUName, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(strPassword, "UTF-8")
					+ "&enctype=" + URLEncoder.encode(encType, "UTF-8");
			if (encType.equalsIgnoreCase("private")) {
				postParams += "&pvtkey=" + URLEncoder.encode(enckey, "UTF-8");
			}

			URL url = new URL(strURL);
			httpConn = (HttpsURLConnection) url.openConnection();

			// gets latest certificate.
			try {
				// Each certificate setup failure becomes an IOException with the client
				// certificate message, so configureAccount's IOException branch handles it.
				httpConn
						.setSSLSocketFactory(Utility
								.getSSLSocketFactory_Certificate(mContext
										.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			httpConn.setRequestMethod("POST");
			// gzip is requested, but the stream is unwrapped only when the response's
			// Content-Encoding actually says gzip.
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			String version = Utility.getVersionName(mContext);
			httpConn.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ version + ")");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			// Send request
			String body = postParams;

			DataOutputStream dOutStream = new DataOutputStream(httpConn
					.getOutputStream());
			// writeBytes keeps only the low byte of each char; the body is URL-encoded and
			// therefore ASCII, so nothing is lost.
			dOutStream.writeBytes(body);
			dOutStream.flush();

			dOutStream.close();

			// For HTTP error statuses getInputStream throws IOException, which is rethrown below
			// with its message.
			InputStream stream = httpConn.getInputStream();
			String encoding = httpConn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip"))
				stream = new GZIPInputStream(stream);

			return stream;
		} catch (IOException e) {
			// Rethrowing keeps the message text so configureAccount's "Connection refused" check
			// still applies; a null message is replaced with the connection error text.
			String strException = e.getMessage();
			if (strException != null) {
				throw new IOException(strException);
			} else {
				throw new IOException(
						getResources().getString(
								R.string.server_error_connection_msg));
			}
		}
	}

	/**
	 * Holds the fragment and the result string; onEncDefaultTaskCompleted reads the result back
	 * through enctask.getResult().
	 */
	private class EncTask extends AsyncTask<String, Void, Void> {

		private String strResult = "";

		private PrivEncryptionDialog oTitlesFragment;

		private EncTask(PrivEncryptionDialog context) {
			oTitlesFragment = context;
		}

		public String getResult() {
			return strResult;
		}

		@Override
		protected void onPreExecute() {
			// Shows the progress fragment tagged "dialog", which onEncDefaultTaskCompleted later
			// removes through removedialog.
			PrivEncryptionDialog.this.showDialog(DIALOG_UNBACKEDUP);
		}

		@Override
		protected Void doInBackground(String... params) {

			// When offline, the request is skipped and the no-connection message becomes the
			// result.
			if (Utility.isOnline1(mContext)) {
				strResult = configureAccount(params[0]);
			} else {
				strResult = mContext.getResources().getString(
						R.string.NO_INTERNET_CONNECTION);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			notifyActivityTaskCompleted();

		}

		private void notifyActivityTaskCompleted() {
			if (null != oTitlesFragment) {

				oTitlesFragment.onEncDefaultTaskCompleted();
			}
		}
	}

	/**
	 * Runs on the main thread after EncTask finishes and dismisses the progress dialog unless this
	 * fragment is being removed.
	 */
	private void onEncDefaultTaskCompleted() {

		boolean isRemoving = this.isRemoving();
		if (!isRemoving)
			removedialog();

		SharedPreferences prefs;

		String strResult = "";

		strResult = this.enctask.getResult();

		Bundle bn = getArguments();

		// Only the exact text SUCCESS, in any case, counts as configured.
		if (strResult.equalsIgnoreCase("SUCCESS")) {
			shouldShowEncDialog = false;
			prefs = mContext.getSharedPreferences("IDrivePrefFile",
					Context.MODE_PRIVATE);
			String syncEnabled = prefs.getString("syncEnabled", "NO");

			UtilityWorkManager.getDeviceIDForDuplicateCheck(getActivity()
					.getApplicationContext());

			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("launchfromdevicefragmentdedup", true);
			ed.apply();

			// A sync configuration task is started only when the "syncEnabled" preference is YES.
			if (syncEnabled.equalsIgnoreCase("YES")) {

				SyncConfigurationTask syncConfigurationTask = new SyncConfigurationTask(
						getActivity().getApplicationContext());
				syncConfigurationTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}

			if (this.getDialog() != null)
				this.getDialog().cancel();
			PrivEncryptionDialog.this.getActivity().finish();

			SharedPreferences dedupCountDeviceSource = getActivity()
					.getSharedPreferences(
							Utility.getPreferenceNameWithUsername(getActivity()
									.getApplicationContext()),
							Context.MODE_PRIVATE);
			SharedPreferences.Editor dedupCountDeviceSourceEditor = dedupCountDeviceSource
					.edit();
			// Resets the photo and video counts to "0" in a preference file whose name Utility
			// derives from the username.
			dedupCountDeviceSourceEditor.putString("photoscountinaccount", "0");
			dedupCountDeviceSourceEditor.putString("videoscountinaccount", "0");
			dedupCountDeviceSourceEditor.commit();

			// With no arguments or an empty shareid the backup screen opens marked as coming from
			// signup; with a shareid the share list opens for that id.
			if (bn == null) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(),
						BackupallActivtiy_New.class);
				intent.putExtra("isfromsignup", true);
				startActivity(intent);
			} else {

				String shareId = bn.getString("shareid");
				if (shareId == null || shareId.equals("")) {
					Intent intent = new Intent(getActivity()
							.getApplicationContext(),
							BackupallActivtiy_New.class);
					intent.putExtra("isfromsignup", true);
					startActivity(intent);
				} else {
					Intent fileMgrIntent = new Intent(getActivity()
							.getApplicationContext(),
							ShareListActivity.class);
					fileMgrIntent.putExtra("shareid", shareId);
					fileMgrIntent.putExtra("isfrombrowser", true);

					startActivity(fileMgrIntent);
				}

			}
		} else {
			try {
				if (getDialog() != null && getDialog().isShowing()) {
					// dismissing
					getDialog().cancel();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			SharedPreferences pref;

			pref = getActivity().getApplicationContext()
					.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

			String configstatus = pref.getString("configstatus", "");
			SharedPreferences.Editor editor = pref.edit();
			// When configuration was not already set, the stored username is cleared after a
			// failed attempt.
			if (!configstatus.equalsIgnoreCase("set")) {
				editor.putString("username", "");
				editor.commit();

			}

			// The maintenance marker is shown as a long localized toast, the connection message as
			// a toast, and any other result, such as no connection, invalid key, no response,
			// exception text or an empty string, as a short toast as-is.
			if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Utility.showLongToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (strResult.equalsIgnoreCase(getResources().getString(
					R.string.server_error_connection_msg))) {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(R.string.server_error_connection_msg));
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						strResult, Toast.LENGTH_SHORT).show();

			}
		}
	}

	/**
	 * The tag "dialog" is the key that removedialog and removeprivatedialog use to find this
	 * progress fragment.
	 */
	void showDialog(int id) {

		MyDialogFragment newFragment1 = new MyDialogFragment(id);
		newFragment1.show(getFragmentManager(), "dialog");
	}

	/**
	 * Dismisses only when the tagged dialog is showing, and prints instead of throwing on failure.
	 */
	public void removedialog() {

		try {
			DialogFragment newFragment = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog");
			if (newFragment != null) {
				if (newFragment.getDialog() != null
						&& newFragment.getDialog().isShowing()) {
					newFragment.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses the tagged fragment whether or not its dialog is showing, with no exception
	 * handling.
	 */
	public void removeprivatedialog() {
		DialogFragment newFragment = (DialogFragment) getFragmentManager()
				.findFragmentByTag("dialog");
		if (newFragment != null)
			newFragment.dismiss();
	}

	public void displaydata() {

	}

	@Override
	public void onCancel(DialogInterface dialog) {

		super.onCancel(dialog);
		SharedPreferences pref;

		pref = getActivity().getSharedPreferences("IDrivePrefFile",
				Context.MODE_PRIVATE);

		String configstatus = pref.getString("configstatus", "");
		SharedPreferences.Editor editor = pref.edit();
		// Only when configuration is not already "set" are configstatus, configtype and
		// encpassword cleared after a cancel.
		if (!configstatus.equalsIgnoreCase("set")) {
			editor.putString("configstatus", "");
			editor.putString("configtype", "");
			editor.putString("encpassword", "");
			editor.commit();

		}
	}

	/*
	 * method for downloading the address of the server
	 */
	private void getServerThreadCall() {
		// The lookup runs on its own thread, and its outcome is not reported back to this dialog.
		Runnable runable = new Runnable() {
			@Override
			public void run() {
				SharedPreferences pref = getActivity().getSharedPreferences(
						"IDrivePrefFile", Context.MODE_PRIVATE);
				HttpUtils.getServerAddress(pref.getString("username", ""),
						pref.getString("password", ""), getActivity()
								.getApplicationContext(), false);
			}
		};

		Thread mythread = new Thread(runable);
		mythread.start();
	}

	
	@Override
	public void onDestroyView() {
		// Clearing the dismiss message keeps the retained dialog from being dismissed when its
		// view is destroyed during a configuration change.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
}
