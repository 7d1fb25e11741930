/*
 * Supplies list rows for music upload items, in one of two modes fixed when the adapter is built.
 * In folder mode each row shows a folder icon and the last path segment of the item's name, with
 * the count and checkbox hidden. In file mode a row shows an mp3 icon, and shielded items hide the
 * checkbox and show two marker images. Unshielded items show a checkbox that is checked when
 * allFiles contains the item's full name.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.upload.MusicFilesUploadActivity;

import java.util.ArrayList;

public class MusicListAdapter extends ArrayAdapter<MusicFilesUploadActivity.Item>{

	private Boolean Folderview= false;
	private ArrayList<MusicFilesUploadActivity.Item> Items;
	/**
	 * The constructor replaces this empty list with the caller's list reference, so changes the
	 * caller makes show on the next getView; it may be null, which leaves every checkbox
	 * unchecked.
	 */
	public ArrayList<String> allFiles=new ArrayList<String>();
	
	public MusicListAdapter(Context context, int textViewResourceId,ArrayList<MusicFilesUploadActivity.Item> Items, boolean Folderview, ArrayList<String> allfiles) {
		super(context, textViewResourceId, Items);
		this.Items = Items;
		this.Folderview=Folderview;
		this.allFiles=allfiles;
	}
	
	@Override
   public View getView(int position, View convertView, ViewGroup parent) {
       // A recycled row keeps its old visibility and checked state, so every branch below sets
       // both explicitly.
       View v = convertView;
      
       if (Folderview) {
       if (v == null) {
           LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           v = vi.inflate(R.layout.file_row_item, null);
       }  
       MusicFilesUploadActivity.Item item = Items.get(position);
       
           String itemName = item.getName();
           if (item != null) {
           		ImageView imageview = (ImageView) v.findViewById(R.id.fileImage);
	           	TextView textview_Bucket_Name=(TextView) v.findViewById(R.id.file_title);
	           	TextView textview_Image_count=(TextView) v.findViewById(R.id.file_image_count);
	           	CheckBox mCheckBox = (CheckBox) v.findViewById(R.id.file_checkbox);
	           	// Folder rows hide the count and checkbox with INVISIBLE, so they still take up
	           	// their layout space.
	           	textview_Image_count.setVisibility(View.INVISIBLE);
	           	mCheckBox.setVisibility(View.INVISIBLE);
	           	imageview.setImageResource(R.drawable.file_ico_fld);
	           	// Shows only the text after the last '/'; "/sdcard/Music/a.mp3" shows "a.mp3", and
	           	// a name with no '/' gives lastIndexOf -1 and is shown whole.
	           	textview_Bucket_Name.setText(itemName.substring(itemName.lastIndexOf("/")+1));
           	}
       }
       else
       {
    	   if (v == null) {
    	        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	        v = vi.inflate(R.layout.file_row_item, null);
    	    } 
    	   MusicFilesUploadActivity.Item item = Items.get(position);
    	      
	           String itemName = item.getName();
	           if(item!= null){
	        	   ImageView imageview = (ImageView) v.findViewById(R.id.fileImage);
		           TextView textview_Bucket_Name=(TextView) v.findViewById(R.id.file_title);
		           TextView textview_Image_count=(TextView) v.findViewById(R.id.file_image_count);
		           CheckBox mCheckBox = (CheckBox) v.findViewById(R.id.file_checkbox);
		           ImageView shieldImage = (ImageView) v.findViewById(R.id.shield_image);
		           ImageView parentImage = (ImageView) v.findViewById(R.id.parent_image);
		           
		           textview_Image_count.setVisibility(View.INVISIBLE);
		           imageview.setImageResource(R.drawable.file_ico_mp3);
		           textview_Bucket_Name.setText(itemName.substring(itemName.lastIndexOf("/")+1));
		           
		         
		           // Shield and parent images use GONE and drop out of the layout when not
		           // shielded, while the checkbox swaps in their place.
		           if(item.getIsShield()) {
		           	 mCheckBox.setVisibility(View.INVISIBLE);
		           	 shieldImage.setVisibility(View.VISIBLE);
		           	 parentImage.setVisibility(View.VISIBLE);
		           }
		           else{
		           	 mCheckBox.setVisibility(View.VISIBLE);
		           	 shieldImage.setVisibility(View.GONE);
		           	 parentImage.setVisibility(View.GONE);
		           }
		           
				// Matching uses the full item name, not the shortened title shown above.
				if (allFiles != null && allFiles.contains(item.getName()))
					mCheckBox.setChecked(true);
				else
					mCheckBox.setChecked(false);
	           }
       }
       return v;
	}
}
