/*
 * Reads a ConfigParcel from a parcel in the SafeParcel format. validateObjectHeader gives the end
 * position, then each field header is read and dispatched by field id until that end. Fields may
 * appear in any order. Ids 2 to 6 fill the label, two ints and two booleans, and any other id is
 * skipped.
 */
package ads.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConfigParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields absent from the parcel keep these defaults: null, 0 and false.
        String label = null;
        int primaryCode = 0;
        int secondaryCode = 0;
        boolean firstFlag = false;
        boolean secondFlag = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    label = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    primaryCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    secondaryCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    firstFlag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 6:
                    secondFlag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end position given by the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ConfigParcel(label, primaryCode, secondaryCode, firstFlag, secondFlag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConfigParcel[size];
    }
}
