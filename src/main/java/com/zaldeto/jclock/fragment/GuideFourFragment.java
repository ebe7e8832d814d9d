/*
 * Shows the fourth guide page, a static layout with no logic; onCreateView only inflates it.
 */
package com.zaldeto.jclock.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldeto.jclock.R;

/**
 * 引导页四：分享车位给家人
 */
public class GuideFourFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; true would add it a second time.
        return inflater.inflate(R.layout.fragment_guide_four, container, false);
    }
}
