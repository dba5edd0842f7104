/*
 * Pager adapter over a fixed list of views inflated once from layout resources. Page titles come
 * from string resource ids or from plain strings, depending on which constructor was used.
 * instantiateItem wraps positions past the end of the list back onto it with a modulo and grows
 * the reported count as it does so. startUpdate copies that count into the ViewPager's private
 * expected-count field by reflection.
 */
package com.welleto.market.fragment;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SpecialAppPagerAdapter extends PagerAdapter {
	private LayoutInflater mInflater = null;
	private Context mContext;
	private List<View> mViewList = new ArrayList<View>();
	private int mCount = 0;
	private ViewPager mViewPager;
	private int[] mTitle;
	private String[] mTitles;

	public SpecialAppPagerAdapter(ViewPager viewPager, Context context,
			int[] view) {
		// 初始化view列表
		mContext = context;
		mInflater = LayoutInflater.from(context);
		int i;
		for (i = 0; i < view.length; i++) {
			mViewList.add(mInflater.inflate(view[i], null));
		}
		// The count starts one above the number of views. With three layouts it is 4, so the pager
		// may ask for position 3, which instantiateItem wraps to view 0.
		mCount = mViewList.size() + 1;
		mViewPager = viewPager;
	}

	public SpecialAppPagerAdapter(ViewPager viewPager, Context context,
			int[] layoutRes, int[] titleRes) {
		// 初始化view列表
		mViewPager = viewPager;
		mContext = context;
		mTitle = titleRes;
		mInflater = LayoutInflater.from(context);
		int i;
		for (i = 0; i < layoutRes.length; i++) {
			mViewList.add(mInflater.inflate(layoutRes[i], null));
		}
		mCount = mViewList.size() + 1;
	}

	public SpecialAppPagerAdapter(ViewPager viewPager, Context context,
			int[] layoutRes, String[] titleRes) {
		// 初始化view列表
		mViewPager = viewPager;
		mContext = context;
		mTitles = titleRes;
		mInflater = LayoutInflater.from(context);
		int i;
		for (i = 0; i < layoutRes.length; i++) {
			mViewList.add(mInflater.inflate(layoutRes[i], null));
		}
		mCount = mViewList.size() + 1;
	}

	/**
	 * Nulls the list afterwards. Call this only once no more pages, titles or views will be
	 * requested, since those methods read the list directly.
	 */
	public void clearViewList() {
		if (mViewList != null) {
			mViewList.clear();
			mViewList = null;
		}
	}

	public View getPageViewByIndex(int index) {
		return mViewList.get(index);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Out-of-range positions get an empty title, including the extra wrapped page. With three
		// views, position 3 returns "".
		if (position < 0 || position >= mViewList.size()) {
			return "";
		}
		// Resource ids take priority over plain strings; if neither was given, the title is empty.
		if (mTitle != null) {
			return mContext.getResources().getString(mTitle[position]);
		} else if (mTitles != null) {
			return mTitles[position];
		}
		return "";
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		if (mViewList != null) {
			if (position >= mViewList.size()) {
				position %= mViewList.size();
			}
			if (position < 0) {
				position = -position;
			}
		}
	}

	@Override
	public void finishUpdate(View view) {
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		// Past the end, the position wraps and the count grows by one. With three views and count
		// 4, position 3 maps to view 0 and the count becomes 5, so position 4 can then be
		// requested and maps to view 1.
		if (mViewList.size() <= position) {
			position %= mViewList.size();
			mCount++;
		}
		if (position < 0) {
			position = -position;
			mCount--;
		}
		// A view is added at child index 0. Any exception from addView is ignored, for example
		// when the view already has a parent, and the same view is still returned.
		try {
			((ViewPager) collection).addView(mViewList.get(position), 0);
		} catch (Exception e) {

		}
		return mViewList.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page is keyed by its own view, which is what instantiateItem returns.
		return view == object;
	}

	/**
	 * The count can change inside instantiateItem without notifyDataSetChanged. ViewPager compares
	 * getCount with mExpectedAdapterCount and throws if they differ, so the field is overwritten
	 * before each update. Reflection failures are silently ignored.
	 */
	@Override
	public void startUpdate(ViewGroup container) {
		try {
			Field field = mViewPager.getClass().getDeclaredField(
					"mExpectedAdapterCount");
			field.setAccessible(true);
			field.set(mViewPager, getCount());
		} catch (Exception e) {

		}
	}
}
