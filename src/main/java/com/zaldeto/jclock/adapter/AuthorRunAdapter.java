/*
 * Fills a list with the current authorizations on one parking spot. Each row shows the spot's
 * name, the grantee's phone and a start-end time range, and has a delete area. Tapping delete
 * sends an HTTP DELETE built from the spot id and that row's grant id, with a bearer token from
 * JCApplication, and shows a loading dialog while the request runs. When a response arrives, the
 * adapter shows the server's message and sends an empty message with what = 1 to the caller's
 * handler. A network error only shows a toast and sends nothing to the handler.
 */
package com.zaldeto.jclock.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldeto.jclock.JCApplication;
import com.zaldeto.jclock.R;
import com.zaldeto.jclock.config.UrlConfig;
import com.zaldeto.jclock.entity.AuthorizaEndEntity;
import com.zaldeto.jclock.entity.ParkEntity;
import com.zaldeto.jclock.widget.LoadingDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorRunAdapter extends BaseAdapter {
    //声明填充器
    private LayoutInflater inflater;
    private List<AuthorizaEndEntity.DataEntity> list ;
    private Context context;
    /**
     * The spot shared by every row; its name is shown on each row and its id is the first path
     * value in the cancel URL.
     */
    private ParkEntity.DataEntity dataEntity;
    private JCApplication jcApplication;
    /**
     * Gets what = 1 after each cancel request that returns a response.
     */
    private Handler handler;
    public AuthorRunAdapter(Context context, ParkEntity.DataEntity dataEntity, List<AuthorizaEndEntity.DataEntity> list, JCApplication jcApplication, Handler handler) {
        //由构造函数传入数据
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.dataEntity = dataEntity;
        this.list = list;
        this.jcApplication =jcApplication;
        this.handler=handler;
    }

    @Override
    public int getCount() {
        // An empty list gives zero rows; the list must not be null.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and looks up views only for a new row; recycled rows get their holder back from
        // the view's tag.
        if(convertView == null){
            //获得ViewHolder对象
            holder = new ViewHolder();
            //导入布局并赋值给convertview
            convertView = inflater.inflate(R.layout.fragment_author_run_item, null);
            holder.parking = (TextView) convertView.findViewById(R.id.author_run_item_parking_text);
            holder.account = (TextView) convertView.findViewById(R.id.author_run_item_account_text);
            holder.time = (TextView) convertView.findViewById(R.id.author_run_item_time_text);
            holder.delete = (RelativeLayout) convertView.findViewById(R.id.author_run_item_delete);
            //为view设置标签
            convertView.setTag(holder);
        }else{
            //取出holder
            holder = (ViewHolder) convertView.getTag();
        }
        // getCount is list.size(), so rows are only requested when the list is non-empty and
        // position is within range.
        if(list.size() > 0){
            holder.parking.setText(dataEntity.getName());
            holder.account.setText(list.get(position).getUser().getPhone());
            // Joins start and end with a hyphen, so values A and B show as "A-B".
            holder.time.setText(list.get(position).getTime()+"-"+list.get(position).getEnd());
            // The listener is set again on every bind because rows are recycled; it captures the
            // position of the row as bound now.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelAuth(position);
                }
            });
        }
        return convertView;
    }

    /**
     * Resolves position to a grant id when the request is built, using the list as it is at that
     * moment.
     */
    private void cancelAuth(final int position) {
        OkHttpUtils
                .delete()
                .url(String.format(UrlConfig.cancelAuth,dataEntity.get_id(),list.get(position).get_id()))
                .addHeader("Authorization", "Bearer " + jcApplication.getToken())
                .build()
                .execute(new Callback() {
                    private LoadingDialog dialog;

                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        // A new dialog is stored in this request's own field here and dismissed
                        // in onAfter.
                        dialog= new LoadingDialog(context, "正在加载");
                        dialog.show();
                    }

                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        dialog.dismiss();
                    }

                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        // OkHttp's body().string() consumes the stream, so the text is read once
                        // and returned; it becomes the response argument of onResponse.
                        String body = response.body().string();
                        Log.e("jclock",body);
                        return body;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("jcloke","Exception: "+Log.getStackTraceString(e));
                        Toast.makeText(context, "连接失败!", Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        try {
                            // Expects a JSON object with a string "message"; if parsing fails the
                            // trace is printed and no toast appears.
                            JSONObject json = new JSONObject(response.toString());
                            String msg = json.getString("message");
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Sent whether or not the body parsed, so the handler hears of every
                        // completed request.
                        handler.sendEmptyMessage(1);
                    }
                });
    }

    //给list重新赋值
    public List<AuthorizaEndEntity.DataEntity> getList() {
        return list;
    }

    /**
     * Only swaps the reference; rows show the new list when getView is next called.
     */
    public void setList(List<AuthorizaEndEntity.DataEntity> list) {
        this.list = list;
    }

    private class ViewHolder{
        private TextView parking;
        private TextView account;
        private TextView time;
        private RelativeLayout delete;
    }
}
