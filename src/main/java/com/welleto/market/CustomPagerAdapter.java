/*
 * Pager adapter over page views that are inflated once in the constructor, one per layout id, and
 * reused for the adapter's lifetime. When list data is given, each page's app_list gets a
 * CommonListAdapter built from the SparseArray entry of the same index, and the adapters are kept
 * in page order. getItemPosition marks every page as changed and raises a flag, so the next
 * startUpdate refreshes every list adapter. Titles are string ids read at the same index as the
 * pages.
 */
package com.welleto.market;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.CommonListAdapter;
import com.welleto.market.util.CustomAppListView;
import com.shenyingyong.market.R;

import java.util.ArrayList;
import java.util.List;

public class CustomPagerAdapter extends PagerAdapter {

    /**
     * Set by getItemPosition and cleared by startUpdate after the list adapters have been
     * notified.
     */
    private boolean mIsNeedUpdate = false;

    private LayoutInflater mInflater = null;

    private List<View> mViewList = new ArrayList<View>();
    private List<CommonListAdapter> mAdapterList = new ArrayList<CommonListAdapter>();

    private Context mContext;

    private int[] mTitle;

    public CustomPagerAdapter(Context context,
                              SparseArray<List<CommonDataStructures.CommonListStruct>> listArray,
                              int[] pagers,
                              int[] title) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mTitle = title;
        View temp;
        for (int i = 0; i < pagers.length; i++) {
            temp = mInflater.inflate(pagers[i], null);
            // With a null listArray no adapters are created, so mAdapterList stays empty and
            // getListAdapterByIndex throws for any index.
            if (listArray != null) {
                CustomAppListView listview = (CustomAppListView) temp.findViewById(R.id.app_list);

                // Uses the list keyed by page index i, or null when the SparseArray has no entry
                // for that key.
                CommonListAdapter adapter = new CommonListAdapter(context, listArray.get(i));
                listview.setAdapter(adapter);
                // The adapter also acts as the list's recycler listener, so it is told when row
                // views are scrapped.
                listview.setRecyclerListener(adapter);
                mAdapterList.add(adapter);
            }

            mViewList.add(temp);
        }
    }

    public CommonListAdapter getListAdapterByIndex(int idx) {
        // Adapter indices match page indices only when listArray was non-null.
        return mAdapterList.get(idx);
    }

    public CustomAppListView getListViewByIndex(int idx) {
        return (CustomAppListView) getViewByIndex(idx).findViewById(R.id.app_list);
    }

    public View getViewByIndex(int idx) {
        return mViewList.get(idx);
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(mViewList.get(position));
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public int getItemPosition(Object object) {
        mIsNeedUpdate = true;
        // POSITION_NONE makes the ViewPager remove and re-add every page on notifyDataSetChanged;
        // because the views are reused, the same view objects come back.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // A position past the last prebuilt view yields null and adds nothing.
        if (mViewList.size() <= position) {
            return null;
        }
        ((ViewPager) container).addView(mViewList.get(position), 0);
        return mViewList.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void restoreState(Parcelable p, ClassLoader c) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position >= 0 && position < mViewList.size()) {
            // mTitle must have an entry for every page, or this throws. Out-of-range positions
            // return an empty title.
            return mContext.getResources().getString(mTitle[position]);
        }
        return "";
    }

    @Override
    public void startUpdate(View container) {
        if (mIsNeedUpdate) {
            // pages built without list data have no adapter
            for (int i = 0; i < mAdapterList.size(); i++) {
                mAdapterList.get(i).notifyDataSetChanged();
            }
            mIsNeedUpdate = false;
        }
    }

}
