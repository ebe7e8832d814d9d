/*
 * Hosts the online feedback and my feedback pages in a ViewPager under a toolbar whose up arrow
 * acts as back. onCreate fills the fragment list before findView hands it to the adapter.
 * Permission results are passed down to every fragment the manager holds, so the page that made
 * the request receives them.
 */
package com.zaldeto.jclock.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.zaldeto.jclock.R;
import com.zaldeto.jclock.adapter.ViewPagerAdatper;
import com.zaldeto.jclock.fragment.FeedbackMyFragment;
import com.zaldeto.jclock.fragment.FeedbackOnlineFragment;
import com.zaldeto.jclock.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助与反馈：在线反馈 / 我的反馈 两页
 */
public class HelpAndFeedbackActivity extends BaseActivity {

    private ViewPager viewPager;
    private List<Fragment> list;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_and_feedback);
        // 顺序需与 ViewPagerAdatper 的标题一致
        list = new ArrayList<>();
        list.add(new FeedbackOnlineFragment());
        // Index 0, the online feedback page, is the one setCurrentItem(0) shows first.
        list.add(new FeedbackMyFragment());
        findView();
    }

    private void findView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView bar_title = (TextView) findViewById(R.id.bar_title);
        bar_title.setText("帮助与反馈");

        viewPager = (ViewPager) findViewById(R.id.help_viewpager);
        viewPager.setAdapter(new ViewPagerAdatper(getSupportFragmentManager(), list));
        viewPager.setCurrentItem(0);
    }

    // 在线反馈页以本 Activity 申请存储权限，结果交回正在显示的各页（重建后它们是恢复的页，不是 list 里新建的）
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every attached fragment gets the same result, so a page must check requestCode itself
        // before acting on it.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow is handled and reported as consumed; other items go to the default
            // handling.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
