/*
 * Builds the bar's views into a caller's container. It inflates the bar layout, orients it for the
 * edge, and gives the home button the icon resolved from an index. The constructor's context is
 * used for inflation and lookup.
 */
package barlayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.attr.IconResolver;
import nu.taltatia.bar.HomeButton;
import nu.taltatia.bar.R;

public class BarLayoutHelper {
    private final Context context;

    public BarLayoutHelper(Context context) {
        this.context = context;
    }

    /**
     * Inflates the bar into root: LinearLayout bar, vertical on a side edge, holding homeLayout and
     * the HomeButton homeBtn with the icon of iconIndex.
     */
    public void inflateBar(int iconIndex, ViewGroup root, boolean side) {
        // The layout is attached to root at once, so the bar is then found through root.
        LayoutInflater.from(context).inflate(R.layout.bar, root, true);
        LinearLayout bar = root.findViewById(R.id.bar);
        bar.setOrientation(side ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        HomeButton homeButton = bar.findViewById(R.id.homeBtn);
        homeButton.setImageResource(IconResolver.getIconRes(iconIndex));
    }
}
