/*
 * Gates actions of WifiDriveListingActivity behind Android runtime permissions. Each static
 * request method checks its own permission list. If every entry is already granted, it calls the
 * activity's matching grant method at once. Otherwise it stores a callback in a static pending
 * field and asks the system for the list under a request code from 20 to 36. When the result
 * reaches onPermissionsResult, the case for that code runs the stored callback only if every
 * permission was granted, then clears the field either way. Callbacks reach the activity through a
 * weak reference, so a pending entry does not keep a finished activity in memory.
 */
package com.dordero.android.localbackup;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * Runs permission-guarded actions of {@link WifiDriveListingActivity}, requesting the
 * missing runtime permissions first and resuming the pending action once they are granted.
 */
final class PermissionDispatcher {
    /**
     * Request codes tell results apart. Each value from 20 to 36 belongs to exactly one request
     * method, one permission array and one pending field, and onPermissionsResult switches on it.
     * They are switch labels, so two equal values would not compile. A new kind of request needs a
     * fresh value plus a matching case.
     */
    private final static int ALL_REQUEST_PERMISSION = 20;
    private final static int CALENDAR_STORAGE_REQUEST_PERMISSION =21;
    private final static int CALL_LOG_STORAGE_REQUEST_PERMISSION = 22;
    private final static int CONTACTS_STORAGE_REQUEST_PERMISSION = 23;
    private final static int STORAGE_REQUEST_PERMISSION = 24;
    /**
     * Codes 25 to 30 go to callbacks that carry both a text and a View. The _B codes 32 to 36 go
     * to callbacks that carry only a View. The suffix therefore does not mark the same thing here
     * as it does in the callback class names.
     */
    private final static int CALENDAR_STORAGE_WITH_VIEW_REQUEST_PERMISSION = 25;
    private final static int CALL_LOG_STORAGE_WITH_VIEW_REQUEST_PERMISSION = 26;
    private final static int CONTACTS_STORAGE_WITH_VIEW_REQUEST_PERMISSION = 27;
    private final static int ALL_WITH_VIEW_REQUEST_PERMISSION = 28;
    private final static int STORAGE_WITH_VIEW_REQUEST_PERMISSION = 29;
    private final static int SMS_STORAGE_WITH_VIEW_REQUEST_PERMISSION = 30;
    private final static int SMS_STORAGE_REQUEST_PERMISSION = 31;
    /**
     * The _B codes pair with requestCalendarStorageWithView, requestCallLogStorageWithView,
     * requestContactsStorageWithView, requestStorageWithView and requestSmsStorageWithViewB. Their
     * callbacks forward only the View and the flag.
     */
    private final static int CALENDAR_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B = 32;
    private final static int CALL_LOG_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B = 33;
    private final static int CONTACTS_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B = 34;
    private final static int STORAGE_WITH_VIEW_REQUEST_PERMISSION_B = 35;
    private final static int SMS_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B = 36;
    /**
     * Nine permissions across contacts, calendar, SMS reading, call log and external storage,
     * requested under code 20 by requestAllPermissions and AllPermissionsCallback.
     * hasSelfPermissions needs every entry. A single missing one, say READ_SMS, sends the whole
     * list through requestPermissions, and the action waits for the result.
     */
    private static final String[] allPermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Calendar read and write plus external storage read and write, for code 21.
     * requestCalendarStorage checks and requests exactly this list, and CalendarStorageCallback
     * requests it again.
     */
    private final static String[] calendarStoragePermissions = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Call log read and write plus storage, for code 22, shared by requestCallLogStorage and
     * CallLogStorageCallback.
     */
    private final static String[] callLogStoragePermissions = {
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Contacts read and write plus storage, for code 23, shared by requestContactsStorage and
     * ContactsStorageCallback.
     */
    private final static String[] contactsStoragePermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Only the two external storage permissions, for code 24. Every other list in this class
     * contains both, so a full grant of any group also satisfies this check.
     */
    private final static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Holds the same four entries as calendarStoragePermissions but belongs to code 25, used by
     * requestCalendarStorageWithViewB and CalendarStorageWithViewBCallback. Each array here is
     * read only by the request method and callback of its own code, so editing one list changes no
     * other request.
     */
    private final static String[] calendarStoragePermissionsB = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Same entries as callLogStoragePermissions, for code 26 through
     * requestCallLogStorageWithViewB and its callback.
     */
    private final static String[] callLogStoragePermissionsB = {
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Same entries as contactsStoragePermissions, for code 27 through
     * requestContactsStorageWithViewB and its callback.
     */
    private final static String[] contactsStoragePermissionsB = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Same nine entries as allPermissions, for code 28 through requestAllPermissionsWithView.
     * Editing allPermissions leaves this list as it is.
     */
    private final static String[] allPermissionsB = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Same two storage entries, for code 29 through requestStorageWithViewB and
     * StorageWithViewBCallback.
     */
    private final static String[] storagePermissionsB = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * READ_SMS with storage read and write; no SMS write permission is in the list. Used for code
     * 30 by requestSmsStorageWithView and SmsStorageWithViewBCallback.
     */
    private final static String[] smsStoragePermissions = {
        Manifest.permission.READ_SMS,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Same three entries, for code 31. requestSmsStorage and SmsStorageCallback read this array
     * rather than smsStoragePermissions.
     */
    private final static String[] smsStoragePermissionsB = {
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The C arrays repeat the calendar, call log, contacts, storage and SMS lists for the
     * view-only requests under codes 32 to 36. This one serves code 32 through
     * requestCalendarStorageWithView.
     */
    private final static String[] calendarStoragePermissionsC = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Serves code 33 through requestCallLogStorageWithView and CallLogStorageWithViewCallback.
     */
    private final static String[] callLogStoragePermissionsC = {
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Serves code 34 through requestContactsStorageWithView and ContactsStorageWithViewCallback.
     */
    private final static String[] contactsStoragePermissionsC = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Serves code 35 through requestStorageWithView and StorageWithViewCallback.
     */
    private final static String[] storagePermissionsC = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Serves code 36 through requestSmsStorageWithViewB and SmsStorageWithViewCallback.
     */
    private final static String[] smsStoragePermissionsC = {
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Pending fields hold at most one waiting action per request code. They are static, so they
     * outlive any one activity instance, but they are lost if the process dies while a request is
     * open. Asking twice for the same kind while its permissions are still missing overwrites the
     * first callback, so only the newest text, View and flag are delivered.
     */
    private static PermissionCallback pendingAllPermissions;

    /**
     * Written by requestCalendarStorage and read by the case for code 21.
     */
    private static PermissionCallback pendingCalendarStorage;

    private static PermissionCallback pendingCallLogStorage;

    private static PermissionCallback pendingContactsStorage;

    /**
     * Written by requestStorage and read by the case for code 24.
     */
    private static PermissionCallback pendingStorage;

    /**
     * Holds the text-and-view CalendarStorageWithViewBCallback set by
     * requestCalendarStorageWithViewB and run for code 25. Field suffixes do not follow class
     * suffixes, so go by which request method writes a field and which case reads it.
     */
    private static PermissionCallback pendingCalendarStorageWithView;

    /**
     * Holds CallLogStorageWithViewBCallback from requestCallLogStorageWithViewB, run for code 26.
     */
    private static PermissionCallback pendingCallLogStorageWithViewB;

    /**
     * Holds ContactsStorageWithViewBCallback from requestContactsStorageWithViewB, run for code
     * 27.
     */
    private static PermissionCallback pendingContactsStorageWithViewB;

    /**
     * Holds AllPermissionsWithViewCallback from requestAllPermissionsWithView, run for code 28.
     */
    private static PermissionCallback pendingAllPermissionsWithView;

    /**
     * Holds StorageWithViewBCallback from requestStorageWithViewB, run for code 29.
     */
    private static PermissionCallback pendingStorageWithViewB;

    /**
     * Holds SmsStorageWithViewBCallback, written by requestSmsStorageWithView and run for code 30.
     */
    private static PermissionCallback pendingSmsStorageWithViewB;

    /**
     * Holds SmsStorageCallback from requestSmsStorage, run for code 31.
     */
    private static PermissionCallback pendingSmsStorage;

    /**
     * Holds the view-only CalendarStorageWithViewCallback written by
     * requestCalendarStorageWithView, run for code 32.
     */
    private static PermissionCallback pendingCalendarStorageWithViewB;

    /**
     * Holds the view-only CallLogStorageWithViewCallback from requestCallLogStorageWithView, run
     * for code 33.
     */
    private static PermissionCallback pendingCallLogStorageWithView;

    /**
     * Holds the view-only ContactsStorageWithViewCallback from requestContactsStorageWithView, run
     * for code 34.
     */
    private static PermissionCallback pendingContactsStorageWithView;

    /**
     * Holds the view-only StorageWithViewCallback from requestStorageWithView, run for code 35.
     */
    private static PermissionCallback pendingStorageWithView;

    /**
     * Holds the view-only SmsStorageWithViewCallback from requestSmsStorageWithViewB, run for code
     * 36.
     */
    private static PermissionCallback pendingSmsStorageWithView;

    /**
     * A deferred call to onAllPermissionsGranted with the text and flag captured at request time.
     * The other callback classes follow the same pattern. They differ only in the activity method
     * they call, the list and code they request, and whether they capture text, a View, or both.
     */
    private static final class AllPermissionsCallback implements PermissionCallback {
        /**
         * Weak so that a callback parked in a static field does not stop the activity from being
         * collected. Once it is collected, get() returns null and both methods below do nothing.
         */
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final String text;
        private final boolean flag;

        private AllPermissionsCallback(WifiDriveListingActivity activity, String text, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.text = text;
            this.flag = flag;
        }
        /**
         * Called from onPermissionsResult after a full grant for code 20; it passes the captured
         * arguments through unchanged.
         */
        @Override
        public void performAction() {
            // The reference is read once into a local, so the null check and the call below use
            // the same object even if collection happens in between.
            final WifiDriveListingActivity activity = activityRef.get();
            // If the activity was collected, for example after being finished while the request
            // was open, the action is dropped silently and nothing runs in its place.
            if (activity == null) return;
            activity.onAllPermissionsGranted(text, flag);
        }

        /**
         * Sends the same list under the same code as requestAllPermissions but does not store
         * itself. Its result runs whatever pendingAllPermissions holds when it arrives, and
         * nothing if that field was already cleared.
         */
        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    allPermissions,
                    ALL_REQUEST_PERMISSION);
        }
    }

    /**
     * Deferred onCalendarPermissionsGranted call for code 21, requesting the calendar and storage
     * list.
     */
    private static final class CalendarStorageCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final String text;
        private final boolean flag;

        private CalendarStorageCallback(WifiDriveListingActivity activity, String text, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.text = text;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onCalendarPermissionsGranted(text, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    calendarStoragePermissions,
                    CALENDAR_STORAGE_REQUEST_PERMISSION);
        }
    }

    /**
     * Deferred onCallLogPermissionsGranted call for code 22, requesting the call log and storage
     * list.
     */
    private static final class CallLogStorageCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final String text;
        private final boolean flag;

        private CallLogStorageCallback(WifiDriveListingActivity activity, String text, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.text = text;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onCallLogPermissionsGranted(text, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    callLogStoragePermissions,
                    CALL_LOG_STORAGE_REQUEST_PERMISSION);
        }
    }

    /**
     * Deferred onContactsPermissionsGranted call for code 23, requesting the contacts and storage
     * list.
     */
    private static final class ContactsStorageCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final String text;
        private final boolean flag;

        private ContactsStorageCallback(WifiDriveListingActivity activity, String text, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.text = text;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onContactsPermissionsGranted(text, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    contactsStoragePermissions,
                    CONTACTS_STORAGE_REQUEST_PERMISSION);
        }
    }

    /**
     * Deferred onStoragePermissionsGranted call for code 24, requesting only the two storage
     * permissions.
     */
    private static final class StorageCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final String text;
        private final boolean flag;

        private StorageCallback(WifiDriveListingActivity activity, String text, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.text = text;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onStoragePermissionsGranted(text, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    storagePermissions,
                    STORAGE_REQUEST_PERMISSION);
        }
    }

