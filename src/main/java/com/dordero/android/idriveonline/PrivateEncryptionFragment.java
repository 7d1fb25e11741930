/*
 * Collects a private encryption key in a dialog, checks it locally, and sends it to the server on
 * a background task. On success it stores configuration flags and starts dedup and, if enabled,
 * sync. It then closes the host activity and opens either the backup screen or a share list,
 * depending on the "shareid" argument. Control runs onClick → ConfigureAccountTask →
 * configureAccount → postAccountRequest → ResponseParser → onConfigureResult. Typed key text
 * survives recreation through two static fields, and the connection field is shared between the
 * request method and configureAccount's cleanup.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.sharelist.ShareListActivity;
import com.dordero.android.idriveonline.util.ClearableEditText;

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

import androidx.fragment.app.DialogFragment;

import app.upload.UtilityWorkManager;
import app.util.AccountConfigTask;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;
import app.util.ResponseParser;

public class PrivateEncryptionFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Static, so it outlives the fragment instance: written in onSaveInstanceState, restored into
     * the field in onActivityCreated, and blanked in onDestroy.
     */
    private static String savedEncryptionKey;

    private static String savedConfirmKey;

    /**
     * Set true in onAttach and onCreateView; set false after a successful configuration, in
     * onDetach and in onDestroy.
     */
    private static boolean attached = true;


    private View rootView;

    /**
     * Overwritten from preferences in configureAccount before each request, so this initial value
     * is only a fallback default.
     */
    private String username = "";

    private String password = "";

    /**
     * Derived in configureAccount: "default" for an empty key, "private" otherwise.
     */
    private String encryptionType = "";

    /**
     * Application context captured in onCreate, used by the background work and by resource
     * lookups that run after the dialog may be gone.
     */
    private Context appContext;

    /**
     * Null until the first request; it is used as the default when preferences hold no
     * "servername".
     */
    private String serverName;

    Dialog progressDialog = null;

    private ByteArrayOutputStream responseBuffer;

    private InputStream responseStream;

    private String responseBody;

    private ResponseParser respParser;

    private String serverStatus;

    /**
     * Opened by postAccountRequest and disconnected and nulled in configureAccount's finally
     * block, so each request gets a fresh connection.
     */
    HttpsURLConnection connection;

    String encryptionKey = "";

    String confirmKey = "";

    ClearableEditText encryptionField = null;

    ClearableEditText confirmField = null;

    Button confirmBtn = null;

    /**
     * Configuration status read from preferences each time the view is created.
     */
    String enrStatus = "";

    /**
     * Latest task started by onClick; onConfigureResult reads its result, so it must be assigned
     * before the task runs.
     */
    ConfigureAccountTask configureTask;

    /**
     * Wraps configureAccount in a BackgroundTask: it shows progress dialog 1 first, then hands
     * control back to the fragment through onConfigureResult. The result holds "SUCCESS", a
     * user-facing error string, or stays empty when the server status matches no handled branch.
     */
    private class ConfigureAccountTask extends BackgroundTask<String, Void, Void>
    {
        private String result = "";

        private PrivateEncryptionFragment activity;

        private ConfigureAccountTask(PrivateEncryptionFragment activity) {
            this.activity = activity;
        }



        @Override
        protected void onPreExecute() {
            showProgress(1);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Reachability is checked first so no request is attempted offline; the no-connection
            // text then reaches onConfigureResult's toast branch.
            if(AppUtils.isInternetReachable(appContext))
            {
                // params[0] is the trimmed key passed by onClick through executeOn.
                result = configureAccount(params[0]);
            }
            else
            {
                result = appContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }
            return null;
        }

        /**
         * Read by onConfigureResult once the task has completed.
         */
        public String getResult() {
            return this.result;
        }

        @Override
        protected void onPostExecute(Void unused) {
            notifyActivityTaskCompleted();
        }



        private void notifyActivityTaskCompleted() {
            if (null != activity) {
                activity.onConfigureResult();
            }
        }

    }

    /**
     * Builds a form-encoded body and POSTs it over HTTPS using the app's SSL socket factory. It
     * returns the response stream, wrapped for gzip when the server reports gzip encoding. The
     * caller owns and closes the stream, and the connection is kept in a field for the caller to
     * disconnect.
     */
    private InputStream postAccountRequest(String url, String userName,
                                           String password, String encryptionType, String encryptionKey) throws IOException
    {
        try
        {
            // Each value is URL-encoded, e.g. user "a b" and password "x&y" give
            // "uid=a+b&pwd=x%26y&enctype=private", so separators inside values can't split fields.
            String parameters = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&enctype=" + URLEncoder.encode(encryptionType, "UTF-8");
            // The key is sent only for the private type; the default type sends no pvtkey.
            if(encryptionType.equalsIgnoreCase("private"))
            {
                parameters += "&pvtkey=" + URLEncoder.encode(encryptionKey, "UTF-8");
            }

            URL address = new URL(url);
            connection = (HttpsURLConnection) address.openConnection();
            try {
                // All four certificate-setup failures become one IOException with a localized
                // message, so callers handle a single exception type.
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(appContext.getApplicationContext()));
            } catch (CertificateException e) {
                throw  new IOException( appContext.getApplicationContext().getResources().getString( R.string.client_certificate_exception));
            }
            catch (NoSuchAlgorithmException e) {
                throw  new IOException( appContext.getApplicationContext().getResources().getString( R.string.client_certificate_exception));
            }
            catch (KeyStoreException e) {
                throw  new IOException( appContext.getApplicationContext().getResources().getString( R.string.client_certificate_exception));
            }
            catch (KeyManagementException e) {
                throw  new IOException( appContext.getApplicationContext().getResources().getString( R.string.client_certificate_exception));
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(appContext) + ")");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // URL encoding leaves only ASCII characters, so writeBytes, which writes one byte per
            // char, sends the body unchanged.
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(parameters);
            wr.flush();
            wr.close();
            // For HTTP error statuses getInputStream throws, which lands in the catch below.
            InputStream in = connection.getInputStream();
            // Wrapping happens only when the header says gzip, because the server may ignore the
            // Accept-Encoding request.
            String encoding = connection.getContentEncoding();
            in = (encoding != null && encoding.equalsIgnoreCase("gzip")) ? new GZIPInputStream(in) : in;
            return in;
        }
        catch(IOException io)
        {
            // Rethrows with the same message, replacing a null message with the localized
            // connection error so configureAccount's message checks have text to inspect.
            String errorMessage = io.getMessage();
            if(errorMessage != null)
                throw new IOException(errorMessage);
            else
                throw new IOException(getResources().getString(R.string.server_error_connection_msg));

        }
    }

    /**
     * Reads server and credentials from preferences, posts the request, and reads the whole body
     * into a UTF-8 string before parsing it with ResponseParser. The parsed status maps to the
     * result: "SUCCESS" saves state; "error" gives the invalid-key message; an invalid server
     * address starts a resync and leaves the result empty. A refused connection maps to a
     * maintenance marker, other IO errors to the connection message, and anything else to a
     * generic error.
     */
    private String configureAccount(String encKey) {
        SharedPreferences prefs = AppPrefs.getInstance();
        serverName = prefs.getString("servername", serverName);
        // Server name from preferences plus the fixed configure path, always over https.
        String webAddress = "https://" + serverName + "/sc/evs/configureAccount";

        username = prefs.getString("username", username);
        password = prefs.getString("password", password);

        String result = "";
        // onClick rejects empty keys, so when called from this fragment the type is always
        // "private".
        if(encKey.equalsIgnoreCase(""))
            encryptionType = "default";
        else
            encryptionType = "private";

        String dedupStatus = prefs.getString("dedup", "no");

        try
        {
            responseStream = postAccountRequest( webAddress, username, password,
                    encryptionType, encKey);

            responseBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            // read returns -1 at end of stream; any non-negative count, even 0, is appended and
            // the loop continues.
            while ((length = responseStream.read(buffer)) >= 0)
            {
                responseBuffer.write(buffer, 0, length);
            }
            byte data[] = responseBuffer.toByteArray();
            responseBody =  new String(data, "UTF-8");
            // A blank or whitespace-only body returns the no-response message early; the finally
            // block still closes the connection.
            if(responseBody.trim().equals(""))
            {
                result = getResources().getString(R.string.ERROR_NO_RESPONSE);
                return result;
            }
            respParser = new ResponseParser(8, requireActivity().getApplicationContext());
            respParser.parseXmlString(responseBody);
            serverStatus = respParser.getMessage();
            // This match is exact and case-sensitive, unlike the case-insensitive "error" check
            // below.
            if (serverStatus.equals("SUCCESS"))
            {
                SharedPreferences.Editor editor = AppPrefs.getInstance().edit();
                editor.putString("advertising_id", AppUtils.getPhoneState(requireActivity().getApplicationContext()));
                // "set" is what onCancel and onConfigureResult test before clearing stored account
                // values, so after success those paths leave preferences alone.
                editor.putString("configstatus", "set");
                editor.putString("configtype", "private");
                editor.putBoolean("isbackup", false);
                editor.putBoolean("isbackupallfrag", false);
                editor.apply();
                // The key is saved only after the server accepted it.
                AppUtils.saveEncryptedPassword(requireActivity().getApplicationContext(), encKey);
                result = serverStatus;
            }
            else if(serverStatus.contains("INVALID SERVER ADDRESS"))
            {
                // The resync runs on its own thread and is not awaited; result stays empty, so
                // onConfigureResult takes its failure branch.
                resyncAccount();
            }
            else if (serverStatus.equalsIgnoreCase("error"))
            {
                result = getResources().getString(R.string.ERROR_INVALID_ENCRYPTION_KEY);
            }
        }
        catch (IOException ex1)
        {
            String errMsg = ex1.getMessage();
            // A "Connection refused" message is mapped to a fixed marker string that
            // onConfigureResult compares against to show the maintenance message.
            if(errMsg != null && errMsg.contains("Connection refused"))
            {
                result = "ACCOUNT IS UNDER MAINTENANCE";
            }
            else
            {
                result = appContext.getResources().getString(R.string.server_error_connection_msg);
            }
        }
        catch (Exception ex)
        {
            result = appContext.getResources().getString(R.string.ERROR_EXCEPTION);
        }
        finally
        {
            // Cleanup always runs; any exception while disconnecting or closing is swallowed so it
            // cannot replace the computed result.
            try {
                if(connection != null)
                {
                    connection.disconnect();
                    connection = null;
                }
                responseStream.close();
                responseBuffer.close();
            } catch (Exception e)
            {

            }
        }
        return result;
    }

    /**
     * Fetches the server address again with stored credentials on a new plain thread and returns
     * immediately, so the current result is unaffected.
     */
    private void resyncAccount()
    {
        Runnable runnable = new Runnable() {
            public void run() {
                SharedPreferences prefs = AppPrefs.getInstance();
                String username = prefs.getString("username", "");
                String password = prefs.getString("password", "");
                HttpUtils.getServerAddress2(username, password, requireActivity().getApplicationContext(), false);
            }};
        new Thread(runnable).start();
    }

    /**
     * Runs after the task completes and branches on its result. Success starts follow-up work,
     * finishes the activity and opens the next screen; failure closes the dialog, may reset the
     * username, and reports the error.
     */
    private void onConfigureResult() {
        // Skipped while the fragment is being removed, since the fragment manager lookup in
        // dismissProgress could fail then.
        if(!isRemoving())
        {
            dismissProgress();
        }

        String result = configureTask.getResult();
        Bundle b = getArguments();
        if(result.equalsIgnoreCase("SUCCESS"))
        {
            attached = false;

            SharedPreferences prefs =  AppPrefs.getInstance();
            String syncStatus = prefs.getString("syncEnabled", "NO");
            // Dedup starts on every success; account sync starts only when "syncEnabled" is "YES".
            UtilityWorkManager.startDedupThread(requireActivity().getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("launchfromdevicefragmentdedup",true);
            editor.apply();

            if(syncStatus.equalsIgnoreCase("YES"))
            {
                new AccountConfigTask(requireActivity().getApplicationContext()).executeOn(BackgroundTask.executor);
            }


             // Cancelling calls onCancel, which sees configstatus "set" from configureAccount and
             // so leaves the saved values in place.
             if(getDialog() != null)
                 getDialog().cancel();
             requireActivity().finish();

             // Reset the media counts kept for the account
             SharedPreferences.Editor countEditor = requireActivity().getSharedPreferences(AppUtils.getSharedPreferencesName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE).edit();
             // Counts are stored as strings; commit writes synchronously before the next screen
             // starts.
             countEditor.putString("photoscountinaccount", "0");
             countEditor.putString("videoscountinaccount", "0");
             countEditor.commit();

             // No arguments, or a null or empty "shareid", opens the backup screen flagged as from
             // sign-up; any other share id opens the share list for it.
             if(b == null)
            {
                Intent intent1 = new Intent(requireActivity().getApplicationContext(), BackupallActivtiy_New.class);
                intent1.putExtra("isfromsignup", true);
                startActivity(intent1);
            }
            else
            {
                String shareid = b.getString("shareid");
                if(shareid == null || shareid.equals(""))
                {
                    Intent intent1 = new Intent(requireActivity().getApplicationContext(), BackupallActivtiy_New.class);
                    intent1.putExtra("isfromsignup", true);
                    startActivity(intent1);
                }
                else
                {
                    Intent intent = new Intent(requireActivity().getApplicationContext(), ShareListActivity.class);
                    intent.putExtra("shareid", shareid);
                    intent.putExtra("isfrombrowser", true);
                    startActivity(intent);
                }
            }
        }
        else
        {
            try
            {
                if(getDialog() != null && getDialog().isShowing())
                    getDialog().cancel();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            SharedPreferences prefs =  AppPrefs.getInstance();
            String status = prefs.getString("configstatus", "");
            SharedPreferences.Editor editor = prefs.edit();
            // When no configuration has ever been saved, the stored username is blanked so a
            // failed first setup leaves no account name behind.
            if(!status.equalsIgnoreCase("set"))
            {
                editor.putString("username", "");
                editor.commit();
            }
            // The maintenance marker and the connection message get dialogs; every other result
            // goes to the toast below.
            if(result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE"))
            {
                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), this.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            }
            else if(result.equalsIgnoreCase(this.getResources().getString(R.string.server_error_connection_msg)))
            {
                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), this.getResources().getString(R.string.server_error_connection_msg));
            }
            else
            {
                // Covers no-internet, invalid-key, no-response and generic errors, and the empty
                // result left by the resync branch.
                Toast.makeText(requireActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void dismissProgress()
    {
        try
        {
            // Finds the progress dialog by the "dialog" tag that showProgress used; failures are
            // only logged.
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if (dialog != null)
            {
                if ((dialog.getDialog() != null) && dialog.getDialog().isShowing())
                {
                    dialog.dismiss();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    void showProgress(int index) {
        ErrorDialog dialogFragment = new ErrorDialog(index);
        dialogFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Views exist here because onCreateView runs before onActivityCreated; this refills them from
     * the static copies.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        encryptionField.setText(savedEncryptionKey);
        confirmField.setText(savedConfirmKey);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        attached = true;
    }

    /**
     * Cancelling before a successful configuration clears configstatus, configtype and
     * encpassword; after success ("set") nothing is cleared.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        //User has pressed Cancel, clear the values stored in reserved variables
        SharedPreferences prefs =  AppPrefs.getInstance();
        String status = prefs.getString("configstatus", "");
        if(!status.equalsIgnoreCase("set"))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("configstatus", "");
            editor.putString("configtype", "");
            editor.putString("encpassword", "");
            editor.commit();
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.confirm)
        {
            // Hides the keyboard before validation, so error toasts are not covered by it.
            InputMethodManager inputManager = (InputMethodManager)
                    encryptionField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(
                    encryptionField.getApplicationWindowToken(), 0);

            // Both values are trimmed, so surrounding spaces neither count toward length nor break
            // the match.
            encryptionKey = encryptionField.getText().toString().trim();
            confirmKey = confirmField.getText().toString().trim() ;
            if(encryptionKey.equals(""))
            {
                Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_ENCRYPTION_KEY_EMPTY, Toast.LENGTH_SHORT).show();
                return;
            }
            else
            {
                // Accepted length is 6 to 255 inclusive after trimming, e.g. "abc12" (5) is
                // rejected and "abc123" (6) passes.
                if(encryptionKey.length() < 6 || encryptionKey.length() > 255)
                {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_ENCRYPTION_KEY_LENGTH, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Confirmation must equal the key exactly, including case.
            if(confirmKey.equals("") || !encryptionKey.equals(confirmKey))
            {
                Toast.makeText(requireActivity().getApplicationContext(), R.string.ENCRYPTION_KEY_DONOT_MATCh, Toast.LENGTH_SHORT).show();
                return;
            }
            // A new task per press; storing it lets onConfigureResult read this task's result.
            configureTask = new ConfigureAccountTask(this);
            configureTask.executeOn(BackgroundTask.executor, encryptionKey);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.custom_Theme_Dailog);
        // Retaining the instance keeps fields such as appContext and configureTask across
        // configuration changes.
        this.setRetainInstance(true);
        appContext = requireActivity().getApplicationContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SharedPreferences prefs =  AppPrefs.getInstance();
        enrStatus = prefs.getString("configstatus", "");

        attached = true;

        if (getDialog() != null) {
            getDialog().setTitle(R.string.private_encryption);
            getDialog().setCancelable(true);
            getDialog().setCanceledOnTouchOutside(false);
        }

        rootView = inflater.inflate(R.layout.privencryption, container, false);
        encryptionField = (ClearableEditText) rootView.findViewById(R.id.editText1);
        confirmField = (ClearableEditText) rootView.findViewById(R.id.editText2);

        // Done or Enter on the confirm field runs the same path as the button; confirmBtn is
        // assigned below, before any user input can arrive.
        confirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Soft-keyboard actions may arrive without a KeyEvent, so then only
                // IME_ACTION_DONE is honoured.
                if (event != null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        onClick(confirmBtn);
                        handled = true;
                    }
                } else {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onClick(confirmBtn);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        confirmBtn = (Button)rootView.findViewById(R.id.confirm);
        confirmBtn.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Blanks the static key text so a later instance does not refill the fields;
            // exceptions during teardown are only logged.
            savedEncryptionKey = "";
            savedConfirmKey = "";
            attached = false;
            super.onDestroy();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroyView()
    {
        // For a retained dialog, clearing the dismiss message stops view teardown from sending a
        // dismiss that would remove the retained fragment.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        attached = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the current text to the static fields rather than the Bundle; onActivityCreated
        // reads it back.
        savedEncryptionKey = encryptionField.getText().toString() ;
        savedConfirmKey = confirmField.getText().toString();
        super.onSaveInstanceState(outState);
    }



}
