/*
 * Lets a signed-in user choose between default and private encryption for the account. The private
 * button forwards the launch extras to SetPrivateEncryption. The default button shows a progress
 * dialog and starts EncTask, which calls configureAccount; that method POSTs the stored username,
 * password and encryption type to the server's configureAccount endpoint and parses the XML reply.
 * onEncDefaultTaskCompleted then dismisses the dialog, closes this screen, and either opens the
 * backup or share-list screen or shows an error toast. The editor field created in onCreate is
 * shared by onClick and configureAccount, so onCreate must run before either.
 */
package com.dordero.android.idriveonline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.sharelist.ShareListActivity;
import com.dordero.android.idriveonline.util.AsyncTask;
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

public class ChooseEncryption extends IDriveActivity implements View.OnClickListener{

	private String share_id=null;
	@SuppressWarnings("unused")

	private View oView;
	/**
	 * Cached progress-dialog fragment, created lazily by showDialogFromFragment and dropped in
	 * onDestroy.
	 */
	private MyDialogFragment newFragment = null;
	private XMLParser parser;
	private InputStream in;
	private ByteArrayOutputStream bout;
	HttpsURLConnection httpConn;
	RelativeLayout mainLayout;
	@SuppressWarnings("unused")
	private Context mContext;

	ScrollView mainScrollView;
	@SuppressWarnings("unused")
	private SharedPreferences settings;
	private String strUsername="";
	private String strPassword="";
	private String encType="";
	private String strStatus;
	private String strResponse;
	private String strEvsServerName;
	
	@SuppressWarnings("unused")
	String strErrorMessage = "";
	Dialog myStatusDialog=null;
	@SuppressWarnings("unused")
	private SharedPreferences.Editor editor;
	ProgressDialog myProgressDialog;
	@SuppressWarnings("unused")
	String encPassword = "";
	@SuppressWarnings("unused")
	String strValue = "";
	@SuppressWarnings("unused")
	private String strSyncEnabled = "";
    boolean is_frombrowser;
    boolean privateEncClicked = false;
    int ido;

	/**
	 * Kept as a field so onEncDefaultTaskCompleted can read the result string of the task that
	 * just finished.
	 */
	EncTask enctask;

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		mContext = this.getApplicationContext();
        setContentView(R.layout.activity_choose_encryption_type);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    toolbar.setTitle(R.string.privEncKey);
	    toolbar.setPadding(0, 0, 0, 0);
	    toolbar.setContentInsetsAbsolute(0, 0);

	    setSupportActionBar(toolbar);
	    ActionBar ab = getSupportActionBar();

