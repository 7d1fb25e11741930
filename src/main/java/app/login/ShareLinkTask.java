/*
 * Sends a share-link request and reports the outcome to a ShareListener. doInBackground checks
 * reachability and passes its two params to generateShare. generateShare reads the stored
 * credentials, posts a URL-encoded form through postForm and reads the reply, which may be
 * gzip-compressed, into a string. ServerResponse parses that string; on SUCCESS the file list HTML
 * is split into name/link pairs in links, and the last link is kept in lastLink. The outcome
 * string goes into result, and onPostExecute derives failed from it before calling the listener
 * with links, requestStep and the flags.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;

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

import listeners.ShareListener;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.ServerResponse;

/**
 * Execution params are strings: the first reaches the form as the hid value and the second as the
 * private password. No progress or return value is produced; every outcome travels through the
 * fields.
 */
public class ShareLinkTask extends BackgroundTask<String, Void, Void> {

    Context context;
    /**
     * Ends up as SUCCESS, a server error description or a localized error string; doInBackground
     * writes it and onPostExecute reads it.
     */
    String result = "";
    private ShareListener listener;
    /**
     * Alternating file name and share link, sized at twice the number of reply blocks, so skipped
     * empty blocks leave trailing null slots. Stays null unless a SUCCESS reply was parsed.
     */
    private String[] links;
    private boolean failed = false;
    private boolean requesting = false;
    /**
     * Stays 0 when no request was sent, as on the no-network path, and becomes 1 once postForm
     * starts.
     */
    private int requestStep = 0;
    String paths;
    String name;
    String basePath;
    String lastLink;
    String syncFlag;
    String mode;

    public ShareLinkTask(Context context,
            ShareListener listener, String paths, String name, String basePath, String syncFlag, String mode) {
        super();
        this.context = context;
        this.listener = listener;
        this.paths = paths;
        this.name = name;
        this.basePath = basePath;
        this.syncFlag = syncFlag;
        this.mode = mode;
    }

