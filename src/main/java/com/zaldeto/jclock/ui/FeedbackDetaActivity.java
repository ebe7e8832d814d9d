/*
 * Shows one feedback item. Its type, sequence number and creation date come from the entity passed
 * in the intent, while the description, status and reply are fetched from the server by the item's
 * id. All setup happens in onPostCreate: it inflates the layout, reads the entity, starts the
 * request and then binds the views. The GET request carries the app's bearer token and shows a
 * loading dialog while it runs. fastjson parses the JSON reply into FeedBackDetaEntity, which
 * fills the remaining views, and the reply area is shown only for checked items.
 */
package com.zaldeto.jclock.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zaldeto.jclock.JCApplication;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.entity.FeedBackDetaEntity;
import com.zaldeto.jclock.entity.FeedBackEntity;
import com.zaldeto.jclock.ui.base.BaseActivity;
import com.zaldeto.jclock.util.HttpUtils;
import com.zaldeto.jclock.widget.LoadingDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 反馈详情
 */
public class FeedbackDetaActivity extends BaseActivity {
    /**
     * The description, status and reply views are filled only from the server reply; type, number
     * and time come from the passed entity.
     */
    private TextView feedback_deta_type, feedback_deta_num, feedback_deta_time, feedback_deta_desc;
    private TextView feedback_deta_reply, feedback_deta_statu;
    /**
     * A new dialog is created in onBefore and shared with onAfter and onDestroy.
     */
    private LoadingDialog dialog;
    private JCApplication jcApplication;
    /**
     * Entity read from the "entity" extra; its id selects which feedback item is fetched.
     */
    private FeedBackEntity.DataEntity feedBackEntity;
    private LinearLayout feedback_deta_feed_layout;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_deta);
        jcApplication = (JCApplication) getApplication();
        feedBackEntity = (FeedBackEntity.DataEntity) getIntent().getSerializableExtra("entity");
        // findView still runs when the request is skipped for lack of network, so the entity's own
        // fields show even offline; onResponse writes to the view fields that findView assigns.
        getFeedbackDate();
        findView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still in flight keeps its dialog; close it with the screen. The later onAfter
        // dismiss then does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    private void findView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView bar_title = (TextView) findViewById(R.id.bar_title);
        bar_title.setText("反馈详情");

        feedback_deta_type = (TextView) findViewById(R.id.feedback_deta_type);
        feedback_deta_num = (TextView) findViewById(R.id.feedback_deta_num);
        feedback_deta_time = (TextView) findViewById(R.id.feedback_deta_time);
        feedback_deta_desc = (TextView) findViewById(R.id.feedback_deta_desc);
        feedback_deta_reply = (TextView) findViewById(R.id.feedback_deta_reply);
        feedback_deta_statu = (TextView) findViewById(R.id.feedback_deta_statu);
        feedback_deta_feed_layout = (LinearLayout) findViewById(R.id.feedback_deta_feed_layout);

        // Maps the four known type codes to labels; any other value, including one in a different
        // letter case, leaves the layout's default text, and a null type throws here.
        String type = feedBackEntity.getType();
        if (type.equals("control")) {
            feedback_deta_type.setText("智能锁控制问题");
        } else if (type.equals("power")) {
            feedback_deta_type.setText("智能锁没电了");
        } else if (type.equals("privilege")) {
            feedback_deta_type.setText("使用权限管理问题");
        } else if (type.equals("other")) {
            feedback_deta_type.setText("其他");
        }
        // Appending "" turns the sequence into a string for setText.
        feedback_deta_num.setText(feedBackEntity.getSeq() + "");
        // Keeps the part before the first "T", so an ISO 8601 timestamp shows only its date; a
        // value without "T" is shown whole.
        String date = feedBackEntity.getCreatedAt().split("T")[0];
        feedback_deta_time.setText(date);
    }


    private void getFeedbackDate() {
        // Without a connection no request is made, so no dialog is created and the server-filled
        // views stay empty.
        if (!HttpUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用,请检测您的网络!", Toast.LENGTH_SHORT).show();
            return;
        }
        OkHttpUtils
                .get()
                .url(UrlConfig.getFeedbackById + feedBackEntity.get_id())
                .addHeader("Authorization", "Bearer " + jcApplication.getToken())
                .build()
                .execute(new Callback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        dialog = new LoadingDialog(FeedbackDetaActivity.this, "正在获取");
                        dialog.show();
                    }

                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        dialog.dismiss();
                    }

                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        // An OkHttp body can be read only once, so it is stored in a local before
                        // being logged and returned for onResponse.
                        String string = response.body().string();
                        Log.e("jclock", "parseNetworkResponse: " + string);
                        return string;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("jcloke", "Exception: " + Log.getStackTraceString(e));
                        Toast.makeText(FeedbackDetaActivity.this, "连接失败!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        String str = response.toString();
                        if (str != null) {
                            // A reply whose data object is null leaves every server-filled view
                            // empty.
                            FeedBackDetaEntity feedBackDetaEntity = JSON.parseObject(response.toString(), FeedBackDetaEntity.class);
                            FeedBackDetaEntity.DataEntity data = feedBackDetaEntity.getData();
                            if (data != null) {
                                // Appending "" makes a null description show as the text "null"
                                // rather than blank.
                                feedback_deta_desc.setText(data.getDesc() + "");
                                // Only "unchecked" and "checked" are handled; any other status
                                // leaves the label and the reply area as the layout set them, and
                                // a null status throws here.
                                if (data.getStatus().equals("unchecked")) {//未处理
                                    feedback_deta_statu.setText("未处理");
                                    feedback_deta_feed_layout.setVisibility(View.GONE);
                                } else if (data.getStatus().equals("checked")) {//已处理
                                    feedback_deta_statu.setText("已处理");
                                    // Only checked items carry an answer, so the reply area is
                                    // made visible just in this branch.
                                    feedback_deta_reply.setText(data.getAnswer());
                                    feedback_deta_feed_layout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
