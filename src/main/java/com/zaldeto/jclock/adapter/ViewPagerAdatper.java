/*
 * Serves a caller-supplied list of fragments to a ViewPager and gives titles to the first two
 * pages.
 */
package com.zaldeto.jclock.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdatper extends FragmentPagerAdapter {
    private List<Fragment> mViews = new ArrayList<Fragment>();

    public ViewPagerAdatper(FragmentManager fm,List<Fragment> list) {
        super(fm);
        // Replaces the initial empty list with the caller's own list reference.
        mViews = list;
    }

    @Override
    public Fragment getItem(int position) {
        return mViews.get(position);
    }


    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String tittle = null;
        // Any position other than 0 or 1 gets a null title.
        switch (position) {
            case 0:
                tittle = "在线反馈";
                break;
            case 1:
                tittle = "我的反馈";
                break;
        }
        return tittle;
    }
}
