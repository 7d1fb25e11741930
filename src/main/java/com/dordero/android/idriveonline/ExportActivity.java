/*
 * Lets the user pick which installed app should receive an export, share or mail action, and hands
 * the choice back to the caller. onCreate builds an ACTION_SENDTO intent from the "mail", "share"
 * and "mimetype" extras, and asks the PackageManager which activities match it. It sorts the
 * matches by display name, removes the first entry from this package, and shows the rest in a
 * list. Tapping a row sets that component and the share extras on the intent, returns it with
 * result code 123 and finishes. If no target remains, it shows a toast or a message and finishes
 * at once.
 */
package com.dordero.android.idriveonline;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import app.util.AppUtils;

public class ExportActivity extends IDriveActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Handles ACTION_USER_PRESENT while registered between onStart and onStop; onReceive takes no
	 * action.
	 */
	private class UserPresentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Each row shows a ResolveInfo's label and icon, loaded through the PackageManager passed to
	 * the constructor.
	 */
	class ShareTargetAdapter extends ArrayAdapter<ResolveInfo> {

		private PackageManager packageManager;

		private void bindView(int position, View view) {
			TextView label = (TextView) view.findViewById(R.id.label);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);

			label.setText(getItem(position).loadLabel(packageManager));
			icon.setImageDrawable(getItem(position).loadIcon(packageManager));

		}

		private View newView(ViewGroup parent) {

			return (getLayoutInflater().inflate(R.layout.row, parent, false));

		}

		ShareTargetAdapter(PackageManager packageManager, List<ResolveInfo> list) {
			super(ExportActivity.this, R.layout.row, list);

			this.packageManager = packageManager;
		}

		/**
		 * Inflates R.layout.row only when the list gives no recycled view. bindView then refills
		 * the label and icon either way, so a reused row never keeps an earlier target.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				row = newView(parent);
			}

			bindView(position, row);

			return (row);
		}
	}

	private Intent sendIntent;
	ShareTargetAdapter targetAdapter = null;
	ListView listView;
	IntentFilter userPresentFilter;
	UserPresentReceiver userPresentReceiver;
	String mimeType;
	String shareText;
	String mailAddress;
	boolean created;
	String shareCanView = "";
	String sharePassword = "";

	/**
	 * Builds a new filter and receiver on each call. unregisterUserPresent clears the reference,
	 * so the onStart/onStop pairing registers one receiver per visible period.
	 */
	void registerUserPresent() {
		userPresentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		userPresentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		userPresentReceiver = new UserPresentReceiver();

		AppUtils.registerReceiverCompat(this, userPresentReceiver,
				userPresentFilter);
	}

	void unregisterUserPresent() {
		AppUtils.unregisterReceiverSafely(this, userPresentReceiver);
		userPresentReceiver = null;
	}

	@Override
	public void finish() {
		super.finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.exportlist);
		created = true;

		listView = (ListView) findViewById(android.R.id.list);

		// With no extras, the mail, share text and MIME type all stay null and the plain export
		// branch below is taken.
		Bundle bundle = getIntent().getExtras();
		PackageManager pm = getPackageManager();

		sendIntent = new Intent();
		if (bundle != null) {
			mailAddress = bundle.getString("mail");
			shareText = bundle.getString("share");
			mimeType = bundle.getString("mimetype");
		}
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.setAction(Intent.ACTION_SENDTO);
		int resource;

		if (mailAddress == null) {
			sendIntent.setType(mimeType == null || "".equals(mimeType) ? "*/*"
					: mimeType);
			resource = R.string.menu_export;

		} else {
			if (shareText != null) {
				sendIntent.setType("text/*");
				resource = R.string.share;
			} else {
				sendIntent.setType("plain/text");
				sendIntent.setData(Uri.parse("mailto:"));
				resource = R.string.send_mail;
			}
		}

		setTitle(resource);
		List<ResolveInfo> riList = pm.queryIntentActivities(sendIntent, 0);

		Collections.sort(riList,
				new ResolveInfo.DisplayNameComparator(pm));

		ResolveInfo defaultShareApp = null;
		// Only the first target in this package is found and removed; the loop stops at that
		// match.
		for (ListIterator<ResolveInfo> iter = riList.listIterator(); iter
				.hasNext();) {
			ResolveInfo ri = iter.next();

			String packageName = ri.activityInfo.applicationInfo.packageName;
			if (packageName.equals("com.dordero.android.idriveonline")) {
				defaultShareApp = ri;
				break;
			}
		}

		if (defaultShareApp != null) {

			riList.remove(defaultShareApp);

		}

		// At least one target is needed to build the list. Otherwise the error depends on whether
		// a mail address was given, and the activity finishes at once.
		if (riList.size() > 0) {
			targetAdapter = new ShareTargetAdapter(pm, riList);
			listView.setAdapter(targetAdapter);
			listView.setOnItemClickListener(this);
			// disable fading edge
			listView.setFadingEdgeLength(0);
		} else {

			if (mailAddress == null)
				Toast.makeText(getApplicationContext(),
						R.string.ERROR_NO_VIEWER, Toast.LENGTH_SHORT).show();
			else {
				AppUtils.showMessage2(
						this,
						getApplicationContext(),
						getResources()
								.getString(R.string.NO_EMAIL_CLIENTS_INSTALLED));
			}
			finish();
		}

	}

	@Override
	protected void onDestroy() {

		// Any exception from super.onDestroy is printed and not rethrown.
		try {
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position,
			long id) {
		// The position indexes the same sorted, filtered list the adapter was built from.
		ResolveInfo resolveInfo = targetAdapter.getItem(position);
		ActivityInfo info = resolveInfo.activityInfo;
		ComponentName cn = new ComponentName(info.applicationInfo.packageName,
				info.name);

		sendIntent.setComponent(cn);

		// Both fields start as "". A null or empty shareCanView becomes "NO" and a null password
		// becomes "", so both extras always carry non-null strings.
		if (shareCanView == null || shareCanView.equals("")) {
			shareCanView = "NO";
		}

		if (sharePassword == null) {
			sharePassword = "";
		}

		sendIntent.putExtra("sharecanview", shareCanView);
		sendIntent.putExtra("sharepassword", sharePassword);

		// The caller gets the chosen component in the returned intent under the custom result code
		// 123, not RESULT_OK.
		setResult(123, sendIntent);

		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		super.onKeyDown(keyCode, keyEvent);

		if (keyCode == KeyEvent.KEYCODE_BACK)
			super.onKeyDown(keyCode, keyEvent);

		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {
		super.onStart();

		registerUserPresent();
	}

	@Override
	protected void onStop() {
		super.onStop();

		unregisterUserPresent();
	}

	@Override
	public void onWindowFocusChanged(boolean isFocused) {
		super.onWindowFocusChanged(isFocused);
	}

}
