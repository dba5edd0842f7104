/*
 * Shows one server-backed app list inside a pager page, with a banner header on the home list
 * only. The lifecycle and visibility callbacks call loadListData. It fills mRealList from the host
 * activity's cache and shows either the list or the offline view. When the page is visible and
 * online, it also sends a Volley GET for the first page. Every list response goes through
 * mListener, which stores the paging cursor, appends converted rows, saves first-page results back
 * to the cache and refreshes the shared adapter. Each request is tagged with the fragment so
 * onDestroy can cancel it.
 */
package com.welleto.market.fragment;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welleto.market.CommonListActivity;
import com.welleto.market.MarketApplication;
import com.welleto.market.gson.objects.AppListInforResponse;
import com.welleto.market.gson.objects.AppListInforResponse.AppListItemInfor;
import com.welleto.market.gson.objects.HomeAppListRequest;
import com.welleto.market.gson.objects.SpecialAppReq;
import com.welleto.market.gson.objects.SpecialAppRsp;
import com.welleto.market.gson.objects.SpecialAppRsp.SpecialAppInfor;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.CommonDataStructures.CommonListStruct;
import com.welleto.market.util.CommonListAdapter;
import com.welleto.market.util.CustomAppListView;
import com.welleto.market.util.Utils;
import com.welleto.market.util.VolleyImageLoader;
import com.cyledor.android.stats.CocoData;
import com.google.gson.Gson;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommonListFragment extends Fragment{
    private CustomAppListView       mListView;
    private CommonListAdapter       mAdapter;
    private View                    mOfflineView;

    private CustomSpecialView       mSpecialView;
    /**
     * Banner entries for the home header; parseSpecialAppInfor refills this same list in place and
     * passes it to the header pager.
     */
    private List<SpecialAppInfor>   mSpecialList    = new ArrayList<SpecialAppInfor>();
    /**
     * Rows shown by the list. The same instance goes to the adapter and the host activity in
     * onCreate, so it is only cleared, filled or appended until onDestroy nulls it.
     */
    private List<CommonListStruct>  mRealList       = new ArrayList<CommonListStruct>();

    /**
     * Paging cursor sent with each list request. mListener overwrites page, page size and last
     * time from every successful response, and mRefreshListener only bumps page 1 to 2.
     */
    private int                     mPage           = 1;
    private int                     mPageSize       = 20;
    private int                     mLastTime       = 0;

    private String                  mUrl;
    private ViewPager               mParentPager;
    private boolean                 mIsHomePage   = false;
    /**
     * Set by the first successful non-load-more response; after that, loadListData no longer
     * re-requests the first page when rows already exist.
     */
    private boolean                 mIsUpdate     = false;
	/**
	 * Re-read from the host activity before each load. It decides whether cached rows are shown,
	 * and whether a first-page response clears them first.
	 */
	private boolean					mHasCache   = false;
    /**
     * Read by mListener to tell a load-more response from a first-page one.
     */
    private boolean                 mIsLoadMore = false;
	/**
	 * Pairs each analytics page start with exactly one end across setUserVisibleHint, onPause and
	 * onResume.
	 */
	private boolean					mVisibleState = false;
	/**
	 * Chooses the activity's cache slot and, through getFragmentTag, the analytics page name.
	 */
	private int						mCacheMode = 1;

    /**
     * Used when the framework recreates the fragment. mUrl then stays null until
     * onViewStateRestored reads it back, and getAppListInfor returns early while it is null.
     */
    public CommonListFragment() {
        super();
    }

	public CommonListFragment(String url, int cacheMode) {
		super();
		mUrl = url;
		// Only an exact match with the home-list URL selects the home layout and turns on the
		// banner header and banner requests.
		mIsHomePage = url.equals("http://api.market.example/v1/gethomelist/");
		mCacheMode = cacheMode;
	}

    /**
     * Same as the two-argument form, and also keeps the pager that initSpecialData hands to the
     * banner header.
     */
    public CommonListFragment(String url, int cacheMode, ViewPager parent) {
        super();
        mUrl = url;
        mIsHomePage = url.equals("http://api.market.example/v1/gethomelist/");
		mCacheMode = cacheMode;
        mParentPager = parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mIsHomePage = savedInstanceState.getBoolean("is_home_page", mIsHomePage);
            mCacheMode = savedInstanceState.getInt("cache_mode", mCacheMode);
        }
        // The adapter wraps mRealList directly, so later changes to the list only need
        // notifyDataSetChanged.
        mAdapter = new CommonListAdapter(getActivity(), mRealList);

		if (getActivity() instanceof FragmentHomePage) {
			((FragmentHomePage)getActivity()).setCurrentList(mRealList);
			((FragmentHomePage)getActivity()).setListAdapter(mAdapter);
			((FragmentHomePage)getActivity()).setCacheMode(mCacheMode);
		}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Also re-read in setUserVisibleHint and onResume, so a cache that mListener saves later
        // is picked up by the next load.
        mHasCache = ((FragmentHomePage)getActivity()).hasCacheData(mCacheMode);
        // The offline view's first child is the retry control; clicking it runs
        // mRefreshDataListener.
        mOfflineView = getView().findViewById(R.id.offline);
        ((RelativeLayout)mOfflineView).getChildAt(0).setOnClickListener(mRefreshDataListener);
        mListView = (CustomAppListView)getView().findViewById(R.id.app_list);

        if (mListView != null) {
            mListView.setAdapter(mAdapter);
            // Pull refresh is turned off; the refresh listener set below always asks for a further
            // page.
            mListView.disallowPullRefresh(true);
            mListView.SetOnRefreshListener(mRefreshListener);
            mListView.setRecyclerListener(mAdapter);
            mListView.setOnScrollListener(mAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts must contain R.id.offline as a RelativeLayout and R.id.app_list, because
        // onActivityCreated looks up and casts both.
        return inflater.inflate((mIsHomePage)?R.layout.slide_pick:R.layout.slide_hot_game, container, false);
    }

    @Override
    public void onDestroy() {
        // Cancels every pending request tagged with this fragment, so no response handler runs
        // against the nulled fields below.
        super.onDestroy();

        ((MarketApplication)(getActivity().getApplication())).getRequestQueue().cancelAll(this);

        mRealList       = null;
        mSpecialList    = null;
        mAdapter        = null;
        mSpecialView    = null;
        mParentPager    = null;
        mListView       = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // setUserVisibleHint skips loading while this is null; onActivityCreated sets it again for
        // a new view.
        mListView = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible starts analytics once and resumes banner scrolling. Once a view exists,
        // it also re-checks the cache and loads as visible, which may send requests.
        if (isVisibleToUser) {
            if (!mVisibleState) {
                mVisibleState = true;
                MobclickAgent.onPageStart(getFragmentTag());
                CocoData.onViewBegin(getFragmentTag());
            }

            if (mSpecialView != null) {
                mSpecialView.autoScroll();
            }

            // This hint can arrive before the view exists; the load is then left to onResume.
            if (mListView != null) {
				mHasCache = ((FragmentHomePage)getActivity()).hasCacheData(mCacheMode);
                loadListData(true);
			}
        } else {
            if (mVisibleState) {
                mVisibleState = false;
                MobclickAgent.onPageEnd(getFragmentTag());
                CocoData.onViewEnd(getFragmentTag());
            }

            if (mSpecialView != null) {
                mSpecialView.stopAutoScroll();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
		// Ends the analytics page here as well, so a later onResume while visible can start it
		// again.
		if (mVisibleState) {
			mVisibleState = false;
			MobclickAgent.onPageEnd(getFragmentTag());
			CocoData.onViewEnd(getFragmentTag());
		}

        if (mSpecialView != null) {
            mSpecialView.stopAutoScroll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

		// The analytics events fire on every visible resume, but the page start is skipped if
		// setUserVisibleHint already began it.
		if (getUserVisibleHint()) {
			MobclickAgent.onEvent(getActivity(), getFragmentTag(), getFragmentTag());
			if (!mVisibleState) {
				mVisibleState = true;
				MobclickAgent.onPageStart(getFragmentTag());
				CocoData.onViewBegin(getFragmentTag());
			}
			CocoData.onEvent(getActivity(), getFragmentTag());
		}

        mHasCache = ((FragmentHomePage)getActivity()).hasCacheData(mCacheMode);
        // Pages that are not visible still run this with false: they may show cached rows, but
        // they never send a request.
        loadListData(getUserVisibleHint());

        if (mSpecialView != null) {
            mSpecialView.autoScroll();
        }

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
    }

	/**
	 * Chooses what to show from connectivity, loaded rows, cache and visibility. Online with no
	 * rows: cached rows load first, progress appears only for a visible page with no cache, and
	 * only a visible page requests the first page plus, on the home list, banners. Online with
	 * rows: the list is shown, and it is re-requested only while no first-page response has
	 * succeeded. Offline: cached rows or stored banners are restored.
	 */
	private void loadListData(boolean isVisibleToUser)
	{
        if (Utils.isNetworkConnected(getActivity())) {
			if (mRealList != null && mRealList.size() == 0) {
				initCacheData();
				if (!mHasCache && isVisibleToUser) { 
					((CommonListActivity)getActivity()).showProgressView();
				}

				if (isVisibleToUser) {
					getAppListInfor(false);
					if (mIsHomePage) {
						getSpecialAppInfor();
					}
				} else if (mHasCache) {
					// Hidden page with cache: shows the cached rows without a request. With no
					// cache online, visibility is left unchanged.
					mListView.setVisibility(View.VISIBLE);
					mOfflineView.setVisibility(View.GONE);
				}
            } else {
				if (!mIsUpdate && isVisibleToUser) {
				   	getAppListInfor(false);
				}
				mListView.setVisibility(View.VISIBLE);
				initSpecialData();
				mOfflineView.setVisibility(View.GONE);
			}
        } else {
			if (mRealList != null && mRealList.size() == 0) {
				initCacheData();
			} else {
				initSpecialData();
			}
			// Offline, the list is shown only when mHasCache is true, and the offline view
			// otherwise.
			mListView.setVisibility((mHasCache)?View.VISIBLE:View.GONE);
			mOfflineView.setVisibility((mHasCache)?View.GONE:View.VISIBLE);
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // The URL, home-page flag and cache mode are saved; onCreate restores the flag and
            // mode after recreation through the no-arg constructor.
            outState.putString("url", mUrl);
            outState.putBoolean("is_home_page", mIsHomePage);
            outState.putInt("cache_mode", mCacheMode);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Runs after onActivityCreated; until then getAppListInfor sees a null URL and does
            // nothing.
            mUrl = savedInstanceState.getString("url");
        }
    }

	/**
	 * Return the live list and adapter held by this fragment; a caller that changes the list must
	 * notify the adapter.
	 */
	public List<CommonDataStructures.CommonListStruct> getList() {
		return mRealList;
	}
    public CommonListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Sends one list GET with the current cursor. It returns without sending when there is no
     * activity, no URL host or no connection. Responses go to mListener and failures to
     * mErrorListener.
     */
    private void getAppListInfor(boolean isLoadMore) {
        if (getActivity() == null || mUrl == null || Uri.parse(mUrl).getHost() == null)
            return;

        if (!Utils.isNetworkConnected(getActivity())) return ;

        // Each request's listener sets this flag just before the shared mListener reads it, to
        // tell a load-more response from a first-page one.
        final boolean loadMore = isLoadMore;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject rsp) {
                mIsLoadMore = loadMore;
                mListener.onResponse(rsp);
            }
        };
        // The cursor is not reset for a first-page request; it carries whatever the last
        // successful response or mRefreshListener left.
        Request<?> request = new HomeAppListRequest(mPage, mPageSize, mLastTime, mIsHomePage).genRequest(Request.Method.GET, mUrl,
                null, listener, mErrorListener);
        request.setTag(this);
        ((MarketApplication)(getActivity().getApplication())).getRequestQueue().add(request);
    }

    /**
     * Takes banner JSON from the network or the offline store. On error code 0 it replaces
     * mSpecialList and rebuilds the header pager. When online, it also stores the raw text under
     * hot_special so initSpecialData can replay it later.
     */
    private void parseSpecialAppInfor(final String rsp) {
        SpecialAppRsp specialRsp = new Gson().fromJson(rsp, SpecialAppRsp.class);
        if (specialRsp.getError() == 0) {
            if (mSpecialList.size() > 0) {
                mSpecialList.clear();
            }

            mSpecialList.addAll(specialRsp.getList());
            mSpecialView.initSpecialPagerView(mSpecialList.size(), 
                    VolleyImageLoader.getVolleyImageLoader(getActivity()),
                    mSpecialList);

            if (Utils.isNetworkConnected(getActivity()))
                CommonListActivity.initOfflineInfor(getActivity(), "hot_special", rsp.toString());
        }
    }
    /**
     * Fetches banners for the home header; a failure is only logged, so any banners already shown
     * stay.
     */
    private void getSpecialAppInfor() {

        if (!Utils.isNetworkConnected(getActivity())) {
            return;
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject rsp) {
                parseSpecialAppInfor(rsp.toString());
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };

        Request<?> request = new SpecialAppReq(0, 4).genRequest(Request.Method.GET,
                "http://api.market.example/v1/getallspecialv3/", 
                null, listener, errorListener);
        request.setTag(this);
        ((MarketApplication)(getActivity().getApplication())).getRequestQueue().add(request);
    }
    
    /**
     * Handles each list response. On success it saves the cursor and appends the converted rows. A
     * first-page response with rows also clears cached rows first and saves the result to the
     * cache. A null or error response hides the list and shows the offline view with its retry
     * child.
     */
    private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject rsp) {
			((FragmentHomePage)getActivity()).dismissDialog();

			AppListInforResponse response = new Gson().fromJson(rsp.toString(), 
					AppListInforResponse.class);
            boolean isVisible = false;
            if (response != null && response.getError() == 0) {
                if (!mIsLoadMore) {
                    mIsUpdate = true;
                }

                mPage = response.getPage();
                mPageSize = response.getPageSize();
                mLastTime = response.getLasttime();

                if (response.getAppInforList() != null && response.getAppInforList().size() > 0) {
                    // Example: with 20 cached rows, a first-page response of 20 clears them and
                    // leaves 20, while a load-more response of 20 makes 40.
                    if (!mIsLoadMore && mHasCache) {
                        mRealList.clear();
                    }
                    mRealList.addAll(convertToCommonListData(response.getAppInforList()));

                    if (!mIsLoadMore) {
						((FragmentHomePage)(getActivity())).saveListCache(getActivity(), mCacheMode, mRealList); 
                    }

                    mAdapter.notifyDataSetChanged();
                }
                // A success with an empty page still counts as shown: the offline view is hidden
                // and the list made visible.
                isVisible = true;
                mOfflineView.setVisibility(View.GONE);
            } else {
                isVisible = false;
                ((RelativeLayout)mOfflineView).getChildAt(0).setVisibility(View.VISIBLE);
                mOfflineView.setVisibility(View.VISIBLE);
            }

            if (mListView != null) {
                mListView.setVisibility(isVisible?View.VISIBLE:View.GONE);
                mListView.onRefreshComplete(1);
            }
		}
	};

	/**
	 * Logs the failure and closes the progress dialog. The list is swapped for the offline view
	 * only when no rows are loaded, so a failed load-more keeps the rows on screen.
	 */
	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();	
            if (getActivity() != null)
                ((FragmentHomePage)getActivity()).dismissDialog();
            if (mRealList != null && mRealList.size() == 0) {
                if (mListView != null) {
                    mListView.setVisibility(View.GONE);
                }

                if (mOfflineView != null) {
                    ((RelativeLayout)mOfflineView).getChildAt(0).setVisibility(View.VISIBLE);
                    mOfflineView.setVisibility(View.VISIBLE);
                }
            }

            if (mListView != null) {
                mListView.onRefreshComplete(1);
            }
		}
	};

	/**
	 * Asks for a further page. The page moves from 1 to 2 only on this path; other values are sent
	 * as the last response reported them.
	 */
	private CustomAppListView.OnRefreshListener mRefreshListener = 
		new CustomAppListView.OnRefreshListener()	{
			@Override
			public void onRefresh(int headerCount) {
                if (mPage == 1) {
                    ++mPage;
                }

                getAppListInfor(true);
			}
	};

	/**
	 * Retry handler. Online, it hides the clicked child, shows progress and reruns the first-page
	 * request, plus the banner request on the home list. Offline, it only shows a toast.
	 */
	private View.OnClickListener mRefreshDataListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (Utils.isNetworkConnected(getActivity())) {
                v.setVisibility(View.GONE);
				((FragmentHomePage)getActivity()).showProgressView();

                getAppListInfor(false);
                if (mIsHomePage) {
                    getSpecialAppInfor();
                } 
            } else {
                ((FragmentHomePage)getActivity()).showOfflineToast();
            }

        }
    };

    /**
     * Fills mRealList from the activity cache when one exists. With neither cache nor network, it
     * shows the offline view instead. Banner restoration runs in every case.
     */
    private void initCacheData() {
        if (!mHasCache && !Utils.isNetworkConnected(getActivity())) {
            mOfflineView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else if (mHasCache) {
			((FragmentHomePage)getActivity()).getListCache(getActivity(), mCacheMode, mRealList);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
        }

        initSpecialData();
    }

    /**
     * On the home list, takes the banner header from the list view, links it to the activity,
     * pager and list, and replays any stored banner JSON. loadListData reaches this on every call,
     * so the header is re-linked each time.
     */
    private void initSpecialData() {
        if (mIsHomePage) {
            mSpecialView = (CustomSpecialView)
                (mListView.getSpecialHeaderView());
            mSpecialView.setAttachedActivity(getActivity());
            mSpecialView.setParentView(mParentPager, mListView);

            String rsp = CommonListActivity.getOfflineInfor(getActivity(), "hot_special");
            if (!TextUtils.isEmpty(rsp)) {
                parseSpecialAppInfor(rsp);
            }
        }
    }

    /**
     * Maps each server item, in order, to a new row: fields coded 1 become true, the app link is
     * encoded, and the min SDK and date become strings.
     */
    private List<CommonListStruct> convertToCommonListData(List<AppListItemInfor> mList) {
        List<CommonListStruct> list = new ArrayList<CommonListStruct>();
        for (AppListItemInfor item : mList) {
            CommonListStruct elem = new CommonListStruct();

            elem.isOfficial     = (item.getIsOfficial() == 1);
            elem.mAppLink		= Utils.encodeUrl(item.getUrl());
            elem.mBanner        = item.getBanner();
            elem.mCategoryId    = item.getCategoryId();
            elem.mCategoryName  = item.getCategoryName();
            elem.mCorner        = item.getCornerType();
            elem.mDescription   = item.getDescription();
            elem.mHasVideo      = (item.getHasVideo() == 1);
            elem.mIconLink      = item.getIcon();
            elem.mId            = item.getId();
            elem.mMinSdkVersion = String.valueOf(item.getMinSDKVer());
            elem.mName          = item.getName();
            elem.mPackageName   = item.getPackageName();
            elem.mSize          = item.getSize();
            elem.mStar          = item.getStarLevel();
            elem.mVersion       = item.getVersion();
            elem.mTime          = String.valueOf(item.getDateline());
            elem.isTemp         = false;
			elem.mVerCode       = item.getVersionCode();
            elem.adgroupid      = item.adgroupid;
            elem.campaignid     = item.campaignid;
            elem.stuffid        = item.stuffid;
            elem.trackid        = item.trackid;
			elem.trackurl		= item.trackurl;


            // Status codes: 3 installable, 5 installed, 6 update available, 0 not installed
            if (elem.mStatus == -1) {
                // An installable download takes precedence; otherwise an installed package is
                // compared with the server version.
                if (Utils.isCanInstall(getActivity(), elem.mAppLink, elem.mPackageName)) {
                    elem.mStatus = 3;
                } else {
                    PackageInfo infor = Utils.getPackageInfor(getActivity(), elem.mPackageName);
                    if (infor != null) {
                        // Example: installed versionCode 12 against server code 15 with different
                        // names gives 6; code 15 or an equal version name gives 5.
                        elem.mStatus = ((infor.versionCode >= elem.mVerCode) || (infor.versionName != null && infor.versionName.equals(elem.mVersion)))?
                            5:
                            6;
                    } else {
                        elem.mStatus = 0;
                    }
                }
            }

            list.add(elem);
        }

        return list;
    }

	/**
	 * Maps the cache mode to the analytics page name. Mode 3 and any unlisted mode both report the
	 * home name.
	 */
	private String getFragmentTag() {
		String tag = "";

		switch (mCacheMode) {
			case 3:
				tag = "home_fragment";
				break;
			case 1:
				tag = "app_fragment";
				break;
			case 9:
				tag = "top_fragment";
				break;
			case 2:
				tag = "game_fragment";
				break;
			default:
				tag = "home_fragment";
				break;
		}

		return tag;
	}
}
