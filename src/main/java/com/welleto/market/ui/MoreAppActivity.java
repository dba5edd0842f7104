/*
 * Shows a "more apps" list for a URL passed in the intent, with an optional title and paging
 * offset. The list is requested first from cache and then always from the network. The first
 * non-empty result builds a list template in the root layout, and later network results replace
 * the adapter's data instead of building another template. A broadcast receiver registered on the
 * application context refreshes the template on download status updates until onDestroy
 * unregisters it.
 */
package com.welleto.market.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.welleto.market.BaseActivity1;
import com.welleto.market.api.BaseApi;
import com.welleto.market.api.FetchAppApi;
import com.welleto.market.data.AppInfo;
import com.welleto.market.data.Apply;
import com.welleto.market.data.ContainerData;
import com.welleto.market.util.PBLog;
import com.welleto.market.view.EmptyView;
import com.welleto.market.view.template.DefaultListViewTemplate;
import com.welleto.market.view.template.FrameTemplate;
import com.welleto.market.view.template.ViewTemplateFactory;
import com.welleto.market.view.template.listview.ExactlyListAdapter;
import com.shenyingyong.market.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MoreAppActivity extends BaseActivity1 implements View.OnClickListener {

    public static final String EXTRA_TEMPLATE_TYPE = "EXTRA_template_type";

    public static final String EXTRA_URL = "EXTRA_url";
    public static final String EXTRA_OFFSET = "EXTRA_offset";
    public static final String EXTRA_TITLE = "EXTRA_title";

    /**
     * Template type put into ContainerData for ViewTemplateFactory; onCreate sets it to 11.
     */
    private int mTemplateType;
    private String mFetchUrl;
    private String mTitleText;

    private LinearLayout mRootView;
    private EmptyView mEmptyView;
    private View mBackView;
    private FrameTemplate mTemplate;
    private TextView mTitleTextView;
    private ExactlyListAdapter mAdapter;

    private SlientInstallReceiver mSlientInstallReceiver = new SlientInstallReceiver();

    /**
     * Read from EXTRA_OFFSET, default 0, and sent with every cache and network request.
     */
    private int offset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mEnableSlideReturn = true;
        super.onCreate(savedInstanceState);

        String fetchUrl = getIntent().getStringExtra(EXTRA_URL);
        offset = getIntent().getIntExtra(EXTRA_OFFSET, 0);
        mTitleText = getIntent().getStringExtra(EXTRA_TITLE);
        if (mTitleText == null) {
            mTitleText = getString(R.string.back);
        }
        // Without a URL the activity finishes before setting content or registering the receiver,
        // so mFetchUrl stays null.
        if (TextUtils.isEmpty(fetchUrl)) {
            finish();
        } else {
            setContentView(R.layout.more_apps);
            mFetchUrl = fetchUrl;
            mTemplateType = 11;
            PBLog.d("enter more activity url = " + mFetchUrl);
            initWidgets();
            fetchMoreDataFromCache();

            registerSlientInstallReceiver();
        }
    }

    private void fetchMoreDataFromCache() {
        mEmptyView.switchEmptyView(0);

        // The offset is appended with '&', so the URL is expected to hold a query already;
        // "base?cat=2" with offset 20 becomes "base?cat=2&offset=20".
        String url = mFetchUrl + "&offset=" + offset;
        FetchAppApi.getInstance().fetchMoreAppByStringCache(url, new FetchMoreCacheListener());
    }

    private void fetchMoreDataFromNetwork() {
        String url = mFetchUrl + "&offset=" + offset;
        FetchAppApi.getInstance().fetchMoreAppByStringFromNet(url, new FetchMoreNetListener());
    }

    private void initWidgets() {
        mRootView = (LinearLayout) findViewById(R.id.more_root_view);
        mBackView = findViewById(R.id.actionbar_back);
        mBackView.setOnClickListener(this);
        mTitleTextView = (TextView) findViewById(R.id.actionbar_title);
        mTitleTextView.setText(mTitleText);
        findViewById(R.id.actionbar_title).setOnClickListener(this);

        mEmptyView = (EmptyView) findViewById(R.id.empty_view);
        mEmptyView.setOnReloadDataListener(new ReloadListener());
    }

    /**
     * Called once per screen; later data goes through mAdapter.replaceData, since a second call
     * would add another template view.
     */
    private void initListView(List<AppInfo> infos) {
        mEmptyView.switchEmptyView(2);
        mTemplate = getTemplateView(infos);
        mRootView.addView(mTemplate.getView());
        // This cast holds only when the factory returns a DefaultListViewTemplate for this
        // template type.
        mAdapter = ((DefaultListViewTemplate) mTemplate).getExactlyListAdapter();
    }

    private FrameTemplate getTemplateView(List<AppInfo> infos) {
        ContainerData data = convertContainerData(infos);
        FrameTemplate template = ViewTemplateFactory.obtainTemplateView(this, data, mRootView);
        return template;
    }

    private ContainerData convertContainerData(List<AppInfo> infos) {
        ContainerData data = new ContainerData();
        data.templateType = mTemplateType;
        data.apps = infos;
        data.jumpUrl = mFetchUrl;
        return data;
    }

    @Override
    public void onClick(View arg0) {
        finish();
    }

    private class ReloadListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            // Retries from the network only, with the same offset.
            fetchMoreDataFromNetwork();
        }

    }

    private class FetchMoreCacheListener implements BaseApi.ResponseListener<Apply> {

        @Override
        public void onResponse(Apply apply) {
            // A non-empty cache result is shown right away and is then refreshed by the network
            // request.
            if (apply != null && apply.list != null && apply.list.size() > 0) {
                initListView(apply.list);
            }
            fetchMoreDataFromNetwork();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            fetchMoreDataFromNetwork();
        }

    }

    private class FetchMoreNetListener implements BaseApi.ResponseListener<Apply> {

        @Override
        public void onResponse(Apply apply) {
            // An empty or failed network result shows empty view state 1 only when nothing from
            // cache is shown; otherwise the cached list remains.
            if ((apply == null) || (apply.list == null) || (apply.list.size() == 0)) {
                if (mTemplate == null) {
                    mEmptyView.switchEmptyView(1);
                }
            } else {
                // A null adapter means no cache result was shown, so the list is built now;
                // otherwise only its data changes.
                if (mAdapter == null) {
                    initListView(apply.list);
                } else {
                    mAdapter.replaceData(apply.list);
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mTemplate == null) {
                mEmptyView.switchEmptyView(1);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes a template built before the pause so its rows reflect changes made while away.
        if (mTemplate != null) {
            mTemplate.onRefresh();
        }
    }

    @Override
    public Map<String, Object> genParametersMap() { return Collections.emptyMap(); }

    @Override
    public void setSlideReturn(boolean enable) {
    }

    @Override
    public int updateSlideTitleView(ViewGroup ll_title, View rl_sub, int iv_styleRes, int ll_mainRes, int tv_titleRes,
            int ll_aboutRes) {
        return 0;
    }

    private void registerSlientInstallReceiver() {
        IntentFilter filter = new IntentFilter("com.welleto.action.downloadstatus.update");
        // Registered on the application context, which would keep the receiver past this activity
        // unless onDestroy unregisters it.
        getApplicationContext().registerReceiver(mSlientInstallReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the receiver is only registered when a fetch URL was given
        if (mFetchUrl != null) {
            getApplicationContext().unregisterReceiver(mSlientInstallReceiver);
        }

        if (mTemplate != null) {
            mTemplate.onDestroy();
        }
    }

    private class SlientInstallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Broadcasts that arrive before the list exists are ignored.
            if (mTemplate != null) {
                mTemplate.onRefresh();
            }
        }

    }
}
