/*
 * Requests share links for one backed-up file in the background and reports them to a listener.
 * doInBackground checks connectivity, then sendMail reads the stored credentials, posts a form
 * over HTTPS through OpenHttpConnectionForMail and parses the XML reply. A successful reply is
 * split into alternating link and description entries in sharelinks, and the last description also
 * becomes shareLinkForSingleFile. strResult ends up as "SUCCESS" or a displayable message, read
 * through getResult. onPostExecute hands sharelinks to the current CommonShareInterface, which
 * setActivity can replace before the task finishes.
 */
package com.dordero.android.idriveonline.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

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

/**
 * Async class for sharing files.
 */
public class ShareTaskPager extends AsyncTask<String, Void, Void> {

    /**
     * Listener notified in onPostExecute; it may be null, in which case no callback is made.
     */
    private CommonShareInterface commonShareInterface;
    Context myCon;
    /**
     * Stays empty until doInBackground stores either "SUCCESS" or an error message here.
     */
    String strResult = "";
    String fullPath = "";
    String version = "";
    String deviceServerId = "";
    String filehasThumb = "";
    String isSyncFile;
    String shareLinkForSingleFile;
    /**
     * Even indices hold links and odd indices hold their descriptions; this stays null unless the
     * reply parses as a success.
     */
    private String[] sharelinks;
    public static int DELAY;

    /**
     * isSyncFile equal to "1" (case-insensitive) selects the sync form of the request; any other
     * value uses the dedup-aware form.
     */
    public ShareTaskPager(Context con, CommonShareInterface acti, String fullPath, String version, String deviceServerId, String isSyncFile, String filehasThumb) {
        super();
        this.myCon = con;
        this.commonShareInterface = acti;
        this.fullPath = fullPath;
        this.version = version;
        this.deviceServerId = deviceServerId;
        this.isSyncFile = isSyncFile;
        this.filehasThumb = filehasThumb;

    }

    /**
     * Replaces the listener that onPostExecute notifies; passing null suppresses the callback.
     */
    void setActivity(CommonShareInterface activity) {
        commonShareInterface = activity;
    }

    public String getShareLink() {
        return shareLinkForSingleFile;
    }

    public String getPath() {
        return fullPath;
    }

    public String getDeviceServerId() {
        return deviceServerId;
    }

    public String getVersion() {
        return version;
    }

    public String getHasthumb() {
        return filehasThumb;
    }

    public String getResult() {
        return strResult;
    }

    public String get_isSyncFile() {
        return isSyncFile;
    }

