package ads.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads a ConfigParcel by field id, 2 through 6.
 */
public final class ConfigParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.y(parcel);
        String label = null;
        int primaryCode = 0;
        int secondaryCode = 0;
        boolean firstFlag = false;
        boolean secondFlag = false;
        // Fields may arrive in any order. Any that are absent keep the defaults above: null, 0 and
        // false.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.r(parcel);
            switch (SafeParcelReader.l(header)) {
                case 2:
                    label = SafeParcelReader.f(parcel, header);
                    break;
                case 3:
                    primaryCode = SafeParcelReader.t(parcel, header);
                    break;
                case 4:
                    secondaryCode = SafeParcelReader.t(parcel, header);
                    break;
                case 5:
                    firstFlag = SafeParcelReader.m(parcel, header);
                    break;
                case 6:
                    secondFlag = SafeParcelReader.m(parcel, header);
                    break;
                // Ids other than 2–6 land here, so the loop keeps reading instead of failing.
                default:
                    SafeParcelReader.x(parcel, header);
                    break;
            }
        }
        SafeParcelReader.k(parcel, end);
        return new ConfigParcel(label, primaryCode, secondaryCode, firstFlag, secondFlag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConfigParcel[size];
    }
}
