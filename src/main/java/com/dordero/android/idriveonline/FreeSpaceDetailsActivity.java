/*
 * Shows a list of ways to earn extra storage and keeps each row's icon and subtitle in step with
 * what the server reports. The rows come from three parallel arrays indexed 0 to 4, and each
 * change rebuilds a fresh adapter from them. On creation a status task fetches which rewards are
 * already earned. Tapping a row starts that reward's flow: for Twitter, startLoginFlow either asks
 * for authorization through a dialog or goes straight to fetchFreeSpace, and then posts a follow
 * claim whose outcome onTwitterFollowTaskComplted reads. Completion handlers read results back
 * from the task fields, and the Twitter and Facebook claims share the actionTask field.
 */
package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import androidx.appcompat.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.twitter.FB_TwitterLiketask;
import com.dordero.android.idriveonline.twitter.FB_TwitterStatusTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.FreeSpaceAdapter;
import app.util.FreeSpaceItem;
import app.util.HttpUtils;
import app.util.SendEmailTask;
import com.dordero.android.idriveonline.util.TwitterFollowGetStatusTask;

import java.util.ArrayList;
import java.util.List;

public class FreeSpaceDetailsActivity extends IDriveActivity implements
AdapterView.OnItemClickListener, TwitterAuthTask.AuthUrlListener, TwitterAuthDialog.TwitterLoginListener {

	/**
	 * rowTitles and rowSubtitles are parallel to rowIcons by index (1 Twitter, 2 Facebook, 3
	 * desktop), and handlers overwrite entries in place; spaceParams holds the endpoint, username
	 * and password for the initial status task.
	 */
	String[] rowTitles, rowSubtitles, spaceParams;
	ListView listView;
	FreeSpaceAdapter listAdapter;
	/**
	 * Every list rebuild loops to rowTitles.length and reads rowIcons by the same index, so the
	 * three arrays must stay five entries long and in the same order.
	 */
	int[] rowIcons = { R.drawable.referfriends,
			R.drawable.twitter, R.drawable.likeusonfacebook1,
			R.drawable.desktopapp_withouttick,
			R.drawable.installmobileapp };
	/**
	 * Empty means not yet earned; the handlers compare these case-insensitively against "availed"
	 * (and desktopStatus against "installed").
	 */
	String facebookStatus = "";
	String twitterStatus = "";
	String desktopStatus = "";
	String username, password, mailStatus = "";
	private boolean inProgress = false;
	/**
	 * Holds whichever progress dialog onCreateDialog built last, since ids 0, 7 and 25 all assign
	 * it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Used as the endpoint for the status task and the Facebook claim; the Twitter claim passes an
	 * equal literal instead of this field.
	 */
	String spaceUrl = "https://app.cloudbackup.example/appjsp/LiteFBTWLike_getSpace.jsp";
	/**
	 * Each task is kept in a field so that its completion handler can read its result later.
	 */
	TwitterAuthTask loginTask;
	TwitterFollowGetStatusTask freeSpaceTask;
	FB_TwitterStatusTask spaceTask;
	FB_TwitterLiketask actionTask;
	SendEmailTask emailTask;
	String twitterFollowStatus = "";

	/**
	 * The task is kept in a field because onTwitterFollowGetStatusTaskCompleted reads its follow result later, so
	 * this must run before that method is called.
	 */
	private void fetchFreeSpace() {
		freeSpaceTask = new TwitterFollowGetStatusTask(this, this);
		freeSpaceTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	/**
	 * Refreshes the server address with the saved username and password on a plain background
	 * thread; nothing is reported back, and the claim that failed is not retried here.
	 */
	private void loginInBackground() {

		Runnable r = new Runnable() {

			@Override
			public void run() {
				SharedPreferences pref = AppPrefs.getPreferences();
				HttpUtils.getServerAddress2(pref.getString("username", ""),
						pref.getString("password", ""),
						getApplicationContext(), false);
			}
		};
		// The thread is started and not joined, so the handler that called this returns at once.
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Reads the result of the email task started by a tap on row 3, so that task must exist; only
	 * "mailSent" (any case) shows a toast, and any other result is silent.
	 */
	public void showEmailSentToast() {
		mailStatus = emailTask.getResult();

		if (mailStatus.equalsIgnoreCase("mailSent")) {
			Toast.makeText(FreeSpaceDetailsActivity.this, R.string.EMAIL_SEND,
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onResult(Integer result) {
		// Closes both the "checking with Twitter" dialog and the tagged fragment before going on.
		removeDialog(25);
		dismissProgressDialog();

		SharedPreferences pref = AppPrefs.getPreferences();
		// Only a stored user token lets the flow continue; without one the authorization ends here
		// with no message.
		boolean webCheck = pref.contains("user_token");
		if (webCheck) {
			fetchFreeSpace();
		}
	}

	public void onTwitterFollowGetStatusTaskCompleted() {

		SharedPreferences pref = AppPrefs.getPreferences();
		// Slots are endpoint, username, password and action key, the same layout the Facebook
		// claim uses in onActivityResult.
		String[] parameters = new String[4];
		// Reloads the credentials from preferences into the fields, so later claims also use the
		// stored values.
		username = pref.getString("username", "");
		password = pref.getString("password", "");

		twitterFollowStatus = freeSpaceTask.getTwitterFollowResult();

		// Only an exact "true" (any case) posts the follow claim. A failed connection closes
		// dialogs 7 and 25 and shows its message; any other value leaves them open.
		if (twitterFollowStatus.equalsIgnoreCase("true")) {
			removeDialog(7);
			removeDialog(25);

			parameters[0] = "https://app.cloudbackup.example/appjsp/LiteFBTWLike_getSpace.jsp";
			parameters[1] = username;
			parameters[2] = password;
			parameters[3] = "TWITTERFOLLOW";

			actionTask = new FB_TwitterLiketask(this, this);
			actionTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, parameters);
		} else if (twitterFollowStatus.equalsIgnoreCase(AppUtils
				.getNoInternetMessage(getApplicationContext()))) {
			removeDialog(7);
			removeDialog(25);
			AppUtils.showMessage2(FreeSpaceDetailsActivity.this,
					getApplicationContext(), twitterFollowStatus);
		}
	}

	/**
	 * Handles the outcome of the follow claim. "added extra space" marks row 1 as earned and
	 * rebuilds the list. Any other result is matched against known server errors, and most of them
	 * wipe local data. An invalid server address starts a background re-login, maintenance only
	 * shows a toast, and an unmatched result does nothing.
	 */
	public void onTwitterFollowTaskComplted() {

		List<FreeSpaceItem> rows = new ArrayList<FreeSpaceItem>();
		if (actionTask != null) {
			String result = actionTask.getResult();

			if (result.equalsIgnoreCase("added extra space")) {
				twitterStatus = "availed";

				if (twitterStatus.equalsIgnoreCase("availed")) {
					rowIcons[1] = R.drawable.twitterimage_withtick;
					rowSubtitles[1] = getResources().getString(
							R.string.earned_GB);
				}

				for (int i = 0; i < rowTitles.length; i++) {
					rows.add(new FreeSpaceItem(rowIcons[i], rowTitles[i],
							rowSubtitles[i]));
				}

				// A new adapter replaces the old one rather than notifying it, so the list shows
				// the current array contents.
				listView = (ListView) findViewById(R.id.list_freeSpace);

				listAdapter = new FreeSpaceAdapter(this,
						R.layout.freespace_details_list_row, rows);

				listView.setAdapter(listAdapter);

			} else {
				// The first match wins. The password test lowercases the result, while the
				// uppercase substring tests below are case-sensitive: "Error: ACCOUNT IS BLOCKED"
				// matches the blocked branch, but "account is blocked" matches none of them.
				if (result.toLowerCase().indexOf("invalid username or password") != -1
						|| result.equalsIgnoreCase("INVALID PASSWORD")) {
					AppUtils.deleteAllData(getApplicationContext());
					Toast.makeText(getApplicationContext(),
							R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT)
							.show();
				} else if (result
						.equalsIgnoreCase("you are trying to access a canceled account.")) {
					AppUtils.deleteAllData(getApplicationContext());
					Toast.makeText(getApplicationContext(),
							R.string.try_to_access_cancelled_account,
							Toast.LENGTH_SHORT).show();
				} else if (result.indexOf("ACCOUNT IS BLOCKED") != -1) {
					AppUtils.deleteAllData(getApplicationContext());
					Toast.makeText(getApplicationContext(),
							R.string.account_blocked, Toast.LENGTH_SHORT)
							.show();
				} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
					loginInBackground();

				} else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
					AppUtils.deleteAllData(getApplicationContext());

					AppUtils.showMessage2(FreeSpaceDetailsActivity.this,
							getApplicationContext(),
							getResources().getString(R.string.accountnotyetconfigured));
				}

				else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					AppUtils.deleteAllData(getApplicationContext());
					AppUtils.showMessage2(FreeSpaceDetailsActivity.this,
							getApplicationContext(),
							getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

				} else if (result.indexOf("ACCOUNT IS UNDER MAINTENANCE") != -1) {
					Toast.makeText(getApplicationContext(),
							R.string.ERROR_ACCOUNT_MAINTENANCE,
							Toast.LENGTH_SHORT).show();
				} else if (result.equalsIgnoreCase(AppUtils
						.getNoInternetMessage(getApplicationContext()))) {
					AppUtils.showMessage2(FreeSpaceDetailsActivity.this,
							getApplicationContext(), result);
				}
			}
		}
	}

	/**
	 * The "dialog" tag is also the one onAuthUrlReady gives the Twitter auth dialog, so this
	 * closes that dialog too; a missing fragment or any exception is silently ignored.
	 */
	public void dismissProgressDialog() {
		try {
			DialogFragment pd = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("dialog");
			if (pd != null) {

				pd.dismiss();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onAuthUrlReady(final String authUrl) {
		dismissProgressDialog();
		removeDialog(25);

		Bundle args = new Bundle();
		args.putString("url", authUrl);

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"dialog");
		if (prev != null) {
			ft.remove(prev);
		}

		DialogFragment newFragment = new TwitterAuthDialog(
				this, this, args.getString("url"));

		try {
			// When the activity is finishing nothing is shown, and an IllegalStateException from
			// show is swallowed, so in either case the user sees no dialog and no message.
			if (!isFinishing())
				newFragment.show(ft, "dialog");
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * With a stored token this calls onActivityResult(10000, 10001, null) directly, which shows
	 * dialog 7 and fetches the follow status; without one it runs the auth task, whose URL arrives
	 * in onAuthUrlReady.
	 */
	void startLoginFlow() {

		boolean webCheck = AppPrefs.getPreferences().contains("user_token");
		if (webCheck) {
			onActivityResult(10000, 10001, null);
		} else {
			loginTask = new TwitterAuthTask(getApplicationContext(), this);
			loginTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
		}

	}

	/**
	 * Facebook counterpart of onTwitterFollowTaskComplted. Both "added extra space" and "availed" mark row
	 * 2 as earned. Any exception is printed and not thrown.
	 */
	public void onFBLikeTaskComplted() {

		try {
			List<FreeSpaceItem> rows = new ArrayList<FreeSpaceItem>();
			if (actionTask != null) {
				String result = actionTask.getResult();

				if (result.equalsIgnoreCase("added extra space")
						|| result.equalsIgnoreCase("availed")) {
					facebookStatus = "availed";

					if (facebookStatus.equalsIgnoreCase("availed")) {
						rowIcons[2] = R.drawable.likeusonfacebook;
						rowSubtitles[2] = getResources().getString(
								R.string.earned_GB);
					}

					for (int i = 0; i < rowTitles.length; i++) {
						rows.add(new FreeSpaceItem(rowIcons[i], rowTitles[i],
								rowSubtitles[i]));
					}

					listView = (ListView) findViewById(R.id.list_freeSpace);

					listAdapter = new FreeSpaceAdapter(this,
							R.layout.freespace_details_list_row, rows);

					listView.setAdapter(listAdapter);

				} else {
					// Same error matching and order as the Twitter handler; only the success test
					// differs.
					if (result.toLowerCase().indexOf(
							"invalid username or password") != -1
							|| result.equalsIgnoreCase("INVALID PASSWORD")) {
						AppUtils.deleteAllData(getApplicationContext());
						Toast.makeText(getApplicationContext(),
								R.string.ERROR_PASSWORD_CHANGE,
								Toast.LENGTH_SHORT).show();
					} else if (result
							.equalsIgnoreCase("you are trying to access a canceled account.")) {
						AppUtils.deleteAllData(getApplicationContext());
						Toast.makeText(getApplicationContext(),
								R.string.try_to_access_cancelled_account,
								Toast.LENGTH_SHORT).show();
					} else if (result.indexOf("ACCOUNT IS BLOCKED") != -1) {
						AppUtils.deleteAllData(getApplicationContext());
						Toast.makeText(getApplicationContext(),
								R.string.account_blocked, Toast.LENGTH_SHORT)
								.show();
					} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
						loginInBackground();

					} else if (result
							.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
						AppUtils.deleteAllData(getApplicationContext());

						AppUtils.showMessage2(FreeSpaceDetailsActivity.this,
								getApplicationContext(),
								getResources()
										.getString(
												R.string.accountnotyetconfigured));
					}

					else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
						AppUtils.deleteAllData(getApplicationContext());
						AppUtils.showMessage2(FreeSpaceDetailsActivity.this,
								getApplicationContext(), getResources()
										.getString(
												R.string.MSG_AUTHEHTICATION_FAILED));

					} else if (result
							.indexOf("ACCOUNT IS UNDER MAINTENANCE") != -1) {
						Toast.makeText(getApplicationContext(),
								R.string.ERROR_ACCOUNT_MAINTENANCE,
								Toast.LENGTH_SHORT).show();
					} else if (result.equalsIgnoreCase(AppUtils
							.getNoInternetMessage(getApplicationContext()))) {
						AppUtils.showMessage2(FreeSpaceDetailsActivity.this,
								getApplicationContext(), result);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Handles the initial status fetched in onCreate. The two known error strings each show a
	 * toast and leave the list at its defaults. Any other result, including null, reads the three
	 * reward statuses and rebuilds the list.
	 */
	public void onFB_TwitterStatusTaskCompleted() {
		String result = spaceTask.getResult();

		if (result != null
				&& result.equalsIgnoreCase(AppUtils
						.getNoInternetMessage(getApplicationContext()))) {
			Toast.makeText(
					this,
					AppUtils.getNoInternetMessage(getApplicationContext()),
					Toast.LENGTH_SHORT).show();
		} else if (result != null
				&& result
						.equalsIgnoreCase("There was a some problem. Please try after some time")) {

			Toast.makeText(this, R.string.ERROR_NO_RESPONSE, Toast.LENGTH_SHORT)
					.show();
		} else {

			facebookStatus = spaceTask.getFBLikeResult();
			twitterStatus = spaceTask.getTwitterFollowResult();
			desktopStatus = spaceTask.getinstallDesktop();

			List<FreeSpaceItem> rows = new ArrayList<FreeSpaceItem>();

			if (twitterStatus.equalsIgnoreCase("availed")) {
				rowIcons[1] = R.drawable.twitterimage_withtick;
				rowSubtitles[1] = getResources().getString(R.string.earned_GB);
			}
			if (facebookStatus.equalsIgnoreCase("availed")) {
				rowIcons[2] = R.drawable.likeusonfacebook;
				rowSubtitles[2] = getResources().getString(R.string.earned_GB);
			}
			// An installed desktop app is also saved under "installdesktopmail", which a tap on
			// row 3 checks to skip sending the email again.
			if (desktopStatus.equalsIgnoreCase("installed")) {
				SharedPreferences pref = AppPrefs.getPreferences();
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("installdesktopmail", desktopStatus);
				// commit writes synchronously, so the flag is stored before the list is rebuilt.
				editor.commit();
				rowIcons[3] = R.drawable.installdesktopapp;
				rowSubtitles[3] = getResources().getString(R.string.earned_GB);
			}

			// Rows whose reward is not reported as earned keep the defaults set in onCreate.
			for (int i = 0; i < rowTitles.length; i++) {
				rows.add(new FreeSpaceItem(rowIcons[i], rowTitles[i],
						rowSubtitles[i]));
			}

			listView = (ListView) findViewById(R.id.list_freeSpace);

			listAdapter = new FreeSpaceAdapter(this,
					R.layout.freespace_details_list_row, rows);

			listView.setAdapter(listAdapter);
		}

	}

	/**
	 * Request 1 carries the result of the like screen. The pair 10000/10001 is the internal signal
	 * that startLoginFlow sends once a token exists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String[] parameters = new String[4];

		// 1 = facebook like button
		if (requestCode == 1) {
			if (resultCode == RESULT_OK && data.getExtras().getBoolean("like")) {
				// The subtitle changes before the claim is sent, but the list is not rebuilt here,
				// so it shows only after a later rebuild from the arrays.
				rowSubtitles[2] = getResources().getString(R.string.earned_GB);
				parameters[0] = spaceUrl;
				parameters[1] = username;
				parameters[2] = password;
				parameters[3] = "FACEBOOKLIKE";

				// The claim's outcome is later read from actionTask, the same field the Twitter
				// claim uses.
				actionTask = new FB_TwitterLiketask(this, this);
				actionTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, parameters);
			}
		} else if (requestCode == 10000) {

			if (resultCode == 10001) {
				// Dialog 7 stays up until onTwitterFollowGetStatusTaskCompleted removes it, which
				// happens only on "true" or the no-internet message.
				showDialog(7);
				fetchFreeSpace();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class takes the class name as an extra argument; the layout must be set before
		// findViewById below.
		super.onCreate(savedInstanceState, this.getClass().getName());
		setContentView(R.layout.freespace_details);

		SharedPreferences pref = AppPrefs.getPreferences();
		username = pref.getString("username", "");
		password = pref.getString("password", "");

		// This order fixes the meaning of the indexes used elsewhere: 1 Twitter, 2 Facebook, 3
		// desktop.
		rowTitles = new String[] { getResources().getString(R.string.referfriends),
				getResources().getString(R.string.follow_on_twitter),
				getResources().getString(R.string.like_on_facebook),
				getResources().getString(R.string.install_desktop_app),
				getResources().getString(R.string.install_mobile_app) };

		// Row 0 has its own subtitle; the other four start with the same "earn" text until a
		// reward is marked earned.
		rowSubtitles = new String[] { getResources().getString(R.string.get_upto_18GB),
				getResources().getString(R.string.earn_GB),
				getResources().getString(R.string.earn_GB),
				getResources().getString(R.string.earn_GB),
				getResources().getString(R.string.earn_GB) };

		List<FreeSpaceItem> rows = new ArrayList<FreeSpaceItem>();

		for (int i = 0; i < rowTitles.length; i++) {
			rows.add(new FreeSpaceItem(rowIcons[i], rowTitles[i],
					rowSubtitles[i]));
		}

		listView = (ListView) findViewById(R.id.list_freeSpace);

		listAdapter = new FreeSpaceAdapter(this,
				R.layout.freespace_details_list_row, rows);

		listView.setAdapter(listAdapter);

		// Taps are handled in onItemClick by row position.
		listView.setOnItemClickListener(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.idrive_icon_white);

		ColorDrawable colorDrawable = new ColorDrawable(
				Color.parseColor("#5a92b8"));
		actionBar.setBackgroundDrawable(colorDrawable);

		// Unlike the claim parameters, this has no fourth action key.
		spaceParams = new String[3];
		spaceParams[0] = spaceUrl;
		spaceParams[1] = username;
		spaceParams[2] = password;

		spaceTask = new FB_TwitterStatusTask(this, this);
		// The result is handled in onFB_TwitterStatusTaskCompleted.
		spaceTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, spaceParams);
	}

	/**
	 * Ids 0, 7 and 25 build progress dialogs that differ only in message; each can be cancelled
	 * with back but not by touching outside. Any other id goes to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getResources().getString(
					R.string.MESG_LOADING));
			return progressDialog;
		case 7:
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getResources().getString(
					R.string.MESG_CREATE_LINK));
			return progressDialog;
		case 25:
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getResources().getString(
					R.string.CHECKING_WITH_TWITTER));
			return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Each row checks the network first and sets at most one toast, which is shown at the end.
	 * Position 4 and any other position do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			long id) {

		// Stays null when the chosen action needs no message.
		Toast freeSpaceToast = null;

		SharedPreferences pref = AppPrefs.getPreferences();

		switch (position) {
		case 0:
			if (AppUtils.isNetworkConnected(getApplicationContext())) {
				startActivity(new Intent(this, ReferFriends.class));
			} else {
				freeSpaceToast = Toast.makeText(getApplicationContext(),
						AppUtils.getNoInternetMessage(this), Toast.LENGTH_SHORT);
			}
			break;

		case 1:
			if (AppUtils.isNetworkConnected(getApplicationContext())) {
				// Only starts the flow while the follow reward is not earned; once it is, the tap
				// just shows a toast.
				if (!twitterStatus.equalsIgnoreCase("availed")) {
					startLoginFlow();
				} else {
					freeSpaceToast = Toast.makeText(getApplicationContext(),
							R.string.ALREADY_FOLLOWING_TWITTER,
							Toast.LENGTH_SHORT);
				}
			} else {
				freeSpaceToast = Toast.makeText(getApplicationContext(),
						AppUtils.getNoInternetMessage(this), Toast.LENGTH_SHORT);
			}
			break;
		case 2:
			if (!AppUtils.isNetworkConnected(getApplicationContext())) {

				freeSpaceToast = Toast.makeText(getApplicationContext(),
						AppUtils.getNoInternetMessage(this), Toast.LENGTH_SHORT);
			} else {
				if (!facebookStatus.equalsIgnoreCase("availed")) {
					AppUtils.isNetworkConnected(getApplicationContext());

				} else {
					freeSpaceToast = Toast.makeText(getApplicationContext(),
							R.string.THANKS_FOR_LIKING_US_ON_FB,
							Toast.LENGTH_SHORT);
				}
			}

			break;
		case 3:
			if (AppUtils.isNetworkConnected(getApplicationContext())) {
				String desktopMail = pref.getString("installdesktopmail", "");
				// Skips the email when the desktop app is already recorded as installed, and shows
				// no toast in that case.
				if (!desktopMail.equalsIgnoreCase("installed")) {
					emailTask = new SendEmailTask(this, this);
					emailTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
				}
			} else {
				freeSpaceToast = Toast.makeText(getApplicationContext(),
						AppUtils.getNoInternetMessage(this), Toast.LENGTH_SHORT);
			}
			break;
		default:
			break;
		}
		if (freeSpaceToast != null)
			freeSpaceToast.show();
	}

	/**
	 * Passes every key, back included, to the default handling unchanged.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Does nothing beyond the base class; the list is refreshed by task handlers, not on resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
}
