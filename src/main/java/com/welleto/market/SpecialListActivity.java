/*
 * Lists the apps of one special topic page by page, with the topic id and title taken from the
 * launching intent. onCreate registers the refresh listener and mSpecialList with the base class,
 * then starts the first load behind a progress view. Later reloads come through mListener.
 * genParametersMap supplies id, page and page size for each request, using mIsPullRefresh to force
 * page 1 once after a pull refresh.
 */
package com.welleto.market;

import android.os.Bundle;
import android.widget.TextView;

import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.CustomAppListView;
import com.cyledor.android.stats.CocoData;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 专区Activity
 *
 */
public class SpecialListActivity extends CommonListActivity1 {
    private static final String TAG = SpecialListActivity.class.getSimpleName();

    /**
     * Set by the refresh listener and cleared by the next genParametersMap call, so it affects one
     * request only.
     */
    private boolean mIsPullRefresh = false;
    /**
     * Stays 1 when the intent carries no id.
     */
    private int mId = 1;
    private List<CommonDataStructures.CommonListStruct> mSpecialList = new ArrayList<CommonDataStructures.CommonListStruct>();
	private CustomAppListView.OnRefreshListener mListener = new CustomAppListView.OnRefreshListener()
    {
		
		@Override
		public void onRefresh(int startPos) {
            
			// A startPos of 1 runs the loader with the true flag and the current page; any other
			// start position first sets mIsPullRefresh so the request asks for page 1, and uses
			// the false flag.
			if (startPos == 1)
			{
				runAsyncTask(new AsyncDataLoader(mSpecialList), 
                        genRequestUrl("http://api.appmarket.example/v1/getSpecialList/"), true);
			}
			else
			{
			    mIsPullRefresh = true;
			    runAsyncTask(new AsyncDataLoader(mSpecialList), 
			            genRequestUrl("http://api.appmarket.example/v1/getSpecialList/"), false);
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.speciallist_view);

        // The id and sname come from SpecialActivity's click handler; the id is also used for the
        // category set below.
        mId = getIntent().getIntExtra("id", 1);
        TextView title = (TextView)findViewById(R.id.special_title);
        title.setText(getIntent().getStringExtra("sname"));
        this.setListRefreshListener(mListener);
        setCurrentList(mSpecialList);
        setCategoryName("zt", mId);
        
        showRefreshView(R.layout.speciallist_view, true);
        if (mListView != null) {
            mListView.setHeaderDividersEnabled(true);
        }
        initSlidingMenu();

        showProgressView();
        // start to refresh data
        runAsyncTask(new AsyncDataLoader(mSpecialList), 
                genRequestUrl("http://api.appmarket.example/v1/getSpecialList/"), false);    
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
		MobclickAgent.onEvent(this, "activity_special_list",
				"activity_special_list");
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		// CocoData数据分析的统计

		CocoData.onEvent(this, "activity_special_list");
		CocoData.onViewBegin(TAG);
		CocoData.onResume(this);
	}

	@Override
	protected void onDestroy() {
	    // Drops the list reference before the base class tears down.
	    mSpecialList = null;
		super.onDestroy();
	}
	
	@Override
	public void setSlideReturn(boolean isEnabled) {
	    // Ignores the argument and always enables slide-to-return.
	    mEnableSlideReturn = true;
	}

	@Override
	public Map<String, Object> genParametersMap() {
	    Map<String, Object> map = new HashMap<String, Object>();
	    map.put("id", mId);
	    // Example: right after a pull refresh the map holds id, page 1 and pagesize, and the flag
	    // is reset, so the next call falls back to getPage().
	    if (mIsPullRefresh == false)
	    {
	        map.put("page", getPage());
	    }
	    else
	    {
	        mIsPullRefresh = false;
	        map.put("page", 1);
	    }
	    map.put("pagesize", getPageSize());
        return map;
	}
}
