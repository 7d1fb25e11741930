/*
 * Shows SMS backups for one device or drive path. `onCreate` reads the launch extras and decides
 * whether the layout is two-pane from whether a divider view exists. It then puts an
 * `SmsRestoreFragment` in the list container and, in two-pane mode, a `BrandingFragment`
 * placeholder in the detail container. Picking a version stores its path, version and time and
 * rebuilds the list. Picking a thread stores its messages in the static `sharedMessages`, then
 * either fills the detail pane or starts `SMSThreadActivity`, which reads that static list. A
 * toolbar search mode filters the list on every keystroke and hides the menu items while it is
 * active.
 */
package com.dordero.android.idriveonline.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.util.IDriveApplication;

import java.util.ArrayList;
import java.util.Arrays;

import app.backup.BrandingFragment;
import app.backup.SmsMessage;
import util.AppUtils;

public class MySMSActivity extends IDriveActivity implements
		SmsVersionFragment.VersionSelectListener, SmsRestoreFragment.ThreadOpenListener {
	
	private String drivePath = "";
	private String deviceId = "";
	/**
	 * Decided in `onCreate` by whether the inflated layout contains the `divider` view.
	 */
	boolean isTwoPane;
	/**
	 * Static so that `SMSThreadActivity` can read the selected thread's messages without passing
	 * them through the intent; it must be set before that activity starts, as `onThreadSelected`
	 * does.
	 */
	public static ArrayList<SmsMessage> sharedMessages;
	/** The opened thread's messages as SMSThreadDetailsFragment reads them. */
	public static ArrayList<SMSInfo> sList;
	private String driveName = "";
	private String version = "";
	private String backupTime = "";
	private String shareSource;
	private boolean isMyPhone;
	/**
	 * True while the search bar is shown; it changes what back and up do and which menu items
	 * `onPrepareOptionsMenu` shows.
	 */
	private boolean searchActive = false;
	
	private RelativeLayout searchLayout;
	private EditText searchEditText;
	
	/**
	 * While searching, back only leaves search mode: an empty filter restores the full list, the
	 * keyboard and bar are hidden, and the menu is rebuilt. Otherwise it marks the app as not in
	 * the foreground and closes the activity.
	 */
	private void handleBackPressed() {
		if (searchActive) {
			SmsRestoreFragment smsList = (SmsRestoreFragment) getSupportFragmentManager()
					.findFragmentById(R.id.id_smslistfragment);
			
			// clear search result
			smsList.filterSms("");
			
			// hide search toolbar
			AppUtils.hideKeyboard(this);
			searchLayout.setVisibility(View.GONE);
			searchActive = false;
			invalidateOptionsMenu();
		} else {
			IDriveApplication.isForeground = false;
			isBackPressed = true;
			finish();
		}
	}
	
	private void goToDashboard() {
		Intent intent = new Intent(this, DashboardActivityNew.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Collects the distinct addresses and display names of the thread's messages into
	 * comma-separated strings. Those strings, the first message's sent date and the item details
	 * are then routed to the detail pane or to a new activity.
	 */
	@Override
	public void onThreadSelected(ArrayList<SmsMessage> threadMessages,
			String itemDetails) {

		Bundle args = new Bundle();

		String pNoList = "";
		String dNameList = "";
		sharedMessages = threadMessages;

		// Duplicates are found by splitting the list built so far on ", ", so the addresses "111",
		// "222", "111" give "111, 222"; names are handled the same way.
		for (int i = 0; i < threadMessages.size(); i++) {
			String pNo = threadMessages.get(i).address;
			String dName = threadMessages.get(i).displayName;

			if (pNoList.isEmpty()) {
				pNoList = pNo;
			} else if (!Arrays.asList(pNoList.split(", ")).contains(pNo)) {
				pNoList = pNoList + ", " + pNo;
			}

			if (dNameList.isEmpty()) {
				dNameList = dName;
			} else if (!Arrays.asList(dNameList.split(", ")).contains(dName)) {
				dNameList = dNameList + ", " + dName;
			}

		}

		args.putString("address", pNoList);
		args.putString("name", dNameList);
		// The "timezone" key carries the first message's sent date, so the message list must not
		// be empty here.
		args.putString("timezone", threadMessages.get(0).getSentDate());
		args.putString("device_id", itemDetails);

		if (isTwoPane) {

			Fragment detailThread = SmsThreadDetailFragment
					.newInstance(args);
			detailThread.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.id_smsdetailfragment, detailThread)
					.commit();

		} else {

			// In single-pane mode the same four values travel as intent extras, while the messages
			// themselves reach `SMSThreadActivity` through `sharedMessages`, set above.
			Intent intent = new Intent(this, SMSThreadActivity.class);
			intent.putExtra("address", pNoList);
			intent.putExtra("name", dNameList);
			intent.putExtra("timezone", threadMessages.get(0).getSentDate());
			intent.putExtra("device_id", itemDetails);
			startActivity(intent);
		}
	}

	/**
	 * Stores the chosen backup and rebuilds the list fragment with it, so the list shows that
	 * version's messages.
	 */
	@Override
	public void onVersionSelected(String drivePath, String version,
			String backupTime) {
		this.drivePath = drivePath;
		this.version = version;
		this.backupTime = backupTime;
		showSmsFragments();
	}

	/**
	 * Both branches build the same argument bundle. Null version, backup time or share source are
	 * left out, and since version and backup time start as "", they are present before any version
	 * is picked.
	 */
	public void showSmsFragments() {

		if (isTwoPane) {
			Bundle args = new Bundle();
			args.putString("drivepath", drivePath);
			args.putString("device_id", deviceId);
			args.putString("drivename", driveName);
			if (version != null) {
				args.putString("version", version);
			}
			if (backupTime != null) {
				args.putString("backup_time", backupTime);
			}
			if (shareSource != null) {
				args.putString("isfromShare", shareSource);
			}
			args.putBoolean("ismyphone", isMyPhone);
			Fragment smsListfrag = SmsRestoreFragment
					.newInstance(args);
			smsListfrag.setHasOptionsMenu(true);

			// Adds the list when the container is empty, as on first launch, and replaces it
			// otherwise, so only one list fragment is ever attached there.
			if (getSupportFragmentManager().findFragmentById(R.id.id_smslistfragment) == null) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.id_smslistfragment, smsListfrag).commit();
			} else {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.id_smslistfragment, smsListfrag).commit();
			}

			// The placeholder goes in only when the detail container is empty, so an already open
			// thread is not covered when the list is rebuilt.
			if (getSupportFragmentManager().findFragmentById(R.id.id_smsdetailfragment) == null) {
				BrandingFragment deafultFragment = new BrandingFragment();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.id_smsdetailfragment, deafultFragment).commit();
			}
		} else {
			Bundle args = new Bundle();
			args.putString("drivepath", drivePath);
			args.putString("device_id", deviceId);
			args.putString("drivename", driveName);
			if (version != null) {
				args.putString("version", version);
			}
			if (backupTime != null) {
				args.putString("backup_time", backupTime);
			}
			if (shareSource != null) {
				args.putString("isfromShare", shareSource);
			}
			args.putBoolean("ismyphone", isMyPhone);
			Fragment smsListfrag = SmsRestoreFragment
					.newInstance(args);
			smsListfrag.setHasOptionsMenu(true);

			if (getSupportFragmentManager().findFragmentById(R.id.id_smslistfragment) == null) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.id_smslistfragment, smsListfrag).commit();
			} else {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.id_smslistfragment, smsListfrag).commit();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.smsactivity);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.SMS_lISTITEM_CAPS);
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		
		searchLayout = (RelativeLayout) findViewById(R.id.layout_search);
		
		searchEditText = (EditText) findViewById(R.id.edit_search);
		searchEditText.addTextChangedListener(searchWatcher);
		searchEditText.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Consumes Delete when the field is already empty, so the key does nothing
		        // further.
		        if ((keyCode == KeyEvent.KEYCODE_DEL) && (searchEditText.getText().toString().equals(""))) {
		            return true;
		        }
		        return false;
		    }
		});
		
		Button clearButton = (Button) findViewById(R.id.clear_search);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchEditText.setText("");
			}
		});
		
		AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
		
		Intent intent = getIntent();
		// Missing extras leave `drivePath`, `deviceId` or `shareSource` null, and `isMyPhone`
		// keeps its current value (false) as the default.
		if (intent != null) {
			drivePath = intent.getStringExtra("drivepath");
			deviceId = getIntent().getStringExtra("device_id");
			shareSource = intent.getStringExtra("isfromShare");
			isMyPhone = intent.getBooleanExtra("isrootmyphonefolder",
					isMyPhone);
		}

		if (findViewById(R.id.divider) != null) {
			isTwoPane = true;
		} else {
			isTwoPane = false;
		}

		// Must run after `isTwoPane` is set, because that flag picks which containers get
		// fragments.
		showSmsFragments();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.smseditmenu, menu);

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key closes the activity directly, even in search mode, unlike the up
		// button, which goes through `handleBackPressed`.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			IDriveApplication.isForeground = false;
			isBackPressed = true;
			finish();
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_edit) {
			SmsRestoreFragment smsList = (SmsRestoreFragment) getSupportFragmentManager()
					.findFragmentById(R.id.id_smslistfragment);
			smsList.enterSelectionMode();
			AppUtils.hideKeyboard(this);
		} else if (item.getItemId() == android.R.id.home) {
			handleBackPressed();
		} else if (item.getItemId() == R.id.menu_home) {
			goToDashboard();
		} else if (item.getItemId() == R.id.menu_search) {
			// Opening search shows the bar, focuses the field and forces the keyboard up.
			// `setText("")` fires the watcher and resets the filter, and `invalidateOptionsMenu`
			// makes `onPrepareOptionsMenu` hide the other items.
			searchActive = true;
			searchLayout.setVisibility(View.VISIBLE);
			searchEditText.setVisibility(View.VISIBLE);
			searchEditText.requestFocus();
			InputMethodManager manager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (manager != null)
				manager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
			searchEditText.setText("");
			invalidateOptionsMenu();
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
	   super.onPause();
	   AppUtils.hideKeyboard(this);
	}

	/**
	 * Outside search, Edit and Search are shown only when the list fragment exists and its adapter
	 * has at least one row; in search mode, Search, Home and Edit are all hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (!searchActive) {
			final SmsRestoreFragment smsList = (SmsRestoreFragment) getSupportFragmentManager()
					.findFragmentById(R.id.id_smslistfragment);
	
			if (smsList != null
					&& smsList instanceof SmsRestoreFragment) {
				// Enabled home button
				MenuItem menuItem = menu.findItem(R.id.menu_home);
				// Assumes the inflated menu always contains `menu_home`, since this item is not
				// null-checked like the others.
				menuItem.setEnabled(true);
	
				int adapterCount = smsList.getAdapterCount();
				if (adapterCount > 0) {
					MenuItem editItem = menu.findItem(R.id.menu_edit);
	
					if (editItem != null)
						editItem.setVisible(true);
					
					MenuItem searchItem = menu.findItem(R.id.menu_search);
					if (searchItem != null)
						searchItem.setVisible(true);
				} else {
	
					MenuItem editItem = menu.findItem(R.id.menu_edit);
					if (editItem != null)
						editItem.setVisible(false);
					
					MenuItem searchItem = menu.findItem(R.id.menu_search);
					if (searchItem != null)
						searchItem.setVisible(false);
				}
	
			} else {
				MenuItem editItem = menu.findItem(R.id.menu_edit);
				if (editItem != null)
					editItem.setVisible(false);
				
				MenuItem searchItem = menu.findItem(R.id.menu_search);
				if (searchItem != null)
					searchItem.setVisible(false);
			}
		} else {
			MenuItem searchItem = menu.findItem(R.id.menu_search);
			MenuItem homeItem = menu.findItem(R.id.menu_home);
			MenuItem editItem = menu.findItem(R.id.menu_edit);
			
			if (searchItem != null) searchItem.setVisible(false);
			if (homeItem != null) homeItem.setVisible(false);
			if (editItem != null) editItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Runs after every text change, including the programmatic clears, and passes the full current
	 * text to the list fragment's filter.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			SmsRestoreFragment smsfragment = (SmsRestoreFragment) getSupportFragmentManager()
					.findFragmentById(R.id.id_smslistfragment);
			smsfragment.filterSms(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};

}
