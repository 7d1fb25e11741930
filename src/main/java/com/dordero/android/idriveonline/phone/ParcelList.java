package com.dordero.android.idriveonline.phone;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Carries a list of items (String[] upload rows, ContactDetails, calendar rows) in a Bundle,
 * under "filelist". Items are written with Parcel.writeList, so each must be a type a Parcel can
 * hold (String[], Serializable, ...).
 */
public class ParcelList implements Parcelable {

	private ArrayList<Object> list = null;

	public ParcelList() {
	}

	protected ParcelList(Parcel in) {
		if (in.readInt() == 1) {
			list = new ArrayList<Object>();
			in.readList(list, ParcelList.class.getClassLoader());
		}
	}

	public ArrayList<Object> getList() {
		return list;
	}

	public void setList(ArrayList<Object> list) {
		this.list = list;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (list == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeList(list);
		}
	}

	public static final Creator<ParcelList> CREATOR = new Creator<ParcelList>() {
		@Override
		public ParcelList createFromParcel(Parcel in) {
			return new ParcelList(in);
		}

		@Override
		public ParcelList[] newArray(int size) {
			return new ParcelList[size];
		}
	};
}
