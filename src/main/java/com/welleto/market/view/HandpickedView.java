/*
 * Shows a category title, up to four app item views and a more link, and keeps the items' buttons
 * in step with download status broadcasts. setData fills the items from an ApplyList; while the
 * view is attached to a window, a receiver on the application context routes each broadcast to the
 * item whose package matches. Tapping more opens the category's full list.
 */
package com.welleto.market.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welleto.market.MarketApplication;
import com.welleto.market.fragment.CategoryDetail;
import com.welleto.market.gson.objects.AppInfo;
import com.welleto.market.gson.objects.ApplyList;
import com.shenyingyong.market.R;

import java.util.ArrayList;

public class HandpickedView extends LinearLayout implements View.OnClickListener {

    private ApplyList mApplyList;
    /**
     * Holds the four item views found at inflation; setData never shows more apps than this list
     * holds.
     */
    private ArrayList<HandpickedItemView> mItems = new ArrayList<HandpickedItemView>();
    private TextView mTitle;
    private DownloadStatusReceiver mStatusReceiver = new DownloadStatusReceiver();
    private View mMore;

    public HandpickedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        mItems.add((HandpickedItemView) findViewById(R.id.handpicked_sub_item_1));
        mItems.add((HandpickedItemView) findViewById(R.id.handpicked_sub_item_2));
        mItems.add((HandpickedItemView) findViewById(R.id.handpicked_sub_item_3));
        mItems.add((HandpickedItemView) findViewById(R.id.handpicked_sub_item_4));
        mTitle = (TextView) findViewById(R.id.category_name);
        mMore = findViewById(R.id.more);
        mMore.setOnClickListener(this);
    }

    public void setData(ApplyList applyList) {
        mTitle.setText(applyList.categoryName);
        mApplyList = applyList;
        // Apps past the fourth are skipped; with fewer apps, the remaining items are left
        // unchanged.
        for (int i = 0; i < applyList.apps.size(); i++) {
            if (i >= mItems.size()) {
                break;
            }
            AppInfo info = applyList.apps.get(i);
            mItems.get(i).setData(info);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter updateFilter;
        updateFilter = new IntentFilter();
        updateFilter.addAction("com.welleto.action.update.dlstatus");
        // Registration on attach is paired with unregistration on detach on the same context, so
        // each attach needs a matching detach; both steps are skipped when the application context
        // is null.
        if (MarketApplication.S_CONTEXT != null) {
            MarketApplication.S_CONTEXT.registerReceiver(mStatusReceiver, updateFilter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (MarketApplication.S_CONTEXT != null) {
            MarketApplication.S_CONTEXT.unregisterReceiver(mStatusReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        if (mApplyList != null) {
            Intent intent = new Intent(getContext(), CategoryDetail.class);
            intent.putExtra("n", mApplyList.categoryName);
            // The list URL is built from the category id, and the category name is passed as extra
            // n.
            intent.putExtra("url", String.format("http://api.market.example/api/more/?cid=%s", mApplyList.cid));
            getContext().startActivity(intent);
        }
    }

    private class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String packageName = intent.getStringExtra("packagename");
            // A missing status counts as 3; status 7 refreshes only the percentage, and every
            // other value refreshes the whole button state.
            final int status = intent.getIntExtra("status", 3);
            for (HandpickedItemView item : mItems) {
                // items without data have no app info
                if (item.getAppInfo() != null && packageName.equals(item.getAppInfo().packname)) {
                    if (status == 7) {
                        Log.d("d", "receive process action pkg = " + packageName);
                        item.refreshProcess();
                    } else {
                        item.refreshDownloadStatus();
                    }
                    // At most one item is refreshed per broadcast: the first one whose package
                    // matches.
                    break;
                }
            }
        }
    }
}
