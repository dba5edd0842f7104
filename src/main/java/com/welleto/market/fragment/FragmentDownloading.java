/*
 * Lists all download tasks through FragmentDownloadAdapter and shows a no-data header when there
 * are none. The header is added before the adapter is set, and the fragment registers itself so
 * each adapter count reports emptiness to refreshHeaderViewVisibility. Hiding uses GONE together
 * with a negative top padding.
 */
package com.welleto.market.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.welleto.market.download.DownloadManager;
import com.shenyingyong.market.R;

public class FragmentDownloading extends ListFragment implements FragmentDownloadAdapter.HeaderViewRefreshListener{
	
	private FragmentDownloadAdapter mAdapter;
	
	private View mHeaderView;
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new FragmentDownloadAdapter(getActivity(), DownloadManager.getInstance(getActivity()).getDownloadTasks());
        mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.no_data_view, null);
        // getListAdapter is null on first creation and after onDestroyView clears it, so the
        // header is added once for each new list view, before setAdapter.
        if (getListAdapter() == null) {
            getListView().addHeaderView(mHeaderView);
        }
        // Sets the initial header state from DownloadManager's count before the adapter reports
        // its own.
        int size = DownloadManager.getInstance(getActivity()).getDownloadListSize();
        updateHeaderVisibility(size == 0);
        mAdapter.setHeaderViewRefreshListener(this);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        getListView().setAdapter(mAdapter);
        setListAdapter(mAdapter); 
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setListAdapter(null);
    }

    @Override
    public void refreshHeaderViewVisibility(boolean visible) {
        if (mHeaderView != null) {
            // A visible header that stays visible is set again; a hidden header that stays hidden
            // is left alone; any change is applied.
            if (visible && mHeaderView.getVisibility() == View.VISIBLE) {
                updateHeaderVisibility(true);
            } else if (!visible && mHeaderView.getVisibility() == View.GONE) {
                // already hidden, nothing to do
            } else {
                updateHeaderVisibility(visible);
            }
        }
    }
    
    private void updateHeaderVisibility(boolean visible) {
        if (mHeaderView != null) {
            float density = getResources().getDisplayMetrics().density;
            // Pulls the header up by its 48dp height when hidden; at a density of 2.0 the top
            // padding is -96 px.
            mHeaderView.setPadding(0, visible ? 0 : (int)(-48 * density), 0, 0);
            mHeaderView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

}
