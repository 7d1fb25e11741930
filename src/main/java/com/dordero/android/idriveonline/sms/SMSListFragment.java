/*
 * Shows the SMS conversations held in one device's backup and restores chosen conversations into
 * the phone's SMS store. onCreateView reads login details from preferences and the drive path,
 * device id and version from the arguments. listVersionTask then picks a background task that
 * downloads sms.xml by HTTPS POST or reads a cached copy, and parses it with SmsXmlParser into one
 * SMSInfo list per conversation for OrderAdapter. m_orders keeps the full list while the adapter
 * may show a filtered view of it. A long press opens an action mode whose restore item runs the
 * permission flow, callOnrestore and the default SMS app switch before RestoreSMSTask inserts the
 * messages.
 */
package com.dordero.android.idriveonline.sms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.FileFolderDetailsTask;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.SmsXmlParser;
import com.dordero.android.idriveonline.util.Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import permissions.dispatcher.PermissionUtils;

/**
 * Lists backed-up conversations and restores them. onAttach casts the host to MySMSActivity and to
 * SMSThreadClickListener, so any other host fails with ClassCastException. Every network task
 * needs the arguments and preferences read in onCreateView. The restore path must follow the order
 * action mode, permission check, callOnrestore, selectedMessages, RestoreSMSTask.
 */
public class SMSListFragment extends Fragment implements FileFolderDetailsTask.FileFolderDetailsTaskInterface, View.OnClickListener {
    /**
     * Host activity, set in onAttach. Adapters, dialogs, preferences and content queries all go
     * through it, so it must be attached before onCreateView builds the adapter.
     */
    MySMSActivity act;

    public OrderAdapter adapter;

    private ViewGroup backupHeader;
    private TextView backupText;
    /**
     * Scratch holders that Backup replaces for every message it reads. Each map holds a single
     * entry, which is then appended to smsList.
     */
    Map<Integer, SMSInfo> map;
    private Context mContext;
    SMSInfo mSmsInfo;
    private TextView emptyList;

