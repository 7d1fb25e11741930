/*
 * Fills list rows for a set of Wi-Fi network items. getView inflates a row only when no recycled
 * view is passed in, keeps the row's three child views in a holder stored as its tag, and then
 * sets the texts and lock icon from the item at that position.
 */
package app.localbackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.localbackup.WifiNetworkItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one row per WifiNetworkItem: title, detail and a lock or no-lock icon.
 */
public class WifiDeviceAdapter extends ArrayAdapter<WifiNetworkItem> {

	Context context;
	/**
	 * The same list object given to the ArrayAdapter superclass, so items added or removed through
	 * the adapter also show up here.
	 */
	List<WifiNetworkItem> devices;

	public WifiDeviceAdapter(Context context, ArrayList<WifiNetworkItem> objects) {
		super(context, R.layout.wifi_deviceslisting_row, objects);
		this.context = context;
		this.devices = objects;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		WifiRowHolder holder = null;

		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so the row root's layout parameters are not resolved
			// against the list.
			rowView = inflater.inflate(R.layout.wifi_deviceslisting_row, null);

			holder = new WifiRowHolder();
			holder.detailText = (TextView) rowView.findViewById(R.id.wifidevicelisting_detail);
			holder.titleText = (TextView) rowView.findViewById(R.id.wifidevicelisting_title);
			holder.lockIcon = (ImageView) rowView.findViewById(R.id.wifidevicelisting_image);
			rowView.setTag(holder);
		} else {
			// A recycled row already carries its holder as its tag, so the findViewById lookups
			// are not repeated.
			holder = (WifiRowHolder) rowView.getTag();
		}

		holder.detailText.setText(devices.get(position).getStatus());
		holder.titleText.setText(devices.get(position).getName());

		// The icon is set on every call, not just on inflation, because a recycled row may still
		// show the previous item's icon.
		if (devices.get(position).isPasswordProtected()) {
			holder.lockIcon.setImageResource(R.drawable.wifi_lock01);
		} else {
			holder.lockIcon.setImageResource(R.drawable.wifi_nolock01);
		}
		return rowView;
	}

	private class WifiRowHolder {
		TextView detailText;
		TextView titleText;
		ImageView lockIcon;
	}

}
