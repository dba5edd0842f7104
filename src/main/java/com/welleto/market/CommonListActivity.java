/*
 * Backs the app-list screens: it loads pages of app entries as JSON from the network, turns each
 * entry into a CommonListStruct, and keeps their install or download status current. The activity
 * finds the CustomAppListView, builds a CommonListAdapter over mCommonList and hands
 * AsyncDataLoader tasks the list to fill; onPostExecute then parses the response, replaces or
 * appends to that list and refreshes the view. The first page of each list can be saved to and
 * read back from the list_cache table, keyed by a cache type. Two broadcast receivers update item
 * statuses from download-status and package add/remove broadcasts. Row tags written by the adapter
 * are dispatched in onProcessBtnClick to download, cancel or launch actions.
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
import com.welleto.market.download.DownloadManager;
import com.welleto.market.util.AcAnimationUtil;
import com.welleto.market.util.CommonDataStructures.CommonListStruct;
import com.welleto.market.util.CommonListAdapter;
import com.welleto.market.util.CustomAppListView;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.Track;
import com.welleto.market.util.Utils;
import com.shenyingyong.market.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for activities that show one app list; subclasses call setCurrentList,
 * setListRefreshListener and optionally setCacheMode before showRefreshView, because
 * showRefreshView builds the adapter from whatever those fields hold at that moment.
 */
public class CommonListActivity extends BaseActivity {
    public static final String HOMEPAGE_CACHE_NAME = "hot_bkup";

    private final static String TAG = CommonListActivity.class.getSimpleName();

    /**
     * Set to true in both onCreate overloads; nothing in this class reads it, so it is left for
     * subclasses.
     */
    protected boolean isFirstLoad;
    
    public CommonListAdapter mCommonListAdapter = null;
    /**
     * The list the adapter shows and the receivers and button handlers search by index or package;
     * it is null until setCurrentList is called and is set back to null in onDestroy.
     */
    private List<CommonListStruct> mCommonList = null;
    
    
    /**
     * Maps the package name of each installed non-system app to its versionName;
     * getInstalledUserApps fills it and the status logic reads it.
     */
    public Map<String, String> mAppMap = null;
    
    private String mCategoryName = null;
    private int mCategoryId = 0;
    
    public CustomAppListView mListView = null;
    private UpdateBroadcastReceiver mUpdateReceiver = null;
    private PackageRemovedReceiver mPackageReceiver = null;
    
    private CustomAppListView.OnRefreshListener mListener = null;
    /**
     * Page number returned by the last parsed response, not a count of requests; resetPage sets it
     * back to 1.
     */
    private int mPage = 1;
    /**
     * Starting value only; getPageSize recomputes it from device type and network on every call.
     */
    private int mPageSize = EnvironmentUtil.mIsTablet ? 25 : 10;
    private int mMode = 0;
    private long mLastUpdateTime = 0;
    
    
    /**
     * Task and URL that onNetworkRefresh and onNetworkRefreshCommon run again when the user
     * retries after being offline.
     */
    private AsyncDataLoader mNetworkRefreshTask = null;
    private String mNetworkRefreshUrl = null;
    
    private OnReceiveUpdateBroadcast mCallback = null;
    
    private View mOffline = null;
    
    /**
     * Once true, any AsyncDataLoader that finishes later ignores its result, so nothing touches
     * views after the activity is destroyed.
     */
    private boolean mIsFinish = false;
    /**
     * Most recent task started by runAsyncTask; onDestroy cancels it if it is still running.
     */
    private AsyncDataLoader mCurLoader = null;
    
