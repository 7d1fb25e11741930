/*
 * Shows the links the signed-in user has shared, loads them from a server over HTTPS, and lets the
 * user open, reshare or unshare them. onCreateView and a swipe refresh start ShareidTask. Its
 * worker thread posts the stored credentials, and parseResponse_Sharedetails_JSONOJECT turns the
 * JSON reply into fileitem rows and replaces sharedByMeList. onPostExecute then binds a new
 * SharedByMeListAdaptor over that list. A long press starts an action mode in which the static
 * checkBoxMap maps list positions to share ids; the single and multiple unshare tasks post share
 * ids and remove the matching rows when the server answers "unshared successfully". Resharing
 * builds a chooser whose mail body comes from an HTML asset and whose other targets get a
 * plain-text link.
 */
package com.dordero.android.idriveonline.sharelist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.JsonReader;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordero.android.idriveonline.MyDialogfileFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.EmailInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List screen for shared links. It implements ExportDialogFragment.ExportInterface so that the
 * export dialog opened by showExportDialog can hand the chosen app back through
 * doSomethingWithReceivedIntent.
 */
public class SharedByMeFragment extends Fragment implements ExportDialogFragment.ExportInterface {

    /**
     * Host activity stored in onAttach; the static network helpers read preferences through it,
     * and the unshare tasks show its dialog with id 1.
     */
    Activity activity;
    public TextView pathToDisplayView = null;
    public ImageView dummyView = null;
    public ImageView noFilesView = null;
    public TextView textMiddle = null;
    public TextView textNoFile = null;
    public ProgressBar titleProgressBar = null;
    public LinearLayout cancel_restore_bottom_layout = null;
    ImageView btn_cancel;
    /**
     * Share id stored by ReshareDetails_old and read later by doSomethingWithReceivedIntent, after
     * the user has picked an app in the export dialog.
     */
    private String shareLink = null;
    public SharedByMeListAdaptor sharedByMeListAdapter = null;
    /**
     * Rows shown by the list. Parsing and multiple unshare replace this reference instead of
     * changing the old list, so each replacement is followed by a new adapter. List positions here
     * are the keys used in checkBoxMap.
     */
    private ArrayList<fileitem> sharedByMeList = new ArrayList<fileitem>();
    private String strShareid = "";
    private ListView listView;
    String strDesc = "";
    /**
     * Selection state for edit mode: key is a list position, value is that row's share id. Being
     * static, it is shared by every instance of this fragment and outlives any one of them.
     */
    public static HashMap<Integer, String> checkBoxMap;
    /**
     * Non-null only while the selection action mode is active. The long-press listener uses it to
     * start the mode only once, and onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode = null;
    /**
     * Share ids gathered from checkBoxMap when the unshare menu item is chosen;
     * multipleunShareSharedDetails sends them, so it needs that menu step to have run first.
     */
    private String[] share_ids = null;
    /**
     * Static date display setting, read by getDateFormat on the worker thread while rows are
     * parsed.
     */
    static String date_format;
    SwipeRefreshLayout mSwipeRefreshLayout;
    Context myCon;
    private ProgressDialog myProgressDialog = null;
    private boolean fromRefresh = false;

