/*
 * Shows the photos that contain one face, or the results of a name search, in a grid with a header
 * that holds the face thumbnail and an editable tag name. onCreate reads the intent extras and
 * saved credentials, then hands this activity to AppUtils.checkConnection. onResult clears the
 * face details table, starts cursor loader 0 and runs a FaceSearchTask. onSearchComplete stores
 * the task's result and restarts loader 0, or loader 1 for connection failures, and onLoadFinished
 * fills the header, loading text and merge banner before passing the cursor to the adapter.
 * Confirming an edited name starts a FaceTagTask; its answer in onFaceTagResult may open a merge
 * dialog, which leads to handleMerge and a reload from onTagStatus.
 */
package com.dordero.android.people.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.widget.FaceRecyclerView;

import app.adapters2.PhotoDateAdapter;
import listeners.ResultHandler;
import account.CredentialCheckTask;
import app.facesearch.FaceDeleteTask;
import app.facesearch.FaceSearchTask;
import app.facesearch.FaceTagTask;
import listeners.AccountListener;
import listeners.FaceTagListener;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Acts as listener for the loader, the connectivity and search callbacks, grid photo taps, the
 * name field's keyboard and text events, the merge banner clicks and the tag task results, so most
 * of its state is shared across these callbacks.
 */
public class FaceDetailsActivity extends IDriveActivity implements LoaderManager.LoaderCallbacks<Cursor>, AccountListener, PhotoDateAdapter.PhotoClickListener, ResultHandler.ResultListener, CredentialCheckTask.ResultListener, OnEditorActionListener, OnClickListener, TextWatcher, FaceTagListener {
    /**
     * Taken in onCreate from the recycler view's own layout manager and cast to GridLayoutManager;
     * spanSizeLookup reads its span count.
     */
    private GridLayoutManager layoutManager = null;
    private FaceRecyclerView faceRecyclerView;
    /**
     * Created with a null cursor; each cursor that onLoadFinished receives is handed to it last.
     */
    private PhotoDateAdapter adapter = null;
    private TextView loadingText = null;
    private RelativeLayout detailLayout;
    private CircleImageView faceImage;
    private EditText tagNameField = null;
    private ImageView editIcon;
    private TextView countText;
    private AppBarLayout appBar;
    /**
     * Holds the latest search task. onSearchComplete reads its result through this field, so it
     * must still hold the task that finished; onDestroy cancels it.
     */
    private FaceSearchTask searchTask = null;

    /**
     * Set in onActivityResult from the extra returned by the photo pager.
     */
    boolean fromFacePagerView = false;
    private String fileName = "";
    private String filePath = "";
    /**
     * Current tag of the face. Null or "NA" means the face has no name, and showTagName also
     * treats the tag_add_name placeholder as unnamed; a successful tag rewrites it from the field.
     */
    private String tagName = "";
    /**
     * May hold several terms separated by commas; onLoadFinished splits it to choose between the
     * collapsed and expanded toolbar.
     */
    private String searchQuery = "";
    /**
     * The value "search", compared case-insensitively, selects search mode. It is set to null
     * after a successful tag, so later loads use face mode.
     */
    private String requestType = "";
    /**
     * Copied from the status flag of onSearchComplete; it makes an empty load show the no-media
     * message.
     */
    private boolean noMediaFound = false;
    /**
     * Scratch holder used only inside showErrorDialog, whose finally block resets it to null.
     */
    private DialogFragment dialogFragment = null;
    private View divider;
    private SharedPreferences prefs = null;
    /**
     * The next five fields come from preferences in onCreate; encPassword is decrypted there when
     * it is not empty.
     */
    private String password = "";
    private String serverName = "";
    private String dedupSetting = "";
    private String username = "";
    private String encPassword = "";
    /**
     * Lets the offset listener call updateTitle once per collapse after the header has been fully
     * shown, not on every scroll step.
     */
    boolean titleShown = false;
    /**
     * Result string of the last search task. It is compared with the no-connection and timeout
     * strings and with "SUCCESS" to choose the loading text.
     */
    private String lastResult = "";
    private CollapsingToolbarLayout collapsingToolbar;
    private TextView collapsedTitle;
    private Animation fadeOut, fadeIn;
    private FrameLayout faceMergeView;
    private CircleImageView faceMergeImage;
    /**
     * Similar names from the last search or tag result. While it is non-empty and no duplicate tag
     * is pending, onLoadFinished shows the merge banner, and with exactly two entries it loads the
     * second one as the banner image.
     */
    private ArrayList<String> similarNames;
    /**
     * Set by a successful merge; onBackPressed then restarts FaceActivity with this flag instead
     * of only finishing.
     */
    private boolean mergeCompleted = false;
    /**
     * True from a "DUPLICATE TAG" answer until showDuplicateTagError or handleMerge clears it.
     * While true, onFaceTagResult skips its reload and onLoadFinished keeps the merge banner
     * hidden.
     */
    private boolean duplicateTag = false;


