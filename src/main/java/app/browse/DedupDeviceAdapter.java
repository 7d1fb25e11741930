/*
 * Feeds a ListView that shows two fixed header rows above a list of device entries. Position 0 is
 * a header with its own radio button, position 1 is a plain header, and each later position shows
 * items[position - 2]. A single chosen row is tracked by adapter position in selectedPosition, and
 * its radio button is the one checked. The texts shown for a device depend on the "dedup"
 * preference and on which of its fields are present.
 */
package app.browse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import util.AppPrefs;

public class DedupDeviceAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Hashtable<String,String>> items;
    /**
     * An adapter position, not an item index: 0 selects the first header, 2 the first device, and
     * -1 selects nothing.
     */
    private int selectedPosition = -1;
    private SharedPreferences prefs = null;

    /**
     * Scratch map reused by every getView call; it holds only the row currently being bound.
     */
    HashMap<String,String> rowValues;

    DedupDeviceAdapter(Context context, ArrayList<Hashtable<String, String>> items) {
        this.context = context;
        this.items = items;
        this.prefs = AppPrefs.getPreferences();
        rowValues = new HashMap<>();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }


    @Override
    public int getCount() {
        // The two headers always exist, so an empty device list still yields two rows.
        return items.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // Header rows have no backing item and return null.
        return position < 2 ? null : items.get(position - 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Three view types keep the ListView from handing a header layout back for a device row.
        // That is why inflating only when convertView is null is enough.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else if (position == 1) {
            return 1;
        }
        return 2;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if ((convertView == null)) {
            if (getItemViewType(position) == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_dedup_device_list_header1, parent, false);
            } else if (getItemViewType(position) == 1) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_dedup_device_list_header2, parent, false);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_of_dedup_devices_item, parent, false);
            }
        }

        if(position == 0){
            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.id_header_radio_button);
            if(selectedPosition == position) {
                radioButton.setChecked(true);
            }else {
                radioButton.setChecked(false);
            }
        } else if(position == 1){

        } else {
            // Views are looked up again on every bind; the holder is not stored on the view.
            holder = new ViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.id_device_model_name);
            holder.identifierView = (TextView)convertView.findViewById(R.id.id_device_identifier);
            // The identifier line starts hidden; it becomes visible only in the non-dedup case
            // when both a creation date and a nickname exist.
            holder.identifierView.setVisibility(View.GONE);
            holder.dateView = (TextView)convertView.findViewById(R.id.id_bucket_creation_date);
            holder.radioButton = (RadioButton)convertView.findViewById(R.id.id_radio_button);
            // Subtracts the two header rows to get the item index. rowValues is shared, so it is
            // cleared before this item's keys are copied in.
            rowValues.clear();
            rowValues.putAll(items.get(position - 2));

            // The preference defaults to "no". Only "yes", in any letter case, selects the
            // nickname-based display.
            String selectedForDedup = prefs.getString("dedup", "no");
            String nickName = rowValues.get("Nickname");
            String bucketCreationDate = rowValues.get("BucketCreationTime");

            if (selectedForDedup.equalsIgnoreCase("yes")) {
                // In dedup mode the nickname is the title and the creation date is shown. The
                // identifier text is set but its line stays hidden.
                holder.nameView.setText(nickName);
                holder.identifierView.setText((context.getResources().getString(R.string.device_id)) + rowValues.get("Identifier"));
                holder.dateView.setText(bucketCreationDate);
            }else {
                // Otherwise the "Name" value is the title. With date D and nickname N, the date
                // line shows D and the identifier line shows the nickname label, ": " and N. With
                // only N, the date line shows the nickname label instead. With neither, the date
                // line is hidden.
                holder.nameView.setText(rowValues.get("Name"));
                holder.identifierView.setText((context.getResources().getString(R.string.device_id)) + rowValues.get("Identifier"));
                if ((bucketCreationDate != null) && (!bucketCreationDate.isEmpty())) {
                    holder.dateView.setVisibility(View.VISIBLE);
                    holder.dateView.setText(bucketCreationDate);

                    if ((nickName != null) && (!nickName.isEmpty())){
                        holder.identifierView.setVisibility(View.VISIBLE);
                        holder.identifierView.setText((context.getResources().getString(R.string.nickname)) + ": " + nickName);
                    }
                } else {
                    if ((nickName != null) && (!nickName.isEmpty())) {
                        holder.dateView.setVisibility(View.GONE);
                        holder.dateView.setVisibility(View.VISIBLE);
                        holder.dateView.setText((context.getResources().getString(R.string.nickname)) + ": " + nickName);
                    } else {
                        holder.dateView.setVisibility(View.GONE);
                    }
                }
            }

            // Only the row whose position equals selectedPosition is checked; every other bound
            // row is unchecked, so recycled views don't keep a stale check.
            if(selectedPosition == position){
                holder.radioButton.setChecked(true);
            }else{
                holder.radioButton.setChecked(false);
            }
        }
        return convertView;
    }

    class ViewHolder {
        TextView nameView, identifierView, dateView;
        RadioButton radioButton;
    }

}
