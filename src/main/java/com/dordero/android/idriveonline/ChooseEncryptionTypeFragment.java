/*
 * Lets a newly signed-in user pick default or private encryption and, for default, configures the
 * account on the server. The default button queues config preferences on a shared editor, shows a
 * progress dialog and runs ConfigureAccountTask, whose task body calls configureAccount. That
 * method posts the credentials through postConfigureAccount, reads and parses the XML reply and
 * returns a status or message string. onConfigureResult then reads that string from the task and
 * either launches the next activity and finishes this one, or reports the error. The private
 * button instead hands this fragment's arguments to SetPrivateEncryptionFragment.
 */
package com.dordero.android.idriveonline;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.sharelist.ShareListActivity;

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

import app.upload.UtilityWorkManager;
import app.util.AccountConfigTask;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;
import app.util.ResponseParser;

public class ChooseEncryptionTypeFragment extends Fragment implements View.OnClickListener{

	private SharedPreferences prefs;
	/**
	 * Single editor shared by onCreateView, onClick and configureAccount.
	 */
	private SharedPreferences.Editor prefsEditor;

 	/**
 	 * Kept as fields so configureAccount's finally block can close the reply stream and buffer.
 	 */
 	private InputStream responseStream;

    private String responseText;
    private String status;
    private String pendingKey =null;
    private ErrorDialog dialogFragment = null;
    /**
     * Application context captured in onCreateView; configureAccount returns an empty string while
     * it is still null.
     */
    private Context context;

    HttpsURLConnection connection;

    private String username = "";

    private String password = "";

    private String serverName;

    private String configType = "";
    private ResponseParser responseParser;
    private ByteArrayOutputStream responseBuffer;

    String statusMessage="";
	
	Dialog dialog = null;

	String pendingAccount = "";

    String pendingPassword = "";

