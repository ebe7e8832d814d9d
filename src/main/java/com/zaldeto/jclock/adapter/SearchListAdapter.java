/*
 * Feeds a list of map search results, one row per PoiItem with its title and snippet taken
 * straight from the search library's item. Rows are inflated once and reused through a holder kept
 * in the view's tag. setList swaps the results without notifying, so the caller must ask for a
 * redraw.
 */
package com.zaldeto.jclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.zaldeto.jclock.R;

import java.util.List;

/**
 * POI search results: the place name and its address.
 */
public class SearchListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Must not be null: getCount calls size on it.
     */
    private List<PoiItem> list;

    public SearchListAdapter(Context context, List<PoiItem> list) {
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
            convertView = inflater.inflate(R.layout.activity_search_item, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.search_item_title);
            holder.snippet = (TextView) convertView.findViewById(R.id.search_item_snippet);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Title and snippet are shown as the item holds them, with no fallback when either is
        // missing.
        PoiItem poiItem = list.get(position);
        holder.title.setText(poiItem.getTitle());
        holder.snippet.setText(poiItem.getSnippet());
        return convertView;
    }

    public void setList(List<PoiItem> list) {
        this.list = list;
    }

    private class ViewHolder {
        private TextView title;
        private TextView snippet;
    }
}
