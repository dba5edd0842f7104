/*
 * Adapter for the upgrade list, drawing one row per entry of the shared SystemCache.mUpdateApps,
 * which it reads again on every call. A row shows one of three things: version details with an
 * update button, a download in progress with status and percentage from the download manager, or
 * an install button when the package file is already on disk. Release notes are either capped at
 * two lines or shown in full, following mExpandMap. The app id and the map are stored as view tags
 * on the notes and indicator views. Each getCount call also tells the registered listener whether
 * the list is empty.
 */
package com.welleto.market.fragment;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welleto.market.MarketApplication;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.util.AppInfo;
import com.welleto.market.util.SlientInstallManager;
import com.welleto.market.util.SystemCache;
import com.welleto.market.util.Utils;
import com.solvimex.download.DownloadInfo;
import com.solvimex.download.KekeDownloadManager;
import com.shenyingyong.market.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FragmentUpgradeAdapter extends BaseAdapter {

	private Context mContext;
	private KekeDownloadManager mDownloadManager;
	private HeaderViewRefreshListener mListener;
	/**
	 * Expand state keyed by app id. Entries are created for apps present when the adapter is
	 * built, and for later apps when their rows with notes are drawn.
	 */
	private Map<Integer, Boolean> mExpandMap;

	/**
	 * Child views of a row, cached as the row's tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView name;
		TextView status;
		TextView pause_status;
		Button pause;
		ImageView logo;
		ProgressBar progressbar;
		TextView progress;
		TextView size;
		View downloading;
		View versionView;
		TextView newVer;
		TextView oldVer;
		TextView newVerSize;
		ImageView indicator;
		TextView infor;
	}

	/**
	 * Told on every count read whether the list is empty.
	 */
	public interface HeaderViewRefreshListener {
		public void refreshHeaderViewVisibility(boolean isVisible);
	}
	
	public FragmentUpgradeAdapter(Context context) {
		mContext = context;
		mDownloadManager = KekeDownloadManager.getInstance(mContext);
		mExpandMap = new HashMap<Integer, Boolean>();
		// Every app present at construction starts collapsed.
		if (SystemCache.mUpdateApps != null){
			for(AppInfo app :SystemCache.mUpdateApps){
				mExpandMap.put(app.getId(), false);
			}
		}
	}

	@Override
	public int getCount() {
		// A null cache counts as empty.
		int count = SystemCache.mUpdateApps == null ? 0: SystemCache.mUpdateApps.size();
		if (mListener != null) {
			// Side effect: every count read calls the listener, passing true when the count is 0.
			mListener.refreshHeaderViewVisibility(count == 0);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns null when there is no cache or the position is past the end; getView then
		// returns the row without filling it.
		return SystemCache.mUpdateApps != null && position < SystemCache.mUpdateApps.size()?SystemCache.mUpdateApps
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever the cache list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a fresh row is inflated and has its child lookups cached; a recycled row reuses its
		// holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.upgrade_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView
					.findViewById(R.id.download_name);
			holder.status = (TextView) convertView
					.findViewById(R.id.download_status);
			holder.logo = (ImageView) convertView
					.findViewById(R.id.download_logo);
			holder.pause = (Button) convertView
					.findViewById(R.id.download_pause);
			holder.progressbar = (ProgressBar) convertView
					.findViewById(R.id.download_progressbar);
			holder.progress = (TextView) convertView
					.findViewById(R.id.download_progress);
			holder.size = (TextView) convertView
					.findViewById(R.id.download_size);
			holder.downloading = (View) convertView
					.findViewById(R.id.downloading_view);
			holder.versionView = convertView.findViewById(R.id.version_view);
			holder.newVer = (TextView) convertView.findViewById(R.id.new_version);
			holder.oldVer = (TextView) convertView.findViewById(R.id.old_version);
			holder.newVerSize = (TextView) convertView.findViewById(R.id.new_version_size);
			holder.indicator = (ImageView)convertView.findViewById(R.id.indicator);
			holder.infor = (TextView)convertView.findViewById(R.id.update_infor);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final AppInfo infor = (AppInfo) getItem(position);
		if (infor != null) {
			holder.infor.setTag(infor.getId());
			holder.indicator.setTag(mExpandMap);
			if (!TextUtils.isEmpty(infor.getInfor())){
				// Notes are parsed as HTML and shown as plain text, so any markup is dropped.
				holder.infor.setText(Html.fromHtml(infor.getInfor()).toString());
				holder.infor.setVisibility(View.VISIBLE);
				holder.indicator.setVisibility(View.VISIBLE);
				// An app listed after construction starts collapsed.
				if (!mExpandMap.containsKey(infor.getId())){
					mExpandMap.put(infor.getId(), false);
				}
				// An expanded row shows every line with the fold icon; a collapsed row is capped
				// at 2 lines with the expand icon.
				if (mExpandMap.get(infor.getId())){
					holder.infor.setMaxLines(Integer.MAX_VALUE);
					holder.indicator.setBackgroundResource(R.drawable.fold_indicator);
				}else{
					holder.infor.setMaxLines(2);
					holder.indicator.setBackgroundResource(R.drawable.expand_indicator);
				}
			}else{
				holder.infor.setVisibility(View.GONE);
				holder.indicator.setVisibility(View.GONE);
			}
			holder.name.setText(infor.getName());
			holder.downloading.setTag(infor.getUrl());
			FragmentManagementUtil.loadAppIcon(mContext, holder.logo, infor.getIcon());
			// A row shows the download view whenever the manager has a record for this URL.
			if (mDownloadManager != null
					&& mDownloadManager.getDownloadDetail(infor.getUrl()) != null
					&& holder.downloading.getTag().equals(infor.getUrl())) {
				holder.versionView.setVisibility(View.GONE);
				holder.downloading.setVisibility(View.VISIBLE);
				holder.size.setText(infor.getSize());
				final DownloadInfo task = mDownloadManager
						.getDownloadDetail(infor.getUrl());
				// This tag must be set before updateDownloadStatus runs, because that method reads
				// fullFilePath from it.
				holder.pause.setTag(task);
				// While the status is 1, the transfer rate is shown in place of a status word.
				if (task.status != 1) {
					holder.status.setText(Utils.getStatus(mContext,
							task.status));
				} else {
					holder.status.setText(task.rate);
				}
				holder.progress.setVisibility(View.VISIBLE);
				Utils.formatAppSize(holder.size, task.totalSize, null);
				// The percent is completeSize*100/totalSize in integer arithmetic: 3000000 of
				// 12000000 gives 25, and 1 of 3 truncates to 33. A zero total gives 0 and so
				// avoids division by zero.
				FragmentManagementUtil.updateProgress(holder.progress,
						holder.progressbar,
						task.totalSize == 0 ? 0
								: (int) (task.completeSize * 100
										/ task.totalSize));
				FragmentManagementUtil.updateDownloadStatus(mContext, holder.pause,
						holder.progress, holder.progressbar, task.status, true);
				// At status 3 the button tag is swapped from the DownloadInfo to the AppInfo.
				if (task.status == 3)
					holder.pause.setTag(infor);
				final DownloadInfo info = task;
				// During a silent install the tag is cleared and the text is reset, overriding the
				// status 3 swap above.
				if (SlientInstallManager.getInstance().isInstalling(info.fullFilePath)){
					holder.pause.setTag(null);
					holder.pause.setText(R.string.installing);
				}
			} else {
				// With no download record, the row checks whether the package file is already on
				// disk.
				boolean isDownloaded = isDownloadComplete(infor);
				if (isDownloaded){
					holder.versionView.setVisibility(View.GONE);
					holder.downloading.setVisibility(View.VISIBLE);
					holder.size.setText(infor.getSize());
					holder.progress.setVisibility(View.VISIBLE);
					holder.pause.setText(R.string.dm_install);
					holder.pause.setTag(infor);
					holder.pause.setBackgroundResource(R.drawable.gift_selector_get);
					holder.progressbar.setProgress(100);
					holder.progress.setText(100+"%");
				}else {
					// An app neither downloading nor downloaded shows the version comparison and
					// an update button, with the AppInfo as the button tag.
					holder.pause.setText(R.string.update_update);
					holder.pause.setBackgroundResource(R.drawable.gift_selector_view);
					holder.downloading.setVisibility(View.GONE);
					holder.progress.setVisibility(View.INVISIBLE);
					holder.newVer.setText("v" + infor.getVer());
					holder.oldVer.setText("当前 : v" + infor.getOldVer());
					holder.newVerSize.setText("新版大小 : " + infor.getSize());
					holder.versionView.setVisibility(View.VISIBLE);
					holder.pause.setTag(infor);
				}
			}
		}
		return convertView;
	}

	private boolean isDownloadComplete(AppInfo infor) {
		// The path is the download directory plus the last segment of the URL, decoded. A URL
		// ending in /my%20app.apk gives downloadDir/my app.apk.
		String path = Uri.decode(ArchiveMonitorUtil.getDownloadPath() + File.separator
				+ Uri.decode(Uri.parse(infor.getUrl()).getLastPathSegment()));
		return ArchiveMonitorUtil.isArchiveFile(MarketApplication.S_CONTEXT,
				path);
	}

	/**
	 * FragmentUpgrade sets this before attaching the adapter, so the very first count read already
	 * reports whether the list is empty.
	 */
	public void setHeaderViewRefreshListener(HeaderViewRefreshListener listener) {
		mListener = listener;
	}
}
