/*
 * Lists the upload-table rows of one category with status 0, 2 or 4, shows live progress for the
 * file being sent, and cancels one upload or the whole category. Loader 100 on the activity's
 * loader manager starts in onCreateView and restarts in onStart. onStart also registers a local
 * broadcast receiver that onStop removes, so progress arrives only while the fragment is started.
 * The receiver stores the last path and percentage in fields that both update visible rows and
 * answer the adapter's getProgress calls. Cancelling writes status 6 to file rows (and 3 to the
 * category row) through the content resolver, cancels WorkManager work, sets flags on
 * FileUploadHandlerWorkManager and updates the notification.
 */
package com.dordero.android.idriveonline.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.dordero.android.idriveonline.MyDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.adapters.UploadingFragmentAdapter;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.upload.IDriveNotificationHelper;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.workmanager.FileUploadHandlerWorkManager;
import com.dordero.android.workmanager.UtilityWorkManager;

public class UploadingFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, UploadingFragmentAdapter.ProgressListener {

    private String TAG = UploadingFragment.class.getSimpleName() + "--->>";
    /**
     * Stays -1 until onCreateView reads the argument; onLoadFinished skips the empty-result
     * handling while it is -1.
     */
    private int category = -1;
    private UploadingFragmentAdapter uploadingFragmentAdapter = null;
    private LinearLayoutManager layoutManager = null;
    private IDriveNotificationHelper mNotificationHelper = null;

    /**
     * Last percentage received; it is paired with path and overwritten by each broadcast.
     */
    private int progress = 0;
    private String PROGRESS = "PROGRESS";

    /**
     * Read by the progress receiver to reach the rows currently on screen.
     */
    public RecyclerView recyclerView = null;


