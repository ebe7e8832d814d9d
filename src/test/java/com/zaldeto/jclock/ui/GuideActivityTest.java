/*
 * Checks that GuideActivity's pager holds exactly four pages, the four guide fragments in order,
 * and that each page's view is attached directly to the pager once the page is made current.
 */
package com.zaldeto.jclock.ui;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.zaldeto.jclock.JCTestCase;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.adapter.ViewPagerAdatper;
import com.zaldeto.jclock.fragment.GuideFourFragment;
import com.zaldeto.jclock.fragment.GuideOneFragment;
import com.zaldeto.jclock.fragment.GuideThreeFragment;
import com.zaldeto.jclock.fragment.GuideTwoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class GuideActivityTest extends JCTestCase {

    @Test
    public void showsTheFourGuidePagesInOrder() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        ViewPagerAdatper adapter = (ViewPagerAdatper) pager.getAdapter();
        Class<?>[] pages = {GuideOneFragment.class, GuideTwoFragment.class, GuideThreeFragment.class, GuideFourFragment.class};
        assertEquals(pages.length, adapter.getCount());
        for (int i = 0; i < pages.length; i++) {
            // Jumping without smooth scrolling, then idling the looper, lets the pager attach the
            // page before it is inspected.
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment page = adapter.getItem(i);
            assertEquals(pages[i], page.getClass());
            // getView is read on the instance getItem returned and must sit in the pager. So
            // getItem has to return the fragment the pager attached; a fresh instance each call
            // would have no view.
            assertSame(pager, page.getView().getParent());
        }
    }
}
