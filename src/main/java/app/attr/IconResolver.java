/*
 * Picks a drawable by integer division of the index. For example, 150 gives home, 250 gives
 * recents, and 350 falls to home.
 */
package app.attr;

import nu.taltatia.bar.R;

/**
 * Icon indexes come in families of a hundred: 0 back, 100 home, 200 recents.
 */
public abstract class IconResolver {

    public static int getIconRes(int index) {
        switch (index / 100) {
            case 0:
                return R.drawable.ic_back;
            case 2:
                return R.drawable.ic_recents;
            default:
                return R.drawable.ic_home;
        }
    }
}
