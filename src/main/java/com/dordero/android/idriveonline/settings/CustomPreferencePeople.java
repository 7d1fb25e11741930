/*
 * Shows a settings row with a checkbox for a "people" feature, keeps it in step with a server-side
 * status, and on disable also calls an account-reset endpoint. onCreateView reads the stored
 * username and password from AppPrefs. While the network is up, it starts a PeopleStatusTask to
 * fetch the current status, and meanwhile shows the cached "people" flag, which defaults to true.
 * Tapping the row either enables the feature directly or, when the box is checked, asks for
 * confirmation before disabling and resetting. Both background tasks hold their context weakly and
 * post over HTTPS. PeopleStatusTask writes a "true"/"false" answer back into the "people"
 * preference and re-syncs the checkbox through syncCheckBox.
 */
package com.dordero.android.idriveonline.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.FragmentActivity;

import com.dordero.android.idriveonline.R;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;



import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;

public class CustomPreferencePeople extends Preference {
    /**
     * The app's private preferences file (named by AppUtils.getPrefsName) caches the "people"
     * flag; loginPrefs from AppPrefs supplies the stored credentials.
     */
    public SharedPreferences prefs;
    SharedPreferences loginPrefs;
    private Context context;
    private Activity activity;
    /**
     * Assigned in onCreateView; confirmDisable and the row click handler rely on it being bound.
     */
    private CheckBox checkBox;
    private SettingsPreferenceFragment fragment = null;
    /**
     * Prefix for the log line written when the row is tapped while offline.
     */
    private String logTag = SettingsPreferenceFragment.class.getSimpleName() + " ::";

    /**
     * Posts the username and password as JSON to the reset endpoint on the host stored under
     * "faceservername". doInBackground returns null if the context was collected and false when
     * the internet is unreachable. It returns true once a request was attempted, whatever that
     * request's outcome.
     */
    public static class AccountResetTask extends BackgroundTask<String, String, Boolean> {
        public WeakReference<Context> contextRef;
        private String result = "";

        AccountResetTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Context context = this.contextRef.get();
            if (context == null) {
                return null;
            }
            String username = params[0];
            String password = params[1];
            if (AppUtils.isInternetReachable(context)) {
                // result keeps either the raw response body or a localized error text.
                result = resetAccount(username, password, context);
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
        }

        /**
         * Reads the whole response into memory in 1024-byte chunks and decodes it with the
         * platform default charset. IOException texts are mapped as follows: one containing
         * "Connection refused" gives a maintenance text, one containing the no-network string
         * gives NO_INTERNET_CONNECTION, and any other gives the generic connection message. Every
         * other exception gives ERROR_EXCEPTION.
         */
        private static String resetAccount(String username, String password, Context context) {
            InputStream inputStream = null;
            String message;
            String faceServerName = AppPrefs.getInstance().getString("faceservername", "");
            ByteArrayOutputStream output = null;
            try {
                String str_url = "https://" + faceServerName + "/cloudvault/face/v1/account_reset_api";
                inputStream = requestAccountReset(username, password, str_url, context);
                output = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int count;
                // read returns -1 at end of stream, so the >= 0 test keeps looping through
                // zero-length reads.
                while ((count = inputStream.read(data)) >= 0) {
                    output.write(data, 0, count);
                }
                byte[] result = output.toByteArray();
                message = new String(result);
                // The body is parsed only to require a "message" key. A missing key or a non-JSON
                // body throws JSONException and yields ERROR_EXCEPTION, while success returns the
                // raw body, not the message value.
                new JSONObject(message).getString("message");
            } catch (IOException e2) {
                String str = e2.getMessage();
                AppLogger.appendLog(context, "PeopleEnableTask --->>" + AppUtils.stackTraceToString(e2) + " :: ErrorMessage = " + str);
                // String.valueOf turns a null exception message into "null", which matches neither
                // test and falls through to the generic connection message.
                if (String.valueOf(str).contains("Connection refused")) {
                    message = "ACCOUNT IS UNDER MAINTENANCE";
                } else if (String.valueOf(str).contains(context.getResources().getString(R.string.server_error_no_network))) {
                    message = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
                } else {
                    message = context.getResources().getString(R.string.server_error_connection_msg);
                }
            } catch (Exception e) {
                e.getStackTrace();
                message = context.getResources().getString(R.string.ERROR_EXCEPTION);
            } finally {
                try {
                    inputStream.close();
                    output.close();
                } catch (Exception e) {
                    Log.e("", "");
                }
            }
            return message;
        }

