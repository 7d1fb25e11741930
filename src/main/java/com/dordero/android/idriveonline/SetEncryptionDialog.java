/*
 * Lets the user pick default or private encryption for the account whose server, username and
 * password are already saved in shared preferences. The default button stages config flags and
 * runs EncTask, which checks connectivity and calls configureAccount with an empty key.
 * configureAccount posts the credentials through OpenHttpConnectionForEncConfig, parses the reply
 * and commits config on SUCCESS. The result string then reaches onEncDefaultTaskCompleted on the
 * UI thread, which either finishes the activity and opens the next screen or shows an error toast.
 * The private button closes this dialog and opens PrivEncryptionDialog; cancelling without a
 * committed config clears the stored state.
 */
package com.dordero.android.idriveonline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.sharelist.ShareListActivity;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.SyncConfigurationTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;
import com.dordero.android.workmanager.UtilityWorkManager;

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

public class SetEncryptionDialog extends IDriveDialogFragment implements View.OnClickListener

{

    /**
     * Application context captured in onCreateView; background work reads resources and
     * preferences through it, so a task can only start after the view exists.
     */
    private Context mContext;
    private InputStream in;
    private ByteArrayOutputStream bout;
    HttpsURLConnection httpConn;
    private String strUsername = "", strPassword = "";
    private String encType = "";
    int ido;
    RelativeLayout mainLayout;
    ScrollView mainScrollView;
    ProgressDialog myProgressDialog;
    private View oView;
    /**
     * Editor opened in onCreateView; the default-button click stages values into it without
     * committing, and configureAccount commits everything staged here only on a SUCCESS reply.
     */
    private SharedPreferences.Editor editor;
    private XMLParser parser;
    private String strResponse;
    private String strStatus;
    private SharedPreferences settings;
    String strErrorMessage = "";
    Dialog myStatusDialog = null;
    private String strEvsServerName;
    String encPassword = "";
    String strValue = "";
    private String strSyncEnabled = "";
    /**
     * Read by onCancel: when true, the saved username and password survive cancelling because the
     * private-key dialog still needs them.
     */
    boolean privateEncClicked = false;
    /**
     * Kept so onEncDefaultTaskCompleted can fetch the result string after the task finishes.
     */
    EncTask enctask;

    @Override
    public void onCreate(Bundle savedInstanceState)

    {

        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.custom_Theme_Dailog);
        // Retaining the instance keeps enctask and the other fields alive across configuration
        // changes, so a running task can still report to this fragment.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)

    {

        mContext = getActivity().getApplicationContext();
        editor = getActivity().getSharedPreferences("IDrivePrefFile", 0).edit();
        oView = inflater.inflate(R.layout.encryption, container, false);
        // getDialog() is null when the fragment is shown embedded rather than as a dialog, so the
        // cancel settings apply only in dialog mode.
        if (getDialog() != null) {
            this.getDialog().setCancelable(true);
            // Back cancels the dialog (running onCancel), but touching outside does not.
            this.getDialog().setCanceledOnTouchOutside(false);

        }

        Button btnDefaultEnc = (Button) oView.findViewById(R.id.id_default_enc);
        Button btnPrivateEnc = (Button) oView.findViewById(R.id.id_private_enc);
        btnDefaultEnc.setOnClickListener(this);
        btnPrivateEnc.setOnClickListener(this);
        return oView;

    }

