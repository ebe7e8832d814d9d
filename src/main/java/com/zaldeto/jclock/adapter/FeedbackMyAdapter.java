/*
 * Shows the user's submitted feedback as list rows. Each row maps the entry's type code to a
 * Chinese label, shows its sequence number, and shows only the date part of its creation
 * timestamp. Row views are recycled through a ViewHolder stored in the view's tag.
 */
package com.zaldeto.jclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldeto.jclock.R;
import com.zaldeto.jclock.entity.FeedBackEntity;

import java.util.List;

public class FeedbackMyAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<FeedBackEntity.DataEntity> list;
    public FeedbackMyAdapter(Context context, List<FeedBackEntity.DataEntity> list) {
        //由构造函数传入数据
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            //获得ViewHolder对象
            holder = new ViewHolder();
            //导入布局并赋值给convertview
            convertView = inflater.inflate(R.layout.fragment_feedback_my_item, null);
            holder.type = (TextView) convertView.findViewById(R.id.feedback_my_item_type);
            holder.num = (TextView) convertView.findViewById(R.id.feedback_my_item_num);
            holder.time = (TextView) convertView.findViewById(R.id.feedback_my_item_time);
            //为view设置标签
            convertView.setTag(holder);
        }else{
            //取出holder
            holder = (ViewHolder) convertView.getTag();
        }
        if(list.size() > 0){
            FeedBackEntity.DataEntity dataEntity = list.get(position);
            // A null entry leaves the row's views as they were.
            if (dataEntity!=null){
                String type = dataEntity.getType();
                // Only four codes get a label; for any other code the type view is not set and
                // keeps its previous text.
                if (type.equals("control")){
                    holder.type.setText("智能锁控制问题");
                }else if (type.equals("power")){
                    holder.type.setText("智能锁没电了");
                }else if (type.equals("privilege")){
                    holder.type.setText("使用权限管理问题");
                }else if (type.equals("other")){
                    holder.type.setText("其他");
                }
                // Appending "" turns the number into text; setText(int) would treat the int as a
                // string resource id.
                holder.num.setText(dataEntity.getSeq()+"");
                String time = dataEntity.getCreatedAt();
                // Splits on "T", so a timestamp like yyyy-MM-ddTHH:mm:ss shows as yyyy-MM-dd; a
                // value without "T" is shown whole.
                String[] timeParts = time.split("T");
                holder.time.setText(timeParts[0]);
            }
        }
        return convertView;
    }

    //给list重新赋值
    public List<FeedBackEntity.DataEntity> getList() {
        return list;
    }

    public void setList(List<FeedBackEntity.DataEntity> list) {
        this.list = list;
    }

    private class ViewHolder{

        private TextView type;
        private TextView num;
        private TextView time;
    }
}
