/*
 * Wraps an inflated CustomAppListView as a FrameTemplate that shows a paged list of apps. fillData
 * stores the ContainerData and installs an ExactlyListAdapter over its apps. When the list view
 * calls onRefresh(NO_MORE_DATA), loadMoreData requests the next page with the adapter's item count
 * as the offset. The reply comes back to onResponse, which appends the items or marks the end of
 * the list, or to onErrorResponse, which turns the footer into a retry prompt. fillData must run
 * before any load-more, because loadMoreData reads both mData and mAdapter.
 */
package com.welleto.market.view.template;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.welleto.market.api.BaseApi;
import com.welleto.market.api.FetchAppApi;
import com.welleto.market.data.Apply;
import com.welleto.market.data.ContainerData;
import com.welleto.market.util.CustomAppListView;
import com.welleto.market.util.PBLog;
import com.welleto.market.view.template.listview.ExactlyListAdapter;
import com.shenyingyong.market.R;

public class DefaultListViewTemplate implements CustomAppListView.OnRefreshListener, FrameTemplate,
        BaseApi.ResponseListener<Apply> {

    /**
     * NO_MORE_DATA serves as the load-more code that onRefresh receives and as the code passed to
     * onRefreshComplete. LOAD_ERROR only selects the footer text. DIVIDE_SPACING is the divider
     * height in dp.
     */
    private static final int NO_MORE_DATA = 1;
    private static final int LOAD_ERROR = 2;
    private static final int DIVIDE_SPACING = 3;
    
    private CustomAppListView mListView;
    private Context mContext;
    private ContainerData mData;
    private ExactlyListAdapter mAdapter;
    
    public DefaultListViewTemplate(Context context,ViewGroup viewGroup){
        this.mContext = context;
        // The view is inflated with no parent, so its layout params are copied from viewGroup when
        // one is given.
        this.mListView = (CustomAppListView) LayoutInflater.from(mContext).inflate(R.layout.default_list_template,null);
        if(viewGroup !=null){
            mListView.setLayoutParams(viewGroup.getLayoutParams());
        }
        // The pull-down header is removed, so this list only loads through the footer.
        mListView.removeRefreshHeaderView();
        mListView.SetOnRefreshListener(this);
        // Converts dp to pixels and truncates, e.g. 3 × density 2.0 = 6 px, or 3 × 1.5 = 4.5 → 4
        // px.
        mListView.setDividerHeight((int) (DIVIDE_SPACING * context.getResources().getDisplayMetrics().density));
    }
    
    @Override
    public void onRefresh(int from) {
        // Only NO_MORE_DATA starts a load; any other code is ignored.
        switch (from) {
            case NO_MORE_DATA:
                loadMoreData();
                break;
        }        
    }
    private void loadMoreData(){
        // The offset is the number of items already loaded, e.g. 20 items gives "&offset=20". It
        // is joined with '&', so jumpUrl is expected to already carry a query string.
        String fetchUrl = mData.jumpUrl + "&offset=" + mAdapter.getCount();
        PBLog.d("load more data " + fetchUrl);
        FetchAppApi.getInstance().fetchMoreAppByStringFromNetNoCache(fetchUrl, this);        
    }
    @Override
    public void onRefresh() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void fillData(ContainerData data) {
        if (data != null) {
            this.mData = data;
            // A new adapter is built on every call, so any pages appended earlier are replaced by
            // data.apps.
            mAdapter = new ExactlyListAdapter(mContext, data.apps, data.templateType);
            mListView.setAdapter(mAdapter);
            mListView.setRecyclerListener(mAdapter);
        }
    }

    @Override
    public View getView() {
        return mListView;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onResponse(Apply response) {
        // A null or empty page counts as the end of the list: the refresh completes, a toast
        // appears and the footer text changes.
        if (response == null || response.list == null || response.list.size() == 0) {
            mListView.onRefreshComplete(NO_MORE_DATA);
            Toast.makeText(mContext, "已没有更多数据", Toast.LENGTH_SHORT).show();
            switchFooterViewDisplay(NO_MORE_DATA);
            return;
        }
        // Items are appended only after fillData has set up the data and the adapter.
        if (mData != null && mData.apps != null && mAdapter != null) {
            mAdapter.addAll(response.list);
        }
        mListView.onRefreshComplete(NO_MORE_DATA);
    }
    
    @Override
    public void onErrorResponse(VolleyError error) {

        mListView.onRefreshComplete(NO_MORE_DATA);
        // Re-enables footer clicks so the user can tap the retry text shown below.
        mListView.enableFooterViewClick();
        switchFooterViewDisplay(LOAD_ERROR);
    }
    
    private void switchFooterViewDisplay(int whichOne) {
        View view = mListView.getSpecialFooterView();
        TextView moreContent = (TextView) view.findViewById(R.id.more_content);
        switch (whichOne) {
            case NO_MORE_DATA:
                moreContent.setText("没有更多数据");
                break;

            case LOAD_ERROR:
                // The footer is made visible explicitly only in the error case.
                view.setVisibility(View.VISIBLE);
                moreContent.setText("点击重试");
                break;
        }
    }
    
    public ExactlyListAdapter getExactlyListAdapter() {
        return mAdapter;
    }
}
