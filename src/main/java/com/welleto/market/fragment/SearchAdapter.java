/*
 * Turns a list of app records into search-result rows and opens an app's detail screen when a row
 * is tapped. getView converts each record into a fresh AppInfo and reuses rows through a
 * ViewHolder kept in the row's tag. It fills the text fields, requests the icon through the Volley
 * image loader, binds the download button and sets the official badge and corner label. A single
 * click listener reads the row's ViewHolder to find which record to open. onMovedToScrapHeap
 * clears a recycled row's images.
 */
package com.welleto.market.fragment;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.DetailActivity;
import com.welleto.market.MarketApplication;
import com.welleto.market.data.AppInfo;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.CommonListAdapter;
import com.welleto.market.util.VolleyImageLoader;
import com.welleto.market.view.template.DownloadButton;
import com.shenyingyong.market.R;

import java.util.List;

public class SearchAdapter extends CommonListAdapter {
	private LayoutInflater mInflater;

	/**
	 * One listener is shared by every row, so it cannot capture a record. It finds the record
	 * through the tapped row's ViewHolder, which means getView must set the tag and pos before any
	 * click can arrive.
	 */
	private ItemClickListener mItemClickListener = new ItemClickListener();

	private class ItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The clicked view is the row itself, because getView attaches this listener to
			// convertView. Its tag therefore holds the ViewHolder, and pos is the position most
			// recently bound to that row.
			ViewHolder holder = (ViewHolder) v.getTag();
			CommonDataStructures.CommonListStruct info = getItem(holder.pos);

			Intent i = new Intent(mContext, DetailActivity.class);
			i.putExtra("id", info.mId);
			i.putExtra("url", info.mAppLink);// download url
			i.putExtra("packagename", info.mPackageName);
			i.putExtra("min_sdk_version", "0");
			i.putExtra("n", "rm");
			mContext.startActivity(i);
		}

	}

	public SearchAdapter(Context context, List<CommonDataStructures.CommonListStruct> data) {
		super(context, data);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Log.d("l", "search getview " + position);
		// A new AppInfo is built on every bind, including recycled rows, so the download button
		// and label always see the current record.
		AppInfo mAppStruct = convertAppInfo(getItem(position));
		// Child views are looked up only when a row is first inflated. Recycled rows bring their
		// ViewHolder back through getTag.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.temp_listview_list_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.temp_listview_listitem_icon);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.temp_listview_listitem_title);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.temp_listview_listitem_content);
			holder.downloadCountView = (TextView) convertView
					.findViewById(R.id.temp_listview_listitem_count);
			holder.sizeView = (TextView) convertView
					.findViewById(R.id.temp_listview_listitem_size);
			holder.num = (TextView) convertView
					.findViewById(R.id.temp_listview_listitem_num);
			holder.offical = (TextView) convertView
					.findViewById(R.id.list_item_offical);
			holder.btn = (DownloadButton) convertView
					.findViewById(R.id.temp_listview_listitem_btn);
			holder.label = (ImageView) convertView
					.findViewById(R.id.list_item_app_label);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// This must be refreshed on every bind, because a recycled row may have shown another
		// position before.
		holder.pos = position;

		convertView.setOnClickListener(mItemClickListener);
		holder.btn.setAppInfo(mAppStruct);
		holder.btn.refreshStatus();

		holder.imageView.setTag(mAppStruct.icon);
		ImageLoader.ImageListener listener = VolleyImageLoader.getImageListener(
				holder.imageView, R.drawable.icon_default);
		VolleyImageLoader.getVolleyImageLoader(MarketApplication.S_CONTEXT)
				.get(mAppStruct.icon, listener);
		// The rank-number view is hidden for every search row.
		holder.num.setVisibility(View.GONE);
		holder.titleView.setText(mAppStruct.name);
		holder.contentView.setText(mAppStruct.summary);
		holder.downloadCountView.setText(mContext.getResources().getString(
				R.string.download_count, mAppStruct.num));
		holder.sizeView.setText(mAppStruct.getSizeString());
		holder.btn.setTag(Integer.valueOf(position));
		// Both branches set visibility so that a recycled row does not keep the badge state of the
		// record it showed before.
		if (mAppStruct.isOfficial()) {
			holder.offical.setVisibility(View.VISIBLE);
		} else {
			holder.offical.setVisibility(View.GONE);
		}
		showLabel(holder.label, mAppStruct);
		return convertView;
	}

	/**
	 * Corner values 1 to 5 each select a drawable; any other value, such as 0, hides the label.
	 * Visibility is set to VISIBLE first so that a row hidden on an earlier bind can show a label
	 * again.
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
	 * Drops the icon and label images when a row goes to the recycle pool. This stops the row from
	 * briefly showing the previous record's pictures when it is reused.
	 */
	@Override
	public void onMovedToScrapHeap(View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.imageView.setImageDrawable(null);
		holder.label.setImageDrawable(null);
	}

	/**
	 * Caches a row's child views and its current list position. It is stored as the row's tag.
	 */
	public class ViewHolder {
		ImageView imageView;
		TextView titleView;
		TextView contentView;
		TextView downloadCountView;
		TextView sizeView;
		TextView num;
		DownloadButton btn;
		int pos;
		TextView offical;
		ImageView label;
	}

	/**
	 * Copies the list record field by field into a new AppInfo. The boolean official flag becomes
	 * an int, so true is stored as 1 and false as 0.
	 */
	private AppInfo convertAppInfo(CommonDataStructures.CommonListStruct appStruct) {
		AppInfo info = new AppInfo();
		info.appid = appStruct.mId;
		info.categorName = appStruct.mCategoryName;
		info.corner = appStruct.mCorner;
		info.icon = appStruct.mIconLink;
		info.isOfficial = appStruct.isOfficial ? 1 : 0;
		info.name = appStruct.mName;
		info.packname = appStruct.mPackageName;
		info.summary = appStruct.mDescription;
		info.sizeString = appStruct.mSize;
		info.url = appStruct.mAppLink;
		info.versionCode = appStruct.mVerCode;
		info.versionName = appStruct.mVersion;
		info.num = appStruct.num;
		return info;
	}
}
