/*
 * Binds category entries to grid cells, each with a title bar and up to three app icons taken from
 * the entry's apps list. Tapping the title bar opens MoreAppActivity for the category. Tapping an
 * icon opens the detail screen for the app stored in that icon's tag. getView reuses cells through
 * a ViewHolder, which also serves as the shared click listener for the three icons.
 */
package com.welleto.market.view.template.gridview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welleto.market.data.AppInfo;
import com.welleto.market.data.ContainerData;
import com.welleto.market.ui.MoreAppActivity;
import com.welleto.market.util.ImageLoaderCreateor;
import com.welleto.market.util.IntentUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.shenyingyong.market.R;

import java.util.List;

class ExactlyGridCateAdapter extends BaseAdapter {
	
	LayoutInflater inflater = null;
	List<ContainerData> data = null;
	private ImageLoader mLoader;
	private Context mContext;
	
	public ExactlyGridCateAdapter(Context context,
                                  List<ContainerData> mGridCateData) {
		super();
        this.mLoader = ImageLoaderCreateor.getUniversalIimageLoader();  
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		data = mGridCateData;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int index) {
		return data.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Final so that the header listener created below captures this cell's entry.
		final ContainerData cateInfo = data.get(index);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.temp_gridview_cate_list_item, null);
			holder = new ViewHolder();
			holder.initWidgets(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.itemBackground.setClickable(true);
		holder.cateName.setText(cateInfo.categoryName);
		loadImage(cateInfo.apps, holder);
        // A new listener on each bind replaces the one a recycled cell had for its earlier entry.
        holder.itemHeaderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MoreAppActivity.class);
				intent.putExtra("EXTRA_url", cateInfo.jumpUrl);
    			intent.putExtra("EXTRA_title", cateInfo.categoryName);
    			intent.putExtra("EXTRA_template_type", cateInfo.templateType);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
	
	/**
	 * Resets all three icon slots first by clearing their tags, cancelling pending loads and
	 * removing their drawables, so a recycled cell never shows or opens an app from its earlier
	 * entry. The first three apps then fill the left, middle and right slots in order. With two
	 * apps, for example, the right slot stays blank with a null tag. A null list leaves all three
	 * slots empty.
	 */
	private void loadImage(List<AppInfo> apps, ViewHolder holder) {
		holder.leftImageView.setTag(null);
		holder.midImageView.setTag(null);
		holder.rightImageView.setTag(null);
		mLoader.cancelDisplayTask(holder.leftImageView);
		mLoader.cancelDisplayTask(holder.midImageView);
		mLoader.cancelDisplayTask(holder.rightImageView);
		holder.leftImageView.setImageDrawable(null);
		holder.midImageView.setImageDrawable(null);
		holder.rightImageView.setImageDrawable(null);
		if (apps != null) {
			if (apps.size() >= 1) {
				mLoader.displayImage(apps.get(0).icon,holder.leftImageView);
				holder.leftImageView.setTag(apps.get(0));
			}
			if (apps.size() >= 2) {
				mLoader.displayImage(apps.get(1).icon,holder.midImageView);
				holder.midImageView.setTag(apps.get(1));
			}
			if (apps.size() >= 3) {
				mLoader.displayImage(apps.get(2).icon,holder.rightImageView);
				holder.rightImageView.setTag(apps.get(2));
			}
		}
	}

	/**
	 * Registered once per inflated cell as the listener for all three icons, so binding needs no
	 * per-icon listener setup.
	 */
	public class ViewHolder implements View.OnClickListener {
		ViewGroup itemBackground;
		RelativeLayout itemHeaderLayout;
		TextView cateName;
		ImageView leftImageView;
		ImageView midImageView;
		ImageView rightImageView;
		
		public void initWidgets(View root) {
			itemBackground = (LinearLayout) root.findViewById(R.id.temp_gridview_cate_listitem_bg);
			cateName = (TextView) root.findViewById(R.id.temp_gridview_cate_listitem_title);
			leftImageView = (ImageView) root.findViewById(R.id.temp_gridview_cate_listitem_icon_l); 
			midImageView = (ImageView) root.findViewById(R.id.temp_gridview_cate_listitem_icon_m);
			rightImageView = (ImageView) root.findViewById(R.id.temp_gridview_cate_listitem_icon_r);
			itemHeaderLayout = (RelativeLayout) root.findViewById(R.id.temp_gridview_cate_listitem_title_bar);
			
			leftImageView.setOnClickListener(this);
			midImageView.setOnClickListener(this);
			rightImageView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// An empty slot has a null tag, so a tap on it is ignored.
			AppInfo info = (AppInfo) v.getTag();
			if (info != null) {
				Intent i = IntentUtil.getDetailActivityIntent(mContext, info);
				mContext.startActivity(i);
			}
		}

	}

}
