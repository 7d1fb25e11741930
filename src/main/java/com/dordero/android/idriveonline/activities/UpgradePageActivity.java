/*
 * Shows the account upgrade screen with a toolbar whose Up arrow closes it, and turns the result
 * message of an upgrade-account task into a user reaction. onUpgradeAccountTaskCompleted is the
 * UpgradeAccountInterface callback. It tests the message against a fixed chain of patterns, and
 * the first match decides the outcome. Credential, cancelled, blocked, not-configured and
 * authentication failures wipe stored data through Utility.deleteAlldata before showing a toast.
 * Maintenance and no-internet messages only show a toast, and anything unmatched, including null,
 * ends in a billing error toast.
 */
package com.dordero.android.idriveonline.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.interfaces.UpgradeAccountInterface;
import com.dordero.android.idriveonline.tasks.UpgradeTask;
import com.dordero.android.idriveonline.util.Utility;

/**
 * Activity showing the account upgrade page.
 */
public class UpgradePageActivity extends AppCompatActivity implements UpgradeAccountInterface {
    private ActionBar actionBar                 =   null;
    private Toolbar toolbar                     =   null;
    private UpgradeTask upgradeTask             =   null;
    private String TAG                          =   UpgradePageActivity.class.getName();
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_page_new);
        // Keeps the activity open when a touch lands outside its window, which only has an effect
        // when the screen is shown as a floating window.
        setFinishOnTouchOutside(false);
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
	    // Zero padding and zero content insets let the toolbar's own layout reach its left edge
	    // instead of starting after the default inset.
	    toolbar.setPadding(0,0,0,0);
	    toolbar.setContentInsetsAbsolute(0,0);
	    setSupportActionBar(toolbar);
	    // Must follow setSupportActionBar, so that the returned bar is the toolbar just installed
	    // and not the theme's default one.
	    actionBar = getSupportActionBar();
	    actionBar.setDisplayShowTitleEnabled(false);
	    // The Up arrow's clicks reach onOptionsItemSelected as android.R.id.home.
	    actionBar.setDisplayHomeAsUpEnabled(true);

        TextView upgrageAmt =   (TextView)findViewById(R.id.upgrade_amount);
        upgrageAmt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, but the item is still passed to super and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUpgradeAccountTaskCompleted(String message) {
        // SUCCESS is matched ignoring case and only logs; no view or data changes here.
        if (message != null && message.equalsIgnoreCase("SUCCESS")) {
            Log.d("sender", "Broadcasting message");
        } else if (message != null && (message.toLowerCase().indexOf("invalid username or password") != -1
                || message.equalsIgnoreCase("INVALID PASSWORD") || message.equalsIgnoreCase("INVALID USER"))) {

            // Reached when the lowercased message contains the credentials phrase, or equals
            // INVALID PASSWORD or INVALID USER ignoring case.
            Utility.deleteAlldata(UpgradePageActivity.this);
            Toast.makeText(UpgradePageActivity.this, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
        } else if (message != null && (message.equalsIgnoreCase("you are trying to access a canceled account."))) {

            Utility.deleteAlldata(UpgradePageActivity.this);
            Toast.makeText(UpgradePageActivity.this, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
        } else if (message != null && message.indexOf("ACCOUNT IS BLOCKED") != -1) {

            // indexOf makes this a case-sensitive substring match, unlike the equalsIgnoreCase
            // tests around it.
            Utility.deleteAlldata(UpgradePageActivity.this);
            Toast.makeText(UpgradePageActivity.this, R.string.account_blocked, Toast.LENGTH_SHORT).show();
        } else if (message != null && message.indexOf("INVALID SERVER ADDRESS") != -1) {
            // An invalid server address is ignored here
        } else if (message != null && message.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(UpgradePageActivity.this);
            Toast.makeText(UpgradePageActivity.this, R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
        } else if (message != null && message.equalsIgnoreCase("AUTHENTICATION FAILED")) {

            Utility.deleteAlldata(UpgradePageActivity.this);
            // Uses the Utility toast helper with the resolved string instead of Toast.makeText
            // with a resource id.
            Utility.showToast(UpgradePageActivity.this, getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (message != null
                && message.indexOf("Your account is temporarily unavailable") != -1) {

            // Matches by substring and, unlike the account-state failures above, keeps stored
            // data.
            Utility.showToast(UpgradePageActivity.this, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (message != null && message
                .equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

            // An exact maintenance code shows the same text as the branch above, but as a long
            // toast.
            Utility.showLongToast(
                    UpgradePageActivity.this,
                    getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (message != null && message
                .equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
        } else if (message != null
                && message
                .equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION))) {

            // This branch and the one above compare against localized resource strings. A message
            // equal to the server-connection string matches there and shows nothing, while this
            // one shows the no-internet text again.
            Utility.showToast(UpgradePageActivity.this, getResources().getString(R.string.NO_INTERNET_CONNECTION));
        } else {

            // Fallback for null and for every message no branch above matched.
            Toast.makeText(
                    UpgradePageActivity.this,
                    R.string.IDRIVE_MESSAGE_BILLING_ERROR_GETTING_USER_TYPE,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
