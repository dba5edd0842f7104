/*
 * Fills the rows of a comment list: getView inflates comment_listitem_view only when the list has
 * no row to recycle, caches the row's five views in a ViewHolder kept as the row's tag, then
 * writes the comment at that position into them. getCount reads the caller's list each time it is
 * called, so a changed list shows on the next refresh.
 */
package com.welleto.market.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.shenyingyong.market.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of the detail page's comment list: user name, star level, date, content and phone model,
 * in the comment_listitem_view row that UserComments also uses for its preview. The list is the
 * caller's own; it calls notifyDataSetChanged after changing it.
 */
public class CommentAdapter extends BaseAdapter {
    private Context mContext = null;
    private List<CommonDataStructures.Comment> mList = null;
    /**
     * One formatter serves every row; dates come out in the device's default time zone.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public CommentAdapter(Context context, List<CommonDataStructures.Comment> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so an adapter built before the data arrives shows an
        // empty list.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays with a slot, not with a comment, when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.comment_listitem_view, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.username);
            holder.rating = (RatingBar) convertView.findViewById(R.id.comment_star);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.content = (TextView) convertView.findViewById(R.id.comment_content);
            holder.mobile = (TextView) convertView.findViewById(R.id.mobile);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder that was stored by setTag, so each row
            // does its findViewById lookups only once.
            holder = (ViewHolder) convertView.getTag();
        }
        CommonDataStructures.Comment comment = mList.get(position);
        holder.name.setText(comment.mUserName);
        try {
            // A missing or non-numeric level shows 3 stars, as in the preview.
            holder.rating.setRating(Integer.valueOf(comment.mLevel));
        } catch (Exception e) {
            holder.rating.setRating(3);
        }
        // Date reads mTimeStamp as milliseconds since the epoch, so a timestamp in seconds would
        // show a date in January 1970.
        holder.time.setText(mDateFormat.format(new Date(comment.mTimeStamp)));
        holder.content.setText(comment.mContent);
        holder.mobile.setText(comment.mMobile);
        return convertView;
    }

    static class ViewHolder {
        TextView name;
        RatingBar rating;
        TextView time;
        TextView content;
        TextView mobile;
    }
}
