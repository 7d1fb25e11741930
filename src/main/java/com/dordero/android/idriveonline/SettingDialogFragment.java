/*
 * Shows the account settings dialog. It fills the username, plan, app version and any cached quota
 * from the login preference file, then starts a background task that posts the stored credentials
 * to the account-info endpoint, writes the returned quota fields back to preferences, and redraws
 * the quota text or reacts to the server's error string. Row clicks toggle the cellular-upload
 * preference, open password change or help, let the user pick a mail client for a problem report,
 * or fetch a token and open the upgrade page in a browser. Pending tasks are cancelled when the
 * view is destroyed, and the instance is retained across configuration changes.
 */
package com.dordero.android.idriveonline;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ChangeUploadNetworkDialog;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.HttpUtils;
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

import javax.net.ssl.HttpsURLConnection;

/**
 * Besides handling row clicks, it receives the upgrade token from GetTokenTask, the web-login
 * callback from the upgrade dialog, and the chosen mail-client intent from the export dialog.
 */
public class SettingDialogFragment extends IDriveDialogFragment implements View.OnClickListener, GetTokenTask.GetTokenTaskInterface, UpgradeDialogFragment.ConfirmationDialogFragmentInterface, ExportDialogFragment.ExportInterface {

    private String strSyncEnabled = "";
    private TextView text_username, text_plan, text_userquota, text_appversion;
    private ImageButton but_logout;
    private RelativeLayout tablerow_changePassword, tablerow_changeNetwork, tablerow_help, tablerow_reportProblem, tablerow_upgradeAccount;
    private View dialogView;
    private SharedPreferences settings;
    private SharedPreferences settings_new;
    private Context mContext;
    private GetQuotaTask getQuotaTask;
    private CheckBox checkBox_Cellular;
    private String content;
    /**
     * These are read from preferences in onCreateView; totalQuota and usedQuota are then
     * overwritten by their formatted display strings.
     */
    String totalQuota = "", username = "", password = "", usedQuota = "", appVersion, accountType = "", plan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the getQuotaTask and getTokenTask references across
        // rotation, so onDestroyView can still cancel them.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity().getApplicationContext();

        // The shared login preference file holds the username, password, server name and cached
        // quota that later steps read.
        settings = (getActivity().getSharedPreferences("IDrivePrefFile", 0));

        if (getDialog() != null) {
            getDialog().setTitle(R.string.settings);
            getDialog().setCancelable(true);
            getDialog().setCanceledOnTouchOutside(false);
        }

        dialogView = inflater.inflate(R.layout.accountinfo, container, false);

        text_username = (TextView) dialogView.findViewById(R.id.id_username_val);
        text_plan = (TextView) dialogView.findViewById(R.id.id_plan_val);
        text_userquota = (TextView) dialogView.findViewById(R.id.id_usedquota_val);
        text_appversion = (TextView) dialogView.findViewById(R.id.id_appversion_val);
        but_logout = (ImageButton) dialogView.findViewById(R.id.btn_logout);
        tablerow_changePassword = (RelativeLayout) dialogView.findViewById(R.id.id_row_changepwd);
        tablerow_changeNetwork = (RelativeLayout) dialogView.findViewById(R.id.id_row_uploadnetwork);
        tablerow_upgradeAccount = (RelativeLayout) dialogView.findViewById(R.id.id_row_upgrade_acct);
        tablerow_help = (RelativeLayout) dialogView.findViewById(R.id.id_row_help);
        checkBox_Cellular = (CheckBox) dialogView.findViewById(R.id.checkbox_cellular);
        tablerow_reportProblem = (RelativeLayout) dialogView.findViewById(R.id.id_row_reportproblem);

        but_logout.setOnClickListener(this);
        tablerow_changePassword.setOnClickListener(this);
        tablerow_changeNetwork.setOnClickListener(this);
        tablerow_upgradeAccount.setOnClickListener(this);
        tablerow_help.setOnClickListener(this);
        tablerow_reportProblem.setOnClickListener(this);

