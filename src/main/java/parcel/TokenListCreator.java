/*
 * Rebuilds a TokenList from a Parcel. It reads an object header, takes field 1 as a typed list of
 * AuthEntry, skips other fields and checks that reading stopped at the end position; newArray
 * supplies TokenList arrays.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.auth.AuthEntry;

import java.util.ArrayList;

import parceling.ParcelReader;

public final class TokenListCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel in) {
        int s = ParcelReader.validateObjectHeader(in);
        ArrayList<AuthEntry> props = null;
        // props stays null when field 1 is absent, and a repeated field 1 replaces the earlier
        // list.
        while (in.dataPosition() < s) {
            int header = ParcelReader.readHeader(in);
            if (ParcelReader.getFieldId(header) == 1) {
                props = ParcelReader.createTypedList(in, header, AuthEntry.CREATOR);
            } else {
                ParcelReader.skipUnknownField(in, header);
            }
        }
        ParcelReader.ensureAtEnd(in, s);
        return new TokenList(props);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new TokenList[size];
    }
}
