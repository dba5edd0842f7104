/*
 * Shows one gift and the code the user holds for it, and lets the user either get a code from the
 * server or, when none are left, a tao code through TaoCodeDialog. When the gift carries no code,
 * one is looked up in shared preferences under its package name. Every path that gets a code ends
 * in showCode and copyCode, so the text, the buttons and the clipboard all follow mGift.mCode.
 * mIsGettingCode blocks a second server request until onPostExecute clears it.
 */
package com.welleto.market;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.download.ArchiveMonitorDownloadDatabase;
import com.welleto.market.util.AsyncTaskCallBack;
import com.welleto.market.util.AsyncTaskUtil;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.VolleyImageLoader;
import com.shenyingyong.market.R;

import org.json.JSONObject;

/**
 * 礼包兑换码页：显示 extra "item" 的礼包和已领到的兑换码。还没有码时，按钮向服务器领取
 * （/gift/usergetgiftcode/，同详情页）；礼包已领完时打开淘号弹窗。拿到的码保存在包名下和 gift 表中，
 * 显示出来并复制到剪贴板。
 */
public class GiftCodeActivity extends MarketBaseActivity implements AsyncTaskCallBack,
        TaoCodeDialog.TaoCodeCallBack {
    private static final String URL_GET_GIFT_CODE = "http://api.market.example/gift/usergetgiftcode/";

    private CommonDataStructures.GiftInfoStruct mGift;
    private TextView mCodeView;
    private Button mGetButton;
    private Button mCopyButton;
    private TaoCodeDialog mTaoCodeDialog;
    /**
     * Set when a code request starts and cleared in onPostExecute; taps in between do nothing.
     */
    private boolean mIsGettingCode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGift = getIntent().getParcelableExtra("item");
        // Without the extra there is nothing to show, so the screen closes before its layout is
        // inflated.
        if (mGift == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_gift_code);
        initView();
        initSlidingMenu();
    }

    private void initView() {
        ImageView icon = (ImageView) findViewById(R.id.gift_code_icon);
        ImageLoader.ImageListener listener = VolleyImageLoader.getImageListener(icon,
                R.drawable.icon_default, R.drawable.icon_default);
        // The default icon is shown while loading and also if loading fails.
        VolleyImageLoader.getVolleyImageLoader(this).get(mGift.mIcon, listener);
        ((TextView) findViewById(R.id.gift_code_name)).setText(mGift.mTitle);
        ((TextView) findViewById(R.id.gift_code_period)).setText(
                getString(R.string.gift_game_code_availableperiod) + " " + mGift.mAvailableperiod);
        ((TextView) findViewById(R.id.gift_code_desc)).setText(mGift.mDesc);
        ((TextView) findViewById(R.id.gift_code_instruction)).setText(mGift.mInstruction);
        mCodeView = (TextView) findViewById(R.id.gift_code_text);
        mGetButton = (Button) findViewById(R.id.gift_code_get);
        mCopyButton = (Button) findViewById(R.id.gift_code_copy);
        mGetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGetCodeClick();
            }
        });
        mCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyCode();
            }
        });
        // A code got earlier is kept under the package name, as the gift list does.
        if (TextUtils.isEmpty(mGift.mCode)) {
            // Defaults to an empty string, so a gift that never got a code stays without one.
            mGift.mCode = new MarketSharedPreferrence(this).getStringConfig(mGift.mPkgname, "");
        }
        showCode();
    }

    private void showCode() {
        boolean hasCode = !TextUtils.isEmpty(mGift.mCode);
        mCodeView.setText(hasCode ? mGift.mCode : getString(R.string.gift_code_none));
        mCopyButton.setEnabled(hasCode);
        // When no codes are left, the button opens the tao dialog and stays enabled even if a code
        // is already held. Otherwise it is enabled only while no code is held.
        if (isNoneLeft()) {
            mGetButton.setText(R.string.gift_game_tao_code);
            mGetButton.setEnabled(true);
        } else {
            mGetButton.setText(R.string.gift_game_get_code);
            mGetButton.setEnabled(!hasCode);
        }
    }

    /**
     * The gift list gives the remainder; the detail page's gift only the taken and total counts.
     */
    private boolean isNoneLeft() {
        // The remainder is compared as text, so only exactly "0" matches; an empty remainder or
        // "00" falls through to the counts.
        if ("0".equals(mGift.mRemainderCount)) {
            return true;
        }
        try {
            // For example, taken "100" with total "100" gives true. A null, empty or non-numeric
            // count throws NumberFormatException and gives false.
            return Integer.parseInt(mGift.mTakenCount) >= Integer.parseInt(mGift.mTotlaCount);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void onGetCodeClick() {
        // Also sets up the environment that the tao-code dialog reads.
        String user = getDvid();
        if (isNoneLeft()) {
            // No codes left: the tao-code dialog, prefilled with the last tao code.
            Bundle bundle = new Bundle();
            // This screen holds a single gift, so its position is 0.
            bundle.putInt("position", 0);
            bundle.putString("id", mGift.mId);
            bundle.putString("name", mGift.mTitle);
            bundle.putString("icon", mGift.mIcon);
            bundle.putString("packagename", mGift.mPkgname);
            // The last tao code is stored under the package name plus "_tao".
            bundle.putString("code", new MarketSharedPreferrence(this)
                    .getTaoCodeLastSingleStringConfig(mGift.mPkgname + "_tao", ""));
            // Created once and reused; updateData refreshes its contents before each show.
            if (mTaoCodeDialog == null) {
                mTaoCodeDialog = new TaoCodeDialog(this, R.style.mydialog);
            }
            mTaoCodeDialog.updateData(bundle, this);
            mTaoCodeDialog.show();
        } else if (TextUtils.isEmpty(mGift.mCode) && !mIsGettingCode) {
            mIsGettingCode = true;
            // The gift id and device id are added to the query string without encoding.
            String url = URL_GET_GIFT_CODE + "?gameId=" + mGift.mId
                    + "&user=" + user;
            // This activity is the callback, and its onPostExecute clears mIsGettingCode.
            AsyncTaskUtil.getInstance(this).runAsyncTask(url, this);
        }
    }

    private String getDvid() {
        // As in UserComments: the environment is set up here when nothing has done it yet.
        if (EnvironmentUtil.getInstance() == null) {
            EnvironmentUtil.init(getApplicationContext(), true);
        }
        // Safe to dereference here, because the check above has initialised the instance when it
        // was null.
        return EnvironmentUtil.getInstance().getDvid();
    }

    private void copyCode() {
        if (TextUtils.isEmpty(mGift.mCode)) {
            Toast.makeText(this, R.string.gift_code_copy_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // Uses the older android.text ClipboardManager, whose setText replaces the clipboard with
        // the code.
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(mGift.mCode);
        Toast.makeText(this, R.string.gift_code_copy_sucess, Toast.LENGTH_SHORT).show();
    }

    private void saveCode(String pkgName, String code) {
        ArchiveMonitorDownloadDatabase db = ArchiveMonitorDownloadDatabase.getInstance(this);
        ContentValues values = new ContentValues();
        values.put("package", pkgName);
        values.put("code", code);
        // Time of saving in milliseconds since the epoch.
        values.put("timestamp", System.currentTimeMillis());
        db.insert("gift", null, values);
    }

    @Override
    public void onPostExecute(String rsp) {
        // Clears the in-flight flag, so the button can ask for a code again.
        mIsGettingCode = false;
    }

    /**
     * {"info":{...},"data":{"code":..,"packageName":..}}
     */
    @Override
    public void onPostSuccess(String rsp) {
        try {
            // A reply with no "data" object or no "code" key is dropped without a message. Text
            // that is not JSON reaches the catch and shows the invalid-data toast.
            JSONObject data = new JSONObject(rsp).optJSONObject("data");
            if (data != null && data.has("code")) {
                String pkgName = data.optString("packageName");
                String code = data.optString("code");
                // Saved under the package name from the reply, which is where initView looks the
                // next time the screen opens.
                new MarketSharedPreferrence(this).saveStringConfig(pkgName, code);
                saveCode(pkgName, code);
                Intent intent = new Intent("update_gift_status");
                intent.putExtra("packagename", pkgName);
                // The broadcast carries the package name, so any receiver of "update_gift_status"
                // can refresh that gift.
                sendBroadcast(intent);
                mGift.mCode = code;
                showCode();
                // Copying after showCode means the copy toast appears once the new code is already
                // on screen.
                copyCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.invalid_data, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPostError(String rsp) {
        // AsyncTaskUtil turns the raw error reply into the message shown.
        Toast.makeText(this, AsyncTaskUtil.getErrorMsg(this, rsp), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPostSuccess(int callBackID, String rsp) {
    }

    /**
     * A tao code came back from the dialog, which has already shown and saved it.
     */
    @Override
    public void onTaoCodeUpdate(int position, String code) {
        // Writes the gift row, then shows and copies the code just as a server code is handled,
        // but sends no broadcast.
        saveCode(mGift.mPkgname, code);
        mGift.mCode = code;
        showCode();
        copyCode();
    }
}
