/*
 * Builds the rows of a slide menu from a list of MenuItem2 entries and picks a layout for each
 * row. The last row is a separate view type: when the account type is "F" or the upgrade prompt
 * flag is set, its layout depends on the account type string. Other rows use the standard layout.
 * getView fills in the icon and title and may set upgrade text. It also gives each view an id
 * worked out from the field val, which keeps its value between calls, so ids depend on the order
 * in which rows are bound.
 */
package com.dordero.android.idriveonline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SlideMenuAdapter extends BaseAdapter {

	Context context;
	List<MenuItem2> rowItem;
	/**
	 * Running counter that is read and changed by getView on every call except when the list has
	 * exactly ten items.
	 */
	int val = 0;
	String strAcctType;
	boolean shouldpromptforuserupgrade;

	public SlideMenuAdapter(Context context, List<MenuItem2> rowItem,
			String strAcctType, boolean shouldpromptforuserupgrade) {
		this.context = context;
		this.rowItem = rowItem;
		this.strAcctType = strAcctType;
		this.shouldpromptforuserupgrade = shouldpromptforuserupgrade;
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is for ordinary rows and type 1 for the last row, so ListView only recycles views
		// within the same kind.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {

		int p = position;
		int result = 0;
		// Only the final position gets type 1; with a one-item list, position 0 is type 1.
		if (p == getCount() - 1) {
			result = 1;
		}
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int type = getItemViewType(position);
		// The layout is chosen only when inflating; a recycled view keeps whatever layout it was
		// inflated with.
		if (convertView == null) {

			if (type == 1
					&& (strAcctType.equalsIgnoreCase("F") || shouldpromptforuserupgrade)) {

				// These matches are case-sensitive, and any account type that matches none of them
				// falls back to the plain layout.
				if (strAcctType.equals("YMOB")) {

					convertView = mInflater.inflate(
							R.layout.slidemenu_listitem_upgradeplan_1dollar,
							null);
				} else if (strAcctType.equals("YMOBUN")) {

					convertView = mInflater.inflate(
							R.layout.slidemenu_listitem_upgradeplan_5dollar,
							null);
				} else if (strAcctType.equals("YMOB75")) {
					convertView = mInflater
							.inflate(
									R.layout.slidemenu_listitem_upgradeplan_75off_renew,
									null);
				} else if (strAcctType.equals("YMOB75R")) {
					convertView = mInflater
							.inflate(
									R.layout.slidemenu_listitem_upgradeplan_75off_renew,
									null);
				} else if (strAcctType.equals("YMOBSW91")) {
					convertView = mInflater
							.inflate(
									R.layout.slidemenu_listitem_upgradeplan_75off_renew,
									null);
				} else if (strAcctType.equals("YMOB77R")) {
					convertView = mInflater
							.inflate(
									R.layout.slidemenu_listitem_upgradeplan_75off_renew,
									null);
				}
				// below condition is for free user
				else if (strAcctType.equalsIgnoreCase("F")) {

					convertView = mInflater.inflate(
							R.layout.slidemenu_listitem_upgradeplan_90off,
							null);
				} else {
					convertView = mInflater.inflate(
							R.layout.slidemenu_listitem, null);
				}

			} else {
				convertView = mInflater.inflate(R.layout.slidemenu_listitem,
						null);
			}

		}

		// also for the case when convertView was not null
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
		// getItem returns Object, so the list entry is cast back.
		MenuItem2 rowItem = (MenuItem2) getItem(position);

		String menuTitle = rowItem.getTitle();

		if (menuTitle.equalsIgnoreCase((context.getResources()
				.getString(R.string.unlimited_string)))) {
			if (!strAcctType.equalsIgnoreCase("F")) {
			}
		}

		else if (menuTitle.equalsIgnoreCase((context.getResources()
				.getString(R.string.mobile_unlimited_text)))
				&& (strAcctType.equals("YMOBUN")
						|| strAcctType.equalsIgnoreCase("F")
						|| strAcctType.equalsIgnoreCase("FB"))) {

			// The inflated layout must contain title_upgrade, because the result is used without a
			// null check.
			TextView txtTitleUpgrade = (TextView) convertView
					.findViewById(R.id.title_upgrade);
			
			if(strAcctType.equalsIgnoreCase("F"))
				txtTitleUpgrade.setText(R.string.upgrade_now);
			else
				txtTitleUpgrade.setText(R.string.renew_mobile_plan);
		}

		// The last row sets its icon only when its title equals the settings string; otherwise the
		// icon is left as inflated or recycled.
		if (type == 1) {

			if (menuTitle
					.equalsIgnoreCase(context.getResources().getString(
							R.string.settings))) {

				imgIcon.setImageResource(rowItem.getIconRes());

			}

		} else {

			imgIcon.setImageResource(rowItem.getIconRes());

		}

		// Some layouts may lack a title view, so it is only filled when found.
		if (txtTitle != null) {
			if (menuTitle
					.equalsIgnoreCase(context.getResources().getString(
							R.string.get_50GB_backup))) {
				txtTitle.setText(R.string.renew_mobile_plan);
			} else {
				txtTitle.setText(rowItem.getTitle());
			}

		}

		// With exactly ten items, the id is just the position.
		if (getCount() == 10) {
			convertView.setId(position);

		} else if (menuTitle.equalsIgnoreCase((context.getResources()
				.getString(R.string.settings)))
				&& position != 7) {

			// A settings row anywhere except position 7 resets the counter to position plus one.
			val = position + 1;
			convertView.setId(val);
		} else {

			// For example, val 3 at position 4 becomes 4, and val 5 at position 2 becomes 7;
			// position 0 adds nothing.
			if (val <= position && position != 0) {

				++val;
			} else {
				val += position;
			}

			convertView.setId(val);

		}

		return convertView;
	}

	@Override
	public int getCount() {
		return rowItem.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal entry, so duplicate items share an id.
		return rowItem.indexOf(getItem(position));
	}
}