    public void onClick(View v) {
        final int i = v.getId();

        switch (i) {
            case R.id.id_default_enc:
                // An empty key is how default encryption is requested; configureAccount maps "" to
                // enctype "default" and omits pvtkey.
                String strParams[] = { "" };
                // These values are staged only; if the request fails they are never committed, so
                // onCancel and the error branch still see the old stored configstatus.
                editor.putString("configstatus", "set");
                editor.putString("configtype", "default");
                enctask = new EncTask(this);
                // On API 14 and above the task runs on the thread pool executor; older versions
                // use plain execute.
                if (Build.VERSION.SDK_INT >= 14)
                    enctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strParams);
                else
                    enctask.execute(strParams);
                break;

            case R.id.id_private_enc:
                // Must be set before cancel(), because cancelling calls onCancel synchronously and
                // that method uses this flag to decide whether to wipe the credentials.
                privateEncClicked = true;
                if (getDialog() != null) {

                    getDialog().cancel();
                }
                PrivEncryptionDialog alertPassword =
                            new PrivEncryptionDialog();
                // Forwards the same arguments (such as a share id) so the private-key flow can
                // route the user the same way this dialog would.
                alertPassword.setArguments(getArguments());
                alertPassword.show(getFragmentManager(), "dialog");
                break;

        }
    }

    // -------***********************---configure account service to set
    // encryption--------------***********************************//
    private String configureAccount(String encryptionkey) {
        // Returns the server response "SUCCESS" on success, an error message otherwise, or "" when
        // the reply is unrecognised (for example an invalid server address) or mContext is null;
        // "" ends up as the generic ERROR toast.
        String strResult = "";
        if (mContext != null) {
            settings = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            // Falls back to the field's current value when no server name is stored.
            strEvsServerName = settings.getString("servername", strEvsServerName);
            String strUrl = "https://" + strEvsServerName + "/sc/evs/configureAccount";
            strUsername = settings.getString("username", strUsername);
            strPassword = settings.getString("password", strPassword);
            // Example: configureAccount("") sets encType "default"; any non-empty key sets
            // "private".
            if (encryptionkey.equalsIgnoreCase("")) {
                encType = "default";
            } else {
                encType = "private";
            }
            settings.getString("dedup", "no");
            try {

                in = OpenHttpConnectionForEncConfig(strUrl, strUsername, strPassword, encType, encryptionkey);

                bout = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int size = 0;
                // read returns -1 at end of stream, so this copies the whole (possibly gunzipped)
                // body in 1024-byte chunks.
                while ((size = in.read(buffer)) >= 0) {
                    bout.write(buffer, 0, size);
                }

                byte[] strByte = bout.toByteArray();

                // Create the string from the ByteArrayOutputStream object
                strStatus = new String(strByte, "UTF-8");

                // A blank body is reported as no response instead of being handed to the parser.
                if (strStatus.trim().equals("")) {
                    return mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                }

                parser = new XMLParser(8, getActivity().getApplicationContext());
                parser.parseDocument(strStatus);

                strResponse = parser.getResponse();
                // The comparison is exact and case-sensitive here, while the caller later compares
                // case-insensitively.
                if (strResponse.equals("SUCCESS")) {
                    editor.putString("advertising_id", Utility.getDeviceID(getActivity().getApplicationContext()));
                    editor.putString("configstatus", "set");
                    editor.putString("configtype", encType);
                    editor.putBoolean("isbackup", false);
                    editor.putBoolean("isbackupallfrag", false);
                    editor.commit();

                    // For default encryption this stores the empty string as the private key.
                    Utility.setEncryptedPvtKey(getActivity().getApplicationContext(), encryptionkey);
                    return strResponse;
                } else if (strResponse.indexOf("INVALID SERVER ADDRESS") != -1) {

                    getServerThreadCall();
                } else if (strResponse.equalsIgnoreCase("error")) {
                    strResult = mContext.getResources().getString(R.string.ERROR_INVALID_ENCRYPTION_KEY);

                }

            } catch (IOException e) {

                // String.valueOf turns a null message into "null", so the contains check never
                // throws.
                if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                    // This literal is matched by onEncDefaultTaskCompleted to show the maintenance
                    // toast; the two must stay in step.
                    strResult = "ACCOUNT IS UNDER MAINTENANCE";
                } else {
                    strResult = mContext.getResources().getString(R.string.server_error_connection_msg);
                }

            } catch (Exception e) {

                // Any other failure, such as a parser error, becomes the generic exception
                // message.
                strResult = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
            } finally {
                // Runs even after the early returns above; any exception while closing, including
                // when a stream was never created, is swallowed so it cannot replace the result.
                try {
                    in.close();
                    bout.close();
                    httpConn = null;
                } catch (Exception e) {
                }
            }
        }
        return strResult;
    }


    /**
     * Builds a form-encoded POST body, sends it over HTTPS and returns the response stream,
     * unwrapped from gzip when the server says so; the caller reads and closes it.
     */
    private InputStream OpenHttpConnectionForEncConfig(String urlString, String uid, String pwd, String enctype, String enckey) throws IOException

    {
        InputStream in = null;
        String postParameters = "";

        try {
            postParameters =
                        "uid=" +
                                    URLEncoder.encode(uid, "UTF-8") +
                                    "&pwd=" +
                                    URLEncoder.encode(pwd, "UTF-8") +
                                    "&enctype=" +
                                    URLEncoder.encode(enctype, "UTF-8");

            // The private key is only sent for private encryption; default requests carry just
            // uid, pwd and enctype.
            if (enctype.equalsIgnoreCase("private")) {
                postParameters = postParameters + "&pvtkey=" + URLEncoder.encode(enckey, "UTF-8");
            }

            URL url = new URL(urlString);
            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

            try {
                // Certificate setup failures become IOExceptions; configureAccount then reports
                // them as a server connection error, since their message does not contain
                // "Connection refused".
                httpConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
            } catch (CertificateException e1) {

                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e1) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e1) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e1) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            httpConn.setRequestMethod("POST");

            // Asking for gzip is why the response encoding is checked below before the stream is
            // returned.
            httpConn.setRequestProperty("Accept-Encoding", "gzip");

            // adding user agent header
            httpConn.setRequestProperty("User-Agent",
                        "IDriveOnline-Android" + "(" + Utility.getVersionName(mContext) + ")");

            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);

            // Writing the body before getInputStream matters: getInputStream sends the request and
            // reads the reply, after which the body can no longer be written.
            DataOutputStream dos = new DataOutputStream(httpConn.getOutputStream());
            dos.writeBytes(postParameters);

            dos.flush();
            dos.close();

            in = httpConn.getInputStream();

            String encoding = httpConn.getContentEncoding();

            // Wrapped only when the Content-Encoding header is gzip; otherwise the raw stream is
            // returned.
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

        }
        catch (IOException e) {
            // The message is kept so configureAccount can test it for "Connection refused"; a null
            // message is replaced with the connection-error text.
            String err = e.getMessage();
            if (err != null) {
                throw new IOException(err);
            } else {
                throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
            }
        }

        return in;
    }

    /**
     * Runs configureAccount off the UI thread and keeps its result string; the completed flag and
     * fragment reference let the result be delivered again through setActivity.
     */
    private class EncTask extends AsyncTask<String, Void, Void> {
        private String strResult = "";

        public String getResult() {
            return this.strResult;
        }

        private boolean completed;
        private SetEncryptionDialog oTitlesFragment;

        private EncTask(SetEncryptionDialog oTitlesFragment) {
            this.oTitlesFragment = oTitlesFragment;
        }

        @Override
        protected void onPreExecute() {
            // Shows a progress fragment under the tag "dialog", which removedialog later looks up
            // and dismisses.
            SetEncryptionDialog.this.showDialog(1);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Offline devices skip the request entirely and get the no-internet message as the
            // result.
            if (Utility.isOnline1(mContext)) {
                strResult = SetEncryptionDialog.this.configureAccount(params[0]);
            } else {
                strResult = mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Set before notifying so a later setActivity call still redelivers a finished result.
            this.completed = true;
            notifyActivityTaskCompleted();
        }

        private void setActivity(SetEncryptionDialog oTitlesFragment) {
            this.oTitlesFragment = oTitlesFragment;
            if (this.completed) {
                notifyActivityTaskCompleted();
            }

        }

        /**
         * Does nothing while no fragment is attached.
         */
        private void notifyActivityTaskCompleted() {
            if (oTitlesFragment != null) {
                oTitlesFragment.onEncDefaultTaskCompleted();
            }
        }
    }

    private void onEncDefaultTaskCompleted() {

        // Dismisses the progress fragment first so it does not outlive either outcome.
        removedialog();
        String strFinalResponse = enctask.getResult();
        Bundle bundle = this.getArguments();

        // Case-insensitive, so "SUCCESS" from configureAccount matches; every other string,
        // including "", goes to the error branch.
        if (strFinalResponse.equalsIgnoreCase("SUCCESS"))

        {
            if (getActivity() != null) {
                UtilityWorkManager.getDeviceIDForDuplicateCheck(getActivity().getApplicationContext());

                SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
                String strSyncEnabled = settings.getString("syncEnabled", "NO");
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("launchfromdevicefragmentdedup", true);
                editor.apply();
                // Sync configuration runs only when the stored syncEnabled flag is "YES"; the
                // default is "NO".
                if (strSyncEnabled.equalsIgnoreCase("YES")) {
                    new SyncConfigurationTask(getActivity().getApplicationContext()).
                                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
                if (this.getDialog() != null) {
                    this.getDialog().cancel();
                }
                // finish() only schedules the activity's end, so getActivity() still works for the
                // preference writes and startActivity calls below.
                getActivity().finish();
                SharedPreferences settings_new =
                            getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), 0);
                SharedPreferences.Editor editorset = settings_new.edit();
                // Counts are reset in the per-user preferences file, not the shared one used
                // above.
                editorset.putString("photoscountinaccount", "0");
                editorset.putString("videoscountinaccount", "0");
                editorset.commit();
                // Example: no arguments, or arguments whose shareid is null or "", open the backup
                // screen with isfromsignup; a shareid such as "abc" opens the share list for it
                // instead.
                if (bundle == null) {
                    Intent myIntent = new Intent(getActivity().getApplicationContext(), BackupallActivtiy_New.class);
                    myIntent.putExtra("isfromsignup", true);
                    startActivity(myIntent);

                } else {
                    String strShareID = bundle.getString("shareid");
                    bundle.getBoolean("isfrombrowser");
                    if (!(strShareID != null && !strShareID.equals(""))) {
                        Intent myIntent = new Intent(getActivity().getApplicationContext(), BackupallActivtiy_New.class);
                        myIntent.putExtra("isfromsignup", true);
                        startActivity(myIntent);

                    } else {
                        Intent myInt =
                                    new Intent(getActivity().getApplicationContext(), ShareListActivity.class);
                        myInt.putExtra("shareid", strShareID);
                        myInt.putExtra("isfrombrowser", true);
                        startActivity(myInt);

                    }
                }

            }

        } else {
            // If an error occurred
            if (getActivity() != null) {
                if (getDialog() != null) {
                    getDialog().cancel();
                }
                SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
                String strConfigStatus = settings.getString("configstatus", "");
                SharedPreferences.Editor editor = settings.edit();
                // If the config was never committed as "set", the stored username is cleared, so
                // the account is not treated as configured.
                if (!strConfigStatus.equalsIgnoreCase("set")) {
                    editor.putString("username", "");
                    editor.commit();
                }

                // Matches the literal set in configureAccount's IOException branch.
                if (strFinalResponse.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    Utility.showLongToast(getActivity().getApplicationContext(), mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (strFinalResponse.equalsIgnoreCase(mContext.getResources().getString(R.string.server_error_connection_msg))) {
                    Utility.showToast(getActivity().getApplicationContext(), mContext.getResources().getString(R.string.server_error_connection_msg));
                // This check continues the chain above, so only a result matching none of the
                // checks shows the generic ERROR toast.
                } else if (strFinalResponse.equalsIgnoreCase(mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
                    Utility.showToast(getActivity().getApplicationContext(), mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION));
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), mContext.getResources().getString(R.string.ERROR), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Shows the progress fragment under the tag "dialog"; EncTask passes id 1.
     */
    void showDialog(int id) {
        MyDialogFragment newFragment = new MyDialogFragment(id);
        newFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Dismisses whatever fragment is registered under "dialog"; exceptions from the lookup or
     * dismissal are printed instead of propagated.
     */
    public void removedialog() {
        try {
            DialogFragment newFragment =
                        (DialogFragment) getFragmentManager().findFragmentByTag("dialog");

            if (newFragment != null) {
                newFragment.dismiss();
            }
        }   catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup and dismissal as removedialog, but any exception propagates to the caller.
     */
    public void removeprivatedialog() {

        DialogFragment newFragment =
                    (DialogFragment) getFragmentManager().findFragmentByTag("dialog");

        if (newFragment != null) {
            newFragment.dismiss();
        }
    }

    /**
     * Runs the server-address lookup on a new thread with the saved credentials; the current
     * configure attempt does not wait for it and still returns "".
     */
    private void getServerThreadCall() {
        Runnable runnable = new Runnable() {
            public void run() {

                SharedPreferences settings =
                            getActivity().getSharedPreferences("IDrivePrefFile",
                                        Context.MODE_PRIVATE);
                String strUser = settings.getString("username", "");
                String strPwd = settings.getString("password", "");
                HttpUtils.getServerAddress(strUser, strPwd, getActivity().getApplicationContext(), false);
            }
        };

        Thread mythread = new Thread(runnable);
        mythread.start();

    }

    /**
     * Runs for back presses and for the cancel() calls in this class. When configstatus was never
     * committed as "set", it clears config type and encpassword, and also the credentials unless
     * private encryption was chosen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
        String strConfigStatus = settings.getString("configstatus", "");
        if (!strConfigStatus.equalsIgnoreCase("set")) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("configstatus", "");
            editor.putString("configtype", "");
            editor.putString("encpassword", "");
            if (!privateEncClicked) {
                editor.putString("username", "");
                editor.putString("password", "");
            }

            editor.commit();
        }

    }

    /**
     * Exceptions thrown by the superclass during destruction are printed instead of crashing.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroyView() {
        // For a retained dialog, clearing the dismiss message stops the view teardown during a
        // configuration change from dismissing the dialog.
        if (getDialog() != null && getRetainInstance()) { getDialog().setDismissMessage(null); }
        super.onDestroyView();
    }

    /**
     * Returns the default dialog; the no-title style and theme set in onCreate are applied to it.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        return dialog;
    }
}
