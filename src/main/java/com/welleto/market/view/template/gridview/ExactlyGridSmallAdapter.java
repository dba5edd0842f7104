/*
 * Binds AppInfo entries to a four-column grid of small cells, each with an icon, title, size, a
 * download button and three divider lines. getView reuses widgets through a ViewHolder tag, then
 * picks which divider lines to show from the cell's column and from whether it sits in the last
 * row. A shared click listener opens the detail screen for the entry at the holder's stored
 * position.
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

class ExactlyGridSmallAdapter extends BaseAdapter {
	/**
	 * The divider rules below assume four cells per row, so this must match the column count the
	 * grid is given.
	 */
	private static final int COLUMN_NUM = 4;
	private static final float PADDING = 100;
	LayoutInflater inflater = null; // 从context中获取的服务
	List<AppInfo> data = null; // 内容list数据
	private ItemClickListener itemClickListener = new ItemClickListener(); // 列表点击监听
	private ImageLoader mLoader;
	private Context mContext;

	public ExactlyGridSmallAdapter(Context context,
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
		// A null list counts as empty.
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
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {

		ViewHolder holder;
		AppInfo appInfo = data.get(index);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.temp_gridview_simple_list_item,
					null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.temp_gridview_simple_listitem_icon);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.temp_gridview_simple_listitem_title);
			holder.size = (TextView) convertView.findViewById(R.id.temp_gridview_simple_listitem_size);
			holder.downloadButton = (DownloadButton) convertView
					.findViewById(R.id.temp_gridview_simple_listitem_button);
			holder.lineLeftView = convertView.findViewById(R.id.temp_gridview_simple_listitem_line_left);
			holder.lineView = convertView.findViewById(R.id.temp_gridview_simple_listitem_line);
			holder.lineRightView = convertView.findViewById(R.id.temp_gridview_simple_listitem_line_right);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.downloadButton.setAppInfo(appInfo);
		holder.downloadButton.refreshStatus();
		// Rebound every time so a recycled cell opens its current entry when tapped.
		holder.pos = index;
		convertView.setOnClickListener(itemClickListener);
		mLoader.displayImage(appInfo.icon,
				holder.icon);
		holder.titleView.setText(appInfo.name);
		holder.size.setText(String.valueOf(appInfo.getSizeString()));
		holder.downloadButton.setTag(index);
		// Column within the row, from 0 to 3; for example, index 7 gives 7 % 4 = 3, the last
		// column.
		int remider = index % COLUMN_NUM;
		// All three lines are reset to visible first, because a recycled cell may carry lines
		// hidden for another position.
		holder.lineLeftView.setVisibility(View.VISIBLE);
		holder.lineView.setVisibility(View.VISIBLE);
		holder.lineRightView.setVisibility(View.VISIBLE);
		// The first column drops its right and middle lines and the last column drops its left and
		// middle lines; middle columns keep all three.
		if(remider == 0) {
			holder.lineRightView.setVisibility(View.GONE);
			holder.lineView.setVisibility(View.GONE);
		}else if(remider == COLUMN_NUM - 1) {
			holder.lineLeftView.setVisibility(View.GONE);
			holder.lineView.setVisibility(View.GONE);
		}
		// Example: 10 items give rowNum (10 + 3) / 4 = 3, so indices 8 and 9 get all lines
		// INVISIBLE, keeping their space. With 8 items rowNum is 2, so indices 4 to 7 do.
		int rowNum = (data.size() + COLUMN_NUM - 1) / COLUMN_NUM;
		// index / COLUMN_NUM is the zero-based row, so adding 1 lets it be compared with the row
		// count.
		if(index / COLUMN_NUM + 1 == rowNum) {
			holder.lineRightView.setVisibility(View.INVISIBLE);
			holder.lineLeftView.setVisibility(View.INVISIBLE);
			holder.lineView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	public class ViewHolder {
		ImageView icon;
		TextView titleView;
		TextView size;
		View lineLeftView;
		View lineView;
		View lineRightView;
		
		DownloadButton downloadButton;
		/**
		 * 列表中item位置
		 */
		int pos;
	}

	/***
	 * 统一处理列表点击事件
	 */
	private class ItemClickListener implements
			android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag is the ViewHolder set in getView, and pos is the index last bound into that
			// cell.
			ViewHolder holder = (ViewHolder) v.getTag();
			final AppInfo info = getItem(holder.pos);
			Intent i = IntentUtil.getDetailActivityIntent(mContext, info);
			mContext.startActivity(i);
		}
	}

}
