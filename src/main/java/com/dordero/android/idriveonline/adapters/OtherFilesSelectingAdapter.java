/*
 * Shows a folder's files and subfolders as RecyclerView rows for picking items to upload to a
 * fixed target folder. Below the storage root, a file counts as already uploaded when Utility
 * finds its size/date/name checksum under strUploadPath, checked in either the MD5 table or the
 * sync-upload records depending on isFromSynclisting. The host Context implements
 * OnItemClickListner and holds two selection stores, the checkbox map and the selected-files set,
 * which onClick updates together. The dedup preference is read, but every branch that tests it
 * does the same thing.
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
import com.dordero.android.idriveonline.activities.OtherFilesSelectingActivity;
import com.dordero.android.idriveonline.util.HashMapEntitiy;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.util.ArrayList;

public class OtherFilesSelectingAdapter extends RecyclerView.Adapter<OtherFilesSelectingAdapter.ViewHolder> {

    private Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<OtherFilesSelectingActivity.FileEntry> items;
    private boolean isStorageRoot = true;
    private OtherFilesSelectingAdapter.OnItemClickListner onItemClickListner = null;

    private SharedPreferences settings = null;
    private String isDedup = "no";
    public HashMapEntitiy oHashMapEntitiy = null;

    /**
     * Target folder on the remote side; the file name is appended to it to form the path looked up
     * in isFileAlreadyUploaded.
     */
    private String strUploadPath ="";
    /**
     * Chooses which Utility lookup isFileAlreadyUploaded runs.
     */
    private boolean isFromSynclisting = false;

    private String deviceName;

    private int selectableCount;

    public OtherFilesSelectingAdapter(Context context, ArrayList<OtherFilesSelectingActivity.FileEntry> items, String uploadPath, boolean isFromSynclisting) {
        this.context = context;
        // A context that does not implement OnItemClickListner fails here with ClassCastException.
        this.onItemClickListner = (OnItemClickListner) context;
        this.layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.settings = this.context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        this.isDedup = this.settings.getString("dedup", "no");
        this.deviceName = Utility.getdeviceModel_deviceId(this.context);

        this.strUploadPath = uploadPath;
        this.isFromSynclisting = isFromSynclisting;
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

        // The icon comes from the text after the last dot; a name with no dot passes the whole
        // name.
        if(items.get(position).directory)
            holder.fileIcon.setImageResource(R.drawable.folder_ft);
        else
           holder.fileIcon.setImageResource(Utility.getDrawableID(file_display_name.substring(file_display_name.lastIndexOf(".") + 1)));

        if(!isStorageRoot) {
            holder.filePath.setVisibility(View.VISIBLE);
            if (isDedup.equalsIgnoreCase("yes")) {
                // Each bind of a non-root row calls isFileAlreadyUploaded, which reads the file's
                // size and modified date.
                if (isFileAlreadyUploaded(file_path) || (onItemClickListner.isAllFilesUploadedFromFolder(file_path))) {
                    // Uploaded folders stay clickable so they can still be opened; uploaded files
                    // become non-clickable.
                    if(items.get(position).directory) {
                        holder.checkBox.setVisibility(View.GONE);
                        holder.shieldIcon.setVisibility(View.VISIBLE);
                        holder.itemView.setClickable(true);
                        holder.fileName.setTextColor(Color.GRAY);
                        holder.filePath.setTextColor(Color.GRAY);
                    } else {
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

                // Same test and outcome as the dedup branch above.
                if (isFileAlreadyUploaded(file_path) || (onItemClickListner.isAllFilesUploadedFromFolder(file_path))) {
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
            // Root rows only navigate, so path, shield and checkbox are hidden.
            holder.fileName.setTextColor(Color.BLACK);
            holder.filePath.setTextColor(Color.BLACK);
            holder.itemView.setClickable(true);
            holder.filePath.setVisibility(View.GONE);
            holder.shieldIcon.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
        }


        // File checkboxes do not handle their own clicks; a file is selected through the row-click
        // branch of onClick.
        if(items.get(position).directory) {
            holder.checkBox.setClickable(true);
        } else {
            holder.checkBox.setClickable(false);
        }


        // Restored from the host's checkbox map on every bind, since recycled holders keep the
        // previous row's state.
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
     * Only swaps the reference; the caller must notify the adapter afterwards.
     */
    public void setItems(ArrayList<OtherFilesSelectingActivity.FileEntry> items) {
        this.items = items;
    }

    public ArrayList<OtherFilesSelectingActivity.FileEntry> getItems() {
        return this.items;
    }

    public void setHashMapEntitiy (HashMapEntitiy oHashMapEntitiy) {
        this.oHashMapEntitiy = oHashMapEntitiy;
    }

    public boolean isHashMapEntitiyContainsPath (String file_path) {
        return this.oHashMapEntitiy.conatainsPath(file_path);
    }


    /**
     * Implemented by the host; adds a selected-files set kept alongside the checkbox map.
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

        void insertSelectedFiles(String key);

        void removeSelectedFiles(String key);

        boolean containsSelectedFiles(String item);
    }

    /**
     * oHashMapEntitiy must be set first. With an empty path map every item counts, folders
     * included; otherwise folders are skipped. Example: 4 files and 2 folders with 1 file uploaded
     * gives 3.
     */
    public void setSelectableCount() {
        if (oHashMapEntitiy.getPathMapSize() == 0) {
            selectableCount = this.items.size();
        } else {
            int count = 0;
            for (int index = 0; index < this.items.size(); index++) {
                OtherFilesSelectingActivity.FileEntry oFileItem = this.items.get(index);
                if(isDedup.equalsIgnoreCase("yes")) {
                    String currentSelectedItem = oFileItem.path;
                    if (!(oFileItem.directory || isFileAlreadyUploaded(oFileItem.path)))
                        ++count;
                }else{
                    if (!(oFileItem.directory || isFileAlreadyUploaded(oFileItem.path)))
                        ++count;
                }
            }
            selectableCount = count;
        }
    }

    /**
     * Stays 0 until setSelectableCount is called.
     */
    public int getSelectableCount() {
        return this.selectableCount;
    }



    /**
     * The name is the text after the last "/", or the whole string when there is none, and the
     * checksum formula matches the one used for the listing rows.
     */
    public boolean isFileAlreadyUploaded(String file_path) {
        String fileName = file_path.substring(file_path.lastIndexOf("/") + 1);
        String fileSize = Utility.getFileSize(file_path);
        String lmd = Utility.getFileLMD(file_path);
        String hashcode = lmd + fileSize + fileName;
        String checkSum = String.valueOf(hashcode.hashCode());
        String strNewUploadPath = "";
        // Avoids a doubled slash: "/Backup" and "/Backup/" both give "/Backup/a.txt" for "a.txt".
        if (!strUploadPath.endsWith("/")) {
            strNewUploadPath = strUploadPath + "/" + fileName;
        } else {
            strNewUploadPath = strUploadPath + fileName;
        }

        // The sync lookup takes the name and folder separately and matches only records with
        // status "finished".
        if (!isFromSynclisting)
            return Utility.isFileExists_filepath_MD5table(context, strNewUploadPath, checkSum );
        else
            return Utility.isSyncUploadFileExists(context, fileName, strUploadPath, "finished", checkSum);
    }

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

            // One listener covers both views; onClick branches on the clicked view's id.
            checkBox.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Any exception here is printed and swallowed, so a failing click leaves the row as
            // far as it got instead of propagating.
            try
            {
                int index = getAdapterPosition();

                OtherFilesSelectingActivity.FileEntry item = OtherFilesSelectingAdapter.this.getItems().get(index);

                // The checkbox has already toggled, so isChecked() is the new state the host
                // applies to the folder's files and the count.
                if (view.getId() == R.id.itemCheckBox) {
                    checkBox.setVisibility(View.GONE);
                    progressbar.setVisibility(View.VISIBLE);

                    OtherFilesSelectingAdapter.this.onItemClickListner.addlistOfFileFromParticularPathOnCheckBoxClicked(new File(item.path), checkBox.isChecked());

                    OtherFilesSelectingAdapter.this.onItemClickListner.changeSelectedCount(checkBox.isChecked());
                    progressbar.setVisibility(View.GONE);
                    checkBox.setVisibility(View.VISIBLE);
                } else {
                    if (OtherFilesSelectingAdapter.this.onItemClickListner.containsCheckboxMap(item.path) && !item.directory) {             // Deselecting
                        OtherFilesSelectingAdapter.this.onItemClickListner.removeFromCheckboxMap(item.path);
                        // Both stores are updated together so the checkbox map and the
                        // selected-files set stay in step.
                        OtherFilesSelectingAdapter.this.onItemClickListner.removeSelectedFiles(item.path);
                        checkBox.setChecked(false);
                        OtherFilesSelectingAdapter.this.onItemClickListner.changeSelectedCount(false);
                    } else if (item.directory) {
                        // Folders open instead of toggling, since their selection goes through the
                        // checkbox branch.
                        OtherFilesSelectingAdapter.this.onItemClickListner.onItemSelected(index);
                    } else {                                                                            // Selecting
                        // The file is added to both stores, with false as the checkbox-map value.
                        OtherFilesSelectingAdapter.this.onItemClickListner.insertIntoCheckboxMap(item.path, false);

                        OtherFilesSelectingAdapter.this.onItemClickListner.insertSelectedFiles(item.path);

                        checkBox.setChecked(true);
                        OtherFilesSelectingAdapter.this.onItemClickListner.changeSelectedCount(true);
                    }
                }

            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }


}
