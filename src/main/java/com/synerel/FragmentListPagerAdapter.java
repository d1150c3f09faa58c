/*
 * Serves pager pages from a list filled through addFragment, in insertion order. The
 * resume-only-current behavior keeps only the visible page in the resumed state.
 */
package com.synerel;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentListPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();

    public FragmentListPagerAdapter(androidx.fragment.app.FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * The title argument is discarded, so a page is known only by its position.
     */
    public void addFragment(Fragment fragment, String title){
        fragments.add(fragment);
    }
}
