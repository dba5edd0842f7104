/*
 * Shows one tab's content, built from FrameData as a banner followed by template views stacked in
 * a LinearLayout, wrapped in a ScrollView when there are container entries. Tab settings come from
 * arguments or saved state. The first time the page becomes visible with no data, it loads from
 * cache and then from the network, and each non-empty response rebuilds the layout through
 * initView. Built templates are kept in mRefreshCache so that onResume, the download-status
 * broadcast and onDestroyView can refresh or tear them down. The receiver is registered in
 * onViewCreated and unregistered in onDestroyView, so those two calls must pair.
 */
package com.welleto.market.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.volley.VolleyError;
import com.welleto.market.api.BaseApi;
import com.welleto.market.api.FetchAppApi;
import com.welleto.market.data.ContainerData;
import com.welleto.market.data.FrameData;
import com.welleto.market.ui.Home;
import com.welleto.market.view.EmptyView;
import com.welleto.market.view.template.FrameTemplate;
import com.welleto.market.view.template.SliderBanner;
import com.welleto.market.view.template.ViewTemplateFactory;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.shenyingyong.market.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContainerFragment extends Fragment {
	/**
	 * Bundle keys read by parseBundle. onSaveInstanceState copies every argument, so a restored
	 * bundle carries the same keys.
	 */
	public static String EXTRA_TOP_TAB_ID = "extra_top_tab_id";
	public static String EXTRA_BOTTOM_TAB_ID = "extra_bottom_tab_id";
	public static String EXTRA_DATA = "extra_data";
	public static String EXTRA_FETCH_URL = "extra_fetch_url";
	public static String EXTRA_IS_INDEX = "extra_is_index";

	/**
	 * Holds every built template except the banner; they are destroyed before each rebuild and
	 * again in onDestroyView.
	 */
	private List<FrameTemplate> mRefreshCache = new ArrayList<FrameTemplate>();
	private LinearLayout mRootView;
	private EmptyView mEmptyView;

	private FrameData mData;
	private FrameTemplate mBanner;
	private int mTopTabId;
	private int mBottomTabId;
	private String mFetchUrl;
	private boolean isIndex;

	private FetchAppApi mApi = FetchAppApi.getInstance();
	/**
	 * Set on the first visible hint. initView does nothing until it is true, so hidden pages build
	 * no views.
	 */
	private boolean isAlreadyLoadData;
	private SlientInstallReceiver mSlientInstallReceiver = new SlientInstallReceiver();

	@Override
	public void onResume() {
		super.onResume();
		// The banner is not in mRefreshCache, so it is refreshed separately.
		if (mBanner != null) {
			mBanner.onRefresh();
		}
		refreshTemplate();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void refreshTemplate() {
		Iterator<FrameTemplate> iterator = mRefreshCache.iterator();
		while (iterator.hasNext()) {
			FrameTemplate template = iterator.next();
			template.onRefresh();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		registerSlientInstallReceiver();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state is preferred over the arguments.
		Bundle bundle = getArguments(savedInstanceState);
		parseBundle(bundle);
	}

	private Bundle getArguments(Bundle savedInstanceState) {
		return savedInstanceState == null ? getArguments() : savedInstanceState;
	}

	private synchronized void parseBundle(Bundle bundle) {
		// mData may be null here, which later starts a cache load. Missing tab ids default to -1.
		mData = (FrameData) bundle.getSerializable(EXTRA_DATA);
		mFetchUrl = bundle.getString(EXTRA_FETCH_URL);
		mTopTabId = bundle.getInt(EXTRA_TOP_TAB_ID, -1);
		mBottomTabId = bundle.getInt(EXTRA_BOTTOM_TAB_ID, -1);
		isIndex = bundle.getBoolean(EXTRA_IS_INDEX, false);
	}

	private void registerSlientInstallReceiver() {
		IntentFilter filter = new IntentFilter(
				"com.welleto.action.downloadstatus.update");
		// Registered on the application context, so it must be unregistered on that same context,
		// as onDestroyView does.
		getActivity().getApplicationContext().registerReceiver(
				mSlientInstallReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView returns early until setUserVisibleHint has set isAlreadyLoadData. When the view
		// is recreated later, the flag and mData survive, so the layout is rebuilt here.
		View view = inflater.inflate(R.layout.frame_containe, null);
		initWidgets(view);
		initView();
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Only the first visible hint loads data. Hiding the page destroys the banner, and showing
		// it again refreshes it.
		if (isVisibleToUser) {
			if (!isAlreadyLoadData) {
				isAlreadyLoadData = true;
				Bundle bundle = getArguments();
				parseBundle(bundle);
				// Missing or empty data starts the cache-then-network chain; otherwise the layout
				// is built at once.
				if (mData == null || mData.isEmptyBody()) {
					loadDataFromCache();
				} else {
					initView();
				}
			}
			if (mBanner != null) {
				mBanner.onRefresh();
			}
		} else {
			if (mBanner != null) {
				mBanner.onDestroy();
			}
		}
	}

	private void initWidgets(View view) {
		mRootView = (LinearLayout) view.findViewById(R.id.container_root);
		mEmptyView = (EmptyView) view.findViewById(R.id.empty_view);
		mEmptyView.setOnReloadDataListener(new ReloadDataListener());
	}

	private void loadDataFromCache() {
		if (mEmptyView != null) {
			mEmptyView.switchEmptyView(0);
		}
		// A non-empty fetch URL takes precedence over the tab ids.
		if (!TextUtils.isEmpty(mFetchUrl)) {
			mApi.fetchTopTabContainerDataFromCache(mFetchUrl,
					new LoadDataResultListener(false));
		} else {
			mApi.fetchTopTabContainerDataFromCache(mBottomTabId, mTopTabId,
					new LoadDataResultListener(false));
		}
	}

	private void loadDataFromNet() {
		if (!TextUtils.isEmpty(mFetchUrl)) {
			mApi.fetchTopTabContainerDataFromNet(mFetchUrl,
					new LoadDataResultListener(true));
		} else {
			mApi.fetchTopTabContainerDataFromNet(mBottomTabId, mTopTabId,
					new LoadDataResultListener(true));
		}
	}

	private synchronized void initView() {
		if (getActivity() == null) {
			return;
		}

		// Without data or before the first visible hint, the empty view is left as it is.
		if (mData == null || mData.isEmptyBody() || !isAlreadyLoadData) {
			return;
		}
		mEmptyView.switchEmptyView(2);
		// Clearing old views and templates first means the cache result and then the network
		// result replace the content instead of stacking it twice.
		mRootView.removeAllViews();
		for (FrameTemplate oldTemplate : mRefreshCache) {
			oldTemplate.onDestroy();
		}
		mRefreshCache.clear();
		LinearLayout parentView = getParentView();
		mBanner = getBannerView();
		List<View> templateView = getTemplateView(parentView);
		// The banner is added first so it sits above the templates.
		if (mBanner != null && mBanner.getView() != null) {
			parentView.addView(mBanner.getView());
		}
		if (templateView != null) {
			for (View view : templateView) {
				parentView.addView(view);
			}
		}
		// A newly created layout sits inside its ScrollView, and it is the ScrollView that goes
		// into mRootView. For example, two container entries give a new LinearLayout wrapped in a
		// ScrollView that is attached to mRootView; with none, views go straight into mRootView.
		if (mRootView != parentView) {
			mRootView
					.addView(((View) parentView.getParent()));
		}
	}

	private LinearLayout getParentView() {
		LinearLayout containerRoot;
		// True only when containerDatas has at least one entry.
		if (needScrollView()) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			containerRoot = new LinearLayout(getActivity());
			containerRoot.setOrientation(LinearLayout.VERTICAL);
			containerRoot.setLayoutParams(lp);

			// 再包一层ScrollView
			if (needScrollView()) {
				ScrollView scroll = new ScrollView(getActivity());
				scroll.setLayoutParams(lp);
				scroll.addView(containerRoot);
			}
		} else {
			containerRoot = mRootView;
		}
		return containerRoot;
	}

	private List<View> getTemplateView(ViewGroup parent) {
		List<View> views = new ArrayList<View>();

		// Each entry is turned into a template by the factory. Null templates, or templates
		// without a view, are skipped and not cached.
		if (mData.containerDatas != null) {
			Iterator<ContainerData> iterator = mData.containerDatas.iterator();

			while (iterator.hasNext()) {
				ContainerData data = iterator.next();
				FrameTemplate template = ViewTemplateFactory.obtainTemplateView(
						getActivity(), data, parent);
				if (template != null && template.getView() != null) {
					views.add(template.getView());
					mRefreshCache.add(template);
				}
			}
		}

		// The default app list becomes one extra synthesized entry. Its jumpUrl puts the bottom
		// tab id in columnid and the top tab id in both cateid and fid, so bottom 3 and top 7 give
		// columnid=3&cateid=7&fid=7.
		if (mData.defaultAppInfos != null && mData.defaultAppInfos.size() > 0) {
			ContainerData data = new ContainerData();
			data.apps = mData.defaultAppInfos;
			data.templateType = mData.defaultAppTemplateType;
			data.jumpUrl = String
					.format("http://api.appmarket.example/v2/getMoreApps/?appid=2&columnid=%d&cateid=%d&fid=%d",
							mBottomTabId, mTopTabId, mTopTabId);

			FrameTemplate defaultTemplateView = ViewTemplateFactory
					.obtainTemplateView(getActivity(), data, parent);
			if (defaultTemplateView != null
					&& defaultTemplateView.getView() != null) {
				views.add(defaultTemplateView.getView());
				mRefreshCache.add(defaultTemplateView);
			}
		}
		return views;
	}

	private FrameTemplate getBannerView() {
		FrameTemplate template = ViewTemplateFactory.obtainBannerTemplateView(
				getActivity(), mData.banner);

		// When the host is Home and the banner is a SliderBanner, the banner is given the sliding
		// menu's above and behind views.
		Activity childActivity = getActivity();
		if (childActivity != null && childActivity instanceof Home
				&& template instanceof SliderBanner) {
			SlidingMenu slidingMenu = ((Home) childActivity).getSlidingMenu();
			((SliderBanner) template).setDisallowInterceptTouchEventView(
					slidingMenu.getAboveView(), slidingMenu.getBehindView());
		}
		return template;
	}

	private boolean needScrollView() {
		return mData.containerDatas != null && mData.containerDatas.size() > 0;
	}

	@Override
	public void onDestroyView() {
		// Teardown mirrors initView's cleanup, and also destroys the banner.
		Iterator<FrameTemplate> iterator = mRefreshCache.iterator();
		while (iterator.hasNext()) {
			FrameTemplate template = iterator.next();
			template.onDestroy();
		}
		mRefreshCache.clear();
		if (mBanner != null) {
			mBanner.onDestroy();
		}
		getActivity().getApplicationContext().unregisterReceiver(
				mSlientInstallReceiver);
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These entries become the bundle that onCreate parses on restore.
		outState.putAll(getArguments());
		super.onSaveInstanceState(outState);
	}

	/** 监听静默安装的广播 **/
	private class SlientInstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A download-status broadcast refreshes every cached template but not the banner.
			refreshTemplate();
		}
	}

	private class ReloadDataListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A manual reload skips the cache and goes straight to the network.
			mEmptyView.switchEmptyView(0);
			loadDataFromNet();
		}
	}

	private class LoadDataResultListener implements BaseApi.ResponseListener<FrameData> {
		private final boolean isFromNet;

		public LoadDataResultListener(boolean isFromNet) {
			this.isFromNet = isFromNet;
		}

		@Override
		public void onResponse(FrameData response) {
			// A non-empty response replaces mData and rebuilds the layout. A cache result is
			// always followed by a network fetch, so cached content shows first and the network
			// result then replaces it.
			if (response != null && !response.isEmptyBody()) {
				mData = response;
				initView();
			}
			if (!isFromNet) {
				loadDataFromNet();
			} else if (mData == null || mData.isEmptyBody()) {
				mEmptyView.switchEmptyView(1);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// A cache failure also falls through to the network. A network failure keeps any data
			// already shown.
			if (!isFromNet) {
				loadDataFromNet();
			} else if (mData == null || mData.isEmptyBody()) {
				mEmptyView.switchEmptyView(1);
			}
		}
	}
}
