/*
 * Writes a SafeParcel object by hand and checks that ConfigParcelCreator reads each field back,
 * leaving the data after the object untouched.
 */
package ads.util;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigParcelCreatorTest {

    @Test
    public void readsEachFieldByIdAndSkipsUnknownIds() {
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Fields are written out of id order and include id 9, which the reader must skip.
        SafeParcelWriter.writeBoolean(parcel, 6, true);
        SafeParcelWriter.writeString(parcel, 9, "unknown", false);
        SafeParcelWriter.writeString(parcel, 2, "label", false);
        SafeParcelWriter.writeInt(parcel, 4, 7);
        SafeParcelWriter.writeInt(parcel, 3, 42);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // This value sits after the object's recorded end.
        parcel.writeInt(99);
        parcel.setDataPosition(0);

        ConfigParcel read = (ConfigParcel) new ConfigParcelCreator().createFromParcel(parcel);

        // The expectations tie id 2 to label, 3 to primaryCode, 4 to secondaryCode and 6 to
        // secondFlag.
        assertEquals("label", read.label);
        assertEquals(42, read.primaryCode);
        assertEquals(7, read.secondaryCode);
        // Nothing was written for firstFlag, so it stays false.
        assertEquals(false, read.firstFlag);
        assertEquals(true, read.secondFlag);
        // The reader stops at the end of the object, so what follows is still there.
        assertEquals(99, parcel.readInt());
        // newArray returns an array of the requested length.
        assertEquals(3, new ConfigParcelCreator().newArray(3).length);
    }
}
