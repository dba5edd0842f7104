/*
 * Shows a panel of up to three recommended apps related to a parent app, with an optional parent
 * container whose visibility follows the panel. getRecommendApps sends an asynchronous request,
 * and onPostExecute parses the JSON "list", binds each entry to one of the three item views, keeps
 * the raw response, and shows the panel. copyData replays a response kept by another instance
 * through the same parsing, without a network request. The mIsShown flag tracks whether
 * recommendations were requested and not dismissed, which is separate from view visibility.
 */
package com.welleto.market.fragment;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welleto.market.CommonListActivity1;
import com.welleto.market.DetailActivity;
import com.welleto.market.util.AsyncTaskCallBack;
import com.welleto.market.util.AsyncTaskUtil;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.Utils;
import com.cyledor.android.stats.CocoData;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendAppView extends LinearLayout implements AsyncTaskCallBack {

    /**
     * An optional container that is shown and hidden together with this panel.
     */
    private View mParentView;

    private ImageView mClose;

    /**
     * Set by getRecommendApps or copyData, and passed to each item's init as the context its
     * receiver is registered on.
     */
    private Context mContext;

    private AsyncTaskUtil mLoader = null;

    private RecommendAppItemView mItem1;

    private RecommendAppItemView mItem2;

    private RecommendAppItemView mItem3;

    private LayoutAnimationController mSlidingAnim;

    /**
     * The last response that contained a "list" key. It is returned by getData so that another
     * panel can replay it through copyData.
     */
    private String mRsp;

    private boolean mIsShown = false;

    private int mParentAppId;

    public RecommendAppView(Context context) {
        super(context);
    }

    public RecommendAppView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecommendAppView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSlidingAnim = AnimationUtils.loadLayoutAnimation(this.getContext(),
                R.anim.layout_bottom_to_top_slide);
        mClose = (ImageView) findViewById(R.id.close);
        mClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing clears the shown flag and hides both this panel and its parent. The item
                // views keep their bound data.
                hideView();
                RecommendAppView.this.setVisibility(View.GONE);
                if (mParentView != null) {
                    mParentView.setVisibility(View.GONE);
                }
            }
        });
        mItem1 = (RecommendAppItemView) findViewById(R.id.app_item1);
        mItem2 = (RecommendAppItemView) findViewById(R.id.app_item2);
        mItem3 = (RecommendAppItemView) findViewById(R.id.app_item3);
    }

    public void setParentView(View parent) {
        mParentView = parent;
    }

    public void updateCloseVisibility(boolean isVisible) {
        if (mClose != null) {
            mClose.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void getRecommendApps(Context context, String packageName, int appid) {
        MobclickAgent.onEvent(context, "recommend_view", "recommend_view");
        CocoData.onEvent(context, "recommend_view");
        // The parent id is stored before the request so that getParentAppId identifies which app
        // these recommendations are for.
        mParentAppId = appid;
        mLoader = AsyncTaskUtil.getInstance(context);
        mContext = context;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", appid);
        map.put("package", packageName);
        map.put("user",
                EnvironmentUtil.getInstance().getDvid());
        map.put("page", 1);
        // A page size of 3 matches the three item views that onPostExecute fills by index.
        map.put("pagesize", 3);
        mLoader.runAsyncTask(mLoader.genRequestUrl("http://api.market.example/v1/getRelativeApplication/", map), this);
        Log.d("rec", "url = " + mLoader.genRequestUrl("http://api.market.example/v1/getRelativeApplication/", map));
        // The flag is set as soon as the request is sent, before any response arrives.
        mIsShown = true;
    }

    @Override
    public boolean isShown() {
        return mIsShown;
    }

    public void hideView() {
        mIsShown = false;
    }

    public int getParentAppId() {
        return mParentAppId;
    }

    public void copyData(Context context, String rsp) {
        // The context must be set first, because onPostExecute passes mContext to each item's
        // init.
        mContext = context;
        onPostExecute(rsp);
    }

    public String getData() {
        return mRsp;
    }

    public void refreshItemView() {
        // Items that were never bound return early inside refreshStatus.
        if (mItem1 != null) {
            mItem1.refreshStatus();
        }
        if (mItem2 != null) {
            mItem2.refreshStatus();
        }
        if (mItem3 != null) {
            mItem3.refreshStatus();
        }
    }

    @Override
    public void onPostExecute(String rsp) {
        try {
            JSONObject jsonObj = new JSONObject(rsp);
            // A response without "list" changes nothing. An empty list still stores the response
            // and shows the panel, but binds no items.
            if (jsonObj != null && jsonObj.has("list")) {
                JSONArray list = jsonObj.getJSONArray("list");
                if (list != null && list.length() > 0) {
                    int len = list.length();
                    CommonDataStructures.CommonListStruct item;
                    RecommendAppItemView[] mViewItems = { mItem1, mItem2, mItem3 };
                    for (int i = 0; i < len; i++) {
                        // Entry i is bound to item view i. The id and category id are then
                        // overwritten from "appid" and "cid", and optInt gives 0 when a key is
                        // missing.
                        item = CommonListActivity1.getCommonData(this.getContext(),
                                (JSONObject) list.get(i), 0, null);
                        item.mId = ((JSONObject) list.get(i))
                                .optInt("appid");
                        item.mCategoryId = ((JSONObject) list.get(i))
                                .optInt("cid");
                        // The item is stored in the tag so that mListener can read it when the row
                        // is tapped.
                        mViewItems[i].setTag(item);
                        mViewItems[i].init(mContext, item);
                        mViewItems[i].setOnClickListener(mListener);
                    }
                }

                mRsp = rsp;
                setVisibility(View.VISIBLE);
                if (mParentView != null) {
                    mParentView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            // On any parse or binding error, the error is printed, and items bound before it keep
            // their data.
            e.printStackTrace();
        }
    }

    /**
     * When the device is offline, a toast is shown and nothing else happens. Otherwise the row's
     * tagged item opens DetailActivity with its id, link, package name, minimum SDK and source
     * marker "rm".
     */
    private OnClickListener mListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!Utils.isNetworkConnected(RecommendAppView.this.getContext())) {
                Toast.makeText(RecommendAppView.this.getContext(),
                        RecommendAppView.this.getContext().getString(R.string.offline_text),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (!(v.getTag() != null
                    && v.getTag() instanceof CommonDataStructures.CommonListStruct)) {
                return;
            }
            CommonDataStructures.CommonListStruct data = (CommonDataStructures.CommonListStruct) v
                    .getTag();
            if (data != null) {
                MobclickAgent.onEvent(mContext, "recommend_detail", "recommend_detail");
                CocoData.onEvent(mContext, "recommend_detail");
                Intent intent = new Intent(RecommendAppView.this.getContext(), DetailActivity.class);
                intent.putExtra("id", data.mId);
                intent.putExtra("url", data.mAppLink);
                intent.putExtra("packagename", data.mPackageName);
                intent.putExtra("min_sdk_version", data.mMinSdkVersion);
                intent.putExtra("n", "rm");
                RecommendAppView.this.getContext().startActivity(intent);
            }
        }
    };

    @Override
    public void onPostError(String rsp) {

    }

    @Override
    public void onPostSuccess(String rsp) {

    }

    @Override
    public void onPostSuccess(int taskid, String rsp) {

    }
}