        /**
         * Sends a JSON body with keys "username" and "pwd", a version-bearing User-Agent and a TLS
         * socket factory from AppUtils. It returns the response stream, gzip-decoded when the
         * server declares it.
         */
        private static InputStream requestAccountReset(String username, String password, String url, Context context) throws IOException {
            BufferedWriter writer;
            InputStream is;
            try {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("username", username);
                    jsonObject.put("pwd", password);
                } catch (JSONException e) {
                    Log.e("json error", e.getLocalizedMessage());
                }
                String str = jsonObject.toString();
                URL url_ = new URL(url);
                HttpsURLConnection conn = (HttpsURLConnection) url_.openConnection();
                conn.setSSLSocketFactory(AppUtils.createTlsSocketFactory());
                // 120000 ms gives two minutes each for connecting and for reading.
                conn.setReadTimeout(120000);
                conn.setConnectTimeout(120000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                String userAgent = "CloudVaultOnline-Android(" + AppUtils.getVersionName(context) + ")";
                conn.setRequestProperty("User-Agent", userAgent);
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The body is written explicitly as UTF-8 to match the charset in the Content-Type
                // header.
                writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                writer.write(str);
                writer.flush();
                writer.close();
                is = conn.getInputStream();
                // The stream is wrapped only when the server's declared content encoding is gzip,
                // compared case-insensitively.
                String conEncoding = conn.getContentEncoding();
                if (conEncoding != null && conEncoding.equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is a subclass of IOException, so this catch has to come
                // first for a timeout to keep the timeout text.
                throw new SocketTimeoutException(context.getResources().getString(R.string.timeout_exception));
            } catch (IOException e) {
                // A refused connection is reported with the timeout text; every other I/O failure
                // becomes the no-internet message.
                if (e.getMessage().equalsIgnoreCase("Connection refused")) {
                    throw new IOException(context.getResources().getString(R.string.timeout_exception));
                }
                throw new IOException(AppUtils.getNoInternetMessage(context));
            }
            return is;
        }
    }

    /**
     * Queries or changes the server-side status and stores the answer. The constructor flag picks
     * the request form, and params[2] is the flag value that may be sent. onCreateView uses "true"
     * with an empty value for a plain status query, while the row handlers use "false" with
     * "enable" or "disable".
     */
    public static class PeopleStatusTask extends BackgroundTask<String, String, Boolean> {
        private String result = "";
        /**
         * Constructor value, compared with "true" in fetchFaceStatus to decide whether params[2]
         * is added to the request.
         */
        private String flag;
        public WeakReference<Context> contextRef;
        private WeakReference<CheckBox> checkBoxRef;

        PeopleStatusTask(Context context, CheckBox checkBox, String flag) {
            this.contextRef = new WeakReference<>(context);
            this.flag = flag;
            this.checkBoxRef = new WeakReference<>(checkBox);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Context context = this.contextRef.get();
            if (context == null) {
                // A collected context yields false; onPostExecute then also returns early, so
                // nothing is stored.
                return false;
            }
            String username = params[0];
            String password = params[1];
            // This local flag shadows the field; only it is sent, and only the field chooses the
            // request form.
            String flag = params[2];
            if (AppUtils.isInternetReachable(context)) {
                result = fetchFaceStatus(username, password, flag, context);
                return true;
            }
            return false;
        }

