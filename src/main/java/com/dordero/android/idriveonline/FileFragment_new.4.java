package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.android10.UpdateUniqueIDInterface;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.instagram.DeleteInstagramBackupRequest;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.tasks.AddNickNameTask;
import com.dordero.android.idriveonline.tasks.DeleteDeviceFolderTask;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DeleteFacebookBackupRequest;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FolderDetailsTask;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import org.apache.http.client.ClientProtocolException;

/**
 * Fragment for the file list. It handles nickname changes, device-folder deletes and the
 * account-quota check. It stands in as the callback for the many task and dialog interfaces it
 * implements.
 */
@SuppressWarnings("deprecation")
public class FileFragment_new extends Fragment implements SwipeRefreshLayout.OnRefreshListener,LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace, CopyInterface,RenameInterface,
CommonShareInterface,ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface,MoveInterface, DownloadProcessInterface,
PagerFragmentNew.UpdateListAdapterInterface,GetTokenTask.GetTokenTaskInterface,AddNickNameInterface,DeleteDeviceFolderInterface,UpdateUniqueIDInterface{

	Activity act;
	Context context;
	OnItemSelectedListener mListener;
	/**
	 * The host activity must implement this, or onAttach throws ClassCastException.
	 */
	public interface OnItemSelectedListener {
		
		public void onItemSelected(int strPreType, String strTxtSelectedDir, String strSelectedTab, String strTopFolderName, String strSelectbkpdr);
		public void removePager1();
		public void updatePagerFragment(int pagerNumber,String strPath,String fileName);
		public void updatePagerFragment(int pagerNumber, String strPath);
	}

	public String strSelectedDrivePath = "";

	private AddNickNameTask addNickNameTask;

	GetQuotaTask getQuotaTask;
	private String totalQuota;
	private String usedQuota;
	private String totalspace;
	private String usedspace;
	private SharedPreferences sharedPreferences;
	
	@Override
	public void addNickName(String strSelectedBackupSet,String strSelectedDeviceName,String strChangedNickName,String strSelectedDeviceID) {

		// An empty nickname goes to the else branch and shows ERROR_NICK_NAME_EMPTY. The length
		// test repeats the empty-string test.
		if(!strChangedNickName.equals("") && strChangedNickName.length()>0){

			// A nickname equal to the current device name is rejected before any special-character
			// check or network call.
			if(strSelectedDeviceName.equals(strChangedNickName)){
				Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_NICK_NAME_SAME_EMPTY, 0).show();
			}else if(Utility.checkSpecialCharacters(strChangedNickName)){
				/**check for special characters**/
				Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_NICK_NAME_CHARACTERS_TEXT)+ " < > ` / ? | : * \" .", 0).show();
			}else{
				// Dialog 2 stays up while the task runs. addNickNameTaskCompleted removes it.
				removeDialog(27);
				showDialog(2);
				addNickNameTask = new AddNickNameTask(getActivity(),this);
				addNickNameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,strSelectedBackupSet,strSelectedDeviceName,strChangedNickName,strSelectedDeviceID);
			}
		}else{
			Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_NICK_NAME_EMPTY, 0).show();
		}

	}

	@Override
	public void addNickNameTaskCompleted(String strSelectedBackupSet,String strNickName,String strRes) {

		// The progress dialog is removed before the isFinishing check, so it is dismissed even
		// when no result is shown.
		removeDialog(2);
		if(!act.isFinishing()){
			if(strRes.equalsIgnoreCase("SUCCESS")){
				refreshLoader("",0);
				Toast.makeText(getActivity().getApplicationContext(), R.string.SUCCESS_NICKNAME_FOLDER, 0).show();
			}else if(strRes.equals("")){
				Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_NICKNAME, 0).show();
			}else if (strRes.toLowerCase().contains("invalid username or password") || strRes.equalsIgnoreCase("INVALID PASSWORD")) {
				// Credential, configuration, blocked and cancelled-account replies wipe stored
				// account data through Utility.deleteAlldata. Maintenance, connection and
				// device-ID replies only show a message.
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
			}else if (strRes.contains("INVALID SERVER ADDRESS")) {
				getServerThreadCall();
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
			}else if (strRes.contains("ACCOUNT NOT YET CONFIGURED")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
			}else if(strRes.equalsIgnoreCase("AUTHENTICATION FAILED")){
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			}else if (strRes.contains("ACCOUNT IS BLOCKED")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
			}else if (strRes.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
			}else if(strRes.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
				Utility.showLongToast(getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}else if (strRes.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
			}else if(strRes.equalsIgnoreCase("INVALID DEVICE ID")){
				Utility.showToast(getActivity().getApplication(), getResources().getString(R.string.other_device_folder_deleted));
			}else{
				Toast.makeText(getActivity().getApplicationContext(), strRes, 0).show();
			}

		}
	}

	@Override
	public void deleteDeviceFolder(String strDeviceID,String strDeviceName,String strBackupType) {
		// Dialog 5 is removed at the end of onDeleteDeviceFolderTaskCompleted.
		showDialog(5);
		new DeleteDeviceFolderTask(getActivity(),this,strDeviceID,strDeviceName,strBackupType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDeleteDeviceFolderTaskCompleted(String strTaskResult,String strBkpPath,String strBackupType) {

		// A null result shows no message and only dismisses dialog 5.
		if(strTaskResult !=null && strTaskResult.equalsIgnoreCase("SUCCESS")){

			if(strBackupType.equalsIgnoreCase("FACEBOOK")){
				// Facebook backups find their identifier from the backup path and the device list.
				// Instagram backups read it from a stored preference.
				String strDeviceIdentifier = Utility.getDeviceidentifier(strBkpPath, DeviceList.getDeviceList(act));
				new DeleteFacebookBackupRequest(getActivity().getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,strDeviceIdentifier);
			}else if(strBackupType.equalsIgnoreCase("INSTAGRAM")){

				String strDeviceIdentifier = Utility.getInstagramIdPref(context);
				new DeleteInstagramBackupRequest(getActivity().getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,strDeviceIdentifier);
			}

			// The folder-details refresh is started before the isFinishing check, so it runs even
			// when the activity is closing.
			new FolderDetailsTask(act.getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			if(act.isFinishing())
				return;

			refreshLoader("", 0);
			Toast.makeText(context, R.string.SUCCESS_DELETE_ITEM_SINGLE, 0).show();
		}else if(strTaskResult !=null){
			if(strTaskResult.equalsIgnoreCase("INVALID DEVICE ID")){
				// On INVALID DEVICE ID the local file table for the selected drive is refreshed
				// before the loader reloads.
				Utility.refreshFileTable(strSelectedDrivePath, getActivity().getApplicationContext(), false);
				refreshLoader("", 1);
				Toast.makeText(context, getResources().getString(R.string.other_device_folder_deleted), 0).show();
			}else{
				Toast.makeText(context, strTaskResult, 0).show();
			}
		}
		removeDialog(5);
	}

	/** Fetches the account quota, stores it in the preferences and returns "SUCCESS" or an error message. */
	private String getAccQuota() {

		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences idrivePreferences = getActivity().getSharedPreferences(
				"IDrivePrefFile", 0);
		String strUser = idrivePreferences.getString("idrivesync_username",
				"");
		String strPwd = idrivePreferences.getString("idrivesync_password",
				"");
		idrivePreferences.getString("idrive_sync_server_address", strPwd);
		String strPvtKey = idrivePreferences.getString("encpassword", "");

		if(strPvtKey != null && !strPvtKey.equalsIgnoreCase(""))
			strPvtKey = Utility.getDecryptedPvtKey(getActivity(),strPvtKey);

		String strResult = "";
		byte[] byResult;
		InputStream is = null;
		ByteArrayOutputStream bao = null;
		try {
			is = OpenHttpConnectionForServerAddressForQuota("https://quota.service.example/appjsp/AccountInfo.jsp", strUser, strPwd,strPvtKey);
			bao = new ByteArrayOutputStream();
			byte[] by = new byte[8 * 1024];
			int len = 0;

			// read returns -1 at end of stream. It never returns 0 here because the buffer is
			// non-empty, so the loop cannot spin.
			while ((len = is.read(by)) >= 0) {
				bao.write(by, 0, len);
			}

			byResult = bao.toByteArray();
			String strResponse = new String(byResult, "UTF-8");
			// A blank or whitespace-only body is reported as ERROR_NO_RESPONSE without parsing.
			if (strResponse.trim().equals("")) {
				strResult = getResources().getString(R.string.ERROR_NO_RESPONSE);
				return strResult;
			}
			XMLParser xmlParser = new XMLParser(22,getActivity());
			xmlParser.parseDocument(strResponse);
			String response = xmlParser.getResponse();
			if (response.equalsIgnoreCase("SUCCESS")) {
				ArrayList<Hashtable<String, String>> al = xmlParser
						.getTotalList();
				if (al != null && al.size() > 0) {
					Hashtable<String, String> ht = al.get(0);
					String strTotalQuota = ht.get("totalquota");
					String strUsedQuota = ht.get("usedquota");
					String strFcount = ht.get("fcount");
					String strPlayType = ht.get("playtype");
					String strEndDate = ht.get("enddate");
					String strAccountType = ht.get("planCode");
					// Quota values are written only when totalquota is present in the first parsed
					// record.
					if (strTotalQuota != null) {
						SharedPreferences.Editor prefsEditor = idrivePreferences.edit();
						prefsEditor.putString("synctotalquota", strTotalQuota);
						prefsEditor.putString("syncusedquota", strUsedQuota);
						prefsEditor.putString("syncfilecount", strFcount);
						prefsEditor.putString("playtype", strPlayType);
						prefsEditor.putString("enddate", strEndDate);
						prefsEditor.putString("typeofaccount", strAccountType);
						// commit writes synchronously, so the stored quota is in place before
						// "SUCCESS" is returned.
						prefsEditor.commit();
					} else {
						strResult = getResources().getString(
								R.string.ERROR_NO_RESPONSE);
					}
				} else {
					strResult = getResources().getString(
							R.string.ERROR_NO_RESPONSE);
				}
				strResult = "SUCCESS";
				return strResult;
			} else if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
				// Returns null, not an error string, after starting the server-address lookup.
				getServerThreadCall();
				return null;
			}

			strResult = xmlParser.getErrorMessage();
			return strResult;
		} catch (ClientProtocolException cpe) {

			strResult = getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException ioe) {

			// A refused connection is reported as "ACCOUNT IS UNDER MAINTENANCE". Result handlers
			// match that exact text to show the maintenance message.
			if (ioe.getMessage().contains("Connection refused")) {
				strResult = "ACCOUNT IS UNDER MAINTENANCE";
			}else{
				strResult = getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {

			strResult = getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Both streams are closed even after an early return. A failure while closing is only
			// logged.
			try {
				if (is != null)
					is.close();
				if (bao != null)
					bao.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return strResult;
	}

	private InputStream OpenHttpConnectionForServerAddressForQuota(
			String strurl,String strUser,String strPwd,String strPvtKey) throws IOException,
			ClientProtocolException {
		InputStream is = null;

		try {

			// A null key is treated as empty, so the pvtkey field is left out of the body.
			if(strPvtKey == null)
				strPvtKey = "";

			String strFinalUsername=strUser;
			String strFinalPassword=strPwd;
			// The body is form-encoded. Each value is URL-encoded as UTF-8, so characters such as
			// & or = in a password cannot split fields.
			String data= "USERNAME="+ URLEncoder.encode(strFinalUsername, "UTF-8")+"&"+"PASSWORD="+URLEncoder.encode(strFinalPassword, "UTF-8");
			if(!strPvtKey.equals("")){
				data=data+"&"+"pvtkey="+URLEncoder.encode(strPvtKey, "UTF-8");
			}
			URL url = new URL(strurl);

			HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
			// All four certificate-setup failures become an IOException with the
			// client_certificate_exception text. Callers then handle a single exception type.
			try {
				httpConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
			} catch (CertificateException ce) {
				throw new IOException(
						getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException ne) {
				throw new IOException(
						getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyStoreException ke) {
				throw new IOException(
						getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyManagementException kme) {
				throw new IOException(
						getResources()
								.getString(
										R.string.client_certificate_exception));
			}
			httpConn.setRequestMethod("POST");

			// gzip is only offered. The stream is wrapped further down only when the reply
			// declares gzip encoding.
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setRequestProperty("User-Agent","IDriveOnline-Android("+Utility.getVersionName(context)+")");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());

			wr.writeBytes(data);
			wr.flush();
			wr.close();

			is = httpConn.getInputStream();

			String strContentEncoding = httpConn.getContentEncoding();
			if(strContentEncoding != null && strContentEncoding.equalsIgnoreCase("gzip"))
				is = new GZIPInputStream(is);


			return is;

		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());

		} catch (IOException fe) {

			// Every IOException is rethrown with a non-null message, so callers can call
			// getMessage().contains without a null check. The original stack trace is not kept.
			if (fe.getMessage() != null)
				throw new IOException(fe.getMessage());
			else{

				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
			}
		}
	}

	public void onQuotaTaskCompleted(){

		String strResult = getQuotaTask.getResult();
		if(strResult != null && strResult.equalsIgnoreCase("SUCCESS")) {

			SharedPreferences idrivePreferences = getActivity().getSharedPreferences("IDrivePrefFile", 0);

			// The current field value is the fallback when the preference is absent.
			totalQuota = idrivePreferences.getString("synctotalquota", totalQuota);
			usedQuota = idrivePreferences.getString("syncusedquota", usedQuota);

			// For example, "5368709120" becomes "5.0 GB" and "1572864" becomes "1.5 MB".
			totalspace = getFileSize(totalQuota);
			usedspace = getFileSize(usedQuota);

			// Both quota strings must parse as numbers here. getFileSize tolerates bad input, but
			// parseDouble throws on it.
			Double dbFullQuota = Double.parseDouble(totalQuota);
			Double dbUsedQuota = Double.parseDouble(usedQuota);

			// If a total was recorded when the quota was last exceeded, the quota counts as full
			// until the current total grows beyond that recorded total. Otherwise it counts as
			// full when used is at least total.
			if(idrivePreferences.contains("totalQuotaWhenQuotaExceeded")){
				String strTotalQuota = idrivePreferences.getString("totalQuotaWhenQuotaExceeded", usedQuota);
				Double dbExceededTotalQuota = Double.parseDouble(strTotalQuota);
				if(!(dbExceededTotalQuota < dbFullQuota))
					ForFullQuota();
			}else{
				if(!(dbUsedQuota < dbFullQuota))
					ForFullQuota();	
			}
		}else if (strResult != null && strResult.toLowerCase().indexOf("invalid username or password") != -1 || strResult.equalsIgnoreCase("INVALID PASSWORD") || strResult.equalsIgnoreCase("INVALID USER")){
			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(), R.string.ERROR_PASSWORD_CHANGE, 0).show();
		}else  if (strResult != null && strResult.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))){
			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(), R.string.try_to_access_cancelled_account, 0).show();

		}else if(strResult != null && strResult.indexOf("ACCOUNT IS BLOCKED") !=-1){
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Toast.makeText(getActivity(), R.string.account_blocked, 0).show();
		}else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1){
			getServerThreadCall();
		}else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(), R.string.accountnotyetconfigured, 0).show();
		}else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		}else if(strResult.indexOf("Your account is temporarily unavailable") != -1){
			Utility.showToast(getActivity(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		}else if(strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
			Utility.showLongToast(getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		}else if (strResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
			Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
		}else{
			Toast.makeText(getActivity(), strResult, 0).show();
		}
	}

	/**
	 * Converts a byte count to two decimals with HALF_UP rounding. Exactly 1 GB is not greater
	 * than GB, so 1073741824 gives "1024.0 MB". Unparseable input counts as 0 and gives "0.0 KB".
	 */
	private String getFileSize(String strUsedQuota) {

		BigDecimal bd;
		// 1024^3 = 1073741824 still fits in an int before it is widened to double.
		double GB = 1024 * 1024 * 1024;
		double MB = 1024 * 1024;
		double dFileSize = 0;
		try {
			dFileSize = Double.valueOf(strUsedQuota);
		} catch (Exception e) {
		}
		if (dFileSize > GB) {
			bd = new BigDecimal(dFileSize / GB);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);

			strUsedQuota =  bd.doubleValue() + " GB";
		} else if (dFileSize > MB) {
			bd = new BigDecimal(dFileSize / MB);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);

			strUsedQuota =  bd.doubleValue() + " MB";
		} else {
			bd = new BigDecimal(dFileSize / 1024);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);

			strUsedQuota = bd.doubleValue() + " KB";
		}
		return strUsedQuota;
	}

	/**
	 * Dialog 23 is shown only when the account has not been upgraded. After an upgrade the stored
	 * issyncquotafull flag is reset to "false" instead.
	 */
	private void ForFullQuota(){
		if(!Utility.isAccountUpgraded(getActivity(), usedQuota, totalQuota))
			showUpgradeDialog(23);
		else{
			SharedPreferences addonIssyncQuotaFull = getActivity().getSharedPreferences("IDrivePrefFile",0);
			SharedPreferences.Editor addonSyncPrefsEditor = addonIssyncQuotaFull.edit();
			addonSyncPrefsEditor.putString("issyncquotafull", "false");
			addonSyncPrefsEditor.commit();
		}
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		try {
			act = activity;
			// The cast runs inside the try so a host without the interface gets a clearer
			// ClassCastException message.
			mListener = (OnItemSelectedListener) activity;
			// The application context is kept for toasts and helpers. It outlives the activity
			// reference held in act.
			context = act.getApplicationContext();
		} 
		catch (ClassCastException e) 
		{
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}
	}
}
