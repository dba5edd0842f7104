/*
 * Runs a detail-screen section that shows a grid of related apps and one gift-code offer. The two
 * parse methods fill the related list and the gift data from JSON responses. initRelativeView
 * reads mGiftData, so it must follow a successful parseRelativeGift. parseRelativeList writes the
 * count view, so initLineAndCountView must come first. A claim goes from the button through
 * doGetGift to an async request whose callbacks store the code in preferences and in a "gift"
 * table and restyle the button; a fully claimed gift instead opens a dialog that reports its code
 * back through onTaoCodeUpdate.
 */
package com.welleto.market;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.download.ArchiveMonitorDownloadDatabase;
import com.welleto.market.util.AsyncTaskCallBack;
import com.welleto.market.util.AsyncTaskUtil;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.DetailRelativedAdapter;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.GridViewEx;
import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.Utils;
import com.welleto.market.util.VolleyImageLoader;
import com.shenyingyong.market.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelativeAppItem implements TaoCodeDialog.TaoCodeCallBack, AsyncTaskCallBack {

    private GridViewEx mRelativedView = null;
    private ImageView mSline = null;
    private TextView mRelCountView = null, mLeftGiftView = null;
    private RelativeLayout mRelativeGiftLayout = null;
    private DetailRelativedAdapter mRelAdapter = null;
    /**
     * The adapter is built on this same list instance, so appends in parseRelativeList appear in
     * the grid once notifyDataSetChanged runs, and grid positions index this list directly.
     */
    private List<CommonDataStructures.CommonListStruct> mRelativedList = new ArrayList<>();

    /**
     * Default of 6; initRecommandCountByScreen replaces it when initContentView runs. Callers read
     * it through getRecommandCount.
     */
    private int mRecommandCount = 6;

    private Context mContext = null;

    private TaoCodeDialog mTaoCodeDialg = null;

    private Button mBtnGetCode = null;
    /**
     * Keeps doGetGift from starting a second request while one is pending. Both onPostSuccess and
     * onPostError clear it.
     */
    private boolean isGettingCode = false;

    /**
     * Stays null until parseRelativeGift succeeds. initRelativeView, both click handlers and both
     * callbacks dereference it.
     */
    private CommonDataStructures.GiftInfoStruct mGiftData = null;

    public RelativeAppItem(Context context, GridViewEx grid) {
        mContext = context;
        mRelativedView = grid;
    }

    public void initContentView() {
        initRecommandView();
    }

    public void initLineAndCountView(ImageView line, TextView count, TextView left) {
        mSline = line;
        mRelCountView = count;
        mLeftGiftView = left;
    }

    /**
     * The thresholds are exclusive, so a 719 px wide screen gets 6, 800 px gets 8, and exactly
     * 1080 px gets 10.
     */
    private void initRecommandCountByScreen() {
        int w = mContext.getResources().getDisplayMetrics().widthPixels;
        if (w < 720) {
            mRecommandCount = 6;
        } else if (w < 1080) {
            mRecommandCount = 8;
        } else {
            mRecommandCount = 10;
        }
    }

    private void initRecommandView() {
        initRecommandCountByScreen();
        mRelativedView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Returns before building the intent, so no detail screen opens while offline.
                if (!Utils.isNetworkConnected(mContext)) {
                    Toast.makeText(mContext, mContext.getString(R.string.offline_text), Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(mContext, DetailActivity.class);
                intent.putExtra("id", mRelativedList.get(pos).mId);
                intent.putExtra("url", mRelativedList.get(pos).mAppLink);
                intent.putExtra("packagename", mRelativedList.get(pos).mPackageName);
                intent.putExtra("min_sdk_version", mRelativedList.get(pos).mMinSdkVersion);
                // Tags the launch with source "rm". onViewGiftClick uses "fl" for the gift screen.
                intent.putExtra("n", "rm");
                mContext.startActivity(intent);
            }
        });
        mRelAdapter = new DetailRelativedAdapter(mContext, mRelativedList);
        mRelativedView.setAdapter(mRelAdapter);
        mRelativedView.setRecyclerListener(mRelAdapter);
        // Always two columns. mRecommandCount does not change the layout here.
        mRelativedView.setNumColumns(2);
    }

    public void hideTopLine() {
        mSline.setVisibility(View.GONE);
    }

    public int getRecommandCount() {
        return mRecommandCount;
    }

    /**
     * Appends without clearing, so calling this twice lists every item twice. It returns true only
     * when "list" is a non-empty array and every step succeeds. Any exception is swallowed and
     * gives false, but items added before the failure stay in the list. If initLineAndCountView
     * was never called, the text update throws and this returns false even though the grid was
     * already notified.
     */
    public boolean parseRelativeList(String rsp) {
        boolean result = false;
        try {
            JSONObject jsonObj = new JSONObject(rsp);
            JSONArray list = null;
            if (jsonObj != null && jsonObj.has("list")) {
                list = jsonObj.getJSONArray("list");
                if (list != null && list.length() > 0) {
                    int len = list.length();
                    CommonDataStructures.CommonListStruct item = null;
                    for (int i = 0; i < len; ++i) {
                        // getCommonData builds the base item. The "appid" and "cid" fields then
                        // overwrite its id and category.
                        item = CommonListActivity1.getCommonData(mContext, (JSONObject) list.get(i), 0, null);
                        item.mId = ((JSONObject) list.get(i)).optInt("appid");
                        item.mCategoryId = ((JSONObject) list.get(i)).optInt("cid");
                        if (mRelativedList != null)
                            mRelativedList.add(item);
                    }

                    if (mRelAdapter != null) {
                        mRelAdapter.notifyDataSetChanged();
                    }
                    // The label shows the full list size, which includes items from earlier calls.
                    mRelCountView.setText("相关推荐(" + mRelativedList.size() + ")");
                    result = true;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public void initRelativeView(View view) {
        // Only the first call binds views, so gift data parsed later is not reflected in them.
        if (mRelativeGiftLayout == null) {
            mRelativeGiftLayout = (RelativeLayout) view.findViewById(R.id.gift_game_content);
            mRelativeGiftLayout.setVisibility(View.VISIBLE);
            ImageView icon = (ImageView) view.findViewById(R.id.gift_game_icon);
            TextView title = (TextView) view.findViewById(R.id.gift_game_title);
            TextView time = (TextView) view.findViewById(R.id.gift_game_availableperiod);
            TextView left = (TextView) view.findViewById(R.id.gift_game_total_count);

            mBtnGetCode = (Button) view.findViewById(R.id.gift_game_get_code);
            mBtnGetCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGetGiftCodeClick(v);
                }
            });
            view.findViewById(R.id.get_code).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewGiftClick(v);
                }
            });
            ImageLoader.ImageListener listener = VolleyImageLoader.getImageListener(icon, R.drawable.icon_default, R.drawable.icon_default);
            VolleyImageLoader.getVolleyImageLoader(mContext).get(mGiftData.mIcon, listener);
            title.setText(mGiftData.mTitle);
            // The counts are kept as strings, so a non-numeric value (such as "" from a missing
            // key) makes Integer.valueOf throw here, outside any try.
            final int taken = Integer.valueOf(mGiftData.mTakenCount);
            final int total = Integer.valueOf(mGiftData.mTotlaCount);
            time.setText(mContext.getString(R.string.gift_game_code_availableperiod) + " " + mGiftData.mAvailableperiod);
            // For example, total 100 and taken 40 shows 60 left.
            left.setText(mContext.getString(R.string.gift_game_code_total_count) + " " + (total - taken));

            // This branch covers the case where the user holds no code, either saved in
            // preferences under the package name or returned by the server. The button then offers
            // the dialog when all codes are taken, otherwise a claim. When a code is held, the
            // label is the dialog one, and the background is the "get" style only when all codes
            // are taken, otherwise disabled.
            if (TextUtils.isEmpty(MarketSharedPreferrence.getInstance(mContext).getStringConfig(mGiftData.mPkgname, ""))
                    && TextUtils.isEmpty(mGiftData.mCode)) {
                if (taken == total) {
                    mBtnGetCode.setText(R.string.gift_game_tao_code);
                    mBtnGetCode.setBackgroundResource(R.drawable.gift_selector_get);
                } else {
                    mBtnGetCode.setText(R.string.gift_game_get_code);
                    mBtnGetCode.setBackgroundResource(R.drawable.gift_selector_install);
                }
            } else {
                mBtnGetCode.setText(R.string.gift_game_tao_code);
                mBtnGetCode.setBackgroundResource(taken == total ? R.drawable.gift_selector_get : R.drawable.gift_selector_disable);
            }
        }
    }

    /// Begin implementation of AsyncTaskCallBack.
    @Override
    public void onPostExecute(String rsp) {

    }

    @Override
    public void onPostSuccess(String rsp) {
        // Cleared before parsing, so malformed responses also release the guard.
        isGettingCode = false;
        try {
            JSONObject jsonObj = new JSONObject(rsp);
            if (jsonObj != null && jsonObj.has("data")) {
                Object obj = jsonObj.get("data");
                if (obj != null && obj instanceof JSONObject) {
                    jsonObj = (JSONObject) obj;
                    // If the response has no "data" object or no "code", nothing changes and no
                    // message is shown.
                    if (jsonObj.has("code")) {
                        String gameId = jsonObj.optString("packageName");
                        String code = jsonObj.optString("code");
                        MarketSharedPreferrence sp = new MarketSharedPreferrence(mContext);
                        // The key is the returned package name, which is the same key
                        // initRelativeView checks to decide whether a code is held.
                        sp.saveStringConfig(gameId, code);
                        sendUpdateGiftStatusBroadcast(gameId);
                        mGiftData.mCode = code;

                        ArchiveMonitorDownloadDatabase db = ArchiveMonitorDownloadDatabase.getInstance(mContext);
                        ContentValues values = new ContentValues();
                        values.put("package", gameId);
                        values.put("code", code);
                        values.put("timestamp", System.currentTimeMillis());
                        db.insert("gift", null, values);
                        final int taken = Integer.valueOf(mGiftData.mTakenCount);
                        final int total = Integer.valueOf(mGiftData.mTotlaCount);
                        // Subtracts this claim locally. For example, total 100 and taken 40 now
                        // shows 59. mTakenCount itself is not changed.
                        mLeftGiftView.setText(mContext.getString(R.string.gift_game_code_total_count) + " " + (total - taken - 1));
                        mBtnGetCode.setText(R.string.gift_game_tao_code);
                        mBtnGetCode.setBackgroundResource(R.drawable.gift_selector_disable);
                        Toast.makeText(mContext, mContext.getString(R.string.gift_get_code_success), Toast.LENGTH_SHORT).show();
                        isGettingCode = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, mContext.getString(R.string.invalid_data), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPostSuccess(int id, String rsp) {

    }

    @Override
    public void onPostError(String msg) {
        // Releasing the guard lets the user retry. AsyncTaskUtil turns the raw message into the
        // text shown.
        isGettingCode = false;
        String error = AsyncTaskUtil.getErrorMsg(mContext, msg);
        Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
    }
    /// End implementation of AsyncTaskCallBack.

    /// Begin implementation of TaoCodeCallBack.
    @Override
    public void onTaoCodeUpdate(int position, String code) {
        // The dialog's position argument is ignored. The code is kept in memory and logged to the
        // same "gift" table as a claimed code, keyed by the gift's package name.
        mGiftData.mCode = code;

        ArchiveMonitorDownloadDatabase db = ArchiveMonitorDownloadDatabase.getInstance(mContext);
        ContentValues values = new ContentValues();
        values.put("package", mGiftData.mPkgname);
        values.put("code", code);
        values.put("timestamp", System.currentTimeMillis());
        db.insert("gift", null, values);
    }
    /// End implementation of TaoCodeCallBack.

    private void sendUpdateGiftStatusBroadcast(String gameId) {
        // Receivers registered for "update_gift_status" get the package name so they can refresh
        // their own gift state.
        Intent intent = new Intent();
        intent.setAction("update_gift_status");
        intent.putExtra("packagename", gameId);
        mContext.sendBroadcast(intent);
    }

    public void onViewGiftClick(View v) {
        Intent i = new Intent(mContext, GiftCodeActivity.class);
        // Passes the whole gift record. The minimum SDK is fixed at "8" rather than taken from the
        // data.
        i.putExtra("item", mGiftData);
        i.putExtra("min_sdk_version", "8");
        i.putExtra("n", "fl");
        mContext.startActivity(i);
    }

    /**
     * When all codes are taken, this opens the dialog pre-filled with the last code stored under
     * the package name plus "_tao". Otherwise it requests a code only if none is held in memory.
     * Once mCode is set, clicks do nothing.
     */
    public void onGetGiftCodeClick(View v) {
        final int taken = Integer.valueOf(mGiftData.mTakenCount);
        final int total = Integer.valueOf(mGiftData.mTotlaCount);
        if (taken == total) {
            String tao_code = MarketSharedPreferrence.getInstance(mContext).getTaoCodeLastSingleStringConfig(mGiftData.mPkgname + "_tao", "");
            Bundle bundle = new Bundle();
            // Position is always 0 because this section shows a single gift.
            bundle.putInt("position", 0);
            bundle.putString("id", mGiftData.mId);
            bundle.putString("name", mGiftData.mTitle);
            bundle.putString("icon", mGiftData.mIcon);
            bundle.putString("packagename", mGiftData.mPkgname);
            bundle.putString("code", tao_code);
            bundle.putString("name", mGiftData.mTitle);
            mTaoCodeDialg = new TaoCodeDialog(mContext, R.style.mydialog);
            mTaoCodeDialg.updateData(bundle, this);
            mTaoCodeDialg.show();
        } else {
            if (TextUtils.isEmpty(mGiftData.mCode)) {
                doGetGift(mGiftData.mId);
            }
        }
    }

    public void doGetGift(String id) {
        // A second tap while a request is pending is ignored.
        if (!isGettingCode) {
            isGettingCode = true;
            // gameId carries the gift id, not the app id, and user carries the device id from
            // EnvironmentUtil.
            String url = "http://api.market.example/gift/usergetgiftcode/"
                    + "?gameId=" + id
                    + "&user=" + EnvironmentUtil.getInstance().getDvid();
            AsyncTaskUtil.getInstance(mContext).runAsyncTask(url, this);
        }
    }

    /**
     * Builds a new record on every call and assigns it before filling it. If a later step throws,
     * mGiftData is left partly filled and false is returned. optString yields "" for missing keys.
     */
    public boolean parseRelativeGift(String rsp) {
        boolean result = false;
        try {
            JSONObject jsonObj = new JSONObject(rsp);
            if (jsonObj != null) {
                JSONObject data = jsonObj.optJSONObject("data");
                if (data != null && !TextUtils.isEmpty(data.toString())) {
                    mGiftData = new CommonDataStructures.GiftInfoStruct();
                    mGiftData.mId = data.optString("id");
                    mGiftData.mAppId = data.optString("appid");
                    mGiftData.mTitle = data.optString("title");
                    mGiftData.mAppLink = data.optString("downloadUrl");
                    mGiftData.mIcon = data.optString("iconUrl");
                    mGiftData.mPkgname = data.optString("package");
                    mGiftData.mTakenCount = data.optString("code_taken");
                    mGiftData.mTotlaCount = data.optString("code_total");
                    // codeEndTime arrives in seconds and is scaled to milliseconds. For example,
                    // 1700000000 becomes 1700000000000. A missing or non-numeric value makes
                    // Long.valueOf throw, which is caught below.
                    mGiftData.mAvailableperiod = Utils.dateToStr(Long.valueOf(data.optString("codeEndTime"))*1000);
                    mGiftData.mDesc = data.optString("code_desc");
                    // A non-empty userGiftNumber means the user already holds a code, which
                    // initRelativeView and onGetGiftCodeClick both test.
                    mGiftData.mCode = data.optString("userGiftNumber");
                    mGiftData.mInstruction = data.optString("instruction");
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
