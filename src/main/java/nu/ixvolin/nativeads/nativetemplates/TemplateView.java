/*
 * A vertical layout of two text views built in code, with a bold headline above the body.
 * setNativeAd copies an ad's text into them and can be called again for another ad.
 */
package nu.ixvolin.nativeads.nativetemplates;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

import templates.TemplateStyle;

/**
 * Shows a native ad's headline and body.
 */
public class TemplateView extends LinearLayout {
    private final TextView headline;
    private final TextView body;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headline = new TextView(context);
        headline.setTypeface(Typeface.DEFAULT_BOLD);
        body = new TextView(context);
        // The order of adding puts the headline first in the vertical stack.
        addView(headline);
        addView(body);
    }

    /**
     * The default style keeps the template's own look.
     */
    public void setStyles(TemplateStyle styles) {
    }

    public void setNativeAd(NativeAd nativeAd) {
        headline.setText(nativeAd.getHeadline());
        body.setText(nativeAd.getBody());
    }
}
