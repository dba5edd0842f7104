/*
 * Builds the top-tab pager for one bottom tab. onCreateView wires the widgets and asks for the tab
 * list from cache. Each cache reply, whether success or error, chains a network request, so a
 * start loads data at most twice. A non-empty reply rebuilds the pager with one ContainerFragment
 * per tab, and the tab marked by FrameData.index receives the already-fetched data. The sliding
 * menu's touch mode follows whether page 0 is current, both when the pager is built and on every
 * page change.
 */
package com.welleto.market.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.welleto.market.PagerSlidingTabStrip;
import com.welleto.market.api.BaseApi;
import com.welleto.market.api.FetchAppApi;
import com.welleto.market.data.FrameData;
import com.welleto.market.data.TabInfo;
import com.welleto.market.view.EmptyView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.shenyingyong.market.R;

import java.util.ArrayList;
import java.util.List;

public class FrameFragment extends Fragment implements  ViewPager.OnPageChangeListener{

	private ViewPager mViewPager;

	private HomePagerAdapter mAdapter;

	private EmptyView mEmptyView;
    //主界面点击底部Tab 对应ID
	private int mTabId;
    
	private FrameData mData;


	private PagerSlidingTabStrip mTabStrip;


	private SlidingMenu mMenu;

	private FetchAppApi mApi = FetchAppApi.getInstance();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the saved state when restoring and the creation arguments otherwise;
		// onSaveInstanceState copies the arguments into the saved bundle so the bottom-tab ID
		// survives recreation. If both are null, mTabId keeps its default of 0.
		Bundle bundle = getArguments(savedInstanceState);
		if(bundle != null){
			mTabId = bundle.getInt(ContainerFragment.EXTRA_BOTTOM_TAB_ID, -1);
		}
	}

	private Bundle getArguments(Bundle bundle){
		return bundle == null ? getArguments() : bundle;
	}

	public void setSlidingMenu(SlidingMenu menu){
		this.mMenu = menu;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_fragme, null);
		initWidgets(root);
		loadTopTabFromCache();//刷新数据
		return root;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser); 
	}

	private void loadTopTabFromCache(){
		// The empty view goes to state 0 before loading; initContent later switches it to 2, and a
		// network stage that ends with nothing shown switches it to 1.
		mEmptyView.switchEmptyView(0);
		mApi.fetchTopTabFromCache(mTabId, new FrameDataCacheResultListener(false));
	}

	private void loadTopTabFromNet(){ 
		mApi.fetchTopTabFromNet(mTabId, new FrameDataCacheResultListener(true));
	}

	private void initContent(FrameData data){
		mData  = data;
		initTab(data.infos);
		mEmptyView.switchEmptyView(2);
	}

	private void initTab(List<TabInfo> infos){

		// A reply with no tabs leaves the previous pager untouched, although initContent still
		// sets the empty view to state 2.
		if(infos == null || infos.size() == 0){
			return;
		}

		String[] pageTitle = new String[infos.size()];
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		int tindex = 0;
		for(int i = 0;i<infos.size();i++){
			Bundle bundle = new Bundle();
			bundle.putInt(ContainerFragment.EXTRA_BOTTOM_TAB_ID, mTabId);

			ContainerFragment fragment = new ContainerFragment();
			
			// Only the tab whose position equals mData.index gets the prefetched data and the
			// is-index flag. With index 2 of 4 tabs, tab 2 starts from that data and becomes the
			// current item; if no position matches, tindex stays 0.
			if(mData.index == i){//传递首次请求数据
				tindex = i;
				bundle.putSerializable(ContainerFragment.EXTRA_DATA, mData);
			}

			bundle.putInt(ContainerFragment.EXTRA_TOP_TAB_ID, infos.get(i).id);
			bundle.putBoolean(ContainerFragment.EXTRA_IS_INDEX, mData.index == i);

			fragment.setArguments(bundle);
			fragments.add(fragment);

			pageTitle[i] = infos.get(i).categoryName;
		}

		mAdapter = new HomePagerAdapter(getChildFragmentManager(), getActivity(), fragments, pageTitle);

		// Setting the offscreen limit to the tab count keeps every tab's fragment alive instead of
		// recreating it on each swipe.
		mViewPager.setOffscreenPageLimit(infos.size());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(tindex);
		mTabStrip.setViewPager(mViewPager);
		
		if(mAdapter.getCount() == 1){
			mTabStrip.setVisibility(View.GONE);
		}else{
			mTabStrip.setVisibility(View.VISIBLE);
		}

		if(mMenu != null){
			// Same rule as onPageSelected and refreshSlidingMenu: touch mode 1 while the first
			// page is current, 0 otherwise.
			if(tindex == 0){
				mMenu.setTouchModeAbove(1);
			}else{
				mMenu.setTouchModeAbove(0);
			}
		}
	}

	private void initWidgets(View root){
		mEmptyView = (EmptyView) root.findViewById(R.id.empty_view);
		mEmptyView.setOnReloadDataListener(new ReloadDataListener());
		mViewPager = (ViewPager) root.findViewById(R.id.view_pager);
		mTabStrip = (PagerSlidingTabStrip) root.findViewById(R.id.home_slide_tip);
		mTabStrip.setNewColor(true);
		mTabStrip.setOnPageChangeListener(this);
		mTabStrip.disableEqualWeight();
	}


	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int position, float arg1, int arg2) {

	}


	/**
	 * Starts true and is cleared only by refresh().
	 */
	private boolean isNeedRefresh = true;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putAll(getArguments());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPageSelected(int pos) {
		if(mMenu != null){
			switch (pos) {
			case 0:
				mMenu.setTouchModeAbove(1);
				break;
			default:
				mMenu.setTouchModeAbove(0);
			}
		}
	}

	public void refresh(){
		loadTopTabFromNet();
		isNeedRefresh = false;
	}

	public void refreshSlidingMenu(){
		if(mMenu != null && mViewPager != null){
			if(mViewPager.getCurrentItem() == 0){
				mMenu.setTouchModeAbove(1);
			}else{
				mMenu.setTouchModeAbove(0);
			}
		}
	}

	public boolean isNeedRefresh(){
		return isNeedRefresh;
	}


	private class FrameDataCacheResultListener implements BaseApi.ResponseListener<FrameData>{

		/**
		 * False for the cache stage and true for the network stage; the flag decides whether to
		 * chain a network load or to settle the empty view.
		 */
		private final boolean isFromNet;

		public FrameDataCacheResultListener(boolean isFromNet){
			this.isFromNet = isFromNet;
		}

		@Override
		public void onResponse(FrameData response) {
			// Skips the rebuild when the fragment has no activity, and also for null or empty
			// replies.
			if(response != null && !response.isEmpty() && getActivity() != null){
				initContent(response);
			}

			// The cache stage always moves on to the network, whatever it returned.
			if(!isFromNet){
				loadTopTabFromNet();
			}

			if(isFromNet){
				// State 1 is shown only when the network stage ends and neither the cache nor the
				// network produced any content.
				if(mData == null || mData.isEmpty()){
					mEmptyView.switchEmptyView(1);
				}
			}

		}

		@Override
		public void onErrorResponse(VolleyError error) {

			// Same chaining as onResponse, but nothing is rebuilt.
			if(!isFromNet){
				loadTopTabFromNet();
			}

			if(isFromNet){
				if(mData == null || mData.isEmpty()){
					mEmptyView.switchEmptyView(1);
				}
			}

		}

	}

	private class ReloadDataListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Reloading skips the cache and goes straight to the network.
			mEmptyView.switchEmptyView(0);
			loadTopTabFromNet();
		}

	}

}
