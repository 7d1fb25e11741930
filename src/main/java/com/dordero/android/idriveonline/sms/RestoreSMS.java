/*
 * Restores backed-up text messages into the phone's SMS store and reports the outcome as a
 * two-element boolean array, where [true, false] means the run finished and [false, true] means it
 * failed. restoreMessages picks the source: when isMyPhone is set and an sms.xml exists under the
 * app's external data folder it is parsed directly. Otherwise getLatestVersion asks the server for
 * the newest version of drivePath/SMS/sms.xml, and downloadAndGetDataStructureFromXML fetches and
 * parses that version. Both server calls POST the stored user name and password as form fields to
 * a host read from the IDrivePrefFile preferences. restore then inserts each parsed message whose
 * date is not already in the store.
 */
package com.dordero.android.idriveonline.sms;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.dordero.android.idriveonline.BaseActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Restores the messages from server
 * */
public class RestoreSMS extends BaseActivity {

    /**
     * These three strings are compared case-insensitively against the status and description
     * attributes of the server's version response.
     */
    private static final String ERROR = "ERROR";
    private static final String NO_VERSION = "NO FILE VERSIONS FOUND";
    private static final String SUCCESS = "SUCCESS";
    private boolean isMyPhone;
    private String userName;
    private String password;
    private String drivePath;
    /**
     * Passed to Utility.getVersionName to build the User-Agent header of both server requests.
     */
    private Context mContext = this;

    public RestoreSMS(boolean myphone, String uname, String pwd, String path){
        isMyPhone = myphone;
        userName = uname;
        password = pwd;
        drivePath = path;
    }

    /**
     * Returns [true, false] when messages were restored or the backup held none, and [false, true]
     * when no version exists, the download or parse failed, or restore reports failure.
     */
    public boolean[] restoreMessages(){
        boolean[] returnValue = new boolean[2];
        List<SMSInfo> sms = new ArrayList<SMSInfo>();
        String tmpPath = "";
        File smsFolder= null;
        String version = "";
        File sdcard = Environment.getExternalStorageDirectory();
        try{
            if(isMyPhone){
                // Local copy path is external storage + Android/data/<package>/sms/sms.xml; it is
                // only looked at when isMyPhone is true.
                tmpPath = sdcard.toString()+File.separator+"Android/data"+File.separator
                        + this.getApplication().getPackageName()+"/sms";
                smsFolder = new File(tmpPath+"/sms.xml");
                // check if sms.xml exists in sdcard dir.
                if(!smsFolder.exists()){
                    version = getLatestVersion(userName, password, drivePath+"/SMS"+"/sms.xml");
                    // Only the two sentinel strings stop here; any other value, including null, is
                    // handed on to the download as the version.
                    if(ERROR.equalsIgnoreCase(version) || NO_VERSION.equalsIgnoreCase(version)){
                        returnValue[0] = false;
                        returnValue[1] = true;
                        return returnValue;
                    }
                    sms = downloadAndGetDataStructureFromXML(userName, password, drivePath+"/SMS"+"/sms.xml", version);
                }else {
                    // A locally found file is parsed with an XMLParser1 instance, while downloads
                    // use the static XMLParser1.parseXML.
                    sms = (List<SMSInfo>)new XMLParser1().parse(smsFolder);
                }
            }else {
                // try downloading the backed up sms.xml from iDrive
                version = getLatestVersion(userName, password, drivePath+"/SMS"+"/sms.xml");
                if(ERROR.equalsIgnoreCase(version) || NO_VERSION.equalsIgnoreCase(version)){
                    returnValue[0] = false;
                    returnValue[1] = true;
                    return returnValue;
                }
                sms = downloadAndGetDataStructureFromXML(userName,password, drivePath+"/SMS"+"/sms.xml", version);
            }

        }catch(Throwable t){
            if(t instanceof FileNotFoundException){
                t.printStackTrace();
            }else if(t instanceof OutOfMemoryError){
                // out of memory is not reported
            }else{
                t.printStackTrace();
            }
            returnValue[0] = false;
            returnValue[1] = true;
            return returnValue;
        }
        // Three outcomes: a non-empty list takes restore's result, a null list (failed download or
        // parse) gives [false, true], and an empty list gives [true, false] with nothing inserted.
        if(sms != null && sms.size() > 0){
            returnValue = restore(sms);
        }else if(sms == null){
            returnValue[0] = false;
            returnValue[1] = true;
        }else{
            returnValue[0] = true;
            returnValue[1] = false;
        }
        return returnValue;
    }

