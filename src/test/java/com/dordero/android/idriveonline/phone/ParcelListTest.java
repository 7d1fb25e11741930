package com.dordero.android.idriveonline.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The backup screens hand the services their upload rows ({filepath, name, folder + "/", "backup"})
 * as a ParcelList under "filelist"; the rows must come through a Parcel unchanged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ParcelListTest {

    @Test
    public void uploadRowsSurviveTheParcel() {
        ArrayList<Object> rows = new ArrayList<Object>();
        rows.add(new String[] {"/data/contacts.zip", "contacts.zip", "/Pixel/Contacts/", "backup"});
        ParcelList list = new ParcelList();
        list.setList(rows);
        Bundle bundle = new Bundle();
        bundle.putParcelable("filelist", list);

        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        read.setClassLoader(ParcelList.class.getClassLoader());
        parcel.recycle();

        ParcelList back = read.getParcelable("filelist");
        assertEquals(1, back.getList().size());
        assertArrayEquals(new String[] {"/data/contacts.zip", "contacts.zip", "/Pixel/Contacts/", "backup"},
                (String[]) back.getList().get(0));
    }

    @Test
    public void anEmptyParcelListStaysEmpty() {
        Parcel parcel = Parcel.obtain();
        new ParcelList().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ParcelList back = ParcelList.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNull(back.getList());
    }
}
