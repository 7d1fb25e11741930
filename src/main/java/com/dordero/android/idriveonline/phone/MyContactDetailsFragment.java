/*
 * Shows one contact's saved details and lets the user restore or share that single contact.
 * onCreateView reads the contact and its flags from the arguments, builds the header name, and
 * shows the photo from a local cache folder or starts a DownloadTask to fetch it. MyListAdapter
 * then inflates one row per field straight into expandLayout. The share button opens the export
 * dialog, which hands back the chosen target intent; ShareContactsTask builds the file and
 * onShareContactTaskCompleted fills and starts that intent. The restore button starts
 * RestoreContactsTask. A progress dialog tagged "dialog" covers each task, and cancelling it
 * cancels both tasks.
 */
package com.dordero.android.idriveonline.phone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import app.calendar.Contact;

public class MyContactDetailsFragment extends Fragment implements View.OnClickListener, 
RestoreContactsTask.RestoreCallback, ShareContactsTask.ShareContactsTaskInterface, ExportDialogFragment.ExportInterface, DialogInterface.OnCancelListener{
	
	Button restoreButton;
	Button shareButton;
	
	ScrollView topLayout;
	ViewGroup middleLayout;
	Context mContext;
	MyListAdapter listAdapter;
	/**
	 * Starts as an empty instance so code that reads it before onCreateView does not hit null;
	 * onCreateView replaces it with the "contact" argument.
	 */
	ContactDetails contactDetails=new ContactDetails();
	TextView textView1;
	ImageView imgView;
	LinearLayout expandLayout;
	
		
	private SharedPreferences settings;
	String strResponse;
	private XMLParser parser;
	String strError;
	private String strUsername="";
	private String strPassword="";
	/**
	 * Kept as a field so onDestroyView can cancel the task and detach it from this fragment.
	 */
	private DownloadTask downloadTask ;
	/**
	 * Remote folder of the backup; it is the prefix of the photo's remote path and is passed on to
	 * the restore task.
	 */
	private String path="";
	String strRequestType;
	/**
	 * Together with strversion, picks which local cache folder holds the contact photo.
	 */
	private boolean isMyPhone;
	private String strversion;
	/**
	 * Sent to the server as device_id, but only when the "dedup" preference is "yes".
	 */
	private String deviceIdbyServ="";
	/**
	 * Set from the RESTORE_STATUS response header in OpenHttpConnectionForFileDownload and read
	 * right after in getFileFromServer; "ERROR" means the body is an error document, not file
	 * bytes.
	 */
	private String strRestoreStatus;
	private String acctType;
	/**
	 * In dual-pane layout the first group of rows is padded to three before the divider; see
	 * MyListAdapter.
	 */
	private boolean isDualPane=false;
	/**
	 * When set, the share button is hidden and the restore task is told the contact came from a
	 * shared list.
	 */
	private boolean isfromShare=false;
	
	
	private String strSyncEnabled="";
	private String Content="Hello!\nEmail address has shared mobile contacts with you! You can import or download the shared contacts from the attachment.\n&contacts.vcf&";
	RestoreContactsTask restoreContactsTask;
    ShareContactsTask shareContactsTask;
	
    /**
     * Target intent chosen in the export dialog; onShareContactTaskCompleted adds the file,
     * subject and body to it and starts it, so it must be set before the share task ends.
     */
    Intent imageReturnedIntent;
    
    /**
     * Argument keys read later are contact, isMyPhone, strversion, path, device_id, isDualPane,
     * isfromShare and, for restore, backupcontact.
     */
    public static MyContactDetailsFragment getInstance(Bundle b){
    	
    	MyContactDetailsFragment f=new MyContactDetailsFragment();
    	f.setArguments(b);
    	return f;
    }
    
    @Override
	public void onAttach(Activity activity) {
		
    	super.onAttach(activity);
    	// The application context is not tied to the activity, so the adapter and the download
    	// task can keep using it for resources and toasts.
    	mContext=activity.getApplicationContext();
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
	}
    
    /**
     * Called by the export dialog with the target the user picked; the dialog is dismissed first
     * so the progress dialog can take its "dialog" tag.
     */
    @Override
	public void doSomethingWithReceivedIntent(Intent intent) {
	
   	    removeExportDialog();
    	this.imageReturnedIntent=intent;
    	// The intent must carry an explicit component, or getComponent returns null and this line
    	// throws.
    	String packageName=imageReturnedIntent.getComponent().getPackageName();
    	//Save To My Device target is not shared
    	if(!packageName.equalsIgnoreCase("com.dordero.android.idrivesync.sdcard")){
    		// For the one package tested above, no share task runs and nothing further happens
    		// here.
    		launchShareTask();
    	}
    	
				
	}
    
    /**
     * Any exception, such as a missing fragment manager after detach, is swallowed, so calling it
     * when no dialog is shown is harmless.
     */
    public void removeExportDialog() {
    	try
    	{
	    	DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag("dialog");
			if (dialog != null) 
			{
				dialog.dismiss();
			}
		}
		catch(Exception e)
		{}
				
	}
    
    @Override
	public void onDestroyView() {
		
		super.onDestroyView();
		
		
		if(imgView!=null)
		{
			// Drops the bitmap reference held by the view once the view is gone.
			imgView.setImageBitmap(null);
		}
		
		if(downloadTask!=null)//removing the reference of our fragment from async
		{
			// cancel(true) interrupts the download; setActivity(null) then makes a late
			// onPostExecute skip onDownloadTaskCompleted, which would otherwise touch imgView
			// after the view is destroyed.
			downloadTask.cancel(true);
			downloadTask.setActivity(null);
		}
	}
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			
		
		View v=inflater.inflate(R.layout.detailview,null);
		middleLayout=(ViewGroup)v.findViewById(R.id.linearLayout2);
		topLayout=(ScrollView)v.findViewById(R.id.scroll_contactdetail);
		expandLayout=(LinearLayout)v.findViewById(R.id.expandLayout);
		
		imgView=(ImageView)v.findViewById(R.id.imageView1);
		textView1=(TextView)v.findViewById(R.id.textView1);
		restoreButton=(Button)v.findViewById(R.id.restoreButton);
		shareButton=(Button)v.findViewById(R.id.shareButton);
		restoreButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		
		 // If the arguments are missing, the exception is caught and the fields keep their
		 // defaults, including the empty contactDetails.
		 try{
			 Bundle extras =getArguments();
			 contactDetails=(ContactDetails)extras.getSerializable("contact");
			 isMyPhone=extras.getBoolean("isMyPhone");
			 strversion=extras.getString("strversion");
			 path=extras.getString("path");
			 deviceIdbyServ=extras.getString("device_id","");
			 isDualPane=extras.getBoolean("isDualPane");
			 isfromShare=extras.getBoolean("isfromShare");
		 } catch (Exception e) {
				e.printStackTrace();
		 }
		 
		 // A contact opened from a shared list cannot be shared again from here.
		 if(isfromShare){
			 shareButton.setVisibility(View.GONE);
		 }
		
		 Drawable alpha=getResources().getDrawable(R.drawable.contact_item_background); 
		 // 178 out of 255 gives the row background about 70% opacity.
		 alpha.setAlpha(178);
		 middleLayout.setBackgroundDrawable(alpha);
		
		SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile",
				Context.MODE_PRIVATE);
		// The current empty value is the default when the preference is absent.
		strSyncEnabled = settings.getString("syncEnabled", strSyncEnabled);
		 
		 String displayName=contactDetails.getDisplayName();
		 String givenName=contactDetails.givenName;
		 String middleName=contactDetails.middleName;
		 String familyName=contactDetails.familyName;
		 String suffix=contactDetails.suffix;
		 String prefix=contactDetails.prefix;
		 
		 // A display name wins outright; otherwise prefix, given, middle and family names are each
		 // added with a trailing space, then the suffix. Example: prefix "Dr", given "Ann", family
		 // "Lee" gives "Dr Ann Lee ". getNameFromContact repeats this logic.
		 String name="";
		 if(displayName!=null){
			 name=name+displayName;
		 }else{
			 
		 if(prefix!=null){
			 name=name+prefix+" ";
		 }
		 
		 if(givenName!=null){
			 name=name+givenName+" ";
		 }
		 
		  if(middleName!=null){
			 name=name+middleName+" ";
		 }
		 
		  if(familyName!=null){
			 name=name+familyName+" ";
		 }
		  
		  if(suffix!=null){
			 name=name+suffix;
		 }
		 
		 }
		 
		 if(textView1!=null){
			 // A blank or spaces-only name falls back to the first non-blank company name, or "NO
			 // NAME".
			 if(name.trim().equalsIgnoreCase("")){
				 textView1.setText(getOrganisationName(contactDetails));
			 }else{
				 textView1.setText(name);
			 }
		 }
		 
		// Only the first photo entry is used, so a non-null photo list must hold at least one
		// element.
		if(contactDetails.photo!=null){
			String imageName=contactDetails.photo.get(0).getPhotoName();
			// "noimage" marks a contact with no picture; no load or download is tried.
			if(imageName!=null&&!imageName.equals("noimage")){
			
			// App-specific folder on external storage, for example
			// <external>/Android/data/<package>.
			String strExternalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + 
					"Android/data" + File.separator + getActivity().getApplication().getPackageName();
						
			String strRemoteFile = path + "/" + imageName;
			String strLocalDir="";
			// Photos of the user's own phone with an empty version string are cached in "contact";
			// any other source goes to "contact/other". Example: isMyPhone true and strversion ""
			// gives <external>/.../contact/<imageName>.
			if(isMyPhone && strversion.equals("")){
			  strLocalDir  = strExternalPath + "/contact";
			}else{
			 strLocalDir  =strExternalPath + "/contact/other";
			}
			String strLocalPath=strLocalDir+"/"+imageName;
			    File file=new File(strLocalPath);
				// The containment check keeps an imageName such as "../x.jpg" from resolving
				// outside the cache folder; a readable cached file is decoded here with no network
				// call.
				if(isInsideDirectory(new File(strLocalDir), file) && file.exists() && file.canRead()){
					FileInputStream fin=null;
					try {
						fin=new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					Bitmap bm=BitmapFactory.decodeStream(fin);
					if(fin!=null){
						try {
							fin.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					imgView.setImageBitmap(bm);
				}else{
					
					// The same containment rule applies before downloading, so a bad name neither
					// reads nor writes anything and the photo stays blank.
					if(isInsideDirectory(new File(strLocalDir), file)){
						downloadTask= new DownloadTask(this);
						// Parameters line up with getFileFromServer: name, remote path, version
						// "1", empty key, hid "0", local folder. The thread-pool executor lets it
						// run alongside other tasks on API 14 and up.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageName,strRemoteFile,"1","","0",strLocalDir);
						else
							downloadTask.execute(imageName,strRemoteFile,"1","","0",strLocalDir);
					}
				}
			}
		}
	
		 // The constructor itself adds every row to expandLayout, so it has to run after
		 // expandLayout and contactDetails are set; the adapter is never attached to a list view.
		 listAdapter=new MyListAdapter(getActivity().getApplicationContext());
		return v;
		
	}
	
		
	/**
	 * Walks the organization entries and keeps the first company that is not blank; null entries
	 * are skipped. Example: [null, {" "}, {"Acme"}] returns "Acme", while a null list or no usable
	 * company returns "NO NAME".
	 */
	private String getOrganisationName(ContactDetails contactDetails){
		ArrayList<OrganizationDetails> al=contactDetails.getOrganization();
		if(al==null){
			return "NO NAME";
		}else{
			String name="";
			for(int i=0;i<al.size();i++){
				OrganizationDetails organisationDetails=al.get(i);
				if(organisationDetails!=null){
					name=organisationDetails.getCompany();
				if(name==null||name.trim().equalsIgnoreCase("")){
						continue;
					}else{
						break;
					}
				}
			}
			if(name==null||name.trim().equalsIgnoreCase("")){
				return "NO NAME";
			}else{
				return name;
			}
		}
		
	}
    
	/**
	 * Kinds of detail rows; display order comes from the MyListAdapter constructor, not from this
	 * declaration.
	 */
	enum Type{
   	 NAME,PHONE,EMAIL,IM,ADDRESS,NICK,ORGANISATION,NOTE,WEBSITE;
   }
   
   /**
    * Describes one row: its kind plus the index into that kind's list in contactDetails.
    */
   class MyClass{
   	int index;
   	Type type;
   }
   
   /**
    * Same name-building rules as the header in onCreateView, but with no organisation fallback;
    * the adapter uses it for the name row and to decide whether that row exists.
    */
   String getNameFromContact(){
		 String displayName=contactDetails.getDisplayName();
		 String givenName=contactDetails.givenName;
		 String middleName=contactDetails.middleName;
		 String familyName=contactDetails.familyName;
		 String suffix=contactDetails.suffix;
		 String prefix=contactDetails.prefix;
		
		 String name="";
		 if(displayName!=null){
			 name=name+displayName;
		 }else{
			 
		 if(prefix!=null){
			 name=name+prefix+" ";
		 }
		 
		 if(givenName!=null){
			 name=name+givenName+" ";
		 }
		 
		  if(middleName!=null){
			 name=name+middleName+" ";
		 }
		 
		  if(familyName!=null){
			 name=name+familyName+" ";
		 }
		  
		  if(suffix!=null){
			 name=name+suffix;
		 }
		 }
		 
	return name;	 
	}
	
	  /**
	   * Builds arrList once and lays the rows out in expandLayout in two groups: name and phones,
	   * then everything else, with a divider between them.
	   */
	  class MyListAdapter extends BaseAdapter{
		       
	    	Context mContext;
	    	LayoutInflater layoutInflater;
	    	ArrayList<MyClass> arrList=new ArrayList<MyClass>();
	    	public MyListAdapter(Context mContext){
	    		this.mContext=mContext;
	    		layoutInflater=LayoutInflater.from(mContext);
	    		
	    		// Rows are added in a fixed order: name, phones, emails, IM, addresses, nicknames,
	    		// organizations, notes, websites. Each row's index points into its own list.
	    		if(contactDetails!=null){
					
					if(!getNameFromContact().trim().equalsIgnoreCase("")){
						MyClass obj=new MyClass();
						obj.index=0;
						obj.type=Type.NAME;
						arrList.add(obj);
					 }
					 
					 if(contactDetails.phones!=null){
						int phoneCount=contactDetails.phones.size();
						
						 for(int i=0;i<phoneCount;i++){
							 MyClass obj=new MyClass();
							 obj.index=i;
							 obj.type=Type.PHONE;
							 arrList.add(obj);
							
							 }
						 }

					 if(contactDetails.emails!=null){
						 int emailCount=contactDetails.emails.size();
						 
						 for(int i=0;i<emailCount;i++){
							 MyClass obj=new MyClass();
							 obj.index=i;
							 obj.type=Type.EMAIL;
							 arrList.add(obj);
							 }
					 }

					 if(contactDetails.im!=null){
						 int imCount=contactDetails.im.size();
						 
						 for(int i=0;i<imCount;i++){
							 MyClass obj=new MyClass();
							 obj.index=i;
							 obj.type=Type.IM;
							 arrList.add(obj);
							}
						 }
					 
					 if(contactDetails.address!=null){
						 int addCount=contactDetails.address.size();
						 
						 for(int i=0;i<addCount;i++){
							 MyClass obj=new MyClass();
							 obj.index=i;
							 obj.type=Type.ADDRESS;
							 arrList.add(obj);
							
							 }
					 }
					 
					 if(contactDetails.nicks!=null){
						 int nickCount=contactDetails.nicks.size();
						 
						 for(int i=0;i<nickCount;i++){
							 MyClass obj=new MyClass();
							 obj.index=i;
							 obj.type=Type.NICK;
							 arrList.add(obj);
							
							 }
					 }
						 
					 if(contactDetails.organization!=null){
						 int organCount=contactDetails.organization.size();
						 
						 for(int i=0;i<organCount;i++){
							 MyClass obj=new MyClass();
							 obj.index=i;
							 obj.type=Type.ORGANISATION;
							 arrList.add(obj);
							
							 }
					 }
						 
					 if(contactDetails.note!=null){
						 int noteCount=contactDetails.note.size();
						 
						 for(int i=0;i<noteCount;i++){
							 MyClass obj=new MyClass();
							 obj.index=i;
							 obj.type=Type.NOTE;
							 arrList.add(obj);
							 
							 }
					 }
					 
						
					 if(contactDetails.website!=null){
						 int websiteCount=contactDetails.website.size();
						 
						 for(int i=0;i<websiteCount;i++){
							 MyClass obj=new MyClass();
							 obj.index=i;
							 obj.type=Type.WEBSITE;
							 arrList.add(obj);
							
							 }
					 }
					 
					 
					// The name and phone rows come first in arrList, so showDividerAt is also the
					// position where the second group starts.
					int totalCount=getCount();
					
					int showDividerAt=showDividerAfter();
					
		    		int pos=0;
		    		int index=0;
		    		
		    		if(totalCount>0){
		    			//Display the view before divider view is shown
		    			for(;pos<showDividerAt;pos++){
		    				// getView is called with null arguments because the rows go straight
		    				// into expandLayout; index keeps them in insertion order.
		    				expandLayout.addView(this.getView(pos, null, null),index);
		    				index++;
		    			}
		    			
		    			//Start Display Divider code
		    			if(shouldAddDividerView()){
		    				// Dual pane pads the first group to three rows with blank rows, then
		    				// adds the divider. Examples: 2 rows gives remaining 1, so one blank
		    				// row then a divider; 0 rows gives remaining 3, so no padding and no
		    				// divider; 4 rows gives remaining -1, so no padding but a divider.
		    				if(isDualPane){
		    					int itemsInfirstColumnTillNow=showDividerAt;
			    				int remaining=3-itemsInfirstColumnTillNow;
			    				if(remaining>0&&remaining!=3){
			    					for(int j=0;j<remaining;j++){
				    					expandLayout.addView(addEmptyView(),index);
				    					index++;
				    				}
			    				}
			    				if(remaining!=3){
			    					expandLayout.addView(addDividerView(),index);
			    					index++;
			    				}
		    				}else{
		    					// Single pane adds a divider only when at least one row was placed
		    					// before it.
		    					if(index!=0){
		    						expandLayout.addView(addDividerView(),index);
		    						index++;
		    					}
		    				}
		    				
		    			}
		    			//Start Display remaining after divider added
		    			for(;pos<getCount();pos++){
		    				expandLayout.addView(this.getView(pos, null, null),index);
		    				index++;
		    			}
		    			
		    		}
					
				}	 
			}
	    
	    
	      /**
	       * Number of rows collected in arrList by the constructor.
	       */
	      public int getCount() {
				
				return arrList.size();
			}
	      
	      
	      	/**
	      	 * Counts the non-blank name row plus one per phone. It must use the same tests as the
	      	 * constructor, or the divider would land inside a group.
	      	 */
	      	int showDividerAfter(){
	    		
	    		int columnCount1=0;
	    		
	    		if(!getNameFromContact().trim().equalsIgnoreCase("")){
					columnCount1=columnCount1+1;
				 }
				 
				 if(contactDetails.phones!=null){
					int phoneCount=contactDetails.phones.size();
					
					 for(int i=0;i<phoneCount;i++){
						 columnCount1=columnCount1+1;
						 }
					 }
				
	    		return columnCount1;
	    	}
	      	
	      	/**
	      	 * True when at least one row follows the name/phone group. Example: name plus two
	      	 * phones plus one email gives 4 - 3 = 1, so true.
	      	 */
	      	boolean shouldAddDividerView(){
	    		
	    		int totalCount=getCount();
	    		
	    		int afterDividerCount=totalCount-showDividerAfter();
	    		
	    		if(afterDividerCount==0){
	    			return false;
	    		}else{
	    			return true;
	    		}
	    		
	    	}
	      
	    	/**
	    	 * Inflated without a parent; expandLayout supplies the layout params when the view is
	    	 * added.
	    	 */
	    	View addDividerView(){
	    		return layoutInflater.inflate(R.layout.divider,null);
	    	}

	    	/**
	    	 * A blank row built from the same layout as real rows, so padded columns line up in
	    	 * dual pane.
	    	 */
	    	View addEmptyView(){
	    		View view=layoutInflater.inflate(R.layout.detailview_row,null);
		  		
        	    TextView textView1=(TextView)view.findViewById(R.id.textView1);//type
        	    TextView textView2=(TextView)view.findViewById(R.id.textView2);//value
        	    
				textView1.setText("");
				textView2.setText("");
				
	    		return view;
	    	}
	      
	      	@Override
			public Object getItem(int position) {
	      		return arrList.get(position);
			}

			@Override
			public long getItemId(int position) {
				
				return position;
			}
	      
			/**
			 * Inflates a fresh row on every call and ignores convertView. textView1 holds the
			 * label and textView2 the value; when the value is null the row stays blank.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				MyClass obj=(MyClass)getItem(position);
				
				View view=layoutInflater.inflate(R.layout.detailview_row,null);
				
        	    TextView textView1=(TextView)view.findViewById(R.id.textView1);//type
        	    TextView textView2=(TextView)view.findViewById(R.id.textView2);//value
        	    
				switch(obj.type){
				
				case NAME:
					
						textView1.setText(R.string.name);
					    textView2.setText(getNameFromContact());
						
					break;
				case PHONE:
					
							// The phone type code picks the label through independent ifs; codes
							// "10" and "12" both give the main label, and an unknown code leaves
							// it empty. A null type or code "0" uses the custom label: blank gives
							// the generic custom label, null sets no label.
							PhoneDetails contactDetails1=(PhoneDetails)contactDetails.phones.get(obj.index);
	 					    String phoneCustomLabel=contactDetails1.getCustomLabel();
	 					    String phoneNumber=contactDetails1.getPhone();
	 					    String phoneType=contactDetails1.getPhoneType();
	 					    
	 					    if(phoneNumber!=null){
	 					    if(phoneType==null){
	 					    	if(phoneCustomLabel!=null){
	 					    	if(phoneCustomLabel.trim().equalsIgnoreCase("")){
	 					    		textView1.setText(R.string.phone_custom);
	 					    	}else{
	 					    		// The phone label text is joined directly to the custom label
	 					    		// with no separator. Example: custom label "Gym" gives the
	 					    		// phone string followed by "Gym".
	 					    		textView1.setText(mContext.getResources().getString(R.string.phone)+phoneCustomLabel);
	 					    	}
	 					    	}
	 					    }else{
	 					    	
	 					  if(phoneType.equalsIgnoreCase("19")){
	 						 textView1.setText(R.string.phone_assistant);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("8")){
	 						 textView1.setText(R.string.phone_callback);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("9")){
	 						 textView1.setText(R.string.phone_car);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("10")){
	 						 textView1.setText(R.string.phone_main);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("5")){
	 						 textView1.setText(R.string.home_fax);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("4")){
	 						 textView1.setText(R.string.work_fax);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("1")){
	 						 textView1.setText(R.string.phone_home);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("11")){
	 						 textView1.setText(R.string.phone_ISDN);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("12")){
	 						 textView1.setText(R.string.phone_main);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("20")){
	 						 textView1.setText(R.string.phone_MMS);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("2")){
	 						 textView1.setText(R.string.phone_mobile);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("7")){
	 						 textView1.setText(R.string.phone_other);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("13")){
	 						 textView1.setText(R.string.other_fax);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("6")){
	 						 textView1.setText(R.string.other_pager);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("14")){
	 						 textView1.setText(R.string.phone_radio);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("15")){
	 						 textView1.setText(R.string.phone_telex);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("16")){
	 						 textView1.setText(R.string.phone_TTD);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("3")){
	 						 textView1.setText(R.string.phone_work);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("17")){
	 						 textView1.setText(R.string.work_mobile);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("18")){
	 						 textView1.setText(R.string.work_pager);
	 					  }
	 					  if(phoneType.equalsIgnoreCase("0")){
	 						  if(phoneCustomLabel!=null){
	 						  if(phoneCustomLabel.trim().equalsIgnoreCase("")){
	 							  textView1.setText(R.string.phone_custom);
	 						  }else{
	 							  textView1.setText(mContext.getResources().getString(R.string.phone)+phoneCustomLabel);
	 						  }
	 						  }
	 						 
	 					  }
	 					  
	 					    }
	 					    textView2.setText(phoneNumber);
	 					    }
					break;
					
				case EMAIL:
					    
						// A null custom label becomes "" so the blank test below cannot throw. A
						// null type or code "0" uses it; codes "1" to "4" map to fixed labels.
						EmailDetails contactDetails2=(EmailDetails)contactDetails.emails.get(obj.index);
		 					    
						    String emailCustomLabel=contactDetails2.getCustomLabel();
		 					String emailId=contactDetails2.getEmail();
		 					String emailType=contactDetails2.getEmailType();
		 					if(emailCustomLabel==null){
		 						emailCustomLabel="";
		 					}
		 					if(emailId!=null){
		 					 if(emailType==null){
		 						if(emailCustomLabel.trim().equalsIgnoreCase("")){
		 						  textView1.setText(R.string.email_custom);
		 						 }else{
			 		 					    		
	 					    		textView1.setText(mContext.getResources().getString(R.string.email_text_box)+emailCustomLabel);
	 					    	}					    							    										
		 					    }else{
		 					    	
		 					  if(emailType.equalsIgnoreCase("1")){
		 						 textView1.setText(R.string.email_home);
		 					  }
		 					  if(emailType.equalsIgnoreCase("4")){
		 						 textView1.setText(R.string.email_mobile);
		 					  }
		 					  if(emailType.equalsIgnoreCase("3")){
		 						 textView1.setText(R.string.email_other);
		 					  }
		 					  if(emailType.equalsIgnoreCase("2")){
		 						 textView1.setText(R.string.email_work);
		 					  }
		 					  if(emailType.equalsIgnoreCase("0")){
		 						  if(emailCustomLabel!=null){
		 						  if(emailCustomLabel.trim().equalsIgnoreCase("")){
		 							  textView1.setText(R.string.email_custom);
		 						  }else{
		 					  			            		  
		 					  		textView1.setText(mContext.getResources().getString(R.string.email_text_box)+emailCustomLabel);
		 						  }
		 						 }
		 					  }
		 					  
		 					 }
		 					 textView2.setText(emailId);
		 					}
				break;
				
				case IM:
					
						// Service codes map to fixed protocol names. A null service or "-1" uses
						// the custom service text, with a generic label when it is blank and no
						// label when it is null.
						IMDetails contactDetails3=(IMDetails)contactDetails.im.get(obj.index);
		 					    
						    String imCustomService=contactDetails3.getCustomService();
		 					String imID=contactDetails3.getImID();
		 					String imService=contactDetails3.getImService();
		 					
		 					if(imID!=null){
		 					 if(imService==null){
		 						if(imCustomService!=null){
		 					    if(imCustomService.trim().equalsIgnoreCase("")){
		 					    	textView1.setText(R.string.IM_custom);
		 					    }else{
		 					    	
		 					    	textView1.setText(imCustomService);
		 					    }
		 						}
		 					  }else{
		 					  if(imService.equalsIgnoreCase("0")){
			 						 textView1.setText("AIM");
			 					  }
			 					  if(imService.equalsIgnoreCase("5")){
			 						 textView1.setText("GOOGLE TALK");
			 					  }
			 					  if(imService.equalsIgnoreCase("6")){
			 						 textView1.setText("ICQ");
			 					  }
			 					  if(imService.equalsIgnoreCase("7")){
			 						 textView1.setText("JABBER");
			 					  }
			 					  if(imService.equalsIgnoreCase("1")){
			 						 textView1.setText("MSN");
			 					  }
			 					  if(imService.equalsIgnoreCase("8")){
			 						 textView1.setText("NETMEETING");
			 					  }
			 					  if(imService.equalsIgnoreCase("4")){
			 						 textView1.setText("QQ");
			 					  }
			 					  if(imService.equalsIgnoreCase("3")){
			 						 textView1.setText("SKYPE");
			 					  }
			 					  if(imService.equalsIgnoreCase("2")){
			 						 textView1.setText("YAHOO");
			 					  }
			 					 if(imService.equalsIgnoreCase("-1")){
			 						 if(imCustomService!=null){
			 						  if(imCustomService.trim().equalsIgnoreCase("")){
			 					    	textView1.setText(R.string.IM_custom);
			 					    }else{
			 					    	
			 					    	textView1.setText(imCustomService);
			 					    }
			 						 }
			 					  } 
							  
		 					  }
		 					  textView2.setText(imID);	
		 					   }
				break;
				
				case ADDRESS:
					  
					    // Codes "1", "2" and "3" give home, work and other labels; "0" or a null
					    // type use the custom label in front of the address word. An unknown code
					    // leaves the label empty.
					    AddressDetails contactDetails4=(AddressDetails)contactDetails.address.get(obj.index);
					 					    	
						String addressCity=contactDetails4.getCity();				 					      
						String addressCountry=contactDetails4.getCountry();
						String addressCustomLabel=contactDetails4.getCustomlabel();
						String addressFormattedaddress=contactDetails4.getFormattedaddress();
						String addressNeighbourhood=contactDetails4.getNeighbourhood();
						String addressPoBox=contactDetails4.getPobox();
						String addressPostcode=contactDetails4.getPostcode();
						String addressRegion=contactDetails4.getRegion();
						String addressStreet=contactDetails4.getStreet();
						String addressType=contactDetails4.getType();
						
						// After this line addressCustomLabel is never null, so the null branches
						// below always take the non-null path.
						if(addressCustomLabel==null){
		 						addressCustomLabel="";
		 					}
		 					 if(addressType!=null){
		 					  if(addressType.equalsIgnoreCase("1")){
		 						 textView1.setText(R.string.home_address);
		 					  }
		 					  if(addressType.equalsIgnoreCase("2")){
		 						 textView1.setText(R.string.work_address);
		 					  }
		 					  if(addressType.equalsIgnoreCase("3")){
		 						 textView1.setText(R.string.other_address);
		 					  }
		 					  if(addressType.equalsIgnoreCase("0")){
		 						  if(addressCustomLabel!=null){
		 						  if(addressCustomLabel.trim().equalsIgnoreCase("")){
		 							 textView1.setText(R.string.custom_address);
		 						  }else{
		 							 textView1.setText(addressCustomLabel+mContext.getResources().getString(R.string.address));
		 						  }
		 						 }else{
		 							 if(addressCustomLabel.trim().equalsIgnoreCase("")){
			 							 textView1.setText(R.string.custom_address);
			 						  }else{
			 							 textView1.setText(addressCustomLabel+mContext.getResources().getString(R.string.address));
			 						  }
			 						 }
		 					  }
		 					 }else{
		 						if(addressCustomLabel!=null){
		 							 if(addressCustomLabel.trim().equalsIgnoreCase("")){
				 							 textView1.setText(R.string.custom_address);
				 						  }else{
				 							 textView1.setText(addressCustomLabel+mContext.getResources().getString(R.string.address));
				 						  }
				 						 }else{
		 						 textView1.setText(R.string.address);
		 						     
		 						 }
		 					 }
		 					  
		 					 // A non-blank formatted address is used as is. Otherwise the
		 					 // non-blank parts are joined with a bare comma in the order street,
		 					 // PO box, neighbourhood, city, postcode, region, country. Example: "1
		 					 // Main St", "Springfield", "US" gives "1 Main St,Springfield,US".
		 					 String addressData="";
		 					  if((addressFormattedaddress!=null)&&(!addressFormattedaddress.trim().equalsIgnoreCase(""))){
		 						  addressData=addressData+addressFormattedaddress;
		 					  }else{
		 						//parts are joined with commas
		 						boolean isFirst=true;
		 						if((addressStreet!=null)&&(!addressStreet.trim().equalsIgnoreCase(""))){
		 							addressData=addressData+addressStreet;
		 							isFirst=false;
		 						}
		 						if((addressPoBox!=null)&&(!addressPoBox.trim().equalsIgnoreCase(""))){
		 							if(isFirst){
		 								addressData=addressData+addressPoBox;
		 								isFirst=false;
		 							}else{
		 								addressData=addressData+","+addressPoBox;
		 							}
		 						}
		 						if((addressNeighbourhood!=null)&&(!addressNeighbourhood.trim().equalsIgnoreCase(""))){
		 							if(isFirst){
		 								addressData=addressData+addressNeighbourhood;
		 								isFirst=false;
		 							}else{
		 								addressData=addressData+","+addressNeighbourhood;
		 							}
		 						}
		 						if((addressCity!=null)&&(!addressCity.trim().equalsIgnoreCase(""))){
		 							if(isFirst){
		 								addressData=addressData+addressCity;
		 								isFirst=false;
		 							}else{
		 								addressData=addressData+","+addressCity;
		 							}
		 						}
		 						if((addressPostcode!=null)&&(!addressPostcode.trim().equalsIgnoreCase(""))){
		 							if(isFirst){
		 								addressData=addressData+addressPostcode;
		 								isFirst=false;
		 							}else{
		 								addressData=addressData+","+addressPostcode;
		 							}
		 						}
		 						
		 						if((addressRegion!=null)&&(!addressRegion.trim().equalsIgnoreCase(""))){
		 							if(isFirst){
		 								addressData=addressData+addressRegion;
		 								isFirst=false;
		 							}else{
		 								addressData=addressData+","+addressRegion;
		 							}
		 						}
		 						
		 						if((addressCountry!=null)&&(!addressCountry.trim().equalsIgnoreCase(""))){
		 							if(isFirst){
		 								addressData=addressData+addressCountry;
		 							}else{
		 								addressData=addressData+","+addressCountry;
		 							}
		 						}
		 						
		 					  }
		 					  
		 					 	  textView2.setText(addressData);
		 					   
				break;
				
				// A null type, code "0", or a blank or null custom label falls back to the plain
				// nickname label; codes "1" to "5" map to specific labels.
				case NICK:
					
						NicknameDetails contactDetails5=(NicknameDetails)contactDetails.nicks.get(obj.index);
		 						    	
						String nickCustomLabel=contactDetails5.getCustomLabel();
		 				String nickName=contactDetails5.getNick();
		 				String nickType=contactDetails5.getNickType();
		 					
		 				if(nickName!=null){
		 					
		 					if(nickType==null){
		 						if(nickCustomLabel!=null){
		 						if(nickCustomLabel.trim().equalsIgnoreCase("")){
		 							textView1.setText(R.string.nickname);
		 						}else{
		 							textView1.setText(nickCustomLabel);
		 						}
		 						}else{
		 							textView1.setText(R.string.nickname);
		 						}
		 					}else{
		 						
		 						if(nickType.equalsIgnoreCase("1")){
		 							textView1.setText(R.string.nickname);
		 						}
		 						if(nickType.equalsIgnoreCase("5")){
		 							textView1.setText(R.string.nickname_initials);
		 						}
		 						if(nickType.equalsIgnoreCase("3")){
		 							textView1.setText(R.string.nickname_maiden);
		 						}
		 						if(nickType.equalsIgnoreCase("2")){
		 							textView1.setText(R.string.nickname_other);
		 						}
		 						if(nickType.equalsIgnoreCase("4")){
		 							textView1.setText(R.string.nickname_short);
		 						}
		 						if(nickType.equalsIgnoreCase("0")){
		 							if(nickCustomLabel!=null){
		 							if(nickCustomLabel.trim().equalsIgnoreCase("")){
		 								textView1.setText(R.string.nickname);
		 							}else{
		 								textView1.setText(nickCustomLabel);
		 							}
		 							}else{
		 								textView1.setText(R.string.nickname);
		 							}
		 						}
		 						
		 					}
		 					textView2.setText(nickName);
		 				}
				break;
				case ORGANISATION:
					
						// Each non-blank field adds one "label + value" line ending in "\n", so
						// the value keeps a trailing newline; if every field is blank the value is
						// empty but the row keeps the organisation label.
						OrganizationDetails contactDetails6=(OrganizationDetails)contactDetails.organization.get(obj.index);
	 						    	
						String orCompany=contactDetails6.getCompany();
	 					String orTitle=contactDetails6.getTitle();
	 					String orDept=contactDetails6.getDepartment();
	 					String orJob=contactDetails6.getJobdesc();
	 					String orLoc=contactDetails6.getLocation();
	 					String orPhonetic=contactDetails6.getPhoneticname();
	 					String orDetails="";
	 					
	 					if(((orCompany!=null)&&(!(orCompany.trim().equalsIgnoreCase(""))))){
	 						orDetails=orDetails+mContext.getResources().getString(R.string.company)+orCompany+"\n";
	 					}
	 					
	 					if(((orTitle!=null)&&(!orTitle.trim().equalsIgnoreCase("")))){
	 						orDetails=orDetails+mContext.getResources().getString(R.string.title_contact)+orTitle+"\n";
	 					}
	 					
	 					if(((orDept!=null)&&(!orDept.trim().equalsIgnoreCase("")))){
	 						orDetails=orDetails+mContext.getResources().getString(R.string.department)+orDept+"\n";
	 					}
	 					
	 					if(((orJob!=null)&&(!orJob.trim().equalsIgnoreCase("")))){
	 						orDetails=orDetails+mContext.getResources().getString(R.string.job_description)+orJob+"\n";
	 					}
	 					
	 					if(((orLoc!=null)&&(!orLoc.trim().equalsIgnoreCase("")))){
	 						orDetails=orDetails+mContext.getResources().getString(R.string.location)+orLoc+"\n";
	 					}
	 					
	 					if(((orPhonetic!=null)&&(!orPhonetic.trim().equalsIgnoreCase("")))){
	 						orDetails=orDetails+mContext.getResources().getString(R.string.phonetic_name)+orPhonetic+"\n";
	 					}
	 					textView1.setText(R.string.organisation);
	 					textView2.setText(orDetails);
				break;
				
				case NOTE:
					
					// Each note is a String array; element 0 is skipped and the rest are joined
					// with no separator, null elements ignored. Example: {"x", "Hello ", "world"}
					// shows "Hello world".
					String[] noteArray=(String[])contactDetails.note.get(obj.index);
						 					    	
					String noteDetail="";
						
					for(int i=0;i<noteArray.length;i++){
						String aDetail=noteArray[i];
						if(aDetail!=null){
							if(i>0){
								noteDetail=noteDetail+aDetail;
							}
						}
					}
					textView1.setText(R.string.notes);
					textView2.setText(noteDetail);
				break;
				
				case WEBSITE:
					
					// An else-if chain maps the website codes; an unknown code or a null type
					// falls back to the generic website label.
					WebsiteDetails contactDetails7=(WebsiteDetails)contactDetails.website.get(obj.index);
 						    	
					String website=contactDetails7.getWebsite();
 					String websiteType=contactDetails7.getType();
 					if(website!=null){
 						
 						if(websiteType!=null){
 							
 							if(websiteType.equalsIgnoreCase("2")){
 								textView1.setText(R.string.blog);
 							}else
 								if(websiteType.equalsIgnoreCase("6")){
 								textView1.setText(R.string.ftp);
 							}else
 								if(websiteType.equalsIgnoreCase("4")){
 								textView1.setText(R.string.home);
 							}else
 								if(websiteType.equalsIgnoreCase("1")){
 								textView1.setText(R.string.homepage);
 							}else
 								if(websiteType.equalsIgnoreCase("7")){
 								textView1.setText(R.string.other);
 							}else
 								if(websiteType.equalsIgnoreCase("3")){
 								textView1.setText(R.string.profile);
 							}else
 								if(websiteType.equalsIgnoreCase("5")){
 								textView1.setText(R.string.work);
 							}else{
 								textView1.setText(R.string.website);
 							}
 							
 						}else{
 	 						textView1.setText(R.string.website);
 						}
 						
 						textView2.setText(website);
 					}
				break;
				}
				
				return view;
			}
	      
	      
	}
	   
	
	  /**
	   * Runs on the UI thread from onPostExecute or setActivity. getResult holds the local path
	   * returned by getFileFromServer, or "" on failure; new File("") does not exist, so nothing
	   * is shown in that case.
	   */
	  public void onDownloadTaskCompleted() {
			 
		  	String strImageFilePath=downloadTask.getResult();
		  	
		  		File file = new File(strImageFilePath);
		  		
		  		if(file.exists() && file.canRead()){
				    FileInputStream fin = null;
				    try{
				    	fin=new FileInputStream(strImageFilePath);
				    }catch(FileNotFoundException e){
				    	e.printStackTrace();
				    }

				    Bitmap bm=BitmapFactory.decodeStream(fin);
				    if(fin!=null){
				    	try{
				    		fin.close();
				    	}catch(IOException e){
				    		e.printStackTrace();
				    	}
				    }
					imgView.setImageBitmap(bm);
					}
		  	
		}
	  
	  /**
	   * Share opens the export dialog for a text MIME type; the contact is only exported once a
	   * target comes back in doSomethingWithReceivedIntent. Restore starts at once without
	   * auto-creating a folder.
	   */
	  public void onClick(View v) {
	  	Bundle args=new Bundle();
	    	switch(v.getId()){
      
			case R.id.shareButton:
			    String mimeType="text/*";
			 	args.putString("mimetype", mimeType);
			    showExportDialog(args);
				break;
			
			case R.id.restoreButton:
				launchRestoreTask(false);
			break;
		 
		}
	}
	 
	  
	  
	  /**
	   * Detaches any existing "dialog" fragment in the same transaction, then sets this fragment
	   * as the target with request code 4000 so the dialog can call back into it.
	   */
	  void showExportDialog(Bundle args){
			FragmentTransaction ft = getFragmentManager().beginTransaction();
	        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	        if (prev != null) {
	            ft.detach(prev);
	        }

	        ExportDialogFragment newFragment = new ExportDialogFragment();
	        newFragment.setArguments(args);
	        newFragment.setTargetFragment(this, 4000);

	        newFragment.show(ft, "dialog");
		}
	  
	  
	  @Override
		public void onSaveInstanceState(Bundle outState) {
			// Clears this fragment's own target reference before its state is saved.
			setTargetFragment(null, -1);
			super.onSaveInstanceState(outState);
		}
		
		
		
		@Override
		public void onResume() {
			
			super.onResume();
			}
		
		
		/**
		 * Same behaviour as removeExportDialog: dismisses whatever fragment holds the "dialog" tag
		 * and swallows errors.
		 */
		public void removeDialog()
		{
		    try
		    {
		    	DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag("dialog");
				if (dialog != null) 
				{
					dialog.dismiss();
				}
			}
			catch(Exception e)
			{}
					
		}
		
		/**
		 * Replaces the fragment under the shared "dialog" tag. Id 5 is used for restore and 3 for
		 * share, and this fragment is passed to the dialog.
		 */
		void showDialog(int dialogId){
			FragmentTransaction ft = getFragmentManager().beginTransaction();
	        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	        if (prev != null) {
	            ft.detach(prev);
	        }

	        ContactDialogFragment newFragment=new ContactDialogFragment(dialogId, this);

	        newFragment.show(ft, "dialog");
		}
		/**
		 * Same replacement as showDialog, but this fragment goes to the show call instead of the
		 * constructor.
		 */
		void showOptionDialog(int dialogId){
			FragmentTransaction ft = getFragmentManager().beginTransaction();
	        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	        if (prev != null) {
	            ft.detach(prev);
	        }

	        ContactDialogFragment newFragment=new ContactDialogFragment(dialogId, null);
	        newFragment.show(ft, "dialog",this);
		}
		void launchRestoreTask(boolean bAutoCreateFolder){
			
			// Clears any existing dialog, such as the export dialog, before the progress dialog
			// goes up.
			removeDialog();
			showDialog(5);
			
			// The restore takes the backup row with this contact's idstring, which the list hands
			// over with the contact (the list's contacts.xml is removed after each load).
			ArrayList<Contact> contactObj=new ArrayList<Contact>();
			// With no "backupcontact" argument the contact list stays empty.
			if(getArguments() != null && getArguments().getSerializable("backupcontact") != null){
				contactObj.add((Contact) getArguments().getSerializable("backupcontact"));
			}
			
			// Selection flags run parallel to the contact list; the one entry is marked selected.
			ArrayList<Boolean> selected=new ArrayList<Boolean>();
			selected.add(true);
			
			// The two branches differ only in the share flag passed to the task.
			if(isfromShare){
				restoreContactsTask=new RestoreContactsTask(this,getActivity(), bAutoCreateFolder, selected, contactObj,strversion,isMyPhone,path,true,deviceIdbyServ,null);
			}else{
				restoreContactsTask=new RestoreContactsTask(this,getActivity(), bAutoCreateFolder, selected, contactObj,strversion,isMyPhone,path,false,deviceIdbyServ,null);
			}
			restoreContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		/**
		 * Exports just the displayed contact. The progress dialog (id 3) goes up first, and the
		 * task reports back through onShareContactTaskCompleted.
		 */
		void launchShareTask(){
			showDialog(3);
			
			ArrayList<ContactDetails> contactObj=new ArrayList<ContactDetails>();
			contactObj.add(contactDetails);
			
			ArrayList<Boolean> selected=new ArrayList<Boolean>();
			selected.add(true);
			
			shareContactsTask=new ShareContactsTask(getActivity(),this, selected, contactObj, strversion, isMyPhone);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				shareContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
			shareContactsTask.execute();
		}
		
		/**
		 * Restore callback: hides the progress dialog and shows the success toast.
		 */
		@Override
		public void onRestoreDone() {
			
			removeDialog();
			Utility.showToast(mContext.getApplicationContext(), mContext.getResources().getString(R.string.SUCCESS_RESTORE_CONTACTS));
			
		}
		
		/**
		 * Needs imageReturnedIntent from doSomethingWithReceivedIntent. The exported file is
		 * shared through a FileProvider content URI whose authority is the package name plus
		 * ".provider".
		 */
		@Override
		public void onShareContactTaskCompleted() {
			
			removeDialog();

			try{
				if(shareContactsTask.result){
					File file=new File(shareContactsTask.getPath());
					Uri builtUri= FileProvider.getUriForFile(getActivity().getApplicationContext(),getActivity().getApplicationContext().getPackageName()+".provider",file);
				     imageReturnedIntent.putExtra(Intent.EXTRA_STREAM, builtUri);
					settings =getActivity().getSharedPreferences("IDrivePrefFile",
							Context.MODE_PRIVATE);
					
					String fstName=settings.getString("firstname", "");
					String lstName=settings.getString("lastname", "");
					// The subject starts with the stored first and last names, for example "Ann
					// Lee", and falls back to the stored username when both are empty.
					if(fstName.equalsIgnoreCase("") && lstName.equalsIgnoreCase("")){
						String username=settings.getString("username", "");
						imageReturnedIntent.putExtra(Intent.EXTRA_SUBJECT, username + getResources().getString(R.string.MAIL_SUBJECT_FOR_SHARE));	
					}else{
						imageReturnedIntent.putExtra(Intent.EXTRA_SUBJECT, fstName+" "+lstName + getResources().getString(R.string.MAIL_SUBJECT_FOR_SHARE));
					}
					// The mail body is an HTML asset with $USERNAME$ filled in, passed through
					// Html.fromHtml before it is attached.
					String content=generateMailContentContactShare_template(getActivity().getApplicationContext());
					imageReturnedIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(content));
					startActivity(imageReturnedIntent);
				}else{
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(R.string.ERROR_CANNOT_SHARE_CONTACT));
				}
			}catch(SecurityException e){
				e.printStackTrace();
			}
			
		}
		
		
		/**
		 * Cancelling the progress dialog cancels whichever restore or share task exists.
		 */
		public void onCancel(DialogInterface dialog)
		{
			cancelRestoreContactTask();
		}
		
		void cancelRestoreContactTask(){
			
			if(restoreContactsTask!=null){
				restoreContactsTask.cancel(true);
			}

			if(shareContactsTask!=null){
				shareContactsTask.cancel(true);
			}
		}
    
    
	public void onBack(int keyCode, KeyEvent event) {
			
	}
	
	/**
	 * Both paths are made canonical, so "..", "." and symbolic links are resolved before
	 * comparing. A separator is appended to the base so "/a/contact2/x" does not match base
	 * "/a/contact". The folder itself, or any IOException, gives false.
	 */
	private static boolean isInsideDirectory(File dir, File target){
		try {
			String base=dir.getCanonicalPath();
			String targetPath=target.getCanonicalPath();
			String prefix=base.endsWith(File.separator)?base:base+File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * readLine drops line terminators, so the asset's lines are joined with no newlines. On a read
	 * error the text read so far, or "", is returned.
	 */
	private static String readAssetFile(String file,Context context){
		StringBuilder buf=new StringBuilder();
	     InputStream json=null;
		try {
			json = context.getAssets().open(file);
			 BufferedReader in=
		                new BufferedReader(new InputStreamReader(json));
		            String str;

		            while ((str=in.readLine()) != null) {
		                buf.append(str);
		            }
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(json!=null){
				try {
					json.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return buf.toString();
	}
	private static String getUsername(Context context) {
		SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile",
				Context.MODE_PRIVATE);
		String strUsername = settings.getString("username", "");
		return strUsername;
	}
	/**
	 * Fills the "contactshare.html" template with the stored username, or "" when there is none.
	 */
	private static String generateMailContentContactShare_template(Context context){
		String result="";
		result+=readAssetFile("contactshare.html", context);
		result=result.replace("$USERNAME$", getUsername(context)+"");
		return result;
	}
	
	
	/**
	 * Inner task that downloads the contact photo. It uses the outer fragment's settings, acctType
	 * and strRestoreStatus, and keeps a completed flag so a fragment that reattaches still gets
	 * the result.
	 */
	private class DownloadTask extends AsyncTask<String, Void, Void> {

		private MyContactDetailsFragment activity;
    	private boolean completed=false;
    	private String strResult="";
    	private DownloadTask(MyContactDetailsFragment activity)
        {
            this.activity=activity;
        }
    	
    	public String getResult(){
    		return strResult;
    	}
    	
    	 @Override
        protected void onPreExecute() {

        }
    	 
    	 @Override
        protected Void doInBackground(String... params) {
            
    		 // The return value of getFileFromServer (the local path or "") replaces any status
    		 // message that method stored in strResult.
    		 strResult = getFileFromServer(params[0],params[1],params[2],params[3],params[4],params[5]);
    		
    		 return null; 
        }
    	 
    	 /**
    	  * Creates the local folder, reads the stored credentials, picks the key and endpoint for
    	  * the account type, and writes the downloaded bytes. It returns the written file's path,
    	  * or "" when nothing was written.
    	  */
    	 private String getFileFromServer(String name,String attribute,String vers,String pvtKey,String hid,String localdir) {
    			
    			String strLocal_Path="";
    			
    			File localDir = new File(localdir);
    			if(!localDir.exists()) {
    				localDir.mkdirs();
    			}
    			
    			InputStream bis=null;
				FileOutputStream fileOutputStream=null;
				   
				   settings = getActivity().getSharedPreferences("IDrivePrefFile",
							Context.MODE_PRIVATE);
					strUsername = settings.getString("username", strUsername);
					strPassword = settings.getString("password", strPassword);
				
					acctType = settings.getString("acctype",acctType);
					String dedup = settings.getString("dedup", "no");
					String strEncPvtKey = "";
					strEncPvtKey = pvtKey;
					// An empty key argument falls back to the username; for "evs" accounts the
					// stored key is decrypted instead, and it is "" when none is saved.
					if(strEncPvtKey == null || strEncPvtKey.equals("")) {
						strEncPvtKey = strUsername;
					}
					if(acctType.equalsIgnoreCase("evs"))
					{
						strEncPvtKey = settings.getString("encpassword","");
						if(strEncPvtKey == null) {
							strEncPvtKey = "";
						} 
						if(strEncPvtKey != null && !strEncPvtKey.equalsIgnoreCase("")){
							strEncPvtKey=Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strEncPvtKey);
						}
					}
					
					// "evs" accounts post to the downloadFile path on the server name saved in
					// preferences; other accounts use the fixed endpoint.
					String strRestoreURL = "https://app.restore.example/idrivee/appjsp/IDELiteRestore.jsp";

					if(acctType.equalsIgnoreCase("evs"))
						strRestoreURL = "https://" + settings.getString("servername","") + "/sc/evs/downloadFile";

					try 
				    {
						// The version field is always sent as the literal "1"; the vers argument
						// is not used here.
						bis=OpenHttpConnectionForFileDownload(strRestoreURL,strUsername,strPassword,name,attribute,"1",strEncPvtKey,hid,dedup);
				    	bis=new BufferedInputStream(bis);
				    	
				    	// On an error status the whole body is read in 8000-byte chunks and parsed
				    	// as an error document; nothing is written to disk and the returned path
				    	// stays "".
				    	if(strRestoreStatus.equalsIgnoreCase("ERROR")) {
				    		ByteArrayOutputStream baos=new ByteArrayOutputStream();
					    	byte[] b=new byte[8000];
						    int ix=0;
							while((ix=bis.read(b))>=0)
							{
								baos.write(b,0,ix);
							}
							b=baos.toByteArray();
							String st=new String(b, "UTF-8");
							
							if(st.trim().equals("")) {
								strResult = getResources().getString(R.string.ERROR_NO_RESPONSE);
										
								Utility.showToast(mContext.getApplicationContext(), 
										mContext.getResources().getString(R.string.ERROR_NO_RESPONSE));
							} else {
								// The parser variant depends on the account type.
								if(acctType.equalsIgnoreCase("evs"))
									parser=new XMLParser(8, getActivity().getApplicationContext());
								else
									parser=new XMLParser(6, getActivity().getApplicationContext());
								parser.parseDocument(st);
					    		strResponse=parser.getResponse();
					    		
					    		if(strResponse.equalsIgnoreCase("ERROR"))
						    	{	
						    		String strResult1="";
						    		
						    		strResult1=parser.getErrorMessage();
						    		strResult=strResult1;
						    		
						    		// Credential, unconfigured, cancelled or blocked-account
						    		// errors wipe the stored data and show a toast. An invalid
						    		// server address starts a background refresh of that address.
						    		// A temporary outage only shows a toast.
						    		if(strResult1.equalsIgnoreCase("invalid username or password") || strResult1.equalsIgnoreCase("INVALID PASSWORD"))
						    		{
						    			Utility.deleteAlldata(mContext.getApplicationContext());
						    			
						    			Utility.showToast(mContext.getApplicationContext(), 
						    					mContext.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
						    		}
						    		else if(strResult1.indexOf("INVALID SERVER ADDRESS") != -1)
						    		{
						    			getServerThreadCall();
						    		}
						    		else if(strResult1.indexOf("ACCOUNT NOT YET CONFIGURED") != -1)
						    		{
						    			
						    			Utility.deleteAlldata(mContext.getApplicationContext());
						    			Utility.showToast(mContext.getApplicationContext(),mContext.getResources().getString(R.string.accountnotyetconfigured));
						    		}
						    		else if(strResult1.equalsIgnoreCase("AUTHENTICATION FAILED"))
							    	{
						    			Utility.deleteAlldata(mContext.getApplicationContext());
							    		Utility.showToast(mContext.getApplicationContext(), mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
							    			
							    	}
						    		else if(strResult1.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account)))
						    		{
							    			Utility.deleteAlldata(mContext.getApplicationContext());
						    				Utility.showToast(mContext.getApplicationContext(), mContext.getResources().getString(R.string.try_to_access_cancelled_account));
							   			
						    		}
						    		else{
						    			if(strResult1!=null){
							    			 if(strResult1.indexOf("ACCOUNT IS BLOCKED") != -1)
							    		    	{
						    			             Utility.deleteAlldata(mContext.getApplicationContext());
								    		    	 Utility.showToast(mContext.getApplicationContext(),mContext.getResources().getString(R.string.account_blocked));
							    		    	}
							    			 else if(strResult1.indexOf("Your account is temporarily unavailable") != -1)
							    		      {
							    		    		
							    				Utility.showToast(mContext.getApplicationContext(),mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
								    	      } 
						    			}
						    		}
						    	}
						    			 
						    		}	
						        	
						        }
				    	else{
				    	fileOutputStream=null;
						
						// The file is written as localDir/name; if that path leaves the folder or
						// cannot be opened, a fixed base name with the same extension is tried
						// next.
						String strFileName=name;
						try
						{
							strLocal_Path=localDir+"/"+strFileName;
							if(!isInsideDirectory(localDir, new File(strLocal_Path))){
								strLocal_Path="";
								throw new FileNotFoundException(strFileName);
							}
							fileOutputStream = new FileOutputStream(strLocal_Path);
						}
						catch(Exception e)
						{
							try
							{
								// substring starts after the last dot, so "photo.jpg" keeps "jpg";
								// a name with no dot gives lastIndexOf -1, so the whole name
								// becomes the extension.
								strFileName="sdsdsdf"+"."+name.substring( name.lastIndexOf(".")+1);
					    		strLocal_Path=localDir+"/"+strFileName;
								if(!isInsideDirectory(localDir, new File(strLocal_Path))){
									strLocal_Path="";
									throw new FileNotFoundException(strFileName);
								}
								fileOutputStream= new FileOutputStream(strLocal_Path);
							
							}
							catch(Exception e1)
							{								
								strResult = getResources().getString(R.string.ERROR_EXCEPTION);
							}
						}
				    	byte[] b=new byte[1024];
						int l=0;
						// Copying stops when read returns 0 or -1.
						while((l=bis.read(b))>0)
						{
							fileOutputStream.write(b,0,l);
						}
						strResult="SUCCESS";
						}
				    }
				    catch (ClientProtocolException e) {
				    	
				    	strResult = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
				    	
			    	} catch (MalformedURLException e) {
			    		
			    		strResult = getResources().getString(R.string.ERROR_URLMALFUNCTION);
			    		
			    	} catch (ProtocolException e) {
			    		
			    		strResult = getResources().getString(R.string.ERROR_PROTOCOL);
			    		
			    	} catch (FileNotFoundException e) {
			    		
			    		strResult = getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
			    		
			    	} catch (IOException e) {
			    		
			    		String strTemp = e.getMessage();
			    		
			    		// String.valueOf turns a null message into "null", so contains cannot
			    		// throw; a refused connection is reported as maintenance.
			    		if(String.valueOf(strTemp).contains("Connection refused")) {
					
			    			strResult = "ACCOUNT IS UNDER MAINTENANCE";
					
			    		} else {
					
			    			strResult = getResources().getString(R.string.server_error_connection_msg);
			    		}
							
			    	} catch (Exception e) {
					
			    		strResult = getResources().getString(R.string.ERROR_EXCEPTION);
					
			    	} finally {
					
			    		// Errors from closing the streams are only recorded in strError.
			    		try {
			    			
			    			bis.close();
			    			fileOutputStream.close();
			    		} catch (Exception e) {
						
			    			strError="error";
			    		}
					}
				   
					
					return strLocal_Path;
				   
    		}
    	 
    	 /**
    	  * Refreshes the server address with the stored credentials on a new thread; the download
    	  * does not wait for it.
    	  */
    	 private void getServerThreadCall()       
         {
             Runnable r1 = new Runnable(){
        	    
                 public void run() {                  
                	
              	    SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
               					 
          			String username=settings.getString("username","");
          			String password=settings.getString("password","");
          			HttpUtils.getServerAddress(username,password,mContext,false);
                  } 
           };
           
           new Thread(r1).start();
            
       }
    	 

  		/**
  		 * Builds a URL-encoded POST form. "evs" accounts send uid, pwd, p, version, pvtkey when
  		 * the key is non-empty, and device_id when dedup is "yes"; other accounts send USERNAME,
  		 * PASSWORD, PATH, ENCPWD, HID and VERSION.
  		 */
  		private InputStream OpenHttpConnectionForFileDownload(String strURL,String USERNAME, String PWD, String fileName, String PATH,String VERSION,String ENCPWD,String hid,String dedup) throws IOException  
  	  {
  	  	InputStream is = null;
  		    if(ENCPWD == null) {
  		    	ENCPWD = "";
  		    }
  		    
  		    // Relies on settings already being loaded by getFileFromServer, which must run first.
  		    acctType = settings.getString("acctype",acctType);
  		    
  		    String postData="";
  		    try 
  		    {
  		    	if(acctType.equalsIgnoreCase("evs"))
  		    	{
  		    		postData=URLEncoder.encode("uid", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8") 
  		  	    				+ "&" + URLEncoder.encode("pwd", "UTF-8") + "=" + URLEncoder.encode(PWD, "UTF-8")
  		  	    				+ "&" + URLEncoder.encode("p", "UTF-8") + "=" + URLEncoder.encode(PATH, "UTF-8") 
  		  	    				+ "&" + URLEncoder.encode("version", "UTF-8") + "=" + URLEncoder.encode(VERSION, "UTF-8")
  		  	    				;
  		    		if(!ENCPWD.equals(""))
  		    			postData += "&" + URLEncoder.encode("pvtkey", "UTF-8") + "=" + URLEncoder.encode(ENCPWD, "UTF-8");
  		    		
  		    		if(dedup.equalsIgnoreCase("yes"))
  		    			postData += "&" + URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(deviceIdbyServ, "UTF-8");
  		    	
  		    	} else {
  		    	 postData=URLEncoder.encode("USERNAME", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8") 
  	    				+ "&" + URLEncoder.encode("PASSWORD", "UTF-8") + "=" + URLEncoder.encode(PWD, "UTF-8")
  	    				+ "&" + URLEncoder.encode("PATH", "UTF-8") + "=" + URLEncoder.encode(PATH, "UTF-8") 
  	    				+ "&" + URLEncoder.encode("ENCPWD", "UTF-8") + "=" + URLEncoder.encode(ENCPWD, "UTF-8")
  	    				+ "&" + URLEncoder.encode("HID", "UTF-8") + "=" + URLEncoder.encode(hid, "UTF-8")
  	    				+ "&" + URLEncoder.encode("VERSION", "UTF-8") + "=" + URLEncoder.encode(VERSION, "UTF-8");
  		    	}
  		    
  			URL url = new URL(strURL);
  			HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
  			
  			try {
					// Certificate and key-store errors from the custom socket factory are rethrown
					// as IOException, so the caller's IOException branch handles them.
					con.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
				  } catch (CertificateException e) {
				   
				   throw new IOException(getResources().getString(R.string.client_certificate_exception));
				  
				  } catch (NoSuchAlgorithmException e) { 
				   
				   throw new IOException(getResources().getString(R.string.client_certificate_exception));
				   
				  } catch (KeyStoreException e) {
				   
				   throw new IOException(getResources().getString(R.string.client_certificate_exception));
				   
				  } catch (KeyManagementException e) {
				   
				   throw new IOException(getResources().getString(R.string.client_certificate_exception));
				   
				  }
  			
  			con.setRequestMethod("POST");
  			// Asks for gzip; the stream is wrapped in GZIPInputStream below only when the response
  			// says it is gzip-encoded.
  			con.setRequestProperty("Accept-Encoding", "gzip");
  			con.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
  			con.setUseCaches(false);
  			con.setDoInput(true);
  			con.setDoOutput(true);
  	    	
  	    	DataOutputStream os = new DataOutputStream(con.getOutputStream());
  	    	
  	    	os.writeBytes(postData);
  	    	os.flush();
  	        os.close();
  	        
  	        // Reading a header forces the response to arrive; a missing header becomes "" so
  	        // callers can compare it without a null check.
  	        strRestoreStatus = con.getHeaderField("RESTORE_STATUS");
  	        if(strRestoreStatus == null) 
  	        	strRestoreStatus = "";
  	      
  	    	is = con.getInputStream();
  	    	
  	        String contentEncoding = con.getContentEncoding();
  	    	if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
  	             is = new GZIPInputStream (is);
  		    } 
  		    catch (IOException e) 
  		    {
  				
  		    	// Every IOException is rethrown with its own message, or with the generic
  		    	// connection message when it has none.
  		    	String msg=e.getMessage();
  		    	if(msg!=null)
  		    		throw new IOException(msg);
  		    	else
  		    		throw new IOException(getResources().getString(R.string.server_error_connection_msg));
  		    	
  			} 
  			
  			return is;
  	}

    	 /**
    	  * Runs on the UI thread. completed is set before notifying so a later setActivity can
    	  * deliver the result again.
    	  */
    	 @Override
        protected void onPostExecute(Void result) {
		
		completed = true;
		notifyActivityTaskCompleted();
			
        }
    	 
    	 /**
    	  * Attaches a new fragment, or null to detach; if the download already finished, the new
    	  * fragment is told at once.
    	  */
    	 private void setActivity(MyContactDetailsFragment activity)
     	{
     		this.activity = activity;
     		if (completed) {
     			notifyActivityTaskCompleted();
     		}
     	}
    	 
    	 /**
    	  * Does nothing while detached, so a finished download cannot reach a destroyed fragment.
    	  */
    	 private void notifyActivityTaskCompleted()
     	{
     		if (null != activity) {
     			activity.onDownloadTaskCompleted();
     		}
     	}
    	 
	}
	
		
}
