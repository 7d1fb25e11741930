package com.dordero.android.idriveonline.settings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Telephony;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;
import androidx.core.preference.PreferenceFragment;
import androidx.loader.app.LoaderManager;
import com.dordero.android.idriveonline.FreeSpaceDetailsActivity;
import com.dordero.android.idriveonline.ManageDeviceActivity;
import com.dordero.android.idriveonline.PasscodeScreenActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ReferFriends;
import com.dordero.android.idriveonline.UpgradeDialogFragment;
import com.dordero.android.idriveonline.activities.AutomaticBackupSelectionActivity;
import com.dordero.android.idriveonline.activities.BackupOnChargeSelectingActivity;
import com.dordero.android.idriveonline.activities.ScheduleBackupCategorySelectingActivity;
import com.dordero.android.idriveonline.backupreport.BackupReportMainActivity;
import com.dordero.android.idriveonline.billing.IDriveBillingHelper;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import com.dordero.android.idriveonline.util.UploadCategoriesHandler;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;

public class SettingsPreferenceFragment extends PreferenceFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface,
        UpgradeDialogFragment.ConfirmationDialogFragmentInterface, ExportDialogFragment.ExportInterface,
        Preference.OnPreferenceClickListener {

    private SharedPreferences settings;

    private String TAG = SettingsPreferenceFragment.class.getSimpleName() + " ::";
    private String acctype = "";

    private ChangePassTask changePassTask;

    private GetQuotaTask getQuotaTask;
    private String isPasscodeLockEnabled = "";

    public Context mContext;
    CheckBoxPreference cellularData;
    CheckBoxPreference autoCameraSettings;
    CheckBoxPreference passcode;

    GetTokenTask getTokenTask;

    IDriveBillingHelper idHelper;
    public final Pattern TEXT_PASSWORD_PATTERN = Pattern
            .compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");


    void setSyncSummaryText(Preference p, String str, int txtColor) {
        SpannableString msg = new SpannableString(str + "");
        msg.setSpan(new ForegroundColorSpan(txtColor), 0, msg.length(), 0);
        p.setSummary(msg);
    }

    void setTitleText(Preference p, String str, int txtColor){
        SpannableString msg = new SpannableString(str + "");
        msg.setSpan(new ForegroundColorSpan(txtColor), 0, msg.length(), 0);
        p.setTitle(msg);
    }

    @Override
    public void onDestroy() {
        try {
            if (getQuotaTask != null) {
                getQuotaTask.cancel(true);
                getQuotaTask = null;
            }
            if (getTokenTask != null) {
                getTokenTask.cancel(true);
                getTokenTask.setActivity(null);
            }
            if(idHelper!=null){
                idHelper.dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        acctype = settings.getString("accounttype", acctype);

        String id = preference.getKey();

        if (id.equalsIgnoreCase("reportproblem")) {
            showReportProblem();
            return true;
        } else if (id.equalsIgnoreCase("rateus")) {
            showRateUs();
            return true;
        } else if (id.equalsIgnoreCase("freespace")) {
            Intent myIntent = new Intent(mContext, FreeSpaceDetailsActivity.class);
            startActivity(myIntent);
            return true;
        } else if (id.equalsIgnoreCase("referfriends")) {
            Intent myIntent = new Intent(mContext, ReferFriends.class);
            startActivity(myIntent);
            return true;
        } else if (id.equalsIgnoreCase("downloadpath")) {
            changeDownloadPath();
            return true;
        } else if (id.equalsIgnoreCase("help")) {
            showHelp();
            return true;
        } else if (id.equalsIgnoreCase("logout")) {
            showlogoutConfirmDialog();
            return true;
        } else if (id.equalsIgnoreCase("schedulebackup")) {
            showSchedulebackupDialog();
        } else if (id.equalsIgnoreCase("Change_pwd")) {
            if (!Utility.isOnline(mContext)) {
                Toast.makeText(mContext, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (id.equalsIgnoreCase("upgradePromotion")) {
            if (Utility.isOnline(mContext)) {
                if (acctype.equalsIgnoreCase("YMOBSW91")
                        || acctype.equalsIgnoreCase("YMOB77R") || acctype.equalsIgnoreCase("YMOB") || acctype.equalsIgnoreCase("YMOBUN")) {
                    upgradeAccount();
                }

                else if (acctype.equalsIgnoreCase("F")) {
                    showDialogFromFragment(33);
                }
            } else {
                Utility.showToast(mContext, Utility.getNoInternetErrorMessage(mContext));
            }
            return true;
        } else if (id.equalsIgnoreCase("upgrade_account")) {

            if (Utility.isOnline(mContext)) {
                launchUpgradeAccountTask();
            } else {
                Utility.showToast(mContext, Utility.getNoInternetErrorMessage(mContext));
            }
            return true;
        } else if (id.equalsIgnoreCase("activityreport")) {
            Intent intent = new Intent(mContext, BackupReportMainActivity.class);
            startActivity(intent);
        } else if (id.equalsIgnoreCase("cellular_data")) {
            SharedPreferences prefs = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            if (cellularData.isChecked()) {
                cellularData.setChecked(true);
                edit.putString("UploadMethod", "wifi+data");
                edit.apply();
                AppLogger.log(mContext,TAG+" Upload method = wifi+data ");
            } else {
                cellularData.setChecked(false);
                edit.putString("UploadMethod", "wifi");
                edit.apply();
                AppLogger.log(mContext,TAG+" Upload method = wifi ");
            }
            if (cellularData.isChecked()) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean hasUnprocessedCategories = Utility.checkUnProcessedCategoriesNoInternet(mContext);
                        if (hasUnprocessedCategories && (!isCurrentlyUsingWifi(mContext) && shouldUploadInDataPlan(mContext))) {
                            UploadCategoriesHandler uploadCategoriesHandler = new UploadCategoriesHandler(mContext);
                            uploadCategoriesHandler.uploadUnprocessedCategoriesWhenNoInternet();
                        } else if (hasUnprocessedCategories && isCurrentlyUsingWifi(mContext)) {
                            UploadCategoriesHandler uploadCategoriesHandler = new UploadCategoriesHandler(mContext);
                            uploadCategoriesHandler.uploadUnprocessedCategoriesWhenNoInternet();
                        }
                    }
                });
                thread.start();
            }
            return true;
        } else if (id.equalsIgnoreCase("autocamera_settings")) {
            SharedPreferences prefs1 = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs1.edit();
            if (autoCameraSettings.isChecked()) {
                autoCameraSettings.setChecked(true);
                edit.putString("UploadVideo", "enable");
                edit.commit();
                if (prefs1.getBoolean("Autocameraupload", false)) {
                    onAutoCameraVideosSelected(true);
                }
            } else {
                autoCameraSettings.setChecked(false);
                edit.putString("UploadVideo", "disable");
                edit.commit();
                if (prefs1.getBoolean("Autocameraupload", false)) {
                    onAutoCameraVideosSelected(false);
                }
            }
            return true;
        } else if (id.equalsIgnoreCase("backup_on_charge")) {
            if (Utility.isOnline(mContext)) {
                onClickBackupOnCharge();
            } else {
                AppLogger.log(mContext,TAG+" :No Internet connection");
                Utility.showToast(mContext, Utility.getNoInternetErrorMessage(mContext));
            }
            return true;
        } else if(id.equalsIgnoreCase("automaticbackup")){
            onClickAutomaticBackup();

            return true;
        }else if (id.equalsIgnoreCase("managedevice")) {
            // Will show the manage devices activity here.
            showManageDevice();
            return true;

        } else if (id.equalsIgnoreCase("passcode")) {
            if (isPasscodeLockEnabled.equalsIgnoreCase("y")) {
                passcode.setChecked(true);
            } else {
                passcode.setChecked(false);
            }
            launchPasscodeScreen();
            return true;
        } else if (id.equalsIgnoreCase("uplquality")) {

            return true;
        } else if (id.equalsIgnoreCase("defaultsms")) {
            // Only on KitKat or later, we will proceed further.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String myPackageName = mContext.getPackageName();
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(mContext);
                SharedPreferences preference = mContext.getSharedPreferences("IDrivePrefFileNeverdelete", Context.MODE_PRIVATE);
                if (defaultSmsPackageName != null && !defaultSmsPackageName.equals(myPackageName)) {
                    SharedPreferences.Editor e = preference.edit();
                    e.putString("defaultmessagingapp", defaultSmsPackageName);
                    e.commit();
                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                    getActivity().startActivityForResult(intent,200);
                }else {
                    String defaultsms = preference.getString("defaultmessagingapp", defaultSmsPackageName);
                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultsms);
                    getActivity().startActivityForResult(intent,201);
                }
            }
            return true;
        } else if(id.equalsIgnoreCase("batterycheck")){

            return true;

        }else if (id.equalsIgnoreCase("people")){
        }
        return true;
    }

    public void showSchedulebackupDialog() {
        Intent intent = new Intent(mContext, ScheduleBackupCategorySelectingActivity.class);
        this.startActivityForResult(intent, 101);
    }

    public void onClickBackupOnCharge() {

        Intent intent = new Intent(mContext, BackupOnChargeSelectingActivity.class);
        this.startActivityForResult(intent, 211);
    }

    public void onClickAutomaticBackup(){
        Intent intent = new Intent(mContext, AutomaticBackupSelectionActivity.class);
        ((SettingsActivity)getActivity()).startActivityForResult(intent, 333);
    }

    /**
     * Launches the Passcode screen.
     */
    void launchPasscodeScreen() {
        Intent passcodeIntent = new Intent(mContext, PasscodeScreenActivity.class);
        passcodeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ((SettingsActivity) getActivity()).startActivity(passcodeIntent);
    }

    /**
     * Launches the ManageDeviceActivity activity here.
     */
    private void showManageDevice() {
        Intent manageDeviceIntent = new Intent(mContext, ManageDeviceActivity.class);
        startActivity(manageDeviceIntent);
    }

    private void setCheckBox() {
        String connectionMode = "";
        SharedPreferences prefs = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
        connectionMode = prefs.getString("UploadMethod", "");
        if (connectionMode.contains("data")) {
            cellularData.setChecked(true);
        } else {
            cellularData.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_row_help:
                showHelp();
                break;
            case R.id.id_row_reportproblem:
                showReportProblem();
                break;
            case R.id.id_row_upgrade_acct:
                launchUpgradeAccountTask();
                break;
        }

    }

    void launchUpgradeAccountTask() {
        getTokenTask = new GetTokenTask(mContext,
                SettingsPreferenceFragment.this);
        if (Build.VERSION.SDK_INT >= 14)
            getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upgrade");
        else
            getTokenTask.execute("upgrade");
    }

    public void showPasswordDialog(String password, String currentpassword, String confpassword) {
        changePasswordTask(password, confpassword);
    }

    public boolean checkPassword(String param) {

        return TEXT_PASSWORD_PATTERN.matcher(param).matches();

    }

    //change password to call the task
    private void changePasswordTask(String password, String currentpassword) {
        changePassTask = new ChangePassTask(this);
        if (Build.VERSION.SDK_INT >= 14)
            changePassTask
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            password, currentpassword);
        else
            changePassTask.execute(password, currentpassword);
    }

    public void onChangePasswordTaskCompleted(){
        String rep = changePassTask.getResult();
        if (rep != null) {
            if (rep.equalsIgnoreCase("SUCCESS")) {
                Utility.showToast(mContext, mContext.getResources().getString(R.string.SUCCESS_PASS_CHANGED));
                SendNotificationTask notificationTask = new SendNotificationTask(mContext);
                notificationTask.execute("","1202");

            } else {
                if ((rep.toLowerCase().indexOf("invalid username or password") != -1)
                        || rep.equalsIgnoreCase("INVALID PASSWORD")
                        || rep.equalsIgnoreCase("INVALID USER")) {

                    Utility.deleteAlldata(mContext);
                    Toast.makeText(mContext,
                            R.string.ERROR_PASSWORD_CHANGE,
                            Toast.LENGTH_SHORT).show();

                } else if (rep.equalsIgnoreCase("you are trying to access a canceled account.")) {

                    Utility.deleteAlldata(mContext);
                    Toast.makeText(mContext,
                            R.string.try_to_access_cancelled_account,
                            Toast.LENGTH_SHORT).show();

                } else if (rep.indexOf("ACCOUNT IS BLOCKED") != -1) {

                    Utility.deleteAlldata(mContext);
                    Toast.makeText(mContext,
                            R.string.account_blocked,
                            Toast.LENGTH_SHORT).show();

                } else if (rep.indexOf("INVALID SERVER ADDRESS") != -1) {

                    getServerThreadCall(false,mContext);

                } else if (rep.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

                    Utility.deleteAlldata(mContext);
                    Toast.makeText(mContext,
                            R.string.accountnotyetconfigured,
                            Toast.LENGTH_SHORT).show();
                } else if (rep.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    Utility.deleteAlldata(mContext);
                    Utility.showToast(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                } else if (rep.indexOf("Your account is temporarily unavailable") != -1) {

                    Utility.showToast(mContext,
                            mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

                } else if (rep.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    Utility.showLongToast(mContext, mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (rep.equalsIgnoreCase(mContext.getResources().getString(R.string.server_error_connection_msg))) {
                    Utility.showToast(mContext, mContext.getResources().getString(R.string.server_error_connection_msg));
                }else{
                    Utility.showToast(mContext, rep);
                }
            }

        }

    }

    private String changePassword(String userEmail, String password) {
        SharedPreferences prfs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String username = prfs.getString("username", "");
        String pvtKey = prfs.getString("encpassword", "");
        pvtKey = (pvtKey == null || pvtKey.equalsIgnoreCase("")) ? pvtKey : Utility
                .getDecryptedPvtKey(mContext, pvtKey);

        String rep = null;
        InputStream in = null;
        ByteArrayOutputStream boas = null;
        try {
            in = OpenHttpConnectionForPasswordChange(
                    "https://app.service.example/appjsp/EditPassword.jsp",
                    username, userEmail, password, pvtKey);

            rep = "SUCCESS";

            if (in != null) {
                boas = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int rd;
                while ((rd = in.read(buffer)) >= 0) {

                    boas.write(buffer, 0, rd);
                }
                byte[] cntnt = boas.toByteArray();
                String s2 = new String(cntnt);
                if (s2.trim().equals("")) {
                    rep = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                } else {

                    XMLParser parser = new XMLParser(18, mContext);
                    parser.parseDocument(s2);
                    String response = parser.getResponse();

                    if (response.equals("SUCCESS")) {

                        //On successfully change the password, value of the sync password should be changed with the new one
                        ArrayList<Hashtable<String, String>> list = parser.getTotalList();

                        if (list != null && list.size() > 0) {

                            String syncPwd = list.get(0).get("sync_password");

                            SharedPreferences.Editor edit = prfs.edit();
                            edit.putString("idrivesync_password", syncPwd);
                            edit.putString("password", password);
                            edit.commit();
                        }

                    } else {
                        rep = parser.getErrorMessage();
                    }
                }
            } else {
                rep = null;
            }
        } catch (ClientProtocolException cpe) {
            rep = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException ioe) {
            if (ioe.getMessage()
                    .contains("Connection refused")) {
                rep = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                rep = mContext.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            rep = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            try {
                in.close();
                boas.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rep;
    }



}
