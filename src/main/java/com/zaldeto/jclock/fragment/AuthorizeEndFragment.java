/*
 * Shows the expired authorization records for one parking space. newInstance stores the space in
 * the fragment arguments, and onCreateView reads it back before it builds the empty list and
 * adapter. Each onResume sends an authenticated GET for that space's id and shows a loading dialog
 * until the call ends. The JSON reply either replaces the adapter's data or, when it is flagged as
 * an error, shows the server's message.
 */
package com.zaldeto.jclock.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.zaldeto.jclock.adapter.AuthorEndAdapter;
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
 * Describe: 车位授权记录--已失效Fragment
 */
public class AuthorizeEndFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so it is ready when findView builds the
     * adapter and later when dialogs and toasts are shown.
     */
    private Context context;
    private ListView listView;
    private AuthorEndAdapter adapter;
    /**
     * Starts as an empty list handed to the adapter, and each successful load replaces it with the
     * reply's data.
     */
    private List<AuthorizaEndEntity.DataEntity> list;
    private LoadingDialog dialog;

    /**
     * The parking space whose records are listed: its id fills the request URL and its name goes
     * to the adapter.
     */
    private ParkEntity.DataEntity dataEntity;

    private JCApplication jcApplication;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Keeping the space in the arguments bundle rather than a field lets onCreateView read it
     * back, also when the system recreates the fragment.
     */
    public static final AuthorizeEndFragment newInstance(ParkEntity.DataEntity dataEntity) {
        AuthorizeEndFragment f = new AuthorizeEndFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("entity", dataEntity);
        f.setArguments(bundle);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_author_end, container, false);
        jcApplication = (JCApplication) getActivity().getApplication();
        list = new ArrayList<>();
        if (getArguments() != null) {
            dataEntity = (ParkEntity.DataEntity) getArguments().getSerializable("entity");
        }
        findView(view);
        return view;
    }


    private void findView(View view) {
        listView = (ListView) view.findViewById(R.id.end_listView);
        // Reads dataEntity.getName(), so the fragment expects to be created through newInstance
        // with a space.
        adapter = new AuthorEndAdapter(context, dataEntity.getName(), list);
        listView.setAdapter(adapter);
    }

    /**
     * 每次回到前台时重新加载列表
     */
    @Override
    public void onResume() {
        super.onResume();
        // Without a space there is no id for the URL, so no request is made.
        if (dataEntity != null) {
            getExpiredList();
        }
    }

    /**
     * 获取已失效设备列表
     */
    private void getExpiredList() {
        OkHttpUtils
                .get()
                .url(String.format(UrlConfig.expired, dataEntity.get_id()))
                .addHeader("Authorization", "Bearer " + jcApplication.getToken())
                .build()
                .execute(new Callback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        // A new dialog is made per request and kept in the shared field, which
                        // onAfter dismisses whether the call succeeded or failed.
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
                        // The body is returned as a raw string, and JSON parsing is left to
                        // onResponse.
                        return response.body().string();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("jcloke", "Exception: " + Log.getStackTraceString(e));
                        Toast.makeText(context, "连接失败!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        AuthorizaEndEntity endEntity = JSON.parseObject(response.toString(), AuthorizaEndEntity.class);
                        // A reply flagged as an error leaves the current list on screen and only
                        // shows the server's message.
                        if (endEntity.isError()) {
                            Toast.makeText(context, endEntity.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            list = endEntity.getData();
                            adapter.setList(list);
                            // Invalidating makes the ListView rebuild its rows from the newly set
                            // data.
                            adapter.notifyDataSetInvalidated();
                        }
                    }
                });
    }
}
