/*
 * Binds ContainerData entries to grid buttons, each with a title, an icon and a rounded background
 * tinted with the entry's color. getView reuses cached widgets through a ViewHolder tag and builds
 * a new tinted background on each bind. It also sets a click listener that opens MoreAppActivity
 * with the entry's jump URL, template type and title.
 */
package com.welleto.market.view.template.gridview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welleto.market.data.ContainerData;
import com.welleto.market.ui.MoreAppActivity;
import com.welleto.market.util.ImageLoaderCreateor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.shenyingyong.market.R;

import java.util.List;

class ExactlyGridButtonAdapter extends BaseAdapter {
	
	LayoutInflater inflater = null;
	List<ContainerData> data = null;
	private ImageLoader mLoader;
	private Context mContext;
	
	public ExactlyGridButtonAdapter(Context context,
			List<ContainerData> mGridButtonData) {
		super();
        this.mLoader = ImageLoaderCreateor.getUniversalIimageLoader();  
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		data = mGridButtonData;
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
		ContainerData cateInfo = data.get(index);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.temp_gridview_button_list_item, null);
			holder = new ViewHolder();
			holder.itemBackground = (LinearLayout) convertView.findViewById(R.id.temp_gridview_button_listitem_bg);
			holder.iconView = (ImageView) convertView.findViewById(R.id.temp_gridview_button_listitem_image);
			holder.textView = (TextView) convertView.findViewById(R.id.temp_gridview_button_listitem_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView.setText(cateInfo.categoryName);

		// The default is written back into the entry itself, so later binds and any other reader
		// of this ContainerData see it too.
		if (TextUtils.isEmpty(cateInfo.color)) {
			//默认蓝色
			cateInfo.color = "#ff0000ff";
		}
		// mutate() gives this cell its own drawable state, so tinting one button does not recolor
		// others loaded from the same resource. Color.parseColor throws IllegalArgumentException
		// on a malformed color string.
		GradientDrawable sd = (GradientDrawable) mContext.getResources().getDrawable(R.drawable.bg_round_empty).mutate();
		sd.setColor(Color.parseColor(cateInfo.color));
		holder.itemBackground.setBackgroundDrawable(sd);
    	// Copied into finals so the listener captures this entry's values. Each bind sets a new
    	// listener, which replaces the one a recycled cell had for its earlier entry.
    	final String jumpUrl = cateInfo.jumpUrl;
		final String jumpName = cateInfo.categoryName;
		final int templateType = cateInfo.templateType;
		holder.itemBackground.setClickable(true);
    	holder.itemBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MoreAppActivity.class);
				intent.putExtra("EXTRA_url", jumpUrl);
    			intent.putExtra("EXTRA_template_type", templateType);
    			intent.putExtra("EXTRA_title", jumpName);
				mContext.startActivity(intent);
			}
		});
    	mLoader.displayImage(cateInfo.icon,holder.iconView);

		return convertView;
	}

	public class ViewHolder {
		LinearLayout itemBackground;
		ImageView iconView;
		TextView textView;

	}

}
