/*
 * Checks in the background whether this device is still linked to the stored account, and if so
 * subscribes to a push server and waits for one account event aimed at this phone. onHandleWork
 * calls initiateListening, which starts a thread that runs checkComputerStatus and then
 * listenToPNS. Those two methods fill the shared fields deviceStatus, currentCode and lastPath,
 * and the thread then sends a "0" message to messageHandler. The handler reads currentCode to
 * choose unlink, cancelled-account or password-change handling; each one shows a toast through
 * mainHandler and then resets or wipes local app data. Connectivity broadcasts set networkReady
 * and can start a new check.
 */
package com.dordero.android.jobIntentService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ssl.NativeLib;
import com.dordero.android.idriveonline.util.IDriveApplication;

import app.security.AesCipher;
import app.security.EncryptionException;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;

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

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class PnsJobIntentService extends JobIntentService {
	/**
	 * Id of the event that the next "0" message acts on. listenToPNS sets it from an accepted
	 * event, or the listener thread sets it to unlinkCode when deviceStatus is not Y; the handler
	 * callback then reads it.
	 */
	String currentCode;
	boolean isConnected = true;
	/**
	 * Value of device_status from the last successful status check; only "Y", compared
	 * case-insensitively, leads on to a push subscription.
	 */
	private String deviceStatus;
	/**
	 * Compared as strings with the "id" field of a push response; a numeric id arrives as an
	 * Integer and is turned into text before the comparison.
	 */
	private final String passwordChangeCode = "1202", unlinkCode = "1203", cancelAccountCode = "1201";
	private ScreenReceiver screenReceiver; private ConnectivityReceiver connectivityReceiver;
	/**
	 * networkReady, isStopped and readyToCheck together gate initiateListening; all three must
	 * allow it before a listener thread starts.
	 */
	private IntentFilter screenFilter, connectivityFilter; private boolean networkReady = true;
	private boolean isStopped = false, readyToCheck = true;
	private int interval = 3000;

	/**
	 * messageHandler takes results from the listener thread and is built in the constructor;
	 * mainHandler, built in onCreate, posts toasts to the main looper.
	 */
	private Handler messageHandler, mainHandler = null;
	
	/**
	 * Static entry point; enqueueWork needs the same jobId for every piece of work sent to this
	 * service class.
	 */
	public static void enqueueService(Context context, Intent intent, int jobId) {
		JobIntentService.enqueueWork(context, PnsJobIntentService.class, jobId,
				intent);
	}

	/* posts the encrypted credentials and returns the (possibly gzipped) response stream */
	private InputStream postCredentials(String strURL, String username, String password, String deviceId) throws IOException {
		try {
			AesCipher cipher = new AesCipher();
			// Username and password are encrypted separately, with a key from the native library
			// and the device id as the third argument. Each result is Base64-encoded and then
			// URL-encoded, because Base64.DEFAULT output can hold '+', '/', '=' and line breaks.
			byte[] encUsername = cipher.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(), username.getBytes(), deviceId.getBytes());
			byte[] encPassword = cipher.encrypt(NativeLib.getSecretKeyFromJNI().getBytes(), password.getBytes(), deviceId.getBytes());
			String params = "USERNAME=" + URLEncoder.encode(Base64.encodeToString(encUsername, Base64.DEFAULT), "UTF-8")
					+ "&PASSWORD=" + URLEncoder.encode(Base64.encodeToString(encPassword, Base64.DEFAULT), "UTF-8")
					+ "&device_id=" + URLEncoder.encode(deviceId, "UTF-8")
					+ "&device_type=" + URLEncoder.encode("5", "UTF-8")
					+ "&app_type=" + URLEncoder.encode("I", "UTF-8") + "&json=yes";
			HttpsURLConnection connection = (HttpsURLConnection) new URL(strURL).openConnection();
			try {
				// Any certificate or keystore failure becomes an IOException whose message is the
				// client_certificate_exception string; checkComputerStatus matches that text to
				// report this error apart from others.
				connection.setSSLSocketFactory(AppUtils.getSSLSocketFactory(getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				throw new IOException(getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "CloudOnline-Android(" + AppUtils.getAppVersion(this) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			DataOutputStream output = new DataOutputStream(connection.getOutputStream());
			output.writeBytes(params);
			output.flush();
			output.close();
			// Sends the request and waits for the status line; for a status of 400 or more,
			// getInputStream throws an IOException, which the catch below rethrows.
			connection.getResponseCode();
			InputStream input = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			// Setting Accept-Encoding by hand means the connection does not unzip the body itself,
			// so a gzip body is wrapped here and callers always read plain bytes.
			return contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")
					? new GZIPInputStream(input) : input;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// Rethrows with the same message, or with the generic connection string when the
			// message is null, so callers always match against real text.
			String message = e.getMessage();
			if (message != null) {
				throw new IOException(message);
			}
			throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		} catch (EncryptionException e) {
			// An encryption failure becomes unchecked; in checkComputerStatus the generic catch
			// turns it into ERROR_EXCEPTION.
			throw new RuntimeException(e);
		}
	}

	/* posts an action with its payload and returns the (possibly gzipped) response stream */
	private InputStream postAction(String strURL, String action, String payload) throws IOException {
		try {
			// Unlike postCredentials, sets no custom socket factory; the payload is a JSON string
			// sent as the payLoad form field.
			String params = "action=" + URLEncoder.encode(action, "UTF-8") + "&payLoad=" + URLEncoder.encode(payload, "UTF-8");
			HttpsURLConnection connection = (HttpsURLConnection) new URL(strURL).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "CloudOnline-Android(" + AppUtils.getAppVersion(this) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			DataOutputStream output = new DataOutputStream(connection.getOutputStream());
			output.writeBytes(params);
			output.flush();
			output.close();
			connection.getResponseCode();
			InputStream input = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			return contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")
					? new GZIPInputStream(input) : input;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String message = e.getMessage();
			if (message != null) {
				throw new IOException(message);
			}
			throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		}
	}

	private synchronized void initiateListening(){
		// Synchronized, and readyToCheck is cleared inside it, so calls from onHandleWork and the
		// connectivity receiver at the same moment cannot start two listener threads.
		if (readyToCheck && networkReady && !isStopped ) {
			if ( AppUtils.hasValidUsername(this) ) {
				readyToCheck = false;
				Thread listenerThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Only a SUCCESS status check goes on; any other result drops through
							// to resetting readyToCheck, and no message is sent.
							String status = checkComputerStatus();
							Log.e("PNS", "Inside initiate()"+status);
							Log.e("PNS", "status - " + deviceStatus);
							if (status.equalsIgnoreCase("SUCCESS")) {
								// Start listening
								Message messageToMain = new Message();
								// A device status other than Y is handled as an unlink right away,
								// without subscribing to the push server.
								if (!deviceStatus.equalsIgnoreCase("Y")) {
									messageToMain.obj = "0";
									currentCode = unlinkCode;
									messageHandler.sendMessage(messageToMain);
								} else {
									// Blocks until the push server sends one event or closes the
									// stream; any result other than SUCCESS stops the service.
									String result = listenToPNS();
									Log.e("PNS", "after listenToPNS result - " + result);
									if (result.equalsIgnoreCase("SUCCESS")) {
										// inform the main thread
										messageToMain.obj = "0";
										messageHandler.sendMessage(messageToMain);
									} else {
										stopSelf();
									}
								}
							}
							// Resets the flag under the same monitor that initiateListening locks,
							// so the next call can start a new listener thread.
							synchronized (PnsJobIntentService.this) {
								readyToCheck = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
				});
				
				listenerThread.start();
			}
		}
	}
	
	private String listenToPNS() {
			String strReturn = "", pnsResponse = null;
			// Cleared so that a path from an earlier password-change event cannot decide the data
			// wipe for a later one.
			lastPath = ""; 
			
			SharedPreferences sharedPrefs = AppPrefs.getPreferences();
			String strServer = sharedPrefs.getString("pns_server", "");
			String username = sharedPrefs.getString("idrivesync_username", "");
			JSONObject jsonParam = new JSONObject();
			try { 
				// The subscription names this device by its identifier and asks for the topic
				// username + "_PHONES"; a JSON error here is ignored and leaves the object partly
				// filled.
				jsonParam.put("UID", AppUtils.getPhoneState(this) ); 
				jsonParam.put("TOPIC", username+"_PHONES"); 
			} catch(Exception ex){
				/* ignore */
			}
			
			String strURL = "https://"+strServer+"/pns/broadcast";
			InputStream response = null; ByteArrayOutputStream outputString = null;
			try{
				String result = "";
				Log.e("PNS", "listenToPNS before API - " + System.currentTimeMillis());
				response = postAction(strURL, "subscribe", jsonParam.toString());
				Log.e("PNS", "listenToPNS after API in - " + response + "  => strResponse - ");
				if ( response != null ) {
					outputString = new ByteArrayOutputStream();
					byte[] resultByte = new byte[8*1024];
					// read until the end of the stream or until the data looks like a complete JSON object
					while (true){
						try{
							int c = response.read(resultByte);
							if (c < 0) break;
							outputString.write(resultByte, 0, c);
							result = new String( outputString.toByteArray(), "UTF-8");
							pnsResponse = result;
							if (result.trim().endsWith("}")) break;
						} catch (Exception e){
							e.printStackTrace();
							break;
						}
					}
					// If the stream ended before any bytes came, pnsResponse is still null; trim
					// then throws, and the generic catch returns ERROR_EXCEPTION.
					pnsResponse = pnsResponse.trim();
					Log.e("PNS", "listenToPNS after API - " + pnsResponse);
					if ( pnsResponse.equals("") ) {
						strReturn = getResources().getString(R.string.ERROR_NO_RESPONSE);
					}else{
						JSONObject jsonObj = new JSONObject(pnsResponse);
						// A numeric id becomes text through concatenation; any other type that is
						// not a String, such as a Long, throws ClassCastException, which maps to
						// ERROR_EXCEPTION.
						Object obj = jsonObj.get("id");
						String id = "";
						if( obj instanceof Integer ){
							id = obj + ""; 
						}else{
							id = (String) obj;
						}
						// The event must carry this account's topic; a missing TOPIC throws
						// JSONException, which maps to ERROR_NO_RESPONSE.
						if(((String)jsonObj.get("TOPIC")).equals(username+"_PHONES")){
							if ( id.equals(cancelAccountCode)) {
								currentCode = id;
								strReturn = "SUCCESS";
							} else if ( id.equals(unlinkCode) ) {
								// An unlink counts only when its path equals this device's
								// identifier, ignoring case, so unlinks aimed at other phones on
								// the same account are dropped.
								if( ((String)jsonObj.get("path")).equalsIgnoreCase(AppUtils.getPhoneState(this) ) ){
									currentCode = id;
									strReturn = "SUCCESS";
								} else {
									strReturn = getResources().getString(R.string.ERROR_NO_RESPONSE);;
								}
							} else if ( id.equals(passwordChangeCode) ) {
								currentCode = id;
								// path is optional for a password change; the handler wipes data
								// when it equals "account reset", ignoring case.
								if (jsonObj.has("path")) {
									lastPath = (String) jsonObj.get("path");
								}
								strReturn = "SUCCESS";
							} else {
								strReturn = getResources().getString(R.string.ERROR_NO_RESPONSE);;
							}
						} else{
							strReturn = getResources().getString(R.string.ERROR_NO_RESPONSE);;
						}
					}
				}
			} catch (ClientProtocolException e) { 
				strReturn = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
			} catch (JSONException e) { 
				strReturn = getResources().getString(R.string.ERROR_NO_RESPONSE);
			} catch (IOException e) { 
				// Errors become message strings; a "Connection refused" message maps to the
				// maintenance text, and because none of these strings is SUCCESS, the listener
				// thread stops the service.
				if(String.valueOf(e.getMessage()).contains("Connection refused")) {
					strReturn = "ACCOUNT IS UNDER MAINTENANCE";
				} else {
					strReturn = getResources().getString(R.string.server_error_connection_msg);
				}
			} catch (Exception exception) {
				strReturn = getResources().getString(R.string.ERROR_EXCEPTION);
			} finally { 
				try{if (response != null) response.close();}catch(Exception ex){/*Ignor*/} 
				try { 
					if(outputString != null) { 
						outputString.flush(); outputString.close();
					} 
				} catch (Exception e){
					/* Ignore */
				} 
			}
		return strReturn;
	}
	// device status
	private String checkComputerStatus() {
		String strReturn = ""; 
			SharedPreferences sharedPrefs = AppPrefs.getPreferences();
			// The server is queried only when syncEnabled ends with "YES" and islinked equals y,
			// ignoring case; otherwise ERROR_NO_RESPONSE is returned without any network call.
			String username = sharedPrefs.getString("username", "");
			String password = sharedPrefs.getString("password", "");
			String onlineFlag = sharedPrefs.getString("islinked","");
			String strSyncEnabled = sharedPrefs.getString("syncEnabled", "");
			boolean isPNSEnable = false;
			if(strSyncEnabled.endsWith("YES"))
				isPNSEnable = true;
	
			if( isPNSEnable && onlineFlag.equalsIgnoreCase("y") ){
				String strURL = "https://app.cloudbackup.example/appjsp/deviceLinkStatus.jsp";
				InputStream response = null;
				ByteArrayOutputStream outputString = null;
				try{
					response = postCredentials(strURL, username, password, AppUtils.getPhoneState(this));
					byte[] resultByte = new byte[8*1024];
					outputString = new ByteArrayOutputStream();
					String result= "";
					// Unlike listenToPNS, reads the whole body to the end of the stream before
					// parsing it.
					while (true){
						int c = response.read(resultByte);
						if (c < 0)
							break; 
						outputString.write(resultByte, 0, c);
						result = new String( outputString.toByteArray(), "UTF-8");
					}
					AppLogger.appendLog(PnsJobIntentService.this, "PNS checkComputerStatus response"+result);
					if(result.trim().equals(""))
						strReturn = getResources().getString(R.string.ERROR_NO_RESPONSE);
					else{
						// Cleared as soon as a non-empty body arrives, before the body is parsed.
						isConnected = false;
						JSONObject upObj = new JSONObject(result);
						boolean error = false;
						// A missing or non-boolean "error" counts as false; after that a missing
						// device_status throws, and the generic catch returns ERROR_EXCEPTION.
						try{ error = upObj.getBoolean("error"); } catch(Exception ex){/*Ignore*/}
						if( !error ){
							deviceStatus = (String) upObj.get("device_status"); 
							strReturn = "SUCCESS";
						}else
							strReturn = getResources().getString(R.string.ERROR_NO_RESPONSE);
					}
				} catch (ClientProtocolException e) {
					strReturn = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
				} catch (IOException e) {
					if(String.valueOf(e.getMessage()).contains("Connection refused")) {
						strReturn = "ACCOUNT IS UNDER MAINTENANCE";
					} else if(String.valueOf(e.getMessage()).contains(getResources().getString(R.string.client_certificate_exception))) {
						strReturn = getResources().getString(R.string.client_certificate_exception);
					} else {
						strReturn = getResources().getString(R.string.server_error_connection_msg);
					}
				} catch (Exception e) { 
					strReturn = getResources().getString(R.string.ERROR_EXCEPTION);
				} finally {
					try { 
						response.close(); outputString.close();
					} catch (Exception ex) {/*Ignore*/}
				}
			} else	strReturn = getResources().getString(R.string.ERROR_NO_RESPONSE); 
		return strReturn;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Receivers are registered on the application context for each service instance and are
		// removed again in onDestroy.
		registerReceivers();
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	protected void onHandleWork(Intent intent) {
		// Returns right after starting or skipping the listener thread; that thread keeps running
		// on its own.
		initiateListening();
	}

	@Override
	public void onDestroy() {
		try{
			// Receivers are removed before super.onDestroy; any exception from either call is
			// printed and swallowed.
			unregisterReceivers();
			super.onDestroy();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/* register receivers */
	void registerReceivers() {

		try {
			/* register receiver to get connectivity changes */
			connectivityFilter = new IntentFilter();
			// Connectivity changes reach ConnectivityReceiver, which can restart listening after
			// the network returns.
			connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			connectivityFilter.addCategory(Intent.CATEGORY_DEFAULT);
			connectivityReceiver = new ConnectivityReceiver();
			AppUtils.registerReceiverCompat(getApplicationContext(), connectivityReceiver, connectivityFilter);
            
			/* register receiver to handle screen-on and screen-off events */
			screenFilter = new IntentFilter();
			screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenFilter.addAction(Intent.ACTION_SCREEN_ON);
			screenFilter.addCategory(Intent.CATEGORY_DEFAULT);
			screenReceiver = new ScreenReceiver();
			AppUtils.registerReceiverCompat(getApplicationContext(), screenReceiver, screenFilter);
		} catch(Exception ex){
			ex.printStackTrace();
		}		
	}
	
	/* unregister receivers */
	void unregisterReceivers() {
		AppUtils.unregisterReceiverSafely(getApplicationContext(), connectivityReceiver);
		AppUtils.unregisterReceiverSafely(getApplicationContext(), screenReceiver);
	}
	
	/* network connectivity status receiver */
	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On reconnect the gate is reopened and a new check is tried; losing the network only
			// blocks new threads and leaves a running one alone.
			if (AppUtils.isNetworkConnected(PnsJobIntentService.this)) {
				isConnected = true;
				networkReady = true;
				initiateListening();
			} else {
				isConnected = false;
				networkReady = false;
			}
		}
	}

	/* screen-on, screen-off status receiver */
	private class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean screenOff = false;
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				screenOff = true;
			}
		}
	}

	public PnsJobIntentService() {
		// A Handler built without a Looper binds to the looper of the thread that constructs the
		// service. The callback acts only on "0" messages, and only while the service is not
		// stopped and the username is valid.
		messageHandler = new Handler(
				new Handler.Callback() {
					@Override
					public boolean handleMessage(Message message) {
						String msg = (String) message.obj;
						Log.e("PNS", msg);
						try {
							if (msg.equalsIgnoreCase("0")) {
								if (!isStopped) {
									if (AppUtils.hasValidUsername(PnsJobIntentService.this)) {
										// device un-linked
										if (currentCode.equals(unlinkCode)) {
											// Unlink: marks the user id, leaves the background and
											// shows a toast; in the foreground the app state is
											// reset, and in the background all data is deleted.
											IDriveApplication
													.setCurrentUserId("device_unlink");
											IDriveApplication.exitBackground();

											mainHandler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															PnsJobIntentService.this,
															getResources()
																	.getString(
																			R.string.DEVICE_UNLINKED),
															Toast.LENGTH_SHORT)
															.show();
												}
											});
											if (IDriveApplication.isForeground) {
												AppUtils.resetAppState(PnsJobIntentService.this);
											} else {
												AppLogger
														.appendLog(
																PnsJobIntentService.this,
																"Utility.deleteAlldata() called from PnsJobIntentService - > 1:: ");
												AppUtils.deleteAllData(PnsJobIntentService.this);
											}
										} else if (currentCode.equals(cancelAccountCode)) {
											IDriveApplication
													.setCurrentUserId("cancel_acc");
											IDriveApplication.exitBackground();

											mainHandler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															PnsJobIntentService.this,
															getResources()
																	.getString(
																			R.string.try_to_access_cancelled_account),
															Toast.LENGTH_SHORT)
															.show();
												}
											});

											// Cancelled account: in the background
											// deleteAllDataForUnlink runs, and in the foreground
											// the app state is reset.
											if (!IDriveApplication.isForeground) {
												AppUtils.deleteAllDataForUnlink(PnsJobIntentService.this);
											} else {
												AppUtils.resetAppState(PnsJobIntentService.this);
											}

										} else if (currentCode
												.equals(passwordChangeCode)) {
											IDriveApplication
													.setCurrentUserId("device_unlink");
											IDriveApplication.exitBackground();

											mainHandler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															PnsJobIntentService.this,
															getResources()
																	.getString(
																			R.string.ERROR_PASSWORD_CHANGE),
															Toast.LENGTH_SHORT)
															.show();
												}
											});

											// Password change: data is wiped when the app is in
											// the background, or whenever lastPath equals "account
											// reset", ignoring case. For example, a foreground app
											// with lastPath "Account Reset" still gets
											// deleteAllData; otherwise the app state is reset.
											if (!IDriveApplication.isForeground
													|| lastPath
															.equalsIgnoreCase("account reset")) {
												AppLogger
														.appendLog(
																PnsJobIntentService.this,
																"Utility.deleteAlldata() called from PnsJobIntentService - > 2:: ");
												AppUtils.deleteAllData(PnsJobIntentService.this);
											} else {
												AppUtils.resetAppState(PnsJobIntentService.this);
											}
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}

				});
	}

	/**
	 * Path from the last password-change event, written on the listener thread and read by the
	 * handler callback; empty when the event had no path.
	 */
	String lastPath = "";
}
