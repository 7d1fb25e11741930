/*
 * Shows a folder's files and subfolders as RecyclerView rows for picking items to back up. Below
 * the storage root, each row is grayed out with a shield icon when the HashMapEntitiy record holds
 * its remote path with a matching size/date/name checksum, or when the host reports the whole
 * folder as uploaded. The hosting Context must implement OnItemClickListner, and all selection
 * state (the checkbox map and the selected count) lives there, not in the adapter.
 * setHashMapEntitiy must run before a non-root list is bound or setSelectableCount is called,
 * since both dereference the record.
 */
package com.dordero.android.idriveonline.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.OtherFilesListingActivity;
import com.dordero.android.idriveonline.util.HashMapEntitiy;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;

import java.io.File;
import java.util.ArrayList;

public class OtherFilesListingAdapter extends RecyclerView.Adapter<OtherFilesListingAdapter.ViewHolder> {

    private Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<OtherFilesListingActivity.FileItem> items;
    /**
     * Starts true, so rows render as plain navigation entries until setStorageRoot(false) is
     * called.
     */
    private boolean isStorageRoot = true;
    private OtherFilesListingAdapter.OnItemClickListner onItemClickListner = null;

    private SharedPreferences settings = null;
    /**
     * Read once in the constructor; only a case-insensitive "yes" selects the shared "/Other
     * Files" remote prefix, and any other value uses the device-prefixed one.
     */
    private String isDedup = "no";
    public HashMapEntitiy oHashMapEntitiy = null;

    /**
     * These four scratch fields are overwritten for every bound row and every loop pass in
     * setSelectableCount, so after a call they hold the values of the last item processed, not of
     * any particular row.
     */
    private String lmd = "";
    private String selectedImageSize = "";
    private String hashcode = "";
    private String checkSum = "";

    /**
     * First segment of the remote path when dedup is off.
     */
    private String deviceName;

    /**
     * Stays 0 until setSelectableCount is called, and is not refreshed by setItems.
     */
    private int selectableCount;

