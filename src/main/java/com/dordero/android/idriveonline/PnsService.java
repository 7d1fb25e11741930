/*
 * Runs a background polling loop that checks whether this device is still linked and then waits
 * for a push message telling it to unlink, cancel the account or react to a password change, and
 * finally signs the user out and wipes local data. onCreate and onStart post a delayed message to
 * myHandler, which calls initiate(); initiate() starts a worker thread that calls
 * checkComputerStatus(), then listenToPNS() when device_status is "Y", and posts "0" to
 * performOperation, which acts on the shared unlink_id and description. The initiate, checkAgain
 * and onDestroyCalled flags, set from the main thread and the worker, decide whether another round
 * may start. Each finished round schedules the next one after DELAY, the network receiver restarts
 * the loop, and a screen-off broadcast stops the service.
 */
package com.dordero.android.idriveonline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.Utility;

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

public class PnsService extends Service{

	/*
	 * OS specific components
	 */
	private NetworkChangeReceiver networkChangeReceiver;
	private IntentFilter networkIntentFilter;

	private IntentFilter screenIntentFilter;
	private ScreenOnOffReceiver screenOnOffReceiver;
	
	/*
	 *Other parameters
	 */
	String unlink_id,description="";
	/**
	 * device_status from the last successful link-status reply; any value other than "Y"
	 * (case-insensitive) is treated as the device being unlinked.
	 */
	private String status;
	/**
	 * Codes matched against the "id" of a push message and stored in unlink_id, which selects the
	 * branch in performOperation.
	 */
	private final String UNLINK_ID="1203",CANCEL_ID="1201",CHANGE_PWD="1202";
	/**
	 * Set in onDestroy; initiate() and performOperation check it so no new round starts and no
	 * sign-out runs after destruction.
	 */
	private boolean onDestroyCalled=false;
	/**
	 * Milliseconds between the end of one round and the start of the next, so 3000 is a 3 second
	 * pause.
	 */
	private int DELAY=3000;
	/**
	 * initiate is false while a worker thread runs; checkAgain follows connectivity, and while it
	 * is false the polling loop stops rescheduling itself.
	 */
	private boolean initiate=true,checkAgain=true;
	boolean checkComputerStatus=true;
	/**
	 * Bound to the main looper so toasts posted from performOperation are shown on the UI thread.
	 */
	private Handler toastHandler=null;
	private Context mContext;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	/*
	 * Lifecycle methods
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.registerMyReceivers();
		// The first round runs DELAY later on this same thread, so mContext is assigned below
		// before any code reads it.
		myHandler.sendEmptyMessageDelayed(0,DELAY);
		toastHandler=new Handler(Looper.getMainLooper());
		mContext = this.getApplicationContext();	
	}
	
	@Override
	public void onStart(Intent intent,int startId){
		super.onStart(intent, startId);
		
		// Each start request posts another round; if a worker is already running, initiate()
		// returns without rescheduling, so the extra chain simply ends.
		myHandler.sendEmptyMessageDelayed(0,DELAY);
	}
	
	@Override
	public void onDestroy(){
		try{
		// Set before anything else so a worker still in flight cannot trigger sign-out or start a
		// new round.
		this.onDestroyCalled=true;
		this.unregisterMyReceivers();
		super.onDestroy();
		} catch(Exception exception){
			exception.printStackTrace();
		}
	}
	
	void unregisterMyReceivers(){
		this.unregisterReceiver(networkChangeReceiver);
		this.unregisterReceiver(screenOnOffReceiver);
	}
	
	/**
	 * Screen on/off broadcasts are only delivered to receivers registered at runtime, which is why
	 * both receivers are registered here rather than statically.
	 */
	void registerMyReceivers(){
		// register the network change broadcast receiver
		try{		
			networkIntentFilter = new IntentFilter();
			networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			networkIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			networkChangeReceiver = new NetworkChangeReceiver();
			registerReceiver(networkChangeReceiver, networkIntentFilter);	
	
			screenIntentFilter = new IntentFilter();		
			screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
			screenIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			screenOnOffReceiver = new ScreenOnOffReceiver();
			this.registerReceiver(screenOnOffReceiver,screenIntentFilter);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/*
	 * Broadcast receiver classes. These are responsible for
	 * listening to any changes in the OS state
	 */
	private class NetworkChangeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(Utility.isOnline(getApplicationContext())){
				checkComputerStatus=true;
				checkAgain=true;				
				// Restarts the polling loop, which stops rescheduling while checkAgain is false.
				initiate();
			}else{
				// Offline: initiate() becomes a no-op, so the loop ends after the current round.
				checkComputerStatus=false;
				checkAgain=false;
				}
			
		}
	}
	
