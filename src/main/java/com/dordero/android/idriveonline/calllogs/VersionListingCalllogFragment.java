/*
 * Shows a dialog that fetches the backed-up versions of a drive's call log from the server, lists
 * them with a header row, and reports the tapped entry to the host activity. onAttach captures the
 * host as the click listener, and onCreateView reads the arguments, builds the list and starts
 * ListVersionTask. The task runs getVersionForCallLog, which posts through
 * OpenHttpConnectionForSMSVersion and parses the reply into m_orders. onTaskCompleted then copies
 * those rows into the adapter, sorts them, may put a "latest backup" row on top, or turns an error
 * text into a toast, sometimes also calling Utility.deleteAlldata. A separate path,
 * downloadCallLogXML with OpenHttpConnectionForPrivateXMLDownload, streams one file to external
 * storage, and the two share state through fields such as strRestoreStatus.
 */
package com.dordero.android.idriveonline.calllogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.idriveonline.IDriveDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * The host activity must implement VersionClickListenerCalllog. The dialog closes itself once an
 * entry has been handed over.
 */
public class VersionListingCalllogFragment  extends IDriveDialogFragment{
    /**
     * Set in onAttach from the host activity. displaycalllogScreen calls it with the chosen row
     * before dismissing.
     */
    private VersionClickListenerCalllog versionClickListener = null;

    private File root = null;

    /**
     * Full local path of the last file that downloadCallLogXML wrote: the download folder, a
     * slash, then the requested name.
     */
    private String strDeleteFile = "";
    /**
     * Its backing list is the m_orders list that existed when onCreateView ran.
     * getVersionForCallLog later points m_orders at a new list, so parsed rows reach the screen
     * only when onTaskCompleted copies them in.
     */
    private OrderAdapter m_adapter;
    private ArrayList<Object> m_orders = null;
    /**
     * One row being built in getVersionForCallLog: version at index 0, date at index 1, size at
     * index 2. The adapter and displaycalllogScreen rely on this order.
     */
    private ArrayList<String> tpm_orders = null;
    /**
     * strPassword and strUsername are reread from shared preferences at the start of each request
     * and fall back to their current values when a key is missing.
     */
    private String strPassword = "";
    private String strUsername = "";
    /**
     * Taken from the "device_id" argument. It is sent to the server only when
     * Utility.isDedubServer reports "yes".
     */
    private String strDeviceId = "";
    private XMLParser parser = null; // Initialization of object the parser class which is used for parse the response

    private SharedPreferences settings =null;
    private Context mContext;
    private String strSelectedDrivePath = "";
    String strHostID = "";
    private String strResponse = "";// Initalization of strResponse
    /**
     * strCommonPath and strTotalFiles are filled from the "path" and "fcount" keys of the first
     * parsed entry of a successful versions reply.
     */
    String strCommonPath = "";
    String strTotalFiles = "0";

    /**
     * Rows returned by the parser. Index 0 holds summary data, and every later index is one
     * version.
     */
    private ArrayList<Hashtable<String, String>> listTotalData = null;
    private  Hashtable<String, String> tempTableData = null; // hash table to hold the total table data every time
    private ListView lv =null;
    private String acctType = "";
    View footerView=null;
    /**
     * Value of the RESTORE_STATUS response header from the last download request, or "" when the
     * header is absent. downloadCallLogXML treats "ERROR" as a sign that the body is an XML error
     * reply rather than file content.
     */
    private String strRestoreStatus = null;
    ArrayList<Object> pageResult = null;
    private String selectedDriveName = "";
    /**
     * isMyPhone and isBackedup come from the arguments. Together they decide which stored backup
     * time, if any, becomes the synthetic top row.
     */
    private boolean isMyPhone=false;
    private TextView textEmpty=null;
    /**
     * Kept so that onTaskCompleted can read the task's result string after it finishes.
     */
    private ListVersionTask versionTask=null;
    private String strResultData="";
    /**
     * The host activity, used for preferences, toasts and the isFinishing check before results are
     * applied.
     */
    Activity oActivity=null;
    AdapterView.AdapterContextMenuInfo info = null;
    TelephonyManager mTelephonyMgr = null;
    String strDeviceID = "";


    String strDeviceName="";
    /**
     * Application context from onAttach. The connectivity check and both connection helpers use it
     * for the certificate socket factory and error strings.
     */
    Context context;
    private Boolean isBackedup = false;

