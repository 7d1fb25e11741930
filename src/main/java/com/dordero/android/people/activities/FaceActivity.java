/*
 * Shows a grid of face thumbnails read through a CursorLoader on facePathInfoUri, and on each load
 * builds a map from tagged source paths to tag names. ThumbnailSyncTask and FaceStatusTask fetch
 * the data in the background. Their callbacks set loadStatus, fetchTask and menuReady, then
 * restart loader 0 or 1, and onLoadFinished reads those fields to choose the status text, the
 * pull-to-refresh state and the progress bar. A toolbar search view, built only once menuReady is
 * true, lets the user pick up to two tag names from a recent-search overlay and opens
 * FaceDetailsActivity with the query; tapping a thumbnail opens the same screen. A multi-select
 * action mode asks to confirm a merge, and a broadcast receiver and the extras of onNewIntent
 * start reloads, resyncs or FaceDeleteTask runs.
 */
package com.dordero.android.people.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import account.CredentialCheckTask;
import app.adapters2.FaceSearchAdapter;
import app.adapters2.PeopleAdapter;
import app.facesearch.FaceDeleteTask;
import app.facesearch.FaceUpdateFilesTask;
import app.facesearch.ThumbnailSyncTask;
import app.util.AppLogger;
import utils.AppPrefs;
import utils.AppUtils;
import app.util.BackgroundTask;
import app.util.UploadColumns;

import listeners.AccountListener;
import listeners.FaceTagListener;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.FaceStatusTask;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.widget.FaceRecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own loader callback, refresh listener, search-field editor listener,
 * close-button click listener and task-result listener, so most UI state lives in the fields below
 * and is shared across these callbacks.
 */