    /**
     * Captures only a View and the flag, no text, and calls onCalendarViewPermissionsGranted. It
     * requests calendarStoragePermissionsC under code 32 and is parked in
     * pendingCalendarStorageWithViewB.
     */
    private static final class CalendarStorageWithViewCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        /**
         * The View is held directly, not weakly; only the activity reference can become null.
         */
        private final View view;
        private final boolean flag;

        private CalendarStorageWithViewCallback(WifiDriveListingActivity activity, View view, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.view = view;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onCalendarViewPermissionsGranted(view, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    calendarStoragePermissionsC,
                    CALENDAR_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B);
        }
    }

    /**
     * View-only callback calling onCallLogViewPermissionsGranted, for code 33, parked in
     * pendingCallLogStorageWithView.
     */
    private static final class CallLogStorageWithViewCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final View view;
        private final boolean flag;

        private CallLogStorageWithViewCallback(WifiDriveListingActivity activity, View view, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.view = view;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onCallLogViewPermissionsGranted(view, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    callLogStoragePermissionsC,
                    CALL_LOG_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B);
        }
    }

    /**
     * View-only callback calling onContactsViewPermissionsGranted, for code 34, parked in
     * pendingContactsStorageWithView.
     */
    private static final class ContactsStorageWithViewCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final View view;
        private final boolean flag;

        private ContactsStorageWithViewCallback(WifiDriveListingActivity activity, View view, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.view = view;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onContactsViewPermissionsGranted(view, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    contactsStoragePermissionsC,
                    CONTACTS_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B);
        }
    }

    /**
     * View-only callback calling onStorageViewPermissionsGranted, for code 35, parked in
     * pendingStorageWithView.
     */
    private static final class StorageWithViewCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final View view;
        private final boolean flag;

        private StorageWithViewCallback(WifiDriveListingActivity activity, View view, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.view = view;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onStorageViewPermissionsGranted(view, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    storagePermissionsC,
                    STORAGE_WITH_VIEW_REQUEST_PERMISSION_B);
        }
    }

    /**
     * Captures text, View and flag and calls onAllPermissionsGrantedWithView in that argument
     * order. It uses code 28 with allPermissionsB.
     */
    private static final class AllPermissionsWithViewCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final String text;
        private final View view;
        private final boolean flag;

        private AllPermissionsWithViewCallback(WifiDriveListingActivity activity, String text, View view, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.text = text;
            this.view = view;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onAllPermissionsGrantedWithView(text, view, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    allPermissionsB,
                    ALL_WITH_VIEW_REQUEST_PERMISSION);
        }
    }

    /**
     * Text-and-view callback for onStoragePermissionsGrantedWithView under code 29 with
     * storagePermissionsB, parked in pendingStorageWithViewB.
     */
    private static final class StorageWithViewBCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final String text;
        private final View view;
        private final boolean flag;

        private StorageWithViewBCallback(WifiDriveListingActivity activity, String text, View view, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.text = text;
            this.view = view;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onStoragePermissionsGrantedWithView(text, view, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    storagePermissionsB,
                    STORAGE_WITH_VIEW_REQUEST_PERMISSION);
        }
    }

    /**
     * Text-and-view callback for onCallLogPermissionsGrantedWithView under code 26, parked in
     * pendingCallLogStorageWithViewB.
     */
    private static final class CallLogStorageWithViewBCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final String text;
        private final View view;
        private final boolean flag;

        private CallLogStorageWithViewBCallback(WifiDriveListingActivity activity, String text, View view, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.text = text;
            this.view = view;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onCallLogPermissionsGrantedWithView(text, view, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    callLogStoragePermissionsB,
                    CALL_LOG_STORAGE_WITH_VIEW_REQUEST_PERMISSION);
        }
    }

    /**
     * Text-and-view callback for onContactsPermissionsGrantedWithView under code 27, parked in
     * pendingContactsStorageWithViewB.
     */
    private static final class ContactsStorageWithViewBCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final String text;
        private final View view;
        private final boolean flag;

        private ContactsStorageWithViewBCallback(WifiDriveListingActivity activity, String text, View view, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.text = text;
            this.view = view;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onContactsPermissionsGrantedWithView(text, view, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    contactsStoragePermissionsB,
                    CONTACTS_STORAGE_WITH_VIEW_REQUEST_PERMISSION);
        }
    }

    /**
     * Text-and-view callback for onCalendarPermissionsGrantedWithView under code 25, parked in
     * pendingCalendarStorageWithView.
     */
    private static final class CalendarStorageWithViewBCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final String text;
        private final View view;
        private final boolean flag;

        private CalendarStorageWithViewBCallback(WifiDriveListingActivity activity, String text, View view, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.text = text;
            this.view = view;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onCalendarPermissionsGrantedWithView(text, view, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    calendarStoragePermissionsB,
                    CALENDAR_STORAGE_WITH_VIEW_REQUEST_PERMISSION);
        }
    }

    /**
     * Text-only callback for onSmsPermissionsGranted under code 31, requesting
     * smsStoragePermissionsB.
     */
    private static final class SmsStorageCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final String text;
        private final boolean flag;

        private SmsStorageCallback(WifiDriveListingActivity activity, String text, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.text = text;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onSmsPermissionsGranted(text, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    smsStoragePermissionsB,
                    SMS_STORAGE_REQUEST_PERMISSION);
        }
    }

    /**
     * Text-and-view callback for onSmsPermissionsGrantedWithView under code 30 with
     * smsStoragePermissions, parked in pendingSmsStorageWithViewB.
     */
    private static final class SmsStorageWithViewBCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final String text;
        private final View view;
        private final boolean flag;

        private SmsStorageWithViewBCallback(WifiDriveListingActivity activity, String text, View view, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.text = text;
            this.view = view;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onSmsPermissionsGrantedWithView(text, view, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    smsStoragePermissions,
                    SMS_STORAGE_WITH_VIEW_REQUEST_PERMISSION);
        }
    }

    /**
     * View-only callback for onSmsViewPermissionsGranted under code 36 with
     * smsStoragePermissionsC, parked in pendingSmsStorageWithView.
     */
    private static final class SmsStorageWithViewCallback implements PermissionCallback {
        private final WeakReference<WifiDriveListingActivity> activityRef;
        private final View view;
        private final boolean flag;

        private SmsStorageWithViewCallback(WifiDriveListingActivity activity, View view, boolean flag){
            activityRef = new WeakReference<>(activity);
            this.view = view;
            this.flag = flag;
        }
        @Override
        public void performAction() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onSmsViewPermissionsGranted(view, flag);
        }

        @Override
        public void requestPermission() {
            final WifiDriveListingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity,
                    smsStoragePermissionsC,
                    SMS_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B);
        }
    }

    /**
     * Entry point for actions that need all nine permissions. With every entry granted,
     * onAllPermissionsGranted(text, flag) runs before this method returns. With READ_SMS missing,
     * nothing runs now, and the action runs later only if the result for code 20 grants every
     * entry. No method of the activity is called on denial.
     */
    static void requestAllPermissions(final WifiDriveListingActivity activity, String text, boolean flag){
        // The granted path calls the activity directly and leaves pendingAllPermissions untouched.
        // An older callback waiting on code 20 therefore stays in place until its result arrives.
        if (PermissionUtils.hasSelfPermissions(activity,allPermissions))
            activity.onAllPermissionsGranted(text, flag);
        else {
            // Stored before the request is sent so the case for code 20 finds it when the result
            // comes back; any previous value is replaced.
            pendingAllPermissions = new PermissionDispatcher.AllPermissionsCallback(activity, text, flag);
            ActivityCompat.requestPermissions(activity,
                    allPermissions,
                    ALL_REQUEST_PERMISSION);
        }
    }

    /**
     * Same flow for the calendar and storage list under code 21, ending in
     * onCalendarPermissionsGranted.
     */
    static void requestCalendarStorage(final WifiDriveListingActivity activity, String text, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,calendarStoragePermissions))
            activity.onCalendarPermissionsGranted(text, flag);
        else {
            pendingCalendarStorage = new PermissionDispatcher.CalendarStorageCallback(activity, text, flag);
            ActivityCompat.requestPermissions(activity,
                    calendarStoragePermissions,
                    CALENDAR_STORAGE_REQUEST_PERMISSION);
        }
    }

    /**
     * Same flow for the call log and storage list under code 22, ending in
     * onCallLogPermissionsGranted.
     */
    static void requestCallLogStorage(final WifiDriveListingActivity activity, String text, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,callLogStoragePermissions))
            activity.onCallLogPermissionsGranted(text, flag);
        else {
            pendingCallLogStorage = new PermissionDispatcher.CallLogStorageCallback(activity, text, flag);
            ActivityCompat.requestPermissions(activity,
                    callLogStoragePermissions,
                    CALL_LOG_STORAGE_REQUEST_PERMISSION);
        }
    }

    /**
     * Same flow for the contacts and storage list under code 23, ending in
     * onContactsPermissionsGranted.
     */
    static void requestContactsStorage(final WifiDriveListingActivity activity, String text, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,contactsStoragePermissions))
            activity.onContactsPermissionsGranted(text, flag);
        else {
            pendingContactsStorage = new PermissionDispatcher.ContactsStorageCallback(activity, text, flag);
            ActivityCompat.requestPermissions(activity,
                    contactsStoragePermissions,
                    CONTACTS_STORAGE_REQUEST_PERMISSION);
        }
    }

    /**
     * Same flow for storage only under code 24. If both permissions are held, the action runs at
     * once. If WRITE_EXTERNAL_STORAGE is missing, pendingStorage is set. A later result of {0, 0}
     * for code 24 then runs onStoragePermissionsGranted, while {0, -1} just clears the field.
     */
    static void requestStorage(final WifiDriveListingActivity activity, String text, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,storagePermissions))
            activity.onStoragePermissionsGranted(text, flag);
        else {
            pendingStorage = new PermissionDispatcher.StorageCallback(activity, text, flag);
            ActivityCompat.requestPermissions(activity,
                    storagePermissions,
                    STORAGE_REQUEST_PERMISSION);
        }
    }

    /**
     * View-only variant: checks calendarStoragePermissionsC and calls
     * onCalendarViewPermissionsGranted. If a permission is missing, it parks its callback in
     * pendingCalendarStorageWithViewB under code 32.
     */
    static void requestCalendarStorageWithView(final WifiDriveListingActivity activity, View view, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,calendarStoragePermissionsC))
            activity.onCalendarViewPermissionsGranted(view, flag);
        else {
            pendingCalendarStorageWithViewB = new PermissionDispatcher.CalendarStorageWithViewCallback(activity, view, flag);
            ActivityCompat.requestPermissions(activity,
                    calendarStoragePermissionsC,
                    CALENDAR_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B);
        }
    }

    /**
     * View-only call log request: checks callLogStoragePermissionsC and waits under code 33 in
     * pendingCallLogStorageWithView.
     */
    static void requestCallLogStorageWithView(final WifiDriveListingActivity activity, View view, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,callLogStoragePermissionsC))
            activity.onCallLogViewPermissionsGranted(view, flag);
        else {
            pendingCallLogStorageWithView = new PermissionDispatcher.CallLogStorageWithViewCallback(activity, view, flag);
            ActivityCompat.requestPermissions(activity,
                    callLogStoragePermissionsC,
                    CALL_LOG_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B);
        }
    }

    /**
     * View-only contacts request: checks contactsStoragePermissionsC and waits under code 34 in
     * pendingContactsStorageWithView.
     */
    static void requestContactsStorageWithView(final WifiDriveListingActivity activity, View view, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,contactsStoragePermissionsC))
            activity.onContactsViewPermissionsGranted(view, flag);
        else {
            pendingContactsStorageWithView = new PermissionDispatcher.ContactsStorageWithViewCallback(activity, view, flag);
            ActivityCompat.requestPermissions(activity,
                    contactsStoragePermissionsC,
                    CONTACTS_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B);
        }
    }

    /**
     * View-only storage request: checks storagePermissionsC and waits under code 35 in
     * pendingStorageWithView.
     */
    static void requestStorageWithView(final WifiDriveListingActivity activity, View view, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,storagePermissionsC))
            activity.onStorageViewPermissionsGranted(view, flag);
        else {
            pendingStorageWithView = new PermissionDispatcher.StorageWithViewCallback(activity, view, flag);
            ActivityCompat.requestPermissions(activity,
                    storagePermissionsC,
                    STORAGE_WITH_VIEW_REQUEST_PERMISSION_B);
        }
    }

    /**
     * Text-and-view variant of requestAllPermissions, using allPermissionsB under code 28, so its
     * pending action is kept apart from one waiting on code 20.
     */
    static void requestAllPermissionsWithView(final WifiDriveListingActivity activity, String text, View view, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,allPermissionsB))
            activity.onAllPermissionsGrantedWithView(text, view, flag);
        else {
            pendingAllPermissionsWithView = new PermissionDispatcher.AllPermissionsWithViewCallback(activity, text, view, flag);
            ActivityCompat.requestPermissions(activity,
                    allPermissionsB,
                    ALL_WITH_VIEW_REQUEST_PERMISSION);
        }
    }

    /**
     * Text-and-view storage request: checks storagePermissionsB and waits under code 29 in
     * pendingStorageWithViewB.
     */
    static void requestStorageWithViewB(final WifiDriveListingActivity activity, String text, View view, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,storagePermissionsB))
            activity.onStoragePermissionsGrantedWithView(text, view, flag);
        else {
            pendingStorageWithViewB = new PermissionDispatcher.StorageWithViewBCallback(activity, text, view, flag);
            ActivityCompat.requestPermissions(activity,
                    storagePermissionsB,
                    STORAGE_WITH_VIEW_REQUEST_PERMISSION);
        }
    }

    /**
     * Text-and-view call log request: checks callLogStoragePermissionsB and waits under code 26 in
     * pendingCallLogStorageWithViewB.
     */
    static void requestCallLogStorageWithViewB(final WifiDriveListingActivity activity, String text, View view, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,callLogStoragePermissionsB))
            activity.onCallLogPermissionsGrantedWithView(text, view, flag);
        else {
            pendingCallLogStorageWithViewB = new PermissionDispatcher.CallLogStorageWithViewBCallback(activity, text, view, flag);
            ActivityCompat.requestPermissions(activity,
                    callLogStoragePermissionsB,
                    CALL_LOG_STORAGE_WITH_VIEW_REQUEST_PERMISSION);
        }
    }

    /**
     * Text-and-view contacts request: checks contactsStoragePermissionsB and waits under code 27
     * in pendingContactsStorageWithViewB.
     */
    static void requestContactsStorageWithViewB(final WifiDriveListingActivity activity, String text, View view, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,contactsStoragePermissionsB))
            activity.onContactsPermissionsGrantedWithView(text, view, flag);
        else {
            pendingContactsStorageWithViewB = new PermissionDispatcher.ContactsStorageWithViewBCallback(activity, text, view, flag);
            ActivityCompat.requestPermissions(activity,
                    contactsStoragePermissionsB,
                    CONTACTS_STORAGE_WITH_VIEW_REQUEST_PERMISSION);
        }
    }

    /**
     * Text-and-view calendar request: checks calendarStoragePermissionsB and waits under code 25
     * in pendingCalendarStorageWithView.
     */
    static void requestCalendarStorageWithViewB(final WifiDriveListingActivity activity, String text, View view, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,calendarStoragePermissionsB))
            activity.onCalendarPermissionsGrantedWithView(text, view, flag);
        else {
            pendingCalendarStorageWithView = new PermissionDispatcher.CalendarStorageWithViewBCallback(activity, text, view, flag);
            ActivityCompat.requestPermissions(activity,
                    calendarStoragePermissionsB,
                    CALENDAR_STORAGE_WITH_VIEW_REQUEST_PERMISSION);
        }
    }

    /**
     * Plain SMS request: checks smsStoragePermissionsB, calls onSmsPermissionsGranted, and
     * otherwise waits under code 31.
     */
    static void requestSmsStorage(final WifiDriveListingActivity activity, String text, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,smsStoragePermissionsB))
            activity.onSmsPermissionsGranted(text, flag);
        else {
            pendingSmsStorage = new PermissionDispatcher.SmsStorageCallback(activity, text, flag);
            ActivityCompat.requestPermissions(activity,
                    smsStoragePermissionsB,
                    SMS_STORAGE_REQUEST_PERMISSION);
        }
    }

    /**
     * Text-and-view SMS request: checks smsStoragePermissions and otherwise waits under code 30 in
     * pendingSmsStorageWithViewB.
     */
    static void requestSmsStorageWithView(final WifiDriveListingActivity activity, String text, View view, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,smsStoragePermissions))
            activity.onSmsPermissionsGrantedWithView(text, view, flag);
        else {
            pendingSmsStorageWithViewB = new PermissionDispatcher.SmsStorageWithViewBCallback(activity, text, view, flag);
            ActivityCompat.requestPermissions(activity,
                    smsStoragePermissions,
                    SMS_STORAGE_WITH_VIEW_REQUEST_PERMISSION);
        }
    }

    /**
     * Takes no text: checks smsStoragePermissionsC, calls onSmsViewPermissionsGranted, and
     * otherwise waits under code 36 in pendingSmsStorageWithView.
     */
    static void requestSmsStorageWithViewB(final WifiDriveListingActivity activity, View view, boolean flag){
        if (PermissionUtils.hasSelfPermissions(activity,smsStoragePermissionsC))
            activity.onSmsViewPermissionsGranted(view, flag);
        else {
            pendingSmsStorageWithView = new PermissionDispatcher.SmsStorageWithViewCallback(activity, view, flag);
            ActivityCompat.requestPermissions(activity,
                    smsStoragePermissionsC,
                    SMS_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B);
        }
    }



    // Runs the pending action for the request code if all permissions were granted, then clears it.
    static void onPermissionsResult(final WifiDriveListingActivity activity, final int requestCode, final int[] grantResults){
        // Codes outside 20 to 36 match no case and leave every pending field as it is. The
        // activity has to forward each permission result here, or waiting actions neither run nor
        // get cleared.
        switch (requestCode){
                case ALL_REQUEST_PERMISSION:
                    // verifyPermissions is true only when every entry in grantResults equals
                    // PERMISSION_GRANTED. {0, 0, 0, -1} is false, so a partial grant counts as
                    // denial for the whole group.
                    if (PermissionUtils.verifyPermissions(grantResults)){
                        // The null check covers a result with nothing waiting. That happens with
                        // one sent through a callback's requestPermission after the field was
                        // cleared, or after the process restarted and the static fields were
                        // reset.
                        if (pendingAllPermissions != null) {
                            pendingAllPermissions.performAction();
                        }
                    }
                    // Cleared after success and denial alike, so the captured text, View and
                    // activity reference are released and a later result for code 20 cannot replay
                    // this action.
                    pendingAllPermissions = null;
                    break;
                case CALENDAR_STORAGE_REQUEST_PERMISSION:
                    if (PermissionUtils.verifyPermissions(grantResults)){
                        if (pendingCalendarStorage != null) {
                            pendingCalendarStorage.performAction();
                        }
                    }
                    pendingCalendarStorage = null;
                    break;
                case CALL_LOG_STORAGE_REQUEST_PERMISSION:
                    if (PermissionUtils.verifyPermissions(grantResults)){
                        if (pendingCallLogStorage != null) {
                            pendingCallLogStorage.performAction();
                        }
                    }
                    pendingCallLogStorage = null;
                    break;
                case CONTACTS_STORAGE_REQUEST_PERMISSION:
                    if (PermissionUtils.verifyPermissions(grantResults)){
                        if (pendingContactsStorage != null) {
                            pendingContactsStorage.performAction();
                        }
                    }
                    pendingContactsStorage = null;
                    break;
                case STORAGE_REQUEST_PERMISSION:
                    if (PermissionUtils.verifyPermissions(grantResults)){
                        if (pendingStorage != null) {
                            pendingStorage.performAction();
                        }
                    }
                    pendingStorage = null;
                    break;
                // Code 25 reads pendingCalendarStorageWithView, which
                // requestCalendarStorageWithViewB fills with a text-and-view callback.
                case CALENDAR_STORAGE_WITH_VIEW_REQUEST_PERMISSION:
                    if (PermissionUtils.verifyPermissions(grantResults)){
                        if (pendingCalendarStorageWithView != null) {
                            pendingCalendarStorageWithView.performAction();
                        }
                    }
                    pendingCalendarStorageWithView = null;
                    break;
                // Code 26 reads pendingCallLogStorageWithViewB, filled by
                // requestCallLogStorageWithViewB.
                case CALL_LOG_STORAGE_WITH_VIEW_REQUEST_PERMISSION:
                    if (PermissionUtils.verifyPermissions(grantResults)){
                        if (pendingCallLogStorageWithViewB != null) {
                            pendingCallLogStorageWithViewB.performAction();
                        }
                    }
                    pendingCallLogStorageWithViewB = null;
                    break;
                case CONTACTS_STORAGE_WITH_VIEW_REQUEST_PERMISSION:
                    if (PermissionUtils.verifyPermissions(grantResults)){
                        if (pendingContactsStorageWithViewB != null) {
                            pendingContactsStorageWithViewB.performAction();
                        }
                    }
                    pendingContactsStorageWithViewB = null;
                    break;
                case ALL_WITH_VIEW_REQUEST_PERMISSION:
                    if (PermissionUtils.verifyPermissions(grantResults)){
                        if (pendingAllPermissionsWithView != null) {
                            pendingAllPermissionsWithView.performAction();
                        }
                    }
                    pendingAllPermissionsWithView = null;
                    break;
                // Code 29 reads pendingStorageWithViewB, filled by requestStorageWithViewB.
                case STORAGE_WITH_VIEW_REQUEST_PERMISSION:
                    if (PermissionUtils.verifyPermissions(grantResults)){
                        if (pendingStorageWithViewB != null) {
                            pendingStorageWithViewB.performAction();
                        }
                    }
                    pendingStorageWithViewB = null;
                    break;
            // Code 30 belongs to requestSmsStorageWithView and its text-and-view callback in
            // pendingSmsStorageWithViewB.
            case SMS_STORAGE_WITH_VIEW_REQUEST_PERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)){
                    if (pendingSmsStorageWithViewB != null) {
                        pendingSmsStorageWithViewB.performAction();
                    }
                }
                pendingSmsStorageWithViewB = null;
                break;
            // Code 31 belongs to requestSmsStorage, the text-only SMS request.
            case SMS_STORAGE_REQUEST_PERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)){
                    if (pendingSmsStorage != null) {
                        pendingSmsStorage.performAction();
                    }
                }
                pendingSmsStorage = null;
                break;
            // Code 32 reads pendingCalendarStorageWithViewB, filled by the view-only
            // requestCalendarStorageWithView.
            case CALENDAR_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B:
                if (PermissionUtils.verifyPermissions(grantResults)){
                    if (pendingCalendarStorageWithViewB != null) {
                        pendingCalendarStorageWithViewB.performAction();
                    }
                }
                pendingCalendarStorageWithViewB = null;
                break;
            // Code 33 reads pendingCallLogStorageWithView, filled by the view-only
            // requestCallLogStorageWithView.
            case CALL_LOG_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B:
                if (PermissionUtils.verifyPermissions(grantResults)){
                    if (pendingCallLogStorageWithView != null) {
                        pendingCallLogStorageWithView.performAction();
                    }
                }
                pendingCallLogStorageWithView = null;
                break;
            case CONTACTS_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B:
                if (PermissionUtils.verifyPermissions(grantResults)){
                    if (pendingContactsStorageWithView != null) {
                        pendingContactsStorageWithView.performAction();
                    }
                }
                pendingContactsStorageWithView = null;
                break;
            // Code 35 reads pendingStorageWithView, filled by the view-only
            // requestStorageWithView.
            case STORAGE_WITH_VIEW_REQUEST_PERMISSION_B:
                if (PermissionUtils.verifyPermissions(grantResults)){
                    if (pendingStorageWithView != null) {
                        pendingStorageWithView.performAction();
                    }
                }
                pendingStorageWithView = null;
                break;
            // Last case, for code 36. It has no break, so a case added after it would need a break
            // here to avoid falling through into the new case.
            case SMS_STORAGE_WITH_VIEW_REQUEST_PERMISSION_B:
                if (PermissionUtils.verifyPermissions(grantResults)){
                    if (pendingSmsStorageWithView != null) {
                        pendingSmsStorageWithView.performAction();
                    }
                }
                pendingSmsStorageWithView = null;

        }

    }

}
