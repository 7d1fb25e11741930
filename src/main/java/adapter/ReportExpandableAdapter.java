package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * The backup report list: one group per period (today, yesterday, then month by month) with the report
 * dates under it. A group or date listed in failedGroups had files that failed to back up and is shown in
 * red.
 */
public class ReportExpandableAdapter extends BaseExpandableListAdapter {

	private static final int FAILED_COLOR = Color.parseColor("#D32F2F");
	private static final int NORMAL_COLOR = Color.parseColor("#212121");

	private final Context context;
	private final List<String> groupTitles;
	private final HashMap<String, List<String>> groupedDates;
	private final HashMap<String, Boolean> failedGroups;

	public ReportExpandableAdapter(Context context, List<String> groupTitles,
			HashMap<String, List<String>> groupedDates, HashMap<String, Boolean> failedGroups) {
		this.context = context;
		this.groupTitles = groupTitles;
		this.groupedDates = groupedDates;
		this.failedGroups = failedGroups;
	}

	@Override
	public int getGroupCount() {
		return groupTitles.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<String> dates = groupedDates.get(groupTitles.get(groupPosition));
		return dates == null ? 0 : dates.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupTitles.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupedDates.get(groupTitles.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1,
					parent, false);
		}
		String title = groupTitles.get(groupPosition);
		TextView text = (TextView) convertView.findViewById(android.R.id.text1);
		text.setText(title);
		text.setTextColor(isFailed(title) ? FAILED_COLOR : NORMAL_COLOR);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		String date = (String) getChild(groupPosition, childPosition);
		TextView text = (TextView) convertView.findViewById(android.R.id.text1);
		text.setText(date);
		text.setTextColor(isFailed(date) ? FAILED_COLOR : NORMAL_COLOR);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private boolean isFailed(String key) {
		return failedGroups != null && Boolean.TRUE.equals(failedGroups.get(key));
	}
}
