/*
 * Implements a screen where the user enters a username or email address and asks the server to
 * reset the password. Submitting, by button or by keyboard Done/Enter, picks an account type from
 * whether the text contains "@". A static ResetTask then posts the form over HTTPS on a background
 * executor through requestPasswordReset and openPostStream, and parses the XML reply. The task
 * reaches the activity only through a WeakReference and writes the outcome into shared fields
 * (status, serverMessage, resultToken) before onResetComplete turns its result string into a
 * success dialog, an error dialog fragment or a message. Across configuration changes, the typed
 * text, the running task, the server message and the dialog flag are handed to the new instance
 * and reattached in onCreate.
 */
package com.dordero.android.idriveonline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dordero.android.idriveonline.util.ClearableEditText;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import util.ServerResponse;

public class ForgotPassword extends IDriveActivity implements View.OnClickListener {

	private ClearableEditText usernameInput = null;

	private String username = "";
	
	private Button submitButton = null;

	private ProgressDialog progressDialog = null;

	private Dialog loadingDialog = null;

	private Dialog messageDialog = null;

	/**
	 * Set by startReset or onClick, reattached to the new instance after rotation, and set back to
	 * null at the end of onResetComplete.
	 */
	private ForgotPassword.ResetTask resetTask;

	private String lastMessage = "";

	private String prefillValue;
	
	private ServerResponse responseParser = null;
	
	private String status = "";
	
	private String accountType = "";
	
	private String serverMessage = "";
	
	private boolean pending = false;

	private OtpDialogFragment errorDialog = null;

