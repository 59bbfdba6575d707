/*
 * Builds a plain default ad request for the app's ad loads.
 */
package ads;

import com.google.android.gms.ads.AdRequest;

public abstract class AdRequests {
    public static AdRequest create() {
        return new AdRequest.Builder().build();
    }
}
