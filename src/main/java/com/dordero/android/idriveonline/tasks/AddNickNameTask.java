package com.dordero.android.idriveonline.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.services.CreateBucketDedupClass;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asynch task class that adds a nickname/name to an existing device.
 * The task is launched in a separate thread to make the UI responsive while connecting to server to add the nickname to the device
 *
 */

public class AddNickNameTask extends AsyncTask<String, Void, Void>
{
    // Activity interface that launches this asynch task
    private AddNickNameInterface addNickNameInterface = null;
    // Application context
    private Context context = null;
    private String oldName = "";
    private String nickName = "";
    private String displayName = "";
    private String deviceIdbyServ = "";
    // String to keep the result of the asynch task
    private String strResult = "";
    // Set once the bucket has been recreated for this task
    private boolean bucketRecreated = false;
    // constructor
    public AddNickNameTask(Context context, AddNickNameInterface addNickNameInterface)
    {
        this.context = context;
        // With a null interface the field stays null, and onPostExecute then skips the callback.
        if (addNickNameInterface != null)
            this.addNickNameInterface = addNickNameInterface;
    }
    // do in background function of the asynch task, that actually performs the task making the request to server and processing the result
    @Override
    protected Void doInBackground(String... params)
    {
        // Params must be, in order: old device name, display name, nickname, and the server device
        // id; fewer than four throws ArrayIndexOutOfBoundsException.
        oldName = params[0];
        displayName = params[1];
        nickName = params[2];
        deviceIdbyServ = params[3];
        // An empty nickname skips the request entirely; strResult stays "" and completion is still
        // reported.
        if(!nickName.equals("")){
            strResult = addNickName(nickName, deviceIdbyServ);
        }
        return null;
    }
    // after the task is executed this onPostExecute is invoked, it will call the activity interface (addNickNameTaskCompleted function) to notify that the task is completed
    @Override
    protected void onPostExecute(Void result)
    {
        if (addNickNameInterface != null)
            addNickNameInterface.addNickNameTaskCompleted(oldName, nickName, strResult);
    }

