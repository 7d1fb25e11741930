package com.dordero.android.idriveonline.settings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Telephony;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;
import androidx.core.preference.PreferenceFragment;
import androidx.loader.app.LoaderManager;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.UpgradeDialogFragment;
import com.dordero.android.idriveonline.billing.IDriveBillingHelper;
import com.dordero.android.idriveonline.billing.IDriveProductPurchase;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import de.jockels.open.Environment2;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

@SuppressWarnings("deprecation")
public class SettingsPreferenceFragment extends PreferenceFragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface,
		UpgradeDialogFragment.ConfirmationDialogFragmentInterface, ExportDialogFragment.ExportInterface,
		Preference.OnPreferenceClickListener {

	private boolean openMailIntent = false;
	public Context mContext;
	public int SUMMARY_DEFAULT_COLOR = Color.parseColor("#758baa");
	private SharedPreferences settings;
	private String isPasscodeLockEnabled = "";
	private GetQuotaTask getQuotaTask;
	private LoginTask loginTask;
	private Thread revertQuotaThread;
	private String content;
	private String acctype = "";
	CheckBoxPreference passcode;
	private static String syncEnabled = "";
	Preference uplquality;
	Preference dateFormat;
	IDriveBillingHelper idHelper;
	Preference downloadpath;
	Preference automaticbackup;
	Preference batterycheck; // battery saver
	PreferenceCategory category, category_restore;
	Preference defaultSmsApp;
	Date end_puchase_date = null;
	public Date current_date = null;
	public Long lPurchaseDateVal = 0L;
	Long lLastSevendayVal = 0L;

	// Message obj 0 is sent when logging out starts
	Handler fetchHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (((Integer) msg.obj).equals(0)) {
				showDialogFromFragment(31);
			}
		}
	};

	/**
	 * True once the current time reaches 7 days before the stored end date, and stays true after
	 * the end date has passed. Only YMOB and YMOBUN accounts qualify, and the fields current_date,
	 * end_puchase_date and lPurchaseDateVal are overwritten as a side effect.
	 */
	public boolean shouldPromptUserForUpgrade() {
		// Fixed English locale keeps parsing of the digits in yyyy-MM-dd independent of the device
		// locale.
		Locale locDefault = new Locale("en");
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				locDefault);
		boolean iResult = false;

		SharedPreferences sharedpreferences = mContext.getSharedPreferences(
				"IDrivePrefFile", 0);
		String sEndDate = sharedpreferences.getString("enddate", "");
		String sAccType = sharedpreferences.getString("accounttype", "");
		if (sAccType.equalsIgnoreCase("YMOB")
				|| sAccType.equalsIgnoreCase("YMOBUN")) {
			if (!sEndDate.equals("")) {
				try {
					current_date = new Date();

					// Parsed as local midnight of that day. An unparsable date is only printed, so
					// the method returns false.
					end_puchase_date = sdf.parse(sEndDate);
					lPurchaseDateVal = end_puchase_date.getTime();
					// 7*24*60*60*1000 = 604,800,000 ms, which still fits in int before widening to
					// long.
					lLastSevendayVal = lPurchaseDateVal - (7 * 24 * 60 * 60 * 1000);
					if (current_date.getTime() >= lLastSevendayVal) {
						iResult = true;
					}
				} catch (ParseException e) {					
					e.printStackTrace();			
				}
			}
		}
		return iResult;
	}

	//To revert the quota Of the user
	public void revertQuota() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				revertUserQuota();

			}
		};

		revertQuotaThread = new Thread(runnable);
		revertQuotaThread.start();

	}

	private void revertUserQuota() {
		SharedPreferences sharedpreferences = mContext.getSharedPreferences(
				"IDrivePrefFile", 0);
		ByteArrayOutputStream bout = null;
		InputStream in = null;
		String userName = sharedpreferences.getString("username", "");
		String pass = sharedpreferences.getString("password", "");
		String encpass = sharedpreferences.getString("encpassword", "");
		String optionId = sharedpreferences.getString("optionid", "");

		if (!encpass.equalsIgnoreCase("")) {
			// Called only when an encrypted password is stored.
			Utility.getDecryptedPvtKey(mContext, encpass);
		}
		try {

			String strURL = "https://app.vendor.example/appjsp/InappCancel.jsp";

			in = OpenHttpConnectionForRevertquota(strURL, userName, pass,optionId);
			String xmldata = "";
			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int length;
			String response = "";
			// Reads until end of stream. read returns 0 only for an empty buffer, so the loop
			// cannot spin on 0.
			while ((length = in.read(buffer)) >= 0) {
				bout.write(buffer, 0, length);

			}
			byte[] responseArray = bout.toByteArray();

			xmldata = new String(responseArray, "UTF-8");

			if (xmldata.trim().equals("")) {
				getResources().getString(
						R.string.ERROR_NO_RESPONSE);
			} else {
				XMLParser parser = new XMLParser(
						28, mContext);

				parser.parseDocument(xmldata);
				response = parser.getResponse();
			
				// Only SUCCESS is reported back, through myrevertHandler with "result" set in the
				// message data.
				if (response.equalsIgnoreCase("SUCCESS")) {
						Message msg = Message.obtain();
						Bundle b = new Bundle();
						b.putString("result", "SUCCESS");
						msg.setData(b);
						myrevertHandler.sendMessage(msg);
					
				} else if (response.contains("INVALID SERVER ADDRESS")) {
					// A server-address error hands off to getServerThreadCall with true.
					getServerThreadCall(true, mContext);

				} else {
					parser.getErrorMessage();
				}

			}

		} catch (ClientProtocolException e) {
			getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);

		} catch (IOException e) {
			if (!e.getMessage().contains("Connection refused")) {
				getResources().getString(
						R.string.server_error_connection_msg);
			}

		}

		catch (Exception e) {
			getResources()
					.getString(R.string.ERROR_EXCEPTION);
		} finally {

			// Both streams are closed here on every path. A failure while closing is only printed.
			try {
				if (in != null) {
					in.close();
				}
				if (bout != null)
					bout.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends the credentials and option id as a form-encoded POST and returns the response body
	 * stream, un-gzipped when needed. The caller owns and must close the returned stream.
	 */
	private InputStream OpenHttpConnectionForRevertquota(String urlString,
			String username, String pass,String optionId) throws IOException,
			ClientProtocolException {
		InputStream in = null;

		try {
			// setting the request parameters
			String data = "";

			data += "USERNAME="
					+ URLEncoder.encode(username, "UTF-8");
			// Every value is URL-encoded, so the body is pure ASCII and writeBytes, which keeps
			// only the low byte of each char, loses nothing.
			data += "&PASSWORD=" + URLEncoder.encode(pass, "UTF-8");
			data += "&OPTIONID=" + URLEncoder.encode(optionId, "UTF-8");

			URL url = new URL(urlString);
			HttpsURLConnection httpConn = (HttpsURLConnection) url
					.openConnection();

			try {
				SSLSocketFactory sslsocket=Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext());
				httpConn.setSSLSocketFactory(sslsocket);

			} catch (CertificateException e) {
				throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {

				throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
			}

			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");

			httpConn
					.setRequestProperty(
							"User-Agent",
							"IDriveOnline-Android("
									+ Utility.getVersionName(mContext) + ")");

			httpConn.setUseCaches(false);

			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(
					httpConn.getOutputStream());
			dos.writeBytes(data);

			dos.flush();

			dos.close();

			in = httpConn.getInputStream();
			String encoding = httpConn.getContentEncoding();

			// The body is unwrapped only when the server actually answered with gzip, despite the
			// gzip request header.
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String errorMessage = e.getMessage();
			
			// A null message is replaced so callers can always inspect getMessage.
			if (errorMessage != null) {
				throw new IOException(errorMessage);
			} else {				
				errorMessage = mContext.getResources().getString(R.string.server_error_connection_msg);
				throw new IOException(errorMessage);
			}
		}
		return in;

	}
	
	public void makeRequestToServerForDBUpdate(final boolean isSync,final String pvt,final String accountType) {
		 
		 // Dialog 1 and the orientation lock are set on the calling thread before the background
		 // work starts.
		 showDialogFromFragment(1);
		 stopOrientation(true);
		 Runnable runnable = new Runnable() {
			 
			 @Override
			 public void run() {
				
				String responseStr = updateServerDB(isSync,pvt,accountType);
				if(!responseStr.equalsIgnoreCase("SUCCESS")){
					int counter = 0;
					// updateServerDB is called at most three times in total: once, then up to two
					// retries until a case-insensitive SUCCESS.
					while(!responseStr.equalsIgnoreCase("SUCCESS")){
						
						responseStr = updateServerDB(isSync,pvt,accountType);
					
						if(++counter >= 2){ //at most two retries
							break;
						}
					}
				}
			}
		};
		new Thread(runnable).start();
	 }

	boolean verifyDeveloperPayload(IDriveProductPurchase purchase) {
		String payload = purchase.getDeveloperPayload();
		String userName = mContext.getSharedPreferences("IDrivePrefFile", 0).getString("username", "");
		// The purchase is accepted only if the decrypted payload equals the stored username,
		// ignoring case.
		if (userName.equalsIgnoreCase(Utility.getDecryptedVAl(mContext, payload))) {
			return true;
		}
		return false;
	}

    public void upgradeAccount(){
			SharedPreferences sharedpreferences = mContext.getSharedPreferences(
					"IDrivePrefFile", 0);
			String userName = sharedpreferences.getString("username", "");
			String pass = sharedpreferences.getString("password", "");

				// Uses the stored username and password. The task is kept in loginTask.
				loginTask = new LoginTask(SettingsPreferenceFragment.this);
				loginTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								userName, pass);
	
    }
	
	@Override
	public void onStart() {
	
		super.onStart();

	}

	@Override
	public void onResume() {

		super.onResume();
		
		// Amazon devices use Amazon in-app purchasing. Other devices use the billing setup or
		// purchase check below.
		if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {			
			// "F" marks a free account. Only free accounts request the user id and item data for
			// the upgrade product.
			if (!acctype.equals("")  &&  acctype.equalsIgnoreCase("F")) {
			    PurchasingManager.initiateGetUserIdRequest();
				
			    Set<String> productSkus = new HashSet<String>();
			    productSkus.add("idriveunltd");
			    PurchasingManager.initiateItemDataRequest(productSkus);
			}else{	
				//hiding Upgrade menu for non-free user
				hideUpgradeIcon(true);
			}
		}else {		
						
			if (!acctype.equals("")  &&  acctype.equalsIgnoreCase("F")) {
				try {
					// Setup failures are only printed, so the rest of resume still runs.
					setUpInAppPurchase();
				} catch (Exception e) {				
					e.printStackTrace();
				}
			}else{
					CheckInAppPurchase();                 //to check whether the user Purchased the prod
				}			
		}

		// Stays empty when secondary storage is not mounted or the lookup throws. The pre-KitKat
		// branch relies on this.
		String sSDCard = "";
		try {
			Environment2.updateDevices();
			if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted")) {
				sSDCard = Environment2.getSecondaryExternalStorageDirectory()
						.getAbsolutePath();
			} else {
				sSDCard = "";
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			sSDCard = "";
		}

		//restore category
		if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.KITKAT ) {
			
			// From KitKat the download path row is always removed, and the restore category shows
			// only the default SMS app row on SIM-capable devices.
			category_restore.removePreference(downloadpath);

			boolean isPhoneSupports = Utility
					.whetherDeviceSupportsSim(mContext);

			if (isPhoneSupports) {
				// To show Default Messaging
				try {
						category_restore.addPreference(defaultSmsApp);
					
					String mSmsPackage = Telephony.Sms
							.getDefaultSmsPackage(mContext);
					String mGetPackageName = mContext.getPackageName();

					// A null default SMS package is treated the same as this app already being the
					// default.
					if (mSmsPackage == null
							|| mSmsPackage.equals(mGetPackageName)) {
						
						setSummaryText(defaultSmsApp,mContext.getResources()
								.getString(R.string.revert_to_default),SUMMARY_DEFAULT_COLOR);
					} else {
						
						setSummaryText(defaultSmsApp,mContext.getResources()
								.getString(R.string.makeidrive_default_torestoresms),SUMMARY_DEFAULT_COLOR);

					}

				} catch (Resources.NotFoundException e) {				
					e.printStackTrace();
				}
			}else{
				
				try {
					PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferencescreen");
					PreferenceCategory category =  (PreferenceCategory) findPreference("restore");

					 if (category != null) 
						 preferenceScreen.removePreference(category);//remove the category 
						 				 
				} catch (Exception e) {
						e.printStackTrace();
				}
				
			}
			
	}else  
	
		{
			 // Before KitKat the restore category shows only the download path, and only when a
			 // secondary card is mounted. Otherwise the whole category is removed.
			 category_restore.removePreference(defaultSmsApp);
			 if(!sSDCard.equals(""))
				 category_restore.addPreference(downloadpath);
			 else
				 
				 try {
					 
					PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferencescreen");//landing Page
					PreferenceCategory category =  (PreferenceCategory) preferenceScreen.findPreference("restore");

					 if (category != null) 
						 preferenceScreen.removePreference(category);//remove the category 
						 				 
				} catch (Exception e) {
						e.printStackTrace();
				}			   
			
		}

		// Check internet connectivity before making rest calls
		if (Utility.isOnline(mContext) == true) {

			getQuotaTask = new GetQuotaTask(this);
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				getQuotaTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				getQuotaTask.execute();
			}
			
			// syncEnabled is static, so once it is "yes" no instance in this process runs the sync
			// check again.
			if (!syncEnabled.equalsIgnoreCase("yes")) {

				SyncCheckTask isSyncCheckTask = new SyncCheckTask(mContext);
				if (android.os.Build.VERSION.SDK_INT >= 14) {
					isSyncCheckTask
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					isSyncCheckTask.execute();
				}
			} 
		}else{
			Utility.showToast(mContext, Utility.getNoInternetErrorMessage(mContext));
				
		}
		
		// If the key is missing, the previous field value is kept. Any case of "y" checks the box.
		isPasscodeLockEnabled = settings.getString("passcode",isPasscodeLockEnabled);
		if(isPasscodeLockEnabled.equalsIgnoreCase("y")){
			passcode.setChecked(true);
		}else{
			passcode.setChecked(false);
		}
		
	}

	@Override
	public void onStop() {
	
		super.onStop();

	}
	
	@Override
	public void onPause() {
	
		super.onPause();
	}

	public void logOutFromApp() {
		
			// Runs off the calling thread. The handler shows the logout dialog before GCM
			// unregistration and data deletion.
			Runnable runnable = new Runnable() {
				public void run() {
				AppLogger.log(mContext, "Logging out....");
				Message msg = new Message();
				msg.obj = 0;
				fetchHandler.sendMessage(msg);
				unregisterGCM();

				Utility.deleteAlldata(mContext);
				Message msg1 = new Message();

				msg1.obj = 1;
				fetchHandler.sendMessage(msg1);
				// The thread may outlive the fragment, so the activity is finished only while the
				// fragment is still attached.
				if (isAdded() && (getActivity() != null)) {
					getActivity().finish();
				}
			}
		};
		new Thread(runnable).start();

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case 4000: {
			if (data != null) {
				// With openMailIntent set, result code 123 shows dialog 1 instead of opening the
				// mail intent. A null data intent is ignored.
				if(openMailIntent && resultCode == 123){
					showDialogFromFragment(1);
				}else{
			 openMailIntent(content, data.getComponent());
				}
			}
		}
			break;
		
		case 333: {
			setAutomaticBackupSummaryText();
			
		}
		break;
		
		case 201: {
			// -1 is Activity.RESULT_OK.
			if (resultCode == -1) {
				setSummaryText(defaultSmsApp,mContext.getResources().getString(
						R.string.makeidrive_default_torestoresms),SUMMARY_DEFAULT_COLOR);
			}
			
			// Both flags are reset whatever the result.
			IDriveApplication.isAppWentToBg = false;
			IDriveActivity.isBackPressed=false;
		}
		break;
		
		case 200: {
			if (resultCode == -1) {
				
				setSummaryText(defaultSmsApp,mContext.getResources().getString(
						R.string.revert_to_default),SUMMARY_DEFAULT_COLOR);
				} else
				Toast.makeText(mContext, R.string.makeidrive_default_torestoresms,
						Toast.LENGTH_LONG).show();

			IDriveApplication.isAppWentToBg = false;
			IDriveActivity.isBackPressed=false;
		}
		break;
		
			case 10001:
				  // Forwarded only after the billing helper has been created.
				  if (idHelper!= null) {
					  idHelper.handleActivityResult(requestCode, resultCode, data);
				}
				break;
				
		}
		// Reached for every request code, including ones not handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * To set the Summary String
	 */
	private void setAutomaticBackupSummaryText() {
		SharedPreferences prefs = mContext.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
	
		// Presence of the key decides, not its value. Backuponcharge wins over Schedulebackup.
		if (prefs.contains("Backuponcharge"))	{
			setSummaryText(automaticbackup,mContext.getResources().getString(
					R.string.backup_settings_summary_backup_on_charge),SUMMARY_DEFAULT_COLOR);
		}  
		else if (prefs.contains("Schedulebackup")) {
			setSummaryText(automaticbackup,mContext.getResources().getString(
					R.string.backup_settings_summary_schedule_backup),SUMMARY_DEFAULT_COLOR);
		} else {
			setSummaryText(automaticbackup,getResources().getString(
					R.string.backup_settings_summary),SUMMARY_DEFAULT_COLOR);
		}
	}
	
	
	public void setSummaryText(Preference pref, String summary, int summaryColor) {
		// Set the summary
		SpannableString spanSummary = new SpannableString(summary + "");
		// The colour covers the whole summary. Unlike the variants below, pref must not be null
		// here.
		spanSummary.setSpan(new ForegroundColorSpan(summaryColor), 0,
				spanSummary.length(), 0);
		pref.setSummary(spanSummary);
	}
	
	public void setSummaryTextUploadQuality(String summary, int summaryColor) {
		// Set the summary
		SpannableString spanSummary = new SpannableString(summary + "");
		spanSummary.setSpan(new ForegroundColorSpan(summaryColor), 0,
				spanSummary.length(), 0);
		if(uplquality!=null)
		uplquality.setSummary(spanSummary);
	}
	public void setSummaryTextDateFormat(String summary, int summaryColor) {
		// Set the summary
		SpannableString spanSummary = new SpannableString(summary + "");
		spanSummary.setSpan(new ForegroundColorSpan(summaryColor), 0,
				spanSummary.length(), 0);
		if(dateFormat!=null)
		dateFormat.setSummary(spanSummary); 
	}
	public void setSummaryTextDownloadPath(String summary, int summaryColor) {
		// Set the summary
		SpannableString spanSummary = new SpannableString(summary + "");
		spanSummary.setSpan(new ForegroundColorSpan(summaryColor), 0,
				spanSummary.length(), 0);
		if(downloadpath!=null) {
		downloadpath.setSummary(spanSummary);
		}
	}
	
	
	public void setSummaryTextBatterySaver(String summary, int summaryColor) {
		// Set the summary
		SpannableString spanSummary = new SpannableString(summary + "");
		spanSummary.setSpan(new ForegroundColorSpan(summaryColor), 0,
				spanSummary.length(), 0);
		if(batterycheck!=null)
		batterycheck.setSummary(spanSummary);		
	}
	
}