    /**
     * Clearing every scroll flag pins the collapsing toolbar, so the header with the name field
     * stays on screen while the keyboard is up. It is called each time editing starts and undone
     * by enableScroll.
     */
    private void disableScroll() {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        params.setScrollFlags(0);
        collapsingToolbar.setLayoutParams(params);
    }

    /**
     * SCROLL together with EXIT_UNTIL_COLLAPSED lets the header scroll away until only the
     * collapsed toolbar height is left.
     */
    private void enableScroll() {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        collapsingToolbar.setLayoutParams(params);
    }

    /**
     * Callers pass the face file name as the old tag argument and either the trimmed new name or
     * "NA" to remove the name. The task runs on the shared BackgroundTask executor and reports
     * back to this activity as its FaceTagListener.
     */
    public void startTagFace(String path, String oldTagName, String newTagName) {
        FaceTagTask tagTask = new FaceTagTask(getApplicationContext(), this, oldTagName, newTagName);
        tagTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[]{});
    }

    /**
     * Puts the field back into edit mode after a rejected name: it clears the duplicate flag,
     * refocuses the field, keeps the keyboard visible and pins the toolbar.
     */
    public void showDuplicateTagError() {
        duplicateTag = false;
        Toast.makeText(this, R.string.error_tag_name_exists, Toast.LENGTH_SHORT).show();
        tagNameField.setFocusableInTouchMode(true);
        tagNameField.requestFocus();
        tagNameField.setCursorVisible(true);
        editIcon.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        FaceDetailsActivity.this.disableScroll();
    }

    /**
     * The first argument is a status string: "SUCCESS", "DUPLICATE TAG", or anything else, which
     * counts as failure. All three compares ignore case.
     */
    @Override
    public void onFaceTagResult(String path, ArrayList<String> resultArray) {
        try {
            // Removes the fragment tagged "dialog" that onEditorAction opened through
            // showErrorDialog just before it started the tag task.
            dismissProgressDialog();
            editIcon.setVisibility(View.VISIBLE);
            editIcon.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            if (path != null) {
                String str;
                if (path.equalsIgnoreCase("SUCCESS")) {
                    // With requestType null, later loads take the face branch, so the header shows
                    // tagName instead of searchQuery.
                    requestType = null;
                    // This is true only when tagName equals the tag_add_name placeholder. That
                    // case is a first naming, or a removal if the field is empty. The next branch
                    // covers a real earlier name, and the last one covers "NA" or no name.
                    if (!(tagName == null || tagName.equalsIgnoreCase("NA") || !tagName.equalsIgnoreCase(getResources().getString(R.string.tag_add_name)))) {
                        if (tagNameField.getText().toString().isEmpty()) {
                            tagName = getResources().getString(R.string.tag_add_name);
                            Toast.makeText(this, R.string.tag_remove_success, Toast.LENGTH_SHORT).show();
                        } else {
                            tagName = tagNameField.getText().toString();
                            Toast.makeText(this, R.string.tag_name_success, Toast.LENGTH_SHORT).show();
                        }
                    } else if (tagName != null && !tagName.equalsIgnoreCase("NA")) {
                        if (tagNameField.getText().toString().isEmpty()) {
                            tagName = getResources().getString(R.string.tag_add_name);
                            Toast.makeText(this, R.string.tag_remove_success, Toast.LENGTH_SHORT).show();
                        } else {
                            tagName = tagNameField.getText().toString();
                            Toast.makeText(this, R.string.tag_rename_success, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // No earlier name (null or "NA"): the field text becomes the tag.
                        tagName = tagNameField.getText().toString();
                        Toast.makeText(this, R.string.tag_name_success, Toast.LENGTH_SHORT).show();
                    }
                    // Runs after every successful tag, whichever branch set tagName.
                    AppUtils.handleTagUpdate(this);
                } else if (path.equalsIgnoreCase("DUPLICATE TAG")) {
                    // The merge dialog opens only when the server sent at least one similar name.
                    // A null or empty list leaves duplicateTag false, so the reload below still
                    // runs.
                    if (resultArray != null) {
                        if (resultArray.size() > 0) {
                            similarNames = resultArray;
                            duplicateTag = true;
                            showMergeDialog(64, true);
                        }
                    }
                } else {
                    // Failure: the toast depends on whether a name existed and whether the field
                    // was emptied, which tells removal from renaming.
                    str = tagName;
                    if (str != null && !str.equalsIgnoreCase("NA")) {
                        if (tagNameField.getText().toString().isEmpty()) {
                            Toast.makeText(this, R.string.face_remove_tag_error, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, R.string.face_rename_tag_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.face_set_tag_name_error, Toast.LENGTH_SHORT).show();
                    }
                }
                // Skipped while a duplicate tag waits for the merge dialog; after a successful
                // merge onTagStatus does the reload.
                if (!duplicateTag) {
                    getSupportLoaderManager().restartLoader(0, null, FaceDetailsActivity.this);
                }
            }
        } catch (Exception ex) {
            // Any exception in this handler shows the raw status string as a toast.
            Toast.makeText(this, path, Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }


    }

    /**
     * For example, with a span count of 4, a view type 0 row fills all four columns while photo
     * cells sit four to a row.
     */
    GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(final int position) {
            // Items of view type 0 take getSpanCount() spans, and every other item takes one. The adapter
            // and layoutManager are assigned in onCreate before this lookup is installed.
            return adapter.getItemViewType(position) == 0 ? layoutManager.getSpanCount() : 1;
        }
    };

    /**
     * Collapses without animation and shrinks the app bar to toolbar_height, showing the one-line
     * title. It is used when a search holds more than one term.
     */
    public void collapseToolbar() {
        appBar.setExpanded(false, false);
        ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).height = (int) getResources().getDimension(R.dimen.toolbar_height);
        collapsedTitle.setVisibility(View.VISIBLE);

    }

    /**
     * Reverses collapseToolbar: expands without animation to toolbar_height_expanded and hides the
     * one-line title.
     */
    public void expandToolbar() {
        appBar.setExpanded(true, false);
        ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).height = (int) getResources().getDimension(R.dimen.toolbar_height_expanded);
        collapsedTitle.setVisibility(View.GONE);
    }

    /**
     * With selectAll, the whole selection goes to FaceActivity, activities above it are cleared,
     * and this screen finishes. Otherwise each entry is cut to its last path segment and handed to
     * FaceDeleteTask with the folder flags.
     */
    public void handleMerge(ArrayList<String> selectedFaces, boolean deleteFolder, boolean selectCurrentFolder, boolean selectAll) {
        duplicateTag = false;
        if (selectAll) {
            Intent faceIntent = new Intent(getApplicationContext(), FaceActivity.class);
            faceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            faceIntent.putExtra("isFromFaceDetailsTag", true);
            faceIntent.putExtra("faceMergeFaceArrays", selectedFaces);
            startActivity(faceIntent);
            finish();
        } else {
            int mergeIndex = 0;
            // toArray only sizes and prefills the array; the loop then overwrites slot i with the
            // name from entry i, in list order.
            String[] selectedTagFaces = selectedFaces.toArray(new String[selectedFaces.size()]);
            for (String selectedFace : selectedFaces) {
                // For example "/a/b/face12.jpg" becomes "face12.jpg"; an entry with no "/" gives
                // index -1 + 1 = 0 and is kept whole.
                selectedTagFaces[mergeIndex] = selectedFace.substring(selectedFace.lastIndexOf("/") + 1);
                mergeIndex += 1;
            }
            FaceDeleteTask deleteTask = new FaceDeleteTask(this, selectedTagFaces, deleteFolder, selectCurrentFolder, false);
            deleteTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{});
        }
    }

    /**
     * The branch depends on the row count and the loader id: rows present, empty loader 1
     * (connection problem) or empty loader 0.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The cursor is used without a null check.
        int size = cursor.getCount();
        String queries[] = null;
        if (size > 0) {
            expandToolbar();
            // A count of exactly 1 uses the singular label; any larger count uses the plural
            // label.
            if (size == 1) {
                countText.setText(String.valueOf(size) + " " + getResources().getString(R.string.PHOTO_IS_NOT_PROTECTED));
            } else {
                countText.setText(String.valueOf(size) + " " + getResources().getString(R.string.PHOTOS_lISTITEM));
            }
            String displayName;
            if (requestType != null && requestType.equalsIgnoreCase("search")) {
                // Search mode reads the first row's source path, file name and server device id.
                cursor.moveToFirst();
                String sourcePath = cursor.getString(cursor.getColumnIndex("sourcepath"));
                cursor.getString(cursor.getColumnIndex("filename"));
                String deviceID = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                // the thumbnail URL is built here but never used
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("https://").append(serverName).append("/sc/evs/getThumbnail").append("?uid=").append(URLEncoder.encode(username, "UTF-8")).append("&pwd=").append(URLEncoder.encode(password, "UTF-8")).append("&p=").append(URLEncoder.encode(sourcePath, "UTF-8")).append("&thumbnail_type=S").append("&pvtkey=").append(URLEncoder.encode(encPassword, "UTF-8"));
                    if (dedupSetting.equalsIgnoreCase("yes"))
                        URLEncoder.encode(deviceID, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    StringBuilder sb = new StringBuilder();
                    sb.append("https://").append(serverName).append("/sc/evs/getThumbnail").append("?uid=").append(username).append("&pwd=").append(password).append("&p=").append(sourcePath).append("&thumbnail_type=S").append("&pvtkey=").append(encPassword);
                    dedupSetting.equalsIgnoreCase("yes");
                }
                // For example "cat,dog" splits into two terms and the toolbar collapses, while
                // "cat," splits into just ["cat"] because Java's split drops trailing empty
                // strings, so searchQuery becomes "cat" and the toolbar expands.
                if (searchQuery.contains(",")) {
                    queries = searchQuery.split(",");
                    if (queries.length > 1) {
                        collapseToolbar();
                    } else {
                        searchQuery = queries[0];
                        expandToolbar();
                    }
                } else {
                    expandToolbar();
                }
                // A real tag is preferred over the query as the displayed name.
                displayName = (tagName != null && !tagName.equalsIgnoreCase("NA")) ? tagName : searchQuery;
            } else {
                displayName = tagName;
            }
            showTagName(displayName);
            loadingText.setText("");
            loadingText.setVisibility(View.GONE);
        } else if (cursorLoader.getId() == 1) {
            if (lastResult.equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
                loadingText.setText(getResources().getString(R.string.NO_INTERNET_CONNECTION));
                loadingText.setVisibility(View.VISIBLE);
            } else if (lastResult.equalsIgnoreCase(getResources().getString(R.string.timeout_exception))) {
                loadingText.setText(getResources().getString(R.string.timeout_exception));
                loadingText.setVisibility(View.VISIBLE);
            }
        } else {
            // Order of precedence for an empty loader 0: no media found, then search still
            // running, then a failed result, then plain loading.
            if (noMediaFound) {
                loadingText.setText(getResources().getString(R.string.face_no_media_search));
            } else if (requestType != null && requestType.equalsIgnoreCase("search")) {
                loadingText.setText(getResources().getString(R.string.MESG_SEARCHING));
            } else if (!lastResult.isEmpty() && !lastResult.equalsIgnoreCase("SUCCESS")) { // FAIL, or the server's message for it
                loadingText.setText(getResources().getString(R.string.face_no_media_search));
            } else {
                loadingText.setText(getResources().getString(R.string.MESG_LOADING));
            }
            loadingText.setVisibility(View.VISIBLE);
        }
        // The banner appears only when similar names exist and no duplicate-tag dialog is pending.
        if (similarNames != null) {
            if (similarNames.size() > 0 && !duplicateTag) {
                faceMergeView.setVisibility(View.VISIBLE);
                if (similarNames.size() == 2) {
                    Glide.with(this).load(similarNames.get(1)).centerCrop().diskCacheStrategy(DiskCacheStrategy.RESOURCE).dontTransform().dontAnimate().placeholder(R.drawable.placeholder_bg).into(faceMergeImage);
                }
            }
        }
        // The cursor reaches the adapter only after the header and banner have been updated.
        adapter.changeCursor(cursor);
    }

    /**
     * Finds the fragment tagged "dialog" and dismisses it if it is showing. If no such fragment
     * exists, the null dereference is caught by the empty catch, so the call then does nothing.
     */
    public void dismissProgressDialog() {
        DialogFragment fragment;
        try {
            fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
            if (fragment.getDialog() != null) {
                if (fragment.getDialog().isShowing()) {
                    fragment.dismiss();
                }
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Runs when the header scrolls away. It hides the edit views and moves the name onto the
     * collapsing toolbar title, using the placeholder when there is no query in search mode, or no
     * tag in face mode.
     */
    public void updateTitle() {
        tagNameField.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        countText.setVisibility(View.GONE);
        editIcon.setVisibility(View.GONE);

        if (requestType != null && requestType.equalsIgnoreCase("search")) {
            if (searchQuery == null || searchQuery.equalsIgnoreCase("NA"))
                collapsingToolbar.setTitle(getResources().getString(R.string.tag_add_name));
            else
                collapsingToolbar.setTitle((tagName != null && !tagName.equalsIgnoreCase("NA")) ? tagName : searchQuery);
        } else {
            collapsingToolbar.setTitle((tagName != null && !tagName.equalsIgnoreCase("NA")) ? tagName : getResources().getString(R.string.tag_add_name));
        }
    }

    /**
     * Runs when the header is fully expanded. It clears the toolbar title so the name appears only
     * in the field, and it changes each view only if it is currently GONE.
     */
    public void showTagViews() {

        collapsingToolbar.setTitle("");
        if (tagNameField.getVisibility() == View.GONE)
            tagNameField.setVisibility(View.VISIBLE);
        if (divider.getVisibility() == View.GONE) {
            if ((tagName == null || tagName.equalsIgnoreCase("NA")))
                divider.setVisibility(View.VISIBLE);
            else
                divider.setVisibility(View.GONE);
        }
        // The edit icon is not brought back while the field has focus, so editing in progress is
        // left as it is.
        if (editIcon.getVisibility() == View.GONE && !tagNameField.isFocused()) {
            if ((tagName != null && !tagName.equalsIgnoreCase("NA")))
                editIcon.setVisibility(View.VISIBLE);
            else
                editIcon.setVisibility(View.GONE);

        }
        if (countText.getVisibility() == View.GONE) {
            countText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns at once if the activity is finishing. Otherwise it deletes every row of the face
     * details table before loading, so rows left from an earlier face or search are not shown.
     */
    @Override
    public void onResult(boolean status, View v, int position, String itemName) {
        if (isFinishing()) return;
        getContentResolver().delete(MyIDriveOnlineProvider.faceDetailsInfoUri, null, null);
        if (status) {
            getSupportLoaderManager().initLoader(0, null, this);
            // Search mode asks by query with "NA" as the file name; face mode asks by file name
            // with "NA" as the query.
            if (requestType != null && requestType.equalsIgnoreCase("search")) {
                searchTask = new FaceSearchTask(this, this, "NA", searchQuery, true);
                searchTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[]{});
            } else {
                searchTask = new FaceSearchTask(this, this, fileName, "NA", false);
                searchTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[]{});
            }

        } else {
            // Network not available
            getSupportLoaderManager().initLoader(1, null, this);
        }

    }

    /**
     * In face mode the unnamed test reads the field this.tagName, while the text displayed comes
     * from the parameter; search mode tests searchQuery instead.
     */
    public void showTagName(String tagName) {
        if (requestType != null && requestType.equalsIgnoreCase("search")) {
            if (searchQuery == null || searchQuery.equalsIgnoreCase("NA")) {
                editIcon.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
                tagNameField.setText(getResources().getString(R.string.tag_add_name));
            } else {
                editIcon.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
                tagNameField.setText(tagName);
            }
        } else {
            if ((this.tagName == null || this.tagName.equalsIgnoreCase("NA")) || this.tagName.equalsIgnoreCase(getResources().getString(R.string.tag_add_name))) {
                editIcon.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
                tagNameField.setText(getResources().getString(R.string.tag_add_name));
            } else {
                editIcon.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
                tagNameField.setText(tagName);
            }
        }

        // Clearing focus and hiding the cursor makes the field look like a plain label until it is
        // tapped or the edit icon is pressed.
        tagNameField.clearFocus();
        tagNameField.setCursorVisible(false);
        collapsedTitle.setText(tagName);
        collapsedTitle.invalidate();
        collapsingToolbar.setTitle(tagName);
        collapsingToolbar.invalidate();

    }

    /**
     * Shows an OtpDialogFragment built from the message code and current tag under the "dialog"
     * tag, with a back stack entry. An IllegalStateException from the transaction is caught and
     * logged, and the finally block always resets dialogFragment.
     */
    public void showErrorDialog(int msgCode, String currentTag) {

        FragmentTransaction fragmentTransaction = null;
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
            if (dialogFragment == null)
                dialogFragment = new OtpDialogFragment(msgCode, currentTag, this);
            if (fragment != null && fragment instanceof OtpDialogFragment) {
                if (dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()) {
                    getSupportFragmentManager().beginTransaction().remove(dialogFragment).commit();
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(dialogFragment, "dialog");
                    fragmentTransaction.addToBackStack(null);
                } else {
                    dialogFragment = new OtpDialogFragment(msgCode, currentTag, this);
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    getSupportFragmentManager().beginTransaction().remove(dialogFragment).commit();
                    fragmentTransaction.add(dialogFragment, "dialog");
                    fragmentTransaction.addToBackStack(null);
                }
            } else {
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                getSupportFragmentManager().beginTransaction().remove(dialogFragment).commit();
                fragmentTransaction.add(dialogFragment, "dialog");
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } finally {
            dialogFragment = null;
        }
    }

    /**
     * Reloads loader 0 from the current table contents.
     */
    @Override
    public void onReload() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Any existing "dialog" fragment is removed in the same transaction that shows the new one, so
     * only one dialog holds that tag. fromTag is true after a duplicate tag answer and false when
     * the banner is tapped; exceptions are ignored.
     */
    public void showMergeDialog(int msgCode, boolean fromTag) {
        try {
            FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft1.remove(prev);
            }
            DialogFragment gpDialog = new OtpDialogFragment(this, msgCode, similarNames, fromTag);
            gpDialog.show(ft1, "dialog");
        } catch (Exception ex) {

        }
    }

    /**
     * The loader id is not used here, so loaders 0 and 1 query the same table, newest savedate
     * first; the id only selects the branch in onLoadFinished.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        CursorLoader loader = new CursorLoader(this, MyIDriveOnlineProvider.faceDetailsInfoUri, null, null, null, "savedate DESC");
        return loader;
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Opens the photo pager with the tapped position, path and server id and the header thumbnail
     * path. Request code 101 is matched in onActivityResult.
     */
    @Override
    public void onPhotoClick(int pos, String path, String serverID) {
        Intent photoViewIntent = new Intent(getApplicationContext(), FaceViewPagerActivity.class);
        photoViewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        photoViewIntent.putExtra("position", pos);
        photoViewIntent.putExtra("path", path);
        photoViewIntent.putExtra("serverid", serverID);
        photoViewIntent.putExtra("category", "Photos");
        photoViewIntent.putExtra("facethumbnailpath", filePath);
        startActivityForResult(photoViewIntent, 101);
    }

    /**
     * Replaces similarNames with the result array, which may be null; onLoadFinished checks for
     * null. No-connection and timeout results go to loader 1 so the empty screen can show that
     * message.
     */
    @Override
    public void onSearchComplete(boolean status, String path, ArrayList<String> resultArray) {
        noMediaFound = status;
        lastResult = searchTask.getResult();
        similarNames = resultArray;
        if (lastResult.equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION)) || lastResult.equalsIgnoreCase(getResources().getString(R.string.timeout_exception))) {
            getSupportLoaderManager().restartLoader(1, null, this);
        } else {
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * When the field is emptied, the placeholder comes back as a hint.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() == 0) {
            tagNameField.setHint(getResources().getString(R.string.tag_add_name));
        }
        Log.e("", "");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Only a "SUCCESS" result, in any case, is acted on. Emptying similarNames keeps the reload
     * from showing the merge banner again.
     */
    @Override
    public void onTagStatus(String result) {
        if (result != null) {
            if (result.equalsIgnoreCase("SUCCESS")) {
                mergeCompleted = true;
                similarNames = new ArrayList<>();
                if ((faceMergeView != null) && faceMergeView.getVisibility() == View.VISIBLE) {
                    faceMergeView.setVisibility(View.GONE);
                }
                getSupportLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    /**
     * Acts only on the pager's result for request 101; data is read without a null check there,
     * and the grid reloads only when the pager reports a deletion.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && resultCode == FaceViewPagerActivity.RESULT_FACE_PAGER) {
            boolean isDeleted = data.getBooleanExtra("isDeleted", false);
            fromFacePagerView = data.getBooleanExtra("isFromFacePagerView", false);
            if (isDeleted) {
                getSupportLoaderManager().restartLoader(0, null, this);

            }
        }
    }

    /**
     * After a merge, FaceActivity starts in a new, cleared task with the faceMergeCompleted extra.
     * The static flags are set before finishing either way.
     */
    @Override
    public void onBackPressed() {
        IDriveApplication.isForeground = false;
        IDriveActivity.isBackPressed = true;
        if (mergeCompleted) {
            Intent faceIntent = new Intent(getApplicationContext(), FaceActivity.class);
            faceIntent.putExtra("faceMergeCompleted", mergeCompleted);
            faceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(faceIntent);
        }
        finish();
    }

    /**
     * Cancel hides the banner, but similarNames is kept, so a later onLoadFinished shows it again
     * if the list is still non-empty. Tapping the text opens the merge dialog with fromTag false.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.face_merge_cancel:
                faceMergeView.setVisibility(View.GONE);
                break;
            case R.id.face_merge_text_click:
                showMergeDialog(64, false);
                break;

        }

    }

    /**
     * Runs the superclass setup with this class's name, reads the intent extras and saved
     * credentials, binds the views and listeners, then starts the connectivity check that leads to
     * loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getClass().getName());
        IDriveApplication.isForeground = false;
        setContentView(R.layout.face_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        fileName = getIntent().getStringExtra("filename");
        filePath = getIntent().getStringExtra("filepath");
        tagName = getIntent().getStringExtra("tagname");
        searchQuery = getIntent().getStringExtra("searchQuery");
        requestType = getIntent().getStringExtra("requesttype");
        prefs = AppPrefs.getPreferences();
        password = prefs.getString("password", "");
        serverName = prefs.getString("servername", "");
        dedupSetting = prefs.getString("dedup", "no");
        username = prefs.getString("username", "");
        encPassword = prefs.getString("encpassword", "");
        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
            encPassword = AppUtils.decrypt(getApplicationContext(), encPassword);
        }
        Window window = getWindow();
        AppUtils.setStatusBarColor(window, ContextCompat.getColor(this, R.color.statusbar_color));
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setExpandedTitleGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.AppBar);
        collapsedTitle = (TextView) findViewById(R.id.toolbar_collapsed_title);
        fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        faceRecyclerView = (FaceRecyclerView) findViewById(R.id.recyclerView);
        adapter = new PhotoDateAdapter(this, this, null);
        layoutManager = (GridLayoutManager) faceRecyclerView.getLayoutManager();
        // The lookup reads both adapter and layoutManager, so it is installed only after both are
        // assigned.
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        faceRecyclerView.setAdapter(adapter);
        loadingText = (TextView) findViewById(R.id.loading_text);
        detailLayout = (RelativeLayout) findViewById(R.id.detail_relative_layout);
        faceImage = (CircleImageView) findViewById(R.id.id_image);
        tagNameField = (EditText) findViewById(R.id.id_tag_name);
        editIcon = (ImageView) findViewById(R.id.id_edit_icon);
        countText = (TextView) findViewById(R.id.id_count);
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        divider = findViewById(R.id.divider);
        // Starts empty so the size checks in onLoadFinished work before any search has answered.
        similarNames = new ArrayList<>();
        faceMergeView = (FrameLayout) findViewById(R.id.faceMergeView);
        faceMergeImage = (CircleImageView) findViewById(R.id.face_merge_image);
        ImageView mergeWarn = (ImageView) findViewById(R.id.face_merge_cancel);
        Drawable mergeDraw = AppUtils.loadRawDrawable(this, this, R.raw.close_icon, 29, 29);
        mergeWarn.setImageDrawable(mergeDraw);
        mergeWarn.setOnClickListener(this);
        LinearLayout mergeMsgLayout = (LinearLayout) findViewById(R.id.face_merge_text_click);
        mergeMsgLayout.setOnClickListener(this);
        faceMergeView.setVisibility(View.GONE);

        tagNameField.setCursorVisible(false);
        // Search mode shows the query at once as the name when there is no tag; face mode only
        // sets the one-line title, and the field is filled later by showTagName.
        if (requestType != null && requestType.equalsIgnoreCase("search")) {
            loadingText.setText(getResources().getString(R.string.MESG_SEARCHING));
            showTagName((tagName == null || tagName.equalsIgnoreCase("NA")) ? searchQuery : tagName);
        } else {
            loadingText.setText(getResources().getString(R.string.MESG_LOADING));
            collapsedTitle.setText((tagName == null || tagName.equalsIgnoreCase("NA")) ? getResources().getString(R.string.tag_add_name) : tagName);
        }

        // An offset of 0 means fully expanded and shows the edit views. Offsets from -4 to -1 are
        // ignored, and beyond that updateTitle runs once while titleShown is set; for example -3
        // returns early, and -12 after an expansion collapses the title.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                scrollRange = appBarLayout.getTotalScrollRange();
                if (verticalOffset == 0) {
                    showTagViews();
                    titleShown = true;
                } else {
                    if (verticalOffset > -5) {
                        return;
                    }
                    if (!titleShown) return;
                    updateTitle();
                    titleShown = false;
                }
            }
        });

        tagNameField.setOnEditorActionListener(this);
        tagNameField.addTextChangedListener(this);

        tagNameField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Enters edit mode. Placeholder text is cleared so the user types a fresh name under the
        // hint; a real name keeps its text with the cursor moved to the end. The toolbar is pinned
        // and the keyboard shown.
        editIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tagNameField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                tagNameField.setCursorVisible(true);
                editIcon.setVisibility(View.GONE);
                if (String.valueOf(tagNameField.getText()).equalsIgnoreCase(getResources().getString(R.string.tag_add_name))) {
                    tagNameField.setText("");
                    tagNameField.setHint(getResources().getString(R.string.tag_add_name));
                    FaceDetailsActivity.this.divider.setVisibility(View.VISIBLE);

                } else {
                    tagNameField.setSelection(tagNameField.getText().length());
                }
                FaceDetailsActivity.this.disableScroll();
                imm.showSoftInput(tagNameField, 0);
            }
        });

        // Losing focus hides the keyboard and unpins the toolbar, which ends edit mode.
        tagNameField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(tagNameField.getWindowToken(), 0);
                    FaceDetailsActivity.this.enableScroll();
                }
            }
        });

        tagNameField.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // MotionEvent.ACTION_UP has the value 1, so edit mode starts when the finger
                // lifts. Returning false lets the EditText still handle the touch itself.
                if (1 == motionEvent.getAction()) {
                    tagNameField.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    tagNameField.setCursorVisible(true);
                    editIcon.setVisibility(View.GONE);
                    if (String.valueOf(((EditText) view).getText()).equalsIgnoreCase(getResources().getString(R.string.tag_add_name))) {
                        tagNameField.setText("");
                        tagNameField.setHint(getResources().getString(R.string.tag_add_name));
                        FaceDetailsActivity.this.divider.setVisibility(View.VISIBLE);
                    }

                    FaceDetailsActivity.this.disableScroll();
                    imm.showSoftInput(tagNameField, 0);

                }
                return false;
            }
        });

        try {
            // Loads the header thumbnail from filePath into the circular image, with a placeholder
            // until it arrives.
            Glide.with(this).load(filePath).centerCrop().diskCacheStrategy(DiskCacheStrategy.RESOURCE).dontAnimate().placeholder(R.drawable.circle_face_placeholder).into(faceImage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        loadingText.setVisibility(View.VISIBLE);
        expandToolbar();
        // Hands this activity as listener for the connectivity check, tagged "fromOnCreate".
        AppUtils.checkConnection(getApplicationContext(), null, 0, this, "fromOnCreate");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        // Cancelling with interruption stops the search from reporting back after the activity is
        // gone.
        try {
            if (searchTask != null) {
                searchTask.cancel(true);
                searchTask = null;
            }
            dialogFragment = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Only IME_ACTION_DONE is handled, and the method then returns true so the keyboard action is
     * consumed. The cases are: an emptied field with an existing name removes the name, an empty
     * field with no name is refused, a bad length is refused, and anything else is sent if the
     * network is available.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Unpinned before validation, so the toolbar scrolls again even when the name is
            // refused.
            FaceDetailsActivity.this.enableScroll();
            // Removal opens dialog code 48 before the network check and sends "NA" as the new
            // name.
            if (v.getText().toString().trim().isEmpty() && tagName != null && !tagName.equalsIgnoreCase("NA")) {
                showErrorDialog(48, tagName);
                v.clearFocus();
                tagNameField.setCursorVisible(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (AppUtils.isNetworkAvailable(this))
                    startTagFace(filePath, fileName, "NA");
                else {
                    Toast.makeText(this, getResources().getString(R.string.NO_INTERNET_CONNECTION), Toast.LENGTH_SHORT).show();
                }
            } else if (v.getText().toString().trim().isEmpty() && (tagName == null || tagName.equalsIgnoreCase("NA"))) {
                Toast.makeText(this, getResources().getString(R.string.face_tag_name_empty), Toast.LENGTH_SHORT).show();
            } else if (v.getText().toString().trim().length() < 3 || v.getText().toString().trim().length() > 20) {
                Toast.makeText(this, getResources().getString(R.string.face_tag_name_length), Toast.LENGTH_SHORT).show();
            } else {
                if (AppUtils.isNetworkAvailable(this)) {
                    v.clearFocus();
                    tagNameField.setCursorVisible(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // The comparison is case-sensitive after trimming, so "garden" against
                    // "Garden" counts as a change and starts a tag request with dialog code 47.
                    if (tagName == null || !v.getText().toString().trim().equals(tagName.trim())) {
                        showErrorDialog(47, tagName);
                        startTagFace(filePath, fileName, v.getText().toString().trim());
                    } else {
                        editIcon.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.GONE);
                    }

                } else {
                    Toast.makeText(this, getResources().getString(R.string.NO_INTERNET_CONNECTION), Toast.LENGTH_SHORT).show();
                }
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes the up arrow through onBackPressed, so the merge-completed handoff also applies
        // to it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
