/*
 * Adapter for a list of gift offers, each row showing title, description, validity period, icon,
 * an install/open button, a view-code button and a get-code button. The adapter owns its list:
 * setData replaces the contents and setDataWithMore appends, and both notify the view. getView
 * picks the button states from three things: whether the app is installed, whether a code is
 * stored in shared preferences or in the item, and whether the remainder count is "0". A click may
 * ask GiftView for a new code, open the tao-code dialog, start a download, launch the app or open
 * GiftCodeActivity. A code the dialog reports back through onTaoCodeUpdate is stored as a row in
 * the download database.
 */
package com.welleto.market.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.CommonListActivity;
import com.welleto.market.GiftCodeActivity;
import com.welleto.market.GiftView;
import com.welleto.market.TaoCodeDialog;
import com.welleto.market.download.ArchiveMonitorDownloadDatabase;
import com.welleto.market.download.DownloadManager;
import com.shenyingyong.market.R;

import java.util.ArrayList;
import java.util.List;

public class GiftListAdapterV2 extends BaseAdapter implements
        TaoCodeDialog.TaoCodeCallBack {
    private Context mContext = null;
    private List<CommonDataStructures.GiftInfoStruct> mList = null;
    private GiftView mGiftView;
    /**
     * One dialog is created in the constructor and reused for every row; each click refills it
     * through updateData.
     */
    private TaoCodeDialog mTaoCodeDialg;// 淘号弹窗
    private MarketSharedPreferrence mSharedPref = null;
    /**
     * Optional; it is read only to tell whether the screen was opened from a notification when a
     * download starts.
     */
    private CommonListActivity mActivity;

    public GiftListAdapterV2(Context context, GiftView giftView){
        mContext = context;
        mGiftView = giftView;
        mList = new ArrayList<CommonDataStructures.GiftInfoStruct>();
        mSharedPref = new MarketSharedPreferrence(context);
        mTaoCodeDialg = new TaoCodeDialog(mContext,
                R.style.mydialog);
    }

    public void setCommonListActivity(CommonListActivity activity) {
        mActivity = activity;
    }

    public void setData(List<CommonDataStructures.GiftInfoStruct> list) {
        // Items are copied into the adapter's own list, so later changes to the argument list
        // don't reach the adapter.
        mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
    }

    public void setDataWithMore(List<CommonDataStructures.GiftInfoStruct> list) {
        mList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; changes to it appear after the next notifyDataSetChanged.
     */
    public List<CommonDataStructures.GiftInfoStruct> getContentList() {
        return mList;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public int getCount() {
        return mList.size();

    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.gift_item_v2, null);
            if (convertView == null) {
                throw new NullPointerException("convertView is null");
            }
            holder = new ViewHolder();
            holder.title = (TextView) convertView
                    .findViewById(R.id.gift_game_title);
            holder.desc = (TextView) convertView
                    .findViewById(R.id.gift_game_desc);

            holder.availableperiod = (TextView) convertView
                    .findViewById(R.id.gift_game_availableperiod);
            holder.install = (Button) convertView
                    .findViewById(R.id.install_open);
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.gift_game_icon);
            holder.getBtn = (TextView) convertView
                    .findViewById(R.id.gift_game_get_code);
            holder.viewBtn = (TextView) convertView
                    .findViewById(R.id.gift_game_view_code);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A position past the end returns the row unchanged, e.g. a list of size 3 asked for
        // position 3.
        if (mList == null || position >= mList.size()) {
            return convertView;
        }

        holder.title.setText(mList.get(position).mTitle);
        holder.desc.setMaxLines(2);
        holder.desc.setText(mList.get(position).mDesc);
        holder.availableperiod.setText(mContext
                .getString(R.string.gift_game_code_availableperiod)
                + " "
                + mList.get(position).mAvailableperiod);
        // The button's tag carries what a click needs: the package name (String) to launch an
        // installed app, the row position (Integer) to download it, or null when there is no app
        // link, in which case a click does nothing.
        if (isPackageInstalled(mList.get(position).mPkgname)) {
            holder.install.setText(R.string.open_app);
            holder.install.setTag(mList.get(position).mPkgname);
        } else {
            holder.install.setText(R.string.install_app);
            if (!TextUtils.isEmpty(mList.get(position).mAppLink)) {
                holder.install.setTag(position);
            } else {
                holder.install.setTag(null);
            }
        }
        holder.install.setOnClickListener(mInstallClickListener);
        ImageLoader.ImageListener listener = VolleyImageLoader
                .getImageListener(holder.icon, R.drawable.icon_default);
        holder.icon.setTag(mList.get(position).mIcon);
        VolleyImageLoader.getVolleyImageLoader(mContext).get(
                mList.get(position).mIcon, listener);
        holder.getBtn.setTag(position);// 用于记录点击的Item
        // A code counts as owned if it is stored in shared preferences under the package name or
        // already held in mCode; mRemainderCount must not be null, since equals is called on it.
        if (TextUtils.isEmpty(mSharedPref.getStringConfig(
                mList.get(position).mPkgname, ""))
                && TextUtils.isEmpty(mList.get(position).mCode)) {// 本地和内存中都没有兑换码
            // No code is owned here: with nothing left the button offers tao code, otherwise get
            // code, both with the active background.
            if (mList.get(position).mRemainderCount.equals("0")) {// 剩余数为0时显示淘号
                holder.getBtn.setText(R.string.gift_game_tao_code);
                holder.getBtn
                        .setBackgroundResource(R.drawable.gift_selector_get);
            } else {
                holder.getBtn.setText(R.string.gift_game_get_code);
                holder.getBtn
                        .setBackgroundResource(R.drawable.gift_selector_get);
            }
        } else {
            // A code is already owned: the label becomes tao code with a disabled look, and a code
            // from preferences is copied into mCode so the click handler and GiftCodeActivity see
            // it; a remainder of "0" brings the active background back.
            holder.getBtn.setText(R.string.gift_game_tao_code);
            if (TextUtils.isEmpty(mList.get(position).mCode)) {
                // 将兑换码放置在mCode中
                mList.get(position).mCode = mSharedPref.getStringConfig(
                        mList.get(position).mPkgname, "");
            }
            holder.getBtn
                    .setBackgroundResource(R.drawable.gift_selector_disable);
            if (mList.get(position).mRemainderCount.equals("0")) {// 剩余数为0时显示淘号
                holder.getBtn.setText(R.string.gift_game_tao_code);
                holder.getBtn
                        .setBackgroundResource(R.drawable.gift_selector_get);
            }
        }
        // The position is stored on the view and read back at click time, so a recycled row always
        // acts on the item it currently shows.
        holder.viewBtn.setTag(position);
        holder.viewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer idx = (Integer) v.getTag();
                Intent intent = new Intent(mContext, GiftCodeActivity.class);
                // The cast requires GiftInfoStruct to be Parcelable; the whole item is handed to
                // GiftCodeActivity.
                intent.putExtra("item", (Parcelable) mList.get(idx));
                intent.putExtra("min_sdk_version", "8");
                intent.putExtra("n", "yx");
                mContext.startActivity(intent);
            }
        });
        holder.getBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Integer idx = (Integer) v.getTag();
                // The click follows the label logic: remainder "0" opens the tao-code dialog,
                // filled with the item data and the last tao code stored under pkgname + "_tao";
                // otherwise a missing code is requested from the server through GiftView, and an
                // existing one only shows a tip.
                if (mList.get(idx).mRemainderCount.equals("0")) {// 剩余数为0时直接弹出淘号窗口
                    String tao_code = MarketSharedPreferrence
                            .getInstance(mContext)
                            .getTaoCodeLastSingleStringConfig(
                                    mList.get(idx).mPkgname + "_tao", "");
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", idx);
                    bundle.putString("id", mList.get(idx).mId);
                    bundle.putString("name", mList.get(idx).mTitle);
                    bundle.putString("icon", mList.get(idx).mIcon);
                    bundle.putString("packagename", mList.get(idx).mPkgname);
                    bundle.putString("code", tao_code);
                    bundle.putString("name", mList.get(idx).mTitle);
                    // The adapter passes itself as callback, so the dialog reports a new code
                    // through onTaoCodeUpdate with the same position.
                    mTaoCodeDialg.updateData(bundle,
                            GiftListAdapterV2.this);
                    mTaoCodeDialg.show();
                } else {
                    if (TextUtils.isEmpty(mList.get(idx).mCode)) {// 如果没有兑换码，则向服务器请求一个
                        mGiftView.doGetGift(mList.get(idx).mId);
                    } else {
                        Toast.makeText(mContext,
                                R.string.gift_game_before_tao_code_tip,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });
        return convertView;
    }

    static class ViewHolder {
        TextView title;
        TextView desc;
        TextView availableperiod;
        Button install;
        ImageView icon;
        TextView getBtn;
        TextView viewBtn;
    }

    private void setLines(TextView tx, boolean expended) {
        // Expanded shows every line with no ellipsis; collapsed shows at most 3 lines ending in an
        // ellipsis.
        if (expended) {
            tx.setMaxLines(Integer.MAX_VALUE);
            tx.setEllipsize(null);
        } else {
            tx.setMaxLines(3);
            tx.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * An app counts as installed only if it has a launch intent and at least one activity resolves
     * that intent; an empty name returns false without querying.
     */
    private boolean isPackageInstalled(String pkgname) {
        boolean isInstalled = false;
        if (TextUtils.isEmpty(pkgname)) {
            return isInstalled;
        }
        Intent launchIntent = mContext.getPackageManager()
                .getLaunchIntentForPackage(pkgname);
        if (launchIntent != null) {
            List<ResolveInfo> resolveInfo = mContext.getPackageManager()
                    .queryIntentActivities(launchIntent, 0);
            if (resolveInfo != null && resolveInfo.size() > 0) {
                isInstalled = true;
            }
        }
        return isInstalled;
    }

    private View.OnClickListener mInstallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDownloadOrOpenApp(v);
        }
    };

    /**
     * Dispatches on the tag set in getView: an Integer starts a download, a String launches the
     * app, and null does nothing.
     */
    private void onDownloadOrOpenApp(View v) {
        if (v.getTag() != null) {
            Object tag = v.getTag();
            if (tag instanceof Integer) {
                Integer idx = (Integer) tag;
                CommonDataStructures.GiftInfoStruct gift = mList.get(idx);
                String name = gift.mTitle;
                String icon = gift.mIcon;
                String url = gift.mAppLink;
                String mEncodePackageName = gift.mPkgname;
                // The enter path is NOTIFICATION only when the host activity is set and was opened
                // from a notification; otherwise it is NORMAL.
                Track.EnterPath path = Track.EnterPath.NORMAL;
                if (mActivity != null) {
                    if (mActivity.isFromNotification()) {
                        path = Track.EnterPath.NOTIFICATION;
                    } else {
                        path = Track.EnterPath.NORMAL;
                    }
                }
                // An empty id gives 0; otherwise mId must be a decimal integer string, e.g. "123"
                // gives 123, which with "yx" forms the combined id passed to the download.
                int id = 0;
                if (!TextUtils.isEmpty(gift.mId)) {
                    id = Integer.valueOf(gift.mId);
                }
                DownloadManager.getInstance(mContext).startDownload(mContext,
                        url, icon, name, mEncodePackageName,
                        Utils.getCombID("yx", id, 0), path);
            } else {
                String pkgname = (String) tag;
                Intent launchIntent = mContext.getPackageManager()
                        .getLaunchIntentForPackage(pkgname);
                // The launch is checked again the same way as in isPackageInstalled, because the
                // app's state can change after the row was drawn.
                if (launchIntent != null) {
                    List<ResolveInfo> resolveInfo = mContext
                            .getPackageManager().queryIntentActivities(
                                    launchIntent, 0);
                    if (resolveInfo != null && resolveInfo.size() > 0) {
                        mContext.startActivity(launchIntent);
                    }
                }
            }
        }
    }

    @Override
    public void onTaoCodeUpdate(int position, String code) {
        ArchiveMonitorDownloadDatabase management = ArchiveMonitorDownloadDatabase
                .getInstance(mContext);// 插入历史记录（数据库中）
        ContentValues contentvalues = new ContentValues();
        contentvalues
                .put("package",
                        mList.get(position).mPkgname);
        contentvalues
                .put("code",
                        code);
        contentvalues
                .put("timestamp",
                        System.currentTimeMillis());
        management.insert(
                "gift",
                null, contentvalues);
    }
}
