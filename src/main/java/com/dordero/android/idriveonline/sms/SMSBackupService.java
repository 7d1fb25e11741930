/*
 * Backs up the device's SMS file by reading account settings from the shared preference file,
 * zipping sms.xml from the app's external sms directory into a zip named after the device ID, and
 * posting sms.xml as a multipart form to the server's /evs/uploadFile endpoint. On an HTTP 200
 * answer it shows a completion notification that opens MySMSActivity and sets showPasscode to "y".
 * Both steps run one after the other inside onHandleIntent. Exceptions in either step are printed
 * and not rethrown, so a failed zip still lets the upload run.
 */
package com.dordero.android.idriveonline.sms;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.widget.RemoteViews;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AES;
import com.dordero.android.idriveonline.util.Utility;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class SMSBackupService extends IntentService {

	private Context mContext;
	/**
	 * Holds the status code of the last upload; only 200 leads to the notification and the
	 * preference change.
	 */
	private volatile int responseCode;

	/**
	 * Filled from preferences on each intent; each getString default is the field's current value,
	 * so a missing key keeps what an earlier intent read, or null on the first.
	 */
	String strEncKey;
	String strUsername;
	String strPassword;
	String strServerName;
	private String strEvsServerName; 

    public final static AES encryptData = new AES("idrive");

    public SMSBackupService() {
        super("SMSBackupService");
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {   	    	    	
    	mContext = getApplicationContext();
			
    	SharedPreferences smsPref=this.getSharedPreferences(
				"IDrivePrefFile", 
				Context.MODE_PRIVATE);			
		// This server name builds the upload URL below; the "servername" value read later into
		// strServerName does not feed the request.
		strEvsServerName = smsPref.getString("servername", strEvsServerName);
		
        // Zip and upload the SMS backup on a worker thread
        Thread _bkpThread = new Thread() 
        {
        	public void run() 
        	{
        		// Read the account details
    		    final SharedPreferences settings = getSharedPreferences(
						"IDrivePrefFile", 
						Context.MODE_PRIVATE);					
    			strUsername = settings.getString("username", strUsername);
    			strServerName = settings.getString("servername",strServerName);
    			strPassword = settings.getString("password", strPassword);
    			strEncKey = settings.getString("encpassword", strEncKey);
    				
    			//File Zipping   			
    			
    			String rootDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    			String deviceID  = Utility.getDeviceID(getApplicationContext());    			
    			// Resolves to <external storage>/Android/data/<package>/sms; sms.xml must already
    			// be here, as this code only reads it.
    			File smsDir = new File (rootDirPath+ File.separator + "Android/data" + File.separator + 
    					getApplication().getPackageName() + "/sms");
    			// Creating the directory lets the zip's FileOutputStream open; if the directory
    			// was missing, sms.xml is missing too and opening it throws FileNotFoundException.
    			if(!smsDir.exists())
    				smsDir.mkdirs();
    			
    			// For device ID "abc" this gives .../sms/abc.zip, overwritten on every run.
    			String Zipfilename = smsDir+"/"+deviceID+".zip";

    			  int BUFFER = 1024;
    		        try {
    		            FileOutputStream dest = new 
    		            FileOutputStream(Zipfilename);
    		            ZipOutputStream out = new ZipOutputStream(new 
    		              BufferedOutputStream(dest));
    		            byte data[] = new byte[BUFFER];

    		            	// Add sms.xml to the zip
    			             FileInputStream fi = new FileInputStream(smsDir+"/sms.xml");
    			             ZipEntry entry = new ZipEntry("sms.xml");  		        
    			             out.putNextEntry(entry);
    			             int count;
    			            // read returns up to 1024 bytes, or -1 at end of file; writing only
    			            // count bytes keeps a short final chunk from carrying stale buffer
    			            // bytes.
    			            while((count = fi.read(data)) != -1)
    			            {
    		                out.write(data, 0, count);
    		            }
    		            // closeEntry ends the sms.xml entry; out.close then writes the zip's
    		            // central directory and closes the buffered and file streams beneath it.
    		            out.closeEntry();
    		            fi.close();
    		            out.close();
    		        } catch(FileNotFoundException e) {
    		           e.printStackTrace();
    		         } catch(IOException e) {
    		           e.printStackTrace();
    		         }			
    					
    				strEncKey = "encpassword";
    				File filename = new File(smsDir+"/sms.xml");
    				String url = "https://"+strEvsServerName+"/evs/uploadFile";
    				     
    				// The "data" part carries the plain sms.xml file.
    				FileBody bin = new FileBody(filename);
    				MultipartEntity reqEntity = new MultipartEntity(
    				        HttpMultipartMode.BROWSER_COMPATIBLE);
    				
    				try 
    				{
    					reqEntity.addPart("uid", new StringBody(strUsername));
    					reqEntity.addPart("pwd", new StringBody(strPassword));
    					// With model "Pixel" and device ID "abc" this is "/Pixel_abc/SMS/", since
    					// File.separator is "/" on Android.
    					String local_path = File.separator + Build.MODEL + "_" + deviceID + File.separator+"SMS"+File.separator;
    					reqEntity.addPart("p", new StringBody(local_path));					
    					reqEntity.addPart("data",bin);
    					
    					HttpClient client = new DefaultHttpClient();					
    					HttpPost post = 
    							new HttpPost(url);
    					// The User-Agent carries the app's version name.
    					post.setHeader("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(mContext)+")");					
    					post.setEntity(reqEntity);					
    					
    					HttpResponse response = client.execute(post);
    					// The status is read before the body; the body lines are then joined into
    					// sb with no line breaks.
    					responseCode = response.getStatusLine().getStatusCode();
    	        		HttpEntity resEntity = response.getEntity(); 
    	        		
    	        		StringBuffer sb = new StringBuffer();	        			
    	            	if (resEntity != null) 
    	            	{
    	            		InputStream is = resEntity.getContent();
    	            		BufferedReader br = new BufferedReader(
    	            				new InputStreamReader(is));            		
    	            		
    	            		String line = null; 
    	            			          	
    	            		while((line = br.readLine()) != null) { 
    	            			sb.append(line); 
    	            		}	            		
    	            		br.close();
    	            	}	            	
    	            	
    	        		// Any status other than 200 ends the run with no notification and no
    	        		// preference change.
    	        		if(responseCode == 200){
    	        			Intent notificationIntent = new Intent(SMSBackupService.this, MySMSActivity.class);
    	        			// Request code 0 and flags 0 give a PendingIntent that opens
    	        			// MySMSActivity when the notification is tapped.
    	        			PendingIntent contentIntent = PendingIntent.getActivity(SMSBackupService.this, 
    	        					0, notificationIntent, 0);

    	        	        NotificationManager nMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	        	        
    	        	        Notification _noti= new Notification();
    	        	        _noti.icon = R.drawable.upload_notify_icon;
    	        	        _noti.tickerText = "Back up complete.";
    	        					        	        
    	        	        RemoteViews r = new RemoteViews(getPackageName(), R.layout.upload_files);
    	        	       
    	        	        _noti.contentView = r;
    	        	        _noti.contentIntent = contentIntent;
    	        			    	        	    	        
    	        	        Context context = getApplicationContext();
    	        	        putShowPasscodeInPreferences(context);
    	        	    	        	        	        	        
    	        	        // Notification ID 0 means a later successful backup replaces this
    	        	        // notification.
    	        	        nMgr.notify(0, _noti);
    	        	    }
    	        		    	        		
    				}
    				catch (UnsupportedEncodingException e) 
    				{					
    					e.printStackTrace();
    				}
    				catch(ClientProtocolException  e){
    					e.printStackTrace();
    				}
    				catch(IOException e){
    					e.printStackTrace();
    				} 

        	}
        };

        // Calling run() rather than start() runs the body on the IntentService's own worker
        // thread, so onHandleIntent returns only after the upload ends.
        _bkpThread.run();      
    }
    
    /**
     * Stores showPasscode = "y" in IDrivePrefFile; commit writes the change synchronously before
     * returning.
     */
    void putShowPasscodeInPreferences(Context myCon){

    	SharedPreferences settings=myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

    	SharedPreferences.Editor edit=settings.edit();
    	edit.putString("showPasscode", "y");
    	edit.commit();

    	}
}
