/*
 * Gates five PagerFragment actions behind the external storage read and write permissions. Each
 * ...WithCheck method runs its action at once when both permissions are held, or else asks the
 * fragment to request them under that action's own request code. The two actions that take
 * arguments first park those arguments in a static pending request. The fragment must forward its
 * permission result to onRequestPermissionsResult, which matches the code and reruns the action
 * when every result is granted. For the parked cases it then clears the pending slot.
 */
package com.dordero.android.idriveonline;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class PagerFragmentPermissionsDispatcher {

    /**
     * One pending slot per action: a second call before the result arrives replaces the first
     * request's arguments.
     */
    private static GrantableRequest PENDING_CALLSHOWVERSIONDIALOG;

    private static GrantableRequest PENDING_CALLOPENFILE;

    /**
     * Codes 16 to 20 tell which action a permission result belongs to, so they must stay distinct.
     */
    private static final int REQUEST_EXPORT = 16;

    private static final int REQUEST_SAVE = 17;

    private static final int REQUEST_CALLSHOWDIALOG = 18;

    private static final int REQUEST_CALLOPENFILE = 19;

    private static final int REQUEST_CALLSHOWVERSIONDIALOG = 20;

    /**
     * Every action needs the same pair of storage permissions, and hasSelfPermissions requires all
     * entries of the array.
     */
    private static final String[] PERMISSION_EXPORT = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_SAVE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_CALLSHOWDIALOG = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_CALLOPENFILE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_CALLSHOWVERSIONDIALOG = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Holds only static helpers and is never instantiated.
     */
    private PagerFragmentPermissionsDispatcher() {
    }

    /**
     * There are no arguments to keep, so no pending request is stored, and the result handler
     * calls export() directly.
     */
    static void exportWithCheck(PagerFragment target) {
        FragmentActivity activity = target.getActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_EXPORT)) {
            target.export();
        } else {
            target.requestPermissions(PERMISSION_EXPORT, REQUEST_EXPORT);
        }
    }

    static void saveWithCheck(PagerFragment target) {
        FragmentActivity activity = target.getActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_SAVE)) {
            target.save();
        } else {
            target.requestPermissions(PERMISSION_SAVE, REQUEST_SAVE);
        }
    }

    static void callShowDialogWithCheck(PagerFragment target) {
        FragmentActivity activity = target.getActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_CALLSHOWDIALOG)) {
            target.callShowDialog();
        } else {
            target.requestPermissions(PERMISSION_CALLSHOWDIALOG, REQUEST_CALLSHOWDIALOG);
        }
    }

    static void callOpenFileWithCheck(PagerFragment target, String strFileName, String strFilePath, String strSelectedDrivePath, String strversion, String lmd) {
        FragmentActivity activity = target.getActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_CALLOPENFILE)) {
            target.callOpenFile(strFileName, strFilePath, strSelectedDrivePath, strversion, lmd);
        } else {
            // Saved before requesting because the arguments are needed again only once the result
            // arrives.
            PENDING_CALLOPENFILE = new CallOpenFilePermissionRequest(target, strFileName, strFilePath, strSelectedDrivePath, strversion, lmd);
            target.requestPermissions(PERMISSION_CALLOPENFILE, REQUEST_CALLOPENFILE);
        }
    }

    static void callShowVersionDialogWithCheck(PagerFragment target, String strFileName, String strFilePath, String strSelectedDrivePath, String lmd) {
        FragmentActivity activity = target.getActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_CALLSHOWVERSIONDIALOG)) {
            target.callShowVersionDialog(strFileName, strFilePath, strSelectedDrivePath, lmd);
        } else {
            PENDING_CALLSHOWVERSIONDIALOG = new CallShowVersionDialogPermissionRequest(target, strFileName, strFilePath, strSelectedDrivePath, lmd);
            target.requestPermissions(PERMISSION_CALLSHOWVERSIONDIALOG, REQUEST_CALLSHOWVERSIONDIALOG);
        }
    }

    /**
     * Example: callOpenFileWithCheck without the permissions stores a request and asks with code
     * 19. When the result for 19 arrives with every entry granted, grant() calls callOpenFile with
     * the five saved strings, and the slot is then set to null whether the permissions were
     * granted or denied. Request codes not listed here are ignored.
     */
    static void onRequestPermissionsResult(PagerFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXPORT:
                // For apps targeting below API 23, the current permission state is rechecked, and
                // if it is not held the handler returns before running anything.
                if ((target.getActivity().getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_EXPORT))) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.export();
                }
                break;
            case REQUEST_SAVE:
                if ((target.getActivity().getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SAVE))) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.save();
                }
                break;
            case REQUEST_CALLSHOWDIALOG:
                if ((target.getActivity().getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLSHOWDIALOG))) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.callShowDialog();
                }
                break;
            case REQUEST_CALLOPENFILE:
                // Returning here leaves PENDING_CALLOPENFILE set until a later result or call
                // replaces it.
                if ((target.getActivity().getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLOPENFILE))) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // Null when no call parked a request, for example after an earlier result
                    // already cleared the slot.
                    if (PENDING_CALLOPENFILE != null) {
                        PENDING_CALLOPENFILE.grant();
                    }
                }
                // Cleared on denial as well, so a later grant cannot run stale arguments.
                PENDING_CALLOPENFILE = null;
                break;
            case REQUEST_CALLSHOWVERSIONDIALOG:
                if ((target.getActivity().getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLSHOWVERSIONDIALOG))) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLSHOWVERSIONDIALOG != null) {
                        PENDING_CALLSHOWVERSIONDIALOG.grant();
                    }
                }
                // Cleared the same way as the open-file request.
                PENDING_CALLSHOWVERSIONDIALOG = null;
                break;
            default:
                break;
        }
    }

    /**
     * Holds the callOpenFile arguments until the permission result comes back; the fragment is
     * held weakly, so the parked request does not keep it in memory.
     */
    private static final class CallOpenFilePermissionRequest implements GrantableRequest {

        private final WeakReference<PagerFragment> weakTarget;

        private final String strFileName;
        private final String strFilePath;
        private final String strSelectedDrivePath;
        private final String strversion;
        private final String lmd;

        private CallOpenFilePermissionRequest(PagerFragment target, String strFileName, String strFilePath, String strSelectedDrivePath, String strversion, String lmd) {
            this.weakTarget = new WeakReference<>(target);
            this.strFileName = strFileName;
            this.strFilePath = strFilePath;
            this.strSelectedDrivePath = strSelectedDrivePath;
            this.strversion = strversion;
            this.lmd = lmd;
        }

        @Override
        public void proceed() {
            // If the fragment has been collected, there is nothing to request again.
            PagerFragment target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.requestPermissions(PERMISSION_CALLOPENFILE, REQUEST_CALLOPENFILE);
        }

        @Override
        public void grant() {
            // A collected fragment makes the grant do nothing; the saved arguments are then
            // dropped along with the slot.
            PagerFragment target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.callOpenFile(strFileName, strFilePath, strSelectedDrivePath, strversion, lmd);
        }

        /**
         * Nothing to undo on cancel; the arguments go away when the slot is cleared.
         */
        @Override
        public void cancel() {
        }
    }

    /**
     * Same scheme as CallOpenFilePermissionRequest, applied to callShowVersionDialog and without
     * the version argument.
     */
    private static final class CallShowVersionDialogPermissionRequest implements GrantableRequest {

        private final WeakReference<PagerFragment> weakTarget;

        private final String strFileName;
        private final String strFilePath;
        private final String strSelectedDrivePath;
        private final String lmd;

        private CallShowVersionDialogPermissionRequest(PagerFragment target, String strFileName, String strFilePath, String strSelectedDrivePath, String lmd) {
            this.weakTarget = new WeakReference<>(target);
            this.strFileName = strFileName;
            this.strFilePath = strFilePath;
            this.strSelectedDrivePath = strSelectedDrivePath;
            this.lmd = lmd;
        }

        @Override
        public void proceed() {
            PagerFragment target = weakTarget.get();
            if (target == null) {
                return;
            }
            // Asks again with the same code, so the result again reaches the
            // REQUEST_CALLSHOWVERSIONDIALOG branch.
            target.requestPermissions(PERMISSION_CALLSHOWVERSIONDIALOG, REQUEST_CALLSHOWVERSIONDIALOG);
        }

        @Override
        public void grant() {
            PagerFragment target = weakTarget.get();
            if (target == null) {
                return;
            }
            // Runs with the arguments captured when the permission was first found missing.
            target.callShowVersionDialog(strFileName, strFilePath, strSelectedDrivePath, lmd);
        }

        @Override
        public void cancel() {
        }
    }
}
