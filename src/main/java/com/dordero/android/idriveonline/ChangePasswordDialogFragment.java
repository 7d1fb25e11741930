/*
 * Changes the account password from a dialog. The entered fields are checked locally, then a
 * background task posts the old and new password to the server, and the reply decides which
 * message is shown. Pressing OK, or Done or Enter on the confirm field, runs showPasswordDialog,
 * which starts ChangePassTask. Its doInBackground calls changePassword, which opens the HTTPS POST
 * through OpenHttpConnectionForPasswordChange and turns the reply or any failure into one string.
 * onPostExecute then hands control to onChangePasswordTaskCompleted, which reads that string back
 * from the task. The preferences holding the stored password are used both for the local check and
 * for the update on success.
 */
package com.dordero.android.idriveonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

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

public class ChangePasswordDialogFragment extends IDriveDialogFragment

		implements OnClickListener {

	/**
	 * Assigned in onCreateView; showPasswordDialog compares the entered current password with its
	 * "password" entry.
	 */
	private SharedPreferences settings;
	/**
	 * Application context, used only for the version name in the request's User-Agent header.
	 */
	private Context mContext;

	private Button cancelButton;
	private Button okButton;
	private View dialogView;
	/**
	 * Holds the task started by changePasswordTask so that onChangePasswordTaskCompleted can read
	 * its result string.
	 */
	private ChangePassTask changePassTask;
	private ClearableEditText edit_oldPassword;
	private ClearableEditText edit_newPassword;
	private ClearableEditText edit_confirmPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this instance, and the task that refers to it, across configuration changes, so
		// the task's callback reaches the same fragment object.
		setRetainInstance(true);
	}

	/**
	 * Whole-string match of letters, digits and the listed symbols. The trailing * also accepts an
	 * empty string, but blank input is rejected before this check runs. A space is not listed, so
	 * "ab cd" fails.
	 */
	public final Pattern TEXT_PASSWORD_PATTERN = Pattern
			.compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");

	/**
	 * This method will execute the changepasstask
	 * 
	 * @param oldPass
	 * @param newPass
	 */
	private void changePasswordTask(String oldPass, String newPass) {
		// Runs on the thread pool executor; the fragment is passed in so the task can call back
		// when it is done.
		changePassTask = new ChangePassTask(this);
		changePassTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { oldPass, newPass });
	}

	private class ChangePassTask extends AsyncTask<String, Void, Void> {
		/**
		 * Reply string from changePassword, or the no-connection message when offline; it is read
		 * on the main thread after completion.
		 */
		private String result;
		private ChangePasswordDialogFragment activity;

		public ChangePassTask(ChangePasswordDialogFragment activity) {
			this.activity = activity;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the dialog tagged "dialog" while the request runs; removedialog takes it down
			// when the task completes.
			showDialog(1);
		}

		protected Void doInBackground(String... params) {
			// When offline the network call is skipped, so result holds the no-connection text,
			// which the completion handler treats like any other reply string.
			if (Utility.isOnline1(getActivity().getApplicationContext())) {
				setResult(changePassword(params[0], params[1]));
			} else {
				result = getActivity().getApplicationContext().getResources()
						.getString(R.string.NO_INTERNET_CONNECTION);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread, so the completion handler may touch views and show toasts.
			if (activity != null) {
				activity.onChangePasswordTaskCompleted();
			}
		}

		public void setResult(String result) {
			this.result = result;
		}

		public String getResult() {
			return this.result;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		settings = getActivity().getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		mContext = getActivity().getApplicationContext();

		/*
		 * To set the title for the dialog & canceling dialog when user touches
		 * outside the dialog view.
		 */
		if (getDialog() != null) {
			getDialog().setTitle(R.string.changepassword);
			getDialog().setCancelable(true);
			// Back still cancels the dialog, but a touch outside does not close it while the
			// fields are being filled.
			getDialog().setCanceledOnTouchOutside(false);
		}

		dialogView = inflater.inflate(R.layout.changepassword, container,
				false);

		// Getting the instance of Cancel & Ok button in the View to
		// implements
		// their functionalities.
		okButton = (Button) dialogView.findViewById(R.id.id_but_ok);
		cancelButton = (Button) dialogView.findViewById(R.id.id_but_cancel);			
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		edit_newPassword = (ClearableEditText) dialogView
				.findViewById(R.id.newpassword);
		edit_oldPassword = (ClearableEditText) dialogView
				.findViewById(R.id.oldpassword);
		edit_confirmPassword = (ClearableEditText) dialogView
				.findViewById(R.id.confirmnewpassword);
		edit_confirmPassword
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// A hardware Enter key gives a non-null event and only ACTION_DOWN
						// triggers, so one key press submits once. A soft keyboard sending Done
						// may pass a null event, which the else branch handles.
						if (event != null) {
							if (actionId == EditorInfo.IME_ACTION_DONE
									|| (event.getAction() == KeyEvent.ACTION_DOWN && event
											.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
								onClick(okButton);
								return true;
							}
						} else {
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								onClick(okButton);
								return true;
							}
						}

						// Returning false leaves any other action to the default handling.
						return false;
					}
				});
		return dialogView;
	}

	/**
	 * Keeps the retained dialog from being dismissed when its view is
	 * destroyed.
	 */
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	/**
	 * This method handles all the on click events on the views in the dialog box
	 * and then perform its functions.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.id_but_cancel:
			// Dismisses the fragment registered under the "dialog" tag, the same tag showDialog
			// uses.
			removedialog();
			break;
		case R.id.id_but_ok:
			showPasswordDialog();
			break;
		default:
			break;
		}
	}

	private void showPasswordDialog() {
		String entered_oldPassword;
		String entered_confirmPassword;
		String entered_newPassword;
		String storedpassword;
		// Hides the keyboard before any toast appears.
		InputMethodManager imm = (InputMethodManager) edit_confirmPassword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_confirmPassword.getApplicationWindowToken(), 0);
		entered_oldPassword = edit_oldPassword.getText().toString();					
		entered_newPassword = edit_newPassword.getText().toString();
		entered_confirmPassword = edit_confirmPassword.getText().toString();
		// Empty when nothing is stored; since blank entries are rejected first, no entry can then
		// match it.
		storedpassword = settings.getString("password", "");
		
		
		// Checks run in order and stop at the first failure: blank fields, wrong current password,
		// disallowed characters, length, new same as current, then confirmation mismatch. Trimming
		// applies only to the emptiness tests; the passwords themselves are compared untrimmed.
		if (entered_oldPassword.trim().equals("")) {
			Utility.showToast(getActivity().getApplicationContext(),
					getResources()
							.getString(R.string.ERROR_EMPTY_CURRENT_PASSWORD));
		} else if (entered_newPassword.trim().equals("")) {
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.ERROR_EMPTY_NEW_PASSWORD));
		} else if (entered_confirmPassword.trim().equals("")) {
			Utility.showToast(
					getActivity().getApplicationContext(),
					getResources().getString(
							R.string.ERROR_EMPTY_CONFIRM_PASSWORD));
		} else if (!entered_oldPassword.equals(storedpassword)) {
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.ERROR_CURRENT_PASSWORD));
		} else {
			if (checkPassword(entered_newPassword)) {
				// Bounds are inclusive: 4 and 20 characters pass, while 3 or 21 are rejected.
				if ((entered_newPassword.length() < 4)
						|| (entered_newPassword.length() > 20)) {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(R.string.ERROR_PASSWORD_LENGTH));
				} else if (entered_newPassword.equals(entered_oldPassword)){
					Utility.showToast(
							getActivity().getApplicationContext(),
							getResources().getString(
									R.string.ERROR_CURRENT_PASSWORD_MATCH));
				} else {
					if (!entered_newPassword.equals(entered_confirmPassword)) {
						Utility.showToast(
										getActivity().getApplicationContext(),
										getResources()
												.getString(
														R.string.ERROR_SIGNUP_CONFIRMPASS_PASSWORD_MATCH));
					} else {
						// At this point the confirm value equals the new one, so the value sent is
						// the new password.
						changePasswordTask(entered_oldPassword, entered_confirmPassword);
					}
				}
			} else {
				// The appended list of allowed characters mirrors TEXT_PASSWORD_PATTERN.
				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(R.string.ERROR_PASSWORD_CHARACTERS_TEXT)+" A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;'<>,.?\"");
			}
		}
	}

	private boolean checkPassword(String password) {
		// matches() requires the whole string to fit the pattern, not just part of it.
		Matcher matcher = TEXT_PASSWORD_PATTERN.matcher(password);
		return matcher.matches();
	}

	private String changePassword(String oldPassword, String newPassword) {

		InputStream is = null;
		ByteArrayOutputStream baos = null;
		String response = null;
		int read = 0;
		
		SharedPreferences sPrefs = getActivity().getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		
		String sUsername = sPrefs.getString("username", "");
		// Optional stored key; when non-empty it is decrypted by Utility and later sent as the
		// pvtkey field.
		String pvtkey = sPrefs.getString("encpassword", "");

		if (pvtkey != null && !pvtkey.equalsIgnoreCase(""))
			pvtkey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), pvtkey);

		try {
			is = OpenHttpConnectionForPasswordChange("https://app.backup.example/backupe/appjsp/LiteEditPassword.jsp", sUsername, oldPassword, newPassword, pvtkey);

			if (is != null) {
				baos = new ByteArrayOutputStream();
				byte[] sBuffer = new byte[8192];
				// Reads 8 KB chunks until read returns -1 at end of stream.
				while ((read = is.read(sBuffer)) >= 0) {
					baos.write(sBuffer, 0, read);
				}
				byte[] bytes = baos.toByteArray();
				// Decoded with the platform default charset.
				response = new String(bytes);

				if (response.trim().equals("")) {
					response = getResources().getString(
							R.string.ERROR_NO_RESPONSE);
				} else {
					XMLParser xmlParser = new XMLParser(
							18,
							getActivity().getApplicationContext());
					xmlParser.parseDocument(response);
					// The parsed reply is either SUCCESS or an error message, which becomes the
					// returned string.
					if (xmlParser.getResponse().equals("SUCCESS")) {

						Editor editor = sPrefs.edit();
						editor.putString("password", newPassword);
						// commit writes synchronously on this background thread; later local
						// checks then compare against the new password.
						editor.commit();
						response = "SUCCESS";
					} else {
						response = xmlParser.getErrorMessage();
					}
				}
			}
		} catch (ClientProtocolException cpe) {
			response = getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException ioe) {
			// String.valueOf turns a null message into "null", so contains() cannot throw. A
			// refused connection becomes the maintenance text, which the completion handler shows
			// as a long toast. Other I/O failures, including the certificate errors rethrown by
			// the opener, become the connection-error message.
			if (String.valueOf(ioe.getMessage()).contains("Connection refused"))
				response = "ACCOUNT IS UNDER MAINTENANCE";
			else
				response = getResources().getString(
						R.string.server_error_connection_msg);
		} catch (Exception e) {
			response = getResources().getString(
					R.string.ERROR_EXCEPTION);
		} finally {
			// Any failure while closing is printed and otherwise ignored, so the response already
			// chosen is still returned.
			try {
				is.close();
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}
	
	public void onChangePasswordTaskCompleted(){
		// The dialog shown in onPreExecute is taken down first, whatever the outcome.
		removedialog();
		String result = changePassTask.getResult();
		// Branches are tried in order and the first match wins. Several of them call
		// Utility.deleteAlldata before showing a message. The final branch shows any unmatched
		// reply, such as the no-connection text or a parser error message, as the toast itself.
		if(result.equalsIgnoreCase("SUCCESS")) {
			if(getDialog()!=null){
				getDialog().cancel();
			}
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.SUCCESS_PASS_CHANGED));
		}
		else if (result!= null && result.toLowerCase().indexOf("invalid username or password") != -1 || 
            		result.equalsIgnoreCase("INVALID PASSWORD") || result.equalsIgnoreCase("INVALID USER")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
		} else if (result!= null && result.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
        } else if (result!= null && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.account_blocked, Toast.LENGTH_SHORT).show();
        } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
        	// No message is shown for an invalid server address.
        } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
        	Utility.deleteAlldata(getActivity().getApplicationContext());
        	Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.accountnotyetconfigured));
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
        	Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(),
            		getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (result.indexOf("Your account is temporarily unavailable") != -1) {
        	Utility.showToast(getActivity().getApplicationContext(),
            		getActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        }else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
        	Utility.showLongToast(getActivity().getApplicationContext(),
            		getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));	
		}else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
        	Utility.showToast(getActivity().getApplicationContext(),
        			getResources().getString(R.string.server_error_connection_msg));
		} 
		else{
			Utility.showToast(getActivity().getApplicationContext(),
			result);
		}
	}
	
	private InputStream OpenHttpConnectionForPasswordChange(String urlString,
			String username, String oldPassword, String newPassword, String pvtKey) throws IOException, ClientProtocolException {
		String parameter = "";

		// A null key is treated like an empty one, so no pvtkey field is sent.
		if (pvtKey == null)
			pvtKey = "";

		try {
				// Form-encoded body. For example, a username "a b&c" is sent as USERNAME=a+b%26c,
				// so separators inside values cannot split fields.
				parameter += "USERNAME=" + URLEncoder.encode(username, "UTF-8") + "&PASSWORD=" + URLEncoder.encode(oldPassword, "UTF-8") + "&NEW_PASSWORD=" + URLEncoder.encode(newPassword, "UTF-8");
			
				if (!pvtKey.equals("")) {
					parameter += "&pvtkey=" + URLEncoder.encode(pvtKey , "UTF-8");
				}
			
			URL url = new URL(urlString);
			
			HttpsURLConnection httpcon = (HttpsURLConnection) url.openConnection();
			
			try {
				// Each certificate setup failure becomes an IOException carrying the same message,
				// so callers only have to handle I/O errors.
				httpcon.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(getActivity()
								.getApplicationContext()));
			} catch (CertificateException e2) {
				throw new IOException(
						getResources()
								.getString(R.string.client_certificate_exception));

			} catch (NoSuchAlgorithmException e2) {
				throw new IOException(
						getResources()
						.getString(R.string.client_certificate_exception));

			} catch (KeyStoreException e2) {
				throw new IOException(
						getResources()
						.getString(R.string.client_certificate_exception));

			} catch (KeyManagementException e2) {
				throw new IOException(
						getResources()
						.getString(R.string.client_certificate_exception));
			}

			httpcon.setRequestMethod("POST");
			// The reply may come gzip-compressed; it is unwrapped below only when the server's
			// Content-Encoding says gzip.
			httpcon.setRequestProperty("Accept-Encoding", "gzip");
			httpcon.setRequestProperty("User-Agent",  "IDriveOnline-Android("  + Utility.getVersionName(mContext) + ")" );
			httpcon.setUseCaches(false);
			httpcon.setDoInput(true);
			httpcon.setDoOutput(true);

			// Let's write to the OUTPUT queue
			DataOutputStream dos = new DataOutputStream(
					httpcon.getOutputStream());
			// writeBytes keeps only the low byte of each char, which is exact here because
			// URL-encoded text is all ASCII.
			dos.writeBytes(parameter);
			dos.flush();
			dos.close();

			// getInputStream completes the request and throws an IOException for HTTP error
			// statuses, which the handler below passes on.
			InputStream inputstream = httpcon.getInputStream();
			String encoding = httpcon.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) 
				inputstream = new GZIPInputStream(inputstream);

			return inputstream;

		} catch (ClientProtocolException cpe) {
			// ClientProtocolException is a subclass of IOException, so it has to be caught first;
			// it is rethrown with just its message.
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException ioe) {
			// An IOException without a message is given the connection-error text, so the caller's
			// matching always receives a string.
			if (ioe.getMessage() != null)
				throw new IOException(ioe.getMessage());
			else
				throw new IOException(
						getResources()
								.getString(R.string.server_error_connection_msg));
		}
	}
    private void showDialog(int id) {
        // MyDialogFragment receives the id and is added under the tag "dialog", which removedialog
        // looks up.
        DialogFragment newFragment = new MyDialogFragment(id);
        newFragment.show(getFragmentManager(), "dialog");
    }

    public void removedialog(){
		// Does nothing when no fragment has that tag, so calling it again after a dismissal is
		// harmless.
		DialogFragment myFragments =  (DialogFragment) getFragmentManager().findFragmentByTag("dialog");  
    		if (myFragments != null) {  
    			myFragments.dismiss();
   		} 
	}
}
