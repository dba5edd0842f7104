/*
 * Binds search suggestion rows, each an AppInfo, into a recycled item layout. A row with a
 * download URL shows a DownloadButton tied to that app; a row without one shows an "add search"
 * view. A tap on that view reports the row's name to the OnSearchAddClickListener. The adapter
 * itself is the click listener for every row and tells rows apart by the name stored as the view's
 * tag.
 */
package com.welleto.market.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleto.market.data.AppInfo;
import com.welleto.market.util.ImageLoaderCreateor;
import com.welleto.market.view.template.DownloadButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.shenyingyong.market.R;

import java.util.List;

public class QuickSearchAdapter extends ArrayAdapter<AppInfo> implements View.OnClickListener {
    private ImageLoader mLoader;
    private LayoutInflater mInflater;

    private OnSearchAddClickListener mAddClickListener;

    public QuickSearchAdapter(Context context, List<AppInfo> objects) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter default.
        super(context, 0, objects);
        mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
        mInflater = LayoutInflater.from(context);
    }

    public void setOnSearchAddClickListener(OnSearchAddClickListener listener) {
        mAddClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppInfo info = getItem(position);
        ViewHolder holder;
        // New rows inflate the layout and keep their views in a ViewHolder tag; recycled rows
        // reuse that holder and skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_item, null);
            holder = new ViewHolder();
            holder.findView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.appName.setText(info.name);
        // Every branch below sets both visibilities, because a recycled row may still show the
        // state of the app it bound before.
        if (TextUtils.isEmpty(info.url)) {
            holder.btn.setVisibility(View.GONE);
            holder.addSearch.setVisibility(View.VISIBLE);
        } else {
            holder.btn.setVisibility(View.VISIBLE);
            holder.addSearch.setVisibility(View.GONE);
            // Rebinding also refreshes the button, so a reused row shows this app's download
            // status.
            holder.btn.setAppInfo(info);
            holder.btn.refreshStatus();
        }

        if (info.isOfficial()) {
            holder.offical.setVisibility(View.VISIBLE);
        } else {
            holder.offical.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(info.versionName)) {
            holder.version.setVisibility(View.VISIBLE);
            holder.version.setText(info.versionName);
        } else {
            holder.version.setVisibility(View.GONE);
        }
        // A size of 0 or less hides the size text.
        if (info.size > 0) {
            holder.size.setVisibility(View.VISIBLE);
            holder.size.setText(info.getSizeString());
        } else {
            holder.size.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(info.icon)) {
            holder.icon.setVisibility(View.GONE);
            holder.searchIcon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.searchIcon.setVisibility(View.GONE);
            mLoader.displayImage(info.icon, holder.icon);
        }
        // The tag is reset on every bind so a recycled row reports its current name when clicked.
        holder.addSearch.setTag(info.name);
        holder.addSearch.setOnClickListener(this);
        return convertView;
    }

    /**
     * Child views of one row, looked up once when the row is inflated.
     */
    private static class ViewHolder {
        private TextView appName;
        private TextView offical;
        private TextView version;
        private TextView size;
        private View addSearch;
        private DownloadButton btn;
        private ImageView icon;
        private View searchIcon;

        public void findView(View root) {
            appName = (TextView) root.findViewById(R.id.app_name);
            offical = (TextView) root.findViewById(R.id.app_offical);
            version = (TextView) root.findViewById(R.id.app_version);
            size = (TextView) root.findViewById(R.id.app_size);
            addSearch = root.findViewById(R.id.app_add_search);
            btn = (DownloadButton) root.findViewById(R.id.download_btn);
            icon = (ImageView) root.findViewById(R.id.app_icon);
            searchIcon = root.findViewById(R.id.app_search_icon);
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps on the add view do nothing.
        if (mAddClickListener != null) {
            mAddClickListener.onSearchAddClick((String) v.getTag());
        }
    }

    public interface OnSearchAddClickListener {
        public void onSearchAddClick(String search);
    }
}
