/*
 * Shows a native ad inside a preference list row. The XML and unit-id constructors set the medium
 * row layout and, unless the loadAd flag is false, start loading an ad for the given unit id. The
 * loaded ad and the bound TemplateView are both kept in fields. Whichever arrives second, the ad
 * in the load listener or the view in onBindViewHolder, fills the template. A failed load is
 * handed to NativeMediumRetryCallback, which reads and grows retryDelay and later calls loadAd
 * again.
 */
package nu.ixvolin.nativeads.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.gms.ads.nativead.NativeAd;

import ads.AdRequests;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;

import nu.ixvolin.nativeads.nativetemplates.TemplateView;
import nu.taltatia.bar.R;

import templates.TemplateStyle;

public class NativeMediumPreference extends Preference {

    private NativeAd nativeAd;
    private TemplateView templateView;
    /**
     * Milliseconds to wait before the next retry. It is package-visible because
     * NativeMediumRetryCallback posts with it and then adds a minute, giving waits of 30 s, 90 s,
     * 150 s and so on for this row.
     */
    int retryDelay = 30000;

    public NativeMediumPreference(Context context) {
        super(context);
    }

    /**
     * Inflation from XML reads the ad unit id and the loadAd flag, which defaults to true when the
     * attribute is absent.
     */
    public NativeMediumPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public NativeMediumPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr);
    }

    public NativeMediumPreference (Context context, AttributeSet attrs, int defStyleAttr , int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs, defStyleAttr);
    }
    
    /**
     * Builds the row in code, taking the unit id and flag directly instead of reading attributes.
     */
    public NativeMediumPreference(Context context, String adUnitId, boolean isLoadAd) {
        super(context);
        init(adUnitId, isLoadAd);
    }
    
    private void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NativeMediumPreference, defStyle, 0);
        String adUnitId = a.getString(R.styleable.NativeMediumPreference_adUnitId);
        boolean isLoadAd = a.getBoolean(R.styleable.NativeMediumPreference_loadAd, true);
        // The array is only needed for the two reads above, so it is recycled before any load
        // starts.
        a.recycle();
        init(adUnitId, isLoadAd);
    }
  
    private void init(String adUnitId, boolean isLoadAd) {
        setLayoutResource(R.layout.preference_native_medium);
        if (isLoadAd) {
            loadAd(adUnitId);
        }
    }

    public void loadAd(final String adUnitId) {
        // A row with no unit id never loads, so it never schedules a retry either.
        if (adUnitId == null) {
            return;
        }
        Context context = getContext();
        NativeAd.OnNativeAdLoadedListener listener = new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                nativeAd = ad;
                // If the row has not been bound yet, the ad waits in nativeAd until
                // onBindViewHolder shows it.
                if (templateView != null) {
                    TemplateStyle styles = new TemplateStyle.Builder().build();
                    templateView.setVisibility(View.VISIBLE);
                    templateView.setStyles(styles);
                    templateView.setNativeAd(nativeAd);
                }
            }
        };
        // Each load gets its own callback carrying the unit id, so a retry requests the same unit.
        AdListener callback =new NativeMediumRetryCallback(this, adUnitId);
        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forNativeAd(listener)
                .withAdListener(callback)
                .build();
        adLoader.loadAd(AdRequests.create());
    }
    
    @Override
  	public void onBindViewHolder(PreferenceViewHolder holder) {
  		super.onBindViewHolder(holder);
  		holder.setDividerAllowedAbove(true);
      // The view is cached on every bind, so an ad that arrives later can be shown without another
      // bind.
      templateView = (TemplateView) holder.findViewById(R.id.templateView);
  		
  		// Until an ad has loaded, the template keeps whatever visibility the layout gives it.
  		if (nativeAd == null) {
  		    return;
  		}
  		
      TemplateStyle styles = new TemplateStyle.Builder().build();
      templateView.setVisibility(View.VISIBLE);
      templateView.setStyles(styles);
      templateView.setNativeAd(nativeAd);
    }
}
