/*
 * Runs off the UI thread to pre-mark entries in the activity's selectionMap from upload paths
 * queried with status "3" and type "7", then always posts a StorageListPoster to the UI thread to
 * show the storage roots. The seeding happens only on the first run, because firstLoad is cleared
 * at once. Each queried path is put in the map as false. When each entry of its parent directory
 * is also a queried path, the path's ancestors are put in as true, up to but not including the
 * storage root.
 */
package com.dordero.android.idriveonline.activities;

import android.os.Environment;

import app.util.BackupUtility;

import java.io.File;

class DirectoryScanner implements Runnable {

    final OtherFilesListingActivity activity;
    final String externalPath;

    DirectoryScanner(OtherFilesListingActivity activity, String externalPath) {
        this.activity = activity;
        this.externalPath = externalPath;
    }

    @Override
    public void run() {
        if (activity.firstLoad) {
            activity.firstLoad = false;
            activity.pendingUploadPaths = BackupUtility.queryUploadPaths(activity.getApplicationContext(), "3", String.valueOf(7));
            // This local shadows the externalPath field; the field, not this value, is what
            // StorageListPoster later lists as external storage.
            String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            if (activity.pendingUploadPaths != null) {
                boolean isInside = false;
                for (String path : activity.pendingUploadPaths) {
                    activity.selectionMap.put(path, false);
                    String p = new File(path).getParent();
                    File[] files = (new File(p)).listFiles();
                    // listFiles returns null when the parent is not a readable directory, so that
                    // path gets no ancestor marking.
                    if (files == null) {
                        continue;
                    }
                    for (File file : files) {
                        if (activity.pendingUploadPaths.contains(file.getAbsolutePath())) {
                            isInside = true;
                        } else {
                            isInside = false;
                            break;
                        }
                    }
                    if (isInside) {
                        // Each pass strips one trailing segment and stops at the device storage
                        // root or "/storage". For example "/storage/emulated/0/Music/a.mp3" with
                        // root "/storage/emulated/0" marks "/storage/emulated/0/Music" true, then
                        // reaches the root and breaks.
                        for (int i = 0; i < path.length(); i++) {
                            path = path.substring(0, path.lastIndexOf("/"));
                            if (path.equalsIgnoreCase(externalPath) || path.equalsIgnoreCase("/storage")) {
                                break;
                            }
                            // Ancestors already in the map keep their value, so an earlier false
                            // or true is never overwritten.
                            if (!path.isEmpty() && !activity.selectionMap.containsKey(path)) {
                                activity.selectionMap.put(path, true);
                            }
                        }
                    }
                }
            }

        }

        activity.runOnUiThread(new StorageListPoster(this));
    }

}