    /**
     * Builds one of two form bodies depending on syncFlag, posts it over HTTPS and returns the
     * response body stream, wrapped in a GZIPInputStream when the server says it used gzip.
     */
    private InputStream postForm(String uri, String userName,
            String password, String hid, String privateKey, String syncFlag) throws IOException {

        StringBuilder sb = new StringBuilder();
        try {
            requestStep = 1;
            failed = false;
            requesting = true;
            // Append the form fields
            if(!"".equals(syncFlag) && syncFlag.equalsIgnoreCase("1")) {
                // Sync branch, taken when syncFlag is "1" in any case: it sends SYNC=YES, puts hid
                // into both WRITE and NEWFILE, and posts paths unchanged.
                sb.append("USERNAME=");
                sb.append(URLEncoder.encode(userName, "UTF-8"));

                sb.append("&PASSWORD=");
                sb.append(URLEncoder.encode(password, "UTF-8"));

                sb.append("&SYNC=");
                sb.append(URLEncoder.encode("YES", "UTF-8"));

                sb.append("&PPASSWORD=");
                sb.append(URLEncoder.encode(privateKey, "UTF-8"));
        
                sb.append("&WRITE=");
                sb.append(URLEncoder.encode(hid, "UTF-8"));
        
                sb.append("&NEWFILE=");
                sb.append(URLEncoder.encode(hid, "UTF-8"));
        
                sb.append("&NEW=");
                sb.append(URLEncoder.encode("YES", "UTF-8"));
        
                sb.append("&PATHS=");
                sb.append(URLEncoder.encode(paths, "UTF-8"));
            }
            else {
                // Non-sync branch: hid goes only into NEWFILE, and HID is always sent as 0.
                sb.append("USERNAME=");
                sb.append(URLEncoder.encode(userName, "UTF-8"));
        
                sb.append("&PASSWORD=");
                sb.append(URLEncoder.encode(password, "UTF-8"));
        
                sb.append("&PPASSWORD=");
                sb.append(URLEncoder.encode(privateKey, "UTF-8"));
        
                sb.append("&NEWFILE=");
                sb.append(URLEncoder.encode(hid, "UTF-8"));
        
                sb.append("&NEW=");
                sb.append(URLEncoder.encode("YES", "UTF-8"));
        
                sb.append("&HID=");
                sb.append(URLEncoder.encode("0", "UTF-8"));        
        
                // With the dedup setting "yes" (any case), DEDUP=YES is added and PATHS becomes
                // basePath followed by the suffix that AppUtils derives from paths; otherwise
                // paths is posted as is.
                String dedupStr = AppUtils.getDedupSetting(context);
                if(dedupStr.equalsIgnoreCase("yes")) {
                    sb.append("&DEDUP=");
                    sb.append(URLEncoder.encode("YES", "UTF-8"));
                }
        
                if(dedupStr.equalsIgnoreCase("yes")) {
                    sb.append("&PATHS=");
                    sb.append(URLEncoder.encode(basePath + AppUtils.getPathSuffix(paths), "UTF-8"));
                } else {
                    sb.append("&PATHS=");
                    sb.append(URLEncoder.encode(paths, "UTF-8"));
                }
            }
            // Open the connection
            HttpsURLConnection urlConn = (HttpsURLConnection) new URL(uri).openConnection();
            // Prepare the HttpsURLConnection
            try{
                // All four certificate and key setup failures become an IOException with the same
                // localized message, so callers only ever deal with IOException.
                urlConn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }
            // Prepare the HttpsURLConnection
            urlConn.setRequestMethod("POST");
            // Pairs with the Content-Encoding check below, which unwraps gzip only when the server
            // actually used it.
            urlConn.setRequestProperty("Accept-Encoding", "gzip");
            urlConn.setRequestProperty("User-Agent", "FileClient-Android(" + AppUtils.getVersionName(context) + ")");
            urlConn.setUseCaches(false);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);

            // Send the form fields
            DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is enough here because
            // URLEncoder output is plain ASCII.
            dos.writeBytes(sb.toString());
            dos.flush();
            dos.close();
            
            InputStream is = urlConn.getInputStream();
            String contentEncoding = urlConn.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                return new GZIPInputStream(is);
            }
            return is;
        } catch (IOException e) {
            // Rewraps every IOException, including the certificate one above, keeping its message
            // or falling back to the generic connection message when it has none. The original
            // exception is not attached as a cause.
            String message = e.getMessage();
            if (message != null) {
                throw new IOException(message);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        }
    }

    /**
     * Returns "SUCCESS" or a human-readable error. On success it also fills links and lastLink as
     * side effects.
     */
    private String generateShare(String hid, String pwd) {
        
        InputStream is = null;
        ByteArrayOutputStream bao = null;

        String message = "SUCCESS";

        // A missing or empty hid is sent as "NO", and a null pwd becomes empty so URLEncoder is
        // never handed null.
        if(hid==null || hid.equals("")){
            hid = "NO";
        }
        if(pwd==null){
            pwd = "";
        }

        SharedPreferences pref = AppPrefs.getPreferences();
        // Credentials come from the shared preferences and default to empty strings.
        String username = pref.getString("username", "");
        String password = pref.getString("password", "");

        try {

            is = postForm("https://app.example/appjsp/GenerateShare.jsp", username, password, hid, pwd, syncFlag);

            bao = new ByteArrayOutputStream();

            // Read the input stream and write it as a ByteArray
            byte[] temp = new byte[1024];
            int cnt;

            // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
            while (true) {

                cnt = is.read(temp);

                if (cnt < 0) {
                    break;
                } else {
                    bao.write(temp, 0, cnt);
                }
            }

            // Get the Response from the ByteArray in the form of a string
            byte[] responseData = bao.toByteArray();
            String responseStr = new String(responseData, "UTF-8");

            // A blank reply yields ERROR_NO_RESPONSE without any XML parsing.
            if (responseStr.trim().equals("")) {
                message = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                return message;
            }
            ServerResponse shareResponse = new ServerResponse(9, context);
            shareResponse.parseXmlString(responseStr);

            message = shareResponse.getMessage();

            if (message.equals("SUCCESS")) {
                // Blocks are separated by three "<br>" tags, and each block holds a name and a
                // link separated by its last "<br>".
                String[] lines = shareResponse.getFileListHtml().split("<br><br><br>");
                links = new String[lines.length*2];
                int pos = 0;
                String link = "";
                for (int i=0; i<lines.length; i++) {
                    String line = lines[i];
                    if (line == null || line.equalsIgnoreCase("")) {
                        continue;
                    }
                    //get file name
                    String name = line.substring(0, line.lastIndexOf("<br>") - 1);
                    //get link
                    link = line.substring(line.lastIndexOf("<br>") + 4);
                    // The name is the text before the last "<br>" with one more character dropped,
                    // and the link is everything after it. For example, "a.txt <br>L" gives name
                    // "a.txt" and link "L". A block with no "<br>" makes substring throw, which
                    // ends in the generic Exception handler.
                    links[pos] = name;
                    pos++;
                    links[pos] = link;
                    pos++;
                }
                // Holds the link from the final non-empty block, or "" if every block was empty.
                lastLink = link;
            } else {
                message = shareResponse.getErrorDesc();
            }
        } catch (IOException exception) {

            String errorMessage = exception.getMessage();
            // postForm keeps the socket's message, so a refused connection is recognisable here
            // and reported as maintenance.
            if (errorMessage != null && errorMessage.contains("Connection refused")) {
                message = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                message = context.getResources().getString(R.string.server_error_connection_msg);
            }

        } catch (Exception exception) {

             // Parsing or substring failures end here with a generic localized error.
             message = context.getResources().getString(R.string.ERROR_EXCEPTION);

        } finally {

            // Close failures are ignored so they cannot replace the message already chosen.
            try {
                if (is != null) {
                    is.close();
                }
                if (bao != null) {
                    bao.close();
                }
            } catch(Exception e){

            }
        }

        return message;
    }

    @Override
    protected Void doInBackground(String... params) {

        // Without reachability no request is made. Otherwise both params[0] and params[1] must be
        // present.
        if (AppUtils.isInternetReachable(context)) {
            result = generateShare(params[0], params[1]);
        } else {
            result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        // The request is over: it failed unless the server answered SUCCESS, and then links is null.
        failed = !"SUCCESS".equals(result);
        // Reset before the callback, so the listener always receives requesting as false.
        requesting = false;
        if (listener != null) {
            listener.onShareResult(links, requestStep, failed, this.requesting);
        }
    }
}
