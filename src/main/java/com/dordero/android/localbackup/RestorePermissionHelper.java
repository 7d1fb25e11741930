/*
 * Puts each restore, long-click and click action of WifiDriveListingActivity behind a runtime
 * permission check, using PermissionsDispatcher's PermissionUtils and GrantableRequest. Each of
 * the seventeen entry points tests its own permission array. When all of them are held, it calls
 * the matching activity method at once. Otherwise it stores a request object in a static pending
 * slot and asks the system under a request code of its own. onRequestPermissionsResult later maps
 * that code back to its slot, calls grant() only when every permission came back granted, and then
 * empties the slot; the entry point must therefore run first, since grant() replays only what it
 * stored.
 */
package com.dordero.android.localbackup;

import android.view.View;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Never instantiated; all state lives in static fields shared by every WifiDriveListingActivity
 * that calls in. A second request for the same action replaces the first one's pending slot before
 * the first result arrives.
 */
final class RestorePermissionHelper {
    /**
     * Request codes run from 46 through 62, one per entry point, so a system result can be traced
     * back to the action that asked for it. They must stay distinct from each other and from any
     * other code the activity passes to requestPermissions, or results would reach the wrong slot.
     */
    private static final int REQUEST_CALLLISTONCONTACTSLISTNER = 46;

    private static final int REQUEST_CALLLISTONCALENDARLISTNER = 47;

    private static final int REQUEST_CALLLISTONSMSLISTNER = 48;

    private static final int REQUEST_CALLLISTONCALLLOGSLISTNER = 49;

    private static final int REQUEST_CALLLISTONLISTNER = 50;

    /**
     * Code 51 belongs to restoreOther, the only restore action that checks the full
     * nine-permission set.
     */
    private static final int REQUEST_CALLLIST = 51;

    /**
     * Codes 52 through 57 serve the six long-click entry points, whose requests also carry the
     * pressed View.
     */
    private static final int REQUEST_CALLLISTONLONGCLICKCONTACTSLISTNER = 52;

    private static final int REQUEST_CALLLISTONLONGCLICKCALENDARLISTNER = 53;

    private static final int REQUEST_CALLLISTONLONGCLICKSMSLISTNER = 54;

    private static final int REQUEST_CALLLISTONLONGCLICKCALLLOGSLISTNER = 55;

    private static final int REQUEST_CALLLISTONLONGCLICKLISTNERPOVAM = 56;

    private static final int REQUEST_CALLLISTONLONGCLICKLISTNERFORDEVICEFOLDERS = 57;

    /**
     * Codes 58 through 62 serve the five click entry points, which carry a View and a folder flag
     * but no file path.
     */
    private static final int REQUEST_LISTONCONTACTSLISTNER = 58;

    private static final int REQUEST_LISTONCALENDARLISTNER = 59;

    private static final int REQUEST_LISTONSMSLISTNER = 60;

    private static final int REQUEST_LISTONCALLLOGSLISTNER = 61;

    private static final int REQUEST_LISTONLISTNERPOVAM = 62;

    /**
     * Pending slots, one per request code, each holding the GrantableRequest whose grant() replays
     * its action. An entry point fills a slot only when a permission is missing. The matching
     * result case empties it after deciding whether to grant, unless the below-23 SDK guard
     * returns first.
     */
    private static GrantableRequest PENDING_CALLLISTONCONTACTSLISTNER;

    private static GrantableRequest PENDING_CALLLISTONCALENDARLISTNER;

    private static GrantableRequest PENDING_CALLLISTONSMSLISTNER;

    private static GrantableRequest PENDING_CALLLISTONCALLLOGSLISTNER;

    private static GrantableRequest PENDING_CALLLISTONLISTNER;

    private static GrantableRequest PENDING_CALLLIST;

    private static GrantableRequest PENDING_CALLLISTONLONGCLICKCONTACTSLISTNER;

    private static GrantableRequest PENDING_CALLLISTONLONGCLICKCALENDARLISTNER;

    private static GrantableRequest PENDING_CALLLISTONLONGCLICKSMSLISTNER;

    private static GrantableRequest PENDING_CALLLISTONLONGCLICKCALLLOGSLISTNER;

    private static GrantableRequest PENDING_CALLLISTONLONGCLICKLISTNERPOVAM;

    private static GrantableRequest PENDING_CALLLISTONLONGCLICKLISTNERFORDEVICEFOLDERS;

    /**
     * Click slots hold requests built from a View and a folder flag only.
     */
    private static GrantableRequest PENDING_LISTONCONTACTSLISTNER;

    private static GrantableRequest PENDING_LISTONCALENDARLISTNER;

    private static GrantableRequest PENDING_LISTONSMSLISTNER;

    private static GrantableRequest PENDING_LISTONCALLLOGSLISTNER;

    private static GrantableRequest PENDING_LISTONLISTNERPOVAM;

