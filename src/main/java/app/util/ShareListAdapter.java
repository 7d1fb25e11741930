/*
 * Adapts a list of share items to rows showing who shared each item and its accept date, with
 * either a cancel icon or a checkbox depending on the view mode. Tapping the cancel icon asks for
 * confirmation and, when online, hands the share id and row position to the hosting activity for
 * deletion. Checkbox state is read from ShareListFragment.selectedItems, a static map that the
 * constructor replaces with an empty one, so creating an adapter clears any selection.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.SharedWithMeTabNew;
import com.dordero.android.idriveonline.sharelist.ShareHistoryListActivity;
import com.dordero.android.idriveonline.sharelist.ShareListFragment;
import com.dordero.android.idriveonline.sharelist.ShareListFragment.ShareItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareListAdapter extends ArrayAdapter<ShareItem> {

	Context context;
	/**
	 * This is the same list passed to the ArrayAdapter superclass, and row positions index into
	 * it.
	 */
	public ArrayList<ShareItem> items;

	/**
	 * BROWSE_MODE shows the cancel icon; any other mode shows the checkbox instead.
	 */
	private int viewMode = AppConstants.BROWSE_MODE;

	public int getViewMode() {
		return viewMode;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	public ShareListAdapter(Context context, int resource, ArrayList<ShareItem> items) {
		super(context, resource, items);
		this.items = items;
		this.context = context;
		ShareListFragment.selectedItems = new HashMap<Integer, String>();
		
	}

	private View.OnClickListener deleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The row position comes from the tag set in getView at bind time, so it stays correct
			// when rows are recycled.
			final int position = (Integer) v.getTag();

			
			final String shareId = items.get(position).shareId;
			SharedPreferences prefs = AppPrefs.getPreferences();
			final String configtype = prefs.getString("configtype",	"");
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle(R.string.CONFIRM_DELETE_MSG);
			alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int id) 
								{
									if (AppUtils.isNetworkConnected(context)) {
										// A configtype of "private" sends the delete to
										// ShareHistoryListActivity and anything else to
										// SharedWithMeTabNew; the adapter's context must be that
										// activity, or the cast throws ClassCastException.
										if(configtype.equalsIgnoreCase("private"))
										{
											((ShareHistoryListActivity) context).updateListItem(shareId,position);
										} else {
											((SharedWithMeTabNew) context).deleteShareItem(shareId, position);
										}
										
									} else {
										Toast.makeText(context, AppUtils.getNoInternetMessage(context),
												Toast.LENGTH_SHORT).show();
									}
								}
							})
					.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog,int id) 
						{
							dialog.cancel();
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();

		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;

		String shareId = items.get(position).getShareId();

		// A row is inflated and its views cached in a ViewHolder only when no recycled view is
		// given; the delete listener is attached once here and kept for the row's later uses.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.sharehistorylistitem, null);

			viewHolder = new ViewHolder();
			
			viewHolder.dataText = (TextView) convertView.findViewById(R.id.listdata);
			viewHolder.iconView = (ImageView) convertView.findViewById(R.id.id_sharelistimage);
			viewHolder.topLayout = (ViewGroup) convertView.findViewById(R.id.topLayout);
			viewHolder.dateText = (TextView) convertView.findViewById(R.id.lmd);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.id_checkBox);
			viewHolder.checkBox.setTag(position);
			viewHolder.cancelIcon = (ImageView) convertView.findViewById(R.id.id_cancelimage);
			viewHolder.cancelIcon.setTag(position);
			viewHolder.cancelIcon.setOnClickListener(deleteListener);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Tags are reset on every bind because a recycled row may now show a different position.
		viewHolder.checkBox.setTag(position);
		viewHolder.cancelIcon.setTag(position);

		viewHolder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.shareicon_sharedwithme));
		viewHolder.cancelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.cancel_backup));

		if(items.get(position) != null){
			  viewHolder.dataText.setText(items.get(position).getSharedBy());
			viewHolder.dateText.setText(items.get(position).getAcceptDate());
		}
		if (viewMode == AppConstants.BROWSE_MODE) {
			viewHolder.cancelIcon.setVisibility(View.VISIBLE);
			viewHolder.checkBox.setVisibility(View.GONE);
		} else {
			viewHolder.cancelIcon.setVisibility(View.GONE);
			viewHolder.checkBox.setVisibility(View.VISIBLE);
		}
		
		// A row is checked when its share id is among the selected map's values; the box is set
		// explicitly both ways so a recycled row does not keep an old check.
		if(ShareListFragment.selectedItems.containsValue(shareId)){
			viewHolder.checkBox.setChecked(true);
		}else{
			viewHolder.checkBox.setChecked(false);
		}
		return convertView;

	}

	/**
	 * Caches the row's child views, so findViewById runs only once per inflated row.
	 */
	static class ViewHolder {
		TextView dataText;
		TextView dateText;
		ImageView iconView;
		ImageView cancelIcon;
		ViewGroup topLayout;
		CheckBox checkBox;
	}

}
