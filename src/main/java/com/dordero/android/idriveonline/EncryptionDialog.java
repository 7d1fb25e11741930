/*
 * Lets the user pick default or private encryption for the account, then sends that choice to the
 * server's configureAccount endpoint. The default button starts a ConfigTask. The task shows a
 * progress dialog tagged "dialog" and runs configureAccount off the main thread. configureAccount
 * POSTs through openAccountStream, parses the XML reply and stores the configuration on success.
 * handleConfigResult then opens the next screen or shows an error. The private button hands the
 * same arguments to PrivateEncryptionFragment instead. Preferences carry the server name,
 * credentials and "configstatus" between steps, and context and prefsEditor are set in
 * onCreateView before any click can arrive.
 */
package com.dordero.android.idriveonline;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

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

public class EncryptionDialog extends BaseDialogFragment implements View.OnClickListener{

	private Context context;
	private View rootView;
	HttpsURLConnection connection;
	private InputStream responseStream;
	private ByteArrayOutputStream responseBuffer;
	private String responseText;
	private ResponseParser response;
	private String responseStatus;
	private String serverName;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private String username = "";
	private String password = "";
	private String encType = "";
	String publicKeyValue = "";
	Dialog progressDialog = null;
	String privateKeyValue = "";
	String defaultKeyValue = "";
	ConfigTask configTask;


	private String statusMessage = "";
	boolean privateKeyChosen = false;


	/**
	 * Builds a form-encoded body and adds pvtkey only for the private type, so encType "default"
	 * gives "uid=…&pwd=…&enctype=default". Because the request asks for gzip, the reply stream is
	 * wrapped in a GZIPInputStream when Content-Encoding says gzip. Any IOException is rethrown
	 * with its own message, or with the generic connection message when it has none, so callers
	 * can match on the text.
	 */
	private InputStream openAccountStream(String site, String username, String password, String encType, String enckey) throws IOException
	{
		try
		{
			//encode parameters
			String parameters="uid=" + URLEncoder.encode(username, "UTF-8") +
					"&pwd=" + URLEncoder.encode(password, "UTF-8") +
					"&enctype=" + URLEncoder.encode(encType, "UTF-8");

			if(encType.equalsIgnoreCase("private"))
				parameters += "&pvtkey=" + URLEncoder.encode(enckey, "UTF-8");

			//create url connection
			URL url=new URL(site);
			HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();

			try {
				// All four SSL setup failures become one IOException carrying the client
				// certificate message, so the caller only has to handle IOException.
				connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(this.context.getApplicationContext()));

			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			//send headers
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent","IDriveOnline-Android("+ AppUtils.getVersionName(this.context)+")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			//send request parameters
			DataOutputStream dos = new DataOutputStream(connection.getOutputStream ());
			// Send the post data
			dos.writeBytes(parameters);
			// The whole body is written and closed before getInputStream, which sends the request
			// and waits for the reply.
			dos.flush();
			dos.close();

			//return response stream
			InputStream responseStream = connection.getInputStream();
			String encodingHeader = connection.getContentEncoding();

			//get response stream, apply unzipping if needed
			if ((encodingHeader!=null)&&encodingHeader.equalsIgnoreCase("gzip"))
				return new GZIPInputStream(responseStream);
			else
				return responseStream;
		}
		catch (IOException e)
		{
			// The message is kept because configureAccount looks for "Connection refused" in it to
			// detect maintenance.
			String msg = e.getMessage();
			if(msg!=null)
				throw new IOException(msg);
			else
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
		}
	}

