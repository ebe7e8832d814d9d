/*
 * Fetches messages from UrlConfig.getMyMsg and lists them, opening one in NewsDetailsActivity when
 * tapped. Every resume calls getMsgHistory, which sends a GET with the application's bearer token
 * and shows a loading dialog from onBefore until onAfter. When the JSON reply's "error" flag is
 * false, fastjson parses it into MessageEntity and its data replaces both the list field and the
 * adapter's list. The click listener reads that same field, so both must be swapped together to
 * keep tap positions aligned with what is shown. With no network, only a toast appears.
 */
package com.zaldeto.jclock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zaldeto.jclock.JCApplication;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.adapter.NewsAdapter;
import com.zaldeto.jclock.entity.MessageEntity;
import com.zaldeto.jclock.ui.base.BaseActivity;
import com.zaldeto.jclock.util.HttpUtils;
import com.zaldeto.jclock.widget.LoadingDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends BaseActivity{

    private ListView listview;
    private NewsAdapter adapter;
    /**
     * Shared by the adapter and the click listener. It starts empty and is replaced, not filled,
     * on each successful response.
     */
    private List<MessageEntity.DataEntity> list;
    private JCApplication jcApplication;
    /**
     * Created anew in each request's onBefore. onAfter and onDestroy both dismiss whichever
     * instance this holds.
     */
    private LoadingDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        jcApplication = (JCApplication) getApplication();
        // Must exist before findView, because the adapter is built around this list.
        list = new ArrayList<>();
        findView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches on every resume, including first start and return from the detail screen. Each
        // call opens its own dialog and request.
        getMsgHistory();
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

    private void findView(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listview = (ListView) findViewById(R.id.new_listview);
        adapter = new NewsAdapter(this,list);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(itemClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the list field, which matches the adapter's data only because
            // onResponse sets both to the same list.
            MessageEntity.DataEntity dataEntity = list.get(position);
            Intent intent = new Intent();
            intent.setClass(NewsActivity.this,NewsDetailsActivity.class);
            // NewsDetailsActivity reads this entity back under the same "news" key with
            // getSerializableExtra.
            intent.putExtra("news",dataEntity);
            startActivity(intent);
        }
    };

    private void getMsgHistory(){
        if (HttpUtils.isNetworkAvailable(this)){
            // Both headers go on a GET; the token comes from JCApplication at call time, so a
            // token set after login is picked up on the next resume.
            OkHttpUtils.get()
                    .url(UrlConfig.getMyMsg)
                    .addHeader("Authorization", "Bearer " + jcApplication.getToken())
                    .addHeader("Content-Type", "application/json")
                    .build().execute(new Callback<Object>() {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    dialog = new LoadingDialog(NewsActivity.this,"正在获取");
                    dialog.show();
                }
                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                    dialog.dismiss();
                }
                @Override
                public Object parseNetworkResponse(Response response, int id) throws Exception {
                    // Returns the raw body text unchanged. An OkHttp body can be read only once,
                    // so this string is the only copy onResponse gets.
                    String json = response.body().string();
                    Log.e("jclock",json);
                    return json;
                }
                @Override
                public void onError(Call call, Exception e, int id) {
                    Log.e("jclock","error: "+Log.getStackTraceString(e));
                    Toast.makeText(NewsActivity.this, "连接失败!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(Object response, int id) {
                    if (response.toString() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            // A reply without a boolean "error" field throws JSONException here.
                            // The catch below only prints it, so the list keeps its old contents
                            // and the user sees nothing.
                            boolean isError = jsonObject.getBoolean("error");
                            if (isError){
                                String msg = jsonObject.getString("message");
                                Toast.makeText(NewsActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }else {
                                // The body is parsed twice: org.json reads the error flag, and
                                // fastjson maps the whole reply onto MessageEntity.
                                MessageEntity messageEntity = JSON.parseObject(response.toString(),MessageEntity.class);
                                if (messageEntity != null){
                                    // The field is reassigned before the adapter gets it, so later
                                    // taps index the new data rather than the old list.
                                    list = messageEntity.getData();
                                    adapter.setList(list);
                                    // Invalidating forces the ListView to rebuild its rows from
                                    // the adapter's new list.
                                    adapter.notifyDataSetInvalidated();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }else {
            Toast.makeText(this, "网络不可用,请检测您的网络!", Toast.LENGTH_SHORT).show();
        }
    }
}
