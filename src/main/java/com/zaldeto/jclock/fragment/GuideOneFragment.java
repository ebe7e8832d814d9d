/*
 * Shows the first guide page, a static layout with no logic; onCreateView only inflates it.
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
 * 引导页一：扫码绑定智能锁
 */
public class GuideOneFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager itself places the returned view into
        // the container.
        return inflater.inflate(R.layout.fragment_guide_one, container, false);
    }
}
