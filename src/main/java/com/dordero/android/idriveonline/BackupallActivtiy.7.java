package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.dordero.android.idriveonline.util.BackupAllAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;

import java.util.ArrayList;

/**
 * Backup screen where item types are picked for backup. It also acts on voice commands returned
 * through onActivityResult and can turn auto camera upload on or off.
 */
@SuppressLint("NewApi")
public class BackupallActivtiy extends IDriveActivity implements LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface {
    BackupAllAdapter oBackupAllAdapter;
    Button oSelectAll;
    ToggleButton oToggleButton;
    SchedulerSelective schedulerSelective;
    /**
     * Only results whose request code equals this value (1100) are treated as voice commands. The
     * onActivityResult parameter of the same name shadows this field, so the comparison must use
     * this.requestCode.
     */
    private int requestCode = 1100;
    /**
     * While true, the schedule voice command skips clearing the upload table rows for items 0
     * through 3.
     */
    Boolean isbackupnowclicked = false;

    /*
     * Handles the result of a voice command: maps the spoken phrase to a backup,
     * selection, auto camera upload or schedule action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Two preference files are used. The per-user file holds the Autocameraupload flag.
        // IDrivePrefFile holds the per-item check flags keyed "0" to "8", startautoupload and
        // schedulestatus. A change to one flag must be written to the file that other code reads
        // it from.
        SharedPreferences oPreferences_new = this.getApplicationContext().getSharedPreferences((Utility.getPreferenceNameWithUsername(this.getApplicationContext())), 0);
        final SharedPreferences.Editor edit = oPreferences_new.edit();
        SharedPreferences settings = this.getApplicationContext().getSharedPreferences("IDrivePrefFile", 0);
        final SharedPreferences.Editor editor = settings.edit();
        // Results for any other request code are left to the super call above.
        if (this.requestCode == requestCode) {
            // A non-OK result falls through to the SD card checks further down, so a cancelled
            // recognition shows nothing.
            if (resultCode == Activity.RESULT_OK && null != data) {
                ArrayList<String> text = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the top recognizer result is matched, and the list is assumed to hold at
                // least one entry.
                String audiocommand = text.get(0);
                // Phrases are matched case-insensitively, but only as whole strings. Extra words
                // or surrounding spaces fall through to the try-again toast at the end.
                if (audiocommand.equalsIgnoreCase("select all")) {
                    Selectall();
                    oSelectAll.setText(R.string.remove_all_button);
                } else if (audiocommand.equalsIgnoreCase("clear all")) {
                    DeselectAll();
                    oSelectAll.setText(R.string.select_all_button);
                } else if (audiocommand.equalsIgnoreCase("Backup Now") || audiocommand.equalsIgnoreCase("BackupNow") || audiocommand.equalsIgnoreCase("Back up Now")) {
                    backupNow();
                } else if (audiocommand.equalsIgnoreCase("Backup all") || audiocommand.equalsIgnoreCase("Backupall") || audiocommand.equalsIgnoreCase("Back up all")) {
                    // Keys "0" to "8" are item positions and values are type names, so putting an
                    // existing key again leaves the map unchanged. The Backup commands only fill
                    // this map and never write the IDrivePrefFile check flags.
                    oBackupAllAdapter.oCheckeditems.put("0", "Contacts");
                    oBackupAllAdapter.oCheckeditems.put("1", "Calendar");
                    oBackupAllAdapter.oCheckeditems.put("2", "Sms");
                    oBackupAllAdapter.oCheckeditems.put("3", "CallLogs");
                    oBackupAllAdapter.oCheckeditems.put("4", "Photos");
                    oBackupAllAdapter.oCheckeditems.put("5", "Videos");
                    oBackupAllAdapter.oCheckeditems.put("6", "Music");
                    oBackupAllAdapter.oCheckeditems.put("7", "Apps");
                    oBackupAllAdapter.oCheckeditems.put("8", "OtherFiles");

                    backupNow();
                } else if (audiocommand.equalsIgnoreCase("Backup contact") || audiocommand.equalsIgnoreCase("Backupcontact") || audiocommand.equalsIgnoreCase("Back up contact") || audiocommand.equalsIgnoreCase("Backup contacts") || audiocommand.equalsIgnoreCase("Backupcontacts") || audiocommand.equalsIgnoreCase("Back up contacts")) {
                    oBackupAllAdapter.oCheckeditems.put("0", "Contacts");
                    backupNow();
                } else if (audiocommand.equalsIgnoreCase("Select contact") || audiocommand.equalsIgnoreCase("Selectcontact") || audiocommand.equalsIgnoreCase("Select contacts") || audiocommand.equalsIgnoreCase("Selectcontacts")) {
                    // The Select commands persist the check flag under the same key as the map
                    // entry and then refresh the list. They do not start a backup.
                    oBackupAllAdapter.oCheckeditems.put("0", "Contacts");
                    editor.putBoolean("0", true);
                    editor.commit();
                    oBackupAllAdapter.notifyDataSetChanged();
                } else if (audiocommand.equalsIgnoreCase("Backup calendar") || audiocommand.equalsIgnoreCase("Backupcalendar") || audiocommand.equalsIgnoreCase("Back up calendar")) {
                    oBackupAllAdapter.oCheckeditems.put("1", "Calendar");
                    backupNow();
                } else if (audiocommand.equalsIgnoreCase("Select calendar") || audiocommand.equalsIgnoreCase("Selectcalendar")) {
                    oBackupAllAdapter.oCheckeditems.put("1", "Calendar");
                    editor.putBoolean("1", true);
                    editor.commit();
                    oBackupAllAdapter.notifyDataSetChanged();
                } else if (audiocommand.equalsIgnoreCase("Backup sms") || audiocommand.equalsIgnoreCase("Backupsms") || audiocommand.equalsIgnoreCase("Backup text") || audiocommand.equalsIgnoreCase("Back up s m s") || audiocommand.equalsIgnoreCase("Backuptext") || audiocommand.equalsIgnoreCase("Back up text") || audiocommand.equalsIgnoreCase("Back up sms")) {
                    oBackupAllAdapter.oCheckeditems.put("2", "Sms");
                    backupNow();
                } else if (audiocommand.equalsIgnoreCase("Select sms") || audiocommand.equalsIgnoreCase("Selectsms") || audiocommand.equalsIgnoreCase("Select s m s")) {
                    oBackupAllAdapter.oCheckeditems.put("2", "Sms");
                    editor.putBoolean("2", true);
                    editor.commit();
                    oBackupAllAdapter.notifyDataSetChanged();
                } else if (audiocommand.equalsIgnoreCase("Backup calllog") || audiocommand.equalsIgnoreCase("Backup calllogs") || audiocommand.equalsIgnoreCase("Back up call log") || audiocommand.equalsIgnoreCase("Backupcalllog") || audiocommand.equalsIgnoreCase("Back up calllog") || audiocommand.equalsIgnoreCase("Backupcalllogs") || audiocommand.equalsIgnoreCase("Back up call logs") || audiocommand.equalsIgnoreCase("Back up calllogs")) {
                    oBackupAllAdapter.oCheckeditems.put("3", "CallLogs");
                    backupNow();
                } else if (audiocommand.equalsIgnoreCase("Select calllog") || audiocommand.equalsIgnoreCase("Selectcalllog") || audiocommand.equalsIgnoreCase("Select calllogs") || audiocommand.equalsIgnoreCase("Selectcalllogs")) {
                    oBackupAllAdapter.oCheckeditems.put("3", "CallLogs");
                    editor.putBoolean("3", true);
                    editor.commit();
                    oBackupAllAdapter.notifyDataSetChanged();
                } else if (audiocommand.equalsIgnoreCase("Backup photo") || audiocommand.equalsIgnoreCase("Backupphoto") || audiocommand.equalsIgnoreCase("Backup photos") || audiocommand.equalsIgnoreCase("Back up photo") || audiocommand.equalsIgnoreCase("Backupphotos") || audiocommand.equalsIgnoreCase("Back up photos")) {
                    oBackupAllAdapter.oCheckeditems.put("4", "Photos");
                    backupNow();
                } else if (audiocommand.equalsIgnoreCase("Select photo") || audiocommand.equalsIgnoreCase("Selectphoto") || audiocommand.equalsIgnoreCase("Select photos") || audiocommand.equalsIgnoreCase("Selectphotos")) {
                    oBackupAllAdapter.oCheckeditems.put("4", "Photos");
                    editor.putBoolean("4", true);
                    editor.commit();
                    oBackupAllAdapter.notifyDataSetChanged();
                } else if (audiocommand.equalsIgnoreCase("Backup video") || audiocommand.equalsIgnoreCase("Backupvideo") || audiocommand.equalsIgnoreCase("Backup videos") || audiocommand.equalsIgnoreCase("Back up video") || audiocommand.equalsIgnoreCase("Backupvideos") || audiocommand.equalsIgnoreCase("Back up videos")) {
                    oBackupAllAdapter.oCheckeditems.put("5", "Videos");
                    backupNow();
                } else if (audiocommand.equalsIgnoreCase("Select video") || audiocommand.equalsIgnoreCase("Selectvideo") || audiocommand.equalsIgnoreCase("Select videos") || audiocommand.equalsIgnoreCase("Selectvideos")) {
                    oBackupAllAdapter.oCheckeditems.put("5", "Videos");
                    editor.putBoolean("5", true);
                    editor.commit();
                    oBackupAllAdapter.notifyDataSetChanged();
                } else if (audiocommand.equalsIgnoreCase("Backup music") || audiocommand.equalsIgnoreCase("Backupmusic") || audiocommand.equalsIgnoreCase("Backup musics") || audiocommand.equalsIgnoreCase("Back up music") || audiocommand.equalsIgnoreCase("Backupmusics") || audiocommand.equalsIgnoreCase("Back up musics")) {
                    oBackupAllAdapter.oCheckeditems.put("6", "Music");
                    backupNow();
                } else if (audiocommand.equalsIgnoreCase("Select music") || audiocommand.equalsIgnoreCase("Selectmusic") || audiocommand.equalsIgnoreCase("Select musics") || audiocommand.equalsIgnoreCase("Selectmusics")) {
                    oBackupAllAdapter.oCheckeditems.put("6", "Music");
                    editor.putBoolean("6", true);
                    editor.commit();
                    oBackupAllAdapter.notifyDataSetChanged();
                } else if (audiocommand.equalsIgnoreCase("Backup app") || audiocommand.equalsIgnoreCase("Backupapp") || audiocommand.equalsIgnoreCase("Backup apps") || audiocommand.equalsIgnoreCase("Back up app") || audiocommand.equalsIgnoreCase("Backupapps") || audiocommand.equalsIgnoreCase("Back up apps")) {
                    oBackupAllAdapter.oCheckeditems.put("7", "Apps");
                    backupNow();
                } else if (audiocommand.equalsIgnoreCase("Select app") || audiocommand.equalsIgnoreCase("Selectapp") || audiocommand.equalsIgnoreCase("Select apps") || audiocommand.equalsIgnoreCase("Selectapps")) {
                    oBackupAllAdapter.oCheckeditems.put("7", "Apps");
                    editor.putBoolean("7", true);
                    editor.commit();
                    oBackupAllAdapter.notifyDataSetChanged();
                } else if (audiocommand.equalsIgnoreCase("Backup sdcard") || audiocommand.equalsIgnoreCase("Back up sdcard") || audiocommand.equalsIgnoreCase("Back up sd card") || audiocommand.equalsIgnoreCase("Backup otherfiles") || audiocommand.equalsIgnoreCase("Back up otherfiles") || audiocommand.equalsIgnoreCase("Back up other files") || audiocommand.equalsIgnoreCase("Backupotherfiles")) {
                    oBackupAllAdapter.oCheckeditems.put("8", "OtherFiles");
                    backupNow();
                } else if (audiocommand.equalsIgnoreCase("Select sdcard") || audiocommand.equalsIgnoreCase("Selectsdcard") || audiocommand.equalsIgnoreCase("Select otherfiles") || audiocommand.equalsIgnoreCase("Select other files") || audiocommand.equalsIgnoreCase("Selectotherfiles")) {
                    oBackupAllAdapter.oCheckeditems.put("8", "OtherFiles");
                    editor.putBoolean("8", true);
                    editor.commit();
                    oBackupAllAdapter.notifyDataSetChanged();
                } else if (audiocommand.equalsIgnoreCase("Auto camera upload on") || audiocommand.equalsIgnoreCase("Autocamera upload on") || audiocommand.equalsIgnoreCase("Autocameraupload on") || audiocommand.equalsIgnoreCase("Autocamerauploadon") || audiocommand.equalsIgnoreCase("Auto cameraupload on") || audiocommand.equalsIgnoreCase("Auto camerauploadon") || audiocommand.equalsIgnoreCase("Auto camera uploadon") || audiocommand.equalsIgnoreCase("Auto upload on") || audiocommand.equalsIgnoreCase("Autoupload on") || audiocommand.equalsIgnoreCase("Autouploadon") || audiocommand.equalsIgnoreCase("Auto uploadon") || audiocommand.equalsIgnoreCase("upload on") || audiocommand.equalsIgnoreCase("uploadon") || audiocommand.equalsIgnoreCase("Auto camera on") || audiocommand.equalsIgnoreCase("Auto cameraon") || audiocommand.equalsIgnoreCase("Autocameraon") || audiocommand.equalsIgnoreCase("on")) {
                    // The toggle, the per-user Autocameraupload flag, the UtilityBackupAll
                    // statuses and startautoupload are all set together. They must be kept in step
                    // in both the on and the off branches.
                    oToggleButton.setChecked(true);
                    edit.putBoolean("Autocameraupload", true);
                    edit.commit();
                    UtilityBackupAll.setAutoCameraStatus(true);
                    UtilityBackupAll.setAutoCameraPhotosStatus(true);
                    UtilityBackupAll.setAutoCameraVideosStatus(true);
                    editor.putBoolean("startautoupload", true);
                    editor.commit();
                    // Photos ("4") and Videos ("5") are dropped from the manual selection once
                    // auto camera upload is on.
                    if (oBackupAllAdapter.oCheckeditems.containsKey("4")) {
                        oBackupAllAdapter.oCheckeditems.remove("4");
                    }
                    if (oBackupAllAdapter.oCheckeditems.containsKey("5")) {
                        oBackupAllAdapter.oCheckeditems.remove("5");
                    }
                    startUploadService();
                } else if (audiocommand.equalsIgnoreCase("Auto camera upload off") || audiocommand.equalsIgnoreCase("Autocamera upload off") || audiocommand.equalsIgnoreCase("Autocameraupload off") || audiocommand.equalsIgnoreCase("Autocamerauploadoff") || audiocommand.equalsIgnoreCase("Auto cameraupload off") || audiocommand.equalsIgnoreCase("Auto camerauploadoff") || audiocommand.equalsIgnoreCase("Auto camera uploadoff") || audiocommand.equalsIgnoreCase("Autocamera uploadoff") || audiocommand.equalsIgnoreCase("Auto upload off") || audiocommand.equalsIgnoreCase("Autoupload off") || audiocommand.equalsIgnoreCase("Autouploadoff") || audiocommand.equalsIgnoreCase("Auto uploadoff") || audiocommand.equalsIgnoreCase("upload off") || audiocommand.equalsIgnoreCase("uploadoff") || audiocommand.equalsIgnoreCase("Auto camera off") || audiocommand.equalsIgnoreCase("Auto cameraoff") || audiocommand.equalsIgnoreCase("Autocameraoff") || audiocommand.equalsIgnoreCase("off")) {

                    // Turning auto upload off always clears the flags. Queued auto-upload files
                    // are removed only when no scheduled backup is running.
                    oToggleButton.setChecked(false);
                    edit.putBoolean("Autocameraupload", false);
                    edit.commit();
                    editor.putBoolean("startautoupload", false);
                    editor.commit();
                    UtilityBackupAll.setAutoCameraStatus(false);
                    UtilityBackupAll.setAutoCameraPhotosStatus(false);
                    UtilityBackupAll.setAutoCameraVideosStatus(false);
                    // A missing schedulestatus reads as "", which counts as not started.
                    if (!settings.getString("schedulestatus", "").equalsIgnoreCase("started")) {
                        removeAllAutoUpload();
                        UtilityBackupAll.removeAutoUploadFiles(getApplicationContext());
                        if (oBackupAllAdapter.oCheckeditems.containsKey("4")) {
                            oBackupAllAdapter.oCheckeditems.remove("4");
                        }
                        if (oBackupAllAdapter.oCheckeditems.containsKey("5")) {
                            oBackupAllAdapter.oCheckeditems.remove("5");
                        }
                        if (UtilityBackupAll.gettext_Type("4").equalsIgnoreCase(getResources().getString(2131165910))) {
                            UtilityBackupAll.gettext_Type("5").equalsIgnoreCase(getResources().getString(2131165911));
                        } else if (UtilityBackupAll.gettext_Type("5").equalsIgnoreCase(getResources().getString(2131165911))) {
                            UtilityBackupAll.gettext_Type("4").equalsIgnoreCase(getResources().getString(2131165910));
                        } else {
                            if (oBackupAllAdapter.oCheckeditems.containsKey("4")) {
                                oBackupAllAdapter.oCheckeditems.remove("4");
                            }
                            if (oBackupAllAdapter.oCheckeditems.containsKey("5")) {
                                oBackupAllAdapter.oCheckeditems.remove("5");
                            }
                            // The backup-as text for photos is reset to the no-overwrite label
                            // only when its key is already in the preference set. Otherwise it
                            // becomes empty.
                            if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), getResources().getString(R.string.pref_photos_backup_as_key)))
                                UtilityBackupAll.settext_Type(getResources().getString(R.string.pref_photos_backup_as_key), getResources().getString(R.string.new_photos_videos_no_overwrite));
                            else {
                                UtilityBackupAll.settext_Type(getResources().getString(R.string.pref_photos_backup_as_key), "");
                            }
                            // Same rule as for photos, applied to the videos backup-as key.
                            if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), getResources().getString(R.string.pref_videos_backup_as_key)))
                                UtilityBackupAll.settext_Type(getResources().getString(R.string.pref_videos_backup_as_key), getResources().getString(R.string.new_photos_videos_no_overwrite));
                            else {
                                UtilityBackupAll.settext_Type(getResources().getString(R.string.pref_videos_backup_as_key), "");
                            }
                        }
                    }
                    // Refreshes the list in both cases, so that the Photos and Videos rows reflect
                    // the cleared auto-upload state.
                    oBackupAllAdapter.notifyDataSetChanged();
                } else if (audiocommand.equalsIgnoreCase("Tap to schedule backup") || audiocommand.equalsIgnoreCase("Tap to schedulebackup") || audiocommand.equalsIgnoreCase("Tapto schedule backup") || audiocommand.equalsIgnoreCase("Taptoschedulebackup") || audiocommand.equalsIgnoreCase("Schedule backup") || audiocommand.equalsIgnoreCase("Schedulebackup")) {
                    Bundle args = new Bundle();
                    // A schedule cannot be opened while a scheduled backup is running. A toast is
                    // shown instead.
                    if (!this.getApplicationContext().getSharedPreferences("IDrivePrefFile", 0).getString("schedulestatus", "").equalsIgnoreCase("started")) {
                        // The dialog fragment is created on first use and reused for later
                        // schedule commands.
                        if (schedulerSelective == null) {
                            schedulerSelective = new SchedulerSelective(this);
                        }
                        // Arguments are attached only while the fragment reports its first
                        // showing.
                        if (schedulerSelective.isFirstTime) {
                            args.putBoolean("from_scheduleLayout", false);
                            schedulerSelective.setArguments(args);
                        }
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(schedulerSelective, "dialog");
                        // onActivityResult can run before the activity has resumed, when a plain
                        // commit could throw after saved state. commitAllowingStateLoss avoids
                        // that exception.
                        ft.commitAllowingStateLoss();
                        // The manual selection is cleared once the schedule dialog is shown.
                        DeselectAll();
                        /*Delete all old inserted data in uploading table*/
                        if (!isbackupnowclicked) {
                            // Rows for contacts, calendar, SMS and call logs (items 0 to 3) are
                            // deleted with the same second argument "3".
                            UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "0", "3");

                            UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "1", "3");

                            UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "2", "3");

                            UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "3", "3");
                        }

                    } else {
                        Utility.showToast(getApplicationContext(), getResources().getString(R.string.start_backup_dialog_scheduled_backup_in_progress));
                    }
                } else {
                    // Any recognized phrase that matches none of the commands above ends here.
                    Toast.makeText(getApplicationContext(),
                            R.string.try_again_later,
                            Toast.LENGTH_SHORT).show();
                }
            }
            else if (resultCode == 5) {
                // Result codes 5 and 4 report SD card problems for this request code. Other non-OK
                // codes show nothing.
                Toast.makeText(getApplicationContext(), R.string.sdcard_invalid_path, Toast.LENGTH_SHORT).show();
            } else if (resultCode == 4) {
                Toast.makeText(getApplicationContext(), R.string.couldn_find_SD_card, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
