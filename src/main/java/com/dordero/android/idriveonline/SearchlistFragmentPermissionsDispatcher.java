/*
 * Gates four fragment actions (callContactsActivity, callCalendarActivity, callLogsActivity and
 * callSMSActivity) behind Android runtime permission checks, using the PermissionsDispatcher
 * library's helpers. Each WithCheck method runs its action at once when every listed permission is
 * held. Otherwise it saves the call's arguments in a GrantableRequest kept in a static field and
 * asks the fragment to request the permissions under a fixed request code. The fragment's
 * permission result must then be passed to onRequestPermissionsResult, which matches the code,
 * replays the saved call if every result was granted, and clears the pending field.
 */
package com.dordero.android.idriveonline;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Holds only static state and static methods; every method takes the fragment to act on as its
 * target argument.
 */
final class SearchlistFragmentPermissionsDispatcher {

    /**
     * Every entry must be held before callContactsActivity runs. The same array is used for the
     * check, the request and the result check, so adding an entry here changes all three.
     */
    private static final String[] PERMISSION_CALLCONTACTSACTIVITY = new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Used as a switch case label in onRequestPermissionsResult, so the four codes must stay
     * distinct constants.
     */
    private static final int REQUEST_CALLCONTACTSACTIVITY = 23;
    /**
     * Holds the deferred contacts call between requestPermissions and the result callback. Because
     * it is static, it is shared by all fragment instances, and a second unanswered request
     * overwrites the first.
     */
    private static GrantableRequest PENDING_CALLCONTACTSACTIVITY;

    /**
     * Calendar read and write, plus the same storage pair as the other three arrays.
     */
    private static final String[] PERMISSION_CALLCALENDARACTIVITY = new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_CALLCALENDARACTIVITY = 24;
    /**
     * Pending calendar call, set only when the check fails and cleared by the matching result.
     */
    private static GrantableRequest PENDING_CALLCALENDARACTIVITY;

    /**
     * Call log read and write, plus storage read and write.
     */
    private static final String[] PERMISSION_CALLLOGSACTIVITY = new String[]{"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_CALLLOGSACTIVITY = 25;
    private static GrantableRequest PENDING_CALLLOGSACTIVITY;

    /**
     * Only READ_SMS is requested for SMS, with no write permission, beside the storage pair.
     */
    private static final String[] PERMISSION_CALLSMSACTIVITY = new String[]{"android.permission.READ_SMS", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_CALLSMSACTIVITY = 26;
    /**
     * Pending SMS call, replaced on each failed check and reset in the result handler.
     */
    private static GrantableRequest PENDING_CALLSMSACTIVITY;

    /**
     * Private, so the class cannot be instantiated.
     */
    private SearchlistFragmentPermissionsDispatcher() { }

    /**
     * Either calls the action directly or defers it. For example, if contacts read and write are
     * granted but storage write is not, hasSelfPermissions fails and all four permissions are
     * requested again, not just the missing one.
     */
    static void callContactsActivityWithCheck(SearchlistFragment target, String strSelected, String path_dedup, boolean isRootPhoneFolder, boolean isMyPhoneFolder, String deviceID) {
        // The activity supplies the context for the permission check; the request itself is made
        // through the fragment.
        FragmentActivity activity = target.getActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_CALLCONTACTSACTIVITY)) {
            target.callContactsActivity(strSelected, path_dedup, isRootPhoneFolder, isMyPhoneFolder, deviceID);
        } else {
            // Arguments are captured before the system dialog appears, because the result arrives
            // later through a separate callback that carries only the code and results.
            PENDING_CALLCONTACTSACTIVITY = new SearchlistFragmentCallContactsActivityPermissionRequest(target, strSelected, path_dedup, isRootPhoneFolder, isMyPhoneFolder, deviceID);
            // Results arrive at the fragment, which has to forward them to
            // onRequestPermissionsResult here with this code for the saved call to run.
            target.requestPermissions(PERMISSION_CALLCONTACTSACTIVITY, REQUEST_CALLCONTACTSACTIVITY);
        }
    }

