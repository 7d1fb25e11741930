/*
 * Worker-thread task from loadStorageRootsAsync that only posts a StorageRootsPoster to the UI
 * thread, carrying the activity and root path.
 */
package com.dordero.android.idriveonline.activities;

class StorageRootsLoader implements Runnable {
    final OtherFilesSelectingActivity activity;

    final String root;

    StorageRootsLoader(OtherFilesSelectingActivity activity, String root) {
        this.activity = activity;
        this.root = root;
    }

    public void run() {
        activity.runOnUiThread(new StorageRootsPoster(this));
    }
}
