/*
 * Shows a dialog of apps that can receive a send intent and hands the prepared intent back once
 * the user picks one. onCreateView builds the intent's type and the dialog title from the fragment
 * arguments. It then queries matching activities, sorts them by label, drops this app's own entry
 * and possibly one more, and lists the rest through TargetAdapter; when none remain it shows a
 * message and dismisses. onItemClick points the intent at the chosen component, adds share extras,
 * and passes it through TargetListener to the target fragment, or to the host activity when there
 * is none.
 */
package app.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class ShareTargetFragment extends androidx.fragment.app.DialogFragment implements AdapterView.OnItemClickListener
{
	public interface TargetListener
	{
		void onTargetChosen(Intent mainIntent);
	}

	ListView			listView;
	TargetAdapter		targetAdapter	= null;
	String				mimeType;
	private Intent		shareIntent;
	private LayoutInflater	layoutInflater;
	/**
	 * These defaults are overwritten by whatever the arguments hold, possibly null; they are
	 * normalized only in onItemClick.
	 */
	String				canView			= "";
	String				sharePassword	= "";
	String				mailTo;
	String				shareText;
	String				dashText;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Any exception from the superclass call is printed and swallowed, so it never reaches the
		// host.
		try
		{
		super.onActivityCreated(savedInstanceState);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.exportlist, null);
		listView = (ListView) root.findViewById(android.R.id.list);
		Bundle args = getArguments();
		layoutInflater = requireActivity().getLayoutInflater();

		PackageManager pm = requireActivity().getPackageManager();
		shareIntent = new Intent();
		if (args != null)
		{
			mailTo = args.getString("mail");
			shareText = args.getString("share");
			mimeType = args.getString("mimetype");
			canView = args.getString("sharecanview");
			sharePassword = args.getString("sharepassword");
			dashText = args.getString("dash");
		}
		shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
		shareIntent.setAction(Intent.ACTION_SEND);
		if (mailTo == null)
		{
			if (mimeType == null || mimeType.equalsIgnoreCase(""))
				shareIntent.setType("*/*");
			else
				shareIntent.setType(mimeType);
			getDialog().setTitle(R.string.menu_export);
		}
		else
		{
			if (shareText != null)
			{
				shareIntent.setType("text/*");
				getDialog().setTitle(R.string.share);

			}
			else if (dashText != null)
			{
				shareIntent.setType("text/plain");
				getDialog().setTitle(R.string.export_dialog_title_tell_frnd);

			}
			else
			{
				shareIntent.setType("text/html");
				getDialog().setTitle(R.string.send_mail);
			}
		}

		List<ResolveInfo> availableActivities = pm.queryIntentActivities(shareIntent, 0);
		Collections.sort(availableActivities, new ResolveInfo.DisplayNameComparator(pm));			
		ResolveInfo ownInfo = null;
		// Only the first entry from this app's own package is removed, so the app does not list
		// itself as a target.
		for (ListIterator<ResolveInfo> it = availableActivities.listIterator(); it.hasNext();)
		{
			ResolveInfo ri = it.next();
			if (ri.activityInfo.applicationInfo.packageName.equals("com.dordero.android.idriveonline"))
			{
				ownInfo = ri;
				break;
			}
		}
		if (ownInfo != null)
			availableActivities.remove(ownInfo);
		
		ResolveInfo fbInfo = null;
		// Stops at the first package whose name contains the checked substring. That entry is
		// recorded and removed only when mimeType is "text/plain"; otherwise remove is called with
		// null and the list stays unchanged. Breaking right after the removal keeps the iterator
		// from being used on a list that has changed.
		for (ListIterator<ResolveInfo> it = availableActivities.listIterator(); it.hasNext();)
		{
			ResolveInfo ri = it.next();
			String packInfo = ri.activityInfo.applicationInfo.packageName;
			if (!packInfo.contains("facebook"))
				continue;
			else {
				if ("text/plain".equalsIgnoreCase(mimeType))
				fbInfo = ri;
				availableActivities.remove(fbInfo);
				break;
			}
		}

		if (availableActivities.size() > 0)
		{
			targetAdapter = new TargetAdapter(pm, availableActivities);
			listView.setAdapter(targetAdapter);
			listView.setOnItemClickListener(this);
			listView.setFadingEdgeLength(0);
		}
		else
		{
			// The empty-list message depends on the mode: no viewer for exports, no email client
			// when "mail" was given.
			if (mailTo == null)
			{
				Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_NO_VIEWER, Toast.LENGTH_SHORT).show();
			}
			else
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.NO_EMAIL_CLIENTS_INSTALLED));
			dismiss();
		}
		return (root);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Dismissing when the view is destroyed means the dialog does not outlive its view, for
		// example when the host is recreated.
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id)
	{
		ResolveInfo resolve = (ResolveInfo) targetAdapter.getItem(position);
		ActivityInfo info = resolve.activityInfo;
		ComponentName name = new ComponentName(info.applicationInfo.packageName, info.name);
		shareIntent.setComponent(name);
		// A missing or empty view permission is sent as "NO", and a null password as an empty
		// string, so both extras are always present.
		if (canView == null || canView.equals(""))
			canView = "NO";
		if (sharePassword == null)
			sharePassword = "";

		shareIntent.putExtra("sharecanview", canView);
		shareIntent.putExtra("sharepassword", sharePassword);
		shareIntent.putExtra("name", info.packageName);
		// When no target fragment is set, the host activity must implement TargetListener, or the
		// cast throws ClassCastException.
		TargetListener targetFragment = (TargetListener) getTargetFragment();
		(targetFragment == null ? (TargetListener) requireActivity() : targetFragment).onTargetChosen(shareIntent);
	}

	class TargetAdapter extends ArrayAdapter<ResolveInfo>
	{
		private PackageManager	packageManager	= null;

		TargetAdapter(PackageManager packageManager, List<ResolveInfo> apps)
		{
			super(requireActivity().getApplicationContext(), R.layout.row, apps);
			this.packageManager = packageManager;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses the recycled row when one is given and inflates a new row only when it is
			// null; the label and icon are bound on every call, so reused rows never show a stale
			// app.
			View row = convertView;

			if (row == null)
			{
				row = newView(parent);
			}

			bindView(position, row);

			return (row);
		}

		private void bindView(int position, View row)
		{
			TextView label = (TextView) row.findViewById(R.id.label);

			label.setText(getItem(position).loadLabel(packageManager));

			// The icon view is looked up by an id from another package's resource class, so the
			// row layout must contain a view with that id.
			ImageView icon = (ImageView) row.findViewById(com.microsoft.identity.msal.R.id.icon);

			icon.setImageDrawable(getItem(position).loadIcon(packageManager));
		}

		private View newView(ViewGroup parent)
		{
			return (layoutInflater.inflate(R.layout.row, parent, false));
		}
	}
}
