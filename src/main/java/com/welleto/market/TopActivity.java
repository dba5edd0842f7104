/*
 * Shows three ranking lists (apps, games, fast risers) as pages of a ViewPager. Each page has its
 * own list in mPageContentArray and is loaded from its entry in mUrls. A 1-based mode, mCurMode,
 * picks the active page, URL, cache slot and page counter: the page index is mode minus one and
 * the cache slot is the page index plus 6. onCreate starts on the game page, shows its cache and
 * starts a TopDataLoader. Tab changes reach switchToMode after a short delay, pull and load-more
 * gestures start new loaders, and onPostExecute merges each reply into the active page's list and
 * cache.
 */
package com.welleto.market;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.welleto.market.download.ArchiveMonitorNetworkUtil;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.CustomAppListView;
import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.Utils;
import com.cyledor.android.stats.CocoData;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopActivity extends CommonListActivity {
	private static final String TAG = "TopActivity";
	private CustomPagerAdapter mPagerAdapter;
	/**
	 * Type 1 is load-more and requests the stored page number. Any other type is a pull refresh,
	 * which sets mIsPullRefresh before the URL is built, so getParameterMap sends page 1 plus the
	 * page's lasttime.
	 */
	private CustomAppListView.OnRefreshListener mListener = new CustomAppListView.OnRefreshListener() {
		public void onRefresh(int type) {
			if (type == 1)
				runAsyncTask(mCurLoader = new TopDataLoader(),
						genRequestUrl(mUrls[mCurMode - 1],
								getParameterMap()), true);
			else
			{
				mIsPullRefresh = true;
				runAsyncTask(mCurLoader = new TopDataLoader(),
						genRequestUrl(mUrls[mCurMode - 1],
								getParameterMap()), false);
			}

		}
	};

	/**
	 * Records whether the active cache slot held data when last checked. If a first-page load
	 * fails, onPostExecute uses it to keep cached rows on screen instead of showing the error
	 * view.
	 */
	private boolean mHasCache = false;

	/**
	 * One-shot flag that the next getParameterMap call reads and resets.
	 */
	private boolean mIsPullRefresh = false;

	/**
	 * Starts at TOP_GAME (2), matching setCurrentItem(1) in onCreate, since the page index is the
	 * mode minus one.
	 */
	private int mCurMode = TOP_MODE.TOP_GAME.ordinal();
	/**
	 * Holds the server's lasttime for each page, stored after each successful reply and sent back
	 * on pull refresh so the server can answer 304.
	 */
	private long[] mUpdateTimeArray = { 0, 0, 0 };

	/**
	 * Holds the page number sent as the page parameter for each page; every entry starts at 1.
	 */
	private List<Integer> mPageList = null;

	/**
	 * Latest loader started, kept so it can be cancelled on destroy or on a tab switch.
	 */
	private TopDataLoader mCurLoader = null;

	private ViewPager mPager = null;
	private PagerSlidingTabStrip mTabStrip = null;
	private SparseArray<List<CommonDataStructures.CommonListStruct>> mPageContentArray = null;

	private String[] mUrls = {
			"http://api.market.example/v1/getApplyRankList/",
			"http://api.market.example/v1/getGameRankList/",
			"http://api.market.example/v1/getFasterRisingList/", };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(R.layout.top, savedInstanceState);

		mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.top_slide_tip);

		mPager = (ViewPager) findViewById(R.id.slideview);

		int[] slidelayout = { R.layout.slide_top_app, R.layout.slide_top_game,
				R.layout.slide_top_fast };
		int[] titleRes = { R.string.top_app, R.string.top_game,
				R.string.top_fast };
		mPageContentArray = new SparseArray<List<CommonDataStructures.CommonListStruct>>();
		for (int i = 0; i < slidelayout.length; i++) {
			List<CommonDataStructures.CommonListStruct> eachItem = new ArrayList<CommonDataStructures.CommonListStruct>();
			mPageContentArray.append(i, eachItem);
		}

		mPagerAdapter = new CustomPagerAdapter(this, mPageContentArray,
				slidelayout, titleRes);

		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(1);
		mTabStrip.setViewPager(mPager);

		mPageList = new ArrayList<Integer>();

		// Cache slot is the page index plus 6, so the game page uses slot 7; switchToMode gets the
		// same value as mode + 6 - 1.
		setCacheMode(mPager.getCurrentItem() + 6);

		for (int i = 0; i < slidelayout.length; i++) {
			mPageList.add(1);
			mPagerAdapter.getListViewByIndex(i).setHeaderDividersEnabled(true);
			mPagerAdapter.getListViewByIndex(i).SetOnRefreshListener(mListener);
		}
		setCurrentList(mPageContentArray.get(mCurMode - 1));

		setListAdapter(mPagerAdapter.getListAdapterByIndex(mCurMode - 1));

		// Index 1 is the starting game page, equal to mCurMode - 1 at this point.
		mPagerAdapter.getListViewByIndex(1).setRecyclerListener(
				mPagerAdapter.getListAdapterByIndex(mCurMode - 1));

		getSlidingMenu().setTouchModeAbove(0);

		mTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			public void onPageSelected(int pos) {
				// Only the first page sets touch mode 1 on the sliding menu; every other page uses
				// 0, the value onCreate sets for the starting page.
				switch (pos) {
				case 0:
					getSlidingMenu().setTouchModeAbove(1);
					break;
				default:
					getSlidingMenu().setTouchModeAbove(0);
				}

				// Pages are 0-based and modes 1-based, hence pos + 1. The switch runs 100 ms
				// later, using the network state read at that moment.
				final int index = pos + 1;
				mTabStrip.postDelayed(new Runnable() {
					@Override
					public void run() {
						boolean bOffline = !Utils
								.isNetworkConnected(getApplicationContext());
						switchToMode(index, bOffline);
					}
				}, 100);
			}

			public void onPageScrollStateChanged(int state) {

			}

		});

		String url = genRequestUrl(mUrls[mCurMode - 1], getParameterMap());

		mHasCache = hasCacheData(mPager.getCurrentItem() + 6);
		// When offline with no cache, the retry parameters are stored and the offline view
		// replaces the list. onCreate then returns without setting the current flag or starting a
		// load.
		if (!Utils.isNetworkConnected(getApplicationContext())) {
			setNetworkRefreashParameters(new TopDataLoader(), url);
			if (mPagerAdapter != null && !mHasCache)
			{
				mPagerAdapter.getViewByIndex(mPager.getCurrentItem())
						.findViewById(R.id.offline).setVisibility(View.VISIBLE);
				mPagerAdapter.getViewByIndex(mPager.getCurrentItem())
						.findViewById(R.id.app_list).setVisibility(View.GONE);
				return;
			}
		}

		// With a cache, stored rows fill the list first and the load below refreshes them; without
		// one, a progress view waits for the load.
		if (!mHasCache) {
			showProgressView();
		} else {
			getListCache(this.getApplicationContext(), getCacheMode(),
					mPageContentArray.get(mCurMode - 1));
			mPagerAdapter.getViewByIndex(mPager.getCurrentItem())
					.findViewById(R.id.offline).setVisibility(View.GONE);
			mPagerAdapter.getViewByIndex(mPager.getCurrentItem())
					.findViewById(R.id.app_list).setVisibility(View.VISIBLE);
		}

		// Records the starting mode in the flag that switchToMode checks before it loads a page.
		initCurrentFlag(mPager.getCurrentItem() + 1);
		runAsyncTask(mCurLoader = new TopDataLoader(), url, false);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) stops a pending onPostExecute from touching views of the destroyed
		// activity.
		if (mCurLoader != null
				&& mCurLoader.getStatus() == AsyncTask.Status.RUNNING) {
			mCurLoader.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Any exception from the superclass restore is caught and ignored.
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {
		}
	}

	/**
	 * TOP_NONE takes ordinal 0, so TOP_APP, TOP_GAME and TOP_FAST get 1, 2 and 3, the mode values
	 * used throughout.
	 */
	private static enum TOP_MODE {
		TOP_NONE, TOP_APP, TOP_GAME, TOP_FAST, TOP_MAX
	};

	/**
	 * Loads one page of a ranking off the UI thread. It reads mCurMode only when the load
	 * finishes, so results land in whichever page is active then.
	 */
	class TopDataLoader extends AsyncDataLoader {
		@Override
		protected String doInBackground(String... params) {
			getInstalledUserApps();

			// params[0] is the full URL from genRequestUrl, including the query built by
			// getParameterMap.
			return new ArchiveMonitorNetworkUtil().performRequest(params[0],
					null);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty body or the literal "null" counts as a failed request. A failed first-page
			// load shows the error view only when there is no cache; otherwise cached rows stay
			// visible. A failed load-more only ends the footer, with state 1.
			if (TextUtils.isEmpty(result) || result.equals("null")) {
				mPagerAdapter.getListViewByIndex(mCurMode - 1).onRefreshError();
				if (!isLoadMore()) {
					if (!mHasCache)
						dataExceptionProcess();
					else {
						mPagerAdapter.getListViewByIndex(mCurMode - 1)
								.setVisibility(View.VISIBLE);
						mPagerAdapter.getListAdapterByIndex(mCurMode - 1)
								.notifyDataSetChanged();
					}
					mPagerAdapter.getListViewByIndex(mCurMode - 1)
							.onRefreshComplete(0);
				} else
					mPagerAdapter.getListViewByIndex(mCurMode - 1)
							.onRefreshComplete(1);

				return;
			}

			boolean bChidEcode = false;
			try {
				boolean bNoUpdate = false;

				JSONObject ja = new JSONObject(result);
				// A missing error field reads as 0, which is treated as success.
				int code = ja.optInt("error");

				// 304: nothing changed since "lasttime"
				if (code == 304) {
					bNoUpdate = true;
				} else if (code != 0) {
					bChidEcode = true;
				}

				// A success reply without a list is an error only for a first-page load; a
				// load-more reply without a list adds no rows.
				if (!bChidEcode && !bNoUpdate && !ja.has("list")
						&& !isLoadMore())
					bChidEcode = true;

				if (!bChidEcode) {
					dismissDialog();

					boolean bKeepOffset = false;

					mUpdateTimeArray[mCurMode - 1] = ja
							.optLong("lasttime");

					// A 304 on a first-page load keeps the existing rows and derives the counter
					// from them: 45 rows with a page size of 20 gives 45 / 20 + 1 = 3.
					if (bNoUpdate && !isLoadMore()) {
						int hisNum = mPageContentArray.get(mCurMode - 1).size();
						mPageList.set(mCurMode - 1,
								(hisNum / getPageSize()) + 1);
						bKeepOffset = true;

					} else if (!isLoadMore())
					{
						// A new first page replaces the list and is written to this mode's cache
						// slot. Load-more rows are only appended, never cached.
						mPageContentArray.get(mCurMode - 1).clear();

						if (mPageContentArray.get(mCurMode - 1) != null) {
							mPageContentArray.get(mCurMode - 1).clear();
						}

						parseCommonData(ja);
						saveListCache(getApplicationContext(), getCacheMode(),
								mPageContentArray.get(mCurMode - 1));

					} else {
						parseCommonData(ja);
					}


					mPagerAdapter.notifyDataSetChanged();


					// Otherwise the counter follows the server's page field, raised to 1 when that
					// field is missing or below 1.
					if (!bKeepOffset) {
						mPageList.set(mCurMode - 1,
								ja.optInt("page") < 1 ? 1 : ja
										.optInt("page"));
					}
					// State 1 closes a load-more and 0 a pull refresh, matching the listener's
					// type values.
					mPagerAdapter.getListViewByIndex(mCurMode - 1)
							.onRefreshComplete(isLoadMore() ? 1 : 0);
					mPagerAdapter.getListViewByIndex(mCurMode - 1).setVisibility(
							View.VISIBLE);
					mPagerAdapter.getListAdapterByIndex(mCurMode - 1).notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure is handled like an error code and ends in dataExceptionProcess.
				bChidEcode = true;
			}

			if (bChidEcode) {
				dataExceptionProcess();
			}
		}
	}

	/**
	 * Appends each entry of the list array, built by getCommonData with the current mode and
	 * mAppMap, to the active page's list. A failure partway keeps the rows added before it and is
	 * only logged.
	 */
	private void parseCommonData(JSONObject ja) {
		try {
			JSONArray dsList = ja.getJSONArray("list");
			if (dsList != null && dsList.length() > 0) {
				int len = dsList.length();
				for (int i = 0; i < len; i++) {
					CommonDataStructures.CommonListStruct item = CommonListActivity.getCommonData(
							getApplicationContext(),
							(JSONObject) dsList.get(i), mCurMode, mAppMap);
					if(mPageContentArray.get(mCurMode - 1) != null){
						mPageContentArray.get(mCurMode - 1).add(item);
					}
					
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fast risers is the only mode that sends a type, and it sends 6 rather than its mode value 3.
	 * Each call clears mIsPullRefresh, so only the first URL built after a pull gesture carries
	 * page 1 and lasttime.
	 */
	private Map<String, Object> getParameterMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		int type = mCurMode;
		if (mCurMode == TOP_MODE.TOP_FAST.ordinal())
			type = 6;
		if (mCurMode == TOP_MODE.TOP_FAST.ordinal()) {
			map.put("type", type);
		}

		if (mIsPullRefresh) {
			map.put("page", 1);
			map.put("lasttime", mUpdateTimeArray[mCurMode - 1]);
			mIsPullRefresh = false;
		} else {
			map.put("page", mPageList.get(mCurMode - 1));
		}

		map.put("pagesize", getPageSize());

		return map;
	}

	/**
	 * Stores a loader and URL for the retry action, then swaps the active page's list for the
	 * offline view.
	 */
	private void dataExceptionProcess() {
		dismissDialog();

		setNetworkRefreashParameters(new TopDataLoader(), genRequestUrl(
				mUrls[mCurMode - 1], getParameterMap()));
		showNetworkRefreshView();
	}

	/**
	 * pos is a 1-based mode. Its list and adapter become the current ones, and the flag check then
	 * decides whether this mode still needs its first load.
	 */
	private void switchToMode(int pos, boolean isOffline) {
		mCurMode = pos;
		setMode(null, pos);

		setCacheMode(pos + 6 - 1);
		setCurrentList(mPageContentArray.get(mCurMode - 1));

		setListAdapter(mPagerAdapter.getListAdapterByIndex(mCurMode - 1));

		mPagerAdapter.getListViewByIndex(mCurMode - 1).setRecyclerListener(
				mPagerAdapter.getListAdapterByIndex(mCurMode - 1));

		mHasCache = hasCacheData(pos + 6 - 1);

		// If the mode's flag bit is not set, the page scrolls to the top, loads from cache if
		// present and starts a fresh request. updateCurrentFlag runs only when no loader was
		// running; a running loader is cancelled instead.
		if ((getCurrentFlag() & (getModeFlag(pos))) != getModeFlag(pos)) {
			if (mPagerAdapter != null
					&& mPagerAdapter.getListViewByIndex(mCurMode - 1) != null)
			{
				mPagerAdapter.getListViewByIndex(mCurMode - 1)
						.setSelectionAfterHeaderView();
			}

			setNetworkRefreashParameters(new TopDataLoader(), genRequestUrl(
					mUrls[mCurMode - 1], getParameterMap()));

			boolean hasCache = hasCacheData(getCacheMode());

			if (isOffline && !hasCache) {
				showNetworkRefreshView();
				return;
			}

			if (mCurLoader != null
					&& mCurLoader.getStatus() == AsyncTask.Status.RUNNING) {
				mCurLoader.cancel(true);
			} else {
				updateCurrentFlag(pos);
			}

			if (!hasCache) {
				showProgressView();
			} else {
				getListCache(this.getApplicationContext(), getCacheMode(),
						mPageContentArray.get(mCurMode - 1));
				mPagerAdapter.getViewByIndex(mPager.getCurrentItem())
						.findViewById(R.id.offline).setVisibility(View.GONE);
				mPagerAdapter.getViewByIndex(mPager.getCurrentItem())
						.findViewById(R.id.app_list).setVisibility(View.VISIBLE);
			}

			runAsyncTask(mCurLoader = new TopDataLoader(),
					genRequestUrl(mUrls[mCurMode - 1], getParameterMap()),
					false);

			// Stamps this mode's load time under the same TOP_URL key that refreshData checks.
			MarketSharedPreferrence.getInstance(this).saveLongConfig(
					"TOP_URL" + mCurMode, System.currentTimeMillis());

		} else {
			// If the mode is already loaded, only an empty page while offline shows the offline
			// view; the retry parameters are refreshed in both cases.
			if (isOffline)
			{
				if (mPageContentArray.get(mCurMode - 1) != null
						&& mPageContentArray.get(mCurMode - 1).size() == 0) {
					showNetworkRefreshView();
				}
			}
			setNetworkRefreashParameters(new TopDataLoader(), genRequestUrl(
					mUrls[mCurMode - 1], getParameterMap()));
		}
	}

	/**
	 * Only the page at index mCurMode - 1 switches to the offline view.
	 */
	private void showNetworkRefreshView() {
		if (mPagerAdapter != null) {
			for (int i = 0; i < mPagerAdapter.getCount(); i++) {
				if (i + 1 == mCurMode) {
					mPagerAdapter.getViewByIndex(i).findViewById(R.id.offline)
							.setVisibility(View.VISIBLE);
					mPagerAdapter.getViewByIndex(i).findViewById(R.id.app_list)
							.setVisibility(View.GONE);
					return;
				}
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		CocoData.onViewEnd(TAG);
		CocoData.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onEvent(this, "tab_top", "tab_top");
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		CocoData.onEvent(this, "tab_top", "tab_top");
		CocoData.onViewBegin(TAG);
		CocoData.onResume(this);

		refreshData();
	}

	/**
	 * The first resume is skipped because onCreate already started a load. Later resumes reload
	 * the active page only when Utils.needRefresh reports its TOP_URL key as stale. The time stamp
	 * is saved after the first resume and after each reload.
	 */
	private void refreshData() {
		String key = "TOP_URL" + mCurMode;
		if (!isFirstLoad) {
			if (!Utils.needRefresh(this, key))
				return;

			PBLog.e(TAG, "do refresh");

			for (int i = 0; i < mPagerAdapter.getCount(); i++) {
				View lv = mPagerAdapter.getListViewByIndex(i);
				if (lv != null)
					((CustomAppListView) lv).scrollToTop();
			}

			// Resetting the counter and clearing the rows before the URL is built makes the
			// request start again at page 1.
			mPageList.set(mCurMode - 1, 1);
			mPageContentArray.get(mCurMode - 1).clear();
			setNetworkRefreashParameters(new TopDataLoader(), genRequestUrl(
					mUrls[mCurMode - 1], getParameterMap()));
			onNetworkRefresh(null);

		} else {
			PBLog.e(TAG, "isFirstLoad = false");
			isFirstLoad = false;
		}

		MarketSharedPreferrence.getInstance(this).saveLongConfig(key,
				System.currentTimeMillis());
	}

}