    /**
     * Same flow as the contacts method, using the calendar permission set and code.
     */
    static void callCalendarActivityWithCheck(SearchlistFragment target, String strSelected, String path_dedup, boolean isRootPhoneFolder, boolean isMyPhoneFolder, String deviceID) {
        FragmentActivity activity = target.getActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_CALLCALENDARACTIVITY)) {
            target.callCalendarActivity(strSelected, path_dedup, isRootPhoneFolder, isMyPhoneFolder, deviceID);
        } else {
            PENDING_CALLCALENDARACTIVITY = new SearchlistFragmentCallCalendarActivityPermissionRequest(target, strSelected, path_dedup, isRootPhoneFolder, isMyPhoneFolder, deviceID);
            target.requestPermissions(PERMISSION_CALLCALENDARACTIVITY, REQUEST_CALLCALENDARACTIVITY);
        }
    }

    /**
     * Same flow, using the call log permission set and code.
     */
    static void callLogsActivityWithCheck(SearchlistFragment target, String strSelected, String path_dedup, boolean isRootPhoneFolder, boolean isMyPhoneFolder, String deviceID) {
        FragmentActivity activity = target.getActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_CALLLOGSACTIVITY)) {
            target.callLogsActivity(strSelected, path_dedup, isRootPhoneFolder, isMyPhoneFolder, deviceID);
        } else {
            PENDING_CALLLOGSACTIVITY = new SearchlistFragmentCallLogsActivityPermissionRequest(target, strSelected, path_dedup, isRootPhoneFolder, isMyPhoneFolder, deviceID);
            target.requestPermissions(PERMISSION_CALLLOGSACTIVITY, REQUEST_CALLLOGSACTIVITY);
        }
    }

    /**
     * Same flow, using the SMS permission set and code.
     */
    static void callSMSActivityWithCheck(SearchlistFragment target, String strSelected, String path_dedup, boolean isRootPhoneFolder, boolean isMyPhoneFolder, String deviceID) {
        FragmentActivity activity = target.getActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_CALLSMSACTIVITY)) {
            target.callSMSActivity(strSelected, path_dedup, isRootPhoneFolder, isMyPhoneFolder, deviceID);
        } else {
            PENDING_CALLSMSACTIVITY = new SearchlistFragmentCallSMSActivityPermissionRequest(target, strSelected, path_dedup, isRootPhoneFolder, isMyPhoneFolder, deviceID);
            target.requestPermissions(PERMISSION_CALLSMSACTIVITY, REQUEST_CALLSMSACTIVITY);
        }
    }

    /**
     * Routes a permission result by request code to the matching pending request. Only the
     * requestCode and grantResults are used; the permission names come from this class's own
     * arrays.
     */
    static void onRequestPermissionsResult(SearchlistFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALLCONTACTSACTIVITY:
                // When the app targets an SDK below 23 and the permissions are still not held, the
                // method returns before the pending field is cleared, so the stale request stays
                // stored until it is overwritten.
                if ((target.getActivity().getApplicationInfo().targetSdkVersion < 23)
                        && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLCONTACTSACTIVITY)) {
                    return;
                }
                // verifyPermissions requires each result to be granted. For example, results of
                // granted, denied, granted, granted give false, so nothing runs.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // The field can be null when no request is pending.
                    if (PENDING_CALLCONTACTSACTIVITY != null) {
                        PENDING_CALLCONTACTSACTIVITY.grant();
                    }
                }
                // Cleared after both a grant and a denial, so a later result with the same code
                // cannot replay old arguments. A denial runs nothing and calls no cancel.
                PENDING_CALLCONTACTSACTIVITY = null;
                break;
            case REQUEST_CALLCALENDARACTIVITY:
                if ((target.getActivity().getApplicationInfo().targetSdkVersion < 23)
                        && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLCALENDARACTIVITY)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLCALENDARACTIVITY != null) {
                        PENDING_CALLCALENDARACTIVITY.grant();
                    }
                }
                // Same reset as the contacts case, for the calendar request.
                PENDING_CALLCALENDARACTIVITY = null;
                break;
            case REQUEST_CALLLOGSACTIVITY:
                if ((target.getActivity().getApplicationInfo().targetSdkVersion < 23)
                        && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLLOGSACTIVITY)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLLOGSACTIVITY != null) {
                        PENDING_CALLLOGSACTIVITY.grant();
                    }
                }
                // Reset for the call log request on both outcomes.
                PENDING_CALLLOGSACTIVITY = null;
                break;
            case REQUEST_CALLSMSACTIVITY:
                if ((target.getActivity().getApplicationInfo().targetSdkVersion < 23)
                        && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLSMSACTIVITY)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLSMSACTIVITY != null) {
                        PENDING_CALLSMSACTIVITY.grant();
                    }
                }
                // Reset for the SMS request on both outcomes.
                PENDING_CALLSMSACTIVITY = null;
                break;
            // Codes other than 23 to 26 are ignored, and the pending fields are left untouched.
            default:
                break;
        }
    }

    /**
     * Deferred contacts call. It stores the five arguments from callContactsActivityWithCheck so
     * that grant can replay them unchanged.
     */
    private static final class SearchlistFragmentCallContactsActivityPermissionRequest implements GrantableRequest {

        /**
         * Held weakly so the static pending field does not keep a destroyed fragment alive. If the
         * fragment has been collected, proceed and grant do nothing.
         */
        private final WeakReference<SearchlistFragment> weakTarget;

        private final String strSelected;
        private final String path_dedup;
        private final boolean isRootPhoneFolder;
        private final boolean isMyPhoneFolder;
        private final String deviceID;

        /**
         * Only the fragment is wrapped in a weak reference; the other arguments are stored as
         * passed.
         */
        private SearchlistFragmentCallContactsActivityPermissionRequest(SearchlistFragment target, String strSelected, String path_dedup, boolean isRootPhoneFolder, boolean isMyPhoneFolder, String deviceID) {
            this.weakTarget = new WeakReference<>(target);
            this.strSelected = strSelected;
            this.path_dedup = path_dedup;
            this.isRootPhoneFolder = isRootPhoneFolder;
            this.isMyPhoneFolder = isMyPhoneFolder;
            this.deviceID = deviceID;
        }

        /**
         * Re-issues the same permission request under the same code. Nothing in this class calls
         * it.
         */
        @Override
        public void proceed() {
            SearchlistFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.requestPermissions(PERMISSION_CALLCONTACTSACTIVITY, REQUEST_CALLCONTACTSACTIVITY);
        }

        /**
         * Invoked from onRequestPermissionsResult only after every result was granted.
         */
        @Override
        public void grant() {
            SearchlistFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.callContactsActivity(strSelected, path_dedup, isRootPhoneFolder, isMyPhoneFolder, deviceID);
        }

        /**
         * Left empty; a denial in onRequestPermissionsResult does not reach this method.
         */
        @Override
        public void cancel() {

        }
    }

    /**
     * Deferred calendar call, storing the same five arguments for replay through
     * callCalendarActivity.
     */
    private static final class SearchlistFragmentCallCalendarActivityPermissionRequest implements GrantableRequest {

        /**
         * Weak link to the fragment, checked for null before each use.
         */
        private final WeakReference<SearchlistFragment> weakTarget;

        private final String strSelected;
        private final String path_dedup;
        private final boolean isRootPhoneFolder;
        private final boolean isMyPhoneFolder;
        private final String deviceID;

        private SearchlistFragmentCallCalendarActivityPermissionRequest(SearchlistFragment target, String strSelected, String path_dedup, boolean isRootPhoneFolder, boolean isMyPhoneFolder, String deviceID) {
            this.weakTarget = new WeakReference<>(target);
            this.strSelected = strSelected;
            this.path_dedup = path_dedup;
            this.isRootPhoneFolder = isRootPhoneFolder;
            this.isMyPhoneFolder = isMyPhoneFolder;
            this.deviceID = deviceID;
        }

        /**
         * Repeats the calendar request under code 24.
         */
        @Override
        public void proceed() {
            SearchlistFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.requestPermissions(PERMISSION_CALLCALENDARACTIVITY, REQUEST_CALLCALENDARACTIVITY);
        }

        /**
         * Replays the stored calendar call when the fragment is still reachable.
         */
        @Override
        public void grant() {
            SearchlistFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.callCalendarActivity(strSelected, path_dedup, isRootPhoneFolder, isMyPhoneFolder, deviceID);
        }

        @Override
        public void cancel() {

        }
    }

    /**
     * Deferred call log call, replayed through callLogsActivity.
     */
    private static final class SearchlistFragmentCallLogsActivityPermissionRequest implements GrantableRequest {

        private final WeakReference<SearchlistFragment> weakTarget;

        private final String strSelected;
        private final String path_dedup;
        private final boolean isRootPhoneFolder;
        private final boolean isMyPhoneFolder;
        private final String deviceID;

        private SearchlistFragmentCallLogsActivityPermissionRequest(SearchlistFragment target, String strSelected, String path_dedup, boolean isRootPhoneFolder, boolean isMyPhoneFolder, String deviceID) {
            this.weakTarget = new WeakReference<>(target);
            this.strSelected = strSelected;
            this.path_dedup = path_dedup;
            this.isRootPhoneFolder = isRootPhoneFolder;
            this.isMyPhoneFolder = isMyPhoneFolder;
            this.deviceID = deviceID;
        }

        /**
         * Repeats the call log request under code 25.
         */
        @Override
        public void proceed() {
            SearchlistFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.requestPermissions(PERMISSION_CALLLOGSACTIVITY, REQUEST_CALLLOGSACTIVITY);
        }

        /**
         * Replays the stored call log call if the fragment still exists.
         */
        @Override
        public void grant() {
            SearchlistFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.callLogsActivity(strSelected, path_dedup, isRootPhoneFolder, isMyPhoneFolder, deviceID);
        }

        @Override
        public void cancel() {

        }
    }

    /**
     * Deferred SMS call, replayed through callSMSActivity.
     */
    private static final class SearchlistFragmentCallSMSActivityPermissionRequest implements GrantableRequest {

        private final WeakReference<SearchlistFragment> weakTarget;

        private final String strSelected;
        private final String path_dedup;
        private final boolean isRootPhoneFolder;
        private final boolean isMyPhoneFolder;
        private final String deviceID;

        private SearchlistFragmentCallSMSActivityPermissionRequest(SearchlistFragment target, String strSelected, String path_dedup, boolean isRootPhoneFolder, boolean isMyPhoneFolder, String deviceID) {
            this.weakTarget = new WeakReference<>(target);
            this.strSelected = strSelected;
            this.path_dedup = path_dedup;
            this.isRootPhoneFolder = isRootPhoneFolder;
            this.isMyPhoneFolder = isMyPhoneFolder;
            this.deviceID = deviceID;
        }

        /**
         * Repeats the SMS request under code 26.
         */
        @Override
        public void proceed() {
            SearchlistFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.requestPermissions(PERMISSION_CALLSMSACTIVITY, REQUEST_CALLSMSACTIVITY);
        }

        /**
         * Replays the stored SMS call if the fragment still exists.
         */
        @Override
        public void grant() {
            SearchlistFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.callSMSActivity(strSelected, path_dedup, isRootPhoneFolder, isMyPhoneFolder, deviceID);
        }

        /**
         * Empty, like the other three cancel methods.
         */
        @Override
        public void cancel() {

        }
    }
}
