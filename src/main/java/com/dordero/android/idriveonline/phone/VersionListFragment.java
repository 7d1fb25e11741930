/*
 * Shows a dialog listing the stored versions of a drive's events.xml and hands the tapped version
 * to the host activity. onCreateView reads the arguments, builds the list and starts
 * FetchVersionsTask. On a worker thread, the task calls fetchVersions, which posts to the server's
 * getVersions endpoint through fetchStream and parses the XML into versionRows. Back on the UI
 * thread, handleVersionResult copies those rows into the adapter, sorts them by version and puts a
 * "latest backup" row on top, or acts on the error text. onAttach must run first, because it sets
 * appContext and the listener used by the rest.
 */
package com.dordero.android.idriveonline.phone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.idriveonline.BaseDialogFragment;
import com.dordero.android.idriveonline.R;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;
import app.util.ResponseParser;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

public class VersionListFragment extends BaseDialogFragment {

    private VersionAdapter versionAdapter;
    private ReloadListener reloadListener = null;
    private File tempFile = null;

    private String statusMessage = "";
    /**
     * Set on the worker thread by fetchVersions and read on the UI thread only after the task
     * finishes. After a successful fetch it is a new list rather than the adapter's backing list,
     * so its rows reach the screen only through handleVersionResult.
     */
    private ArrayList<Object> versionRows = null;
    private ArrayList<String> currentRow = null;

    private String password = "",
            username = "";
    private ResponseParser responseParser = null;
    private SharedPreferences preferences = null;
    private String drivePath = "";
    String hostId = "";


    /**
     * Raw message from the parser; only the exact text "SUCCESS" counts as success.
     */
    private String responseCode = "";
    /**
     * These two values come from the first parsed entry, which describes the folder rather than a
     * version.
     */
    String backupPath = "";
    String fileCount = "0";

    private ArrayList<Hashtable<String, String>> versionEntries = null;
    private Hashtable<String, String> currentEntry = null;

    private ListView versionList = null;
    private String osType = "";
    View rootView = null;
    private String contentPath = null;
    ArrayList<Object> selectedItem = null;
    private String driveName = "";
    private boolean isMyPhone = false;

    private TextView emptyView = null;
    private FetchVersionsTask loadTask = null;
    private String result = "";
    private Boolean
            isBackedUp = false;


    Context appContext;
    private Activity activity = null;
    AdapterView.AdapterContextMenuInfo info = null;
    TelephonyManager tm = null;
    String deviceId = "";
    String altUsername = "";
    private String syncEnabled = "";


    /**
     * Returns the response body of a form POST, already unwrapped from gzip when the server says
     * so. The caller owns the stream and must close it. Every IOException that leaves this method
     * carries a non-null message, so callers can match on its text.
     */
    private InputStream fetchStream(String address, String username, String encodedPassword, String path
            , String accessToken) throws IOException {
        InputStream is = null;
        try {

            if (accessToken == null) {
                accessToken = "";
            }

            // Each value is URL-encoded as UTF-8. device_id is added only when the dedup setting
            // is "yes", and pvtkey only for a non-empty token, so a null token behaves like an
            // empty one.
            String content = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(encodedPassword, "UTF-8")
                    + "&p=" + URLEncoder.encode(path, "UTF-8");
            if (AppUtils.getDedupSetting(appContext).equalsIgnoreCase("yes"))
                content += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
            if (!accessToken.equals("")) {
                content += "&" + "pvtkey" + "=" + URLEncoder.encode(accessToken, "UTF-8");
            }

            URL url = new URL(address);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            // Any of the four key or certificate failures while building the socket factory turns
            // into one IOException with the localized client-certificate message.
            try {
                SSLSocketFactory sslSocketFactory = AppUtils.getSslSocketFactory(appContext.getApplicationContext());
                conn.setSSLSocketFactory(sslSocketFactory);
            } catch (CertificateException e) {
                throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));


            } catch (KeyManagementException e) {
                throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            }

