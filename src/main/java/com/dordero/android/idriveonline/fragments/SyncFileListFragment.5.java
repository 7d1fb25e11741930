package com.dordero.android.idriveonline.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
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
import java.math.BigDecimal;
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
import org.apache.http.client.ClientProtocolException;

/**
 * List fragment for synced files. It also fetches the account quota and reacts to the server
 * result codes.
 */
public class SyncFileListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        MultipleDeleteInterFace,
        CopyInterface,
        RenameInterface,
        CommonShareInterface,
        ExportDialogFragment.ExportInterface,TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
        TweetTask.TweetTaskInterface,TwitterWebviewFragment.TwitterCallBackInterface,
        ShareSettingInterface,
        MoveInterface,
        DownloadProcessInterface,
        PagerFragmentNew.UpdateListAdapterInterface,GetTokenTask.GetTokenTaskInterface,
        PagerFragmentOtherFiles.UpdateListAdapterInterface {

    GetQuotaTask getQuotaTask = null;
    OnItemSelectedListener mListener;

    Context context;
    /**
     * Callbacks that the hosting activity must implement.
     */
    public static interface OnItemSelectedListener {
        public void onItemSelected(int type,String fileName,String filePath,String fileType,String id);

        public void updatePagerFragment(int type,String filePath,String fileName);
        public void updatePagerFragment(int type,String filePath);

        public void removePager1();
    }
    /**
     * Fetches the account quota from the server using the user name, password
     * and private key stored in shared preferences, and stores the result in
     * shared preferences.
     *
     * @return String - returns SUCCESS if call to server is success, otherwise
     *         an error string (null when the server address is invalid)
     */
    private String getAccQuota() {
        // Stays null when the server reports an invalid address.
        String ACCQUOTA = null;
        String msg = "", errormsg = "", user_name = "", user_password = "", encryptionKey = "";
        InputStream st = null;
        ByteArrayOutputStream baos = null;

        try {
            SharedPreferences replyButtonList = this.getActivity().getSharedPreferences(
                    "IDrivePrefFile", 0);

            user_name = replyButtonList.getString("idrivesync_username", "");


            user_password = replyButtonList.getString("idrivesync_password",
                    "");

            replyButtonList.getString("idrive_sync_server_address", user_password);

            encryptionKey = replyButtonList.getString("encpassword", "");

            if(encryptionKey != null && !encryptionKey.equalsIgnoreCase("")){
                encryptionKey = Utility.getDecryptedPvtKey(getActivity(), encryptionKey);

            }

            String url = "https://app.cloudstore.example/storee/appjsp/IDELiteAccountInfo.jsp";
            st = OpenHttpConnectionForServerAddressForQuota(url, user_name,
                    user_password, encryptionKey);

            baos = new ByteArrayOutputStream();
            int bytesRead;
            byte[] buffer = new byte[8192];

            // read returns -1 at end of stream. The loop stops only there.
            while ((bytesRead = st.read(buffer)) >= 0)
                baos.write(buffer, 0, bytesRead);

            // The bytes are decoded only after the whole body is read, so a UTF-8 character split
            // across two reads stays intact.
            String data = new String(baos.toByteArray(), "UTF-8");
            if (data.trim().equals("")) {
                ACCQUOTA = this.getResources().getString(
                        R.string.ERROR_NO_RESPONSE);
            } else {

                XMLParser xml = new XMLParser(22, this.getActivity());

                xml.parseDocument(data);

                msg = xml.getResponse();

                // Only the first row of the parsed list is used. Any further rows are ignored.
                if (msg.equalsIgnoreCase("SUCCESS")) {

                    ArrayList<Hashtable<String, String>> htRealList = xml
                            .getTotalList();
                    if (htRealList != null && htRealList.size() > 0) {

                        Hashtable<String, String> ht = htRealList.get(0);

                        String totalQuota = ht.get("totalquota");

                        String usedQuota = ht.get("usedquota");


                        String filecount = ht.get("fcount");
                        String playType = ht.get("playtype");
                        String endDate = ht.get("enddate");
                        String planCode = ht.get("planCode");

                        // Preferences are written only when totalquota is present. With
                        // SharedPreferences, putString with null removes that key.
                        if (totalQuota != null) {
                            SharedPreferences.Editor prefedit = replyButtonList.edit();

                            prefedit.putString("synctotalquota", totalQuota);
                            prefedit.putString("syncusedquota", usedQuota);
                            prefedit.putString("syncfilecount", filecount);
                            prefedit.putString("playtype", playType);
                            prefedit.putString("enddate", endDate);
                            prefedit.putString("typeofaccount", planCode);
                            // commit writes synchronously, so the values are already stored when
                            // onQuotaTaskCompleted reads them back.
                            prefedit.commit();


                        } else {
                            ACCQUOTA = this.getResources().getString(
                                    R.string.ERROR_NO_RESPONSE);
                        }
                    } else {
                        ACCQUOTA = this.getResources().getString(
                                R.string.ERROR_NO_RESPONSE);
                    }
                    ACCQUOTA = "SUCCESS";

                } else if (msg.indexOf("INVALID SERVER ADDRESS") != -1) {

                    // The server lookup is restarted here, and ACCQUOTA stays null for this call.
                    getServerThreadCall();

                } else {
                    errormsg = xml.getErrorMessage();
                    ACCQUOTA = errormsg;
                }

            }
        } catch (ClientProtocolException e) {

            ACCQUOTA = this.getResources().getString(
                    R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {

            String ioMessage = e.getMessage();

            if (ioMessage.contains("Connection refused")) {

                // This literal is matched by value in onQuotaTaskCompleted to show the maintenance
                // message.
                ACCQUOTA = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                // onQuotaTaskCompleted compares the result with this same resource string, so both
                // must stay in step.
                ACCQUOTA = this.getResources().getString(
                        R.string.server_error_connection_msg);
            }

        } catch (Exception e) {

            ACCQUOTA = this.getResources().getString(R.string.ERROR_EXCEPTION);
        }

        finally {

            // Both streams are closed whatever the outcome. A failure while closing is only
            // printed, so the computed result is still returned.
            try {

                if (st != null) {
                    st.close();
                }
                if (baos != null)
                    baos.close();

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return ACCQUOTA;

    }

    /**
     * This function will call server with the help of HttpsURLConnection object
     * with POST method and will return the inputstream object of the response.
     *
     * @param urlString server url called for appropriate response.
     * @param user_name username
     * @param user_password password
     * @param encryptionKey private key.
     * @return InputStream - the response stream, unzipped when gzip encoded.
     * @throws IOException               - may raise an IOException error if some problem occured while
     *                                   connection to server
     * @throws ClientProtocolException
     */
    private InputStream OpenHttpConnectionForServerAddressForQuota(
            String urlString, String user_name, String user_password,
            String encryptionKey) throws IOException, ClientProtocolException {
        InputStream in = null;

        try {
            String postParameters = "";
            // A null key is treated as empty, and an empty key sends no pvtkey field.
            if (encryptionKey == null) {
                encryptionKey = "";
            }

            postParameters = "USERNAME" + "="
                    + URLEncoder.encode(user_name, "UTF-8")
                    + "&" + "PASSWORD" + "="
                    + URLEncoder.encode(user_password, "UTF-8");

            if (!encryptionKey.equals("")) {
                postParameters += "&" + "pvtkey" + "="
                        + URLEncoder.encode(encryptionKey, "UTF-8");

            }

            URL url = new URL(urlString);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {

                // The socket factory must be set before the connection is used. The four
                // certificate errors all become an IOException with one message, so they reach the
                // caller through its IOException branch.
                conn.setSSLSocketFactory(Utility
                        .getSSLSocketFactory_Certificate(getActivity()
                                .getApplicationContext()));
            } catch (CertificateException e) {

                throw new IOException(
                        getResources().getString(
                                R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {


                throw new IOException(
                        getResources().getString(
                                R.string.client_certificate_exception));

            } catch (KeyStoreException e) {

                throw new IOException(
                        getResources().getString(
                                R.string.client_certificate_exception));

            } catch (KeyManagementException e) {

                throw new IOException(
                        getResources().getString(
                                R.string.client_certificate_exception));

            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty(
                    "User-Agent",
                    "IDriveOnline-Android("
                            + Utility.getVersionName(context) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body must be written before getInputStream, which sends the request. writeBytes
            // keeps only the low byte of each char, which holds for URL-encoded ASCII.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(postParameters);
            dos.flush();
            dos.close();
            in = conn.getInputStream();

            // The request sets Accept-Encoding itself, so the body may arrive compressed. It is
            // unwrapped only when the server reports gzip.
            String contentEncoding = conn.getContentEncoding();

            if (contentEncoding != null
                    && contentEncoding.equalsIgnoreCase("gzip"))
                in = new GZIPInputStream(in);

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            // A message-less IOException is replaced with the connection error text, so callers
            // can read getMessage without getting null.
            String message = e.getMessage();
            if (message != null) {
                throw new IOException(message);
            }
            throw new IOException(getResources().getString(
                    R.string.server_error_connection_msg));
        }

        return in;
    }
    private String totalQuota="",totalspace="",usedspace="",usedQuota="";

    /**
     * Handles the quota task result. On SUCCESS it reads the quota values stored by getAccQuota
     * and checks whether the quota is full. Known error texts lead to a local data wipe or a
     * message, and any other text is shown as a toast.
     */
    public void onQuotaTaskCompleted() {

        String result = getQuotaTask.getResult();

        if (result != null && result.equalsIgnoreCase("SUCCESS")) {
            SharedPreferences replyButtonList;
            replyButtonList = getActivity().getSharedPreferences(
                    "IDrivePrefFile", 0);

            // The current field values are the defaults, so a missing key keeps the last known
            // value.
            totalQuota = replyButtonList.getString("synctotalquota", totalQuota);

            usedQuota = replyButtonList.getString("syncusedquota", usedQuota);

            totalspace = getFileSize(totalQuota);
            usedspace = getFileSize(usedQuota);

            // Unlike getFileSize, these parses are not guarded. A stored value that is not numeric
            // throws NumberFormatException here.
            Double totalquota = Double.parseDouble(totalQuota);
            Double usedquota = Double.parseDouble(usedQuota);


            if (replyButtonList.contains("totalQuotaWhenQuotaExceeded")) {

                Double totalWhenUploadBlocked = Double.parseDouble(replyButtonList
                        .getString("totalQuotaWhenQuotaExceeded", usedQuota));

                // The full-quota path runs unless the current total quota is greater than the
                // total stored when the quota was exceeded. For example, stored 10 and current 10
                // still counts as full, while stored 10 and current 20 does not.
                if (!(totalWhenUploadBlocked < totalquota)) {

                    ForFullQuota();
                }

            } else {

                // With no stored value, the account counts as full once used is equal to or
                // greater than total. Used 10 and total 10 is full.
                if (!(usedquota < totalquota)) {

                    ForFullQuota();
                }

            }

        } else if ((result != null && result.toLowerCase().indexOf("invalid username or password") != -1)
                || result.equalsIgnoreCase("INVALID PASSWORD")
                || result.equalsIgnoreCase("INVALID USER")) {

            // Credential errors delete all local data before telling the user.
            Utility.deleteAlldata(getActivity());
            Toast.makeText(getActivity(),
                    R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();



        } else if (result != null
                && result.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.deleteAlldata(getActivity());
            Toast.makeText(getActivity(),
                    R.string.try_to_access_cancelled_account,
                    Toast.LENGTH_SHORT).show();

        } else if (result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1) {

            Utility.deleteAlldata(getActivity().getApplicationContext());
            Toast.makeText(getActivity(),
                    R.string.account_blocked, Toast.LENGTH_SHORT).show();


        } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {

            // An invalid server address starts the server lookup again instead of showing a
            // message.
            getServerThreadCall();

        } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

            Utility.deleteAlldata(getActivity());
            Toast.makeText(getActivity(),
                    R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {

            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(),
                    getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

        } else if (result.indexOf("Your account is temporarily unavailable") != -1) {
            Utility.showToast(getActivity(), this.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

        } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {

            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));

        } else {

            // Any unmatched result is shown to the user as it stands.
            Toast.makeText(getActivity(), result,
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Formats a byte count as a string in GB, MB or KB, rounded half-up to two decimals.
     */
    private String getFileSize(String quota) {

        double size = 0;
        try {

            size = Double.valueOf(quota);
        } catch (Exception e) {

        }

        // Worked example: 5368709120 bytes is more than 1073741824, so it becomes 5368709120 /
        // 1073741824 = 5.0 and returns "5.0 GB". The limits are strictly greater-than, so exactly
        // 1073741824 falls to the MB branch as "1024.0 MB". A value that does not parse stays 0
        // and returns "0.0 KB".
        if (size > 1073741824) {
            size = size / 1073741824;
            size = new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();

            return size + " GB";
        } else if (size > 1048576) {
            size = size / 1048576;
            size = new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();

            return size + " MB";
        } else {
            size = size / 1024;
            size = new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();

            return size + " KB";
        }

    }

    /**
     * For an account that is not upgraded it shows the upgrade dialog. Otherwise it stores the
     * string "false" under issyncquotafull.
     */
    private void ForFullQuota() {

        if (!Utility.isAccountUpgraded(getActivity(), usedQuota, totalQuota)) {


            showUpgradeDialog(23);

        } else {

            SharedPreferences replyButtonList = getActivity().getApplicationContext().getSharedPreferences(
                    "IDrivePrefFile", 0);
            SharedPreferences.Editor prefedit = replyButtonList.edit();

            prefedit.putString("issyncquotafull", "false");
            prefedit.commit();

        }

    }



    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
            // act is assigned before the cast, so it is set even when the activity does not
            // implement the listener.
            this.act = activity;
            // The host activity must implement OnItemSelectedListener. A failed cast is rethrown
            // with a message naming that requirement.
            mListener = (OnItemSelectedListener) activity;
            // The application context is kept because the User-Agent header is built from it.
            this.context = activity.getApplicationContext();
        } catch (ClassCastException e) {

            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }

    }
    Activity act=null;

}
