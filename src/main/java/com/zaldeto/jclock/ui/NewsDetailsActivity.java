/*
 * Shows one message passed in the "news" extra. Only the summary and the date part of updatedAt
 * are filled in; the title and sender views are hidden and the bar title is fixed.
 */
package com.zaldeto.jclock.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zaldeto.jclock.R;
import com.zaldeto.jclock.entity.MessageEntity;
import com.zaldeto.jclock.ui.base.BaseActivity;

/**
 * “我的”消息详情页面
 */
public class NewsDetailsActivity extends BaseActivity {
    private TextView news_datails_title;
    private TextView news_datails_context;
    private TextView news_datails_sendname;
    private TextView news_datails_time;
    private MessageEntity.DataEntity dataEntity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);
        // Null when the activity is started without the extra; findView then leaves the text views
        // empty.
        dataEntity = (MessageEntity.DataEntity) getIntent().getSerializableExtra("news");
        findView();
    }

    private void findView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView bar_title = (TextView) findViewById(R.id.bar_title);
        bar_title.setText("我的消息");

        news_datails_title = (TextView) findViewById(R.id.news_datails_title);
        news_datails_title.setVisibility(View.GONE);
        news_datails_context = (TextView) findViewById(R.id.news_datails_context);
        news_datails_sendname = (TextView) findViewById(R.id.news_datails_sendname);
        news_datails_sendname.setVisibility(View.GONE);
        news_datails_time = (TextView) findViewById(R.id.news_datails_time);
        if (dataEntity != null) {
            // The eight leading spaces indent the first line of the summary.
            news_datails_context.setText("        " + dataEntity.getSummary());
            String updatedAt = dataEntity.getUpdatedAt();
            // Keeps the text before the first "T". A value shaped like yyyy-MM-ddTHH:mm:ss becomes
            // yyyy-MM-dd; a value with no "T" is shown whole.
            String timeStr = updatedAt.split("T")[0];
            news_datails_time.setText(timeStr);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
