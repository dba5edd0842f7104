/*
 * Fragment for the recommend page, whose content lives in a SpecialViewV2 found in the inflated
 * layout. Once the activity is created, it hands that view's list and adapter to the host, which
 * must therefore be a FragmentHomePage. Page timing goes to two analytics libraries under one page
 * name. mVisibleState pairs each page start with a single end, whether the change comes from
 * setUserVisibleHint or from resume and pause. Both a resume and a visible hint ask the special
 * view to load its data.
 */
package com.welleto.market.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welleto.market.SpecialViewV2;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.CommonListAdapter;
import com.cyledor.android.stats.CocoData;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class FragmentRecommend extends Fragment {
	private SpecialViewV2 mSpecialViewV2;
	/**
	 * True between a reported page start and its end, so that onPause and a hidden hint cannot
	 * both end the same page.
	 */
	private boolean mVisibleState = false;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view only exists after onCreateView, so until this runs mSpecialViewV2 is null and
		// getList and getAdapter return null.
		mSpecialViewV2 = (SpecialViewV2) ((SpecialViewV2) getView()
				.findViewById(R.id.special));
		((FragmentHomePage) getActivity()).setCurrentList(mSpecialViewV2
				.getCommonList());
		((FragmentHomePage) getActivity()).setListAdapter(mSpecialViewV2
				.getCommonListAdapter());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.slide_special, container, false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onPause() {
		super.onPause();
		// The page is ended only if a start was reported.
		if (mVisibleState) {
			mVisibleState = false;
			MobclickAgent.onPageEnd("recommend_fragment");
			CocoData.onViewEnd("recommend_fragment");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resuming while this page is not the one shown reports nothing.
		if (this.getUserVisibleHint()) {
			mVisibleState =true;
			MobclickAgent.onEvent(getActivity(), "recommend_fragment", "recommend_fragment");
			MobclickAgent.onPageStart("recommend_fragment");
			CocoData.onViewBegin("recommend_fragment");
			CocoData.onEvent(getActivity(), "recommend_fragment");
		}
		// Loading is requested on every resume, passing whether the page is currently visible.
		if(mSpecialViewV2!=null){
			mSpecialViewV2.doGetData(getUserVisibleHint());
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			mVisibleState = true;
			MobclickAgent.onEvent(getActivity(), "recommend_fragment", "recommend_fragment");
			MobclickAgent.onPageStart("recommend_fragment");
			CocoData.onEvent(getActivity(), "recommend_fragment");
			CocoData.onViewBegin("recommend_fragment");
		} else {
			if (mVisibleState) {
				mVisibleState = false;
				MobclickAgent.onPageEnd("recommend_fragment");
				CocoData.onViewEnd("recommend_fragment");
			}
		}

		// A visible hint that arrives before onActivityCreated finds no view and loads nothing;
		// the load then happens in onResume.
		if (mSpecialViewV2 != null && isVisibleToUser) {
			mSpecialViewV2.doGetData(true);
		}
	}

	/**
	 * Returns null until onActivityCreated has found the view.
	 */
	public List<CommonDataStructures.CommonListStruct> getList() {
		return mSpecialViewV2 == null ? null : mSpecialViewV2.getCommonList();
	}

	public CommonListAdapter getAdapter() {
		return mSpecialViewV2 == null ? null : mSpecialViewV2.getCommonListAdapter();
	}
}