    /**
     * Returns "SUCCESS" on success, otherwise a server message or a user-facing error string.
     */
    private String addNickName(String nickName, String deviceId) {
        String operationStatus = "";
        // create the share preference editor, to modify the shared preferences 
        SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        // get the username/password/server name and encrypted private key from the shared preferences, this information are needed for the request to server
        String userid = settings.getString("username", "");
        String addNickNamePwd = settings.getString("password", "");
        String serverName = settings.getString("servername", "");
        String privateKey = settings.getString("encpassword", "");
        // The stored key is decrypted only when non-empty; an empty key leaves out the pvtkey
        // parameter.
        if (privateKey != null && !privateKey.equalsIgnoreCase(""))
            privateKey = Utility.getDecryptedPvtKey(context.getApplicationContext(), privateKey);	//Decrypt privatekey
        // compose the url of server to make a request to add/modify nickname of a device
        String strURL = "https://" + serverName + "/sc/evs/updateNickname";
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try
        {
        	
        	inputStream = OpenHttpConnectionForNIckName(strURL, userid, addNickNamePwd, privateKey, nickName, deviceId);
        // output stream to buffer the result
        	byteArrayOutputStream = new ByteArrayOutputStream();
            // buffer that reads the result from server
            byte[] byteChunk = new byte[8 * 1024];
            int n = -1;
            // reading the result from server till the end of the stream
            while ( (n = inputStream.read(byteChunk)) >= 0)
            {
            	// writing the result into the output stream
                byteArrayOutputStream.write(byteChunk, 0, n);
            }
            // converting the buffered result to a string
            byte[] buff = byteArrayOutputStream.toByteArray();
            String response = new String(buff, "UTF-8");
            if(response.trim().equals("")){
                operationStatus = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            }else{
            JSONObject slobj = null;
            String message = "";
            // convert the string result into a json object
            slobj = new JSONObject(response);
            // get the message from jsonobject and assign to local variable message
            if (slobj.has("message"))
            {
                message = slobj.getString("message");
                // On "ERROR" the server's desc replaces the message so the specific error drives
                // the branches below; without desc the message stays "ERROR" and reaches the final
                // else.
                if (message.equalsIgnoreCase("ERROR"))
                {
                    if (slobj.has("desc"))
                        message = slobj.getString("desc");
                }
            }
            // if the status is SUCCESS
            if (message.equalsIgnoreCase("SUCCESS")) 
            {
                // Device names look like "<nickname>_<suffix>", and only the suffix survives a
                // rename. For example, "Phone_ab12" renamed to "Tab" becomes "Tab_ab12". With no
                // underscore, lastIndexOf gives -1 and the whole old name is kept.
                String oldShortName = oldName.substring(oldName.lastIndexOf("_") + 1);
                // find the new name for the device
                String newName = nickName + "_" + oldShortName;
                // check if the current device is selected device
                String currentID = settings.getString("device_id_byserver", "");
                // if the current device is the one device's name is modified, update with the latest nick name for the device
                if (currentID != null)
                    if (currentID.equalsIgnoreCase(deviceId))
                    {
                        editor.putString("current_device", newName);
                        editor.putString("nick_name_of_current_device", nickName);
                        editor.apply();
                    }

                // run the link task with the updated nickname
                Utility.runLinkTask(context, nickName, oldShortName, true);
                // update the database for the file/folder changing/adding the new name to the file/folders of device
                ContentValues file = new ContentValues();
                file.put("filename", newName);
                file.put("devicename", nickName);
                // add the new device name to the reference path
                file.put("devicereferencepath","/" + newName + "/");
                // Touches only the root row of this device, the row whose reference folder is "/".
                String where = "device_id_byserver = " + DatabaseUtils.sqlEscapeString(deviceId)
                +" AND "
                +"referencefolder = "+DatabaseUtils.sqlEscapeString("/");
                context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE, file, where, null);

                // Set the new reference path for files and folders
                ContentValues referenceFolder = new ContentValues();
                referenceFolder.put("old", oldName);
                referenceFolder.put("new", newName);
                // Every row whose reference folder starts with "/" plus the old name is passed to
                // the bulk-update URI together with the old and new names.
                String where_folderchildren = "referencefolder LIKE "+DatabaseUtils.sqlEscapeString("/"+oldName+"%");
                context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE_BULK_UPDATE, referenceFolder, where_folderchildren,null);

                // Keeps the cached device list JSON in step with the new nickname.
                correctDeviceListInPref();
                operationStatus = message;
            }
            else if(message.indexOf("INVALID SERVER ADDRESS") != -1){
            	// The server address refresh runs on its own thread; the message is returned
            	// without waiting for it.
            	getServerThreadCall();
            	operationStatus = message;
            }
            else if (message.equalsIgnoreCase("INVALID DEVICE ID")) 
            {
            	String uniqueId_byAccount = settings.getString("device_id_byserver", "");
            	// Only when the rejected id is this device's own id is the bucket recreated and
            	// the rename retried once with the fresh id. If bucket creation fails, operationStatus
            	// stays "".
            	if(deviceIdbyServ.equals(uniqueId_byAccount) && !bucketRecreated){
	                CreateBucketDedupClass obj_CreateBucketDedupClass = new CreateBucketDedupClass();
	                String status =  obj_CreateBucketDedupClass.createBucketDedup(context,false);
	                if(status.equalsIgnoreCase("SUCCESS")){
	                	bucketRecreated = true;
	                	deviceIdbyServ = settings.getString("device_id_byserver", "");
	                    operationStatus = addNickName(nickName, deviceIdbyServ);
	                }
            	}
            	else
            		operationStatus = "INVALID DEVICE ID";
            }
            else if (message.equalsIgnoreCase("Exists"))
            {
                operationStatus = context.getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS);
            }
            else if(message.equals(""))
                operationStatus = context.getResources().getString(R.string.ERROR_NICKNAME);
            else
                operationStatus = message;
            }
        }
        // catch cases of the type, the request cant be send, ssl exceptions etc
        catch (IOException io)
        {
        	 // "Connection refused" is reported as maintenance. Every other IOException, including
        	 // a client certificate failure, gets the generic connection message.
        	 String err = io.getMessage();
        	 if(err != null && err.contains("Connection refused"))
        		 operationStatus = "ACCOUNT IS UNDER MAINTENANCE";
        	 else
        		 operationStatus = context.getResources().getString(R.string.server_error_connection_msg);
        }
        catch(Exception e)
        {
        		operationStatus = context.getResources().getString(R.string.ERROR_EXCEPTION);
        }finally
        {
            // Close failures are swallowed so they cannot change operationStatus.
            try
            {
                if (inputStream != null)
                    inputStream.close();
                if (byteArrayOutputStream != null)
                    byteArrayOutputStream.close();
            }
            catch (Exception e2)
            {
            }

        }
        // return the result from server
        return operationStatus;
    }
    /**
     * The third argument is sent as pwd and the fifth as nick_name. pvtKey must be non-null
     * because its length is read.
     */
    private InputStream OpenHttpConnectionForNIckName(String strURL, String userid, String uploadLocalPath, String pvtKey, String displayName, String deviceId)throws IOException
    {
        InputStream inputStream = null;
        try{
        String postParameters = "uid=" + URLEncoder.encode(userid, "UTF-8")
         + "&pwd=" + URLEncoder.encode(uploadLocalPath, "UTF-8")
         + "&nick_name=" + URLEncoder.encode(displayName, "UTF-8") 
         + "&device_id=" + URLEncoder.encode(deviceId, "UTF-8") 
         + "&json=yes";
        if (pvtKey.length() > 0){
            postParameters += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
        }

        URL url = new URL(strURL);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        
        try {
        	// Uses the client certificate socket factory. All four setup failures surface as one
        	// IOException with the certificate error text.
        	conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
        }
        catch(CertificateException e){
        	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
        }catch(NoSuchAlgorithmException e){
        	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
        }catch(KeyStoreException e){
        	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
        }catch(KeyManagementException e){
        	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
        }   
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        String strUserAgent = "IDriveOnline-Android(" + Utility.getVersionName(context) + ")";
        conn.setRequestProperty("User-Agent", strUserAgent);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        //Send request
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.writeBytes(postParameters);
        wr.flush();
        wr.close();

        inputStream = conn.getInputStream();
        String contentEncoding = conn.getContentEncoding();
        if ((null != contentEncoding) && (contentEncoding.equalsIgnoreCase("gzip")))
        {
            inputStream = new GZIPInputStream(inputStream);
        }
        }catch (IOException e)
        {
            String err = e.getMessage();
            if (err != null)
                throw new IOException(err);
            else
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
        }

        return inputStream;
   
    }
	/**
	 * Fire-and-forget: nothing waits for or reads the result of this thread.
	 */
	private void getServerThreadCall()
	{
		Runnable myThread = new Runnable() 
    	{
    		public void run()
    		{
    			SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", 0);
    			String userName = settings.getString("username", "");
    			String password = settings.getString("password", "");
    			HttpUtils.getServerAddress(userName, password, context, false);
    		}
    	};
    	Thread threadR = new Thread(myThread);
 		threadR.start();
	}
	
	private void correctDeviceListInPref()
	{
	    SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", 0);
	    SharedPreferences.Editor editor = settings.edit();
	    // Only dedup accounts keep a device list; "no", which is also the default when unset,
	    // skips the update.
	    String isDedup = settings.getString("dedup", "no");
	    if(isDedup.equalsIgnoreCase("no"))
	    	return;
	    String result = settings.getString("devicelist", "");
        JSONObject jsonObject = null;
        JSONArray contents = null;
        // Any parse or missing-key error is swallowed, leaving the stored list and DeviceList
        // unchanged.
        try{
        	jsonObject = new JSONObject(result); 
            if(jsonObject.has("dedupDevices")){
            	JSONObject dedupJObj = jsonObject.getJSONObject("dedupDevices");
                if(dedupJObj.has("contents")){
                	contents = dedupJObj.getJSONArray("contents");
                	// Device ids are matched case-insensitively; only the first match gets the new
                	// nick_name, and the loop stops there.
                	for(int i = 0; contents != null && i < contents.length(); i++){
               	    	JSONObject dedupObj = contents.getJSONObject(i);
               	    	String uniqueId_byAccount = dedupObj.getString("device_id");
               	    	if (uniqueId_byAccount.equalsIgnoreCase(deviceIdbyServ)){
               	    		dedupObj.remove("nick_name");
	               	    	dedupObj.put("nick_name", nickName);
               	    	}
               	    	if (uniqueId_byAccount.equalsIgnoreCase(deviceIdbyServ)) {
		               		contents.put(i, dedupObj);
		               		break;
               	    	}
			    	}
                	
			    	// The list is saved back even when no device matched.
			    	editor.putString("devicelist", jsonObject.toString());
                	editor.commit();
                	setDeviceList();
                }
            }
	    }catch (Exception ex){
		    }

	}
	/**
	 * Rebuilds the in-memory device list from preferences. If any entry lacks one of the six
	 * required keys, the whole rebuild is abandoned.
	 */
	private void setDeviceList(){
		SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", 0);
	    String result = settings.getString("devicelist", "");
        JSONObject jsonObject = null,dedupJObj;
        JSONArray contents = null;
        ArrayList<Hashtable<String, String>> deviceList = new ArrayList<Hashtable<String, String>>();
        try{
        	jsonObject = new JSONObject(result); 
            if(jsonObject.has("dedupDevices")){
            	dedupJObj = jsonObject.getJSONObject("dedupDevices");
                if(dedupJObj.has("contents")){
                	contents = dedupJObj.getJSONArray("contents");
                	for(int i = 0; contents != null && i < contents.length(); i++){
           	    		Hashtable<String, String> dedupDevices = new Hashtable<String, String>();
            	    	JSONObject dedupObj = contents.getJSONObject(i);
            	    	String dedupTypeDIspName = dedupObj.getString("nick_name");
            	    	String dedupTypeDeviceType = dedupObj.getString("os");
            	    	String dedupTypeIdentifier = dedupObj.getString("uniqueId");
            	    	String dedupTypeDeviceId = dedupObj.getString("device_id");
            	    	String dedupTypeServerRootId = dedupObj.getString("server_root");
            	    	String dedupTypeBucketCreationTime = dedupObj.getString("bucket_ctime");
            	    	// For example, nickname "Tab" with uniqueId "ab12" gives "/Tab_ab12/".
            	    	String folderName = "/"+dedupTypeDIspName+"_"+dedupTypeIdentifier+"/";
            	    	String backupTime = "";
            	    	String fbStatus = "";
            	    	if (dedupTypeDeviceType.equalsIgnoreCase("INSTAGRAM")){
            	        	if(dedupObj.has("BackupTime"))
            	        		backupTime = dedupObj.getString("BackupTime");
            	    	}
            	    	if (dedupTypeDeviceType.equalsIgnoreCase("FACEBOOK")){
            	        	if(dedupObj.has("BackupTime"))
            	        		backupTime = dedupObj.getString("BackupTime");
            	    	}
            	    	if (dedupTypeDeviceType.equalsIgnoreCase("FACEBOOK")){
            	        	if(dedupObj.has("FBStatus"))
            	        		fbStatus = dedupObj.getString("FBStatus");
            	    	}
            	    	dedupDevices.put("Name", dedupTypeDIspName);
						dedupDevices.put("Type", dedupTypeDeviceType);
						dedupDevices.put("Nickname", dedupTypeDIspName);
						dedupDevices.put("ReferencingFolder", folderName);
						dedupDevices.put("Identifier", dedupTypeIdentifier);
						dedupDevices.put("DeviceUniqueId", dedupTypeDeviceId); 
						dedupDevices.put("ServerRootId", dedupTypeServerRootId);
						dedupDevices.put("BucketCreationTime", dedupTypeBucketCreationTime);
						// Backup time and status are added for the device type facebook
						if (dedupTypeDeviceType.equalsIgnoreCase("FACEBOOK")){
							dedupDevices.put("BackupTime", backupTime);
							dedupDevices.put("FBStatus", fbStatus);
						}
						
						deviceList.add(dedupDevices);
			    	}
                // The list is published only when "contents" is present.
                DeviceList.setDeviceList(deviceList);
			}
		}
	}catch(Exception ex){}
	
	}

}
