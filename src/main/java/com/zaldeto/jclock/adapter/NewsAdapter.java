/*
 * Feeds the message list with title, summary and date rows built from MessageEntity items. getView
 * inflates a row only when none is offered for reuse, and otherwise takes the cached holder from
 * the view's tag. setList swaps the backing list, and the change shows only once the caller asks
 * the adapter to redraw.
 */
package com.zaldeto.jclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldeto.jclock.R;
import com.zaldeto.jclock.entity.MessageEntity;

import java.util.List;

/**
 * The user's messages: title, summary and the date of the last update.
 */
public class NewsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Must not be null: every adapter method reads it directly.
     */
    private List<MessageEntity.DataEntity> list;

    public NewsAdapter(Context context, List<MessageEntity.DataEntity> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_news_item, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.news_item_title);
            holder.summary = (TextView) convertView.findViewById(R.id.news_item_summary);
            holder.time = (TextView) convertView.findViewById(R.id.news_item_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MessageEntity.DataEntity dataEntity = list.get(position);
        holder.title.setText(dataEntity.getTitle());
        holder.summary.setText(dataEntity.getSummary());
        // Date part of "YYYY-MM-DDThh:mm:ss.sssZ".
        String time = dataEntity.getUpdatedAt();
        // Everything before the first "T" is kept. A value with no "T" is shown whole, since split
        // then returns it as the only element, and a missing value shows nothing.
        holder.time.setText(time != null ? time.split("T")[0] : "");
        return convertView;
    }

    /**
     * Swaps only the reference; nothing is redrawn until the caller notifies the adapter.
     */
    public void setList(List<MessageEntity.DataEntity> list) {
        this.list = list;
    }

    private class ViewHolder {
        private TextView title;
        private TextView summary;
        private TextView time;
    }
}