        // Returns the raw response, or its "face_enabled" value when present
        private String fetchFaceStatus(String username, String password, String flag, Context context) {
            String str_url = "";
            InputStream inputStream = null;
            String message;

            String params;
            ByteArrayOutputStream output = null;
            try {
                // Both branches post to the same URL and differ only by the extra flag field. For
                // example, constructor "false" with params[2] "disable" sends username, password
                // and flag=disable.
                if (this.flag.equalsIgnoreCase("true")) {
                    str_url = "https://app.cloudvault.example/cloudvault/appjsp/FRStatus.jsp";
                    // Values are URL-encoded as UTF-8, so a password "a b&c" is sent as a+b%26c.
                    params = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
                } else {
                    str_url = "https://app.cloudvault.example/cloudvault/appjsp/FRStatus.jsp";
                    params = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&flag=" + URLEncoder.encode(flag, "UTF-8");
                }
                inputStream = openStatusConnection(username, password, str_url, params, context);
                output = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int count;
                while ((count = inputStream.read(data)) >= 0) {
                    output.write(data, 0, count);
                }
                byte[] result = output.toByteArray();
                message = new String(result);
                JSONObject jsonObject = new JSONObject(message);
                // A missing "message" key throws JSONException and yields ERROR_EXCEPTION, which
                // onPostExecute treats as neither true nor false.
                jsonObject.getString("message");
                if (jsonObject.has("face_enabled")) {
                    message = jsonObject.getString("face_enabled");
                }
            } catch (IOException e2) {
                String msg = e2.getMessage();
                AppLogger.appendLog(context, "PeopleEnableTask --->>" + AppUtils.stackTraceToString(e2) + " :: ErrorMessage = " + msg);
                if (String.valueOf(msg).contains("Connection refused")) {
                    message = "ACCOUNT IS UNDER MAINTENANCE";
                } else if (String.valueOf(msg).contains(context.getResources().getString(R.string.server_error_no_network))) {
                    message = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
                } else {
                    message = context.getResources().getString(R.string.server_error_connection_msg);
                }
            } catch (Exception e) {
                e.getStackTrace();
                message = context.getResources().getString(R.string.ERROR_EXCEPTION);
            } finally {
                try {
                    inputStream.close();
                    output.close();
                } catch (Exception e) {
                    Log.e("", "");
                }
            }

            return message;
        }

        /**
         * Posts the form body with an SSL factory built from the application context. Certificate
         * setup failures become an IOException carrying client_certificate_exception. Unlike
         * requestAccountReset, no connect or read timeouts are set here.
         */
        private InputStream openStatusConnection(String username, String password, String str_url, String params, Context context) throws IOException {
            DataOutputStream wr = null;
            InputStream is = null;
            try {
                URL url = new URL(str_url);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                try {
                    conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
                } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                    throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
                }
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                wr = new DataOutputStream(conn.getOutputStream());
                // writeBytes keeps only the low byte of each char, which suffices because params
                // holds only URL-encoded ASCII.
                wr.writeBytes(params);
                wr.flush();
                wr.close();
                is = conn.getInputStream();
                String conEncoding = conn.getContentEncoding();
                if (conEncoding != null && conEncoding.equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
            } catch (IOException e) {
                String msg = e.getMessage();
                if (msg != null) {
                    // The original message is kept so fetchFaceStatus can match "Connection
                    // refused" or the no-network text; a null message is replaced by the generic
                    // connection text.
                    throw new IOException(msg);
                } else {
                    throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
                }
            }
            return is;
        }

        /**
         * Runs whatever the success value. Only a result equal to "true" or "false", ignoring
         * case, changes the stored flag, so error texts leave the cached value as it was.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            Context context = this.contextRef.get();
            if (context == null) {
                return;
            }
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    AppUtils.getPrefsName(context),
                    Context.MODE_PRIVATE).edit();
            if (this.result.equalsIgnoreCase("true")) {
                editor.putBoolean("people", true);
            } else if (this.result.equalsIgnoreCase("false")) {
                editor.putBoolean("people", false);
            }
            editor.apply();
            // The checkbox is held weakly; if it has been collected, only the preference is
            // updated.
            if (this.checkBoxRef.get() != null) {
                syncCheckBox(context, this.checkBoxRef.get());
            }
        }
    }

    /**
     * Mirrors the stored "people" flag onto the box, with the same default of true that
     * onCreateView uses when the key is missing.
     */
    private static void syncCheckBox(final Context context, CheckBox chkBox) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                AppUtils.getPrefsName(context),
                Context.MODE_PRIVATE);
        boolean peopleFlag = sharedPreferences.getBoolean("people", true);
        if (peopleFlag) {
            chkBox.setChecked(true);
        } else {
            chkBox.setChecked(false);
        }
    }