    public OtherFilesListingAdapter(Context context, ArrayList<OtherFilesListingActivity.FileItem> items) {
        this.context = context;
        // The context itself is the listener, so a context that does not implement
        // OnItemClickListner fails here with ClassCastException.
        this.onItemClickListner = (OnItemClickListner) context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.settings = this.context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        this.isDedup = this.settings.getString("dedup", "no");
        this.deviceName = Utility.getdeviceModel_deviceId(this.context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.otherfiles_selective_backupall_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String file_display_name= items.get(position).name;
        String file_path = items.get(position).path;
        holder.fileName.setText(file_display_name);
        holder.filePath.setText(file_path);

        // The icon is picked from the text after the last dot, e.g. "report.pdf" gives "pdf"; a
        // name with no dot yields -1 + 1 = 0, so the whole name is passed.
        if(items.get(position).directory)
            holder.fileIcon.setImageResource(R.drawable.folder_ft);
        else
            holder.fileIcon.setImageResource(Utility.getDrawableID(file_display_name.substring(file_display_name.lastIndexOf(".") + 1)));

        if(!isStorageRoot) {
            holder.filePath.setVisibility(View.VISIBLE);

            // The checksum is the last-modified string, size string and display name concatenated,
            // then String.hashCode() of that written in decimal (it can be negative); this must
            // match how the stored checksums were built, or every file will look new.
            lmd = Utility.getFileLMD(file_path);
            selectedImageSize = Utility.getFileSize(file_path);
            hashcode = lmd + selectedImageSize + file_display_name;
            checkSum = String.valueOf(hashcode.hashCode());

            if (isDedup.equalsIgnoreCase("yes")) {
                // The lookup key is the service folder plus the trimmed local path, lowercased,
                // e.g. a trimmed path "/Docs/A.txt" gives "/other files/docs/a.txt".
                String serviceDir = "/" + "Other Files";
                String currentSelectedItem = serviceDir + UtilityBackupAll.getTrimedPath(context, file_path);
                // A path that is known but has a different checksum (the file changed since
                // backup) falls through to the selectable branch.
                if ((oHashMapEntitiy.conatainsPath(currentSelectedItem.toLowerCase())
                        && oHashMapEntitiy.getmd5PathChecksum(currentSelectedItem.toLowerCase()).equalsIgnoreCase(checkSum))
                        || (onItemClickListner.isAllFilesUploadedFromFolder(file_path))) {
                    // Backed-up folders stay clickable so they can still be opened; backed-up
                    // files are made non-clickable.
                    if(items.get(position).directory) {
                        holder.checkBox.setVisibility(View.GONE);
                        holder.shieldIcon.setVisibility(View.VISIBLE);
                        holder.itemView.setClickable(true);
                        holder.fileName.setTextColor(Color.GRAY);
                        holder.filePath.setTextColor(Color.GRAY);
                    }
                    else {
                        holder.checkBox.setVisibility(View.GONE);
                        holder.shieldIcon.setVisibility(View.VISIBLE);
                        holder.itemView.setClickable(false);
                        holder.fileName.setTextColor(Color.GRAY);
                        holder.filePath.setTextColor(Color.GRAY);
                    }
                } else {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.shieldIcon.setVisibility(View.GONE);
                    holder.itemView.setClickable(true);
                    holder.fileName.setTextColor(Color.BLACK);
                    holder.filePath.setTextColor(Color.BLACK);
                }
            } else {
                // Without dedup the same test runs against keys prefixed with the device name, "/"
                // + deviceName + "/Other Files".
                String serviceDir = "/" + deviceName + "/" + "Other Files";
                String currentSelectedItem = serviceDir + UtilityBackupAll.getTrimedPath(context, file_path);
                if ((oHashMapEntitiy.conatainsPath(currentSelectedItem.toLowerCase())
                        && oHashMapEntitiy.getmd5PathChecksum(currentSelectedItem.toLowerCase()).equalsIgnoreCase(checkSum))
                        || (onItemClickListner.isAllFilesUploadedFromFolder(file_path))) {
                    if(items.get(position).directory) {
                        holder.checkBox.setVisibility(View.GONE);
                        holder.shieldIcon.setVisibility(View.VISIBLE);
                        holder.itemView.setClickable(true);
                        holder.fileName.setTextColor(Color.GRAY);
                        holder.filePath.setTextColor(Color.GRAY);
                    }
                    else {
                        holder.checkBox.setVisibility(View.GONE);
                        holder.shieldIcon.setVisibility(View.VISIBLE);
                        holder.itemView.setClickable(false);
                        holder.fileName.setTextColor(Color.GRAY);
                        holder.filePath.setTextColor(Color.GRAY);
                    }
                } else {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.shieldIcon.setVisibility(View.GONE);
                    holder.itemView.setClickable(true);
                    holder.fileName.setTextColor(Color.BLACK);
                    holder.filePath.setTextColor(Color.BLACK);
                }
            }
        } else {
            // At the root, rows only navigate: no path, shield or checkbox is shown.
            holder.fileName.setTextColor(Color.BLACK);
            holder.filePath.setTextColor(Color.BLACK);
            holder.itemView.setClickable(true);
            holder.filePath.setVisibility(View.GONE);
            holder.shieldIcon.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
        }


        // File checkboxes are set non-clickable, so selecting a file is handled by the row-click
        // branch of onClick, while folder checkboxes handle their own clicks.
        if(items.get(position).directory) {
            holder.checkBox.setClickable(true);
        } else {
            holder.checkBox.setClickable(false);
        }


        // Checked state is reset from the host's map on every bind because recycled holders still
        // carry the previous row's state.
        if(onItemClickListner.containsCheckboxMap(file_path)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (this.items != null) ? items.size() : 0;
    }

    public void setStorageRoot(boolean isStorageRoot) {
        this.isStorageRoot = isStorageRoot;
    }

    public boolean isStorageRoot() {
        return this.isStorageRoot;
    }

    /**
     * Only swaps the reference; the caller has to notify the adapter for RecyclerView to redraw.
     */
    public void setItems(ArrayList<OtherFilesListingActivity.FileItem> items) {
        this.items = items;
    }

    public ArrayList<OtherFilesListingActivity.FileItem> getItems() {
        return this.items;
    }

    public void setHashMapEntitiy (HashMapEntitiy oHashMapEntitiy) {
        this.oHashMapEntitiy = oHashMapEntitiy;
    }

    /**
     * Passes the path through unchanged, unlike filepathChecksum, which lowercases it first.
     */
    public boolean isHashMapEntitiyContainsPath (String file_path) {
        return this.oHashMapEntitiy.conatainsPath(file_path);
    }

    public boolean isHashMapEntitiyContainsCommanPath (String file_path) {
        return this.oHashMapEntitiy.conatainsCommonpath(file_path);
    }

    public ArrayList<String> getHashMapEntitiyCommanPath (String file_path) {
        return this.oHashMapEntitiy.getMd5ChecklistForCommonPath(file_path);
    }

    public boolean filepathChecksum (String filepath , String checsum) {
        // Compares the stored checksum for the lowercased path with the given one, ignoring case.
        return this.oHashMapEntitiy.getmd5PathChecksum(filepath.toLowerCase()).equalsIgnoreCase(checsum);
    }


    /**
     * Implemented by the host; the checkbox map is keyed by local file path and is the only record
     * of what is selected.
     */
    public interface OnItemClickListner {
        public void onItemSelected(int position);
        public void changeSelectedCount(boolean increase);
        public void clearCheckboxMap();
        public int getSizeCheckboxMap();
        public void insertIntoCheckboxMap(String key, boolean item);
        public boolean getFromCheckboxMap(String key);

        public void addlistOfFileFromParticularPathOnCheckBoxClicked(File rootFolder, boolean checkboxState);
        public void removeFromCheckboxMap(String key);
        public boolean containsCheckboxMap(String key);
        public boolean isAllFilesUploadedFromFolder(String filePath);
    }

    /**
     * Counts rows not yet backed up; with an empty path map every item counts. Example: 5 items of
     * which 2 match by path and checksum gives 3. Unlike bind, it does not consult
     * isAllFilesUploadedFromFolder.
     */
    public void setSelectableCount() {
        if (oHashMapEntitiy.getPathMapSize() == 0) {
            selectableCount = this.items.size();
        } else {
            // The prefix is chosen once before the loop, and both inner branches build the same
            // key from it.
            String serviceDir = "";
            if(isDedup.equalsIgnoreCase("yes"))
                serviceDir = "/" + "Other Files";
            else
                serviceDir = "/" + deviceName + "/" + "Other Files";
            int count = 0;
            for (int index = 0; index < this.items.size(); index++) {
                OtherFilesListingActivity.FileItem oFileItem = this.items.get(index);
                lmd = Utility.getFileLMD(oFileItem.path);
                selectedImageSize = Utility.getFileSize(oFileItem.path);
                hashcode = lmd + selectedImageSize + oFileItem.name;
                checkSum = String.valueOf(hashcode.hashCode());

                if(isDedup.equalsIgnoreCase("yes")) {
                    String currentSelectedItem = serviceDir + UtilityBackupAll.getTrimedPath(context, oFileItem.path);
                    if (!(oHashMapEntitiy.conatainsPath(currentSelectedItem.toLowerCase())
                            && oHashMapEntitiy.getmd5PathChecksum(currentSelectedItem.toLowerCase()).equalsIgnoreCase(checkSum))) {
                        ++count;
                    }
                }else{
                    String currentSelectedItem = serviceDir + UtilityBackupAll.getTrimedPath(context, oFileItem.path);
                    if (!(oHashMapEntitiy.conatainsPath(currentSelectedItem.toLowerCase())
                            && oHashMapEntitiy.getmd5PathChecksum(currentSelectedItem.toLowerCase()).equalsIgnoreCase(checkSum))) {
                        ++count;
                    }
                }
            }
            selectableCount = count;
        }
    }

    public int getSelectableCount() {
        return this.selectableCount;
    }

    /**
     * One holder serves as click listener for both the checkbox and the whole row; onClick tells
     * them apart by view id.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView fileIcon;
        TextView fileName;
        TextView filePath;
        CheckBox checkBox;

        ImageView shieldIcon;
        ProgressBar progressbar;

        public ViewHolder(View itemView) {
            super(itemView);
            fileIcon = (ImageView) itemView.findViewById(R.id.file_icon);
            fileName = (TextView) itemView.findViewById(R.id.file_name);
            filePath = (TextView) itemView.findViewById(R.id.file_path);
            checkBox = (CheckBox) itemView.findViewById(R.id.itemCheckBox);

            shieldIcon = (ImageView) itemView.findViewById(R.id.icon_shield);

            progressbar = (ProgressBar) itemView.findViewById(R.id.title_progress_bar);

            checkBox.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int index = getAdapterPosition();

            OtherFilesListingActivity.FileItem item = OtherFilesListingAdapter.this.getItems().get(index);

            // By the time onClick runs the checkbox has already toggled, so isChecked() is the new
            // state that the host uses to add or remove the folder's files and to adjust the
            // count.
            if(view.getId() == R.id.itemCheckBox) {
                checkBox.setVisibility(View.GONE);
                progressbar.setVisibility(View.VISIBLE);

                OtherFilesListingAdapter.this.onItemClickListner.addlistOfFileFromParticularPathOnCheckBoxClicked(new File(item.path), checkBox.isChecked());

                OtherFilesListingAdapter.this.onItemClickListner.changeSelectedCount(checkBox.isChecked());
                progressbar.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
            } else {
                // Row clicks: a selected file is deselected, a folder is opened through
                // onItemSelected, and an unselected file is selected.
                if (OtherFilesListingAdapter.this.onItemClickListner.containsCheckboxMap(item.path) && !item.directory) {             // Deselecting
                    OtherFilesListingAdapter.this.onItemClickListner.removeFromCheckboxMap(item.path);
                    checkBox.setChecked(false);
                    OtherFilesListingAdapter.this.onItemClickListner.changeSelectedCount(false);
                } else if (item.directory) {
                    OtherFilesListingAdapter.this.onItemClickListner.onItemSelected(index);
                } else {                                                                            // Selecting
                    // A file selected by row click is stored with the value false.
                    OtherFilesListingAdapter.this.onItemClickListner.insertIntoCheckboxMap(item.path, false);
                    checkBox.setChecked(true);
                    OtherFilesListingAdapter.this.onItemClickListner.changeSelectedCount(true);
                }
            }
        }
    }


}
