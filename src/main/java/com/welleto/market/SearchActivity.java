/*
 * Runs the app-market search screen. Typing in the edit box schedules a quick-search request 300
 * ms after the last change, and its results fill the autocomplete drop-down. A submitted keyword,
 * from the enter key, the search button or a hot-key row, resets paging and loads full results
 * into the list inherited from CommonListActivity1. Hot search keywords are fetched once at
 * creation and shown whenever the result list is hidden. The encoded keyword in mKeyWord and the
 * shared mSearchResultList tie the first search request to every later paging request made by the
 * refresh listener.
 */
package com.welleto.market;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.welleto.market.api.BaseApi;
import com.welleto.market.api.SearchApi;
import com.welleto.market.data.AppInfo;
import com.welleto.market.data.Apply;
import com.welleto.market.fragment.SearchAdapter;
import com.welleto.market.ui.QuickSearchAdapter;
import com.welleto.market.util.AcAnimationUtil;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.CommonListAdapter;
import com.welleto.market.util.CustomAppListView;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.HotSearchKeyListAdapter;
import com.welleto.market.util.IntentUtil;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.SearchLayout;
import com.welleto.market.util.Utils;
import com.cyledor.android.stats.CocoData;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for quick-search responses, drop-down item clicks, the add-key
 * button in drop-down rows, and touches on the drop-down list.
 */
