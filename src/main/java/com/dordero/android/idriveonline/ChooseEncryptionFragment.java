/*
 * Lets the user pick an encryption type for the account. The default button posts a
 * configureAccount request on a background task. The private button hands off to
 * SetPrivateEncryptionFragment with the same arguments. The background path reads the server name
 * and credentials from the IDrivePrefFile preferences, sends them as a form POST over HTTPS with a
 * client certificate, parses the XML reply and, on SUCCESS, records the configuration in
 * preferences. When the task ends, the progress dialog is removed and the user goes to the backup
 * screen, or to the share list if a share id came in the arguments; otherwise a toast reports the
 * error.
 */
package com.dordero.android.idriveonline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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

public class  ChooseEncryptionFragment extends Fragment implements View.OnClickListener{


    private SharedPreferences settings;
    /**
     * Editor on IDrivePrefFile, created in onCreateView, so that method must run before onClick or
     * configureAccount use it. Values staged on it in onClick are only written when
     * configureAccount calls apply after a SUCCESS reply.
     */
    private SharedPreferences.Editor editor;
    private XMLParser parser;

    private ByteArrayOutputStream bout;
    HttpsURLConnection httpConn;
    int ido;
    private InputStream in;
    RelativeLayout mainLayout;
    ScrollView mainScrollView;
    private View oView;
    /**
     * Kept so onEncDefaultTaskCompleted can read the result string of the run that just finished.
     */
    private EncTask enctask;

    private String share_id = null;
    boolean is_frombrowser;

    /**
     * Progress dialog reused across calls to showDialogFromFragment; it is added under the tag
     * "dialog", which is the tag removeDialog looks up.
     */
    private MyDialogFragment newFragment = null;

    ProgressDialog myProgressDialog;
    private String strUsername = "", strPassword = "";
    private String strEvsServerName;
    private String encType = "";
    private String strStatus, strResponse;
    String strErrorMessage = "";

    Dialog myStatusDialog = null;
    String encPassword = "";
    String strValue = "";
    private Context mContext;

    private String strSyncEnabled = "";
    boolean privateEncClicked = false;

