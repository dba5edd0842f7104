/*
 * Settings screen that mirrors three boolean preferences in checkboxes and offers to clear a
 * cache. initView reads each preference, defaulting to true, into its checkbox and only then
 * attaches the change listener, so every later toggle writes the new value back under the same
 * string-resource key. Tapping the cache row shows a confirmation dialog built once in initView.
 * Confirming deletes the image and log folders on a worker thread, which reports back through the
 * handler.
 */
package com.welleto.market;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.Utils;
import com.shenyingyong.market.R;

import java.io.File;

public class MarketPreferenceActivity extends MarketBaseActivity
                    implements CompoundButton.OnCheckedChangeListener,View.OnClickListener
{
    private static final int MSG_DELETE_SUCCESS = 0;
    private CheckBox mDownloadPic = null;
    private CheckBox mDownloadIcon = null;
    private CheckBox mDeleteApk = null;
    private MarketSharedPreferrence preference = null;
    private Dialog mClearCacheDialog = null;
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * the worker thread in clearCache posts its completion message to that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELETE_SUCCESS:
                    
                default:
                    break;
                }
            }};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        initView();
        initSlidingMenu();
    }

    private void initView()
    {
        preference = MarketSharedPreferrence.getInstance(this);
        // The dialog is built up front so onClick can show it without a null check.
        createClearCacheDialog();
        mDownloadPic = (CheckBox)findViewById(R.id.preference_download_pic_in_network_checkbox);
        mDownloadIcon = (CheckBox)findViewById(R.id.preference_download_icon_in_network_checkbox);
        mDeleteApk = (CheckBox)findViewById(R.id.preference_download_apk_delete_checkbox);
        // Checked states are applied before listeners are attached because setChecked fires
        // onCheckedChanged once a listener is set; the other order would write each stored value
        // straight back as it is loaded.
        updateView();
        mDeleteApk.setOnCheckedChangeListener(this);
        mDownloadIcon.setOnCheckedChangeListener(this);
        mDownloadPic.setOnCheckedChangeListener(this);
        findViewById(R.id.preference_cache_delete_content).setOnClickListener(this);
    }

    private void updateView()
    {
        // Each key comes from a string resource, the same one onCheckedChanged saves under, so
        // reads and writes stay matched; a missing value counts as true.
        final  boolean downloadPic = preference.getBooleanConfig(getString(
                        R.string.preference_download_pic_in_network_key),true);
        final boolean downloadIcon = preference.getBooleanConfig(getString(
                        R.string.preference_download_icon_in_network_key),true);
        final boolean downloadApkDelete = preference.getBooleanConfig(getString(
                        R.string.preference_download_apk_delete_key),true);
        mDownloadPic.setChecked(downloadPic);
        mDownloadIcon.setChecked(downloadIcon);
        mDeleteApk.setChecked(downloadApkDelete);
    }
    
    private void createClearCacheDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MarketPreferenceActivity.this);
        builder.setTitle("提示");
        builder.setMessage("是否删除缓存");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // mClearCacheDialog is assigned at the end of this method, before the dialog can
                // ever be shown, so these listeners never see it null.
                mClearCacheDialog.dismiss();
                clearCache();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mClearCacheDialog.dismiss();
            }
        });
        mClearCacheDialog = builder.create();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Views are told apart by id; an id outside the three checkboxes saves nothing.
        switch (buttonView.getId()) {
            case R.id.preference_download_icon_in_network_checkbox:
                preference.saveBooleanConfig(getString(
                                R.string.preference_download_icon_in_network_key), isChecked);
                break;
            case R.id.preference_download_pic_in_network_checkbox:
                preference.saveBooleanConfig(getString(
                                R.string.preference_download_pic_in_network_key), isChecked);
                break;
            case R.id.preference_download_apk_delete_checkbox:
                preference.saveBooleanConfig( getString(
                                R.string.preference_download_apk_delete_key),isChecked);
                break;
            default:
                break;
            }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.preference_cache_delete_content:
                mClearCacheDialog.show();
                break;
            default:
                break;
            }
    }
    
    private void clearCache()
    {
        // File deletion runs on a new thread to keep the main thread free; each tap on the
        // positive button starts a separate thread.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // Both paths append a fixed subfolder to the external storage root and are passed
                // to Utils.deleteFileInDirectory one after the other before the message is sent.
                Utils.deleteFileInDirectory(new File(Environment.getExternalStorageDirectory() + "/welleto/img"));
                Utils.deleteFileInDirectory(new File(Environment.getExternalStorageDirectory() + "/welleto/log"));
                handler.sendEmptyMessage(MSG_DELETE_SUCCESS);

            }
        }).start();
    }
    
}
