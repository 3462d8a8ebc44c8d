/*
 * Creates a new tab fragment for each position: 0 gets TabPhotos and every other position
 * TabVideos, so a tabCount above 2 repeats the Videos tab.
 */
package com.galrofen.selfie;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pages of the gallery: the Photos tab, then the Videos tab.
 */
public class Pager extends FragmentStatePagerAdapter {
    private final int tabCount;

    public Pager(FragmentManager fm, int tabCount) {
        // Only the visible page is resumed; the others stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabCount = tabCount;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new TabPhotos() : new TabVideos();
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
