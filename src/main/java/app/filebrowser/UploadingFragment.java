/*
 * Shows the upload queue for one category, read from the "category" argument, through a
 * CursorLoader on the upload info table, while a broadcast receiver pushes per-file progress into
 * the visible rows. For a single file the adapter calls cancelUpload. That cancels the file's
 * scheduled task, sends an alert and drops the gallery entry. It then picks a completed or
 * remaining notification by re-querying pending rows and lowers the stored counts. A whole
 * category is cancelled through cancelUploadInBackground, which shows a tagged dialog and lets
 * CancelTask use markCancelled and markUploadsFailed. The receiver and getUploadProgress share the
 * last broadcast path and progress.
 */
package app.filebrowser;

import app.adapters.UploadQueueAdapter2;
import app.upload.FileUploadHandler;
import app.upload.UtilityWorkManager;
import util.AppUtils;
import app.util.BackupUtility;
import app.util.UploadColumns;
import app.upload3.BackupNotifier;
import scheduler.TaskScheduler;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

public class UploadingFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, UploadQueueAdapter2.UploadCallbacks {
    /**
     * Stays -1 until onCreateView reads the argument; onLoadFinished shows no completed
     * notification while it is -1.
     */
    private int category = -1;
    private UploadQueueAdapter2 adapter = null;
    private LinearLayoutManager layoutManager = null;
    BackupNotifier uploadManager = null;
    /**
     * Holds only the most recent broadcast's value, together with currentPath, not one value per
     * file.
     */
    private int progress = 0;
    private String progressKey="PROGRESS";

    public RecyclerView recyclerView = null;
    private String currentPath = "";

    /**
     * True if any upload row for the category has status 7, 0, 2 or 4. The category is quoted as a
     * literal, so 1 becomes '1', while the statuses are bound arguments. An exception or a null
     * cursor yields false, and the cursor is closed on every path.
     */
    private boolean hasPendingUploads(int category) {
        Cursor cursor = null;
        try {
            String selection = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(category)) + " AND uploadstatus IN(?,?,?,?)";
            String[] selectionArgs = new String[]{String.valueOf(7), String.valueOf(0), String.valueOf(2), String.valueOf(4)};

            cursor = requireActivity().getApplicationContext().getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, selection, selectionArgs, null);
            return cursor != null && cursor.getCount() > 0;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The scheduled task is cancelled by file path first. Both branches then run
     * updateUploadState; only a file that isUploading reports also sets the handler's quota-full
     * flag.
     */
    private void stopUpload(int category, String cancelledFile, String iDriveFilePath, String uiid) {
        TaskScheduler.getInstance(requireActivity().getApplicationContext()).cancelTask(cancelledFile);

        if (isUploading(category, cancelledFile)) {

            updateUploadState(category, requireActivity().getApplicationContext(), cancelledFile, iDriveFilePath, uiid);
            FileUploadHandler.setQuotaFull(true);
        } else {
            updateUploadState(category, requireActivity().getApplicationContext(), cancelledFile, iDriveFilePath, uiid);
        }
    }

    /**
     * Sends a status-6 alert and removes the gallery entry, then re-queries. With nothing pending
     * it shows the completed notification; otherwise it restarts uploads and shows the remaining
     * notification.
     */
    private void updateUploadState(int category, Context context, String cancelledFile, String iDriveFilePath, String uiid) {
        AppUtils.sendAlert(context, cancelledFile, String.valueOf(6), iDriveFilePath);
        UtilityWorkManager.deleteGalleryEntry(context, iDriveFilePath, uiid);

        if (!hasPendingUploads(category)) {
            uploadManager.showCompletedNotification2(context, category);
        } else {
            UtilityWorkManager.startUploadOnSuccess(context.getApplicationContext());
            uploadManager.showRemainingNotification(context, category);
        }
    }

