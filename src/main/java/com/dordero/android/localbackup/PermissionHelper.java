/*
 * Runs Android runtime-permission requests for LocalBackupallActivtiy. Each request method calls
 * the activity's matching granted callback at once when all of its permissions are already held;
 * otherwise it asks the system with a fixed request code from 3 to 10. The two bulk requests
 * (codes 3 and 4) may first show the activity's rationale, handing it a PermissionRequest whose
 * proceed re-issues the request. The six per-type requests (codes 5 to 10) store a retry callback
 * in a static field before asking. handlePermissionResult matches the code, runs that callback's
 * grant when the results pass verifyPermissions, and then clears the field, so each per-type
 * request pairs with exactly one result carrying the same code.
 */
package com.dordero.android.localbackup;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import listeners.PermissionCallback;
import listeners.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {
    /**
     * There is one pending action per per-type request code, shared by every activity instance. A
     * new request of the same type replaces one still waiting, and handlePermissionResult nulls it
     * after each result for its code.
     */
    private static PermissionCallback pendingCalendarAction;
    private static PermissionCallback pendingCallLogAction;
    private static PermissionCallback pendingContactsAction;
    private static PermissionCallback pendingStorageAction;
    private static PermissionCallback pendingSmsAction;
    private static PermissionCallback pendingFileAction;
    /**
     * Used with code 3. It has the same contents as BACKUP_PERMISSIONS; only the request code and
     * the granted callback differ.
     */
    private static final String[] ALL_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_SMS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] BACKUP_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_SMS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] CALENDAR_PERMISSIONS = {
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    private static final String[] CALL_LOG_PERMISSIONS = {
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};
    private static final String[] CONTACTS_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    /**
     * STORAGE_PERMISSIONS and FILE_STORATE_PERMISSIONS hold the same pair but are asked under
     * codes 8 and 10, which route to different callbacks.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] SMS_PERMISSION = {Manifest.permission.READ_SMS};
    private static final String[] FILE_STORATE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Startup check. It grants straight away when everything is held. If the system says any of
     * the permissions warrants a rationale, the activity shows it and its proceed asks under code
     * 3; otherwise the request goes out directly under code 3. Nothing is stored, because
     * handlePermissionResult calls onStartupPermissionsGranted itself.
     */
    static void requestAllPermissions(final LocalBackupallActivtiy activity) {
        final String[] permissions = ALL_PERMISSIONS;
        // hasSelfPermissions is true only when every listed permission is already held.
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            activity.onStartupPermissionsGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions)) {
            activity.showPermissionRationale(new StartupPermissionsCallback(activity));
        } else {
            // The answer comes back through handlePermissionResult under code 3.
            ActivityCompat.requestPermissions(activity, permissions, 3);
        }
    }

    /**
     * Same flow as requestAllPermissions, using code 4 and ending in onBackupPermissionsGranted.
     */
    static void requestBackupPermissions(final LocalBackupallActivtiy activity) {
        final String[] permissions = BACKUP_PERMISSIONS;
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            activity.onBackupPermissionsGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions)) {
            activity.showPermissionRationale(new BackupPermissionsCallback(activity));
        } else {
            ActivityCompat.requestPermissions(activity, permissions,
                    4);
        }
    }

    /**
     * Per-type flow, shared by the next five methods, with no rationale step. When the permissions
     * are not held, the view and backup type are parked in a retry callback, so a later grant
     * calls onCalendarPermissionGranted with them. Code 5 must match its case in
     * handlePermissionResult.
     */
    static void requestCalendarPermission(final LocalBackupallActivtiy activity,
            final View view, final int backupType) {
        final String[] permissions = CALENDAR_PERMISSIONS;
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            activity.onCalendarPermissionGranted(view, backupType);
        } else {
            // Stored before the request so the result handler can find it; a second call before
            // the result arrives overwrites it.
            pendingCalendarAction = new CalendarRetryCallback(activity, view, backupType);
            ActivityCompat.requestPermissions(activity, permissions, 5);
        }
    }

    /**
     * Uses code 6; on grant, the parked view and type reach onCallLogPermissionGranted.
     */
    static void requestCallLogPermission(final LocalBackupallActivtiy activity, final View view,
            final int backupType) {
        final String[] permissions = CALL_LOG_PERMISSIONS;
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            activity.onCallLogPermissionGranted(view, backupType);
        } else {
            pendingCallLogAction = new CallLogRetryCallback(activity, view, backupType);
            ActivityCompat.requestPermissions(activity, permissions, 6);
        }
    }

    /**
     * Uses code 7 and ends in onContactsPermissionGranted.
     */
    static void requestContactsPermission(final LocalBackupallActivtiy activity,
            final View view, final int backupType) {
        final String[] permissions = CONTACTS_PERMISSIONS;
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            activity.onContactsPermissionGranted(view, backupType);
        } else {
            pendingContactsAction = new ContactsRetryCallback(activity, view, backupType);
            ActivityCompat.requestPermissions(activity, permissions,
                    7);
        }
    }

    /**
     * Uses code 8 and ends in onStoragePermissionGranted.
     */
    static void requestStoragePermission(final LocalBackupallActivtiy activity, final View view,
            final int backupType) {
        final String[] permissions = STORAGE_PERMISSIONS;
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            activity.onStoragePermissionGranted(view, backupType);
        } else {
            pendingStorageAction = new StorageRetryCallback(activity, view, backupType);
            ActivityCompat.requestPermissions(activity, permissions, 8);
        }
    }

    /**
     * Uses code 9, asks only for READ_SMS, and ends in onSmsPermissionGranted.
     */
    static void requestSmsPermission(final LocalBackupallActivtiy activity, final View view,
            final int backupType) {
        if (PermissionUtils.hasSelfPermissions(activity, SMS_PERMISSION)) {
            activity.onSmsPermissionGranted(view, backupType);
        } else {
            pendingSmsAction = new SmsRetryCallback(activity, view, backupType);
            ActivityCompat.requestPermissions(activity, SMS_PERMISSION, 9);
        }
    }

    /**
     * Uses code 10. Unlike the other per-type requests, it takes no view and a String backup type.
     */
    static void requestFilePermission(final LocalBackupallActivtiy activity, final String backupType) {
        if (PermissionUtils.hasSelfPermissions(activity, FILE_STORATE_PERMISSIONS)) {
            activity.onFilePermissionGranted(backupType);
        } else {
            pendingFileAction = new FileRetryCallback(activity, backupType);
            ActivityCompat.requestPermissions(activity, FILE_STORATE_PERMISSIONS,
                    10);
        }
    }

    // Runs the action waiting on the given request code if the result grants it, then drops it
    static void handlePermissionResult(final LocalBackupallActivtiy activity, final int requestCode,
            final int[] grantResults) {
        // Codes 3 and 4 keep no pending state and call the activity directly. For codes 5 to 10,
        // the pending field is cleared whether or not the result was granted, so a refusal leaves
        // nothing to run later. For example, a code 7 result that fails verification skips grant
        // and still nulls pendingContactsAction.
        switch (requestCode) {
            case 3:
                // Only a result that passes PermissionUtils.verifyPermissions triggers the granted
                // callback.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onStartupPermissionsGranted();
                }
                break;
            case 4:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onBackupPermissionsGranted();
                }
                break;
            case 5:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // The field is null when no code-5 request is waiting, for example after an
                    // earlier result already cleared it.
                    if (pendingCalendarAction != null) {
                        pendingCalendarAction.grant();
                    }
                }
                pendingCalendarAction = null;
                break;
            case 6:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingCallLogAction != null) {
                        pendingCallLogAction.grant();
                    }
                }
                pendingCallLogAction = null;
                break;
            case 7:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingContactsAction != null) {
                        pendingContactsAction.grant();
                    }
                }
                pendingContactsAction = null;
                break;
            case 8:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingStorageAction != null) {
                        pendingStorageAction.grant();
                    }
                }
                pendingStorageAction = null;
                break;
            case 9:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingSmsAction != null) {
                        pendingSmsAction.grant();
                    }
                }
                pendingSmsAction = null;
                break;
            case 10:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingFileAction != null) {
                        pendingFileAction.grant();
                    }
                }
                pendingFileAction = null;
                break;
            // Unknown codes are ignored and leave every pending field as it is.
            default:
                // Nothing to do
        }
    }

    /**
     * Holds what a deferred calendar action needs. The activity is held through a WeakReference,
     * so the static pending field does not keep it reachable; once it has been collected, grant
     * and proceed do nothing.
     */
    private static final class CalendarRetryCallback implements PermissionCallback {
        private final WeakReference<LocalBackupallActivtiy> activityRef;
        private final View view;
        private final int backupType;

        private CalendarRetryCallback(final LocalBackupallActivtiy activity, final View view,
                final int backupType) {
            this.activityRef = new WeakReference<LocalBackupallActivtiy>(activity);
            this.view = view;
            this.backupType = backupType;
        }

        @Override
        public void grant() {
            final LocalBackupallActivtiy activity = activityRef.get();
            // The activity may have been collected since the request was made; in that case the
            // action is dropped.
            if (activity == null) {
                return;
            }
            activity.onCalendarPermissionGranted(view, backupType);
        }

        /**
         * Asks again under the same code 5, so the result lands in handlePermissionResult's
         * calendar case.
         */
        @Override
        public void proceed() {
            final LocalBackupallActivtiy activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, CALENDAR_PERMISSIONS,
                    5);
        }
    }

    /**
     * Same shape as CalendarRetryCallback, for the call-log pair and code 6.
     */
    private static final class CallLogRetryCallback implements PermissionCallback {
        private final WeakReference<LocalBackupallActivtiy> activityRef;
        private final View view;
        private final int backupType;

        private CallLogRetryCallback(final LocalBackupallActivtiy activity, final View view,
                final int backupType) {
            this.activityRef = new WeakReference<LocalBackupallActivtiy>(activity);
            this.view = view;
            this.backupType = backupType;
        }

        @Override
        public void grant() {
            final LocalBackupallActivtiy activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onCallLogPermissionGranted(view, backupType);
        }

        @Override
        public void proceed() {
            final LocalBackupallActivtiy activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, CALL_LOG_PERMISSIONS,
                    6);
        }
    }

    /**
     * Contacts variant; grant calls onContactsPermissionGranted and proceed asks again under code
     * 7.
     */
    private static final class ContactsRetryCallback implements PermissionCallback {
        private final WeakReference<LocalBackupallActivtiy> activityRef;
        private final View view;
        private final int backupType;

        private ContactsRetryCallback(final LocalBackupallActivtiy activity, final View view,
                final int backupType) {
            this.activityRef = new WeakReference<LocalBackupallActivtiy>(activity);
            this.view = view;
            this.backupType = backupType;
        }

        @Override
        public void grant() {
            final LocalBackupallActivtiy activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onContactsPermissionGranted(view, backupType);
        }

        @Override
        public void proceed() {
            final LocalBackupallActivtiy activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, CONTACTS_PERMISSIONS,
                    7);
        }
    }

    /**
     * Storage variant under code 8; its grant calls onStoragePermissionGranted, not
     * onFilePermissionGranted.
     */
    private static final class StorageRetryCallback implements PermissionCallback {
        private final WeakReference<LocalBackupallActivtiy> activityRef;
        private final View view;
        private final int backupType;

        private StorageRetryCallback(final LocalBackupallActivtiy activity, final View view,
                final int backupType) {
            this.activityRef = new WeakReference<LocalBackupallActivtiy>(activity);
            this.view = view;
            this.backupType = backupType;
        }

        @Override
        public void grant() {
            final LocalBackupallActivtiy activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onStoragePermissionGranted(view, backupType);
        }

        @Override
        public void proceed() {
            final LocalBackupallActivtiy activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS,
                    8);
        }
    }

    /**
     * SMS variant under code 9, asking only for READ_SMS.
     */
    private static final class SmsRetryCallback implements PermissionCallback {
        private final WeakReference<LocalBackupallActivtiy> activityRef;
        private final View view;
        private final int backupType;

        private SmsRetryCallback(final LocalBackupallActivtiy activity, final View view,
                final int backupType) {
            this.activityRef = new WeakReference<LocalBackupallActivtiy>(activity);
            this.view = view;
            this.backupType = backupType;
        }

        @Override
        public void grant() {
            final LocalBackupallActivtiy activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onSmsPermissionGranted(view, backupType);
        }

        @Override
        public void proceed() {
            final LocalBackupallActivtiy activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, SMS_PERMISSION, 9);
        }
    }

    /**
     * File variant under code 10; it keeps a String backup type and no view.
     */
    private static final class FileRetryCallback implements PermissionCallback {
        private final WeakReference<LocalBackupallActivtiy> activityRef;
        private final String backupType;

        private FileRetryCallback(final LocalBackupallActivtiy activity, final String backupType) {
            this.activityRef = new WeakReference<LocalBackupallActivtiy>(activity);
            this.backupType = backupType;
        }

        @Override
        public void grant() {
            final LocalBackupallActivtiy activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onFilePermissionGranted(backupType);
        }

        @Override
        public void proceed() {
            final LocalBackupallActivtiy activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, FILE_STORATE_PERMISSIONS,
                    10);
        }
    }

    /**
     * Given to the activity's rationale for the code-4 request. It has no grant step, because case
     * 4 of handlePermissionResult calls onBackupPermissionsGranted itself.
     */
    private static final class BackupPermissionsCallback implements PermissionRequest {
        private final WeakReference<LocalBackupallActivtiy> activityRef;

        private BackupPermissionsCallback(final LocalBackupallActivtiy activity) {
            activityRef = new WeakReference<LocalBackupallActivtiy>(activity);
        }

        @Override
        public void proceed() {
            final LocalBackupallActivtiy activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, BACKUP_PERMISSIONS,
                    4);
        }
    }

    /**
     * Continues the startup request after its rationale; proceed asks for ALL_PERMISSIONS under
     * code 3 unless the activity has been collected.
     */
    private static final class StartupPermissionsCallback implements PermissionRequest {
        private final WeakReference<LocalBackupallActivtiy> activityRef;

        private StartupPermissionsCallback(final LocalBackupallActivtiy activity) {
            activityRef = new WeakReference<LocalBackupallActivtiy>(activity);
        }

        @Override
        public void proceed() {
            final LocalBackupallActivtiy activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, ALL_PERMISSIONS,
                    3);
        }
    }
}