	// Broadcast receiver class listening to screen on/off events;
	// the service stops itself when the screen goes off.
	private class ScreenOnOffReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen-on is ignored; stopSelf leads to onDestroy, which sets onDestroyCalled and
			// unregisters both receivers.
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){								
				stopSelf();							
			}
		}
	}
	
	/*
	 * Handlers
	 */
	Handler myHandler=new Handler(new Handler.Callback() {			
		@Override
		public boolean handleMessage(Message msg) {
			initiate();			
			return true;
		}
	});
	
	private Handler performOperation=new Handler(new Handler.Callback() {			
		@Override
		public boolean handleMessage(Message msg) {
			String returnVal=(String)msg.obj;
			try{			
			// The worker only ever sends "0"; the action also requires that the service has not
			// been destroyed.
			if(returnVal.equalsIgnoreCase("0") && !onDestroyCalled){
				if(unlink_id.equals(UNLINK_ID)){
					IDriveApplication.setCurrentUserId("device_unlink");
					IDriveApplication.exitBackground();
					toastHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.DEVICE_UNLINKED), Toast.LENGTH_SHORT).show();				
						}
					});
					// When the app is in the foreground, deletion is done in the background
					// instead of immediately.
					if(!IDriveApplication.isForeground){
						Utility.deleteAlldata(getApplicationContext());	
					}else{
						Utility.deleteAllDataInBackground(getApplicationContext());
					}
				}  else if(unlink_id.equals(CANCEL_ID)){
					IDriveApplication.setCurrentUserId("cancel_acc");
					IDriveApplication.exitBackground();
					toastHandler.post(new Runnable() {					
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();				
						}
					});		
					if(!IDriveApplication.isForeground){
						Utility.deleteAlldataForUnlink(getApplicationContext());	
					}else{
						Utility.deleteAllDataInBackground(getApplicationContext());
					}
					} else if(unlink_id.equals(CHANGE_PWD)){
						IDriveApplication.setCurrentUserId("device_unlink");
						IDriveApplication.exitBackground();
						toastHandler.post(new Runnable() {					
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();				
							}
						});
						// Example: foreground with description "account reset" still takes the
						// else branch and deletes everything at once; only a foreground app with
						// any other description deletes in the background.
						if(IDriveApplication.isForeground && !description.equalsIgnoreCase("account reset")){
							Utility.deleteAllDataInBackground(getApplicationContext());
						} else {
							Utility.deleteAlldata(getApplicationContext());	
						}
					}
				
				}
				}catch(Exception e){
					e.printStackTrace();
				}
			return true;
		 }
	});

	private void initiate(){
		// initiate() is called from the main thread only, so checking and clearing the flag here
		// keeps a second call from starting another worker while one is running.
		if(initiate && checkAgain && !this.onDestroyCalled){
			initiate=false;
			
			new Thread(new Runnable() {				
				@Override
				public void run() {

					// Network requests run on this worker thread because they block.
					String retVal=checkComputerStatus();
					if(retVal.equalsIgnoreCase("SUCCESS")){
						Message msg= new Message();
						// A reply whose status is not "Y" signs out as an unlinked device without
						// listening for a push message.
						if(!status.equalsIgnoreCase("Y")){
							msg.obj="0";
							unlink_id=UNLINK_ID;
							performOperation.sendMessage(msg);
						} else {
							// Blocks until a complete JSON message arrives or the server closes
							// the stream.
							retVal=listenToPNS();
							if(retVal.equalsIgnoreCase("SUCCESS")){
								msg.obj="0";
								performOperation.sendMessage(msg);
							} else {
								// Any failed listen stops the service; the round scheduled below
								// then finds onDestroyCalled set once onDestroy has run.
								stopSelf();
							}
						}
					}
					// Runs after every round, whatever the outcome, so the loop continues on its
					// own.
					initiate=true;
					myHandler.sendEmptyMessageDelayed(0,DELAY);					
				  }
			}).
			start();
		}
	}

	// HTTP request and processing for checking
	// computer status
	private String checkComputerStatus(){
		String postUrl="https://app.example/appjsp/linkStatus.jsp", username, password,islinked,userSetting,response="";
		SharedPreferences prefs = this.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		username=prefs.getString("username", "");
		password=prefs.getString("password", "");
		islinked=prefs.getString("islinked", "");
		userSetting=prefs.getString("syncEnabled", "");
		String retVal;
		// A request is only made when syncEnabled ends with "YES" and islinked is "y" in any case;
		// otherwise the no-response message is returned without any network access.
		if(userSetting.endsWith("YES")){
			if(islinked.equalsIgnoreCase("y")){
				InputStream in=null;
				ByteArrayOutputStream baos=null;
				try{
					in=OpenHttpConnectionForDeviceStatus(postUrl, username, password,Utility.getDeviceID(this.getApplicationContext()));
					baos = new ByteArrayOutputStream();
					int size = -1;
					byte[] aBuffer = new byte[8192];
					while ((size = in.read(aBuffer)) >= 0)
						baos.write(aBuffer, 0, size);
					byte[] b = baos.toByteArray();					
					response = new String(b, "UTF-8");
					// A blank body yields the no-response message and leaves status unchanged.
					if(response.trim().equals("")){
						retVal=getResources().getString(R.string.ERROR_NO_RESPONSE);
					}else{
						// Cleared once any non-empty reply has been received.
						checkComputerStatus=false;
						JSONObject jObject= new JSONObject(response);
						// A missing or non-boolean "error" field leaves error false, so the reply
						// is read as a success.
						boolean error=false;
						try{
							error=jObject.getBoolean("error");							
						} catch(Exception ex){
							// a missing "error" flag counts as no error
						}
						if(error){
							retVal=getResources().getString(R.string.ERROR_NO_RESPONSE);
						}else{
							// A non-string device_status throws ClassCastException, which the
							// generic catch turns into the exception message.
							status=(String)jObject.get("device_status");
							retVal="SUCCESS";
						}						
					}					
				}catch (ClientProtocolException e) {
					retVal=getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
				}catch (IOException e) {
					// String.valueOf turns a null message into "null", so the contains check never
					// throws.
					retVal=String.valueOf(e.getMessage()).contains("Connection refused")?"ACCOUNT IS UNDER MAINTENANCE":mContext.getResources().getString(R.string.server_error_connection_msg);	
				}catch(Exception e){
					retVal=getResources().getString(R.string.ERROR_EXCEPTION);
				} finally {
					// in and baos are null when the connection failed; the resulting
					// NullPointerException is caught and ignored.
					try{in.close();} catch(Exception e){}
					try{baos.close();} catch(Exception e){}					
				
				}
			} else {
				retVal=getResources().getString(R.string.ERROR_NO_RESPONSE);
			}
		} else {
			retVal=getResources().getString(R.string.ERROR_NO_RESPONSE);
		}
			return retVal;
		}

	// HTTP connection helper function   
	private InputStream OpenHttpConnectionForDeviceStatus(String urlString,String username, String password,String deviceID) throws IOException, ClientProtocolException {
		String data = "";
		try {
			// Form-encoded body with each value URL-encoded as UTF-8.
			String postData="USERNAME="+URLEncoder.encode(username,"UTF-8")+"&PASSWORD="+URLEncoder.encode(password,"UTF-8")+
					"&device_id="+URLEncoder.encode(deviceID,"UTF-8")+"&device_type="+URLEncoder.encode("5","UTF-8")+"&app_type="+URLEncoder.encode("I","UTF-8");
			
			URL url = new URL(urlString);
			HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			/* set Header we need */
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");			
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);	
			/* Append the parameters we need for POST */
			DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
			dataOutputStream.writeBytes(postData);
			dataOutputStream.flush();
			dataOutputStream.close();
			// Sends the request and reads the response; HttpsURLConnection throws IOException here
			// for error status codes.
			InputStream in=connection.getInputStream();
			data=connection.getContentEncoding();
			// The stream is decompressed only when the server confirms gzip, which was requested
			// above.
			if(data!=null && data.equalsIgnoreCase("gzip")){
				in=new GZIPInputStream(in);
			}
			
			// The caller owns the returned stream and closes it.
			return in;
		} catch(ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		}catch(IOException e) {
			// A null message is replaced with the localized connection error, so callers always
			// get text they can show and match.
			String msg = e.getMessage();
			if(msg != null)
				throw new IOException(msg);
			else
				throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
		}
	}
	
	// listen to the PNS Server
	// When a message arrives, check which operation it requests
	// and record it in unlink_id / description
	private String listenToPNS(){
		String retVal="",appendLink;
		// Cleared on every listen so a path from an earlier message is never reused.
		description="";
		SharedPreferences pref=this.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);		
		String server=pref.getString("pns_server", "");
		String username=pref.getString("idrivesync_username", "");
		String url;
		InputStream in=null;
		ByteArrayOutputStream baos=null;
		JSONObject jsonInput=new JSONObject();						
		try{
			jsonInput.put("UID",Utility.getDeviceID(this.getApplicationContext()));
			// Subscribes to the topic "<username>_PHONES"; for username "u1" that is "u1_PHONES",
			// the same value checked on the reply below.
			jsonInput.put("TOPIC",username+"_PHONES");
		}catch(Exception e){}
		url = "https://"+server+"/pns/broadcast";
		try{		
			in=OpenHttpConnectionForSendingNotification(url,"subscribe",jsonInput.toString());			
			int size = -1;
			byte[] aBuffer = new byte[8192];
			String buffer=null;
			baos = new ByteArrayOutputStream();
			// read until a complete JSON object has arrived
			while((size = in.read(aBuffer)) >= 0){
				baos.write(aBuffer, 0, size);
				byte[] b = baos.toByteArray();					
				buffer = new String(b, "UTF-8");
				if(buffer.trim().endsWith("}")){
					break;
				}
			}					
			// buffer is still null if the stream ended without data; the NullPointerException
			// falls to the generic catch and returns the exception message.
			if(buffer.trim().equals("")){
				retVal=getResources().getString(R.string.ERROR_NO_RESPONSE);
			}else{
				retVal="SUCCESS";
				JSONObject jObject= new JSONObject(buffer.trim());
				Object idObj = jObject.get("id");
				// The id may arrive as a number or a string; an Integer becomes its decimal text
				// so 1201 and "1201" compare equally, while any other type throws
				// ClassCastException.
				String id = ((idObj instanceof Integer)? (idObj + "") : (String) idObj);
				String topic=(String)jObject.get("TOPIC");
				// Messages for another topic are rejected with the no-response message, which
				// makes initiate() stop the service.
				if(topic.equals(username+"_PHONES")){
					if(id.equals(CANCEL_ID)){
					unlink_id=id;
					} else if(id.equals(UNLINK_ID)){
						appendLink=(String)jObject.get("path");
						// An unlink message only applies when its path equals this device's ID.
						if(appendLink.equalsIgnoreCase(Utility.getDeviceID(this.getApplicationContext()))){
							unlink_id=id;
						}else
							retVal=getResources().getString(R.string.ERROR_NO_RESPONSE);
					} else if(id.equals(CHANGE_PWD)) {  //password changed
						unlink_id=id;
						// The optional path of a password-change message becomes description,
						// which performOperation uses to choose immediate or background deletion.
						if(jObject.has("path")){
							description=(String)jObject.get("path");
						}
					} else {
						retVal=getResources().getString(R.string.ERROR_NO_RESPONSE);
					}
				}else
					retVal=getResources().getString(R.string.ERROR_NO_RESPONSE);
			}
			
		} catch (ClientProtocolException e) {
			retVal = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch(JSONException ex){
			retVal = getResources().getString(R.string.ERROR_NO_RESPONSE);
		} catch(IOException e){
			retVal = String.valueOf(e.getMessage()).contains("Connection refused") ?
					"ACCOUNT IS UNDER MAINTENANCE" : mContext.getResources().
					getString(R.string.server_error_connection_msg);			
		} catch(Exception ex){
			retVal = getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try{in.close();} catch(Exception e){}
			try{
				baos.close();				
			} catch(Exception e) {
				
			}
		}
				
		return retVal;
	}
	
	private InputStream OpenHttpConnectionForSendingNotification(String urlString,String action,String payLoad) throws IOException,ClientProtocolException {
		String data = "";
		try {
			// The JSON payload is URL-encoded once and then joined with the encoded action into a
			// form body.
			payLoad=URLEncoder.encode(payLoad,"UTF-8");
			String postData="action="+URLEncoder.encode(action,"UTF-8")+"&payLoad="+payLoad;
			
			URL url = new URL(urlString);
			HttpsURLConnection connection =(HttpsURLConnection)url.openConnection();
			try{
				// Every certificate or key error becomes an IOException with a non-null message,
				// which the outer IOException catch rethrows unchanged.
				connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(this.getApplicationContext()));
			} catch(CertificateException e){
				throw new IOException(this.getResources().getString(R.string.client_certificate_exception));
			}catch(NoSuchAlgorithmException e){
				throw new IOException(this.getResources().getString(R.string.client_certificate_exception));
			}catch(KeyStoreException e){
				throw new IOException(this.getResources().getString(R.string.client_certificate_exception));
			}catch(KeyManagementException e){
				throw new IOException(this.getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			/* set Header we need */
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");			
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);	
			/* Append the parameters we need for POST */
			DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
			dataOutputStream.writeBytes(postData);
			dataOutputStream.flush();
			dataOutputStream.close();
			InputStream in=connection.getInputStream();
			data=connection.getContentEncoding();
			if(data!=null && data.equalsIgnoreCase("gzip")){
				in=new GZIPInputStream(in);
			} 			
			return in;
		} catch(ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		}catch(IOException e) {
			String msg = e.getMessage();
			if(msg != null)
				throw new IOException(msg);
			else
				throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
		}
	}
	
}
