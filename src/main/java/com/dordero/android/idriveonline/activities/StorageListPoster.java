/*
 * Runs on the UI thread once DirectoryScanner has finished. It gives the activity a two-entry root
 * list: the device's primary storage directory, titled as internal storage, and the path the
 * scanner was created with, titled as external storage. Both entries are built as inner FileItems
 * of the scanner's activity.
 */
package com.dordero.android.idriveonline.activities;

import android.os.Environment;

import com.dordero.android.idriveonline.R;

import app.util.AppLogger;

import java.util.ArrayList;

class StorageListPoster implements Runnable {

    final DirectoryScanner scanner;

    StorageListPoster(DirectoryScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        AppLogger.appendLog(scanner.activity, OtherFilesListingActivity.LOG_TAG + "storageRootListing" + " runOnUiThread called");
        String internalPathName = Environment.getExternalStorageDirectory().getPath();
        ArrayList<OtherFilesListingActivity.FileItem> dirlist = new ArrayList<OtherFilesListingActivity.FileItem>();
        // FileItem is a non-static inner class, so it is created through the activity instance
        // with activity.new.
        dirlist.add(scanner.activity.new FileItem(internalPathName, scanner.activity.getResources().getString(R.string.TITLE_INTERNAL_STORAGE), true));
        // Uses the scanner's field, not the path DirectoryScanner computed locally during its
        // first load.
        dirlist.add(scanner.activity.new FileItem(scanner.externalPath, scanner.activity.getResources().getString(R.string.TITLE_EXTERNAL_STORAGE), true));
        scanner.activity.setAdapterList(dirlist, true);
    }

}
