/*
 * Lists the authorizations still in force for one parking space and lets the list's adapter ask
 * for a reload. The space comes from the fragment arguments that newInstance sets. onCreateView
 * wires the adapter with the space, the application and a Handler. The list is fetched on every
 * onResume, and again whenever the adapter sends a message with what equal to 1. Each fetch is an
 * authenticated GET whose JSON reply replaces the adapter's data or shows the server's error
 * message.
 */
package com.zaldeto.jclock.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zaldeto.jclock.JCApplication;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.adapter.AuthorRunAdapter;
import com.zaldeto.jclock.entity.AuthorizaEndEntity;
import com.zaldeto.jclock.entity.ParkEntity;
import com.zaldeto.jclock.widget.LoadingDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Describe: 车位授权记录--运行中Fragment
 */
public class AuthorizeRuningFragment extends Fragment {

    private Context context;
    private ListView listView;
    private AuthorRunAdapter adapter;
    /**
     * Parsed with the same AuthorizaEndEntity type as the expired list, and replaced wholesale on
     * each successful load.
     */
    private List<AuthorizaEndEntity.DataEntity> list;
    private LoadingDialog dialog;

    private ParkEntity.DataEntity dataEntity;

    private JCApplication jcApplication;

    //适配器发送 what 为 1 的消息时刷新列表
    private Handler handler = new Handler() {
        // A Handler built with no arguments uses the Looper of the thread that creates the
        // fragment, so a reload asked for by the adapter runs on that thread. Any message whose
        // what is not 1 gets only the default handling.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                //重新加载一次列表
                getDevices();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 创建带车位信息参数的Fragment
     */
    public static final AuthorizeRuningFragment newInstance(ParkEntity.DataEntity dataEntity) {
        // The space goes into the arguments bundle so onCreateView can restore it, even after the
        // system recreates the fragment.
        AuthorizeRuningFragment f = new AuthorizeRuningFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("entity", dataEntity);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Captured before onCreateView, where findView passes it to the adapter.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_author_run, container, false);
        list = new ArrayList<>();
        jcApplication = (JCApplication) getActivity().getApplication();
        if (getArguments() != null) {
            dataEntity = (ParkEntity.DataEntity) getArguments().getSerializable("entity");
        }
        findView(view);
        return view;
    }

    private void findView(View view) {
        listView = (ListView) view.findViewById(R.id.listView);
        // Besides the space and list, the adapter gets the application and this fragment's
        // handler. A message with what 1 sent through that handler makes this fragment fetch the
        // list again.
        adapter = new AuthorRunAdapter(context, dataEntity, list, jcApplication, handler);
        listView.setAdapter(adapter);
    }

    /**
     * 每次回到前台时重新加载列表
     */
    @Override
    public void onResume() {
        super.onResume();
        // With no space there is no id for the grant-list URL, so nothing is requested.
        if (dataEntity != null) {
            getDevices();
        }
    }

    /**
     * 获取车位对应的设备列表
     */
    private void getDevices() {
        OkHttpUtils
                .get()
                .url(String.format(UrlConfig.grantList, dataEntity.get_id()))
                .addHeader("Authorization", "Bearer " + jcApplication.getToken())
                .addHeader("Content-Type", "application/json")
                .build()
                .execute(new Callback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        // Each request makes its own dialog and stores it in the shared field,
                        // which onAfter dismisses after either success or failure.
                        dialog = new LoadingDialog(context, "正在获取");
                        dialog.show();
                    }

                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        dialog.dismiss();
                    }

                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        // The body stream is read once here, so it is logged and then passed on as
                        // a string to onResponse for parsing.
                        String body = response.body().string();
                        Log.e("jclock", body);
                        return body;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("jclock", "error: " + Log.getStackTraceString(e));
                        Toast.makeText(context, "连接失败!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        AuthorizaEndEntity endEntity = JSON.parseObject(response.toString(), AuthorizaEndEntity.class);
                        // On an error reply the existing rows stay and the server's message is
                        // shown.
                        if (endEntity.isError()) {
                            Toast.makeText(context, endEntity.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            list = endEntity.getData();
                            adapter.setList(list);
                            // Forces the ListView to rebuild every row from the newly set list.
                            adapter.notifyDataSetInvalidated();
                        }
                    }
                });
    }
}