    /**
     * Permission sets pair the data type's read/write permissions with external storage read and
     * write. hasSelfPermissions needs every entry, so one missing entry makes the whole array be
     * requested. For example, contacts restore checks four permissions; if only
     * WRITE_EXTERNAL_STORAGE is absent, all four still go to requestPermissions under code 46.
     */
    private static final String[] PERMISSION_CALLLISTONCONTACTSLISTNER = new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_CALLLISTONCALENDARLISTNER = new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * SMS sets list READ_SMS alone with no write counterpart, so they have three entries instead
     * of four.
     */
    private static final String[] PERMISSION_CALLLISTONSMSLISTNER = new String[]{"android.permission.READ_SMS", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_CALLLISTONCALLLOGSLISTNER = new String[]{"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Storage-only set of two entries, used by restoreStorageItem.
     */
    private static final String[] PERMISSION_CALLLISTONLISTNER = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Union of every type-specific permission plus storage, nine entries, used by restoreOther. If
     * any single type is denied, the action waits on the dialog.
     */
    private static final String[] PERMISSION_CALLLIST = new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR", "android.permission.READ_SMS", "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_CALLLISTONLONGCLICKCONTACTSLISTNER = new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_CALLLISTONLONGCLICKCALENDARLISTNER = new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_CALLLISTONLONGCLICKSMSLISTNER = new String[]{"android.permission.READ_SMS", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_CALLLISTONLONGCLICKCALLLOGSLISTNER = new String[]{"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Storage-only set for the long-click path, the same two entries as the restore and click
     * storage sets.
     */
    private static final String[] PERMISSION_CALLLISTONLONGCLICKLISTNERPOVAM = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Same nine entries as PERMISSION_CALLLIST, kept as its own array so the long-click action has
     * its own code and slot.
     */
    private static final String[] PERMISSION_CALLLISTONLONGCLICKLISTNERFORDEVICEFOLDERS = new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR", "android.permission.READ_SMS", "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_LISTONCONTACTSLISTNER = new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_LISTONCALENDARLISTNER = new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_LISTONSMSLISTNER = new String[]{"android.permission.READ_SMS", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_LISTONCALLLOGSLISTNER = new String[]{"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Storage-only set for onStorageItemClick.
     */
    private static final String[] PERMISSION_LISTONLISTNERPOVAM = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Private constructor; callers use the static methods only.
     */
    private RestorePermissionHelper() {
    }

    /**
     * Restore path for a contacts item. If any of the four permissions is missing, it stores
     * filePath and isFolder in a pending request and asks under code 46. onRestoreRequested then
     * runs later from grant(), or not at all if the user declines. With everything already held,
     * it calls onRestoreRequested at once, so callers must be ready for either an immediate or a
     * deferred call.
     */
    static void restoreContacts(WifiDriveListingActivity target, String filePath, boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONCONTACTSLISTNER)) {
            // The slot must be filled before requestPermissions, because the result case can only
            // replay what the slot holds. An unanswered earlier contacts request is overwritten
            // here.
            PENDING_CALLLISTONCONTACTSLISTNER = new CallListOnContactsListnerPermissionRequest(target, filePath, isFolder);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONCONTACTSLISTNER,
                REQUEST_CALLLISTONCONTACTSLISTNER);
        } else {
            target.onRestoreRequested(filePath,isFolder);
        }
    }

    /**
     * Calendar restore: checks the four calendar and storage permissions, requests them under code
     * 47, and ends in onRestoreConfirmed either now or after a full grant.
     */
    static void restoreCalendar(WifiDriveListingActivity target,
        String filePath, boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONCALENDARLISTNER)) {
            PENDING_CALLLISTONCALENDARLISTNER = new CallListOnCalendarListnerPermissionRequest(target, filePath, isFolder);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONCALENDARLISTNER,
                REQUEST_CALLLISTONCALENDARLISTNER);
        } else {
            target.onRestoreConfirmed(filePath,isFolder);
        }
    }

