/*
 * Shows the shares that other users have shared with the signed-in account, and lets the user
 * delete one or many of them through an action-mode selection. Each network call runs in a static
 * BackgroundTask that holds the fragment only through a WeakReference: LoadShareListTask fetches
 * and parses the list into shareItems, while DeleteSharesTask and DeleteShareTask post share ids
 * and then rebuild the adapter from what is left. The request helpers send the stored username,
 * password and email as a form body over HTTPS with a socket factory from AppUtils, and unwrap
 * gzip replies. Selection state lives in the static selectedItems map, keyed by list position, and
 * actionMode is non-null only while selection mode is active.
 */
package com.dordero.android.idriveonline.sharelist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.FileDialogFragment;

import app.cursor.ShareFileCursorProvider;
import util.AppPrefs;
import app.util.BackgroundTask;
import app.util.HttpDiskCache;
import app.util.ImageCache;
import util.AppUtils;
import app.util.RestoreFilesTask;
import app.util.ShareListAdapter;

import static app.util.UploadColumns.VIEW_MODE_NORMAL;
import static app.util.UploadColumns.VIEW_MODE_SELECT;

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
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI Fragment to display list available Shares
 */
public class ShareListFragment extends Fragment {
    private View rootView = null;
    public ListView listView = null;
    public TextView filePathView = null;
    public ImageView dummyView = null;
    public ImageView placeholderImage = null;
    public ShareListAdapter adapter = null;

    public String statusText = "";
    public String messageText = "";
    public String pendingMessage = "";
    /**
     * Maps a list position to the share id of a selected row. It is static, so every instance of
     * this fragment shares one map. The key is the position in shareItems, which is why the bulk
     * delete can drop rows by index. onDestroyActionMode clears it.
     */
    public static HashMap<Integer, String> selectedItems;
    public Boolean isRefreshed = false;
    public Boolean isFirstLoad = false;
    public Boolean isVisible = false;

    boolean isLoading = false;
    boolean isDeleting = false;
    /**
     * Host activity that receives plain taps on a row; onAttach fills it by casting the activity.
     */
    private ShareSelectionListener selectionListener;
    private String pendingAction = "";
    /**
     * Thumbnail loader set up in onCreate with a memory cache sized at a fraction of the app's
     * memory and a loading placeholder image.
     */
    private HttpDiskCache imageFetcher = null;
    public String selectedUrl = "";
    public String searchText = "";
    public Boolean isChecked = false;
    public Boolean isSelectAll = false;

    public LinearLayout bottomProgressBar = null;
    public TextView emptyText = null;
    public TextView emptyMessageView = null;

    String deleteParams = "";
    String shareId = "";
    public ProgressBar progressBar = null;
    public ShareFileCursorProvider cursorProvider = null;
    public String currentPath = "";
    public RestoreFilesTask restoreTask = null;
    public String currentPage = "0";
    public boolean isPaused = false;
    public boolean isSearchMode = false;
    public boolean isEditMode = false;
    private String lastUpdated = "";
    private ProgressDialog progressDialog = null;

    /**
     * Date-format preference read in onCreate. It is static because createDateFormat and
     * formatDate are static and run from the background parse.
     */
    static String dateFormatPattern;
    /**
     * Rows behind the list. parseShareList replaces the whole list on a successful fetch, and the
     * delete tasks remove from it or replace it. Every adapter built in this class is handed this
     * same list, so clearing it also empties the adapter until the next notify.
     */
    private ArrayList<ShareItem> shareItems = new ArrayList<>();
    /**
     * Working storage for DeleteSharesTask: each position is mapped to its item, the selected
     * positions are removed, and the remaining items are copied into remainingItems.
     */
    private HashMap<Integer, ShareItem> remainingItemsMap;
    private ArrayList<ShareItem> remainingItems;
    /**
     * Non-null only while selection mode is shown. The long-click listener treats it as the flag
     * for whether selection has already started.
     */
    private ActionMode actionMode = null;
    /**
     * Snapshot of the selected share ids, taken when the delete action is pressed and later passed
     * to DeleteSharesTask by deleteSelectedShares.
     */
    private String[] selectedShareIds = null;

    private boolean isRefreshing = false;
    boolean isFirstTime = true;
    ImageView cancelImage;
    SwipeRefreshLayout swipeRefreshLayout;
    public boolean isSelectMode = false;

    public ShareListFragment() {
    }

