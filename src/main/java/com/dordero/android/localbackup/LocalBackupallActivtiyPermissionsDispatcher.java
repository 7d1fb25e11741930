/*
 * Gates the activity's backup-selection actions behind Android runtime permissions, using the
 * PermissionsDispatcher library helpers. Each *WithCheck method runs its action at once when every
 * permission in its array is already held. Otherwise it asks the system with its own request code,
 * and the activity must forward its onRequestPermissionsResult here so the matching case can run
 * the action after a full grant. Actions that take arguments park them in a static PENDING_*
 * request object between the ask and the result. Selectall and DefaultSelection carry no arguments
 * and are called again directly; they also offer a rationale first through
 * showRationaleForContact, passing a request whose proceed() asks again.
 */
package com.dordero.android.localbackup;

import android.view.View;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LocalBackupallActivtiyPermissionsDispatcher {
    /**
     * Storage pair for checkbox clicks. The same two entries appear in
     * PERMISSION_CALLLISTONLISTNER, but each array has its own request code, so their results are
     * routed separately.
     */
    private static final String[] PERMISSION_ONCHECKBOXCLICK = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Request codes 35 to 42 differ for each action. onRequestPermissionsResult tells the actions
     * apart by these values alone, so any new action needs an unused code.
     */
    private static final int REQUEST_ONCHECKBOXCLICK = 35;
    /**
     * Holds at most one parked checkbox click. A second click before the result replaces the
     * first, so only the latest Type is replayed on grant.
     */
    private static GrantableRequest PENDING_ONCHECKBOXCLICK;
    /**
     * Nine permissions covering contacts, calendar, SMS, call log and storage, all of which must
     * be granted before Selectall runs. The list is identical to PERMISSION_DEFAULTSELECTION.
     */
    private static final String[] PERMISSION_SELECTALL = new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR", "android.permission.READ_SMS", "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_SELECTALL = 36;
    private static final String[] PERMISSION_DEFAULTSELECTION = new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR", "android.permission.READ_SMS", "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_DEFAULTSELECTION = 37;
    private static final String[] PERMISSION_CALLLISTONLISTNER = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_CALLLISTONLISTNER = 38;
    /**
     * The list-listener pending fields follow the same single-slot rule: each is set just before
     * the system request and set to null when its code comes back.
     */
    private static GrantableRequest PENDING_CALLLISTONLISTNER;
    private static final String[] PERMISSION_CALLLISTONCONTACTSLISTNER = new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};
    private static final int REQUEST_CALLLISTONCONTACTSLISTNER = 39;
    private static GrantableRequest PENDING_CALLLISTONCONTACTSLISTNER;
    private static final String[] PERMISSION_CALLLISTONCALENDARLISTNER = new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};
    private static final int REQUEST_CALLLISTONCALENDARLISTNER = 40;
    private static GrantableRequest PENDING_CALLLISTONCALENDARLISTNER;
    /**
     * A single permission, so the SMS path needs only READ_SMS, while its siblings each need a
     * read/write pair.
     */
    private static final String[] PERMISSION_CALLLISTONSMSLISTNER = new String[]{"android.permission.READ_SMS"};
    private static final int REQUEST_CALLLISTONSMSLISTNER = 41;
    private static GrantableRequest PENDING_CALLLISTONSMSLISTNER;
    private static final String[] PERMISSION_CALLLISTONCALLLOGSLISTNER = new String[]{"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG"};
    private static final int REQUEST_CALLLISTONCALLLOGSLISTNER = 42;
    private static GrantableRequest PENDING_CALLLISTONCALLLOGSLISTNER;

    /**
     * There is no rationale branch here. When storage access is missing, the system dialog is
     * shown directly and Type is kept for replay.
     */
    static void onCheckboxClickWithCheck(LocalBackupallActivtiy target, String Type) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONCHECKBOXCLICK)) {
            target.onCheckboxClick(Type);
            return;
        }
        // This must be stored before requestPermissions, because the result handler finds it only
        // through this static field.
        PENDING_ONCHECKBOXCLICK = new LocalBackupallActivtiyPermissionsDispatcher.OnCheckboxClickPermissionRequest(target, Type);
        ActivityCompat.requestPermissions(target, PERMISSION_ONCHECKBOXCLICK, REQUEST_ONCHECKBOXCLICK);
    }

    /**
     * There are three outcomes. If all nine permissions are held, Selectall runs now. If the
     * system says a rationale should be shown, the activity gets a SelectallPermissionRequest and
     * decides when to call proceed(). Otherwise the system dialog opens with code 36. Nothing is
     * parked, because Selectall takes no arguments.
     */
    static void SelectallWithCheck(LocalBackupallActivtiy target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SELECTALL)) {
            target.Selectall();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SELECTALL)) {
            target.showRationaleForContact(new LocalBackupallActivtiyPermissionsDispatcher.SelectallPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SELECTALL, REQUEST_SELECTALL);
        }

    }

    /**
     * Same flow and the same nine permissions as SelectallWithCheck, but with code 37, so the
     * result handler knows to run DefaultSelection rather than Selectall.
     */
    static void DefaultSelectionWithCheck(LocalBackupallActivtiy target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_DEFAULTSELECTION)) {
            target.DefaultSelection();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DEFAULTSELECTION)) {
            target.showRationaleForContact(new LocalBackupallActivtiyPermissionsDispatcher.DefaultSelectionPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_DEFAULTSELECTION, REQUEST_DEFAULTSELECTION);
        }

    }

    /**
     * Example: a tap at position 3 without storage access stores (target, view, 3) and asks with
     * code 38. When that result arrives fully granted, grant() calls callListOnListner(view, 3).
     */
    static void callListOnListnerWithCheck(LocalBackupallActivtiy target, View view, int position) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLISTNER)) {
            target.callListOnListner(view, position);
        } else {
            PENDING_CALLLISTONLISTNER = new LocalBackupallActivtiyPermissionsDispatcher.CallListOnListnerPermissionRequest(target, view, position);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONLISTNER, REQUEST_CALLLISTONLISTNER);
        }
    }

    /**
     * Contacts variant, with code 39 and only the two contacts permissions.
     */
    static void callListOnContactsListnerWithCheck(LocalBackupallActivtiy target, View view, int position) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONCONTACTSLISTNER)) {
            target.callListOnContactsListner(view, position);
        } else {
            PENDING_CALLLISTONCONTACTSLISTNER = new LocalBackupallActivtiyPermissionsDispatcher.CallListOnContactsListnerPermissionRequest(target, view, position);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONCONTACTSLISTNER, REQUEST_CALLLISTONCONTACTSLISTNER);
        }
    }

    static void callListOnCalendarListnerWithCheck(LocalBackupallActivtiy target, View view, int position) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONCALENDARLISTNER)) {
            target.callListOnCalendarListner(view, position);
        } else {
            PENDING_CALLLISTONCALENDARLISTNER = new LocalBackupallActivtiyPermissionsDispatcher.CallListOnCalendarListnerPermissionRequest(target, view, position);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONCALENDARLISTNER, REQUEST_CALLLISTONCALENDARLISTNER);
        }
    }

    /**
     * SMS variant, with code 41.
     */
    static void callListOnSMSListnerWithCheck(LocalBackupallActivtiy target, View view, int position) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONSMSLISTNER)) {
            target.callListOnSMSListner(view, position);
        } else {
            PENDING_CALLLISTONSMSLISTNER = new LocalBackupallActivtiyPermissionsDispatcher.CallListOnSMSListnerPermissionRequest(target, view, position);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONSMSLISTNER, REQUEST_CALLLISTONSMSLISTNER);
        }
    }

    /**
     * Call-log variant, with code 42.
     */
    static void callListOnCallLogsListnerWithCheck(LocalBackupallActivtiy target, View view, int position) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONCALLLOGSLISTNER)) {
            target.callListOnCallLogsListner(view, position);
        } else {
            PENDING_CALLLISTONCALLLOGSLISTNER = new LocalBackupallActivtiyPermissionsDispatcher.CallListOnCallLogsListnerPermissionRequest(target, view, position);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONCALLLOGSLISTNER, REQUEST_CALLLISTONCALLLOGSLISTNER);
        }
    }

    /**
     * Called with the request code the system returns. Codes not listed here fall through the
     * switch with no effect. PermissionUtils.verifyPermissions treats an empty grantResults array
     * as not granted, so no action runs in that case.
     */
    static void onRequestPermissionsResult(LocalBackupallActivtiy target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_ONCHECKBOXCLICK:
                // For apps targeting below API 23, grantResults is not consulted. The permissions
                // are checked directly and, if they are absent, the method returns before the
                // pending request is set to null.
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_ONCHECKBOXCLICK)) {
                    return;
                }

                // The action runs only when every entry in grantResults is granted and a request
                // is parked. On denial, the parked arguments are discarded without any call.
                if (PermissionUtils.verifyPermissions(grantResults) && PENDING_ONCHECKBOXCLICK != null) {
                    PENDING_ONCHECKBOXCLICK.grant();
                }

                // Cleared whether the request was granted or denied, so a later result for code 35
                // cannot replay an old click.
                PENDING_ONCHECKBOXCLICK = null;
                break;
            case REQUEST_SELECTALL:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SELECTALL)) {
                    return;
                }

                // Selectall is called directly on target, because no arguments were parked for it.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.Selectall();
                }
                break;
            case REQUEST_DEFAULTSELECTION:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_DEFAULTSELECTION)) {
                    return;
                }

                // Same as the Selectall case, but for code 37.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.DefaultSelection();
                }
                break;
            case REQUEST_CALLLISTONLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLISTNER)) {
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults) && PENDING_CALLLISTONLISTNER != null) {
                    PENDING_CALLLISTONLISTNER.grant();
                }

                // Cleared on every outcome, as in the checkbox case.
                PENDING_CALLLISTONLISTNER = null;
                break;
            case REQUEST_CALLLISTONCONTACTSLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONCONTACTSLISTNER)) {
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults) && PENDING_CALLLISTONCONTACTSLISTNER != null) {
                    PENDING_CALLLISTONCONTACTSLISTNER.grant();
                }

                PENDING_CALLLISTONCONTACTSLISTNER = null;
                break;
            case REQUEST_CALLLISTONCALENDARLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONCALENDARLISTNER)) {
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults) && PENDING_CALLLISTONCALENDARLISTNER != null) {
                    PENDING_CALLLISTONCALENDARLISTNER.grant();
                }

                PENDING_CALLLISTONCALENDARLISTNER = null;
                break;
            case REQUEST_CALLLISTONSMSLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONSMSLISTNER)) {
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults) && PENDING_CALLLISTONSMSLISTNER != null) {
                    PENDING_CALLLISTONSMSLISTNER.grant();
                }

                PENDING_CALLLISTONSMSLISTNER = null;
                break;
            case REQUEST_CALLLISTONCALLLOGSLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONCALLLOGSLISTNER)) {
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults) && PENDING_CALLLISTONCALLLOGSLISTNER != null) {
                    PENDING_CALLLISTONCALLLOGSLISTNER.grant();
                }

                // This is the last case, so no break is needed.
                PENDING_CALLLISTONCALLLOGSLISTNER = null;
        }

    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private LocalBackupallActivtiyPermissionsDispatcher() {
    }

    /**
     * Captures the arguments of a call-log list tap so they can be replayed once the permissions
     * are granted. The activity is held through a WeakReference, so a parked request does not keep
     * a finished activity reachable. If the activity has been collected, proceed() and grant()
     * return without doing anything.
     */
    private static final class CallListOnCallLogsListnerPermissionRequest implements GrantableRequest {
        private final WeakReference<LocalBackupallActivtiy> weakTarget;
        private final View view;
        private final int position;

        private CallListOnCallLogsListnerPermissionRequest(LocalBackupallActivtiy target, View view, int position) {
            this.weakTarget = new WeakReference<>(target);
            this.view = view;
            this.position = position;
        }

        /**
         * Sends the same system request again with code 42, so the result comes back through
         * onRequestPermissionsResult.
         */
        public void proceed() {
            LocalBackupallActivtiy target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, LocalBackupallActivtiyPermissionsDispatcher.PERMISSION_CALLLISTONCALLLOGSLISTNER, LocalBackupallActivtiyPermissionsDispatcher.REQUEST_CALLLISTONCALLLOGSLISTNER);
        }

        /**
         * Called by the result handler only after a full grant, with the view and position
         * captured at tap time.
         */
        public void grant() {
            LocalBackupallActivtiy target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.callListOnCallLogsListner(this.view, this.position);
        }

        /**
         * Empty, so declining triggers nothing. The pending field is cleared only by the result
         * handler.
         */
        public void cancel() {
        }
    }

    /**
     * Same shape as the call-log request, but it replays callListOnSMSListner and asks again with
     * code 41.
     */
    private static final class CallListOnSMSListnerPermissionRequest implements GrantableRequest {
        private final WeakReference<LocalBackupallActivtiy> weakTarget;
        private final View view;
        private final int position;

        private CallListOnSMSListnerPermissionRequest(LocalBackupallActivtiy target, View view, int position) {
            this.weakTarget = new WeakReference<>(target);
            this.view = view;
            this.position = position;
        }

        public void proceed() {
            LocalBackupallActivtiy target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, LocalBackupallActivtiyPermissionsDispatcher.PERMISSION_CALLLISTONSMSLISTNER, LocalBackupallActivtiyPermissionsDispatcher.REQUEST_CALLLISTONSMSLISTNER);
        }

        public void grant() {
            LocalBackupallActivtiy target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.callListOnSMSListner(this.view, this.position);
        }

        public void cancel() {
        }
    }

    /**
     * Calendar variant; it replays callListOnCalendarListner and asks again with code 40.
     */
    private static final class CallListOnCalendarListnerPermissionRequest implements GrantableRequest {
        private final WeakReference<LocalBackupallActivtiy> weakTarget;
        private final View view;
        private final int position;

        private CallListOnCalendarListnerPermissionRequest(LocalBackupallActivtiy target, View view, int position) {
            this.weakTarget = new WeakReference<>(target);
            this.view = view;
            this.position = position;
        }

        public void proceed() {
            LocalBackupallActivtiy target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, LocalBackupallActivtiyPermissionsDispatcher.PERMISSION_CALLLISTONCALENDARLISTNER, LocalBackupallActivtiyPermissionsDispatcher.REQUEST_CALLLISTONCALENDARLISTNER);
        }

        public void grant() {
            LocalBackupallActivtiy target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.callListOnCalendarListner(this.view, this.position);
        }

        public void cancel() {
        }
    }

    /**
     * Contacts variant; it replays callListOnContactsListner and asks again with code 39.
     */
    private static final class CallListOnContactsListnerPermissionRequest implements GrantableRequest {
        private final WeakReference<LocalBackupallActivtiy> weakTarget;
        private final View view;
        private final int position;

        private CallListOnContactsListnerPermissionRequest(LocalBackupallActivtiy target, View view, int position) {
            this.weakTarget = new WeakReference<>(target);
            this.view = view;
            this.position = position;
        }

        public void proceed() {
            LocalBackupallActivtiy target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, LocalBackupallActivtiyPermissionsDispatcher.PERMISSION_CALLLISTONCONTACTSLISTNER, LocalBackupallActivtiyPermissionsDispatcher.REQUEST_CALLLISTONCONTACTSLISTNER);
        }

        public void grant() {
            LocalBackupallActivtiy target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.callListOnContactsListner(this.view, this.position);
        }

        public void cancel() {
        }
    }

    /**
     * Storage variant; it replays callListOnListner and asks again with code 38.
     */
    private static final class CallListOnListnerPermissionRequest implements GrantableRequest {
        private final WeakReference<LocalBackupallActivtiy> weakTarget;
        private final View view;
        private final int position;

        private CallListOnListnerPermissionRequest(LocalBackupallActivtiy target, View view, int position) {
            this.weakTarget = new WeakReference<>(target);
            this.view = view;
            this.position = position;
        }

        public void proceed() {
            LocalBackupallActivtiy target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, LocalBackupallActivtiyPermissionsDispatcher.PERMISSION_CALLLISTONLISTNER, LocalBackupallActivtiyPermissionsDispatcher.REQUEST_CALLLISTONLISTNER);
        }

        public void grant() {
            LocalBackupallActivtiy target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.callListOnListner(this.view, this.position);
        }

        public void cancel() {
        }
    }

    /**
     * Passed to showRationaleForContact. It implements only PermissionRequest and has no grant(),
     * because after the system result the handler calls DefaultSelection on the activity itself.
     */
    private static final class DefaultSelectionPermissionRequest implements PermissionRequest {
        private final WeakReference<LocalBackupallActivtiy> weakTarget;

        private DefaultSelectionPermissionRequest(LocalBackupallActivtiy target) {
            this.weakTarget = new WeakReference<>(target);
        }

        /**
         * Called when the rationale is accepted. It asks again with code 37, so the outcome lands
         * in the DEFAULTSELECTION case.
         */
        public void proceed() {
            LocalBackupallActivtiy target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, LocalBackupallActivtiyPermissionsDispatcher.PERMISSION_DEFAULTSELECTION, LocalBackupallActivtiyPermissionsDispatcher.REQUEST_DEFAULTSELECTION);
        }

        /**
         * Empty, so dismissing the rationale sends no request and runs no action.
         */
        public void cancel() {
        }
    }

    /**
     * Rationale request for Selectall. proceed() asks with code 36, and the grant is handled in
     * the SELECTALL case.
     */
    private static final class SelectallPermissionRequest implements PermissionRequest {
        private final WeakReference<LocalBackupallActivtiy> weakTarget;

        private SelectallPermissionRequest(LocalBackupallActivtiy target) {
            this.weakTarget = new WeakReference<>(target);
        }

        public void proceed() {
            LocalBackupallActivtiy target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, LocalBackupallActivtiyPermissionsDispatcher.PERMISSION_SELECTALL, LocalBackupallActivtiyPermissionsDispatcher.REQUEST_SELECTALL);
        }

        public void cancel() {
        }
    }

    /**
     * Parks the checkbox Type string between the storage request and its result. grant() replays
     * onCheckboxClick with it, and proceed() asks again with code 35.
     */
    private static final class OnCheckboxClickPermissionRequest implements GrantableRequest {
        private final WeakReference<LocalBackupallActivtiy> weakTarget;
        private final String Type;

        private OnCheckboxClickPermissionRequest(LocalBackupallActivtiy target, String Type) {
            this.weakTarget = new WeakReference<>(target);
            this.Type = Type;
        }

        public void proceed() {
            LocalBackupallActivtiy target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, LocalBackupallActivtiyPermissionsDispatcher.PERMISSION_ONCHECKBOXCLICK, LocalBackupallActivtiyPermissionsDispatcher.REQUEST_ONCHECKBOXCLICK);
        }

        public void grant() {
            LocalBackupallActivtiy target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.onCheckboxClick(this.Type);
        }

        public void cancel() {
        }
    }
}