    /**
     * SMS restore: checks the three-entry SMS set under code 48 and leads to onRestoreAllowed with
     * the same filePath and isFolder.
     */
    static void restoreSms(WifiDriveListingActivity target, String filePath,
        boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONSMSLISTNER)) {
            PENDING_CALLLISTONSMSLISTNER = new CallListOnSMSListnerPermissionRequest(target, filePath, isFolder);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONSMSLISTNER,
                REQUEST_CALLLISTONSMSLISTNER);
        } else {
            target.onRestoreAllowed(filePath, isFolder);
        }
    }

    /**
     * Call log restore: checks the call log read/write pair plus storage under code 49, and leads
     * to onRestoreGranted.
     */
    static void restoreCallLogs(WifiDriveListingActivity target,
        String filePath, boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONCALLLOGSLISTNER)) {
            PENDING_CALLLISTONCALLLOGSLISTNER = new CallListOnCallLogsListnerPermissionRequest(target, filePath, isFolder);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONCALLLOGSLISTNER,
                REQUEST_CALLLISTONCALLLOGSLISTNER);
        } else {
            target.onRestoreGranted(filePath,isFolder);
        }
    }

    /**
     * Storage item restore: only the two storage permissions are needed. Code 50 is used when
     * either is missing, and onRestoreApproved is the action.
     */
    static void restoreStorageItem(WifiDriveListingActivity target, String filePath,
        boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLISTNER)) {
            PENDING_CALLLISTONLISTNER = new CallListOnListnerPermissionRequest(target, filePath, isFolder);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONLISTNER,
                REQUEST_CALLLISTONLISTNER);
        } else {
            target.onRestoreApproved(filePath,isFolder);
        }
    }

    /**
     * Restore for items that may touch every data type: all nine permissions must be held. For
     * example, with contacts, calendar and storage granted but READ_SMS missing,
     * hasSelfPermissions is false, so the request goes out under code 51 and onRestoreAccepted
     * waits for a full grant.
     */
    static void restoreOther(WifiDriveListingActivity target, String filePath, boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLIST)) {
            PENDING_CALLLIST = new CallListPermissionRequest(target, filePath, isFolder);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLLIST, REQUEST_CALLLIST);
        } else {
            target.onRestoreAccepted(filePath,isFolder);
        }
    }

    /**
     * Long-click on a contacts item: same check as restoreContacts, but the request also keeps the
     * pressed View so onSelectRequested receives it after a grant under code 52.
     */
    static void onContactsLongClick(WifiDriveListingActivity target,
        String filePath, View oView, boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLONGCLICKCONTACTSLISTNER)) {
            PENDING_CALLLISTONLONGCLICKCONTACTSLISTNER = new CallListOnLongClickContactsListnerPermissionRequest(target, filePath, oView, isFolder);
            ActivityCompat.requestPermissions(target,
                PERMISSION_CALLLISTONLONGCLICKCONTACTSLISTNER,
                REQUEST_CALLLISTONLONGCLICKCONTACTSLISTNER);
        } else {
            target.onSelectRequested(filePath, oView,isFolder);
        }
    }

    /**
     * Long-click on a calendar item: the calendar set under code 53, leading to onSelectConfirmed
     * with path, View and folder flag.
     */
    static void onCalendarLongClick(WifiDriveListingActivity target,
        String filePath, View oView, boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLONGCLICKCALENDARLISTNER)) {
            PENDING_CALLLISTONLONGCLICKCALENDARLISTNER = new CallListOnLongClickCalendarListnerPermissionRequest(target, filePath, oView, isFolder);
            ActivityCompat.requestPermissions(target,
                PERMISSION_CALLLISTONLONGCLICKCALENDARLISTNER,
                REQUEST_CALLLISTONLONGCLICKCALENDARLISTNER);
        } else {
            target.onSelectConfirmed(filePath, oView,isFolder);
        }
    }

    /**
     * Long-click on an SMS item: the three-entry SMS set under code 54, leading to
     * onSelectAllowed.
     */
    static void onSmsLongClick(WifiDriveListingActivity target,
        String filePath, View oView, boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLONGCLICKSMSLISTNER)) {
            PENDING_CALLLISTONLONGCLICKSMSLISTNER = new CallListOnLongClickSMSListnerPermissionRequest(target, filePath, oView, isFolder);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONLONGCLICKSMSLISTNER,
                REQUEST_CALLLISTONLONGCLICKSMSLISTNER);
        } else {
            target.onSelectAllowed(filePath, oView,isFolder);
        }
    }

    /**
     * Long-click on a call log item: the call log set under code 55, leading to onSelectGranted.
     */
    static void onCallLogsLongClick(WifiDriveListingActivity target,
        String filePath, View oView, boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLONGCLICKCALLLOGSLISTNER)) {
            PENDING_CALLLISTONLONGCLICKCALLLOGSLISTNER = new CallListOnLongClickCallLogsListnerPermissionRequest(target, filePath, oView, isFolder);
            ActivityCompat.requestPermissions(target,
                PERMISSION_CALLLISTONLONGCLICKCALLLOGSLISTNER,
                REQUEST_CALLLISTONLONGCLICKCALLLOGSLISTNER);
        } else {
            target.onSelectGranted(filePath, oView,isFolder);
        }
    }

    /**
     * Long-click on a storage item: only the two storage permissions, code 56, leading to
     * onSelectApproved.
     */
    static void onStorageItemLongClick(WifiDriveListingActivity target,
        String filePath, View oView, boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLONGCLICKLISTNERPOVAM)) {
            PENDING_CALLLISTONLONGCLICKLISTNERPOVAM = new CallListOnLongClickListnerPOVAMPermissionRequest(target, filePath, oView, isFolder);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONLONGCLICKLISTNERPOVAM,
                REQUEST_CALLLISTONLONGCLICKLISTNERPOVAM);
        } else {
            target.onSelectApproved(filePath, oView, isFolder);
        }
    }

    /**
     * Long-click on any other item: the full nine-permission set under code 57, so any missing
     * type holds back onSelectAccepted.
     */
    static void onOtherLongClick(WifiDriveListingActivity target,
        String filePath, View oView, boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLONGCLICKLISTNERFORDEVICEFOLDERS)) {
            PENDING_CALLLISTONLONGCLICKLISTNERFORDEVICEFOLDERS = new CallListOnLongClickListnerForDeviceFoldersPermissionRequest(target, filePath, oView, isFolder);
            ActivityCompat.requestPermissions(target,
                PERMISSION_CALLLISTONLONGCLICKLISTNERFORDEVICEFOLDERS,
                REQUEST_CALLLISTONLONGCLICKLISTNERFORDEVICEFOLDERS);
        } else {
            target.onSelectAccepted(filePath, oView, isFolder);
        }
    }

    /**
     * Click on a contacts entry. It carries no file path, only the View and folder flag, which
     * reach onItemChecked now or after a grant under code 58.
     */
    static void onContactsClick(WifiDriveListingActivity target, View oView,
        boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_LISTONCONTACTSLISTNER)) {
            PENDING_LISTONCONTACTSLISTNER = new ListOnContactsListnerPermissionRequest(target, oView, isFolder);
            ActivityCompat.requestPermissions(target, PERMISSION_LISTONCONTACTSLISTNER,
                REQUEST_LISTONCONTACTSLISTNER);
        } else {
            target.onItemChecked(oView, isFolder);
        }
    }

    /**
     * Click on a calendar entry: the calendar set under code 59, leading to onItemToggled.
     */
    static void onCalendarClick(WifiDriveListingActivity target, View oView,
        boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_LISTONCALENDARLISTNER)) {
            PENDING_LISTONCALENDARLISTNER = new ListOnCalendarListnerPermissionRequest(target, oView, isFolder);
            ActivityCompat.requestPermissions(target, PERMISSION_LISTONCALENDARLISTNER,
                REQUEST_LISTONCALENDARLISTNER);
        } else {
            target.onItemToggled(oView,isFolder);
        }
    }

    /**
     * Click on an SMS entry: the three-entry SMS set under code 60, leading to
     * onItemSelectChanged.
     */
    static void onSmsClick(WifiDriveListingActivity target, View oView,
        boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_LISTONSMSLISTNER)) {
            PENDING_LISTONSMSLISTNER = new ListOnSMSListnerPermissionRequest(target, oView, isFolder);
            ActivityCompat.requestPermissions(target, PERMISSION_LISTONSMSLISTNER,
                REQUEST_LISTONSMSLISTNER);
        } else {
            target.onItemSelectChanged(oView, isFolder);
        }
    }

    /**
     * Click on a call log entry: the call log set under code 61, leading to onItemMarked.
     */
    static void onCallLogsClick(WifiDriveListingActivity target, View oView,
        boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_LISTONCALLLOGSLISTNER)) {
            PENDING_LISTONCALLLOGSLISTNER = new ListOnCallLogsListnerPermissionRequest(target, oView, isFolder);
            ActivityCompat.requestPermissions(target, PERMISSION_LISTONCALLLOGSLISTNER,
                REQUEST_LISTONCALLLOGSLISTNER);
        } else {
            target.onItemMarked(oView,isFolder);
        }
    }

    /**
     * Click on a storage entry: only the two storage permissions, code 62, leading to
     * onItemCheckChanged.
     */
    static void onStorageItemClick(WifiDriveListingActivity target, View oView, boolean isFolder) {
        if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_LISTONLISTNERPOVAM)) {
            PENDING_LISTONLISTNERPOVAM = new ListOnListnerPOVAMPermissionRequest(target, oView, isFolder);
            ActivityCompat.requestPermissions(target, PERMISSION_LISTONLISTNERPOVAM,
                REQUEST_LISTONLISTNERPOVAM);
        } else {
            target.onItemCheckChanged(oView, isFolder);
        }
    }

    /**
     * Result router; the caller passes the requestCode and grantResults it received from the
     * system. Every case takes the same three steps: the below-23 SDK guard, grant on full
     * success, then clearing the slot. Codes outside 46 to 62 reach default and leave every slot
     * untouched.
     */
    static void onRequestPermissionsResult(WifiDriveListingActivity target, int requestCode,
        int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALLLISTONCONTACTSLISTNER:
                // For apps targeting below API 23, the grant results may not match the real
                // permission state, so the real state is checked again. If anything is missing,
                // the method returns at once without granting and without clearing this slot.
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONCONTACTSLISTNER)) {
                    return;
                }
                // verifyPermissions is true only when grantResults is non-empty and every entry is
                // PERMISSION_GRANTED. Results of {0, 0, 0, -1} for the four contacts permissions
                // fail, so onRestoreRequested is skipped. An empty array, as from an interrupted
                // dialog, fails too.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // The null check covers a result that arrives with no stored request, such as
                    // a repeat result for code 46 after the slot was already cleared.
                    if (PENDING_CALLLISTONCONTACTSLISTNER != null) {
                        PENDING_CALLLISTONCONTACTSLISTNER.grant();
                    }
                }
                // Cleared whether or not the grant happened, so the stored path and flag are
                // released and a repeated result for this code does nothing.
                PENDING_CALLLISTONCONTACTSLISTNER = null;
                break;
            // Calendar restore result; the same steps as code 46, replaying onRestoreConfirmed on
            // a full grant.
            case REQUEST_CALLLISTONCALENDARLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONCALENDARLISTNER)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLLISTONCALENDARLISTNER != null) {
                        PENDING_CALLLISTONCALENDARLISTNER.grant();
                    }
                }
                PENDING_CALLLISTONCALENDARLISTNER = null;
                break;
            // SMS restore result; grantResults has three entries here, and all must be granted
            // before onRestoreAllowed runs.
            case REQUEST_CALLLISTONSMSLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONSMSLISTNER)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLLISTONSMSLISTNER != null) {
                        PENDING_CALLLISTONSMSLISTNER.grant();
                    }
                }
                PENDING_CALLLISTONSMSLISTNER = null;
                break;
            // Call log restore result; on a full grant the stored request calls onRestoreGranted.
            case REQUEST_CALLLISTONCALLLOGSLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONCALLLOGSLISTNER)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLLISTONCALLLOGSLISTNER != null) {
                        PENDING_CALLLISTONCALLLOGSLISTNER.grant();
                    }
                }
                PENDING_CALLLISTONCALLLOGSLISTNER = null;
                break;
            // Storage restore result; only the two storage entries are judged before
            // onRestoreApproved.
            case REQUEST_CALLLISTONLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLISTNER)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLLISTONLISTNER != null) {
                        PENDING_CALLLISTONLISTNER.grant();
                    }
                }
                PENDING_CALLLISTONLISTNER = null;
                break;
            // Result for restoreOther; all nine entries must be granted, so a single denial drops
            // the request.
            case REQUEST_CALLLIST:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLIST)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLLIST != null) {
                        PENDING_CALLLIST.grant();
                    }
                }
                PENDING_CALLLIST = null;
                break;
            // Contacts long-click result; the stored request replays onSelectRequested with the
            // View it captured.
            case REQUEST_CALLLISTONLONGCLICKCONTACTSLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLONGCLICKCONTACTSLISTNER)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLLISTONLONGCLICKCONTACTSLISTNER != null) {
                        PENDING_CALLLISTONLONGCLICKCONTACTSLISTNER.grant();
                    }
                }
                PENDING_CALLLISTONLONGCLICKCONTACTSLISTNER = null;
                break;
            // Calendar long-click result, replaying onSelectConfirmed.
            case REQUEST_CALLLISTONLONGCLICKCALENDARLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLONGCLICKCALENDARLISTNER)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLLISTONLONGCLICKCALENDARLISTNER != null) {
                        PENDING_CALLLISTONLONGCLICKCALENDARLISTNER.grant();
                    }
                }
                PENDING_CALLLISTONLONGCLICKCALENDARLISTNER = null;
                break;
            // SMS long-click result, replaying onSelectAllowed.
            case REQUEST_CALLLISTONLONGCLICKSMSLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLONGCLICKSMSLISTNER)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLLISTONLONGCLICKSMSLISTNER != null) {
                        PENDING_CALLLISTONLONGCLICKSMSLISTNER.grant();
                    }
                }
                PENDING_CALLLISTONLONGCLICKSMSLISTNER = null;
                break;
            // Call log long-click result, replaying onSelectGranted.
            case REQUEST_CALLLISTONLONGCLICKCALLLOGSLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLONGCLICKCALLLOGSLISTNER)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLLISTONLONGCLICKCALLLOGSLISTNER != null) {
                        PENDING_CALLLISTONLONGCLICKCALLLOGSLISTNER.grant();
                    }
                }
                PENDING_CALLLISTONLONGCLICKCALLLOGSLISTNER = null;
                break;
            // Storage long-click result, replaying onSelectApproved on a full grant of the two
            // storage entries.
            case REQUEST_CALLLISTONLONGCLICKLISTNERPOVAM:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLONGCLICKLISTNERPOVAM)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLLISTONLONGCLICKLISTNERPOVAM != null) {
                        PENDING_CALLLISTONLONGCLICKLISTNERPOVAM.grant();
                    }
                }
                PENDING_CALLLISTONLONGCLICKLISTNERPOVAM = null;
                break;
            // Long-click result for other items; all nine entries must be granted before
            // onSelectAccepted runs.
            case REQUEST_CALLLISTONLONGCLICKLISTNERFORDEVICEFOLDERS:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLISTONLONGCLICKLISTNERFORDEVICEFOLDERS)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLLISTONLONGCLICKLISTNERFORDEVICEFOLDERS != null) {
                        PENDING_CALLLISTONLONGCLICKLISTNERFORDEVICEFOLDERS.grant();
                    }
                }
                PENDING_CALLLISTONLONGCLICKLISTNERFORDEVICEFOLDERS = null;
                break;
            // Contacts click result, replaying onItemChecked with the captured View and flag.
            case REQUEST_LISTONCONTACTSLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LISTONCONTACTSLISTNER)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_LISTONCONTACTSLISTNER != null) {
                        PENDING_LISTONCONTACTSLISTNER.grant();
                    }
                }
                PENDING_LISTONCONTACTSLISTNER = null;
                break;
            // Calendar click result, replaying onItemToggled.
            case REQUEST_LISTONCALENDARLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LISTONCALENDARLISTNER)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_LISTONCALENDARLISTNER != null) {
                        PENDING_LISTONCALENDARLISTNER.grant();
                    }
                }
                PENDING_LISTONCALENDARLISTNER = null;
                break;
            // SMS click result, replaying onItemSelectChanged.
            case REQUEST_LISTONSMSLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LISTONSMSLISTNER)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_LISTONSMSLISTNER != null) {
                        PENDING_LISTONSMSLISTNER.grant();
                    }
                }
                PENDING_LISTONSMSLISTNER = null;
                break;
            // Call log click result, replaying onItemMarked.
            case REQUEST_LISTONCALLLOGSLISTNER:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LISTONCALLLOGSLISTNER)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_LISTONCALLLOGSLISTNER != null) {
                        PENDING_LISTONCALLLOGSLISTNER.grant();
                    }
                }
                PENDING_LISTONCALLLOGSLISTNER = null;
                break;
            // Storage click result, replaying onItemCheckChanged.
            case REQUEST_LISTONLISTNERPOVAM:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LISTONLISTNERPOVAM)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_LISTONLISTNERPOVAM != null) {
                        PENDING_LISTONLISTNERPOVAM.grant();
                    }
                }
                PENDING_LISTONLISTNERPOVAM = null;
                break;
            // Unknown codes are ignored, so results meant for other requests leave these slots as
            // they were.
            default:
                break;
        }
    }

    /**
     * Deferred contacts restore. It captures filePath and isFolder when permissions are requested,
     * so grant() can call onRestoreRequested with the same arguments after the dialog closes.
     */
    private static final class CallListOnContactsListnerPermissionRequest implements GrantableRequest {
        private final String filePath;
        private final boolean isFolder;
        /**
         * Weak so that the static pending slot does not keep a finished activity alive. Once the
         * activity is collected, proceed() and grant() both do nothing.
         */
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private CallListOnContactsListnerPermissionRequest(WifiDriveListingActivity target, String filePath, boolean isFolder) {
            // Raw WeakReference construction; the field's declared type still makes get() return
            // WifiDriveListingActivity.
            this.weakTarget = new WeakReference(target);
            this.filePath = filePath;
            this.isFolder = isFolder;
        }

        /**
         * Sends the same permission array and code 46 again, so its answer returns through the
         * same case and slot.
         */
        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONCONTACTSLISTNER,
                    REQUEST_CALLLISTONCONTACTSLISTNER);
            }
        }

        /**
         * Takes no action, so a cancelled request leaves the activity uncalled.
         */
        public void cancel() {
        }

        /**
         * Reached from onRequestPermissionsResult only after every permission was granted. The
         * null check skips the call if the activity has been collected in the meantime.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onRestoreRequested(this.filePath, this.isFolder);
            }
        }
    }

    /**
     * Deferred calendar restore; holds the path and flag for onRestoreConfirmed and asks again
     * under code 47 from proceed().
     */
    private static final class CallListOnCalendarListnerPermissionRequest implements GrantableRequest {
        private final String filePath;
        private final boolean isFolder;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private CallListOnCalendarListnerPermissionRequest(WifiDriveListingActivity target, String filePath, boolean isFolder) {
            this.weakTarget = new WeakReference(target);
            this.filePath = filePath;
            this.isFolder = isFolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONCALENDARLISTNER,
                    REQUEST_CALLLISTONCALENDARLISTNER);
            }
        }

        public void cancel() {
        }

        /**
         * Runs only after a full grant of the calendar set; skipped if the weak activity reference
         * has been cleared.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onRestoreConfirmed(this.filePath, this.isFolder);
            }
        }
    }

    /**
     * Deferred SMS restore; proceed() asks again for the three-entry set under code 48.
     */
    private static final class CallListOnSMSListnerPermissionRequest implements GrantableRequest {
        private final String filePath;
        private final boolean isFolder;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private CallListOnSMSListnerPermissionRequest(WifiDriveListingActivity target, String filePath, boolean isFolder) {
            this.weakTarget = new WeakReference(target);
            this.filePath = filePath;
            this.isFolder = isFolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONSMSLISTNER,
                    REQUEST_CALLLISTONSMSLISTNER);
            }
        }

        public void cancel() {
        }

        /**
         * Replays onRestoreAllowed with the arguments captured at request time, if the activity is
         * still reachable.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onRestoreAllowed(this.filePath, this.isFolder);
            }
        }
    }

    /**
     * Deferred call log restore tied to code 49 and onRestoreGranted.
     */
    private static final class CallListOnCallLogsListnerPermissionRequest implements GrantableRequest {
        private final String filePath;
        private final boolean isFolder;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private CallListOnCallLogsListnerPermissionRequest(WifiDriveListingActivity target, String filePath, boolean isFolder) {
            this.weakTarget = new WeakReference(target);
            this.filePath = filePath;
            this.isFolder = isFolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONCALLLOGSLISTNER,
                    REQUEST_CALLLISTONCALLLOGSLISTNER);
            }
        }

        public void cancel() {
        }

        /**
         * Calls onRestoreGranted only while the weak reference still resolves.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onRestoreGranted(this.filePath, this.isFolder);
            }
        }
    }

    /**
     * Deferred storage item restore tied to code 50; only the two storage permissions are
     * involved.
     */
    private static final class CallListOnListnerPermissionRequest implements GrantableRequest {
        private final String filePath;
        private final boolean isFolder;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private CallListOnListnerPermissionRequest(WifiDriveListingActivity target, String filePath, boolean isFolder) {
            this.weakTarget = new WeakReference(target);
            this.filePath = filePath;
            this.isFolder = isFolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONLISTNER,
                    REQUEST_CALLLISTONLISTNER);
            }
        }

        public void cancel() {
        }

        /**
         * Replays onRestoreApproved with the stored path and folder flag.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onRestoreApproved(this.filePath, this.isFolder);
            }
        }
    }

    /**
     * Deferred restore for other items; proceed() asks again for all nine permissions under code
     * 51.
     */
    private static final class CallListPermissionRequest implements GrantableRequest {
        private final String filePath;
        private final boolean isFolder;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private CallListPermissionRequest(WifiDriveListingActivity target, String filePath, boolean isFolder) {
            this.weakTarget = new WeakReference(target);
            this.filePath = filePath;
            this.isFolder = isFolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CALLLIST, REQUEST_CALLLIST);
            }
        }

        public void cancel() {
        }

        /**
         * Replays onRestoreAccepted once the full nine-permission set has been granted.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onRestoreAccepted(this.filePath, this.isFolder);
            }
        }
    }

    /**
     * Deferred contacts long-click; unlike the restore requests, it also holds the pressed View.
     */
    private static final class CallListOnLongClickContactsListnerPermissionRequest implements GrantableRequest {
        private final String filePath;
        private final boolean isFolder;
        /**
         * Held strongly, unlike the activity, and passed unchanged to onSelectRequested.
         */
        private final View oView;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private CallListOnLongClickContactsListnerPermissionRequest(WifiDriveListingActivity target, String filePath, View oView, boolean isFolder) {
            this.weakTarget = new WeakReference(target);
            this.filePath = filePath;
            this.oView = oView;
            this.isFolder = isFolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONLONGCLICKCONTACTSLISTNER,
                    REQUEST_CALLLISTONLONGCLICKCONTACTSLISTNER);
            }
        }

        public void cancel() {
        }

        /**
         * Replays onSelectRequested with path, View and flag, if the activity is still reachable.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onSelectRequested(this.filePath, this.oView, this.isFolder);
            }
        }
    }

    /**
     * Deferred calendar long-click tied to code 53 and onSelectConfirmed.
     */
    private static final class CallListOnLongClickCalendarListnerPermissionRequest implements GrantableRequest {
        private final String filePath;
        private final boolean isFolder;
        private final View oView;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private CallListOnLongClickCalendarListnerPermissionRequest(WifiDriveListingActivity target, String filePath, View oView, boolean isFolder) {
            this.weakTarget = new WeakReference(target);
            this.filePath = filePath;
            this.oView = oView;
            this.isFolder = isFolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONLONGCLICKCALENDARLISTNER,
                    REQUEST_CALLLISTONLONGCLICKCALENDARLISTNER);
            }
        }

        public void cancel() {
        }

        /**
         * Calls onSelectConfirmed with the captured View only while the weak reference resolves.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onSelectConfirmed(this.filePath, this.oView,this.isFolder);
            }
        }
    }

    /**
     * Deferred SMS long-click tied to code 54 and the three-entry SMS set.
     */
    private static final class CallListOnLongClickSMSListnerPermissionRequest implements GrantableRequest {
        private final String filePath;
        private final boolean isFolder;
        private final View oView;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private CallListOnLongClickSMSListnerPermissionRequest(WifiDriveListingActivity target, String filePath, View oView, boolean isFolder) {
            this.weakTarget = new WeakReference(target);
            this.filePath = filePath;
            this.oView = oView;
            this.isFolder = isFolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONLONGCLICKSMSLISTNER,
                    REQUEST_CALLLISTONLONGCLICKSMSLISTNER);
            }
        }

        public void cancel() {
        }

        /**
         * Replays onSelectAllowed with the stored arguments.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onSelectAllowed(this.filePath, this.oView,this.isFolder);
            }
        }
    }

    /**
     * Deferred call log long-click tied to code 55 and onSelectGranted.
     */
    private static final class CallListOnLongClickCallLogsListnerPermissionRequest implements GrantableRequest {
        private final String filePath;
        private final boolean isFolder;
        private final View oView;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private CallListOnLongClickCallLogsListnerPermissionRequest(WifiDriveListingActivity target, String filePath, View oView, boolean isFolder) {
            this.weakTarget = new WeakReference(target);
            this.filePath = filePath;
            this.oView = oView;
            this.isFolder = isFolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONLONGCLICKCALLLOGSLISTNER,
                    REQUEST_CALLLISTONLONGCLICKCALLLOGSLISTNER);
            }
        }

        public void cancel() {
        }

        /**
         * Calls onSelectGranted if the activity has not been collected.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onSelectGranted(this.filePath, this.oView,this.isFolder);
            }
        }
    }

    /**
     * Deferred storage long-click tied to code 56; only storage permissions are involved.
     */
    private static final class CallListOnLongClickListnerPOVAMPermissionRequest implements GrantableRequest {
        private final String filePath;
        private final boolean isFolder;
        private final View oView;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private CallListOnLongClickListnerPOVAMPermissionRequest(WifiDriveListingActivity target, String filePath, View oView, boolean isFolder) {
            this.weakTarget = new WeakReference(target);
            this.filePath = filePath;
            this.oView = oView;
            this.isFolder = isFolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONLONGCLICKLISTNERPOVAM,
                    REQUEST_CALLLISTONLONGCLICKLISTNERPOVAM);
            }
        }

        public void cancel() {
        }

        /**
         * Replays onSelectApproved with the stored path, View and flag.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onSelectApproved(this.filePath, this.oView,this.isFolder);
            }
        }
    }

    /**
     * Deferred long-click for other items; proceed() asks again for all nine permissions under
     * code 57.
     */
    private static final class CallListOnLongClickListnerForDeviceFoldersPermissionRequest implements GrantableRequest {
        private final String filePath;
        private final boolean isFolder;
        private final View oView;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private CallListOnLongClickListnerForDeviceFoldersPermissionRequest(WifiDriveListingActivity target, String filePath, View oView, boolean isFolder) {
            this.weakTarget = new WeakReference(target);
            this.filePath = filePath;
            this.oView = oView;
            this.isFolder = isFolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CALLLISTONLONGCLICKLISTNERFORDEVICEFOLDERS,
                    REQUEST_CALLLISTONLONGCLICKLISTNERFORDEVICEFOLDERS);
            }
        }

        public void cancel() {
        }

        /**
         * Replays onSelectAccepted once every one of the nine permissions is granted.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onSelectAccepted(this.filePath, this.oView,this.isFolder);
            }
        }
    }

    /**
     * Deferred contacts click. It has no file path; only the View and the isfolder flag are kept
     * for onItemChecked.
     */
    private static final class ListOnContactsListnerPermissionRequest implements GrantableRequest {
        private final boolean isfolder;
        private final View oView;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private ListOnContactsListnerPermissionRequest(WifiDriveListingActivity target, View oView, boolean isfolder) {
            this.weakTarget = new WeakReference(target);
            this.oView = oView;
            this.isfolder = isfolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_LISTONCONTACTSLISTNER,
                    REQUEST_LISTONCONTACTSLISTNER);
            }
        }

        public void cancel() {
        }

        /**
         * Calls onItemChecked with the captured View and flag, if the activity is still reachable.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onItemChecked(this.oView,this.isfolder);
            }
        }
    }

    /**
     * Deferred calendar click tied to code 59 and onItemToggled.
     */
    private static final class ListOnCalendarListnerPermissionRequest implements GrantableRequest {
        private final boolean isfolder;
        private final View oView;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private ListOnCalendarListnerPermissionRequest(WifiDriveListingActivity target, View oView, boolean isfolder) {
            this.weakTarget = new WeakReference(target);
            this.oView = oView;
            this.isfolder = isfolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_LISTONCALENDARLISTNER,
                    REQUEST_LISTONCALENDARLISTNER);
            }
        }

        public void cancel() {
        }

        /**
         * Replays onItemToggled with the stored View and flag.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onItemToggled(this.oView,this.isfolder);
            }
        }
    }

    /**
     * Deferred SMS click tied to code 60 and the three-entry SMS set.
     */
    private static final class ListOnSMSListnerPermissionRequest implements GrantableRequest {
        private final boolean isfolder;
        private final View oView;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private ListOnSMSListnerPermissionRequest(WifiDriveListingActivity target, View oView, boolean isfolder) {
            this.weakTarget = new WeakReference(target);
            this.oView = oView;
            this.isfolder = isfolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_LISTONSMSLISTNER,
                    REQUEST_LISTONSMSLISTNER);
            }
        }

        public void cancel() {
        }

        /**
         * Replays onItemSelectChanged if the weak reference still resolves.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onItemSelectChanged(this.oView, this.isfolder);
            }
        }
    }

    /**
     * Deferred call log click tied to code 61 and onItemMarked.
     */
    private static final class ListOnCallLogsListnerPermissionRequest implements GrantableRequest {
        private final boolean isfolder;
        private final View oView;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private ListOnCallLogsListnerPermissionRequest(WifiDriveListingActivity target, View oView, boolean isfolder) {
            this.weakTarget = new WeakReference(target);
            this.oView = oView;
            this.isfolder = isfolder;
        }

        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_LISTONCALLLOGSLISTNER,
                    REQUEST_LISTONCALLLOGSLISTNER);
            }
        }

        public void cancel() {
        }

        /**
         * Calls onItemMarked with the View and flag captured at click time.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onItemMarked(this.oView,this.isfolder);
            }
        }
    }

    /**
     * Deferred storage click tied to code 62; only the two storage permissions are involved.
     */
    private static final class ListOnListnerPOVAMPermissionRequest implements GrantableRequest {
        private final boolean isfolder;
        private final View oView;
        private final WeakReference<WifiDriveListingActivity> weakTarget;

        private ListOnListnerPOVAMPermissionRequest(WifiDriveListingActivity target, View oView, boolean isfolder) {
            this.weakTarget = new WeakReference(target);
            this.oView = oView;
            this.isfolder = isfolder;
        }

        /**
         * Sends the storage-only array again under code 62, so the answer returns to
         * PENDING_LISTONLISTNERPOVAM's case.
         */
        public void proceed() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_LISTONLISTNERPOVAM,
                    REQUEST_LISTONLISTNERPOVAM);
            }
        }

        public void cancel() {
        }

        /**
         * Replays onItemCheckChanged after a full grant, if the activity has not been collected.
         */
        public void grant() {
            WifiDriveListingActivity target = this.weakTarget.get();
            if (target != null) {
                target.onItemCheckChanged(this.oView, this.isfolder);
            }
        }
    }
}