    /**
     * Returns "SUCCESS" after filling sharelinks and shareLinkForSingleFile, otherwise a message
     * for the user; an empty filename is sent as "NO".
     */
    private String sendMail(String filename, String filePassWord) {
        InputStream is = null;

        // Building proper parameters for filePassWord and filename
        if (filename == null || filename.equals(""))
            filename = "NO";

        // URLEncoder.encode cannot take null, so a missing file password is sent as an empty
        // value.
        if (filePassWord == null)
            filePassWord = "";


        String url = "https://app.backup-service.example/appjsp/LiteGenerateShare.jsp";

        String result = null;
        ByteArrayOutputStream os = null;

        // Missing credential keys fall back to empty strings, and the request is still sent with
        // them.
        SharedPreferences mySharedPreferences = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

        String decUserName = mySharedPreferences.getString("username", "");
        String decUserPass = mySharedPreferences.getString("password", "");

        try {
            is = OpenHttpConnectionForMail(url, decUserName, decUserPass, filename, filePassWord, isSyncFile);
            // Reads the whole response into memory in 1 KB chunks until read returns -1.
            os = new ByteArrayOutputStream();
            byte[] whatWeGot = new byte[1024];
            int count = is.read(whatWeGot);

            while (count >= 0) {
                os.write(whatWeGot, 0, count);
                count = is.read(whatWeGot);
            }

            // converting byte into str
            byte[] byteData = os.toByteArray();
            String gotString = new String(byteData, "UTF-8");

            // A blank body is reported as no response, and sharelinks stays null.
            if (gotString.trim().equals(""))
                result = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
            else {
                //Parsing XML response
                XMLParser xmlP = new XMLParser(9, myCon);
                xmlP.parseDocument(gotString);

                // Any status other than "SUCCESS" returns the parser's error message instead.
                if (xmlP.getResponse().equals("SUCCESS")) {
                    String sharLink = xmlP.getShareLink();
                    // Entries are separated by three <br> tags, and each entry is a link, then
                    // <br>, then a description; "Ab<br>D1<br><br><br>Cd<br>D2" yields the entries
                    // "Ab<br>D1" and "Cd<br>D2".
                    String[] sharelinks_List = sharLink.split("<br><br><br>");
                    // Two slots per entry; skipped empty entries leave null slots at the end of
                    // the array.
                    sharelinks = new String[sharelinks_List.length * 2];
                    String shareLink = "";
                    String description = "";
                    int index = 0;
                    for (int i = 0; i < sharelinks_List.length; i++) {
                        if (sharelinks_List[i] == null || sharelinks_List[i].equalsIgnoreCase("")) {
                            continue;
                        }
                        // For "Ab<br>D1", lastIndexOf gives 2, so the link is substring(0, 1) =
                        // "A" and the description is substring(6) = "D1"; an entry without <br>
                        // throws here and ends in the generic exception message.
                        shareLink = sharelinks_List[i].substring(0, sharelinks_List[i].lastIndexOf("<br>") - 1);
                        description = sharelinks_List[i].substring(sharelinks_List[i].lastIndexOf("<br>") + 4);
                        sharelinks[index] = shareLink;
                        index++;
                        sharelinks[index] = description;
                        index++;
                    }
                    // Only the description of the last non-empty entry is kept, and it is empty if
                    // every entry was skipped.
                    shareLinkForSingleFile = description;
                    result = "SUCCESS";
                } else
                    result = xmlP.getErrorMessage();
            }
        } catch (IOException e) {
            // String.valueOf turns a null message into "null", so the contains check cannot throw.
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                result = "ACCOUNT IS UNDER MAINTENANCE";
            } else {

                result = myCon.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            // Parse and substring failures land here and give the generic error text.
            result = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            // Any failure while closing is ignored, so it cannot replace the result already
            // chosen.
            try {
                is.close();
                os.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * @see com.dordero.android.idriveonline.util.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The listener receives the array only, and the outcome text has to be read through
        // getResult.
        if (commonShareInterface != null) {
            commonShareInterface.onShareTaskCompleted(sharelinks);
        }
    }

    @Override
    protected Void doInBackground(String... stlNames) {

        // Expects stlNames[0] as the file name and stlNames[1] as the file password; fewer than
        // two arguments throws.
        if (Utility.isOnline1(myCon)) {
            strResult = sendMail(stlNames[0], stlNames[1]);
        } else {
            strResult = myCon.getResources().getString(R.string.NO_INTERNET_CONNECTION);
        }

        // Returns nothing because the outcome is kept in strResult and sharelinks.
        return null;
    }

    /**
     * Creating the HTTPS connection
     */
    private InputStream OpenHttpConnectionForMail(String url,
                                                  String p_userName, String p_userpWord, String filename,
                                                  String filePassWord, String isSync) throws IOException {
        // Builds a URL-encoded form body, posts it and returns the response stream, decompressed
        // if needed; the caller must close it.
        String str = "";
        HttpsURLConnection conn = null;
        InputStream strm = null;

        try {

            StringBuilder sb = new StringBuilder();

            // The sync form adds SYNC and WRITE and sends fullPath unchanged, while the other form
            // adds HID=0 and may send a dedup path.
            if (!"".equals(isSync) && isSync.equalsIgnoreCase("1")) {
                sb.append("USERNAME=");
                sb.append(URLEncoder.encode(p_userName, "UTF-8"));

                sb.append("&PASSWORD=");
                sb.append(URLEncoder.encode(p_userpWord, "UTF-8"));

                sb.append("&SYNC=");
                sb.append(URLEncoder.encode("YES", "UTF-8"));

                sb.append("&PPASSWORD=");
                sb.append(URLEncoder.encode(filePassWord, "UTF-8"));

                sb.append("&WRITE=");
                sb.append(URLEncoder.encode(filename, "UTF-8"));

                sb.append("&NEWFILE=");
                sb.append(URLEncoder.encode(filename, "UTF-8"));

                sb.append("&NEW=");
                sb.append(URLEncoder.encode("YES", "UTF-8"));

                sb.append("&PATHS=");
                sb.append(URLEncoder.encode(fullPath, "UTF-8"));
            } else {
                sb.append("USERNAME=");
                sb.append(URLEncoder.encode(p_userName, "UTF-8"));

                sb.append("&PASSWORD=");
                sb.append(URLEncoder.encode(p_userpWord, "UTF-8"));

                sb.append("&PPASSWORD=");
                sb.append(URLEncoder.encode(filePassWord, "UTF-8"));

                sb.append("&NEWFILE=");
                sb.append(URLEncoder.encode(filename, "UTF-8"));

                sb.append("&NEW=");
                sb.append(URLEncoder.encode("YES", "UTF-8"));

                sb.append("&HID=");
                sb.append(URLEncoder.encode("0", "UTF-8"));

                // When the account is on a dedup server, DEDUP=YES is added and PATHS is
                // deviceServerId followed by the converted path.
                String isDedubuser = Utility.isDedubServer(myCon);
                if(isDedubuser.equalsIgnoreCase("yes")){
                    sb.append("&DEDUP=");
                    sb.append(URLEncoder.encode("YES", "UTF-8"));
                }

                if (isDedubuser.equalsIgnoreCase("yes")) {
                    sb.append("&PATHS=");
                    sb.append(URLEncoder.encode(deviceServerId + Utility.getFilePathforDedupUsers(fullPath), "UTF-8"));
                } else {
                    sb.append("&PATHS=");
                    sb.append(URLEncoder.encode(fullPath, "UTF-8"));
                }
            }

            str = sb.toString();

            URL url1 = new URL(url);
            conn = (HttpsURLConnection) url1.openConnection();

            try {
                // All four certificate errors become an IOException with the same message, so
                // sendMail reports them through its IOException branch.
                conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            // Because gzip is requested, the stream must be unwrapped when the server reports that
            // encoding below.
            conn.setRequestProperty("Accept-Encoding", "gzip");

            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(myCon) + ")");

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            /**
             * Sending the POST Parameters in
             * wrt.writeBytes(str);
             */

            DataOutputStream wrt = new DataOutputStream(conn.getOutputStream());
            // writeBytes writes only the low byte of each char, which is lossless here because the
            // URL-encoded body is plain ASCII.
            wrt.writeBytes(str);
            wrt.flush();
            wrt.close();


            // HttpURLConnection throws an IOException here for error statuses, and that exception
            // goes to the catch below.
            strm = conn.getInputStream();

            String encodingString = conn.getContentEncoding();

            if (encodingString != null && encodingString.equalsIgnoreCase("gzip")) {
                strm = new GZIPInputStream(strm);
            }

        } catch (IOException e) {
            // Rethrows with the original text so sendMail can still detect "Connection refused"; a
            // null message becomes the generic connection message.
            String excepString = e.getMessage();
            if (excepString != null)
                throw new IOException(excepString);
            else
                throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
        }

        return strm;
    }
}
