/*
 * Binds a list of AppInfo records to the rows of an Android list, where each row shows an icon,
 * name, summary, download count, size, an official tag, an optional corner label and a download
 * button. getView inflates a row once and keeps its child views in a ViewHolder stored as the
 * row's tag, and later calls reuse that holder and write the item's position into it. The shared
 * ItemClickListener reads that position back from the tag to open the detail screen.
 * onMovedToScrapHeap empties the icon of recycled rows, and replaceData and addAll swap or extend
 * the list and then notify the list view.
 */
package com.welleto.market.view.template.listview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleto.market.data.AppInfo;
import com.welleto.market.util.ImageLoaderCreateor;
import com.welleto.market.util.IntentUtil;
import com.welleto.market.view.template.DownloadButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.shenyingyong.market.R;

import java.util.List;

public class ExactlyListAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private List<AppInfo> mData = null;
    /**
     * One listener instance serves every row, because it finds its item through the clicked row's
     * ViewHolder tag rather than holding the item itself.
     */
    private ItemClickListener itemClickListener = new ItemClickListener();
    /**
     * Layout variant passed in by the caller; only the value 13 changes rendering, turning on the
     * rank number in each row.
     */
    private int mTemplateType = -1;//default value

    private ImageLoader mLoader = ImageLoaderCreateor.getUniversalIimageLoader();

    public ExactlyListAdapter(Context c, List<AppInfo> gData, int type) {
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
        mData = gData;
        mTemplateType = type;
    }

    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows; getItem and getView
        // assume an index below this count.
        return mData == null ? 0 : mData.size();
    }

    public AppInfo getItem(int index) {
        return mData.get(index);
    }

    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Caches a row's child views so reused rows skip findViewById; pos is rewritten on every bind
     * and is what click handling reads.
     */
    public class ViewHolder {
        int pos;
        ImageView imageView;
        TextView titleView;
        TextView contentView;
        TextView downloadCountView;
        TextView sizeView;
        TextView offical;
        TextView num;
        DownloadButton btn;
        ImageView label;
    }

    public View getView(int index, View convertView, ViewGroup parent) {

        AppInfo singleData = mData.get(index);
        ViewHolder holder;

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are looked up once; otherwise the holder stored as the tag earlier is reused.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.temp_listview_list_item, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) (ImageView) convertView.findViewById(R.id.temp_listview_listitem_icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.temp_listview_listitem_title);
            holder.contentView = (TextView) convertView.findViewById(R.id.temp_listview_listitem_content);
            holder.downloadCountView = (TextView) convertView.findViewById(R.id.temp_listview_listitem_count);
            holder.sizeView = (TextView) convertView.findViewById(R.id.temp_listview_listitem_size);
            holder.num = (TextView) convertView.findViewById(R.id.temp_listview_listitem_num);
            holder.offical = (TextView) convertView.findViewById(R.id.list_item_offical);
            holder.btn = (DownloadButton) convertView.findViewById(R.id.temp_listview_listitem_btn);
            holder.label = (ImageView) convertView.findViewById(R.id.list_item_app_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Must be set on every bind, reused or not, because a recycled row still carries the
        // position of the item it showed before.
        holder.pos = index;

        convertView.setOnClickListener(itemClickListener);

        // The button gets the item before refreshStatus, so the status it shows belongs to this
        // app.
        holder.btn.setAppInfo(singleData);
        holder.btn.refreshStatus();

        holder.imageView.setTag(singleData.icon);
        mLoader.displayImage(singleData.icon, holder.imageView);

        // Rank badge shows the 1-based position: index 0 shows "1" on the first colour, index 2
        // shows "3" on the third, and index 3 onward all share the default colour.
        if (mTemplateType == 13) {//文字+颜色
            holder.num.setText((index + 1) + "");
            holder.num.setTextColor(Color.WHITE);
            switch (index) {
                case 0:
                    holder.num.setBackgroundColor(Color.parseColor("#f04038"));
                    break;
                case 1:
                    holder.num.setBackgroundColor(Color.parseColor("#ff9628"));
                    break;
                case 2:
                    holder.num.setBackgroundColor(Color.parseColor("#ffce54"));
                    break;
                default:
                    holder.num.setBackgroundColor(Color.parseColor("#bfbfbf"));
            }
        } else {
            holder.num.setVisibility(View.GONE);
        }

        holder.titleView.setText(singleData.name);
        holder.contentView.setText(singleData.summary);
        // The download_count resource is a format string, and num fills its placeholder.
        holder.downloadCountView.setText(mContext.getResources().getString(R.string.download_count, singleData.num));
        holder.sizeView.setText(singleData.getSizeString());

        holder.btn.setTag(index);
        // Visibility is set in both branches so a reused row never keeps the previous item's
        // official state.
        if (singleData.isOfficial()) {
            holder.offical.setVisibility(View.VISIBLE);
        } else {
            holder.offical.setVisibility(View.GONE);
        }
        
        showLabel(holder.label, singleData);
        
        return convertView;
    }
    
    private void showLabel(ImageView label, AppInfo info) {

        // Made visible first because a recycled row may have been hidden for an earlier item with
        // no corner; corner values 1 to 5 each pick a badge, and any other value hides the label
        // again.
        label.setVisibility(View.VISIBLE);
        switch (info.corner) {
            case 1:
                label.setImageResource(R.drawable.corner_launch);
                break;
            case 2:
                label.setImageResource(R.drawable.corner_sole);
                break;
            case 3:
                label.setImageResource(R.drawable.corner_hot);
                break;
            case 4:
                label.setImageResource(R.drawable.corner_recommend);
                break;
            case 5:
                label.setImageResource(R.drawable.corner_gift);
                break;
            default:
                label.setVisibility(View.GONE);
        }
    }
    
    private class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            
            // The row's tag is the ViewHolder filled in getView, so pos yields the item currently
            // bound to this row.
            ViewHolder holder = (ViewHolder) v.getTag();
            AppInfo info = getItem(holder.pos);
            Intent i = IntentUtil.getDetailActivityIntent(mContext, info);
            mContext.startActivity(i);
        }
        
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.d("l", "on  notifyDataSetChanged");
    }

    @Override
    public void onMovedToScrapHeap(View view) {

        // Clears the icon so a recycled row does not keep showing the previous app's image until
        // the loader sets the next one.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.imageView.setImageDrawable(null);
        holder.imageView.setImageBitmap(null);
    }
    
    public void replaceData(List<AppInfo> infos) {
        
        // Null or empty input is ignored, which leaves the current list on screen rather than
        // blanking it.
        if (infos == null || infos.size() == 0)
            return;
        
        mData = infos;
        notifyDataSetChanged();
    }
    
    public void addAll(List<AppInfo> infos) {
        
        // Items are appended into the same list object the adapter holds, which is the one the
        // caller passed in, so that caller's list grows too; with no list yet nothing is added.
        if (mData == null || infos == null || infos.size() == 0)
            return;
        
        mData.addAll(infos);
        notifyDataSetChanged();
    }
}
