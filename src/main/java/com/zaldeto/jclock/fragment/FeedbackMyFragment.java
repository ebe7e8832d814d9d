/*
 * Lists the feedback the current user has submitted and opens a detail screen for the tapped
 * entry. The list is requested when the view is created and again each time the page becomes
 * visible after that. Each request first checks for a network connection, then sends an
 * authenticated GET with a per-request loading dialog. A non-empty reply replaces both the
 * fragment's list and the adapter's data. Item clicks read from that same list, so positions
 * follow the latest reply.
 */
package com.zaldeto.jclock.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zaldeto.jclock.JCApplication;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.adapter.FeedbackMyAdapter;
import com.zaldeto.jclock.entity.FeedBackEntity;
import com.zaldeto.jclock.ui.FeedbackDetaActivity;
import com.zaldeto.jclock.util.HttpUtils;
import com.zaldeto.jclock.widget.LoadingDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 我的反馈：已反馈内容列表
 */
public class FeedbackMyFragment extends Fragment {
    private ListView listView;
    private List<FeedBackEntity.DataEntity> list;
    /**
     * Captured in onAttach and used to reach the application and as context for the adapter,
     * dialogs, toasts and the detail intent.
     */
    private Activity activity;
    private FeedbackMyAdapter adapter;
    private JCApplication jcApplication;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * 在得到该Fragment可见时，马上加载好数据
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible after its view is built the list is requested again,
        // on top of the load in onCreateView. A pager may mark it visible before attaching it.
        if(isVisibleToUser && getView() != null){
            getFeedback();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feedback_my, container, false);
        // Depends on onAttach having already stored the activity, which happens before
        // onCreateView.
        jcApplication = (JCApplication) activity.getApplication();
        list = new ArrayList<>();
        findView(v);
        // This is the first load, and setUserVisibleHint may request the list again once this view
        // exists.
        getFeedback();
        return v;
    }

    //初始化控件
    private void findView(View v) {
        listView = (ListView) v.findViewById(R.id.feedback_listview);
        adapter = new FeedbackMyAdapter(activity, list);
        listView.setAdapter(adapter);
        // The listener is a field initialised with the fragment, so it already exists when
        // findView attaches it.
        listView.setOnItemClickListener(itemClickListener);
    }

    //点击进入反馈详细页面
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads from the fragment's own list, which each non-empty reply replaces together
            // with the adapter's data, so the clicked position matches the row shown.
            FeedBackEntity.DataEntity dataEntity = list.get(position);
            Intent intent = new Intent();
            intent.setClass(activity, FeedbackDetaActivity.class);
            // The whole entry goes to the detail screen under the key "entity", so no second
            // request is needed there.
            intent.putExtra("entity", dataEntity);
            startActivity(intent);
        }
    };

    /**
     * 获取已反馈数据
     */
    private void getFeedback() {
        // When no network is available no request is sent and only a toast is shown.
        if (HttpUtils.isNetworkAvailable(activity)) {
            OkHttpUtils
                    .get()
                    .url(UrlConfig.getMyFeedback)
                    .addHeader("Authorization", "Bearer " + jcApplication.getToken())
                    .build()
                    .execute(new Callback() {
                        // Kept per callback, so the load from onCreateView and a later one from
                        // setUserVisibleHint each dismiss their own dialog.
                        private LoadingDialog dialog;

                        @Override
                        public void onBefore(Request request, int id) {
                            super.onBefore(request, id);
                            dialog = new LoadingDialog(activity, "正在获取");
                            dialog.show();
                        }

                        @Override
                        public void onAfter(int id) {
                            super.onAfter(id);
                            dialog.dismiss();
                        }

                        @Override
                        public Object parseNetworkResponse(Response response, int id) throws Exception {
                            // The body can be read only once, so it is logged and then returned as
                            // the string that onResponse parses.
                            String body = response.body().string();
                            Log.e("jclock","parseNetworkResponse: " + body);
                            return body;
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Log.e("jcloke", "Exception: " + Log.getStackTraceString(e));
                            // A failed call leaves whatever list is already shown.
                            Toast.makeText(activity, "连接失败!", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(Object response, int id) {
                            if (response.toString() == null) {
                                return;
                            }
                            FeedBackEntity entity = JSON.parseObject(response.toString(), FeedBackEntity.class);
                            // The list is only replaced when the reply has at least one entry; an
                            // empty reply, or one without data, leaves the previous list on screen.
                            if(entity != null && entity.getData() != null && entity.getData().size() > 0){
                                list = entity.getData();
                                adapter.setList(list);
                                // Forces the ListView to redraw every row from the newly set
                                // entries.
                                adapter.notifyDataSetInvalidated();
                            }
                        }
                    });
        } else {
            Toast.makeText(activity,"网络不可用,请检测您的网络!",Toast.LENGTH_SHORT).show();
        }
    }

}
