/*
 * Shows the installed apps from FragmentLocalAppAdapter as selectable rows and forwards selection
 * changes to the host DownloadManageActivity so its title can update. The adapter is created in
 * onViewCreated and redrawn on resume or when the host calls notifyDataSetChanged.
 */
package com.welleto.market.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.shenyingyong.market.R;

public class FragmentLocalApp extends ListFragment implements
        FragmentLocalAppAdapter.TitleRefreshListener {

    private FragmentLocalAppAdapter mAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new FragmentLocalAppAdapter(getActivity());
        setListAdapter(mAdapter);
        mAdapter.setTitleRefreshListener(this);
        // FOCUS_BEFORE_DESCENDANTS lets the list take focus and item clicks although each row
        // holds a checkbox and a button.
        getListView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        getListView().setDivider(getResources().getDrawable(R.drawable.local_divider));
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A row tap checks the checkbox two levels down (row, then first child layout,
                // then first child); it never unchecks, and rows of another shape are ignored.
                if (v instanceof RelativeLayout) {
                    if (((RelativeLayout) v).getChildAt(0) instanceof RelativeLayout) {
                        if (((RelativeLayout) ((RelativeLayout) v).getChildAt(0)).getChildAt(0) instanceof CompoundButton) {
                            ((CompoundButton) ((RelativeLayout) ((RelativeLayout) v).getChildAt(0)).
                                    getChildAt(0)).setChecked(true);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void refreshTitleView() {
        // getActivity() is null once the fragment is detached; the host must be a
        // DownloadManageActivity for the cast.
        if (getActivity() != null) {
            ((DownloadManageActivity) getActivity()).updateLocalAppTitleView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
