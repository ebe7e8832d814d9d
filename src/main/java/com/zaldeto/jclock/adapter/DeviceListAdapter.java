/*
 * Feeds the main screen's gallery with one cell per lock, labelled by its name or its imei.
 * selectedId holds a list position, not a lock id. getView compares each position with it,
 * painting that cell in the selected colours and all others in the normal ones. Rows are inflated
 * once and then reused through a holder in the view's tag. Moving the selection needs
 * setSelectedId followed by a redraw of the adapter.
 */
package com.zaldeto.jclock.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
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
 * The user's locks in the main screen's gallery, one name per item. The item at the position
 * given to setSelectedId is drawn highlighted.
 */
public class DeviceListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Kept to resolve the colour resources in getView.
     */
    private Context context;
    private List<ParkEntity.DataEntity> list;
    /**
     * -1 matches no position, since positions start at 0, so no cell is highlighted until
     * setSelectedId is called.
     */
    private int selectedId = -1;

    public DeviceListAdapter(Context context, List<ParkEntity.DataEntity> list) {
        inflater = LayoutInflater.from(context);
        this.context = context;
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
            convertView = inflater.inflate(R.layout.main_gallery_item, parent, false);
            holder.layout = convertView.findViewById(R.id.gallery_item_layout);
            holder.name = (TextView) convertView.findViewById(R.id.gallery_item_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ParkEntity.DataEntity dataEntity = list.get(position);
        // A lock that has not been named yet shows its imei.
        String name = dataEntity.getName();
        holder.name.setText(TextUtils.isEmpty(name) ? dataEntity.getImei() : name);
        // Both branches set the background and the text colour because a recycled cell still
        // carries the colours of the item it showed before. For example, with selectedId 2, a view
        // reused from position 2 for position 5 is reset to the normal colours.
        if (position == selectedId) {
            holder.layout.setBackgroundColor(ContextCompat.getColor(context, R.color.gallerySelected));
            holder.name.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        } else {
            holder.layout.setBackgroundColor(ContextCompat.getColor(context, R.color.galleryNormal));
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.textDark));
        }
        return convertView;
    }

    /**
     * Marks the item at this position as the selected lock; notifyDataSetChanged redraws it.
     */
    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    private class ViewHolder {
        private View layout;
        private TextView name;
    }
}
