/*
 * Shows the app list of one sub-category, driven by the launching intent's id, subtype, n and url
 * extras. Pages are fetched through the inherited runAsyncTask with a CategoryDetailLoader that
 * fills mCategoryDetailList, the same list registered with setCurrentList and scanned by the
 * status callback. getUrl builds each request URL and, through genParamUrl, consumes the
 * mIsPullRefresh flag that the refresh listener sets, so a pull-to-refresh asks for page 1 while
 * other loads ask for the inherited current page. The offline view replaces the list when there is
 * no network at start or when a load leaves the adapter empty.
 */
package com.welleto.market.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welleto.market.CommonListActivity1;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.CustomAppListView;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.Utils;
import com.cyledor.android.stats.CocoData;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryDetail extends CommonListActivity1 {
	
	private static final String TAG = CategoryDetail.class.getSimpleName();
	
	/** 是否下拉刷新*/
	private boolean mIsPullRefresh = false;

	private RelativeLayout mOfflineView;
	
	private TextView mTitle;
	/**
	 * Both ids default to 1 here, but onCreate overwrites them from the intent, with 0 when an
	 * extra is absent.
	 */
	private int mCategoryId = 1; //父分类ID
	private int mSubId = 1; //子分类ID
	
	
	private List<CommonDataStructures.CommonListStruct> mCategoryDetailList = new ArrayList<CommonDataStructures.CommonListStruct>();

    private CustomAppListView.OnRefreshListener mListener = new CustomAppListView.OnRefreshListener() {

		@Override 
		public void onRefresh(int state) {
			// State 1 loads with the third argument true and the current page; any other state
			// first sets mIsPullRefresh, which must happen before getUrl runs so that genParamUrl
			// sends page 1.
			if (state == 1) {
				runAsyncTask(new CategoryDetailLoader(mCategoryDetailList), getUrl(), true);
			} else {
				mIsPullRefresh = true;
				runAsyncTask(new CategoryDetailLoader(mCategoryDetailList), getUrl(), false);
			}
		}
	};
    
    private OnReceiveUpdateBroadcast mCallback = new OnReceiveUpdateBroadcast(){

		@Override
		public void updateStatus(int appId, int status, String packageName) {
			// Without a list or an adapter there is nothing to redraw, so the update is dropped.
			if (mCategoryDetailList == null || mCommonListAdapter == null) {
				return;
			}
			for (CommonDataStructures.CommonListStruct e : mCategoryDetailList) {
				// An item matches on its id or its package name, and only the first match is
				// changed; status 7 only redraws progress and does not overwrite the stored
				// status.
				if (e.mId == appId || e.mPackageName.equals(packageName)) {
					if (status == 7) {
						mCommonListAdapter.refreshProgress();
						return;
					}
					e.mStatus = status;
					mCommonListAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
		
	};
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_detail1);
		Intent intent = getIntent();
		mCategoryId = intent.getIntExtra("id", 0);
		mSubId = intent.getIntExtra("subtype", 0);
		setMode(mCommonListAdapter, -mSubId); // 每个子分类都是一个单独的mode，mode用负的子分类id表示
		setCategoryName("fl", mSubId);
		mTitle = (TextView)findViewById(R.id.category_title);
		mTitle.setText(intent.getStringExtra("n"));
		setListRefreshListener(mListener);
        setCurrentList(mCategoryDetailList);
        setUpdateBroadcastCallBack(mCallback);
        showRefreshView(R.layout.category_detail1, false);
        initSlidingMenu();
        mOfflineView = (RelativeLayout) findViewById(R.id.offline);
		if (!Utils.isNetworkConnected(getApplicationContext())) {
			mListView.setVisibility(View.GONE);
			mOfflineView.setVisibility(View.VISIBLE);
			// Offline at start, no request runs; the loader and URL go to
			// setNetworkRefreashParameters instead, and building that URL already consumes the
			// page parameters.
			setNetworkRefreashParameters(new CategoryDetailLoader(mCategoryDetailList), getUrl());
		} else {
			showProgressView();
			runAsyncTask(new CategoryDetailLoader(mCategoryDetailList), getUrl(), false);
		}
	}
	
	/**
	 * A url extra is used as given with paging, common parameters and rnd appended; without it the
	 * URL is built from the category ids. Each call runs genParamUrl, which clears a pending
	 * pull-refresh flag, so call it once per request.
	 */
	private String getUrl() {
		String url = getIntent().getStringExtra("url");
		
		if (TextUtils.isEmpty(url)) {
			url = genApplistReqUrl(mCategoryId, mSubId);
		} else {
			// 补充分页和公共参数
			StringBuilder builder = new StringBuilder();
			builder.append(url).append(genParamUrl());
			url = builder.toString();
			Log.d("url", " request url " + url);
		}
		
		return url;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// These end and pause calls pair with the start and resume calls in onResume under the
		// same TAG.
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		CocoData.onPause(this);
		CocoData.onViewEnd(TAG);
	}
	
	@Override
	protected void onResume() {
	   super.onResume();
	   MobclickAgent.onPageStart(TAG); //统计页面
	   MobclickAgent.onResume(this);
	   CocoData.onResume(this);
	   CocoData.onViewBegin(TAG);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processResult = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is routed to onBackClick and reported as handled, so the default key handling
			// never sees it.
			onBackClick(null);
			processResult = true;
		} else {
			processResult = super.onKeyDown(keyCode, event);
		}
		return processResult;
	}
	
	class CategoryDetailLoader extends AsyncDataLoader {

		public CategoryDetailLoader(List<CommonDataStructures.CommonListStruct> values) {
			super(values);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty adapter after a load shows the offline view, so an empty category looks the
			// same as having no network.
			if (mCommonListAdapter != null && mCommonListAdapter.getCount() == 0) {
				mListView.setVisibility(View.GONE);
				mOfflineView.setVisibility(View.VISIBLE);
			} else {
				mListView.setVisibility(View.VISIBLE);
				mOfflineView.setVisibility(View.GONE);
			}
		}
		
	}
	
    /**
     * Every parameter is appended with a leading ampersand, then replaceFirst turns the first one
     * into a question mark. For category 3 and sub-category 12 the URL starts with
     * getcategoryapplist/?category=3&subcategory=12, or with the two swapped, since HashMap
     * iteration order is not fixed.
     */
    private String genApplistReqUrl(int categoryId, int subcategoryId) {
		StringBuilder builder = new StringBuilder();
		builder.append("http://api.appstore.example/v1/getcategoryapplist/");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("category", categoryId);
		params.put("subcategory", subcategoryId);
		
		for (String key : params.keySet()) {
			builder.append("&").append(key).append("=").append(params.get(key));
		}
		builder.append(genParamUrl());
		String url = builder.toString().replaceFirst("&", "?");
		Log.d("url", "request url " + url);
		return url;
	}
	
	private String genParamUrl() {
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuilder builder = new StringBuilder();
		// A pull-to-refresh asks for page 1 once and clears the flag, so the next request goes
		// back to the inherited page number.
		if (!mIsPullRefresh) {
			params.put("page", getPage());
		} else {
			mIsPullRefresh = false;
			params.put("page", 1);
		}
		params.put("pagesize", getPageSize());
		for (String key : params.keySet()) {
			builder.append("&").append(key).append("=").append(params.get(key));
		}
		builder.append(EnvironmentUtil.mCommonParams);
		// The current time in milliseconds makes every generated URL differ, even for the same
		// page.
		builder.append("&").append("rnd").append("=").append(System.currentTimeMillis());
		Log.d("url", "param  = " + builder.toString());
		return builder.toString();
	}
	
	
	
}
