/*
 * Builds the two-row storage chooser on the UI thread: primary external storage and the secondary
 * root carried by the loader, each a folder entry with a localized title. Passing isIdle true to
 * updateFileList marks this as the roots view, which hides the upload controls.
 */
package com.dordero.android.idriveonline.activities;

import android.os.Environment;

import com.dordero.android.idriveonline.R;

import java.util.ArrayList;

class StorageRootsPoster implements Runnable {
    final StorageRootsLoader loader;

    StorageRootsPoster(StorageRootsLoader loader) {
        this.loader = loader;
    }

    public void run() {
        String internalRoot = Environment.getExternalStorageDirectory().getPath();
        ArrayList<OtherFilesSelectingActivity.FileEntry> sdcardRoots = new ArrayList<>();
        sdcardRoots.add(loader.activity.new FileEntry(internalRoot, loader.activity.getResources().getString(R.string.TITLE_INTERNAL_STORAGE), true));
        sdcardRoots.add(loader.activity.new FileEntry(loader.root, loader.activity.getResources().getString(R.string.TITLE_EXTERNAL_STORAGE), true));
        loader.activity.updateFileList(sdcardRoots, true);
    }
}
