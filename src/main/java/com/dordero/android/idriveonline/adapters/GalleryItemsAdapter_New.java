/*
 * Binds device photos or videos from a media cursor into an album-grouped grid for picking files
 * to back up. createHeadersForCursor walks the cursor once to place a header before each new
 * bucket and to count, per bucket, the files not yet backed up and the files already selected.
 * onBindViewHolder loads each thumbnail with Glide and shows a shield instead of a check box when
 * backup records hold the file. Selection lives in checkBoxMap, keyed by file path, and the header
 * and item click handlers keep the per-bucket counts and the fully-selected bucket set in step
 * with it.
 */
package com.dordero.android.idriveonline.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.GetMd5FromThumbnail;
import com.dordero.android.idriveonline.util.HashMapEntitiy;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.widget.FastScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Headers and items share one ViewHolder base type; onCreateViewHolder tells them apart by view
 * type, and getSectionName feeds the fast scroller's label.
 */
public class GalleryItemsAdapter_New extends SectionedCursorAdapter<GalleryItemsAdapter_New.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter{

private LayoutInflater layoutInflater=null;
private Context context=null;
/**
 * Selected files: the key is the file path, and the value is the cursor position when chosen by a
 * click or album select, or -1 when restored through the setPreviousSelected methods. Only the
 * keys are read in this class, and binding removes any file found to be backed up.
 */
public HashMap<String, Integer> checkBoxMap=null;

private OnItemSelectedListener onItemSelectedListener=null;
private HashMapEntitiy oHashMapEntitiy=null;

/**
 * Account folder path built in the constructor; its parent, up to the last slash, is the root that
 * doesFileExists puts rebuilt paths under.
 */
private String destinationPath="";
/**
 * Compared case-insensitively with "video" to show durations and with "photo" to pick the MD5
 * media kind.
 */
private String strthumbType="";
private HashMap<String, String> uploadedFiles = new HashMap<String, String>();
/**
 * Overwritten on every bind with the album of the row being bound.
 */
private String albumName = "";
/**
 * Holds bucket IDs, not adapter positions, of albums whose header check box shows checked because
 * every file not yet backed up is selected.
 */
public Set<Long> listOfHeaderPositions;

/**
 * Per bucket ID, how many of its files are keys in checkBoxMap.
 */
private HashMap<Long,Integer> selectedItemsInHeaderMap;
/**
 * Per bucket ID, how many files had no backup record matching by lowercase path and checksum when
 * headers were built; a header click on a bucket with 0 only shows a toast.
 */
private HashMap<Long,Integer> shieldLessItemsMap;

public GalleryItemsAdapter_New(Context context, Cursor cursor, String strPhotosVideosPath, String accountId, String strthumbType) {
		super(context, cursor);
		this.context=context;
		// The context must implement OnItemSelectedListener, or this cast throws
		// ClassCastException.
		onItemSelectedListener=(OnItemSelectedListener)context;
		
		layoutInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		checkBoxMap=new HashMap<String, Integer>();
		
		// Joins path and account with one slash: "/sdcard/backup/" or "/sdcard/backup" with
		// account "acc1" both give "/sdcard/backup/acc1".
		if(strPhotosVideosPath.endsWith("/"))
			destinationPath=strPhotosVideosPath+accountId;
		else
			destinationPath=strPhotosVideosPath+"/"+accountId;
		
		this.strthumbType = strthumbType;
		
		
		
		listOfHeaderPositions = new HashSet<Long>();
		selectedItemsInHeaderMap = new HashMap<Long,Integer>();
		shieldLessItemsMap = new HashMap<Long,Integer>();
		setHasStableIds(true);
	}
@Override
protected void onBindViewHolder(ViewHolder holder, Cursor cursor, int position, boolean isHeader) {
	
	getCursorPositionForPosition(position);
	// The value at mdataIdColumn is used as a file path: the text after its last slash becomes
	// filename, and the whole path is the checkBoxMap key and the view tag.
	String photoId = cursor.getString(mdataIdColumn);
	String imageId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
	
	int endOfPhotoName = photoId.lastIndexOf("/");
	final String filename = photoId.substring(endOfPhotoName + 1);
	// imageSize starts as the file size; for accounts not newly created it is replaced below by an
	// MD5, so later checks compare whichever of the two it holds.
	String imageSize = Utility.getFileSize(photoId);
	
	albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
	
	if(isHeader){
	
	
		// Header rows show the album name, and the check box is checked only when the bucket is in
		// listOfHeaderPositions.
		final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
		headerViewHolder.albumHeader.setText(albumName);
		
		long bucketID = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
		
		if(listOfHeaderPositions.contains(bucketID))
			headerViewHolder.selectAlbum_checkbox.setChecked(true);
		else
			headerViewHolder.selectAlbum_checkbox.setChecked(false);
			
		
		
		
	}else{
		
		ItemViewHolder itemViewHolder	= (ItemViewHolder) holder;

		if(strthumbType.equalsIgnoreCase("video")){
			String strDuration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
			itemViewHolder.vdoIcon.setVisibility(View.VISIBLE);
			itemViewHolder.videoDuration.setVisibility(View.VISIBLE);
			
			if (strDuration != null)
				itemViewHolder.videoDuration.setText(UtilityBackupAll.convertMilliSecondsToHHMMSSFormat(Long.parseLong(strDuration)));
			else
				itemViewHolder.videoDuration.setText("");
		    
		}
		else
		{
			itemViewHolder.vdoIcon.setVisibility(View.GONE);
			itemViewHolder.videoDuration.setVisibility(View.GONE);
		}
	    
		
		
		File file=new File(photoId);
		
		Uri uri=Uri.fromFile(file);
	    
		// Loads the local file as a thumbnail with a placeholder and cross-fade, caching only the
		// decoded resource on disk.
		RequestBuilder<Drawable> thumbnailRequest = Glide
				.with(context)
				.load(uri)
				.placeholder(R.drawable.placeholder_bg_selective)
				.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
				.transition(DrawableTransitionOptions.withCrossFade());

		thumbnailRequest.into(itemViewHolder.imageView);

		String dirName = destinationPath + albumName;

		// For accounts that are not newly created, each dirName/filename key gets its MD5 computed
		// once and kept in UtilityBackupAll's local map, so rebinding the same row reuses the
		// cached value.
		if (!Utility.isAccountCreatedNewely(context)) {
			// Falls back to an empty checksum when the MD5 cannot be obtained.
			String md5 = "";
			try {
				
				
				
				if (!UtilityBackupAll.getLocalMd5().containsKey(dirName + "/" + filename))
				{
					// Any type other than "photo", in any case, is hashed as video.
					if (strthumbType.equalsIgnoreCase("photo"))
						md5 = GetMd5FromThumbnail.getMD5(context, photoId, imageId, "image");
					else
						md5 = GetMd5FromThumbnail.getMD5(context, photoId, imageId, "video");
					UtilityBackupAll.AddItemToLocalMd5(dirName + "/" + filename, md5);
					imageSize = md5;
				}
				else
					imageSize = UtilityBackupAll.getLocalMd5().get(dirName + "/" + filename);
			} catch (Exception oException) {
				oException.printStackTrace();
				// On failure imageSize becomes md5, which is still the empty string unless getMD5
				// returned before the error.
				imageSize = md5;
			}
		}

		boolean isFileExists = false;

		// Newly created accounts match backup records by lowercase path plus file size through
		// doesFileExists; other accounts match by MD5 in the branch below.
		if (Utility.isAccountCreatedNewely(context)) {
			if (!dirName.endsWith("/")) {
				dirName += "/";
			}
			isFileExists = doesFileExists(oHashMapEntitiy, dirName.toLowerCase(), filename.toLowerCase(), imageSize, photoId);

			// A backed-up file loses any selection, cannot be clicked, shows the shield, and dims
			// its duration label.
			if (isFileExists) {
				if (checkBoxMap.containsKey(photoId)) {
					checkBoxMap.remove(photoId);
				}

				itemViewHolder.checkboxImage.setVisibility(View.GONE);
				itemViewHolder.itemView.setClickable(false);
				itemViewHolder.shieldedImage.setVisibility(View.VISIBLE);
				itemViewHolder.videoDuration.setAlpha(.5f);
			} else {
				itemViewHolder.checkboxImage.setVisibility(View.VISIBLE);
				itemViewHolder.itemView.setClickable(true);
				itemViewHolder.shieldedImage.setVisibility(View.GONE);
				itemViewHolder.videoDuration.setAlpha(1f);
			}
		}

		// Check file is already backed.
		else if (Utility.isFileExists_Commonpath_MD5table(context, dirName + "/" + filename, imageSize) || (oHashMapEntitiy.getCheckSumMD5() != null && oHashMapEntitiy.getCheckSumMD5().contains(imageSize))) {
			checkBoxMap.remove(photoId);
			itemViewHolder.checkboxImage.setVisibility(View.GONE);
			itemViewHolder.itemView.setClickable(false);
			itemViewHolder.shieldedImage.setVisibility(View.VISIBLE);
			itemViewHolder.videoDuration.setAlpha(.5f);

		} else {
			itemViewHolder.checkboxImage.setVisibility(View.VISIBLE);
			itemViewHolder.itemView.setClickable(true);
			itemViewHolder.shieldedImage.setVisibility(View.GONE);
			itemViewHolder.videoDuration.setAlpha(1f);
		}
		
		
		// The tag carries the path to ItemViewHolder.onClick, which reads it back as the
		// checkBoxMap key.
		holder.itemView.setTag(photoId);
		
		if(checkBoxMap.containsKey(photoId))
			itemViewHolder.checkboxImage.setBackgroundResource(R.drawable.checkbox_selected_bg);
		else
			itemViewHolder.checkboxImage.setBackgroundResource(R.drawable.checkbox_not_selected_bg);
		
		
	}
	
	
}
/**
 * Section name shown by the fast scroller.
 * 
 * @return the album name of the item at the position, or an empty string.
 */
public String getSectionName(int position) {
	// Adapter positions count headers, so the position is mapped to a cursor row before reading
	// the album name.
	int cursorPosition = getCursorPositionForPosition(position);
	Cursor cursor = getCursor();
	if (cursor != null && cursor.moveToPosition(cursorPosition)) {
		
		return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
	}
	return "";
}
public long getItemId(int position) {
	return super.getItemId(position);
}


/**
 * Selects or clears every file of the album whose header sits at bucketPosition. Files follow
 * their header directly, so the first is at bucketPosition+1. Walks the cursor forward until the
 * next adapter position is a header, the adapter ends or the cursor runs out, then notifies the
 * listener and redraws every row.
 */
private void selectAllImagesInTheAlbum(int bucketPosition, boolean isSelected) {
	
	int cursorPosition = getCursorPositionForPosition(bucketPosition+1);
	getCursor().moveToPosition(cursorPosition);
	long bucketID = getCursor().getLong(getCursor().getColumnIndex(MediaStore.Images.Media.BUCKET_ID));

	String dirName = getCursor().getString(getCursor().getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

	// Selecting sets the bucket's selected count straight to its not-backed-up count so that
	// header state matches at once; clearing drops the entry.
	if (isSelected) {
		int selectedItemsInThisHeader = shieldLessItemsMap.get(bucketID);
		selectedItemsInHeaderMap.put(bucketID, selectedItemsInThisHeader);
	} else {
		selectedItemsInHeaderMap.remove(bucketID);
	}
	do {
		String photoId = getCursor().getString(mdataIdColumn);
		getCursor().getString(getCursor().getColumnIndex(MediaStore.Images.Media._ID));

		if (isSelected) {

			String imageSize = Utility.getFileSize(photoId);
			int endOfPhotoName = photoId.lastIndexOf("/");
			String filename = photoId.substring(endOfPhotoName + 1);

			String dirName1 = destinationPath + dirName;

			if (!dirName1.endsWith("/")) {
				dirName1 = dirName1 + "/";
			}

			// Non-new accounts skip a file only when its lowercase path is recorded; new accounts
			// skip it only when the path is recorded and its checksum equals the file size.
			if (!Utility.isAccountCreatedNewely(context)) {
				try {
					if (!oHashMapEntitiy.conatainsPath(dirName1.toLowerCase() + filename.toLowerCase()))
						checkBoxMap.put(photoId, cursorPosition);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (!oHashMapEntitiy.conatainsPath(dirName1.toLowerCase() + filename.toLowerCase()) || !oHashMapEntitiy.getmd5PathChecksum(dirName1.toLowerCase() + filename.toLowerCase()).equals(imageSize)) {
				checkBoxMap.put(photoId, cursorPosition);
			}

		} else {
			checkBoxMap.remove(photoId);
		}
		
		// After the increments, bucketPosition is the adapter position of the file just handled,
		// so the loop test looks one further. Example: header at 5, files at 6 and 7, header at 8;
		// after file 7 bucketPosition is 7 and isHeaderPosition(8) ends the loop.
		cursorPosition++;
		bucketPosition++;
	} while ((bucketPosition < this.getItemCount()) && !isHeaderPosition(bucketPosition+1) && getCursor().moveToNext());
	onItemSelectedListener.onItemSelected();
	notifyDataSetChanged();
}
@Override
protected List<Integer> createHeadersForCursor(Cursor cursor) {

	// Reads the current row before moving, so the cursor must already be on its first row.
	List<Integer> headerPositions = new ArrayList<Integer>();
	List<Long> listOfExistingBucketIds = new ArrayList<Long>();
	
	long bucketId;
	int position = 0;
	String photoId;
	do {

		bucketId = 0;
		photoId="";
		String dirName = "";
		
		// A row that fails to read keeps bucket 0 and an empty path and album, and is still
		// counted as an item.
		try {
				bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
				photoId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));

				dirName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String imageSize = Utility.getFileSize(photoId);

		String filename = "";

		if (photoId != null)
			filename = photoId.substring(photoId.lastIndexOf("/") + 1);

		String dirName1 = destinationPath + dirName;

		if (!dirName1.endsWith("/")) {
			dirName1 = dirName1.concat("/");
		}
		
		
		
		// Each new bucket gets a header at its first row's index plus the headers placed so far.
		// Rows A, A, B give headers at 0 and 3, so the layout is header A, row 0, row 1, header B,
		// row 2.
		if(!listOfExistingBucketIds.contains(bucketId)){
			headerPositions.add(position+headerPositions.size());
			listOfExistingBucketIds.add(bucketId);
			
			// A bucket's first row seeds its not-backed-up count with 0 or 1; backed up here means
			// the lowercase path is recorded with a checksum equal to the file size.
			if(oHashMapEntitiy.conatainsPath(dirName1.toLowerCase() + filename.toLowerCase()) && oHashMapEntitiy.getmd5PathChecksum(dirName1.toLowerCase() + filename.toLowerCase()).equals(imageSize))
				shieldLessItemsMap.put(bucketId, 0);
			else
				shieldLessItemsMap.put(bucketId, 1);
				
			
		}
		else{
			if(!oHashMapEntitiy.conatainsPath(dirName1.toLowerCase() + filename.toLowerCase()) || !oHashMapEntitiy.getmd5PathChecksum(dirName1.toLowerCase() + filename.toLowerCase()).equals(imageSize)){
				// The entry always exists here, because the bucket's first row seeded it.
				int currentSelectedItems = shieldLessItemsMap.get(bucketId);
				currentSelectedItems+=1;
				shieldLessItemsMap.put(bucketId, currentSelectedItems);
			}
		}
		
		
			// Counts files already in checkBoxMap per bucket, so earlier selections show up in
			// header state.
			if(checkBoxMap.containsKey(photoId)){
					
					if(selectedItemsInHeaderMap.containsKey(bucketId)){
						int currentSelectedItems = selectedItemsInHeaderMap.get(bucketId);
						currentSelectedItems+=1;
						selectedItemsInHeaderMap.put(bucketId, currentSelectedItems);
					}
					else
						selectedItemsInHeaderMap.put(bucketId, 1);
				}	
			position+=1;
		
	} while (cursor.moveToNext());

	//updating selected Album header checkbox based on selected items in cursor
	for(Long buctID : listOfExistingBucketIds){
		// A bucket counts as fully selected when both counts exist and are equal: an album with 3
		// files not backed up and all 3 in checkBoxMap gets its header checked.
		if(selectedItemsInHeaderMap.get(buctID) != null && shieldLessItemsMap.get(buctID) != null)
			if(selectedItemsInHeaderMap.get(buctID).intValue() == shieldLessItemsMap.get(buctID).intValue())
				listOfHeaderPositions.add(buctID);
	}
	return headerPositions;
}

@Override
public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	// View type 0 is a header row; any other value inflates an item cell.
	if (viewType == 0) {
		final View header = layoutInflater.inflate( R.layout.backupall_selective_backup_header, parent, false);
		return new HeaderViewHolder(header);
	} else {
		final View item = layoutInflater.inflate(R.layout.gallery_selective_backupall_item, parent, false);
		return new ItemViewHolder(item);
	}
}

public class ViewHolder extends RecyclerView.ViewHolder {
	public ViewHolder(View view) {
		super(view);
	}
}

private class HeaderViewHolder extends ViewHolder implements View.OnClickListener{
	
	private TextView albumHeader=null;
	private CheckBox selectAlbum_checkbox;
	private RelativeLayout layout_header;
	
	public HeaderViewHolder(View v) {
		super(v);
		layout_header = (RelativeLayout)v.findViewById(R.id.layout_header);
		// Only the header layout takes clicks; the check box just mirrors listOfHeaderPositions.
		layout_header.setOnClickListener(this);
		albumHeader = (TextView)v.findViewById(R.id.album_header_text);
		selectAlbum_checkbox=(CheckBox)v.findViewById(R.id.checkbox_select_album);
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.layout_header) {
				
						// Reads the bucket from the first file under this header, then toggles the
						// whole album; any exception is printed and the click has no further
						// effect.
						int bucketPosition = getAdapterPosition();
						int cursorPosition = getCursorPositionForPosition(bucketPosition + 1);
						if (getCursor() == null) {
							return;
						}
						if (getCursor().isClosed()) {
							return;
						}
						getCursor().moveToPosition(cursorPosition);
						long bucketID = getCursor().getLong(getCursor().getColumnIndex(MediaStore.Images.Media.BUCKET_ID));

						int shieldLessItemsInTheAlbum = shieldLessItemsMap.get(bucketID);
						
						// An album with no file left to back up cannot be selected, so the box is
						// forced off and a toast is shown.
						if(shieldLessItemsInTheAlbum!=0){
							if(listOfHeaderPositions.contains(bucketID)){
								listOfHeaderPositions.remove(bucketID);
								selectAlbum_checkbox.setChecked(false);
								selectAllImagesInTheAlbum(bucketPosition, false);
							}
							else{
								listOfHeaderPositions.add(bucketID);
								selectAlbum_checkbox.setChecked(true);
								selectAllImagesInTheAlbum(bucketPosition, true);
							}
						}
						else{
							selectAlbum_checkbox.setChecked(false);
							Toast.makeText(context, R.string.all_files_are_uploaded, Toast.LENGTH_SHORT).show();
						}
			}
		} catch (Exception oException) {
			oException.printStackTrace();
		}
	}
}



