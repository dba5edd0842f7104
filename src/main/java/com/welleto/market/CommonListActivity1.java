/*
 * Base activity for screens that show a paged list of apps, loading each page from a server,
 * caching it in SQLite and keeping each row's status in line with downloads and installs. A
 * subclass hands over its list, refresh listener, cache type and retry loader through setters,
 * then calls showRefreshView, which builds the adapter over that shared list. runAsyncTask starts
 * an AsyncDataLoader: it reads installed apps and fetches the URL in the background, then parses
 * the JSON into the same list, saves a fresh first page to list_cache and finishes the list's
 * refresh state. Two receivers registered in onCreate update rows when download-status or package
 * broadcasts arrive. Row button clicks are routed by view tag prefix to download, cancel or launch
 * actions.
 */
package com.welleto.market;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welleto.market.download.ArchiveMonitorDownloadDatabase;
import com.welleto.market.download.ArchiveMonitorNetworkUtil;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.download.DownloadManager;
import com.welleto.market.util.AcAnimationUtil;
import com.welleto.market.util.CommonDataStructures.CommonListStruct;
import com.welleto.market.util.CommonListAdapter;
import com.welleto.market.util.CustomAppListView;
import com.welleto.market.util.CustomAppListView.OnRefreshListener;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.Track.EnterPath;
import com.welleto.market.util.Utils;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonListActivity1 extends BaseActivity1 {
    
    public static final String HOMEPAGE_CACHE_NAME = "hot_bkup";
    
    private static final String TAG = CommonListActivity1.class.getSimpleName();

    /**
     * Rebuilt each time showRefreshView or initCommonListView runs, and wrapped around
     * mCommonList. The receivers and onPostExecute call notifyDataSetChanged on it, so it must
     * exist before any of those fire with a non-null list.
     */
    public CommonListAdapter mCommonListAdapter = null;
    
    /**
     * Shared by reference with the adapter and set through setCurrentList before the view is
     * built. Receivers and click handlers index into it, and onDestroy nulls it so that late
     * broadcasts return early.
     */
    private List<CommonListStruct> mCommonList = null;
    
    /**
     * Maps the package name of each installed non-system app, except this one, to its versionName.
     * getInstalledUserApps fills it on the loader's background thread, and it is read when
     * deriving row status.
     */
    public Map<String, String> mAppMap = null;
    
    private String mCategoryName = null;
    
    private int mCategoryId = 0;
    
    public CustomAppListView mListView = null;
    
    private UpdateBroadcastReceiver mUpdateReceiver = null;

    private PackageRemovedReceiver mPackageReceiver = null;
    
    private OnRefreshListener mListener = null;
    
    /**
     * Starts at 1 and is overwritten by the "page" value of each parsed response; resetPage puts
     * it back to 1.
     */
    private int mPage = 1;
    
    /**
     * Only a starting value, because getPageSize recomputes it on every call from the device type
     * and network.
     */
    private int mPageSize = EnvironmentUtil.mIsTablet ? 25 : 10;
        
    /**
     * Stored by setMode. Loaders pass it to getCommonData, which takes its absolute value as each
     * item's category id, and onNetworkRefresh turns it into a flag bit.
     */
    private int mMode = 0;

    /**
     * Task and URL that the offline retry handlers re-run; both come from
     * setNetworkRefreashParameters.
     */
    private AsyncDataLoader mNetworkRefreshTask = null;
    
    private String mNetworkRefreshUrl = null;
    
    private OnReceiveUpdateBroadcast mCallback = null;
    
    private View mOffline = null;
    
    protected boolean isFirstLoad;
    
    /**
     * Set in onDestroy. onPostExecute checks it so that a result arriving after teardown never
     * touches views.
     */
    private boolean mIsFinish = false; 
    
    /**
     * The loader most recently passed to runAsyncTask, kept so that onDestroy can cancel it while
     * it is running.
     */
    private AsyncDataLoader mCurLoader = null;
    
    /**
     * Type key for list_cache rows. -1 turns caching of fresh pages off.
     */
    private int mCacheMode = -1;
    
    /**
     * Taken from "lasttime" only when a response reports page 2.
     */
    private long mLastUpdateTime;
    
    private int mResultCount = 0;
    
    /**
     * Bit set of modes: initCurrentFlag sets a single bit, updateCurrentFlag ORs in getModeFlag of
     * a mode.
     */
    private int mFlag = 0;
    
    /**
     * Read once from the launching intent, then consumed by isFromNotification() so it is reported
     * at most once.
     */
    private boolean isFromNotification;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Absent extra means false, so a normal launch counts as a non-notification entry.
        isFromNotification = getIntent().getBooleanExtra("is_notification_enter", false);
        
        isFirstLoad = true;
        
        IntentFilter updateFilter = new IntentFilter();
        // The download-status broadcast this receiver listens for; each one carries id,
        // packagename and status extras.
        updateFilter.addAction("com.welleto.action.update.dlstatus");
        mUpdateReceiver = new UpdateBroadcastReceiver();
        registerReceiver(mUpdateReceiver, updateFilter);
        
        mPackageReceiver = new PackageRemovedReceiver();
        IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package added and removed broadcasts carry a package: data URI. Without this scheme the
		// filter would match none of them.
		filter.addDataScheme("package");
		registerReceiver(mPackageReceiver, filter);
    }
    
    @Override
    protected void onDestroy() {
        // Cleared first so that both receivers return at once if a broadcast arrives while the
        // activity is being torn down.
        mCommonList = null;
        
        if (mCurLoader != null && mCurLoader.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) may interrupt the running request; onPostExecute is then not called for
            // this task.
            mCurLoader.cancel(true);
        }
        // Marks the activity finished before super.onDestroy, so a loader that completes anyway
        // skips all view work.
        setFinished();
        super.onDestroy();
        
        // Receivers registered in onCreate are unregistered here.
        if (mUpdateReceiver != null) {
            unregisterReceiver(mUpdateReceiver);
        }
        
        if (mPackageReceiver != null) {
            unregisterReceiver(mPackageReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public Map<String, Object> genParametersMap() {
        return null;
    }
    
    @Override
    public void setSlideReturn(boolean isReturn) {
        
    }
    
    @Override
    public int updateSlideTitleView(ViewGroup group, View view,
            int titleColor, int titleBackground, int buttonColor, int buttonBackground) {
        return 0;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        dismissDialog();
    }

    public void setFinished() {
        mIsFinish = true;
    }
    
    boolean isFinished() {
        return mIsFinish;
    }
    
    /**
     * Counts the list_cache rows whose type equals categoryType and returns true if there is at
     * least one. The cursor is closed in every case.
     */
    public boolean hasCacheData(int categoryType) {
        boolean isNeedUpdate = false;
        
        Cursor c = ArchiveMonitorDownloadDatabase.getInstance(getApplicationContext()).query("list_cache", new String[]
                {"*"}, "type=" + categoryType, null, null, null, null);
        if (c != null && c.getCount() > 0) {
            isNeedUpdate = true;
        }
        if (c != null) {
            c.close();
        }
        
        return isNeedUpdate;
    }
    
    /**
     * Reads every cached row of categoryType into list. It returns without change when the query
     * gives no cursor or list is null. Status starts from Utils.isInDownloading. When that gives
     * -1 and mAppMap is loaded, the installed version decides it: installed 1.2 against cached 1.3
     * makes compareVersion negative and gives 6, an equal version gives 5, and a package that is
     * not installed gives 0.
     */
    public void getListCache(Context context, int categoryType, List<CommonListStruct> list) {
        Cursor c = ArchiveMonitorDownloadDatabase.getInstance(context).query("list_cache", new String[]
                {"*"}, "type=" + categoryType, null, null, null, null);
        
        if (c == null) {
            return;
        }
        
        if (list == null) {
            c.close();
            return;
        }
        
        CommonListStruct item;
        while (c.moveToNext()) {
            item = new CommonListStruct();
            item.mId = c.getInt(c.getColumnIndex("id"));
            item.mName = c.getString(c.getColumnIndex("name"));
            item.mIconLink = c.getString(c.getColumnIndex("icon"));
            item.mAppLink = Utils.encodeUrl(c.getString(c.getColumnIndex("url")));
            item.mPackageName = c.getString(c.getColumnIndex("packagename"));
            item.mSize = c.getString(c.getColumnIndex("size"));
            // Keeps one digit after the decimal point: "12.345MB" has its dot at index 2, so
            // substring(0, 4) gives "12.3" and the result is "12.3MB".
            if (item.mSize.contains(".") && item.mSize.contains("MB")) {
                item.mSize = item.mSize.substring(0, item.mSize.indexOf(".") + 2) + "MB";
            }
            item.mVersion = c.getString(c.getColumnIndex("ver"));
            item.mMinSdkVersion = c.getString(c.getColumnIndex("min_sdk_version"));
            item.mDescription = c.getString(c.getColumnIndex("desc"));
            item.mTime = c.getString(c.getColumnIndex("dateline"));
            item.mCategoryId = c.getInt(c.getColumnIndex("category_id"));
            item.mStatus = Utils.isInDownloading(item.mPackageName, context);
            if ((item.mStatus == -1) && (mAppMap != null)) {
                String version = mAppMap.get(item.mPackageName);
                if (!TextUtils.isEmpty(version)) {
                    item.mStatus = Utils.compareVersion(version, item.mVersion) < 0 ? 6 : 5;
                } else {
                    item.mStatus = 0;
                }
            }
            item.mStar = c.getInt(c.getColumnIndex("level"));
            item.mCorner = c.getInt(c.getColumnIndex("corner"));
            item.mBanner = c.getString(c.getColumnIndex("banner"));
            // Stored as 1 or 0 by saveListCache, so 1 maps back to true.
            item.mHasVideo = c.getInt(c.getColumnIndex("has_video")) == 1 ? true : false;
            list.add(item);
        }
        
        c.close();
    }
    
    /**
     * Writes list to list_cache on a new thread so the UI thread is not blocked. The list is
     * copied on the caller's thread first, so a later clear or append by the next load cannot
     * change what gets written. A null or empty list leaves the existing cache untouched.
     * Otherwise the rows of this type are deleted and every item is inserted.
     */
    public void saveListCache(final Context context, final int categoryType, final List<CommonListStruct> list) {
        final List<CommonListStruct> snapshot = (list == null) ? null : new ArrayList<CommonListStruct>(list);
        new Thread(new Runnable() {
            public void run() {
                if (snapshot == null || snapshot.size() <= 0) {
                    return;
                }
                
                // The old rows of this type are deleted before the insert, so the cache holds only
                // the latest saved page for each type.
                if (hasCacheData(categoryType)) {
                    ArchiveMonitorDownloadDatabase.getInstance(context).delete("list_cache", "type=" 
                            + categoryType, null);
                }
                
                SQLiteDatabase db = ArchiveMonitorDownloadDatabase.getInstance(context).getWritableDatabase();
                db.beginTransaction();
                try {
                    CommonListStruct item;
                    ContentValues values;
                    for (int i = 0; i < snapshot.size(); i++) {
                        item = snapshot.get(i);
                        values = new ContentValues();
                        values.put("type", categoryType);
                        values.put("id", item.mId);
                        values.put("name", item.mName);
                        values.put("icon", item.mIconLink);
                        values.put("url", item.mAppLink);
                        values.put("packagename", item.mPackageName);
                        values.put("size", item.mSize);
                        values.put("ver", item.mVersion);
                        values.put("min_sdk_version", "" + item.mMinSdkVersion);
                        values.put("desc", item.mDescription);
                        values.put("dateline", item.mTime);
                        values.put("category_id", item.mCategoryId);
                        values.put("status", item.mStatus);
                        values.put("level", item.mStar);
                        values.put("corner", item.mCorner);
                        values.put("banner", item.mBanner);
                        values.put("has_video", item.mHasVideo ? 1 : 0);
                        
                        ArchiveMonitorDownloadDatabase.getInstance(context).insert("list_cache", null, values);
                    }
                    // Reached only when no SQLException was thrown. endTransaction then commits;
                    // otherwise it rolls the transaction back.
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                db.endTransaction();
            }
        }).start();
    }

    /**
     * Variant for a list inside a given root view, where the list sits under slide_pick. It
     * returns true when the device is offline and the root has an offline view, and hides the list
     * in that case. Unlike the layout-id overload, it does not make the offline view visible
     * itself. The adapter is built over mCommonList with mListener attached, so setCurrentList and
     * setListRefreshListener must come first.
     */
    public boolean showRefreshView(View rootView) {
        boolean isShowRfreshView = false;
        
        mOffline = rootView.findViewById(R.id.offline);
        if (!Utils.isNetworkConnected(getApplicationContext()) && (mOffline != null)) {
            isShowRfreshView = true;
        }
        
        ViewGroup parent = (ViewGroup) rootView.findViewById(R.id.slide_pick);
        mListView = (CustomAppListView) parent.findViewById(R.id.app_list);
        if (null != mListView) {
            mListView.setVisibility(isShowRfreshView ? View.GONE : View.VISIBLE);
            mListView.SetOnRefreshListener(mListener);
            mCommonListAdapter = newCommonListAdapter(this, mCommonList);
            mListView.setAdapter(mCommonListAdapter);
            // The adapter is also the list's RecyclerListener, so it is told whenever a row view
            // is recycled.
            mListView.setRecyclerListener(mCommonListAdapter);
        }
        
        return isShowRfreshView;
    }
    
    /**
     * Factory hook that subclasses override to supply their own adapter type; both view builders
     * use it.
     */
    protected CommonListAdapter newCommonListAdapter(Context context, List<CommonListStruct> list) {
        return new CommonListAdapter(context, list);
    }
    
    /**
     * Offline counts only when there is no cache to show. Example: offline, no cache, a layout
     * other than homepage: the offline view is shown, the list is hidden, no progress appears and
     * the method returns true. Online without cache: the list is visible (unless the layout is
     * new_category_update), a progress view is shown unless the layout is search, and it returns
     * false. With a cache, no progress is shown and the method returns false.
     */
    public boolean showRefreshView(int layoutId, boolean hasCache) {
        boolean isShowRfreshView = false;
        
        mOffline = findViewById(R.id.offline);
        if (!Utils.isNetworkConnected(getApplicationContext()) && (mOffline != null) && !hasCache) {
            if (layoutId != R.layout.homepage) {
                mOffline.setVisibility(View.VISIBLE);
            }
            isShowRfreshView = true;
        }
        
        initCommonListView((isShowRfreshView || (layoutId == R.layout.new_category_update)) ? false : true, layoutId);

        if (!isShowRfreshView && layoutId != R.layout.search && !hasCache) {
            showProgressView();
        }
        
        return isShowRfreshView;
    }
    
    public void setCurrentList(List<CommonListStruct> list) {
        mCommonList = list;
    }
    
    public void setListAdapter(CommonListAdapter adapter) {
        mCommonListAdapter = adapter;
    }
    
    public void setListRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }
    
    /**
     * Only the mode is stored; getMode returns it.
     */
    public void setMode(CommonListAdapter adapter, int mode) {
        mMode = mode;
    }
    
    /**
     * Replaces all flags with a single bit, for example mode 3 gives 1 << 3 = 8.
     */
    public void initCurrentFlag(final int mode) {
        mFlag = (1 << mode);
    }
    
    public int getCurrentFlag() {
        return mFlag;
    }
    
    public void updateCurrentFlag(final int mode) {
        mFlag |= getModeFlag(mode);
    }
    
    public int getMode() {
        return mMode;
    }
    
    public void resetPage() {
        mPage = 1;
    }
    
    public int getPage() {
        return mPage;
    }
    
    public long getUpdateTime() {
        return mLastUpdateTime;
    }
    
    /**
     * Tablets always get 25. Other devices get 10 on GPRS or EDGE and 20 on faster networks. The
     * result is also stored in mPageSize, which the parser logs.
     */
    public int getPageSize() {
        mPageSize = EnvironmentUtil.mIsTablet ? 25 : (ArchiveMonitorNetworkUtil.isGPRSOrEdgeNetWork(getApplicationContext()) ? 10 : 20);
        
        return mPageSize;
    }
    
    /**
     * Does nothing for a null loader or an empty URL. It records the loader for cancellation in
     * onDestroy and sets its load-more mode before execute, because onPostExecute reads that mode.
     */
    public void runAsyncTask(AsyncDataLoader loader, String url, boolean isLoadMore) {
        if ((loader == null) || TextUtils.isEmpty(url)) {
            return;
        }
        
        mCurLoader = loader;
        loader.setLoadMore(isLoadMore);
        
        try {
            // AsyncTask throws IllegalStateException when a task is executed a second time; it is
            // caught, so reusing a finished loader silently makes no request.
            loader.execute(url);
        } catch (IllegalStateException e) {
        }
    }
    
    /**
     * Fetches one list page in the background and merges it into mLoadList on the UI thread. Fresh
     * loads replace the list and load-more pages append to it. Error state from isError decides
     * how the list's refresh state is completed.
     */
    public class AsyncDataLoader extends AsyncTask<String, Integer, String> {
        private boolean mIsLoadMore = false;
        
        private boolean mContainError = false;
        
        private boolean mIsOnline = false;
        
        private int mErrorCode = 0;
        
        /**
         * Target list for parsed items. When it is null, items are discarded, but page, count and
         * update time are still recorded.
         */
        private List<CommonListStruct> mLoadList = null;
        
        public AsyncDataLoader() {
            
        }
        
        public AsyncDataLoader(List<CommonListStruct> list) {
            mLoadList = list;
        }
        
        public void setLoadMore(boolean isLoadMore) {
            mIsLoadMore = isLoadMore;
        }
        
        public boolean isLoadMore() {
            return mIsLoadMore;
        }
        
        public boolean isErrorResponse() {
            return mContainError;
        }
        
        /**
         * Only the first URL is used. Installed apps are read before the request, so that statuses
         * computed during parsing can compare versions. When offline it returns null, which
         * onPostExecute treats as an error.
         */
        @Override
        protected String doInBackground(String... urls) {
            String rsp = null;
            
            if (urls.length > 0) {
                getInstalledUserApps();
                
                mIsOnline = Utils.isNetworkConnected(getApplicationContext());
                if (mIsOnline) {
                    rsp = new ArchiveMonitorNetworkUtil().performRequest(urls[0], null);
                }
            }
            
            return rsp;
        }

        /**
         * Does nothing after the activity is finished. On success, refresh completion reports 1
         * for load-more and 0 otherwise, and the adapter is notified only while the list is
         * visible. An error code of 304 completes the refresh quietly; any other failure,
         * including a null response, first calls onRefreshError.
         */
        @Override
        protected void onPostExecute(String rsp) {
            if (!isFinished()) {
                if (!TextUtils.isEmpty(rsp) && !isError(rsp)) {
                    parseCommonAppList(rsp);
                    dismissDialog();
                    if (mListView != null) {
                        mListView.onRefreshComplete(mIsLoadMore ? 1 : 0);
                    }
                    if (mListView != null && mListView.getVisibility() == View.VISIBLE) {
                        mCommonListAdapter.notifyDataSetChanged();
                    }
                    super.onPostExecute(rsp);
                } else {
                    PBLog.i(TAG, TextUtils.isEmpty(rsp) ? "rsp == null" : rsp);
                    dismissDialog();
                    if (mListView != null) {
                        if (mErrorCode == 304) {
                            mListView.onRefreshComplete(0);
                        } else {
                            mListView.onRefreshError();
                            mListView.onRefreshComplete(isLoadMore() ? 1 : 0);
                        }
                    }
                }
            }
        }
        
        /**
         * A response is accepted only when it has an "error" field equal to 0.
         * {"error":0,"list":[]} gives false; {"error":304} stores 304 and gives true; an object
         * with no "error" gives true whether or not it has "list"; unparsable JSON gives true
         * without setting mContainError.
         */
        public boolean isError(String rsp) {
            try {
                JSONObject obj = new JSONObject(rsp);
                if ((obj != null) && obj.has("error")) {
                    mErrorCode = obj.optInt("error");
                    mContainError = (mErrorCode == 0) ? false : true;
                    return mContainError;
                }
                
                if ((obj != null) && !obj.has("list")) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return true;
            }
            mContainError = true;
            return true;
        }
        
        /**
         * Clears only on fresh loads, so load-more pages append to what is already shown.
         */
        private void resetList() {
            if (!mIsLoadMore && (mLoadList != null)) {
                mLoadList.clear();
            }
        }
        
        /**
         * Requires both "list" and "page", and otherwise resets the list. A non-empty array clears
         * a fresh load once and then appends each converted item. An empty array clears a fresh
         * load and leaves a load-more list as it is. Any exception, for example a non-numeric
         * "level" in getCommonData, is caught and resets the list.
         */
        private void parseCommonAppList(String rsp) {
            if ((rsp == null) || (rsp.length() <= 0)) {
                resetList();
                return;
            }
            
            try {
                JSONObject obj = new JSONObject(rsp);
                if ((obj != null) && obj.has("list") && obj.has("page")) {
                    JSONArray list = obj.getJSONArray("list");
                    
                    // The server's page number is stored as is, and getPage returns it to callers.
                    mPage = obj.getInt("page");
                    if (mPage == 2) {
                        mLastUpdateTime = obj.optLong("lasttime");
                    }
                    PBLog.i(TAG, "mPage : " + mPage + ", mPageSize : " + mPageSize);
                    mResultCount = obj.optInt("count");
                    
                    if (list != null && list.length() > 0) {
                        resetList();
                        CommonListStruct info;
                        for (int i = 0, len = list.length(); i < len; i++) {
                            info = CommonListActivity1.getCommonData(getApplicationContext(), (JSONObject) list.get(i)
                                    , getMode(), mAppMap);
                            if (mLoadList != null) {
                                checkTimeDivider(info.mTime);
                                mLoadList.add(info);
                                new FetchImageThread(mLoadList).start();
                            }
                        }
                    } else {
                        resetList();
                    }
                    
                    // Only fresh loads are cached, so each cache type holds the first page.
                    // saveListCache copies mLoadList before returning.
                    if (!isLoadMore() && (mCacheMode != -1)) {
                        saveListCache(getApplicationContext(), mCacheMode, mLoadList);
                    }
                } else {
                    resetList();
                }
            } catch (Exception e) {
                e.printStackTrace();
                resetList();
            }
        }
        
        private void checkTimeDivider(String str) {
        }
    }

    public void setUpdateBroadcastCallBack(OnReceiveUpdateBroadcast cb) {
        mCallback = cb;
    }
    
    public void setNetworkRefreashParameters(AsyncDataLoader task, String url) {
        mNetworkRefreshTask = task;
        mNetworkRefreshUrl = url;
    }
    
    /**
     * Called by both receivers after rows are updated. Package broadcasts pass id -1, and it fires
     * even when no row matched.
     */
    public interface OnReceiveUpdateBroadcast {
        void updateStatus(int id, int status, String pkgName);
    }
    
    public void showNetworkRefresh() {
        if (mOffline != null) {
            mOffline.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Retry handler for the offline view. When still offline it only shows a toast. Otherwise it
     * adds the current mode's flag bit if missing. With a ViewPager it hides the offline view and
     * shows the list on every tab that has one; without one it hides the clicked view and shows
     * mListView. It then shows progress and re-runs the stored loader.
     */
    public void onNetworkRefresh(View view) {
        if (!Utils.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.offline_text), Toast.LENGTH_SHORT).show();
            return;
        }
        if ((mFlag & getModeFlag(getMode())) != getModeFlag(getMode())) {
            updateCurrentFlag(getMode());
        }
        ViewPager slideview = (ViewPager) findViewById(R.id.slideview);
        if (slideview != null) {
            View tabbedView;
            for (int i = 0; i < slideview.getAdapter().getCount(); i++) {
                // The pager's adapter must be a CustomPagerAdapter, because views are fetched
                // through its getViewByIndex.
                tabbedView = ((CustomPagerAdapter) slideview.getAdapter()).getViewByIndex(i);
                if (tabbedView.findViewById(R.id.app_list) != null) {
                    tabbedView.findViewById(R.id.offline).setVisibility(View.GONE);
                    tabbedView.findViewById(R.id.app_list).setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            mListView.setVisibility(View.VISIBLE);
            
        }
        
        showProgressView();
        // If this task has already executed once, runAsyncTask swallows AsyncTask's
        // IllegalStateException and no request is made.
        runAsyncTask(mNetworkRefreshTask, mNetworkRefreshUrl, false);
    }
    
    /**
     * Simpler retry that hides only the clicked view before re-running the stored loader; it sets
     * no mode flag and touches no pager tabs.
     */
    public void onNetworkRefreshCommon(View view) {
        if (!Utils.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.offline_text), Toast.LENGTH_SHORT).show();
            return;
        }

        if (view != null) {
            view.setVisibility(View.GONE);
        }
        
        showProgressView();
        runAsyncTask(mNetworkRefreshTask, mNetworkRefreshUrl, false);
    }
    
    public void onSearchClick(View view) {
        if (!Utils.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.offline_text), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(CommonListActivity1.this, SearchActivity.class);
        startActivity(intent);
        AcAnimationUtil.getInstance().setIsSearchAc(true);
    }
    
    /**
     * Reads the action tag from the clicked TextView, or from the first child of a RelativeLayout.
     * The prefix selects the action: "Download_" and "Update_" carry a list position, "Cancel_",
     * "Pause_" and "Install_" carry a URL, and "Open_" carries a package name. Example: "Update_4"
     * gives position 4, starts the download of row 4 with tracking and sets that row's mHasRec.
     */
    public void onProcessBtnClick(View view) {
        String tag = null;
        if (view instanceof TextView) {
            tag = (String) view.getTag();
        } else {
            tag = (String) ((RelativeLayout) view).getChildAt(0).getTag();
        }
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        
        int position;
        if (tag.startsWith("CocoPlay_")) {
            // "CocoPlay_" and "Download_" are both nine characters long, so this substring takes
            // the digits after "CocoPlay_".
            position = Integer.valueOf(tag.substring("Download_".length()));
            CommonListStruct info = mCommonList.get(position);
            if (info.isplay) {
                return;
            }
        } 
        // A "CocoPlay_" tag matches none of the prefixes below, so after the isplay check nothing
        // more happens.
        if (tag.startsWith("Cancel_")) {
            String url = tag.substring("Cancel_".length());
            
            Bundle b = new Bundle();
            // Looks up the existing task by URL and sends its notify id with task_process 2 to the
            // download manager's process action.
            b.putInt("task_id", DownloadManager.getInstance(getApplicationContext()).getDownloadTaskByUrl(url).getNotifyId());
            b.putInt("task_process", 2);
            DownloadManager.getInstance(getApplicationContext()).handleAction("com.welleto.action.download.process", b);
        } else if (tag.startsWith("Download_") || tag.startsWith("Update_")) {
            if (tag.startsWith("Update_")) {
                position = Integer.valueOf(tag.substring("Update_".length()));
            } else {
                position = Integer.valueOf(tag.substring("Download_".length()));
            }
            executeDownloadAction("" + position, true);
            if ((mCommonList != null) && (mCommonList.size() > position)) {
                mCommonList.get(position).mHasRec = true;
            }
        } else if (tag.startsWith("Pause_")) {
            String url = tag.substring("Pause_".length());
            executeDownloadAction(url, false);
        } else if (tag.startsWith("Install_")) {
            String url = tag.substring("Install_".length());
            executeDownloadAction(url, false);
        } else if (tag.startsWith("Open_")) {
            String pkgName = tag.substring("Open_".length());
            executeStartAppAction(pkgName);
        }
    }
    
    /**
     * Applies download-status broadcasts to the first row whose id or package name matches. A
     * missing id extra defaults to -1 and a missing status to 3. The callback fires whenever the
     * list exists, even if no row matched.
     */
    class UpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action) || (mCommonList == null)) {
                return;
            }
            
            int id = intent.getIntExtra("id", -1);
            String pkgName = intent.getStringExtra("packagename");
            int status = intent.getIntExtra("status", 3);

            CommonListStruct info;
            for (int i = 0; i < mCommonList.size(); i++) {
                info = mCommonList.get(i);
                if ((info.mId == id) || info.mPackageName.equals(pkgName)) {
                    // progress updates only refresh the progress bars
                    if (status == 7) {
                        mCommonListAdapter.refreshProgress();
                    } else {
                        info.mStatus = status;
                        mCommonListAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
            
            if (mCallback != null) {
                mCallback.updateStatus(id, status, pkgName);
            }
        }
    };
    
    /**
     * Package added sets a row's status to 5 and package removed sets it to 0. The package name is
     * the scheme-specific part of the data URI, so "package:com.example.app" yields
     * "com.example.app". The callback is given id -1.
     */
    class PackageRemovedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action) || (mCommonList == null)) {
                return;
            }
            
            int status = -1;
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				status = 5;
			} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				status = 0;
			}
        	 
            Uri data = intent.getData();
        	if (data != null) {
				String pkgname = data.getSchemeSpecificPart();					
                CommonListStruct info;
                for (int i = 0; i < mCommonList.size(); i++) {
                    info = mCommonList.get(i);
                    if (info.mPackageName.equals(pkgname))  {
                        info.mStatus = status;
                        mCommonListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                if (mCallback != null) {
                    mCallback.updateStatus(-1, status, pkgname);
                }
			}
        }
    };
    
    /**
     * On the homepage layout the list is nested inside slide_pick, so it is looked up there. Other
     * layouts look it up directly.
     */
    private void initCommonListView(boolean isVisible, int layoutId) {
        if (layoutId != R.layout.homepage) {
            mListView = (CustomAppListView) findViewById(R.id.app_list);
        } else {
            ViewGroup parent = (ViewGroup) findViewById(R.id.slide_pick);
            mListView = (CustomAppListView) parent.findViewById(R.id.app_list);
        }
        
        if (null != mListView) {
            mListView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            mListView.SetOnRefreshListener(mListener);
            mCommonListAdapter = newCommonListAdapter(this, mCommonList);
            mListView.setAdapter(mCommonListAdapter);
            mListView.setRecyclerListener(mCommonListAdapter);
        }
    }
    
    /**
     * The position is a decimal string. A null list or an out-of-range position returns false, and
     * so does an empty download link. An unparsable minimum SDK, such as "", is caught and the
     * download goes ahead. A minimum above the device's, for example 21 on SDK 19, shows a toast
     * and returns false. Otherwise the result of DownloadManager.startDownload is returned.
     */
    private boolean executeDownloadAction(String position, boolean track) {
        boolean ret = false;
        
        if ((mCommonList != null) && (Integer.valueOf(position) < mCommonList.size())) {
            CommonListStruct info = mCommonList.get(Integer.valueOf(position));
            if (TextUtils.isEmpty(info.mAppLink)) {
                return ret;
            }
            
            try {
                if (Integer.valueOf(info.mMinSdkVersion) > Build.VERSION.SDK_INT) {
                    Toast.makeText(getApplicationContext(), "您的设备的系统版本低于该应用所要求的最低版本！", Toast.LENGTH_SHORT).show();
                    return ret;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            boolean isOnline = Utils.isNetworkConnected(getApplicationContext());
            boolean isExistTask = DownloadManager.getInstance(getApplicationContext()).containsTask(info.mAppLink, info.mPackageName);
            // Local file path: the download directory plus the URL's decoded last path segment,
            // used to tell whether the APK is already on disk.
            String filename = Uri.decode(ArchiveMonitorUtil.getDownloadPath() + File.separator + Uri.decode(Uri.parse(info.mAppLink).getLastPathSegment()));
            boolean isFileExist = new File(filename).exists();
            // Tracking and analytics fire only for a new download: when online, with tracking
            // asked for, and with no existing task and no file on disk, so resumes and repeats are
            // not counted.
            if (isOnline && track && !isExistTask && !isFileExist) {
                AnZhuoMarket.getInstance(getApplicationContext()).track(info.mPackageName, Uri.parse(info.mAppLink).getLastPathSegment(), 0, getCompId(info));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String today = sdf.format(new Date());
                // Event id includes the local date in yyyy-MM-dd form, which gives one event id
                // per day, with the app name as value.
                MobclickAgent.onEvent(this, "id_download_" + today, info.mName);
                MobclickAgent.onEvent(this, "total_download", "total_download");
            }

            // isFromNotification() clears the flag, so only the first download after entry from a
            // notification is attributed to it.
            EnterPath path = isFromNotification() ? EnterPath.NOTIFICATION : EnterPath.NORMAL;
            ret = DownloadManager.getInstance(this).startDownload(this, info.mAppLink, info.mIconLink, info.mName, info.mPackageName, getCompId(info), path);
        }
        
        return ret;
    }
    
    /**
     * Opens the local file at url with the APK MIME type in a new task; if there is no such file
     * it shows a toast instead.
     */
    private void executeInstallAction(String url) {        
        File file = new File(url);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Starts the package's launch activity only if it has one and it resolves to at least one
     * activity; otherwise it does nothing.
     */
    public void executeStartAppAction(String pkgName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkgName);
        
        boolean exist = false;
        if (intent != null) {
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
            exist = list != null && list.size() > 0;
            if (exist) {
                startActivity(intent);
            }
        }
    }
    
    /**
     * Reads a whole app-private file into a string, sizing the buffer from available(). A missing
     * file or an open failure gives null. Bytes are decoded with the platform default charset,
     * which is also what initOfflineInfor writes with.
     */
    public static String getOfflineInfor(Context context, String fileName) {
        FileInputStream fis = null;
        byte[] buffer = null;
        try {
            fis = context.openFileInput(fileName);
            if (fis != null) {
                buffer = new byte[fis.available()];
                fis.read(buffer);
            }            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return (buffer == null ? null : new String(buffer));
    }

    /**
     * Overwrites the app-private file with data in MODE_PRIVATE. Errors are printed and not
     * rethrown.
     */
    public static void initOfflineInfor(Context context, String fileName, String data) {
        FileOutputStream fos = null;
        
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            if (fos != null) {
                fos.write(data.getBytes());
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds the map only while it is null or empty, so once it is filled, apps installed later
     * are not added by this method. Apps with FLAG_SYSTEM and this app's own package are left out.
     * Values are versionName strings and may be null.
     */
    public void getInstalledUserApps() {
        if ((mAppMap == null) || (mAppMap.size() == 0)) {
            mAppMap = new HashMap<String, String>();
            PackageManager mPm = getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<PackageInfo> appList = mPm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            String myPkgName = getPackageName();
            for (PackageInfo app : appList) {
                if (((app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                        && !app.applicationInfo.packageName.equals(myPkgName)) {
                    mAppMap.put(app.packageName, app.versionName);
                }
            }
        }
    }
    
    /**
     * A non-null name switches getCompId to its category-name branch.
     */
    public void setCategoryName(String categoryName, int categoryType) {
        mCategoryName = categoryName;
        mCategoryId = categoryType;
    }
    
    public int getSearchResultCount() {
        return mResultCount;
    }
    
    /**
     * Builds the component id passed to tracking and downloads. With a category name set, status 6
     * gives ("sj", id, 0) and any other status gives (name, id, mCategoryId). Without one, the
     * item's category decides: 1, 2 and 3 give "rm", "ph" and "bb" with category 0, and any other
     * value, for example 7, gives ("fl", id, 7). Status 6 overrides this to ("sj", id, 0).
     */
    private String getCompId(CommonListStruct info) {
        String compid;
        if (mCategoryName != null) {
            if (info.mStatus == 6) {
                compid = Utils.getCombID("sj", info.mId, 0);
            } else {
                compid = Utils.getCombID(mCategoryName, info.mId, mCategoryId);
            }
        } else {
            String c = "fl";
            int cid = info.mCategoryId;
            int id = info.mId;
            
            switch (cid) {
                case 1:
                    c = "rm";
                    cid = 0;
                    break;
                case 2:
                    c = "ph";
                    cid = 0;
                    break;
                case 3:
                    c = "bb";
                    cid = 0;
                    break;
            }
            
            if (info.mStatus == 6) {
                c = "sj";
                cid = 0;
            }
            compid = Utils.getCombID(c, id, cid);
        }
        
        return compid;
    }
    
    /**
     * Converts one JSON app object into a list row. "packname" is the fallback for "packagename",
     * and "downurl" replaces "url" when both are present. Status comes from isInDownloading; when
     * that gives -1 and appMap is given, an installed app gets 6 if isCanUpgrade holds and 5
     * otherwise, and an app that is not installed gets 3 if isCanInstall holds and 0 otherwise.
     */
    public static CommonListStruct getCommonData(Context context, JSONObject obj, int mode, Map<String, String> appMap) {
        CommonListStruct info = new CommonListStruct();
        info.mName = obj.optString("name");
        
        info.mPackageName = obj.optString("packagename");
        if(TextUtils.isEmpty(info.mPackageName)){
        	info.mPackageName = obj.optString("packname");
        }
        
        if(obj.has("cocopackname")){
        	info.cocopackname = obj.optString("cocopackname");      	
        }
        // bgDrawable is read only when the object has "cocopackname".
        if(obj.has("cocopackname")){
        	info.bgDrawable = obj.optString("bgDrawable");
        }
        
        if(obj.has("gameOrientation")){
        	info.gameOrientation = obj.optInt("gameOrientation");
        }
        
        if(obj.has("isplay")){
        	info.isplay = obj.optInt("isplay")==1?true:false;
        }
        
        info.num = obj.optString("num");
        info.mIconLink = obj.optString("icon");
        info.mDescription = obj.optString("desc");
        
        if(obj.has("url")){
        	info.mAppLink = Utils.encodeUrl(obj.optString("url"));
        }
        
        if(obj.has("downurl")){
        	info.mAppLink = Utils.encodeUrl(obj.optString("downurl"));
        }
        
        info.mVersion = obj.optString("ver");
        info.mMinSdkVersion = obj.optString("min_sdk_version");
        info.mSize = obj.optString("size");
        if (info.mSize.contains(".") && info.mSize.contains("MB")) {
            info.mSize = info.mSize.substring(0, info.mSize.indexOf(".") + 2) + "MB";
        }
        info.mId = obj.optInt("id");
        // Absolute value of the mode, so mode -3 gives category 3.
        info.mCategoryId = Math.abs(mode);
        info.mStatus = Utils.isInDownloading(info.mPackageName, context);
        if ((info.mStatus == -1) && (appMap != null)) {
            String version = appMap.get(info.mPackageName);
            boolean isDownloaded = Utils.isCanInstall(context, info.mAppLink, info.mPackageName);
            if (!TextUtils.isEmpty(version)) {
                info.mStatus = Utils.isCanUpgrade(context, info.mPackageName, info.mVerCode) ? 6 : 5;
            } else {
                info.mStatus = isDownloaded ? 3 : 0;
            }
        }
        
        String star = obj.optString("level");
        if ((star != null) && (star.length() > 0)) {
            // Integer.valueOf throws NumberFormatException for non-numeric text; the same holds
            // for "corner" below.
            info.mStar = Integer.valueOf(star);
        } 
        
        String corner = obj.optString("corner");
        if ((corner != null) && (corner.length() > 0)) {
            info.mCorner = Integer.valueOf(corner);
        } 
        
        info.mBanner = obj.optString("banner");
        
        info.mTime = obj.optString("dateline");
        
        info.mHasVideo = obj.optInt("has_video") == 1 ? true : false;
        
        info.isOfficial = obj.optInt("is_official") == 1 ? true : false;
        
        info.mCategoryName = obj.optString("cname");
        
        return info;
    }
    
    /**
     * Appends each map entry as "&key=value", then the common parameters, then "&rnd=" with the
     * current time so that each URL is distinct. Example: "api/list" with {page=2} becomes
     * "api/list?page=2" followed by the common parameters and "&rnd=<millis>".
     */
    public String genRequestUrl(String url, Map<String, Object> map) {
        StringBuilder s = new StringBuilder();
        
        s.append(url);
        
        for (String key : map.keySet()) {
            s.append("&").append(key).append("=").append(map.get(key));
        }
        
        s.append(EnvironmentUtil.mCommonParams);
        
        s.append("&").append("rnd").append("=").append(System.currentTimeMillis());
        
        // the first parameter separator becomes the query start
        return s.toString().replaceFirst("&", "?");
    }
    
    /**
     * Sets the list_cache type used when a fresh page is parsed; -1 disables saving.
     */
    public void setCacheMode(int mode) {
        mCacheMode = mode;
    }
    
    public int getCacheMode() {
        return mCacheMode;
    }
    
    /**
     * Runs cacheCocosBackgroundImage on its own thread over the list it was given.
     */
    private class FetchImageThread extends Thread {
        List<CommonListStruct> list;
        
        public FetchImageThread(List<CommonListStruct> list) {
            this.list = list;
        }
        
        public void run() {
            cacheCocosBackgroundImage(list);
        }
    }
    
    private void cacheCocosBackgroundImage(List<CommonListStruct> list) {
    }
    
    /**
     * Read-and-clear: it returns true at most once per launch from a notification.
     */
    protected boolean isFromNotification() {
        boolean ret = isFromNotification;
        isFromNotification = false;
        return ret;
    }
}
