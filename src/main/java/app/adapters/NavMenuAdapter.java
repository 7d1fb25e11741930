/*
 * Backs the navigation menu list by giving each MenuItem2 its row, icon and title. Some rows get
 * an extra upgrade or renew label chosen from the plan code. Each row view also gets a numeric id.
 * Apart from a fixed count of 10, that id is worked out from the position and a `lastPosition`
 * counter carried between getView calls, so the ids depend on the order in which rows are
 * requested.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.MenuItem2;

import java.util.List;

import app.util.AppPrefs;

/**
 * Navigation menu adapter.
 */
public class NavMenuAdapter extends BaseAdapter {
    Context context;
    List<MenuItem2> navItems;
    /**
     * Dereferenced in getView when a row's title matches the unlimited or mobile-unlimited
     * strings, so it must not be null if such items are present.
     */
    String planCode;
    /**
     * Mutable state shared across getView calls; each computed row id is stored here and feeds the
     * next computation.
     */
    int lastPosition = 0;
    boolean showUpgrade;

    public NavMenuAdapter(Context context,
                          List<MenuItem2> navItems
            , String planCode,  boolean showUpgrade) {
        this.context = context;
        this.navItems = navItems;
        this.planCode
                = planCode;
        this.showUpgrade = showUpgrade;
    }

    @Override
    public int getCount() {
        return navItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal element, so with duplicate items a later position
        // reports an earlier index.
        return navItems.indexOf(getItem(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last row is type 1; both types use the same layout and differ only in whether
        // the icon is set.
        return (position == getCount() - 1) ? 1 : 0; // view type 1 for last item, 0 for rest
    }

    @Override
    public int getViewTypeCount() {
        return 2; // two item type
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int id;
        int type = getItemViewType(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int listResource = R.layout.nav_menu_listitem;
            // A recycled convertView skips inflation, so every field below is reset explicitly for
            // the new position.
            convertView = inflater.inflate(listResource, null);
        }
        ImageView icon = (ImageView) convertView
                .findViewById(com.microsoft.identity.msal.R.id.icon);
        TextView title = (TextView) convertView.findViewById(com.microsoft.identity.msal.R.id.title);
        ((TextView) convertView.findViewById(R.id.title_upgrade)).setText("");
        MenuItem2 menuItem = navItems.get(position);
        String mItemTitle = menuItem.getTitle();
        String mobileplancode = context.getResources()
                .getString(R.string.mobile_unlimited_text);
        String typeofplan = AppPrefs.getInstance()
                .getString("typeofaccount", "");
        if (menuItem.getTitle()
                .equalsIgnoreCase(context.getResources()
                        .getString(R.string.unlimited_string))) {
            if(planCode.equalsIgnoreCase("F")) {
            }
        } else if (menuItem.getTitle()
                .equalsIgnoreCase(context.getResources()
                        .getString(R.string.mobile_unlimited_text))) {
            // "YMOBUN" is compared case-sensitively while "F" and "FB" ignore case. For example,
            // plan "f" shows the upgrade-now text, and "FB" shows the renew text.
            if (planCode.equals("YMOBUN")||planCode.equalsIgnoreCase("F")||planCode.equalsIgnoreCase("FB")) {
                TextView title_upgrade = (TextView) convertView
                        .findViewById(R.id.title_upgrade);
                if (planCode.equalsIgnoreCase("F"))
                    title_upgrade.setText(R.string.upgrade_now);
                else
                    title_upgrade.setText(R.string.renew_mobile_plan);
            }
        } else if (position == 0) {
            if (!typeofplan.equalsIgnoreCase("E")
                    && !typeofplan.equalsIgnoreCase("B"))
            typeofplan.equalsIgnoreCase("K");
        } else if (position == 1) {
            if (!typeofplan.equalsIgnoreCase("E")
                    && !typeofplan.equalsIgnoreCase("B"))
            typeofplan.equalsIgnoreCase("K");
        }

        // On the last row the icon is set only for the Settings item; otherwise the image view is
        // left as inflated or recycled.
        boolean hideIcon = type == 1 && !menuItem.getTitle()
                .equalsIgnoreCase(context.getResources()
                        .getString(R.string.settings));
        if (!hideIcon) {
            icon.setImageResource(menuItem.getIconRes());
        }
        // findViewById returns null when the layout has no view with that id, so the title is set
        // only when found.
        if (title != null) {
            if (menuItem.getTitle()
                    .equalsIgnoreCase(context.getResources()
                            .getString(R.string.get_50GB_backup))) {
                title.setText(R.string.renew_mobile_plan);
            } else {
                title.setText(menuItem.getTitle());
            }

        }
        // Example with 9 items and a fresh adapter, bound in order: position 0 gives 0+0=0,
        // position 1 gives 0+1=1, and position 2 gives 1+1=2, so the ids match the positions. If
        // lastPosition is 5 and position 2 is bound again while scrolling back, 5<=2 fails and the
        // id becomes 5+2=7.
        if (getCount() != 10) {
            if (menuItem.getTitle()
                    .equalsIgnoreCase(context.getResources()
                            .getString(R.string.settings)) && position != 7) {
                // A Settings item anywhere except position 7 gets position+1 and resets the
                // counter to that value.
                id = position + 1;
                lastPosition = id;
            } else {
                id = lastPosition <= position && position != 0 ?
                        lastPosition + 1 : lastPosition + position;
                lastPosition = id;
            }
        } else {
            id = position;
        }
        convertView.setId(id);
        return convertView;
    }
}
