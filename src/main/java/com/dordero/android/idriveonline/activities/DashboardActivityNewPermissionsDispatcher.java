/*
 * Gates four DashboardActivityNew actions behind runtime permissions. Each WithCheck method runs
 * its action at once when the activity already holds every permission in that action's array.
 * Otherwise it asks the system for them under a request code unique to that action.
 * onRequestPermissionsResult maps the code back to the action and runs it only if the answer
 * grants all of them, so the deferred call happens only when the activity hands its permission
 * results to that method. Storage read and write guard the file-count and photo/video cursor
 * actions; phone state guards the bucket and device-ID actions.
 */
package com.dordero.android.idriveonline.activities;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class DashboardActivityNewPermissionsDispatcher {

    /**
     * Storage pair needed before callGetFileCountTask may run; the photo/video array below holds
     * the same two permissions.
     */
    private static final String[] PERMISSION_CALLGETFILECOUNTTASK = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Request codes 0 to 3 are distinct within this class, so the switch in
     * onRequestPermissionsResult can tell which action to resume.
     */
    private static final int REQUEST_CALLGETFILECOUNTTASK = 0;

    private static final String[] PERMISSION_GETCURSORFORPHOTOSANDVIDEOS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private static final int REQUEST_GETCURSORFORPHOTOSANDVIDEOS = 1;

    /**
     * Phone-state permission shared by the bucket-creation and device-ID actions, each under its
     * own request code.
     */
    private static final String[] PERMISSION_CALLCREATEBUCKET = new String[]{Manifest.permission.READ_PHONE_STATE};

    private static final int REQUEST_CALLCREATEBUCKET = 2;

    private static final String[] PERMISSION_GETDEVICEIDFORDUPLICATECHECK = new String[]{Manifest.permission.READ_PHONE_STATE};

    private static final int REQUEST_GETDEVICEIDFORDUPLICATECHECK = 3;

    private DashboardActivityNewPermissionsDispatcher() {
    }

    /**
     * Runs callGetFileCountTask synchronously when both storage permissions are held; otherwise
     * nothing runs now, and the task starts later only if a full grant comes back under code 0.
     * The other three WithCheck methods follow the same pattern with their own arrays and codes.
     */
    static void callGetFileCountTaskWithCheck(DashboardActivityNew target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLGETFILECOUNTTASK)) {
            target.callGetFileCountTask();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CALLGETFILECOUNTTASK, REQUEST_CALLGETFILECOUNTTASK);
        }
    }

    static void getCursorForPhotosAndVideosWithCheck(DashboardActivityNew target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETCURSORFORPHOTOSANDVIDEOS)) {
            target.getCursorForPhotosAndVideos();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_GETCURSORFORPHOTOSANDVIDEOS, REQUEST_GETCURSORFORPHOTOSANDVIDEOS);
        }
    }

    static void callCreateBucketWithCheck(DashboardActivityNew target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLCREATEBUCKET)) {
            target.callCreateBucket();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CALLCREATEBUCKET, REQUEST_CALLCREATEBUCKET);
        }
    }

    static void getDeviceIDForDuplicateCheckWithCheck(DashboardActivityNew target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETDEVICEIDFORDUPLICATECHECK)) {
            target.getDeviceIDForDuplicateCheck();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_GETDEVICEIDFORDUPLICATECHECK, REQUEST_GETDEVICEIDFORDUPLICATECHECK);
        }
    }

    /**
     * Resumes the action tied to requestCode. Codes not listed fall to default and do nothing, so
     * results for other requests pass through untouched.
     */
    static void onRequestPermissionsResult(DashboardActivityNew target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALLGETFILECOUNTTASK:
                // For apps targeting below API 23 the grant array is not relied on: the
                // permissions are rechecked directly, and the method returns silently if they are
                // still missing.
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLGETFILECOUNTTASK)) {
                    return;
                }
                // The action runs only when every entry in grantResults is granted; a denial or a
                // partial grant drops it without any callback.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.callGetFileCountTask();
                }
                break;

            case REQUEST_GETCURSORFORPHOTOSANDVIDEOS:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_GETCURSORFORPHOTOSANDVIDEOS)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.getCursorForPhotosAndVideos();
                }
                break;

            case REQUEST_CALLCREATEBUCKET:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLCREATEBUCKET)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.callCreateBucket();
                }
                break;

            case REQUEST_GETDEVICEIDFORDUPLICATECHECK:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_GETDEVICEIDFORDUPLICATECHECK)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.getDeviceIDForDuplicateCheck();
                }
                break;

            default:
                break;
        }
    }
}
