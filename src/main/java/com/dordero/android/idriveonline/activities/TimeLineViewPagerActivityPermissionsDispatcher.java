/*
 * Gates two TimeLineViewPagerActivity actions behind storage permissions. The save entry point
 * runs startDownload; the open-file entry point runs openFile with a file, full path and name.
 * When permissions are missing, the download takes no arguments and simply reruns on a full grant.
 * The open-file call, by contrast, is parked in a static pending request so its arguments survive
 * until the result arrives. onRequestPermissionsResult dispatches on code 6 or 7.
 */
package com.dordero.android.idriveonline.activities;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class TimeLineViewPagerActivityPermissionsDispatcher {

    private static final String[] PERMISSION_SAVE = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final int REQUEST_SAVE = 6;

    private static final String[] PERMISSION_CALLOPENFILE = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private static final int REQUEST_CALLOPENFILE = 7;

    /**
     * Holds at most one pending open-file request, shared by all activity instances. A second call
     * before the result replaces the first.
     */
    private static GrantableRequest PENDING_CALLOPENFILE;

    private TimeLineViewPagerActivityPermissionsDispatcher() {
    }

    static void saveWithCheck(TimeLineViewPagerActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVE)) {
            target.startDownload();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SAVE, REQUEST_SAVE);
        }
    }

    static void callOpenFileWithCheck(TimeLineViewPagerActivity target, File file, String fullpath, String filename) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLOPENFILE)) {
            target.openFile(file, fullpath, filename);
        } else {
            // The arguments are captured here because the permission result carries only the
            // request code and grant array.
            PENDING_CALLOPENFILE = new CallOpenFilePermissionRequest(target, file, fullpath, filename);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLOPENFILE, REQUEST_CALLOPENFILE);
        }
    }

    static void onRequestPermissionsResult(TimeLineViewPagerActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVE)) {
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startDownload();
                }

                break;

            case REQUEST_CALLOPENFILE:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLOPENFILE)) {
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // grant calls openFile on the stored activity if it is still alive.
                    if (PENDING_CALLOPENFILE != null) {
                        PENDING_CALLOPENFILE.grant();
                    }
                }

                // Cleared once the grant array has been checked, whether or not it was granted, so
                // a later result cannot reopen an old file.
                PENDING_CALLOPENFILE = null;
                break;

            default:
                break;
        }
    }

    /**
     * Holds the activity weakly so a pending request does not keep a finished activity in memory;
     * grant and proceed do nothing once it has been collected.
     */
    private static final class CallOpenFilePermissionRequest implements GrantableRequest {

        private final WeakReference<TimeLineViewPagerActivity> weakTarget;

        private final File file;

        private final String fullpath;

        private final String filename;

        private CallOpenFilePermissionRequest(TimeLineViewPagerActivity target, File file, String fullpath, String filename) {
            this.weakTarget = new WeakReference<TimeLineViewPagerActivity>(target);
            this.file = file;
            this.fullpath = fullpath;
            this.filename = filename;
        }

        @Override
        public void proceed() {
            TimeLineViewPagerActivity target = weakTarget.get();
            if (target == null) {
                return;
            }

            // proceed repeats the same permission request under code 7; cancel below does nothing.
            ActivityCompat.requestPermissions(target, PERMISSION_CALLOPENFILE, REQUEST_CALLOPENFILE);
        }

        @Override
        public void grant() {
            TimeLineViewPagerActivity target = weakTarget.get();
            if (target == null) {
                return;
            }

            target.openFile(file, fullpath, filename);
        }

        @Override
        public void cancel() {
        }
    }
}