	/**
	 * Re-evaluates the submit button on every edit, so the button is enabled only while the field
	 * holds text.
	 */
	private TextWatcher inputWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateSubmitButton();
		}
	};

	/**
	 * Filled from the server's success description in requestPasswordReset and read back through
	 * ResetTask.getResultToken.
	 */
	private String resultToken = "";

	/**
	 * True while the success dialog should be visible; it is saved on rotation so onCreate can
	 * show or dismiss the dialog again.
	 */
	Boolean messageShown = false;

	/**
	 * Builds messageDialog without showing it. The msg argument is replaced by the
	 * forget_password_text resource, so serverMessage is used only when that resource is empty. OK
	 * dismisses the dialog and opens the home screen; cancelling with back or an outside touch
	 * only clears messageShown.
	 */
	void showMessageDialog(String msg) {
		msg = getResources().getString(R.string.forget_password_text);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissMessage();
				openHomeScreen();
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				messageShown = false;
			}

		};

		alertBuilder.setMessage(msg.equalsIgnoreCase("") ? serverMessage : msg);
		alertBuilder.setPositiveButton(R.string.ok, listener);
		messageDialog = alertBuilder.create();
		messageDialog.setCancelable(true);
		messageDialog.setCanceledOnTouchOutside(true);
		messageDialog.setOnCancelListener(cancelListener);

	}

	private void openHomeScreen() {

		Intent homescreenIntent = new Intent(getApplicationContext(),
				HomescreenActivity.class);
		
		// Passes a forgotPassword flag to the home screen; finish then removes this screen from
		// the back stack.
		homescreenIntent.putExtra("forgotPassword", true);

		startActivity(homescreenIntent);

		finish();
	}

	/**
	 * Rebuilds messageDialog first, so hide always has a non-null dialog, even when none was built
	 * before, as when onCreate restores a false flag.
	 */
	void dismissMessage() {
		showMessageDialog(null);
		messageShown = false;
		messageDialog.hide();
	}

	/**
	 * Compares the task result ignoring case. "SUCCESS" shows the success dialog. The maintenance
	 * text and the resource strings for connection errors, multiple accounts and SSO accounts each
	 * get their own feedback. An empty string, as left by a ClientProtocolException before
	 * parsing, is shown as a connection error. Any other text appears as a dialog when
	 * isChromeOsDevice is true, and as a long toast otherwise.
	 */
	public void onResetComplete() {

		// Closes the fragment opened by onPreExecute before any other feedback appears.
		dismissErrorDialog();
		String result = resetTask != null ? resetTask.getResult() : "";
		if(result != null && result.equalsIgnoreCase("SUCCESS")) {
			dismissErrorDialog();
			showSuccessDialog(resetTask.getResultToken());
		}else if(result != null && result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			AppUtils.showMessage(this,
					getApplicationContext(), getResources()
							.getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		}else if (result != null && result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
			AppUtils.showErrorMessage(this,
					getApplicationContext(), getResources()
							.getString(R.string.server_error_connection_msg));
		} else if (result != null && result.equalsIgnoreCase(getResources().getString(R.string.multiple_accounts_text))) {
			// Opens the error fragment with id 78; the SSO case below uses 79.
			showErrorDialog(78);
		} else if (result != null && result.equalsIgnoreCase(getResources().getString(R.string.sso_enabled_account))) {
			showErrorDialog(79);
		}else {
			dismissErrorDialog();
			if (result != null && result.equalsIgnoreCase("The Username or Email address provided is incorrect")) {
				AppUtils.showErrorMessage(this,
						getApplicationContext(), getResources()
								.getString(R.string.ERROR_EMAIL_IS_INVALID));
			}else if (result != null && result.isEmpty()) {
				AppUtils.showErrorMessage(this,
						getApplicationContext(), getResources()
								.getString(R.string.server_error_connection_msg));
			}else if (result != null) {
				if (AppUtils.isChromeOsDevice(getApplicationContext())) {
					AppUtils.showMessageDialog(this, getApplicationContext(),
							result);
				} else {

					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG)
					.show();
				}
			}	
		}

		// Clearing the reference means a later rotation saves no task.
		resetTask = null;
	}

	/**
	 * Dismisses whatever DialogFragment is registered under the shared "dialog" tag; any exception
	 * from the lookup, the cast or dismiss is ignored.
	 */
	public void dismissErrorDialog() {

		androidx.fragment.app.DialogFragment fb_dialog = null;

		androidx.fragment.app.FragmentManager fb_fm = null;

		try {

			fb_fm = getSupportFragmentManager();
			fb_dialog = (androidx.fragment.app.DialogFragment) fb_fm
					.findFragmentByTag("dialog");

			if (fb_dialog != null) {
				fb_dialog.dismiss();
			}

		} catch (Exception errroCretaingContent) {
		}

	}

	public void setResultToken(String token) {
		resultToken = token;
	}

	/**
	 * Adds an OtpDialogFragment for msgId under the "dialog" tag, which is the tag
	 * dismissErrorDialog looks up. Because the finally block clears errorDialog, each call builds
	 * a fresh fragment for the id it is given. An IllegalStateException from committing, as
	 * happens after the activity state is saved, is printed and otherwise ignored.
	 */
	public void showErrorDialog(int msgId) {

		try {

			Fragment prev = getSupportFragmentManager()
					.findFragmentByTag("dialog");
			androidx.fragment.app.FragmentTransaction ft = null;

			if (errorDialog == null) {
				errorDialog = new OtpDialogFragment(msgId);
			}

			// A dialog fragment is already registered under the tag.
			if (prev != null && prev instanceof OtpDialogFragment) {

				// Not showing, so create a new one and add it.
				if (errorDialog.getDialog() == null
						|| !errorDialog.getDialog().isShowing()) {

					errorDialog = new OtpDialogFragment(msgId);
					ft = getSupportFragmentManager()
							.beginTransaction();

					ft.add(errorDialog, "dialog");

					// Showing, so take it out and add it again.
				} else {
					ft = getSupportFragmentManager()
							.beginTransaction();
					ft.remove(errorDialog).commit();

					ft = getSupportFragmentManager().beginTransaction();

					ft.add(errorDialog, "dialog");
				}

			}

			// There is no dialog fragment yet, so add it.
			else {
				ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(errorDialog, "dialog");
			}

			// One commit covers whichever branch prepared ft.
			ft.commit();
		} catch (IllegalStateException exception){
			exception.printStackTrace();
		}finally {
			errorDialog = null;
		}
	}
	
	/**
	 * Sets messageShown before the finishing check, so the flag is saved for rotation even when
	 * the dialog cannot be shown now.
	 */
	void showSuccessDialog(String msg) {
		showMessageDialog(msg);
		messageShown = true;
		if (!isFinishing()) {
			messageDialog.show();
		}
	}

	/**
	 * Re-registers this activity as the click listener on each call. The button is greyed out with
	 * the opacity ripple while the field is empty; whitespace-only text counts as non-empty here,
	 * and onClick trims it and rejects it.
	 */
	void updateSubmitButton() {
		
		submitButton.setOnClickListener(ForgotPassword.this);
		
		if (usernameInput.getText().toString().equals("")) {
			submitButton.setClickable(false);
			submitButton.setEnabled(false);
			submitButton
					.setBackground(getResources().getDrawable(R.drawable.ripple_effect_opacity));
		} else {
			submitButton.setClickable(true);
			submitButton.setEnabled(true);
			submitButton
					.setBackground(getResources().getDrawable(R.drawable.ripple_effect));
		}
	}

	/**
	 * Wraps the typed text so onCreate can tell it apart from the serverMessage String in the
	 * retained list.
	 */
	public class SavedInput {
		String text;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.forgotpassword);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.forgot_password_header);
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exitScreen();
			}
		});

		AppUtils.setStatusBarColor(getWindow(), androidx.core.content.ContextCompat.getColor(this, R.color.statusbar_color_backupall));

		if(AppUtils.isTabletLayout(getApplicationContext())){
			AppUtils.lockActivityOrientation(this);
		}else{
			AppUtils.lockPortraitOrientation(this);
		}

		// Optional text supplied by the caller; initViews places it in the field.
		prefillValue = getIntent().getStringExtra("IDrivePref_");

		initViews();

		// Restores the list built by onRetainCustomNonConfigurationInstance. The order of its
		// entries matters: the task comes before the Boolean, so resetTask is already reattached
		// when a true flag reopens the success dialog.
		Object structs = getLastCustomNonConfigurationInstance();
		if (structs != null) {
			List SavedInputs = (List) structs;
			for (int i = 0; i < SavedInputs.size(); i++) {
				Object d = SavedInputs.get(i);

				if (d instanceof ForgotPassword.SavedInput) {
					ForgotPassword.SavedInput sinput = (ForgotPassword.SavedInput) d;
					this.usernameInput.setText(sinput.text);
				} else if (d instanceof ForgotPassword.ResetTask) {
					resetTask = (ForgotPassword.ResetTask) d;
					// Points the task's weak reference at this instance, so onPostExecute delivers
					// the result here and not to the destroyed activity.
					resetTask.activityRef = new WeakReference<ForgotPassword>(this);
				} else if (d instanceof String) {
					String msg = (String) d;
					// Only non-empty text replaces serverMessage.
					if (!msg.equalsIgnoreCase("")) {
						serverMessage = msg;
					}
				} else if (d instanceof Boolean) {
					if ((Boolean) d) {
						showSuccessDialog(resetTask != null ? resetTask
								.getResultToken() : null);
					} else {
						dismissMessage();
					}
				}
			}
		}


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops the reference to the error fragment so the fragment is not held beyond the
		// activity.
		if(errorDialog != null){
			errorDialog = null;
		}
	}

	/**
	 * The watcher is added before submitButton is looked up, but the prefill setText runs
	 * afterwards, so updateSubmitButton never meets a null button here.
	 */
	void initViews(){
		usernameInput = findViewById(R.id.id_getpassword);
		usernameInput.addTextWatcher(inputWatcher);
		submitButton = findViewById(R.id.id_getpassword_button);
		submitButton.setBackground(getResources().getDrawable(R.drawable.ripple_effect_opacity));
		usernameInput.setEllipsize(TextUtils.TruncateAt.END);
		// With a key event, either the Done action or an Enter key-down submits; with no event,
		// only Done does. Submitting goes through onClick with the button, so the same checks run.
		usernameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (event != null) {
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| (event.getAction() == KeyEvent.ACTION_DOWN && event
									.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
					{
						onClick(submitButton);
						handled =  true;
						}
				} 
				else {
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						onClick(submitButton);
						handled =  true;
					}
				}
				return handled;
			}
		});
		
		usernameInput.setText(prefillValue);
		AppUtils.hideKeyboard(this);
		
	}

	/**
	 * Hands state to the instance created after a configuration change: always the wrapped input
	 * text, then the running task if there is one, then serverMessage and messageShown, in that
	 * order.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		List<Object> SavedInputs = new ArrayList<Object>();
		ForgotPassword.SavedInput sinput = new ForgotPassword.SavedInput();
		sinput.text = usernameInput.getText().toString();
		SavedInputs.add(sinput);
		if (resetTask != null)
			SavedInputs.add(this.resetTask);

		SavedInputs.add(serverMessage);
		SavedInputs.add(messageShown);
		return SavedInputs;
	}

	/**
	 * Static, so it holds no implicit reference to the activity; it reaches the screen only
	 * through activityRef, which onCreate repoints after rotation.
	 */
	private static class ResetTask extends
			BackgroundTask<String, Void, Void> {

		WeakReference<ForgotPassword> activityRef;
		boolean finished;
		
		/**
		 * Outcome text read by onResetComplete; it stays empty if the activity was already gone
		 * when work began.
		 */
		private String result = "";

		ResetTask(ForgotPassword activity) {
			activityRef = new WeakReference<ForgotPassword>(activity);
		}

		/**
		 * params[0] is the trimmed username or email, and params[1] is the account type chosen in
		 * onClick. Without a reachable internet connection, the no-connection string is stored and
		 * no request is made.
		 */
		@Override
		protected Void doInBackground(
				String... params) {
			ForgotPassword activity = activityRef.get();
			if (activity == null)
				return null;

			if (AppUtils.isInternetReachable(activity.getApplicationContext()))
				result = requestPasswordReset(params[0], params[1], activity);
			else
				result = activity.getResources().getString(R.string.NO_INTERNET_CONNECTION);

			return null;
		}

		/**
		 * Shows the dialog with id 1 under the shared tag; onResetComplete dismisses it later.
		 */
		@Override
		protected void onPreExecute() 
		{
			ForgotPassword activity = activityRef.get();
			if (activity == null)
				return;
			super.onPreExecute();
			
			if(!activity.isFinishing())
				activity.showErrorDialog(1);

			finished = false;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			ForgotPassword activity = activityRef.get();
			if (activity == null)
				return;

			super.onPostExecute(result);
			finished = true;

			if (activityRef != null)
				activity.onResetComplete();
		}

		/**
		 * Returns null once the activity has been collected; otherwise it returns the token stored
		 * by requestPasswordReset.
		 */
		public String getResultToken() {
			ForgotPassword activity = activityRef.get();
			if (activity == null)
				return null;
			return activity.resultToken;
		}

		public String getResult() {
			return result;
		}

	}

	/**
	 * Runs on the background thread. Returns "SUCCESS" when the parsed reply says so; otherwise it
	 * returns the server's error description, a no-internet message for a blank body, or an error
	 * string from the catch blocks. Along the way it writes status, serverMessage, resultToken and
	 * responseParser on the activity.
	 */
	private static String requestPasswordReset(String input,
			String type, ForgotPassword activity) {

		String result = "SUCCESS";

		// Value returned when the request fails with a protocol error
		String resultOnIoError = "";

		String url = "https://app.backup.example/appjsp/LiteForgotPassword.jsp";

		String temppassword ="";
		SharedPreferences pref = AppPrefs.getPreferences();
		temppassword = (pref.getString("encpassword", ""));
		// Only a non-empty stored value is encrypted; a null or empty value leaves the pvtkey
		// parameter out of the request.
		if (temppassword != null && !temppassword.equalsIgnoreCase("")) {
			temppassword = AppUtils.encryptPassword(activity.getApplicationContext(), temppassword);
		}

		InputStream responseStream = null;
		ByteArrayOutputStream output = null;

		try {
			
			responseStream = openPostStream(url, input, type, temppassword, activity);
			byte[] response;
			output = new ByteArrayOutputStream();
			// Copies the stream in 1 KB chunks until read returns -1.
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = responseStream.read(buffer)) >= 0)
				output.write(buffer, 0, bytesRead);
			response = output.toByteArray();
			
			// Decodes with the platform default charset.
			String temp = new String (response);

			// A blank or whitespace-only body is treated as lost connectivity and returns before
			// any parsing.
			if(temp.trim().equals("")){
				result = AppUtils.getNoInternetMessage(activity.getApplicationContext());
				return result;
			}

			activity.responseParser = new ServerResponse(3, activity.getApplicationContext());
			activity.responseParser.parseXmlString(temp);
			
			activity.status =  activity.responseParser.getMessage();

			boolean success = activity.status.equals("SUCCESS");
			if (success) {

				activity.serverMessage = activity.responseParser.getSuccessDesc();
				activity.setResultToken(activity.serverMessage);
			} else {
				result = activity.responseParser.getErrorDesc();
			}

			// Records the parsed outcome for the ClientProtocolException catch, which returns this
			// value; it stays empty if that exception came before parsing.
			resultOnIoError = result;

			if(AppUtils.isNetworkConnected(activity.getApplicationContext()))
			{
				if (success)
				{
					AppUtils.logServerResponse(activity.getApplicationContext(), url,"Success", "false");
				}
				else
				{
					AppUtils.logServerResponse(activity.getApplicationContext(), url,"Error : "+temp, "true");
				}
			}

		} catch (ClientProtocolException e) {
			activity.status = activity.getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
			result = resultOnIoError;
		} catch (IOException e) {
			// Example: an IOException whose message contains "Connection refused" sets the
			// maintenance text that onResetComplete matches. Any other message, including the
			// certificate message from openPostStream, becomes the connection error resource.
			if (e.getMessage() != null)
				activity.status = (String.valueOf(e.getMessage()).contains("Connection refused")) ? "ACCOUNT IS UNDER MAINTENANCE" :activity.getResources().getString(
						R.string.server_error_connection_msg);
			else
				activity.status = activity.getResources().getString(
						R.string.server_error_connection_msg);
			result = activity.status;
		} catch (Exception e) {
			result = activity.getResources().getString(
					R.string.ERROR_EXCEPTION);
		} finally {
			// Close failures are ignored, including when an earlier failure left either stream
			// null.
			try {
				responseStream.close();
				output.close();
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Posts a form body over HTTPS and returns the reply stream, unzipped when the server marks it
	 * gzip. For example, input "a b" with type "user" and no key gives the body "USERNAME=a+b";
	 * any other type, such as "email", uses EMAIL= instead.
	 */
	private static InputStream openPostStream(String urlString,
			String clientName, String type, String pvtKeyPwd, ForgotPassword activity) throws IOException {

		InputStream responseStream = null;

		final String pvtKey = pvtKeyPwd != null ? pvtKeyPwd : "";

		try {

			final String content = ((type.equalsIgnoreCase("user")) ? ("USERNAME=" + URLEncoder
					.encode(clientName, "UTF-8"))
					: ("EMAIL=" + URLEncoder.encode(clientName, "UTF-8")))
					+ ((!pvtKey.equals("") ? "&" + "pvtkey="
							+ URLEncoder.encode(pvtKey, "UTF-8") : ""));

			URL url = new URL(urlString);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			
			
			try
			{
				// Installs the app's socket factory. Its checked exceptions become IOException
				// with the client certificate message, so the caller handles them as connection
				// errors.
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(activity.getApplicationContext()));
			}
			catch (CertificateException e) {
			  	throw new IOException(activity.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {	
			  	throw new IOException(activity.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(activity.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(activity.getResources().getString(R.string.client_certificate_exception));
			} 

			conn.setRequestMethod("POST");
			
			conn.setRequestProperty("Accept-Encoding", "gzip");

			conn.setRequestProperty("User-Agent", "CloudBackup-Android("
					+ AppUtils.getVersionName(activity) + ")");

			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// writeBytes keeps only the low byte of each char; the URL-encoded body is plain
			// ASCII, so no data is lost.
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(content);
			dos.flush();
			dos.close();

			// getInputStream sends the request and throws IOException when the HTTP status is 400
			// or above.
			responseStream = conn.getInputStream();

			String contentEncoding = conn.getContentEncoding();

			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				responseStream = new GZIPInputStream(responseStream);
			}

		}

		catch (ClientProtocolException e) {
			// ClientProtocolException is an IOException, so it is caught first to keep its type
			// for the caller's matching catch.
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// An IOException without a message gets the connection error text, so the caller
			// always has a message to match.
			if (e.getMessage() != null)
			{
				throw new IOException(e.getMessage());
			}
			else
			{
				throw new IOException( activity.getResources().getString(R.string.server_error_connection_msg));
			}

		}

		return responseStream;
	}

	private void exitScreen() {
		AppUtils.hideKeyboard(ForgotPassword.this);
		finish();
	}

	/**
	 * Each call starts a new task and replaces the reference to any earlier one; username and
	 * accountType must already have been set by onClick.
	 */
	public void startReset() {
		resetTask = new ForgotPassword.ResetTask(this);
		resetTask.executeOnExecutor(BackgroundTask.EXECUTOR,new String[] {
				username, accountType });
	}

	/** The reset request under the name ForgotPasswordPermissionsDispatcher calls it. */
	void callForgotPasswordTask() {
		startReset();
	}

	/**
	 * Handles both the submit button and the field itself. Both paths trim the text, reject empty
	 * input and choose "email" when the text contains "@": "a@b" gives email, "alice" gives user.
	 * Only the button path hides the keyboard and checks the network first; the field path starts
	 * the task directly.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.id_getpassword_button:

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(usernameInput
					.getApplicationWindowToken(), 0);

			username = usernameInput.getText().toString().trim();
			if (username != null && !username.equals("")) {

				if (username.contains("@")) {
					accountType = "email";
				} else {
					accountType = "user";
				}

				if (username.length() > 0) {
					if (!AppUtils.isNetworkConnected(getApplicationContext()))
						AppUtils.showErrorMessage(this, getApplicationContext(),
								getResources().getString(
										R.string.NO_INTERNET_CONNECTION));
					else
						startReset();
				} 
			} else {
				AppUtils.showErrorMessage(this, getApplicationContext(),
						getResources().getString(R.string.ERROR_EMPTY_USERNAME));
			}
			break;
		case R.id.id_getpassword:
			username = usernameInput.getText().toString().trim();
			if (username != null && !username.equals("")) {

				if (username.contains("@")) {
					accountType = "email";
				} else {
					accountType = "user";
				}

				if (username.length() > 0) {
					resetTask = new ForgotPassword.ResetTask(this);
					resetTask.executeOnExecutor(BackgroundTask.EXECUTOR,new String[] {
							username, accountType });
				} 
			} else {
				AppUtils.showErrorMessage(this, getApplicationContext(),
						getResources().getString(R.string.ERROR_EMPTY_USERNAME));
			}
			break;
		}
	}
}
