/*
 * Feeds a list view with rows for grants that have ended on one parking spot. The spot name is
 * passed once to the constructor and printed on every row, while the phone and the period come
 * from each entry. getView inflates a row only when no recycled one is offered, and otherwise
 * reuses the holder kept in the view's tag. setList replaces the backing list without notifying
 * the view.
 */
package com.zaldeto.jclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldeto.jclock.R;
import com.zaldeto.jclock.entity.AuthorizaEndEntity;

import java.util.List;

/**
 * Lists the expired grants of one parking spot: spot name, grantee phone and start-end time.
 */
public class AuthorEndAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Shown unchanged in every row, since the entries carry no spot of their own.
     */
    private String parkName;
    /**
     * Must not be null: getCount and getView read it directly.
     */
    private List<AuthorizaEndEntity.DataEntity> list;

    public AuthorEndAdapter(Context context, String parkName, List<AuthorizaEndEntity.DataEntity> list) {
        inflater = LayoutInflater.from(context);
        this.parkName = parkName;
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
        // A new row caches its three TextViews in a holder stored as the view's tag, so recycled
        // rows skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.fragment_author_end_item, parent, false);
            holder.parking = (TextView) convertView.findViewById(R.id.author_end_item_parking_text);
            holder.account = (TextView) convertView.findViewById(R.id.author_end_item_account_text);
            holder.time = (TextView) convertView.findViewById(R.id.author_end_item_time_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AuthorizaEndEntity.DataEntity dataEntity = list.get(position);
        holder.parking.setText(parkName);
        // An entry without a user gets an empty account cell instead of failing on getPhone.
        holder.account.setText(dataEntity.getUser() != null ? dataEntity.getUser().getPhone() : "");
        // Start and end are joined by a dash, so time "a" and end "b" read "a-b".
        holder.time.setText(dataEntity.getTime() + "-" + dataEntity.getEnd());
        return convertView;
    }

    /**
     * Only swaps the reference; the caller then calls notifyDataSetInvalidated.
     */
    public void setList(List<AuthorizaEndEntity.DataEntity> list) {
        this.list = list;
    }

    private class ViewHolder {
        private TextView parking;
        private TextView account;
        private TextView time;
    }
}
