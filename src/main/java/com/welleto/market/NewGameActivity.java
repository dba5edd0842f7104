/*
 * Lists new games from a paged home-list API of type 5, using helpers inherited from
 * CommonListActivity for caching, paging and refresh. onCreate wires the adapter and item clicks,
 * then either hands a loader and request URL to the refresh view, or shows cached rows or a
 * progress view and starts a load. onResume reloads from the first page when Utils.needRefresh
 * allows it. The refresh listener requests either a pull-down first page or the next page, and a
 * download-status broadcast only redraws the rows.
 */
package com.welleto.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.CustomAppListView;
import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.NewGameListAdapter;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.Utils;
import com.cyledor.android.stats.CocoData;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewGameActivity extends CommonListActivity {

    private static final String TAG = NewGameActivity.class.getSimpleName();
    /**
     * Sent as the "type" request parameter and also used as the cache mode, so requests and cached
     * data share one index.
     */
    private static final int API_TYPE_INDEX = 5;
    private SlientInstallReceiver mSlientInstallReceiver = new SlientInstallReceiver();
    private boolean mReceiverRegistered = false;
    /**
     * Set only by a pull-down refresh and cleared by genParameterMap as it reads it, so it affects
     * exactly one request.
     */
    private boolean mIsPullRefresh = false;
    private NewGameListAdapter mAdapter = null;
    private List<CommonDataStructures.CommonListStruct> mNewGameList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(R.layout.tab_game_view, savedInstanceState);
        setListRefreshListener(mListener);
        mNewGameList = new ArrayList<CommonDataStructures.CommonListStruct>();
        setCurrentList(mNewGameList);
        boolean hasCache = hasCacheData(API_TYPE_INDEX);
        boolean isShow = showRefreshView(R.layout.tab_game_view, hasCache);
        final String reqUrl = genRequestUrl("http://api.market.example/v1/gethomelist/", genParameterMap());
        mAdapter = new NewGameListAdapter(this, mNewGameList);
        setCacheMode(API_TYPE_INDEX);
        mListView.setAdapter(mAdapter);
        mListView.setRecyclerListener(null);
        setListAdapter(mAdapter);
        mListView.setOnScrollListener(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!Utils.isNetworkConnected(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.offline_text),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Positions count header views, so they are subtracted first; with one header,
                    // position 0 gives -1 and is ignored, and position 1 opens the first game.
                    int cureentPoistion = position - mListView.getHeaderViewsCount();
                    if (cureentPoistion >= 0 && cureentPoistion < mNewGameList.size()) {
                        Intent intent = new Intent(getApplicationContext(), DetailActivity.class);
                        intent.putExtra("id", mNewGameList.get(cureentPoistion).mId);
                        intent.putExtra("url", mNewGameList.get(cureentPoistion).mAppLink);
                        intent.putExtra("packagename", mNewGameList.get(cureentPoistion).mPackageName);
                        intent.putExtra("min_sdk_version", mNewGameList.get(cureentPoistion).mMinSdkVersion);
                        intent.putExtra("n", "yx");
                        startActivity(intent);
                    }
                }
            }
        });
        // With the refresh view shown, the loader and URL are only stored for it; otherwise cached
        // rows, or a progress view when there are none, are shown and the load starts at once. The
        // receiver is registered only in this second branch, which is why onDestroy checks
        // mReceiverRegistered.
        if (isShow) {
            setNetworkRefreashParameters(new NewGameLoader(mNewGameList), reqUrl);
        } else {
            if (!hasCache) {
                showProgressView();
            } else {
                getListCache(getApplicationContext(), getCacheMode(), mNewGameList);
                mListView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            }
            registerSlientInstallReceiver();
            runAsyncTask(new NewGameLoader(mNewGameList), reqUrl, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
        CocoData.onViewEnd(TAG);
        CocoData.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "tab_game", "tab_game");
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
        CocoData.onEvent(this, "tab_game");
        CocoData.onViewBegin(TAG);
        CocoData.onResume(this);
        // Runs on every resume, so rows are redrawn even when no reload happens.
        refreshData();
        mAdapter.notifyDataSetChanged();
    }

    private void refreshData() {
        // The first resume follows the load started in onCreate, so it only clears isFirstLoad;
        // later resumes reload only when Utils.needRefresh allows it for the "NEWGAME_URL" key.
        if (!isFirstLoad) {
            if (!Utils.needRefresh(this, "NEWGAME_URL")) {
                return;
            }
            PBLog.e(TAG, "do refresh");
            // resetPage runs before genParameterMap reads getPage, so the stored request asks for
            // the first page before the list is cleared and the refresh is triggered.
            resetPage();
            setNetworkRefreashParameters(new NewGameLoader(mNewGameList),
                    genRequestUrl("http://api.market.example/v1/gethomelist/", genParameterMap()));
            mNewGameList.clear();
            onNetworkRefreshCommon(null);
        } else {
            PBLog.e(TAG, "isFirstLoad = false");
            isFirstLoad = false;
        }
        // Saving the current time after either branch records this resume as the last refresh for
        // the next needRefresh check.
        MarketSharedPreferrence.getInstance(this).saveLongConfig(
                "NEWGAME_URL", System.currentTimeMillis());
    }

    private Map<String, Object> genParameterMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", API_TYPE_INDEX);
        // Example: a normal call yields type 5, page from getPage() and pagesize; after a
        // pull-down it yields type 5, page 1, lasttime from getUpdateTime() and pagesize, and the
        // flag is cleared for the next call.
        if (!mIsPullRefresh) {
            map.put("page", getPage());
        } else {
            map.put("page", 1);
            map.put("lasttime", getUpdateTime());
            mIsPullRefresh = false;
        }
        map.put("pagesize", getPageSize());
        return map;
    }

    class NewGameLoader extends AsyncDataLoader {

        public NewGameLoader(List<CommonDataStructures.CommonListStruct> list) {
            super(list);
        }

        @Override
        protected void onPostExecute(String rsp) {
            super.onPostExecute(rsp);
            // The list is shown and redrawn only when the adapter has rows, so an empty result
            // leaves its visibility unchanged.
            if (mAdapter.getCount() > 0) {
                mListView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private CustomAppListView.OnRefreshListener mListener = new CustomAppListView.OnRefreshListener() {

        @Override
        public void onRefresh(int direction) {
            // Direction 1 requests the next page; any other direction counts as pull-down, and the
            // flag is set before genParameterMap runs as an argument so this request asks for page
            // 1 with lasttime. Both use a plain AsyncDataLoader, not NewGameLoader.
            if (direction == 1) {
                runAsyncTask(new AsyncDataLoader(mNewGameList), genRequestUrl(
                        "http://api.market.example/v1/gethomelist/", genParameterMap()), true);
            } else {
                mIsPullRefresh = true;
                runAsyncTask(new AsyncDataLoader(mNewGameList), genRequestUrl(
                        "http://api.market.example/v1/gethomelist/", genParameterMap()), false);
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver was registered on the application context, so it is unregistered there; the
        // flag skips the call when it was never registered, which would otherwise throw
        // IllegalArgumentException.
        if (mReceiverRegistered) {
            getApplicationContext().unregisterReceiver(mSlientInstallReceiver);
            mReceiverRegistered = false;
        }
    }

    private void registerSlientInstallReceiver() {
        IntentFilter filter = new IntentFilter("com.welleto.action.downloadstatus.update");
        getApplicationContext().registerReceiver(mSlientInstallReceiver, filter);
        mReceiverRegistered = true;
    }

    private void refresh() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    private class SlientInstallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            refresh();
        }
    }
}