    Activity activity = null;
    Context context = null;
    /**
     * Stores the activity and its application context for the tasks and toasts, which read
     * fragment.context. The cast below makes it a precondition that the host implements
     * ShareSelectionListener. Otherwise the fragment fails at attach time with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = activity;
            context = activity.getApplicationContext();
            // Any ClassCastException thrown here is caught and thrown again with a message that
            // names the host activity.
            selectionListener = (ShareSelectionListener) activity;
        } catch (ClassCastException castException) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnShareItemSelectedListener");
        }
    }

    /**
     * Builds the thumbnail cache and reads the date-format preference once per creation. Because
     * dateFormatPattern is static, the last created instance decides the format for all of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageCache.ImageCacheBuilder cacheBuilder = new ImageCache.ImageCacheBuilder(
                requireActivity(), "thumbs");
        // 0.1f gives the in-memory thumbnail cache about 10% of the memory available to the app.
        cacheBuilder.setMemCacheSizePercent(requireActivity(), 0.1f);
        imageFetcher = new HttpDiskCache(requireActivity(), 50);
        imageFetcher.setLoadingImage(R.drawable.jpeg_ft);
        imageFetcher.addImageCache(requireActivity().getSupportFragmentManager(),
                cacheBuilder);
        imageFetcher.setImageFadeIn(true);
        SharedPreferences prefs = getContext().getSharedPreferences(
                AppUtils.getPrefsName(getContext()), Context.MODE_PRIVATE);
        // When no DateFormat value is stored, the default "MM/DD/YYYY" makes createDateFormat
        // choose "MM-dd-yyyy hh:mm:ss".
        dateFormatPattern = prefs.getString("DateFormat", "MM/DD/YYYY");
    }

    /**
     * Inflates the list layout, wires the click, long-click and pull-to-refresh handlers, and
     * starts the first load when a network is connected. With no network it only shows a toast, so
     * the list stays without an adapter until a later refresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reads the device identifier here because requireActivity is only valid once the fragment
        // is attached.
        deviceId = AppUtils.getPhoneState(requireActivity().getApplicationContext());
        {
            rootView = inflater.inflate(R.layout.sharehistlist, container, false);

            listView = (ListView) rootView.findViewById(R.id.mylistview);
            filePathView = (TextView) rootView.findViewById(R.id.filepath);
            filePathView.setVisibility(View.GONE);

            listView.setOnItemClickListener(itemClickListener);
            listView.setOnItemLongClickListener(itemLongClickListener);
            // Single choice is the default. Multi-selection is not handled by the ListView itself;
            // it is tracked in selectedItems while the adapter is in VIEW_MODE_SELECT.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            dummyView = (ImageView) rootView.findViewById(R.id.dummyview);
            emptyText = (TextView) rootView.findViewById(R.id.empty);
            cancelImage = (ImageView) rootView.findViewById(R.id.id_cancelimage);
            bottomProgressBar = (LinearLayout) rootView.findViewById(R.id.bottom_progress_bar);
            bottomProgressBar.setVisibility(View.GONE);
            emptyMessageView = rootView.findViewById(R.id.no_files);
            swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
            // A pull refreshes only in normal view mode. During selection the spinner is just
            // turned off, so positions in selectedItems keep matching the rows.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if(adapter.getViewMode() == VIEW_MODE_NORMAL){
                        isRefreshing = true;
                        swipeRefreshLayout.setRefreshing(true);

                        if(AppUtils.isNetworkConnected(context)) {
                            // Clearing first means the reload starts from an empty list. Because
                            // the adapter holds this same list, the notify below shows no rows
                            // until LoadShareListTask sets a new adapter.
                            if(shareItems != null){
                                shareItems.clear();
                            }
                            new LoadShareListTask(ShareListFragment.this).execute(BackgroundTask.EXECUTOR);
                        }else{
                            Toast.makeText(context, AppUtils.getNoInternetMessage(context), Toast.LENGTH_SHORT).show();
                        }
                        // The spinner is turned off right after the task is queued, not when it
                        // finishes, because execute returns at once.
                        swipeRefreshLayout.setRefreshing(false);
                        adapter.notifyDataSetChanged();
                    }else{
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });

            // The first load starts from view creation, so each time the view is recreated the
            // list is fetched again.
            if(AppUtils.isNetworkConnected(context)) {
                new LoadShareListTask(this).execute(BackgroundTask.EXECUTOR);
            }else{
                Toast.makeText(context, AppUtils.getNoInternetMessage(context), Toast.LENGTH_SHORT).show();
            }

            return rootView;
        }

    }

    /**
     * Creates a fragment with no arguments; it needs nothing else because all its data comes from
     * the network and preferences.
     */
    public static ShareListFragment newInstance() {
        ShareListFragment fragment = new ShareListFragment();
        return fragment;
    }