        // The default is the empty accountType field, so a missing key keeps the upgrade row
        // visible.
        accountType = settings.getString("accounttype", accountType);
        if (accountType.equalsIgnoreCase("S")) {

            /* no upgrade option for this account type */
            tablerow_upgradeAccount.setVisibility(View.GONE);
        }

        /*set username which is stored in preference */
        username = settings.getString("username", "");
        text_username.setText(username);

        /*set plan which is stored in preference */
        plan = settings.getString("playtype", "");
        text_plan.setText(plan);

        appVersion = Utility.getVersionName(getActivity().getApplicationContext());
        text_appversion.setText(appVersion + "");

        totalQuota = settings.getString("totalquota", "");
        usedQuota = settings.getString("usedquota", "");


        // The second preference file is per user, named from the username, and holds upload
        // settings such as "UploadMethod".
        settings_new = (getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), 0));
        boolean bAutoCameraBackup = settings_new.getBoolean("Autocameraupload", false);

        String uploadNetwork = settings_new.getString("UploadMethod", "");
        // contains("data") matches the "wifi+data" value written by onClick; "wifi" or a missing
        // value leaves the box unchecked.
        if (uploadNetwork.contains("data"))
            checkBox_Cellular.setChecked(true);
        else
            checkBox_Cellular.setChecked(false);

        /* hide upload network row if the device has no SIM support */
        if (!Utility.whetherDeviceSupportsSim(getActivity().getApplicationContext())) {
            tablerow_changeNetwork.setVisibility(View.GONE);
        }

        // An empty or "0" total counts as no cached quota; otherwise both values are formatted and
        // joined with the localized "of" text between them.
        if (totalQuota.equals("") || totalQuota.equals("0")) {

            /* no stored quota yet; show loading until the quota task finishes */
            text_userquota.setText(R.string.MESG_LOADING);
        } else {
            totalQuota = Utility.getTotalQuota(totalQuota);
            usedQuota = Utility.getFileSizeForSettings(usedQuota);

            /* used quota of total quota */
            text_userquota.setText(usedQuota + getResources().getString(R.string.of) + totalQuota);
        }

        // The task starts on every view creation, after the cached text is shown, so
        // onQuotaTaskCompleted replaces that text once the server answers.
        getQuotaTask = new GetQuotaTask(this);
        // API 14 and later run the task on the pool executor; older versions use plain execute.
        if (Build.VERSION.SDK_INT >= 14)
            getQuotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            getQuotaTask.execute();

        return dialogView;
    }

