package app.util;

import com.dordero.android.idriveonline.phone.ParcelList;

import java.util.ArrayList;

/**
 * The "filelist" parcel of the backup services (ParcelList) under the name and setter the dialogs use.
 */
public class ItemListParcel extends ParcelList {

	public void setItems(ArrayList<String[]> items) {
		setList(new ArrayList<Object>(items));
	}
}
