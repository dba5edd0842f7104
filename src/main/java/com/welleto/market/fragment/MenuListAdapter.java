/*
 * Adapter for the side-menu list. Row names come from a string-array resource, and icons are
 * matched to rows by position from the normal and selected drawable arrays. A flag array marks the
 * highlighted row, and setSelectedFlags keeps at most one flag set. Rows whose name ends with the
 * download label show a shared count badge, and rows ending with the update label show the app's
 * version.
 */
package com.welleto.market.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.shenyingyong.market.R;

public class MenuListAdapter extends BaseAdapter {

	private Context mContext;
	private String[] mNames;
	private int[] mNormalIds;
	private int[] mSelectedIds;

	/**
	 * One flag per normal icon; getView indexes it by row position, so it needs at least as many
	 * entries as there are names.
	 */
	private boolean[] mSelectFlags;

	/**
	 * Static, so updateDLCount on any instance changes the badge shown by every instance.
	 */
	private static int sDLCount = 0;

	private Object mTag;

	public MenuListAdapter(Context context, int arrayId, int[] normalIds,
			int[] selectedIds) {
		mContext = context;
		mNames = mContext.getResources().getStringArray(arrayId);
		mNormalIds = normalIds;
		mSelectedIds = selectedIds;
		mSelectFlags = new boolean[normalIds.length];
		resetSelectFlags();
	}

	/**
	 * Returns the first set flag, or -1 when no row is selected.
	 */
	public int getSelectedPosition() {
		if (mSelectFlags == null) {
			return -1;
		}
		for (int i = 0; i < mSelectFlags.length; i++) {
			if (mSelectFlags[i]) {
				return i;
			}
		}
		return -1;
	}

	public void setSelectedFlags(int position){
		// An out-of-range position is ignored and the current selection stays; otherwise every
		// flag is cleared and only this one is set.
		if(position >= 0 && position < mSelectFlags.length){
			resetSelectFlags();
			mSelectFlags[position] = true;
		}
	}

	public void setTag(Object tag) {
		this.mTag = tag;
	}

	public Object getTag() {
		return this.mTag;
	}

	public void updateDLCount(int count) {
		sDLCount = count;
	}

	@Override
	public int getCount() {
		return mNames.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and caches the row's views on first use; recycled rows reuse the holder stored
		// in their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.menu_list_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.menu_name);
			holder.count = (TextView) convertView.findViewById(R.id.mcount);
			holder.version = (TextView) convertView
					.findViewById(R.id.menu_version);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		holder.name.setText(mNames[position]);
		holder.name.setCompoundDrawablesWithIntrinsicBounds(mContext
				.getResources().getDrawable(
						mSelectFlags[position] ? mSelectedIds[position]
								: mNormalIds[position]), null, null, null);
		holder.name.setCompoundDrawablePadding(40);
		// The badge appears only for a positive count, so a count of 0 hides it.
		if (sDLCount > 0
				&& mNames[position].endsWith(mContext
						.getString(R.string.menu_download))) {
			holder.count.setText(String.valueOf(sDLCount));
			holder.count.setVisibility(View.VISIBLE);
		} else {
			holder.count.setVisibility(View.GONE);
		}

		if (mNames[position].endsWith(mContext
				.getString(R.string.menu_update))) {
			holder.version.setText(mContext.getString(
					R.string.current_version, getAppVersion()));
			holder.version.setVisibility(View.VISIBLE);
		} else {
			holder.version.setVisibility(View.GONE);
		}

		holder.name.setTextColor(mContext.getResources().getColor(
				mSelectFlags[position] ? R.color.slidebar_item_text_selected_color : R.color.slidebar_item_text_normal_color));

		return convertView;
	}

	public void resetSelectFlags() {
		if (mSelectFlags != null) {
			for (int i = 0; i < mSelectFlags.length; i++) {
				mSelectFlags[i] = false;
			}
		}
	}

	private String getAppVersion() {
		String versionName = "";
		// Returns an empty string if the package lookup fails.
		try {
			PackageManager mPm = mContext.getPackageManager();
			PackageInfo info = mPm.getPackageInfo(mContext.getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	static class ViewHolder {
		TextView name;
		TextView count;
		TextView version;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Tells the list that not every row is enabled, so it checks each row separately.
		return false;
	}
}
