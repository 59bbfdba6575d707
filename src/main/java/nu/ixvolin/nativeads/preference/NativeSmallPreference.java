/*
 * Shows a native ad in a preference list row using the small template layout. The XML and unit-id
 * constructors set that layout and, unless the loadAd flag is false, start a load for the ad unit
 * id. The loaded ad and the bound TemplateView are kept in fields, so the ad is applied by
 * whichever comes last: the load listener or onBindViewHolder. A failed load goes to
 * NativeSmallRetryCallback, which waits retryDelay milliseconds, raises it, and calls loadAd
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

public class NativeSmallPreference extends Preference {

    private NativeAd nativeAd;
    private TemplateView templateView;
    /**
     * Wait before the next retry in milliseconds, read and raised by NativeSmallRetryCallback. It
     * runs 30000, then 90000, then 150000 and so on, shared by every load of this row.
     */
    int retryDelay = 30000;

    public NativeSmallPreference(Context context) {
        super(context);
    }

    /**
     * When inflated from XML, the unit id and loadAd flag come from attributes, and loadAd
     * defaults to true.
     */
    public NativeSmallPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public NativeSmallPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr);
    }

    public NativeSmallPreference (Context context, AttributeSet attrs, int defStyleAttr , int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs, defStyleAttr);
    }
    
    /**
     * Rows built in code pass the unit id and flag directly.
     */
    public NativeSmallPreference(Context context, String adUnitId, boolean isLoadAd) {
        super(context);
        init(adUnitId, isLoadAd);
    }
    
    private void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NativeSmallPreference, defStyle, 0);
        String adUnitId = a.getString(R.styleable.NativeSmallPreference_adUnitId);
        boolean isLoadAd = a.getBoolean(R.styleable.NativeSmallPreference_loadAd, true);
        // Recycled once both values are read, before init may start a load.
        a.recycle();
        init(adUnitId, isLoadAd);
    }
  
    private void init(String adUnitId, boolean isLoadAd) {
        setLayoutResource(R.layout.preference_native_small);
        if (isLoadAd) {
            loadAd(adUnitId);
        }
    }

    public void loadAd(final String adUnitId) {
        Context context = getContext();
  		try {
  			NativeAd.OnNativeAdLoadedListener listener = new NativeAd.OnNativeAdLoadedListener() {
  				@Override
  				public void onNativeAdLoaded(NativeAd ad) {
  					nativeAd = ad;
  					// A row that is not bound yet keeps the ad in nativeAd for onBindViewHolder to
  					// show.
  					if (templateView != null) {
  					    TemplateStyle styles = new TemplateStyle.Builder().build();
  					    templateView.setVisibility(View.VISIBLE);
  					    templateView.setStyles(styles);
  					    templateView.setNativeAd(nativeAd);
  					}
  				}
  			};
        	// The callback holds the unit id, so a retry asks for the same unit.
        	AdListener callback =new NativeSmallRetryCallback(this, adUnitId);
			AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
					.forNativeAd(listener)
					.withAdListener(callback)
					.build();
      	adLoader.loadAd(AdRequests.create());
  		} catch (Exception e){}
    }
    
    @Override
  	public void onBindViewHolder(PreferenceViewHolder holder) {
  		super.onBindViewHolder(holder);
  		holder.setDividerAllowedAbove(true);
      // Cached on every bind, so a later load can fill the view directly.
      templateView = (TemplateView) holder.findViewById(R.id.templateView);
  		
  		// Without a loaded ad, the template is left as the layout set it.
  		if (nativeAd == null) {
  		    return;
  		}
  		
      TemplateStyle styles = new TemplateStyle.Builder().build();
      templateView.setVisibility(View.VISIBLE);
      templateView.setStyles(styles);
      templateView.setNativeAd(nativeAd);
    }
}
