/*
 * Links this device to the backup account and fetches the account's private XML device list, both
 * over HTTPS POST. Each public method reads credentials from the shared app preferences and calls
 * a private opener. The opener builds a URL-encoded form body, installs the app's SSL socket
 * factory, posts it and returns the response stream, unwrapped from gzip when needed. The public
 * method reads that stream into a UTF-8 string and maps it to a status string instead of throwing.
 * fetchPrivateXml relies on openPrivateXmlConnection having just stored the RESTORE_STATUS header
 * in restoreStatus, and on success without unlink it starts linkAccount on its own thread.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.IDriveApplication;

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
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.DeviceListParser;
import app.util.HttpUtils;

public class ServerClient {

    /**
     * Used by openPrivateXmlConnection for the advertising id, SSL setup and strings; the other
     * methods take a Context parameter that shadows this field.
     */
    private Context context;
    /**
     * Holds the RESTORE_STATUS header from the last openPrivateXmlConnection call; it is
     * normalized to "" when the header is absent, so it is never null.
     */
    private String restoreStatus = "";

    public ServerClient(Context context) {
        this.context = context;
    }

    /**
     * Returns an open response stream that the caller must close. Every failure, including SSL
     * setup, reaches the caller as an IOException carrying a readable message.
     */
    private InputStream openLinkConnection(String linkUrl, String username, String pword, String dvaidentifier, String dedup, String curdevice, Context context) throws IOException
    {
        InputStream inputStream = null;
        try
        {
            String postData = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(pword, "UTF-8") + "&device_id=" + URLEncoder.encode(dvaidentifier, "UTF-8") + "&device_type=" + URLEncoder.encode("5", "UTF-8") + "&app_type=" + URLEncoder.encode("I", "UTF-8");

            if(dedup.equalsIgnoreCase("yes"))
            {
                String curDevName = "";
                // The device name is the text before the last underscore, so "Pixel_7_ab12" sends
                // "Pixel_7". A value with no underscore sends an empty name.
                if(curdevice.contains("_"))
                    curDevName=curdevice.substring(0,curdevice.lastIndexOf("_"));
                postData += "&device_name=" + URLEncoder.encode(curDevName, "UTF-8");
            }
            else
                postData += "&device_name=" + URLEncoder.encode(Build.MODEL, "UTF-8");

            URL myURL = new URL(linkUrl);
            HttpsURLConnection conn = (HttpsURLConnection) myURL.openConnection();

            // The four security exceptions from building the socket factory become one localized
            // IOException, so callers only ever handle IOException.
            try {
                conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent","CloudBackupApp-Android(" + AppUtils.getVersionName(context) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // writeBytes keeps only the low byte of each char; the body is all URL-encoded ASCII,
            // so nothing is lost.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();

            // An HTTP error status surfaces here as an IOException and goes to the catch below.
            inputStream = conn.getInputStream();

            // The request sets Accept-Encoding itself, so the body is unwrapped here only when the
            // response declares gzip.
            String contentEncoding = conn.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
                inputStream = new GZIPInputStream(inputStream);

        } catch (IOException e) {
            // The exception is rethrown with only its message. A null message is replaced by the
            // generic connection error, because callers branch on the message text.
            if(e.getMessage()!=null)
                throw new IOException(e.getMessage());
            else
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
        }
        return inputStream;
    }


    /**
     * serverResponse is sent as pvtkey only when non-empty. The RESTORE_STATUS header is captured
     * before the body stream is opened, so restoreStatus is set even when getInputStream then
     * fails.
     */
    private InputStream openPrivateXmlConnection(String urlAddress, String username, String pword, String serverResponse, String os, String dvaidentifier, String dedup, boolean unlink) throws IOException
    {
        InputStream inputStream = null;
        // A random id is sent instead of the device id when unlinking
        String androidid = unlink ? String.valueOf(new Random().nextInt(900000000) + 100000000)
                                  : AppUtils.getAdvertisingId(context);
        try
        {
            String postData = "uid=" + URLEncoder.encode(username, "UTF-8") 
                    + "&pwd=" + URLEncoder.encode(pword, "UTF-8") 
                    + "&Type=" + URLEncoder.encode("android", "UTF-8") 
                    + "&Identifier=" + URLEncoder.encode(dvaidentifier, "UTF-8") 
                    + "&Name=" + URLEncoder.encode(os, "UTF-8") 
                    + "&calendar=" + URLEncoder.encode("yes", "UTF-8") 
                    + "&android_folders=" + URLEncoder.encode("yes", "UTF-8") 
                    + "&android_id=" + androidid;
            
            // fetchPrivateXml passes the encrypted password here, so an empty encpassword
            // preference leaves out the pvtkey field.
            if(!serverResponse.equals(""))
                postData += "&pvtkey=" + URLEncoder.encode(serverResponse, "UTF-8");

            URL myURL = new URL(urlAddress);
            HttpsURLConnection conn = (HttpsURLConnection) myURL.openConnection();
            try {
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			} catch(CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
        		throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			}
            
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            
            conn.setRequestProperty("User-Agent", "CloudBackupApp-Android(" + AppUtils.getVersionName(context) + ")");
            
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();

            // A non-empty RESTORE_STATUS header marks the request as failed
            restoreStatus = conn.getHeaderField("RESTORE_STATUS");
            if(restoreStatus == null)
            	restoreStatus = "";
            
            inputStream = conn.getInputStream();
            
            String contentEncoding = conn.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
                inputStream = new GZIPInputStream(inputStream);

        } catch (IOException e) {
            // The full stack trace is logged here because the rethrown exception keeps only the
            // message.
            AppLogger.appendLog(context, "Exception in GetPrivateXMLFromServer OpenHttpConnectionForPrivateXML() --->> " + AppUtils.stackTraceToString(e));

            if(e.getMessage() != null)
                throw new IOException(e.getMessage());
            else
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
        }
        return inputStream;
    }

    /**
     * Returns immediately; the saved username and password are re-sent through
     * HttpUtils.getServerAddress2 on a new thread, and its result is not awaited.
     */
    private void reloginInBackground(final Context context) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = AppPrefs.getPrefs();
                String username = prefs.getString("username", "");
                String pass = prefs.getString("password", "");
                HttpUtils.getServerAddress2(username, pass, context, false);
            }
        };

        new Thread(run).start();
    }

    /**
     * Returns "" without any network call unless syncEnabled ends with "YES". Otherwise it returns
     * "SUCCESS", the server's desc text, or a localized error string.
     */
    public String linkAccount(Context context)
    {
        String result ="";
        SharedPreferences prefs = AppPrefs.getPrefs();
        String username = prefs.getString("username", "");
        String pword = prefs.getString("password", "");
        String encpword = prefs.getString("encpassword", "");
        String usercanceled = prefs.getString("syncEnabled", "");
        String dedup = prefs.getString("dedup", "no");
        String curDevice = prefs.getString("current_device", "");

        // For example, "user_YES" proceeds, while "NO" or a missing value returns the empty
        // result.
        if(usercanceled==null || !usercanceled.endsWith("YES"))
        {
            return result;
        }
        String dvaidentifier = "";
        // The device identifier is sent only when dedup is "no", which is also the default; "yes"
        // sends an empty identifier.
        if(dedup.equalsIgnoreCase("no"))
            dvaidentifier = prefs.getString("evsidentifier", "");

        if(encpword!=null && !encpword.equalsIgnoreCase(""))
            encpword = AppUtils.encryptPassword(context, encpword);
        String linkUrl = "https://app.backup.example/appjsp/deviceLink.jsp";
        InputStream inputStream = null;
        ByteArrayOutputStream bis = null;

        try
        {
            inputStream = openLinkConnection(linkUrl, username, pword, dvaidentifier, dedup, curDevice, context);
            int status;
            byte[] chunk;
            bis = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, so the loop copies every chunk until then.
            while ((status = inputStream.read(buffer)) >=0 )
            {
                bis.write(buffer, 0, status);
            }
            chunk = bis.toByteArray();
            String servllistResponse = new String(chunk, "UTF-8");
            // A blank body sets ERROR_NO_RESPONSE and falls through to the final return after the
            // finally block.
            if(!servllistResponse.trim().equals(""))
            {
                // A missing "message" or "desc" key throws a JSONException, which the generic
                // catch turns into ERROR_EXCEPTION.
                JSONObject jsonRes=new JSONObject(servllistResponse);
                String message=jsonRes.getString("message");
                if(message.equalsIgnoreCase("SUCCESS"))
                {
                    result = "SUCCESS";
                    // islinked is saved asynchronously by apply before enterBackground is called.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("islinked","y");
                    edit.apply();

                    IDriveApplication.enterBackground();

                    return result;
                }
                else
                {
                    String desc=jsonRes.getString("desc");
                    result = desc;
                    return result;
                }
            }
            else result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
        }catch(IOException e)
        {
            // A read failure may carry no message, so a null message takes the generic branch.
            if(e.getMessage()!=null && e.getMessage().contains("Connection refused"))
                result = "ACCOUNT IS UNDER MAINTENANCE";
            else
                result = context.getResources().getString(R.string.server_error_connection_msg);
            return result;
        }
        catch(Exception e)
        {
            result = context.getResources().getString(R.string.ERROR_EXCEPTION);
            return result;
        }
        finally
        {
            // Close errors are swallowed so they cannot replace the result already chosen.
            try
            {
                if(inputStream != null)
                    inputStream.close();
                if(bis != null)
                    bis.close();
            }
            catch(Exception e){}
        }
        return result;
    }

    /**
     * Returns "SUCCESS", "ERROR" when a RESTORE_STATUS header came back, "" when the server
     * reports an invalid server address (a background relogin is then started), or a localized
     * error string.
     */
    public String fetchPrivateXml(Context context, String os, String dvaidentifier, String dedup, boolean unlink) {
        String xmlContent = "";
        SharedPreferences prefs = AppPrefs.getPrefs();
        String username = prefs.getString("username", "");
        String pword = prefs.getString("password", "");
        String serverName = prefs.getString("servername", "");
        String encpword = prefs.getString("encpassword", "");
        if (encpword != null && !encpword.equalsIgnoreCase("")) {
            encpword = AppUtils.encryptPassword(context, encpword);
        }

        String urlAddress = "https://" + serverName + "/sc/evs/jsp/EVSLiteGetXml_async.jsp";
        InputStream inputStream = null;
        ByteArrayOutputStream bis = null;
        try {
            // The encrypted password fills the serverResponse parameter, which becomes pvtkey.
            inputStream = openPrivateXmlConnection(urlAddress, username, pword, encpword, os, dvaidentifier, dedup, unlink);
            int status;
            byte[] chunk;
            bis = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while ((status = inputStream.read(buffer)) >=0 ) {
                bis.write(buffer, 0, status);
            }
            chunk = bis.toByteArray();
            String servllistResponse = new String(chunk, "UTF-8");
            if (!servllistResponse.trim().equals("")) {
                // This check runs before the restoreStatus check, so an invalid-address reply
                // returns "" even when a status header was present.
                if (servllistResponse.contains("INVALID SERVER ADDRESS")) {
                    reloginInBackground(context);
                } else if (!restoreStatus.equals("")) {
                    xmlContent = "ERROR";
                } else {
                    xmlContent = "SUCCESS";

                    // When unlinking, a clean reply only yields "SUCCESS"; linking and parsing are
                    // skipped.
                    if (!unlink) {
                        // setActive(false) runs before linkAccount starts on its own thread. That
                        // call's result is discarded, and parse3 runs while it may still be in
                        // progress.
                        AppUtils.setActive(false);
                        Runnable linkAcntRun = new Runnable() {
                            @Override
                            public void run() {
                                linkAccount(context.getApplicationContext());
                            }
                        };
                        new Thread(linkAcntRun).start();

                        new DeviceListParser(context).parse3(servllistResponse);
                    }
                }
            } else {
                xmlContent = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            }

        } catch (IOException e) {
            // A read failure may carry no message, so a null message takes the generic branch.
            if (e.getMessage() != null && e.getMessage().contains("Connection refused")) {
                xmlContent = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                xmlContent = context.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            xmlContent = context.getResources().getString(R.string.ERROR_EXCEPTION);
            // Failures while opening the connection were already logged by
            // openPrivateXmlConnection; this logs every other exception.
            AppLogger.appendLog(context, "Exception in GetPrivateXMLFromServer getPrivateXMLFromServer() --->> " + AppUtils.stackTraceToString(e));
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bis != null) {
                    bis.close();
                }
            }
            catch (Exception e) {
            }
        }

        return xmlContent;
    }
}
