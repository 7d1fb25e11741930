/*
 * Fills the navigation drawer list from MenuItem2 rows, each showing an icon, a title and an
 * upgrade label. The label is filled in only on the mobile-unlimited row, and only for some
 * account types. getView also gives each row view an id. When the list does not have exactly ten
 * items, that id comes from the running counter val, which keeps its value between calls, so the
 * ids depend on the order in which rows are bound.
 */
package com.dordero.android.idriveonline.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.MenuItem2;

import java.util.List;

public class SlideMenuAdapterNew extends BaseAdapter {
	Context context;
	List<MenuItem2> rowItem;
	String strAcctType = "";
	boolean shouldpromptforuserupgrade;
	int val = 0;

	public SlideMenuAdapterNew(Context context, List<MenuItem2> items,String acctType,boolean mshowpromptforupgrade) {
		this.context = context;
		this.rowItem = items;
		this.strAcctType = acctType;
		this.shouldpromptforuserupgrade = mshowpromptforupgrade;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Only the last row gets type 1, which changes how its icon is set in getView.
		return (position == getCount() - 1 ? 1 : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent; a recycled convertView skips this and is reused as it is.
			convertView = mInflater.inflate(R.layout.nav_menu_listitem, null);
		}

		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
		((TextView) convertView.findViewById(R.id.title_upgrade)).setText("");

		MenuItem2 row_pos = rowItem.get(position);
		String getTitle = row_pos.getTitle();
		String strMobUnlimited = context.getResources().getString(
				R.string.mobile_unlimited_text);

		SharedPreferences pref = context.getSharedPreferences("IDrivePrefFile",
				Context.MODE_PRIVATE);
		String acctype = pref.getString("typeofaccount", "");

		if (row_pos.getTitle().equalsIgnoreCase(context.getResources().getString(R.string.unlimited_string))) {
			if(strAcctType.equalsIgnoreCase("F"))
			{
			}
		} else if (row_pos.getTitle().equalsIgnoreCase(context.getResources().getString(R.string.mobile_unlimited_text))	&& (strAcctType.equals("YMOBUN")
						|| strAcctType.equalsIgnoreCase("F") || strAcctType.equalsIgnoreCase("FB"))) {
			// The account type "YMOBUN" is matched case-sensitively, while "F" and "FB" ignore
			// case; "F" gets the upgrade text, and the other two get the renew text.
			TextView txtUpgrade = (TextView) convertView.findViewById(R.id.title_upgrade);
			if (strAcctType.equalsIgnoreCase("F")) {
				txtUpgrade.setText(R.string.upgrade_now);
			} else {
				txtUpgrade.setText(R.string.renew_mobile_plan);
			}
		} else if (position == 0) {
			if (acctype.equalsIgnoreCase("E") || acctype.equalsIgnoreCase("B")) {
			} else if (acctype.equalsIgnoreCase("K")) {
			}
		} else if (position == 1) {
			if (acctype.equalsIgnoreCase("E") || acctype.equalsIgnoreCase("B")) {
			} else if (acctype.equalsIgnoreCase("K")) {
			}
		}

		// The last row gets its icon only when its title matches the settings string; every other
		// row always gets its icon.
		if (type == 1) {
			// Last Item
			if (row_pos.getTitle().equalsIgnoreCase(context.getResources().getString(R.string.settings))) {
				imgIcon.setImageResource(row_pos.getIconRes());
			}
		} else {
			imgIcon.setImageResource(row_pos.getIconRes());
		}

		if (txtTitle != null) {
			// A row titled with the 50 GB backup string is shown with the renew-mobile-plan text
			// instead.
			if (row_pos.getTitle().equalsIgnoreCase(context.getResources().getString(R.string.get_50GB_backup))) {
				txtTitle.setText(R.string.renew_mobile_plan);
			} else {
				txtTitle.setText(row_pos.getTitle());
			}
		}

		// With other counts, val is first 0; binding positions 0, 1, 2 in order gives ids 0, 1, 2.
		// If settings is at position 4, it sets val to 5, and position 5 then gets 6, so later
		// rows get position + 1. Binding position 3 again while val is 9 gives 9 + 3 = 12.
		if (getCount() == 10) {
			convertView.setId(position);
		} else {
			if (row_pos.getTitle().equalsIgnoreCase(context
					.getResources().getString(R.string.settings))
					&& position != 7) {
				val = position + 1;
				convertView.setId(val);
			} else if (val > position || position == 0) {
				this.val = this.val + position;
				convertView.setId(val);
			} else {
				this.val++;
				convertView.setId(val);
			}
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
		// Returns the first index whose element equals the item at this position.
		return rowItem.indexOf(getItem(position));
	}
}