@Override
    public void onDestroyView() {
        // The quota task is cancelled and dropped; the next onCreateView creates a new one.
        if (getQuotaTask != null) {
            getQuotaTask.cancel(true);
            getQuotaTask = null;
        }
        // The token task is cancelled and its callback cleared with setActivity(null), but the
        // field keeps the reference.
        if (getTokenTask != null) {
            getTokenTask.cancel(true);
            getTokenTask.setActivity(null);
        }

        Dialog dialog = getDialog();
        // keep the retained dialog from being dismissed on rotation
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // The checkbox has no listener of its own; clicks on its row change it in the
        // uploadnetwork case.
        int id = view.getId();
        switch (id) {
            case R.id.btn_logout:
                showlogoutConfirmDialog();
                break;
            case R.id.id_row_uploadnetwork:

                // The click flips the checkbox and commits the matching value right away: a
                // checked box becomes unchecked and stores "wifi", an unchecked one becomes
                // checked and stores "wifi+data".
                SharedPreferences.Editor prefEditor = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), 0).edit();

                if (checkBox_Cellular.isChecked()) {
                    checkBox_Cellular.setChecked(false);
                    prefEditor.putString("UploadMethod", "wifi");
                    prefEditor.commit();
                } else {
                    checkBox_Cellular.setChecked(true);
                    prefEditor.putString("UploadMethod", "wifi+data");
                    prefEditor.commit();
                }
                break;
            case R.id.id_row_changepwd:
                showPasswordDialog();
                break;
            case R.id.id_row_upgrade_acct:
                launchUpgradeAccountTask();
                break;
            case R.id.id_row_help:
                showHelp();
                break;
            case R.id.id_row_reportproblem:
                showReportProblem();
                break;
        }
    }

    GetTokenTask getTokenTask;
    String strOldAccountToken;

    /**
     * The dialog tagged "upgrade" is shown before the token request; onGetTokenTaskCompleted
     * removes it by that tag whatever the result.
     */
    void launchUpgradeAccountTask() {
        showUpgradeDialog(0);

        getTokenTask = new GetTokenTask(getActivity().getApplicationContext(), this);
        if (Build.VERSION.SDK_INT >= 14)
            getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upgrade");
        else
            getTokenTask.execute("upgrade");
    }

    /**
     * Completion is routed back through the fragment, which reads getResult() from its own
     * getQuotaTask field; the result stays null, becomes "SUCCESS", or holds an error message.
     */
    private class GetQuotaTask extends AsyncTask<Void, Void, Void> {

        private SettingDialogFragment activity;
        private String result;

        public GetQuotaTask(SettingDialogFragment activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // When offline, the no-internet string becomes the result, and it is toasted by the
            // final else branch of onQuotaTaskCompleted.
            if (Utility.isOnline1(mContext))
                result = getAccQuota();
            else
                result = mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);

            return null;
        }

        @Override
        protected void onPostExecute(Void agr0) {
            super.onPostExecute(agr0);

            if (activity != null)
                activity.onQuotaTaskCompleted();
        }

        public String getResult() {
            return result;
        }
    }

    private void showPasswordDialog() {
        ChangePasswordDialogFragment confirmationFragment = new ChangePasswordDialogFragment();
        confirmationFragment.show(getFragmentManager(), "dialog");

    }

    private void showNetworkChangeDialog() {
        ChangeUploadNetworkDialog changeNetworkDialog = new ChangeUploadNetworkDialog();
        changeNetworkDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * The quota task is cancelled before the dialog is dismissed so it can't report into a closing
     * dialog; the logout confirmation is then shown under the "dialog" tag.
     */
    private void showlogoutConfirmDialog() {

        if (getQuotaTask != null) {
            getQuotaTask.cancel(true);
            getQuotaTask = null;
        }
        dismiss();

        MyDialogfileFragment confirmationFragment = new MyDialogfileFragment(15);
        confirmationFragment.show(getFragmentManager(), "dialog");
    }


    private void showHelp() {
        // The settings dialog is dismissed before the help activity is started.
        dismiss();
        startActivity(new Intent(getActivity(), MyHelpActivity.class));
    }

    private void showReportProblem() {

        if (Utility.isOnline(getActivity().getApplicationContext())) {
            // The report text is built now and kept in the content field;
            // doSomethingWithReceivedIntent sends it once the user has chosen a mail client.
            content = generateContent();

            /* let the user pick a mail client, then send the mail */
            Bundle bundle = new Bundle();
            // These arguments go to ExportDialogFragment, whose choice comes back through
            // doSomethingWithReceivedIntent.
            bundle.putString("mail", "yes");
            showExportDialog(bundle);

        } else Utility.showToast(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(mContext));
    }

    /**
     * Builds HTML lines joined by "<br>", for example "UserName : name<br>Version : 1.0<br>Android
     * Api Level : 21<br>Model Name : device<br>".
     */
    private String generateContent() {
        StringBuilder builder = new StringBuilder();

        SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
        builder.append("UserName : " + pref.getString("username", "") + "<br>");
        builder.append("Version : " + appVersion + "<br>");
        builder.append("Android Api Level : " + android.os.Build.VERSION.SDK_INT + "<br>");
        builder.append("Model Name : " + android.os.Build.MODEL + "<br>");
        return builder.toString();
    }

    /**
     * The intent is pinned to the chosen client through setComponent, and Html.fromHtml turns the
     * "<br>" lines into line breaks; if no activity can handle the intent, a toast is shown
     * instead.
     */
    private void openMailIntent(String content, ComponentName selectedMailClient) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.setComponent(selectedMailClient);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@service.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.MAIL_SUBJECT));
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
        try {
            startActivity(emailIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getApplicationContext().getResources().getString(R.string.NO_EMAIL_CLIENTS_INSTALLED));
        }

    }

    private void gotoLogin() {
        Intent intent = new Intent(getActivity().getApplicationContext(), Signin.class);
        startActivity(intent);
    }


    /**
     * Branch order matters: success redraws the quota, while bad credentials, cancelled, blocked,
     * unconfigured or failed-authentication accounts wipe stored data through deleteAlldata before
     * a toast. An invalid server address starts a refresh, and any unmatched message is toasted as
     * is.
     */
    public void onQuotaTaskCompleted() {

        String errorMsg = getQuotaTask.getResult();

        /* no result when the server address is being refreshed */
        if (errorMsg == null)
            return;

        if (errorMsg.equalsIgnoreCase("SUCCESS")) {
            // getAccQuota has already stored the new values in the login preferences on the
            // background thread, so they are read back here rather than passed through the task.
            String TotalQuota = settings.getString("totalquota", "");
            String UsedQuota = settings.getString("usedquota", "");


            /* format quota values for display */
            TotalQuota = Utility.getTotalQuota(TotalQuota);
            UsedQuota = Utility.getFileSizeForSettings(UsedQuota);

            text_userquota.setText(UsedQuota + getResources().getString(R.string.of) + TotalQuota);

        } else if ((errorMsg.toLowerCase()).indexOf("invalid username or password") != -1 ||
                errorMsg.equalsIgnoreCase("INVALID PASSWORD") || errorMsg.equalsIgnoreCase("INVALID USER")) {
            Utility.deleteAlldata(getActivity());
            Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();

        } else if (errorMsg.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.deleteAlldata(getActivity());
            Toast.makeText(getActivity().getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();

        } else if (errorMsg != null && errorMsg.indexOf("ACCOUNT IS BLOCKED") != -1) {
            Utility.deleteAlldata(getActivity());
            Toast.makeText(getActivity().getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();

        } else if (errorMsg.indexOf("INVALID SERVER ADDRESS") != -1) {

            // Only the server address is refreshed here; this method doesn't request the quota
            // again.
            getServerThreadCall();
        } else if (errorMsg.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (errorMsg.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (errorMsg.indexOf("Your account is temporarily unavailable") != -1) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (errorMsg.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (errorMsg.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {

            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else {
            Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Reads the credentials, posts them, and reads the whole reply into memory. It parses the XML
     * and on success caches quota, file count, plan, end date and plan code in the login
     * preferences. It returns "SUCCESS", an error message, or null when a server-address refresh
     * was started.
     */
    private String getAccQuota() {
        String result = null;
        InputStream isStr = null;
        ByteArrayOutputStream bo = null;

        SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
        String username = pref.getString("username", "");
        String password = pref.getString("password", "");
        String serverAddress = pref.getString("servername", password);
        String encrypt_pwd = pref.getString("encpassword", "");

        /* decrypt the stored private key if present */
        if (encrypt_pwd != null && !encrypt_pwd.equalsIgnoreCase(""))
            encrypt_pwd = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), encrypt_pwd);

        try {

            isStr = OpenHttpConnectionForServerAddress("https://app.service.example/appjsp/AccountInfo.jsp", username, password, encrypt_pwd);

            bo = new ByteArrayOutputStream();

            // The stream is read in 8 KiB chunks until read returns -1; a gzip body is already
            // unwrapped by OpenHttpConnectionForServerAddress.
            byte[] b = new byte[8 * 1024];
            int num;
            while ((num = isStr.read(b)) >= 0) {
                bo.write(b, 0, num);
            }

            byte[] byteArray = bo.toByteArray();
            String xmlString = new String(byteArray, "UTF-8");


            // A blank or whitespace-only body is reported as no response.
            if (xmlString.trim().equals(""))
                result = getResources().getString(R.string.ERROR_NO_RESPONSE);
            else {

                XMLParser parser = new XMLParser(22, getActivity().getApplicationContext());
                parser.parseDocument(xmlString);
                String response = parser.getResponse();
                if (response.equalsIgnoreCase("SUCCESS")) {

                    Hashtable<String, String> ht;
                    ArrayList<Hashtable<String, String>> list = parser.getTotalList();
                    // Only the first record is used, and the preferences are written only when it
                    // has a totalquota, so a partial record keeps the old cached values.
                    if (list != null && list.size() > 0) {
                        ht = list.get(0);

                        String totalQuota = ht.get("totalquota");
                        String usedQuota = ht.get("usedquota");
                        String fileCount = ht.get("fcount");
                        String playType = ht.get("playtype");
                        String endDate = ht.get("enddate");
                        String typeofaccount = ht.get("planCode");
                        if (totalQuota != null) {
                            SharedPreferences.Editor prefeditor = pref.edit();
                            prefeditor.putString("totalquota", totalQuota);
                            prefeditor.putString("usedquota", usedQuota);
                            prefeditor.putString("filecount", fileCount);
                            prefeditor.putString("playtype", playType);
                            prefeditor.putString("enddate", endDate);
                            prefeditor.putString("typeofaccount", typeofaccount);
                            prefeditor.commit();
                        } else
                            result = getResources().getString(R.string.ERROR_NO_RESPONSE);
                    } else
                        result = getResources().getString(R.string.ERROR_NO_RESPONSE);
                    // result is still null only when no error was set above, so this is the single
                    // place where "SUCCESS" is returned.
                    if (result == null)
                        result = "SUCCESS";
                } else if (response.indexOf("INVALID SERVER ADDRESS") != -1) {

                    // result stays null here, which makes onQuotaTaskCompleted return early
                    // without changing the display.
                    getServerThreadCall();
                } else
                    result = parser.getErrorMessage();
            }

        } catch (org.apache.http.client.ClientProtocolException e) {

            result = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {

            // String.valueOf turns a null message into "null", so the contains test can't throw. A
            // refused connection is mapped to the maintenance string, which onQuotaTaskCompleted
            // shows as a long toast.
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {

                result = "ACCOUNT IS UNDER MAINTENANCE";
            } else
                result = getResources().getString(R.string.server_error_connection_msg);
        } catch (Exception e) {

            // Any other failure, such as a parser error, becomes the generic exception message.
            result = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            // Both streams are closed whether the read succeeded or not; an error while closing is
            // only printed.
            try {
                if (isStr != null)
                    isStr.close();
                if (bo != null)
                    bo.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Sends a form-encoded POST over HTTPS with the socket factory from Utility and returns the
     * response stream. Every checked certificate-setup exception is rethrown as an IOException
     * carrying the client-certificate message.
     */
    private InputStream OpenHttpConnectionForServerAddress(String urlServerAddress, String userName, String password, String encryPassword) throws IOException, org.apache.http.client.ClientProtocolException {
        InputStream in = null;

        try {
            if (encryPassword == null)
                encryPassword = "";
            // Each value is URL-encoded, for example a username "a b" is sent as "USERNAME=a+b".
            String urlParameters = "USERNAME=" + URLEncoder.encode(userName, "UTF-8") + "&PASSWORD=" + URLEncoder.encode(password, "UTF-8");
            if (!encryPassword.equals(""))
                urlParameters += "&pvtkey=" + URLEncoder.encode(encryPassword, "UTF-8");

            URL url = new URL(urlServerAddress);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            try {
                urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            }

            urlConnection.setRequestMethod("POST");
            // gzip is requested, but the stream is wrapped in GZIPInputStream only when the
            // response's Content-Encoding says gzip.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // writeBytes keeps only the low byte of each char; after URL encoding every character
            // is ASCII, so the bytes on the wire match the string.
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            in = urlConnection.getInputStream();
            String contentEncoding = urlConnection.getContentEncoding();
            if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip"))
                in = new java.util.zip.GZIPInputStream(in);

        } catch (org.apache.http.client.ClientProtocolException e) {
            throw new org.apache.http.client.ClientProtocolException(e.getMessage());
        } catch (IOException e) {

            // The IOException is rethrown with its message, or with the server-connection text
            // when the message is null.
            String errmessage = e.getMessage();
            if (errmessage != null)
                throw new IOException(errmessage);
            else
                throw new IOException(getResources().getString(R.string.server_error_connection_msg));
        }

        return in;
    }

    /**
     * The task result has the form "STATUS:value", for example "SUCCESS:abc" opens the upgrade
     * page with token abc. A result with no colon is ignored, and for a failure the part after the
     * colon is the message tested below.
     */
    @Override
    public void onGetTokenTaskCompleted(String result) {
        removeUpgradeDialog();

        if (result.indexOf(":") != -1) {
            String tokens[] = result.split(":");
            String token = tokens[1];
            if (tokens[0].equalsIgnoreCase("SUCCESS")) {
                // The token is saved so gotoWebLogin can open the same page later from the upgrade
                // dialog.
                strOldAccountToken = tokens[1];
                gotoUpgradePage(tokens[1]);
            } else if (token.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (token.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else {
                Utility.showToast(getActivity().getApplicationContext(), token);
            }
        }
    }


    public void gotoUpgradePage(String token) {

        // The token is appended unencoded as the query parameter of the upgrade page, which opens
        // in the default browser.
        String url = "https://www.service.example/desktop/Auto?token=" + token;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * An existing fragment tagged "dialog" is detached in the same transaction that shows the
     * export dialog, so only one of them is attached.
     */
    void showExportDialog(Bundle bundle) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
            ft.detach(prev);

        ExportDialogFragment newFragment = new ExportDialogFragment();
        newFragment.setArguments(bundle);
        // This fragment is set as the export dialog's target so the dialog can report the chosen
        // client back to it.
        newFragment.setTargetFragment(this, 4000);

        newFragment.show(ft, "dialog");
    }

    void showUpgradeDialog(int errorMessage) {

        UpgradeDialogFragment upgradeFragment = new UpgradeDialogFragment(errorMessage, this);
        upgradeFragment.show(getFragmentManager(), "upgrade");
    }

    /**
     * Dismisses whatever fragment is tagged "dialog"; any exception, such as a failed cast, is
     * ignored.
     */
    public void removeExportDialog() {
        try {
            DialogFragment dialog = ((DialogFragment) this.getFragmentManager().findFragmentByTag("dialog"));
            if (dialog != null)
                dialog.dismiss();
        } catch (Exception ex) {

        }
    }

    /**
     * The picker is closed first, then the mail is sent to the client named in the returned
     * intent, using the text saved by showReportProblem.
     */
    @Override
    public void doSomethingWithReceivedIntent(Intent intent) {
        removeExportDialog();

        openMailIntent(content, intent.getComponent());
    }

    /**
     * The upgrade dialog is removed through the activity's support fragment manager by its
     * "upgrade" tag, if one is present.
     */
    void removeUpgradeDialog() {
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("upgrade");
        if (prev != null)
            getActivity().getSupportFragmentManager().beginTransaction().remove(prev).commit();
    }

    @Override
    public void gotoWebLogin() {
        // Uses the token that onGetTokenTaskCompleted saved from the last successful request.
        String url = "https://www.service.example/desktop/Auto?token=" + strOldAccountToken;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }


    /**
     * Starts the server-address lookup on a new thread with the stored login credentials and
     * doesn't wait for it; callers don't retry the quota request afterwards.
     */
    private void getServerThreadCall() {

        Runnable serverRunnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences loginPreferences = getActivity().getSharedPreferences("IDrivePrefFile", 0);
                String username = loginPreferences.getString("username", "");
                String password = loginPreferences.getString("password", "");

                HttpUtils.getServerAddress(username, password, getActivity().getApplicationContext(), false);
            }
        };
        Thread thread = new Thread(serverRunnable);

        thread.start();
    }
}
