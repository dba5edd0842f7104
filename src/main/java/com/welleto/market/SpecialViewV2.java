/*
 * Shows a featured special as a header, that special's apps in a list, and a grid of further
 * specials in the list footer. doGetData reads cached special JSON and, when asked, requests fresh
 * data through AsyncTaskUtil. Both requests report back to onPostExecute, which routes by content:
 * special data goes to parseSpecialInfor, and that in turn starts doGetListData for the first
 * type-2 special; app data goes through parseSuccess and parseCommonAppList to refreshUI.
 * genListParameterMap stores the chosen special's index in special_selected_index, and refreshUI
 * reads it. initView must have run before any loading method, because it creates both backing
 * lists.
 */
package com.welleto.market;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welleto.market.util.AsyncTaskCallBack;
import com.welleto.market.util.AsyncTaskUtil;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.CommonDataStructures.CommonListStruct;
import com.welleto.market.util.CommonDataStructures.SpecialViewStruct;
import com.welleto.market.util.CommonListAdapter;
import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.SpecialViewAdapter;
import com.welleto.market.util.Utils;
import com.cyledor.android.stats.CocoData;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the loader callback for two different requests, so a response's type is told
 * apart only by what its JSON contains.
 */
public class SpecialViewV2 extends LinearLayout implements AsyncTaskCallBack {
	private final static String TAG = "SpecialViewV2";
    /**
     * Progress dialog, created only when no cache exists and the view is visible; parseError and
     * parseSuccess dismiss it.
     */
    private Dialog mDialog = null;
    private ListView mListView = null;
    private CommonListAdapter mCommonListAdapter = null;
    /**
     * Backs mCommonListAdapter; parsing clears and refills this same instance so the adapter sees
     * the new rows.
     */
    private List<CommonListStruct> mCommonList = null;
    /**
     * Backs the footer grid adapter; it is created in initSpecialView and shared with that
     * adapter.
     */
    private List<SpecialViewStruct> mSpecialList = null;
    private GridView mSpecialView = null;
    private SpecialViewAdapter mSpecialAdapter = null;
    private AsyncTaskUtil mLoader = null;
    private View mFooterView = null;
    private View mHeaderView = null;
    private TextView mTitle, mDesc, mAppCount, mSpecialCount;
    /**
     * Kept from the last doGetData call so that doGetListData, reached later through parsing,
     * knows whether it may start a network request.
     */
    private boolean mIsVisibleToUser = false;
    private View mOfflineView = null;
	private Context context;
	/**
	 * When true, the next doGetData empties both lists before loading and then resets this flag.
	 */
	private boolean resetData;
    
	public SpecialViewV2(Context context) {
		super(context);
		this.context = context;
	}
	
