/*
 * Binds a list of game entries to card rows, each showing a banner image, the name, a
 * "category·size" line, a video marker and a download button, and opens DetailActivity with the
 * fields of the tapped entry. Every row's top view carries its position as a tag, which the shared
 * click listener reads back to pick the entry. Data-change notifications depend on scroll state:
 * onScrollStateChanged clears mNeedRefresh while the list moves, notifyDataSetChanged then only
 * sets mPendingRefresh, and the switch back to idle delivers that one deferred refresh. The banner
 * size is computed once, in the constructor, from the screen width.
 */
package com.welleto.market.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.DetailActivity;
import com.welleto.market.download.ArchiveMonitorApkDownload;
import com.welleto.market.view.template.DownloadButton;
import com.shenyingyong.market.R;

import java.util.ArrayList;
import java.util.List;

// 新游 适配器
public class NewGameListAdapter extends com.welleto.market.util.CommonListAdapter {
	/**
	 * True until the list first starts scrolling, so updates that arrive before any scroll are
	 * applied at once.
	 */
	private boolean mNeedRefresh = true;
	/**
	 * Set when a refresh is requested during scrolling and cleared when the idle state delivers
	 * it, so several requests made while scrolling collapse into one.
	 */
	private boolean mPendingRefresh = false;

	private Context mContext = null;
	private List<CommonDataStructures.CommonListStruct> mList = null;

