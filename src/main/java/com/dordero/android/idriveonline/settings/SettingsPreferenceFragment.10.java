package com.dordero.android.idriveonline.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import androidx.core.preference.PreferenceFragment;
import androidx.loader.app.LoaderManager;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.UpgradeDialogFragment;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsPreferenceFragment extends PreferenceFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface,
        UpgradeDialogFragment.ConfirmationDialogFragmentInterface, ExportDialogFragment.ExportInterface,
        Preference.OnPreferenceClickListener {

    private SharedPreferences settings;
    public Context mContext;
    private Activity activity;
    /**
     * The empty default is what onPurchaseResponse falls back to when no account type is stored.
     */
    private String acctype = "";
    /**
     * Static, so its value outlives any single fragment instance. SyncCheckTask sets it to "YES".
     */
    private static String syncEnabled = "";


    /**
     * An {@link AsyncTask} subclass that asks the face server to reset the
     * people/face data of the account.
     */
    public class DisablePeopleFaceServer extends AsyncTask<String, String, Boolean> {
        private String response = "";
        public Context mcontext;

        public String getResponse() {
            return response;
        }

        public DisablePeopleFaceServer(Context context) {
            mcontext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean isSuccess = false;

            // params must hold the user name and then the password; fewer than two elements throws
            // ArrayIndexOutOfBoundsException.
            String userName = params[0];
            String pwd = params[1];
            // When offline, no request is made, response stays empty and the task returns false.
            if (Utility.isOnline1(mcontext)) {
                response = disablePeopleFaceServer(userName, pwd);
                // Set to true whenever the device is online, even if the call failed, because
                // failures come back as message text in response. Callers must inspect
                // getResponse() and not rely on this flag alone.
                isSuccess = true;
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

        private String disablePeopleFaceServer(String userName, String pwd) {
            String strRet = null;
            InputStream iStream = null;
            ByteArrayOutputStream out = null;
            String fsName = settings.getString("faceservername", "");
            try {
                iStream = OpenHttpConnectionForDisablePeople(userName, pwd, "https://" + fsName + "/idrive/face/v1/account_reset_api");
                out = new ByteArrayOutputStream();
                int len;
                byte[] buffer = new byte[1024];

                // Reads until read() returns -1; a zero-length read keeps looping rather than
                // ending the copy.
                while ((len = iStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, len);
                }

                byte[] result = out.toByteArray();
                // The body is decoded with the platform default charset, not the UTF-8 used for
                // the request.
                strRet = new String(result);
                // Fails with a JSONException when the reply carries no message
                JSONObject jsonObj = new JSONObject(strRet);
                jsonObj.getString("message");
            } catch (IOException e) {
                String errorMsg = e.getMessage();
                AppLogger.log(mcontext, "PeopleDisableTask --->>" + Utility.getStackTrace(e) + " :: ErrorMessage = " + errorMsg);
                if (errorMsg.contains("Connection refused"))
                    strRet = "ACCOUNT IS UNDER MAINTENANCE";
                else if (errorMsg.contains(mcontext.getResources().getString(R.string.server_error_no_network)))
                    strRet = mcontext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
                else
                    strRet = mcontext.getResources().getString(R.string.server_error_connection_msg);
            } catch (Exception e) {
                e.getStackTrace();
                strRet = mcontext.getResources().getString(R.string.ERROR_EXCEPTION);
            } finally {
                try {
                    iStream.close();
                    out.close();
                } catch (Exception e) {
                    Log.e("", "");
                }
            }
            // Returns the raw reply body on success and a display message on any failure, so both
            // cases share one string.
            return strRet;
        }

        /**
         * Opens a connection to the face server's account reset API.
         *
         * @param userName
         * @param pwd
         * @param url
         * @return InputStream
         * @throws IOException
         */
        private InputStream OpenHttpConnectionForDisablePeople(String userName, String pwd, String url)
                throws IOException {
            String postData = "";
            JSONObject obj = null;

            try {
                obj = new JSONObject();
                obj.put("username", userName);
                obj.put("pwd", pwd);

            } catch (JSONException e) {
                Log.e("json error", e.getLocalizedMessage());
            }
            try {
                // The JSON body carries the user name and password under the keys "username" and
                // "pwd".
                postData = obj.toString();
                URL url1 = new URL(url);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url1
                        .openConnection();
                // The connection uses the TLS socket factory from Utility instead of the platform
                // default.
                urlConnection.setSSLSocketFactory(Utility.getTLSContext());
                // 120000 ms is two minutes, applied separately to the read and to the connect.
                urlConnection.setReadTimeout(120000 /* milliseconds */);
                urlConnection.setConnectTimeout(120000 /* milliseconds */);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                urlConnection.setRequestProperty("User-Agent",
                        "IDriveOnline-Android("
                                + Utility.getVersionName(mcontext) + ")");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                Writer writer = new BufferedWriter(new OutputStreamWriter(
                        urlConnection.getOutputStream(), "UTF-8"));
                writer.write(postData);
                writer.flush();
                // The body must be fully written and the writer closed before getInputStream(),
                // which sends the request and waits for the reply.
                writer.close();

                InputStream stream = urlConnection.getInputStream();
                // The encoding is only known once the response has arrived, so the gzip wrap has
                // to come after getInputStream().
                String encoding = urlConnection.getContentEncoding();

                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    stream = new GZIPInputStream(stream);
                }

                // The caller owns this stream and closes it in its finally block.
                return stream;
            } catch (SocketTimeoutException e) {
                // The timeout is rethrown with localized text. Being an IOException, it reaches
                // the IOException branch of disablePeopleFaceServer.
                throw new SocketTimeoutException(
                        mcontext.getResources().getString(
                                R.string.timeout_exception));
            } catch (IOException e) {
                // Every other I/O failure is replaced by a localized message, so the original
                // exception text does not reach the caller.
                if (e.getMessage().equalsIgnoreCase("Connection refused")) {
                    throw new IOException(mcontext.getResources()
                            .getString(R.string.timeout_exception));
                } else {
                    throw new IOException(Utility.getNoInternetErrorMessage(mcontext));
                }
            }
        }
    }

    /**
     * AmazonPurchaseObserver class subscribes and listens to callback requests.
     */
    class AmazonPurchaseObserver extends BasePurchasingObserver {
        private boolean rvsProductionMode = false;

        public AmazonPurchaseObserver(Context context) {
            super(context);
        }

        @Override
        public void onSdkAvailable(final boolean isSandboxMode) {
            // Production mode is the inverse of the SDK's sandbox flag. It gates whether purchases
            // are reported to the server.
            rvsProductionMode = !isSandboxMode;
        }

        @Override
        public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
            if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                // Purchase updates are requested only after the user id lookup succeeds, and they
                // always start from the beginning because the offset is never persisted.
                PurchasingManager.initiatePurchaseUpdatesRequest(getPersistedOffset());

            }
        }

        @Override
        public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
            final ItemDataResponse.ItemDataRequestStatus status = itemDataResponse.getItemDataRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    break;
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                case FAILED:
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
            final PurchaseResponse.PurchaseRequestStatus purchaseRequestStatus = purchaseResponse.getPurchaseRequestStatus();
            AppLogger.log(mContext, "onPurchaseResponse from settings" + purchaseRequestStatus);


            // Only a SUCCESSFUL purchase clears the quota-exceeded state; other statuses are
            // logged and otherwise ignored.
            if (purchaseRequestStatus == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                final SharedPreferences myPref = mContext.getSharedPreferences("IDrivePrefFile",
                        Context.MODE_PRIVATE);

                final String notifUserName = myPref.getString("username", "");
                String jsonString = Utility.createJsonForAmazonPurchase(purchaseResponse, mContext.getPackageName(), notifUserName);
                SharedPreferences.Editor editor = myPref.edit();
                // The quota flags are cleared locally before, and regardless of, the server
                // update. In sandbox mode they are cleared without any server call.
                editor.putString("isquotafull", "false");
                editor.remove("totalQuotaWhenQuotaExceeded");
                editor.remove("usedQuotaWhenQuotaExceeded");
                editor.commit();

                if (rvsProductionMode) {
                    // The stored account type wins. The fragment's acctype field is only the
                    // fallback when the preference is missing.
                    final String acctype = myPref.getString("accounttype", SettingsPreferenceFragment.this.acctype);
                    makeRequestToServerForDBUpdate(true, jsonString, acctype);
                }

            }
        }


        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        }

        private Offset getPersistedOffset() {
            return Offset.BEGINNING;
        }
    }

    /**
     * Handler that refreshes the preferences once the result of a payment update arrives.
     */
    private static class PaymentUpdateHandler extends Handler {
        /**
         * A weak reference lets a queued message run without keeping a destroyed fragment alive.
         */
        private final WeakReference<SettingsPreferenceFragment> settings;

        PaymentUpdateHandler(SettingsPreferenceFragment imgFrag) {
            settings = new WeakReference<SettingsPreferenceFragment>(imgFrag);
        }

        @Override
        public void handleMessage(Message m) {
            SettingsPreferenceFragment settingsFrag = settings.get();
            if (settingsFrag == null)
                return;
            // The dialog is dismissed and the orientation released before the result is examined,
            // so this happens on every outcome.
            settingsFrag.dismissDialog();
            settingsFrag.stopOrientation(false);
            Bundle b = m.getData();
            String callbackString = b.getString("result");
            AppLogger.log(IDriveApplication.getInstance(), "handleMessage from settings" + callbackString);
            // Both branches make the same two calls; only their order differs.
            if (callbackString.equalsIgnoreCase("SUCCESS")) {
                try {
                    settingsFrag.hideUpgradeIcon(true);
                    settingsFrag.changepreference();

                } catch (Exception e) {
                    AppLogger.log(IDriveApplication.getInstance(), "PaymentUpdateHandler from settings exception1------>" + e);
                    e.printStackTrace();
                }
            } else {
                try {
                    settingsFrag.changepreference();
                    settingsFrag.hideUpgradeIcon(true);
                } catch (Exception e) {
                    AppLogger.log(IDriveApplication.getInstance(), "PaymentUpdateHandler from settings exception2---->" + e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An {@link AsyncTask} subclass that checks whether the user has an IDrive Sync account.
     */
    public class SyncCheckTask extends AsyncTask<Void, Void, Void> {
        String result;
        Context myCon;

        SyncCheckTask(Context con) {
            myCon = con;
        }

        @Override
        protected Void doInBackground(Void... params) {
            result = SyncCheck();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result1) {
            super.onPostExecute(result1);
            String response, idrive_sync_server_address, pns;
            Hashtable<String, String> syncResult = null;
            // The parsed result is applied only while the fragment is attached and has an
            // activity. Otherwise the result is dropped.
            if (isAdded() && activity != null) {
                if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    Utility.showLongToast(mContext, mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

                } else {
                    XMLParser parser = new XMLParser(23, mContext);
                    parser.parseDocument(result);
                    response = parser.getResponse();

                    if (response.equalsIgnoreCase("SUCCESS")) {
                        String desc = parser.getDescription();
                        // Credentials are stored only for "ACCOUNT EXISTS"; any other description
                        // under SUCCESS changes nothing.
                        if (desc.equals("ACCOUNT EXISTS")) {
                            syncResult = parser.getAttributes();
                            String idrive_sync_username = syncResult.get("username");
                            String idrive_sync_password = syncResult.get("password");
                            idrive_sync_server_address = syncResult.get("idrive_sync_server_address");
                            pns = syncResult.get("pns");
                            SharedPreferences myPref = myCon.getSharedPreferences("IDrivePrefFile",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor spe = myPref.edit();
                            spe.putString("syncEnabled", "YES");
                            spe.putString("idrivesync_username", idrive_sync_username);
                            spe.putString("idrivesync_password", idrive_sync_password);
                            spe.putString("idrive_sync_server_address", idrive_sync_server_address);
                            spe.putString("pns_server", pns);
                            spe.commit();
                            // The static copy mirrors the stored preference and is shared by every
                            // instance of this fragment in the process.
                            syncEnabled = "YES";
                            // The sync quota is fetched only once a sync account is confirmed and
                            // its server address has been saved.
                            getSyncQuota();
                        }
                    } else if (response.equalsIgnoreCase("ERROR")) {
                        Toast.makeText(mContext, response, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * An {@link AsyncTask} subclass that retrieves the account details of the user.
     */
    public class LoginTask extends AsyncTask<String, Void, Void> {
        SettingsPreferenceFragment activity;
        private String strResult;

        LoginTask(SettingsPreferenceFragment activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialogFromFragment(1);
            stopOrientation(true);
        }

        @Override
        protected Void doInBackground(String... params) {
            // When offline, the no-internet message is stored in the result field, so
            // onLoginTaskCompleted sees both cases through getResult().
            if (Utility.isOnline1(mContext))
                strResult = getAccountDetails();
            else
                strResult = mContext.getResources().getString(
                        R.string.NO_INTERNET_CONNECTION);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded() && activity != null) {
                activity.onLoginTaskCompleted();
            }
        }

        public String getResult() {

            return strResult;

        }

        /**
         * Lets the completion callback be pointed at another fragment instance while the task
         * runs.
         */
        public void setActivity(SettingsPreferenceFragment activitynew) {
            activity = activitynew;
        }
    }

    /**
     * An {@link AsyncTask} subclass that retrieves the IDrive Sync quota of the user.
     */
    private class GetSyncQuotaTask extends AsyncTask<Void, Void, Void> {
        private SettingsPreferenceFragment activitnew;
        private String syncResult;

        public GetSyncQuotaTask(SettingsPreferenceFragment activity1) {
            activitnew = activity1;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            syncResult = getSyncAccQuota();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded() && activitnew != null) {
                activitnew.onSyncQuotaTaskCompleted();
            }
        }

        public String getResult() {
            return syncResult;
        }
    }

    /**
     * An {@link AsyncTask} subclass to start a thread for retrieving Idrive quota of user.
     */
    private class GetQuotaTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<SettingsPreferenceFragment> activity;
        private String resultIdriveQuota;

        public GetQuotaTask(SettingsPreferenceFragment activity1) {
            activity = new WeakReference<SettingsPreferenceFragment>(activity1);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            SettingsPreferenceFragment settingsFrag = activity.get();
            // If the fragment has already been collected, no request is made and the result stays
            // null.
            if (settingsFrag == null)
                return null;
            if (Utility.isOnline1(mContext))
                resultIdriveQuota = getAccQuota(mContext);
            else
                resultIdriveQuota = mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            SettingsPreferenceFragment settingsFrag = activity.get();
            if (settingsFrag == null)
                return;
            super.onPostExecute(result);
            if (settingsFrag.isAdded() && activity != null) {
                settingsFrag.onQuotaTaskCompleted();
            }
        }

        public String getResult() {
            return resultIdriveQuota;
        }
    }

    /**
     * An {@link AsyncTask} subclass that changes the IDrive password.
     */
    private class ChangePassTask extends AsyncTask<String, Void, Void> {
        private SettingsPreferenceFragment activity;
        private String changePwdResult;

        public ChangePassTask(SettingsPreferenceFragment activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialogFromFragment(1);
        }

        @Override
        protected Void doInBackground(String... params) {
            // params must hold at least two elements, passed to changePassword in order.
            if (Utility.isOnline1(mContext))
                setResult(changePassword(params[0], params[1]));
            else
                changePwdResult = mContext.getResources().getString(
                        R.string.NO_INTERNET_CONNECTION);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed even when the fragment is detached, but the completion
            // handler runs only while it is attached.
            dismissDialog();
            if (isAdded() && activity != null) {
                onChangePasswordTaskCompleted();
            }
        }

        public void setResult(String result) {

            changePwdResult = result;

        }

        public String getResult() {
            return changePwdResult;
        }
    }
}