public class FaceActivity extends IDriveActivity implements LoaderManager.LoaderCallbacks,
        AccountListener,
        PeopleAdapter.PeopleActionListener,
        SwipeRefreshLayout.OnRefreshListener,
        View.OnFocusChangeListener,
        CredentialCheckTask.ResultListener, OnClickListener, TextView.OnEditorActionListener, FaceTagListener {

    /**
     * Prefix placed in front of messages passed to AppLogger.appendLog.
     */
    private String logTag = this.getClass().getName()+"  "  ;
    private AutoCompleteTextView searchText;
    private FaceSearchAdapter recentSearchAdapter;
    private ImageView searchCloseButton;
    /**
     * Created and registered at most once, in applyNetworkState, and unregistered in onDestroy.
     */
    RefreshReceiver refreshReceiver;
    private FaceRecyclerView recyclerView =  null;
    private GridLayoutManager gridLayoutManager =  null;
    private SharedPreferences prefs =  null;
    private String encPassword = "" ;
    private String dedupSetting = "" ;
    private PeopleAdapter faceAdapter =  null;
    private CursorLoader cursorLoader =  null;
    private ActionBar actionBar =  null;
    private Toolbar toolbar = null;
    private ActionMode actionMode = null;
    private SwipeRefreshLayout swipeRefresh =  null;
    private TextView loadingText =  null;
    private Button enablePeopleButton;
    private ProgressBar progressBar = null;
    private LinearLayout enablePeopleLayout;
    private CardView recentSearchCard;
    private SearchView searchView;
    private ListView recentSearchList;
    private MenuItem searchMenuItem;
    private FrameLayout rootLayout;
    private GridScrollListener scrollListener = null ;
    /**
     * Non-null while a thumbnail sync is held; onFaceStatusResult sets it back to null.
     * onLoadFinished uses it to show or hide the progress bar, and applyNetworkState uses it to
     * avoid starting a second sync on reload.
     */
    private ThumbnailSyncTask fetchTask = null  ;
    /**
     * Set in onCreate so the first onLoadFinished takes its own branch; that branch or a failed
     * onResult clears it.
     */
    private boolean initialLoad = false ;
    private boolean inSearchMode = false ;
    /**
     * Until this is true, onCreateOptionsMenu returns false and no search menu exists, which is
     * why onPrepareOptionsMenu checks it before it calls findItem.
     */
    private boolean menuReady = false  ;
    private boolean fromFacePagerView = false;
    /**
     * Maps sourcepath to tagname for each loaded row whose tag is not "NA". It feeds the
     * recent-search adapter and the matching in openFaceSearch.
     */
    private HashMap<String,String> taggedPaths = new HashMap<String, String>();
    private boolean tagViewShown =  false ;
    /**
     * Holds the names picked for a search, at most two; it is created lazily when the search item
     * expands or the close button is tapped.
     */
    private ArrayList<String> selectedNames = null;
    private View tagSearchView ;
    /**
     * Last status string given to onFaceStatusResult (or "" / "SUCCESS" set elsewhere);
     * onLoadFinished compares it with fixed strings to pick the message shown for an empty grid.
     */
    String loadStatus = "";
    private boolean mergeCompleted =  false ;
    private boolean fromTagDetails =  false ;

    /**
     * A tap in the recent-search list adds that row's name to the query, as the first or second
     * selected name.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            String searchKeyword = (String) a.getItemAtPosition(i);
            addSearchName( searchKeyword );

        }
    };

    GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        // view type 0 spans the full row
        @Override
        public int getSpanSize(int position) {
            // The adapter decides the view type per position; with a span count of 3, a type-0
            // item at any position fills all 3 cells and pushes the next item to a new row.
            int viewType = faceAdapter.getItemViewType(position);
            return (viewType == 0) ? gridLayoutManager.getSpanCount() : 1;
        }


    };

    /**
     * Drives multi-select mode; the action mode is stored in the actionMode field by code outside
     * this callback, and this callback clears it when the mode ends.
     */
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        String configType = "";

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets onSelectionChanged and exitEditMode see that no mode is
            // active, and the full redraw removes the selection state from every cell.
            actionMode = null;
            faceAdapter.setViewMode(UploadColumns.VIEW_MODE_NORMAL);
            faceAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            configType = AppPrefs.getPreferences().getString("configtype", "");
            mode.setTitle(R.string.MESG_SELECT_ITEM);
            MenuInflater menuInflater = getMenuInflater();
            // The merge menu exists only when the "dedup" preference read in onCreate is "yes";
            // otherwise the action mode shows a title with no actions.
            if (dedupSetting.equalsIgnoreCase("yes")) {
                menuInflater.inflate(R.menu.face_edit_mode_merge_dedup, menu);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is cleared and inflated again on each invalidate, so repeated calls do not
            // stack duplicate merge items.
            menu.clear();
            mode.setTitle(getResources().getString(R.string.MESG_SELECT_ITEM));
            if (dedupSetting.equalsIgnoreCase("yes")) {
                getMenuInflater().inflate(R.menu.face_edit_mode_merge_dedup, menu);
            }
            if (faceAdapter.selectedItems.size() == 0) {
                mode.setTitle(R.string.MESG_SELECT_ITEM);
            } else {
                // With three items selected, the title reads as "3" followed by the localized
                // "selected" string.
                mode.setTitle(faceAdapter.selectedItems.size() + " " + getResources().getString(R.string.selected));
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Returning false for any other item lets the framework handle it; only the merge
            // action is consumed here.
            if (item.getItemId() != R.id.id_merge) {
                return false;
            }
            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                // With nothing selected, a toast is shown and the method returns before
                // exitEditMode, so the user stays in selection mode.
                if (faceAdapter.selectedItems == null || faceAdapter.selectedItems.size() <= 0) {
                    Toast.makeText(getApplicationContext(), R.string.ERROR_FACE_MERGE_NONE_SLECTED, Toast.LENGTH_SHORT)
                            .show();
                    return true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(FaceActivity.this);
                Resources resources;
                int messageId;
                // The confirmation text differs only by count: more than one selected face uses
                // the merge message, exactly one uses the single-item message.
                if (faceAdapter.selectedItems.size() > 1) {
                    resources = getResources();
                    messageId = R.string.CONFIRM_MESSAGE_FACE_ITEM_MERGE;
                } else {
                    resources = getResources();
                    messageId = R.string.CONFIRM_MESSAGE_FACE_ITEM_SINGLE;
                }
                builder.setMessage(resources.getString(messageId));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(getApplicationContext(),
                        AppUtils.getNetworkErrorMessage(getApplicationContext()), Toast.LENGTH_SHORT).show();
            }
            // show() does not block, so the action mode ends right away while the dialog is still
            // on screen, and also ends after the network error toast.
            exitEditMode();
            return true;
        }
    };



    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Marks the app as not in the foreground before building the screen; the same flag is
        // cleared before each navigation away from this activity.
        super.onCreate( savedInstanceState, this.getClass().getName() );
        IDriveApplication.isForeground = false;
        setContentView( R.layout.people_main_activity );
        toolbar = findViewById(R.id.toolbar);


        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0,0);
        setSupportActionBar( toolbar );
        actionBar = getSupportActionBar();
        // Only the up arrow is shown; the listener below replaces its default behavior.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent dashboardIntent = new Intent(FaceActivity.this , DashboardActivityNew.class);
               // CLEAR_TOP brings an existing dashboard instance forward and removes activities
               // above it; finish() then also closes this screen.
               dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startActivity(dashboardIntent);
               finish();
            }});
        AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
        enablePeopleLayout = (LinearLayout) findViewById( R.id.id_layout_enable_people_now );
        loadingText = (TextView) findViewById( R.id.loading_text );
        recyclerView = (FaceRecyclerView) findViewById( R.id.recyclerView );
        rootLayout = findViewById(R.id.relative_layout);
        faceAdapter = new PeopleAdapter( this, this, null );
        gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
        gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
        if( scrollListener == null )
        {
            scrollListener =  new GridScrollListener() ;
        }
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter( faceAdapter );
        swipeRefresh = (SwipeRefreshLayout) findViewById( R.id.swipe_container );
        swipeRefresh.setOnRefreshListener( this );
        // The refresh spinner cycles through these four colors while it is running.
        swipeRefresh.setColorSchemeColors( Color.parseColor( "#f05d5a" ), Color.parseColor( "#ecb24e" ),
                Color.parseColor( "#0086cb" ), Color.parseColor( "#a685b4" ) );

        progressBar = findViewById( R.id.progress_bar );
        // Pull to refresh stays off until the first load or a failed status check turns it back
        // on.
        swipeRefresh.setEnabled( false );
        initialLoad = true;
        prefs = AppPrefs.getPreferences();
        encPassword = prefs.getString( "encpassword", "" );
        // Only a stored, non-empty value is decrypted; a missing preference leaves encPassword as
        // "".
        if ( null != encPassword && ! encPassword.equalsIgnoreCase( "" ) )
        {
            encPassword = AppUtils.decryptPassword(getApplicationContext(), encPassword );
        }
        // "no" is the default, so the merge action appears only when the preference is explicitly
        // "yes".
        dedupSetting = prefs.getString( "dedup", "no" );

        // onResult checks for this same "fromOnCreate" tag to start the first FaceStatusTask, so
        // the initial data fetch starts from here.
        AppUtils.showMenu( getApplicationContext(), null, 0, this, "fromOnCreate" );

    }

     /**
      * Allows pull to refresh only when no refresh is running, the adapter is in normal mode, and
      * the grid is empty or findFirstVisibleItemPosition() returns 0. In search mode the enabled state is left untouched.
      */
     class GridScrollListener extends RecyclerView.OnScrollListener {


        @Override
        public void onScrollStateChanged(RecyclerView recyclerView,int scrollState) {
            super.onScrollStateChanged(recyclerView,scrollState);
        }


        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            if (swipeRefresh != null && view != null && gridLayoutManager != null) {
                boolean isRefreshing = swipeRefresh.isRefreshing();
                boolean enableSwipeRefresh = !isRefreshing && faceAdapter.getViewMode() == UploadColumns.VIEW_MODE_NORMAL
                        && (view.getChildAt(0) == null || gridLayoutManager.findFirstVisibleItemPosition() == 0 );
                if ( !inSearchMode ) {
                    swipeRefresh.setEnabled(enableSwipeRefresh);
                }
            }

        }


    }

    /**
     * Starts FaceUpdateFilesTask; onFaceStatusResult calls this when the status is
     * "FACEALLOCATION". A failure to start is logged and does not reach the caller.
     */
    private void startFaceDownload()
    {
        try
        {
                new FaceUpdateFilesTask( this ).execute();
        }
        catch( Exception e )
        {
            AppLogger.appendLog( this, logTag+" :: callFaceDownloadTask Exception = "+AppUtils.exceptionToString( e ) );
            e.printStackTrace();
        }
    }

    private void performSearch( String q )
    {
        // An empty query shows a toast instead of searching; a query of just "," passes this check
        // and reaches openFaceSearch as "" after the strip below.
        if ( ! q.isEmpty() && ! q.equalsIgnoreCase( "" ) )
        {
            // Only one trailing comma is removed, so "Ann," is searched as "Ann" while "Ann, Bob"
            // is passed through unchanged.
            openFaceSearch( q.replaceAll(",$","" ));
        }
        else
        {
            Toast.makeText( this, getResources()
                    .getString( R.string.ERROR_EMPTY_SEARCH_QUERY ), Toast.LENGTH_SHORT ).show();
        }
    }

    // EXIT THE MULTISELECT MODE
    private void exitEditMode()
    {
        // Pull to refresh is turned back on first; finishing the mode then runs
        // onDestroyActionMode, which resets the adapter.
        swipeRefresh.setEnabled( true );
        if ( actionMode != null )
        {
            actionMode.finish();
        }
    }

    private void focusSearchField() {
        // Moves the cursor to the end of the current text so further typing appends to the query.
        searchText.setSelection(searchText.getText().length());
        searchView.requestFocus();
        searchView.setFocusable(true);
    }

    /**
     * Adds a recent-search pick to selectedNames and rewrites the field. For example, picking
     * "Ann" gives [Ann] and the text "Ann,"; picking "Bob" next gives [Ann, Bob] and the text
     * "Ann, Bob"; a third pick only shows the maximum-names toast.
     */
    private void addSearchName( String name)
    {
        IDriveApplication.isForeground = false;
        tagViewShown =  true ;


            if (selectedNames.size() > 1) {
                Toast.makeText(this, getResources().getString(R.string.search_people_max), Toast.LENGTH_SHORT).show();
            } else {
                // Picking the single selected name again removes it and adds it back, so the list
                // still holds one entry and the text becomes "Ann," again.
                if (selectedNames.contains(name)) {
                    selectedNames.remove(name);

                }
                selectedNames.add(name.trim());

                if (selectedNames.size() == 2) {
                    String listString = selectedNames.toString();
                    // List.toString gives "[Ann, Bob]"; dropping the first and last characters
                    // leaves "Ann, Bob".
                    listString = listString.substring(1, listString.length() - 1);

                    searchText.setText(listString + "");
                } else
                    searchText.setText(name + ",");
            }



            searchText.setSelection(searchText.getText().length());

        // Adding a name keeps pull to refresh off while the user is searching.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setRefreshing(false);
    }



    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // SQLite sorts the boolean "tagname = 'NA'" as 0 or 1, so untagged rows come last and the
        // rest sort without regard to case: tags bob, NA, Alice load as Alice, bob, NA.
        String orderByTagNameAsc = "tagname = "+
                DatabaseUtils.sqlEscapeString("NA")+" , "+
                "tagname COLLATE NOCASE ASC" ;
        // The same query serves loader ids 0 and 1; only the id changes how onLoadFinished reports
        // an empty result.
        cursorLoader = new CursorLoader( this,
                MyIDriveOnlineProvider.facePathInfoUri,
                null, null, null, orderByTagNameAsc );
        return cursorLoader ;
    }

    private void refreshMergeFragment(int resultType)
    {
        try
        {
            DialogFragment fragment = null ;
            // Only a resultType of 63 looks up the "merge" dialog; any other value leaves fragment
            // null and nothing is dismissed. Errors from the lookup or dismiss are swallowed.
            if(resultType == 63)
                fragment = ( DialogFragment)getSupportFragmentManager().findFragmentByTag("merge" );
            if ( null != fragment )
            {
                fragment.dismiss();
            }
        }
        catch( Exception e )
        {
            // ignored
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {

      Cursor cur = (Cursor) cursor;
        if ( null != cur && cur.getCount() > 0 )
        {
            // The map is rebuilt only when rows exist; an empty cursor leaves the entries from the
            // previous load in place.
            taggedPaths.clear();
            cur.moveToFirst();
            do {
                String sourcePath = cur.getString(cur.getColumnIndex("sourcepath"));
                String tagName = cur.getString(cur.getColumnIndex("tagname"));
                // Rows tagged "NA" in any letter case are kept out of the map, so they never
                // appear as search names.
                if(!tagName.equalsIgnoreCase("NA"))
                    taggedPaths.put(sourcePath, tagName);

            } while (cur.moveToNext());
        }
        if ( initialLoad )
        {
            initialLoad = false;
            if ( cur.getCount() > 0 )
            {
                // The first non-empty load makes the search menu available and rebuilds the
                // toolbar, unless the user is already searching.
                menuReady = true;
                loadingText.setText( "" );
                loadingText.setVisibility( View.GONE );
                swipeRefresh.setRefreshing( false );
                swipeRefresh.setEnabled( true );
                if(!inSearchMode)
                    invalidateOptionsMenu();
            }
            else if (cur.getCount() == 0 && loadStatus.equalsIgnoreCase("SUCCESS"))
            {
                // An empty first load counts as "no faces" only when the status task reported
                // "SUCCESS"; otherwise the loading text stays until a later load.
                swipeRefresh.setRefreshing( false );
                loadingText.setText( getResources().getString( R.string.face_thumbnail_empty ) );
                invalidateOptionsMenu();
            }
        }
        else
        {
            // On later loads the refresh spinner always stops, since this load is the result that
            // the refresh was waiting for.
            swipeRefresh.setRefreshing( false );
                if ( cur.getCount() > 0 )
                {
                    loadingText.setText( "" );
                    loadingText.setVisibility( View.GONE );
                    // During a search the options menu is not rebuilt, because rebuilding it
                    // creates a new SearchView; focus is put back on the existing field instead.
                    if(inSearchMode)
                        focusSearchField();
                    else
                        invalidateOptionsMenu();

                } else if (cur.getCount() == 0 && loadStatus.equalsIgnoreCase("SUCCESS")) {
                    swipeRefresh.setRefreshing(false);
                    loadingText.setText(getResources().getString(R.string.face_thumbnail_empty));
                    loadingText.setVisibility(View.VISIBLE);
                    invalidateOptionsMenu();

                }

                else {
                    if(tagViewShown){
                        tagViewShown =  true ;
                        // An empty result removes the recent-search overlay from the root layout
                        // if one was inflated.
                        if(tagSearchView!= null)
                            rootLayout.removeView(tagSearchView);
                    }


                    // Loader 1 is restarted only after a timeout or no-connection status, so for
                    // that id only those two messages are shown.
                    if ( loader.getId() == 1 ) {
                    if ( loadStatus.equalsIgnoreCase( getResources().getString( R.string.NO_INTERNET_CONNECTION ) ) ) {
                        loadingText.setText( getResources().getString( R.string.NO_INTERNET_CONNECTION ) );
                        loadingText.setVisibility( View.VISIBLE );
                    } else if ( loadStatus.equalsIgnoreCase( getResources().getString( R.string.timeout_exception ) ) ) {
                        loadingText.setText( getResources().getString( R.string.timeout_exception ) );
                        loadingText.setVisibility( View.VISIBLE );
                    }
                }
                    else
                {
                    // For loader 0, the status decides the message: "FAIL", "FACEALLOCATION" or
                    // "0" show the empty text, "1" asks for more photos, and any other status
                    // keeps the loading text.
                    if(loadStatus.equalsIgnoreCase("FAIL") || loadStatus.equalsIgnoreCase("FACEALLOCATION")){
                        loadingText.setText( getResources().getString( R.string.face_thumbnail_empty ) );
                        loadingText.setVisibility( View.VISIBLE );
                    }else if(loadStatus.equalsIgnoreCase("1")) {
                        loadingText.setText(getResources().getString(R.string.face_upload_more_photos));
                        loadingText.setVisibility(View.VISIBLE);
                    }else if(loadStatus.equalsIgnoreCase("0")){
                        loadingText.setText( getResources().getString( R.string.face_thumbnail_empty ) );
                        loadingText.setVisibility( View.VISIBLE );
                    }
                    else {
                        loadingText.setText(getResources().getString(R.string.MESG_LOADING));
                        loadingText.setVisibility(View.VISIBLE);
                        invalidateOptionsMenu();
                    }

                }
            }
            // Pull to refresh is allowed only in normal view mode and when the grid is empty or
            // scrolled to its first item, the same rule the scroll listener applies.
            boolean enableSwipeRefresh = false;
            if (faceAdapter.getViewMode() == UploadColumns.VIEW_MODE_NORMAL
                    && ((recyclerView.getChildAt(0) == null) || (gridLayoutManager.findFirstVisibleItemPosition() == 0))) {
                enableSwipeRefresh = true;
            }

            // Search mode forces pull to refresh off, whatever the rule above gives.
            if (inSearchMode) {
                swipeRefresh.setEnabled(false);
                swipeRefresh.setRefreshing(false);
            } else {
                swipeRefresh.setEnabled(enableSwipeRefresh);
            }


        }
            // The progress bar shows only while a sync task is held and swipeRefresh.isRefreshing() is false. This keeps
            // it from appearing next to the pull-to-refresh indicator.
            if ( swipeRefresh.isRefreshing() || fetchTask == null )
            {
                progressBar.setVisibility( View.GONE );
            }
            else
            {
                if ( progressBar.getVisibility() != View.VISIBLE )
                {
                    progressBar.setVisibility( View.VISIBLE );
                }
            }


        // The adapter gets the new cursor only after the status views are set, so an empty cursor
        // and its message appear together.
        faceAdapter.swapCursor( cur );
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * With b true, the local face table is emptied and a thumbnail sync starts, either with loader
     * 0 initialised (reload false) or only when no sync is held (reload true). With b false, the
     * enable-people panel is shown instead.
     */
    public void applyNetworkState(boolean b, boolean reload )
    {
        if ( b )
        {
            // The receiver is guarded by a null check so repeated calls do not register it twice.
            if ( refreshReceiver == null )
            {
                refreshReceiver = new RefreshReceiver();
                registerReceiver(refreshReceiver, new IntentFilter("com.dordero.android.people.activities.FaceActivity.updateadapter"));
            }
            invalidateOptionsMenu();
            // All local face rows are deleted before syncing, and loadStatus is reset, so a load
            // that finishes early finds an empty table and no stale status.
            getContentResolver().delete(MyIDriveOnlineProvider.facePathInfoUri,null,null);
                loadStatus = "";
            // initLoader reuses an existing loader 0 if one exists; swapping in null clears the
            // grid until the sync produces data.
            if(!reload) {
                getSupportLoaderManager().initLoader(0, null, this);
                faceAdapter.swapCursor(null);
                fetchTask = new ThumbnailSyncTask(getApplicationContext(), this, FaceActivity.this);
                fetchTask.executeOnExecutor(BackgroundTask.executor);
            }
            else
            {
                // A reload while a sync is still held does not start another; it only stops the
                // spinner and re-enables pull to refresh.
                if ( fetchTask == null )
                {
                    loadingText.setText( getResources().getString( R.string.MESG_LOADING ) );
                    loadingText.setVisibility( View.VISIBLE );
                    swipeRefresh.setEnabled( false );
                    swipeRefresh.setRefreshing( true );
                    faceAdapter.swapCursor( null );
                    fetchTask = new ThumbnailSyncTask( getApplicationContext(), this, FaceActivity.this );
                    fetchTask.executeOnExecutor( BackgroundTask.executor );

                }
                else
                {
                    swipeRefresh.setRefreshing( false );
                    swipeRefresh.setEnabled( true );
                }
            }
        }
        else
        {
            loadingText.setText( "" );
            loadingText.setVisibility( View.GONE );
            // The enable button hides the panel, shows the loading text and sends the stored
            // username and password with "enable" and "true" to FaceStatusTask.
            enablePeopleLayout.setVisibility( View.VISIBLE );
            enablePeopleButton = findViewById( R.id.id_enable_now_people_button );
                enablePeopleButton.setOnClickListener( new OnClickListener() {

                    @Override
                    public void onClick( View v )
                    {
                        enablePeopleLayout.setVisibility( View.GONE );
                        loadingText.setText( getResources().getString( R.string.MESG_LOADING ) );
                        loadingText.setVisibility( View.VISIBLE );
                        SharedPreferences prefs = AppPrefs.getPreferences();
                        String userName = prefs.getString( "username", "" );
                        String password = prefs.getString( "password", "" );
                        new FaceStatusTask(getApplicationContext(),  FaceActivity.this , "false" , null, false  )
                                .executeOnExecutor( BackgroundTask.executor, userName, password, "enable","true" );

                    }
                } );

            invalidateOptionsMenu();
        }
    }


    @Override
    public void onFaceDataReady()
    {
        // Data arriving during a search is not loaded into the grid, and loadStatus stays as it
        // was; the grid reloads when the search closes.
        if ( ! inSearchMode )
        {
            loadStatus = "SUCCESS";
            menuReady = true;
            getSupportLoaderManager().restartLoader( 0, null, this );
        }
    }

    @Override
    public void onResult(boolean netResync, View view, int responseCode, String tag )
    {
        if ( isFinishing() ) return ;

        // Both tags start a FaceStatusTask with the stored credentials when a resync is needed;
        // they differ in the last constructor flag and in the refresh tag also clearing the grid
        // first.
        if ( netResync && tag.equalsIgnoreCase( "fromOnCreate" ) ) {
            loadingText.setText(getResources().getString(R.string.MESG_LOADING));
            loadingText.setVisibility(View.VISIBLE);
            SharedPreferences prefs = AppPrefs.getPreferences();
            String username = prefs.getString("username", "");
            String password = prefs.getString("password", "");
            new FaceStatusTask(this, this, "true", null, false)
                    .execute(username, password, "");

        }
        else if ( netResync && tag.equalsIgnoreCase( "fromOnRefresh" ) )
        {
            faceAdapter.swapCursor( null );
            swipeRefresh.setEnabled( false );
            swipeRefresh.setRefreshing( true );
            loadingText.setText( getResources().getString( R.string.MESG_LOADING ) );
            loadingText.setVisibility( View.VISIBLE );
            SharedPreferences prefs = AppPrefs.getPreferences();
            String userName = prefs.getString( "username", "" );
            String password = prefs.getString( "password", "" );
            new FaceStatusTask(this, this, "true", null, true )
                    .execute( userName, password, "" );
        }
        else
        {
            // Any other outcome, including a refresh that needs no resync, ends the initial-load
            // phase with the no-connection text and turns pull to refresh back on.
            initialLoad = false;
            loadingText.setText( getResources().getString( R.string.NO_INTERNET_CONNECTION ) );
            loadingText.setVisibility( View.VISIBLE );
            swipeRefresh.setRefreshing( false );
            swipeRefresh.setEnabled( true );
            if (tag.equalsIgnoreCase("fromOnRefresh")) {
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(true);
            }
        }
    }

    @Override
    public void onRefresh()
    {
        // Pull to refresh goes through the same check as onCreate but with the "fromOnRefresh"
        // tag, which onResult uses to clear the grid and resync.
        AppUtils.showMenu( getApplicationContext(), null, 0, this, "fromOnRefresh" );
    }


    @Override
    public void onSelectionChanged()
    {
        if ( actionMode != null )
        {
            // Invalidating the mode runs onPrepareActionMode, which rebuilds the menu and updates
            // the selected-item count in the title.
            actionMode.invalidate();
        }
    }

    @Override
    public void onItemOpened( int position, String filename, String filepath, String tagname )
    {

        IDriveApplication.isForeground = false ;

        Intent intent = new Intent(getApplicationContext(), FaceDetailsActivity.class);

        intent.putExtra("position", position);
        intent.putExtra("filename", filename);
        intent.putExtra("filepath", filepath);
        intent.putExtra("tagname" , tagname);
        // In search mode the details screen gets the current query text and the locationSearch
        // flag; otherwise it gets the "Photos" category.
        if (inSearchMode) {
            String query = searchText.getText().toString();
            intent.putExtra("strSearchQuery", query);
            intent.putExtra("locationSearch", true);

        } else {
            intent.putExtra("category", "Photos");
        }
        // Request code 101 is the one onActivityResult checks for.
        startActivityForResult(intent, 101 );


    }

    @Override
    public void onFaceStatusResult(boolean serverResyncRequired, String status, ArrayList<String> arrFaceDeletePaths )
    {
        // The sync is finished, so the progress bar hides on the next load and a later reload may
        // start a new sync.
        fetchTask = null;
        // loadStatus is set before the loader restarts, so onLoadFinished reads this status when
        // it chooses its message.
        loadStatus = status;
        if ( ! inSearchMode )
        {
            menuReady = true;
            // Timeout and no-connection statuses restart loader 1 so their message is shown; every
            // other status restarts loader 0.
            if ( status.equalsIgnoreCase( getResources().getString( R.string.timeout_exception ) )
                    || status.equalsIgnoreCase( getResources().getString( R.string.NO_INTERNET_CONNECTION ) )    )
            {
                getSupportLoaderManager().restartLoader( 1, null, this );
            }
            else
            {
                getSupportLoaderManager().restartLoader( 0, null, this );
                // After reloading, a "FACEALLOCATION" status also starts the file download task.
                if(status.equalsIgnoreCase("FACEALLOCATION"))
                    startFaceDownload();
            }

        }
    }

    @Override
    public void onFaceStatusUpdate(String status )
    {
        refreshMergeFragment(4);
        // Only a "SUCCESS" update clears the grid, shows the loading text and starts a new
        // thumbnail sync; null or other statuses change nothing past the merge-dialog call.
        if ( status != null && status.equalsIgnoreCase( "SUCCESS" ) )
        {
            loadingText.setText( getResources().getString( R.string.MESG_LOADING ) );
            loadingText.setVisibility( View.VISIBLE );
            swipeRefresh.setEnabled( false );
            swipeRefresh.setRefreshing( true );
            faceAdapter.swapCursor( null );
            fetchTask = new ThumbnailSyncTask( getApplicationContext(), this, this );
            fetchTask.executeOnExecutor( BackgroundTask.executor );
        }

    }

    @Override
    public void onFaceTagsChanged(String arrFaceDeletePaths, ArrayList<String> tagmap )
    {

    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent e )
    {
        // Every touch event is passed on unchanged to the superclass.
        e.getActionMasked();
        return super.dispatchTouchEvent( e );
    }


    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        if(requestCode == 101) {

            if ( requestCode == 101
                    && resultCode == 2003 ) {
                // The details screen returns 2003 with an "isDeleted" flag; a deletion reloads the
                // grid from the provider.
                boolean isDelete = intent.getBooleanExtra("isDeleted", false);
                fromFacePagerView = intent.getBooleanExtra("isFromFacePagerView", false);
                if (isDelete) {
                    getSupportLoaderManager().restartLoader(0, null, this);
                }

                if(inSearchMode) {
                    String s = searchText.getText().toString();
                    searchText.setText(s);
                    // Submitting the same query again with setQuery(..., true) runs
                    // onQueryTextSubmit, which rebuilds selectedNames and the recent-search filter
                    // for the current text.
                    searchView.setQuery(s, true);
                }
            }
        }

    }

    @Override
    public void onBackPressed()
    {
        // While searching, back is consumed without action; the user must collapse the search
        // first.
        if (!inSearchMode) {
            IDriveApplication.isForeground = false ;
            isBackPressed = true;
            FaceActivity.this.finish();
        }
    }





    // Clears the search text and the selected names when the search close button is tapped
   @Override
   public void onClick(View v) {
        if (searchView != null) {
            {
                searchText.setText("");
                // The close button may be tapped before the search item expands, so the list is
                // created here if needed.
                if(selectedNames == null)
                    selectedNames = new ArrayList<>();
                selectedNames.clear();
                if(recentSearchAdapter != null)
                recentSearchAdapter.getFilter().filter("");

            }
        }
    }

    public class RefreshReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {


               if(faceAdapter!= null) {
                   // The grid reloads from the provider, and the cleared tag map is filled again
                   // by onLoadFinished.
                   getSupportLoaderManager().restartLoader(0, null, FaceActivity.this);
                    taggedPaths.clear();
               }

            }

    }






      @Override
    public boolean onCreateOptionsMenu(Menu menu )
    {
        // Returning false hides the options menu until a load sets menuReady and calls
        // invalidateOptionsMenu.
        if ( ! menuReady )
        {
            return false;
        }
        getMenuInflater().inflate( R.menu.menu_face_search, menu );
        // A new SearchView is built each time the menu is created, so the listeners below are
        // attached again after every invalidateOptionsMenu that recreates the menu.
        searchView = new SearchView( actionBar.getThemedContext() );
        searchView.setQueryHint(getResources().getString( R.string.face_search_hint));
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView.setMaxWidth(Integer.MAX_VALUE );
        searchView.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        searchText = searchView.findViewById(androidx.appcompat.R.id.search_src_text );

        try {
            // Sets TextView's mCursorDrawableRes field by reflection to change the caret drawable;
            // any exception is swallowed so the menu is still built.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchText,R.drawable.cursor);
        } catch(Exception e) {}
        // Autocomplete suggestions start after three typed characters.
        searchText.setThreshold(3);
        searchText.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        searchText.setSingleLine(true);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setTextColor(getResources().getColor(R.color.white) );

         searchText.setOnEditorActionListener( this );

        // The dimension is applied as raw pixels and is not scaled twice.
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX ,getResources().getDimensionPixelSize( R.dimen.search_query_size ));
        searchCloseButton = searchView.findViewById(androidx.appcompat.R.id.search_close_btn );
        searchCloseButton.setOnClickListener(this);
        // The action view collapses with the item, so onMenuItemActionCollapse below is how search
        // mode ends.
        MenuItemCompat.setShowAsAction(searchMenuItem,
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchMenuItem, searchView);
        recyclerView.setVisibility( View.VISIBLE );

        if(searchMenuItem != null){

             searchView  = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

             searchView.setOnSearchClickListener(new OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     // Tapping the search icon enters search mode and turns off pull to refresh
                     // before the recent-search overlay is added.
                     inSearchMode = true;
                     tagSearchView = v;
                     swipeRefresh.setEnabled(false);
                     swipeRefresh.setRefreshing(false);
                     LayoutInflater layoutInflater = (LayoutInflater)
                             getSystemService(LAYOUT_INFLATER_SERVICE);
                     // The overlay is inflated fresh on each search-icon tap and added to the root
                     // layout.
                     tagSearchView = layoutInflater.inflate(R.layout.face_tag_search_view, null,true);
                     rootLayout.addView(tagSearchView);
                     recentSearchList = tagSearchView.findViewById(R.id.recentsearch_listview);
                     recentSearchCard =  tagSearchView.findViewById(R.id.cardView_recentSearch);
                     recyclerView.setVisibility(View.VISIBLE);
                     recentSearchAdapter = new FaceSearchAdapter(FaceActivity.this, taggedPaths);

                     // The recent-search card appears only when at least one tagged path was
                     // loaded; otherwise it stays hidden.
                     if (taggedPaths.size() > 0) {
                         recentSearchCard.setVisibility(View.VISIBLE);
                         recentSearchList.setAdapter(recentSearchAdapter);
                         recentSearchList.setOnItemClickListener(itemClickListener);
                     } else {
                         recentSearchCard.setVisibility(View.GONE);
                     }
                 }

             });
                searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        recyclerView.setVisibility(View.VISIBLE);
                        swipeRefresh.setEnabled(false);
                        swipeRefresh.setRefreshing(false);
                        // Names are rebuilt from the submitted text. "Ann, Bob," splits to [Ann,
                        // Bob] (trailing empty parts are dropped) and both are kept; "Ann, Bob"
                        // keeps only Ann; "Ann," gives a single Ann.
                        if (query.contains(",")) {
                            String[] disNames = query.split(",");
                            if (disNames.length == 2) {
                                selectedNames.clear();
                                selectedNames.add(disNames[0].trim());
                                if(query.endsWith(","))
                                    selectedNames.add(disNames[1].trim());
                            } else if (disNames.length == 1) {
                                if (selectedNames.isEmpty() == false && selectedNames.contains(disNames[0]))
                                    selectedNames.remove(disNames[0]);
                                selectedNames.add(disNames[0].trim());
                            }

                        } else if (selectedNames.isEmpty() == false)
                            selectedNames.clear();

                            // Only the text after the last comma filters suggestions: for "Ann,
                            // Bo" the filter gets " Bo".
                            String newText = query.substring(query.lastIndexOf(",") + 1);
                            if(recentSearchAdapter!= null)
                            recentSearchAdapter.getFilter().filter(newText);
                        // Returning false leaves the SearchView's default submit handling in
                        // place.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {

                        recyclerView.setVisibility(View.VISIBLE);
                        swipeRefresh.setEnabled(false);
                        swipeRefresh.setRefreshing(false);
                        String searchString = searchText.getText().toString();
                        // The overlay is shown only while both the new text and the field are
                        // empty; any typed text removes it so the grid is visible.
                        if (newText.length() <= 0 && searchString.length() <= 0) {
                            if (tagSearchView != null && tagSearchView.getParent() == null)
                                rootLayout.addView(tagSearchView);
                        }
                        else
                            rootLayout.removeView(tagSearchView);
                        if(recentSearchAdapter!= null)
                        recentSearchAdapter.getFilter().filter(newText);
                        return false;
                    }
                });

                MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {

                        // Collapsing leaves search mode, removes the overlay and reloads loader 0
                        // so the grid shows the full list again.
                        inSearchMode = false;
                        swipeRefresh.setEnabled(true);
                        if (tagSearchView != null && tagSearchView.getParent() != null)
                            rootLayout.removeView(tagSearchView);
                        getSupportLoaderManager().restartLoader(0, null, FaceActivity.this);

                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Expanding is refused with a toast when there is no network; returning
                        // false keeps the item collapsed.
                        if (AppUtils.isNetworkAvailable(FaceActivity.this)) {
                            swipeRefresh.setEnabled(false);
                            swipeRefresh.setRefreshing(false);
                            if (selectedNames == null) {
                                selectedNames = new ArrayList<>();
                            }
                            // Each new search starts with no names selected.
                            selectedNames.clear();
                            return true;
                        } else {
                            Toast.makeText(FaceActivity.this, getResources().getString(R.string.NO_INTERNET_CONNECTION), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                });
            }


        return true;
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {

        return super.onOptionsItemSelected( item );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        String loadingStatus = loadingText.getText().toString();
        boolean showSearch = true;
        // Before menuReady the menu has no search item, so findItem is only called after it is
        // set.
        if ( menuReady )
        {
            // Search is hidden while the status text shows the empty or loading message, or while
            // the enable-people panel is visible.
            showSearch = ! loadingStatus.equalsIgnoreCase( getResources()
                    .getString( R.string.face_thumbnail_empty ) )
                    && ! loadingStatus.equals( getResources().getString( R.string.MESG_LOADING ) )
                    && enablePeopleLayout.getVisibility() != View.VISIBLE ;
            menu.findItem(R.id.action_search ).setVisible(showSearch);


        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // A running sync is cancelled so it does not call back into a destroyed activity.
            if ( fetchTask != null )
            {
                fetchTask.cancel( true );
                fetchTask = null;
            }
            // If no receiver was ever registered this call throws, and the catch keeps destroy
            // going.
            unregisterReceiver(refreshReceiver );

        }
        catch( Exception e )
        {
            // ignore
        }


        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // When the search view exists and the watched view gains focus, the status text is hidden
        // so it does not sit under the search UI.
        if (searchView != null && hasFocus)
        {
            loadingText.setVisibility( View.GONE );
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event )
    {
        switch( keyCode )
        {
            // The hardware menu key is consumed so it never opens the options menu.
            case KeyEvent.KEYCODE_MENU:
            {
                return true;
            }
        }
        return super.onKeyDown( keyCode, event );
    }


    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The keyboard's search key runs the search on the field's full text; returning false lets
        // the default editor handling continue.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            searchText.setSingleLine(true);
            searchText.setMaxLines(1);
            performSearch(searchText.getText().toString());
        }
        return false;

    }




    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if(extras != null){
            // Missing extras read as false, so only one of the flags below needs to be set; they
            // are checked in a fixed order: pager view, then merge completed, then tag details.
            fromFacePagerView = extras.getBoolean("isFromFacePagerView");
            mergeCompleted = extras.getBoolean("faceMergeCompleted");
            mergeCompleted = extras.getBoolean("faceMergeCompleted");
            fromTagDetails = extras.getBoolean("isFromFaceDetailsTag");
            ArrayList<String> mergedFacePaths = extras.getStringArrayList("faceMergeFaceArrays");
            if(fromFacePagerView)
            {
                // Coming back from the pager view ends search mode, removes the overlay and
                // reloads the grid.
                inSearchMode = false ;
                if(tagViewShown){
                    tagViewShown =  true ;
                    if(tagSearchView!= null)
                    rootLayout.removeView(tagSearchView);
                }

                getSupportLoaderManager().restartLoader(0, null, FaceActivity.this);
            }

            else if(mergeCompleted) {
                // A completed merge clears the grid and starts a new thumbnail sync with the
                // spinner running.
                faceAdapter.swapCursor(null);
                loadingText.setText(getResources().getString(R.string.MESG_LOADING));
                loadingText.setVisibility(View.VISIBLE);
                swipeRefresh.setEnabled(false);
                swipeRefresh.setRefreshing(true);
                fetchTask = new ThumbnailSyncTask(getApplicationContext(), this, FaceActivity.this);
                fetchTask.executeOnExecutor(BackgroundTask.executor);
            }
            else if(fromTagDetails)
            {
                // From the tag details screen, a refresh starts and, if merged paths were passed,
                // FaceDeleteTask runs on them.
                onRefresh();
                if(mergedFacePaths!= null && mergedFacePaths.size() > 0)
                {
                    startFaceTagging(mergedFacePaths,true, false, true);
                }
            }
        }



    }

    public void startFaceTagging(ArrayList<String> mergedFacePathList, boolean reloadTags, boolean dedupEnabled, boolean reloadFaces)
    {

        // Each path is cut to its file name in place, so "/a/b/c.jpg" becomes "c.jpg"; a path with
        // no slash is kept whole.
        String[] selectedPaths = mergedFacePathList.toArray(new String[mergedFacePathList.size()]);
        int i = 0;
        for (String path : selectedPaths) {
            selectedPaths[i] = path.substring(path.lastIndexOf("/") + 1);
            i++;
        }

        // The three flags are passed unchanged to FaceDeleteTask, which runs on the shared
        // background executor.
        new FaceDeleteTask(FaceActivity.this, selectedPaths, reloadTags, dedupEnabled,reloadFaces)
                .executeOnExecutor(BackgroundTask.executor);


    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /*
    *Complete the entire search query and display the results in the search result activity
     */

    private void openFaceSearch(String query) {
        try
        {
        // Opens FaceDetailsActivity with the query and request type "search". Any exception is
        // printed and the screen is not opened.
        Intent searchIntent = new Intent(getApplicationContext(), FaceDetailsActivity.class);
        searchView.clearFocus();
        searchIntent.putExtra("searchQuery",query);
        searchIntent.putExtra("requesttype", "search");
        if(query.contains(",")){
            String[] splittednames = query.split(",");
          // More than two comma-separated names shows the maximum-names toast and returns without
          // opening the screen; "Ann, Bob" opens it with only the query.
          if(splittednames.length > 2){
              Toast.makeText(FaceActivity.this, getResources().
                      getString(R.string.search_people_max), Toast.LENGTH_SHORT).show();
              return;
          }


        }
        else{

            // With no comma, each tag contained in the query (case-insensitive) puts its file
            // name, path and tag into the intent, and later matches overwrite earlier ones. For
            // example, the query "Anna" matches the tag "Ann" at "/x/p1.jpg" and sends "p1.jpg".
            for ( Map.Entry<String, String> map : taggedPaths.entrySet() )
            {

                String path = map.getKey();
                String tagName = map.getValue();
                String fileName = path.substring( path.lastIndexOf( "/" ) + 1 );
                if(query.contains(",")){

                        if (query.toLowerCase().substring(0,query.toLowerCase().lastIndexOf(",") - 1).contains(tagName.toLowerCase())) {
                            searchIntent.putExtra( "filename", fileName );
                            searchIntent.putExtra( "filepath", path );
                        } else {
                            continue;
                        }
                }
                else {
                    if (query.toLowerCase().contains(tagName.toLowerCase())) {
                        searchIntent.putExtra("filename", fileName);
                        searchIntent.putExtra("filepath", path);
                    } else {
                        continue;
                    }
                }
                    searchIntent.putExtra( "tagname", tagName );

            }

        }
           // If no tag matches, the screen still opens with only the query and request type.
           startActivity(searchIntent);


    } catch (Exception e) {
        e.printStackTrace();
    }

    }
}