	public SpecialViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public SpecialViewV2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}
	
	/**
	 * Swaps the list and the offline panel; does nothing when the layout has no offline view.
	 */
	private void updateOfflineViewVisibility(boolean isOffline) {
        if (mOfflineView != null) {
            mListView.setVisibility(isOffline ? View.GONE : View.VISIBLE);
            mOfflineView.setVisibility(isOffline ? View.VISIBLE : View.GONE);
        }
    }
	
	protected void initView() {
        mListView = (ListView)findViewById(R.id.special_listView);
        mOfflineView = findViewById(R.id.offline);
        mCommonList = new ArrayList<CommonListStruct>();
        mCommonListAdapter = new CommonListAdapter(context, mCommonList);
        mCommonListAdapter.setMulti(true);
        mCommonListAdapter.setHideFooterLine(true);
        mCommonListAdapter.setHideHeaderLine(true);
        
        mFooterView = View.inflate(context, R.layout.slide_special_footer, null);
        // Header and footer are added before setAdapter, which older ListView versions require.
        mListView.addFooterView(mFooterView);
        mHeaderView = View.inflate(context, R.layout.slide_special_header, null);
        mListView.addHeaderView(mHeaderView);
        mListView.setFooterDividersEnabled(false);
        mListView.setAdapter(mCommonListAdapter);
        mListView.setRecyclerListener(mCommonListAdapter);
        
        // Needs mHeaderView and mFooterView from above, because it looks up the title, count and
        // grid widgets inside them.
        initSpecialView();
        
        findViewById(R.id.offline_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isNetworkConnected = Utils.isNetworkConnected(getContext());
                if (isNetworkConnected) {
                    updateOfflineViewVisibility(false);
                    // Retry passes true, so a network request is made even if specials are already
                    // loaded.
                    doGetData(true);
                } else {
                	Toast.makeText(context, context.getString(R.string.offline_text), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
	
	public List<CommonDataStructures.CommonListStruct> getCommonList() {
		return this.mCommonList;
	}

	public void setCommonList(List<CommonDataStructures.CommonListStruct> mCommonList) {
		this.mCommonList = mCommonList;
	}
	
	public CommonListAdapter getCommonListAdapter() {
		return this.mCommonListAdapter;
	}

	public void setCommonListAdapter(CommonListAdapter mCommonListAdapter) {
		this.mCommonListAdapter = mCommonListAdapter;
	}
	
	protected void onDestroy() {
        // Only the most recent loader is kept, so an earlier request still running is not
        // cancelled here.
        if (mLoader != null && mLoader.getStatus() == AsyncTask.Status.RUNNING) {
            mLoader.cancel(true);
        }
    }
	
	public void onBackClick(View view) {
    }
	
 
    protected void onResume() {
    	// Logs the same event to both analytics services each time it is called.
    	MobclickAgent.onEvent(context, "activity_special", "activity_special");
    	CocoData.onEvent(context, "activity_special", "activity_special");
    	PBLog.i(TAG, "record event activity_special");
    }
    
    private void initSpecialView(){
        mTitle = (TextView)mHeaderView.findViewById(R.id.special_title);
        mDesc = (TextView)mHeaderView.findViewById(R.id.special_desc);
        mAppCount = (TextView)mHeaderView.findViewById(R.id.special_app_count);
        mSpecialCount = (TextView)mFooterView.findViewById(R.id.special_count);
        mFooterView.findViewById(R.id.special_more).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isNetworkConnected(context)) {
					Toast.makeText(context, context.getString(R.string.offline_text), Toast.LENGTH_SHORT).show();

				} else { 
					Intent mIntent = new Intent(context, SpecialActivity.class);
					context.startActivity(mIntent);
				}
			}
		});
        mSpecialView = (GridView)mFooterView.findViewById(R.id.special_gridView);
        // The list is assigned inline so that mSpecialList and the grid adapter hold the same
        // instance.
        mSpecialAdapter = new SpecialViewAdapter(context, mSpecialList = new ArrayList<SpecialViewStruct>(), false);
        mSpecialView.setAdapter(mSpecialAdapter);
        mSpecialView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!Utils.isNetworkConnected(context)) {
					Toast.makeText(context, context.getString(R.string.offline_text), Toast.LENGTH_SHORT).show();

				} else { 
					// Type 1 is a single app and opens its detail page, type -1 opens the full
					// specials screen, and any other type opens that special's app list and logs
					// its name.
					if(mSpecialList.get(position).mType == 1){
						Intent mIntent = new Intent(context, DetailActivity.class);
						mIntent.putExtra("id", mSpecialList.get(position).mId);
						mIntent.putExtra("url", mSpecialList.get(position).mDownloadLink);
						mIntent.putExtra("packagename", mSpecialList.get(position).mPackageName);
						mIntent.putExtra("min_sdk_version", mSpecialList.get(position).mMinSDKVer);
						mIntent.putExtra("n", "zt");
						context.startActivity(mIntent);
					}else if(mSpecialList.get(position).mType == -1) {
						Intent mIntent = new Intent(context, SpecialActivity.class);
						context.startActivity(mIntent);
					} else {
						Intent mIntent = new Intent(context, SpecialListActivity.class);
						mIntent.putExtra("id", mSpecialList.get(position).mSId);
						mIntent.putExtra("sname", mSpecialList.get(position).mSpecialName);
						
						MobclickAgent.onEvent(context, "id_special", mSpecialList.get(position).mSpecialName);
			            CocoData.onEvent(context, "id_special", mSpecialList.get(position).mSpecialName);	
						
						context.startActivity(mIntent);
						
					}
				}
			}
		});
    }

    /**
     * Starts the app only when the package has a launch intent that resolves to at least one
     * activity; otherwise it does nothing.
     */
    public void executeStartAppAction(String packageName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (null != launchIntent) {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(launchIntent, 0);
            if (null != list && list.size() > 0) {
                context.startActivity(launchIntent);
            }
        }
    }
    
    
    /**
     * Skips all work when not visible and specials are already loaded; with an empty list it still
     * reads the cache even if not visible. A network request is sent only when online and visible.
     * Example: invisible, online, empty list and a cache present gives no request, and the cache
     * is parsed at once.
     */
    public void doGetData(boolean isVisibleToUser) {
        mIsVisibleToUser = isVisibleToUser;
        // Clears cached data when a reset was requested.
        if(isResetData()){// 需要清空缓存数据
        	mSpecialList.clear();
        	mCommonList.clear();
        	setResetData(false);
        }
        if(isVisibleToUser || !(mSpecialList != null && mSpecialList.size() > 0)) {
        	mLoader = AsyncTaskUtil.getInstance(context);
            String url = mLoader.genRequestUrl("http://api.market.example/v1/getAllspecialv2/", genParameterMap());
            boolean isOffline = !Utils.isNetworkConnected(context);
            if (!isOffline) {
            	if(isVisibleToUser){
            		mLoader.runAsyncTask(url, this);
            	}
            }
            // The request above runs asynchronously, so cached data can be shown here first and
            // replaced when the response arrives.
            String cacheInfor = CommonListActivity.getOfflineInfor(context, "rec_cache");
            if (TextUtils.isEmpty(cacheInfor)) {
                if (isOffline) {
                    updateOfflineViewVisibility(true);
                    // Returns before the timestamp below is saved, so a failed offline load leaves
                    // the stored time unchanged.
                    return;
                } else {
                	if(isVisibleToUser){
                		mDialog = mLoader.showProgressView(context);
                	}
                }
            } else {
                updateOfflineViewVisibility(false);
                // Cache is parsed only into an empty list, so it never overwrites specials already
                // loaded.
                if(null != mSpecialList && mSpecialList.size() == 0) {
                    parseSpecialInfor(cacheInfor);
                }
            }
            MarketSharedPreferrence.getInstance(context).saveLongConfig("HOME_URL4",
                    System.currentTimeMillis());
        }
    }

    private Map<String, Object> genParameterMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        // Asks for the first three specials, starting at offset 0.
        map.put("offset", 0);
        map.put("length", 3);// ++需要显示专题的个数

        return map;
    }

    private void doGetListData() {
        mLoader = AsyncTaskUtil.getInstance(context);
        // The URL is built before the cache is parsed because genListParameterMap sets
        // special_selected_index, which the refreshUI reached from parseCommonAppList then
        // consumes. After that the index is -1, so a later network response does not change the
        // header again.
        String url = mLoader.genRequestUrl("http://api.market.example/v1/getSpecialList/", genListParameterMap());
        String cacheInfor = CommonListActivity.getOfflineInfor(context, "rec_list_cache");
        if (!TextUtils.isEmpty(cacheInfor)) {
            parseCommonAppList(cacheInfor);
        }
        if (Utils.isNetworkConnected(context)) {
        	if(mIsVisibleToUser){
        		mLoader.runAsyncTask(url, this);
        	}
        }
    }

    /**
     * Picks the first special of type 2 and records its position. Example: types [1, 2, 2] give
     * index 1 and that element's sid. With no type-2 entry, no id is sent and the index keeps its
     * old value. Requests page 0 with up to 100 apps.
     */
    private Map<String, Object> genListParameterMap() {
        Map<String, Object> map = new HashMap<String, Object>();

        for (int i = 0; i < mSpecialList.size(); i++) {
            SpecialViewStruct info = mSpecialList.get(i);
            if (info.mType == 2) {
                special_selected_index = i;
                map.put("id", info.mSId);
                break;
            }
        }
        map.put("page", 0);
        map.put("pagesize", 100);

        return map;
    }

    /**
     * -1 means no special is waiting to be moved into the header.
     */
    private int special_selected_index = -1;

    /**
     * Replaces mSpecialList only when "list" is present and not empty, so an empty response keeps
     * the old specials and loads no apps. A missing "type" throws and reaches parseError; the
     * other fields fall back to 0 or an empty string.
     */
    private void parseSpecialInfor(String datas) {
        try {
            JSONObject object = new JSONObject(datas);
            if (null != object && object.has("list")) {
                JSONArray array_special = object.getJSONArray("list");
                if (null != array_special && array_special.length() > 0) {
                    int len = array_special.length();
                    mSpecialList.clear();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = (JSONObject)array_special.get(i);
                        SpecialViewStruct info = new SpecialViewStruct();
                        info.mType = obj.getInt("type");
                        info.mId = obj.optInt("id");
                        info.mSId = obj.optInt("sid");
                        info.mWebViewLink = obj.optString("pic");
                        info.mDownloadLink = Utils.encodeUrl(obj.optString("url"));
                        info.mName = obj.optString("name");
                        info.mDesCription = obj.optString("desc");
                        info.mIconUrl = obj.optString("icon");
                        info.mVer = obj.optString("ver");
                        info.mSize = obj.optString("size");
                        info.mPackageName = obj.optString("packagename");
                        info.mVerCode = obj.optString("version_code");
                        info.mMinSDKVer = obj.optString("min_sdk_version");
                        info.mSpecialName = obj.optString("sname");
                        mSpecialList.add(info);
                    }
                    doGetListData();
                }
            }
        } catch (ClassCastException ce) {
            Toast.makeText(context, context.getString(R.string.invalid_data), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            parseError();
            e.printStackTrace();
        }
    }

	@Override
	public void onPostSuccess(int id, String rsp) {
		
	}

	@Override
	public void onPostSuccess(String rsp) {
		
	}

	@Override
	public void onPostError(String rsp) {
		
	}

	@Override
    public void onPostExecute(String rsp) {
        // Empty text, or a response isNoError flags, shows the offline panel.
        if (TextUtils.isEmpty(rsp) || isNoError(rsp)) {
        	PBLog.i(TAG, TextUtils.isEmpty(rsp) ? "rsp == null" : rsp);
            parseError();
        } else {
        	// Special data is recognised by the quoted keys sid, sname and type appearing anywhere
        	// in the text; anything else is treated as an app list.
        	if(rsp.contains("\"sid\"") && rsp.contains("\"sname\"") && rsp.contains("\"type\"")){
        		parseSpecialInfor(rsp);
        	} else {
        		parseSuccess(rsp);
        	}
        }
    }

    /**
     * Returns true when "error" is present and non-zero, or when there is no "list" key; returns
     * false for an error of 0, for a list without an error key, and for text that is not JSON.
     * Example: {"error":3} gives true, {"error":0} gives false.
     */
    private boolean isNoError(String rsp) {
        boolean isNoError = true;
        try {
            JSONObject json_obj = new JSONObject(rsp);
            if (null != json_obj && json_obj.has("error")) {
                isNoError = json_obj.getInt("error") != 0;
                return isNoError;
            } else if ((null != json_obj && !json_obj.has("list"))) {
                return isNoError;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        isNoError = false;
        return isNoError;
    }

    private void parseCommonAppList(String datas) {
        if (null != datas && datas.length() > 0) {
            try {
                JSONObject json_obj = new JSONObject(datas);
                // Both "list" and "page" are required; every branch that parses as JSON still
                // calls refreshUI so the header and counts update.
                if (null != json_obj && json_obj.has("list") && json_obj.has("page")) {
                    JSONArray array_apps = json_obj.getJSONArray("list");
                    if (null != array_apps && array_apps.length() > 0) {
                        int len = array_apps.length();
                        // Cleared only when new rows exist, so an empty list keeps the apps
                        // already shown.
                        mCommonList.clear();
                        for (int i = 0; i < len; i++) {
                            JSONObject o = (JSONObject)array_apps.get(i);
                            // Each row is built by the shared CommonListActivity helper with the
                            // fixed argument 4 and no extra data.
                            CommonListStruct info = CommonListActivity.getCommonData(context, o, 
                                    4, null);
                            if (mCommonList != null) {
                                mCommonList.add(info);
                            }
                        }
                        refreshUI();
                    }else{
                    	refreshUI();
                    }
                } else {
                	refreshUI();
                }
            } catch (ClassCastException ce) {
                ce.printStackTrace();
            } catch (Exception e) {
            	// A parse failure hides the list only when no apps were loaded, so cached rows
            	// stay visible after a bad refresh.
            	if(null == mCommonList || mCommonList.size() <= 0) {
                	parseError();
            	}
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Moves the selected special into the header and removes it from the grid so it is not shown
     * twice. Example: specials [A, B, C] with index 1 put B in the header and leave [A, C] in the
     * grid.
     */
    private void refreshUI(){
        if(special_selected_index != -1){
            mTitle.setText(mSpecialList.get(special_selected_index).mSpecialName);
            mDesc.setText(mSpecialList.get(special_selected_index).mDesCription);
            mSpecialList.remove(special_selected_index);
            special_selected_index = -1;
        }
        // Shows the label followed by the app count, e.g. "label (12)".
        mAppCount.setText(context.getString(R.string.slide_hot_special_app_count)
                + " (" + mCommonList.size() + ")");
        mSpecialCount.setText(context.getString(R.string.slide_hot_special_count));
        mCommonListAdapter.notifyDataSetChanged();
        mSpecialAdapter.notifyDataSetChanged();
    }
    
    private void parseError() {
    	findViewById(R.id.offline).setVisibility(View.VISIBLE);
    	findViewById(R.id.special_listView).setVisibility(View.GONE);
    	// Emptying the specials makes the next doGetData call load again, even when not visible.
    	mSpecialList.clear();
    	if (null != mDialog) {
            try {
                mDialog.dismiss();
            } catch (IllegalArgumentException iae) {
            }
        }
    }
    
    private void parseSuccess(String rsp){
    	// The list is made visible before parsing so the refreshed rows can be seen.
    	findViewById(R.id.offline).setVisibility(View.GONE);
    	findViewById(R.id.special_listView).setVisibility(View.VISIBLE);
    	parseCommonAppList(rsp);
        if (null != mDialog) {
            try {
                mDialog.dismiss();
            } catch (IllegalArgumentException iae) {
            }
        }
    }

	/**
	 * Read and cleared by doGetData; setting it to true makes the next load start from empty
	 * lists.
	 */
	public boolean isResetData() {
		return resetData;
	}

	public void setResetData(boolean resetData) {
		this.resetData = resetData;
	}

}
