/*
 * Feeds a ListView of MenuItem2 rows, binding each row's icon and title and using a second view
 * type for the last row. That last row gets an upgrade layout picked by planCode when the plan is
 * F or showRenew is set, and the standard row layout otherwise. Each row view's id is set from its
 * position, remapped through slotsBefore whenever the list does not hold exactly ten rows.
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

public class PlanListAdapter extends BaseAdapter {

    Context context;
    List<MenuItem2> items;
    String planCode;
    boolean showRenew;
    /**
     * Scratch value rewritten in each getView call; it carries nothing from one row to the next.
     */
    int slotCounter = 0;

    public PlanListAdapter(Context context, List<MenuItem2> items, String planCode, boolean showRenew) {
        this.context = context;
        this.items = items;
        this.planCode = planCode;
        this.showRenew = showRenew;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // indexOf compares with equals, which MenuItem2 leaves as identity, so an instance listed
        // twice reports its first index.
        return items.indexOf(getItem(i));
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep recycled last-row views from being reused for ordinary rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row uses the upgrade layout
        if(position == getCount()-1) {
            return 1;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int listPosition = position;
        int type = getItemViewType(position);
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Example: planCode "YMOBUN" with showRenew true gives the 5dollar layout; "FB" with
            // showRenew true falls through to the standard layout; without showRenew only plan F
            // gets an upgrade layout, the 90off one.
            if (type == 1 && (planCode.equalsIgnoreCase("F") || showRenew)) {

                if(planCode.equals("YMOB"))
                    convertView = mInflater.inflate(R.layout.slidemenu_listitem_upgradeplan_1dollar, null);
                else if(planCode.equals("YMOBUN"))
                    convertView = mInflater.inflate(R.layout.slidemenu_listitem_upgradeplan_5dollar, null);
                else if (planCode.equals("YMOB75")||planCode.equals("YMOB75R")||planCode.equals("YMOBSW91")|| planCode.equals("YMOB77R")) {
                    convertView = mInflater.inflate(
                            R.layout.slidemenu_listitem_upgradeplan_75off_renew, null);
                } else if (planCode.equalsIgnoreCase("F")) {
                    convertView = mInflater.inflate(
                            R.layout.slidemenu_listitem_upgradeplan_90off, null);
                } else {
                    convertView = mInflater.inflate(R.layout.slidemenu_listitem, null);
                }

            } else {
                convertView = mInflater.inflate(R.layout.slidemenu_listitem, null);
            }
        }

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);

        MenuItem2 row_pos = items.get(listPosition);
        String title = row_pos.getTitle();
        String unlimited = context.getResources().getString(R.string.unlimited_string);
        String unlimitedMobile = context.getResources().getString(R.string.mobile_unlimited_text);

        if (row_pos.getTitle().equalsIgnoreCase(unlimited)) {
            if (planCode.equalsIgnoreCase("F")) {
            }
        } else if (row_pos.getTitle().equalsIgnoreCase(unlimitedMobile)) {
            // Only YMOBUN, F and FB change the upgrade label: F reads upgrade_now, the other two
            // renew_mobile_plan.
            if ((planCode.equals("YMOBUN")) || (planCode.equalsIgnoreCase("F"))  || (planCode.equalsIgnoreCase("FB"))){
                TextView txtUpgrade = (TextView) convertView.findViewById(R.id.title_upgrade);
                if(planCode.equalsIgnoreCase("F")){
                    txtUpgrade.setText(R.string.upgrade_now);
                } else {
                    txtUpgrade.setText(R.string.renew_mobile_plan);
                }
            }

        }

        // The last row gets the item icon only when it is the Settings item.
        if (type != 1 || row_pos.getTitle().equalsIgnoreCase(context.getResources().getString(R.string.settings)))
            imgIcon.setImageResource(row_pos.getIconRes());
        if (txtTitle != null) {
            //To handle renew product display
            if (row_pos.getTitle().equalsIgnoreCase(context.getResources().getString(R.string.get_50GB_backup))) {
                txtTitle.setText(R.string.renew_mobile_plan);
            } else
                txtTitle.setText(row_pos.getTitle());

        }
        // Unless there are exactly 10 rows, the view id is remapped through slotCounter, which is
        // rebuilt from the rows before this position, so ids depend only on position. Positions
        // 0, 1, 2 get ids 0, 1, 2. Settings at position 5 sets slotCounter to 6 and id 6.
        if (getCount() != 10) {
            slotCounter = slotsBefore(position);
            if (row_pos.getTitle().equalsIgnoreCase(context.getResources().getString(R.string.settings)) && position != 7) {
                slotCounter = position + 1;
                listPosition = slotCounter;
            }
            else {
                if (slotCounter <= position && position != 0) {
                    slotCounter++;
                    listPosition = slotCounter;
                } else {
                    slotCounter = slotCounter + position;
                    listPosition = slotCounter;
                }
            }
        }
        convertView.setId(listPosition);

        return convertView;
    }

    /**
     * Replays getView's id rule for positions 0 to position-1. Rows without Settings leave counter
     * equal to p, so position 4 starts from 3 and getView bumps it to id 4. A Settings row at p,
     * other than 7, sets counter to p+1 and shifts later ids by one, so position 6 after Settings
     * at 5 gets 7. A Settings row at position 7 follows the normal rule.
     */
    private int slotsBefore(int position) {
        String settings = context.getResources().getString(R.string.settings);
        int counter = 0;
        for (int p = 0; p < position; p++) {
            if (items.get(p).getTitle().equalsIgnoreCase(settings) && p != 7) {
                counter = p + 1;
            } else if (counter <= p && p != 0) {
                counter++;
            } else {
                counter = counter + p;
            }
        }
        return counter;
    }

}