    /*
     * gets the latest version of the backed file
     */
    public String getLatestVersion(String uid, String uPwd, String path){
        String line;
        String returnValue = null;
        InputStream is =null;
        StringBuffer sb = new StringBuffer();
        String url = "https://"+this.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).getString("servername", "")+"/sc/evs/getVersions";
        // organize the parameters for the evs engine
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost postMethod = new HttpPost(url);
        postMethod.setHeader( "User-Agent",
                "IDriveOnline-Android("+Utility.getVersionName(mContext)+")");
        // Form fields: uid and pwd identify the account, p is the remote file path whose versions
        // are listed.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("uid", uid));
        nameValuePairs.add(new BasicNameValuePair("pwd", uPwd));
        nameValuePairs.add(new BasicNameValuePair("p", path));
        try {
            postMethod
                    .setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient
                    .execute(postMethod);
            // Read the contents of an entity and return it as a String.
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            // Lines are joined with "\n" so the XML keeps its line breaks before being parsed.
            while ((line = br.readLine()) != null)
                sb.append(line + "\n");
            is.close();
            returnValue = sb.toString();
            return this.getLatestVersionFromXML(returnValue);
        } catch (IOException e) {
            e.printStackTrace();
            returnValue = ERROR;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }

    /**
     * Writes the response to tmpversion.xml at the external storage root and parses it with DOM.
     * For each tree element, message ERROR returns NO_VERSION when desc matches it and ERROR
     * otherwise. SUCCESS takes the ver attribute of the item children. Returns null when no tree
     * element exists, its status is neither, or parsing throws.
     */
    public String getLatestVersionFromXML(String xmlVersion){
        String returnValue = null;
        Document dom = null;
        File sdcard = Environment.getExternalStorageDirectory();
        FileWriter ftp = null;
        File f = new File(sdcard+"/tmpversion.xml");
        try {
            // A failed write is only printed; parsing still runs on whatever the file holds.
            ftp = new FileWriter(f);
            ftp.write(xmlVersion);
            ftp.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(f);
            InputSource is = new InputSource(fis);
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            dom = db.parse(is);
            NodeList nl = dom.getElementsByTagName("tree");
            for(int count=0;count<nl.getLength();count++){
                Node node = nl.item(count);
                NamedNodeMap attrib = node.getAttributes();
                // A tree element without a message attribute throws here, which the catch below
                // turns into the current returnValue.
                Node thisnode = attrib.getNamedItem("message");
                String status = thisnode.getNodeValue();
                if(ERROR.equalsIgnoreCase(status)){
                    String error = attrib.getNamedItem("desc").getNodeValue();
                    if(NO_VERSION.equalsIgnoreCase(error)){
                        return NO_VERSION;
                    }else{
                        return ERROR;
                    }
                }else if(SUCCESS.equalsIgnoreCase(status)){
                    NodeList children = node.getChildNodes();
                    // Later item children overwrite earlier ones, so the last item in document
                    // order wins, e.g. items with ver 1, 2, 3 give "3".
                    for(int i=0;i<children.getLength();i++){
                        Node childNode = children.item(i);
                        if("item".equals(childNode.getNodeName())){
                            returnValue = childNode.getAttributes().getNamedItem("ver").getNodeValue();
                        }
                    }
                }
            }
            return returnValue;
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }

    /**
     * POSTs the path and chosen version to downloadFile and returns the parsed message list, or
     * null if the request, trimming, file write or parse throws.
     */
    public List<SMSInfo> downloadAndGetDataStructureFromXML(String uid, String uPwd, String path, String version){
        List<SMSInfo> smsData = new ArrayList<SMSInfo>();
        String line;
        InputStream is =null;
        StringBuffer sb = new StringBuffer();
        String url = "https://"+this.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).getString("servername", "")+"/evs/downloadFile";
        // organize the parameters for the evs engine
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost postMethod = new HttpPost(url);
        postMethod.setHeader( "User-Agent",
                "IDriveOnline-Android("+Utility.getVersionName(mContext)+")");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("uid", uid));
        nameValuePairs.add(new BasicNameValuePair("pwd", uPwd));
        nameValuePairs.add(new BasicNameValuePair("p", path));
        nameValuePairs.add(new BasicNameValuePair("version", version));
        try {
            postMethod
                    .setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient
                    .execute(postMethod);
            // Read the contents of an entity and return it as a String.
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            // Lines are appended without separators, so line breaks in the payload are dropped
            // before the XML is trimmed.
            while ((line = br.readLine()) != null)
                sb.append(line);

            is.close();
            String req = sb.toString();
            // Keeps text from the first '<' through the end of "</tree>" (7 characters long),
            // dropping anything the response carries before or after the XML.
            req = req.subSequence(req.indexOf("<"), req.indexOf("</tree>") + 7).toString();

            // create a file in the app's private cache directory.
            File file = new File(getCacheDir(), "tmpsms.xml");
            FileWriter ftp = new FileWriter(file);
            ftp.write(req);
            ftp.close();

            try {
                smsData = XMLParser1.parseXML(file);
            }catch (Exception e) {
                e.printStackTrace();
                smsData = null;
            } finally {
                file.delete();
            }
            return smsData;
        } catch (Exception e) {
            e.printStackTrace();
            smsData = null;
        }
        return smsData;
    }

    /**
     * builds a dialog letting the user know that there's no backup to restore
     */
    public static void createDialogForNonExistantBackup(Context context) {

        // Shows at once with only the no-backup message; the given context must be able to host a
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.NO_BACKUP_FOUND));
        builder.show();
    }

    public boolean[] restore(List<SMSInfo> smsObj) {
        boolean[] rValue = new boolean[2];
        ArrayList<String> date = new ArrayList<String>();
        ArrayList<String> body = new ArrayList<String>();
        // Keyed by date only, so a backup message sharing a timestamp with any stored message is
        // skipped even when the bodies differ.
        HashMap<String, String> hMap = new HashMap<String, String>();
        Uri uriSMSURI = Uri.parse("content://sms");
        Cursor cur = getContentResolver().query(uriSMSURI, null, null, null, null);
        while (cur.moveToNext()) {
            String tmpDate = cur.getString(cur.getColumnIndexOrThrow("date"));
            date.add(tmpDate);
            String tmpBody = cur.getString(cur.getColumnIndexOrThrow("body"));
            body.add(tmpBody);
            hMap.put(tmpDate, tmpBody);
        }
        try{
            if(smsObj != null){
                for (int i = 0; i < smsObj.size(); i++) {
                    // for each sms create an entry in database
                    SMSInfo si = smsObj.get(i);
                    ContentValues values = new ContentValues();
                    // put all properties of object si
                    values.put("address", si.getAddress());
                    values.put("person", si.getContactName());
                    values.put("date", si.getDate());
                    values.put("read", si.getRead());
                    values.put("status", si.getStatus());
                    values.put("type", si.getType());
                    values.put("body", si.getBody());
                    // Inserted messages are not added to hMap, so two backup entries with the same
                    // date are both inserted, e.g. date "1500" already stored means any backup
                    // message dated "1500" is skipped.
                    if(!hMap.containsKey(si.getDate()))
                        getContentResolver().insert(uriSMSURI, values);
                }
                rValue[0] = true;
                rValue[1] = false;
            }else{
                rValue[0] = false;
                rValue[1] = true;
            }
        }catch(Throwable t){
            rValue[0] = false;
            rValue[1] = true;
        }
        cur.close();
        return rValue;
    }

}
