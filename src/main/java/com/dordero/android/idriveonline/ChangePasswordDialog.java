/*
 * Changes the signed-in user's account password from a dialog. The OK button, or Done or Enter in
 * the confirm field, runs validateAndSubmit. It checks the three fields locally and then starts
 * ChangePasswordTask. On a background executor that task calls changePassword, which posts the
 * user name, old and new passwords and an optional key over HTTPS through openPostConnection, then
 * reads and parses the reply. When the task ends, handleChangeResult reads the result string kept
 * in the changeTask field, dismisses the progress dialog tagged "dialog" and shows a message;
 * several account errors first wipe all local data.
 */
package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import app.util.AppLogger;
import common.AppPrefs;
import common.AppUtils;
import app.util.BackgroundTask;
import app.util.ResponseParser;

@SuppressLint("NewApi")
public class ChangePasswordDialog extends BaseDialogFragment implements
		OnClickListener {
	
	private View rootView;
	private SharedPreferences prefs;
	private Context appContext;
	private Button okButton;
	private Button cancelButton;
	private ClearableEditText oldPasswordField;
	private ClearableEditText newPasswordField;
	private ClearableEditText confirmPasswordField;
	private ChangePasswordTask changeTask;
	/**
	 * Must match the whole text and allows only ASCII letters, digits and the listed punctuation.
	 * Because of the trailing * it also matches an empty string, so emptiness and length are
	 * checked separately in validateAndSubmit.
	 */
	public final Pattern passwordPattern = Pattern
			.compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");

	public ChangePasswordDialog() {
	}

	// REQUEST TO URL
	@SuppressWarnings("deprecation")
	private InputStream openPostConnection(String myurl, String userName,
			String password, String newPassword, String pvtkey) throws IOException {
		
		// Sends a form-encoded POST and returns the response stream, which the caller must read
		// and close. A null key becomes empty so the check below can leave the pvtkey field out of
		// the body.
		if (pvtkey == null)
			pvtkey = "";
		String postStr;
		
		InputStream is = null;
		try {
			// Each value is URL-encoded as UTF-8 so characters such as & or = in a password cannot
			// split the form fields; for example "a&b" is sent as "a%26b".
			postStr = "USERNAME=" + URLEncoder.encode(userName, "UTF-8")
					+ "&PASSWORD=" + URLEncoder.encode(password, "UTF-8")
					+ "&NEW_PASSWORD="
					+ URLEncoder.encode(newPassword, "UTF-8");

			if (!pvtkey.equals("")) {
				postStr = postStr + "&pvtkey="
						+ URLEncoder.encode(pvtkey, "UTF-8");
			}
			
			URL url = new URL(myurl);
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			try {
				// Certificate, algorithm and keystore failures are all turned into an IOException
				// with a localized message, so callers only need to handle IOException.
				conn.setSSLSocketFactory(AppUtils
						.getSslSocketFactory(requireActivity()
										.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException
					| KeyStoreException | KeyManagementException e) {
				throw new IOException(getResources().getString(
						R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			// Because gzip is requested, the reply may arrive compressed; the Content-Encoding
			// check after the request wraps the stream only in that case.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "CloudOnline-Android("+AppUtils.getVersionName(appContext)+")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream printout;
			// Writing, flushing and closing the body sends the request; getInputStream afterwards
			// waits for the reply and throws IOException on network or HTTP failure.
			printout = new DataOutputStream(conn.getOutputStream());

			printout.writeBytes(postStr);
			printout.flush();
			printout.close();

			is = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
		}
		catch(ClientProtocolException ex){
			throw new ClientProtocolException(ex.getMessage());
		}
		catch(IOException ex){
			// The IOException is rethrown with its own message, or with the localized connection
			// message when it has none, so changePassword can rely on getMessage being non-null.
			String message = ex.getMessage();
			if(message != null)
				throw new IOException(message);
			else 
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		}
		return is;
	}

	// THIS WILL BE EXECUTED BY ASYNC TASK - WILL INITIATE PASSWORD CHANGE REQUEST TO
	// SERVER
	// THEN RECEIVES THE RESPONSE FROM SERVER
	private String changePassword(String oldpassword, String newpassword) {

		// This value stays "SUCCESS" only when the server status parses as SUCCESS. Every other
		// path replaces it with an error text that handleChangeResult compares against known
		// strings.
		String strResponse = "SUCCESS";
		SharedPreferences pref = AppPrefs.getPreferences();
		String getAccEmailId = pref.getString("username", "");
		String getPvtKey = pref.getString("encpassword", "");
		// A stored encpassword is passed through encryptPassword and sent as pvtkey; when it is
		// empty, openPostConnection omits the field.
		if (getPvtKey != null && !getPvtKey.equalsIgnoreCase("")) 
			getPvtKey = AppUtils.encryptPassword(requireActivity().getApplicationContext(), getPvtKey);
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = openPostConnection(
					"https://app.storage.example/backup/appjsp/LiteEditPassword.jsp", getAccEmailId,
					oldpassword, newpassword, getPvtKey);
			if (in != null) {
				out = new ByteArrayOutputStream();
				// The whole reply is read into memory in 8 KB chunks; read returns -1 at the end
				// of the stream, which ends the loop.
				final int BUFFERSIZE = 8 * 1024;
				byte[] buf = new byte[BUFFERSIZE];
				int n = 0;
				while ((n = in.read(buf)) >= 0) {
					out.write(buf, 0, n);
				}
				buf = out.toByteArray();
				// The bytes are decoded with the platform default charset.
				String response = new String(buf);
				// A blank body gives the no-response message instead of being parsed.
				if (response.trim().equals(""))
					strResponse = getResources().getString(
							R.string.ERROR_NO_RESPONSE);
				else {
					ResponseParser rsParser = new ResponseParser(
							18, requireActivity().getApplicationContext());
					rsParser.parse(response);
					// On success the new password replaces the stored one, so the next change is
					// checked and sent with it; otherwise the parser's message becomes the result.
					if (rsParser.getStatus().equals("SUCCESS")) {
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("password", newpassword);
						editor.commit();
					} else {
						strResponse = rsParser.getMessage();
					}
				}
			} else {
				strResponse = null;
			}
		} catch (ClientProtocolException e) {
			strResponse = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			String message = e.getMessage();
			// A "Connection refused" message becomes the maintenance text that handleChangeResult
			// recognises; every other IO failure becomes the generic connection message.
			strResponse = (message != null && message.contains("Connection refused") ? "ACCOUNT IS UNDER MAINTENANCE"
					: getResources().getString(
							R.string.server_error_connection_msg));
		} catch (Exception e) {
			strResponse = getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Exceptions raised while closing are only printed, so they never change the returned
			// result.
			try {
				in.close();
				out.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return strResponse;
	}

	private void startChangeTask(String oldpassword, String newpassword) {
		// A new task is created for each submit, and the field keeps the latest one for
		// handleChangeResult to read; the two passwords arrive as params[0] and params[1].
		changeTask = new ChangePasswordTask(this);
		changeTask.executeOnExecutor(BackgroundTask.EXECUTOR, oldpassword,
				newpassword);
	}

	/**
	 * Returns true only when every character is allowed; for example "abc 1" fails because a space
	 * is not in the class.
	 */
	private boolean isValidPassword(String text) {

		Matcher pattMA = passwordPattern.matcher(text);

		return pattMA.matches();
	}

	/**
	 * The dialog is shown under the tag "dialog", which is the tag that dismissProgressDialog
	 * later looks up.
	 */
	private void showProgressDialog(int type) {
		ErrorDialog errorDialog = new ErrorDialog(type);
		errorDialog.show(getFragmentManager(), "dialog");
	}

	/**
	 * Runs the server request off the UI thread and holds its result string until onPostExecute
	 * hands control to handleChangeResult.
	 */
	private class ChangePasswordTask extends BackgroundTask<String, Void, Void> {

		private String result;
		private ChangePasswordDialog owner;

		public ChangePasswordTask(ChangePasswordDialog fragment) {
			owner = fragment;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(1);
		}

		@Override
		protected Void doInBackground(String... params) {
			// Without a reachable network no request is made, and the result is the no-internet
			// text, which handleChangeResult reports like any other error text.
			if (AppUtils.isInternetReachable(requireActivity().getApplicationContext()))

				setResult(changePassword(params[0], params[1]));
			else
				result = requireActivity().getApplicationContext().getResources().getString(
						R.string.NO_INTERNET_CONNECTION);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread after doInBackground, so handleChangeResult can
			// update views and fragments.
			if (owner != null) {
				handleChangeResult();
			}
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}
	}

	private void validateAndSubmit() {
		// The keyboard is hidden first so it does not cover the message or progress dialog.
		InputMethodManager imm = (InputMethodManager) confirmPasswordField
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				confirmPasswordField.getApplicationWindowToken(), 0);

		String currentPassword = oldPasswordField.getText().toString();
		String newPassword = newPasswordField.getText().toString();
		String confirmPassword = confirmPasswordField.getText().toString();
		String userPassword = prefs.getString("password", "");

		String matchErrMsg = "";
		// The checks run in a fixed order and only the first failure is shown; for example a new
		// password "ab" passes the character check but fails the 4 to 20 length rule before the
		// match checks run.
		if (currentPassword.trim().equals("")) {
			matchErrMsg = getResources().getString(R.string.ERROR_EMPTY_CURRENT_PASSWORD);
			AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), matchErrMsg);

		} else if (newPassword.trim().equals("")) {
			matchErrMsg = getResources().getString(R.string.ERROR_EMPTY_NEW_PASSWORD);
			AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), matchErrMsg);
		} else if (confirmPassword.trim().equals("")) {
			matchErrMsg = getResources().getString(R.string.ERROR_EMPTY_CONFIRM_PASSWORD);
			AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), matchErrMsg);
		} else if (!isValidPassword(newPassword)) {

			matchErrMsg = getResources().getString(
							R.string.ERROR_PASSWORD_CHARACTERS_TEXT)
					+ " A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;'<>,.?\"";
			AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), matchErrMsg);

		} else if (newPassword.length() < 4 || newPassword.length() > 20) {
			matchErrMsg = getResources().getString(R.string.ERROR_PASSWORD_LENGTH);
			AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), matchErrMsg);
		}

		else if (newPassword.equals(currentPassword)) {
			matchErrMsg = getResources().getString(
					R.string.ERROR_CURRENT_PASSWORD_MATCH);

			AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), matchErrMsg);

		} else if (!newPassword.equals(confirmPassword)) {
			matchErrMsg = getResources().getString(
					R.string.ERROR_SIGNUP_CONFIRMPASS_PASSWORD_MATCH);
			AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), matchErrMsg);

		} else {
			// confirmPassword equals newPassword here, because the branch above rejects any
			// mismatch.
			startChangeTask(currentPassword, confirmPassword);
		}

	}

	public void handleChangeResult() {
		dismissProgressDialog();

		// The result is either "SUCCESS" or an error text produced by changePassword or
		// doInBackground.
		String message = changeTask.getResult();
		if (!message.equalsIgnoreCase("SUCCESS")) {

			// Bad credentials, a cancelled or blocked account, an unconfigured account and a
			// failed authentication each log the reason, call deleteAllData and then tell the
			// user.
			if (message.toLowerCase().contains("invalid username or password")
					|| message.equalsIgnoreCase("INVALID PASSWORD")
					|| message.equalsIgnoreCase("INVALID USER"))
			{
				AppLogger
						.appendLog(requireActivity().getApplicationContext(),
								"Utility.deleteAlldata() called from ChangePasswordDialogFragment - > onChangePasswordTaskCompleted() :: "
										+ message);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, 
						Toast.LENGTH_SHORT).show();
			} else if (message
					.equalsIgnoreCase("you are trying to access a canceled account.")) {
				AppLogger
						.appendLog(requireActivity().getApplicationContext(),
								"Utility.deleteAlldata() called from ChangePasswordDialogFragment - > onChangePasswordTaskCompleted() 1 :: "
										+ message);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				Toast.makeText(requireActivity().getApplicationContext(), 
						R.string.try_to_access_cancelled_account,
						Toast.LENGTH_SHORT).show();
			} else if (message.contains("ACCOUNT IS BLOCKED")) {
				AppLogger
						.appendLog(requireActivity().getApplicationContext(),
								"Utility.deleteAlldata() called from ChangePasswordDialogFragment - > onChangePasswordTaskCompleted() 2 :: "
										+ message);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				Toast.makeText(requireActivity().getApplicationContext(), 
						R.string.account_blocked,
						Toast.LENGTH_SHORT).show();
			} else if (message.indexOf("INVALID SERVER ADDRESS") != -1) {
				// An invalid server address returns here with no message at all.
				return;
			} else if (message.contains("ACCOUNT NOT YET CONFIGURED")) {
				AppLogger
						.appendLog(requireActivity().getApplicationContext(),
								"Utility.deleteAlldata() called from ChangePasswordDialogFragment - > onChangePasswordTaskCompleted() 3:: "
										+ message);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources()
						.getString(R.string.accountnotyetconfigured));
			} else if (message.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				AppLogger
						.appendLog(requireActivity().getApplicationContext(),
								"Utility.deleteAlldata() called from ChangePasswordDialogFragment - > onChangePasswordTaskCompleted() 4:: "
										+ message);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
						getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			} else {
				// The remaining error texts are only shown to the user, and local data is kept.
				if (message
						.indexOf("Your account is temporarily unavailable") != -1) {
					AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
							requireActivity().getResources().getString(
									R.string.ERROR_ACCOUNT_MAINTENANCE));
				} else if (message.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
					// The maintenance case uses showMessage rather than showMessage2 and returns
					// at once.
					AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(),
							getResources().getString(
									R.string.ERROR_ACCOUNT_MAINTENANCE));
					return;
				} else if (message
						.equalsIgnoreCase(getResources()
								.getString(
										R.string.server_error_connection_msg))) {
					AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources()
							.getString(R.string.server_error_connection_msg));
				} else
					AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), message);
			}

		} else {
			
			// On success the change dialog itself is cancelled before the confirmation message is
			// shown.
			if (getDialog() != null)
				getDialog().cancel();
			AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
					getResources().getString(R.string.SUCCESS_PASS_CHANGED));
		}

	}

	/**
	 * Finds whatever fragment is shown under the tag "dialog" and dismisses it; if none is
	 * showing, nothing happens.
	 */
	public void dismissProgressDialog() {
		androidx.fragment.app.DialogFragment d = (androidx.fragment.app.DialogFragment) 
				getFragmentManager().findFragmentByTag("dialog");
		if (d != null)
			d.dismiss();

	}

	@Override
	public void onClick(View v) {
		// OK validates and submits; Cancel dismisses the fragment tagged "dialog".
		switch (v.getId()) {
		case R.id.id_but_cancel:
			dismissProgressDialog();
			break;

		case R.id.id_but_ok:

			validateAndSubmit();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps this fragment, and with it changeTask and its result,
		// across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The preferences and app context are read here, before any click can reach
		// validateAndSubmit or openPostConnection, both of which use them.
		prefs = AppPrefs.getPreferences();
		appContext = requireActivity().getApplicationContext();
		if (getDialog() != null) {
			getDialog().setTitle(R.string.changepassword);
			getDialog().setCancelable(true);
			// The Back key can close the dialog, but a touch outside it cannot.
			getDialog().setCanceledOnTouchOutside(false);

		}
		
		rootView = inflater.inflate(R.layout.changepassword, container, false);
		okButton = rootView.findViewById(R.id.id_but_ok);
		cancelButton = rootView.findViewById(R.id.id_but_cancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		newPasswordField = rootView.findViewById(R.id.newpassword);
		oldPasswordField = rootView.findViewById(R.id.oldpassword);
		confirmPasswordField = rootView.findViewById(R.id.confirmnewpassword);
		confirmPasswordField.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event) {
				// When a key event is present, either Done or an Enter key-down submits; with no
				// event only Done does. Returning true marks the action as handled.
				if (event != null) {
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						onClick(okButton);
						return true;
					}
				} else if (actionId == EditorInfo.IME_ACTION_DONE) {
					onClick(okButton);
					return true;
				}
				return false;

			}

		});
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// For a retained fragment the dismiss message is cleared before the view is torn down,
		// which keeps the dialog from being dismissed when it is recreated.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

}
