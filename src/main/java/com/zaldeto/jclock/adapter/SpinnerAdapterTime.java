/*
 * Feeds a spinner with the auto up/down times, showing each string of the list with the seconds
 * suffix appended. The list is fixed at construction, and getItem returns the bare string.
 */
package com.zaldeto.jclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldeto.jclock.R;

import java.util.List;

/**
 * The auto up/down times in seconds, shown as "N秒".
 */
public class SpinnerAdapterTime extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> list;

    public SpinnerAdapterTime(Context context, List<String> list) {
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
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_time_item, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.spinner_time_item_text);
        // The suffix is for display only: the entry "5" reads "5秒", while getItem still returns
        // "5".
        text.setText(list.get(position) + "秒");
        return convertView;
    }
}