    private String pendingServer = "";
    /**
     * Latest configure task; onConfigureResult reads its result, so a second click replaces the
     * task whose result is read.
     */
    private ConfigureAccountTask configTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.activity_choose_encryption_type, container,
				false);
			context = requireActivity().getApplicationContext();
			   
			Toolbar myToolbar = (Toolbar) v.findViewById(R.id.toolbar); 
			myToolbar.setTitle(R.string.privEncKey);
			myToolbar.setPadding(0, 0, 0, 0);
			myToolbar.setContentInsetsAbsolute(0,0);
		      ((AppCompatActivity)requireActivity()).setSupportActionBar(myToolbar); 
		      ActionBar actionBar = ((AppCompatActivity)requireActivity()).getSupportActionBar();
		      if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setHomeButtonEnabled(true);
				}
		      myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View view) {
						popBackStack();
				    }
				});
			
				if (!AppUtils.isTabletLayout(requireActivity().getApplicationContext())) {
					AppUtils.lockPortraitOrientation(requireActivity());
				}
				AppUtils.setStatusBarColor(requireActivity().getWindow(),
						ContextCompat.getColor(requireActivity().getApplicationContext(),
								R.color.statusbar_color_backupall));
	
			Button defaultEncBtn = (Button) v.findViewById(R.id.id_default_enc_button);
			Button privEncBtn = (Button) v.findViewById(R.id.id_priv_enc_button);
			defaultEncBtn.setOnClickListener(this);
			privEncBtn.setOnClickListener(this);
			prefsEditor = AppPrefs.getPreferences().edit();
					
		return v;
	}
	
	/**
	 * Removes this fragment with its own transaction instead of popping the manager's back stack.
	 */
	private void popBackStack() {
		androidx.fragment.app.FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
    	ft.remove(this).commit();
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    InputMethodManager imm = (InputMethodManager)requireActivity().getSystemService(
    		      Context.INPUT_METHOD_SERVICE);
    // getView is non-null here because onCreateView has already returned the inflated layout.
    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() 
	{
		// Hides the keyboard before the superclass teardown; any exception from super.onDestroy is
		// printed and swallowed.
		AppUtils.hideKeyboard(requireActivity());
		try {
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.id_default_enc_button:
				// An empty key is what makes configureAccount choose the default type and leave
				// pvtkey out of the request.
				String pvtKey ="";
				// These puts are only queued; they reach storage with the apply in
				// configureAccount's SUCCESS branch.
				prefsEditor.putString("configstatus", "set");
		    	prefsEditor.putString("configtype", "default");
		    	
				// Shown before the task starts; onConfigureResult dismisses it, and the
				// no-internet path also dismisses it.
				showProgressDialog(1);
				configTask = new ChooseEncryptionTypeFragment.ConfigureAccountTask();
				configTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, pvtKey);
			
			break;
		case R.id.id_priv_enc_button:
			privateKeySelected = true;
			// The incoming arguments are passed on unchanged to SetPrivateEncryptionFragment.
			Bundle args=getArguments();
			Fragment setPrivateEncryptionFragment = new SetPrivateEncryptionFragment();
			final androidx.fragment.app.FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment, setPrivateEncryptionFragment, "SetPrivEnc");
			// Adding to the back stack lets Back return to this choice screen.
			transaction.addToBackStack(null);
			setPrivateEncryptionFragment.setArguments(args);
			transaction.commit();
			break;
		default:
			break;
		}
	}

	boolean privateKeySelected  = false;
	/**
	 * Returns "SUCCESS" on success, a localized message for handled errors, "ACCOUNT IS UNDER
	 * MAINTENANCE" when the connection is refused, and an empty string for an unrecognized status,
	 * an INVALID SERVER ADDRESS reply or a null context; onConfigureResult compares against these
	 * exact strings.
	 */
	private String configureAccount(String encKey) {

        if (context != null) {

            prefs = AppPrefs.getPreferences();
            // Current field values serve as defaults, so a missing key keeps whatever an earlier
            // call loaded.
            serverName = prefs.getString("servername", serverName);
            String urlString = "https://" + serverName + "/sc/evs/configureAccount";

            String result = "";

            username = prefs.getString("username", username);
            password = prefs.getString("password", password);
            // Example: "" gives default; "abc" gives private, and postConfigureAccount then adds
            // pvtkey=abc.
            if(encKey.equalsIgnoreCase(""))
            	configType = "default";
            else
                configType = "private";
            String dedup = prefs.getString("dedup", "no");
            try {
                result = "";
                InputStream inputStream = postConfigureAccount(urlString, username, password, configType, encKey);
                responseStream = inputStream;
                responseBuffer = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[1024];

                // read returns -1 only at end of stream, so the loop drains the whole body,
                // gunzipped if it was wrapped, in 1024-byte chunks.
                while ((nRead = responseStream.read(data)) >= 0) {
                    responseBuffer.write(data, 0, nRead);
                }

                data = responseBuffer.toByteArray();
                responseText = new String(data, "UTF-8");

                // A blank body is reported without parsing.
                if (responseText.trim().equals("")) {
                    result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    return result;
                }

                responseParser = new ResponseParser(8, context);

                responseParser.parseXmlString(responseText);
                status = responseParser.getMessage();
                String errorDescription = responseParser.getErrorDesc();

                // Only this branch persists preferences, writing both these values and the
                // configstatus and configtype already queued by onClick, and it stores encKey
                // through saveEncryptedPassword.
                if (status.equals("SUCCESS")) {
                	//save the advertising id
                	prefsEditor.putString("advertising_id", AppUtils.getPhoneState(context));
                	prefsEditor.putString("configstatus", "set");
                	prefsEditor.putString("configtype", configType);
                	prefsEditor.putBoolean("isbackup", false);
                	prefsEditor.putBoolean("isbackupallfrag", false);
                	prefsEditor.apply();
                	AppUtils.saveEncryptedPassword(context, encKey);
                    return status;
                }else if (status.contains("INVALID SERVER ADDRESS")) {
					//look up the server address again in the background
					reloginInBackground();

				} else if (status.equalsIgnoreCase("error")) {
						// Two descriptions map to the already-configured message; any other error
						// description is reported as an invalid encryption key.
						if(errorDescription.equalsIgnoreCase(context.getResources().getString(R.string.account_already_configured)) ||
								errorDescription.equalsIgnoreCase("INVALID PARAMETERS"))
							result = context.getResources().getString(R.string.account_already_configured);
						else
							result = context.getResources().getString(R.string.ERROR_INVALID_ENCRYPTION_KEY);
                    return result;
                }

                // Reached for statuses other than SUCCESS and error, including INVALID SERVER
                // ADDRESS after the relogin thread starts; result is still empty here.
                return result;
            } catch (IOException e) {
                String exceptionMsg = e.getMessage();

                // String.valueOf turns a null message into "null", so contains never throws; the
                // maintenance text is matched literally in onConfigureResult.
                if (String.valueOf(exceptionMsg).contains("Connection refused")) {
                    result = "ACCOUNT IS UNDER MAINTENANCE";
                } else {
                    result = context.getResources().getString(R.string.server_error_connection_msg);
                }
            } catch (Exception e) {

                result = context.getResources().getString(R.string.ERROR_EXCEPTION);
            } finally {
                // Any exception while closing is ignored, so it cannot change the result already
                // chosen.
                try {
                    responseStream.close();
                    responseBuffer.close();
                    connection = null;
                } catch (Exception e) {
                }
            }
            return result;
        } else {
            return "";
        }
    }

    /**
     * Returns the response body stream, wrapped in GZIPInputStream when the server marks the body
     * as gzip; the caller reads and closes it.
     */
    private InputStream postConfigureAccount(String urlString, String username, String password, String configType, String encKey)  throws IOException {
        try {
            // Form-encoded body: every value is URL-encoded as UTF-8, dedup is always yes, and
            // token carries the same password as pwd.
            String postValues = "uid="
                    + URLEncoder.encode(username, "UTF-8")
                    + "&pwd="
                    + URLEncoder.encode(password, "UTF-8")
                    + "&dedup=yes"
                    + "&enctype="
                    + URLEncoder.encode(configType, "UTF-8")
                    + "&token="
                    + URLEncoder.encode(password, "UTF-8");

            // pvtkey is added only for the private type, so default requests never send a key.
            if (configType.equalsIgnoreCase("private")) {
            	postValues += "&pvtkey="+ URLEncoder.encode(encKey, "UTF-8");
            }

            URL urlObj = new URL(urlString);

            HttpsURLConnection connection = (HttpsURLConnection) urlObj.openConnection();

            try {
                // Certificate and key-store failures become an IOException; the outer catch
                // rethrows it, and configureAccount then shows the generic connection message
                // unless the text contains "Connection refused".
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            connection.setRequestMethod("POST");
            // Asking for gzip is why the Content-Encoding check below may wrap the stream.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Send post data
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(postValues);
            wr.flush();
            wr.close();

            // Get Response
            int responseCode = connection.getResponseCode();
            // getInputStream throws an IOException for HTTP error statuses, which the catch below
            // passes on.
            InputStream is = null;

            is = connection.getInputStream();
            String encoding = connection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                InputStream gzipinputstream = new GZIPInputStream(is);
                is = gzipinputstream;
            }

            return is;
        } catch (IOException e1) {
            // Rethrown with only the message kept; a null message is replaced by the localized
            // connection error so the caller always has text to match.
            String message = e1.getMessage();

            if (message != null) {
                throw new IOException(message);
            }

            throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
        } catch (Exception e1) {

            // Non-IO exceptions are reported with the same connection message.
            throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
        }

    }

	/**
	 * Carries the key from onClick to configureAccount and keeps the outcome in result instead of
	 * returning it; onPostExecute hands over to onConfigureResult, which reads it through
	 * getResult.
	 */
	private class ConfigureAccountTask extends BackgroundTask<String, Void, Void> {
        private boolean finished;
        private String result = "";

        private void handleResult() {
            onConfigureResult();
        }

		@Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... args) {

            // Without internet the request is skipped and the localized no-internet text becomes
            // the result, which onConfigureResult shows in a dialog.
            if (AppUtils.isInternetReachable(context)) {
                result = configureAccount(args[0]);
            } else {
            	dismissProgressDialog();
                result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }
            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void v) {
            finished = true;
            handleResult();
        }
    }
	
	/** Called when the configuration action is completed. Updates the UI components to reflect the completion. */
    private void onConfigureResult() {
    	// Called before the detach check; when no activity is attached, requireActivity throws
    	// inside dismissProgressDialog and its catch absorbs it.
    	dismissProgressDialog();
    	if (getActivity() == null)
    		return;
    	String result = configTask.getResult();
    	Bundle args=getArguments();
        // result equals SUCCESS only when configureAccount saw a SUCCESS status, so preferences
        // and the encrypted key are already saved.
        if (result.equalsIgnoreCase("SUCCESS")) {

            UtilityWorkManager.startDedupThread(requireActivity().getApplicationContext());
            SharedPreferences prefs = AppPrefs.getPreferences();
        	String syncEnabled = prefs.getString("syncEnabled", "NO");

				SharedPreferences.Editor prefsEditor = prefs.edit();
	        	prefsEditor.putBoolean("launchfromdevicefragmentdedup", true);
	        	prefsEditor.apply();

			new AccountConfigTask(requireActivity().getApplicationContext()).executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
        	
        	//reset the photo and video counts
        	SharedPreferences mynotifPrefs = requireActivity().getSharedPreferences(AppUtils.getPrefsName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE);
			SharedPreferences.Editor notifPrefsEditor = mynotifPrefs.edit();
			notifPrefsEditor.putString("photoscountinaccount", "0");
			notifPrefsEditor.putString("videoscountinaccount", "0");
			// commit writes synchronously, before the activity is finished below.
			notifPrefsEditor.commit();
			// Routing: no arguments, or a missing or empty shareid, opens BackupallActivtiy_New
			// with isfromsignup; a non-empty shareid opens ShareListActivity with shareid and
			// isfrombrowser.
			if(args==null) {
				Intent intent = new Intent(requireActivity().getApplicationContext(), BackupallActivtiy_New.class);
				intent.putExtra("isfromsignup", true);
				startActivity(intent);
			}
			else {
				String shareId = args.getString("shareid");

				boolean isFromBrowser = args.getBoolean("isfrombrowser");
				if (shareId == null || shareId.equals("")) {
					Intent intent = new Intent(requireActivity().getApplicationContext(), BackupallActivtiy_New.class);
					intent.putExtra("isfromsignup", true);
					startActivity(intent);
				} else {
					Intent intent = new Intent(requireActivity().getApplicationContext(), ShareListActivity.class);
					intent.putExtra("shareid", shareId);
					intent.putExtra("isfrombrowser", isFromBrowser);
					startActivity(intent);
				}

			}
		
			requireActivity().finish();
            Toast.makeText(requireActivity().getApplicationContext(), R.string.signup_success_message, Toast.LENGTH_LONG).show();

        } else {
        	//if the account is not configured yet, clear the saved username
        	SharedPreferences prefs = AppPrefs.getPreferences();
        	String status = prefs.getString("configstatus", "");
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	if(!status.equalsIgnoreCase("set"))
        	{
        		prefsEditor.putString("username", "");
        		prefsEditor.commit();
        	}
        	// Maintenance, connection and no-internet errors show a dialog; any other result is
        	// shown as a toast.
        	if(result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
				AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}else if(result.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg))){
				AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), context.getResources().getString(R.string.server_error_connection_msg));
        	}
            
	        else if(result.equalsIgnoreCase(context.getResources().getString(R.string.NO_INTERNET_CONNECTION))){
				AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
						context.getResources().getString(R.string.NO_INTERNET_CONNECTION));
				return;
			}

            else Toast.makeText(requireActivity().getApplicationContext(), result, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks up the progress dialog by its "dialog" tag; a missing fragment or detached host raises
     * an exception that is silently caught, so calling this when nothing is shown does nothing.
     */
    public void dismissProgressDialog() {
		try {
			DialogFragment frag = (DialogFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			//ask the dialog itself whether it is already showing
			if((frag.getDialog()!=null)&& (frag.getDialog().isShowing()))
				frag.dismiss();
		} catch (Exception e) {
			
		}
	}
    
    
    /**
     * Keeps one ErrorDialog in dialogFragment and re-adds it under the "dialog" tag with a
     * back-stack entry each time; progressType matters only when a new ErrorDialog is built.
     */
    public void showProgressDialog(int progressType) {
		try {
			FragmentTransaction ft;
			Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			// Remove any currently showing dialog before adding it again.
			if (dialogFragment == null)
				dialogFragment = new ErrorDialog(progressType, requireActivity());
			
			// If an ErrorDialog is registered but not showing, a fresh instance replaces the
			// cached one before being added.
			if ((prev != null) && prev instanceof ErrorDialog) {
				if ((dialogFragment.getDialog() != null) && dialogFragment.getDialog().isShowing()) {
					ft = requireActivity().getSupportFragmentManager().beginTransaction();
					ft.remove(dialogFragment).commit();
				
					 ft = requireActivity().getSupportFragmentManager().beginTransaction();
					ft.add(dialogFragment, "dialog");
					ft.addToBackStack(null);

				} else {
					dialogFragment = new ErrorDialog(progressType, requireActivity());
					ft = requireActivity().getSupportFragmentManager().beginTransaction();
					ft.remove(dialogFragment).commit();
					ft = requireActivity().getSupportFragmentManager().beginTransaction();
					ft.add(dialogFragment, "dialog");
					ft.addToBackStack(null);

				}
			} else {
				// With no ErrorDialog under the tag, the cached instance is removed in one
				// committed transaction and added in a second, committed at the end.
				ft = requireActivity().getSupportFragmentManager().beginTransaction();
				ft.remove(dialogFragment).commit();

				ft = requireActivity().getSupportFragmentManager().beginTransaction();
				ft.add(dialogFragment, "dialog");

				ft.addToBackStack(null);
			}
			ft.commit();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Looks up the server address for the saved credentials on a background thread.
	 */
	private void reloginInBackground() {
		// Runs on a plain thread and its result is not used here.
		Runnable reloginRunnable;
		reloginRunnable = new Runnable() {

			@Override
			public void run() {
				// Credentials are read again from preferences rather than from this fragment's
				// fields.
				SharedPreferences prefs = AppPrefs.getPreferences();
				String username = prefs.getString("username", "");
				String password = prefs.getString("password", "");
				HttpUtils.getServerAddress2(username, password, context, false);

			}
		};
		new Thread(reloginRunnable).start();
	}

}