		if(ab != null){
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackButton();
			}
		});
		if(!Utility.isTabletDevice(getApplicationContext())) {
			Utility.setOrientationToPortrait(this);
		}

		Utility.setStatusBarColor(getWindow(),
				ContextCompat.getColor(this, R.color.statusbar_color_backupall));

        Button defbutton = (Button) findViewById(R.id.id_default_enc_button);
        Button privbutton = (Button) findViewById(R.id.id_priv_enc_button);
		
		defbutton.setOnClickListener(this);
        privbutton.setOnClickListener(this);
		
		// Editor on the shared "IDrivePrefFile" preferences; values put on it stay pending until
		// configureAccount commits them after a SUCCESS reply.
		SharedPreferences pref = getSharedPreferences("IDrivePrefFile", 0);
 		editor = pref.edit();
    }

	private void handleBackButton(){

		// The screen is closed before the home screen starts, so going back from home does not
		// return here.
		finish();
		startActivity(new Intent(ChooseEncryption.this, HomescreenActivity.class));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.id_default_enc_button) {
			// An empty key makes configureAccount choose the "default" encryption type.
			String param_encpass[] = { "" };
			// These puts are not committed here; they are saved only by the commit in
			// configureAccount on success.
			editor.putString("configstatus", "set");
			editor.putString("configtype",  "default");
			showDialogFromFragment(1);
			enctask = new EncTask();
			// On API 14 and later the task runs on the thread-pool executor rather than the
			// default one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				enctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param_encpass);
			} else {
				enctask.execute(param_encpass);
			}
		} else if (id == R.id.id_priv_enc_button) {

			privateEncClicked = true;
			// Extras such as a share id are passed on so SetPrivateEncryption receives the same
			// launch context.
			Bundle extras = getIntent().getExtras();
			Intent privact = new Intent(ChooseEncryption.this, SetPrivateEncryption.class);
			if (extras != null)
				privact.putExtras(extras);
			startActivity(privact);
		}
	}
	
	
	/**
	 * Runs configureAccount and keeps its result string; "SUCCESS" or an error message decides
	 * what onEncDefaultTaskCompleted does.
	 */
	private class EncTask extends AsyncTask<String, Void, Void> {
	
		private boolean completed;
		private String strResult = "";
		
		public String getResult() {
			return strResult;
		} 
		
		@Override 
		protected void onPreExecute() {
			showDialog(1);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			if (Utility.isOnline1(mContext)) {
				// When the device is offline the network call is skipped and the no-internet
				// message becomes the result, which later selects the matching toast.
				strResult = configureAccount(params[0]);
			} else {
				removeDialog();
				strResult = mContext.getResources().getString(
						R.string.NO_INTERNET_CONNECTION);
			}
			return null;
		}
		
		/**
		 * Called once the background activity has completed
		 */

		@Override
		protected void onPostExecute(Void result) {
			completed = true;
			notifyActivityTaskCompleted();
		}

		/**
		 * Lets a caller deliver the completion again once the task has finished.
		 */
		private void setActivity() {
			if (completed) {
				notifyActivityTaskCompleted();
			}
		}
	
		private void notifyActivityTaskCompleted()
		{
			onEncDefaultTaskCompleted();		
		}
	}
	
	/**
	 * Returns "SUCCESS" only when the server replies SUCCESS; otherwise it returns an error
	 * message or an empty string, which the completion handler shows as a generic error. A null
	 * context returns "" before any request is made.
	 */
	private String configureAccount(String strEncrptPwd) {
		Context ct = mContext;
		if (ct == null)
			return "";

		settings = ct.getSharedPreferences("IDrivePrefFile", 0);
		// The server name comes from preferences; the current field value is only the fallback.
		strEvsServerName = settings.getString("servername", strEvsServerName);
		String strUrl = "https://" + strEvsServerName + "/sc/evs/configureAccount";

		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		
		// Example: "" gives enctype=default and no pvtkey parameter; "abc" gives enctype=private
		// and adds pvtkey=abc.
		if(strEncrptPwd.equalsIgnoreCase(""))
			encType= "default";
		else
			encType= "private";
		
		String strDedup = settings.getString("dedup", "no");

		String result = "";
		try {
			in = OpenHttpConnectionForEncConfig(strUrl, strUsername, strPassword, encType, strEncrptPwd);

			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int size = 0;
			
			// read returns -1 at end of stream, so the loop copies the whole reply, gzip-decoded
			// if needed, into bout 1024 bytes at a time.
			while ((size = in.read(buffer)) >= 0)
				bout.write(buffer, 0, size);

			byte[] bytes = bout.toByteArray();
			strStatus = new String(bytes, "UTF-8");
			// A blank or whitespace-only body is reported as no response, and the parser is never
			// run.
			if (strStatus.trim().equals("")) {
				result = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
				return result;
			}
			
			parser = new XMLParser(8, getApplicationContext());
			parser.parseDocument(strStatus);
			
			strResponse = parser.getResponse(); 
			
			// On SUCCESS the pending encryption settings are committed together with the cleared
			// backup flags, and the key is stored through Utility.
			if (strResponse.equals("SUCCESS")){
				editor.putString("configstatus", "set");
				editor.putString("configtype", encType);
				editor.putBoolean("isbackup",false);
				editor.putBoolean("isbackupallfrag",false);

 				editor.commit();
				Utility.setEncryptedPvtKey(getApplicationContext(), strEncrptPwd);
				result = strResponse;
			}else {
				// An invalid-server reply starts a server address refresh on another thread;
				// result stays "", so the user sees the generic error toast.
				if(strResponse.indexOf("INVALID SERVER ADDRESS") != -1){
					getServerThreadCall();
				} else if (strResponse.equalsIgnoreCase("error"))
				{
					// Any other reply also leaves result as "".
					result = mContext.getString(R.string.ERROR_INVALID_ENCRYPTION_KEY);
				}
			}
			
		} catch (IOException e) {
			// String.valueOf keeps a null message from throwing. The maintenance text is a marker
			// that onEncDefaultTaskCompleted compares against.
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				result = mContext.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception exception) {
			result = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				// Any exception while closing, including when in was never assigned because the
				// connection failed, is ignored.
				in.close();
				bout.close();
				httpConn = null;
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * Sends the parameters as a form-style POST body and returns the response stream, wrapped for
	 * gzip when the server says so. Any IOException is thrown again with its own message, so
	 * configureAccount can still match "Connection refused".
	 */
	private InputStream OpenHttpConnectionForEncConfig(String strUrl,String UserName,String strPassword,String encType,String encPassword) throws IOException {
		  String urlParameters = "";
		  
		try{
			urlParameters= "uid=" +  URLEncoder.encode(UserName, "UTF-8") + "&pwd=" + URLEncoder.encode(strPassword, "UTF-8") + "&enctype=" + URLEncoder.encode(encType, "UTF-8");
			  if(encType.equalsIgnoreCase("private"))
				  urlParameters = urlParameters + "&pvtkey=" + URLEncoder.encode(encPassword, "UTF-8");
			  
		
		        URL url = new URL(strUrl);
		        HttpsURLConnection  connection = (HttpsURLConnection) url.openConnection();
				try{
					// Certificate or key setup errors become IOExceptions carrying the client
					// certificate message. The outer catch rethrows them with that message, and
					// configureAccount reports them as the generic connection error.
					connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
				} catch (CertificateException e) {
					throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyStoreException e) {
					throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyManagementException e) {
					throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}
		        connection.setRequestMethod("POST");
		        // Asking for gzip makes the Content-Encoding check below necessary before the body
		        // is read.
		        connection.setRequestProperty("Accept-Encoding","gzip");
		        connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
		        connection.setUseCaches (false);
		        connection.setDoInput(true);
		        connection.setDoOutput(true);

		        //Send request
		        DataOutputStream wr = new DataOutputStream (connection.getOutputStream ());
		        wr.writeBytes (urlParameters);
		        wr.flush ();
		        wr.close ();

		// Opening the input stream sends the request; connection failures surface here as
		// IOException.
		InputStream iStream = connection.getInputStream();
		
		String contentEncoding = connection.getContentEncoding();				
		if((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")){
			GZIPInputStream gzipInputStream = new GZIPInputStream(iStream);
			
			return gzipInputStream;
		} else {
			return iStream;
		} 
		}
		catch (IOException io){
			// A null message is replaced by the connection-error string so callers always get
			// readable text.
			String ioMsg=io.getMessage();
			if(ioMsg!=null)
			    throw new IOException(ioMsg);
			else
			throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
		}		    
	}
	
	/**
	 * Dismisses the fragment tagged "dialog" if it is showing. When no such fragment exists, the
	 * resulting exception is swallowed, so the call does nothing.
	 */
	public void removeDialog() {
		try {
			DialogFragment frg = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("dialog");
			if (frg.getDialog() != null && frg.getDialog().isShowing())
				frg.dismiss();

		} catch (Exception e) {
		}

	}
	
	private void onEncDefaultTaskCompleted(){
		removeDialog();
		// The activity finishes first, so whichever screen is started next replaces it.
		finish();
		
		String strResult = enctask.getResult();
		boolean isfromsignup=true;
		
		
		Bundle extras = getIntent().getExtras();
		
		if (strResult.equalsIgnoreCase("SUCCESS")) {
			
			final SharedPreferences preferences = getSharedPreferences(
					"IDrivePrefFile", 0);

			String strSync = preferences.getString("syncEnabled", "NO");
			// After a successful configuration, the device id is fetched for the duplicate check
			// and the dedup launch flag is set.
			UtilityWorkManager.getDeviceIDForDuplicateCheck(getApplicationContext());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("launchfromdevicefragmentdedup", true);
			editor.apply();
			// A configuration sync runs only when the stored syncEnabled flag is "YES".
			if (strSync.equalsIgnoreCase("YES")) {
				SyncConfigurationTask syncConfigTask = new SyncConfigurationTask(this.getApplicationContext());
				syncConfigTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);
			}

			// The photo and video counts are reset to "0" in the per-user preferences for the
			// newly configured account.
			SharedPreferences.Editor setnumbers = getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()), 0).edit();
			setnumbers.putString("photoscountinaccount", "0");
			setnumbers.putString("videoscountinaccount", "0");
			setnumbers.commit();

			if(extras == null){

				Intent intent_backupall = new Intent(getApplicationContext(), BackupallActivtiy_New.class);
				intent_backupall.putExtra("isfromsignup",isfromsignup);
				startActivity(intent_backupall);
			}else {

				String shareid = extras.getString("shareid");
				boolean isfrombrowser= extras.getBoolean("isfrombrowser");
				
				// With no extras, or a null or empty shareid, the user goes to the backup screen;
				// with a share id, to the share list. isfrombrowser is always sent as true there.
				if(shareid==null || shareid.equals("")) {
					Intent intent_backupall = new Intent(getApplicationContext(), BackupallActivtiy_New.class);
					intent_backupall.putExtra("isfromsignup",isfromsignup);
					startActivity(intent_backupall);
				}else {
					Intent inten = new Intent(getApplicationContext(),ShareListActivity.class);
					inten.putExtra("shareid", shareid);
					inten.putExtra("isfrombrowser",true);
					startActivity(inten);
				}
			}
				
		} else { 
			
			final SharedPreferences preferences = getSharedPreferences("IDrivePrefFile", 0);

			String strConfigStatus = preferences.getString("configstatus", "");
			SharedPreferences.Editor editor = preferences.edit();
			// clear the username unless the configuration is set
			if (!strConfigStatus.equalsIgnoreCase("set")) {
				editor.putString("username", "");
				editor.commit();
			}

			if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Utility.showLongToast(
						getApplicationContext(), 
						mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (strResult.equalsIgnoreCase(mContext.getResources().getString(R.string.server_error_connection_msg))) {
				Utility.showToast(
						getApplicationContext(),
						mContext.getResources().getString(R.string.server_error_connection_msg));
			} else if (strResult.equalsIgnoreCase(mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
				Utility.showToast(
						getApplicationContext(),
						mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION));
			} else {
				Toast toast = Toast.makeText(
						getApplicationContext(), 
						mContext.getResources().getString(R.string.ERROR), Toast.LENGTH_SHORT);
				toast.show();
			}
		}

	}
	
	/**
	 * Refreshes the server address with the stored credentials on a new plain thread, so
	 * configureAccount does not wait for it.
	 */
	private void getServerThreadCall(){
		Runnable r = new Runnable() {
		    public void run() {
		    	SharedPreferences sp= getSharedPreferences("IDrivePrefFile", 0);
   		    	String strUserName=sp.getString("username", "");
   		    	String strPassword=sp.getString("password", "");
		    	HttpUtils.getServerAddress(strUserName,strPassword, getApplicationContext(), false);    		    	
		    }
		};
		new Thread(r).start();
	}
	
	@Override
	public void onDestroy() {
		
		Utility.hideSoftKeyboard(this);
	
		// Dropping the cached fragment makes the next showDialogFromFragment build a fresh one.
		newFragment = null;
	
	    try {
	    	// Errors from the superclass teardown are logged rather than allowed to crash the app.
	    	super.onDestroy();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	
	/**
	 * Shows the progress dialog under the tag "dialog", which removeDialog looks up. The cached
	 * fragment is reused when it is already showing; otherwise a new one is created and added.
	 * Each show is added to the back stack.
	 */
	public void showDialogFromFragment(int id) {
		try {
			Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
			FragmentTransaction fragmentttransaction;

			// Only the first call creates the fragment with this id; later calls reuse the cached
			// instance.
			if (newFragment == null)
				newFragment = new MyDialogFragment(id, this);

			if (prev != null && prev instanceof MyDialogFragment) {

				if (newFragment.getDialog() != null && newFragment.getDialog().isShowing()) {
					getSupportFragmentManager().beginTransaction().remove(newFragment).commit();
					fragmentttransaction = getSupportFragmentManager().beginTransaction();
					fragmentttransaction.add(newFragment, "dialog");
					fragmentttransaction.addToBackStack(null);
					fragmentttransaction.commit();
				} else {
					newFragment = new MyDialogFragment(id, this);
					fragmentttransaction = getSupportFragmentManager().beginTransaction();
					fragmentttransaction.remove(newFragment);
					fragmentttransaction.add(newFragment, "dialog");
					fragmentttransaction.addToBackStack(null);
					fragmentttransaction.commit();
				}

			} else {
				fragmentttransaction = getSupportFragmentManager().beginTransaction();
				fragmentttransaction.remove(newFragment);
				fragmentttransaction.add(newFragment, "dialog");
				fragmentttransaction.addToBackStack(null);
				fragmentttransaction.commit();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
}
