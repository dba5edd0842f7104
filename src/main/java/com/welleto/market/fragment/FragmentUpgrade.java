/*
 * List screen of apps that have updates, read from the shared SystemCache.mUpdateApps. When the
 * view is created, it sums the apps' sizes into a notice and wires an upgrade-all button that
 * queues a download for each cached app. It also adds a no-data header, installs a
 * FragmentUpgradeAdapter and registers a download observer that refreshes the list. Each time the
 * adapter's count is read, the adapter reports through refreshHeaderViewVisibility whether the
 * list is empty, and that call toggles the header and the upgrade-all bar. The observer is removed
 * again in onDestroyView.
 */
package com.welleto.market.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welleto.market.MarketApplication;
import com.welleto.market.util.AppInfo;
import com.welleto.market.util.SystemCache;
import com.welleto.market.util.Track;
import com.welleto.market.util.Utils;
import com.solvimex.download.DownloadException;
import com.solvimex.download.DownloadListener;
import com.solvimex.download.DownloadRequest;
import com.solvimex.download.DownloadResponse;
import com.solvimex.download.KekeDownloadManager;
import com.shenyingyong.market.R;

public class FragmentUpgrade extends ListFragment implements
		FragmentUpgradeAdapter.HeaderViewRefreshListener {

	private FragmentUpgradeAdapter mAdapter;
	/**
	 * The same instance must be passed to AddObserver in onViewCreated and to RemoveObserver in
	 * onDestroyView.
	 */
	private DownloadEventListener listener = null;
	private View mHeaderView;
	private View mUpgradeAll;
	private Button mBtn;
	private TextView mText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.upgrade_list, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAdapter = new FragmentUpgradeAdapter(getActivity());
		mHeaderView = LayoutInflater.from(getActivity()).inflate(
				R.layout.no_data_view, null);
		mUpgradeAll = getView().findViewById(R.id.upgrade_all);
		mText = (TextView) getView().findViewById(R.id.upgrade_notice);
		// Sum of getSizebite over all pending updates; it stays 0 when the cache is null or empty.
		long appSize = 0;
		if (SystemCache.mUpdateApps != null) {
			for (AppInfo info : SystemCache.mUpdateApps) {
				appSize += info.getSizebite();
			}
		}
		Utils.formatAppSize(mText, appSize, "省流量升级仅需 ");
		mBtn = (Button) getView().findViewById(R.id.btn_upgrade_all);
		if (mBtn != null) {
			mBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The cache is read at click time, so apps added or removed after the view was
					// built are covered.
					if (SystemCache.mUpdateApps != null) {
						for (AppInfo info : SystemCache.mUpdateApps) {
							KekeDownloadManager dm = KekeDownloadManager
									.getInstance(MarketApplication.S_CONTEXT);
							dm.addDownload(info.getUrl(),
									info.getPackageName(), info.getName(),
									info.getIcon(), Track.EnterPath.NORMAL);
						}
					}
				}
			});
		}
		// INVISIBLE, unlike GONE, keeps the bar's space in the layout.
		if (mUpgradeAll != null
				&& (SystemCache.mUpdateApps == null || SystemCache.mUpdateApps
						.size() == 0)) {
			mUpgradeAll.setVisibility(View.INVISIBLE);
		}
		// The header has to be added before setListAdapter below. onDestroyView clears the
		// adapter, so a recreated view adds the header again.
		if (getListAdapter() == null) {
			getListView().addHeaderView(mHeaderView);
		}

		// The no-data header shows only when there are no updates.
		updateHeaderVisibility((SystemCache.mUpdateApps == null || SystemCache.mUpdateApps
				.size() == 0));
		getListView().setDivider(null);
		getListView().setDividerHeight(0);

		mAdapter.setHeaderViewRefreshListener(this);
		setListAdapter(mAdapter);
		// The observer is registered after the adapter exists, because its callbacks use mAdapter.
		listener = new DownloadEventListener();
		KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT)
				.AddObserver(listener);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT)
				.RemoveObserver(listener);
		setListAdapter(null);
	}

	@Override
	public void refreshHeaderViewVisibility(boolean isVisible) {
		// The bottom bar is refreshed on every call, even when the header needs no change.
		updateBottomVisibility();
		// Returns early when the header already has the wanted state. The adapter calls this on
		// every count read, so the early return skips repeated padding and visibility changes.
		if (mHeaderView == null
				|| (isVisible && mHeaderView.getVisibility() == View.VISIBLE)
				|| (!isVisible && mHeaderView.getVisibility() == View.GONE)) {
			return;
		}
		updateHeaderVisibility(isVisible);
	}

	/**
	 * 根据isVisible参数值更新HeaderView的可见状态
	 * 
	 * @param isVisible
	 */
	private void updateHeaderVisibility(boolean isVisible) {
		if (mHeaderView != null) {
			// Hiding also applies a top padding of minus 48 dp converted by density; at density 3
			// that is -144 px.
			mHeaderView.setPadding(
					0,
					isVisible ? 0 : (int) -(48 * getResources()
							.getDisplayMetrics().density), 0, 0);
			mHeaderView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	private void updateBottomVisibility() {
		if (mUpgradeAll == null) {
			return;
		}
		if (SystemCache.mUpdateApps == null || SystemCache.mUpdateApps
				.size() == 0) {
			// Visibility is set only when it actually changes.
			if (mUpgradeAll.getVisibility() == View.VISIBLE) {
				mUpgradeAll.setVisibility(View.INVISIBLE);
			}
		} else if (mUpgradeAll.getVisibility() != View.VISIBLE) {
			mUpgradeAll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives download manager callbacks and refreshes the adapter on each of them.
	 */
	private class DownloadEventListener implements DownloadListener {

		private void notifyInUIThread() {
			// Posts the refresh to the main looper, so the adapter is notified on the UI thread
			// whichever thread sent the event.
			Handler handler = new Handler(
					MarketApplication.S_CONTEXT.getMainLooper());
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			};
			handler.post(runnable);
		}

		@Override
		public void onDownloadEvent(DownloadRequest request, int status) {
			if (mAdapter != null)
				notifyInUIThread();
		}

		@Override
		public void onDeownloadError(DownloadRequest request,
				DownloadException exception) {
			// Error, progress and complete events notify the adapter directly, on whichever thread
			// delivers them.
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onProcess(DownloadRequest request, long completeSize,
				long totalSize) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onDownloadComplete(DownloadResponse response) {
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}
}