	/**
	 * Runs on ConfigTask's background thread. Returns "SUCCESS" only when the server replies
	 * exactly SUCCESS. Known failures return an error string. An invalid server address, an
	 * unrecognised status or a null context all return "".
	 */
	private String configureAccount( String enckey)
	{
		if(this.context != null)
		{
			String configStatus = "";

			prefs = AppPrefs.getPreferences();

			//get server name
			serverName = prefs.getString("servername", serverName);
			String site = "https://" + serverName + "/sc/evs/configureAccount";

			username = prefs.getString("username", username);
			password = prefs.getString("password", password);

			// An empty key picks default and any other key picks private: "" gives "default",
			// "abc" gives "private".
			encType = enckey.equalsIgnoreCase("") ? "default" : "private";

			prefs.getString("dedup", "no");


			try
			{
				//get response stream
				responseStream = openAccountStream(site, this.username, this.password, encType, enckey);

				//create buffer for response
				responseBuffer = new ByteArrayOutputStream();

				//read the response into response buffer
				int c;
				byte[] buffer = new byte[1024];

				// read returns -1 at end of stream, so the loop copies 1024-byte chunks until
				// then. A count of 0 just writes nothing.
				while ((c = responseStream.read(buffer)) >= 0)
					responseBuffer.write(buffer, 0, c);

				//convert response to string
				byte[] data = responseBuffer.toByteArray();
				this.responseText = new String(data,"UTF-8");
				// A blank or whitespace-only reply returns ERROR_NO_RESPONSE without being parsed.
				if(this.responseText.trim().equals("")) {
					configStatus = this.context.getResources().getString(R.string.ERROR_NO_RESPONSE);
					return configStatus;
				}

				//Parse the result
				this.response = new ResponseParser(8, context);
				response.parseXmlString(this.responseText);
				this.responseStatus = response.getMessage();

				if(this.responseStatus.equals("SUCCESS"))
				{
					// This is the editor created in onCreateView, so the commit below also writes
					// any entries still pending from onClick. Writing synchronously is acceptable
					// here because this runs off the main thread.
					prefsEditor.putString("advertising_id",AppUtils.getPhoneState(context));
					prefsEditor.putString("configstatus", "set");
					prefsEditor.putString("configtype", encType);
					prefsEditor.putBoolean("isbackup", false);
					prefsEditor.putBoolean("isbackupallfrag", false);
					prefsEditor.commit();

					//Save encryption key
					AppUtils.saveEncryptedPassword(context,enckey);

					configStatus = this.responseStatus;
					return configStatus;
				}

				else if(this.responseStatus.contains("INVALID SERVER ADDRESS"))
				{
					// Starts a server address lookup and returns "", which handleConfigResult
					// reports with the generic error toast.
					reauthenticateAccount();
					return configStatus;
				}

				else if(this.responseStatus.equalsIgnoreCase("error"))
					configStatus = this.context.getResources().getString(R.string.ERROR_INVALID_ENCRYPTION_KEY);

				// Any other status leaves configStatus empty, which ends in the generic error
				// toast.
				return configStatus;
			}
			catch (IOException e) { 
				String errorMsg = e.getMessage();
				// String.valueOf turns a null message into "null", so contains cannot throw. The
				// maintenance text is matched exactly in handleConfigResult.
				if(String.valueOf(errorMsg).contains("Connection refused"))
					configStatus = "ACCOUNT IS UNDER MAINTENANCE";
				else
					configStatus = this.context.getResources().getString(R.string.server_error_connection_msg);
				return configStatus;
			}
			catch (Exception e) { 
				configStatus = this.context.getResources().getString(R.string.ERROR_EXCEPTION);
				return configStatus;
			}
			finally {
				// Failures while closing are swallowed so they cannot replace the status already
				// returned.
				try {
					responseStream.close();
					responseBuffer.close();
					connection = null;
				} catch (Exception e) {
					//
				}
			}
		}	

		else
			return ""; //If context is null
	}

	/**Function to re-authenticate using the latest server address.
	 */
	private void reauthenticateAccount() {
		// Runs on its own thread and reads the credentials fresh from preferences for the server
		// address lookup.
		new Thread(
				new Runnable() {

					@Override
					public void run(){
						SharedPreferences prefs = AppPrefs.getPreferences();

						String username = prefs.getString("username", "");

						String password = prefs.getString("password", "");

						//Call function to get server address
						HttpUtils.getServerAddress2(username, password, context,false);
					}
				}
				).start();
	}