    /**
     * Cache type used when saving the first page of results; -1 turns saving off.
     */
    private int mCacheMode = -1;
    /**
     * The "count" value from the last parsed response, exposed through getSearchResultCount.
     */
    private int mResultCount = 0;
    /**
     * Bit set built with initCurrentFlag and updateCurrentFlag, one bit per mode.
     */
    private int mFlag = 0;
    /**
     * True when the activity was started with the is_notification_enter extra; it is only read in
     * the onCreate(int, Bundle) overload and is cleared the first time isFromNotification() is
     * called.
     */
    private boolean isFromNotification;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	isFirstLoad = true;
    	registerReceivers();
    }
    @Override
    public void onCreate(int resourceId, Bundle savedInstanceState) {
        super.onCreate(resourceId, savedInstanceState);
        isFirstLoad = true;
        registerReceivers();
        isFromNotification = getIntent().getBooleanExtra("is_notification_enter", false);
    }

	/**
	 * Registers both receivers; onDestroy unregisters them, so each onCreate path must call this
	 * exactly once.
	 */
	private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        // Download-status updates sent by the download code under this custom action reach
        // UpdateBroadcastReceiver.
        filter.addAction("com.welleto.action.update.dlstatus");
        mUpdateReceiver = new UpdateBroadcastReceiver();
        registerReceiver(mUpdateReceiver, filter);
        
        mPackageReceiver = new PackageRemovedReceiver();
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(mPackageReceiver, filter);
    }
     
    @Override
    protected void onDestroy() {
        mCommonList = null;
        // Only a running task is cancelled; a finished or pending one is left alone, and
        // setFinished also makes any late onPostExecute return early.
        if (mCurLoader != null && mCurLoader.getStatus() == AsyncTask.Status.RUNNING) {
            mCurLoader.cancel(true);
        }
        setFinished();
        super.onDestroy();
        // Receivers are unregistered only when they were created, so a destroy after a failed
        // onCreate does not try to unregister null.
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
        // Closes any progress dialog when the screen is no longer visible, so it does not stay on
        // top when the user comes back.
        dismissDialog();
    }
    
    public void setFinished() {
        mIsFinish = true;
    }
    
    boolean isFinished() {
        return mIsFinish;
    }
    
    /**
     * Returns true when list_cache holds at least one row with the given type; a null cursor gives
     * false. For example, after the first page for type 2 is saved, hasCacheData(2) is true until
     * those rows are deleted.
     */
    public boolean hasCacheData(int type) {
        Cursor cursor = ArchiveMonitorDownloadDatabase.getInstance(CommonListActivity.this
                .getApplicationContext()).query(
                "list_cache",
                new String[] { "*" }, "type=" + type,
                null, null, null, null);
        boolean isNeedUpdate = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isNeedUpdate = true;
            } else {
                isNeedUpdate = false;
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        cursor = null;
        return isNeedUpdate;
    }
    
    /**
     * Reads cached rows for the type on a background thread and appends them to list; nothing here
     * notifies an adapter, so the caller has to refresh the view after the rows arrive.
     */
    public void getListCache(final Context context, final int type,
            final List<CommonListStruct> list) {
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... v) {
                // The query selects rows by type alone, so rows come back in whatever order SQLite
                // returns them.
                Cursor cursor = ArchiveMonitorDownloadDatabase.getInstance(context).query(
                        "list_cache",
                        new String[] { "*" }, "type=" + type,
                        null, null, null, null);
                if (cursor != null) {
                    if (list != null) {
                        while (cursor.moveToNext()) {
                            CommonListStruct struct = new CommonListStruct();
                            
                            struct.mId = cursor.getInt(cursor.getColumnIndex("id"));
                            struct.mName = 
                                    cursor.getString(cursor.getColumnIndex("name"));
                            struct.mIconLink = 
                                    cursor.getString(cursor.getColumnIndex("icon"));
                            struct.mAppLink = Utils.encodeUrl(
                                    cursor.getString(cursor.getColumnIndex("url")));
                            struct.mPackageName = cursor.getString(
                                    cursor.getColumnIndex("packagename"));
                            struct.mSize = 
                                    cursor.getString(cursor.getColumnIndex("size"));
                            // Sizes are cut to one decimal: "12.345MB" has its dot at index 2,
                            // substring(0, 4) gives "12.3", and the result is "12.3MB".
                            if (struct.mSize.contains(".") && struct.mSize.contains("MB")) {
                                struct.mSize = struct.mSize.substring(0, 
                                        struct.mSize.indexOf(".") + 2) + "MB";
                            }
                            struct.mVersion = 
                                    cursor.getString(cursor.getColumnIndex("ver"));
                            struct.mMinSdkVersion = cursor.getString(
                                    cursor.getColumnIndex("min_sdk_version"));
                            struct.mDescription =
                                    cursor.getString(cursor.getColumnIndex("desc"));
                            struct.mTime = cursor.getString(cursor.getColumnIndex("dateline"));
                            struct.mCategoryId = cursor.getInt(
                                    cursor.getColumnIndex("category_id"));
                            // -1: unknown, 0: not installed, 5: installed, 6: newer version available
                            if ((struct.mStatus == -1) && 
                                    (mAppMap != null)) {
                                // The status is only computed when the struct still holds -1; a
                                // package missing from mAppMap or with an empty version gives 0,
                                // and a negative compareVersion result gives 6, otherwise 5.
                                String currVersion = mAppMap.get(struct.mPackageName);
                                struct.mStatus = TextUtils.isEmpty(currVersion) ? 
                                        0 : 
                                        ((Utils.compareVersion(currVersion, struct.mVersion) < 0) ? 
                                                6 : 
                                                5);
                            }
                            struct.mStar = cursor.getInt(cursor.getColumnIndex("level"));
                            struct.mCorner = cursor.getInt(cursor.getColumnIndex("corner"));
                            struct.mBanner = 
                                    cursor.getString(cursor.getColumnIndex("banner"));
                            // Booleans are stored as integers, so only a stored 1 reads back as
                            // true; saveListCache writes 1 or 0 to match.
                            struct.mHasVideo = (cursor.getInt(cursor
                                    .getColumnIndex("has_video")) == 1);
                            struct.isOfficial = (cursor.getInt(cursor
                                    .getColumnIndex("is_official")) == 1);
                            struct.mCategoryName = 
                                    cursor.getString(cursor.getColumnIndex("cname"));
                            list.add(struct);
                            struct = null;
                        }
                    }
                    
                    cursor.close();
                }
                cursor = null;
                return null;
            }
        }.execute();
    }
    
    /**
     * Replaces all cached rows for the type with the given list on a new thread; a null or empty
     * list leaves the existing cache untouched.
     */
    public void saveListCache(final Context context, final int type, 
            final List<CommonListStruct> list) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (list != null && list.size() > 0) {
                    // Old rows for this type are deleted before the inserts, so the table holds at
                    // most one list per type.
                    if (hasCacheData(type)) {
                        ArchiveMonitorDownloadDatabase.getInstance(
                                context).delete(
                                "list_cache",
                                "type=" + type, null);
                    }
                    
                    SQLiteDatabase db = ArchiveMonitorDownloadDatabase.getInstance(context)
                            .getWritableDatabase();
                    // All inserts share one transaction, so a long list is written in one commit
                    // rather than one per row.
                    db.beginTransaction();
                    try {
                        for (int i = 0; i < list.size(); ++i) {
                            CommonListStruct struct = list.get(i);
                            ContentValues values = new ContentValues();
                            values.put("type", type);
                            values.put("id", struct.mId);
                            values.put("name", struct.mName);
                            values.put("icon", struct.mIconLink);
                            values.put("url", struct.mAppLink);
                            values.put("packagename", struct.mPackageName);
                            values.put("size", struct.mSize);
                            values.put("ver", struct.mVersion);
                            values.put("min_sdk_version", "" + struct.mMinSdkVersion);
                            values.put("desc", struct.mDescription);
                            values.put("dateline", struct.mTime);
                            values.put("category_id", struct.mCategoryId);
                            values.put("status", struct.mStatus);
                            values.put("level", struct.mStar);
                            values.put("corner", struct.mCorner);
                            values.put("banner", struct.mBanner);
                            values.put("has_video", struct.mHasVideo ? 1 : 0);
                            values.put("cname", struct.mCategoryName);
                            values.put("is_official", struct.isOfficial ? 1 : 0);
                            ArchiveMonitorDownloadDatabase.getInstance(context).insert(
                                            "list_cache",
                                            null, values);
                            values = null;
                        }
                        
                        // Only reached when every insert returned without an SQLException; if one
                        // is thrown, endTransaction below ends the transaction opened on db
                        // without this mark, so SQLite rolls it back.
                        db.setTransactionSuccessful();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    
                    db.endTransaction();
                }
            }
        }).start();
    }
    
    /**
     * Variant for pages inside a pager: it returns true when there is no network and the page has
     * an offline view, but leaves making that view visible to the caller.
     */
    public boolean showRefreshView(View root) {
        boolean isShowRfreshView = false;
        
        mOffline = root.findViewById(R.id.offline);
        if (!Utils.isNetworkConnected(getApplicationContext()) && (mOffline != null)) {
            isShowRfreshView = true;
        }
        
        // The list lives inside the slide_pick container of the given page, so this finds it
        // relative to root rather than the whole activity.
        ViewGroup parent = (ViewGroup) root.findViewById(R.id.slide_pick);
        mListView = (CustomAppListView) parent.findViewById(R.id.app_list);
        if (mListView != null) {
            mListView.setVisibility(isShowRfreshView ? View.GONE : View.VISIBLE);
            mListView.SetOnRefreshListener(mListener);
            // A new adapter is built on each call, over the list that setCurrentList stored, and
            // becomes the list view's adapter and recycler listener.
            mCommonListAdapter = new CommonListAdapter(this, mCommonList);
            mListView.setAdapter(mCommonListAdapter);
            mListView.setRecyclerListener(mCommonListAdapter);
        }
        
        return isShowRfreshView;
    }
    
    /**
     * Decides whether the offline view replaces the list for a whole-screen layout: it does only
     * when there is no network, an offline view exists and no cached data is available.
     */
    public boolean showRefreshView(int resourceId, boolean hasCache) {
        boolean isShowRfreshView = false;
       
        mOffline = findViewById(R.id.offline);
        
        if (!Utils.isNetworkConnected(getApplicationContext()) && (mOffline != null) && !hasCache) {
        	// On the homepage layout the offline view is not made visible here, although the list
        	// is still hidden.
        	if (resourceId != R.layout.homepage) {
        		mOffline.setVisibility(View.VISIBLE);
			}  
            isShowRfreshView = true;
        }
        // The list starts hidden when the offline view is shown and always for the
        // new_category_update layout; every other layout starts with it visible.
        initCommonListView(isShowRfreshView || resourceId == R.layout.new_category_update ? 
        		false : true, resourceId);
        
        // A progress view appears only when a network load is about to run; search layouts and
        // screens with cache data skip it.
        if (!isShowRfreshView && resourceId != R.layout.search && !hasCache) {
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
    
    public void setListRefreshListener(CustomAppListView.OnRefreshListener listener) {
      mListener = listener;
    }
    
    /**
     * Only the mode is stored; getMode later passes it to getCommonData, which takes its absolute
     * value as each item's category id.
     */
    public void setMode(CommonListAdapter adapter, int param) {
    	mMode = param;
    }
    /**
     * Turns a mode into a single bit: mode 3 gives 1 << 3 = 8.
     */
    public void initCurrentFlag(int mode) {
        mFlag = 1 << mode;
    }
    
    public int getCurrentFlag() {
        return mFlag;
    }
    public void updateCurrentFlag(int mode) {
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
     * Tablets get 25 items per page, phones on GPRS or EDGE get 10 and other phones get 20; the
     * value is also written back to mPageSize.
     */
    public int getPageSize() {
    	mPageSize =  EnvironmentUtil.mIsTablet ? 25 : 
    		     (ArchiveMonitorNetworkUtil.isGPRSOrEdgeNetWork(getApplicationContext()) ? 10 : 20);
    	
        return mPageSize;
    }
    
    /**
     * Starts the task on url unless either is missing; an AsyncTask can only be executed once, so
     * executing one that already ran throws IllegalStateException, which is caught here and the
     * call then does nothing.
     */
    public void runAsyncTask(AsyncDataLoader task, String url, boolean isLoadMore) {
        if ((task == null) || TextUtils.isEmpty(url)) {
            return;
        }
        // Recorded before execute so onDestroy can cancel the task even if it is still running
        // when the activity closes.
        mCurLoader = task;
        task.setLoadMore(isLoadMore);
        try {
            task.execute(url);
        } catch (IllegalStateException e) {
        }
    }
    
    public void setUpdateBroadcastCallBack(OnReceiveUpdateBroadcast callback) {
        mCallback = callback;
    }
    
    /**
     * The task stored here is rerun by both network-refresh handlers, so the caller needs to store
     * a task that has not yet been executed.
     */
    public void setNetworkRefreashParameters(AsyncDataLoader task, String url) {
        mNetworkRefreshTask = task;
        mNetworkRefreshUrl = url;
    }
    
    public void showNetworkRefresh() {
        if (mOffline != null) {
            mOffline.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Retry handler for the offline view: it warns and stops while still offline, otherwise it
     * puts the list views back and reruns the stored task.
     */
    public void onNetworkRefresh(View v) {
        if (!Utils.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), 
                    getString(R.string.offline_text), Toast.LENGTH_SHORT).show();
            return;
        }
        // Adds the bit for the current mode only when it is not already set in mFlag.
        if((mFlag & getModeFlag(getMode())) != getModeFlag(getMode()))
        	updateCurrentFlag(getMode());
		ViewPager pager = (ViewPager) findViewById(R.id.slideview);
		if (pager != null) {
			// In a pager every page holding an app list has its offline view hidden and its list
			// shown, not just the current page.
			for (int i = 0; i < pager.getAdapter().getCount(); i++) {
				View tempView = ((CustomPagerAdapter) pager.getAdapter())
						.getViewByIndex(i);
				if (tempView.findViewById(R.id.app_list) != null) {
					tempView.findViewById(R.id.offline).setVisibility(View.GONE);
					tempView.findViewById(R.id.app_list).setVisibility(View.VISIBLE);
				}
			}
		}else {
			// Without a pager the clicked view is hidden and mListView is shown again; mListView
			// is assumed to have been found by showRefreshView earlier.
			if(v != null) {
				v.setVisibility(View.GONE);
			}
			mListView.setVisibility(View.VISIBLE);
		}
		
        // The progress view appears before the request so the user sees that a load is running.
        showProgressView();
        runAsyncTask(mNetworkRefreshTask, mNetworkRefreshUrl, false);
    }
    
    /**
     * Retry variant for screens without a pager: it hides the clicked view and reruns the stored
     * task without touching mFlag or the list views.
     */
    public void onNetworkRefreshCommon(View v) {
        if (!Utils.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), 
                    getString(R.string.offline_text), Toast.LENGTH_SHORT).show();
            return;
        }
        
        if(v != null){
        	v.setVisibility(View.GONE);
        }
        
        showProgressView();
        runAsyncTask(mNetworkRefreshTask, mNetworkRefreshUrl, false);
    }
    
    public void onSearchClick(View v) {
        if (!Utils.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), 
                    getString(R.string.offline_text), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(CommonListActivity.this, SearchActivity.class);
        startActivity(intent);
        // The flag is set after startActivity, so the animation helper knows the next activity is
        // the search screen.
        AcAnimationUtil.getInstance().setIsSearchAc(true);
    }
    
    /**
     * Reads the action tag written on a row's button, taken from the view itself or from the first
     * child of a RelativeLayout, and dispatches on its prefix; the rest of the tag is a download
     * URL for Cancel_, a package name for Open_ and an index into mCommonList for the others.
     */
    public void onProcessBtnClick(View v) {
        String tag = "";
        if (v instanceof TextView) {
            tag = (String) v.getTag();
        } else {
            tag = (String) ((RelativeLayout) v).getChildAt(0).getTag();
        }
        if (!TextUtils.isEmpty(tag)) {
            if (tag.startsWith("Cancel_")) {
                String url = tag.substring("Cancel_".length());
                Bundle bundle = new Bundle();
                // A cancel is sent to the download manager as action code 2 for the task that owns
                // the URL, identified by its notification id.
                bundle.putInt("task_id", DownloadManager.getInstance(
                        getApplicationContext()).getDownloadTaskByUrl(url).getNotifyId());
                bundle.putInt("task_process", 2);
                DownloadManager.getInstance(getApplicationContext()).handleAction(
                        "com.welleto.action.download.process", bundle);
            } else if (tag.startsWith("Download_") 
                    || tag.startsWith("Update_")) {
                // For Download_ and Update_ the suffix is the list position, for example
                // "Update_4" starts item 4 and then marks it with mHasRec when the list has more
                // than 4 items.
                int id = 0;
                if (tag.startsWith("Update_")) {
                    id = Integer.valueOf(tag.substring("Update_".length()));
                } else {
                    id = Integer.valueOf(tag.substring("Download_".length()));
                }
                executeDownloadAction(id + "");
                
                if (mCommonList != null && mCommonList.size() > id) {
                    mCommonList.get(id).mHasRec = true;
                }
            } else if (tag.startsWith("Pause_")) {
                // Pause_ and Install_ tags also go through executeDownloadAction with the item
                // index; the download manager decides what to do for the current state.
                executeDownloadAction(tag.substring("Pause_".length()));
            } else if (tag.startsWith("Install_")) {
                executeDownloadAction(tag.substring("Install_".length()));
            } else if (tag.startsWith("Open_")) {
                executeStartAppAction(tag.substring("Open_".length()));
            }
        }
    }
    
    /**
     * Returns the whole content of a private app file as text, or null when the file is missing or
     * cannot be read.
     */
    public static String getOfflineInfor(Context context, String filename) {  
        FileInputStream in = null;  
        byte[] buf = null;  
        try {  
            in = context.openFileInput(filename);  
            if (in != null) {
                // The buffer is sized from available() and filled by a single read, so the file is
                // read in one call without a loop.
                buf = new byte[in.available()];
                in.read(buf);  
            }
        } catch (FileNotFoundException e) {  
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Bytes are decoded with the platform default charset, so they must have been written by
        // initOfflineInfor, which encodes the same way.
        return (buf != null) ? new String(buf) : null;
    }
    
    /**
     * Overwrites the private file with data; any failure, including a null data, is caught and
     * only printed, so the caller cannot tell whether the write happened.
     */
    public static void initOfflineInfor(Context context, String filename, String data) {
        try {  
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            if (out != null) {
                out.write(data.getBytes());
                out.close();
                out = null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {  
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the map of installed apps once; a later call rebuilds it only when it is null or
     * empty.
     */
    public void getInstalledUserApps() {
        if (mAppMap == null || mAppMap.size() == 0) {
            mAppMap = new HashMap<String, String>();
              
            PackageManager mPm = getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // GET_UNINSTALLED_PACKAGES also lists packages removed but with data kept, so those
            // can be counted as installed.
            List<PackageInfo> apps = mPm.getInstalledPackages(
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            String myPkgName = getPackageName();
            for (PackageInfo app : apps) {
                // System apps and this app are skipped, so they are never shown as installed or
                // updatable in the list; an app with a null versionName is stored but later counts
                // as not installed, because the status logic treats an empty version as 0.
                if (((app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                      && !app.applicationInfo.packageName.equals(myPkgName)) {
                    mAppMap.put(app.packageName, app.versionName);
                }
            }
        }
    }
    
    /**
     * Same setup as the pager variant of showRefreshView but for the activity's own layout; only
     * the homepage nests the list inside slide_pick.
     */
    private void initCommonListView(boolean isVisible, int resourceId) {
        if (resourceId != R.layout.homepage) {
            mListView = (CustomAppListView) findViewById(R.id.app_list);
        } else {
            ViewGroup parent = (ViewGroup) findViewById(R.id.slide_pick);
            mListView = (CustomAppListView) parent.findViewById(R.id.app_list);
        }
        
        if (mListView != null) {
            mListView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            mListView.SetOnRefreshListener(mListener);
            mCommonListAdapter = new CommonListAdapter(this, mCommonList);
            mListView.setAdapter(mCommonListAdapter);
            mListView.setRecyclerListener(mCommonListAdapter);
        }
    }
    
    /**
     * Starts the download for the item at index id and returns the download manager's result; an
     * index past the end, a null list or an item without a link returns false.
     */
    private boolean executeDownloadAction(String id) {
        boolean isActive = false;
        if (mCommonList == null ||
              Integer.valueOf(id) >= mCommonList.size()) {
            return isActive;
        }
        
        CommonListStruct struct = mCommonList.get(Integer.valueOf(id));
        if (!TextUtils.isEmpty(struct.mAppLink)) {
            try {
                // A numeric minimum SDK above the device's blocks the download with a toast; an
                // empty or non-numeric value throws, is caught and printed, and the download goes
                // ahead.
                if (Integer.valueOf(struct.mMinSdkVersion).intValue() > Build.VERSION.SDK_INT) {
                    Toast.makeText(getApplicationContext(), "您的设备的系统版本低于该应用所要求的最低版本！", Toast.LENGTH_SHORT).show();
                    return isActive;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // isFromNotification() clears its flag, so only the first download after entering from
            // a notification is recorded with the NOTIFICATION path.
            Track.EnterPath path = isFromNotification() ? Track.EnterPath.NOTIFICATION : Track.EnterPath.NORMAL;
            
            isActive = DownloadManager.getInstance(this).startDownload(
                    this, struct.mAppLink, struct.mIconLink, struct.mName, struct.mPackageName, getCompId(struct), path);
        }
        
        return isActive;
    }
    
    /**
     * Opens the system install screen for an APK file at path, or shows a file-not-found toast
     * when the file is missing.
     */
    private void executeInstallAction(String path) {
        File file = new File(path);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK); 
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), 
                    getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Launches the app only when the package has a launch intent and that intent resolves to at
     * least one activity; otherwise nothing happens.
     */
    public void executeStartAppAction(String packageName) {
        PackageManager manager = getPackageManager();
        Intent packagename = manager.getLaunchIntentForPackage(packageName);
        boolean bChk = false;
        if(packagename != null){
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(packagename, 0);
            bChk = (list != null && list.size() > 0) ? true : false;
            if(bChk){
                startActivity(packagename);
            }
        }
    }
    
    
    /**
     * Fetches one page of list JSON and, on the UI thread, fills the list given to its
     * constructor; the no-argument constructor leaves that list null, so parsing then updates the
     * paging fields but adds no items.
     */
    class AsyncDataLoader extends AsyncTask<String, Integer, String> {
        /**
         * True for a next-page load: results are appended instead of replacing the list, and the
         * list view is told the load-more finished.
         */
        private boolean mIsLoadMore = false;
        private boolean mContainError = false;
        private boolean mIsOnline = false;
        /**
         * Value of the response's "error" field; 304 makes onPostExecute finish the refresh
         * without reporting an error.
         */
        private int mErrorCode = 0;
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
         * Runs off the UI thread: it refreshes mAppMap first so statuses can be computed while
         * parsing, then performs the request only when online, returning null otherwise.
         */
        @Override
        protected String doInBackground(String... params) {
            String resp = null;
            if (params.length > 0) {
                getInstalledUserApps();
                
                mIsOnline = Utils.isNetworkConnected(getApplicationContext());
                if (mIsOnline) {
                    ArchiveMonitorNetworkUtil networkUtils = 
                            new ArchiveMonitorNetworkUtil();
                    resp = networkUtils.performRequest(params[0], null);
                    networkUtils = null;
                }
            }
            
            return resp;
        }
        
        @Override
        protected void onPostExecute(String resp) {
            // After destroy the response is dropped, so no view or list is touched.
            if (isFinished()) {
                return;
            }
            
            // An empty response, including the null returned when offline, goes down the error
            // path without changing the list.
            if (TextUtils.isEmpty(resp) || isError(resp)) {
                PBLog.i(TAG, TextUtils.isEmpty(resp) ? "rsp == null" : resp);
                dismissDialog();
                if (mListView != null) {
                    // A 304 error code only ends the refresh, without the error state.
                    if (mErrorCode == 304) {
                        mListView.onRefreshComplete(0);
                    } else {
                      // Other failures show the error state, then end the refresh in load-more
                      // mode (1) or pull-to-refresh mode (0).
                      mListView.onRefreshError();
                      mListView.onRefreshComplete(isLoadMore() ? 1 : 0);
                    }
                }
            } else {
                parseCommonAppList(resp);
                dismissDialog();
                if (mListView != null) {
                    mListView.onRefreshComplete(isLoadMore() ? 1 : 0);
                }
                
                // The adapter is only notified while the list is visible; a hidden list is
                // refreshed when it is shown again.
                if (mListView != null && mListView.getVisibility() == View.VISIBLE) {
                  mCommonListAdapter.notifyDataSetChanged();
                }
                
                super.onPostExecute(resp);
            }
        }
        
        /**
         * Returns false only when the JSON has an "error" field with integer value 0; a missing
         * error field, a missing "list" or unparsable text all return true.
         */
        public boolean isError(String resp) {
            try {
                JSONObject rspObj = new JSONObject(resp);
                // A non-zero error value also sets mContainError, which isErrorResponse reports
                // afterwards.
                if (rspObj != null && rspObj.has("error")) {
                    mErrorCode = rspObj.optInt("error");
                    mContainError = (mErrorCode != 0);
                    
                    return mContainError;
                }
                if ((rspObj != null) && !rspObj.has("list")) {
                    return true;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                return true;
            }
            
            mContainError = true;
            return true;
        }
        
        /**
         * Clears the target list only for a first-page load, so a failed or empty next-page load
         * keeps the items already shown.
         */
        private void resetList() {
          if (!mIsLoadMore && (mLoadList != null)) {
            mLoadList.clear();
          }
        }
        
        /**
         * Fills mLoadList from a response that must have both "list" and "page"; a first-page load
         * replaces the list and a load-more appends to it.
         */
        private void parseCommonAppList(String resp) {
            if ((resp == null) || (resp.length() <= 0)) {
                resetList();
                return;
            }
           
            JSONArray jsonArray = null;
            JSONObject jsRoot = null;
            
            try {
                jsRoot = new JSONObject(resp);
                
                if ((jsRoot != null) && jsRoot.has("list") && jsRoot.has("page")) {
                    jsonArray = jsRoot.getJSONArray("list");
                    // mPage takes the page number the server returns, not a local counter.
                    mPage = jsRoot.getInt("page"); 
                    // The last-update time is only taken from the response whose page value is 2.
                    if (mPage == 2) {
                      mLastUpdateTime = jsRoot.optLong("lasttime"); 
                    }
                    PBLog.i(TAG, "mPage : " + mPage + ", mPageSize : " + mPageSize);
                    mResultCount = jsRoot.optInt("count");
                } else {
                    resetList();
                    return;
                }
        
                if ((jsonArray == null) || (jsonArray.length() <= 0)) {
                    resetList();
                    return;
                }
                
                // The list is cleared only now, after a non-empty array is confirmed, so a
                // first-page response with no items still empties the list through the earlier
                // returns.
                resetList();
                
                int count = jsonArray.length();
                for (int i = 0; i < count; ++i) {
                    CommonListStruct struct = getCommonData(getApplicationContext(),
                            (JSONObject) jsonArray.get(i), getMode(), mAppMap);
                    // Each struct's status is worked out in getCommonData from the download state
                    // and mAppMap, which doInBackground filled.
                    if (mLoadList != null) {
                        checkTimeDivider(struct.mTime);
                        mLoadList.add(struct);
                    }
                    struct = null;
                }
                
                // Only first pages are cached and only when setCacheMode chose a type, so the
                // cache always holds the start of a list and never a later page.
                if (!isLoadMore() && (mCacheMode != -1)) {
                    CommonListActivity.this.saveListCache(getApplicationContext(), 
                            mCacheMode, mLoadList);
                }
           } catch (Exception e) {
               // Any failure, including a non-numeric level or corner in getCommonData, ends
               // parsing, and on a first-page load clears the partly built list.
               e.printStackTrace();
               resetList();
           } 
        }
        
        private void checkTimeDivider(String time) {
        }
    }
    
    /**
     * Lets a screen follow status changes that the two receivers below pick up.
     */
    public interface OnReceiveUpdateBroadcast {
        void updateStatus(int id, int status, String pkg);
    }
    
    /**
     * Sets the status of the first list item whose package was installed (5) or removed (0) and
     * redraws the list.
     */
    class PackageRemovedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action) || (mCommonList == null)) {
                return;
            }
            
            // Any other action leaves -1, the unknown status.
            int status = -1;
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                status = 5;
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                status = 0;
            }
            
            Uri data = intent.getData();
            if (data != null) {
              String pkgname = data.getSchemeSpecificPart();
              // Only the first matching package is updated, since the loop stops there.
              for (CommonListStruct value : mCommonList) {
                if (value.mPackageName.equals(pkgname)) {
                  value.mStatus = status;
                  mCommonListAdapter.notifyDataSetChanged();
                  break;
                }  
              }
              
              // The callback gets -1 as id because package broadcasts carry no item id; it is
              // called even when no list item matched.
              if (mCallback != null) {
                  mCallback.updateStatus(-1, status, pkgname);
              }
            }
        }
    }
    
    /**
     * Applies download-status broadcasts to the first item matching by id or package name and
     * passes them on to the callback.
     */
    class UpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action) || (mCommonList == null)) {
                return;
            }
            
            int id = intent.getIntExtra("id", -1);
            String packageName = intent.getStringExtra("packagename");
            // Status 3 is assumed when the broadcast carries none.
            int status = intent.getIntExtra("status", 3);
            // Matching by id or package covers broadcasts that carry only one of the two, such as
            // an id of -1 with a valid package name.
            for (CommonListStruct value : mCommonList) {
              if ((value.mId == id) || value.mPackageName.equals(packageName)) {
                // status 7: download in progress, only the progress needs refreshing
                if (status == 7) {
                  mCommonListAdapter.refreshProgress();
                } else {
                  value.mStatus = status;
                  mCommonListAdapter.notifyDataSetChanged();
                }
                break;
              }
            }
            
            // The callback is called even when no list item matched.
            if (mCallback != null) {
                mCallback.updateStatus(id, status, packageName);
            }
        }
    }
    
    /**
     * Builds one list item from a JSON entry; missing string fields become empty strings through
     * optString, and missing numbers become 0.
     */
    public static CommonListStruct getCommonData(Context context, JSONObject jsonObject, int mode, 
            Map<String, String> appMap) {  
        CommonListStruct struct = new CommonListStruct();
        struct.mName = jsonObject.optString("name");
        struct.mPackageName = jsonObject.optString("packagename");
        // The package name may come under either "packagename" or "packname".
        if (TextUtils.isEmpty(struct.mPackageName)) {
        	struct.mPackageName = jsonObject.optString("packname");
        }
        struct.mIconLink = jsonObject.optString("icon");
        struct.mDescription = jsonObject.optString("desc");
        struct.mAppLink = Utils.encodeUrl(jsonObject.optString("url"));
        struct.mVersion = jsonObject.optString("ver");
        struct.mMinSdkVersion = jsonObject.optString("min_sdk_version");
        struct.mSize = jsonObject.optString("size");
        if (struct.mSize.contains(".") && struct.mSize.contains("MB")) {
            struct.mSize = struct.mSize.substring(0, struct.mSize.indexOf(".") + 2) + "MB";
        }
        struct.mId = jsonObject.optInt("id");
        // The mode becomes the category id with its sign dropped, so mode -3 gives category 3.
        struct.mCategoryId = Math.abs(mode);
        // A status from the download state wins; only when it is -1 is the installed-app map used.
        struct.mStatus = Utils.isInDownloading(struct.mPackageName, context);
        
        // For example, installed version "1.0" against listed "1.2" gives status 6 when
        // compareVersion returns a negative value, and a package absent from appMap gives 0.
        if ((struct.mStatus == -1) && (appMap != null)) {
            String currVersion = appMap.get(struct.mPackageName);
            struct.mStatus = TextUtils.isEmpty(currVersion) ? 0 : 
                    ((Utils.compareVersion(currVersion, struct.mVersion) < 0) ? 
                            6 : 5);
        }
        
        // Level and corner are parsed only when present; a non-numeric value throws
        // NumberFormatException out of this method.
        String temp = jsonObject.optString("level");
        if ((temp != null) && (temp.length() > 0)) {
            struct.mStar = Integer.valueOf(temp);
        }
        
        temp = jsonObject.optString("corner");
        if ((temp != null) && (temp.length() > 0)) {
            struct.mCorner = Integer.valueOf(temp);
        }
        
        struct.mBanner = jsonObject.optString("banner");
        
        struct.mTime = jsonObject.optString("dateline");
        
        struct.mHasVideo = (jsonObject.optInt("has_video") == 1);
        struct.isOfficial = (jsonObject.optInt("is_official") == 1);
        
        struct.mCategoryName = jsonObject.optString("cname");
        
        return struct;
    }
    
    /**
     * When set, getCompId uses this name and id for every item instead of deriving them from each
     * item's category.
     */
    public void setCategoryName(String category, int categoryId){
    	mCategoryName = category;
    	mCategoryId = categoryId;
    }
    
    /**
     * Returns the "count" field of the last parsed response, or 0 before any response.
     */
    public int getSearchResultCount() {
        return mResultCount;
    }
    
    /**
     * Builds the id handed to startDownload from a category code, the item id and a category id;
     * items with status 6 always use "sj" with category id 0.
     */
    private String getCompId(CommonListStruct struct){
    	String strCompId = null;
    	//如果从页面跳转的话，直接用二级的栏目名字
    	if(mCategoryName != null){
    		// For example, with mCategoryName "x", mCategoryId 5 and an item of id 42 not in
    		// status 6, the result comes from getCombID("x", 42, 5).
    		if(struct.mStatus != 6){
    			strCompId = Utils.getCombID(mCategoryName, struct.mId, mCategoryId);
    		}else{
    			strCompId = Utils.getCombID("sj", struct.mId, 0);
    		}
    	}else {
    		// Without a category name the item's own category picks the code: 1, 2 and 3 map to
    		// fixed codes with category id 0, and any other value uses "fl" and keeps the item's
    		// category id.
    		String categoryName = null;
    		int categoryId = struct.mCategoryId;
    		int id = struct.mId;
    		switch(struct.mCategoryId){
    		case 1:
    			categoryName = "rm";
    			categoryId = 0;
    			break;
    		case 2:
    			categoryName = "ph";
    			categoryId = 0;
    			break;
    		case 3:
    			categoryName = "bb";
    			categoryId = 0;
    			break;
    		default:
    			categoryName = "fl";
    			break;
    		}
    		// Status 6 overrides whatever the switch chose.
    		if(struct.mStatus == 6){
    			categoryName = "sj";
    			categoryId = 0;
    		}
                strCompId = Utils.getCombID(categoryName, id, categoryId);
    	}
        return strCompId;
    }

    /**
     * Appends each parameter as "&key=value", then the common parameters and a timestamp as "rnd",
     * and turns the first "&" into "?"; values are not URL-encoded and the order is the map's
     * iteration order.
     */
    public String genRequestUrl(String standardUrl, Map<String, Object> params) {
        StringBuilder sb
               = new StringBuilder();
        sb.append(standardUrl);
        for (String key : params.keySet()) {
            sb.append("&").append(key).append("=").append(params.get(key));
        }
        // mCommonParams is appended as it is, so it must start with "&" to form a separate
        // parameter.
        sb.append(EnvironmentUtil.mCommonParams);
        sb.append("&").append("rnd").append("=").append(System.currentTimeMillis());
        
        // With base "/list" and {page=2} the string "/list&page=2...&rnd=<millis>" becomes
        // "/list?page=2...&rnd=<millis>"; a base that already contains "&" would have that one
        // replaced instead.
        return sb.toString().replaceFirst("&", "?");
    }
    
    /**
     * Any value other than -1 turns on saving the first page under that cache type.
     */
    public void setCacheMode(int mode) {
       mCacheMode = mode;
    }
    
    public int getCacheMode() {
        return mCacheMode;
    }
    
	/**
	 * Empty base implementations; subclasses that use these features override them.
	 */
	@Override
	public Map<String, Object> genParametersMap() {
		return null;
	}
	@Override
	public int updateSlideTitleView(ViewGroup slideTitleView, View indicator,
			int position, int colorResId, int selectedResId,
			int unselectedResId) {
		return 0;
	}
	@Override
	public void setSlideReturn(boolean isSlideReturn) {
	}

	/**
	 * Reads and clears the flag, so a second call always returns false.
	 */
	public boolean isFromNotification() {
		boolean result = isFromNotification;
		isFromNotification = false;
		return result;
	}
}
