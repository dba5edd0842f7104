/*
 * Hosts the gift page as a tab and pairs page-start and page-end analytics calls with the tab's
 * visibility. mVisibleState ensures that each start gets at most one matching end. Visibility
 * arrives in two ways: through setUserVisibleHint when the tab is switched, and through
 * onResume/onPause when the activity comes and goes. Both paths also ask the GiftView to load
 * data, but only once onActivityCreated has bound it.
 */
package com.welleto.market.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welleto.market.CommonListActivity;
import com.welleto.market.GiftView;
import com.cyledor.android.stats.CocoData;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

public class FragmentGift extends Fragment {
	/**
	 * True while a page start has been recorded without its page end, so the hint path and the
	 * lifecycle path do not double-count.
	 */
	private boolean mVisibleState = false;
	private GiftView mGiftView;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mGiftView = (GiftView) ((GiftView) getView().findViewById(R.id.slide_gift));
		mGiftView.setCommonListActivity((CommonListActivity) getActivity());
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.slide_gift, container,
				false);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onPause() {
		super.onPause();
		if (this.mVisibleState) {
			this.mVisibleState = false;
			MobclickAgent.onPageEnd("gift_fragment");
			CocoData.onViewEnd("gift_fragment");
		}
	}

	public void onResume() {
		super.onResume();
		// Starts tracking only for the visible tab and only if the hint path has not already
		// started it, so resuming an already-tracked tab records no second start.
		if (getUserVisibleHint() && !this.mVisibleState) {
			this.mVisibleState = true;
			MobclickAgent.onEvent(getActivity(), "tab_gift", "tab_gift");
			MobclickAgent.onPageStart("gift_fragment");
			CocoData.onEvent(getActivity(), "tab_gift");
			CocoData.onViewBegin("gift_fragment");
		}
		// The view is bound only in onActivityCreated, hence the null check; the hint lets
		// GiftView decide whether to fetch.
		if (this.mGiftView != null)
			this.mGiftView.doGetData(getUserVisibleHint());
	}

	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			this.mVisibleState = true;
			MobclickAgent.onEvent(getActivity(), "tab_gift", "tab_gift");
			MobclickAgent.onPageStart("gift_fragment");
			CocoData.onEvent(getActivity(), "tab_gift");
			CocoData.onViewBegin("gift_fragment");
		} else if (this.mVisibleState) {
			this.mVisibleState = false;
			MobclickAgent.onPageEnd("gift_fragment");
			CocoData.onViewEnd("gift_fragment");
		}
		// Hint changes can come before the view exists; hiding the tab never triggers a fetch.
		if ((this.mGiftView != null) && (isVisibleToUser))
			this.mGiftView.doGetData(true);
	}
}
