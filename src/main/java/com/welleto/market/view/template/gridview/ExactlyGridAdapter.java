/*
 * Binds a list of AppInfo entries to grid cells, each showing an icon, category text, name,
 * official badge, download count, size, a download button and a corner label. getView inflates the
 * cell layout only for a new view and caches its widgets in a ViewHolder stored as the view's tag.
 * On reuse it rebinds every widget from the entry at the given index. One shared click listener
 * reads the holder back from the tapped cell and opens the detail screen for the entry at the
 * holder's stored position.
 */
package com.welleto.market.view.template.gridview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

class ExactlyGridAdapter extends BaseAdapter {

    LayoutInflater inflater = null; // 从context中获取的服务
    List<AppInfo> data = null; // 内容list数据
    /**
     * One instance serves every cell because it finds the entry through the cell's ViewHolder tag.
     */
    private ItemClickListener itemClickListener = new ItemClickListener(); // 列表点击监听
    private ImageLoader mLoader;
    private Context mContext;

    public ExactlyGridAdapter(Context context,
                              List<AppInfo> mGridData) {
        super();
        this.mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
        // 从context中获取ＬＡｙｏｕｔ服务
        mContext = context;
        inflater = LayoutInflater.from(this.mContext);
        data = mGridData;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells instead of failing.
        return data == null ? 0 : data.size();
    }

    @Override
    public AppInfo getItem(int index) {
        return data.get(index);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /*
     * 列表显示
     */
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        ViewHolder holder;
        AppInfo appInfo = data.get(index);

        // Only a fresh cell is inflated and searched for widgets. A recycled cell keeps its holder
        // as the tag, so every field below must be rebound or it would still show the previous
        // entry.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.temp_gridview_list_item,
                    null);
            holder = new ViewHolder();
            holder.findView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind because a recycled cell changes entries; the click listener uses this
        // position to pick which app to open.
        holder.pos = index;
        convertView.setOnClickListener(itemClickListener);
        mLoader.displayImage(appInfo.icon,
                holder.imageView);
        holder.imageTextView
                .setText(appInfo.categorName);
        holder.appName.setText(appInfo.name);
        // Both branches set visibility, since a recycled cell may still carry the badge of an
        // earlier official app.
        if (appInfo.isOfficial()) {
            holder.offical.setVisibility(View.VISIBLE);
        } else {
            holder.offical.setVisibility(View.GONE);
        }
        holder.downloadCountView.setText(mContext.getString(R.string.download_count, appInfo.num));
        holder.sizeView.setText(appInfo.getSizeString());
        holder.downloadButton.setAppInfo(appInfo);
        // Runs after setAppInfo so the button shows the state of the newly bound app.
        holder.downloadButton.refreshStatus();
        holder.downloadButton.setTag(index);
        showLabel(holder.label, appInfo);
        return convertView;
    }

    /**
     * Corner values 1 to 5 each pick a drawable and keep the label visible; any other value,
     * including 0, hides it. Visibility is reset first so that a label hidden for an earlier entry
     * can show again.
     */
    private void showLabel(ImageView label, AppInfo info) {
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
                break;
        }
    }

    /**
     * Caches one cell's widgets so the id lookups run once per inflated view; pos holds the index
     * last bound into the cell.
     */
    public class ViewHolder {
        ImageView imageView;
        TextView imageTextView;
        TextView appName;
        TextView offical;
        TextView downloadCountView;
        TextView sizeView;
        DownloadButton downloadButton;
        /**
         * 列表中item位置
         */
        int pos;
        private ImageView label;

        public void findView(View convertView) {
            imageView = (ImageView) convertView.findViewById(R.id.temp_gridview_listitem_icon);
            imageTextView = (TextView) convertView.findViewById(R.id.temp_gridview_listitem_icon_text);
            appName = (TextView) convertView.findViewById(R.id.temp_gridview_listitem_app_name);
            offical = (TextView) convertView.findViewById(R.id.temp_gridview_listitem_offical);
            label = (ImageView) convertView.findViewById(R.id.grid_item_app_label);
            downloadCountView = (TextView) convertView.findViewById(R.id.temp_gridview_listitem_count);
            sizeView = (TextView) convertView.findViewById(R.id.temp_gridview_listitem_size);
            downloadButton = (DownloadButton) convertView.findViewById(R.id.temp_gridview_listitem_button);
        }
    }

    /***
     * 统一处理列表点击事件
     */
    private class ItemClickListener implements
            android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is the ViewHolder set in getView, so this works only on cells this adapter
            // created.
            ViewHolder holder = (ViewHolder) v.getTag();
            final AppInfo info = getItem(holder.pos);
            Intent i = IntentUtil.getDetailActivityIntent(mContext, info);
            mContext.startActivity(i);
        }
    }

}
