package com.dordero.android.idriveonline.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.Preference;
import android.view.View;
import android.widget.Toast;
import androidx.core.preference.PreferenceFragment;
import androidx.loader.app.LoaderManager;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.UpgradeDialogFragment;
import com.dordero.android.idriveonline.billing.IDriveBillingHelper;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class SettingsPreferenceFragment extends PreferenceFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface, UpgradeDialogFragment.ConfirmationDialogFragmentInterface, ExportDialogFragment.ExportInterface, Preference.OnPreferenceClickListener {
    private Activity activity;
    private String acctype = "";
    private LoginTask loginTask;
    private GetQuotaTask getQuotaTask;
    IDriveBillingHelper idHelper;
    private PaymentUpdateHandler myHandler;
    public  Context mContext;

    // Open http connection
    private InputStream OpenHttpConnectionForLogin(String urlString, String username, String password, String device_id)
            throws IOException, ClientProtocolException {
        InputStream in = null;
        String strParams;
        try {
            strParams = "USERNAME=" + URLEncoder.encode(username, "UTF-8") + "&PASSWORD="
                    + URLEncoder.encode(password, "UTF-8") + "&hid="
                    + URLEncoder.encode(device_id, "UTF-8") + "&type="
                    + URLEncoder.encode("ANDROID", "UTF-8");
            URL url = new URL(urlString);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("User-Agent","IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(strParams);
            wr.flush();
            wr.close();
            in = urlConnection.getInputStream();
            String encoding = urlConnection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e1) {
            if (e1.getMessage() != null) {
                throw new IOException(e1.getMessage());
            } else {
                throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
            }
        }
        return in;
    }

    // login service for the user to verify
    private String login(String Username, String Password) {
        String strResponse = "";
        ByteArrayOutputStream datafromHTTPServer = null;
        String devId = Utility.getDeviceID(mContext);
        InputStream in = null;
        try {
            in = OpenHttpConnectionForLogin("https://app.backup.example/appjsp/LiteLogin.jsp", Username,
                    Password, devId);
            datafromHTTPServer = new ByteArrayOutputStream();
            int nread = 0;
            byte[] tempArrayToRead = new byte[1024];
            while ((nread = in.read(tempArrayToRead)) >= 0) {
                datafromHTTPServer.write(tempArrayToRead, 0, nread);
            }
            strResponse = new String(datafromHTTPServer.toByteArray());
            if (strResponse.trim().equals("")) {
                return Utility.getNoInternetErrorMessage(mContext);
            }
            XMLParser parser = new XMLParser(0, mContext);
            parser.parseDocument(strResponse);
            if (parser.getResponse().equals("SUCCESS")) {
                Utility.now("yyyy-MM-dd");
                parser.getTotalList();
                strResponse = "SUCCESS";
            } else {
                strResponse = parser.getErrorMessage();
            }
        } catch (ClientProtocolException e) {
            strResponse = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {
            if (e.getMessage().contains("Connection refused")) {
                strResponse = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                strResponse = mContext.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            for (int i = 0; i < stackTraceElements.length; i++) {
            }
            strResponse = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            try {
                in.close();
                datafromHTTPServer.close();
            } catch (Exception ex) {
            }
        }
        return strResponse;
    }

    public void onLoginTaskCompleted()
    {
        dismissDialog();
        String strReturn = null;
        if (loginTask != null) {
            strReturn = loginTask.getResult();
        }
        stopOrientation(false);
        loginTask = null;
        if ((strReturn != null) && ((strReturn.equalsIgnoreCase("SUCCESS")))) {

            SharedPreferences prefs = this.mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            String AccType = prefs.getString("accounttype", "");
            if ((!AccType.equals("") && AccType.equalsIgnoreCase("F")) || shouldPromptUserForUpgrade()) {
                String token = prefs.getString("username", "");
                token = Utility.getEncryptedVal(mContext, token);
                if(Build.MANUFACTURER.equalsIgnoreCase("Amazon")){
                    PurchasingManager.initiatePurchaseRequest("idriveunltd");
                }
                else {
                    if (idHelper != null) {
                        if (AccType.equals("YMOB")) {
                            idHelper.launchPurchaseFlow(activity, "idrive.50gb", 10001,
                                    mPurchaseFinishedListener, token);
                        } else if (AccType.equals("YMOBUN")) {
                            idHelper.launchPurchaseFlow(activity, "idriveunltd", 10001,
                                    mPurchaseFinishedListener, token);
                        } else if (AccType.equals("YMOBSW91")) {
                            idHelper.launchPurchaseFlow(activity, "mob90r", 10001,
                                    mPurchaseFinishedListener, token);
                        } else if (AccType.equals("YMOB77R")) {
                            idHelper.launchPurchaseFlow(activity, "mob90r", 10001,
                                    mPurchaseFinishedListener, token);
                        } else if (AccType.equalsIgnoreCase("F")) {
                            idHelper.launchPurchaseFlow(activity, "mob91", 10001,
                                    mPurchaseFinishedListener, token);
                        }
                    }
                }
            } else { 
                Toast.makeText(mContext, R.string.IDRIVE_MESSAGE_BILLING_NOT_SUPPORTED_FOR_PAID_ACCOUNT, Toast.LENGTH_SHORT).show();
                hideUpgradeIcon(false);
            }
        } else if (strReturn != null && (strReturn.toLowerCase().indexOf("invalid username or password") != -1 || strReturn.equalsIgnoreCase("INVALID PASSWORD") || strReturn.equalsIgnoreCase("INVALID USER"))) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
        } else if (strReturn != null && strReturn.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
        } else if (strReturn != null && strReturn.indexOf("ACCOUNT IS BLOCKED") != -1) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.account_blocked, Toast.LENGTH_SHORT).show();
        } else if (strReturn != null && strReturn.indexOf("INVALID SERVER ADDRESS") != -1) {
            getServerThreadCall(false, mContext);
        } else if (strReturn != null && strReturn.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
        } else if (strReturn != null &&  strReturn.equalsIgnoreCase("AUTHENTICATION FAILED")){
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext,mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        }else if(strReturn != null && strReturn.indexOf("Your account is temporarily unavailable") != -1){
            Utility.showToast(mContext,mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        }
        else if(strReturn != null && strReturn.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
            Utility.showLongToast(mContext,mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        }
        else if(strReturn != null && strReturn.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))){
            // no message is shown for a server connection error
        }
        else if (strReturn != null && strReturn.equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION))){
            Utility.showToast(mContext,mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION));
        }
        else {
            Toast.makeText(mContext, R.string.IDRIVE_MESSAGE_BILLING_ERROR_GETTING_USER_TYPE, Toast.LENGTH_SHORT).show();
            hideUpgradeIcon(false);
        }
    }

    // Open http connection
    private InputStream openHttpConnectionForServerUpdate(String urlString, String username, String password,
                                                          String Transactionid, boolean blnSuccess, String acctype)
            throws IOException, ClientProtocolException {
        InputStream in = null;
        String strParams;
        String osname="ANDROID";
        if(Build.MANUFACTURER.equalsIgnoreCase("Amazon")){
            osname="AMAZON";}
        try {
            strParams = "USERNAME=" + URLEncoder.encode(username, "UTF-8") + "&PASSWORD="
                    + URLEncoder.encode(password, "UTF-8") + "&type="
                    + URLEncoder.encode(osname, "UTF-8")+ "&json="
                    + URLEncoder.encode("yes", "UTF-8")+ "&result="
                    + URLEncoder.encode(Transactionid, "UTF-8");

            AppLogger.log(mContext, "updating server from settings::accountType::" + acctype);
            if (acctype.equalsIgnoreCase("F")) {
                strParams = strParams + "&plan=" + URLEncoder.encode("YMOBSW91", "UTF-8");
            } else if (acctype.equalsIgnoreCase("YMOBSW91") || acctype.equalsIgnoreCase("YMOB77R")) {
                strParams = strParams + "&plan=" + URLEncoder.encode("YMOB77R", "UTF-8");
            } else if (acctype.equalsIgnoreCase("YMOBUN")) {
                strParams = strParams + "&plan=" + URLEncoder.encode("IDRIVE_UNLIMITED", "UTF-8");
            } else {
                strParams = strParams + "&plan=" + URLEncoder.encode("", "UTF-8");
            }
            if (blnSuccess) {
                strParams = strParams + "&response=" + URLEncoder.encode("SUCCESS", "UTF-8");
            } else {
                strParams = strParams + "&response=" + URLEncoder.encode("FAIL", "UTF-8");
            }
            URL url = new URL(urlString);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            try {
                javax.net.ssl.SSLSocketFactory sslSocketFactory = Utility
                        .getSSLSocketFactory_Certificate(mContext.getApplicationContext());
                urlConnection.setSSLSocketFactory(sslSocketFactory);
            } catch (CertificateException e1) {
                throw new IOException(mContext.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e1) {
                throw new IOException(mContext.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (KeyStoreException e1) {
                throw new IOException(mContext.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (KeyManagementException e1) {
                throw new IOException(mContext.getResources().getString(
                        R.string.client_certificate_exception));
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("User-Agent","IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(strParams);
            wr.flush();
            wr.close();
            in = urlConnection.getInputStream();
            String encoding = urlConnection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e1) {
            if (e1.getMessage() != null) {
                throw new IOException(e1.getMessage());
            } else {
                throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
            }
        }
        return in;
    }

    // moves the stored account type to its next plan and starts the quota check
    private void changepreference() {
        SharedPreferences prefs = this.mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String AccType = prefs.getString("accounttype", "");
        if (AccType.equalsIgnoreCase("F")) {
            editor.putString("accounttype", "YMOBSW91");
            editor.putString("playtype", "IDrive Mobile Yearly");
            acctype = "YMOBSW91";
        } else if (AccType.equalsIgnoreCase("YMOBSW91")) {
            editor.putString("accounttype", "YMOB77R");
            editor.putString("playtype", "IDrive Mobile Yearly");
            acctype = "YMOB77R";
        }
        editor.commit();
        AppLogger.log(mContext, "In settings ChangePreference()::accounttype::" + acctype);
        if (!Utility.isOnline(mContext)) {
            Utility.showToast(mContext, Utility.getNoInternetErrorMessage(mContext));
        } else {
            getQuotaTask = new GetQuotaTask(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getQuotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                getQuotaTask.execute();
            }

        }
    }

    /**
     * Reports a purchase result to the server and passes the outcome to myHandler.
     *
     * @param blnSuccess whether the purchase is reported as successful.
     */
    private String updateServerDB(boolean blnSuccess, String strreceiptdata, String acctype) {
        String strResponse = "";
        ByteArrayOutputStream datafromHTTPServer = null;
        InputStream in = null;
        Utility.getDeviceID(mContext);
        SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        try {
            in = openHttpConnectionForServerUpdate(
                    "https://app.backup.example/appjsp/ValidateReceipt_new.jsp",
                    username, password, strreceiptdata, blnSuccess, acctype);
            datafromHTTPServer = new ByteArrayOutputStream();
            int nread = 0;
            byte[] tempArrayToRead = new byte[1024];
            while ((nread = in.read(tempArrayToRead)) >= 0) {
                datafromHTTPServer.write(tempArrayToRead, 0, nread);
            }
            strResponse = new String(datafromHTTPServer.toByteArray());
            AppLogger.log(mContext, "updateServerDB from settings" + strResponse);
            if (strResponse.trim().equals("")) {
                return Utility.getNoInternetErrorMessage(mContext);
            }
            JSONObject jsonGetObject = new JSONObject(strResponse);
            String strMessage = "";
            try {
                strMessage = jsonGetObject.getString("message");
            } catch (Exception strException) {
                strMessage = "";
            }
            if (strMessage.equalsIgnoreCase("SUCCESS")) {
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("result", "SUCCESS");
                message.setData(data);
                myHandler.sendMessage(message);
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.IDRIVE_MESSAGE_BILLING_UPGRADE_SUCCESSS), Toast.LENGTH_SHORT).show();
                    }
                });
                strResponse = "SUCCESS";
            } else {
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("result", "ERROR");
                message.setData(data);
                myHandler.sendMessage(message);
            }
        } catch (ClientProtocolException e) {
            strResponse = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {
            if (e.getMessage().contains("Connection refused")) {
                strResponse = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                strResponse = mContext.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            e.getStackTrace();
            strResponse = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            try {
                in.close();
                datafromHTTPServer.close();
            } catch (Exception ex) {
                // If a connection was never established or has already been closed.
            }
        }
        return strResponse;
    }
}
