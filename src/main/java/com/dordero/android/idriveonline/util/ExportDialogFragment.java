/*
 * A dialog that lists the apps able to receive an ACTION_SEND intent and passes the user's choice
 * back. onCreateView sets the intent's MIME type and the dialog title from the "mail", "share",
 * "dash" and "mimetype" arguments. It queries matching activities, sorts them by label, drops this
 * app's own entry and sometimes one more package, then either binds the list or shows a toast and
 * dismisses. The intent held in main is created there and reused by onItemClick. onItemClick adds
 * the chosen component and the share extras, and passes the intent to ExportInterface on the
 * target fragment or, failing that, the host activity.
 */
package com.dordero.android.idriveonline.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dordero.android.idriveonline.R;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class ExportDialogFragment extends DialogFragment implements
		OnItemClickListener {

	/**
	 * Stays null when no app matches. In that case the dialog is dismissed and onItemClick is
	 * never reached.
	 */
	AppAdapter adapter = null;
	ListView listView;
	public static final int OK = 123;
	private LayoutInflater layoutInflater;
	private Intent main;
	String isFromMail;
	String isShare;
	String mimeType;
	String strShareCanView = "";
	String strsharePassword = "";
	String fromDash;

	/**
	 * onItemClick casts the target fragment, or else the host activity, to this type, so whichever
	 * one receives the result must implement it.
	 */
	public interface ExportInterface {
		public void doSomethingWithReceivedIntent(Intent brodcastIntent);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.exportlist, null);
		listView = (ListView) view.findViewById(android.R.id.list);
		Bundle mArgs = getArguments();
		layoutInflater = getActivity().getLayoutInflater();
		final PackageManager pm = getActivity().getPackageManager();
		main = new Intent();
		// Bundle.getString returns null for absent keys, so the "" defaults of strShareCanView and
		// strsharePassword can become null here; onItemClick turns them back into strings.
		if (mArgs != null) {
			isFromMail = mArgs.getString("mail");
			isShare = mArgs.getString("share");
			mimeType = mArgs.getString("mimetype");
			strShareCanView = mArgs.getString("sharecanview");
			strsharePassword = mArgs.getString("sharepassword");
			fromDash = mArgs.getString("dash");
		}
		main.addCategory(Intent.CATEGORY_DEFAULT);
		main.setAction(Intent.ACTION_SEND);
		if (isFromMail == null) {
			if (mimeType != null && !mimeType.equalsIgnoreCase("")) {
				main.setType(mimeType);
			} else {
				main.setType("*/*");
			}

			getDialog().setTitle(R.string.menu_export);
		} else {
			if (isShare != null) {
				main.setType("text/*");
				getDialog().setTitle(R.string.share);
			} else {
				if (fromDash != null) {
					main.setType("text/plain");
					getDialog().setTitle(R.string.export_dialog_title_tell_frnd);
				} else {
					main.setType("text/html");
					getDialog().setTitle(R.string.send_mail);
				}
			}
		}
		List<ResolveInfo> list = pm.queryIntentActivities(main, 0);
		// DisplayNameComparator orders entries by each app's loaded label.
		Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
		ListIterator<ResolveInfo> iterator = list.listIterator();
		ResolveInfo iDriveResInfo = null;

		// Do not offer this app itself as a target.
		while (iterator.hasNext()) {
			ResolveInfo resInfo = (ResolveInfo) iterator.next();
			if (resInfo.activityInfo.applicationInfo.packageName
					.equals("com.dordero.android.idriveonline")) {
				iDriveResInfo = resInfo;
				break;
			}
		}
		// The entry is removed after the loop exits, so the iterator is never used on a changed
		// list.
		if (iDriveResInfo != null) {
			list.remove(iDriveResInfo);

		}
		// Facebook is dropped for plain-text content.
		iterator = list.listIterator();
		// Only the first package whose name contains the substring is looked at, and the loop
		// breaks whether or not it is removed. The test uses the mimetype argument, not the type
		// chosen above, so the "dash" case's text/plain does not trigger removal by itself.
		while (iterator.hasNext()) {
			ResolveInfo resInfo = (ResolveInfo) iterator.next();
			if (!(resInfo.activityInfo.applicationInfo.packageName
					.contains("facebook"))) {
				continue;
			} else {
				if (mimeType.equalsIgnoreCase("text/plain")) {
					list.remove(resInfo);
				}
				break;

			}
		}

		// With no apps left, the toast reads "no viewer" for exports and "no email clients" for
		// mail, and then the dialog closes.
		if (list.size() > 0) {
			adapter = new AppAdapter(pm, list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setFadingEdgeLength(0);
		} else {
			if (isFromMail == null) {
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.ERROR_NO_VIEWER, Toast.LENGTH_SHORT).show();
			} else {
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getApplicationContext().getResources()
								.getString(
								R.string.NO_EMAIL_CLIENTS_INSTALLED));
			}
			dismiss();
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Any exception from the superclass call is only printed, so creation carries on.
		try {
			super.onActivityCreated(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rows reuse convertView when one is given. Each bind reloads the label and icon through the
	 * PackageManager.
	 */
	class AppAdapter extends ArrayAdapter<ResolveInfo> {
		private PackageManager pm = null;

		AppAdapter(PackageManager pm, List<ResolveInfo> apps) {
			super(getActivity().getApplicationContext(), R.layout.row,
					apps);
			this.pm = pm;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = newView(parent);
			bindView(position, convertView);
			return (convertView);
		}

		private View newView(ViewGroup parent) {
			return (layoutInflater.inflate(R.layout.row, parent, false));
		}

		private void bindView(int position, View row) {
			TextView label = (TextView) row.findViewById(R.id.label);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			label.setText(getItem(position).loadLabel(pm));
			icon.setImageDrawable(getItem(position).loadIcon(pm));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int pos,
			long id) {
		ActivityInfo activityInfo;

		// The component is built from the app's package and the activity's class name, so the
		// intent goes to exactly that activity.
		activityInfo = ((ResolveInfo) adapter.getItem(pos)).activityInfo;
		ComponentName name = new ComponentName(activityInfo.applicationInfo
				.packageName, activityInfo.name);
		main.setComponent(name);

		// A null or empty view permission becomes "NO" and a null password becomes "", so both
		// extras are always non-null strings.
		if (strShareCanView == null || strShareCanView.equals("")) {
			strShareCanView = "NO";
		}

		if (strsharePassword == null) {
			strsharePassword = "";
		}

		main.putExtra("sharecanview", strShareCanView);
		main.putExtra("sharepassword", strsharePassword);
		main.putExtra("name", activityInfo.packageName);

		// Deliver to the target fragment, or to the activity if none is set.
		Fragment fragment = getTargetFragment();
		// Casting a null fragment gives null, which triggers the fallback to the activity.
		ExportInterface exportInterfaceImpl = (ExportInterface) fragment;
		if (null == exportInterfaceImpl) {
			Activity activity = getActivity();
			exportInterfaceImpl = (ExportInterface) activity;
		}
		exportInterfaceImpl.doSomethingWithReceivedIntent(main);
	}

	void setComponentInPreferences(String packageName, String className) {
		SharedPreferences settings = getActivity().getSharedPreferences(
				"IDrivePrefFile",
				Context.MODE_PRIVATE);
		// commit writes the "package" and "class" keys synchronously.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("package", packageName);
		editor.putString("class", className);
		editor.commit();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Also dismisses the dialog whenever its view is destroyed, so it is not shown again with
		// a rebuilt view.
		dismiss();
	}
}
