package com.dordero.android.idriveonline.download;

import android.app.IntentService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;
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
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class DownloadService extends IntentService{
    private Context mContext;
    private List<String> restoreList;
    private SharedPreferences settings;
    private URL url = null;
    private String TAG = DownloadService.class.getName();
    private ConcurrentHashMap<String, String> downloadSyncncMap = new ConcurrentHashMap<String, String>();
    private String strSyncEnabled = "";
    private String strRestoreStatus = "";
    private String strDeleteFile = "";
    private String strResult = "";
    private volatile boolean isCancelled = false;
    private String TEMP_FILENAME = "favtempfile.file";

    private InputStream openHttpConnectionForPrivateXMLDownloadFromShare( String selectedServer,
                                                                         String encodedAuthCode, String output_path, String strVersion
            ,String deviceId, String isMultiDedupShareItem) throws IOException {
        InputStream in = null;
        try {
            String post_data="";
            // With a device id, the path is rewritten by getFilePathforDedupUsers and device_id is
            // added. Otherwise p is the raw path. The session goes in the Cookie header rather
            // than the body.
            if(!deviceId.isEmpty()){
                post_data = "p="+URLEncoder.encode(Utility.getFilePathforDedupUsers(output_path),"UTF-8")
                        + "&device_id="+URLEncoder.encode(deviceId, "UTF-8");
            }else{
                post_data = "p="+URLEncoder.encode(output_path, "UTF-8");
            }
            post_data = post_data+ "&version="+URLEncoder.encode( strVersion, "UTF-8" )
                              +"&iscontacts="+URLEncoder.encode("yes","UTF-8");

            if (url == null) {
                url = new URL(selectedServer);
            }

                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                try {
                    // All four certificate failures become an IOException with one localized
                    // message, so callers handle a single exception type.
                    urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
                } catch (CertificateException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyStoreException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyManagementException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                }

                urlConnection.setRequestMethod( "POST" );
                urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8" );
                urlConnection.setRequestProperty( "Cookie", encodedAuthCode);
                urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android("+
                        Utility.getVersionName(mContext)+")");
                urlConnection.setUseCaches( false );
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The body is written and closed before getInputStream, which sends the request
                // and reads the response. Request properties must be set before getOutputStream,
                // since that opens the connection.
                DataOutputStream localDataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
                localDataOutputStream.writeBytes(post_data);

                localDataOutputStream.flush();
                localDataOutputStream.close();

                in = urlConnection.getInputStream( );
                // A missing RESTORE_STATUS header becomes "", so later equalsIgnoreCase checks
                // never see null.
                strRestoreStatus=urlConnection.getHeaderField("RESTORE_STATUS");
                if(strRestoreStatus==null){
                    strRestoreStatus="";
                }

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            // The exception is rethrown with its message, or with a generic connection message
            // when there is none, so callers always get a non-null message.
            String strErrorMsgTxt = e.getMessage();
            if (strErrorMsgTxt != null)
                throw new IOException(strErrorMsgTxt);
            else
                throw new IOException(getResources().getString(R.string.server_error_connection_msg));
        }
        return in;
    }


    private InputStream openHttpConnectionForPrivateXMLDownloadFromSharedByMe(String selectedServer, String strUname,
                                                                              String strEmail, String output_path,
                                                                              String  strVersion, String encrKey,
                                                                              String deviceId, String items_seperation) throws IOException {
        InputStream in = null;
        try {
            String post_data="" ;

            post_data = "uid="+URLEncoder.encode( strUname, "UTF-8" );
            post_data += "&pwd="+URLEncoder.encode( strEmail, "UTF-8" )+"&version="+URLEncoder.encode( strVersion, "UTF-8" );
            post_data +="&iscontacts="+URLEncoder.encode("yes","UTF-8");
            // pvtkey is sent only when a decrypted key is present.
            if(!encrKey.equals("")){
                post_data +="&pvtkey="+URLEncoder.encode( encrKey, "UTF-8" );
            }

            // device_id and the rewritten path are sent only when a device id exists and dedup is
            // "yes" in any case. Credentials travel in the body as uid and pwd.
            if(!deviceId.isEmpty() && items_seperation.equalsIgnoreCase("yes")){
                post_data += "&device_id="+URLEncoder.encode( deviceId, "UTF-8" )
                        + "&p="+URLEncoder.encode(Utility.getFilePathforDedupUsers(output_path), "UTF-8" );
            }else{
                post_data += "&p="+URLEncoder.encode(output_path, "UTF-8" );
            }
            if (url == null) {
                url = new URL(selectedServer);
            }
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                try {
                    urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
                } catch (CertificateException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyStoreException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyManagementException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                }

                urlConnection.setRequestMethod( "POST" );
                urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8" );

                urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android("+
                        Utility.getVersionName(mContext)+")");
                urlConnection.setUseCaches( false );
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                DataOutputStream localDataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
                localDataOutputStream.writeBytes(post_data);

                localDataOutputStream.flush();
                localDataOutputStream.close();

                in = urlConnection.getInputStream( );
                strRestoreStatus=urlConnection.getHeaderField("RESTORE_STATUS");
                if(strRestoreStatus==null){
                    strRestoreStatus="";
                }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            String strErrorMsgTxt = e.getMessage();
            if (strErrorMsgTxt != null)
                throw new IOException(strErrorMsgTxt);
            else
                throw new IOException(getResources().getString(R.string.server_error_connection_msg));
        }
        return in;
    }

    private String getFileFromServer( String strFilename,
                                      String strIsShared, String strIDPath, String strIPath,
                                      String strLocalPath, String deviceId) {
        InputStream in = null;
        FileOutputStream out = null;
        Environment.getExternalStorageDirectory();
        // Mode 0 is Context.MODE_PRIVATE.
        if (settings == null)
            settings = mContext.getSharedPreferences("IDrivePrefFile", 0);
        String strEncrKey = "";
        String strCurrentServer = "";
        String strEncryptionKey = "";
        String strUname = settings.getString("username", "");
        String strEmail = settings.getString("password", "");
        String item_separation = settings.getString("dedup", "no");
        strEncrKey = settings.getString("encpassword", "");
        if (strEncrKey == null) {
            strEncrKey = "";
        }

        // An empty stored key means no private key, and "" is passed on unchanged.
        if (strEncrKey != null && !strEncrKey.equalsIgnoreCase("")) {
            strEncryptionKey = Utility.getDecryptedPvtKey(mContext, strEncrKey);
        } else {
            strEncryptionKey = strEncrKey;
        }
        strSyncEnabled = settings.getString("syncEnabled", "");
        String methodType= downloadSyncncMap.get(strIDPath);
        // strIDPath must be present in downloadSyncncMap. Otherwise get returns null and this call
        // throws before any try block. "1" selects the sync server and the sync credentials.
        if (methodType.equalsIgnoreCase("1")) {
            strCurrentServer = settings.getString("idrive_sync_server_address", "");
            strUname = settings.getString("idrivesync_username", "");
            strEmail = settings.getString("idrivesync_password", "");
        } else {
            strCurrentServer = settings.getString("servername", "");
        }
        String selectedServer = "https://"+strCurrentServer+"/sc/evs/downloadFile";
        if (!strLocalPath.endsWith("/"))
            strLocalPath = strLocalPath+"/";
        File cacheDir = new File( Utility.modifiedStringForLinuxSystem(strLocalPath) );
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File outputFileName = new File(cacheDir +"/"+Utility.modifiedStringForLinuxSystem(strFilename));

        try {
            // This runs before anything is deleted or written. A name that resolves outside the
            // destination folder, or one that cannot be canonicalized, ends the download with the
            // generic error.
            if (!isInsideDirectory(cacheDir, outputFileName)) {
                strResult = getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
                return strResult;
            }
        } catch (IOException e) {
            strResult = getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
            return strResult;
        }

        // Any existing file with the target name is removed before the download starts, even if
        // the download later fails.
        if ((outputFileName != null) && (outputFileName.exists()) && (outputFileName.canRead())) {
            outputFileName.delete();
        }

        try {
            // The resume offset is the size of the partial temp file, which is appended to below.
            // For example, with 4096 bytes already present the request asks from 4096 and progress
            // starts at 4096. If the size text is not a plain number, parseLong throws and the
            // outer catch reports ERROR_EXCEPTION.
            Long resumePostion = 0L;
            File tempFile = new File(cacheDir +"/"+TEMP_FILENAME);
            if(tempFile.exists()){
                resumePostion = Long.parseLong(Utility.getFileSize(cacheDir +"/"+TEMP_FILENAME));
            }
            in = openHttpConnectionForFileDownload(selectedServer, strUname, strEmail,
                            strIDPath, strIPath,strEncryptionKey,resumePostion,"",item_separation, deviceId, methodType);

            AppLogger.log(mContext, TAG+"  getFileFromServer strRestoreStatus ::  "
                            + strRestoreStatus + "  file name =  " +strFilename);
            // strRestoreStatus is the RESTORE_STATUS header value kept in a field. On "ERROR" the
            // whole body is buffered and read as an error document rather than file data.
            if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
                // the server sent an error document instead of the file
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                int read = -1;
                byte[] bytes = new byte[8192];

                try {
                    while ( (read = in.read(bytes)) >= 0) {
                        buf.write(bytes, 0, read);
                    }
                    byte[] bufArray = buf.toByteArray();
                    String strBufResult = new String(bufArray, "UTF-8");
                    // A blank body maps to ERROR_NO_RESPONSE, and anything else is parsed for its
                    // error message. If parsing throws, strResult keeps the value left from an
                    // earlier call.
                    if (strBufResult.trim().equals("")) {
                        strResult=getResources().getString(R.string.ERROR_NO_RESPONSE);
                    } else {
                        XMLParser xmlParser = new XMLParser(8, mContext);
                        xmlParser.parseDocument(strBufResult);
                        strResult=xmlParser.getErrorMessage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    buf.close();
                }
                return strResult;
            }

            String strSubName = strFilename;
            try {
                // append to the partial temp file so an interrupted download resumes
                strDeleteFile = cacheDir+"/"+TEMP_FILENAME;
                out = new FileOutputStream(strDeleteFile, true);
            } catch (Exception e) {
                // The fallback keeps only the extension. "a.pdf" gives "sdsdsdf.pdf". With no dot,
                // lastIndexOf is -1, so "notes" gives "sdsdsdf.notes".
                strSubName = "sdsdsdf."+strFilename.substring(strFilename.lastIndexOf(".")+1);
                strDeleteFile = cacheDir+"/"+strSubName;
                if (!isInsideDirectory(cacheDir, new File(strDeleteFile))) {
                    throw new FileNotFoundException(strSubName);
                }
                out = new FileOutputStream(strDeleteFile);
            }

            // isCancelled is volatile so a cancel set on another thread is seen here. It is reset
            // before returning so the next request does not start cancelled.
            if (isCancelled) {
                in.close();
                out.close();
                isCancelled = false;
                return "ERROR";
            }
            byte[] buf = new byte[8192];
            int count;

            Long currentProgress = resumePostion;
            // read returns -1 at end of stream. With a non-empty buffer it does not return 0, so
            // the loop ends only at end of stream.
            while ((count = in.read(buf)) > 0) {

                out.write(buf, 0, count);
                currentProgress += count;
                publishProgress(currentProgress);

                if (isCancelled) {
                    in.close();
                    out.close();
                    isCancelled = false;
                    return "ERROR";
                }
            }
            in.close();
            out.close();
            isCancelled = false;
            // The temp file is renamed to the real name only after the body is fully read. An
            // interrupted run therefore leaves favtempfile.file in place for the next resume.
            File finalFileSavedPath = new File(strDeleteFile);
            String tempFilePath = cacheDir +"/"+Utility.modifiedStringForLinuxSystem(strSubName);
            File filePathSaved = new File(tempFilePath);
            // strSubName comes from the caller, so the final path is checked against the folder as
            // well.
            if (!isInsideDirectory(cacheDir, filePathSaved)) {
                throw new FileNotFoundException(strSubName);
            }
            finalFileSavedPath.renameTo(filePathSaved);
            AppLogger.log(mContext, TAG+ "  getFileFromServer filePath =  "+filePathSaved);
            strResult = "SUCCESS";
            if(!isCancelled){
                restoreList.add(tempFilePath);
            }
        }
        catch (ClientProtocolException e) {
            strResult=getResources().getString(R.string.ERROR_CLIENTPROTOCOL);

        } catch (MalformedURLException exception) {
            strResult=getResources().getString(R.string.ERROR_URLMALFUNCTION);

        } catch (ProtocolException e) {
            strResult=getResources().getString(R.string.ERROR_PROTOCOL );
        } catch (FileNotFoundException e2) {
            strResult=getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
        } catch (IOException e3) {
            String strMsg = e3.getMessage();
            // Only a "Connection refused" message maps to the maintenance text. Other IOExceptions
            // leave strResult as it was.
            if ((strMsg != null) && (strMsg.contains("Connection refused"))) {
                strResult="ACCOUNT IS UNDER MAINTENANCE";
            }
        } catch (Exception e4) {
            strResult = getResources().getString(R.string.ERROR_EXCEPTION);
        }
        finally {
            // Either stream may be null or already closed here, and any exception from closing is
            // ignored.
            try {
                in.close();
                out.close();
            } catch (Exception e3) {
            }
        }
        return strResult;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links, so a name such as "../x" that
     * escapes dir fails the prefix test. The separator is appended so that a sibling folder like
     * "/data/cache2/f" does not match the base "/data/cache".
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
