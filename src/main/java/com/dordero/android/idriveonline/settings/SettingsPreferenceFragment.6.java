package com.dordero.android.idriveonline.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.Toast;
import androidx.core.preference.PreferenceFragment;
import androidx.loader.app.LoaderManager;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.UpgradeDialogFragment;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

public class SettingsPreferenceFragment extends PreferenceFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface, UpgradeDialogFragment.ConfirmationDialogFragmentInterface, ExportDialogFragment.ExportInterface, Preference.OnPreferenceClickListener {

    private SharedPreferences settings;
    private Preference syncQuota;
    private GetSyncQuotaTask getSyncQuotaTask;
    private String totalQuota="";
    private String content;
    private static String syncEnabled = "";
    public Context mContext;
    PreferenceCategory category;
    String strOldAccountToken;
    private boolean openMailIntent = false;
    /**
     * Shared color for every quota summary line set in this fragment.
     */
    public int SUMMARY_DEFAULT_COLOR = Color.parseColor("#758baa");

    public void onSyncQuotaTaskCompleted() {
        String authenticationStatus = "";

        try {
            authenticationStatus = getSyncQuotaTask.getResult();
            String syncTotalQuota = "";
            String syncUsedQuota = "";
            String accountType = "";
            String syncTotalQuotaWithCommas = "";
            String syncUsedQuotaWithCommas = "";

            // The sync amounts are read from preferences, where getAccQuota writes them on a
            // SUCCESS status.
            if (authenticationStatus != null && authenticationStatus.equalsIgnoreCase("SUCCESS")) {


                syncTotalQuota = settings.getString("synctotalquota", "");
                syncUsedQuota = settings.getString("syncusedquota", "");
                accountType = settings.getString("accounttype", "");
                settings.getString("playtype", "");



                syncTotalQuotaWithCommas = Utility.getTotalQuota(syncTotalQuota);
                syncUsedQuotaWithCommas = Utility.getFileSizeForSettings_new(syncUsedQuota);

                // These account types show only the used amount, with no total.
                if (accountType.equalsIgnoreCase("YMOBUNLT") || accountType.equalsIgnoreCase("YMOBUN") || accountType.equalsIgnoreCase("S")) {
                    if (syncQuota.isEnabled()) {
                        setSyncSummaryText(syncQuota, syncUsedQuotaWithCommas, SUMMARY_DEFAULT_COLOR);
                    } else {
                        // A disabled sync preference is added to the category before its summary
                        // is set, so the summary is shown either way.
                        category.addPreference(syncQuota);
                        setSyncSummaryText(syncQuota, syncUsedQuotaWithCommas, SUMMARY_DEFAULT_COLOR);
                    }
                }
                else {

                    if (syncQuota.isEnabled()) {
                        // Both amounts must be non-empty to show "used of total"; otherwise the
                        // loading message stays.
                        if (!syncUsedQuotaWithCommas.isEmpty() && !syncTotalQuotaWithCommas.isEmpty())
                            setSyncSummaryText(syncQuota, (syncUsedQuotaWithCommas + mContext.getResources().getString(R.string.of) + syncTotalQuotaWithCommas + mContext.getResources().getString(R.string.out_of_used)), SUMMARY_DEFAULT_COLOR);
                        else
                            setSummaryText(syncQuota, mContext.getResources().getString(R.string.MESG_LOADING), SUMMARY_DEFAULT_COLOR);
                    } else {
                        category.addPreference(syncQuota);
                        if (!syncUsedQuotaWithCommas.isEmpty() && !syncTotalQuotaWithCommas.isEmpty())
                            setSyncSummaryText(syncQuota, (syncUsedQuotaWithCommas + mContext.getResources().getString(R.string.of) + syncTotalQuotaWithCommas + mContext.getResources().getString(R.string.out_of_used)), SUMMARY_DEFAULT_COLOR);
                        else
                            setSummaryText(syncQuota, mContext.getResources().getString(R.string.MESG_LOADING), SUMMARY_DEFAULT_COLOR);
                    }
                }

            } else if(authenticationStatus != null && authenticationStatus.toLowerCase().indexOf("invalid username or password")!=-1 || authenticationStatus.equalsIgnoreCase("INVALID PASSWORD") || authenticationStatus.equalsIgnoreCase("INVALID USER")) {
                // Credential errors clear all local data before telling the user.
                Utility.deleteAlldata(mContext);
                Toast.makeText(mContext,  R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();


            } else if (authenticationStatus.indexOf("INVALID SERVER ADDRESS") != -1) {
                // An invalid server address triggers a new server lookup and keeps local data.
                getServerThreadCall(true, mContext);

            } else if (authenticationStatus.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                Utility.deleteAlldata(mContext);

                Toast.makeText(mContext, R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();


            } else if (authenticationStatus.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(mContext);

                Utility.showToast(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

            } else if(authenticationStatus!=null && authenticationStatus.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.deleteAlldata(mContext);
                Toast.makeText(mContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();

            } else if(authenticationStatus != null && authenticationStatus.indexOf("ACCOUNT IS BLOCKED") != -1){
                Utility.deleteAlldata(mContext);
                Toast.makeText(mContext, R.string.account_blocked, Toast.LENGTH_SHORT).show();
            } else if (authenticationStatus.indexOf("Your account is temporarily unavailable") != -1) {

                // A temporary outage keeps local data and shows a short toast; the maintenance
                // status below shows a long one.
                Utility.showToast(mContext, mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if (authenticationStatus.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

                Utility.showLongToast(mContext, mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if (!authenticationStatus.equalsIgnoreCase(mContext.getResources().getString(R.string.server_error_connection_msg)) && !(authenticationStatus == null) && !authenticationStatus.equals("")) {
                Toast.makeText(mContext, authenticationStatus, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            // Failures while updating the UI are logged and dropped so the settings screen stays
            // open.
            e.printStackTrace();
        }
    }

    /**
     * Fetches account details and caches the quotas in preferences. Returns "SUCCESS", a server or
     * localized error text, or "" after an invalid server address.
     */
    private static String getAccQuota(Context mContext) {
        String responseText = "";
        String errorMessage ="";
        try {
            // Mode 0 is MODE_PRIVATE; the same file holds the login values read below and the
            // quota values written later.
            SharedPreferences settings = mContext.getApplicationContext().getSharedPreferences("IDrivePrefFile", 0);
            String uid = settings.getString("username", "");
            String pwd = settings.getString("password", "");
            String pvtKey = settings.getString("encpassword", "");
            // The stored key is decrypted only when present; an empty key means no pvtkey field is
            // sent.
            if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
                pvtKey = Utility.getDecryptedPvtKey(mContext.getApplicationContext(), pvtKey);
            }
            String url = "https://app.cloudvendor.example/appjsp/AccountInfo.jsp";
            InputStream in = null;
            ByteArrayOutputStream outputStream = null;
            try {
                in = OpenHttpConnectionForAccountDetails(url, uid,
                        pwd, pvtKey, mContext);
                outputStream = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int len;
                // Reads to end of stream in 8 KB chunks; the whole reply is held in memory before
                // parsing.
                while ((len = in.read(buf)) >= 0) {
                    outputStream.write(buf, 0, len);
                }
                byte[] response = outputStream.toByteArray();
                responseText = new String(response, "UTF-8");
                // A blank or whitespace-only reply is treated as no response and is not parsed.
                if (!responseText.trim().equals("")) {
                    XMLParser objXML = new XMLParser(22, mContext);
                    objXML.parseDocument(responseText);
                    String status = objXML.getResponse();
                    if (status.equalsIgnoreCase("SUCCESS")) {
                        ArrayList<Hashtable<String, String>> list = objXML
                                .getTotalList();
                        if (list != null && list.size() > 0) {
                            Hashtable<String, String> hash = list.get(0);
                            String totalQuota = hash.get("totalquota");
                            String usedQuota = hash.get("usedquota");
                            String fileCount = hash.get("fcount");
                            String planType = hash.get("playtype");
                            String accountExpirationDate = hash.get("enddate");
                            String accountType = hash.get("accounttype");
                            String encKeyVerification = hash.get(("encstatus"));
                            String typeOfAccount = hash.get("planCode");
                            // An encryption status of NOT CONFIGURED clears all local data, but
                            // the quota values below are still written afterwards.
                            if (encKeyVerification != null && encKeyVerification.equalsIgnoreCase("NOT CONFIGURED")) {
                                Utility.deleteAlldata(mContext);
                            }

                            // Account values are stored only when totalquota is present; otherwise
                            // the error is recorded and the cache is left unchanged.
                            if (totalQuota != null) {
                                SharedPreferences.Editor PE = settings.edit();
                                PE.putString("totalquota", totalQuota);
                                PE.putString("usedquota", usedQuota);
                                PE.putString("filecount", fileCount);
                                PE.putString("playtype", planType);
                                PE.putString("enddate", accountExpirationDate);
                                PE.putString("accounttype", accountType);
                                PE.putString("typeofaccount", typeOfAccount);
                                // commit writes synchronously, so the values are stored before
                                // this method returns.
                                PE.commit();
                            } else {
                                errorMessage = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                            }
                            // syncEnabled is static and starts as "", so the sync quota is neither
                            // read nor stored unless it holds "YES".
                            if(syncEnabled.equalsIgnoreCase("YES")) {
                                String syncUsedQuota = hash.get("idrivesync_totalquota");
                                String synctotalQuota = hash.get("idrivesync_usedQuota");

                                if (syncUsedQuota != null) {
                                    SharedPreferences.Editor PE = settings.edit();
                                    PE.putString("synctotalquota", syncUsedQuota);
                                    PE.putString("syncusedquota", synctotalQuota);
                                    PE.commit();
                                } else {
                                    errorMessage = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                                }
                            }
                        } else {
                            errorMessage = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                        }

                        // Any server status of SUCCESS ends as "SUCCESS" here, replacing an
                        // ERROR_NO_RESPONSE set in the branches above, so callers only see that
                        // error text when the status itself was not SUCCESS.
                        errorMessage = "SUCCESS";
                    } else if (status.indexOf("INVALID SERVER ADDRESS") != -1) {
                        // This branch leaves errorMessage as "", so the caller gets an empty
                        // string and shows no toast while the server lookup runs.
                        getServerThreadCall(true,mContext);
                    } else {
                        errorMessage = objXML.getErrorMessage();
                    }
                } else {
                    errorMessage = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                }

            } catch (ClientProtocolException e) {
                errorMessage = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
            } catch (IOException e) {
                String error = e.getMessage();
                if (error.contains("Connection refused")) {
                    // A refused connection is mapped to the literal maintenance text so that
                    // onSyncQuotaTaskCompleted shows the long maintenance toast instead of a
                    // generic connection error.
                    errorMessage = "ACCOUNT IS UNDER MAINTENANCE";
                } else {
                    errorMessage = mContext.getResources().getString(R.string.server_error_connection_msg);
                }
            } catch (Exception e) {
                errorMessage = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
            } finally {
                try {
                    if(in!=null) {
                        in.close();
                    }
                    if(outputStream!=null){
                        outputStream.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }

        return errorMessage;
    }

    /**
     * Opens a POST to urlString with uid and pwd fields and returns the reply stream, unzipped if
     * needed.
     */
    private InputStream OpenHttpConnectionForServerAddress(String urlString,
                                                           String uid, String pwd, String pvtKey) throws IOException,
            ClientProtocolException {
        InputStream in = null;

        HttpsURLConnection httpsURLConnection = null;
        // A null key is treated as empty so the pvtkey field is left out.
        if (pvtKey == null) pvtKey = "";
        String data = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd="
                + URLEncoder.encode(pwd, "UTF-8");
        if (!pvtKey.equals("")) {
            data += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
        }

        try {
            URL url = new URL(urlString);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            try {
                // Certificate and key store failures are rethrown as IOException with one message,
                // so callers handle a single exception type. getActivity() means the fragment must
                // be attached when this runs.
                SSLSocketFactory sslSocketFactory = Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext());
                httpsURLConnection.setSSLSocketFactory(sslSocketFactory);

            } catch (CertificateException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            }
            httpsURLConnection.setRequestMethod("POST");

            // Setting Accept-Encoding by hand stops HttpURLConnection from unzipping on its own,
            // so the gzip wrap below is needed whenever the server answers with gzip.
            httpsURLConnection.setRequestProperty("Accept-Encoding", "gzip");

            httpsURLConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(httpsURLConnection.getOutputStream());
            // writeBytes keeps only the low byte of each char; this is lossless here because
            // URLEncoder output is plain ASCII.
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            in = httpsURLConnection.getInputStream();
            String encoding = httpsURLConnection.getContentEncoding();

            // Only a Content-Encoding of gzip is unwrapped; any other encoding is passed through
            // as is.
            if (encoding != null
                    && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            // A null message is replaced by server_error_connection_msg, which callers match to
            // stay silent instead of showing a blank toast.
            String error = e.getMessage();
            if (error != null)
                throw new IOException(error);
            else
                throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
        }
        // The caller owns the returned stream and must close it; getAccQuota does so in its
        // finally block.
        return in;
    }

    /**
     * Same request as OpenHttpConnectionForServerAddress, but sends USERNAME and PASSWORD fields
     * and takes its Context as a parameter, so it can be static.
     */
    private static InputStream OpenHttpConnectionForAccountDetails(String urlString,
                                                                   String uid, String pwd, String pvtKey, Context mContext) throws IOException,
            ClientProtocolException {
        InputStream in = null;

        HttpsURLConnection httpsURLConnection = null;
        if (pvtKey == null) pvtKey = "";
        // Field names differ from the server address request; this endpoint expects USERNAME and
        // PASSWORD.
        String data = "USERNAME=" + URLEncoder.encode(uid, "UTF-8") + "&PASSWORD="
                + URLEncoder.encode(pwd, "UTF-8");
        if (!pvtKey.equals("")) {
            data += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
        }

        try {
            URL url = new URL(urlString);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            try {
                SSLSocketFactory sslSocketFactory = Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext());
                httpsURLConnection.setSSLSocketFactory(sslSocketFactory);

            } catch (CertificateException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            }
            httpsURLConnection.setRequestMethod("POST");

            httpsURLConnection.setRequestProperty("Accept-Encoding", "gzip");

            httpsURLConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(httpsURLConnection.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            in = httpsURLConnection.getInputStream();
            String encoding = httpsURLConnection.getContentEncoding();

            if (encoding != null
                    && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String error = e.getMessage();
            if (error != null)
                throw new IOException(error);
            else
                throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
        }
        return in;
    }

    @Override
    public void onGetTokenTaskCompleted(String result) {
        // The result is expected as "STATUS:message". On SUCCESS the part after the first colon is
        // the token, and it is kept for gotoWebLogin.
        if (result.indexOf(":") != -1) {
            String[] strRes = result.split(":");
            String status = strRes[0];
            String strMsg = strRes[1];


            if (status.equalsIgnoreCase("SUCCESS")) {
                strOldAccountToken = strRes[1];
                gotoUpgradePage(strRes[1]);
            } else if (strMsg.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.showLongToast(mContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if (!strMsg.equalsIgnoreCase(mContext.getResources().getString(R.string.server_error_connection_msg)) && !(strMsg == null) && !strMsg.equals("")) {
                Utility.showToast(mContext,strMsg);
            }
        }
    }

    public void gotoUpgradePage(String authToken) {
        String urlString = "https://www.cloudvendor.example/desktop/Auto?token=" + authToken;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));
        // The request code 0 is passed to the activity, so any result goes to the activity rather
        // than to this fragment.
        getActivity().startActivityForResult(intent, 0);
    }

    @Override
    public void doSomethingWithReceivedIntent(Intent intent1) {
        // The content is rebuilt on every call and kept in the field.
        content = generateContent();

        openMailIntent(content, intent1.getComponent());
    }

    @Override
    public void gotoWebLogin() {
        // Uses the token saved by the last successful onGetTokenTaskCompleted.
        String urlString = "https://www.cloudvendor.example/desktop/Auto?token=" + strOldAccountToken;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));
        startActivity(intent);
    }

    public void hideUpgradeIcon(boolean hideicon){

        getPreferenceScreen();
        if(hideicon) {
            // Hiding removes "upgradePromotion" from the "main" category; a missing preference is
            // ignored.
            PreferenceCategory prefCat = (PreferenceCategory) findPreference("main");
            Preference current = (Preference) findPreference("upgradePromotion");
            if(current!=null) {
                prefCat.removePreference(current);
            }

        } else {
            PreferenceCategory prefCat = (PreferenceCategory) findPreference("main");
            Preference current = prefCat.findPreference("upgradePromotion");
            if(current!=null) {
                prefCat.addPreference(current);
            }
        }
    }

}
