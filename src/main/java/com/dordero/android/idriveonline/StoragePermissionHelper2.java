/*
 * Runs file actions for FileListFragment only once the two external-storage permissions are held;
 * otherwise it asks for them. Each request method runs the fragment action at once when both are
 * granted. If not, it requests them with its own code: 11 save, 12 read, 13 export, 14 upload, 15
 * open. onPermissionsResult maps the code back to the action and runs it only when every
 * permission was granted. Save and export take arguments, so these are parked in static callbacks
 * until the result arrives. Those callbacks hold the fragment only weakly.
 */
package com.dordero.android.idriveonline;

import java.lang.ref.WeakReference;

import listeners.PermissionCallback;
import permissions.dispatcher.PermissionUtils;

final class StoragePermissionHelper2 {
    /**
     * All five arrays currently hold the same two permissions, kept apart per action.
     */
    private static final String[] savePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    private static final String[] readPermissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    private static final String[] exportPermissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    private static final String[] uploadPermissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    private static final String[] openPermissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };

    /**
     * One slot per action: a second save request made before the first result arrives replaces the
     * first, so only the latest arguments are used.
     */
    private static PermissionCallback pendingSaveCallback;
    private static PermissionCallback pendingExportCallback;

    static void requestOpen(FileListFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.requireActivity(), openPermissions)) {
            fragment.performOpen();
        } else {
            fragment.requestPermissions(openPermissions, 15);
        }
    }

    static void requestSave(FileListFragment fragment, String path, String fileName,
                            String ext, String raw, String isChrome) {
        if (PermissionUtils.hasSelfPermissions(fragment.requireActivity(), savePermissions)) {
            fragment.performSave(path, fileName, ext, raw, isChrome);
        } else {
            // The arguments must outlive the permission dialog, so they are stored here and used
            // in onPermissionsResult under code 11.
            pendingSaveCallback = new SavePermissionCallback(fragment, path, fileName,
                    ext, raw, isChrome);
            // Permission not granted, request permission from user
            fragment.requestPermissions(savePermissions, 11);
        }
    }

    static void requestRead(FileListFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.requireActivity(), readPermissions)) {
            fragment.performRead();
        } else {
            // Permission not granted, request permission from user
            fragment.requestPermissions(readPermissions, 12);
        }
    }

    static void requestExport(FileListFragment fragment, String path, String fileName,
                              String ext, String raw) {
        if (PermissionUtils.hasSelfPermissions(fragment.requireActivity(), exportPermissions)) {
            fragment.performExport(path, fileName, ext, raw);
        } else {
            pendingExportCallback = new ExportPermissionCallback(fragment, path, fileName,
                    ext, raw);
            // Permission not granted, request permission from user
            fragment.requestPermissions(exportPermissions, 13);
        }
    }

    static void requestUpload(FileListFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.requireActivity(), uploadPermissions)) {
            fragment.performUpload();
        } else {
            // Permission not granted, request permission from user
            fragment.requestPermissions(uploadPermissions, 14);
        }
    }

    /**
     * Called with the code and grant results of a permission request. Read, upload and open call
     * the fragment directly. Save and export go through their pending callback, which is cleared
     * whether or not the grant succeeded so stale arguments are never reused. Codes other than 11
     * to 15 are ignored.
     */
    static void onPermissionsResult(FileListFragment fragment, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 11: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingSaveCallback != null) {
                        pendingSaveCallback.grant();
                    }
                }
                pendingSaveCallback = null;
                break;
            }
            case 12: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    fragment.performRead();
                }
                break;
            }
            case 13: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingExportCallback != null) {
                        pendingExportCallback.grant();
                    }
                }
                pendingExportCallback = null;
                break;
            }
            case 14: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    fragment.performUpload();
                }
                break;
            }
            case 15: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    fragment.performOpen();
                }
                break;
            }
        }
    }

    /**
     * Holds the five performSave arguments in the order they were given. The fragment is held
     * weakly, so a fragment destroyed while the dialog is open is skipped rather than kept alive.
     */
    private static final class SavePermissionCallback implements PermissionCallback {
        private final String firstValue;
        private final String secondValue;
        private final String thirdValue;
        private final String fourthValue;
        private final String fifthValue;
        private final WeakReference<FileListFragment> fragmentRef;

        private SavePermissionCallback(FileListFragment fragment, String first, String second,
                                       String third, String fourth, String fifth) {
            fragmentRef = new WeakReference<>(fragment);
            firstValue = first;
            secondValue = second;
            thirdValue = third;
            fourthValue = fourth;
            fifthValue = fifth;
        }

        @Override
        public void grant() {
            FileListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.performSave(firstValue, secondValue, thirdValue, fourthValue, fifthValue);
        }

        @Override
        public void proceed() {
            FileListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.requestPermissions(savePermissions, 11);
        }
    }

    /**
     * Same pattern as SavePermissionCallback, holding the four arguments of performExport.
     */
    private static final class ExportPermissionCallback implements PermissionCallback {
        private final String firstValue;
        private final String secondValue;
        private final String thirdValue;
        private final String fourthValue;
        private final WeakReference<FileListFragment> fragmentRef;

        private ExportPermissionCallback(FileListFragment fragment, String first, String second,
                                         String third, String fourth) {
            fragmentRef = new WeakReference<>(fragment);
            firstValue = first;
            secondValue = second;
            thirdValue = third;
            fourthValue = fourth;
        }

        @Override
        public void grant() {
            FileListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.performExport(firstValue, secondValue, thirdValue, fourthValue);
        }

        @Override
        public void proceed() {
            FileListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.requestPermissions(exportPermissions, 13);
        }
    }

}
