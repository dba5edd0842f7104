/*
 * Builds paging parameters for the home app list. The four-argument constructor switches the
 * request between the default list and the hot list.
 */
package com.welleto.market.gson.objects;

import java.util.HashMap;
import java.util.Map;

public class HomeAppListRequest extends VolleyRequestBase {
	
	private int mPage;
	private int mPageSize;
	private int mLastTime;
	/**
	 * False unless the four-argument constructor sets it, which decides which extra key is sent.
	 */
	private boolean mIsHotRequest = false;
	
	public HomeAppListRequest(int startPage, int pageSize, int lasttime) {
		mPage = startPage;
		mPageSize = pageSize;
		mLastTime = lasttime;
	}

	public HomeAppListRequest(int startPage, int pageSize, int lasttime, boolean isHotRequest) {
		this(startPage,pageSize,lasttime);
		mIsHotRequest = isHotRequest;
	}

	@Override
	public Map<String, Object> genParametersMap() {
		Map<String, Object> params =new HashMap<String, Object>();
		// Exactly one of type or desc is sent. For example, (1, 20, 0, true) gives {type=4,
		// page=1, pagesize=20, lasttime=0}.
		if(mIsHotRequest){
			params.put("type", 4);
		}else{
			params.put("desc", 1);
		}
		params.put("page", mPage);
		params.put("pagesize", mPageSize);
		params.put("lasttime", mLastTime);
		return params;
	}

}
