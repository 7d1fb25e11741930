package com.dordero.android.idriveonline.settings;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.Html;
import android.view.View;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.core.preference.PreferenceFragment;
import androidx.loader.app.LoaderManager;
import com.dordero.android.idriveonline.ExportActivity;
import com.dordero.android.idriveonline.MyHelpActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.UpgradeDialogFragment;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import de.jockels.open.Environment2;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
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
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Settings screen fragment. It shows the plan and quota summaries and opens help, the store
 * listing and the problem-report mail, and receives callbacks from the loader, token, upgrade and
 * export dialogs.
 */
public class SettingsPreferenceFragment extends PreferenceFragment
        implements  View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        GetTokenTask.GetTokenTaskInterface,
        UpgradeDialogFragment.ConfirmationDialogFragmentInterface,
        ExportDialogFragment.ExportInterface,
        Preference.OnPreferenceClickListener {

    private SharedPreferences settings;
    private Preference plan;
    Preference idriveQuota;
    PreferenceCategory category;
    private Preference syncQuota;

    private String totalQuota = "";
    private boolean openMailIntent = false;
    private static String syncEnabled = "";
    public Context mContext;

    public int SUMMARY_DEFAULT_COLOR = Color.parseColor("#758baa");
    private GetQuotaTask getQuotaTask;
    private String appVersion;
    private String content;

    /**
     * Posts the password-change form to aServerUrl over HTTPS using the client-certificate socket
     * factory. It returns the response body, unzipped when the server sent gzip, and the caller
     * must close it. An IOException without a message becomes the connection-error text, so
     * callers always get something they can display.
     */
    private InputStream OpenHttpConnectionForPasswordChange(String aServerUrl,String username, String password, String new_password, String encoded_pvt_key) throws IOException, ClientProtocolException {

        try {

            String privateKey = null;
            // A null private key is treated as empty, so the pvtkey field is left out instead of
            // sending the word "null".
            if(encoded_pvt_key == null){
                privateKey = "";
            }
            else{
                privateKey =  encoded_pvt_key;
            }

            // Each value is URL-encoded, so a password such as "a&b" is sent as "a%26b" and cannot
            // break into a separate field.
            String parametersBody = "USERNAME=" + URLEncoder.encode(username, "UTF-8") +
                    "&PASSWORD=" + URLEncoder.encode(password, "UTF-8")+"&NEW_PASSWORD="
                    + URLEncoder.encode(new_password, "UTF-8");

            if (!privateKey.equals("")) {
                parametersBody += "&pvtkey="
                        + URLEncoder.encode(privateKey, "UTF-8");
            }

            URL url = new URL(aServerUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
                // All four certificate setup failures map to one IOException message, so the user
                // sees a single certificate error.
                conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
            } catch (CertificateException e2) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e2) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e2) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e2) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // writeBytes keeps only the low byte of each char. The body survives intact because
            // URL encoding leaves only ASCII characters in it.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(parametersBody);
            wr.flush();
            wr.close();

            // Reading the status sends the request. For an error status, getInputStream throws
            // IOException, which ends in the catch below.
            conn.getResponseCode();
            InputStream in = conn.getInputStream();
            String encoding = conn.getContentEncoding();
            // Decompression happens only when the server reports gzip. Any other encoding is
            // returned as received.
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
            return in;
        }

        catch (ClientProtocolException e) {

            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            // A null message is replaced so callers can still compare the text against
            // server_error_connection_msg.
            if(errorMessage != null){
                throw new IOException(errorMessage);
            }
            else{
                throw new IOException(
                        mContext.getResources().getString(
                                R.string.server_error_connection_msg));
            }
        }

    }

    /**
     * Stops any quota fetch still running and clears the field. With no task this does nothing.
     */
    private void showlogoutConfirmDialog() {
        if (null != getQuotaTask) {
            getQuotaTask.cancel(true);
            getQuotaTask = null;
        }
    }

    private void showHelp() {
        Intent in = new Intent(mContext, MyHelpActivity.class);
        startActivity(in);

    }

    private void showRateUs(){
        // The market scheme opens the store app. Without one, ActivityNotFoundException is caught
        // and a toast is shown.
        final Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            startActivity(goToMarket);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(mContext, R.string.UNABLE_TO_LAUNCH_MARKET, Toast.LENGTH_SHORT).show();
        }
    }

    private void changeDownloadPath(){
        String fileStorageDir = "";
        try {
            Environment2.updateDevices();
            if(Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(
                    Environment.MEDIA_MOUNTED)){
                fileStorageDir = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
            }
            else{
                fileStorageDir = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileStorageDir = "";
        }

        if(!fileStorageDir.equals("")){
        }
    }

    /**
     * Opens the export screen to prepare a problem report mail.
     */
    private void showReportProblem() {
        // The report is prepared only when a network is available. Otherwise only the no-internet
        // message appears.
        if (Utility.isOnline(mContext)) {

            content = generateContent();

            Intent in = new Intent(mContext, ExportActivity.class);
            in.putExtra("mail", "yes");
            // Started through the hosting activity, so result code 4000 reaches the activity's
            // onActivityResult, not this fragment's.
            getActivity().startActivityForResult(in, 4000);
        } else {
            Utility.showToast(mContext,
                    Utility.getNoInternetErrorMessage(mContext));

        }

    }

    /**
     * This method is used for creating the content of the email
     *
     * @return the report text as HTML
     */
    private String generateContent() {
        final String username = mContext.getSharedPreferences("IDrivePrefFile",
                Context.MODE_PRIVATE).getString("username", "");
        String content = "";

        // Each line ends in <br> because the text is HTML that openMailIntent passes through
        // Html.fromHtml.
        content += "UserName : " + username + "<br>";

        content += "Version : " + appVersion + "<br>";
        content += "Android Api Level : " + Build.VERSION.SDK_INT + "<br>";
        content += "Model Name : " + Build.MODEL + "<br>";

        return content;
    }

    /**
     * Sends the report to the app named by comp only. If that app is missing,
     * ActivityNotFoundException becomes the no-email-client toast.
     */
    private void openMailIntent(String content, ComponentName comp) {

        final Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);

        mailIntent.setType("text/html");
        mailIntent.setData(Uri.parse("mailto:"));
        mailIntent.setComponent(comp);
        mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] { "support@mail.example" });
        mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                mContext.getResources().getString(R.string.MAIL_SUBJECT));
        // Converting from HTML makes mail apps show line breaks instead of raw tags.
        mailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                Html.fromHtml(content));

        File storage = Environment.getExternalStorageDirectory();
        File filesDir = mContext.getFilesDir();
        File sdCard =  filesDir;
        File log = new File(sdCard, "Applogger");
        File file = new File(log, "idrive_log.txt");
        // Attach the app log when it exists
        if (file.exists()) {
            // A private file is shared as a FileProvider content URI. The authority must match the
            // app's provider, otherwise getUriForFile throws IllegalArgumentException.
            Uri u1 = FileProvider.getUriForFile(mContext, "com.dordero.android.idriveonline.provider",file);
            mailIntent.putExtra(Intent.EXTRA_STREAM, u1);
            mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Below API 16 the read grant is not carried over to EXTRA_STREAM, so every activity
            // that can take the intent gets an explicit grant.
            if (Build.VERSION.SDK_INT < 16) {
                List<ResolveInfo> resInfoList = mContext.getPackageManager()
                        .queryIntentActivities(mailIntent,
                                PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    mContext.grantUriPermission(packageName, u1,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        }

        try {
            startActivity(mailIntent);
        } catch (ActivityNotFoundException ex) {
            Utility.showToast(mContext,
                    mContext.getResources().getString(
                            R.string.NO_EMAIL_CLIENTS_INSTALLED));
        }
    }

    /**
     * Runs when the quota task ends and reads the values that task saved in settings. On SUCCESS
     * the summaries are refreshed. Credential and account errors wipe all local data. An invalid
     * server address starts a new server lookup. The connection-error text is ignored, and any
     * other non-empty reply is shown as received. A null result counts as empty and shows nothing.
     */
    public void onQuotaTaskCompleted() {
        try{
            String response = getQuotaTask.getResult();

            if (null == response) {
                response = "";
            }
            if (response.equalsIgnoreCase("SUCCESS")) {
                String total_quota = settings.getString("totalquota", "");
                String used_quota = settings.getString("usedquota", "");
                String accounttype = settings.getString("accounttype", "");
                String playstatus = settings.getString("playtype", "");

                String CalculateTotal = Utility.getTotalQuota(total_quota);

                String CalculateUsed = Utility.getFileSizeForSettings_new(used_quota);
                setSummaryText(plan, playstatus ,SUMMARY_DEFAULT_COLOR);
                // For these account types only the used amount is shown, never a total.
                if(accounttype.equalsIgnoreCase("YMOBUNLT") || accounttype.equalsIgnoreCase("YMOBUN") || accounttype.equalsIgnoreCase("S")){
                    setSummaryText(idriveQuota, CalculateUsed  , SUMMARY_DEFAULT_COLOR);
                }else{
                    // If either figure fails to format, the loading text is shown instead of a
                    // partial "used of total".
                    if(CalculateUsed.isEmpty() || CalculateTotal.isEmpty()){
                        setSummaryText(idriveQuota, mContext.getResources().getString(R.string.MESG_LOADING) , SUMMARY_DEFAULT_COLOR);
                    }
                    else{
                        // With used "2 GB" and total "5 GB", the text is "2 GB" plus the "of"
                        // string plus "5 GB" plus the "out_of_used" string, taken from resources.
                        setSummaryText(idriveQuota, CalculateUsed+mContext.getResources().getString(R.string.of)+CalculateTotal+mContext.getResources().getString(R.string.out_of_used) , SUMMARY_DEFAULT_COLOR);
                    }

                }

                // syncEnabled is static, so its value is shared by every instance of this
                // fragment.
                if(syncEnabled.equalsIgnoreCase("yes")) {
                    String total_sync_quota = settings.getString("synctotalquota", "");
                    String used_sync_quota = settings.getString("syncusedquota", "");
                    String CalculateTotalSyncQuota = Utility.getTotalQuota(total_sync_quota);
                    String CalculateUsedSyncQuota = Utility.getFileSizeForSettings_new(used_sync_quota);
                    if (accounttype.equalsIgnoreCase("YMOBUNLT") || accounttype.equalsIgnoreCase("YMOBUN")|| accounttype.equalsIgnoreCase("S")) {

                        // A disabled sync row is added to the category before its summary is set.
                        // An enabled one is only updated.
                        if (syncQuota.isEnabled()) {
                            setSyncSummaryText(syncQuota, CalculateUsedSyncQuota , SUMMARY_DEFAULT_COLOR);

                        } else {
                            category.addPreference(syncQuota);
                            setSyncSummaryText(syncQuota, CalculateUsedSyncQuota , SUMMARY_DEFAULT_COLOR);

                        }
                    } else {

                        if (syncQuota.isEnabled()) {
                            if (CalculateUsedSyncQuota.isEmpty() || CalculateTotalSyncQuota.isEmpty()) {
                                // The loading text goes through setSummaryText, while the sync
                                // figures go through setSyncSummaryText.
                                setSummaryText(syncQuota, mContext.getResources().getString(R.string.MESG_LOADING), SUMMARY_DEFAULT_COLOR);
                            } else {
                                setSyncSummaryText(syncQuota, CalculateUsedSyncQuota + mContext.getResources().getString(R.string.of) + CalculateTotalSyncQuota + mContext.getResources().getString(R.string.out_of_used), SUMMARY_DEFAULT_COLOR);
                            }
                        } else {
                            category.addPreference(syncQuota);
                            if (CalculateUsedSyncQuota.isEmpty() || CalculateTotalSyncQuota.isEmpty()) {
                                setSummaryText(syncQuota, mContext.getResources().getString(R.string.MESG_LOADING), SUMMARY_DEFAULT_COLOR);
                            } else {
                                setSyncSummaryText(syncQuota, CalculateUsedSyncQuota + mContext.getResources().getString(R.string.of) + CalculateTotalSyncQuota + mContext.getResources().getString(R.string.out_of_used), SUMMARY_DEFAULT_COLOR);
                            }

                        }
                    }
                }
            }
            else if (response.toLowerCase().indexOf(
                    "invalid username or password") != -1
                    || response.equalsIgnoreCase("INVALID PASSWORD")
                    || response.equalsIgnoreCase("INVALID USER")) {
                Utility.deleteAlldata(mContext);
                Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE,
                        Toast.LENGTH_SHORT).show();

            } else if (response.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.deleteAlldata(mContext);
                Toast.makeText(mContext, R.string.try_to_access_cancelled_account,
                        Toast.LENGTH_SHORT).show();

            }else if(response !=null && response.indexOf("ACCOUNT IS BLOCKED")!=-1){
                Utility.deleteAlldata(mContext);
                Toast.makeText(mContext, R.string.account_blocked,Toast.LENGTH_SHORT).show();
            } else if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
                // Unlike the cases around it, no data is wiped here.
                getServerThreadCall(false,mContext);
            } else if (response.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                Utility.deleteAlldata(mContext);
                Toast.makeText(mContext, R.string.accountnotyetconfigured,
                        Toast.LENGTH_SHORT).show();
            } else if (response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(mContext);
                Utility.showToast(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

            }
            else if (response.indexOf("Your account is temporarily unavailable") != -1) {
                // Maintenance replies keep all data and only show a message.
                Utility.showToast(mContext, mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            }
            else if(response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
                Utility.showLongToast(mContext,mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            }
            else if (response.equalsIgnoreCase(mContext
                    .getResources().getString(
                            R.string.server_error_connection_msg))) {
                // connection errors are not shown
            } else if (!response.equals("")) {
                // The server's text is shown unchanged.
                Toast.makeText(mContext, response, Toast.LENGTH_SHORT)
                        .show();
            }
        }catch (Exception e) {
            // Any exception here is only printed, and the screen keeps its previous summaries.
            e.printStackTrace();
        }
    }
    /**
     * Fetches the sync account quota and stores it under the sync keys in IDrivePrefFile. It
     * returns "SUCCESS" or a displayable error text. It does network I/O on the calling thread, so
     * it must not run on the main thread.
     */
    public String getSyncAccQuota()  {
        try {
            String response = null;
            InputStream is = null;
            ByteArrayOutputStream out = null;
            SharedPreferences preferences= mContext.getSharedPreferences(
                    "IDrivePrefFile", 0);
            String sync_username = preferences.getString("idrivesync_username", "");
            String sync_password = preferences.getString("idrivesync_password", "");
            String sync_server_address = preferences.getString("idrive_sync_server_address", "");
            String sync_encrypted_pvt_key = preferences.getString("encpassword", "");
            // The stored key is decrypted only when present. An empty key is passed on as empty.
            if (null != sync_encrypted_pvt_key
                    && !sync_encrypted_pvt_key.equalsIgnoreCase("")) {
                sync_encrypted_pvt_key = Utility.getDecryptedPvtKey(
                        mContext, sync_encrypted_pvt_key);
            }
            String url = "https://" + sync_server_address + "/"
                    + "evs/getAccountQuota";
            try {
                is = OpenHttpConnectionForServerAddress(url,
                        sync_username, sync_password, sync_encrypted_pvt_key);
                out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int count = -1;
                // Reads to end of stream in 8 KB chunks and keeps the whole body in memory.
                while ((count = is.read(buf)) >= 0)
                    out.write(buf, 0, count);
                byte[] data = out.toByteArray();
                String result = new String(data, "UTF-8");
                // A blank body is reported as no response.
                if (result.trim().equals("")) {
                    response = mContext.getResources().getString(
                            R.string.ERROR_NO_RESPONSE);
                } else {
                    XMLParser parser = new XMLParser(8,
                            mContext);
                    parser.parseDocument(result);
                    String serverresponse = parser.getResponse();
                    if (serverresponse.equalsIgnoreCase("SUCCESS")) {
                        ArrayList<Hashtable<String, String>> quotaList = parser
                                .getTotalList();
                        if (null != quotaList && quotaList.size() > 0) {
                            Hashtable<String, String> totalhashtable = quotaList
                                    .get(0);

                            String totalquota = totalhashtable
                                    .get("totalquota");

                            String usedquota = totalhashtable
                                    .get("usedquota");

                            String filecount = totalhashtable
                                    .get("filecount");

                            // Quota values are stored only when a total is present. A null used or
                            // file count passed to putString removes that key.
                            if(null != totalquota){
                                SharedPreferences.Editor mPrefsEditor = preferences.edit();
                                mPrefsEditor.putString("synctotalquota", totalquota);
                                mPrefsEditor.putString("syncusedquota", usedquota);
                                mPrefsEditor.putString("syncfilecount", filecount);
                                mPrefsEditor.commit();

                            }
                            else {
                                response = mContext.getResources().getString(
                                        R.string.ERROR_NO_RESPONSE);
                            }
                        }
                        else{
                            response = mContext.getResources().getString(
                                    R.string.ERROR_NO_RESPONSE);
                        }
                        response = "SUCCESS";
                        return response;
                    } else if (serverresponse.indexOf("INVALID SERVER ADDRESS") != -1) {
                        getServerThreadCall(false,mContext);
                        return response;
                    } else {
                        response = parser.getErrorMessage();
                        return response;
                    }

                }
            } catch (ClientProtocolException e) {
                response = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
            } catch (IOException e) {
                // A refused connection is reported as maintenance, which the completion handler
                // shows as a long toast.
                if (e.getMessage().contains("Connection refused")) {
                    response = "ACCOUNT IS UNDER MAINTENANCE";

                } else {
                    response = mContext.getResources()
                            .getString(R.string.server_error_connection_msg);
                }
            } catch (Exception e) {
                // Any other failure, including parse errors, is reported as no internet.
                response = Utility.getNoInternetErrorMessage(mContext);
            } finally {
                // Both streams are closed whatever the outcome. A failure while closing is only
                // logged.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return response;
        }catch (Throwable re){
            throw rethrow$(re);
        }
    }
}
