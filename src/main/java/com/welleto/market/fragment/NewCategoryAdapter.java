/*
 * Binds a list of sub-category entries to list rows, each showing a name and an icon that an
 * ImageSwitcher fades in once Volley has loaded the picture. getView reuses rows through a
 * ViewHolder kept in the row's tag. The same adapter also serves as the switcher's view factory,
 * which supplies the icon ImageViews. It is also the list's recycler listener, which blanks a
 * row's icon when the row goes to the scrap heap.
 */
package com.welleto.market.fragment;

import android.content.Context;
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
import com.welleto.market.gson.objects.CategoryRsp;
import com.welleto.market.util.Utils;
import com.welleto.market.util.VolleyImageLoader;
import com.shenyingyong.market.R;

import java.util.List;

public class NewCategoryAdapter extends BaseAdapter implements ViewSwitcher.ViewFactory,
        AbsListView.RecyclerListener {

    private Context mContext;

    /**
     * Kept by reference as given. It may be null, and then every accessor behaves as for an empty
     * list.
     */
    private List<CategoryRsp.CategoryInfor.SubCategoryInfor> mList;

    public NewCategoryAdapter(
            Context context, List<CategoryRsp.CategoryInfor.SubCategoryInfor> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever the list contents shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and wired only when there is no recycled view to reuse. Recycled rows
        // get their holder back from the tag set below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.new_category_item,
                    null);
            holder = new ViewHolder();
            holder.icon = (ImageSwitcher) convertView.findViewById(R.id.category_icon);
            // setFactory has to run before the switcher is used, because it builds the switcher's
            // two child ImageViews through makeView at that point.
            holder.icon.setFactory(this);
            holder.icon
                    .setInAnimation(mContext, R.anim.appear);
            holder.icon
                    .setOutAnimation(mContext, R.anim.disappear);
            holder.name = (TextView) convertView.findViewById(R.id.category_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            // Reset the visible image to the default first, so a recycled row does not show the
            // previous item's icon while the new one loads.
            ImageView i = (ImageView) holder.icon.getCurrentView();
            i.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_default));
            ImageLoader.ImageListener listener = VolleyImageLoader.getImageSwitcherListener(
                    holder.icon,
                    R.drawable.icon_default,
                    R.drawable.icon_default);
            // The tag is replaced on every bind, so a recycled row holds the encoded URL of its
            // current item rather than the one it showed before.
            holder.icon.setTag(Utils.encodeUrl(mList.get(position).getPic()));
            VolleyImageLoader.getVolleyImageLoader(mContext).get(mList.get(position).getPic(),
                    listener);
        } catch (Exception e) {
            // An exception while loading the icon is only printed, and the name below is still
            // set.
            e.printStackTrace();
        }
        holder.name.setText(mList.get(position).getSubName());

        return convertView;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // Views that did not come from getView have no holder and are skipped.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {
            ImageView i = (ImageView) holder.icon.getCurrentView();
            // Dropping the drawable releases the bitmap while the row waits in the scrap heap.
            // getView sets the default icon again on reuse.
            i.setImageDrawable(null);
            holder.icon.clearAnimation();
            ((ImageView) holder.icon.getCurrentView()).clearAnimation();
        }
    }

    static class ViewHolder {
        ImageSwitcher icon;

        TextView name;
    }

    @Override
    public View makeView() {
        // Each switcher child is transparent and fit-centred in a square sized by
        // listview_icon_size. FrameLayout params are used because ImageSwitcher lays its children
        // out as a FrameLayout.
        ImageView i = new ImageView(mContext);
        i.setBackgroundColor(0x0000);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(mContext.getResources()
                .getDimensionPixelSize(R.dimen.listview_icon_size),
                mContext.getResources().getDimensionPixelSize(R.dimen.listview_icon_size)));
        return i;
    }
}