	/**
	 * Lifecycle: onPreExecute shows progress dialog type 1 under the tag "dialog". doInBackground
	 * stores a result string. onPostExecute calls back the owner, which reads that result through
	 * getResult.
	 */
	private class ConfigTask extends BackgroundTask<String, Void, Void>{
		private EncryptionDialog owner;
		private String result="";
		private boolean finished;

		private ConfigTask (EncryptionDialog owner){
			this.owner = owner;
		}

		private void notifyOwner()
		{
			if(this.owner != null)
			{
				this.owner.handleConfigResult();
			}
		}

		@Override
		protected void onPreExecute() {
			showMessageDialog(1);
		}

		@Override
		protected Void doInBackground(String... params) {
			//if internet is available
			if(AppUtils.isInternetReachable(context))
			{
				// params[0] is the encryption key; the default button passes {""}.
				result = configureAccount(params[0]);
			}
			else //internet is not available
				result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			return null;
		}
		public String getResult(){
			return result;
		}

		@Override
		protected void onPostExecute(Void v) {
			finished = true;
			notifyOwner();
		}
	}

	/**
	 * Called from onPostExecute. It first closes the progress dialog, then branches on the result
	 * string. On success it starts the dedup work, sets a launch flag and runs AccountConfigTask
	 * if syncEnabled is "YES". It then closes this dialog, finishes the activity, zeroes the photo
	 * and video counts and opens the next screen. On failure it may clear the username and shows a
	 * message that matches the result.
	 */
	private void handleConfigResult()
	{
		dismissDialogFragment();
		String result = configTask.getResult();
		Bundle bundle = this.getArguments();

		if(result.equalsIgnoreCase("SUCCESS"))
		{
			if(requireActivity()!=null)
			{
				UtilityWorkManager.startDedupThread(requireActivity().getApplicationContext());

				SharedPreferences prefs = AppPrefs.getPreferences();
				String syncEnabled = prefs.getString("syncEnabled", "NO");
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("launchfromdevicefragmentdedup",true);
				editor.apply();

				if(syncEnabled.equalsIgnoreCase("YES"))
					new AccountConfigTask(requireActivity().getApplicationContext()).executeOnExecutor(BackgroundTask.EXECUTOR);

				// Cancelling here runs onCancel. By now configstatus has been committed as "set",
				// so nothing is cleared.
				if(getDialog() != null)
					getDialog().cancel();
				
				requireActivity().finish();

				//reset the number of videos and number of photos fields
				SharedPreferences.Editor prefsEditor = 
						requireActivity().getSharedPreferences(AppUtils.getPrefsName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE).edit();
				prefsEditor.putString("photoscountinaccount", "0");
				prefsEditor.putString("videoscountinaccount", "0");
				prefsEditor.commit();

				//Launch the Backup All screen in the calling activities place
				Intent backupAll;
				// With no arguments, the backup-all screen opens.
				if(bundle==null)
				{
					backupAll = new Intent(requireActivity().getApplicationContext(),BackupallActivtiy_New.class);
				}
				else
				{
					String shareId = bundle.getString("shareid");
					bundle.getBoolean("isfrombrowser");
					// The share path returns early, so isfromsignup is added only on the
					// backup-all path.
					if(shareId!=null && !shareId.equals(""))
					{
						backupAll = new Intent(requireActivity().getApplicationContext(),ShareListActivity.class);
						backupAll.putExtra("shareid",shareId);
						backupAll.putExtra("isfrombrowser",true);

						startActivity(backupAll);
						return;
					}
					else
						backupAll = new Intent(requireActivity().getApplicationContext(),BackupallActivtiy_New.class);
				}
				
				backupAll.putExtra("isfromsignup", true);
				startActivity(backupAll);				
			}
		}
		else
		{
			if(requireActivity()!=null)
			{
				if(getDialog() != null)
					getDialog().cancel();

				SharedPreferences prefs = AppPrefs.getPreferences();
				String configstatus = prefs.getString("configstatus", "");
				SharedPreferences.Editor editor = prefs.edit();

				//reset the username as configuration failed
				if(!configstatus.equalsIgnoreCase("set"))
				{
					editor.putString("username", "");
					editor.commit();
				}

				// These strings are the same ones produced by configureAccount and doInBackground,
				// so each match picks its own message. Anything else falls through to a toast.
				if(result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE"))
				{
					AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				}

				else if(result.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg)))
				{
					AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),context.getResources().getString(R.string.server_error_connection_msg));
				}