	/**
	 * One LayoutParams instance, built in the constructor and applied to every banner image.
	 */
	private RelativeLayout.LayoutParams mParams;
	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!Utils.isNetworkConnected(mContext)) {
				Toast.makeText(mContext,
						mContext.getString(R.string.offline_text),
						Toast.LENGTH_SHORT).show();
			} else {
				// The tag is the row position stored by getView. The range check skips the click
				// if the list has shrunk since the row was bound.
				Integer index = (Integer) v.getTag();
				if (index >= 0 && index < mList.size()) {
					Intent intent = new Intent(mContext, DetailActivity.class);
					intent.putExtra("id", mList.get(index).mId);
					intent.putExtra("url", mList.get(index).mAppLink);
					intent.putExtra("packagename",
							mList.get(index).mPackageName);
					intent.putExtra("min_sdk_version", ""
							+ mList.get(index).mMinSdkVersion);
					intent.putExtra("n", "yx");

					mContext.startActivity(intent);
				}
			}

		}
	};

	public NewGameListAdapter(Context context,
			List<CommonDataStructures.CommonListStruct> mlist) {
		super(context, mlist);
		mContext = context;
		mList = mlist;
		// Banner width is the screen width minus 8dp on each side, and the height keeps a 304:150
		// ratio. For example, density 2 on a 1080px screen gives 1080 - 32 = 1048 wide and 1048 *
		// 150 / 304 = 517 high, using integer division.
		float density = mContext.getResources().getDisplayMetrics().density;
		int left = (int) (8 * density);
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		mParams = new RelativeLayout.LayoutParams(screenWidth - left * 2,
				(screenWidth - left * 2) * 150 / 304);
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public CommonDataStructures.CommonListStruct getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Rows are recycled: a view is inflated and its children cached in a ViewHolder only once,
		// and later calls reuse the holder stored in the view's tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.tab_game_item_view, null);
			vh = new ViewHolder();
			vh.top = convertView.findViewById(R.id.top);
            vh.name = (TextView) convertView.findViewById(R.id.game_title);
            vh.image = (ImageView) convertView
                    .findViewById(R.id.game_image);
            vh.videoFrame = (ImageView) convertView.findViewById(R.id.game_image_video_frame);
            vh.des = (TextView) convertView.findViewById(R.id.game_desc);
            vh.btn = (DownloadButton) convertView.findViewById(R.id.apk_process_btn);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// When there is no entry for this position, the view is returned without binding.
		if (mList == null || position >= mList.size()) {
			return convertView; // 保护性编程
		}

		vh.name.setText(mList.get(position).mName);
        // An empty banner link shows the default image; otherwise the loader shows the default
        // image while it fetches. Any exception from loading is swallowed, so the rest of the row
        // still binds.
        try {
            if (TextUtils.isEmpty(mList.get(position).mBanner)) {
                vh.image.setImageResource(R.drawable.default_game_image);
            } else {
                ImageLoader.ImageListener listener = VolleyImageLoader.getImageListener(vh.image,
                        R.drawable.default_game_image);
                vh.image.setTag(mList.get(position).mBanner);
                VolleyImageLoader.getVolleyImageLoader(mContext).get(mList.get(position).mBanner, listener);
            }
        } catch (Exception e) {
        }
        if (mList.get(position).mHasVideo) {
            vh.videoFrame.setVisibility(View.VISIBLE);
        } else {
            vh.videoFrame.setVisibility(View.GONE);
        }
		updateTextProgress(vh.btn, position);
		// The download button gets a fresh AppInfo for this entry on every bind and is told to
		// refresh its status, because a recycled button may have shown another app.
		com.welleto.market.data.AppInfo info = convertAppInfo(getItem(position));
        vh.btn.setAppInfo(info);
        vh.btn.refreshStatus();
        vh.top.setOnClickListener(mListener);
        // The position tag is rewritten on every bind, so a recycled row reports its current entry
        // to mListener.
        vh.top.setTag(position);
        vh.image.setLayoutParams(mParams);
        vh.des.setText(mList.get(position).mCategoryName + "·" + mList.get(position).mSize);
		return convertView;
	}

	@Override
	public void updateTextProgress(TextView btn, int position) {
		List<ArchiveMonitorApkDownload> lists = new ArrayList<ArchiveMonitorApkDownload>();
		for (ArchiveMonitorApkDownload amaDownload : lists) {
			String pkgName = amaDownload.getPackageName();
			if (pkgName.equals((mList.get(position).mPackageName))) {
				if (amaDownload.getStatus() == 1
						|| mList.get(position).mStatus == 1) {
					setProgress(amaDownload, btn);
				}
			}
		}
	}

	/**
	 * Shows downloaded/total as a whole percent; for example, 30 of 120 bytes gives 3000 / 120 =
	 * 25%. A zero total shows 0% instead of dividing by zero, and a result outside 0..100 leaves
	 * the text unchanged.
	 */
	private void setProgress(ArchiveMonitorApkDownload amaDownload,
			TextView progress) {
		long totalSize = amaDownload.getTotalSize();
		if (totalSize == 0) {
			progress.setText("0%");
		} else {
			long downloadedSize = amaDownload.getDownloadedSize();
			int percent = (int) (downloadedSize * 100 / totalSize);
			if (percent <= 100 && percent >= 0) {
				progress.setText(percent + "%");
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		super.onScrollStateChanged(view, state);
		// Idle turns immediate refreshes back on. Every other state, touch scroll or fling, defers
		// them.
		if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mNeedRefresh = true;
			if (mPendingRefresh) {
				mPendingRefresh = false;
				// Calls the superclass directly, so the deferred refresh is delivered once and not
				// gated again.
				super.notifyDataSetChanged();
			}
		} else {
			mNeedRefresh = false;
		}
	}

	/**
	 * Calls made while the list is scrolling are deferred until it goes idle.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (mNeedRefresh) {
			super.notifyDataSetChanged();
		} else {
			mPendingRefresh = true;
		}
	}

	/**
	 * Copies the entry's fields into a new AppInfo for the download button, turning isOfficial
	 * into 1 or 0. The entry must not be null.
	 */
	private com.welleto.market.data.AppInfo convertAppInfo(CommonDataStructures.CommonListStruct data) {
		com.welleto.market.data.AppInfo info = new com.welleto.market.data.AppInfo();
		info.appid = data.mId;
		info.categorName = data.mCategoryName;
		info.corner = data.mCorner;
		info.icon = data.mIconLink;
		info.isOfficial = data.isOfficial ? 1 : 0;
		info.name = data.mName;
		info.packname = data.mPackageName;
		info.summary = data.mDescription;
		info.sizeString = data.mSize;
		info.url = data.mAppLink;
		info.versionCode = data.mVerCode;
		info.versionName = data.mVersion;
		info.num = data.num;
		return info;
	}

	static class ViewHolder {
        View top;
		TextView name;
		ImageView image;
        ImageView videoFrame;
		TextView des;
		DownloadButton btn;
	}
}