    /**
     * Host activity cast in onAttach; it receives the row details when a row is tapped outside
     * edit mode.
     */
    public onSharedByMeItemClickListener onSharedByMeItemClickListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = activity;
            this.myCon = activity.getApplicationContext();
            // A host that does not implement the listener fails here. The catch below turns the
            // bare cast error into one whose message names the interface the host is missing.
            onSharedByMeItemClickListener = (onSharedByMeItemClickListener) activity;
            SharedPreferences prefs = myCon.getSharedPreferences(
                    Utility.getPreferenceNameWithUsername(myCon), 0);
            // Read from the per-user preference file; when no value is stored, "MM/DD/YYYY" is
            // used, which getDateFormat maps to MM-dd-yyyy.
            date_format = prefs.getString("DateFormat", "MM/DD/YYYY");
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSharedByMeItemClickListener");
        }
    }

    /**
     * Callback for a tap on a row while no rows are being selected; the arguments are that row's
     * position and stored fields.
     */
    public interface onSharedByMeItemClickListener {
        public void onItemClicked(int position, String shareId, String fileDate, String sharedResources, boolean syncAcc);

    }

    public static SharedByMeFragment newInstance() {
        SharedByMeFragment fragment = new SharedByMeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rview = inflater.inflate(R.layout.sharelist, container, false);
        listView = (ListView) rview.findViewById(R.id.mylistview);
        pathToDisplayView = (TextView) rview.findViewById(R.id.filepath);
        pathToDisplayView.setVisibility(View.GONE);
        getActivity().getSharedPreferences("IDrivePrefFile", 0);
        dummyView = (ImageView) rview.findViewById(R.id.dummyview);
        textMiddle = (TextView) rview.findViewById(R.id.empty);
        btn_cancel = (ImageView) rview.findViewById(R.id.id_cancelimage);
        cancel_restore_bottom_layout = (LinearLayout) rview.findViewById(R.id.bottom_progress_bar);
        cancel_restore_bottom_layout.setVisibility(View.GONE);
        textNoFile = (TextView) rview.findViewById(R.id.no_files);

        listView.setOnItemClickListener(onItemClickListener);
        // Multiple choice mode is set on the ListView, but which rows are checked is tracked in
        // checkBoxMap, which the tap and long-press listeners fill.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemLongClickListener(onItemLongClickListener);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rview.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh is ignored while rows are being selected; it also runs before the first
                // load has bound an adapter. The list is cleared first so the task refills it from
                // scratch. The spinner stops right after the task is
                // launched, not when it finishes.
                if (sharedByMeListAdapter == null || sharedByMeListAdapter.getMode() == Constants.NON_EDIT_MODE) {
                    fromRefresh = true;
                    mSwipeRefreshLayout.setRefreshing(true);
                    if (Utility.isOnline(myCon)) {
                        if (sharedByMeList != null) {
                            sharedByMeList.clear();
                        }
                        new ShareidTask(SharedByMeFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(myCon, Utility.getNoInternetErrorMessage(myCon), Toast.LENGTH_SHORT).show();
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (sharedByMeListAdapter != null)
                        sharedByMeListAdapter.notifyDataSetChanged();
                } else
                    mSwipeRefreshLayout.setRefreshing(false);
            }

        });

        // Offline at creation, only a toast is shown; no task runs, so no adapter is bound until a
        // swipe refresh succeeds while online.
        if (Utility.isOnline(myCon)) {
            new ShareidTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(myCon, Utility.getNoInternetErrorMessage(myCon), Toast.LENGTH_SHORT).show();
        }

        return rview;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Tap handler. Outside edit mode the row's fields go to the host. In edit mode the tap toggles
     * the row: tapping position 2 with share id "x" while unselected stores 2 to "x", and a second
     * tap finds "x" among the values and removes key 2. Invalidating the action mode makes
     * onPrepareActionMode recompute the count in the title.
     */
    final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long id) {
            fileitem item = sharedByMeList.get(position);

            if (sharedByMeListAdapter.getMode() == Constants.NON_EDIT_MODE) {
                onSharedByMeItemClickListener.onItemClicked(position, item.getShareId(), item.getFileDate(), item.getshared_resources(), item.getSyncAcc());
            } else {
                if (checkBoxMap.containsValue(item.getShareId()))
                    checkBoxMap.remove(position);
                else
                    checkBoxMap.put(position, item.getShareId());
                actionMode.invalidate();
                sharedByMeListAdapter.notifyDataSetChanged();
            }

        }
    };

    /**
     * Long-press handler. The first long press switches the adapter to edit mode, starts the
     * action mode and selects the pressed row. While the mode is already active it returns false,
     * so the event is not consumed and the selection stays as it is.
     */
    final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (actionMode == null) {
                getActionEditMode();
                fileitem item = sharedByMeList.get(position);
                // Runs after getActionEditMode, because the invalidate on the next line needs
                // actionMode, which starting the mode has just set.
                checkBoxMap.put(position, item.getShareId());
                actionMode.invalidate();
                sharedByMeListAdapter.notifyDataSetChanged();
            } else if (actionMode != null) {
                return false;
            }
            return true;
        }
    };

    /**
     * Loads the shared-link list off the UI thread. It holds the fragment only through a
     * WeakReference, so a task still running after the fragment is gone does not keep it alive;
     * each step returns early if the fragment has been collected.
     */
    private static class ShareidTask extends AsyncTask<String, Void, Void> {

        /**
         * Result of the last load: "SUCCESS", a server "desc" text, or an error message. It is set
         * on the worker thread and read in onPostExecute.
         */
        private String strResult;
        WeakReference<SharedByMeFragment> activity;

        ShareidTask(SharedByMeFragment activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            SharedByMeFragment fragment = activity.get();
            if (fragment == null)
                return;
            super.onPreExecute();
            // Shows textMiddle while the request runs; onPostExecute hides it again.
            fragment.textMiddle.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {

            SharedByMeFragment fragment = activity.get();
            if (fragment == null)
                return null;

            // Connectivity is checked again on the worker thread, because it may have changed
            // since the UI thread checked it before launching the task.
            if (Utility.isOnline1(fragment.myCon)) {
                strResult = getsharefiledetails(fragment);
            } else {
                strResult = fragment.myCon.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the worker has replaced sharedByMeList. Whether the list
            // is empty decides between the placeholder text and the list, and this is checked
            // whatever the server answered.
            SharedByMeFragment fragment = activity.get();
            if (fragment == null)
                return;
            super.onPostExecute(result);
            fragment.textMiddle.setVisibility(View.GONE);
            if (fragment.sharedByMeList.size() <= 0) {
                fragment.textNoFile.setText(R.string.sharedbyme_links_appear_here);
                fragment.textNoFile.setVisibility(View.VISIBLE);
            } else {
                fragment.textNoFile.setVisibility(View.GONE);
            }

            // The toast appears only when the result equals this literal, ignoring case; any other
            // error text from the worker thread gives no message here.
            if (strResult.equalsIgnoreCase("No Internet Connection")) {
                Toast.makeText(fragment.myCon,
                        Utility.getNoInternetErrorMessage(fragment.myCon), Toast.LENGTH_SHORT).show();
            }
            // A new adapter is needed because parsing put a new list object in sharedByMeList; the
            // previous adapter would still hold the old list.
            fragment.sharedByMeListAdapter = new SharedByMeListAdaptor(fragment.myCon, 0, fragment.sharedByMeList, fragment.getActivity());
            fragment.listView.setAdapter(fragment.sharedByMeListAdapter);
            fragment.sharedByMeListAdapter.notifyDataSetChanged();
            if (fragment.myProgressDialog != null) {
                if (fragment.myProgressDialog.isShowing()) {
                    // dismiss can throw IllegalArgumentException when the dialog's window is no
                    // longer attached, for example after the activity has gone away, so that case
                    // is ignored.
                    try {
                        fragment.myProgressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        public String getResult() {
            return strResult;
        }
    }


    /**
     * Runs on the worker thread. It reads the stored username and password, posts them, reads the
     * whole reply into memory, decodes it as UTF-8 and parses it. The return value is the parser's
     * result or a mapped error: an IOException whose message contains "Connection refused" gives
     * "ACCOUNT IS UNDER MAINTENANCE", any other IOException gives the server error string, and any
     * other exception gives the no-internet message.
     */
    static String getsharefiledetails(SharedByMeFragment fragment) {
        String result = "";
        String account_username = "";
        String account_password = "";
        InputStream res = null;
        SharedPreferences prefs = fragment.activity.getSharedPreferences("IDrivePrefFile", 0);
        account_username = prefs.getString("username", "");
        account_password = prefs.getString("password", "");
        try {
            res = OpenHttpConnectionForSharedetails("https://app.sharehost.example/appjsp/ShareHistory.jsp", account_username, account_password, fragment);

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i;

            // The stream is read one byte at a time until -1 (end of stream). When the server sent
            // gzip, the bytes come out already decompressed.
            while ((i = res.read()) != -1) {
                bo.write(i);
            }
            byte[] data = bo.toByteArray();
            String response = new String(data, "UTF-8");
            result = parseResponse_Sharedetails_JSONOJECT(response, fragment);

        } catch (IOException e) {
            String msg = e.getMessage();
            // String.valueOf turns a null message into the text "null", so this test still runs
            // without a null check.
            if (String.valueOf(msg).contains("Connection refused")) {
                result = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                result = fragment.myCon.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception ex) {
            result = Utility.getNoInternetErrorMessage(fragment.myCon);
        } finally {
            // When the connection could not be opened, res is still null. The NullPointerException
            // from close is caught here, so the mapped error result is still returned.
            try {
                res.close();
            } catch (Exception ex) {
            }
        }

        return result;
    }

    /**
     * Opens a POST to the list endpoint. The four certificate and key setup failures become
     * IOExceptions with one localized message, so callers only need to handle IOException. The
     * reply stream is wrapped in GZIPInputStream when the Content-Encoding header says gzip.
     */
    private static InputStream OpenHttpConnectionForSharedetails(String urlString, String username, String password, SharedByMeFragment fragment) throws IOException {
        InputStream in = null;
        DataOutputStream request = null;
        URL url = new URL(urlString);
        HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

        try {
            httpConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(fragment.myCon.getApplicationContext()));
        } catch (CertificateException ce) {
            throw new IOException(fragment.myCon.getResources().getString(R.string.client_certificate_exception));
        } catch (NoSuchAlgorithmException nae) {
            throw new IOException(fragment.myCon.getResources().getString(R.string.client_certificate_exception));
        } catch (KeyStoreException kse) {
            throw new IOException(fragment.myCon.getResources().getString(R.string.client_certificate_exception));
        } catch (KeyManagementException kme) {
            throw new IOException(fragment.myCon.getResources().getString(R.string.client_certificate_exception));
        }

        // Form body with URL-encoded values: username "a b" becomes
        // "USERNAME=a+b&password=...&json=yes".
        String content = "USERNAME=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&json=" + URLEncoder.encode("yes", "UTF-8");
        try {
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            httpConn.setRequestProperty("Accept-Encoding", "gzip");
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            // writeBytes writes only the low byte of each char. That is enough here because
            // URLEncoder output is plain ASCII.
            request = new DataOutputStream(httpConn.getOutputStream());
            request.writeBytes(content);
            request.flush();
            request.close();


            in = httpConn.getInputStream();
            if (("gzip").equalsIgnoreCase(httpConn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }

            return in;

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String msg = e.getMessage();
            // A null message is replaced by the server error string, so the caller's "Connection
            // refused" test and its fallback message always have text to use.
            if (msg != null) {
                throw new IOException(msg);
            } else {
                throw new IOException(fragment.getResources().getString(R.string.server_error_connection_msg));
            }
        }
    }

    /**
     * Reads the top-level "res" field. SUCCESS fills and swaps in new rows and returns "SUCCESS".
     * ERROR returns the "desc" text. FAIL returns "desc" too, and a desc that contains "ACCOUNT IS
     * BLOCKED" deletes all local data and shows a toast. A JSONException is only printed, so the
     * return value is whatever res held at that point: "" if "res" was missing, or "SUCCESS" if
     * the array was malformed.
     */
    public static String parseResponse_Sharedetails_JSONOJECT(String json, SharedByMeFragment fragment) {
        String res = "";

        try {

            JSONObject reader = new JSONObject(json);
            res = reader.getString("res");
            if (res.equalsIgnoreCase("SUCCESS")) {
                // A new list is filled and then takes the old one's place, so a reload replaces the
                // rows and does not append to them, and the list that the shown adapter reads is not
                // changed off the UI thread.
                ArrayList<fileitem> rows = new ArrayList<fileitem>();
                JSONArray parentarray = reader.getJSONArray("shared_details");
                for (int i = 0; i < parentarray.length(); i++) {
                    // Each entry must have creation_date, sharedLink, shared_resources, sync_acc
                    // and shareid. A missing one throws JSONException and stops the loop, and the
                    // list stays as it was.
                    String creationDate = parentarray.getJSONObject(i).getString("creation_date");
                    // The server date is reformatted for display here, so fileitem holds text that
                    // is ready to show.
                    creationDate = getFormattedDate(creationDate);
                    String sharedLink = parentarray.getJSONObject(i).getString("sharedLink");
                    String sharedResources = parentarray.getJSONObject(i).getString("shared_resources");
                    boolean syncAcc = parentarray.getJSONObject(i).getBoolean("sync_acc");
                    String shareid_child = parentarray.getJSONObject(i).getString("shareid");
                    fileitem item = new fileitem(creationDate, sharedLink, sharedResources, syncAcc, shareid_child);
                    if (!rows.contains(item))
                        rows.add(item);

                }
                fragment.sharedByMeList = rows;
            } else if (res.equalsIgnoreCase("ERROR")) {
                res = reader.getString("desc");
            } else if (res.equalsIgnoreCase("FAIL")) {
                res = reader.getString("desc");
                // Matching is by substring, so any desc that contains this phrase triggers the
                // local data wipe.
                if (res != null && res.indexOf("ACCOUNT IS BLOCKED") != -1) {
                    Utility.deleteAlldata(fragment.myCon);
                    Toast.makeText(fragment.myCon, R.string.account_blocked, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Maps the stored setting to a display pattern: null or DD/MM/YYYY gives dd-MM-yyyy,
     * MM/DD/YYYY gives MM-dd-yyyy, and YYYY/MM/DD gives yyyy-MM-dd. Any other value keeps the
     * slash pattern dd/MM/yyyy. The hh field is a 12-hour hour, and the patterns have no AM/PM
     * marker.
     */
    private static SimpleDateFormat getDateFormat() {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
        if (date_format == null || date_format.equalsIgnoreCase("DD/MM/YYYY"))
            df = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
        else if (date_format.equalsIgnoreCase("MM/DD/YYYY"))
            df = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
        else if (date_format.equalsIgnoreCase("YYYY/MM/DD"))
            df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

        return df;

    }

    /**
     * Converts a server timestamp into the user's chosen display pattern by parsing with one
     * SimpleDateFormat and formatting with the one from getDateFormat. A new formatter is made on
     * each call.
     */
    private static String getFormattedDate(String inputDate) {
        Date date = null;
        // Server dates are expected as yyyy-MM-dd hh:mm:ss. A parse failure is swallowed and
        // gives "".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        try {
            date = df.parse(inputDate);
        } catch (Exception e) {
        }

        return date == null ? "" : getDateFormat().format(date);
    }


    /**
     * Dismisses the dialog fragment tagged "dialog", the tag used by showDialog and
     * showExportDialog. Any exception is ignored, for example when the fragment manager is no
     * longer reachable after the fragment is detached.
     */
    public void removeDialog() {
        try {
            DialogFragment prev = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("dialog");

            if (prev != null) prev.dismiss();
        } catch (Exception e) {
            //DO NOTHING...
        }
    }

    /**
     * Shows MyDialogfileFragment for the given id. The action mode uses id 33 to confirm an
     * unshare. The new dialog is always tagged "dialog", so removeDialog can dismiss it later.
     */
    public void showDialog(int id) {

        // Create the fragment and show it as a dialog.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id));
        if (prev != null) {
            ft.detach(prev);
        }
        MyDialogfileFragment newFragment = new MyDialogfileFragment(this, id);
        newFragment.show(ft, "dialog");
    }


    // class to hold file list item data

    public static class fileitem {
        public String creationDate = "";
        public String shareId = "";
        String shared_resources = "";
        public boolean syncAcc;
        public String sharedLink;

        public fileitem(String creationDate, String sharedLink, String shared_resources, boolean syncAcc, String shareId) {
            this.creationDate = creationDate;
            this.shared_resources = shared_resources;
            this.syncAcc = syncAcc;
            this.shareId = shareId;
            this.sharedLink = sharedLink;

        }

        public String getFileDate() {
            return creationDate;
        }

        public void setFileDate(String fileDate) {
            this.creationDate = fileDate;
        }

        public String getsharedLink() {
            return sharedLink;
        }

        public void setsharedLink(String sharedLink) {
            this.sharedLink = sharedLink;
        }

        public boolean getSyncAcc() {
            return syncAcc;
        }

        public void setSyncAcc(boolean syncAcc) {
            this.syncAcc = syncAcc;
        }

        public String getShareId() {
            return shareId;
        }

        public void setShareId(String shareId) {
            this.shareId = shareId;
        }

        public String getshared_resources() {
            return shared_resources;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Finishing the action mode here calls onDestroyActionMode, which resets the adapter mode
        // and clears the static checkBoxMap, so a later instance does not start with old
        // selections.
        fromRefresh = false;
        try {
            sharedByMeList.clear();
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * shareids[0] is the share id to remove and shareids[1] is that row's list position as decimal
     * text; SingleUnShareTask needs both. The parallel executor is used on SDK 14 and above, and
     * the plain execute otherwise.
     */
    public void unShareSharedDetails(String[] shareids) {
        SingleUnShareTask asyncTask = new SingleUnShareTask(this);
        if (Build.VERSION.SDK_INT >= 14) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    shareids);
        } else {
            asyncTask.execute(shareids);
        }
    }

    /**
     * Only the first id is used; it is appended to the fixed share URL, and reShare then offers
     * that link to other apps.
     */
    public void ReshareDetails(String[] shareids) {
        String linkUrl = "https://www.sharehost.example/sh/sh?k=" + shareids[0];
        reShare(linkUrl);
    }

    /**
     * Stores the id for doSomethingWithReceivedIntent, then opens the export dialog with these
     * flags; that path reshares by opening the mail app the user picks.
     */
    public void ReshareDetails_old(String[] shareids) {
        shareLink = shareids[0];
        Bundle mail = new Bundle();
        mail.putString("mimetype", "text/*");
        mail.putString("mail", "yes");
        mail.putString("share", "yes");
        mail.putString("sharecanview", "NO");
        mail.putString("sharepassword", "NO");
        showExportDialog(mail);
    }

    /**
     * Sends share_ids, which the unshare action item has filled from checkBoxMap;
     * MultipleUnShareTask later removes the selected rows by position.
     */
    public void multipleunShareSharedDetails() {
        if (Utility.isOnline(myCon)) {
            MultipleUnShareTask asyncTask = new MultipleUnShareTask(this);
            if (Build.VERSION.SDK_INT >= 14) {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        share_ids);
            } else {
                asyncTask.execute(share_ids);
            }
        } else {
            Toast.makeText(myCon, Utility.getNoInternetErrorMessage(myCon),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unshares one link. doInBackground saves the row position it was given so that onPostExecute
     * can remove exactly that row when the server confirms.
     */
    private static class SingleUnShareTask extends AsyncTask<String, Void, String> {
        String strResult = "";
        WeakReference<SharedByMeFragment> activity;
        private String position = "";

        SingleUnShareTask(SharedByMeFragment activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SharedByMeFragment fragment = activity.get();
            if (fragment == null)
                return;
            // Shows the host activity's dialog with id 1 while the request runs; onPostExecute
            // calls removeDialog when it finishes.
            fragment.activity.showDialog(1);
        }

        @Override
        protected String doInBackground(String... shareid) {
            SharedByMeFragment fragment = activity.get();
            if (fragment == null)
                return null;

            if (Utility.isOnline1(fragment.myCon)) {
                String sid = shareid[0];
                position = shareid[1];

                strResult = unShareSharedFiles(sid, fragment);

            } else {
                strResult = fragment.myCon.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }

            return strResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            SharedByMeFragment fragment = activity.get();
            if (fragment == null)
                return;
            fragment.removeDialog();
            // Only the exact success text, ignoring case, removes the row. Any other server desc
            // leaves the list as it was, with no message.
            if (result.equalsIgnoreCase("unshared successfully")) {
                // pos is an int, so remove(int) drops by index: position "3" removes the fourth
                // row, whatever its share id.
                int pos = Integer.valueOf(position);
                fragment.sharedByMeList.remove(pos);
                fragment.sharedByMeListAdapter.notifyDataSetChanged();
                // After the last row is removed, the dummy image and the placeholder text in
                // textMiddle are shown instead of the list.
                if (fragment.sharedByMeList.size() <= 0) {
                    fragment.dummyView.setVisibility(View.VISIBLE);
                    fragment.textMiddle.setText(R.string.sharedbyme_links_appear_here);
                    fragment.textMiddle.setVisibility(View.VISIBLE);
                } else {
                    fragment.textMiddle.setVisibility(View.GONE);
                    fragment.dummyView.setVisibility(View.GONE);
                }

            } else if (result.equalsIgnoreCase(fragment.myCon.getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
                Utility.showToast(fragment.myCon, Utility.getNoInternetErrorMessage(fragment.myCon));
            }
        }
    }

    /**
     * Unshares every selected link in one request and, on success, rebuilds the list without the
     * rows whose positions are keys in checkBoxMap.
     */
    private static class MultipleUnShareTask extends AsyncTask<String, Void, String> {
        String strResult = "";
        WeakReference<SharedByMeFragment> activity;
        private String position = "";

        MultipleUnShareTask(SharedByMeFragment activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SharedByMeFragment fragment = activity.get();
            if (fragment == null)
                return;
            fragment.activity.showDialog(1);
        }

        @Override
        protected String doInBackground(String... shareids) {
            SharedByMeFragment fragment = activity.get();
            if (fragment == null)
                return null;

            if (Utility.isOnline1(fragment.myCon)) {
                strResult = unShareSharedFiles_multiple(shareids, fragment);
            } else {
                strResult = fragment.myCon.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }

            return strResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            SharedByMeFragment fragment = activity.get();
            if (fragment == null)
                return;
            fragment.removeDialog();
            // Rebuild by position: each row is put into a map under its index, every key in
            // checkBoxMap is removed, and the rest are collected. Four rows with 1 and 3 selected
            // leave keys 0 and 2, so the new list holds rows 0 and 2. A new adapter is bound
            // because the list object changes.
            if (result.equalsIgnoreCase("unshared successfully")) {
                fragment.tempMap = new HashMap<Integer, fileitem>();
                fragment.tempList = new ArrayList<fileitem>();
                for (int i = 0; i < fragment.sharedByMeList.size(); i++) {
                    fragment.tempMap.put(i, fragment.sharedByMeList.get(i));
                }
                for (Map.Entry<Integer, String> entry : checkBoxMap
                        .entrySet()) {
                    Integer key = entry.getKey();
                    fragment.tempMap.remove(key);
                }
                for (Map.Entry<Integer, fileitem> e : fragment.tempMap.entrySet()) {
                    Integer value = e.getKey();
                    fragment.tempList.add(fragment.tempMap.get(value));
                }
                fragment.sharedByMeList = fragment.tempList;
                fragment.sharedByMeListAdapter = new SharedByMeListAdaptor(fragment.getActivity(),
                        0, fragment.sharedByMeList, fragment.getActivity());
                fragment.listView.setAdapter(fragment.sharedByMeListAdapter);
                fragment.sharedByMeListAdapter.notifyDataSetChanged();
                if (fragment.sharedByMeList.size() <= 0) {
                    fragment.dummyView.setVisibility(View.VISIBLE);
                    fragment.textMiddle.setText(R.string.sharedbyme_links_appear_here);
                    fragment.textMiddle.setVisibility(View.VISIBLE);
                } else {
                    fragment.textMiddle.setVisibility(View.GONE);
                    fragment.dummyView.setVisibility(View.GONE);
                }
            } else if (result.equalsIgnoreCase(fragment.myCon.getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
                Utility.showToast(fragment.myCon, Utility.getNoInternetErrorMessage(fragment.myCon));
            }
            // The action mode is finished only after the rebuild, because onDestroyActionMode
            // clears checkBoxMap, which the rebuild needs. It is finished whether the request
            // succeeded or not.
            if (fragment.actionMode != null) {
                fragment.actionMode.finish();
            }
        }
    }

    /**
     * Scratch collections used only by MultipleUnShareTask while it rebuilds the list; each
     * success replaces both.
     */
    private ArrayList<fileitem> tempList;
    private HashMap<Integer, fileitem> tempMap;

    /**
     * Joins the ids with commas and posts them in a single request. ["a","b","c"] gives ",a,b,c",
     * and the leading comma is then cut to give "a,b,c"; an empty array leaves "". Below SDK 11
     * the body is read into memory and parsed with JSONObject, because android.util.JsonReader
     * exists only from API 11. Errors are mapped as in getsharefiledetails.
     */
    private static String unShareSharedFiles_multiple(String[] shareids, SharedByMeFragment fragment) {
        String result = "";
        String account_username = "";
        String account_password = "";
        SharedPreferences prefs = fragment.myCon.getSharedPreferences("IDrivePrefFile", 0);
        account_username = prefs.getString("username", "");
        account_password = prefs.getString("password", "");
        InputStream res = null;
        String sids = "";
        try {
            for (String s : shareids) {
                sids = sids + "," + s;
            }
            if (sids.startsWith(",")) {
                sids = sids.substring(1);
            }
            res = OpenHttpConnectionForSharedetails_multiple("https://app.sharehost.example/appjsp/UnShare.jsp", account_username, sids, account_password, fragment);
            if (Build.VERSION.SDK_INT < 11) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                int i;

                while ((i = res.read()) != -1) {
                    bo.write(i);
                }
                byte[] data = bo.toByteArray();
                String response = new String(data, "UTF-8");
                result = parseResponse_multipleunShare_JSONOJECT(response, fragment);
            } else
                result = parseResponse_unShareSharedetails_multiple(res, fragment);

        } catch (IOException e) {
            String msg = e.getMessage();
            if (String.valueOf(msg).contains("Connection refused")) {
                result = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                result = fragment.myCon.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception ex) {
            result = Utility.getNoInternetErrorMessage(fragment.myCon);
        } finally {
            try {
                res.close();
            } catch (Exception ex) {
            }
        }

        return result;
    }

    /**
     * Same POST as the list request, with an added shareIds field: ids "a,b" are sent as
     * "shareIds=a%2Cb", because URLEncoder encodes the comma.
     */
    private static InputStream OpenHttpConnectionForSharedetails_multiple(String urlString, String username, String shareids, String password, SharedByMeFragment fragment) throws IOException {
        InputStream in = null;
        DataOutputStream request = null;
        URL url = new URL(urlString);
        HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

        try {
            httpConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(fragment.myCon.getApplicationContext()));
        } catch (CertificateException ce) {
            throw new IOException(fragment.myCon.getResources().getString(R.string.client_certificate_exception));
        } catch (NoSuchAlgorithmException nae) {
            throw new IOException(fragment.myCon.getResources().getString(R.string.client_certificate_exception));
        } catch (KeyStoreException kse) {
            throw new IOException(fragment.myCon.getResources().getString(R.string.client_certificate_exception));
        } catch (KeyManagementException kme) {
            throw new IOException(fragment.myCon.getResources().getString(R.string.client_certificate_exception));
        }

        String content = "USERNAME=" + URLEncoder.encode(username, "UTF-8") + "&shareIds=" + URLEncoder.encode(shareids, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&json=" + URLEncoder.encode("yes", "UTF-8");
        try {
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            httpConn.setRequestProperty("Accept-Encoding", "gzip");
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            request = new DataOutputStream(httpConn.getOutputStream());
            request.writeBytes(content);
            request.flush();
            request.close();


            in = httpConn.getInputStream();
            if (("gzip").equalsIgnoreCase(httpConn.getContentEncoding())) {
                return new GZIPInputStream(in);
            } else
                return in;

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String msg = e.getMessage();
            if (msg != null) {
                throw new IOException(msg);
            } else {
                throw new IOException(fragment.getResources().getString(R.string.server_error_connection_msg));
            }
        }
    }

    void showExportDialog(Bundle extras) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction. We also want to detach any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }

        // Create and show the dialog.
        ExportDialogFragment newFragment = new ExportDialogFragment();
        // The bundle flags tell ExportDialogFragment what to offer. Request code 4000 and the
        // target fragment link the dialog back to this fragment, which receives the pick through
        // doSomethingWithReceivedIntent.
        newFragment.setArguments(extras);
        newFragment.setTargetFragment(SharedByMeFragment.this, 4000);
        newFragment.show(ft, "dialog");
    }

    /**
     * Streams the unshare reply with JsonReader in lenient mode. When "res" is SUCCESS, the
     * remaining names are scanned and the value of "desc" is returned:
     * {"res":"SUCCESS","desc":"unshared successfully"} gives "unshared successfully", the text the
     * unshare tasks compare against. An IOException is printed, and then any text already found,
     * or "", is returned.
     */
    public static String parseResponse_unShareSharedetails_multiple(InputStream in, SharedByMeFragment fragment) {

        JsonReader reader = new JsonReader(new InputStreamReader(in));

        String result = "";
        reader.setLenient(true);
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("res")) {
                    String res = reader.nextString();
                    if (res.equalsIgnoreCase("SUCCESS")) {
                        while (reader.hasNext()) {
                            String name1 = reader.nextName();
                            if (name1.equalsIgnoreCase("desc")) {
                                String desc = reader.nextString();
                                result = desc;
                            }
                        }
                    } else if (res.equalsIgnoreCase("ERROR")) {
                        while (reader.hasNext()) {
                            String name1 = reader.nextName();
                            if (name1.equalsIgnoreCase("desc")) {
                                reader.nextString();
                                break;
                            }
                        }
                    }
                }
            }
            reader.endObject();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * In-memory variant for old SDKs: returns "desc" when res is SUCCESS or ERROR, and otherwise
     * the res value itself. After a JSONException, whatever was set so far is returned, or "" if
     * "res" was missing.
     */
    public static String parseResponse_multipleunShare_JSONOJECT(String json, SharedByMeFragment fragment) {
        String result = "";

        try {

            JSONObject reader = new JSONObject(json);
            result = reader.getString("res");
            if (result.equalsIgnoreCase("SUCCESS")) {
                result = reader.getString("desc");

            } else if (result.equalsIgnoreCase("ERROR")) {
                result = reader.getString("desc");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unshares one id through the five-argument OpenHttpConnectionForSharedetails, with the id in
     * its shareIds place. Errors are mapped as in the list request, except that the server error
     * text is used only while the fragment is added; otherwise the result stays "". The return
     * inside the general catch still runs the finally block, so the stream close is tried on every
     * path.
     */
    private static String unShareSharedFiles(String shareids, SharedByMeFragment fragment) {
        String result = "";
        String account_username = "";
        String account_password = "";
        SharedPreferences prefs = fragment.myCon.getSharedPreferences("IDrivePrefFile", 0);
        account_username = prefs.getString("username", "");
        account_password = prefs.getString("password", "");
        InputStream res = null;
        try {
            res = OpenHttpConnectionForSharedetails("https://app.sharehost.example/appjsp/UnShare.jsp", account_username, shareids, account_password, fragment);

            if (Build.VERSION.SDK_INT >= 11) {
                result = parseResponse_unShareSharedetails(res, fragment);
            } else {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                int i;
                while ((i = res.read()) != -1) {
                    bo.write(i);
                }

                byte[] data = bo.toByteArray();
                String response = new String(data, "UTF-8");
                result = parseResponse_unShare_JSONOJECT(response, fragment);

            }

        } catch (IOException e) {
            String msg = e.getMessage();
            if (String.valueOf(msg).contains("Connection refused")) {
                result = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                if (fragment.isAdded()) {
                    result = fragment.getActivity().getResources().getString(R.string.server_error_connection_msg);
                }
            }
        } catch (Exception ex) {
            result = Utility.getNoInternetErrorMessage(fragment.myCon);
            return result;
        } finally {
            try {
                res.close();
            } catch (Exception ex) {
            }
        }

        return result;
    }

    /**
     * Overload of the list connection that also sends shareIds; unShareSharedFiles uses it to post
     * to the unshare endpoint.
     */
    private static InputStream OpenHttpConnectionForSharedetails(String urlString, String username, String shareids, String password, SharedByMeFragment fragment) throws IOException {
        InputStream in = null;
        DataOutputStream request = null;
        URL url = new URL(urlString);
        HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

        try {
            httpConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(fragment.myCon.getApplicationContext()));
        } catch (CertificateException ce) {
            throw new IOException(fragment.myCon.getResources().getString(R.string.client_certificate_exception));
        } catch (NoSuchAlgorithmException nae) {
            throw new IOException(fragment.myCon.getResources().getString(R.string.client_certificate_exception));
        } catch (KeyStoreException kse) {
            throw new IOException(fragment.myCon.getResources().getString(R.string.client_certificate_exception));
        } catch (KeyManagementException kme) {
            throw new IOException(fragment.myCon.getResources().getString(R.string.client_certificate_exception));
        }

        String content = "USERNAME=" + URLEncoder.encode(username, "UTF-8") + "&shareIds=" + URLEncoder.encode(shareids, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&json=" + URLEncoder.encode("yes", "UTF-8");
        try {
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            httpConn.setRequestProperty("Accept-Encoding", "gzip");
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            request = new DataOutputStream(httpConn.getOutputStream());
            request.writeBytes(content);
            request.flush();
            request.close();


            in = httpConn.getInputStream();
            if (("gzip").equalsIgnoreCase(httpConn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }

            return in;

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String msg = e.getMessage();
            if (msg != null) {
                throw new IOException(msg);
            } else {
                throw new IOException(fragment.getActivity().getResources().getString(R.string.server_error_connection_msg));
            }
        }
    }

    /**
     * Streaming parser for a single unshare; it follows the same rules as
     * parseResponse_unShareSharedetails_multiple and returns the SUCCESS "desc" text that
     * SingleUnShareTask checks.
     */
    public static String parseResponse_unShareSharedetails(InputStream in, SharedByMeFragment fragment) {

        JsonReader reader = new JsonReader(new InputStreamReader(in));

        String result = "";
        reader.setLenient(true);
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("res")) {
                    String res = reader.nextString();
                    if (res.equalsIgnoreCase("SUCCESS")) {
                        while (reader.hasNext()) {
                            String name1 = reader.nextName();
                            if (name1.equalsIgnoreCase("desc")) {
                                String desc = reader.nextString();
                                result = desc;
                            }
                        }
                    } else if (res.equalsIgnoreCase("ERROR")) {
                        while (reader.hasNext()) {
                            String name1 = reader.nextName();
                            if (name1.equalsIgnoreCase("desc")) {
                                reader.nextString();
                                break;
                            }
                        }
                    }
                }
            }
            reader.endObject();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Buffered parser used below SDK 11 for a single unshare: returns "desc" for SUCCESS or ERROR,
     * otherwise the raw res value, or whatever was set before a JSONException.
     */
    public static String parseResponse_unShare_JSONOJECT(String json, SharedByMeFragment fragment) {
        String result = "";
        try {

            JSONObject reader = new JSONObject(json);
            result = reader.getString("res");
            if (result.equalsIgnoreCase("SUCCESS")) {
                result = reader.getString("desc");

            } else if (result.equalsIgnoreCase("ERROR")) {
                result = reader.getString("desc");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Callbacks for the selection action mode. The menu is kept so that the select-all item's
     * title can be changed when that item is clicked.
     */
    private final class ActionModeCallBack implements ActionMode.Callback {

        private Menu menu;


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // actionMode is set here as well as from startActionMode's return value, because
            // onCreateActionMode runs before startActionMode returns.
            this.menu = menu;
            mode.setTitle(R.string.MESG_SELECT_ITEM);
            getActivity().getMenuInflater().inflate(R.menu.unshare_multiple,
                    menu);
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem sItem = (MenuItem) menu.findItem(R.id.action_selectall);
            // Shows "deselect all" only when every row is selected: with 5 rows and 5 selected the
            // item offers deselect, with 4 of 5 it offers select all. With no rows and no
            // selection it offers select all.
            if (checkBoxMap.size() > 0
                    && checkBoxMap.size() == sharedByMeList.size())
                sItem.setTitle(R.string.restore_deselect_all);
            else
                sItem.setTitle(R.string.restore_select_all);

            // The title shows the count: three selected rows give "3 " followed by the localized
            // "selected" text.
            if (checkBoxMap.size() == 0)
                mode.setTitle(R.string.MESG_SELECT_ITEM);
            else
                mode.setTitle(checkBoxMap.size() + " "
                        + getResources().getString(R.string.selected));

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Select-all toggles: if every row is already selected the map is cleared, otherwise
            // each index from 0 to size-1 is mapped to its share id.
            switch (item.getItemId()) {
                case R.id.action_selectall:
                    int checkedItems = checkBoxMap.size();
                    MenuItem selectallbtn = (MenuItem) menu.findItem(R.id.action_selectall);
                    if (checkedItems == sharedByMeList.size()) {
                        checkBoxMap.clear();
                        selectallbtn.setTitle(R.string.restore_select_all);
                    } else {
                        for (int i = 0; i < sharedByMeList.size(); i++) {
                            checkBoxMap.put(i, sharedByMeList.get(i).getShareId());
                        }
                        selectallbtn.setTitle(R.string.restore_deselect_all);
                    }
                    actionMode.invalidate();
                    sharedByMeListAdapter.notifyDataSetChanged();

                    break;
                case R.id.action_unshare:
                    // share_ids is filled in the map's key iteration order, so the order of ids
                    // has nothing to do with the order of rows on screen.
                    share_ids = new String[checkBoxMap.keySet().size()];
                    int i = 0;
                    for (int key : checkBoxMap.keySet()) {
                        String shareid = checkBoxMap.get(key);
                        share_ids[i] = shareid;
                        i++;
                    }
                    // With nothing selected only a hint appears; otherwise dialog 33 is shown with
                    // this fragment passed in, to confirm the unshare.
                    if (share_ids.length == 0)
                        Toast.makeText(myCon, R.string.SELECT_ITEMS_TO_UNSHARE,
                                Toast.LENGTH_SHORT).show();
                    else
                        showDialog(33);
                    break;
            }


            return true;

        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode lets the next long press start a new mode. The adapter goes back
            // to normal mode so taps open rows again, and the selections are dropped.
            actionMode = null;
            sharedByMeListAdapter.setMode(Constants.NON_EDIT_MODE);
            sharedByMeListAdapter.notifyDataSetChanged();
            if (checkBoxMap.size() >= 0) {
                checkBoxMap.clear();
            }

        }

    }

    /**
     * Enters selection mode. It needs a bound adapter, which exists only after a load has
     * finished. The adapter switches to edit mode first so rows redraw as selectable;
     * startActionMode then runs onCreateActionMode.
     */
    public void getActionEditMode() {
        sharedByMeListAdapter.setMode(Constants.EDIT_MODE);
        sharedByMeListAdapter.notifyDataSetChanged();
        actionMode = getActivity().startActionMode(new ActionModeCallBack());

    }

    /**
     * Called by the export dialog with the intent the user picked. Its component gets a mail built
     * around the link for the shareLink saved earlier, and then the dialog is dismissed.
     */
    @Override
    public void doSomethingWithReceivedIntent(Intent intent) {
        String shareLink_URL = "https://www.sharehost.example/sh/sh?k=" + shareLink;
        EmailInterface.openMailIntentForReShare(intent.getComponent(), getActivity(), shareLink_URL);
        removeDialog();
    }

    public void openMailIntentForReShare(ComponentName componentName, Context myCon, String shareLink_URL) {
    }


    /**
     * Builds a share chooser for a link. The sender name falls back from first name to last name
     * to username for the subject. Mail apps get the HTML body from the reshare asset; the apps
     * picked out below get either plain text or, for the android.gm package, HTML with a subject.
     */
    public void reShare(String shareLink_URL) {
        Resources resources = getResources();
        SharedPreferences prefs = myCon
                .getSharedPreferences("IDrivePrefFile", 0);

        String firstname = prefs.getString("firstname", "");
        String lastname = prefs.getString("lastname", "");
        String username = prefs.getString("username", "");
        if (firstname.equalsIgnoreCase("")) {
            if (lastname.equals(""))
                firstname = username;
            else
                firstname = lastname;
        }

        String emailBody = generateMailContentForReShare_template(myCon, shareLink_URL);
        Intent mailIntent = new Intent();
        mailIntent.setAction(Intent.ACTION_SEND);

        // textIntent is only a query: it finds every app that accepts text SEND. mailIntent is the
        // chooser's main target, typed message/rfc822 with the HTML body.
        PackageManager pm = myCon.getPackageManager();
        Intent textIntent = new Intent(Intent.ACTION_SEND);
        textIntent.setType("text/*");

        mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
        if (firstname.equalsIgnoreCase("") && lastname.equalsIgnoreCase("")) {
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, username + " " +
                    myCon.getResources().getString(R.string.MAIL_SUBJECT_FOR_SHARE));
        } else {
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, firstname + " " + lastname +
                    " " + myCon.getResources().getString(R.string.MAIL_SUBJECT_FOR_SHARE));
        }
        mailIntent.setType("message/rfc822");

        Intent openInChooser = Intent.createChooser(mailIntent, resources.getString(R.string.emailLink));

        List<ResolveInfo> resInfo = pm.queryIntentActivities(textIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;

            // Matching is by substring of the package name. A package containing "android.email"
            // becomes the main mail target's package; packages matching the other substrings get
            // their own LabeledIntent, built with that app's label and icon.
            if (packageName.contains("android.email")) {
                mailIntent.setPackage(packageName);
            } else if (packageName.contains("mms") || packageName.contains("android.gm") || packageName.contains("whatsapp") || packageName.contains("talk") || packageName.contains("viber")) {
                Intent intent1 = new Intent();
                intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent1.setAction(Intent.ACTION_SEND);
                intent1.setType("text/plain");
                intent1.setPackage(packageName);
                if (packageName.contains("twitter")) {
                    intent1.putExtra(Intent.EXTRA_TEXT, generateContentForReShare(myCon, shareLink_URL));
                } else if (packageName.contains("talk")) {

                    String emailBody_plain = generateContentForReShare(myCon, shareLink_URL);
                    intent1.putExtra(Intent.EXTRA_TEXT, emailBody_plain);
                } else if (packageName.contains("whatsapp")) {

                    String emailBody_plain = generateContentForReShare(myCon, shareLink_URL);
                    intent1.putExtra(Intent.EXTRA_TEXT, emailBody_plain);
                } else if (packageName.contains("viber")) {

                    String emailBody_plain = generateContentForReShare(myCon, shareLink_URL);
                    intent1.putExtra(Intent.EXTRA_TEXT, emailBody_plain);
                } else if (packageName.contains("mms")) {
                    // mms
                    String emailBody_plain = generateContentForReShare(myCon, shareLink_URL);
                    intent1.putExtra(Intent.EXTRA_TEXT, emailBody_plain);
                } else if (packageName.contains("android.gm")) {
                    // gmail
                    intent1.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(generateMailContentForReShare_template(myCon, shareLink_URL)));
                    if (firstname.equalsIgnoreCase("") && lastname.equalsIgnoreCase("")) {
                        intent1.putExtra(Intent.EXTRA_SUBJECT, username + " " +
                                myCon.getResources().getString(R.string.MAIL_SUBJECT_FOR_SHARE));
                    } else {
                        intent1.putExtra(Intent.EXTRA_SUBJECT, firstname + " " + lastname +
                                " " + myCon.getResources().getString(R.string.MAIL_SUBJECT_FOR_SHARE));
                    }
                    intent1.setType("message/rfc822");
                }
                intentList.add(new LabeledIntent(intent1, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        // The collected app intents are added as extra chooser entries beside the main mail
        // target.
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
        openInChooser.removeExtra("com.dordero.android.idriveonline");
        // The chooser is started with request code 9.
        startActivityForResult(openInChooser, 9);
    }

    /**
     * Reads a text asset line by line and joins the lines with no separator, so the line breaks
     * are lost; that is fine for the HTML template. An IOException is printed, and whatever was
     * read so far, possibly "", is returned.
     */
    private String readAssetFile(String fileName, Context con) {
        StringBuilder returnString = new StringBuilder();
        InputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        try {
            fIn = con.getAssets().open(fileName);
            isr = new InputStreamReader(fIn);
            input = new BufferedReader(isr);
            String line = "";
            while ((line = input.readLine()) != null) {
                returnString.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return returnString.toString();

    }

    /**
     * Fills the reshare.html template: $USERNAME$ becomes the stored username, and both $filelink$
     * and $file0$ become the share link. Placeholders missing from the asset are simply left out.
     */
    private String generateMailContentForReShare_template(Context myCon, String shareLink_URL) {
        String contents = "";
        String strAssetContent = readAssetFile("reshare.html", myCon);
        String emailBody = contents + strAssetContent;
        emailBody = emailBody.replace("$USERNAME$", "" + getUsername(myCon));
        emailBody = emailBody.replace("$filelink$", shareLink_URL);
        emailBody = emailBody.replace("$file0$", shareLink_URL);
        return emailBody;
    }

    private static String getUsername(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("IDrivePrefFile", 0);
        String username = prefs.getString("username", "");
        return username;
    }

    /**
     * Plain-text body for messaging apps: the link with one space on each side, so link L becomes
     * " L ".
     */
    private static String generateContentForReShare(Context myCon, String shareLink_URL) {
        String contents = "";

        String text = " " + shareLink_URL + " ";
        String emailBody = contents + text;
        return emailBody;
    }


}