    /**
     * Listener notified when a call log version is selected.
     */
    interface VersionClickListenerCalllog {
        /**
         * displaycalllogScreen passes, in this order, the row's date text (index 1), the drive
         * path, the row's version string (index 0) and the drive name.
         */
        public void onVersionClickReload(String httpFilePath,
                                         String filename,String date,
                                         String filepath);
    }
    /**
     * Stores the bundle as the fragment arguments. onCreateView reads the keys drivepath,
     * device_id, hostid, drivename, ismyphone and isbackedup from it.
     */
    public static VersionListingCalllogFragment getInstance(Bundle extras) {
        VersionListingCalllogFragment fragment = new VersionListingCalllogFragment();
        fragment.setArguments(extras);
        return fragment;
    }
    /**
     * Captures the listener, the activity and its application context before onCreateView runs.
     * Both the network code and onTaskCompleted depend on these fields.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            versionClickListener = (VersionClickListenerCalllog) activity;
            oActivity = activity;
            context = activity.getApplicationContext();
        } catch (ClassCastException e) {
            // The cast failure is rethrown with the activity's text in the message, so a host
            // missing the interface fails at attach time rather than on the first tap.
            throw new ClassCastException(activity.toString()
                    + " must implement On Verion Reload Listener");
        }
    }
    /**
     * Uses getDialog, so the fragment must be shown as a dialog; embedded in a layout, getDialog
     * would have no dialog to configure.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view ;
        mContext = getActivity().getApplicationContext();
        Bundle args = getArguments();
        settings = mContext.getSharedPreferences("IDrivePrefFile", 0);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setTitle(R.string.drive_version_list_header);
        strSelectedDrivePath = args.getString("drivepath");
        strDeviceId = args.getString("device_id","");
        strHostID = args.getString("hostid");
        selectedDriveName = args.getString("drivename");
        // When a flag is absent, the field's initial value (false) is used.
        isMyPhone = args.getBoolean("ismyphone",isMyPhone);
        isBackedup = args.getBoolean("isbackedup",isBackedup);


        // For these two account types the host id sent to the server is replaced with "0".
        if (acctType.equalsIgnoreCase("mac")|| acctType.equalsIgnoreCase("evs")) {
            strHostID = "0";
        }
        LayoutInflater vi = inflater;
        view = vi.inflate(R.layout.contactversion, null);
        textEmpty = (TextView) view.findViewById(R.id.empty);
        this.m_orders = new ArrayList<Object>();

        // The adapter receives the same list object as m_orders at this moment, not a copy.
        m_adapter = new OrderAdapter(getActivity().getApplicationContext(),
                R.layout.calllogdata, m_orders);
        lv = (ListView) view.findViewById(android.R.id.list);
        ViewGroup header_view = (ViewGroup) getLayoutInflater().inflate(R.layout.versiondialog_header,
                lv, false);

        // The header is added before setAdapter, so the ListView wraps the adapter and list
        // positions include the header row.
        lv.addHeaderView(header_view);
        lv.setAdapter(m_adapter);
        lv.setTextFilterEnabled (true);
        lv.setItemsCanFocus(true);
        lv.setFastScrollEnabled(true);
        pageResult = new ArrayList<Object>();
        lv. setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int pos,
                                    long id) {

                // getItemAtPosition goes through the header-wrapping adapter, so pos counts the
                // header row and still maps to the right version entry. The header row has no item.
                ArrayList<Object> item = (ArrayList<Object>) lv.getItemAtPosition(pos);
                if (item != null) {
                    displaycalllogScreen(item);
                }


            }
        });
        // The task starts last, so textEmpty and m_adapter already exist when onPreExecute and
        // onTaskCompleted use them.
        versionTask = new ListVersionTask(VersionListingCalllogFragment.this);
        versionTask.execute();
        return view;

    }
    /**
     * Passes the selected version to the listener and closes the dialog.
     *
     * @param lstdata version, date and size of the selected entry
     *
     */