    /**
     * On Yes the box is unchecked and false is stored before the server replies. A status task
     * with "disable" and an account reset are then started. If the status reply is "true", its
     * onPostExecute writes true back and re-checks the box.
     */
    private void confirmDisable(final String username, final String password) {
        Builder builder = new Builder(context);
        builder.setMessage(R.string.disable_people_confirmation_message)
                .setCancelable(false)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        checkBox.setChecked(false);
                        SharedPreferences.Editor editor = prefs.edit();
                        PeopleStatusTask peopleStatusTask = new PeopleStatusTask(context.getApplicationContext(), checkBox, "false");
                        // Runs on the shared BackgroundTask executor, as does the reset task
                        // below.
                        peopleStatusTask.executeOnExecutor(BackgroundTask.executor, username, password, "disable");
                        editor.putBoolean("people", false);
                        editor.apply();
                        AccountResetTask accountResetTask = new AccountResetTask(context.getApplicationContext());
                        accountResetTask.executeOnExecutor(BackgroundTask.executor, username, password);

                        dialog.dismiss();
                    }
                });
        // The dialog-level calls override the builder's setCancelable(false): Back dismisses the
        // dialog, but touching outside it does not.
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The context must be an Activity and a FragmentActivity; both casts throw otherwise.
     */
    public CustomPreferencePeople(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        this.activity = (Activity) context;
        fragment = (SettingsPreferenceFragment) ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(android.R.id.content);
        prefs = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
        loginPrefs = AppPrefs.getInstance();

    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        View view = inflater.inflate(R.layout.people_settings_layout, null);

        checkBox = (CheckBox) view.findViewById(R.id.id_checkbox);
        final String username = loginPrefs.getString("username", "");
        final String password = loginPrefs.getString("password", "");

        // The status is fetched only while the network is connected; otherwise the cached flag
        // stays until the next bind.
        if (AppUtils.isNetworkConnected(context)) {
            PeopleStatusTask peopleStatusTask = new PeopleStatusTask(context.getApplicationContext(), checkBox, "true");
            peopleStatusTask.executeOnExecutor(BackgroundTask.executor, username, password, "");
        }
        // The cached value is shown at once, defaulting to true, and the status task's
        // onPostExecute may overwrite it later.
        boolean isChecked = prefs.getBoolean("people", true);
        checkBox.setChecked(isChecked);

        RelativeLayout peopleLayout = (RelativeLayout) view.findViewById(R.id.id_layout_people);
        peopleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean isNetworkConnected = AppUtils.isNetworkConnected(context);
                if (isNetworkConnected) {
                    SharedPreferences.Editor editor = prefs.edit();
                    PeopleStatusTask peopleStatusTask = new PeopleStatusTask(context.getApplicationContext(), checkBox, "false");
                    // A checked box leads to the confirmation dialog, which disables and resets.
                    // An unchecked box is enabled at once without confirmation, and its task runs
                    // through execute rather than the shared executor.
                    if (checkBox.isChecked()) {
                        confirmDisable(username, password);

                    } else {
                        checkBox.setChecked(true);
                        peopleStatusTask.execute(username, password, "enable");
                        editor.putBoolean("people", true);

                    }
                    // In the disable branch nothing was put, so this apply writes nothing;
                    // confirmDisable stores its own change only if the user confirms.
                    editor.apply();
                } else {
                    // While offline the box is reset to the cached value, undoing any visual
                    // toggle, and a no-internet toast is shown instead.
                    checkBox.setChecked(prefs.getBoolean("people", true));
                    AppLogger.appendLog(context, logTag + " :"
                            + "No Internet connection");
                    AppUtils.showToast2(context, AppUtils.getNoInternetMessage(context));
                }
            }
        });

        // The info icon opens a message dialog with a single OK button that only dismisses it.
        ImageView peopleInfoIcon = (ImageView) view.findViewById(R.id.id_people_info_icon);
        peopleInfoIcon.setClickable(true);
        peopleInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Builder builder = new Builder(context);
                builder.setMessage(R.string.people_info_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                Dialog dialog = builder.create();

                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(true);
                dialog.show();
            }
        });

        return view;
    }
}
