/*
 * Shows two grids of subcategories, taken from the first and second entries of a category list
 * that is fetched with Volley and cached as raw JSON for offline use. onCreate builds both
 * adapters around mAppList and mGameList, and onActivityCreated binds the grids and finds the
 * normal and offline views. onResume and setUserVisibleHint then call loadCategoryData, which
 * fills the lists from the cache when nothing is in memory and requests fresh data while the page
 * is visible, online and not yet updated. The listeners refill the same list objects, so the
 * adapters only need notifying, and mVisibleState pairs the analytics page start and end calls.
 */
package com.welleto.market.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welleto.market.CommonListActivity;
import com.welleto.market.MarketApplication;
import com.welleto.market.gson.objects.CategoryReq;
import com.welleto.market.gson.objects.CategoryRsp;
import com.welleto.market.util.GridViewEx;
import com.welleto.market.util.Utils;
import com.cyledor.android.stats.CocoData;
import com.google.gson.Gson;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FragmentCategoryNew extends Fragment{
	
	/**
	 * Adapter over mAppList; the list object is handed over in onCreate and later only cleared and
	 * refilled.
	 */
	private NewCategoryAdapter mAppAdapter;
	private GridViewEx mAppGrid;
	private NewCategoryAdapter mGameAdapter;
	private GridViewEx mGameGrid;
	
	private View mNormalView;
	private View mOfflineView;
	
	/**
	 * True when a non-empty cached "category" string exists; recomputed by updateCacheState and
	 * initCacheData before each decision.
	 */
	private boolean mHasCache = false;
	/**
	 * Set after the first successful response; from then on loadCategoryData sends no more
	 * requests for this fragment instance.
	 */
	private boolean mIsUpdate = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mAppList and mGameList are created by their field initialisers before onCreate runs, so
		// the adapters get non-null lists here even though the fields are declared further down.
		mAppAdapter = new NewCategoryAdapter(getActivity(), mAppList);
		mGameAdapter =new NewCategoryAdapter(getActivity(), mGameList);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needs getView(), which exists only after onCreateView has returned the inflated layout.
		initCategoryInfor();
		
		mNormalView = getView().findViewById(R.id.normal_view);
		// The offline layout's first child is the retry control; it is hidden on tap and shown
		// again by either listener on failure.
		mOfflineView = getView().findViewById(R.id.offline);
		((RelativeLayout) mOfflineView).getChildAt(0).setOnClickListener(mRefreshDataListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.new_category_update, container, false);
	}
	
	private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject rsp) {
		    ((CommonListActivity)(getActivity())).dismissDialog();
		    // Gson parses the response by way of its string form into CategoryRsp.
		    CategoryRsp response = new Gson().fromJson(rsp.toString(), CategoryRsp.class);
		    // Error 0 is success; any other value is handled like a network failure and shows the
		    // offline view.
		    if(response.getError() == 0) {
		    	mIsUpdate = true;
		    	mOfflineView.setVisibility(View.GONE);
				mNormalView.setVisibility(View.VISIBLE);
		    	// Stores the raw JSON under the "category" key, which initCacheData and
		    	// updateCacheState read back.
		    	CommonListActivity.initOfflineInfor(getActivity(),"category", rsp.toString());
		    	mInforList.clear();
		    	mInforList.addAll(response.getList());
		    	// Fills the grids only with at least two top-level entries: index 0 feeds the app
		    	// grid and index 1 the game grid. With zero or one entry both grids keep their
		    	// previous contents.
		    	if(mInforList.size() > 1){
		    		if(mAppList!=null){
		    			mAppList.clear();
		    			mAppList.addAll(mInforList.get(0).getSubList());
		    			mAppAdapter.notifyDataSetChanged();
		    		}
		    		if(mGameList!=null){
		    			mGameList.clear();
		    			mGameList.addAll(mInforList.get(1).getSubList());
		            	mGameAdapter.notifyDataSetChanged();
		    		}
				}
		    	
		    } else {
		    	((RelativeLayout) mOfflineView).getChildAt(0).setVisibility(View.VISIBLE);
		    	mOfflineView.setVisibility(View.VISIBLE);
		        mNormalView.setVisibility(View.GONE);
		    }
		}

	};
	
	/**
	 * Any Volley failure hides the grids and shows the offline view with its retry control.
	 */
	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
		    ((CommonListActivity)(getActivity())).dismissDialog();
		    ((RelativeLayout) mOfflineView).getChildAt(0).setVisibility(View.VISIBLE);
		    mOfflineView.setVisibility(View.VISIBLE);
	        mNormalView.setVisibility(View.GONE);
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		// mVisibleState is true only while a page start has been reported, so onPause ends the
		// page only when one is open.
		if (mVisibleState) {
			MobclickAgent.onPageEnd("category_fragment");
			CocoData.onViewEnd("category_fragment");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics restart only when visible, but loading still runs when hidden; with false it
		// sends no request and shows no progress view.
		if (getUserVisibleHint()) {
			mVisibleState = true;
			MobclickAgent.onEvent(getActivity(), "tab_category", "tab_category");MobclickAgent.onPageStart("category_fragment");
			CocoData.onEvent(getActivity(), "tab_category");CocoData.onViewBegin("category_fragment");
		}
		loadCategoryData(getUserVisibleHint());
	}
	
	@Override
	public void onDestroy() {
		// Cancels every request that getCategoryInfor tagged with this fragment, so no listener
		// runs after the fragment is gone.
		super.onDestroy();

		((MarketApplication) getActivity().getApplication()).getRequestQueue().cancelAll(this);
	}
	
	/**
	 * Tracks whether a page start has been reported without a matching end; the checks below keep
	 * start and end calls paired when both onResume and the hint fire.
	 */
	private boolean  mVisibleState = false;
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (!mVisibleState) {
				mVisibleState = true;
				MobclickAgent.onEvent(getActivity(), "tab_category", "tab_category");MobclickAgent.onPageStart("category_fragment");
				CocoData.onEvent(getActivity(), "tab_category", "tab_category");CocoData.onViewBegin("category_fragment");
			}
			// The hint can arrive before onActivityCreated finds the views; onResume loads then.
			if (mNormalView != null) {
				loadCategoryData(true);
			}
		} else {
			if (mVisibleState) {
				mVisibleState = false;
				MobclickAgent.onPageEnd("category_fragment");
				CocoData.onViewEnd("category_fragment");
			}
		}
	}
	
	private List<CategoryRsp.CategoryInfor.SubCategoryInfor> mAppList = new ArrayList<CategoryRsp.CategoryInfor.SubCategoryInfor>();
	private List<CategoryRsp.CategoryInfor.SubCategoryInfor> mGameList = new ArrayList<CategoryRsp.CategoryInfor.SubCategoryInfor>();
	/**
	 * Loads the cached response into memory; the three lists are cleared only when the cache
	 * parses with error 0.
	 */
	private void initCacheData(){
		String specialCache = CommonListActivity.getOfflineInfor(getActivity(), "category");
		mHasCache = !TextUtils.isEmpty(specialCache);
		if(mHasCache){
			CategoryRsp response = new Gson().fromJson(specialCache.toString(), CategoryRsp.class);
			if(response.getError() == 0) {
				mInforList.clear();
				mAppList.clear();
				mGameList.clear();
				mInforList.addAll(response.getList());
				// Same two-entry rule as the response listener: entry 0 feeds apps and entry 1
				// feeds games.
				if(mInforList != null && mInforList.size() > 1) {
					mAppList.addAll(mInforList.get(0).getSubList());
					mGameList.addAll(mInforList.get(1).getSubList());
				}
			}
		}
	}
	
	/**
	 * Example: online, no cache, visible and not yet updated shows the progress view, reads the
	 * empty cache and sends the request. Online and hidden with a cache shows the grids without a
	 * request. Offline, the cache alone decides between the grids and the offline view.
	 */
	private void loadCategoryData(boolean isVisibleToUser) {
		updateCacheState();
		if (Utils.isNetworkConnected(getActivity())) {
			if (!mHasCache && isVisibleToUser) {
				((CommonListActivity)(getActivity())).showProgressView();
			}
			// Reads the cache only when nothing is in memory, so data from a response is not
			// replaced by older cached data.
			if (mInforList.size() == 0) {
				initCacheData();
			}
			if (isVisibleToUser && !mIsUpdate) {
				getCategoryInfor();
			}else{
				if(mHasCache){
					mNormalView.setVisibility(View.VISIBLE);
					mOfflineView.setVisibility(View.GONE);
				}
			}
		} else {
			if (mInforList.size() == 0) {
				initCacheData();
			}
			mNormalView.setVisibility(mHasCache?View.VISIBLE:View.GONE);
			mOfflineView.setVisibility(mHasCache?View.GONE:View.VISIBLE);
		}
	}
	
	/**
	 * The tag set below lets onDestroy cancel this request.
	 */
	private void getCategoryInfor() {
		Request<?> request = (new CategoryReq()).genRequest(
				Request.Method.GET, "http://api.appstore.example/v1/getcategorylist/", null, mListener, mErrorListener);
		request.setTag(this);
		((MarketApplication) (getActivity().getApplication())).getRequestQueue().add(
				request);
	}
	
	/**
	 * Only refreshes the flag from the stored string; it does not parse the data.
	 */
	private void updateCacheState() {
		mHasCache = !TextUtils.isEmpty(
				CommonListActivity.getOfflineInfor(getActivity(), "category"));
	}
	
	private void initCategoryInfor(){
		mAppGrid = (GridViewEx)getView().findViewById(R.id.app_category_grid);
		mGameGrid = (GridViewEx)getView().findViewById(R.id.game_category_grid);
		mAppGrid.setAdapter(mAppAdapter);
		mAppGrid.setRecyclerListener(mAppAdapter);
		mGameGrid.setAdapter(mGameAdapter);
		mGameGrid.setRecyclerListener(mGameAdapter);
		mAppGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("test", "on category click...");
                if (!Utils.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), getString(R.string.offline_text),
                            Toast.LENGTH_SHORT).show();
                } else {
                	// The click position indexes mAppList directly, the same list the app adapter
                	// shows.
                	MobclickAgent.onEvent(getActivity(), "id_category", mAppList.get(position).getSubName());
                	CocoData.onEvent(getActivity(), "id_category", mAppList.get(position).getSubName());
                	Intent intent = new Intent(getActivity(), CategoryDetail.class);
                	// Passes the top-level category id as "id", the subcategory id as "subtype"
                	// and its name as "n".
                	intent.putExtra("id", mInforList.get(0).getId());
                	intent.putExtra("subtype", mAppList.get(position).getId());
					intent.putExtra("n",mAppList.get(position).getSubName());
                	startActivity(intent);
                }
			}
			
		});
		
		mGameGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (!Utils.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), getString(R.string.offline_text),
                            Toast.LENGTH_SHORT).show();
                } else {
                	MobclickAgent.onEvent(getActivity(), "id_category", mGameList.get(position).getSubName());
                	CocoData.onEvent(getActivity(), "id_category", mGameList.get(position).getSubName());
                	Intent intent = new Intent(getActivity(), CategoryDetail.class);
                	// Game clicks pass the id of top-level entry 1, matching the list that feeds
                	// mGameList.
                	intent.putExtra("id", mInforList.get(1).getId());
                	intent.putExtra("subtype", mGameList.get(position).getId());
					intent.putExtra("n",mGameList.get(position).getSubName());
                	startActivity(intent);
                }
			}
			
		});
		
	}
	/**
	 * Top-level category entries from the latest response or the cache; the grid click handlers
	 * read their ids at indexes 0 and 1.
	 */
	private List<CategoryRsp.CategoryInfor> mInforList = new ArrayList<CategoryRsp.CategoryInfor>();
	/**
	 * Retry handler for the offline view; with no network it only shows a toast and leaves the
	 * views as they are.
	 */
	private View.OnClickListener mRefreshDataListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if (Utils.isNetworkConnected(getActivity())) {
				// Hides the tapped control itself; the response or error listener later switches
				// the views and shows it again on failure.
				v.setVisibility(View.GONE);
				((CommonListActivity)(getActivity())).showProgressView();
				getCategoryInfor();
			} else {
				((CommonListActivity)getActivity()).showOfflineToast();
			}
			
		}
		
	};
	

}
