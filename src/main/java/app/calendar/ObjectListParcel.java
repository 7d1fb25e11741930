package app.calendar;

import com.dordero.android.idriveonline.phone.ParcelList;

import java.util.ArrayList;

/**
 * The "filelist_calendar" / "filelist_sms" parcel of the backup services (ParcelList) under the
 * name and setter the calendar dialog and the local backup use.
 */
public class ObjectListParcel extends ParcelList {

	public void setValues(ArrayList<Object> values) {
		setList(values);
	}
}
