/*
 * Shows the signed-in account's settings dialog: username, plan, storage use and app version, plus
 * rows for logout, password change, cellular uploads, upgrade, help and problem reports. When the
 * view is created, it fills in cached values from preferences and starts a background task; the
 * task posts the stored credentials to the account-info service and writes the returned quota
 * fields back to preferences. On completion, updateQuota reads the task's result string and either
 * redraws the quota line or handles the error, which can wipe local data. The upgrade and report
 * flows each open a helper dialog and resume in a callback (onTokenReceived, onConfirmed,
 * onTargetChosen). The instance is retained across configuration changes, so tasks and fields
 * outlive a recreated view.
 */
package com.dordero.android.idriveonline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.GetTokenTask;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.ShareTargetFragment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class AccountSettingsDialog extends BaseDialogFragment implements View.OnClickListener, GetTokenTask.ResultListener, ConfirmDialogFragment.ConfirmListener, ShareTargetFragment.TargetListener{

	/**
	 * Click targets and value views are looked up in onCreateView and only valid while the view
	 * exists.
	 */
	private ImageButton logoutButton;
	
	private TextView usernameText;		
	private TextView planText;
	private TextView usedQuotaText;
	private TextView appVersionText;
	
	private RelativeLayout changePasswordRow;
	private RelativeLayout uploadNetworkRow;
	private RelativeLayout upgradeAccountRow;
	private RelativeLayout helpRow;
	private RelativeLayout reportProblemRow;
	
	private CheckBox cellularCheckBox;
	
    /**
     * Tag shared by the share-target chooser and the change-password and logout dialogs;
     * showEmailDialog and dismissSettingDialog find fragments by it.
     */
    private static final String TAG_DIALOG = "dialog";
    /**
     * Tag under which the upgrade progress dialog is shown, so removeUpgradeFragment can find and
     * remove it when the token arrives.
     */
    private static final String TAG_UPGRADE = "upgrade";
	
	private View rootView;
	private Context context;	
	private SharedPreferences uploadPrefs;	
	private SharedPreferences prefs;
	
	/**
	 * Set in onCreateView and read back by updateQuota; cleared when the dialog logs out or its
	 * view is destroyed.
	 */
	private AccountInfoTask accountInfoTask;
	private String pendingMessage = "";
	String totalQuota = "";
	String appVersion;
	String username = "";
	String playType;
	String defaultPlan = "";
	String usedQuota = "";	
	String accountType = "";
	GetTokenTask upgradeTask;
	/**
	 * Only set by a successful onTokenReceived, so onConfirmed passes null if it runs before a
	 * token has arrived.
	 */
	String upgradeToken;
	
	/**
	 * Holds the device-info text between reportProblem and onTargetChosen, because the mail target
	 * is picked in a separate dialog.
	 */
	private String reportText; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Retaining the instance keeps fields and running tasks across rotation; onDestroyView
    	// pairs with this to stop the retained dialog from being dismissed.
    	setRetainInstance(true);		
    }
    
    
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = requireActivity().getApplicationContext();
		prefs = AppPrefs.getPreferences();

		if (getDialog() != null) {
			getDialog().setTitle(R.string.settings);
			getDialog().setCancelable(true);
			getDialog().setCanceledOnTouchOutside(false);			
		}						
						
		rootView = inflater.inflate(R.layout.accountinfo, container, false);						
		
		usernameText = (TextView) rootView.findViewById(R.id.id_username_val);				
		planText = (TextView) rootView.findViewById(R.id.id_plan_val);		
		usedQuotaText = (TextView) rootView.findViewById(R.id.id_usedquota_val);		
		appVersionText = (TextView) rootView.findViewById(R.id.id_appversion_val);
		logoutButton = (ImageButton) rootView.findViewById(R.id.btn_logout);
		changePasswordRow = (RelativeLayout) rootView.findViewById(R.id.id_row_changepwd);
		uploadNetworkRow = (RelativeLayout) rootView.findViewById(R.id.id_row_uploadnetwork);
		upgradeAccountRow = (RelativeLayout) rootView.findViewById(R.id.id_row_upgrade_acct);
		helpRow = (RelativeLayout) rootView.findViewById(R.id.id_row_help);
		cellularCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_cellular);
		reportProblemRow = (RelativeLayout) rootView.findViewById(R.id.id_row_reportproblem);
		
		logoutButton.setOnClickListener(this);
		changePasswordRow.setOnClickListener(this);
		uploadNetworkRow.setOnClickListener(this);
		upgradeAccountRow.setOnClickListener(this);
		helpRow.setOnClickListener(this);
		reportProblemRow.setOnClickListener(this);
		
		// The cached account type decides upgrade visibility; a value equal to "S" in any case
		// hides the upgrade row.
		accountType = prefs.getString("accounttype", accountType);
		if (accountType.equalsIgnoreCase("S")) {
			upgradeAccountRow.setVisibility(View.GONE);
		}
		username = prefs.getString("username", "");								
		usernameText.setText(username);
		playType = prefs.getString("playtype", "");
		planText.setText(playType);							
		appVersion = AppUtils.getVersionName(requireActivity().getApplicationContext());
		appVersionText.setText(appVersion+"");
		totalQuota = prefs.getString("totalquota", "");
		usedQuota = prefs.getString("usedquota", "");
		uploadPrefs = requireActivity().getSharedPreferences(AppUtils.getPrefsName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE);    		
		uploadPrefs.getBoolean("Autocameraupload", false);
		String uploadMethod = uploadPrefs.getString("UploadMethod", "");		
		// The checkbox mirrors the stored upload method: "wifi+data", as written by the
		// upload-network click, contains "data" and checks it, while "wifi" or an empty value
		// leaves it unchecked.
		if(uploadMethod.contains("data")) {			
			cellularCheckBox.setChecked(true);
		}
		else	cellularCheckBox.setChecked(false);
		
		// make upload over network row invisible in case not supported		
		if (!AppUtils.hasSmsSupport(requireActivity().getApplicationContext())) {
			uploadNetworkRow.setVisibility(View.GONE);
		}
		
		// No cached quota yet (empty or "0") shows a loading text until the background task
		// finishes; otherwise the cached numbers are formatted at once, e.g. used + "of" text +
		// total.
		if (totalQuota.equals("") || totalQuota.equals("0")) {
			usedQuotaText.setText(R.string.MESG_LOADING);
		}
		else {			
			totalQuota = AppUtils.formatFileSize(totalQuota);				
			usedQuota = AppUtils.formatByteSize(usedQuota);			
			usedQuotaText.setText(usedQuota+getResources().getString(R.string.of)+totalQuota);
		}
		
		// Passing this dialog lets the task call updateQuota on completion.
		accountInfoTask = new AccountInfoTask(this);
		accountInfoTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
		return rootView;
	}
    
    
    /**
     * Runs the account request off the UI thread and keeps its outcome as a string: "SUCCESS", an
     * error text, or null when a server-address refresh was started instead.
     */
    private class AccountInfoTask extends BackgroundTask<Void, Void, Void> {
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// Without internet the result is the localized no-connection text, which updateQuota
			// shows through its default toast branch.
			if (AppUtils.isInternetReachable(context)) accountInfo = fetchAccountInfo();
			else accountInfo = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			return null;
		}
		
		private String accountInfo;
		private AccountSettingsDialog owner;
		
		public AccountInfoTask(AccountSettingsDialog owner){
			this.owner = owner;
		}
		
		public String getResult(){
			return accountInfo;
		}
		
		@Override
		protected void onPostExecute(Void param){
			super.onPostExecute(param);
			// updateQuota runs on the UI thread and reads the result back through
			// accountInfoTask.getResult().
			if (owner != null) owner.updateQuota();
		}		
	
	}
	
	/**
	 * Sends the credentials as a URL-encoded form POST over HTTPS and returns the response body
	 * stream, which the caller must read and close. A null or empty private key omits the pvtkey
	 * field, e.g. body "USERNAME=a&PASSWORD=b" instead of "...&pvtkey=k".
	 */
	private InputStream postAccountRequest(String tmpUrl, String username2, String password2, String encpassword) throws IOException {
		
		InputStream input = null;
		try {
			if (encpassword == null) {
				encpassword = "";
			}
			String postData = "USERNAME="+java.net.URLEncoder.encode(username2,"UTF-8")+"&PASSWORD="+java.net.URLEncoder.encode(password2,"UTF-8");

			if (!encpassword.equals("")) {
				postData = postData+"&pvtkey="+java.net.URLEncoder.encode(encpassword,"UTF-8");
			}

			URL address = new URL(tmpUrl);
			HttpsURLConnection connection = (HttpsURLConnection)address.openConnection();
			try {
				// All four checked errors from building the socket factory become one IOException
				// with the client-certificate message, so callers only handle IOException.
				connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(requireActivity().getApplicationContext()));
			} catch (CertificateException e) {
			    throw new IOException(getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
			   throw new IOException(getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
			    throw new IOException(getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
			    throw new IOException(getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");                          
			// Compression is requested, so the stream is wrapped in a GZIPInputStream below only
			// when the server reports gzip content encoding.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "BackupServiceOnline-Android("+AppUtils.getVersionName(context)+")");
			connection.setUseCaches( false );
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Writing the body before getInputStream is required; the request is only sent and its
			// response read once the output is closed.
			DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
			wr.writeBytes(postData);
			wr.flush();
			wr.close();

			input = connection.getInputStream();
			String encoding = connection.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				input = new GZIPInputStream(input);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e1) {
			// Rethrowing keeps callers' message checks working: a message such as "Connection
			// refused" passes through, and a null message is replaced by the server-connection
			// text.
			String excp = e1.getMessage();
			if (excp!=null)
				throw new IOException(excp);
			else throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		}
		return input;
	}

	
	/**
	 * Builds an HTML fragment with <br> separators because sendReportEmail converts it through
	 * Html.fromHtml.
	 */
	private String buildDeviceInfo() {
		SharedPreferences prefs = AppPrefs.getPreferences();
		String mailBody = "";
		mailBody = mailBody+"UserName : "+(prefs.getString("username", ""))+"<br>";
		mailBody = mailBody+"Version : "+appVersion+"<br>";
		mailBody = mailBody+"Android Api Level : "+android.os.Build.VERSION.SDK_INT+"<br>";
		mailBody = mailBody+"Model Name : "+android.os.Build.MODEL+"<br>";
		return mailBody;
	}
	
	/**
	 * Returns "SUCCESS" after storing fresh account fields in preferences, null after starting a
	 * server-address refresh, or an error text that updateQuota matches against.
	 */
	private String fetchAccountInfo() {
		String resString = "SUCCESS";
		SharedPreferences prefs = AppPrefs.getPreferences();
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		prefs.getString("servername", password);
		String encPasswd = prefs.getString("encpassword", "");

		if (encPasswd != null && !encPasswd.equalsIgnoreCase("")) {
			// A stored private key is decoded before sending; an empty value is passed on as-is
			// and leads postAccountRequest to omit it.
			encPasswd = AppUtils.decodeEncPassword(requireActivity().getApplicationContext(), encPasswd);
		}
		ByteArrayOutputStream bos1 = null;
		InputStream in = null;
		try {								
			in = postAccountRequest("https://app.backupservice.example/backupservice/appjsp/IDELiteAccountInfo.jsp", username, password, encPasswd);
			bos1 = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len = 0;
			// read returns -1 only at end of stream, so the loop copies every chunk, including
			// zero-length reads, into the buffer.
			while((len=in.read(buf)) >= 0){
				bos1.write(buf, 0, len);
			}
			byte[] uploadresponse = bos1.toByteArray();				
			String receivedResponse = new String(uploadresponse,"UTF-8");
			// A blank body is treated as no response instead of being handed to the parser.
			if (receivedResponse.trim().equals("")) {
				return getResources().getString(R.string.ERROR_NO_RESPONSE);
			}
			ResponseParser respParser = new ResponseParser(22, context);										
			respParser.parseXmlString(receivedResponse);

			String loginStatus = respParser.getMessage();
			// Only the first result row is used; a missing row or missing totalquota counts as no
			// response, and nothing is stored.
			if (loginStatus.equalsIgnoreCase("SUCCESS")) {
				ArrayList<Hashtable<String, String>> nlist = respParser.getResults();						
				if (nlist == null || nlist.size() <= 0) return getResources().getString(R.string.ERROR_NO_RESPONSE);
				Hashtable<String, String> hashList =  nlist.get(0);;
				String total_quota =  hashList.get("totalquota");
				String used_quota = hashList.get("usedquota");
				String fcount = hashList.get("fcount");
				String playtype = hashList.get("playtype");
				String enddate = hashList.get("enddate");
				String planCode = hashList.get("planCode");
				if (total_quota == null) return getResources().getString(R.string.ERROR_NO_RESPONSE);								
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("totalquota", total_quota);
				editor.putString("usedquota", used_quota);
				editor.putString("filecount", fcount);
				editor.putString("playtype", playtype);
				editor.putString("enddate", enddate);
				editor.putString("typeofaccount", planCode);
				// commit writes synchronously, so the values are in preferences before
				// onPostExecute lets updateQuota read them.
				editor.commit();
																			
			} else {
				if (loginStatus.indexOf("INVALID SERVER ADDRESS") != -1) {
					refreshServerAddress();
					// Null makes updateQuota return without any message while the refresh runs on
					// its own thread.
					return null;
				}
				return respParser.getErrorDesc();
			}

		} catch (ClientProtocolException e1) {
			return context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			// String.valueOf turns a null message into "null", so the contains check cannot throw;
			// a refused connection maps to the maintenance text that updateQuota recognizes.
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {
				return "ACCOUNT IS UNDER MAINTENANCE";
			}		
			return context.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e1) {
			return context.getResources().getString(R.string.ERROR_EXCEPTION);
		}finally {
			
			// Both streams are closed whatever path was taken; close errors are only printed so
			// they cannot replace the returned result.
			try {
				if(in!=null)	{
					in.close();
				}
				if (bos1!= null) {
					bos1.close();
				}				
			} catch (Exception ex) {
				ex.printStackTrace();
			}				
		}
		return resString;
	}
	
	/**
	 * Runs on a new plain thread, so it can be called from the UI thread in updateQuota and from
	 * the background task alike, without blocking either.
	 */
	private void refreshServerAddress() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = AppPrefs.getPreferences();
				String username = prefs.getString("username", "");
				String password = prefs.getString("password", "");										
				
				HttpUtils.getServerAddress2(username, password, requireActivity().getApplicationContext(), false); 
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * The chooser's selected component is set directly on the intent, so the mail opens in that
	 * app with the support address, subject and HTML body prefilled.
	 */
	private void sendReportEmail(String mailBody, ComponentName name) {
		
		Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);				
		sendEmailIntent.setType("text/html");
		sendEmailIntent.setComponent(name);				
		sendEmailIntent.putExtra(Intent.EXTRA_EMAIL,new String[] {"support@backupservice.example"});
		sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.MAIL_SUBJECT));
		sendEmailIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(mailBody));				
		
		try {
			startActivity(sendEmailIntent);
		}
		catch (android.content.ActivityNotFoundException ex) {
		  	AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.NO_EMAIL_CLIENTS_INSTALLED));						
		}
	}	
	
	private void openHelp() {		
		// The settings dialog is closed before the help screen opens.
		dismiss();
		Intent helpIntent = new Intent(requireActivity(), MyHelpActivity.class);
		startActivity(helpIntent);		
			
	}

	private void showChangePasswordDialog() {		
		ChangePasswordDialog changePassDialog = new ChangePasswordDialog();
		changePassDialog.show(getFragmentManager(), "dialog");
	}

	private void reportProblem() {
		
		// Without a network connection, no chooser opens and only the no-internet message is
		// shown.
		if  (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
			reportText = buildDeviceInfo();
			Bundle args = new Bundle();
			args.putString("mail", "yes");							
			showEmailDialog(args);							
		}
		else AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(context));
	}
	
	// handle logout in the dialog itself
	private void logout() {			
		// Stopping the account task first keeps its completion from running after this dialog has
		// been dismissed.
		if (accountInfoTask != null){
			accountInfoTask.cancel(true);
			accountInfoTask = null;
		}
		dismiss();
		FileDialogFragment fileDialog = new FileDialogFragment(15);
		fileDialog.show(getFragmentManager(), "dialog");								
	}

	@Override
	public void onClick(View src) {
		switch(src.getId()) {
			case R.id.btn_logout:
				logout();
				break;
			case R.id.id_row_changepwd: 
				showChangePasswordDialog();
				break;
			case R.id.id_row_help:
				openHelp();
				break;
			case R.id.id_row_uploadnetwork:
				// The row, not the checkbox, handles the click: each tap flips the box and stores
				// the matching method, "wifi" when turning off and "wifi+data" when turning on.
				SharedPreferences.Editor editor = requireActivity().getSharedPreferences(AppUtils.getPrefsName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE).edit();
				if(cellularCheckBox.isChecked()) {
					cellularCheckBox.setChecked(false);
					editor.putString("UploadMethod", "wifi");
					editor.commit();
				}
				else {
					cellularCheckBox.setChecked(true);
					editor.putString("UploadMethod", "wifi+data");
					editor.commit();
				}
				break;
			case R.id.id_row_reportproblem:
				reportProblem();
				break;
			case R.id.id_row_upgrade_acct: 
				upgradeAccount();
				break;
		}		
	}
	
	private void showEmailDialog(Bundle args) {		
		// Any existing fragment under the same tag is removed in the same transaction, so only one
		// chooser is ever shown under that tag.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(TAG_DIALOG);
		if (prev != null) {
			ft.remove(prev);
		}
		ShareTargetFragment newFrag = new ShareTargetFragment();
		newFrag.setArguments(args);
		// This dialog is set as target fragment so the chooser can report back.
		newFrag.setTargetFragment(this, 4000);
		newFrag.show(ft, TAG_DIALOG);
	}
	
	void upgradeAccount() {
		// The dialog under the upgrade tag is shown before the token task starts, and
		// onTokenReceived removes it by that tag.
		showUpgradeDialog(0);	
		upgradeTask = new GetTokenTask(requireActivity().getApplicationContext(), this);
		upgradeTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, "upgrade");
	}

	
	void showUpgradeDialog(int mode) {
		
		ConfirmDialogFragment newFrag = new ConfirmDialogFragment(mode,this);
		newFrag.show(getFragmentManager(), TAG_UPGRADE);
	}

	@Override
	public void onConfirmed() {
		openDesktopAuth(upgradeToken);		
	}

	/**
	 * Called once the account task ends; null from the task means a refresh is already underway,
	 * so nothing is shown.
	 */
	public void updateQuota() {

		String resString = accountInfoTask.getResult();				
		if (resString == null) {
			return;
		}
		if (resString.equalsIgnoreCase("SUCCESS")) {			
			// These locals shadow the fields and reread the values just stored by
			// fetchAccountInfo.
			String totalQuota = prefs.getString("totalquota", "");
			String usedQuota = prefs.getString("usedquota", "");
			totalQuota = AppUtils.formatFileSize(totalQuota);				
			usedQuota = AppUtils.formatByteSize(usedQuota);			
			usedQuotaText.setText(usedQuota+getResources().getString(R.string.of)+totalQuota);
		}
		else {
			Toast toast = null;
			// Order matters: each error is tested in turn and the first match wins. Credential,
			// cancelled, blocked, not-configured and authentication errors delete all local data.
			// Branches that set toast show it at the end; the others return after their own
			// message.
			if (resString.toLowerCase().contains("invalid username or password") || resString.equalsIgnoreCase("INVALID PASSWORD") || resString.equalsIgnoreCase("INVALID USER")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SettingDialogFragment - > onQuotaTaskCompleted() :: "+ resString);
				AppUtils.deleteAllData(requireActivity());
				toast = Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT);				
			}
			else if (resString.equalsIgnoreCase("you are trying to access a canceled account.")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SettingDialogFragment - > onQuotaTaskCompleted() 1:: "+ resString);
				AppUtils.deleteAllData(requireActivity());
				toast = Toast.makeText(requireActivity().getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT);
			}
			else if (resString.contains("ACCOUNT IS BLOCKED")) {	
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SettingDialogFragment - > onQuotaTaskCompleted() 2:: "+ resString);
				AppUtils.deleteAllData(requireActivity());
				toast = Toast.makeText(requireActivity().getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT);				
			}
			else if (resString.contains("INVALID SERVER ADDRESS")) {
				refreshServerAddress();
				return;
			}
			else if (resString.contains("ACCOUNT NOT YET CONFIGURED")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SettingDialogFragment - > onQuotaTaskCompleted() 3:: "+ resString);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
				return;
			}
			else if (resString.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SettingDialogFragment - > onQuotaTaskCompleted() 4:: "+ resString);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
				return;
			}
			else if (resString.contains("Your account is temporarily unavailable")) {				
				AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));				
				return;
			} else if (resString.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));				
				return;
			} else if (resString.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));				
				return;
			} else {
				// Any unmatched text, including the no-internet string, is shown as a short toast.
				toast = Toast.makeText(requireActivity().getApplicationContext(), resString, Toast.LENGTH_SHORT);
			}
			toast.show();	
		}
	}
	
	public void openDesktopAuth(String id) {

		// The token is appended to the query unencoded, and ACTION_VIEW hands the address to
		// whatever app opens web links.
		String authUrl="https://www.backupservice.example/backupservice/desktop/Auto?token="+id;		
		Intent authIntent = new Intent(Intent.ACTION_VIEW);						
		authIntent.setData(Uri.parse(authUrl));
		startActivity(authIntent);

	}

	
	/**
	 * Despite its name, dismisses the chooser under the shared dialog tag, not this dialog; any
	 * failure is ignored.
	 */
	public void dismissSettingDialog() {
		try {
			DialogFragment frag = (DialogFragment)getFragmentManager().findFragmentByTag(TAG_DIALOG);
			if (frag != null)
				frag.dismiss();
		} catch (Exception e) {}
	}


	@Override
	public void onTokenReceived(String token) {
		
		String tokenResponse = token;
		removeUpgradeFragment();
		String message = "";
		String key = "";
		// The token is read as "KEY:message", e.g. "SUCCESS:abc" stores and opens "abc"; only the
		// text between the first and second colon becomes the message. A response without a colon
		// is ignored after the progress dialog is removed.
		if (tokenResponse.indexOf(":") != -1) {
			String []tokens = tokenResponse.split(":");
			message = tokens[1];
			key = tokens[0];
							
			if (key.equalsIgnoreCase("SUCCESS")) {
				upgradeToken = message; 
				openDesktopAuth(tokens[1]);
			}
			else {								
				// Maintenance and server-connection errors show their localized texts; any other
				// failure shows the server's message as it stands.
				if (message.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {						
					AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				}
				else if (message.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {						
					AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
				}
				else {
					AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), message);					
				}
			}
		}		
	}


	void removeUpgradeFragment() {
		Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag(TAG_UPGRADE);
		if (prev != null) {
			requireActivity().getSupportFragmentManager().beginTransaction().remove(prev).commit();
		}
	}
	
	@Override
	public void onDestroyView(){

		// Both tasks are stopped here; clearing the upgrade task's listener keeps a late token
		// from reaching a dialog whose view is gone.
		if (accountInfoTask != null){
			accountInfoTask.cancel(true);
			accountInfoTask = null;
		}
		if(upgradeTask != null){
			upgradeTask.cancel(true);
			upgradeTask.setListener(null);
		}
		// For a retained instance, clearing the dismiss message keeps view destruction during a
		// configuration change from dismissing the dialog.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onTargetChosen(Intent intent) {
		// The chooser is closed before the mail intent starts, and reportText was filled by
		// reportProblem beforehand.
		dismissSettingDialog();
		sendReportEmail(reportText, intent.getComponent());			
	}

}
