/*
 * Plain-Activity version of the swipe-back base screen, with the same fling and back-key return,
 * tracked loader, progress dialog and URL builder. It also uses a SlidingMenu as a dismiss
 * gesture: initSlidingMenu registers this class as the open listener, so dragging the translucent
 * menu open finishes the screen shortly afterwards. Helpers query the installed package list to
 * decide whether an app can be upgraded and to get its launch intent. Subclasses implement the
 * same three abstract hooks as the other base class.
 */
package com.welleto.market;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.Utils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.shenyingyong.market.R;

import java.util.List;
import java.util.Map;

/**
 * 基本界面
 *
 */
public abstract class BaseActivity1 extends Activity implements
        SlidingMenu.OnOpenListener,
        SlidingMenu.OnCloseListener {

    public AsyncTask<String, Integer, String> mCurLoader = null;

    public boolean mEnableSlideReturn = false;

    private Dialog mDialog = null;

    private GestureDetector mGestureDetector = null;

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            boolean result = false;
            if (motionEvent != null && motionEvent2 != null) {
                float xMoved = motionEvent.getX() - motionEvent2.getX();
                float yMoved = motionEvent.getY() - motionEvent2.getY();
                float tan = Math.abs(yMoved / xMoved);
                if (xMoved < 0.0f && tan < 0.57735 && Math.abs(xMoved) > 80.0f) {
                    onBackClick(null);
                    result = true;
                }
            }

            return result;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }
    };

    /**
     * Stays null until initSlidingMenu runs; enableSlidingMenu and onOpen check for this, so
     * calling them earlier does nothing.
     */
    private SlidingMenu mSlidingMenu = null;

    /**
     * Builds the menu from slide_translucent with a 0.35 fade and attaches it to this activity;
     * AboutActivity calls it after setContentView.
     */
    public void initSlidingMenu() {
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setTouchModeAbove(1);
        mSlidingMenu.setFadeEnabled(true);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.attachToActivity(this, 0);
        mSlidingMenu.setMenu(R.layout.slide_translucent);
        // Only the open listener is registered here.
        mSlidingMenu.setOnOpenListener(this);
    }

    public void enableSlidingMenu(boolean enable) {
        if (mSlidingMenu != null) {
            mSlidingMenu.setSlidingEnabled(enable);
        }
    }

    @Override
    public void onOpen() {
        if (mSlidingMenu != null) {
            // finish runs 600 ms after the menu reports it is open, posted on the menu view's
            // handler and therefore on the UI thread.
            mSlidingMenu.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 600);
        }
    }

    @Override
    public void onClose() {

    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The detector must exist before dispatchTouchEvent uses it while mEnableSlideReturn is
        // true.
        mGestureDetector = new GestureDetector(this, mGestureListener);

        // Receives the flag value as it stands at creation time.
        setSlideReturn(mEnableSlideReturn);
    }

    protected void onDestroy() {
        // A loader that is still RUNNING is cancelled with thread interruption so its result is
        // not delivered to a destroyed screen.
        if (mCurLoader != null
                && mCurLoader.getStatus() == AsyncTask.Status.RUNNING) {
            mCurLoader.cancel(true);
        }

        dismissDialog();

        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        boolean result;
        if (mEnableSlideReturn) {
            // The fling rule matches the other base class: a rightward swipe longer than 80 px and
            // within 30° of horizontal calls onBackClick.
            result = mGestureDetector.onTouchEvent(motionEvent);
        } else {
            result = false;
        }

        return result ? true : super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (mEnableSlideReturn) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    onBackClick(null);
                    result = true;
                    break;
            }
        }

        return result ? result : super.onKeyDown(keyCode, event);
    }

    public abstract void setSlideReturn(boolean enable);

    public abstract int updateSlideTitleView(ViewGroup parent, View title, int left, int top, int right, int bottom);

    public abstract Map<String, Object> genParametersMap();

    public int getModeFlag(int mode) {
        // One-bit mask for the given mode, e.g. mode 0 gives 1 and mode 4 gives 16.
        return (1 << mode);
    }

    public void runAsyncTask(AsyncTask<String, Integer, String> task, String url) {
        // Ignores a null task or empty url, and swallows execute failures after the task has been
        // recorded.
        if (task != null && !TextUtils.isEmpty(url)) {
            mCurLoader = task;
            try {
                task.execute(url);
            } catch (Exception e) {
            }
        }
    }

    public boolean isProcessing() {
        return (mDialog != null && mDialog.isShowing());
    }

    public void showProgressView() {
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = ProgressDialog.show(this, "", getString(R.string.waiting), true);
            mDialog.setCancelable(true);
        }
    }

    public void dismissDialog() {
        // The reference is cleared after dismissing even if dismiss threw, so showProgressView can
        // create a fresh dialog.
        if (mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mDialog = null;
        }
    }

    public void showOfflineToast() {
        Toast.makeText(getApplicationContext(), getString(R.string.offline_text), Toast.LENGTH_SHORT).show();
    }

    public void onBackClick(View v) {
        finish();
        overridePendingTransition(0, R.anim.slide_to_right_out);
    }

    public String genRequestUrl(String url) {
        // Appends each parameter as "&key=value", then the common parameters and a millisecond
        // "rnd" value, and makes the first "&" the query's "?".
        StringBuilder sb = new StringBuilder();
        Map<String, Object> params = genParametersMap();
        sb.append(url);
        for (String tag : params.keySet()) {
            sb.append("&").append(tag).append("=").append(params.get(tag));
        }

        sb.append(EnvironmentUtil.mCommonParams);
        sb.append("&").append("rnd").append("=").append(System.currentTimeMillis());

        return sb.toString().replaceFirst("&", "?");
    }

    /**
     * 判断是否需要升级
     */
    public boolean isAppCanUpgrade(String pkgname, String chkVersion) {
        // True only when the package is installed and Utils.compareVersion returns a negative
        // value for its versionName against chkVersion. An uninstalled package raises
        // NameNotFoundException, which is caught, so the result stays false.
        boolean can = false;
        PackageManager iManager = getPackageManager();
        try {
            PackageInfo info = iManager.getPackageInfo(pkgname, 0);
            if (info != null) {
                int digital = Utils.compareVersion(info.versionName, chkVersion);
                if (digital < 0) {
                    can = true;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
        }
        return can;
    }

    public boolean isAppCanUpgrade(String pkgname, int chkVerCode) {
        // Compares integer version codes: installed 5 against chkVerCode 7 gives true, while 7
        // against 7 gives false. A missing package yields false.
        boolean can = false;
        PackageManager iManager = getPackageManager();
        try {
            PackageInfo info = iManager.getPackageInfo(pkgname, 0);
            if (info != null) {
                int digital = info.versionCode;
                if (digital < chkVerCode) {
                    can = true;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
        }
        return can;
    }

    /**
     * 获取程序默认开始Intent
     */
    public Intent getStartIntent(String packageName) {
        // Returns null for an empty name, for a package with no launcher intent, or when no
        // activity resolves that intent.
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            // Confirms that at least one activity can actually handle the launch intent before
            // returning it.
            List<ResolveInfo> resolveInfoList = getPackageManager()
                    .queryIntentActivities(launchIntent, 0);

            // 检查是否存在
            if (resolveInfoList != null && resolveInfoList.size() > 0) {
                return launchIntent;
            }
        }

        return null;
    }
}
