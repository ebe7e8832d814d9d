/*
 * Feeds the settings spinner with one line per lock, labelled by its name or, while it has none,
 * by its imei. The same layout serves both the closed spinner and its drop-down, since
 * BaseAdapter's drop-down view falls back to getView. The list is fixed at construction, as there
 * is no setter.
 */
package com.zaldeto.jclock.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldeto.jclock.R;
import com.zaldeto.jclock.entity.ParkEntity;

import java.util.List;

/**
 * The user's locks in the settings spinner, by name.
 */
public class SpinnerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ParkEntity.DataEntity> list;

    public SpinnerAdapter(Context context, List<ParkEntity.DataEntity> list) {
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
        TextView text;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item, parent, false);
        }
        // The TextView is looked up on every call, for new and recycled views alike, because no
        // holder is kept.
        text = (TextView) convertView.findViewById(R.id.spinner_item_text);
        ParkEntity.DataEntity dataEntity = list.get(position);
        // A lock that has not been named yet shows its imei.
        String name = dataEntity.getName();
        text.setText(TextUtils.isEmpty(name) ? dataEntity.getImei() : name);
        return convertView;
    }
}
