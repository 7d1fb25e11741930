/*
 * Lists the backup categories and an add-on header row in a RecyclerView, and picks each row's
 * layout and behaviour from the item's code. Each category row shows one of two things. If it is
 * not in the shared uploading map, it shows a selection checkbox with status text. If it is in the
 * map, it shows a cancel button with either a waiting message or a progress bar. Progress is
 * counted from the upload-info content provider, except for codes 1, 2, 6 and 7, whose counts come
 * from per-user shared preferences. The host sets state through setUploadingCategoriesMap and
 * setUploadStausForCurrentUploadingCategory, and these values are read at the next bind; taps go
 * back to the host through listener interfaces its context must implement.
 */
package com.dordero.android.idriveonline.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.AddonClickedListener;
import com.dordero.android.idriveonline.interfaces.BackupAllItemClickListenerInterface;
import com.dordero.android.idriveonline.util.CategoryStatusClass;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Row type comes from getItemViewType using each item's code. Row state comes from
 * uploadingCategories, uploadStatus and oCheckeditems, and all of these are read at bind time.
 */
public class BackupAllAdapter_new extends RecyclerView.Adapter<BackupAllAdapter_new.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and passed to onCreateViewHolder; ADDON_ITEM
     * selects the header layout, and the other two share the category row layout.
     */
    private static final int MEDIA_FILES_ITEM = 0;
    private static final int CONTACTS_TYPE_ITEM = 1;
    private static  final int ADDON_ITEM = 2;


    private Context context = null;
    private LayoutInflater layoutInflater = null;
    /**
     * Held by reference, so changes the caller makes to this list are what the next bind and
     * getItemCount see.
     */
    private ArrayList<BackupallActivtiy_New.CategoryItem> names;
    /**
     * Selected category codes; public so the host can read and update selections, and
     * onBindViewHolder draws the checked image for any code present as a key.
     */
    public  Checkeditems oCheckeditems;

    private  AddonClickedListener addonClickedListener = null;
    private  BackupAllItemClickListenerInterface backupAllItemClickListenerInterface  = null;
    private  CategoryStatusClass categoryStatusClass = null;
    private Activity activity;

    /**
     * Constant names must match CategoryItem.label exactly, because onBindViewHolder picks a row's
     * text and icon with BackupType.valueOf(label), which throws IllegalArgumentException for any
     * other label.
     */
    public  enum BackupType
    {
        Contacts,Calendar,Sms,CallLogs,Photos,Videos,Music,OtherFiles
    }

    /**
     * Maps category code to a module value; a category present here is shown as uploading or
     * queued. Replaced as a whole by setUploadingCategoriesMap.
     */
    private  HashMap<Integer,Integer> uploadingCategories = new HashMap<>();
    /**
     * Stage of the active category's upload, read only for the row whose code maps to 1; values 1,
     * 3, 4 and 5 select message states, and any other value shows the progress bar.
     */
    private  int uploadStatus        = 0;

    /**
     * The context is cast to both AddonClickedListener and BackupAllItemClickListenerInterface, so
     * it must implement both or construction fails with ClassCastException.
     */
    public BackupAllAdapter_new(Context context,
                         ArrayList<BackupallActivtiy_New.CategoryItem> strings, Activity pActivity)
    {

        this.context = context;
        this.addonClickedListener = (AddonClickedListener)context;
        this.backupAllItemClickListenerInterface = (BackupAllItemClickListenerInterface) context;
        this.names = strings;

        oCheckeditems = new Checkeditems();


        layoutInflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        categoryStatusClass = CategoryStatusClass.getInstance();
        activity = pActivity;
    }

    /**
     * Header rows get the addon_header layout; both other view types share backupall_adapter_item
     * and differ only in checkbox clickability, set in ItemViewHolder.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        if(viewType != ADDON_ITEM){
            View view = layoutInflater.inflate(
                    R.layout.backupall_adapter_item, parent, false);
            return new ItemViewHolder(view,viewType);

        }else{
            View view = layoutInflater.inflate(
                    R.layout.addon_header, parent, false);
            return new HeaderItemView(view);
        }


    }

    /**
     * Header rows only get their arrow image. A category row gets its label and icon, then one of
     * three states: not uploading (checkbox and status text), queued (cancel plus wait message),
     * or active (cancel plus a message or progress chosen by uploadStatus). Divider, checkbox
     * clickability and checkbox image are set last, for category rows only.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder,
                                 final int position) {


        final int getItemType = getItemViewType(position);

        final BackupallActivtiy_New.CategoryItem item = names.get(position);
        final String itemName = item.label;
        final int id = item.code;

        if(holder instanceof HeaderItemView){

            // The arrow points up while the add-on layout is recorded as visible, and down
            // otherwise.
            if(Utility.getAddonLayoutVisibility(context)){
                ((HeaderItemView) holder).img_arrow.setImageDrawable(Utility.parseSVGFile((Activity) context,context,R.raw.arrow_up_blue));
                ((HeaderItemView) holder).img_arrow.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            }else{
                ((HeaderItemView) holder).img_arrow.setImageDrawable(Utility.parseSVGFile((Activity) context,context,R.raw.arrow_down_blue));
                ((HeaderItemView) holder).img_arrow.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            }

        }else {
            // Throws IllegalArgumentException if the label is not one of the BackupType names.
            switch (BackupType.valueOf(itemName))
            {

                case Contacts:

                    ItemViewHolder oContactsItemViewHolder = (ItemViewHolder)holder;

                    (oContactsItemViewHolder).text.setText(R.string.CONTACT_lISTITEM);
                    oContactsItemViewHolder.image.setImageResource(R.drawable.contacticon_backupall_screen);
                    break;


                case Calendar:
                    ItemViewHolder oCalendarItemViewHolder = (ItemViewHolder)holder;

                    (oCalendarItemViewHolder).text.setText(R.string.CALENDAR_lISTITEM);
                    oCalendarItemViewHolder.image.setImageResource(R.drawable.calendaricon_backupall_screen);
                    break;


                case Sms:
                    ItemViewHolder oSmsItemViewHolder = (ItemViewHolder)holder;

                    (oSmsItemViewHolder).text.setText(R.string.SMS_lISTITEM_CAPS);
                    oSmsItemViewHolder.image.setImageResource(R.drawable.sms_backupall_screen);
                    break;

                case CallLogs:
                    ItemViewHolder oCallLogsItemViewHolder = (ItemViewHolder)holder;

                    (oCallLogsItemViewHolder).text.setText(R.string.CALLLOGS_lISTITEM_TEXT);
                    oCallLogsItemViewHolder.image.setImageResource(R.drawable.calllogs_backupall_screen);
                    break;


                case Photos:
                    ItemViewHolder oPhotosItemViewHolder = (ItemViewHolder)holder;

                    (oPhotosItemViewHolder).text.setText(R.string.PHOTOS_lISTITEM);
                    oPhotosItemViewHolder.image.setImageResource(R.drawable.photosicon_backupall_screen);
                    break;

                case Videos:
                    ItemViewHolder oVideosItemViewHolder = (ItemViewHolder)holder;

                    (oVideosItemViewHolder).text.setText(R.string.VIDEOS_lISTITEM);
                    oVideosItemViewHolder.image.setImageResource(R.drawable.vedioicon_backupall_screen);
                    break;

                case Music:
                    ItemViewHolder oMusicItemViewHolder = (ItemViewHolder)holder;

                    (oMusicItemViewHolder).text.setText(R.string.MUSIC_lISTITEM);
                    oMusicItemViewHolder.image.setImageResource(R.drawable.musicset_backupall_screen);
                    break;

                case OtherFiles:
                    ItemViewHolder oOtherFilesItemViewHolder = (ItemViewHolder)holder;

                    (oOtherFilesItemViewHolder).text.setText(R.string.OTHERFILES_lISTITEM_TEXT);
                    oOtherFilesItemViewHolder.image.setImageResource(R.drawable.sd_bacupall_screen);
                    break;

        }

        // An uploading or queued category swaps the checkbox for the cancel button, so it cannot
        // be selected while it is in the map.
        if (isInUploadingCateogriesMap(id))
        {
            ItemViewHolder oImageViewHolder = (ItemViewHolder) holder;
            oImageViewHolder.oCancel.setVisibility(View.VISIBLE);
            oImageViewHolder.oCheckBox.setVisibility(View.GONE);



            // Only the module-1 category reflects uploadStatus; every other mapped category falls
            // to the waiting branch at the end.
            if (isCurrentlyUploadingCategory(id)) {
                switch (uploadStatus) {
                    case 1: // checking for duplicates
                        // Both preference counters are reset to zero here, so the preference-based
                        // progress in the default branch starts from zero rather than from earlier
                        // values.
                        UtilityBackupAll.updateTotalFileCountOfCurrentCategoryInPrefForBackupall(context,0);
                        UtilityBackupAll.updateTotalProcessedCountOfCurrentCategoryInPrefForBackupall(context,0);
                        (oImageViewHolder).oWaitingText.setText(R.string.CHECK_FOR_DUPLICATES);
                        oImageViewHolder.oWaitingText.setVisibility(View.VISIBLE);
                        oImageViewHolder.oProgressBar.setVisibility(View.GONE);
                        oImageViewHolder.oProgressText.setVisibility(View.GONE);
                        oImageViewHolder.oCancel.setEnabled(true);
                        break;


                    case 5: // waiting for the upload to start
                        (oImageViewHolder).oWaitingText.setText(R.string.Upload_wait);
                        oImageViewHolder.oWaitingText.setVisibility(View.VISIBLE);
                        oImageViewHolder.oProgressBar.setVisibility(View.GONE);
                        oImageViewHolder.oProgressText.setVisibility(View.GONE);
                        oImageViewHolder.oCancel.setEnabled(true);
                        break;


                    case 4: // stopped without a usable connection
                        // The cellular-data hint appears only when a connection exists, it is not
                        // Wi-Fi, and the UploadMethod preference does not allow data; any other
                        // case, including no connection at all, reads as no internet.
                        if (Utility.isOnline(context) && !Utility.isCurrentlyUsingWifi(context) && !shouldUploadInDataPlan(context)) {
                            (oImageViewHolder).oWaitingText.setText(R.string.enable_cellular_data);
                        } else {
                            (oImageViewHolder).oWaitingText.setText(R.string.NO_INTERNET_CONNECTION);
                        }
                        oImageViewHolder.oWaitingText.setVisibility(View.VISIBLE);
                        oImageViewHolder.oProgressBar.setVisibility(View.GONE);
                        oImageViewHolder.oProgressText.setVisibility(View.GONE);
                        oImageViewHolder.oCancel.setEnabled(true);
                        break;

                    case 3: // cancelling
                        (oImageViewHolder).oWaitingText.setText(R.string.cancelling);
                        oImageViewHolder.oWaitingText.setVisibility(View.VISIBLE);
                        oImageViewHolder.oProgressBar.setVisibility(View.GONE);
                        oImageViewHolder.oProgressText.setVisibility(View.GONE);
                        // Cancel is disabled while cancelling, so a second cancel cannot be
                        // requested while one is under way.
                        oImageViewHolder.oCancel.setEnabled(false);
                        break;
                    // Any other status shows the progress bar and a counter; codes 1, 2, 6 and 7
                    // take their counts from preferences, and the rest count rows in the upload
                    // table.
                    default:
                        (oImageViewHolder).oWaitingText.setText("");
                        oImageViewHolder.oWaitingText.setVisibility(View.GONE);
                        oImageViewHolder.oProgressBar.setVisibility(View.VISIBLE);
                        oImageViewHolder.oProgressText.setVisibility(View.VISIBLE);
                        oImageViewHolder.oCancel.setEnabled(true);

                        // these categories keep their counts in the preferences
                        if(id == 1 || id == 2 ||
                                id == 6 || id == 7 ){

                             //update progress

                            int totalFileCountFromPrefForBackupAllCategory    =  getTotalFileCountFromPrefForBackupAll(context);

                            // A zero total would make the division below throw
                            // ArithmeticException, so an empty bar is shown instead.
                            if(totalFileCountFromPrefForBackupAllCategory == 0){

                                (oImageViewHolder).oProgressBar.setProgress(0);
                                oImageViewHolder.oProgressText.setText("");

                            }else {

                                int processedFileCountFromPrefForBackupAllCategory       =   getProcessedFileCountFromPrefForBackupAll(context);

                                // Integer percentage, truncated: 3 processed of 8 gives 300 / 8 =
                                // 37.
                                int progress            =       (processedFileCountFromPrefForBackupAllCategory * 100) / totalFileCountFromPrefForBackupAllCategory;

                                oImageViewHolder.oProgressBar.setProgress(progress);

                                // The counter shows the next file in 1-based form, so 3 processed
                                // of 8 reads 4/8; once all are processed the text is cleared
                                // instead of showing 9/8.
                                if (processedFileCountFromPrefForBackupAllCategory == totalFileCountFromPrefForBackupAllCategory) {
                                    (oImageViewHolder).oProgressText.setText("");
                                } else {
                                    (oImageViewHolder).oProgressText.setText((processedFileCountFromPrefForBackupAllCategory + 1) + "/" + totalFileCountFromPrefForBackupAllCategory);
                                }

                            }




                        }else{
                            //update progress
                            int totalFileCount   = getTotalFileCount(id);

                            // Same zero guard as the preference branch; getTotalFileCount also
                            // returns 0 when its query fails.
                            if(totalFileCount == 0){

                                (oImageViewHolder).oProgressBar.setProgress(0);
                                oImageViewHolder.oProgressText.setText("");

                            }else {

                                int processedFileCount =   getProcessedFileCount(id);

                                // Same truncating percentage, for example 5 of 20 gives 25.
                                int progress            =       (processedFileCount * 100) / totalFileCount;

                                oImageViewHolder.oProgressBar.setProgress(progress);

                                if (processedFileCount == totalFileCount) {
                                    (oImageViewHolder).oProgressText.setText("");
                                } else {
                                    (oImageViewHolder).oProgressText.setText((processedFileCount + 1) + "/" + totalFileCount);
                                }

                            }

                        }
                        break;
                }
            } else {
                (oImageViewHolder).oWaitingText.setText(R.string.Upload_wait);
                oImageViewHolder.oWaitingText.setVisibility(View.VISIBLE);
                oImageViewHolder.oProgressBar.setVisibility(View.GONE);
                oImageViewHolder.oProgressText.setVisibility(View.GONE);
                oImageViewHolder.oCancel.setEnabled(true);
            }
        } else {
            // Not uploading: the status text comes from the CategoryStatusClass singleton for this
            // code, and the checkbox replaces cancel and progress.
            ItemViewHolder oImageViewHolder = (ItemViewHolder) holder;
            (oImageViewHolder).oWaitingText.setText(categoryStatusClass.getCategory_status(id));
            (oImageViewHolder).oWaitingText.setVisibility(View.VISIBLE);
            oImageViewHolder.oCancel.setVisibility(View.GONE);
            oImageViewHolder.oCheckBox.setVisibility(View.VISIBLE);
            oImageViewHolder.oProgressBar.setVisibility(View.GONE);
            oImageViewHolder.oProgressText.setVisibility(View.GONE);

        }

        // The divider is hidden under position 2 and under the last row; every other category row
        // shows it.
        if (position == 2 || position == getItemCount()-1) {

            (((ItemViewHolder)holder)).view_divider.setVisibility(View.GONE);

        } else {

                (((ItemViewHolder)holder)).view_divider.setVisibility(View.VISIBLE);

        }



        // Only media-type rows (codes 1, 2, 6, 7) get a clickable checkbox; this is set on every
        // bind as well as in the holder constructor.
        if(getItemType == MEDIA_FILES_ITEM){
            ((ItemViewHolder)holder).oCheckBox.setClickable(true);
        }else{
            ((ItemViewHolder)holder).oCheckBox.setClickable(false);
        }


        // The checked image depends only on whether the code is a key in oCheckeditems; the stored
        // value is not read here.
        if(oCheckeditems.containsKey(item.code)){
            ((ItemViewHolder)holder).oCheckBox.setImageResource(R.drawable.checkbox_checked_backup);
        }else{
            ((ItemViewHolder)holder).oCheckBox.setImageResource(R.drawable.checkbox_unchecked_backup);
        }


        }
    }

    /**
     * Codes 0, 3, 4 and 5 give CONTACTS_TYPE_ITEM, and 1, 2, 6 and 7 give MEDIA_FILES_ITEM. Any
     * other code, for example 8, gives the add-on header.
     */
    @Override
    public int getItemViewType(int position) {

        BackupallActivtiy_New.CategoryItem item = names.get(position);

        if(item.code == 0 || item.code == 3 ||
                item.code == 5 || item.code == 4){

          return CONTACTS_TYPE_ITEM;

        }else if(item.code == 1 || item.code == 2 ||
                item.code == 6 || item.code == 7){

            return MEDIA_FILES_ITEM;

        }else{

            // any other id is the add-on header
            return ADDON_ITEM;
        }
    }

    @Override
    public int getItemCount() {

        // A null list counts as empty.
        return names != null ? names.size() : 0;
    }

    /**
     * Only stored; rows show the new stage when they are next bound.
     */
    public void setUploadStausForCurrentUploadingCategory(int pUploadStatus)
    {
        uploadStatus    =   pUploadStatus;
    }

    /**
     * Keeps the caller's map by reference, so later edits by the caller are visible at the next
     * bind. It must not be null when a category row is bound, since the lookups call containsKey
     * on it.
     */
    public void setUploadingCategoriesMap(HashMap<Integer,Integer> pUploadingCategories)
    {
        uploadingCategories = pUploadingCategories;
    }

    /**
     * The 8 is the number of BackupType categories, and each uploading entry takes one away. For
     * example, 3 mapped categories leave 5, and a null or empty map leaves 8.
     */
    public int getSelectableItemsCount()
    {
        if (uploadingCategories != null && uploadingCategories.size() > 0)
        {
            return 8 - uploadingCategories.size();
        }
        else
        {
            return  8;
        }
    }



    public boolean isInUploadingCateogriesMap(int category)
    {
        return uploadingCategories.containsKey(category);

    }

    /**
     * containsKey is checked first so that comparing with 1 never unboxes a null value for an
     * absent key.
     */
    public boolean isCurrentlyUploadingCategory(int category)
     {
        // module 1 marks the category that is being uploaded right now
        return uploadingCategories.containsKey(category)  &&
                uploadingCategories.get(category) == 1;
    }

    /**
     * Returns the mapped module, or -1 when the category is not in the map.
     */
    public int getModuleOfCategory(int category)
    {
        if (isInUploadingCateogriesMap(category))
        {
            return  uploadingCategories.get(category);

        }
        else
        {
            return  -1;//(Invalid category)
        }
    }


    /**
     * Counts upload-table rows whose uploadfilemime equals the category code, passed as an escaped
     * SQL string literal. A null cursor or any exception gives 0, and the cursor is closed in
     * finally either way.
     */
    private int getTotalFileCount(int pCategory)
    {
        String oSelection   = "uploadfilemime" + "=" +
                DatabaseUtils.sqlEscapeString(String.valueOf(pCategory));

        int filecount = 0;
        Cursor cursor   =   null;
        try {

            cursor  = context.getContentResolver().query(
                    MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
                    null, oSelection, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                filecount   =   cursor.getCount();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filecount;
    }

    /**
     * Same pattern as getTotalFileCount, further limited by uploadstatus through the selection
     * arguments; exceptions are printed and give 0, which the progress code shows as an empty bar.
     */
    private int getProcessedFileCount(int pCategory)
    {
        String oSelection   = "uploadfilemime" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(pCategory))
        + " AND " + "uploadstatus" + " IN (?,?,?,?)";

        String[] oSelectionArgs = {String.valueOf(1),
        String.valueOf(7)};

        int filecount = 0;
        Cursor cursor   =   null;
        try {

            cursor  = context.getContentResolver().query(
                    MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
                    null, oSelection, oSelectionArgs, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                filecount   =   cursor.getCount();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return filecount;

    }


    /**
     * Reads the per-user preference file, mode 0 being private; a missing key gives 0, which
     * onBindViewHolder shows as an empty bar with no counter.
     */
    private int getTotalFileCountFromPrefForBackupAll(Context pContext)
    {
       SharedPreferences   oPref    =   pContext.getSharedPreferences(
                Utility.getPreferenceNameWithUsername(pContext), 0);
       return  oPref.getInt("totalFileCountCategoryBackupall",0);
    }

    /**
     * Counterpart of the total counter, reset to 0 by the duplicate-check status in
     * onBindViewHolder.
     */
    private int getProcessedFileCountFromPrefForBackupAll(Context pContext)
    {
        SharedPreferences   oPref    =   pContext.getSharedPreferences(
                Utility.getPreferenceNameWithUsername(pContext), 0);
        return  oPref.getInt("totalProcessedCountCategoryBackupall",0);
    }

    /**
     * True only when an active network exists and its type is TYPE_WIFI; no active network gives
     * false.
     */
    private boolean isCurrentlyUsingWifi(Context pContext)
    {
        Integer networkType = getNetworkType(pContext);
        return networkType != null ? networkType.equals(Integer.valueOf(ConnectivityManager.TYPE_WIFI)) : false;
    }

    /**
     * Returns the active network's ConnectivityManager type, or null when there is no active
     * network.
     */
    private Integer getNetworkType(Context pContext)
    {
        ConnectivityManager oConnectivityManager = (ConnectivityManager) pContext.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo oNetworkInfo = oConnectivityManager.getActiveNetworkInfo();
        if (oNetworkInfo != null)
        {
            return oNetworkInfo.getType();
        }
        return null;
    }

    /**
     * True when the UploadMethod preference text contains "data"; status 4 in onBindViewHolder
     * uses it to choose between the cellular-data hint and the no-connection message.
     */
    private boolean shouldUploadInDataPlan(Context pContext)
    {
        SharedPreferences   oPref    =   pContext.getSharedPreferences(
                Utility.getPreferenceNameWithUsername(pContext), 0);
        return oPref.getString("UploadMethod", "").contains("data");
    }



    /**
     * Common base so the adapter can hold both row holders under one type.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for category rows; the checkbox, the cancel button and the row itself share this
     * listener, and onClick routes by view id.
     */
    public class ItemViewHolder extends ViewHolder implements View.OnClickListener {
       TextView   text;
       ImageView image,oCheckBox,oCancel;
       public ProgressBar oProgressBar;
        TextView oProgressText;
        TextView oWaitingText;
        View view_divider;

        /**
         * pType sets the initial checkbox clickability. oCheckBox is null-checked but oCancel is
         * not, so the row layout must contain id_cancel.
         */
        ItemViewHolder(View view,int pType){
            super(view);

            text = (TextView) view.findViewById(R.id.listdata);
            image = (ImageView) view.findViewById(R.id.id_listimage);

            oProgressBar = (ProgressBar) view.findViewById(R.id.Progress_backupall);
            oCheckBox = (ImageView) view.findViewById(R.id.id_checkBox);

            oCancel = (ImageView)view.findViewById(R.id.id_cancel);

            oProgressText   =   (TextView) view.findViewById(R.id.progresstext);
            oWaitingText   =   (TextView) view.findViewById(R.id.waitingTextview);

            view_divider = view.findViewById(R.id.view_divider);

            if (pType == CONTACTS_TYPE_ITEM && oCheckBox != null) {
                oCheckBox.setClickable(false);

            } else if (pType == MEDIA_FILES_ITEM) {
                if (oCheckBox != null) {
                    oCheckBox.setClickable(true);

                }
            }

            if (oCheckBox != null)
                oCheckBox.setOnClickListener(this);

            oCancel.setOnClickListener(this);

            view.setOnClickListener(this);
        }

        /**
         * The category is looked up by the current adapter position; if the holder has no position
         * (-1), names.get throws and the catch drops the tap. Checkbox, cancel and any other view
         * map to the three listener methods, each passed the item code.
         */
        @Override
        public void onClick(View v) {
            try {

                int position = getAdapterPosition();
                BackupallActivtiy_New.CategoryItem pItem = names.get(position);

                switch (v.getId()) {
                    case R.id.id_checkBox:
                        backupAllItemClickListenerInterface.onCheckboxClickListener(pItem.code);

                        break;

                    case R.id.id_cancel:

                        backupAllItemClickListenerInterface.onCancelClickListener(pItem.code);
                        break;

                    default:
                        backupAllItemClickListenerInterface.onItemClickListener(pItem.code);

                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Holder for the add-on header; only taps on id_layout_addon reach the listener.
     */
    private class HeaderItemView extends ViewHolder implements View.OnClickListener{

        ImageView img_arrow;
        RelativeLayout layout_addOn;
        HeaderItemView(View view){
            super(view);
            layout_addOn = (RelativeLayout) view.findViewById(R.id.id_layout_addon);
            img_arrow = (ImageView)view.findViewById(R.id.id_img_arrow);
            layout_addOn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(R.id.id_layout_addon == v.getId()){
                addonClickedListener.onAddonItemClicked();
            }
        }
    }


    /**
     * Parcelable holder for selected category codes, keyed by code; the map is public, so callers
     * may also change it directly.
     */
    public static class Checkeditems implements Parcelable {

        public Map<Integer, Integer> checkBoxMap = null;

        public Checkeditems() {

            checkBoxMap = new HashMap<Integer, Integer>();
        }

        public boolean containsKey(Integer value) {

            return checkBoxMap.containsKey(value);
        }

        public Integer get(Integer key) {
            return checkBoxMap.get(key);
        }

        public Set<Integer> keySet() {
            return checkBoxMap.keySet();
        }

        public int size() {
            return checkBoxMap.size();
        }

        public void clear() {
            checkBoxMap.clear();
        }


        public void put(Integer key, Integer value) {
            checkBoxMap.put(key, value);
        }

        public void remove(Integer key) {
            checkBoxMap.remove(key);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the whole map; createFromParcel reads it back into a fresh instance's map.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeMap(checkBoxMap);
        }

        /**
         * Builds a new empty instance and fills its map from the parcel using the Integer class
         * loader.
         */
        public static final Creator<Checkeditems> CREATOR = new Creator<Checkeditems>() {
            @Override
            public Checkeditems createFromParcel(Parcel source) {
                Checkeditems aCheckeditems = new Checkeditems();
                source.readMap(aCheckeditems.checkBoxMap, Integer.class.getClassLoader());
                return aCheckeditems;
            }

            @Override
            public Checkeditems[] newArray(int size) {
                return new Checkeditems[size];
            }
        };
    }



}