    /**
     * Full, unfiltered conversation list from the last load; each inner list is one thread.
     * SMSFilter always filters from here, while the adapter may hold a filtered subset, so
     * clearing the filter text brings back every row. Each listing task's onPostExecute replaces
     * it.
     */
    private List<List<SMSInfo>> m_orders;
    FileFolderDetailsTask detTask;
    ListView listView = null;
    /**
     * Parallel lists filled by Backup, one entry per distinct thread: index i of msgCount is the
     * message count for thread id i. createXML walks them by the same index.
     */
    List<String> threadId;
    List<String> msgCount;
    /**
     * Drive name from the arguments; the code shown stores it but never reads it.
     */
    String strSelectedDriveName = "";
    private String strSelectedDrivePath = "";
    /**
     * Server-side device id, sent as device_id when dedup is on and passed to the thread listener
     * and FileFolderDetailsTask.
     */
    private String deviceIdbyServ = "";
    /**
     * backup_time starts as the "backup_time" argument and is later replaced by the time that
     * FileFolderDetailsTask reports. verBtnVisibility is compared with NO_VERSION and ERROR in
     * setNonEditMode; when it is null the version button stays visible.
     */
    private String backup_time = "", verBtnVisibility;
    /**
     * True when the listed backup belongs to this phone; together with strversion it picks the
     * listing task and the preference key that the backup time goes to.
     */
    private boolean isMyPhone = false;
    /**
     * Backup version from the arguments. An empty value means the latest file and "0" gets special
     * handling in ListWithVersionTask. listVersionTask calls equals on it, so the argument must be
     * present.
     */
    private String strversion = "";
    private Button restoreButton = null;
    private Button versionButton = null;
    private ProgressBar progressBar = null;
    private String userName = "";
    private String password = "";
    /**
     * "yes" adds device_id to every download request; any other value leaves it out.
     */
    private String isDedup = "no";
    /**
     * Private key read from preferences and decrypted in onCreateView. When non-empty it is sent
     * as pvtkey on every non-share download.
     */
    private String strEncPass = "";
    /**
     * Restore counters shared by RestoreSMSTask, restore and progressUpdate. RestoreSMSTask resets
     * the message counters before each run and fills in both totals before restore starts, so the
     * progress ratio always has its denominator.
     */
    private int smsrestorecount = 0;
    private int smsTotalrestorecount = 0;
    SMSThreadClickListener m_Threadlistener;
    String defaultSmsApp = "";
    private int smsrestorethreadcount = 0;
    private int smsTotalthreadrestorecount = 0;
    private String strEvsServerName;
    /**
     * Listing the backup is gated on these storage permissions in onCreateView, because every task
     * reads or writes files under external storage.
     */
    private String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE };

    /**
     * Restoring is gated on this permission through the action mode's restore item.
     */
    private String[] smsPermissions = { Manifest.permission.READ_SMS };

    /**
     * Mirrors the "isNeverAskAgain" preference. It is read just before a restore request and
     * rewritten after each denial with the system's answer to
     * shouldShowRequestPermissionRationale.
     */
    private boolean showRationale = true;

    /**
     * Set by the restore menu item when the system offers no rationale and the stored flag is
     * false. While it is true, a denial opens the open-settings dialog instead of the dispatcher's
     * denial handling. Only a later denial with rationale available resets it.
     */
    private boolean isNeverAskAgainPermission = false;

    /**
     * Current action mode: onCreateActionMode sets it and onDestroyActionMode clears it, so
     * non-null means selection mode is showing.
     */
    ActionMode mode;

    /**
     * Built once in onCreateView with the host activity. onRequestPermissionsResult resets its
     * content view each time, before it is shown.
     */
    Dialog dialogForOpenSettings = null;

    /**
     * Implemented by the host activity; it receives the messages of a tapped conversation and the
     * device id.
     */
    public interface SMSThreadClickListener{
        void onSMSThreadClick(ArrayList<SMSInfo> list,String deviceId);
    }

    /**
     * Marker strings compared case-insensitively with the server's tree message and desc
     * attributes and with FileFolderDetailsTask's result.
     */
    private static final String NO_VERSION = "NO FILE VERSIONS FOUND";
    private static final String ERROR = "ERROR";
    private static final String SUCCESS = "SUCCESS";
    private FragmentActivity oFragmentActivity = null;
    /**
     * Non-null when the "isfromShare" argument is present. It switches listing to the share
     * download, hides the version button and changes the backup header text.
     */
    private String isfromShare;
    private Button permission_turn_on_button;

    public ClearableEditText filterField_sms = null;
    /**
     * Re-filters the list on every edit of the search field. afterTextChanged runs after each
     * change, including the clearing that the version button performs.
     */
    private TextWatcher oTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Filter.filter runs the matching off the main thread and later calls publishResults,
            // which swaps the adapter's list; re-setting the adapter keeps the ListView bound to
            // it.
            adapter.getFilter().filter(s);
            listView.setAdapter(adapter);
        }
    };

    /**
     * Factory that attaches the caller's bundle as arguments; onCreateView reads drive path,
     * device id, version and the other keys from it.
     */
    public static SMSListFragment getInstance(Bundle oBundle) {
        SMSListFragment oInstance = new SMSListFragment();
        oInstance.setArguments(oBundle);
        return oInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment take part in the options menu, which OrderAdapter.notifyDataSetChanged
        // invalidates on every change.
        setHasOptionsMenu(true);

        // Application context kept for string lookups from background tasks, since it does not
        // depend on the fragment staying attached.
        mContext = getActivity().getApplicationContext();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one callOnrestore uses to ask to become the default SMS app.
        if (requestCode == 1) {

            // RESULT_OK means the user accepted the change, so the restore can insert messages;
            // otherwise a toast explains that the app must be the default to restore.
            if (resultCode == Activity.RESULT_OK) {
                selectedMessages();
            } else {
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.MESG_MAKE_IDRIVE_DEFAULT_TO_RESTORESMS));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Bundle extras = getArguments();

        //Getting user details from preferences
        SharedPreferences oPreference = getActivity().getSharedPreferences("IDrivePrefFile", 0);
        userName = oPreference.getString("username", userName);
        password = oPreference.getString("password", password);
        isDedup = oPreference.getString("dedup", "no");
        strEvsServerName = oPreference.getString("servername", strEvsServerName);
        strEncPass = oPreference.getString("encpassword", "");
        // Only decrypted when a value is stored; an empty value stays "", so no pvtkey parameter
        // is sent.
        if (strEncPass != null && !strEncPass.equalsIgnoreCase("")) {
            strEncPass = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strEncPass);
        }

        //Getting extras from the main activity
        if (extras != null) {
            strSelectedDrivePath = extras.getString("drivepath");
            deviceIdbyServ = extras.getString("device_id");
            strSelectedDriveName = extras.getString("drivename");
            strversion = extras.getString("version");
            isMyPhone = extras.getBoolean("ismyphone", isMyPhone);
            backup_time = extras.getString("backup_time");

            isfromShare = extras.getString("isfromShare");
        }

        // Wire up the list, buttons and header. The restore button and backup header start hidden:
        // restore happens from the action mode menu, and the header is shown only after a
        // successful load.
        View view = inflater.inflate(R.layout.sms, container, false);
        restoreButton = (Button) view.findViewById(R.id.id_restore);
        emptyList = (TextView) view.findViewById(R.id.empty);
        listView = (ListView) view.findViewById(R.id.mysmslist);
        listView.setTextFilterEnabled(true);
        listView.setItemsCanFocus(true);
        listView.setFastScrollEnabled(true);
        restoreButton.setEnabled(true);
        restoreButton.setText(R.string.retore_button_text);
        restoreButton.setVisibility(View.GONE);
        backupHeader = (ViewGroup) view.findViewById(R.id.id_backup_header_sms);
        backupHeader.setVisibility(View.GONE);
        backupText = (TextView) view.findViewById(R.id.id_backup_time_sms);

        // The search field starts hidden; searchSMSFromAdapter offers a second way to filter the
        // same adapter.
        filterField_sms = (ClearableEditText) view.findViewById(R.id.filterField);
        filterField_sms.addTextWatcher(oTextWatcher);
        filterField_sms.setVisibility(View.GONE);

        progressBar = (ProgressBar) view.findViewById(R.id.title_progress_bar);

        versionButton = (Button) view.findViewById(R.id.id_version);
        // Shared backups have no version choice, so the button is hidden for them.
        if (isfromShare != null)
            versionButton.setVisibility(View.GONE);
        versionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged with an empty query, which restores the
                // full m_orders list before the version dialog opens.
                filterField_sms.setVisibility(View.GONE);
                filterField_sms.setText("");
                showVersionDialog(extras);

            }
        });

        // A long press both starts selection mode and toggles the pressed row, so the first long
        // press also selects that row.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                // The row's checkbox reflects whether this item id is in bCheckedList; both are
                // updated together so the row and the selection agree until the next getView.
                CheckBox checkBoxes = (CheckBox) v.findViewById(R.id.checkBox1);
                // Already in selection mode: toggle this row. mode.invalidate re-runs
                // onPrepareActionMode, which rewrites the selected-count title.
                if (isActionModeShowing()) {
                    if (checkBoxes.isChecked()) {
                        adapter.bCheckedList.remove(id);
                        checkBoxes.setChecked(false);
                    } else {
                        adapter.bCheckedList.put(id, true);
                        checkBoxes.setChecked(true);
                    }
                    mode.invalidate();
                    return false;
                }

                // When the action mode starts, onCreateActionMode stores it in mode, so the check
                // below sees it and the pressed row becomes the first selection. If setEditMode
                // returns early, the press does nothing more.
                setEditMode();
                if (isActionModeShowing()) {
                    if (checkBoxes.isChecked()) {
                        adapter.bCheckedList.remove(id);
                        checkBoxes.setChecked(false);
                    } else {
                        adapter.bCheckedList.put(id, true);
                        checkBoxes.setChecked(true);
                    }
                    mode.invalidate();
                }
                return true;
            }
        });

        // A tap toggles selection while the action mode is showing; otherwise it opens the
        // conversation through the host activity.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (isActionModeShowing()) {
                    CheckBox checkBoxes = (CheckBox) v.findViewById(R.id.checkBox1);
                    if (checkBoxes.isChecked()) {
                        adapter.bCheckedList.remove(id);
                        checkBoxes.setChecked(false);
                    } else {
                        adapter.bCheckedList.put(id, true);
                        checkBoxes.setChecked(true);
                    }
                    mode.invalidate();
                }

                else
                {
                    // The cast needs each conversation list to be an ArrayList; empty
                    // conversations are not opened.
                    ArrayList<SMSInfo> list= ( ArrayList<SMSInfo>)adapter.getItem(position);
                    if (list!=null && list.size()>0)
                    m_Threadlistener.onSMSThreadClick(list,deviceIdbyServ);
                }

            }
        });


        permission_turn_on_button = (Button) view.findViewById(R.id.permission_turn_on);
        permission_turn_on_button.setVisibility(View.GONE);
        permission_turn_on_button.setOnClickListener(this);

        // The settings dialog needs an activity context, so it is built from the attached host.
        dialogForOpenSettings = new Dialog(act);

        // An empty adapter is bound first so that the listing tasks' onPreExecute can call
        // adapter.isEmpty and the filter has something to work on before data arrives.
        m_orders = new ArrayList<List<SMSInfo>>();
        adapter = new OrderAdapter(act.getApplicationContext(), R.layout.smsdata, m_orders);
        listView.setAdapter(adapter);
        // Without storage permission, nothing is loaded. The empty view shows a permission message
        // and the turn-on button, whose click opens the app's settings page.
        if (!PermissionUtils.hasSelfPermissions(act, storagePermissions)) {
            progressBar.setVisibility(View.GONE);
            emptyList.setTextSize(15);
            emptyList.setTypeface(null, Typeface.NORMAL);
            emptyList.setText(mContext.getResources().getString(R.string.no_permission_contacts));
            versionButton.setVisibility(View.GONE);
            permission_turn_on_button.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            emptyList.setTextSize(18);
            emptyList.setTypeface(null, Typeface.BOLD);
            emptyList.setText("");
            versionButton.setVisibility(View.VISIBLE);
            permission_turn_on_button.setVisibility(View.GONE);
            // With storage permission granted, loading starts at once; the spinner stays until the
            // chosen task's onPostExecute.
            listVersionTask();
        }
        return view;
    }

    /**
     * Filters the list by query. Filter.filter is asynchronous, so isEmpty here reads the
     * adapter's current list, not the result of this query; publishResults sets the empty text
     * again once the new result arrives.
     */
    public void searchSMSFromAdapter(String query) {
        adapter.getFilter().filter(query);
        listView.setAdapter(adapter);
        emptyList.setVisibility(View.GONE);
        if (adapter.isEmpty()) {
            emptyList.setVisibility(View.VISIBLE);
            emptyList.setText(R.string.ERROR_SMS_EMPTY);
        }

    }

    /**
     * Opens SmsVersionFragment as a dialog tagged "dialog", with the same argument bundle this
     * fragment got. An existing fragment with that tag is detached in the same transaction, so
     * only one version dialog shows.
     */
    public void showVersionDialog(Bundle bundle) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
            ft.detach(prev);
        SmsVersionFragment newFragment = new SmsVersionFragment(getActivity());
        newFragment.setArguments(bundle);
        newFragment.show(ft, "dialog");
    }


    /**
     * Builds the backup XML from Backup's results and writes it to sms.xml in the app's sms folder
     * under external storage. smsList must hold one single-entry map per message, keyed by its own
     * index, and threadId2 must be parallel to msgCount. The timeZone argument is not read.
     */
    private String createXML(List<Map<Integer, SMSInfo>> smsList, List<String> threadId2, String timeZone)
            throws IllegalArgumentException, IllegalStateException, IOException {
        StringBuffer buffer = new StringBuffer(65536);
        buffer.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
        buffer.append("\n");
        buffer.append("<Conversations>");
        buffer.append("\n");

        // One SMSThread element per thread id, in the order Backup found them; msgCount.get(i)
        // supplies the count for the same index.
        for (int i = 0; i < threadId2.size(); i++) {
            buffer.append("<SMSThread threadId=\"" + threadId2.get(i) + "\" msgCount=\"" + msgCount.get(i) + "\">");
            buffer.append("\n");
            // Every message is checked against every thread, so the work grows with threads times
            // messages; only messages whose thread id matches are written under that thread.
            for (int j = 0; j < smsList.size(); j++) {
                Map<Integer, SMSInfo> map = smsList.get(j);
                if (map != null) {
                    // The key equals the list index because Backup clears smsList and keys each
                    // one-entry map with a counter t that starts at 0 and grows with every add.
                    SMSInfo sI = map.get(j);
                    // Both ids are compared as ints. A non-numeric id throws
                    // NumberFormatException, which Backup catches as an IllegalArgumentException,
                    // so no file is written.
                    if (Integer.parseInt(threadId2.get(i)) == Integer.parseInt(sI.getThreadId())) {
                        // Multi-line bodies have their line breaks turned into spaces before
                        // escaping, so each SMS element stays on one line; single-line bodies are
                        // only escaped.
                        if (sI.getBody().split("\n").length > 1) {
                            String xmlMsg = sI.getBody();
                            xmlMsg = xmlMsg.replaceAll("\n", " ");
                            // & must be escaped first, or the & inside &quot; and &lt; would be
                            // escaped again. Example: a body of a & "b" becomes a &amp;
                            // &quot;b&quot;.
                            xmlMsg = xmlMsg.replaceAll("&", "&amp;");
                            xmlMsg = xmlMsg.replaceAll("\"", "&quot;").replaceAll("<", "&lt;");
                            buffer.append("<SMS eventid=\"" + sI.getEventID() + "\" address=\"" + sI.getAddress() + "\" body=\"" + xmlMsg + "\" type=\""
                                    + sI.getType() + "\" status=\"" + sI.getStatus() + "\" read=\"" + sI.getRead() + "\" date=\"" + sI.getDate() + "\"/>");
                            buffer.append("\n");
                        } else {
                            buffer.append("<SMS eventid=\"" + sI.getEventID() + "\" address=\"" + sI.getAddress() + "\" body=\""
                                    + sI.getBody().replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;")
                                    + "\" type=\"" + sI.getType() + "\" status=\"" + sI.getStatus() + "\" read=\""
                                    + sI.getRead() + "\" date=\"" + sI.getDate() + "\"/>");
                            buffer.append("\n");
                        }
                    }
                }
            }
            buffer.append("</SMSThread>");
            buffer.append("\n");
        }
        buffer.append("</Conversations>");
        // File writing and the service start share one try, so a write failure skips the service;
        // the XML string is still returned.
        try {
            File root = Environment.getExternalStorageDirectory();
            // Target folder is Android/data/<package>/sms under external storage. mkdirs creates
            // any missing parents, and the file is overwritten each time.
            File dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + getActivity().getApplication().getPackageName() + "/sms");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            FileWriter writer = new FileWriter(dir + "/sms.xml");
            writer.write(buffer.toString());
            writer.flush();
            writer.close();

            // After the file is written, MySmsService is started with a "filename" extra.
            Intent intService = new Intent(getActivity(), MySmsService.class);
            intService.putExtra("filename", Environment.getExternalStorageDirectory() + "/iDriveSMSBackup/" + "sms.xml");
            getActivity().startService(intService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * Static DOM parser for the backup format: each SMSThread element becomes one list of SMSInfo.
     * It opens the file before the try, so a missing file throws FileNotFoundException to the
     * caller; any later failure is printed and the threads parsed so far are returned.
     */
    public static List<List<SMSInfo>> parseXML1(File f) throws FileNotFoundException {
        InputSource is = new InputSource(new FileInputStream(f));
        String timezone = null;

        List<List<SMSInfo>> json_data = new ArrayList<List<SMSInfo>>();
        try {
            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            is.setEncoding("UTF-8");
            Document doc = dBuilder.parse(is);

            try {
                // Reads the value attribute of each Zone child of each Timezone element; with
                // several, the last one wins. Any failure here is ignored and leaves timezone
                // null, which then goes into every message.
                NodeList timezoneInfoList = doc.getElementsByTagName("Timezone");

                for (int i = 0; i < timezoneInfoList.getLength(); i++) {
                    Node tznodes = timezoneInfoList.item(i);
                    NodeList tzchildnodes = tznodes.getChildNodes();

                    for (int j = 0; j < tzchildnodes.getLength(); j++) {
                        Node node = tzchildnodes.item(j);
                        if (node.getNodeName().equalsIgnoreCase("Zone")) {
                            // Time zone value from the Zone element
                            timezone = node.getAttributes().getNamedItem("value").getNodeValue();
                        }
                    }
                }
            } catch (Exception e) {

            }
            // Threads keep document order. A thread with no SMS children still adds an empty list.
            NodeList nList = doc.getElementsByTagName("SMSThread");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);

                NamedNodeMap ns = nNode.getAttributes();
                // The thread id comes from the parent element and is copied onto every message, so
                // messages need no threadId attribute of their own.
                Node n = ns.getNamedItem("threadId");

                Node m = ns.getNamedItem("msgCount");
                String threadId = n.getNodeValue();
                m.getNodeValue();

                NodeList nlList = nNode.getChildNodes();
                List<SMSInfo> sinfo = new ArrayList<SMSInfo>();
                for (int i = 0; i < nlList.getLength(); i++) {
                    Node nd = nlList.item(i);

                    if (nd.getNodeName().equalsIgnoreCase("SMS")) {
                        SMSInfo smsInfo = new SMSInfo();
                        NamedNodeMap attr = nd.getAttributes();
                        smsInfo.setEventID(attr.getNamedItem("eventid").getNodeValue());
                        smsInfo.setThreadId(threadId);
                        // A missing, empty or literal "null" address becomes "Unknown", the same
                        // placeholder restore uses for blank addresses on the device.
                        if (attr.getNamedItem("address").getNodeValue() == null || "".equals(attr.getNamedItem("address").getNodeValue()) || "null".equalsIgnoreCase(attr.getNamedItem("address").getNodeValue())) {
                            smsInfo.setAddress("Unknown");

                        } else {
                            smsInfo.setAddress(attr.getNamedItem("address").getNodeValue());
                        }

                        smsInfo.setBody(attr.getNamedItem("body").getNodeValue());
                        smsInfo.setType(attr.getNamedItem("type").getNodeValue());
                        smsInfo.setStatus(attr.getNamedItem("status").getNodeValue());
                        smsInfo.setRead(attr.getNamedItem("read").getNodeValue());
                        smsInfo.setDate(attr.getNamedItem("date").getNodeValue());
                        // displayname and sdate are optional and stay unset when absent; all other
                        // attributes are required, and a missing one aborts the parse through the
                        // outer catch.
                        if (attr.getNamedItem("displayname") != null) {
                            smsInfo.setDisplayName(attr.getNamedItem("displayname").getNodeValue());
                        }
                        if (attr.getNamedItem("sdate") != null) {
                            smsInfo.setsDate(attr.getNamedItem("sdate").getNodeValue());
                        }
                        smsInfo.setTimeZone(timezone);
                        sinfo.add(smsInfo);
                    }
                }
                json_data.add(sinfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json_data;
    }

    /**
     * True while an action mode started by setEditMode is alive.
     */
    boolean isActionModeShowing() {
        return mode != null;
    }

    /**
     * Marks every visible row by its item id. Rows that share an id, such as several with
     * unparsable thread ids that all map to 0, occupy one entry, so the title count can be smaller
     * than the row count.
     */
    public void selectAll() {
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.bCheckedList.put(adapter.getItemId(i), true);
        }
        adapter.notifyDataSetChanged();
        mode.invalidate();
    }

    /**
     * Drops every selection but keeps the action mode open; invalidate refreshes the count shown
     * in the title.
     */
    private void deSelectAll() {
        adapter.bCheckedList.clear();
        adapter.notifyDataSetChanged();
        mode.invalidate();
    }

    /**
     * Leaves selection mode. setMode also clears bCheckedList, so any caller that needs the
     * selection must read it first, as selectedMessages does.
     */
    void setNonEditMode() {
        adapter.setMode(OrderAdapter.NON_EDIT_MODE);
        // The version button returns unless the last version marker was NO_VERSION or ERROR, and
        // is always hidden for shared backups.
        if (!NO_VERSION.equalsIgnoreCase(verBtnVisibility) && !ERROR.equalsIgnoreCase(verBtnVisibility))
            versionButton.setVisibility(View.VISIBLE);
        else
            versionButton.setVisibility(View.GONE);
        if (isfromShare != null)
            versionButton.setVisibility(View.GONE);
        restoreButton.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();

    }

    /**
     * Enters selection mode. It returns early if the views or adapter are not built yet, so a long
     * press before onCreateView finishes does nothing.
     */
    void setEditMode() {

        if (adapter == null || versionButton == null || restoreButton == null)
            return;
        adapter.setMode(OrderAdapter.EDIT_MODE);
        versionButton.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        // startActionMode calls onCreateActionMode, which is what sets mode.
        getActivity().startActionMode(smsEditCallBack);
    }

    /**
     * Stores the host under three types. The casts throw if the activity is not a MySMSActivity
     * that also implements SMSThreadClickListener.
     */
    @Override
    public void onAttach(Activity activity) {
        act = (MySMSActivity) activity;
        oFragmentActivity = (FragmentActivity) activity;
        m_Threadlistener=(SMSThreadClickListener)act;
        super.onAttach(activity);
    }

    // Action mode for selecting conversations to restore
    ActionMode.Callback smsEditCallBack = new ActionMode.Callback() {
        // Inflates the selection menu and saves the mode so the click handlers can invalidate it;
        // fast scroll is turned off while rows show checkboxes.
        @Override
        public boolean onCreateActionMode(ActionMode mdeMode, Menu menu) {

            getActivity().getMenuInflater().inflate(R.menu.smsmenu, menu);
            mode = mdeMode;
            listView.setFastScrollEnabled(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mdeMode, Menu menu) {
            // Title is the count of selected item ids, rebuilt each time mode.invalidate runs.
            mdeMode.setTitle(adapter.bCheckedList.size() + " " + getResources().getString(R.string.selected));

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mdeMode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.id_menu_deselect_all:
                    deSelectAll();
                    return true;

                case R.id.id_menu_select_all:
                    selectAll();
                    return true;

                // All three branches hand the request to
                // SMSListFragmentPermissionsDispatcher.callOnrestoreWithCheck. The only difference
                // is that, when the system offers no rationale and the stored flag says none was
                // available last time, isNeverAskAgainPermission is set so a denial opens the
                // settings dialog.
                case R.id.id_menu_restore:
                    SharedPreferences sharedPreferences = act
                            .getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);

                    // The stored flag defaults to the current field value, which starts as true.
                    showRationale = sharedPreferences.getBoolean("isNeverAskAgain", showRationale);
                    if (!PermissionUtils.hasSelfPermissions(act, smsPermissions)) {
                        if (PermissionUtils.shouldShowRequestPermissionRationale(act, smsPermissions)) {
                            SMSListFragmentPermissionsDispatcher.callOnrestoreWithCheck(SMSListFragment.this);
                        } else {
                            if (!showRationale) {
                                isNeverAskAgainPermission = true;
                            }
                            SMSListFragmentPermissionsDispatcher.callOnrestoreWithCheck(SMSListFragment.this);
                        }
                    } else {
                        SMSListFragmentPermissionsDispatcher.callOnrestoreWithCheck(SMSListFragment.this);
                    }
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mde) {
            listView.setFastScrollEnabled(true);
            setNonEditMode();

            mode = null;
        }
    };

    /**
     * Adapter over one list per conversation with a checkbox selection mode. Selection lives in
     * bCheckedList keyed by getItemId, so it survives list swaps from filtering but is cleared on
     * every mode change.
     */
    public class OrderAdapter extends BaseAdapter implements Filterable {
        private List<List<SMSInfo>> list_items;
        int _mode;
        static final int NON_EDIT_MODE = 0;
        static final int EDIT_MODE = 1;
        /**
         * Selected item ids; a key's presence means selected, and the Boolean value is always
         * true.
         */
        HashMap<Long, Boolean> bCheckedList;
        private LayoutInflater vi;
        SMSFilter smsFilter = new SMSFilter();

        /**
         * Keeps a reference to the caller's list, not a copy, so clear also empties that list. The
         * inflater comes from act, so the fragment must be attached before an adapter is built.
         */
        public OrderAdapter(Context context, int textViewRessourceID, List<List<SMSInfo>> items) {
            super();
            setList(items);
            _mode = NON_EDIT_MODE;
            bCheckedList = new HashMap<Long, Boolean>();
            vi = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            list_items = items;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            ActivityCompat.invalidateOptionsMenu(act);
        }

        /**
         * Empties the shared list itself, so when the adapter wraps m_orders the fragment's data
         * is emptied too.
         */
        public void clear() {
            list_items.clear();
            bCheckedList.clear();
            notifyDataSetChanged();
        }

        boolean isItEditMode() {
            return _mode == EDIT_MODE;
        }

        /**
         * Switching mode in either direction drops all selections.
         */
        void setMode(int mode) {
            _mode = mode;
            bCheckedList.clear();

        }

        @Override
        public int getCount() {
            return list_items.size();
        }

        @Override
        public List<SMSInfo> getItem(int position) {
            return list_items.get(position);
        }

        /**
         * The item id is the first message's thread id parsed as a long, for example "42" gives
         * 42. An empty conversation, a null id or a non-numeric id gives 0, so such rows share one
         * selection key.
         */
        @Override
        public long getItemId(int position) {
            long s = 0;
            List<SMSInfo> items = getItem(position);
            if (items != null && items.size() > 0) {
                try {
                    String thread = items.get(0).threadId;
                    if (thread != null)
                        s = Long.parseLong(thread);
                } catch (NumberFormatException e) {

                }
            }
            return s;
        }

        /**
         * Sums message counts over the currently shown list, which can be a filtered subset; this
         * is the number shown in the backup header.
         */
        int getTotalSmsCount() {
            int totalSmsCount = 0;
            for (Iterator<List<SMSInfo>> iterator = list_items.iterator(); iterator.hasNext(); ) {
                List<SMSInfo> smsInfos = iterator.next();

                totalSmsCount = totalSmsCount + smsInfos.size();
            }
            return totalSmsCount;
        }

        List<List<SMSInfo>> getList() {
            return list_items;
        }

        /**
         * Replaces only the shown list; m_orders is untouched, so filtering never loses data.
         */
        void setList(List<List<SMSInfo>> items) {
            list_items = items;
        }

        /**
         * Builds a row: title is the contact name or the joined addresses, the date is the first
         * message's, and a checkbox appears in edit mode. Each call inflates a fresh row from the
         * smsdata layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = new ViewHolder();
            View v = vi.inflate(R.layout.smsdata, null);

            viewHolder.tt = (TextView) v.findViewById(R.id.listdata);
            viewHolder.date = (TextView) v.findViewById(R.id.date);
            viewHolder.checkBox = (CheckBox) v.findViewById(R.id.checkBox1);

            v.setTag(viewHolder);
            getItem(position);
            if (list_items != null && list_items.size() > 0) {
                if (position < list_items.size()) {
                    String sDate = "";
                    String displayName = "";
                    String address = "";
                    try {
                        List<SMSInfo> sms = list_items.get(position);
                        // Join the distinct addresses and names of the thread
                        String addresses = "";
                        String displayNames = "";
                        // Joins the distinct addresses and names across the thread in message
                        // order. Example: addresses A, B, A give "A, B", because the third A is
                        // already contained in the joined text.
                        for (int i = 0; i < sms.size(); i++) {
                            address = sms.get(i).address;
                            displayName = sms.get(i).displayName;
                            if (!addresses.isEmpty()) {
                                address = addresses.contains(address) ? addresses : addresses + ", " + address;
                            }
                            if (!displayNames.isEmpty()) {
                                displayName = displayNames.contains(displayName) ? displayNames : displayNames + ", " + displayName;
                            }
                            addresses = address;
                            displayNames = displayName;
                        }
                        // Any failure while joining leaves the values reached so far, and sDate
                        // stays empty.
                        sDate = list_items.get(position).get(0).getsDate();
                    } catch (Exception e) {
                    }

                    try {
                        // The title falls back to the joined addresses when the joined name is
                        // empty, null, the text "null" or "Unknown". The null check comes before
                        // the last test, which is why that test cannot throw.
                        if ("".equalsIgnoreCase(displayName) || displayName == null || "null".equalsIgnoreCase(displayName)
                                || displayName.equalsIgnoreCase("Unknown")) {
                            viewHolder.tt.setText(address);
                        } else {
                            viewHolder.tt.setText(displayName);
                        }

                        // When sDate is a single space or null, the first message's
                        // epoch-millisecond date is formatted as yyyy/MM/dd with an English
                        // locale. Otherwise only the text before sDate's first space is shown.
                        if (" ".equals(sDate) || sDate == null) {
                            Date date = new Date(Long.parseLong(list_items.get(position).get(0).date));
                            Locale locale=new Locale("en");
                            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy/MM/dd",locale);
                            String formattedDate = myFormat.format(date);
                            viewHolder.date.setText(formattedDate);
                        } else {
                            sDate = sDate.split(" ")[0];
                            viewHolder.date.setText(sDate);
                        }
                    } catch (Exception e) {
                        viewHolder.date.setText(sDate);
                    }

                }
            }
            // Checkbox state is rebuilt from bCheckedList on every bind, so recycled or re-bound
            // rows always show the stored selection.
            if (isItEditMode()) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setChecked(bCheckedList.containsKey(getItemId(position)));
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
            }
            return v;
        }

        @Override
        public Filter getFilter() {
            return smsFilter;
        }

    }

    /**
     * Backup's output: one single-entry map per device message, keyed by the message's index in
     * this list. It is cleared at the start of each backup.
     */
    private List<Map<Integer, SMSInfo>> smsList = new ArrayList<Map<Integer, SMSInfo>>();

    /**
     * Builds a local backup from the device's own messages: it collects thread ids, reads each
     * thread's messages into smsList, writes sms.xml with createXML, then reloads the list from
     * that file on the main thread.
     */
    private class Backup extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            smsList.clear();
            // The conversations view gives one row per thread with thread_id and msg_count; only
            // the first row seen for a thread id is kept.
            Uri mSmsQueryUri = Uri.parse("content://sms/conversations");
            Cursor cursor = getActivity().getContentResolver().query(mSmsQueryUri, null, null, null, null);
            threadId = new ArrayList<String>();
            msgCount = new ArrayList<String>();
            threadId.clear();
            msgCount.clear();
            while (cursor.moveToNext()) {
                String tId = cursor.getString(cursor.getColumnIndexOrThrow("thread_id"));
                if (!threadId.contains(tId)) {
                    threadId.add(tId);
                    String mCount = cursor.getString(cursor.getColumnIndexOrThrow("msg_count"));
                    msgCount.add(mCount);
                }
            }
            String prevThread = null;
            int t = 0;
            for (int i = 0; i < threadId.size(); i++) {
                Uri mSmsQueryUri1 = Uri.parse("content://sms/");
                if (!threadId.get(i).equalsIgnoreCase(prevThread)) {
                    Cursor msgCursor = getActivity().getContentResolver().query(mSmsQueryUri1, null, "thread_id=" + threadId.get(i), null, null);
                    if (msgCursor != null && msgCursor.getCount() != 0) {
                        while (msgCursor.moveToNext()) {
                            mSmsInfo = new SMSInfo();
                            // A fresh map per message, keyed by the running counter t, keeps the
                            // key equal to the message's index in smsList, which createXML relies
                            // on.
                            map = new HashMap<Integer, SMSInfo>();
                            mSmsInfo.setEventID(msgCursor.getString(msgCursor.getColumnIndexOrThrow("_id")));
                            mSmsInfo.setThreadId(msgCursor.getString(msgCursor.getColumnIndexOrThrow("thread_id")));
                            mSmsInfo.setAddress(msgCursor.getString(msgCursor.getColumnIndexOrThrow("address")));
                            // A null person column becomes the contact name "Unknown".
                            if (msgCursor.getString(msgCursor.getColumnIndexOrThrow("person")) == null) {
                                mSmsInfo.setContactName("Unknown");
                            } else {

                                mSmsInfo.setContactName((msgCursor.getString(msgCursor.getColumnIndexOrThrow("person"))));
                            }

                            mSmsInfo.setDate(msgCursor.getString(msgCursor.getColumnIndexOrThrow("date")));
                            mSmsInfo.setRead(msgCursor.getString(msgCursor.getColumnIndexOrThrow("read")));
                            mSmsInfo.setStatus(msgCursor.getString(msgCursor.getColumnIndexOrThrow("status")));
                            mSmsInfo.setType(msgCursor.getString(msgCursor.getColumnIndexOrThrow("type")));
                            mSmsInfo.setBody(msgCursor.getString(msgCursor.getColumnIndexOrThrow("body")));
                            map.put(t, mSmsInfo);
                            smsList.add(map);
                            t++;
                        }
                    }
                    msgCursor.close();
                }
                prevThread = threadId.get(i);
            }
            // createXML's own catch covers file errors; the catches here get a
            // NumberFormatException from a non-numeric thread id, since it is an
            // IllegalArgumentException.
            try {
                createXML(smsList, threadId, null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            cursor.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void feed) {
            m_orders = new ArrayList<List<SMSInfo>>();
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath() + File.separator + "Android/data" + File.separator + getActivity().getApplication().getPackageName() + "/sms/sms.xml");
                SmsXmlParser oXMLParser = new SmsXmlParser(null);
                oXMLParser.parseDocument(dir);
                m_orders = oXMLParser.getSmsList();
                adapter = new OrderAdapter(getActivity().getApplicationContext(), R.layout.smsdata, m_orders);
                progressBar.setVisibility(View.GONE);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                emptyList.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            versionButton.setEnabled(true);
        }

    }

    /**
     * Holds the row's views; getView stores it as the row tag.
     */
    private static class ViewHolder {
        public CheckBox checkBox;
        TextView tt, date;
    }

    /**
     * Matches conversations by name. performFiltering reads m_orders, not the adapter's current
     * list, so each query starts from the full data.
     */
    private class SMSFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            String filterString = constraint.toString();

            FilterResults results = new FilterResults();

            List<List<SMSInfo>> filteredList = new ArrayList<List<SMSInfo>>();

            // Before any load m_orders could be null; a null result makes publishResults show the
            // empty message.
            if (m_orders == null) {
                results.values = m_orders;
                return results;
            }
            // A blank or whitespace-only query returns the full list.
            if (constraint.toString().trim().equals("")) {
                results.values = m_orders;
            }

            else {
                for (int i = 0; i < m_orders.size(); i++) {
                    List<SMSInfo> order = m_orders.get(i);
                    // Only the first message is checked: its display name, or its address when the
                    // name is "Unknown". Each conversation needs at least one message and a
                    // non-null first display name for this to succeed.
                    String name = order.get(0).displayName;
                    if (name.equals("Unknown")) {
                        name = order.get(0).address;
                    }
                    // Case-insensitive substring match; for example "ann" matches "Joanna".
                    if (name.toLowerCase().contains(filterString.toLowerCase()))
                        filteredList.add(order);

                }

                results.values = filteredList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            if (results != null && results.values != null) {
                List<List<SMSInfo>> list = (List<List<SMSInfo>>) results.values;
                adapter.setList(list);
                if (list.size() < 1) {
                    emptyList.setText(R.string.ERROR_SMS_EMPTY);
                } else {
                    emptyList.setText("");
                }
                adapter.notifyDataSetChanged();
            } else {
                emptyList.setText(R.string.ERROR_SMS_EMPTY);
            }
        }
    }

    /**
     * Collects the selected conversations, leaves selection mode and starts RestoreSMSTask. It
     * runs after the app has become the default SMS app, or directly when no switch is needed. It
     * also shows a "restoring" toast; any failure is printed and nothing is restored.
     */
    public void selectedMessages() {
        try {
            Intent restoreIntent = new Intent(act, FileListActivity.class);
            PendingIntent restoreContentIntent = PendingIntent.getActivity(act, 0, restoreIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            act.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            Notification restoreNotification = new Notification(R.drawable.idrive_logo_ticker, "Restoring SMS",
                    System.currentTimeMillis());

            RemoteViews restoreView = new RemoteViews(act.getApplicationContext().getPackageName(),
                    R.layout.upload_notification);

            restoreView.setTextViewText(R.id.id_uploading_file_text,
                    mContext.getResources().getString(R.string.RESTORING_SMS));

            restoreNotification.contentView = restoreView;

            restoreNotification.contentIntent = restoreContentIntent;

            Utility.showToast(getActivity().getApplicationContext(),
                    mContext.getResources().getString(R.string.RESTORING_SMS));

            // Reads the selection before setNonEditMode, because setMode clears bCheckedList.
            // Selection is checked by item id, so every row sharing a selected id is included.
            List<List<SMSInfo>> selectedItems = new ArrayList<List<SMSInfo>>();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.bCheckedList.containsKey(adapter.getItemId(i)))
                    selectedItems.add(adapter.getItem(i));
            }

            setNonEditMode();

            // Finishing the mode calls onDestroyActionMode, which resets the list to non-edit mode
            // again and clears mode.
            if (mode != null) {
                mode.finish();
            }
            new RestoreSMSTask().execute(selectedItems);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores "showPasscode" as "y" in the main preference file; commit writes it synchronously on
     * the calling thread, here RestoreSMSTask's background thread.
     */
    void putShowPasscodeInPreferences(Context context) {

        SharedPreferences oPreference = context.getSharedPreferences("IDrivePrefFile", 0);
        SharedPreferences.Editor editPref = oPreference.edit();
        editPref.putString("showPasscode", "y");
        editPref.commit();
    }

    public boolean[] restore(List<List<SMSInfo>> items) {
        boolean[] isPassEncry = {false,false};

        Uri smsUri = Uri.parse("content://sms");
        // Snapshot of the device's messages as date to list of addresses, taken once before
        // inserting, so messages inserted during this run are not in it.
        Cursor cursor = act.getContentResolver().query(smsUri, null, null, null, null);
        HashMap<String, ArrayList<String>> smsDateList = new HashMap<String, ArrayList<String>>();
        while (cursor != null && cursor.moveToNext()) {
            String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
            String address = cursor.getString(cursor.getColumnIndex("address"));

            // Blank addresses become "Unknown" so they can match backed-up messages that carry the
            // same placeholder.
            if (address == null || address.equals("")) {
                address = "Unknown";
            }
            if (smsDateList.containsKey(date)) {
                ArrayList<String> l = smsDateList.get(date);
                l.add(address);
                smsDateList.put(date, l);
            } else {
                ArrayList<String> l = new ArrayList<String>();
                l.add(address);
                smsDateList.put(date, l);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        try {
            // i is the 1-based index of the conversation in progress, copied into
            // smsrestorethreadcount for the progress text.
            int i = 1;
            for (Iterator<List<SMSInfo>> iterator = items.iterator(); iterator.hasNext(); ) {
                List<SMSInfo> smsInfos = iterator.next();
                smsrestorethreadcount = i;
                if (smsInfos != null) {
                    // Messages are inserted from the end of the conversation list to its start.
                    for (int j = smsInfos.size() - 1; j >= 0; j--) {
                        SMSInfo sms = smsInfos.get(j);
                        final ContentValues values = new ContentValues();
                        values.put("address", sms.getAddress());
                        values.put("person", sms.getContactName());
                        String s = sms.getDate();
                        // A non-numeric date throws outside the inner try, so the Throwable catch
                        // ends the whole restore and marks it failed; conversations already
                        // handled stay inserted.
                        Date dt = new Date(Long.parseLong(s));
                        values.put("date", dt.getTime());
                        values.put("read", sms.getRead());
                        values.put("status", sms.getStatus());
                        values.put("type", sms.getType());
                        values.put("body", sms.getBody());
                        // Counted before the duplicate check, so skipped messages still advance
                        // progress and the count reaches the total.
                        smsrestorecount++;
                        try {
                            // Skip messages already on the device
                            if (smsDateList.containsKey(sms.getDate())) {
                                String address = sms.getAddress();
                                ArrayList<String> addressList = smsDateList.get(sms.getDate());
                                // A message with a date already on the device is inserted only if
                                // that date has no message from the same address and no message
                                // with the same date and body. Example: a backup message at time T
                                // from A is skipped if the device has any message at T from A.
                                if (!addressList.contains(address) && !isMessageExist(act, sms.getDate(), sms.getBody())) {
                                    act.getContentResolver().insert(smsUri, values);
                                }
                            } else {
                                act.getContentResolver().insert(smsUri, values);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // One progress notification update per message, skipped or not.
                        progressUpdate(smsrestorecount, smsTotalrestorecount, act.getApplicationContext(),
                                smsTotalthreadrestorecount, smsrestorethreadcount);
                    }
                    isPassEncry[0] = true;
                    isPassEncry[1] = false;

                }
                i++;
            }
        } catch (Throwable th) {
            isPassEncry[0] = false;
            isPassEncry[1] = true;
            th.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return isPassEncry;
    }

    /**
     * Tests for an existing message with exactly this epoch-millisecond date and body.
     * sqlEscapeString quotes the body for the selection string. A non-numeric time or a query
     * failure gives false.
     */
    public boolean isMessageExist(Context context, String time, String msg) {
        Uri uriSMSURI = Uri.parse("content://sms");
        Cursor cursor = null;
        try {
            String where = "date = " + Long.parseLong(time) + " AND body = "
                    + DatabaseUtils.sqlEscapeString(msg);
            cursor = context.getContentResolver().query(uriSMSURI, null,
                    where, null, null);
            return ((cursor != null) && (cursor.getCount() > 0));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Background restore of the selected conversations, followed by a final notification.
     * onPostExecute hands the default SMS role back to the saved messaging app.
     */
    private class RestoreSMSTask extends AsyncTask<List<List<SMSInfo>>, Void, Void> {

        @Override
        protected Void doInBackground(List<List<SMSInfo>>... array) {
            boolean[] flg = {false,false};
            long when = System.currentTimeMillis();
            // Counters reset and totals computed before restore runs, so progressUpdate divides by
            // the full message count. For two conversations of 3 and 5 messages the totals are 8
            // messages and 2 threads.
            smsTotalrestorecount = 0;
            smsrestorecount = 0;
            if (array != null) {
                List<List<SMSInfo>> items = array[0];
                for (int i = 0; i < items.size(); i++) {
                    smsTotalrestorecount = smsTotalrestorecount + (items.get(i).size());
                }
                smsTotalthreadrestorecount = items.size();

                flg = restore(items);
            }
            if (flg != null) {
                String text = "";
                // Success removes the progress notification (id 1150) that progressUpdate kept
                // updating.
                if (flg[0]) {

                    NotificationManager nm = (NotificationManager) act.getApplicationContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(1150);
                    text = mContext.getResources().getString(R.string.SUCCESS_RESTORE_SMS);
                } else {
                    text = mContext.getResources().getString(R.string.FAIL_SMS_RESTORE);
                }

                // The result goes out as a separate notification (id 1151) on a channel that
                // Utility creates on newer platform versions; tapping it opens FileListActivity.
                NotificationManager nm = (NotificationManager) act.getApplication()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        act.getApplicationContext(),"435264");
                mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
                mBuilder.setContentTitle("IDrive Online");
                mBuilder.setContentText(text);
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                mBuilder.setTicker(text);
                mBuilder.setWhen(when);
                mBuilder.setOnlyAlertOnce(true);
                mBuilder.setOngoing(false);
                Intent activity = new Intent(act, FileListActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(act, 0, activity,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);
                putShowPasscodeInPreferences(act);
                Utility.createNotificationsForOreoAndAbove(nm, "435264", "Restore");
                if (nm != null)
                    nm.notify(1151, mBuilder.build());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void feed) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                String defaultSmsAppName = Telephony.Sms
                        .getDefaultSmsPackage(act.getApplicationContext());
                String packageName = act.getApplicationContext()
                        .getPackageName();
                if (defaultSmsAppName != null && packageName != null
                        && defaultSmsAppName.equals(packageName)) {

                    SharedPreferences oPreference = act
                            .getSharedPreferences(
                                    "IDrivePrefFile",
                                    Context.MODE_PRIVATE);

                    // The package comes from the "defaultmessagingapp" key of the main preference
                    // file, falling back to defaultSmsApp, which callOnrestore set before taking
                    // the role.
                    defaultSmsAppName = oPreference.getString(
                            "defaultmessagingapp", defaultSmsApp);
                    Intent changeDefaultApp = new Intent(
                            Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    changeDefaultApp.putExtra(
                            Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                            defaultSmsAppName);
                    changeDefaultApp
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    act.startActivity(changeDefaultApp);

                }
            }
        }
    }

    /**
     * Picks the listing task: an empty version loads the latest backup and any other version goes
     * through ListWithVersionTask. The share download is used only for another device's latest
     * backup opened from a share. A null strversion throws here.
     */
    private void listVersionTask() {

        if (isMyPhone && strversion.equals("")) {
            new ListWithoutVersionTask().execute();
        } else if (isMyPhone && !strversion.equals("")) {
            new ListWithVersionTask().execute();
        } else if (!isMyPhone && strversion.equals("")) {
            if (isfromShare != null) {
                new ListWithoutVersionTask_Share().execute();
            } else {
                new ListWithoutVersionTask().execute();
            }
        } else if (!isMyPhone && !strversion.equals("")) {
            new ListWithVersionTask().execute();
        }

    }

    /**
     * Loads a specific backup version. Version "0" uses the cached sms.xml for this phone, or the
     * latest download otherwise; any other version is fetched by POST with that version and parsed
     * from a temporary file. The result is an empty list on any failure.
     */
    private class ListWithVersionTask extends AsyncTask<Void, Void, List<List<SMSInfo>>> {

        @Override
        protected void onPreExecute() {
            // Loading UI shows only when nothing is listed yet, so a reload keeps the current rows
            // visible.
            if (adapter.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);

                emptyList.setText(R.string.fetching_messages);
                emptyList.setVisibility(View.VISIBLE);
                versionButton.setEnabled(false);
            }
        }

        @Override
        protected List<List<SMSInfo>> doInBackground(Void... params) {

            String transferProtocol = "https";
            String actionUrl = transferProtocol + "://" + strEvsServerName + "/sc/evs/downloadFile";

            StringBuffer responseContent = new StringBuffer();

            List<List<SMSInfo>> result = new ArrayList<List<SMSInfo>>();

            String SDCardPath = Environment.getExternalStorageDirectory().toString();
            String packageName = act.getApplication().getPackageName();
            // The app's external data folder must exist; if it cannot be made a directory, the
            // handler shows the mount-storage toast and an empty result is returned.
            File dir = new File(SDCardPath + File.separator + "Android/data" + File.separator + packageName);
            if (!dir.exists()) dir.mkdirs();
            if (!dir.isDirectory()) {
                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);
                return result;
            }

            // For version "0" this phone uses its local sms.xml when present, the file that
            // downloadAndGetDataStructureFromXML and Backup write; otherwise, like another device,
            // it downloads the latest version through getXML.
            if (isMyPhone && "0".equals(strversion)) {

                File inputFile = new File(SDCardPath + File.separator + "Android/data" + File.separator + packageName + "/sms/sms.xml");

                if (inputFile.exists()) {
                    SmsXmlParser oXMLParser = new SmsXmlParser(null);
                    oXMLParser.parseDocument(inputFile);
                    result = oXMLParser.getSmsList();
                    return result;
                } else {
                    return getXML("", isDedup);
                }

            } else if (!isMyPhone && "0".equals(strversion)) {
                return getXML("", isDedup);

            }
            StringBuilder tmpResponseContent = new StringBuilder();
            try {
                // Form body: encoded login, item path <drive path>/sms.xml, the version and
                // iscontacts=yes, plus device_id when dedup is on and pvtkey when a key is set.
                String preParameters = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd="
                        + URLEncoder.encode(password, "UTF-8");

                String itemName = strSelectedDrivePath + "/sms.xml";

                preParameters = preParameters + "&p=" + URLEncoder.encode(itemName, "UTF-8") + "&version="
                        + URLEncoder.encode(strversion, "UTF-8") + "&iscontacts="
                        + URLEncoder.encode("yes", "UTF-8");

                if (isDedup.equalsIgnoreCase("yes")) {
                    preParameters = preParameters + "&device_id=" + URLEncoder.encode(deviceIdbyServ, "UTF-8");
                }

                if (!strEncPass.equals("")) {
                    preParameters = preParameters + "&pvtkey=" + URLEncoder.encode(strEncPass, "UTF-8");
                }

                URL url = new URL(actionUrl);

                HttpsURLConnection oHTTPUrlConn = (HttpsURLConnection) url.openConnection();

                // The connection uses Utility's certificate-based socket factory; each checked
                // setup exception is turned into an IOException with a localized message, which
                // the outer catch prints.
                try {
                    oHTTPUrlConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
                } catch (CertificateException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

                } catch (KeyStoreException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyManagementException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                }
                oHTTPUrlConn.setRequestMethod("POST");
                oHTTPUrlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // gzip is requested and unwrapped only when the response declares that encoding.
                oHTTPUrlConn.setRequestProperty("Accept-Encoding", "gzip");

                oHTTPUrlConn.setRequestProperty("User-Agent", "IDriveOnline-Android("
                        + Utility.getVersionName(mContext) + ")");
                oHTTPUrlConn.setUseCaches(false);
                oHTTPUrlConn.setDoInput(true);
                oHTTPUrlConn.setDoOutput(true);

                DataOutputStream oDataOut = new DataOutputStream(oHTTPUrlConn.getOutputStream());
                oDataOut.writeBytes(preParameters);

                oDataOut.flush();
                oDataOut.close();

                InputStream oInputStream = oHTTPUrlConn.getInputStream();
                String encoding = oHTTPUrlConn.getContentEncoding();
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    oInputStream = new GZIPInputStream(oInputStream);
                }
                // readLine drops the line breaks, so the saved XML is the response joined into one
                // line.
                BufferedReader oBufferReader = new BufferedReader(new InputStreamReader(oInputStream));
                String strLine = "";
                while ((strLine = oBufferReader.readLine()) != null) {

                    responseContent.append(strLine);

                }
                oInputStream.close();

                // A copy is taken before trimming; the temp file gets this untrimmed copy.
                tmpResponseContent.append(responseContent);

                // Trims to the span from the first "<" through "</tree>", whose length is 7.
                // Without "</tree>", the end becomes 6 (-1 + 7), and subSequence throws when the
                // first "<" lies after index 6 or the response is shorter; the outer catch then
                // returns the empty result.
                int startTreeTagAt = responseContent.toString().indexOf("<");

                int endTreeTagAt = responseContent.toString().indexOf("</tree>") + 7;

                responseContent = new StringBuffer(responseContent.toString().subSequence(startTreeTagAt, endTreeTagAt));

                // Written to tmpsms.xml in the app's data folder and read back with SmsXmlParser;
                // a parse failure falls through to the empty result.
                File file = new File(
                        Environment.getExternalStorageDirectory()
                                + File.separator
                                + "Android/data"
                                + File.separator
                                + getActivity().getApplicationContext()
                                .getPackageName()
                                + "/tmpsms.xml");

                FileWriter writer = new FileWriter(file);

                writer.write(tmpResponseContent.toString());
                writer.close();
                try {
                    File f = new File(
                            Environment.getExternalStorageDirectory()
                                    + File.separator
                                    + "Android/data"
                                    + File.separator
                                    + getActivity().getApplicationContext()
                                    .getPackageName()
                                    + "/tmpsms.xml");
                    SmsXmlParser oXMLParser = new SmsXmlParser(null);
                    oXMLParser.parseDocument(f);
                    return oXMLParser.getSmsList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

            return result;
        }

        @Override
        protected void onPostExecute(List<List<SMSInfo>> feed) {
            progressBar.setVisibility(View.GONE);
            versionButton.setEnabled(true);
            m_orders = new ArrayList<List<SMSInfo>>();
            if (feed != null) {
                if (feed.size() > 0) {
                    m_orders = feed;
                } else {
                    emptyList.setText(R.string.no_messages);
                    emptyList.setVisibility(View.VISIBLE);
                    versionButton.setVisibility(View.GONE);
                    return;
                }
            }

            adapter = new OrderAdapter(act.getApplicationContext(), R.layout.smsdata, m_orders);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            emptyList.setVisibility(View.GONE);
            if (adapter.getCount() > 0) {
                // The header shows the total message count, a localized label and the part of
                // backup_time before its first space. That full time is saved under
                // "backupTimeSMS".
                if (backup_time != null) {
                    backupText.setText(adapter.getTotalSmsCount() + mContext.getResources().getString(R.string.SMS_backedup_on)
                            + backup_time.split(" ")[0]);
                    backupText.setVisibility(View.VISIBLE);
                    backupHeader.setVisibility(View.VISIBLE);
                    final SharedPreferences oPreference = act.getSharedPreferences(
                            "IDrivePrefFile", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editPref = oPreference.edit();
                    editPref.putString("backupTimeSMS", backup_time);
                    editPref.apply();

                }
            }
        }

    }

    /**
     * Shows the mount-storage toast. The no-argument Handler uses the looper of the thread that
     * builds the fragment, so background tasks can send it a message to reach the UI.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(act.getApplicationContext(), R.string.MOUNT_SDCARD,
                    Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Reads the newest version from a server version listing. The response is saved to
     * tmpversion.xml at the root of external storage and parsed. An ERROR tree returns NO_VERSION
     * when its desc matches, else ERROR. A SUCCESS tree returns the ver attribute of its last item
     * child. Any other message, or a failure, gives null.
     */
    public String getLatestVersionFromXML(String responseContent) {
        String version = null;

        File f = new File(Environment.getExternalStorageDirectory()
                + "/tmpversion.xml");
        try {
            FileWriter writer = new FileWriter(f);

            writer.write(responseContent.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            DocumentBuilderFactory factory1 = DocumentBuilderFactory
                    .newInstance();

            InputSource is = new InputSource(new FileInputStream(f));

            DocumentBuilder docBuilder = factory1.newDocumentBuilder();

            Document doc = docBuilder.parse(is);

            NodeList nList = doc.getElementsByTagName("tree");

            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                NamedNodeMap ns = nNode.getAttributes();
                Node n = ns.getNamedItem("message");
                String re = n.getNodeValue();
                if (ERROR.equalsIgnoreCase(re)) {

                    if (NO_VERSION.equalsIgnoreCase(ns
                            .getNamedItem("desc").getNodeValue())) {
                        return NO_VERSION;

                    } else {
                        return ERROR;

                    }

                } else if (SUCCESS.equalsIgnoreCase(re)) {
                    NodeList nlList = nNode.getChildNodes();
                    for (int i = 0; i < nlList.getLength(); i++) {
                        Node nd = nlList.item(i);
                        if ("item".equals(nd.getNodeName())) {
                            NamedNodeMap ns1 = nd.getAttributes();
                            // Each item child overwrites version, so the last item in document
                            // order wins.
                            version = ns1.getNamedItem("ver").getNodeValue();
                        }

                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Downloads the latest or a given version of <itemName>/sms.xml and saves it as the cached
     * sms.xml under the app's sms folder, overwriting any earlier copy, then parses it. Any
     * failure gives an empty list.
     */
    private List<List<SMSInfo>> downloadAndGetDataStructureFromXML(String uname,
                                                                   String pwd,
                                                                   String itemName,
                                                                   String version, String isDedup) {

        String transferProtocol = "https";

        String actionUrl = transferProtocol + "://" + strEvsServerName + "/sc/evs/downloadFile";

        StringBuffer responseContent = new StringBuffer();

        List<List<SMSInfo>> result = new ArrayList<List<SMSInfo>>();
        try {
            String preParameters = "uid=" + URLEncoder.encode(uname, "UTF-8") + "&pwd="
                    + URLEncoder.encode(pwd, "UTF-8");

            itemName = itemName + "/sms.xml";

            preParameters = preParameters
                    + "&p=" + URLEncoder.encode(itemName, "UTF-8");

            preParameters = preParameters
                    + "&version=" + URLEncoder.encode(version, "UTF-8") + "&iscontacts="
                    + URLEncoder.encode("yes", "UTF-8");

            if (isDedup.equalsIgnoreCase("yes")) {
                preParameters = preParameters
                        + "&device_id=" + URLEncoder.encode(deviceIdbyServ, "UTF-8");
            }

            if (strEncPass != null && !strEncPass.equals("")) {
                preParameters = preParameters + "&pvtkey=" + URLEncoder.encode(strEncPass, "UTF-8");
            }

            URL url = new URL(actionUrl);

            HttpsURLConnection oHTTPUrlConn = (HttpsURLConnection) url.openConnection();

            try {
                oHTTPUrlConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            oHTTPUrlConn.setRequestMethod("POST");
            oHTTPUrlConn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            oHTTPUrlConn.setRequestProperty("Accept-Encoding", "gzip");
            oHTTPUrlConn.setRequestProperty("User-Agent", "IDriveOnline-Android("
                    + Utility.getVersionName(mContext) + ")");

            oHTTPUrlConn.setUseCaches(false);
            oHTTPUrlConn.setDoInput(true);
            oHTTPUrlConn.setDoOutput(true);

            DataOutputStream oDataOut = new DataOutputStream(
                    oHTTPUrlConn.getOutputStream());
            oDataOut.writeBytes(preParameters);

            oDataOut.flush();
            oDataOut.close();

            InputStream oInputStream = oHTTPUrlConn.getInputStream();
            String encoding = oHTTPUrlConn.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                oInputStream = new GZIPInputStream(oInputStream);
            }
            BufferedReader oBufferReader = new BufferedReader(
                    new InputStreamReader(oInputStream));
            String strLine = "";
            while ((strLine = oBufferReader.readLine()) != null) {

                responseContent.append(strLine);

            }
            oInputStream.close();

            String SDCardPath = Environment.getExternalStorageDirectory().toString();

            // mkdir creates only the last level; callers such as ListWithoutVersionTask create the
            // package folder first.
            String sd = SDCardPath + File.separator + "Android/data" + File.separator + act.getApplication().getPackageName() + "/sms";
            File dir = new File(sd);
            if (!dir.exists())
                dir.mkdir();

            File file = new File(dir + "/sms.xml");
            FileWriter writer = new FileWriter(file);
            writer.write(responseContent.toString());
            writer.flush();
            writer.close();

            try {
                SmsXmlParser oXMLParser = new SmsXmlParser(null);
                oXMLParser.parseDocument(file);
                result = oXMLParser.getSmsList();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sorts conversations in place, newest first, by each one's first message date, and returns
     * the same list. Pairs where either list is empty, or a date is not numeric, are left in
     * place. Example: first dates 1, 3, 2 become 3, 2, 1.
     */
    public List<List<SMSInfo>> sortByDate(List<List<SMSInfo>> results) {
        long time1, time2;
        for (int i = 0; i < results.size(); i++) {
            for (int j = 0; j < (results.size() - 1); j++) {
                try {
                    if (results.get(j).size() > 0 && results.get(j + 1).size() > 0) {
                        time1 = Long.parseLong(results.get(j).get(0).date);
                        time2 = Long.parseLong(results.get(j + 1).get(0).date);
                        // The swap removes and re-inserts both entries so that the later, newer
                        // conversation moves one place up; repeating the inner pass size times
                        // finishes the bubble sort.
                        if (time1 < time2) {
                            List<SMSInfo> temp = results.get(j + 1);
                            results.remove(j + 1);
                            results.add(j + 1, results.get(j));
                            results.remove(j);
                            results.add(j, temp);
                        }
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        return results;
    }

    /**
     * Loads the latest backup. This phone's backup is downloaded into the cached sms.xml; another
     * device's goes to sms/others/tmpsms.xml and is sorted newest first. Both give an empty list
     * on failure.
     */
    private class ListWithoutVersionTask extends
            AsyncTask<Void, Void, List<List<SMSInfo>>> {
        boolean isWithVersionFileNotExists = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (adapter.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
                emptyList.setText(R.string.fetching_messages);
                emptyList.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<List<SMSInfo>> doInBackground(Void... params) {
            List<List<SMSInfo>> result = new ArrayList<List<SMSInfo>>();
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard.getAbsolutePath() + File.separator + "Android/data" + File.separator + act.getApplication().getPackageName());
            // Same storage check as ListWithVersionTask: if the folder cannot be a directory, the
            // mount-storage toast is sent and an empty list returned.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!dir.isDirectory()) {
                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);
                return result;
            }

            if (isMyPhone) {
                try {
                    String smsXmlPath = sdCard.getAbsolutePath()
                            + File.separator
                            + "Android/data"
                            + File.separator
                            + act.getApplication().getPackageName()
                            + "/sms/sms.xml";
                    new File(smsXmlPath);
                    result = downloadAndGetDataStructureFromXML(userName, password,
                            strSelectedDrivePath,
                            "", isDedup);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {


                String transferProtocol = "https";

                String actionUrl = transferProtocol + "://" + strEvsServerName + "/sc/evs/downloadFile";

                StringBuffer responseContent = new StringBuffer();
                try {
                    String preParameters = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd="
                            + URLEncoder.encode(password, "UTF-8");

                    String itemName = strSelectedDrivePath + "/sms.xml";

                    preParameters = preParameters
                            + "&p=" + URLEncoder.encode(itemName, "UTF-8");

                    // An empty version requests the latest backup file.
                    preParameters = preParameters
                            + "&version=" + URLEncoder.encode("", "UTF-8") + "&iscontacts="
                            + URLEncoder.encode("yes", "UTF-8");

                    if (isDedup.equalsIgnoreCase("yes")) {
                        preParameters = preParameters
                                + "&device_id=" + URLEncoder.encode(deviceIdbyServ, "UTF-8");
                    }


                    if (strEncPass != null && !strEncPass.equals("")) {
                        preParameters = preParameters + "&pvtkey=" + URLEncoder.encode(strEncPass, "UTF-8");
                    }

                    URL url = new URL(actionUrl);

                    HttpsURLConnection oHTTPUrlConn = (HttpsURLConnection) url.openConnection();

                    try {
                        oHTTPUrlConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
                    } catch (CertificateException e) {
                        throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

                    } catch (NoSuchAlgorithmException e) {
                        throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

                    } catch (KeyStoreException e) {
                        throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                    } catch (KeyManagementException e) {
                        throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                    }
                    oHTTPUrlConn.setRequestMethod("POST");
                    oHTTPUrlConn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded;charset=UTF-8");
                    oHTTPUrlConn.setRequestProperty("Accept-Encoding", "gzip");
                    oHTTPUrlConn.setRequestProperty("User-Agent", "IDriveOnline-Android("
                            + Utility.getVersionName(mContext) + ")");
                    oHTTPUrlConn.setUseCaches(false);
                    oHTTPUrlConn.setDoInput(true);
                    oHTTPUrlConn.setDoOutput(true);


                    DataOutputStream oDataOut = new DataOutputStream(oHTTPUrlConn.getOutputStream());
                    oDataOut.writeBytes(preParameters);

                    oDataOut.flush();
                    oDataOut.close();

                    InputStream oInputStream = oHTTPUrlConn.getInputStream();
                    String encoding = oHTTPUrlConn.getContentEncoding();
                    if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                        oInputStream = new GZIPInputStream(oInputStream);
                    }
                    BufferedReader oBufferReader = new BufferedReader(new InputStreamReader(oInputStream));
                    String strLine = "";
                    while ((strLine = oBufferReader.readLine()) != null) {
                        responseContent.append(strLine);

                    }
                    oInputStream.close();

                    int startTreeTagAt = responseContent.toString().indexOf("<");

                    int endTreeTagAt = responseContent.toString().indexOf("</tree>") + 7;

                    // Fails when the response holds no complete tree
                    responseContent.toString().subSequence(startTreeTagAt, endTreeTagAt);


                    // Another device's backup goes to an "others" subfolder, so this phone's
                    // cached sms.xml is not overwritten.
                    File sd = new File(Environment.getExternalStorageDirectory() + File.separator + "Android/data" + File.separator + act.getApplication().getPackageName() + "/sms/others");
                    if (!sd.exists())
                        sd.mkdirs();

                    File file = new File(sd + "/tmpsms.xml");
                    FileWriter writer = new FileWriter(file);

                    writer.write(responseContent.toString());
                    writer.close();
                    SmsXmlParser oXMLParser = new SmsXmlParser(null);
                    oXMLParser.parseDocument(file);
                    result = oXMLParser.getSmsList();
                    // Only this branch sorts by date; this phone's download keeps the parser's
                    // order.
                    return sortByDate(result);
                } catch (Exception e) {
                    // Any failure, including the trim check above, is logged and gives an empty
                    // list.
                    Log.i("", "another exception");
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<List<SMSInfo>> feed) {
            if (isWithVersionFileNotExists) {
                progressBar.setVisibility(View.GONE);
                emptyList.setText(R.string.ERROR_SMS_EMPTY);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.NO_BACKUP_FOUND);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        new Backup().execute();

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });

                builder.show();
            } else {
                progressBar.setVisibility(View.GONE);
                emptyList.setVisibility(View.GONE);
                m_orders = new ArrayList<List<SMSInfo>>();
                if (feed != null) {
                    if (feed.size() > 0) {
                        m_orders = feed;
                    } else {
                        emptyList.setText(R.string.no_messages);
                        emptyList.setVisibility(View.VISIBLE);
                        versionButton.setVisibility(View.GONE);

                        return;
                    }
                }

                adapter = new OrderAdapter(act, R.layout.smsdata, m_orders);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                emptyList.setVisibility(View.GONE);
                versionButton.setEnabled(true);

                // Starts the backup time lookup; its result arrives in
                // onFileFolderDetailsTaskCompleted.
                checkForBackupDetails();

            }

        }

    }

    /**
     * Loads a shared backup with the share server and cookie saved in preferences, not the user's
     * login. Every failure is swallowed, giving an empty list.
     */
    private class ListWithoutVersionTask_Share extends
            AsyncTask<Void, Void, List<List<SMSInfo>>> {
        boolean isReadingXMLDone = false;
        boolean isWithVersionFileNotExists = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (adapter.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
                emptyList.setText(R.string.fetching_messages);
                emptyList.setVisibility(View.VISIBLE);
                versionButton.setEnabled(false);
            }
        }

        @Override
        protected List<List<SMSInfo>> doInBackground(Void... params) {
            List<List<SMSInfo>> result = new ArrayList<List<SMSInfo>>();
            SharedPreferences oPreference = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            String shareProtocol = "https";

            String evsServer = oPreference.getString("shareevsserver", "");

            String evsCookie = oPreference.getString("sharecookie", "");


            String actionUrl = shareProtocol + "://" + evsServer + "/sc/evs/downloadFile";

            StringBuffer responseContent = new StringBuffer();

            try {

                // The item path is the drive path followed directly by SMS/sms.xml. The body has
                // no uid, pwd or pvtkey; the session cookie set below carries the authentication.
                String preParameters = "&p="
                        + URLEncoder.encode(strSelectedDrivePath + "SMS/sms.xml", "UTF-8");

                preParameters = preParameters
                        + "&version=" + URLEncoder.encode("", "UTF-8") + "&iscontacts="
                        + URLEncoder.encode("yes", "UTF-8");

                if (isDedup.equalsIgnoreCase("yes")) {
                    preParameters = preParameters
                            + "&device_id=" + URLEncoder.encode(deviceIdbyServ, "UTF-8");
                }

                URL url = new URL(actionUrl);

                HttpsURLConnection oHTTPUrlConn = (HttpsURLConnection) url.openConnection();

                try {
                    oHTTPUrlConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
                } catch (CertificateException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

                } catch (KeyStoreException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyManagementException e) {
                    throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                }
                oHTTPUrlConn.setRequestMethod("POST");
                oHTTPUrlConn.setRequestProperty("Cookie", evsCookie);

                oHTTPUrlConn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8");
                oHTTPUrlConn.setRequestProperty("Accept-Encoding", "gzip");
                oHTTPUrlConn.setRequestProperty("User-Agent", "IDriveOnline-Android("
                        + Utility.getVersionName(mContext) + ")");

                oHTTPUrlConn.setUseCaches(false);
                oHTTPUrlConn.setDoInput(true);
                oHTTPUrlConn.setDoOutput(true);

                DataOutputStream oDataOut = new DataOutputStream(
                        oHTTPUrlConn.getOutputStream());
                oDataOut.writeBytes(preParameters);

                oDataOut.flush();
                oDataOut.close();

                InputStream oInputStream = oHTTPUrlConn.getInputStream();
                String encoding = oHTTPUrlConn.getContentEncoding();
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    oInputStream = new GZIPInputStream(oInputStream);
                }

                BufferedReader oBufferReader = new BufferedReader(
                        new InputStreamReader(oInputStream));
                String strLine = "";

                while ((strLine = oBufferReader.readLine()) != null) {
                    responseContent.append(strLine);

                }
                oInputStream.close();

                int startTreeTagAt = responseContent.toString().indexOf("<");

                int endTreeTagAt = responseContent.toString().indexOf("</tree>") + 7;

                // Fails when the response holds no complete tree
                responseContent.toString().subSequence(startTreeTagAt, endTreeTagAt);

                File file;
                File sd;

                sd = new File(Environment.getExternalStorageDirectory() + File.separator + "Android/data" + File.separator + act.getApplication().getPackageName() + "/sms/others");
                if (!sd.exists())
                    sd.mkdirs();
                // If the others folder cannot be made, the mount-storage toast is sent and the
                // empty result returned.
                if (!sd.isDirectory()) {
                    Message msg = handler.obtainMessage();
                    handler.sendMessage(msg);
                    return result;
                }
                file = new File(sd + "/tmpsms.xml");
                FileWriter writer = new FileWriter(file);

                writer.write(responseContent.toString());
                writer.close();

                SmsXmlParser oXMLParser = new SmsXmlParser(null);
                oXMLParser.parseDocument(file);
                result = oXMLParser.getSmsList();

            } catch (Exception e) {

            }

            return result;
        }

        @Override
        protected void onPostExecute(List<List<SMSInfo>> feed) {
            if (isWithVersionFileNotExists) {
                progressBar.setVisibility(View.GONE);
                emptyList.setText(R.string.ERROR_SMS_EMPTY);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.NO_BACKUP_FOUND);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        new Backup().execute();

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });

                builder.show();
            } else {
                progressBar.setVisibility(View.GONE);
                emptyList.setVisibility(View.GONE);
                m_orders = new ArrayList<List<SMSInfo>>();
                if (feed != null) {
                    if (feed.size() > 0) {
                        m_orders = feed;
                    } else {
                        emptyList.setText(R.string.no_messages);
                        emptyList.setVisibility(View.VISIBLE);
                        versionButton.setVisibility(View.GONE);
                        return;
                    }
                }

                adapter = new OrderAdapter(act, R.layout.smsdata, m_orders);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                emptyList.setVisibility(View.GONE);
                checkForBackupDetails();

            }

        }

    }

    @Override
    public void onFileFolderDetailsTaskCompleted() {
        if (SUCCESS.equalsIgnoreCase(detTask.getResult())) {
            backup_time = detTask.getLmd();
            if (adapter.getCount() > 0) {
                updateBackupHeaderWithTimeAndCount(backup_time);
            }
        }
    }

    /**
     * Shows "<count><label><first space-separated part of the time>" in the header and stores the
     * time in preferences. The key depends on whether this is the phone's own latest backup,
     * another device's latest, or a specific version.
     */
    public void updateBackupHeaderWithTimeAndCount(String lastBackuptime) {
        String backup_time = lastBackuptime;

        final SharedPreferences oPreference = oFragmentActivity.getSharedPreferences(
                "IDrivePrefFile", Context.MODE_PRIVATE);
        try {
            if (backup_time != null) {
                backupText.setText(adapter.getTotalSmsCount() + mContext.getResources().getString(R.string.SMS_backedup_on) + backup_time.split(" ")[0]);
                backupHeader.setVisibility(View.VISIBLE);
                backupText.setVisibility(View.VISIBLE);
                final SharedPreferences.Editor editPref = oPreference.edit();
                // This stores the field, not the parameter; onFileFolderDetailsTaskCompleted sets
                // the field to the same value just before calling.
                editPref.putString("backupTimeSMS", this.backup_time);
                editPref.commit();
            }

            // Latest backups of this phone and of other devices go to different keys; a specific
            // version writes only "backupTimeSMS".
            if (isMyPhone && strversion.equals("")) {
                final SharedPreferences.Editor editPref = oPreference.edit();
                editPref.putString("backupTime", backup_time);
                editPref.commit();
            }

            if (!isMyPhone && strversion.equals("")) {
                final SharedPreferences.Editor editPref = oPreference.edit();
                editPref.putString("backupTimeForOtherDevice", backup_time);
                editPref.commit();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the backup header. Shared views show the message count with the shared label.
     * Otherwise FileFolderDetailsTask looks up the server file <drive path>/sms.xml, and its
     * completion callback fills in the time.
     */
    public void checkForBackupDetails() {
        if (isfromShare != null) {
            if (adapter.getCount() > 0) {
                backupText.setText(adapter.getTotalSmsCount() + mContext.getResources().getString(R.string.SMS_shared));
                backupHeader.setVisibility(View.VISIBLE);
                backupText.setVisibility(View.VISIBLE);
            }
        } else {
            detTask = new FileFolderDetailsTask(act.getApplicationContext(), this, deviceIdbyServ);
            detTask.setPath(strSelectedDrivePath + "/sms.xml");
            detTask.execute();
        }
    }

    /**
     * Returns 0 before the adapter exists, for example when called before onCreateView.
     */
    public int getAdapterCount() {

        if (adapter != null) {
            return adapter.getCount();
        } else {
            return 0;
        }
    }

    /**
     * Downloads <drive path>/sms.xml at the given version, empty meaning latest, into tmpsms.xml
     * in the app's data folder and parses it. Any failure gives an empty list. Unlike the share
     * task, it sends login, dedup device id and key.
     */
    public List<List<SMSInfo>> getXML(String version, String isDedup) {

        String transferProtocol = "https";

        String actionUrl = transferProtocol + "://" + strEvsServerName + "/sc/evs/downloadFile";

        StringBuffer responseContent = new StringBuffer();

        List<List<SMSInfo>> result = new ArrayList<List<SMSInfo>>();
        try {
            String preParameters = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd="
                    + URLEncoder.encode(password, "UTF-8");

            String itemName = strSelectedDrivePath + "/sms.xml";

            preParameters = preParameters
                    + "&p=" + URLEncoder.encode(itemName, "UTF-8");

            preParameters = preParameters
                    + "&version=" + URLEncoder.encode(version, "UTF-8") + "&iscontacts="
                    + URLEncoder.encode("yes", "UTF-8");

            if (isDedup.equalsIgnoreCase("yes")) {
                preParameters = preParameters
                        + "&device_id=" + URLEncoder.encode(deviceIdbyServ, "UTF-8");
            }

            if (!strEncPass.equals("")) {
                preParameters = preParameters
                        + "&pvtkey=" + URLEncoder.encode(strEncPass, "UTF-8");
            }

            URL url = new URL(actionUrl);

            HttpsURLConnection oHTTPUrlConn = (HttpsURLConnection) url.openConnection();

            try {
                oHTTPUrlConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            oHTTPUrlConn.setRequestMethod("POST");
            oHTTPUrlConn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            oHTTPUrlConn.setRequestProperty("Accept-Encoding", "gzip");
            oHTTPUrlConn.setRequestProperty("User-Agent", "IDriveOnline-Android("
                    + Utility.getVersionName(mContext) + ")");

            oHTTPUrlConn.setUseCaches(false);
            oHTTPUrlConn.setDoInput(true);
            oHTTPUrlConn.setDoOutput(true);

            DataOutputStream oDataOut = new DataOutputStream(
                    oHTTPUrlConn.getOutputStream());
            oDataOut.writeBytes(preParameters);

            oDataOut.flush();
            oDataOut.close();

            InputStream oInputStream = oHTTPUrlConn.getInputStream();
            String encoding = oHTTPUrlConn.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                oInputStream = new GZIPInputStream(oInputStream);
            }
            BufferedReader oBufferReader = new BufferedReader(
                    new InputStreamReader(oInputStream));
            String strLine = "";
            while ((strLine = oBufferReader.readLine()) != null) {

                responseContent.append(strLine);

            }
            oInputStream.close();

            // Uses the package data folder itself, not the sms subfolder, so the cached sms.xml is
            // not touched.
            File file = new File(
                    Environment.getExternalStorageDirectory()
                            + File.separator
                            + "Android/data"
                            + File.separator
                            + (getActivity().getApplicationContext()
                            .getPackageName() + "/tmpsms.xml"));

            FileWriter writer = new FileWriter(file);

            writer.write(responseContent.toString());
            writer.close();
            try {
                File f = new File(
                        Environment.getExternalStorageDirectory()
                                + File.separator
                                + "Android/data"
                                + File.separator
                                + (getActivity().getApplicationContext()
                                .getPackageName() + "/tmpsms.xml"));
                SmsXmlParser oXMLParser = new SmsXmlParser(null);
                oXMLParser.parseDocument(f);
                result = oXMLParser.getSmsList();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Looks up the contact name for a phone number through PhoneLookup. It returns the first
     * match's display name, or null when no contact matches.
     */
    public String getDisplayNameForNumber(String number) {

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));

        Cursor cursor = act.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

        String name = null;

        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

        }
        cursor.close();

        return name;
    }

    /**
     * Posts or replaces the restore progress notification (id 1150), which RestoreSMSTask cancels
     * on success. It is synchronized so updates from concurrent callers do not interleave.
     */
    public synchronized void progressUpdate(int usedquota, int totalquota, Context cont, int thread, int ind) {

        NotificationManager nm = (NotificationManager) act.getApplication().getSystemService(
                act.getApplicationContext().NOTIFICATION_SERVICE);
        // Integer division truncates before rounding, so 3 of 8 messages gives 37 percent; a zero
        // total would throw, but restore only calls this after RestoreSMSTask has counted at least
        // one message.
        int progress = Math.round(usedquota * 100 / totalquota);
        long when = System.currentTimeMillis();
        Context context = cont;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "435264");
        mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
        mBuilder.setContentTitle("IDrive Online");
        // The text shows the current conversation out of the total and the messages processed so
        // far, for example "Sms Threads: 1/2 Messages: 3".
        mBuilder.setContentText("Sms Threads: " + ind + "/" + thread + " Messages: " + usedquota);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Sms Threads: " + ind + "/" + thread + " Messages: " + usedquota));
        mBuilder.setWhen(when);
        mBuilder.setProgress(100, progress, false);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setOngoing(false);
        Intent activity = new Intent(context, FileListActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activity,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        Utility.createNotificationsForOreoAndAbove(nm, "435264", "Restore");
        nm.notify(1150, mBuilder.build());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.permission_turn_on) {
            Utility.startInstalledAppDetailsActivity(act);
        }
    }

    /**
     * Restore entry point after the SMS permission check. It needs at least one selection and SIM
     * support. On KitKat and later only the default SMS app may write to the SMS provider, so the
     * current default is saved and the user is asked to switch; onActivityResult with request code
     * 1 then continues. Otherwise it restores at once.
     */
    public void callOnrestore() {
        if (adapter.bCheckedList.size() > 0) {
            if (Utility.whetherDeviceSupportsSim(getActivity().getApplicationContext())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && Utility.whetherDeviceSupportsSim(getActivity().getApplicationContext())) {
                    defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(getActivity().getApplicationContext());
                    final String myPackageName = getActivity().getApplicationContext().getPackageName();
                    if (defaultSmsApp != null && !defaultSmsApp.equals(myPackageName)) {
                        // The previous default package goes into a separate preference file under
                        // "defaultmessagingapp".
                        SharedPreferences oPreference = getActivity().getApplicationContext().getSharedPreferences("IDrivePrefFileNeverdelete", 0);
                        final SharedPreferences.Editor oEditor = oPreference.edit();
                        oEditor.putString("defaultmessagingapp", defaultSmsApp);
                        oEditor.commit();
                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                        startActivityForResult(intent, 1);
                    } else {
                        selectedMessages();
                    }
                } else {
                    selectedMessages();
                }
            } else {
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.NO_SIM_CARD_SMS));
            }
        } else {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
        }

    }

    /**
     * After a denial, the system's rationale flag is stored. If isNeverAskAgainPermission is set,
     * an open-settings dialog is shown; otherwise the result goes to the dispatcher. A grant
     * always goes to the dispatcher.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final SharedPreferences sharedPreferences = act.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // The dialog's layout is set again on every result, so its text view and button are looked
        // up fresh each time.
        dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
        TextView textView = (TextView) dialogForOpenSettings.findViewById(R.id.textView);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SMSListFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        } else {
            // Both denial branches run the same steps; the rationale check only decides which one
            // is entered.
            if (PermissionUtils.shouldShowRequestPermissionRationale(act, smsPermissions)) {
                for (String permission : permissions) {
                    // With several permissions, the last one's rationale flag is stored. A true
                    // flag means the system can still ask, so never-ask handling is turned off.
                    showRationale = shouldShowRequestPermissionRationale(permission);
                    if (showRationale) {
                        isNeverAskAgainPermission = false;
                    }
                }
                editor.putBoolean("isNeverAskAgain", showRationale);
                editor.commit();
                if (isNeverAskAgainPermission) {
                    // An already-visible settings dialog is left as is, so repeated results do not
                    // stack a second one.
                    if (dialogForOpenSettings.isShowing()) {
                        return;
                    }
                    for (String permission : permissions) {
                        if (Manifest.permission.READ_SMS.equals(permission)) {
                            // The rationale text is set only for READ_SMS; other permissions keep
                            // the layout's default text.
                            textView.setText(R.string.permission_deny_sms_rationale);
                        }
                    }
                    Button button = (Button) dialogForOpenSettings
                            .findViewById(R.id.button);
                    button.setText(R.string.open_settings);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogForOpenSettings.dismiss();
                            Utility.startInstalledAppDetailsActivity(act);
                        }
                    });
                    dialogForOpenSettings.show();
                } else {
                    SMSListFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
                }
            } else {
                for (String permission : permissions) {
                    showRationale = shouldShowRequestPermissionRationale(permission);
                    if (showRationale) {
                        isNeverAskAgainPermission = false;
                    }
                }
                editor.putBoolean("isNeverAskAgain", showRationale);
                editor.commit();
                if (isNeverAskAgainPermission) {
                    if (dialogForOpenSettings.isShowing()) {
                        return;
                    }
                    for (String permission : permissions) {
                        if (Manifest.permission.READ_SMS.equals(permission)) {
                            textView.setText(R.string.permission_deny_sms_rationale);
                        }
                    }
                    Button button = (Button) dialogForOpenSettings
                            .findViewById(R.id.button);
                    button.setText(R.string.open_settings);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogForOpenSettings.dismiss();
                            Utility.startInstalledAppDetailsActivity(act);
                        }
                    });
                    dialogForOpenSettings.show();
                } else {
                    SMSListFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
                }
            }
        }
    }
}