            conn.setRequestMethod("POST");

            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "CloudSafe-Android(" + AppUtils.getAppVersion(appContext) + ")");

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // The body must be written and the output stream closed before getInputStream, which
            // sends the request and reads the reply.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes(content);
            out.flush();
            out.close();
            is = conn.getInputStream();

            // gzip is requested above, but the stream is wrapped only when the reply's
            // Content-Encoding is gzip, because a server may still send plain bytes.
            String encoding = conn.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);

            }
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());

        } catch (IOException e) {

            // A message-less IOException is replaced with the localized connection-error text, so
            // no null message reaches fetchVersions.
            String err = e.getMessage();
            if (err != null) {
                throw new IOException(err);
            } else {
                throw new IOException(getResources().getString(R.string.server_error_connection_msg));
            }
        }
        return is;
    }

    /**
     * A row is [version, date, size]. The date (index 1) and version (index 0) go to the host
     * along with the drive path and name, then the dialog closes. A null item, such as the
     * header's, does nothing.
     */
    private void reloadVersion(ArrayList<Object> item) {
        if (item != null) {
            try {
                reloadListener.onVersionsReload(item.get(1).toString(), drivePath, item.get(0).toString(), driveName);
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static VersionListFragment newInstance(Bundle args) {
        VersionListFragment fragment = new VersionListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Re-resolves the server address from the stored username and password on a new thread.
     * Nothing waits for it, so the current fetch is not retried.
     */
    private void refreshCredentials() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = AppPrefs.getPrefs();
                HttpUtils.getServerAddress2(
                        preferences.getString("username", "")
                        , preferences.getString("password", "")
                        , appContext, false);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Returns "SUCCESS" after filling versionRows, backupPath and fileCount; otherwise it returns
     * an error text that handleVersionResult matches. It runs on the worker thread, yet it reads
     * preferences and resources directly.
     */
    private String fetchVersions(String pathNew) {
        InputStream input = null;
        ByteArrayOutputStream output = null;
        String xmlResult = "SUCCESS";
        preferences = AppPrefs.getPrefs();
        username = preferences.getString("username", username);
        password = preferences.getString("password", password);
        // A non-empty stored encpassword is passed through AppUtils.encryptPassword and sent as
        // the access token; an empty one is sent as no token.
        String accessToken = preferences.getString("encpassword", "");
        if (accessToken != null && !accessToken.equalsIgnoreCase("")) {
            accessToken = AppUtils.encryptPassword(requireActivity().getApplicationContext(), accessToken);
        }

        String eventsUrl = "https://" + preferences.getString("servername", "") + "/sc/evs/getVersions";

        try {

            input = fetchStream(eventsUrl, username, password, pathNew, accessToken);
            output = new ByteArrayOutputStream();

            int read = 0;
            byte[] bytes = new byte[1024];

            // Copies the whole body into memory in 1024-byte chunks until read returns -1, then
            // decodes it as UTF-8 in one step, so no multi-byte character is split across chunks.
            while ((read = input.read(bytes)) >= 0) {
                output.write(bytes, 0, read);
            }

            byte[] byteArray = output.toByteArray();
            String xml = new String(byteArray, "UTF-8");

            // A blank or whitespace-only body is reported as "no response" and never reaches the
            // parser.
            if (xml.trim().equals("")) {
                xmlResult = appContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else {
                responseParser = new ResponseParser(8,appContext);
                responseParser.parseXmlString(xml);

                responseCode = responseParser.getMessage();

                if (responseCode.equals("SUCCESS")) {
                    versionEntries = responseParser.getResults();
                    versionRows = new ArrayList<>();
                    String formattedDate = "", versionno = "", fileSize = "";
                    // Each version row is inserted at position 0, so the server's order is
                    // reversed. For entries [folder, v1, v2], versionRows ends up [v2, v1].
                    // handleVersionResult sorts them again anyway.
                    for (int index = 0; index < versionEntries.size(); index++) {
                        currentEntry = new Hashtable<>();
                        currentEntry = versionEntries.get(index);

                        // the first entry holds the folder path and file count, the rest are versions
                        if (index == 0) {
                            backupPath = currentEntry.get("path");
                            fileCount = currentEntry.get("fcount");
                        } else {
                            currentRow = new ArrayList<>();
                            String ts = currentEntry.get("lmd");
                            formattedDate = AppUtils.formatDateString(appContext, ts);
                            versionno = currentEntry.get("ver");
                            fileSize = currentEntry.get("size");
                        }
                        if (index > 0) {
                            currentRow.add(0, versionno);
                            currentRow.add(1, formattedDate);
                            currentRow.add(2, fileSize);
                            versionRows.add(0, currentRow);
                        }
                    }
                } else if (responseCode.contains("INVALID SERVER ADDRESS")) {
                    refreshCredentials();
                    // The server address is refreshed on a separate thread and the response code
                    // is returned. The fetch is not retried here.
                    xmlResult = responseCode;
                } else if (responseCode.equalsIgnoreCase("FAIL")) {
                    xmlResult = responseParser.getErrorDesc();
                } else {
                    xmlResult = responseParser.getErrorDesc();
                }
            }

        } catch (ClientProtocolException e) {
            xmlResult = appContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {
            String err = e.getMessage();
            // String.valueOf turns a null message into "null", so the check cannot throw. A
            // refused connection is reported with the exact maintenance text that
            // handleVersionResult looks for.
            if (String.valueOf(err).contains("Connection refused")) {
                xmlResult = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                xmlResult = getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            xmlResult = appContext.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {

                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {

                }
            }
        }
        return xmlResult;
    }

    /**
     * The host activity must implement ReloadListener, or attaching fails with a
     * ClassCastException. The application context saved here is used by the fetch and by the
     * adapter.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            reloadListener = (ReloadListener) activity;
            this.activity = activity;
            appContext = activity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement On Verion Reload Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        preferences = AppPrefs.getPrefs();

        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setTitle(R.string.drive_version_list_header);


        // With no arguments, drivePath, hostId and driveName keep their empty defaults.
        if (args != null) {
            drivePath = args.getString("drivepath");
            deviceId = args.getString("device_id", "");
            hostId = args.getString("hostid");
            driveName = args.getString("drivename");
            isMyPhone = args.getBoolean("ismyphone", isMyPhone);
            isBackedUp = args.getBoolean("isbackedup", false);
        }
        syncEnabled = AppPrefs.getPrefs().getString("syncEnabled", syncEnabled);
        if (osType.equalsIgnoreCase("mac") || osType.equalsIgnoreCase("evs")) {
            hostId = "0";
        }
        View rootView = inflater.inflate(R.layout.contactversion, null);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        // This list becomes the adapter's backing store. Rows reach the screen only through the
        // adapter's add and insert calls.
        versionRows = new ArrayList<Object>();

        versionAdapter = new VersionAdapter(appContext, R.layout.contactdata, versionRows);
        versionList = (ListView) rootView.findViewById(android.R.id.list);
        ViewGroup headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.versiondialog_header, versionList, false);
        // The header takes list position 0, so clicks come in shifted by one. getItemAtPosition
        // resolves the shift, and the header itself yields null.
        versionList.addHeaderView(headerView);
        ImageView cancelIcon;
        try {
            cancelIcon = (ImageView) headerView
                    .findViewById(R.id.id_cancel_icon);
            cancelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        versionList.setAdapter(versionAdapter);
        versionList.setTextFilterEnabled(true);
        versionList.setItemsCanFocus(true);
        versionList.setFastScrollEnabled(true);
        selectedItem = new ArrayList<>();
        versionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ArrayList<Object> item = (ArrayList<Object>) versionList.getItemAtPosition(i);
                reloadVersion(item);
            }
        });
        // Each view creation starts a new fetch on the shared executor. Its result arrives through
        // notifyOwner and handleVersionResult.
        loadTask = new FetchVersionsTask(this);
        loadTask.executeOnExecutor(BackgroundTask.executor);
        return rootView;
    }

    /**
     * Runs on the UI thread after the fetch. It branches on the result text: success, or "NO FILE
     * VERSIONS FOUND", fills the list; any other text is matched against known server errors.
     */
    private void handleVersionResult() {
        try {
            result = loadTask.getResult();
            if (!(result.equalsIgnoreCase("SUCCESS") || result.equalsIgnoreCase("NO FILE VERSIONS FOUND"))) {
                // Password, cancelled-account, blocked-account, not-configured and authentication
                // failures all wipe local data through AppUtils.deleteAllData before telling the
                // user.
                if (result.equalsIgnoreCase("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD")) {
                    AppLogger.appendLog(appContext, "Utility.deleteAlldata() called from VersionListingCalendarFragment - > onTaskCompleted() :: " + result);
                    AppUtils.deleteAllData(appContext);
                    Toast toast = Toast.makeText(appContext, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT);
                    toast.show();
                } else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
                    AppLogger.appendLog(appContext, "Utility.deleteAlldata() called from VersionListingCalendarFragment - > onTaskCompleted() 1:: " + result);
                    AppUtils.deleteAllData(appContext);
                    Toast toast = Toast.makeText(appContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT);
                    toast.show();
                } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                    refreshCredentials();
                } else if (result != null && result.contains("ACCOUNT IS BLOCKED")) {
                    AppLogger.appendLog(appContext, "Utility.deleteAlldata() called from VersionListingCalendarFragment - > onTaskCompleted() 2:: " + result);
                    AppUtils.deleteAllData(appContext);
                    Toast toast = Toast.makeText(appContext, R.string.account_blocked, Toast.LENGTH_SHORT);
                    toast.show();
                } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
                    AppLogger.appendLog(appContext, "Utility.deleteAlldata() called from VersionListingCalendarFragment - > onTaskCompleted() 3:: " + result);
                    AppUtils.deleteAllData(appContext);
                    Toast toast = Toast.makeText(appContext, R.string.accountnotyetconfigured, Toast.LENGTH_SHORT);
                    toast.show();

                } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    AppLogger.appendLog(appContext, "Utility.deleteAlldata() called from VersionListingCalendarFragment - > onTaskCompleted() 4:: " + result);
                    AppUtils.deleteAllData(appContext);
                    AppUtils.showToast2(appContext, appContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                }
                else if (result.contains("Your account is temporarily unavailable")) {
                    AppUtils.showMessage2(requireActivity(), appContext, appContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    AppUtils.showMessage(requireActivity(), appContext, appContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (result.equalsIgnoreCase(appContext.getResources().getString(R.string.server_error_connection_msg)))
                    AppUtils.showMessage2(requireActivity(), appContext, appContext.getResources().getString(R.string.server_error_connection_msg));


                else {
                    // Any unmatched error, including the no-internet text, is shown as it stands.
                    // For a drive that has been backed up, the stored calendar backup time is
                    // still shown as a "latest backup" row with version "0".
                    AppUtils.showMessage2(requireActivity(), appContext, result);
                    if (isBackedUp) {
                        ArrayList<String> layoutList = new ArrayList<String>();
                        String backupTimeForMobile = AppPrefs.getPrefs().getString("backupTimeCalendar", "");
                        if (!backupTimeForMobile.equalsIgnoreCase("")) {
                            layoutList.add(0, "0");
                            layoutList.add(1, backupTimeForMobile);
                            layoutList.add(2, "size");
                            versionAdapter.insertItem(0, layoutList);
                        }
                    } else {
                        Toast.makeText(appContext, result, Toast.LENGTH_SHORT).show();
                    }
                    versionAdapter.notifyDataSetChanged();
                }
                // In the error path, an empty list leaves the loading text in place instead of a
                // blank view.
                if (versionAdapter.getCount() > 0)
                    emptyView.setText("");
                else {
                    emptyView.setText(R.string.MESG_LOADING);
                }
            } else {
                // Copies the parsed rows into the adapter; with "NO FILE VERSIONS FOUND",
                // versionRows may have no rows to copy.
                if (versionRows != null && versionRows.size() > 0) {
                    for (int i = 0; i < versionRows.size(); i++) {
                        versionAdapter.addItem(versionRows.get(i));
                    }
                }
                // Sorting must happen before the version "0" row is inserted. Sorting afterwards
                // would drop it below "9" to the bottom, because descendingComparator puts "9"
                // ahead of "0".
                versionAdapter.sortItems();
                // This device's backup time and another device's come from different preference
                // keys. An empty stored time, after formatting, adds no "latest backup" row.
                if (isMyPhone) {
                    ArrayList<String> layoutList = new ArrayList<String>();
                    String backupTimeForMobile = AppPrefs.getPrefs().getString("backupTimeCalendar", "");
                    backupTimeForMobile = AppUtils.formatDateString(appContext, backupTimeForMobile);

                    if (!backupTimeForMobile.equalsIgnoreCase("")) {
                        layoutList.add(0, "0");
                        layoutList.add(1, backupTimeForMobile);
                        layoutList.add(2, "size");
                        versionAdapter.insertItem(0, layoutList);
                    }

                } else {
                    ArrayList<String> layoutList = new ArrayList<String>();
                    String backupTimeForMobile = AppPrefs.getPrefs().getString("backupTimeCalendarForOtherDevice", "");
                    backupTimeForMobile = AppUtils.formatDateString(appContext, backupTimeForMobile);

                    if (!backupTimeForMobile.equalsIgnoreCase("")) {
                        layoutList.add(0, "0");
                        layoutList.add(1, backupTimeForMobile);
                        layoutList.add(2, "size");
                        versionAdapter.insertItem(0, layoutList);
                    }
                }
                versionAdapter.notifyDataSetChanged();
            }
        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
        }
    }

    /**
     * Static so it holds the fragment only through the owner field. The result string is read back
     * with getResult once onPostExecute runs.
     */
    private static class FetchVersionsTask extends BackgroundTask<Uri, Void, Void> {

        private VersionListFragment owner;
        private String result = "";
        private boolean loaded;

        private FetchVersionsTask(VersionListFragment fragment) {
            owner = fragment;
        }

        /**
         * Results are delivered only while the fragment is added, so a task that ends after the
         * dialog closes changes nothing.
         */
        private void notifyOwner() {
            if (owner != null && owner.isAdded())
                owner.handleVersionResult();
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading text only when no rows are on screen yet.
            if (owner.versionAdapter.isEmpty())
                owner.emptyView.setText(R.string.MESG_LOADING);
        }

        @Override
        protected Void doInBackground(Uri... uris) {
            // Without connectivity, no request is made, and the result is the no-internet message,
            // which falls to the general error branch.
            result = AppUtils.isInternetReachable(owner.appContext) ? owner.fetchVersions(owner.drivePath + "/" + "events.xml") : owner.appContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The loading text is cleared before handling; the error branch may set it again when
            // the list is still empty.
            owner.emptyView.setText("");
            loaded = true;
            notifyOwner();
        }

    }

    /**
     * Every row is an ArrayList of [version, date, size], and a version of "0" marks the
     * latest-backup entry.
     */
    private class VersionAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Object> items;

        public void insertItem(int pos, Object item) {
            items.add(pos, item);
        }

        public void addItem(Object item) {
            items.add(item);
        }

        public void sortItems() {
            Collections.sort(items, descendingComparator);
        }

        Comparator<Object> ascendingComparator = new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                @SuppressWarnings("unchecked")
                ArrayList<?> rowp1 = (ArrayList<?>) lhs;
                @SuppressWarnings("unchecked")
                ArrayList<?> rowp2 = (ArrayList<?>) rhs;
                return rowp1.get(0).toString().compareTo(rowp2.get(0).toString());

            }
        };

        /**
         * Longer version strings count as larger, and equal lengths compare in reverse text order.
         * For ["2", "10", "9"] this gives ["10", "9", "2"]. Non-numeric text with the same length
         * is ordered by character code.
         */
        Comparator<Object> descendingComparator = new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                @SuppressWarnings("unchecked")
                ArrayList<?> rowp1 = (ArrayList<?>) lhs;
                @SuppressWarnings("unchecked")
                ArrayList<?> rowp2 = (ArrayList<?>) rhs;

                String v1 = rowp1.get(0).toString(), v2 = rowp2.get(0).toString();
                // Version numbers: the longer one is the larger, so "10" sorts above "9".
                return v1.length() != v2.length() ? v2.length() - v1.length() : v2.compareTo(v1);
            }
        };

        public VersionAdapter(Context context, int textViewResourceId, ArrayList<Object> array) {
            this.items = array;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return (ArrayList<Object>) items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, so the click handler finds rows by position, not by
            // id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused as they are; both text views are overwritten for any
            // non-empty row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contactversiondata, null);

            }
            ArrayList<?> itemCol = (ArrayList<?>) getItem(position);

            if (itemCol != null && itemCol.size() > 0) {
                TextView vid = (TextView) convertView.findViewById(R.id.id_version_value);
                TextView alt_txt = (TextView) convertView.findViewById(R.id.id_version_last_backup);
                String versionNo = itemCol.get(0).toString();
                String lastBackupTime = itemCol.get(1).toString();
                // Version "0" shows the latest-backup label; any other version shows the
                // version-button text followed by the number.
                vid.setText(versionNo.equalsIgnoreCase("0") ? appContext.getResources().getString(R.string.latest_backup) : appContext.getResources().getString(R.string.drive_version_button_text) + " " + versionNo);
                alt_txt.setText(getResources().getString(R.string.backed_up_on_txt) + " " + lastBackupTime);
            }
            return convertView;
        }
    }

    /**
     * Receives the chosen version's date and number, together with the drive path and name, after
     * a row is tapped.
     */
    interface ReloadListener {
        public void onVersionsReload(String date, String drivePath, String versionno, String driveName);
    }
}
