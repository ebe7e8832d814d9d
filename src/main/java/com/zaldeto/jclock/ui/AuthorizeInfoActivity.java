/*
 * Shows the authorization details of one parking spot as two swipeable pages. onCreate reads the
 * ParkEntity.DataEntity from the "entity" extra and hands that same object to both page fragments.
 * It calls findView only after the list is filled, because the adapter built there takes the list
 * as it stands. The toolbar's up arrow goes through onBackPressed, so it closes the screen the
 * same way the back key does.
 */
package com.zaldeto.jclock.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.zaldeto.jclock.R;
import com.zaldeto.jclock.adapter.ViewPagerAdatper;
import com.zaldeto.jclock.entity.ParkEntity;
import com.zaldeto.jclock.fragment.AuthorizeEndFragment;
import com.zaldeto.jclock.fragment.AuthorizeRuningFragment;
import com.zaldeto.jclock.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 授权详情：正在授权 / 已失效 两页，车位信息由 extra "entity" 传入
 */
public class AuthorizeInfoActivity extends BaseActivity {

    private ViewPager viewPager;
    private List<Fragment> list;
    private ParkEntity.DataEntity dataEntity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorize_info);
        // The cast yields null when the extra is absent, and both fragments then receive null.
        dataEntity = (ParkEntity.DataEntity) getIntent().getSerializableExtra("entity");
        list = new ArrayList<>();
        // List order is page order: index 0 is the running page and index 1 the expired one,
        // matching the titles returned below.
        list.add(AuthorizeRuningFragment.newInstance(dataEntity));
        list.add(AuthorizeEndFragment.newInstance(dataEntity));
        findView();
    }

    private void findView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView bar_title = (TextView) findViewById(R.id.bar_title);
        bar_title.setText("授权详情");

        viewPager = (ViewPager) findViewById(R.id.authorize_viewpager);
        // ViewPagerAdatper 的标题是反馈页的，这里换成授权页的标题
        viewPager.setAdapter(new ViewPagerAdatper(getSupportFragmentManager(), list) {
            @Override
            public CharSequence getPageTitle(int position) {
                // Any position other than 0 gets 已失效, which covers index 1, the only other page.
                return position == 0 ? "正在授权" : "已失效";
            }
        });
        viewPager.setCurrentItem(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