    public ChooseEncryptionFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides any soft keyboard still open for this window once the activity is created.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_choose_encryption_type, container, false);
        // The background task uses this application context for preferences, resources, the SSL
        // factory and the online check.
        mContext = getActivity().getApplicationContext();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.privEncKey);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackButton();
            }
        });

        // Phones are locked to portrait; tablets keep free rotation.
        if (!Utility.isTabletDevice(getActivity().getApplicationContext())) {
            Utility.setOrientationToPortrait(getActivity());
        }

        Utility.setStatusBarColor(getActivity().getWindow(), ContextCompat.getColor(getActivity().getApplicationContext(), R.color.statusbar_color_backupall));
        Button btn1 = (Button) view.findViewById(R.id.id_default_enc_button);
        Button btn2 = (Button) view.findViewById(R.id.id_priv_enc_button);

        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        editor = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).edit();
        return view;
    }

    /**
     * Removes only this fragment in a new transaction and does not pop the back stack.
     */
    private void handleBackButton() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(ChooseEncryptionFragment.this).commit();
    }

    @Override
    public void onClick(View v) {
        int selectedId = v.getId();
        String[] strScheduler = null;
        switch (selectedId) {
            // An empty key is what makes configureAccount choose the default type and leave pvtkey
            // out of the request.
            case R.id.id_default_enc_button:
                strScheduler = new String[1];
                strScheduler[0] = "";
                editor.putString("configstatus", "set");
                editor.putString("configtype", "default");
                // Dialog type 1 is shown before the task starts. It is dismissed in
                // onEncDefaultTaskCompleted, or early in doInBackground when offline.
                showDialogFromFragment(1);
                enctask = new EncTask();
                // On API 14 and later the task runs on the thread pool, so it is not queued behind
                // other serial tasks.
                if (Build.VERSION.SDK_INT >= 14) {
                    enctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strScheduler);
                } else {
                    enctask.execute(strScheduler);
                }
                break;

            case R.id.id_priv_enc_button:
                privateEncClicked = true;
                // The arguments are forwarded so shareid and isfrombrowser reach the next screen;
                // the back stack entry lets back return here.
                Bundle args = getArguments();

                Fragment setPrivateEncFrag = new SetPrivateEncryptionFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment, setPrivateEncFrag, "SetPrivEnc");
                fragmentTransaction.addToBackStack(null);
                setPrivateEncFrag.setArguments(args);
                fragmentTransaction.commit();


                break;

        }

    }

    /**
     * Runs on the background thread. It returns "SUCCESS", "ACCOUNT IS UNDER MAINTENANCE", a
     * localized error message, or "" when mContext is null or the reply is neither SUCCESS nor
     * "error". An empty result ends in the generic error toast.
     */
    private String configureAccount(String enckey) {
        String status = "";
        if (mContext != null) {

            settings = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            // If no server name is stored, the current field value is kept, and that value is null
            // on the first call.
            strEvsServerName = settings.getString("servername", strEvsServerName);

            String strUrl = "https://" + strEvsServerName + "/sc/evs/configureAccount";
            strUsername = settings.getString("username", strUsername);
            strPassword = settings.getString("password", strPassword);

            // For example, a key of "" gives enctype=default with no pvtkey parameter, while any
            // other key gives enctype=private.
            if (enckey.equalsIgnoreCase(""))
                encType = "default";
            else
                encType = "private";


            String strDedup=settings.getString("dedup", "no");

            try {

                in = OpenHttpConnectionForEncConfig(strUrl, strUsername, strPassword, encType, enckey);
                bout = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int readBytes = -1;
                // Copies the (already gunzipped) stream in chunks of up to 1024 bytes until read
                // returns -1.
                while ((readBytes = in.read(b)) >= 0) {
                    bout.write(b, 0, readBytes);
                }
                byte[] result = bout.toByteArray();
                strStatus = new String(result, "UTF-8");
                // A blank or whitespace-only body is reported as no response without parsing; the
                // finally block still closes the streams.
                if (strStatus.trim().equals("")) {
                    status = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    return status;
                }

                parser = new XMLParser(8, mContext);
                parser.parseDocument(strStatus);
                strResponse = parser.getResponse();
                // Case-sensitive exact match; only this branch persists anything.
                if (strResponse.equals("SUCCESS")) {

                    status = strResponse;

                    // apply writes these values together with the configstatus and configtype
                    // staged in onClick.
                    editor.putString("advertising_id", Utility.getDeviceID(mContext));
                    editor.putString("configstatus", "set");
                    editor.putString("configtype", encType);
                    editor.putBoolean("isbackup",false);
                    editor.putBoolean("isbackupallfrag", false);
                    editor.apply();

                    // For the default type, the stored key is the empty string.
                    Utility.setEncryptedPvtKey(mContext, enckey);
                } else {
                    // An INVALID SERVER ADDRESS reply starts a background server lookup, but
                    // status stays "", so this run still ends in the generic error.
                    int ierrorIndex = strResponse.indexOf("INVALID SERVER ADDRESS");
                    if (ierrorIndex != -1) {
                        getServerThreadCall();
                    }

                    if (strResponse.equalsIgnoreCase("error")) {
                        status = mContext.getResources().getString(R.string.ERROR_INVALID_ENCRYPTION_KEY);
                    }
                }


            } catch (IOException ex) {
                // String.valueOf turns a null message into "null". A refused connection maps to
                // the maintenance sentinel that onEncDefaultTaskCompleted compares against.
                String msg = ex.getMessage();
                if (String.valueOf(msg).contains("Connection refused"))
                    status = "ACCOUNT IS UNDER MAINTENANCE";
                else
                    status = mContext.getResources().getString(R.string.server_error_connection_msg);

            } catch (Exception ex) {
                status = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
            } finally {
                // Any failure while closing is ignored, including in being null when the
                // connection never opened.
                try {
                    in.close();
                    bout.close();
                    httpConn = null;
                } catch (Exception ex) {
                }
            }
}
        return status;
    }

    /**
     * Builds a URL-encoded UTF-8 form body; for example, a username "a b" is sent as uid=a+b.
     * pvtkey is added only for the private type.
     */
    private InputStream OpenHttpConnectionForEncConfig(String urlString, String username,
                                                       String password, String strEncType,
                                                       String strPvtKey) throws IOException {
        InputStream in = null;
        URL url;
        String strParameters = null;

        try {
            strParameters = "uid=" + URLEncoder.encode(username, "UTF-8") +
                    "&pwd=" + URLEncoder.encode(password, "UTF-8") +
                    "&enctype=" + URLEncoder.encode(strEncType, "UTF-8");
            if (strEncType.equalsIgnoreCase("private")) {
                strParameters += "&pvtkey=" + URLEncoder.encode(strPvtKey, "UTF-8");
            }
            url = new URL(urlString);
            // This local shadows the httpConn field, so the field is not set by this method.
            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
            try {
                // Certificate setup failures become IOExceptions. The caller's IOException branch
                // then reports them as a server connection error, because their message lacks
                // "Connection refused".
                httpConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            httpConn.setRequestMethod("POST");
            // gzip is requested, and the stream is unwrapped below only when the reply's
            // Content-Encoding says gzip.
            httpConn.setRequestProperty("Accept-Encoding", "gzip");
            httpConn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);

            DataOutputStream dos;
            // Writing and closing the body sends the POST; getResponseCode then waits for the
            // reply.
            dos = new DataOutputStream(httpConn.getOutputStream());

            dos.writeBytes(strParameters);
            dos.flush();
            dos.close();

            // For HTTP error statuses, getInputStream throws an IOException, which is handled by
            // the catch below.
            int responseCode = httpConn.getResponseCode();
            in = httpConn.getInputStream();
            String strGzipCheck = httpConn.getContentEncoding();
            if ((strGzipCheck != null) && (strGzipCheck.equalsIgnoreCase("gzip"))) {
                in = new GZIPInputStream(in);
            }

        } catch (IOException e) {
            // Rethrows with the original message so the caller's "Connection refused" check still
            // sees it. A null message is replaced by the connection error text.
            String strError = e.getMessage();
            if (strError != null)
                throw new IOException(strError);
            else
                throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
        }
        return in;
    }


    /**
     * Dismisses the dialog tagged "dialog" if it is showing. Any exception, such as a detached
     * fragment or a missing dialog, is swallowed.
     */
    public void removeDialog() {
        try {
            DialogFragment prev = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if ((prev.getDialog() != null) && prev.getDialog().isShowing()) {
                prev.dismiss();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Takes the encryption key as params[0] and stores the outcome string in strResult for
     * onEncDefaultTaskCompleted to read.
     */
    private class EncTask extends AsyncTask<String, Void, Void> {
        private String strResult = "";
        private boolean completed;

        public String getResult() {
            return strResult;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(String... params) {

            // When offline, the result is the NO_INTERNET_CONNECTION text, which
            // onEncDefaultTaskCompleted matches to pick its toast.
            if (Utility.isOnline1(mContext)) {
                strResult = configureAccount(params[0]);
            } else {
                removeDialog();
                strResult = mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The completed flag lets setActivity replay the completion later.
            completed = true;
            notifyActivityTaskCompleted();
        }


        private void setActivity() {
            if (completed) {
                notifyActivityTaskCompleted();
            }
        }

        private void notifyActivityTaskCompleted() {

                onEncDefaultTaskCompleted();

        }
    }

    /**
     * Runs on the main thread after the task ends. It returns without action if the fragment is no
     * longer attached.
     */
    private void onEncDefaultTaskCompleted() {
        removeDialog();
        if (getActivity() == null)
            return;

        String strTaskResult = enctask.getResult();
        Bundle args = getArguments();
        if (strTaskResult.equalsIgnoreCase("SUCCESS")) {


                // Records the device id used for duplicate checks.
                UtilityWorkManager.getDeviceIDForDuplicateCheck(getActivity().getApplicationContext());

            SharedPreferences settingsmain = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            String strSyncEnabled = settingsmain.getString("syncEnabled", "NO");
            SharedPreferences.Editor editor2 = settingsmain.edit();
            editor2.putBoolean("launchfromdevicefragmentdedup",true);
            editor2.apply();
            // Sync settings are configured only when the stored syncEnabled flag is "YES".
            if (strSyncEnabled.equalsIgnoreCase("YES")) {
                new SyncConfigurationTask(getActivity().getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Resets the per-user photo and video counts to "0". commit writes synchronously
            // before the activity is finished below.
            SharedPreferences.Editor editor1 = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), Context.MODE_PRIVATE).edit();
            editor1.putString("photoscountinaccount", "0");
            editor1.putString("videoscountinaccount", "0");
            editor1.commit();

            // With no arguments or an empty shareid, the user goes to the backup screen; otherwise
            // to the share list with that id. finish keeps this screen out of the back history.
            if (args == null) {

              Intent myIntent = new Intent(getActivity().getApplicationContext(), BackupallActivtiy_New.class);
                myIntent.putExtra("isfromsignup", true);
                startActivity(myIntent);
                getActivity().finish();
            } else {
                String shareId = args.getString("shareid");
                boolean isFromBrowser = args.getBoolean("isfrombrowser");
                if (shareId == null || shareId.equals("")) {
                    Intent myIntent = new Intent(getActivity().getApplicationContext(), BackupallActivtiy_New.class);
                    myIntent.putExtra("isfromsignup", true);
                    startActivity(myIntent);
                    getActivity().finish();
                } else {
                    Intent myIntent = new Intent(getActivity().getApplicationContext(), ShareListActivity.class);
                    myIntent.putExtra("shareid", shareId);
                    myIntent.putExtra("isfrombrowser", isFromBrowser);
                    startActivity(myIntent);
                    getActivity().finish();
                }
            }
        } else {

            SharedPreferences settingsmain = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            String strLastSettingPage = settingsmain.getString("configstatus", "");

            SharedPreferences.Editor editor = settingsmain.edit();

            // Reads the persisted configstatus, not the values staged in onClick; unless it is
            // "set", the stored username is cleared.
            if (!strLastSettingPage.equalsIgnoreCase("set")) {
                editor.putString("username", "");
                editor.commit();
            }
            // Maps the sentinel and the message strings from configureAccount to toasts; anything
            // else, including "", shows the generic error.
            if (strTaskResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE"))
                Utility.showLongToast(getActivity().getApplicationContext(), mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            else if(strTaskResult.equalsIgnoreCase(mContext.getResources().getString(R.string.server_error_connection_msg)))
                Utility.showToast(getActivity().getApplicationContext(), mContext.getResources().getString(R.string.server_error_connection_msg));
        else if (strTaskResult.equalsIgnoreCase(mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION)))
            Utility.showToast(getActivity().getApplicationContext(),mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION));
        else
            Toast.makeText(getActivity().getApplicationContext(), mContext.getResources().getString(R.string.ERROR), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Looks up the server address on a plain thread with the stored credentials; nothing waits for
     * its result.
     */
    private void getServerThreadCall() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                String strUserName = settings.getString("username", "");
                String strPassword = settings.getString("password", "");

                HttpUtils.getServerAddress(strUserName, strPassword, mContext, false);
            }
        };
        Thread myThread = new Thread(runnable);
        myThread.start();
    }
    @Override
    public void onDestroy() {
        // Exceptions from super.onDestroy are printed rather than propagated.
        Utility.hideSoftKeyboard(getActivity());
        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * dialogType is used only when a new dialog is created. Each branch adds newFragment under the
     * "dialog" tag on the back stack. An IllegalStateException from a transaction is printed and
     * the dialog is not shown.
     */
    public void showDialogFromFragment(int dialogType) {
        try {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (newFragment == null)
                newFragment = new MyDialogFragment(dialogType, getActivity());
            FragmentTransaction ft;
            if (fragment != null && fragment instanceof MyDialogFragment) {
                if (newFragment.getDialog() != null && newFragment.getDialog().isShowing()) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(newFragment).commit();
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.add(newFragment, "dialog");
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    newFragment = new MyDialogFragment(dialogType, getActivity());
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.remove(newFragment).commit();
                    ft.add(newFragment, "dialog");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            } else {
                ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(newFragment).commit();
                ft.add(newFragment, "dialog");
                ft.addToBackStack(null);
                ft.commit();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

}