    /**
     * Ending the action mode here runs onDestroyActionMode, which clears the shared static
     * selection so that it does not carry over to another instance. Exceptions are only printed.
     */
    @Override
    public void onDestroy() {

        try {
            isRefreshing = false;
            shareItems.clear();
            // finish() goes through the callback's onDestroyActionMode. Setting the field to null
            // afterwards also covers the case where the callback has not run yet.
            if(actionMode != null){
                actionMode.finish();
                actionMode = null;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            super.onDestroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * In normal mode a tap reports the row's position, owner and share id to the host. In select
     * mode the tap toggles that row in selectedItems instead.
     */
    final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ShareItem selectedShareItem = shareItems.get(position);

            if (adapter.getViewMode() == VIEW_MODE_NORMAL) {
                selectionListener.onShareItemSelected(position, selectedShareItem.getSharedBy(), selectedShareItem.getShareId());
            } else {
                // The test looks for the share id, but the removal uses the position key. For
                // example, tapping position 2 whose id is already selected removes key 2.
                if (selectedItems.containsValue(selectedShareItem.getShareId())) {
                    selectedItems.remove(position);
                } else {
                    selectedItems.put(position, selectedShareItem.getShareId());
                }
                // invalidate() makes the system call onPrepareActionMode again, which rewrites the
                // "N selected" title and the select-all label.
                actionMode.invalidate();
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * A long press starts selection mode and selects the pressed row. Once selection is active, it
     * returns false so that the press is not consumed here.
     */
    final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        @SuppressLint("NewApi")
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

            // startSelectionMode must run before invalidate, since it is what makes actionMode
            // non-null.
            if (actionMode == null) {
                startSelectionMode();
                //long click
                final ShareItem selectedShareItem = shareItems.get(position);
                selectedItems.put(position, selectedShareItem.getShareId());
                actionMode.invalidate();
            } else if (actionMode != null) {
                // While selection is active, taps rather than long presses toggle rows, so the
                // event is left unhandled.
                return false;
            }
            return true;
        }
    };

    /**
     * Switches the adapter to select mode before the action mode starts, so the rows redraw with
     * selection state. startActionMode calls onCreateActionMode, which sets actionMode as well,
     * and the return value then sets it again.
     */
    public void startSelectionMode() {
        adapter.setViewMode(VIEW_MODE_SELECT);
        adapter.notifyDataSetChanged();

        android.view.ActionMode.Callback mActionModeCallback = new ShareActionModeCallback();
        // The callback returns true from onCreateActionMode, so a non-null mode comes back here.
        actionMode = requireActivity().startActionMode(mActionModeCallback);

    }

    /**
     * Drives the selection action bar: the title shows the count, the menu offers delete and
     * select-all or deselect-all, and leaving the mode resets the selection and the view mode.
     */
    private final class ShareActionModeCallback implements ActionMode.Callback {

        /**
         * Kept so onActionItemClicked can relabel the select-all item; that method's arguments do
         * not include the menu.
         */
        private Menu menu;

        /**
         * Inflates the select_all menu and records the mode in the outer field. Returning true is
         * what lets the action mode start.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            this.menu = menu;
            mode.setTitle(R.string.MESG_SELECT_ITEM);
            android.view.MenuInflater inflater = requireActivity().getMenuInflater();
            inflater.inflate(R.menu.select_all, menu);
            // Sets the field as soon as the mode exists, so calls made before startActionMode
            // returns already see it.
            actionMode = mode;
            return true;
        }

        /**
         * Delete copies the selected ids into selectedShareIds and opens a dialog only when at
         * least one id is selected. Select-all fills every position when not all are selected, and
         * otherwise clears the selection. Both branches return true, so the click is always
         * consumed.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_delete) {
                // The array is sized from the map, so its length equals the number of selected
                // rows. The order of ids follows the map's key iteration.
                selectedShareIds = new String[selectedItems.keySet().size()];
                String key = "";
                int index = 0;
                for (Integer integer : selectedItems.keySet()) {
                    key = selectedItems.get(integer);
                    selectedShareIds[index] = key;
                    index++;
                }
                // With nothing selected only a toast is shown, and selectedShareIds is left as an
                // empty array.
                if (selectedShareIds.length == 0) {
                    Toast.makeText(activity.getApplicationContext(), R.string.SELECT_ITEMS_TO_DELETE, Toast.LENGTH_SHORT).show();
                } else {
                    showDialog(34);
                }
            } else if (itemId == R.id.action_selectall) {
                int stringID;
                // Example: with 3 rows and 1 selected, the sizes differ, so positions 0 to 2 are
                // all put into the map and the label becomes "deselect all". With all 3 selected,
                // the map is cleared.
                if (selectedItems.size() == shareItems.size()) {
                    selectedItems.clear();
                    stringID = R.string.restore_select_all;
                } else {
                    for (int index = 0; index < shareItems.size(); index++) {
                        selectedItems.put(index, shareItems.get(index).getShareId());
                    }
                    stringID = R.string.restore_deselect_all;
                }

                // The label is set here right away; onPrepareActionMode, run by the invalidate
                // below, computes the same label again.
                menu.findItem(R.id.action_selectall)
                        .setTitle(stringID);

                actionMode.invalidate();
                adapter.notifyDataSetChanged();
            }

            return true;
        }

        /**
         * Recomputes the menu label and the title from selectedItems each time the mode is
         * invalidated. It returns true so the system refreshes the menu.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int stringID;
            // The size > 0 check keeps an empty list from reading as "all selected". With 0 rows
            // and 0 selected, the label stays "select all".
            if (selectedItems.size() > 0 && selectedItems.size() == shareItems.size()) {
                stringID = R.string.restore_deselect_all;
            } else {
                stringID = R.string.restore_select_all;
            }

            //title management
            menu.findItem(R.id.action_selectall)
                    .setTitle(stringID);

            // Example: with 2 selected, the title becomes "2" followed by the localized word for
            // selected.
            if (selectedItems.size() == 0) {
                mode.setTitle(R.string.MESG_SELECT_ITEM);
            } else {
                mode.setTitle(selectedItems.size() + " " + getResources().getString(R.string.selected));
            }
            return true;
        }

        /**
         * Runs however the mode ends: back press, the close button, or finish() from onDestroy or
         * a delete task. It is the one place the selection is cleared and normal mode is restored.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            selectedItems.clear();
            adapter.setViewMode(VIEW_MODE_NORMAL);
            adapter.notifyDataSetChanged();

        }

    }

    /**
     * Sends every id in selectedShareIds, as varargs, to DeleteSharesTask. That array must have
     * been filled by the delete action beforehand.
     */
    @SuppressLint("NewApi")
    public void deleteSelectedShares() {
        new DeleteSharesTask(this).execute(BackgroundTask.EXECUTOR, selectedShareIds);

    }

    /**
     * AsyncTask for delete operation.
     */
    private static class DeleteSharesTask extends BackgroundTask<String, Void, Void> {
        private String result;
        /**
         * A weak reference, so a pending task does not keep a destroyed fragment alive. Each phase
         * returns early once the fragment has been collected.
         */
        WeakReference<ShareListFragment> activityRef;

        /**
         * Opens progress dialog code 1 through showDialog, shown under the "dialog" tag that
         * dismissDialog removes.
         */
        @Override
        protected void onPreExecute() {
            ShareListFragment fragment = activityRef.get();
            if (fragment == null) {
                return;
            }

            super.onPreExecute();
            fragment.showDialog(1);
        }

        @Override
        protected Void doInBackground(String... params) {
            ShareListFragment fragment = activityRef.get();
            if (fragment == null) {
                return null;
            }

            // Runs on the background thread. result holds either the server's message or the
            // no-internet text, and onPostExecute branches on it.
            result = AppUtils.isInternetReachable(fragment.context) ? deleteShares(params, fragment) : fragment.context
                    .getResources().getString(R.string.NO_INTERNET_CONNECTION);
            return null;
        }

        @Override
        protected void onPostExecute(Void result2) {
            ShareListFragment fragment = activityRef.get();
            if (fragment == null) {
                return;
            }

            super.onPostExecute(result2);
            // Both success strings rebuild the list without the selected rows. This must happen
            // before actionMode.finish() below, because finishing clears selectedItems.
            if (result.equalsIgnoreCase("SUCCESS")
                    ||
                    result.equalsIgnoreCase("deleted the share")) {

                // Example: with 4 rows and positions 1 and 3 selected, the map holds 0 to 3, loses
                // keys 1 and 3, and the new list holds the items from positions 0 and 2.
                fragment.remainingItemsMap = new HashMap<>();
                fragment.remainingItems = new ArrayList<>();

                for (int index = 0; index < fragment.shareItems.size(); index++) {
                    fragment.remainingItemsMap.put(index, fragment.shareItems.get(index));
                }

                // Removal is by position key, which assumes the list has not been reordered or
                // refreshed since the rows were selected.
                for (Map.Entry<Integer, String> integerStringEntry : selectedItems.entrySet()) {
                    Integer value = ((Map.Entry<Integer, String>) integerStringEntry).getKey();
                    fragment.remainingItemsMap.remove(value);
                }

                // The remaining items are copied in the order the map iterates its keys.
                Iterator it = fragment.remainingItemsMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();

                    Integer key = (Integer) pair.getKey();
                    fragment.remainingItems.add(fragment.remainingItemsMap.get(key));
                }


                // A new adapter is built around the new list, since the old adapter still holds
                // the old one.
                fragment.shareItems = fragment.remainingItems;
                fragment.adapter = new ShareListAdapter(fragment.activity, 0, fragment.shareItems);
                fragment.listView.setAdapter(fragment.adapter);
                if (fragment.shareItems.size() <= 0) {
                    fragment.dummyView.setVisibility(View.VISIBLE);
                    fragment.emptyText.setText(R.string.sharedwithme_links_appear_here);
                    fragment.emptyText.setVisibility(View.VISIBLE);
                } else {
                    fragment.emptyText.setVisibility(View.GONE);
                    fragment.dummyView.setVisibility(View.GONE);
                }
                fragment.adapter.notifyDataSetChanged();

            } else if (result.equalsIgnoreCase("share not deleted")) {
                // The list is unchanged in this branch; only the adapter and the empty-state views
                // are rebuilt.
                fragment.adapter = new ShareListAdapter(fragment.activity, 0, fragment.shareItems);
                fragment.listView.setAdapter(fragment.adapter);
                if (fragment.shareItems.size() <= 0) {
                    fragment.dummyView.setVisibility(View.VISIBLE);
                    fragment.emptyText.setText(R.string.sharedwithme_links_appear_here);
                    fragment.emptyText.setVisibility(View.VISIBLE);
                } else {
                    fragment.emptyText.setVisibility(View.GONE);
                    fragment.dummyView.setVisibility(View.GONE);
                }
                fragment.adapter.notifyDataSetChanged();
                if (result.equalsIgnoreCase(fragment.context.getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
                    AppUtils.showToast2(
                            fragment.requireActivity().getApplicationContext(),
                            AppUtils.getNoInternetMessage(fragment.requireActivity().getApplicationContext())
                    );
                }
            }
            // Ending the mode runs onDestroyActionMode, which clears the selection and returns the
            // adapter to normal mode, whatever the result was.
            if (fragment.actionMode != null) {
                fragment.actionMode.finish();
            }

            // Closes the progress dialog opened in onPreExecute.
            fragment.dismissDialog();
        }

        DeleteSharesTask(ShareListFragment fragment) {
            activityRef = new WeakReference<>(fragment);
        }
    }

    /**
     * Dismisses whichever dialog showDialog opened, found by its fixed "dialog" tag. Exceptions,
     * such as a detached fragment, are ignored.
     */
    public void dismissDialog() {
        try {

            DialogFragment prev = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("dialog");
            if (prev != null) {
                prev.dismiss();
            }

        } catch (Exception io) {
        }
    }

    DialogFragment activeDialog = null;

    /**
     * Shows a FileDialogFragment for the given code, always under the tag "dialog", so that
     * dismissDialog can find it. Exceptions are ignored. Because of the finally block,
     * activeDialog is null again once this method returns.
     */
    public void showDialog(int leadId) {
        try {
            FragmentTransaction ft = getFragmentManager()
                    .beginTransaction();

            // This lookup uses the code as the tag, while the dialog itself is added under
            // "dialog".
            Fragment fragme = getFragmentManager().findFragmentByTag(String.valueOf(leadId));
            if (fragme != null) {
                // remove the dialog if it already exists
                ft.remove(fragme);
            }

            // The dialog receives this fragment and the code, so it can call back into the
            // fragment.
            activeDialog = new FileDialogFragment(ShareListFragment.this, leadId);
            activeDialog.show(ft, "dialog");

        } catch (Exception e) {
        } finally {
            // The dialog stays reachable afterwards only through the fragment manager, by its tag.
            activeDialog = null;
        }
    }

    /**
     * Deletes one share by id and, when the task finishes, removes the row at position from
     * shareItems.
     */
    public void deleteShareAt(String string, int position) {

        new DeleteShareTask(this, position).execute(BackgroundTask.EXECUTOR, string);

    }

    String serverDescription = "";
    String deviceId = "";

    /**
     * Deletes a single share and then removes its row. It shares the dialog handling of the bulk
     * task but takes its row from the stored position rather than from selectedItems.
     */
    private static class DeleteShareTask extends
            BackgroundTask<String, Void, Void> {
        private String result;
        WeakReference<ShareListFragment> activityRef;
        /**
         * Index into shareItems, captured when the task is created. It must still point at the
         * same row when onPostExecute runs.
         */
        int position;

        @Override
        protected void onPreExecute() {
            ShareListFragment fragment = activityRef.get();
            if (fragment == null) {
                return;
            }

            super.onPreExecute();
            fragment.showDialog(1);
        }

        @Override
        protected Void doInBackground(String... params) {
            ShareListFragment fragment = activityRef.get();
            if (fragment == null) {
                return null;
            }

            // Only the first id is sent; any other arguments are ignored.
            result = AppUtils.isInternetReachable(fragment.context) ? deleteSingleShare(
                    params[0], fragment) : fragment.context.getResources().getString(
                    R.string.NO_INTERNET_CONNECTION);
            return null;
        }

        @Override
        protected void onPostExecute(Void result2) {
            ShareListFragment fragment = activityRef.get();
            if (fragment == null) {
                return;
            }

            super.onPostExecute(result2);

            // The dialog is closed before the list is updated.
            fragment.dismissDialog();
            // Each of the three status strings removes the stored position. Any other result, such
            // as the no-internet text or a server error, keeps the row.
            if (result.equalsIgnoreCase("SUCCESS")) {
                fragment.shareItems.remove(position);
            } else if (result.equalsIgnoreCase("deleted the share")) {
                fragment.shareItems.remove(position);
            } else if (result.equalsIgnoreCase("share not deleted")) {
                fragment.shareItems.remove(position);
            }
            // The adapter and the empty-state views are rebuilt on every result, whether or not a
            // row was removed.
            fragment.adapter = new ShareListAdapter(fragment.activity, 0, fragment.shareItems);
            fragment.listView.setAdapter(fragment.adapter);
            if (fragment.shareItems.size() <= 0) {
                fragment.dummyView.setVisibility(View.VISIBLE);
                fragment.emptyText.setText(R.string.sharedwithme_links_appear_here);
                fragment.emptyText.setVisibility(View.VISIBLE);
            } else {
                fragment.emptyText.setVisibility(View.GONE);
                fragment.dummyView.setVisibility(View.GONE);
            }
            fragment.adapter.notifyDataSetChanged();
            // Shows the no-internet toast only when the background step found no reachable
            // network.
            if (result.equalsIgnoreCase(fragment.context
                    .getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
                AppUtils.showToast2(
                        fragment.requireActivity().getApplicationContext(),
                        AppUtils.getNoInternetMessage(fragment.requireActivity().getApplicationContext())
                );
            }
        }

        DeleteShareTask(ShareListFragment fragment, int pos) {
            activityRef = new WeakReference<>(fragment);
            position = pos;
        }
    }

    /**
     * Joins the ids, posts them to the delete endpoint and returns the "message" field of the
     * reply. It returns a fixed maintenance text when the connection was refused, the server-error
     * string for other I/O failures, and the no-internet message for any other exception.
     */
    static String deleteShares(String[] shareids, ShareListFragment fragment) {
        SharedPreferences settings = AppPrefs.getPreferences();
        String userName = settings.getString("username", "");
        String passWord = settings.getString("password", "");
        InputStream is = null;
        String message = "";
        try {

            String shareIDs = "";
            // Example: {"a","b"} first builds ",a,b", and the check below strips the leading comma
            // to give "a,b". An empty array leaves "".
            for (String shareid : shareids) {
                shareIDs = shareIDs + "," + shareid;
            }

            // Only the leading comma is removed; empty ids inside the list stay as empty fields.
            shareIDs = shareIDs.startsWith(",") ? shareIDs.substring(1)
                    : shareIDs;
            is = openDeleteRequest(
                    "https://app.cloudbackup.example/appjsp/LiteDeleteShare.jsp",
                    shareIDs, userName, passWord, fragment);

            message = readDeleteStatus(is, fragment);

        } catch (IOException e) {
            // String.valueOf turns a null message into the text "null", so contains() cannot
            // throw.
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                message = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                message = fragment.getResources().getString(
                        R.string.server_error_connection_msg);
            }
        } catch (Exception ex) {
            // Non-I/O failures, for example a runtime error while parsing, are reported with the
            // no-internet message.
            message = AppUtils.getNoInternetMessage(fragment.context);

        } finally {

            // Closes the reply stream. If opening failed, is is still null and the resulting
            // exception is ignored.
            try {
                is.close();
            } catch (Exception ex) {
            }

        }

        return message;
    }

    /**
     * Same flow as deleteShares, but for one id, with readStatusResponse reading the reply.
     */
    static String deleteSingleShare(String shareid, ShareListFragment fragment) {
        SharedPreferences settings = AppPrefs.getPreferences();
        String userName = settings.getString("username", "");
        String passWord = settings.getString("password", "");
        InputStream is = null;
        String message = "";
        try {
            is = openShareRequest(
                    "https://app.cloudbackup.example/appjsp/LiteDeleteShare.jsp",
                    shareid, userName, passWord, fragment);

            message = readStatusResponse(is, fragment);

        } catch (IOException e) {
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                message = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                message = fragment.getResources().getString(
                        R.string.server_error_connection_msg);
            }
        } catch (Exception ex) {
            message = AppUtils.getNoInternetMessage(fragment.context);

        } finally {

            try {
                is.close();
            } catch (Exception ex) {
            }

        }

        return message;
    }

    /**
     * Posts the comma-joined ids with the stored email, username and password as URL-encoded form
     * fields, and returns the reply body, gunzipped when needed. Failures come out as IOException
     * whose message callers test for "Connection refused".
     */
    private static InputStream openDeleteRequest(String url, String shareIDs,
                                                 String userName, String passWord, ShareListFragment fragment)
            throws IOException {
        String data = null;
        SharedPreferences settings = AppPrefs.getPreferences();
        String emailId = settings.getString("emailid", "");
        InputStream iStream = null;
        try {
            // Each value is URL-encoded as UTF-8, so commas and other reserved characters in the
            // ids are escaped in the body.
            data = "shareid=" + URLEncoder.encode(shareIDs, "UTF-8") + "&email="
                    + URLEncoder.encode(emailId, "UTF-8") + "&USERNAME="
                    + URLEncoder.encode(userName, "UTF-8") + "&PASSWORD="
                    + URLEncoder.encode(passWord, "UTF-8");
            URL requrl = new URL(url);
            HttpsURLConnection urlConnection = (HttpsURLConnection) requrl
                    .openConnection();
            try {
                // The socket factory comes from AppUtils. Any error while building it becomes an
                // IOException with the client-certificate message.
                urlConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(fragment.context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e1) {

                // This IOException is thrown inside the outer try, so the catch below throws it
                // again with the same message.
                throw new IOException(fragment.context.getResources().getString(
                        R.string.client_certificate_exception));
            }
            urlConnection.setRequestMethod("POST");
            // The server may gzip the reply; the encoding check after the request decides whether
            // to unwrap it.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            String userAgent = "CloudBackup-Android("
                    + AppUtils.getVersionName(fragment.context) + ")";
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(
                    urlConnection.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            wr.close();
            // getInputStream sends the request and throws an IOException for error statuses or
            // connection failures; the outer catch handles these.
            iStream = urlConnection.getInputStream();

            String encoding = urlConnection.getContentEncoding();
            // The header is compared ignoring case. Without a gzip Content-Encoding header, the
            // raw stream is returned.
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                iStream = new GZIPInputStream(iStream);
            }
            return iStream;

        } catch (ClientProtocolException e) {

            throw new ClientProtocolException(e.getMessage());

        } catch (IOException e) {
            // The exception is thrown again with its own message so callers can still match it. A
            // null message is replaced by the server-error string.
            String message = e.getMessage();
            if (message != null) {
                throw new IOException(message);
            } else {
                throw new IOException(
                        fragment.getResources().getString(
                                R.string.server_error_connection_msg));
            }
        }

    }

    /**
     * Reads the status object from a bulk delete reply. It returns the "message" value, or "" when
     * there is none. For SUCCESS or ERROR it also scans the following keys for "desc" and stores
     * that value in fragment.serverDescription. On an IOException it returns whatever message was
     * already read.
     */
    public static String readDeleteStatus(InputStream is, ShareListFragment fragment) {

        String message = "";

        JsonReader jsReader = new JsonReader(new InputStreamReader(is));
        // Lenient mode lets the reader accept slightly malformed JSON from the server.
        jsReader.setLenient(true);
        try {

            jsReader.beginObject();
            while (jsReader.hasNext()) {
                String name = jsReader.nextName();
                // Keys are compared without regard to case, so "Message" and "MESSAGE" also match.
                if (name.equalsIgnoreCase("message")) {
                    message = jsReader.nextString();
                    if (message.equalsIgnoreCase("SUCCESS")) {
                        SharedPreferences settings = AppPrefs
                                .getPreferences();
                        settings.edit();
                        // For SUCCESS the scan continues to the end of the object, so a later
                        // "desc" key overwrites an earlier one.
                        while (jsReader.hasNext()) {
                            name = jsReader.nextName();
                            if (name.equalsIgnoreCase("desc")) {
                                fragment.serverDescription = jsReader.nextString();
                            }
                        }
                    } else if (message.equalsIgnoreCase("ERROR")) {

                        // For ERROR the scan stops at the first "desc" key.
                        while (jsReader.hasNext()) {
                            name = jsReader.nextName();
                            if (name.equalsIgnoreCase("desc")) {
                                fragment.serverDescription = jsReader.nextString();
                                break;
                            }
                        }
                    }
                }
            }
            jsReader.endObject();
            jsReader.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // The returned text is what the delete task compares with "SUCCESS", "deleted the share"
        // and "share not deleted".
        return message;
    }

    /**
     * Same parsing as readDeleteStatus, used for the single-share delete reply.
     */
    public static String readStatusResponse(InputStream is, ShareListFragment fragment) {

        String message = "";

        JsonReader jsReader = new JsonReader(new InputStreamReader(is));
        jsReader.setLenient(true);
        try {

            jsReader.beginObject();
            while (jsReader.hasNext()) {
                String name = jsReader.nextName();
                if (name.equalsIgnoreCase("message")) {
                    message = jsReader.nextString();
                    if (message.equalsIgnoreCase("SUCCESS")) {
                        SharedPreferences settings = AppPrefs
                                .getPreferences();
                        settings.edit();
                        while (jsReader.hasNext()) {
                            name = jsReader.nextName();
                            if (name.equalsIgnoreCase("desc")) {
                                fragment.serverDescription = jsReader.nextString();
                            }
                        }
                    } else if (message.equalsIgnoreCase("ERROR")) {

                        while (jsReader.hasNext()) {
                            name = jsReader.nextName();
                            if (name.equalsIgnoreCase("desc")) {
                                fragment.serverDescription = jsReader.nextString();
                                break;
                            }
                        }
                    }
                }
            }
            jsReader.endObject();
            jsReader.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return message;
    }

    /**
     * Builds the same POST as openDeleteRequest, carrying a single share id instead of a joined
     * list.
     */
    private static InputStream openShareRequest(String url, String shareid,
                                                String userName, String passWord, ShareListFragment fragment)
            throws IOException {
        String data = null;
        SharedPreferences settings = AppPrefs.getPreferences();
        String emailId = settings.getString("emailid", "");
        InputStream iStream = null;
        try {
            data = "shareid=" + URLEncoder.encode(shareid, "UTF-8") + "&email="
                    + URLEncoder.encode(emailId, "UTF-8") + "&USERNAME="
                    + URLEncoder.encode(userName, "UTF-8") + "&PASSWORD="
                    + URLEncoder.encode(passWord, "UTF-8");
            URL requrl = new URL(url);
            HttpsURLConnection urlConnection = (HttpsURLConnection) requrl
                    .openConnection();
            try {
                urlConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(fragment.context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e1) {

                throw new IOException(fragment.context.getResources().getString(
                        R.string.client_certificate_exception));
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            String userAgent = "CloudBackup-Android("
                    + AppUtils.getVersionName(fragment.context) + ")";
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(
                    urlConnection.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            wr.close();
            iStream = urlConnection.getInputStream();

            String encoding = urlConnection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                iStream = new GZIPInputStream(iStream);
            }
            return iStream;

        } catch (ClientProtocolException e) {

            throw new ClientProtocolException(e.getMessage());

        } catch (IOException e) {
            String message = e.getMessage();
            if (message != null) {
                throw new IOException(message);
            } else {
                throw new IOException(
                        fragment.getResources().getString(
                                R.string.server_error_connection_msg));
            }
        }

    }

    /**
     * Loads the shared-with-me list. The network call and the parse run in the background, and a
     * new adapter is then bound on the main thread.
     */
    private static class LoadShareListTask extends
            BackgroundTask<String, Void, Void> {

        private WeakReference<ShareListFragment> activityRef;
        private String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ShareListFragment fragment = activityRef.get();
            if (fragment == null) {
                return;
            }
            // emptyMessageView is made visible before the request starts; onPostExecute hides it
            // or sets its text.
            fragment.emptyMessageView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {
            ShareListFragment fragment = activityRef.get();
            if (fragment == null) {
                return null;
            }

            // fetchSharedWithMe replaces fragment.shareItems during this background step when the
            // reply reports SUCCESS.
            result = AppUtils.isInternetReachable(fragment.requireActivity()) ? fetchSharedWithMe(fragment) : fragment.context
                    .getResources().getString(R.string.NO_INTERNET_CONNECTION);

            return null;
        }

        @Override
        protected void onPostExecute(Void result2) {
            super.onPostExecute(result2);
            try {
                ShareListFragment fragment = activityRef.get();
                if (fragment == null) {
                    return;
                }

                // The empty-state text is shown only when no rows came back, including when the
                // fetch failed.
                fragment.emptyMessageView.setVisibility(View.GONE);
                if (fragment.shareItems.size() <= 0) {
                    fragment.emptyMessageView.setText(R.string.sharedwithme_links_appear_here);
                    fragment.emptyMessageView.setVisibility(View.VISIBLE);
                } else {
                    fragment.emptyMessageView.setVisibility(View.GONE);
                }
                // This compares with the literal text, not with the localized string resource that
                // doInBackground stores.
                if (result.equalsIgnoreCase("No Internet Connection")) {
                    Toast.makeText(Objects.requireNonNull(fragment.requireActivity()).getApplicationContext(),
                            AppUtils.getNoInternetMessage(fragment.requireActivity().getApplicationContext()),
                            Toast.LENGTH_SHORT).show();
                }

                // The adapter wraps the list assigned by the parse, so rows appear only after this
                // rebinding.
                fragment.adapter = new ShareListAdapter(fragment.activity, 0, fragment.shareItems);
                fragment.listView.setAdapter(fragment.adapter);
                fragment.adapter.notifyDataSetChanged();

                // isFinishing is checked because dismissing a dialog over a finishing activity can
                // fail. Any exception in this step is only printed.
                if (fragment.progressDialog != null && fragment.progressDialog.isShowing() && !fragment.activity.isFinishing()) {
                    fragment.progressDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        LoadShareListTask(ShareListFragment fragment) {
            activityRef = new WeakReference<>(fragment);

        }
    }



    /**
     * Posts the credentials to the shared-with-me endpoint, reads the whole reply into memory, and
     * passes it to parseShareList, returning its status text. Connection failures map to the
     * maintenance or server-error text. Any other exception leaves "".
     */
    private static String fetchSharedWithMe(ShareListFragment fragment) {
        SharedPreferences settings = AppPrefs.getPreferences();
        String userName = settings.getString("username", "");
        String passWord = settings.getString("password", "");
        String emailID = settings.getString("emailid", "");
        InputStream is = null;
        String message = "";
        int byteRead = -1;
        try {
            is = openShareWithMeRequest(
                    "https://app.cloudbackup.example/appjsp/LiteShareWithMeNew.jsp",
                    userName, passWord, emailID, fragment);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads the body in 1 KB chunks until read returns -1, so a reply of any size ends up
            // whole in baos.
            while ((byteRead = is.read(buffer)) >= 0)
                baos.write(buffer, 0, byteRead);

            // The bytes are decoded as UTF-8 only after the whole body is read, so multi-byte
            // characters split across chunk borders decode correctly.
            message = parseShareList(new String(baos.toByteArray(), "UTF-8"), fragment);

        } catch (IOException e) {
            // String.valueOf covers an exception with a null message.
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                message = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                // The server-error string is read only while the fragment is added, since
                // requireActivity throws once it is detached. Otherwise message stays "".
                if (fragment.isAdded()) {
                    message = fragment.requireActivity().getResources().getString(
                            R.string.server_error_connection_msg);
                }
            }
        } catch (Exception ex) {
        } finally {

            // Closing is attempted even when opening failed; the null-stream exception is
            // swallowed.
            try {
                is.close();
            } catch (Exception ex) {
            }
        }

        return message;
    }

    /**
     * Returns the "message" value, or the "desc" value for ERROR and FAIL replies, or "" when the
     * text is not valid JSON. On SUCCESS, shareItems is replaced by a list of the "details" array.
     */
    public static String parseShareList(String message, ShareListFragment fragment) {
        JSONObject jsonObject = null;
        String status = "";
        try {
            jsonObject = new JSONObject(message);
            status = jsonObject.getString("message");

            // The "message" comparison ignores case.
            if (status.equalsIgnoreCase("SUCCESS")) {
                JSONArray details = jsonObject.getJSONArray("details");
                // A new list makes a refresh replace the rows rather than append to them, and the
                // list the shown adapter holds is not changed off the main thread.
                ArrayList<ShareItem> items = new ArrayList<>();

                for (int index = 0; index < details.length(); index++) {
                    // Each detail entry must have username, sharedby, status, accept_date and
                    // shareid. A missing key throws a JSONException, which the catch below prints,
                    // and the rest of the parse stops.
                    String userName = details.getJSONObject(index).getString(
                            "username");
                    String sharedby = details.getJSONObject(index).getString(
                            "sharedby");
                    String sharingStatus = details.getJSONObject(index).getString("status");
                    // The accept date is reformatted to the user's chosen pattern; an unparsable
                    // date becomes "".
                    String acceptDate = formatDate(details.getJSONObject(index).getString("accept_date"));
                    String shareid = details.getJSONObject(index).getString(
                            "shareid");
                    ShareItem shareItem = new ShareItem(sharedby, acceptDate,
                            shareid, userName, sharingStatus);
                    if (!items.contains(shareItem)) {
                        items.add(shareItem);
                    }
                }
                fragment.shareItems = items;

            } else if (status.equalsIgnoreCase("ERROR")) {
                // For ERROR the returned status becomes the "desc" text rather than "ERROR".
                status = jsonObject.getString("desc");
                // When the description contains "ACCOUNT IS BLOCKED", the stored app data is wiped
                // through AppUtils.deleteAllData and a toast is shown.
                if (status != null && status.indexOf("ACCOUNT IS BLOCKED") != -1) {
                    AppUtils.deleteAllData(fragment.context);
                    Toast.makeText(fragment.context, R.string.account_blocked, Toast.LENGTH_SHORT).show();
                }
            } else if (status.equalsIgnoreCase("FAIL")) {
                status = jsonObject.getString("desc");
                if (status != null && status.indexOf("ACCOUNT IS BLOCKED") != -1) {
                    AppUtils.deleteAllData(fragment.context);
                    Toast.makeText(fragment.context, R.string.account_blocked, Toast.LENGTH_SHORT).show();
                }
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return status;
    }

    /**
     * Picks the display format from dateFormatPattern. "DD/MM/YYYY" or null gives "dd-MM-yyyy
     * hh:mm:ss", "MM/DD/YYYY" gives "MM-dd-yyyy hh:mm:ss", "YYYY/MM/DD" gives "yyyy-MM-dd
     * hh:mm:ss", and any other value keeps the slash pattern built first.
     */
    private static SimpleDateFormat createDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss" );

        // The null check comes first, so equalsIgnoreCase is never called on null.
        if(dateFormatPattern == null || dateFormatPattern.equalsIgnoreCase("DD/MM/YYYY")){
            format = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
        } else if(dateFormatPattern.equalsIgnoreCase("MM/DD/YYYY")){
            format = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
        } else if(dateFormatPattern.equalsIgnoreCase("YYYY/MM/DD")){
            format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        }
        return format;
    }
    /**
     * Parses the server's "yyyy-MM-dd hh:mm:ss" text and formats it with createDateFormat. A parse
     * failure is logged and gives "".
     */
    private static String formatDate(String dateUnformatted){
        String dateFormatted = "";
        SimpleDateFormat sdfSourceDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Date parsed = null;
        try {
            // Text that does not fit the source pattern throws here and leaves parsed null.
            parsed = sdfSourceDate.parse(dateUnformatted);
        }
        catch (Exception e) {
            Log.e("DateFormatter", e.toString());
        }
        SimpleDateFormat sdftDesintationDate = createDateFormat();
        // Formatting is skipped when parsing failed, so the caller receives "" rather than an
        // exception.
        if (parsed != null) {
            dateFormatted = sdftDesintationDate.format(parsed);
        }
        return dateFormatted;
    }

    /**
     * One row of the shared-with-me list, built from one entry of the reply's "details" array. The
     * fields are public, and the getters cover only the values the listeners use.
     */
    public static class ShareItem{
        public String sharedBy;
        public String  acceptDate;
        public String shareId;
        public String userName;
        public String status;

        public String getAcceptDate() {
            return acceptDate;
        }

        public String getSharedBy() {
            return sharedBy;
        }
        public String getShareId() {
            return shareId;
        }


        public ShareItem(String sharedBy, String acceptDate, String shareId, String userName, String status){
            this.sharedBy = sharedBy;
            this.acceptDate = acceptDate;
            this.shareId = shareId;
            this.userName = userName;
            this.status = status;
        }

    }

    /**
     * Posts USERNAME, EMAIL and PASSWORD as a UTF-8 form body and returns the reply stream,
     * gunzipped when the server says so. Unlike the delete requests, it sets an explicit form
     * Content-Type and sends no User-Agent.
     */
    private static InputStream openShareWithMeRequest(String url,
                                                      String userName, String passWord, String emailID, ShareListFragment fragment)
            throws IOException {
        String data = null;

        InputStream iStream = null;
        try {

            // The field names here are upper case, unlike the "shareid" and "email" names used by
            // the delete requests.
            data = "USERNAME=" + URLEncoder.encode(userName, "UTF-8")
                    + "&EMAIL=" + URLEncoder.encode(emailID, "UTF-8")
                    + "&PASSWORD=" + URLEncoder.encode(passWord, "UTF-8");

            URL requrl = new URL(url);

            HttpsURLConnection urlConnection = (HttpsURLConnection) requrl
                    .openConnection();
            try {
                urlConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(fragment.context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e1) {

                throw new IOException(fragment.context.getResources().getString(
                        R.string.client_certificate_exception));
            }
            urlConnection.setRequestMethod("POST");
            // Declares the body as form-urlencoded UTF-8 to match the encoding applied above.
            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(
                    urlConnection.getOutputStream());

            wr.writeBytes(data);
            wr.flush();
            wr.close();
            iStream = urlConnection.getInputStream();
            String encoding = urlConnection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                iStream = new GZIPInputStream(iStream);
            }

            return iStream;

        } catch (ClientProtocolException e) {
            // A protocol error is thrown again with the no-internet message instead of its own
            // text.
            throw new ClientProtocolException(AppUtils
                    .getNoInternetMessage(fragment.context));

        } catch (IOException e) {
            // As in the other request helpers, the message is kept so that fetchSharedWithMe can
            // detect "Connection refused". A null message becomes the server-error string.
            String message = e.getMessage();
            if (message != null) {
                throw new IOException(message);
            } else {
                throw new IOException(
                        fragment.requireActivity().getResources().getString(
                                R.string.server_error_connection_msg));
            }
        }

    }

    /**
     * Implemented by the host activity and checked in onAttach. It receives the tapped row's
     * position, owner and share id in normal view mode only.
     */
    public interface ShareSelectionListener {
        void onShareItemSelected(int position, String sharedBy, String shareId);

    }
}
