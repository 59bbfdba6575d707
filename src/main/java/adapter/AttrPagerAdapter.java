/*
 * Supplies the main screen's pager with two fragments and their tab titles. Position 0 is
 * settings, and every other position is gestures.
 */
package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.settings.GestureSettingsFragment;
import app.settings.SettingsFragment;

/**
 * The main screen's two tabs: settings and gestures.
 */
public class AttrPagerAdapter extends FragmentPagerAdapter {

    public AttrPagerAdapter(FragmentManager fm) {
        // Only the visible page reaches the resumed state; the other page stays started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment each time; the fragment manager asks only for a page it does not
        // already hold.
        return position == 0 ? new SettingsFragment() : new GestureSettingsFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Settings" : "Gestures";
    }
}
