/*
 * Shows the intro guide as four swipeable pages, one fragment each, kept in the order they are
 * added.
 */
package com.zaldeto.jclock.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.zaldeto.jclock.R;
import com.zaldeto.jclock.adapter.ViewPagerAdatper;
import com.zaldeto.jclock.fragment.GuideFourFragment;
import com.zaldeto.jclock.fragment.GuideOneFragment;
import com.zaldeto.jclock.fragment.GuideThreeFragment;
import com.zaldeto.jclock.fragment.GuideTwoFragment;
import com.zaldeto.jclock.ui.base.FragmentBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends FragmentBaseActivity {

    private ViewPager viewPager;
    private List<Fragment> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initData();
        initControl();
    }

    /**
     * Builds the page list, which must exist before initControl hands it to the adapter; the list
     * order is the swipe order.
     */
    private void initData() {
        list = new ArrayList<>();
        Fragment oneFragment = new GuideOneFragment();
        list.add(oneFragment);

        Fragment twoFragment = new GuideTwoFragment();
        list.add(twoFragment);

        Fragment threeFragment = new GuideThreeFragment();
        list.add(threeFragment);

        Fragment fourFragment = new GuideFourFragment();
        list.add(fourFragment);

    }

    /**
     * Attaches the pages through the support fragment manager and opens on the first page.
     */
    private void initControl() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        ViewPagerAdatper pagerAdatper = new ViewPagerAdatper(getSupportFragmentManager(), list);
        viewPager.setAdapter(pagerAdatper);
        viewPager.setCurrentItem(0);
    }


}
