/*
 * Serves a prebuilt fragment list to a ViewPager. Tab titles come either from string resource IDs
 * or from plain strings, depending on which constructor was used.
 */
package com.welleto.market.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class HomePagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> mFragments;
    
    /**
     * Each constructor sets only one of the two title arrays.
     */
    private int[] mTitle;
    private String[] mTitleString;
    
    private Context mContext;
    
    public HomePagerAdapter(FragmentManager fm,Context context,ArrayList<Fragment> fragments, int[] title) {
        super(fm);
        mFragments = fragments;
        mTitle = title;
        mContext = context;
    }
    
    public HomePagerAdapter(FragmentManager fm,Context context,ArrayList<Fragment> fragments, String[] title){
        super(fm);
        mFragments = fragments;
        mTitleString = title;
        mContext = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {
    	// String titles win when present. An out-of-range position yields an empty title: with 3
    	// titles, position 3 returns "".
    	if(mTitleString != null){
    		return position < 0 || position >= mTitleString.length ? "" : mTitleString[position];
    	}
        return position < 0 || position >= mTitle.length ? "" : mContext.getResources().getString(mTitle[position]);
    }

    @Override
    public int getCount() {
        // The count comes from the fragment list alone, not from the title array's length.
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

}
