/*
 * Provides a search bar header with one of two modes, chosen once in init. Outside the search
 * screen it is a tappable frame that opens SearchActivity, plus a download-manager button with a
 * task-count badge; inside the search screen it is an inline edit box. It observes the download
 * manager from inflation until detach and recounts all tasks on each event, error or completion.
 * Hot search words come from the cache first, and the cache reply or error then triggers one
 * network request whose reply only updates the hint. Once the view is detached, all further
 * hot-word work is skipped.
 */
package com.welleto.market.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.welleto.market.MarketApplication;
import com.welleto.market.SearchActivity;
import com.welleto.market.api.BaseApi;
import com.welleto.market.api.SearchApi;
import com.welleto.market.data.HotSearchWord;
import com.welleto.market.fragment.DownloadActivity;
import com.solvimex.download.DownloadException;
import com.solvimex.download.DownloadInfo;
import com.solvimex.download.DownloadListener;
import com.solvimex.download.DownloadRequest;
import com.solvimex.download.DownloadResponse;
import com.solvimex.download.KekeDownloadManager;
import com.shenyingyong.market.R;

import java.util.List;

public class SearchLayout extends RelativeLayout implements View.OnClickListener,  DownloadListener{
    private EditText mEdit;
    private TextView mCountTip;
    private TextView mDlCountTip;
    private View mDlCountTipBg;
    private ImageView mSearchLogo;
    private ImageView mSearchIcon;
    /**
     * Kept from the constructor and used to start SearchActivity; the download screen is started
     * through getContext() instead.
     */
    private Context context;
    private SearchApi mApi = new SearchApi();

    public SearchLayout(Context context) {
        super(context);
        this.context = context;
    }

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SearchLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // init must run before refresh, because refresh writes to the badge views that init looks
        // up.
        init();
        // 设置监听下载状态
        KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT)
                .AddObserver(this);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT)
                .RemoveObserver(this);
        // Set before the API is stopped so that callbacks still in flight return early. Nothing in
        // this class clears it again.
        alreadyDetached = true;
        mApi.stop();
    }

    private void init() {
        float density = getContext().getResources().getDisplayMetrics().density;
        mEdit = (EditText) findViewById(R.id.editbox_search);
        mSearchLogo = (ImageView) findViewById(R.id.search_logo);
        mSearchIcon = (ImageView) findViewById(R.id.search_icon);
        // The mode comes from a shared flag that onClick sets when it opens SearchActivity, so a
        // bar inflated after that call takes the inline branch.
        if (!AcAnimationUtil.getInstance().isSearchAc()) {
            findViewById(R.id.search_frame).setOnClickListener(this);
            findViewById(R.id.new_search).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_download_manage).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_download_manage).setOnClickListener(this);
            // Horizontal padding is 30dp per side (for example 90px at density 3) with the hint
            // centered; the inline branch uses 4dp on the left only.
            mEdit.setPadding((int) (30 * density), 0, (int) (30 * density), 0);
            mEdit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            mSearchLogo.setVisibility(View.VISIBLE);
            mSearchIcon.setVisibility(View.VISIBLE);
        } else {
            mEdit.setGravity(Gravity.CENTER_VERTICAL);
            mEdit.setPadding((int) (4 * density), 0, 0, 0);
            mEdit.setHint(R.string.search_box_hint_short);
            mEdit.setHintTextColor(getResources().getColor(R.color.text_color_light));
            mSearchLogo.setVisibility(View.GONE);
            mSearchIcon.setVisibility(View.GONE);
            findViewById(R.id.search_frame).setVisibility(View.GONE);
            findViewById(R.id.btn_download_manage).setVisibility(View.INVISIBLE);
            findViewById(R.id.new_search).setVisibility(View.VISIBLE);
        }
        mDlCountTip = (TextView) findViewById(R.id.dlcount_text);
        mDlCountTipBg = findViewById(R.id.dlcount_tip_bg);
        mDlCountTipBg.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.search_frame:
                context.startActivity(new Intent(context, SearchActivity.class));
                AcAnimationUtil.getInstance().setIsSearchAc(true);
                break;

            case R.id.btn_download_manage:
                getContext().startActivity(new Intent(getContext(), DownloadActivity.class));
                break;
            default:
                break;
        }
    }

    public void refresh() {
        List<DownloadInfo> list = KekeDownloadManager.getInstance(getContext())
                .getAllTasks();
        // The badge shows how many tasks the manager holds, so three tasks show "3". With none,
        // only the background is hidden and the text keeps its last visibility.
        if (list != null && list.size() > 0) {
            mDlCountTip.setText(String.valueOf(list.size()));
            mDlCountTip.setVisibility(View.VISIBLE);
            mDlCountTipBg.setVisibility(View.VISIBLE);
        } else {
            mDlCountTipBg.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDownloadEvent(DownloadRequest downloadRequest, int event) {
        refresh();
    }

    @Override
    public void onDeownloadError(DownloadRequest downloadRequest,
                                 DownloadException e) {
        refresh();
    }

    /**
     * Progress ticks do not change the task count, so no refresh is needed here.
     */
    @Override
    public void onProcess(DownloadRequest downloadRequest,
                          long completeSize, long totalSize) {
    }

    @Override
    public void onDownloadComplete(DownloadResponse downloadResponse) {
        refresh();
    }
    private boolean alreadyDetached;

    public void refreshHotSearchWord() {
        getHotWordFromCache();
    }
    private void getHotWordFromCache() {
        if (alreadyDetached)
            return;
        mApi.getHotSearchWordFromCache(new GetHotKeyWordListener(false));
    }

    private void getHotWordFromNet() {
        if (alreadyDetached)
            return;

        mApi.getHotSearchWordFromNetwork(new GetHotKeyWordListener(true));
    }

    private class GetHotKeyWordListener implements BaseApi.ResponseListener<HotSearchWord> {

        /**
         * True for the network request, which stops the cache-to-network chain after one step.
         */
        private final boolean isFromNet;

        public GetHotKeyWordListener(boolean isFromNet) {
            this.isFromNet = isFromNet;
        }

        @Override
        public void onResponse(HotSearchWord data) {
            if (alreadyDetached)
                return;
            // A missing or empty word leaves the current hint in place.
            if (null != data && !TextUtils.isEmpty(data.word)) {
                mEdit.setHint("大家都在搜 " + data.word);
            }
            if (!isFromNet) {
                getHotWordFromNet();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A cache miss or failure still leads to the network request; getHotWordFromNet checks
            // alreadyDetached itself.
            if (!isFromNet) {
                getHotWordFromNet();
            }
        }
    }
}
