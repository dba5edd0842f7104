/*
 * Feeds a ListView straight from a list of HotSearchKey entries: getCount reads the list's current
 * size on each call, and getView reuses the platform simple_list_item_1 row, writing each entry's
 * mKey into its text1 view.
 */
package com.welleto.market.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the search screen's hot keywords, one keyword (mKey) per row. The list is the caller's
 * own; it calls notifyDataSetChanged after adding a page.
 */
public class HotSearchKeyListAdapter extends BaseAdapter {
    private Context mContext = null;
    private List<CommonDataStructures.HotSearchKey> mList = null;

    public HotSearchKeyListAdapter(Context context, List<CommonDataStructures.HotSearchKey> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the ListView never asks getItem or getView for a
        // position.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when the caller inserts or removes keywords.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing parent with false takes the row's layout params from the ListView without
            // attaching it, since the ListView adds the row itself.
            convertView = LayoutInflater.from(mContext).inflate(
                    android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(mList.get(position).mKey);
        return convertView;
    }
}