public class SearchActivity extends CommonListActivity1 implements
        BaseApi.ResponseListener<Apply>, AdapterView.OnItemClickListener,
        QuickSearchAdapter.OnSearchAddClickListener, View.OnTouchListener
{
    /**
     * Backs only the first, empty drop-down adapter; each successful quick-search response
     * replaces the adapter with one built over its own list.
     */
    private List<AppInfo> mQuickSearchList = new ArrayList<AppInfo>();

    /**
     * The edit box's internal popup, read by reflection in onCreate; it stays null if that lookup
     * throws.
     */
    private ListPopupWindow mPopWindow;

    private Handler mDelayHandler = new Handler();

    private SearchApi mApi = new SearchApi();

    /**
     * The same Runnable instance is always posted, so removeCallbacks can cancel a pending run
     * before a new one is scheduled.
     */
    private QuickSearchTask mSearchTask = new QuickSearchTask();

    /**
     * Delay in milliseconds. If "abc" is typed quickly, each keystroke cancels the previous post,
     * so only one request for "abc" fires, 300 ms after the last key.
     */
    private static final int SEARCH_INTERVAL = 300;

    private static final String TAG = "SearchActivity";

    /**
     * Starts at 0 and is overwritten by the "page" field of each hot-key response, so the request
     * built in onCreate sends page=0.
     */
    private int mHotKeyCurPage;

    /**
     * Sent as pagesize for hot keywords: 25 on tablets, 10 otherwise.
     */
    private int mHotKeyPageSize = EnvironmentUtil.mIsTablet ? 25 : 10;

    private HotSearchKeyListAdapter mHotKeyAdapter;

    private QuickSearchAdapter mQuickSearchAdapter;

    private SearchLayout mSearchLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        setListRefreshListener(mListener);
        // Field initializers run before onCreate, so mSearchResultList already exists even though
        // it is declared further down.
        setCurrentList(mSearchResultList);
        setCategoryName("ss", 0);
        // When showRefreshView returns true, onCreate stops here and none of the views below get
        // their listeners or adapters.
        if (showRefreshView(R.layout.search, true))
        {
            if (mListView!=null)
            {
                mListView.removeRefreshHeaderView();
            }
            return;
        }else{
            if (mListView!=null)
            {
                mListView.removeRefreshHeaderView();
            }
        }
        findViewById(R.id.new_search).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onSearchClick(v);
            }
        });
        mSearchLayout = (SearchLayout) findViewById(R.id.title_layout);
        findViewById(R.id.slidebar_area).setVisibility(View.INVISIBLE);
        findViewById(R.id.slidebar_area_back).setVisibility(View.VISIBLE);
        findViewById(R.id.new_back).setVisibility(View.VISIBLE);
        findViewById(R.id.new_back).setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        onBackClick(v);
                    }
                });
        mQuickSearchAdapter = new QuickSearchAdapter(this, mQuickSearchList);
        mQuickSearchAdapter.setOnSearchAddClickListener(this);
        mEditbox = (AutoCompleteTextView) findViewById(R.id.editbox_search);
        mEditbox.setBackgroundColor(Color.WHITE);
        mEditbox.setTextColor(Color.BLACK);
        mEditbox.setCursorVisible(true);
        mEditbox.setAdapter(mQuickSearchAdapter);
        mEditbox.addTextChangedListener(new SearchWatcher());
        mEditbox.setOnItemClickListener(this);

        // Keep the drop-down visible by setting the popup's private flag via reflection
        try
        {
            Field mPopup = mEditbox.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            // Kept so onResponse can reach the drop-down's list view and attach the touch
            // listener.
            mPopWindow = (ListPopupWindow) mPopup.get(mEditbox);

            Field mAlwaysVisible = mPopWindow.getClass().getDeclaredField(
                    "mDropDownAlwaysVisible");
            mAlwaysVisible.setAccessible(true);
            mAlwaysVisible.setBoolean(mPopWindow, true);
            Log.d("t", "set finished...");
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
        mEditbox.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Posted so it runs after layout, when getLeft() is known. The negative offset
                // moves the drop-down left by the edit box's own left position.
                mEditbox.setDropDownHorizontalOffset(-mEditbox.getLeft());
            }
        });
        mEditbox.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning false lets the edit box handle the touch as usual.
                return false;
            }
        });
        mEditbox.setOnKeyListener(new View.OnKeyListener()
        {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Checking ACTION_DOWN makes one press of enter start one search instead of two.
                // Returning false still passes the key on to the default handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    onSearchClick(v);
                }
                return false;
            }
        });
        mResult = (TextView) findViewById(R.id.search_result);
        // Results start hidden, so the hot-key list is the first thing shown.
        mListView.setVisibility(View.GONE);
        mHotKeyAdapter = new HotSearchKeyListAdapter(this, mHotKeyData);
        mHotKeyListView = (ListView) findViewById(R.id.app_list_hot_search);
        mHotKeyListView.setAdapter(mHotKeyAdapter);
        mHotKeyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int arg2,
                    long arg3)
            {
                // The adapter is built over mHotKeyData, so the row position indexes that list
                // directly.
                String key = mHotKeyData.get(arg2).mKey;
                onSearchClick(findViewById(R.id.new_search), key);
            }
        });
        // Hot keywords are requested once per creation, using the page and page size current at
        // that time.
        runAsyncTask(new SearchHotKeyAsyncLoader(), genHotKeyRequestUrl("http://api.appmarket.example/v1/getsearchwords/"), false);
    }

    @Override
    protected CommonListAdapter newCommonListAdapter(Context context,
            List<CommonDataStructures.CommonListStruct> list)
    {
        // Supplies the row adapter the parent list uses for search results.
        return new SearchAdapter(context, list);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("SearchActivity");
        MobclickAgent.onPause(this);
        CocoData.onViewEnd("SearchActivity");
        CocoData.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // 刷新搜索热度栏
        if (mSearchLayout != null)
        {
            mSearchLayout.refreshHotSearchWord();
        }
        // Redraws result rows when the screen comes back into view, for example after returning
        // from a detail screen.
        mCommonListAdapter.notifyDataSetChanged();
        if (mQuickSearchAdapter != null)
        {
            mQuickSearchAdapter.notifyDataSetChanged();
        }
        MobclickAgent.onEvent(this, "activity_search", "activity_search");
        MobclickAgent.onPageStart("SearchActivity");
        MobclickAgent.onResume(this);
        CocoData.onEvent(this, "activity_search");
        CocoData.onViewBegin("SearchActivity");
        CocoData.onResume(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AcAnimationUtil.getInstance().setIsSearchAc(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Sending the back key through onBackClick lets it first step from results back to hot
        // keys before leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onBackClick(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setSlideReturn(boolean flag)
    {
        // The argument is ignored, so slide-to-return stays off on this screen.
        mEnableSlideReturn = false;
    }

    @Override
    public void onBackClick(View v)
    {
        // Back works on two levels: if results are shown, it returns to the hot-key list and its
        // tip; otherwise it finishes with the transition animations held by AcAnimationUtil.
        if (mListView.getVisibility() == View.VISIBLE)
        {
            showHotKeyList();
            updateTips(true);
        } else
        {
            finish();
            AcAnimationUtil animationUtil = AcAnimationUtil.getInstance();
            overridePendingTransition(animationUtil.getAcInAnimation(),
                    animationUtil.getAcOutAnimation());
        }
    }

    private void updateTips(boolean isHotKey)
    {
        if (isHotKey)
        {
            mResult.setText(R.string.search_hot_tip);
        } else
        {
            // Prefers the server count and falls back to the rows loaded when that count is 0. For
            // example, a count of 0 with 20 rows loaded shows found_part1 + 20 + found_part2.
            mResult.setText(getString(R.string.found_part1)
                    + (getSearchResultCount()==0?mSearchResultList.size():getSearchResultCount())
                    + getString(R.string.found_part2));
        }
    }

    private class QuickSearchTask implements Runnable
    {
        private String key;

        @Override
        public void run()
        {
            // The key is null until the first edit, and such a run sends nothing.
            if (!TextUtils.isEmpty(key))
            {
                mApi.quickSearch(key, SearchActivity.this);
            }
        }

        public void setSearchKey(String key)
        {
            this.key = key;
        }
    }

    private class SearchWatcher implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable edit)
        {
            // Trimming makes whitespace-only text count as empty, which cancels any pending search
            // and closes the drop-down.
            String key = edit.toString().trim();
            if (TextUtils.isEmpty(key))
            {
                mDelayHandler.removeCallbacks(mSearchTask);
                mEditbox.dismissDropDown();
            } else
            {
                // Cancelling before reposting restarts the 300 ms wait on every edit.
                mDelayHandler.removeCallbacks(mSearchTask);
                mSearchTask.setSearchKey(key);
                mDelayHandler.postDelayed(mSearchTask, SEARCH_INTERVAL);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count)
        {
        }
    }

    @Override
    public void onSearchClick(View v)
    {
        // Reads the text as typed; the overload below checks it and encodes it.
        onSearchClick(v, mEditbox.getEditableText().toString());
    }

    public void onSearchClick(View v, String keyword)
    {
        // The keyboard is hidden before the checks, so it closes even when the search is rejected.
        Utils.hideIme(this, v);
        if (!Utils.isNetworkConnected(getApplicationContext()))
        {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.offline_text), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(keyword))
        {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.search_toast), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        mEditbox.dismissDropDown();
        // The page is reset before genRequestUrl runs, so a new keyword always asks for the first
        // page.
        resetPage();
        mListView.scrollToTop();
        mListView.resetLastVisibleIndex();
        showProgressView();
        MobclickAgent.onEvent(this, "id_search_keyword", keyword);
        // Stored URL-encoded; genParametersMap sends it as "key" for this request and for every
        // later page requested by mListener.
        mKeyWord = Uri.encode(keyword.trim());
        runAsyncTask(new SearchResultAsyncLoader(mSearchResultList),
                genRequestUrl("http://api.appmarket.example/v1/getListByKeySearch/"), false);
    }

    private String mKeyWord = null;

    private AutoCompleteTextView mEditbox = null;
    private TextView mResult = null;

    @Override
    public Map<String, Object> genParametersMap()
    {
        Map<String, Object> params = new HashMap<String, Object>();
        // Page and page size come from the parent's paging state, which onSearchClick resets and
        // later refreshes advance.
        params.put("key", mKeyWord);
        params.put("page", getPage());
        params.put("pagesize", getPageSize());
        return params;
    }

    @Override
    public void onResponse(Apply apply)
    {
        // A missing or empty suggestion list closes the drop-down instead of showing an empty one.
        if (apply == null || apply.list == null || apply.list.size() <= 0)
        {
            mEditbox.dismissDropDown();
            return;
        }
        // If the box was cleared while the request was in flight, the late result is dropped.
        if (TextUtils.isEmpty(mEditbox.getEditableText().toString().trim()))
        {
            mEditbox.dismissDropDown();
            return;
        }
        // A new adapter is built for each response rather than updating mQuickSearchList.
        mQuickSearchAdapter = new QuickSearchAdapter(SearchActivity.this,
                apply.list);
        mQuickSearchAdapter.setOnSearchAddClickListener(SearchActivity.this);
        mEditbox.setAdapter(mQuickSearchAdapter);
        mEditbox.requestFocus();
        mEditbox.showDropDown();
        try
        {
            // The list view is looked up after showDropDown. Any throw, including from a null
            // mPopWindow after failed reflection, is caught here.
            if (mPopWindow.getListView() != null)
            {
                mPopWindow.getListView().setOnTouchListener(SearchActivity.this);
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        // Reads from the edit box's current adapter, so the position matches the suggestions on
        // screen. Clearing the text afterwards fires SearchWatcher with an empty key, which
        // cancels any pending search and closes the drop-down.
        AppInfo info = (AppInfo) mEditbox.getAdapter().getItem(position);
        Intent i = IntentUtil.getDetailActivityIntent(this, info);
        mEditbox.getText().clear();
        startActivity(i);
    }

    @Override
    public void onSearchAddClick(String key)
    {
        if (!TextUtils.isEmpty(key))
        {
            // Replacing the text fires SearchWatcher, which schedules a quick search for the
            // chosen key.
            mEditbox.getEditableText().clear();
            mEditbox.getEditableText().append(key.trim());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Hides the soft keyboard while the drop-down is showing. Returning false leaves scrolling
        // and clicks to the list itself.
        if (mEditbox.isPopupShowing())
        {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(getCurrentFocus()
                    .getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }

    /**
     * Registered with the parent through setCurrentList and filled by SearchResultAsyncLoader.
     */
    private List<CommonDataStructures.CommonListStruct> mSearchResultList = new ArrayList<CommonDataStructures.CommonListStruct>();

    /**
     * Loads the next page for the current mKeyWord through the same results loader.
     */
    private CustomAppListView.OnRefreshListener mListener = new CustomAppListView.OnRefreshListener() {

        @Override
        public void onRefresh(int type) {
            runAsyncTask(
                    new SearchResultAsyncLoader(mSearchResultList),
                    genRequestUrl("http://api.appmarket.example/v1/getListByKeySearch/"), true);
        }
    };

    private ListView mHotKeyListView;

    private ArrayList<CommonDataStructures.HotSearchKey> mHotKeyData = new ArrayList<CommonDataStructures.HotSearchKey>();

    class SearchResultAsyncLoader extends AsyncDataLoader
    {

        public SearchResultAsyncLoader(List<CommonDataStructures.CommonListStruct> data)
        {
            super(data);
        }

        @Override
        protected void onPostExecute(String rsp) {
            super.onPostExecute(rsp);
            // The checks below read mSearchResultList after super.onPostExecute has handled the
            // response. An empty or error response leaves the views unchanged.
            if (TextUtils.isEmpty(rsp) || isError(rsp)) {
                return;
            }
            // No rows means a toast and a return to the hot-key list. Otherwise the result count
            // and the result list are shown.
            if(mSearchResultList.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_search_result), Toast.LENGTH_SHORT).show();
                mListView.setVisibility(View.GONE);
                mHotKeyListView.setVisibility(View.VISIBLE);
            }else{
                updateTips(false);
                mResult.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.VISIBLE);
                mHotKeyListView.setVisibility(View.GONE);
            }
        }

    }
    
    private void showHotKeyList() {
        // The hot-key list is made visible first so it sits beneath the results while they slide
        // out.
        mHotKeyListView.setVisibility(View.VISIBLE);
        Animation am = AnimationUtils.loadAnimation(this, R.anim.slide_to_right_out);
        am.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Results are hidden only when the animation ends, and the scroll position is
                // reset so the next search starts at the top.
                mListView.setVisibility(View.GONE);
                mListView.scrollToTop();
                mListView.resetLastVisibleIndex();
            }
        });
        mListView.startAnimation(am);
    }

    class SearchHotKeyAsyncLoader extends AsyncDataLoader
    {
        @Override
        protected void onPostExecute(String rsp) {
            // super is not called, so this loader parses the response itself into mHotKeyData.
            if(!TextUtils.isEmpty(rsp) && !isError(rsp)) {
                parseHotKeyList(rsp);
            }
        }
        
        private void parseHotKeyList(String rsp) {
            if (rsp==null || rsp.length()<=0) {
                return;
            }
            try {
                JSONObject jsonObj = new JSONObject(rsp);
                // Both "list" and "page" must be present, or nothing is parsed.
                if (jsonObj==null || !jsonObj.has("list") || !jsonObj.has("page")) {
                    return;
                }
                
                JSONArray list = jsonObj.getJSONArray("list");
                 // Stored so the next hot-key request asks for the page the server reported.
                 mHotKeyCurPage = jsonObj.getInt("page");
                PBLog.i(TAG, "mPage : "+mHotKeyCurPage+", mPageSize : "+mHotKeyPageSize);
                if (list!=null && list.length()>0) {
                    // Each string in "list" becomes one HotSearchKey appended to mHotKeyData, and
                    // the adapter is notified once after the loop.
                    for(int i=0; i<list.length(); i++) {
                        CommonDataStructures.HotSearchKey hotSearchKey = new CommonDataStructures.HotSearchKey();
                        hotSearchKey.mKey = list.getString(i);
                        mHotKeyData.add(hotSearchKey);
                    }
                    mHotKeyAdapter.notifyDataSetChanged();
                }
            } catch (ClassCastException e) {
                // A ClassCastException shows the invalid-data toast through runOnUiThread. Any
                // other exception is only printed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.invalid_data), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public String genHotKeyRequestUrl(String api)
    {
        StringBuilder url = new StringBuilder();
        Map<String, Object> params = genHotKeyParametersMap();
        url.append(api);
        for (String item : params.keySet())
        {
            // With page 0 and page size 10, this yields api&page=0&pagesize=10, then the common
            // params and &rnd=timestamp, and the first "&" becomes "?". HashMap iteration order is
            // not fixed, so the two pairs may come in either order.
            url.append("&").append(item).append("=").append(params.get(item));
        }
        url.append(EnvironmentUtil.mCommonParams);
        url.append("&").append("rnd").append("=")
                .append(System.currentTimeMillis());
        // The first "&" becomes the query separator
        return url.toString().replaceFirst("&", "?");
    }
    
    public Map<String, Object> genHotKeyParametersMap()
    {
        Map<String, Object> params = new HashMap<String, Object>();
        // Only the hot-key page and page size go into the query; the search keyword is not sent.
        params.put("page", mHotKeyCurPage);
        params.put("pagesize", mHotKeyPageSize);
        return params;
    }
}