    /**
     * True only when a row has this category, status 2 and exactly this file path; errors and a
     * null cursor give false.
     */
    private boolean isUploading(int category, String cancelledFile) {
        Cursor cursor = null;
        try {
            String selection = "uploadfilemime=" + String.valueOf(category) + " AND uploadstatus=" + String.valueOf(2) + " AND uploadfilepath=" + DatabaseUtils.sqlEscapeString(cancelledFile);

            cursor = requireActivity().getApplicationContext().getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Sets status 3 on category-table rows for this category whose flag column is 1; other rows
     * keep their status.
     */
    final void markCancelled(Context context, int category) {
        String whereClause = UploadColumns.mimeColumn + " = ?" + " AND " + UploadColumns.flagColumn + " = ?";
        String[] whereArgs = new String[]{String.valueOf(category),String.valueOf(1)};
        ContentValues statusValues = new ContentValues();
        statusValues.put(UploadColumns.statusColumn, 3);
        ContentResolver cr = context.getApplicationContext().getContentResolver();
        cr.update(MyIDriveOnlineProvider.uploadCategoryTableUri, statusValues, whereClause, whereArgs);
    }

    /**
     * Moves the category's upload rows with status 0 or 2 to status 6; rows with 4 or 7 keep
     * theirs.
     */
    final void markUploadsFailed(Context context, int category) {
        ContentValues statusValuesUploadTable = new ContentValues();
        statusValuesUploadTable.put("uploadstatus", String.valueOf(6));

        String whereClauseUploadTable = "uploadfilemime = ? AND uploadstatus IN(?,?)";
        String[] whereArgsUploadTable = new String[]{String.valueOf(category), String.valueOf(0), String.valueOf(2)};
        context.getApplicationContext().getContentResolver().update(MyIDriveOnlineProvider.uploadInfoUri, statusValuesUploadTable, whereClauseUploadTable, whereArgsUploadTable);
    }


    @Override
    public void cancelUpload(int category, String cancelledFile, String iDriveFilePath, String uiid) {
        stopUpload(category, cancelledFile, iDriveFilePath, uiid);

        if (category == 1 || category == 2) {
            SharedPreferences prefs = requireActivity().getSharedPreferences(AppUtils.getPrefsName(requireActivity().getApplicationContext()),
                    Context.MODE_PRIVATE);

            // Each count is read once and saved one lower; for example, category 1 with 10 photos
            // and 25 combined saves 9 and 24. A stored 0 becomes -1.
            int totalPhotosVideosCount = prefs.getInt("totalPhotosVideosCountDashboard", 0);
            int totalPhotosCount = prefs.getInt("totalPhotosCountDashboard", 0);
            int totalVideosCount = prefs.getInt("totalVideosCountDashboard", 0);

            if (category == 1) {
                BackupUtility.saveTotalPhotosCount(requireActivity().getApplicationContext(), totalPhotosCount - 1);
            }

            if (category == 2) {
                BackupUtility.saveTotalVideosCount(requireActivity().getApplicationContext(), totalVideosCount - 1);
            }

            BackupUtility.saveTotalPhotosVideosCount(requireActivity().getApplicationContext(), totalPhotosVideosCount - 1);

        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * The dialog is shown on the calling thread before the background thread starts.
     * CancelCompletion dismisses it by the same 41 tag.
     */
    public void cancelUploadInBackground(int category) {
        showProgressDialog(41);
        new Thread(new CancelTask(this, category)).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.uploadingfragment_layout, container, false);
        // A fragment created without an arguments Bundle throws here.
        category = getArguments().getInt("category");
        recyclerView = view.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new UploadQueueAdapter2(requireActivity(), null, category, this);
        uploadManager = BackupNotifier.getInstance();

        recyclerView.setAdapter(adapter);
        // Loader id 100 lives on the activity's loader manager, so onStart can restart the same
        // loader.
        requireActivity().getSupportLoaderManager().initLoader(100, null, this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarting reruns the query each time the fragment starts, so changes made while it was
        // stopped appear. The receiver is paired with onStop, so progress reaches the list only
        // while started.
        requireActivity().getSupportLoaderManager().restartLoader(100, null, this);
        AppUtils.registerReceiverCompat(requireActivity().getApplicationContext(), progressReceiver, new IntentFilter("com.dordero.android.idriveonline.services.FilesUploadService"));

    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.unregisterReceiverSafely(requireActivity().getApplicationContext(), progressReceiver);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A non-empty cursor replaces the adapter's data. A null or empty result is not swapped;
        // the list is only refreshed, and the completed notification is shown once the category is
        // known.
        if (cursor != null && cursor.getCount() > 0) {
            adapter.swapCursor(cursor);
        } else {
            if (category != -1) {
                adapter.notifyDataSetChanged();
                uploadManager.showCompletedNotification2(requireActivity().getApplicationContext(), category);

            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Lists the category's rows with status 0, 2 or 4, with status 2 first, then 4, then 0.
        String selection = "uploadstatus IN (?,?,?) AND uploadfilemime = ?";
        final String SORT_BY = "case when uploadstatus='2' then 2 when uploadstatus='4' then 1 else 0 end DESC";
        String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(2), String.valueOf(4), String.valueOf(category)};
        return new CursorLoader(requireActivity(), MyIDriveOnlineProvider.uploadInfoUri, null, selection, selectionArgs, SORT_BY);
    }

    /**
     * The parameter only builds the tag; for example, 41 gives "41_dialog". Exceptions, including
     * requireActivity() on a detached fragment, are swallowed.
     */
    public void dismissProgressDialog(int category) {
        try {
            DialogFragment dialog = (DialogFragment) requireActivity().getSupportFragmentManager().findFragmentByTag(category + "_dialog");
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }

    }

    public void showProgressDialog(int category) {
        // An existing dialog under the same tag is removed in this transaction, so repeated calls
        // do not stack dialogs with that tag.
        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag(category + "_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        OtpDialogFragment dialogFragment = new OtpDialogFragment(category);
        dialogFragment.show(ft, category + "_dialog");
    }

    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                currentPath = intent.getStringExtra("path");
                progress = intent.getIntExtra("progress", 0);
                // Only attached child views are scanned, matched by content description against
                // the path, ignoring case. A row with a null description throws, and the catch
                // skips the rest of this broadcast.
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    View recyclerItem = recyclerView.getChildAt(i);
                    if (recyclerItem != null && recyclerItem.getContentDescription().toString().equalsIgnoreCase(currentPath)) {
                        ProgressBar progressData = recyclerItem.findViewById(R.id.id_upload_progress);
                        TextView waitText = recyclerItem.findViewById(R.id.id_upload_wait);
                        // Progress only moves forward; a lower value leaves the bar unchanged.
                        if (progressData != null && progress>=progressData.getProgress()) {
                            progressData.setProgress(progress);
                            progressData.setVisibility(View.VISIBLE);
                            waitText.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    public int getUploadProgress(String currentPath) {   // currentPath = current item in list and intent path content  are different or null intent path first time and process not start
        try {
            // Before any broadcast the stored path is empty, so 0 is returned. A broadcast without
            // a "path" extra leaves it null, isEmpty throws and the catch also returns 0.
            if (!this.currentPath.isEmpty()) {
                if (this.currentPath.equalsIgnoreCase(currentPath)) {
                    return progress;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
