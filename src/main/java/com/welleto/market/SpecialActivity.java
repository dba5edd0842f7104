/*
 * Shows a grid of special-topic entries fetched from the market API and sends taps either to an
 * app detail screen or to a topic listing. onCreate builds the grid around mSpecialList, then
 * either hands a loader to the refresh view or shows progress and runs the loader itself. The
 * loader fetches the response on a background thread and checks it with isNoError on the UI
 * thread. Good responses go to parseSpecialInfor, which refills mSpecialList and notifies the
 * adapter. The pause and resume hooks pair analytics start and end calls under TAG.
 */
package com.welleto.market;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.welleto.market.download.ArchiveMonitorNetworkUtil;
import com.welleto.market.util.CommonDataStructures;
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

public class SpecialActivity extends CommonListActivity1{
    private static final String TAG = "SpecialActivity";

    /**
     * Created once in initSpecialView and passed to the adapter; parseSpecialInfor clears and
     * refills this same instance before notifying the adapter, and the click handler reads it by
     * grid position.
     */
    private List<CommonDataStructures.SpecialViewStruct> mSpecialList =null;
    private GridView mSpecialView = null;
    private SpecialViewAdapter mSpecialAdapter =null;
    /**
     * Holds only the loader started directly in onCreate, so onDestroy can cancel it; it stays
     * null when the refresh-view path is taken.
     */
    private AysnSpecialLoader mLoader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.special);
        initSpecialView();

        // The return value picks the loading path: true hands a fresh loader and the URL to the
        // refresh-view setup, false starts loading at once behind the progress view.
        boolean isShow = showRefreshView(R.layout.special, true);
        String reqUrl = genRequestUrl("http://api.appmarket.example/v1/getAllspecialv2/");
        initSlidingMenu();
        if(isShow)
            setNetworkRefreashParameters(new AysnSpecialLoader(), reqUrl);
        else {
                // start to fetch data
                showProgressView();
                mLoader = new AysnSpecialLoader();
                mLoader.execute(reqUrl);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling a running loader with interruption means its onPostExecute does not run after
        // the activity is gone; a loader that has already finished is left alone.
        if(mLoader!= null && mLoader.getStatus() == AsyncTask.Status.RUNNING)
            mLoader.cancel(true);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the page view and session for both analytics libraries, matching the start calls
        // made in onResume under the same TAG.
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
        CocoData.onViewEnd(TAG);
        CocoData.onPause(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "activity_special", "activity_special");
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
        // CocoData数据分析的统计

       CocoData.onEvent(this, "activity_special");
        CocoData.onViewBegin(TAG);
        CocoData.onResume(this);
    }

    /**
     * Must run after setContentView so the grid view exists; the empty list, adapter and click
     * routing are all in place before any data arrives.
     */
    private void initSpecialView(){
        mSpecialView = (GridView) findViewById(R.id.special_gridView);
        mSpecialList = new ArrayList<CommonDataStructures.SpecialViewStruct>();
        mSpecialAdapter = new SpecialViewAdapter(getApplicationContext(),
                mSpecialList, false);
        mSpecialView.setAdapter(mSpecialAdapter);
        // 专区里的应用进入详情页，其他进入专区列表
        mSpecialView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // While offline a tap only shows a toast and opens nothing.
                if(!Utils.isNetworkConnected(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.offline_text),
                            Toast.LENGTH_SHORT).show();
                }else if(mSpecialList.get( position).mType == 1){
                    Intent intent = new Intent(SpecialActivity.this, DetailActivity.class);
                    intent.putExtra("id", mSpecialList.get( position).mId);
                    intent.putExtra("url", mSpecialList.get(position).mDownloadLink);
                    intent.putExtra("min_sdk_version", mSpecialList.get(position).mMinSDKVer);
                    intent.putExtra("packagename", mSpecialList.get(position).mPackageName);
					intent.putExtra("n", "zt");
                    startActivity(intent);
                }
                else{
                    // Any other type opens the topic listing, passing the topic's sid under the id
                    // key that SpecialListActivity reads, plus its name for the title, and logs
                    // the name as an analytics event.
                    Intent intent = new Intent(SpecialActivity.this, SpecialListActivity.class);
                    intent.putExtra("id", mSpecialList.get( position).mSId);
                    intent.putExtra("sname", mSpecialList.get(position).mSpecialName);
                    MobclickAgent.onEvent(SpecialActivity.this, "id_special",  mSpecialList.get(position).mSpecialName);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void setSlideReturn(boolean isEnabled) {
        // Ignores the argument and always enables slide-to-return.
        mEnableSlideReturn = true;
    }

    @Override
    public Map<String, Object> genParametersMap() {
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("offset", 0);
        map.put("length", 100);
        return map;
    }

    class AysnSpecialLoader extends AsyncDataLoader{

        AysnSpecialLoader() {
            super();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread; params[0] is the request URL, and the response string is
            // handed to onPostExecute.
            return new ArchiveMonitorNetworkUtil().performRequest(params[0], null);
        }

        @Override
        protected void onPostExecute(String rsp){
            // Empty responses and those flagged by isNoError are only logged; the dialog is
            // dismissed on both branches, so it closes whether or not data arrived.
            if(TextUtils.isEmpty(rsp) || isNoError(rsp)){
                PBLog.i(TAG, TextUtils.isEmpty(rsp)? "rsp == null":rsp);
                dismissDialog();
            } else{
                parseSpecialInfor(rsp);
                dismissDialog();
            }
        }

        // Returns true when the response carries a non-zero error or has no list
        private boolean isNoError(String response){
            // Despite its name, true means the response is unusable. Example: {"error":0} has an
            // error field equal to 0, so it returns false even without a list, and
            // parseSpecialInfor then returns early; {"error":3} returns true. Unparseable text
            // also returns false, leaving parseSpecialInfor's own catch to report it.
            try {
                JSONObject result = new JSONObject(response);
                if(result!= null && result.has("error")){
                    return result.getInt("error")!=0;
                }else if(result!=null && !result.has("list")){
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    private void parseSpecialInfor(String rsp){
        try {
            JSONObject jsonObj = new JSONObject(rsp);
            // A missing or empty list returns before the clear, so the grid keeps whatever it
            // showed before.
            if(jsonObj == null || !jsonObj.has("list"))
                return;
            JSONArray special = jsonObj.getJSONArray("list");
            if(special == null || special.length() <= 0){
                return;
            }
            int len = special.length();
            JSONObject obj ;
            CommonDataStructures.SpecialViewStruct item;
            // Cleared only once a non-empty list is known, then refilled in response order.
            mSpecialList.clear();
            for(int i=0; i<len; i++) {
                // An element that is not an object throws ClassCastException, which is handled
                // below with a toast and no adapter refresh.
                obj = (JSONObject) special.get(i);
                item = new CommonDataStructures.SpecialViewStruct();
                // type is required and a missing value throws JSONException, while the other
                // fields fall back to 0 or an empty string.
                item.mType = obj.getInt("type");
                item.mId = obj.optInt("id");
                item.mSId = obj.optInt("sid");
                item.mWebViewLink = obj.optString("pic");

                // App fields are read only for type 1 entries, which are the ones the click
                // handler sends to DetailActivity.
                if(item.mType == 1){
                    item.mDownloadLink = obj.optString("url");
                    item.mName = obj.optString("name");
                    item.mDesCription = obj.optString("desc");
                    item.mIconUrl = obj.optString("icon");
                    item.mVer = obj.optString("ver");
                    item.mSize = obj.optString("size");
                    item.mPackageName = obj.optString("packagename");
                    item.mVerCode = obj.optString("version_code");
                    item.mMinSDKVer = obj.optString("min_sdk_version");
                }
                item.mSpecialName = obj.optString("sname");
                mSpecialList.add(item);
            }
            mSpecialAdapter.notifyDataSetChanged();
        } catch (ClassCastException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.invalid_data),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            // Items parsed before the failure stay in the list, so the adapter is refreshed to
            // show them along with the error toast.
            mSpecialAdapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(), getString(R.string.invalid_data),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
