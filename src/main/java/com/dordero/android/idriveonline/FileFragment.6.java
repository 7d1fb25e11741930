package com.dordero.android.idriveonline;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileListAdapter;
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
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

@TargetApi(11)
public class FileFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>,SwipeRefreshLayout.OnRefreshListener,PagerFragment.UpdateListAdapterInterface,CommonShareInterface,TweetTask.TweetTaskInterface,TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,TwitterWebviewFragment.TwitterCallBackInterface
,CopyInterface,DownloadProcessInterface,ExportDialogFragment.ExportInterface,GetTokenTask.GetTokenTaskInterface,MoveInterface,MultipleDeleteInterFace,RenameInterface,ShareSettingInterface {

    OnItemSelectedListener mListener;
    private DialogFragment newFragment = null;
    // This is the Adapter being used to display the list's data.
    public FileListAdapter myListAdapter = null;
    public String strSelectedDrivePath = "";//hold the current selected path in file fragment
    public ActionMode oActionMode = null;//hold the current action mode in fragments.
    private LinearLayout restore_bottom_layout =null;
    private Button but_select_all = null;
    Context context;
    GetQuotaTask getQuotaTask = null;
    private String totalQuota = "";
    private String totalspace ="";
    private String usedspace = "";
    private String usedQuota = "";
	Activity act = null;
    public interface OnItemSelectedListener {
		
        public void onItemSelected(int pos, String name, String path,String from);
       
        public void updatePagerFragment(int loaderId,String path);

        public void removePager1();
        
        public void updatePagerFragment(int loaderId,String athunicationkey, String path);

    }
    public void getEditMode(){
    	but_select_all.setText(R.string.select_all_txt);
    	// The bottom action bar is hidden at the root path "/" and shown in any folder below it.
    	if(!strSelectedDrivePath.equals("/")){
            restore_bottom_layout.setVisibility(View.VISIBLE);
    	}
    	else{
            restore_bottom_layout.setVisibility(View.GONE);
    	}
        myListAdapter.setMode(Constants.EDIT_MODE);
        // Selections are cleared before the list is redrawn, so no checkbox from an earlier edit
        // session stays ticked.
        myListAdapter.checkBoxMap.clear();//clear all the selected items
        myListAdapter.notifyDataSetChanged();
        // The action mode is kept so later code can finish it. A fresh one is started on every
        // call.
        oActionMode = this.getSherlockActivity().startActionMode(fileListingActionModeCallback);
    }
	/*We will remove fragment with tag dialog*/
    public void removeDialog(){
    	// Lookup or dismiss failures are ignored, so calling this when no dialog is showing has no
    	// effect.
    	try{
        	DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
        	if(dialogFragment != null){
        		dialogFragment.dismiss();
        	}
    	}
    	catch (Exception e) {
    		
		}
    }
    public void showDialog(int id)
    {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        // The previous fragment is looked up by the numeric id, but the new dialog is tagged
        // "dialog". This is why removeDialog can find and dismiss it.
        Fragment prevFragment = getFragmentManager().findFragmentByTag(String.valueOf(id));
        if(prevFragment != null)
            fragmentTransaction.detach(prevFragment);

            newFragment = new MyDialogfileFragment(this,id);
            newFragment.show(fragmentTransaction, "dialog");
    }
    public void showUpgradeDialog(int id)
    {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        Fragment prevFragment = getFragmentManager().findFragmentByTag(String.valueOf(id));
        if(prevFragment != null)
            fragmentTransaction.detach(prevFragment);

            newFragment = new MyDialogfileFragment(this,id);
            // Dialogs shown here use the "upgrade" tag, so removeDialog does not dismiss them.
            newFragment.show(fragmentTransaction, "upgrade");
    }
    
    void showDialog_forautoUpload(int id) {
    	
        FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();

        Fragment prevFragment = getFragmentManager().findFragmentByTag(String.valueOf(id));
        if(prevFragment != null)
        fragmentTransaction.detach(prevFragment);

        newFragment = new MyDialogfileFragment(this,id);
        // Dialogs shown here use the "auto" tag, so removeDialog does not dismiss them.
        newFragment.show(fragmentTransaction, "auto");
		
	} 
    public ResponseReceiverForDownload downloadReceiver;
    public ResponseReceiverForOffline offlineprogressReceiver;
    public ResponseReceiverForUpdateFileAdapter updateFileAdapterReceiver;

	private String getAccQuota(){
        InputStream in = null;
        ByteArrayOutputStream buffer = null;
		SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
		String username = "" , password = "", strEncPass = "";
		username = settings.getString("idrivesync_username", username);
		password = settings.getString("idrivesync_password", password);
		settings.getString("idrive_sync_server_address", password);
		strEncPass = settings.getString("encpassword", strEncPass);
		
		if (strEncPass != null && !strEncPass.equalsIgnoreCase(""))
		{
			strEncPass = Utility.getDecryptedPvtKey(getActivity(), strEncPass);
		}
		
		String strUrl = "https://www.cloudstore.example/appjsp/LiteAccountInfo.jsp";
		String strResponse = null;
		
		try 
		{			
		    	in = OpenHttpConnectionForServerAddressForQuota(strUrl,username,password, strEncPass);
		    	buffer = new ByteArrayOutputStream();
		        byte[] data = new byte[8192];
		        int len;
		        // read returns -1 at end of stream. The loop copies 8192-byte chunks until then
		        // and also accepts zero-length reads.
		        while ((len = in.read(data)) >= 0) {
		            buffer.write(data, 0, len);
		        }
		        data = buffer.toByteArray();
		    	String strStatus = new String(data,"UTF-8");
		    	
				// An empty or whitespace-only reply is reported as a generic error without any
				// parsing.
				if(strStatus.trim().equals("")){
					strResponse = getResources().getString(R.string.error);
					return strResponse;
				}
				XMLParser xmlParser = new XMLParser(22,getActivity());
				xmlParser.parseDocument(strStatus);
				String response = xmlParser.getResponse();
				
				if (response.equalsIgnoreCase("SUCCESS"))
				{
					ArrayList<Hashtable<String, String>> totalList = xmlParser.getTotalList();
					// Only the first row of the parsed list is used for the quota values.
					if(totalList != null && totalList.size() >0){
					Hashtable<String, String> tempTableData = totalList.get(0);
					String totalQuota = tempTableData.get("totalquota");
					String usedQuota = tempTableData.get("usedquota");
					String fileCount = tempTableData.get("fcount");
					String planType = tempTableData.get("playtype");
					String endDate = tempTableData.get("enddate");
					if(totalQuota != null){
						
							SharedPreferences.Editor edit = settings.edit();
	                        // These keys are read back by onQuotaTaskCompleted after the task
	                        // finishes, so their names must stay in step with it.
	                        edit.putString("synctotalquota", totalQuota);
	                        edit.putString("syncusedquota", usedQuota);
                            edit.putString("syncfilecount", fileCount);
	                        edit.putString("playtype", planType);
                            edit.putString("enddate",endDate);
                            edit.commit();
						 
					}
					else
				        strResponse = getResources().getString(R.string.error);
					}
					else
				        strResponse = getResources().getString(R.string.error);

					strResponse = "SUCCESS";
				}
				else 
				{
					// For this response no message is set, so the method returns null after
					// starting the server lookup.
					if (response.indexOf("INVALID SERVER ADDRESS") != -1) 
					{
						getServerThreadCall();
					}
					else 
					{
						strResponse = xmlParser.getErrorMessage();
					}
				}
		}		
		catch (ClientProtocolException e) {
			strResponse = getResources().getString(R.string.clientprotocolerror);
		}
		catch (IOException e1) {
			strResponse = Utility.getNoInternetErrorMessage(context);
		}
		catch (Exception e3) {
			strResponse = getResources().getString(R.string.requestfailederror);
		}
		finally
		{
			if(in != null)
			{
				try {
					in.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				if(buffer != null)
				{
					try {
						buffer.close();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return strResponse;
	}

	private InputStream OpenHttpConnectionForServerAddressForQuota(String strUrl, String username, String password, String strEncPass) throws IOException, ClientProtocolException 
	{
		InputStream in = null;
		URL url = null;		
		DataOutputStream wr = null;
		HttpsURLConnection httpConn = null;

		try {
			
			if (strEncPass == null)
			{
				strEncPass = "";
			}			
			// The credentials go in the POST body as form-encoded pairs, and each value is
			// URL-encoded in UTF-8.
			String urlParameters =  "USERNAME=" + URLEncoder.encode(username,"UTF-8")+"&PASSWORD=" + URLEncoder.encode(password,"UTF-8");
			
			// The private key parameter is sent only when a decrypted key exists, so accounts
			// without one post just the username and password.
			if (!strEncPass.equals(""))
			{
				urlParameters = urlParameters + "&pvtkey=" + URLEncoder.encode(strEncPass,"UTF-8");
			}
			
			if (url == null) 
			{
				url = new URL(strUrl);
			}
			httpConn = (HttpsURLConnection) url.openConnection();
			httpConn.setRequestMethod("POST");
			// The request only asks for gzip. The stream is unwrapped below only when the response
			// actually declares gzip encoding.
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(context) + ")");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			
		    wr = new DataOutputStream(httpConn.getOutputStream());  
		    wr.writeBytes(urlParameters);  
		    wr.flush();  
		    wr.close();
			
			in = httpConn.getInputStream();				
			String encodingType = httpConn.getContentEncoding();
		    if (encodingType != null && encodingType.equalsIgnoreCase("gzip")) 
		    {
		    	InputStream gzIn = new GZIPInputStream(in);
		    	in = gzIn;
			}
		}
		catch (ClientProtocolException clProEx) 
		{
			throw new ClientProtocolException(clProEx.getMessage());
		}
		catch (IOException e1) 
		{
			// Every other I/O failure is replaced with the server-not-responding text. The caller
			// still maps it to its own no-internet message.
			throw new IOException(getResources().getString(R.string.servernorespond));
		}
		return in;
	}

	public void onQuotaTaskCompleted()
	{
		
		String result = getQuotaTask.getResult();
		if(result != null && result.equalsIgnoreCase("SUCCESS"))
		{
				SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
				totalQuota = settings.getString("synctotalquota", totalQuota);
				usedQuota = settings.getString("syncusedquota", usedQuota);
				totalspace = getFileSize(totalQuota);
				usedspace = getFileSize(usedQuota);
				// Both quota values must be numeric strings. If either preference is missing, the
				// empty field value is parsed and parseDouble throws.
				Double dTotalQuota = Double.parseDouble(totalQuota);
				Double dUsedQuota = Double.parseDouble(usedQuota);
				// Once a quota-exceeded total has been stored, that stored value is compared with
				// the current total instead of the used amount, so the upgrade prompt keeps
				// appearing until the plan total grows past it.
				if (settings.contains("totalQuotaWhenQuotaExceeded")) 
				{
					Double dExceedQuota = Double.parseDouble(settings.getString("totalQuotaWhenQuotaExceeded", usedQuota));
					if (!(dExceedQuota < dTotalQuota)) 
					{
						ForFullQuota();
					}
				}
				else if (!(dUsedQuota < dTotalQuota))
				{
					ForFullQuota();
				}
	
		}
		else if(result != null && (result.toLowerCase().indexOf("invalid username or password") != -1 
				|| result.equalsIgnoreCase("INVALID PASSWORD") || result.equalsIgnoreCase("INVALID USER")))
		{

			
			// Rejected credentials or a cancelled account wipe all stored data and tell the user
			// they were logged out.
			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(), getResources().getString(R.string.autoLogOutMessage),Toast.LENGTH_SHORT).show();
		}
		else if (result != null && result.equalsIgnoreCase("you are trying to access a canceled account."))
		{
			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(), getResources().getString(R.string.autoLogOutMessage),Toast.LENGTH_SHORT).show();
		}
		else{
			Toast.makeText(getActivity(),result, Toast.LENGTH_SHORT).show();
		}
	}

    private String getFileSize(String strBytes)
    {
    	String disp ="";
        double file_sized = 0.00;

            try
            {
            	// A null or non-numeric input leaves the size at zero, which prints as "0.0 KB".
            	file_sized = Double.valueOf(strBytes);
            }
            catch (Exception nfex)
            {
            	// preventing runtime exception in case the numberformat is wrong
            }
            // The comparisons are strict, so exactly 1073741824 bytes shows as "1024.0 MB". For
            // example, 1610612736 becomes "1.5 GB", 5242880 becomes "5.0 MB", and 512 becomes "0.5
            // KB".
            if(file_sized > 1024*1024*1024)
            {
	    		file_sized = file_sized/(1024*1024*1024);
	    		BigDecimal sizeBD = new BigDecimal(file_sized);
	    		sizeBD = sizeBD.setScale(2,BigDecimal.ROUND_HALF_UP);
	    		disp = sizeBD.doubleValue()+" GB";
	    	}
	    	else if(file_sized > 1024*1024)
	    	{
	    		file_sized = file_sized/(1024*1024);
	    		BigDecimal sizeBD = new BigDecimal(file_sized);
	    		sizeBD = sizeBD.setScale(2,BigDecimal.ROUND_HALF_UP);
	    		disp = sizeBD.doubleValue()+" MB";
	    	}
	    	else
	    	{
	    		file_sized = file_sized/(1024);
	    		BigDecimal sizeBD = new BigDecimal(file_sized);
	    		sizeBD = sizeBD.setScale(2,BigDecimal.ROUND_HALF_UP);
	    		disp = sizeBD.doubleValue()+" KB";
	    	}
        return disp;
    }

    private void ForFullQuota()
    {
		// If the account is already upgraded, the full flag is cleared instead of showing the
		// upgrade dialog.
		if(!Utility.isAccountUpgraded(getActivity(),usedQuota,totalQuota))
		{
			showUpgradeDialog(23);
		}
		else
		{
			SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("issyncquotafull", "false");                    
			editor.commit();
		}
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	act = activity;
            // The host activity must implement OnItemSelectedListener. Otherwise attaching fails
            // with a message naming the activity.
            mListener = (OnItemSelectedListener) activity;
            // The application context outlives the activity and is used later for the version name
            // and error messages.
            context = activity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }

    }

    @Override
    public void onDestroy() {
        try{
            LocalBroadcastManager.getInstance(act.getApplicationContext()).unregisterReceiver(downloadReceiver);
			getActivity().unregisterReceiver(updateFileAdapterReceiver);
			getActivity().unregisterReceiver(offlineprogressReceiver);
			getActivity().unbindService(mConnection);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProgressReciever);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProgressRecieverSync);
            super.onDestroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    String getDriveNameFromDeviceList(String driveId){
    	 String DriveName = null;
    	ArrayList<Hashtable<String, String>> deviceList = DeviceList.getDeviceList();
		if (deviceList != null && deviceList.size() > 0 ) {
		Hashtable<String, String> myHashTable;
		
		for (Iterator<Hashtable<String, String>> it = deviceList.iterator(); it
				.hasNext();) {
			myHashTable = it.next();

			// The first device whose table contains the value "/driveId/" in any column wins, and
			// its "Name" entry is used.
			if (myHashTable.containsValue("/" + driveId + "/")) {
				DriveName = myHashTable.get("Name");
				
			    break;				
			}	
		}  
		}
		if(DriveName != null)
		{
			try {
				// Stored names are URL-encoded. For example, "My%20Drive" or "My+Drive" decodes to
				// "My Drive".
				DriveName = URLDecoder.decode(DriveName,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else
		{
	    	// With no matching device, the decoded id itself is returned as the display name.
	    	try {
	    		driveId = URLDecoder.decode(driveId,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
	    	DriveName = driveId;
		}
		return DriveName;
    }
}
