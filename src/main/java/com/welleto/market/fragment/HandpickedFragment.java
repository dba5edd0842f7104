/*
 * Home page of hand-picked apps. Creating the view starts two independent requests, one for
 * home-page app info and one for the special banner list. Their replies fill two app tiles, a
 * horizontal game strip and an auto-scrolling banner. Banner scrolling starts on resume and when
 * the page becomes visible, and stops on pause and when the page is hidden. A receiver registered
 * in onActivityCreated and unregistered in onDestroy redraws the tiles from the stored app info
 * whenever a download-status broadcast arrives.
 */
package com.welleto.market.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.welleto.market.CommonListActivity;
import com.welleto.market.MarketApplication;
import com.welleto.market.api.BaseApi;
import com.welleto.market.api.FetchAppApi;
import com.welleto.market.gson.objects.HomePageAppInfo;
import com.welleto.market.gson.objects.SpecialAppRsp;
import com.welleto.market.gson.objects.SpecialAppWarp;
import com.welleto.market.util.ImageUtil;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.VolleyImageLoader;
import com.welleto.market.view.CustomViewPagerProxy;
import com.welleto.market.view.HandpickedView;
import com.cyledor.android.stats.CocoData;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HandpickedFragment extends Fragment implements View.OnClickListener {

	private CustomSpecialView mSpecialView;


	private View mOfflineView;

	private TextView mCocoplayTitle;
	private TextView mCocoplayDesc; 

	private HandpickedView mItemView1;
	private HandpickedView mItemView2;
	private CustomViewPagerProxy mPagerProxy; 

	private View mCocoMore;

	private ViewPager mParentPager;

	private View mReloadBtn;

	/**
	 * Shared between the banner reply and the banner view, and refilled in place on every reply.
	 */
	private List<SpecialAppRsp.SpecialAppInfor> mSpecialList = new ArrayList<SpecialAppRsp.SpecialAppInfor>();

	/**
	 * The last non-null app-info reply. It stays null until the first success, and while it is
	 * null an error shows the offline view.
	 */
	private HomePageAppInfo mAppInfo;

	private FetchAppApi mApi = FetchAppApi.getInstance();

	public void setParentViewPager(ViewPager pager){
		this.mParentPager = pager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Paired with unregisterReceiver in onDestroy.
		registerDownloadManagementReceiver();
		// The page shown first gets its visible hint before its view exists; applied again now
		// that the banner view is there, so the banner knows the pager and the activity.
		if (getUserVisibleHint()) {
			setUserVisibleHint(true);
		}
	}

	private void runCocosGame(){
		// Reads the package name, the background URI and the orientation from the launching
		// intent; the orientation defaults to 1 when absent.
		String pname = getActivity().getIntent().getStringExtra("cocopackname");
		String bgDrawable = getActivity().getIntent().getStringExtra("bgDrawable"); 
		int orientation = getActivity().getIntent().getIntExtra("gameOrientation", 1);

		if(!TextUtils.isEmpty(pname)){
			String fileName = ""; 
			if(!TextUtils.isEmpty(bgDrawable)){
				Uri uri = Uri.parse(bgDrawable);
				// The cache file name is the decoded last path segment of the background URI; it
				// stays an empty string when no URI was passed.
				String name = uri.getLastPathSegment();
				fileName = Uri.decode(name);
			}

			Bitmap bm = ImageUtil.getCacheBitmap(fileName);
			Drawable background = null;
			if(bm == null){
				// Orientation 0 picks the landscape default; any other value, including the
				// default 1, picks portrait. The defaults are used only when no cached bitmap
				// exists.
				if(orientation == 0){
					background = getResources().getDrawable(R.drawable.bg_default_landscape);
				}else{
					background = getResources().getDrawable(R.drawable.bg_default_portrait);
				}
			}else{
				background = new BitmapDrawable(bm);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page start here is paired with the page end in onPause.
		MobclickAgent.onEvent(getActivity(), "home_fragment", "home_fragment"); 
		MobclickAgent.onPageStart("home_fragment");
		CocoData.onEvent(getActivity(), "home_fragment");//activity name
		CocoData.onViewBegin("home_fragment"); 
		//重启自动滚动
		if(mSpecialView != null){
			mSpecialView.autoScroll();
		}
		//刷新View
		refreshAppInfoView();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mSpecialView != null){
			mSpecialView.stopAutoScroll();
		}
		MobclickAgent.onPageEnd("home_fragment");
		CocoData.onViewEnd("home_fragment");
	}

	private void refreshAppInfoView(){
		// Tile 1 needs at least one list entry and tile 2 at least two; with a single entry, tile
		// 2 keeps whatever it showed before.
		if(mAppInfo != null && mAppInfo.applylist != null){
			//刷新应用列表
			if(mAppInfo.applylist.size() >= 1){
				mItemView1.setData(mAppInfo.applylist.get(0));
			}
			if(mAppInfo.applylist.size() >= 2){
				mItemView2.setData(mAppInfo.applylist.get(1));
			}
			//刷新coco栏目
			if(mAppInfo.cocoinfo != null){
				mCocoplayTitle.setText(mAppInfo.cocoinfo.title);
				mCocoplayDesc.setText(mAppInfo.cocoinfo.descs);
				CocoPlayAdapter adapter  = new CocoPlayAdapter(mAppInfo.cocoinfo.cocolist, getActivity());
				mPagerProxy.setParentViewPager(mParentPager);
				mPagerProxy.setAdapter(adapter);
				// The More button's tag holds the section title, which onClick reads back to title
				// the detail screen.
				mCocoMore.setTag(mAppInfo.cocoinfo.title);
			}
		}
	}

	//刷新SpecialView
	private void refreshAutoSwitchView(){
		// Rebuilds the banner from the current list size and items, then restarts scrolling.
		mSpecialView.initSpecialPagerView(mSpecialList.size(), VolleyImageLoader.getVolleyImageLoader(getActivity()), mSpecialList);
		mSpecialView.autoScroll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mStatusReceiver); 
		((MarketApplication)getActivity().getApplication()).getRequestQueue().cancelAll(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.handpicked, null);
		initWidgets(root);
		return root;
	}

	private void initWidgets(View root){ 
		mSpecialView = (CustomSpecialView) root.findViewById(R.id.auto_switch_image);
		mOfflineView = root.findViewById(R.id.offline);
		mCocoplayTitle = (TextView) root.findViewById(R.id.coco_title);
		mCocoplayDesc = (TextView) root.findViewById(R.id.coco_summary);
		mItemView1  = (HandpickedView) root.findViewById(R.id.handpicked_grid_1);
		mItemView2  = (HandpickedView) root.findViewById(R.id.handpicked_grid_2);
		mPagerProxy =  (CustomViewPagerProxy) root.findViewById(R.id.view_pager_proxy);
		mCocoMore = root.findViewById(R.id.coco_more);
		mReloadBtn = root.findViewById(R.id.btn_reload);
		mCocoMore.setOnClickListener(this);
		mReloadBtn.setOnClickListener(this); 
		// Runs on every view creation, so each new view refetches both data sets.
		loadListData();
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser){//可见
			// The hint can arrive before the view exists, which is why mSpecialView is
			// null-checked.
			if(mSpecialView != null){
				mSpecialView.setAttachedActivity(getActivity());
				boolean isFromNotification = ((CommonListActivity)getActivity()).isFromNotification();
				mSpecialView.setIsFromNotification(isFromNotification);
				mSpecialView.setParentView(mParentPager, null);
				mSpecialView.autoScroll();
			}
		}else{//不可见
			if(mSpecialView != null){
				mSpecialView.stopAutoScroll();
			}
		}
	}

	private void loadListData(){
		((CommonListActivity)getActivity()).showProgressView();
		mApi.fetchHomePageApp(new AppInfoResponseListener());
		// The two requests finish in no fixed order; each listener updates only its own part of
		// the page.
		mApi.fetchSpecialApp(new SpecialAppResponseListener());
	}


	//注册广播
	private void registerDownloadManagementReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welleto.action.downloadstatus.update");
		getActivity().registerReceiver(mStatusReceiver, intentFilter);
	}

	private BroadcastReceiver mStatusReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws from the stored mAppInfo without fetching again.
			refreshAppInfoView();
		}
	};


	private class SpecialAppResponseListener implements BaseApi.ResponseListener<SpecialAppWarp>{

		@Override
		public void onResponse(SpecialAppWarp response) { 
			// Replaces the existing list rather than appending to it.
			mSpecialList.clear();
			mSpecialList.addAll(response.list);
			refreshAutoSwitchView();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			PBLog.d("fetch Special app error "+error.getMessage());
		}

	}

	private class AppInfoResponseListener implements BaseApi.ResponseListener<HomePageAppInfo>{

		@Override
		public void onResponse(HomePageAppInfo warp) {
			((FragmentHomePage)getActivity()).dismissDialog();
			// A null reply goes down the error path, so the offline rule applies to it.
			if(warp == null){
				onErrorResponse(new VolleyError());
			}else{
				mAppInfo = warp;
				mOfflineView.setVisibility(View.GONE);
				refreshAppInfoView();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			PBLog.d("fetch appInfo error "+error.getMessage());
			((FragmentHomePage)getActivity()).dismissDialog();
			// After one success, later errors leave the old content on screen.
			if(mAppInfo == null){
				mOfflineView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v == mCocoMore){
			// The tag set in refreshAppInfoView; it is null if the game section never loaded.
			String title = (String) mCocoMore.getTag();
			Intent intent = new Intent(getActivity(), CategoryDetail.class);
			intent.putExtra("n", title);
			intent.putExtra("url", "http://api.appstore.example/api/cocolist/");
			startActivity(intent);
		}else if(v == mReloadBtn){
			// Repeats both fetches and shows the progress view again.
			loadListData();
		}
	} 

}