private class ItemViewHolder extends ViewHolder implements View.OnClickListener {

	private ImageView imageView=null;

	private ImageView shieldedImage=null;
	private ImageView vdoIcon=null;
	
	private 	ImageView checkboxImage = null;
	private CheckBox checkBox=null;
	private TextView videoDuration;
	
	public ItemViewHolder(View view) {
		super(view);
		imageView = (ImageView) view.findViewById(R.id.thumbImage);

		shieldedImage=(ImageView)view.findViewById(R.id.id_shielded_image);
		vdoIcon=(ImageView)view.findViewById(R.id.vdoIcon);
		checkboxImage = (ImageView)view.findViewById(R.id.id_checkbox_image);
		videoDuration = (TextView)view.findViewById(R.id.id_video_duration);
		
		// Binding clears the clickable flag on backed-up cells, so taps on them do not reach this
		// listener.
		view.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		try{
				// Toggles one file: the view tag gives the checkBoxMap key, and the cursor row
				// gives the bucket whose counts change. Any exception is dropped without logging.
				int itemIndex = getAdapterPosition();

				if (!isHeaderPosition(itemIndex)) {

					int cusrsorPosition = getCursorPositionForPosition(itemIndex);

					if (getCursor() == null) {
						return;
					}
					if (getCursor().isClosed()) {
						return;
					}
					getCursor().moveToPosition(cusrsorPosition);

					long bucketIdForthis = getCursor().getLong(getCursor().getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
					
					String filePath = (String)v.getTag();

					
					// Deselecting lowers the bucket count, never below 0, and always unchecks the
					// album header.
					if(checkBoxMap.containsKey(filePath)){
								checkBoxMap.remove(filePath);
								if(selectedItemsInHeaderMap.containsKey(bucketIdForthis)){
									int currentSelectedItems = selectedItemsInHeaderMap.get(bucketIdForthis);
									currentSelectedItems-=1;
									
									if(currentSelectedItems<0)
										currentSelectedItems=0;
									
									selectedItemsInHeaderMap.put(bucketIdForthis, currentSelectedItems);
								}
								listOfHeaderPositions.remove(bucketIdForthis);
							}
							else{
								
								
							
								checkBoxMap.put(filePath, cusrsorPosition);
								if(selectedItemsInHeaderMap.containsKey(bucketIdForthis)){
									int currentSelectedItems = selectedItemsInHeaderMap.get(bucketIdForthis);
									currentSelectedItems+=1;
									selectedItemsInHeaderMap.put(bucketIdForthis, currentSelectedItems);
								}
								else{
									selectedItemsInHeaderMap.put(bucketIdForthis, 1);
								}
								
								//Updating albumWise checkbox
								if(selectedItemsInHeaderMap.get(bucketIdForthis).intValue() == shieldLessItemsMap.get(bucketIdForthis).intValue())
									listOfHeaderPositions.add(bucketIdForthis);
								
							}
					
					
					// notifyDataSetChanged rebinds every row, so the album header check box also
					// reflects the new counts.
					onItemSelectedListener.onItemSelected();
					notifyDataSetChanged();
				}
		}catch(Exception e){
			
		}
	}

	
}


/**
 * Implemented by the constructor's context; called after each selection change from item or header
 * clicks.
 */
public interface OnItemSelectedListener {
	public void onItemSelected();
}

/**
 * Must be set before headers are built or rows are bound, since those dereference it without a
 * null check.
 */
public void setHashMapEntitiy(HashMapEntitiy oHashMapEntitiy) {
	this.oHashMapEntitiy = oHashMapEntitiy;
}


/**
 * -1 stands in for an unknown cursor position; only the path key drives selection state.
 */
public void setPreviousSelectedCheckboxMap(ArrayList<String> previouslySelectedImageArray) {
	for(String str:previouslySelectedImageArray)
		checkBoxMap.put(str, -1);
}

public void setPreviousSelectedCheckboxMapForPhotos(Set<String> previouslySelectedImageArray) {
	for(String str:previouslySelectedImageArray)
		checkBoxMap.put(str, -1);
}

/**
 * Tries up to four lookups in the backup records and returns true at the first hit: the given
 * lowercase path, a path rebuilt in lowercase from cameraPath, the same rebuilt from the
 * original-case path, and finally any record of the same size. Each path lookup checks imageSize
 * against that record's checksum and size through Utility.isFileAlreadyBackedUp.
 */
private boolean doesFileExists(HashMapEntitiy oHashMapEntitiy2, String dirName1, String filename, String imageSize, String cameraPath){
	
	ArrayList<String> oChksumvsSizeArray=oHashMapEntitiy2.getBothChksumandActualSizeofImage(dirName1+filename);
	boolean isFileAlreadyBackedUp = false;
	
	String selectedFile="";
	boolean isAlreadyUploaded=false;
	
	isAlreadyUploaded=oHashMapEntitiy2.conatainsPath(dirName1+filename);
	
	
	if(!isAlreadyUploaded || !Utility.isFileAlreadyBackedUp(imageSize, oChksumvsSizeArray))
	{
		// Files under IDrive_download or IBackup_download map back under Photos or Videos, e.g.
		// "/x/IDrive_download/Photos/a.jpg" becomes "/Photos/a.jpg"; if neither name appears, the
		// lowercase path goes under destinationPath's parent.
		if(cameraPath.contains("IDrive_download") || cameraPath.contains("IBackup_download"))
		{
			if(cameraPath.contains("Photos"))
				selectedFile="/"+cameraPath.substring(cameraPath.indexOf("Photos"));
			else if(cameraPath.contains("Videos"))
				selectedFile="/"+cameraPath.substring(cameraPath.indexOf("Videos"));
			else
				selectedFile=destinationPath.substring(0, destinationPath.lastIndexOf("/"))+ cameraPath.toLowerCase();
		}
		else
		{
			selectedFile = UtilityBackupAll.getTrimedPathNewForShield(context, cameraPath.toLowerCase());
			// destinationPath's parent: "/sdcard/backup/acc1" gives "/sdcard/backup", so the
			// trimmed path sits beside the account folder.
			selectedFile=destinationPath.substring(0, destinationPath.lastIndexOf("/"))+ selectedFile;
		}
				
		// Paths naming an External or Internal Storage folder along with Photos or Videos pass
		// through selectedFile_incrementalCheckForPhotos before the lookup.
		if((selectedFile.contains("External Storage") || selectedFile.contains("Internal Storage")) && (selectedFile.contains("Photos") || selectedFile.contains("Videos")) ){
			selectedFile = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(selectedFile);
		}
		
		oChksumvsSizeArray=oHashMapEntitiy2.getBothChksumandActualSizeofImage(selectedFile.toLowerCase());
		
		isAlreadyUploaded=oHashMapEntitiy2.conatainsPath(selectedFile.toLowerCase());
			
		if(!isAlreadyUploaded || !Utility.isFileAlreadyBackedUp(imageSize, oChksumvsSizeArray))
		{
			// The third try trims the path before lowercasing it, then lowercases the whole result
			// for the lookup.
			String cameraWithoutExtvalue = UtilityBackupAll.getTrimedPathNewForShield(context, cameraPath);
			cameraWithoutExtvalue=destinationPath.substring(0, destinationPath.lastIndexOf("/"))+ cameraWithoutExtvalue;
			
			oChksumvsSizeArray=oHashMapEntitiy2.getBothChksumandActualSizeofImage(cameraWithoutExtvalue.toLowerCase());
			
			isAlreadyUploaded=oHashMapEntitiy2.conatainsPath(cameraWithoutExtvalue.toLowerCase());
			
			if(!isAlreadyUploaded || !Utility.isFileAlreadyBackedUp(imageSize, oChksumvsSizeArray))
			{
				// The last check matches on imageSize alone through conatainsSize, for any path.
				isAlreadyUploaded=oHashMapEntitiy2.conatainsSize(imageSize);
				
				if(isAlreadyUploaded)
					isFileAlreadyBackedUp = true;
			}
			
			else
				isFileAlreadyBackedUp = true;
			
		}
		else
			isFileAlreadyBackedUp = true;
	}
	
	else
		isFileAlreadyBackedUp = true;
	
	return isFileAlreadyBackedUp;
}


}