    private void displaycalllogScreen(final ArrayList<Object> lstdata) {
        // Example: tapping a row ["3", "<date>", "<size>"] sends "<date>", the drive path, "3" and
        // the drive name. The synthetic top row sends the stored backup time and version "0".
        versionClickListener.onVersionClickReload(
                lstdata.get(1).toString(),
                strSelectedDrivePath,
                lstdata.get(0).toString(),
                selectedDriveName);
        // Closes the dialog right after the listener returns, so the listener must not expect the
        // dialog to still be showing.
        dismiss();
    }
    /**
     * Fetches the version list for the selected drive and hands the outcome back to the fragment.
     * It can replay that notification if a new fragment instance is attached after completion.
     */
    private class ListVersionTask extends
            AsyncTask<Uri, Void, Void> {
        /**
         * Set in onPostExecute. It lets setActivity deliver the result immediately to a fragment
         * attached after the work finished.
         */
        private boolean completed;
        private String strResult = "";
        private VersionListingCalllogFragment activity;

        private ListVersionTask(VersionListingCalllogFragment activity) {
            this.activity = activity;
        }

        public String getResult() {
            return strResult;
        }

        @Override
        protected void onPreExecute() {
            // The loading text appears only when no rows are shown yet, so an existing list is not
            // covered by it.
            if (m_adapter.isEmpty())
                textEmpty.setText(R.string.MESG_LOADING);
        }

        @Override
        protected Void doInBackground(Uri... params) {
            // When offline, no request is made. The NO_INTERNET_CONNECTION text becomes the
            // result, and onTaskCompleted reaches its last branch and shows that text as a toast.
            if (Utility.isOnline1(context)){
                // The request targets the call log file named "calllogs.xml" inside the selected
                // drive path.
                strResult = getVersionForCallLog(strSelectedDrivePath+"/calllogs.xml");

            }else{
                strResult = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Clears the loading text first. onTaskCompleted then sets NO_VERSIONS on failure with
            // no rows, or leaves it empty.
            textEmpty.setText("");
            completed = true;
            notifyActivityTaskCompleted();
        }

        /**
         * Points the task at a different fragment instance. If the work is already done, that
         * instance is notified right away instead of waiting for onPostExecute.
         */
        private void setActivity(VersionListingCalllogFragment activity) {
            this.activity = activity;
            if (completed) {
                notifyActivityTaskCompleted();
            }
        }

        private void notifyActivityTaskCompleted() {
            // Results are applied only while a fragment is attached and the host activity exists
            // and is not finishing, so no views or toasts are touched for a closing screen.
            if (activity != null&& oActivity!=null&&!oActivity.isFinishing()) {
                activity.onTaskCompleted();
            }
        }
    }
    /**
     * Reads the task result and either fills the list or maps the result text to a user message.
     * Several account errors also wipe stored data through Utility.deleteAlldata.
     */
    private void onTaskCompleted() {
        strResultData = versionTask.getResult();
        // A reply with no versions is handled like success, so the local latest-backup row can
        // still appear on an otherwise empty list.
        if (strResultData != null&&(strResultData.equalsIgnoreCase("SUCCESS")||strResultData.equalsIgnoreCase("NO FILE VERSIONS FOUND"))) {
            //success
            if(m_orders!=null&&m_orders.size()>0){
                // Copies the parsed rows into the adapter's own list, which is a separate object
                // from the current m_orders.
                for (int i = 0; i < m_orders.size(); i++) {
                    m_adapter.add(m_orders.get(i));
                }
            }

            // Sorts by the version text at index 0, compared as strings, largest first. Example:
            // "1", "3", "2" become "3", "2", "1".
            m_adapter.desc_sort();
            //--------for backup data on calllog -----------

            if(isMyPhone && isBackedup) {
                ArrayList<Object> m_obj = new ArrayList<Object>();
                String backupTime = oActivity.getSharedPreferences("IDrivePrefFile", 0).getString("backupTimeCalllog", "");
                if (!(backupTime.equalsIgnoreCase(""))) {
                    String date = backupTime;
                    // Version "0" makes getView show the latest-backup label. It is inserted at
                    // index 0 after sorting so it stays on top; "size" is only a placeholder for
                    // index 2.
                    m_obj.add(0, "0");
                    m_obj.add(1, date);
                    m_obj.add(2, "size");
                    m_adapter.add(0, m_obj);
                }
            }

            // For another device, the row uses a separate preference key. It does not depend on
            // isBackedup.
            if(!(isMyPhone)) {
                ArrayList<Object> m_obj  = new ArrayList<Object>();

                String backupTime = oActivity.getSharedPreferences("IDrivePrefFile", 0).getString("backupTimeCalllogForOtherDevice", "");
                if (!(backupTime.equalsIgnoreCase(""))) {

                    m_obj.add(0, "0");
                    m_obj.add(1, backupTime);
                    m_obj.add(2, "size");
                    m_adapter.add(0, m_obj);
                }
            }



            // Required because the adapter's add methods change the list without notifying the
            // ListView.
            m_adapter.notifyDataSetChanged();

        }else{
            // Credential and account-state errors wipe stored data through Utility.deleteAlldata
            // before showing their message.
            if (strResultData != null&&strResultData.equalsIgnoreCase("invalid username or password")||strResultData.equalsIgnoreCase("INVALID PASSWORD")) {//Password Changed On Web
                Utility.deleteAlldata(oActivity);
                Toast.makeText(oActivity, R.string.ERROR_PASSWORD_CHANGE,
                        Toast.LENGTH_SHORT).show();

            }else if (strResultData != null&&strResultData.equalsIgnoreCase("you are trying to access a canceled account.")) {//canceled account
                Utility.deleteAlldata(oActivity);
                Toast.makeText(oActivity,
                        R.string.try_to_access_cancelled_account,
                        Toast.LENGTH_SHORT).show();

            }else if(strResultData != null && strResultData.indexOf("ACCOUNT IS BLOCKED") != -1) {

                Utility.deleteAlldata(oActivity);

                Toast.makeText(oActivity, R.string.account_blocked,
                        Toast.LENGTH_SHORT).show();

            }else if(strResultData != null && strResultData.indexOf("INVALID SERVER ADDRESS") != -1){

         		/* requesting to get the server IP address */
                getServerThreadCall();

            }else if(strResultData != null && strResultData.equalsIgnoreCase("AUTHENTICATION FAILED")){

                Utility.deleteAlldata(oActivity.getApplicationContext());

                Utility.showToast(oActivity.getApplicationContext(), oActivity.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            }else if(strResultData != null&&strResultData.indexOf("ACCOUNT NOT YET CONFIGURED") != -1){
                Utility.deleteAlldata(oActivity.getApplicationContext());

                Utility.showToast(oActivity.getApplicationContext(), oActivity.getResources().getString(R.string.accountnotyetconfigured));
            }else if(strResultData !=null && strResultData.indexOf("Your account is temporarily unavailable") != -1){
                Utility.showToast(oActivity.getApplicationContext(), oActivity.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            }else if(strResultData != null&&strResultData.equalsIgnoreCase("")){
                Utility.showToast(oActivity.getApplicationContext(),oActivity.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE));

            }else if(strResultData != null&&strResultData.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
                Utility.showLongToast(oActivity.getApplicationContext(), oActivity.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            }else if(strResultData != null&&strResultData.equalsIgnoreCase(oActivity.getResources().getString(R.string.server_error_connection_msg))){
                Utility.showToast(oActivity.getApplicationContext(), oActivity.getResources().getString(R.string.server_error_connection_msg));
            }else if(oActivity.getApplicationContext() != null && strResultData!=null){
                Toast.makeText(oActivity.getApplicationContext(),strResultData,Toast.LENGTH_SHORT).show();
            }

            // After an error, the empty text is shown only if the adapter still has no rows.
            if (!(m_adapter.getCount() > 0)) {
                textEmpty.setText(R.string.NO_VERSIONS);
            }else{
                textEmpty.setText("");
            }

        }
    }

    /**
     * Downloads one call log file into a folder on external storage and returns "SUCCESS", a
     * server error message, or a localized error string. Account errors show their own toast and
     * return "".
     */
    private String downloadCallLogXML(String strCallLog_Path, String strSelectedDrivePath, String strResponseData, String encPvtKey) {


        String strRetMessage = "";
        root = Environment.getExternalStorageDirectory();
        // Builds the folder path Android/data/<package>/calllog/other under external storage and
        // creates it, with any missing parents, when absent.
        File file = new File( root.getAbsolutePath() + File.separator + "Android/data"+ File.separator + getActivity().getApplication().getPackageName()+ "/calllog/other");
        if (!file.exists()) {
            file.mkdirs();
        }

        InputStream inputStream = null;
        String strServerAddress = "";
        Context appContext = getActivity().getApplicationContext();
        SharedPreferences AppPref = appContext.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
        strUsername = AppPref.getString("username", strUsername);
        strPassword = AppPref.getString("password", strPassword);
        String strPvtKey = encPvtKey;

        // When no key is passed in, the username is sent as the private key value instead.
        if(strPvtKey == null || strPvtKey.equals("")){
            strPvtKey = (strUsername);
        }

        FileOutputStream fout =null;
        // For this account type, the stored encrypted password overrides the key. It is decrypted
        // only when non-empty, so an empty stored value sends no pvtkey field.
        if(acctType.equalsIgnoreCase("evs")){

            strPvtKey = AppPref.getString("encpassword", "");

            if(strPvtKey == null){

                strPvtKey = "";
            }

            if(strPvtKey!=null&&!(strPvtKey.equalsIgnoreCase(""))){
                strPvtKey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(),strPvtKey);
            }

        }

        try {
            strServerAddress = AppPref.getString("servername", "");

            String strurl = "https://"+strServerAddress + "/sc/evs/downloadFile";

            // The connection call also sets strRestoreStatus from the response header. That is why
            // the status check on the next lines must come after it.
            inputStream = OpenHttpConnectionForPrivateXMLDownload(strurl, strUsername, strPassword, strCallLog_Path ,strSelectedDrivePath, "1" ,strPvtKey);

            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

            // A status of "ERROR" means the body is an XML error reply. It is read fully and
            // parsed instead of being written to the file.
            if(strRestoreStatus.equalsIgnoreCase("ERROR")){

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                int len = 0;

                byte[] buffer = new byte[1024];

                // read returns -1 at end of stream. With a 1024-byte buffer, 0 never ends the loop
                // early.
                while((len = inputStream.read(buffer)) >= 0){

                    baos.write(buffer, 0, len);
                }

                buffer = baos.toByteArray();

                strResponseData = new String(buffer, "UTF-8");

                // A blank body gives the no-response message and skips parsing.
                if(strResponseData.trim().equals("")){

                    return getResources().getString(R.string.ERROR_NO_RESPONSE);

                } else{

                    parser = new XMLParser(8,getActivity().getApplicationContext());
                    parser.parseDocument(strResponseData);
                    strResponse = parser.getResponse();
                    String errorMessage = parser.getErrorMessage();
                    // Handles the same account errors as onTaskCompleted, but acts through
                    // getActivity. These branches leave strRetMessage as "".
                    if (errorMessage.equalsIgnoreCase("invalid username or password")||errorMessage.equalsIgnoreCase("INVALID PASSWORD")) {//Password Changed On Web
                        Utility.deleteAlldata(getActivity());
                        Toast.makeText(getActivity(), R.string.ERROR_PASSWORD_CHANGE,
                                Toast.LENGTH_SHORT).show();

                    }else if (errorMessage.equalsIgnoreCase("you are trying to access a canceled account.")) {//canceled account
                        Utility.deleteAlldata(getActivity());
                        Toast.makeText(getActivity(),
                                R.string.try_to_access_cancelled_account,
                                Toast.LENGTH_SHORT).show();

                    }else if(errorMessage != null && errorMessage.indexOf("ACCOUNT IS BLOCKED") != -1) {

                        Utility.deleteAlldata(getActivity());

                        Toast.makeText(getActivity(), R.string.account_blocked,
                                Toast.LENGTH_SHORT).show();

                    }else if(errorMessage.indexOf("INVALID SERVER ADDRESS") != -1){

                        /* requesting to get the server IP address */
                        getServerThreadCall();

                    }else if(errorMessage.equalsIgnoreCase("AUTHENTICATION FAILED")){

                        Utility.deleteAlldata(getActivity().getApplicationContext());

                        Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                    }else if(errorMessage.indexOf("ACCOUNT NOT YET CONFIGURED") != -1){
                        Utility.deleteAlldata(getActivity().getApplicationContext());

                        Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
                    }else if(errorMessage.indexOf("Your account is temporarily unavailable") != -1){
                        Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                    }else{

                        // Any other server error text is returned to the caller unchanged.
                        strRetMessage = parser.getErrorMessage();
                    }
                }

                return strRetMessage;

            } else{

                // a file that cannot be opened is not reported here; the write below then fails
                try {
                    // The local file is named after the requested path and placed inside the
                    // download folder.
                    strDeleteFile=file+"/"+strCallLog_Path;

                    fout = new FileOutputStream(strDeleteFile);
                } catch (Exception e) {
                }

                byte[] buffer = new byte[1024];

                int len = 0;

                // Copies the body in 1024-byte chunks until read reports end of stream.
                while((len = bufferedInputStream.read(buffer)) > 0) {
                    fout.write(buffer, 0, len);
                }

                inputStream.close();
                bufferedInputStream.close();
                fout.close();


                // Success is reported only after the streams are closed without an exception.
                return "SUCCESS";
            }

        }catch (ClientProtocolException e) {

            strRetMessage = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);

        }catch(MalformedURLException uriSyntaxEx ){

            strRetMessage = getResources().getString(R.string.ERROR_URLMALFUNCTION);
        }catch (ProtocolException protoEx) {

            strRetMessage = getResources().getString(R.string.ERROR_PROTOCOL);

        }catch (FileNotFoundException fileNotFoundEx) {

            strRetMessage = getResources().getString(R.string.ERROR_DOWNLOADING_FILE);

        }catch (IOException ioEX) {

            // String.valueOf turns a null message into "null", so contains cannot throw. A refused
            // connection maps to the maintenance text that onTaskCompleted shows as a long toast.
            if(String.valueOf(ioEX.getMessage()).contains("Connection refused")){
                strRetMessage = "ACCOUNT IS UNDER MAINTENANCE";
            }else{
                strRetMessage = getResources().getString(R.string.server_error_connection_msg);

            }

        }catch (Exception e) {
            strRetMessage = getResources().getString(R.string.ERROR_EXCEPTION);
        }finally {
            // Closes both streams again after any path. Failures here, including a stream that was
            // never opened, are ignored.
            try {
                inputStream.close();
                fout.close();
            } catch (Exception e) {}
        }

        return  strRetMessage;
    }

    /**
     * Posts credentials and the file path to the download endpoint with a client-certificate
     * socket factory. It returns the body stream, gzip-unwrapped if needed, and records the
     * RESTORE_STATUS header in strRestoreStatus.
     */
    private InputStream OpenHttpConnectionForPrivateXMLDownload( String strURL, String strUsername, String strPassword, String strCallLog_Path,String drivePath, String strversion, String encpvtkey) throws IOException,ClientProtocolException{
        InputStream inputStream=null;

        try{

            if(encpvtkey == null){

                encpvtkey = "";
            }

            // The form body is URL-encoded. Example: drive path "/d" and file "a.xml" give
            // p=%2Fd%2Fa.xml, and the version field is always sent empty.
            String postData = "uid=" + URLEncoder.encode(strUsername,"UTF-8") + "&pwd=" + URLEncoder.encode(strPassword,"UTF-8") + "&p=" + URLEncoder.encode(drivePath+"/"+strCallLog_Path,"UTF-8") + "&version=" + URLEncoder.encode("","UTF-8");

            // The pvtkey field is added only when a non-empty key was supplied.
            if(!encpvtkey.equals("")){

                postData = postData + "&pvtkey="+ URLEncoder.encode(encpvtkey, "UTF-8");
            }

            URL url = new URL(strURL);

            HttpsURLConnection httpsurlCon = (HttpsURLConnection) url.openConnection();
            try {
                // The four certificate and key setup exceptions are all turned into an IOException
                // carrying the client_certificate_exception text, which reaches the caller's
                // IOException handler.
                httpsurlCon.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            httpsurlCon.setRequestMethod("POST");
            // Because gzip is requested explicitly, the body is unwrapped further down whenever
            // the server reports gzip encoding.
            httpsurlCon.setRequestProperty("Accept-Encoding", "gzip");
            httpsurlCon.setRequestProperty("User-Agent","IDriveOnline-Android("+Utility.getVersionName(mContext)+")");

            httpsurlCon.setUseCaches(false);
            httpsurlCon.setDoInput(true);
            httpsurlCon.setDoOutput(true);

            // The whole body is written and closed before any response header is read, since
            // reading a header completes the request.
            DataOutputStream printout = new DataOutputStream(httpsurlCon.getOutputStream());

            printout.writeBytes(postData);
            printout.flush();
            printout.close();

            strRestoreStatus = httpsurlCon.getHeaderField("RESTORE_STATUS");

            // Normalized to "" so that later equalsIgnoreCase calls on it never see null.
            if(strRestoreStatus == null){
                strRestoreStatus = "";
            }

            inputStream = httpsurlCon.getInputStream();

            String reponseEncoding = httpsurlCon.getContentEncoding();

            if( reponseEncoding != null && reponseEncoding.equalsIgnoreCase("gzip")){

                inputStream = new GZIPInputStream(inputStream);
            }

        }catch(ClientProtocolException protoEX){

            throw new ClientProtocolException(protoEX.getMessage());
        }catch(IOException IOEx){
            String strMessage = IOEx.getMessage();
            if(strMessage != null){
                throw new IOException(strMessage);
            } else{
                throw new IOException(getResources().getString(R.string.server_error_connection_msg));
            }
        }

        return inputStream;
    }

    /**
     * Requests the server address on a background thread.
     *
     */

    private void getServerThreadCall(){

        // Runs on a new thread and reads credentials through getActivity when it executes, so it
        // relies on the fragment still having an activity at that point.
        final Runnable serverAddr = new Runnable() {

            @Override
            public void run() {

                SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);

                String userName = pref.getString("username", "");
                String password = pref.getString("password", "");

                // Passes the stored username and password with the application context. Nothing
                // here waits for the result or reloads the version list afterwards.
                HttpUtils.getServerAddress(userName, password, context, false);


            }
        };
        new Thread(serverAddr).start();
    }




    /**
     * Requests the version list for one path and fills a new m_orders with one row per version. It
     * returns "SUCCESS", a server error message, or a localized or empty error string for
     * onTaskCompleted to map.
     */
    private String getVersionForCallLog(String strSelectedCallLogPath) {
        String strError = "";

        settings = oActivity.getSharedPreferences("IDrivePrefFile", 0);
        strUsername = settings.getString("username", strUsername);
        strPassword = settings.getString("password", strPassword);
        // The stored key is encrypted and is decrypted before being sent. If it is empty, no
        // pvtkey field goes out.
        String strPvtKey = settings.getString("encpassword", "");
        InputStream inputStream = null;

        if(!strPvtKey.isEmpty() || !(strPvtKey.equalsIgnoreCase(""))){

            strPvtKey = Utility.getDecryptedPvtKey(mContext,strPvtKey);
        }
        ByteArrayOutputStream baos = null;
        try {
            String strServerAddress = settings.getString("servername", "");

            // The versions endpoint is on the server name stored in preferences. An empty stored
            // name produces an address with no host.
            String strurl = "https://"+strServerAddress + "/sc/evs/getVersions";

            inputStream = OpenHttpConnectionForSMSVersion(strurl, strUsername,strPassword,
                    strSelectedCallLogPath, strPvtKey);

            baos = new ByteArrayOutputStream();

            int len = 0;

            byte[] buffer = new byte[1024];

            // Collects the whole reply before decoding it as UTF-8, so a multi-byte character is
            // never split across buffer reads.
            while((len = inputStream.read(buffer)) >= 0){

                baos.write(buffer, 0, len);
            }

            buffer = baos.toByteArray();

            String strResponseData = new String(buffer, "UTF-8");

            if(strResponseData.trim().equals("")){
                return getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else{

                parser = new XMLParser(8,getActivity().getApplicationContext());
                parser.parseDocument(strResponseData);
                strResponse = parser.getResponse(); // getting the strResponse from the server

                // Only an exact "SUCCESS" from the parser is treated as a version list. Any other
                // response goes to the else branch.
                if (strResponse.equals("SUCCESS")) {// if server strResponse is success
                    // we retrive every single value from server and store it on
                    // hash table and add it on a list
                    listTotalData = parser.getTotalList();
                    this.m_orders = new ArrayList<Object>();
                    String strVersionCount="";
                    String strlmd="";
                    String strSize="";

                    // Example: parsed entries [summary, v1, v2, v3] produce m_orders [v3, v2, v1],
                    // because each version row is inserted at index 0.
                    for (int cnt = 0; cnt < listTotalData.size(); cnt++) {
                        tempTableData = new Hashtable<String, String>();
                        tempTableData = listTotalData.get(cnt);

                        if (cnt == 0) { // the first entry holds the common path and file count
                            strCommonPath = tempTableData.get("path");
                            strTotalFiles = tempTableData.get("fcount");

                        } else {
                            tpm_orders = new ArrayList<String>();

                            strlmd = tempTableData.get("lmd");
                            strVersionCount = tempTableData.get("ver");
                            strSize = tempTableData.get("size");

                            if(cnt > 0){
                                tpm_orders.add(0,  strVersionCount);
                                tpm_orders.add(1,  strlmd);
                                tpm_orders.add(2,  strSize);

                                m_orders.add(0,tpm_orders);
                            }

                        }

                    }
                    // Set only after every entry has been processed. An exception in the loop
                    // returns that exception's text instead.
                    strError="SUCCESS";
                } else {

                    // A parsed document with an empty response gives the no-response message
                    // rather than an empty error.
                    if (strResponse.equalsIgnoreCase("")) {

                        strError = getResources().getString(R.string.ERROR_NO_RESPONSE);
                    } else {

                        strError = parser.getErrorMessage();// errorMsg;
                    }
                }
            }

        } catch (NullPointerException ne) {
            // Returns "", which onTaskCompleted maps to the no-response toast.
            strError = "";

        } catch (IOException ioe) {
            // Resources are read only while the fragment is added. Otherwise strError stays "" and
            // onTaskCompleted shows the no-response toast.
            if(isAdded()){
                if(String.valueOf(ioe.getMessage()).contains("Connection refused")){
                    strError = "ACCOUNT IS UNDER MAINTENANCE";
                }else{
                    strError = getResources().getString(R.string.server_error_connection_msg);
                }
            }
        } catch (Exception exp) {
            if(isAdded()){
                strError = getResources().getString(R.string.ERROR_EXCEPTION);
            }

        } finally {
            try {

                // Both streams are checked for null because an exception may occur before either
                // was created.
                if (inputStream != null) {

                    inputStream.close();
                }

                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
            }
        }
        return strError;


    }

    /**
     * Posts uid, pwd, p, plus device_id and pvtkey when they apply, to the versions endpoint. It
     * returns the response stream, gzip-unwrapped if the server compressed it.
     */
    private InputStream OpenHttpConnectionForSMSVersion(String strURL, String strUsername,String strPassword,String drivePath,String pvtKey)
            throws IOException {

        InputStream inputStream = null;

        try {

            if(pvtKey == null){

                pvtKey = "";
            }

            String postData = "uid=" + URLEncoder.encode(strUsername, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(strPassword, "UTF-8") + "&p="
                    + URLEncoder.encode(drivePath, "UTF-8");


            // The device id is added only when Utility.isDedubServer answers "yes", ignoring case.
            if(Utility.isDedubServer(mContext).equalsIgnoreCase("yes")){
                postData += "&device_id=" + URLEncoder.encode(strDeviceId, "UTF-8");

            }

            if(!pvtKey.equals("")){

                postData = postData + "&pvtkey="+ URLEncoder.encode(pvtKey, "UTF-8");
            }



            URL url = new URL(strURL);

            HttpsURLConnection httpsurlCon = (HttpsURLConnection) url.openConnection();
            try {
                httpsurlCon.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            httpsurlCon.setRequestMethod("POST");
            httpsurlCon.setRequestProperty("Accept-Encoding", "gzip");
            httpsurlCon.setRequestProperty("User-Agent", "IDriveOnline-Android("
                    + Utility.getVersionName(mContext) + ")");

            httpsurlCon.setUseCaches(false);
            httpsurlCon.setDoInput(true);
            httpsurlCon.setDoOutput(true);

            DataOutputStream printout = new DataOutputStream(
                    httpsurlCon.getOutputStream());

            printout.writeBytes(postData);

            printout.flush();

            printout.close();

            // Unlike the download helper, no RESTORE_STATUS header is read here; the caller relies
            // only on the parsed XML.
            inputStream = httpsurlCon.getInputStream();

            String reponseEncoding = httpsurlCon.getContentEncoding();

            if (reponseEncoding != null
                    && reponseEncoding.equalsIgnoreCase("gzip")) {

                inputStream = new GZIPInputStream(inputStream);
            }

        } catch (IOException IOEx) {
            // A null exception message is replaced by server_error_connection_msg, so
            // onTaskCompleted can match it to its dedicated toast.
            String strMessage = IOEx.getMessage();
            if (strMessage != null) {
                throw new IOException(strMessage);
            } else {
                throw new IOException(
                        getResources().getString(
                                R.string.server_error_connection_msg));
            }
        }

        return inputStream;
    }

    /**
     * Shows rows stored as lists of version, date and size. Its list is shared by reference with
     * whatever was passed in, and onTaskCompleted fills it directly.
     */
    private class OrderAdapter extends BaseAdapter{
        private ArrayList<Object> items;

        LayoutInflater vi;
        public OrderAdapter(Context context, int textViewResourceId, ArrayList<Object> items) {
            // Keeps the caller's list itself, so changes made through m_orders before reassignment
            // show up here too.
            this.items=items;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        /**
         * Neither add method notifies the view; callers must call notifyDataSetChanged afterwards.
         */
        public void add(Object item) {
            this.items.add( item);
        }

        public void add(int position, Object item) {
            this.items.add( position, item);
        }
        @Override
        public int getCount() {

            return items.size();
        }
        @Override
        public Object getItem(int position) {
            return (ArrayList<Object>) items.get(position);
        }
        @Override
        public long getItemId(int position) {

            // Every row reports id 0, so list callbacks must identify rows by position or item,
            // not by id.
            return 0;
        }
        /**
         * Reuses convertView when given, so every visible field is set again on each call to avoid
         * showing stale text.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = vi.inflate(R.layout.contactversiondata, null);
            }
            ArrayList<Object> o = (ArrayList<Object>) getItem(position);
            if (o != null) {
                TextView versionNumber = (TextView) v
                        .findViewById(R.id.id_version_value);
                TextView lastBackup = (TextView) v
                        .findViewById(R.id.id_version_last_backup);
                // Reads indexes 0 and 1. Every row built in this file has three elements, so both
                // indexes exist.
                if (o.size() > 0) {
                    String ver = o.get(0).toString();
                    String date = o.get(1).toString();
                    // Version "0" shows the latest-backup label. Any other value shows the version
                    // label followed by the value, for example "<label> 3".
                    versionNumber.setText(ver.equalsIgnoreCase("0")?mContext.getResources().getString(R.string.latest_backup):
                    		mContext.getResources().getString(R.string.drive_version_button_text)+" "+ ver);
                    lastBackup.setText(getResources().getString(R.string.backed_up_on_txt) + " "+ date);
                }
            }

            return v;
        }
        /**
         * Orders rows by the text at index 0, compared as strings rather than numbers.
         */
        Comparator< Object > asc_compar = new Comparator<Object>() {

            @Override
            public int compare(Object object1, Object object2) {
                ArrayList<Object> m_orders1 =(ArrayList<Object>)object1;
                ArrayList<Object> m_orders2 =(ArrayList<Object>)object2;
                String sortstring1=m_orders1.get(0).toString();
                String sortstring2=m_orders2.get(0).toString();
                return sortstring1.compareTo(sortstring2);
            }
        };
        /**
         * Reverse of asc_compar: it compares the second row's version text with the first's, so
         * larger strings come first.
         */
        Comparator< Object > desc_compar = new Comparator<Object>() {

            @Override
            public int compare(Object object1, Object object2) {
                ArrayList<Object> m_orders1 =(ArrayList<Object>)object1;
                ArrayList<Object> m_orders2 =(ArrayList<Object>)object2;
                String sortstring1 =m_orders1.get(0).toString();

                String sortstring2 =m_orders2.get(0).toString();

                return sortstring2.compareTo(sortstring1);
            }
        };

        /**
         * Sorts the backing list in place without notifying the view. onTaskCompleted calls
         * notifyDataSetChanged after adding the optional top row.
         */
        public void desc_sort(){
            Collections.sort(items,desc_compar);

        }


    }

}