    /**
     * Empty until the first broadcast, and getProgress treats empty as no match.
     */
    private String path = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.uploadingfragment_layout, container, false);
        // getArguments() must be non-null; a bundle without "category" yields 0.
        category = getArguments().getInt("category");
        recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
         layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The fragment passes itself as the adapter's ProgressListener, which carries getProgress
        // and cancelSingleUpload.
        uploadingFragmentAdapter = new UploadingFragmentAdapter(getActivity(), null, category, this);
        mNotificationHelper = IDriveNotificationHelper.getInstance();
        recyclerView.setAdapter(uploadingFragmentAdapter);
        // This loader id must differ from UploadedFragment's 101, because both use the activity's
        // loader manager.
        getActivity().getSupportLoaderManager().initLoader(100, null, this);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().getSupportLoaderManager().restartLoader(100, null, this);

        // Only intents sent through LocalBroadcastManager with this exact action string reach the
        // receiver.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(ProgressReciever,
                        new IntentFilter("com.dordero.android.idriveonline.services.FilesUploadService"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pairs with the registration in onStart, so the receiver never runs while the
        // fragment is stopped.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(ProgressReciever);
    }

    // contains the current progress of uploading file
    private BroadcastReceiver ProgressReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Both values are stored before the scan, so a row bound later gets the same value
                // through getProgress.
                path = intent.getStringExtra("path");
                progress = intent.getIntExtra("progress", 0);
                ProgressBar pb_up = null;
                View v = null;
                // Only attached child views are scanned; rows off screen pick up the value from
                // getProgress when they are bound.
                for(int i=0;i<recyclerView.getChildCount();i++) {
                    v = recyclerView.getChildAt(i);
                    // A row matches when its content description equals the broadcast path,
                    // ignoring case.
                    if(v != null && v.getContentDescription().toString().equalsIgnoreCase(path)) {
                        pb_up = (v.findViewById(R.id.id_upload_progress));
                        TextView txt_wait = (TextView) (v.findViewById(R.id.id_upload_wait));
                        // The bar only moves forward: at 40, a broadcast of 35 is ignored and one
                        // of 60 sets it to 60 and hides the wait text.
                        if (pb_up != null && progress >= pb_up.getProgress()) {
                            pb_up.setProgress(progress);
                            pb_up.setVisibility(View.VISIBLE);
                            txt_wait.setVisibility(View.GONE);
                        }
                    }
                }

            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    // marks all pending uploads of the category as cancelled, stops the work and closes the screen
    public void cancelAllUploads(final int category) {
        // The dialog, tagged "41_dialog", is shown on the calling thread before the background
        // work starts.
        showDialogFromFragment(41);
        // Database updates and WorkManager calls run on a new thread; UI changes come back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateCategoryStausForCancelling(category);
                updateUploadFilesStatusToCancel(category);


                // The flag is set before the tagged work is cancelled.
                FileUploadHandlerWorkManager.setCancelAllFlag(true);
                WorkManager.getInstance(getActivity().getApplicationContext()).cancelAllWorkByTag("uploadServiceWorkManagerTag");

                mNotificationHelper.showCompletedNotification_cancelledCase(getActivity().getApplicationContext(), category);
                // Dismissing the dialog, cleaning preferences and finishing the activity all run
                // on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeDialogFragment(41);


                        // Only categories 1 and 2 also clear their preference lists and leave the
                        // dashboard's static category set.
                        if ((category == 1 || category == 2)) {
                            UtilityBackupAll.removeAllFilesFromPrefInCancelCase(getActivity().getApplicationContext(), category);
                            try {
                                if (DashboardActivityNew.set_uploadCategories != null)
                                    DashboardActivityNew.set_uploadCategories.remove(category);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Closes the hosting activity once the cancellation is recorded.
                        getActivity().finish();
                    }
                });


            }
        }).start();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {

        String selection = "uploadstatus IN (?,?,?) AND uploadfilemime = ?" ;
        String[] selectionArgs = new String[]{String.valueOf(0),String.valueOf(2),String.valueOf(4),String.valueOf(category)};

        // The sort ranks status '2' as 2, '4' as 1 and the rest as 0, descending: status 2 rows
        // come first, then 4, then 0.
        return new CursorLoader(getActivity(), MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,null,
                selection,selectionArgs,"case when uploadstatus='2' then 2 when uploadstatus='4' then 1 else 0 end DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // An empty or null result is also swapped in, the adapter refreshed and the completion
        // notification shown.
        if (cursor != null && cursor.getCount() > 0) {
            uploadingFragmentAdapter.swapCursor(cursor);
        } else if (category != -1) {
            uploadingFragmentAdapter.swapCursor(cursor);
            uploadingFragmentAdapter.notifyDataSetChanged();
            mNotificationHelper.showCompletedNotification(getActivity().getApplicationContext(), category);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    public void showDialogFromFragment(int dialogCodeVerifier) {
        // The dialog is added within this transaction, which show() commits.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        // tag under which the dialog fragment can be found again
        String dialogTag = String.valueOf(dialogCodeVerifier) + "_dialog";

        Fragment prevFragment = getActivity().getSupportFragmentManager().findFragmentByTag(dialogTag);

        // An earlier dialog with the same tag is detached in the same transaction, so the new one
        // takes its place.
        if (prevFragment != null)
            fragmentTransaction.detach(prevFragment);

        DialogFragment dialogFragment = new MyDialogFragment(dialogCodeVerifier);
        dialogFragment.show(fragmentTransaction, dialogTag);
    }

    /**
     * Looks up the same "<code>_dialog" tag that showDialogFromFragment uses; a missing dialog or
     * any exception is ignored.
     */
    public void removeDialogFragment(int dialogCodeVerifier) {
        try {
            String dialog_tag = String.valueOf(dialogCodeVerifier) + "_dialog";

            DialogFragment dialogFragment = (DialogFragment) (getActivity().getSupportFragmentManager().findFragmentByTag(dialog_tag));
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the stored progress only when the path matches the last broadcast path, ignoring
     * case; otherwise it returns 0. After a broadcast of "/a.jpg" at 70, "/A.JPG" gives 70 and
     * "/b.jpg" gives 0; before any broadcast every path gives 0.
     */
    @Override
    public int getProgress(String path) {
        try {
            if (!this.path.isEmpty() && (this.path.equalsIgnoreCase(path))) {
                return progress;
            }
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * After the cancel, counts for categories 1 and 2 in the per-user preferences drop by one.
     * Category 1 lowers the photo count and category 2 the video count, and the combined count
     * drops in both cases: photos 10 and combined 15 become 9 and 14.
     */
    @Override
    public void cancelSingleUpload(int category, String path, String locationId, String arrayIndex) {
        cancelSingleFileUpload(category, path, locationId, arrayIndex);
        if (category == 1 || category == 2) {
            SharedPreferences pref = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), Context.MODE_PRIVATE);

            int totalCount_photos_videos = pref.getInt("totalPhotosVideosCountDashboard", 0);
            int totalCount_photos = pref.getInt("totalPhotosCountDashboard", 0);
            int totalCount_videos = pref.getInt("totalVideosCountDashboard", 0);

            if (category == 1) {
                int defCount = totalCount_photos - 1;
                UtilityBackupAll.updateTotalFileCountOfPhotosInPref(getActivity().getApplicationContext(), defCount);
            }
            if (category == 2) {
                int defCount = totalCount_videos - 1;
                UtilityBackupAll.updateTotalFileCountOfVideosInPref(getActivity().getApplicationContext(), defCount);
            }

            totalCount_photos_videos = totalCount_photos_videos - 1;
            UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(getActivity().getApplicationContext(), totalCount_photos_videos);
        }
    }


    /**
     * Sets status 3 on the category-table row for this category whose current-upload flag is 1.
     */
    private void updateCategoryStausForCancelling(int category) {
        String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ?" + " AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD
                + " = ?";
        String[] arguments = {String.valueOf(category), String.valueOf(1)};

        ContentValues cv = new ContentValues();
        cv.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 3);
        getActivity().getApplicationContext().getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, cv, selection,
                arguments);
    }

    /**
     * Only file rows with status 0 or 2 become 6; rows with status 4 keep their status.
     */
    private void updateUploadFilesStatusToCancel(int category) {
        ContentValues cv = new ContentValues();
        cv.put("uploadstatus", String.valueOf(6));
        String arrayAll = "uploadfilemime = ? AND uploadstatus IN(?,?)";
        String[] uploadAll = {String.valueOf(category), String.valueOf(0), String.valueOf(2)};
        getActivity().getApplicationContext().getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, cv, arrayAll, uploadAll);
    }

    private void cancelSingleFileUpload(int category, String path, String locationId, final String arrayIndex) {
        // The unique work named by the file path is cancelled before any status change.
        WorkManager.getInstance(getActivity().getApplicationContext()).cancelUniqueWork(path);


        // Both branches record the cancellation; only a row found with status 2 also gets the
        // worker's cancel flag set, after handling.
        if (isStatusUploading(category, path)) {
            handleCancelledCase(category, getActivity().getApplicationContext(), path, locationId, arrayIndex);
            FileUploadHandlerWorkManager.setCancelFlag(true);
        } else {
            handleCancelledCase(category, getActivity().getApplicationContext(), path, locationId, arrayIndex);
        }
    }

    /**
     * Marks the row as 6 and removes it from the uploaded-images table. If no rows with status 7,
     * 0, 2 or 4 remain for the category, it shows the completion notification; otherwise it
     * restarts the upload service and updates the request totals.
     */
    private void handleCancelledCase(int category, Context context, String path, String locationId, String arrayIndex) {
        Utility.changeUploadStatus(context, path, String.valueOf(6), locationId);
        UtilityWorkManager.deleteFileFromUploadedImagesTable(context, locationId, arrayIndex);
        if (!areFilesWithTransferredStatusExist(category))
            mNotificationHelper.showCompletedNotification(context, category);
        else {
            UtilityWorkManager.startUploadServiceOnSuccess(context.getApplicationContext());
            mNotificationHelper.totalRequestUpdate(context, category);
        }
    }

    private boolean areFilesWithTransferredStatusExist(int category) {
        boolean flag = false;
        String selection;
        String argument[];

        Cursor cursor = null;
        try {

            // The category is escaped and placed inline, while the four status codes are bound as
            // arguments.
            selection = "uploadfilemime="
                    + DatabaseUtils.sqlEscapeString(String.valueOf(category))
                    + " AND uploadstatus IN(?,?,?,?)";

            argument = new String[]{String.valueOf(7),
                    String.valueOf(0),
                    String.valueOf(2),
                    String.valueOf(4)};

            cursor = getActivity().getApplicationContext().getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
                    null, selection, argument, null);

            // Any matching row makes the result true; a failed query leaves it false, and the
            // cursor is closed in every case.
            if (cursor != null && cursor.getCount() > 0)
                flag = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return flag;
    }

    /**
     * Returns true only when a row for this category and path has status 2; the path is escaped
     * with sqlEscapeString, and query errors give false.
     */
    private boolean isStatusUploading(int category, String f_path) {
        boolean flag = false;
        Cursor cursor = null;

        try {
            String selection = "uploadfilemime=" + String.valueOf(category) + " AND uploadstatus=" +
                    String.valueOf(2) + " AND uploadfilepath=" +
                    DatabaseUtils.sqlEscapeString(f_path);

            cursor = getActivity().getApplicationContext().getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
                    null, selection, null, null);
            if (cursor == null || cursor.getCount() <= 0) {
                flag = false;
            } else if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) // Check for first row
                {
                    flag = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return flag;
    }

    private void updateUploadFilesStatusToCancel(Context context, int category, String path) {
        ContentValues cv = new ContentValues();
        cv.put("uploadstatus", String.valueOf(6));
        String arrayById = "uploadfilemime = ? AND uploadfilepath = ?";
        String[] id = {String.valueOf(category), android.database.DatabaseUtils.sqlEscapeString(path)};
        context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, cv, arrayById, id);
    }
}
