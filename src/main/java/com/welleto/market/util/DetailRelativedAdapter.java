/*
 * Adapter that turns a list of CommonListStruct entries into grid rows, each with an icon in an
 * ImageSwitcher, a name and a "category·size" line. getView inflates rows once and caches their
 * views in a ViewHolder. The switcher builds its image views through makeView. Each icon is first
 * reset to the default drawable and then fetched through VolleyImageLoader. When the list recycles
 * a row, onMovedToScrapHeap drops the old image and stops animations, so the reused row starts
 * blank.
 */
package com.welleto.market.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.toolbox.ImageLoader;
import com.shenyingyong.market.R;

import java.util.List;

public class DetailRelativedAdapter extends BaseAdapter implements ViewSwitcher.ViewFactory,
        AbsListView.RecyclerListener {
    private Context mContext = null;
    private List<CommonDataStructures.CommonListStruct> mList = null;
    /**
     * Placeholder shown in each icon before its download finishes; it is loaded once in the
     * constructor and shared by every row.
     */
    private Drawable mDefaultDrawable = null;

    public DetailRelativedAdapter(Context context,
            List<CommonDataStructures.CommonListStruct> list){
        mContext = context;
        mList = list;
        mDefaultDrawable = context.getResources().getDrawable(
                R.drawable.icon_default);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is ignored instead of being passed to the base class.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown; getItem and getView still need a
        // non-null list.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int index) {
        return mList.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a fresh row is inflated and wired up; a recycled convertView already carries its
        // holder as its tag, set below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.grid_relatived_item_new, null);
            holder.icon = (ImageSwitcher) convertView
                    .findViewById(R.id.detail_rel_icon);
            // The factory must be set before the switcher is used, since it builds the ImageViews
            // that getCurrentView returns further down.
            holder.icon.setFactory(this);
            holder.icon
                    .setInAnimation(mContext, R.anim.appear);
            holder.icon.setOutAnimation(mContext, R.anim.disappear);
            holder.name = (TextView) convertView
                    .findViewById(R.id.detail_rel_name);
            holder.typesize = (TextView) convertView
                    .findViewById(R.id.type_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Any exception while starting the icon load is printed and swallowed, so the name and
        // size text are still filled in.
        try {
            ((ImageView) holder.icon.getCurrentView())
                    .setImageDrawable(mDefaultDrawable);
            ImageLoader.ImageListener listener = VolleyImageLoader
                    .getImageSwitcherListener(holder.icon,
                            R.drawable.icon_default,
                            R.drawable.icon_default);
            // The tag records the encoded URL of the icon this row now asks for.
            holder.icon.setTag(Utils.encodeUrl(mList.get(position).mIconLink));
            VolleyImageLoader
                    .getVolleyImageLoader(mContext)
                    .get(mList.get(position).mIconLink, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.name.setText(mList.get(position).mName);
        // Joins category and size with a middle dot, e.g. category "Tools" and size "5MB" show as
        // "Tools·5MB".
        holder.typesize.setText(mList.get(position).mCategoryName + "·"
                + mList.get(position).mSize);
        return convertView;
    }

    static class ViewHolder {
        ImageSwitcher icon;
        TextView name;
        TextView typesize;
    }

    @Override
    public View makeView() {
        // Called by each ImageSwitcher for its child views: a transparent, centered image that is
        // listview_icon_size wide and high.
        ImageView imageView = new ImageView(mContext);
        imageView.setBackgroundColor(0x00000000);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(mContext
                .getResources().getDimensionPixelSize(
                        R.dimen.listview_icon_size), mContext.getResources()
                .getDimensionPixelSize(R.dimen.listview_icon_size)));
        return imageView;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Views without a holder tag are left as they are.
        if (null != holder) {
            ((ImageView) holder.icon.getCurrentView())
                    .setImageDrawable(null);
            holder.icon.clearAnimation();
            ((ImageView) holder.icon.getCurrentView())
                    .clearAnimation();
        }
    }

}