				else if(result.equalsIgnoreCase(context.getResources().getString(R.string.NO_INTERNET_CONNECTION)))
				{
					AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), context.getResources().getString(R.string.NO_INTERNET_CONNECTION));
				}
				else
					Toast.makeText(requireActivity().getApplicationContext(), context.getResources().getString(R.string.ERROR), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/*Dismiss Dialog fragment */
	public void dismissDialogFragment() {
		try{
			// Looks up the progress dialog that showMessageDialog shows under the same tag.
			// Exceptions are printed and ignored.
			DialogFragment df = (DialogFragment)getFragmentManager().findFragmentByTag("dialog");
			if(df!=null)
				df.dismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The int is handed to ErrorDialog; ConfigTask passes 1.
	 */
	void showMessageDialog(int message)
	{
		ErrorDialog errdialog = new ErrorDialog(message);
		errdialog.show(getFragmentManager(),"dialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Runs whenever the dialog is cancelled, including from this class's own cancel calls.
		// Unless configuration is committed as "set", it clears the config entries. It keeps the
		// username and password when the private option was chosen.
		super.onCancel(dialog);

		SharedPreferences prefs = AppPrefs.getPreferences();
		String configstatus = prefs.getString("configstatus", "");

		if(!configstatus.equalsIgnoreCase("set"))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("configstatus", "");
			editor.putString("configtype", "");
			editor.putString("encpassword", "");
			if(!privateKeyChosen) {
				editor.putString("username", "");
				editor.putString("password", "");
			}
			editor.commit();
		}
	}

	@Override
	public void onClick(View v) {
		int eid=v.getId();
		//Select action by button id
		switch(eid){

		case R.id.id_default_enc:
			String[] key = {""};
			// These entries are not committed here; configureAccount commits this same editor on
			// success, carrying them along.
			prefsEditor.putString("configstatus", "set");
			prefsEditor.putString("configtype", "default");
			configTask = new ConfigTask(this);
			configTask.executeOnExecutor(BackgroundTask.EXECUTOR,key);
			break;

		case R.id.id_private_enc:
			//show a private encryption dialog
			privateKeyChosen = true;
			// privateKeyChosen is set before cancelling so that the onCancel this triggers keeps
			// the stored credentials.
			if(getDialog() != null)
				getDialog().cancel();
			PrivateEncryptionFragment pef = new PrivateEncryptionFragment();
			// Passes the same arguments on, so a shareid reaches the private flow.
			pef.setArguments(this.getArguments());
			pef.show(getFragmentManager(), "dialog");
			break;

		default:
			break;

		}	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.custom_Theme_Dailog);
		// Keeps this fragment instance across configuration changes, so ConfigTask's owner
		// reference still points at it.
		setRetainInstance(true);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The application context outlives the activity and is used by the background task and the
		// result handler.
		context = requireActivity().getApplicationContext();
		prefsEditor = AppPrefs.getPreferences().edit();

		rootView = inflater.inflate(R.layout.encryption, container, false);

		if(getDialog() != null) 
		{ 
			getDialog().setCancelable(true);
			//Disable dismiss of dialog on outside touch
			getDialog().setCanceledOnTouchOutside(false); 
		}

		//Assign buttons handlers
		Button def_btn,priv_btn;

		def_btn = (Button)rootView.findViewById(R.id.id_default_enc);
		priv_btn  = (Button)rootView.findViewById(R.id.id_private_enc);

		def_btn.setOnClickListener(this);
		priv_btn.setOnClickListener(this);

		return rootView;
	}



	@Override
	public void onDestroy() {
		try{
			super.onDestroy();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		// With a retained instance, clearing the dismiss message stops destroying the view during
		// a configuration change from dismissing the dialog.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}


}
