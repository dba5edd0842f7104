/*
 * Base screen that adds swipe-to-return, one tracked background loader, a shared progress dialog
 * and request-URL building on top of SlideBaseActivity. When mEnableSlideReturn is true, every
 * touch goes first to a gesture detector whose fling handler calls onBackClick, and the back key
 * is routed to onBackClick too. runAsyncTask stores the task in mCurLoader so onDestroy can cancel
 * it while it is still running, and onDestroy also dismisses the dialog. Subclasses supply query
 * parameters through genParametersMap, which genRequestUrl joins with the common parameters and a
 * timestamp.
 */
package com.welleto.market;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welleto.market.download.DownloadManager;
import com.welleto.market.fragment.SlideBaseActivity;
import com.welleto.market.util.EnvironmentUtil;
import com.shenyingyong.market.R;

import java.util.Map;

/**
 * 基本界面
 *
 */
public abstract class BaseActivity extends SlideBaseActivity {

    public AsyncTask<String, Integer, String> mCurLoader = null;

    /**
     * Passed to setSlideReturn once in onCreate but read again on every touch and key event, so a
     * subclass must set it before super.onCreate for both uses to agree.
     */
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
            if(motionEvent != null && motionEvent2 != null) {
                float xMoved = motionEvent.getX() - motionEvent2.getX();
                float yMoved = motionEvent.getY() - motionEvent2.getY();
                // 0.57735 is tan 30°, so only swipes within 30° of horizontal pass. A zero xMoved
                // gives Infinity or NaN, and both fail the comparison. Example: start x=100, end
                // x=300 gives xMoved=-200 (finger moved right, beyond 80); yMoved=-50 gives tan
                // 0.25, so the screen returns.
                float tan = Math.abs(yMoved / xMoved);
                if(xMoved < 0.0f && tan < 0.57735 && Math.abs(xMoved) > 80.0f) {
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

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化下载管理
        DownloadManager.getInstance(this);

        mGestureDetector = new GestureDetector(this, mGestureListener);

        setSlideReturn(mEnableSlideReturn);
    }

    protected void onDestroy() {
        // Only a RUNNING loader is cancelled; a PENDING or FINISHED one is left alone.
        // cancel(true) also interrupts the worker thread.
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
        if(mEnableSlideReturn) {
            result = mGestureDetector.onTouchEvent(motionEvent);
        }
        else {
            result = false;
        }

        // A fling the detector consumed is not dispatched to the views underneath.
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

        // With slide-return off, the back key keeps the platform's default handling.
        return result ? result : super.onKeyDown(keyCode, event);
    }

    public abstract void setSlideReturn(boolean enable);

    public abstract int updateSlideTitleView(ViewGroup parent, View title, int left, int top, int right, int bottom);

    public abstract Map<String, Object> genParametersMap();

    public int getModeFlag(int mode) {
        // Returns a one-bit mask, e.g. mode 3 gives 8. Java uses only the low five bits of the
        // shift, so mode 32 gives 1 again.
        return (1 << mode);
    }

    public void runAsyncTask(AsyncTask<String, Integer, String> task, String url) {
        // A null task or empty url is ignored. Otherwise the task replaces mCurLoader without
        // cancelling the previous one, and an execute failure (such as a task already run) is
        // swallowed with mCurLoader still pointing at it.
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
        // Keeps at most one progress dialog on screen. It is indeterminate and can be cancelled by
        // the user.
        if(mDialog == null || !mDialog.isShowing()) {
            mDialog = ProgressDialog.show(this, "", getString(R.string.waiting), true);
            mDialog.setCancelable(true);
        }
    }

    public void dismissDialog() {
        // dismiss can throw IllegalArgumentException when the window is already detached; the
        // reference is cleared either way so a new dialog can be shown.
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
        StringBuilder sb = new StringBuilder();
        Map<String, Object> params = genParametersMap();
        sb.append(url);
        for(String tag : params.keySet()) {
            sb.append("&").append(tag).append("=").append(params.get(tag));
        }

        sb.append(EnvironmentUtil.mCommonParams);
        sb.append("&").append("rnd").append("=").append(System.currentTimeMillis());

        return sb.toString().replaceFirst("&", "?");
    }
}
