/*
 * Runs the market's home screen: bottom tabs come from a tab list loaded first from cache and then
 * from the network, and each tab swaps in its own FrameFragment. Checking a radio button is the
 * single path to a fragment, because initBottomTabs and showHomePage call RadioGroup.check, which
 * reaches onCheckedChanged and then loadFragment. mFragmentRecord, keyed by the tab id as a
 * string, holds the fragments already added, so later checks show them again rather than creating
 * new ones. onCreate also starts background threads for local and upgradable apps and an upgrade
 * check, and onDestroy cancels these. The back key uses a two-press exit driven by a Timer.
 */
package com.welleto.market.ui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.welleto.market.AnZhuoMarket;
import com.welleto.market.UpgradeManager;
import com.welleto.market.api.BaseApi;
import com.welleto.market.api.FetchAppApi;
import com.welleto.market.data.FrameTab;
import com.welleto.market.data.TabInfo;
import com.welleto.market.fragment.ContainerFragment;
import com.welleto.market.fragment.FrameFragment;
import com.welleto.market.fragment.SlideBaseActivity;
import com.welleto.market.fragment.UpgradeCheckUtil;
import com.welleto.market.util.SearchLayout;
import com.welleto.market.util.ShortcutUtil;
import com.welleto.market.util.SystemCache;
import com.welleto.market.util.Utils;
import com.welleto.market.view.EmptyView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.shenyingyong.market.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Home extends SlideBaseActivity implements RadioGroup.OnCheckedChangeListener, SlidingMenu.OnOpenListener,
        SlidingMenu.CanvasTransformer {

    /**
     * Template ids from TabInfo.tplid, which getRadioTopDrawable maps to tab icons; any other
     * value gives a button with no top icon.
     */
    private static final int TAB_REC = 1;
    private static final int TAB_GAME = 2;
    private static final int TAB_SOFTWARE = 3;
    private static final int TAB_CATEGORY = 4;
    private static final int TAB_RANK = 5;
    private static final int TAB_EVENTS = 6;
    private static final int TAB_FAVOURITE = 7;

    /**
     * Milliseconds in which a second back press finishes the activity.
     */
    private static final int EXIT_APP_TIME = 2000;

    private FrameTab mTabInfo;
    private RadioGroup mRadioGroup;
    private EmptyView mEmptyView;
    /**
     * Fragments already added to the container, keyed by String.valueOf(tab id), which is also
     * their FragmentManager tag.
     */
    private HashMap<String, FrameFragment> mFragmentRecord = new HashMap<String, FrameFragment>();

    /**
     * Set on the UI thread by quit() and cleared on the Timer thread by ExitTask, so it is
     * volatile.
     */
    private volatile Timer mExitAppTimer;
    private UpgradeCheckUtil mUpgradeReq;

    private FetchAppApi mApi = FetchAppApi.getInstance();
    /**
     * Id of the default tab; -1 until tabs are built, which keeps showHomePage from acting.
     */
    private int mHomeId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(R.layout.activity_home, savedInstanceState);
        initWidgets();

        loadTabFromCache();

        // The shortcut is added only when none with the app name exists, so restarts don't create
        // duplicates.
        if (!ShortcutUtil.hasShortcut(this, getString(R.string.app_name))) {
            ShortcutUtil.addMarketShortcut(this);
        }

        getSlidingMenu().setTouchModeAbove(0);
        getSlidingMenu().setBehindCanvasTransformer(this);
        getSlidingMenu().setOnOpenListener(this);
        getSlidingMenu().setFadeEnabledAbove(true);
        getSlidingMenu().setFadeDegree2Above(0.25f);

        new GetLocalAppTask().start();

        UpgradeManager.getInstance().initialize();
        // Both threads run beside the UI thread; nothing here waits for them.
        new GetUpgeradAppTask().start();

        // The upgrade check runs only when online, so mUpgradeReq may stay null, which onDestroy
        // allows for.
        if (Utils.isNetworkConnected(getApplicationContext())) {
            mUpgradeReq = new UpgradeCheckUtil(this);
            mUpgradeReq.checkUpgrade(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        UpgradeManager.getInstance().unInitialize();
        if (mUpgradeReq != null) {
            mUpgradeReq.cancel();
        }
        // Copied to a local because ExitTask may set the field to null on the Timer thread between
        // the check and the cancel.
        Timer exitTimer = mExitAppTimer;
        if (exitTimer != null) {
            exitTimer.cancel();
        }
        FetchAppApi.getInstance().stop();
    }

    private void loadTabFromCache() {
        // The cache request is always followed by a network request in LoadTabFromCacheListener,
        // whether or not the cache had data.
        mEmptyView.switchEmptyView(0);
        LoadTabFromCacheListener listener = new LoadTabFromCacheListener();
        mApi.fetchHomePageBottomTabFromCache(listener);
    }

    private void loadTabFromNetwork() {
        LoadTabFromNetworkListener listener = new LoadTabFromNetworkListener();
        mApi.fetchHomePageBottomTabFromNet(listener);
    }

    private void initWidgets() {
        mEmptyView = (EmptyView) findViewById(R.id.empty_view);
        mEmptyView.setOnReloadDataListener(new ReloadDataListener());

        mRadioGroup = (RadioGroup) findViewById(R.id.tab_group);
        mRadioGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Each button's view id is the tab id, which lets onCheckedChanged turn the checked id back
     * into a fragment tag. After the activity is recreated, fragments the FragmentManager restored
     * under those tags are recorded here, so loadFragment reuses them rather than adding a second
     * copy. Example: 4 tabs with tab.index 5 gives 5 >= 4, so the first tab becomes the home tab.
     */
    private void initBottomTabs(FrameTab tab) {
        final int leftId = 0;
        if ((tab != null) && !tab.isEmpty()) {
            mTabInfo = tab;
            for (int i = leftId; i < tab.infos.size(); i++) {
                TabInfo info = tab.infos.get(i);
                RadioButton btn = genRadioButton(info.id, info.categoryName, info.tplid);
                mRadioGroup.addView(btn);
                String tag = String.valueOf(info.id);
                Fragment restored = getSupportFragmentManager().findFragmentByTag(tag);
                if (!mFragmentRecord.containsKey(tag) && (restored instanceof FrameFragment)) {
                    ((FrameFragment) restored).setSlidingMenu(getSlidingMenu());
                    mFragmentRecord.put(tag, (FrameFragment) restored);
                }
            }
            // fall back to the first tab when the default index is out of range
            int i = tab.index >= mRadioGroup.getChildCount() ? leftId : tab.index;
            mHomeId = tab.infos.get(i).id;
            // Checking the button fires onCheckedChanged, which loads the tab's fragment.
            mRadioGroup.check(mHomeId);
            mEmptyView.switchEmptyView(2);
        }
    }

    private RadioButton genRadioButton(int id, String name, int tipId) {
        // Zero width with weight 1 gives every tab an equal share of the row; with 5 tabs each
        // gets one fifth.
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT, 1);
        lp.width = 0;
        lp.weight = 1;
        RadioButton btn = (RadioButton) getLayoutInflater().inflate(R.layout.btn_radio, null);
        btn.setLayoutParams(lp);
        btn.setId(id);
        Drawable icon = getRadioTopDrawable(tipId);
        btn.setCompoundDrawables(null, icon, null, null);
        btn.setCompoundDrawablePadding(1);
        btn.setText(name);
        return btn;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // clearCheck() reports -1, which is ignored, so clearing the group loads no fragment.
        if (checkedId != -1) {
            loadFragment(String.valueOf(checkedId));
            if (this.getSlidingMenu().isMenuShowing()) {
                getSlidingMenu().showContent(true);
            }
        }
    }

    /**
     * Hides every other recorded fragment, then either adds a new one for this tab or shows the recorded
     * one. commitAllowingStateLoss lets this run from a network callback after the state was
     * saved; the change may then be lost on restore.
     */
    private void loadFragment(String checkedId) {
        Log.d("ck", "check id  " + checkedId);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        FrameFragment fragment = mFragmentRecord.get(checkedId);
        for (FrameFragment recorded : mFragmentRecord.values()) {
            if (recorded != fragment) {
                ft.hide(recorded);
            }
        }
        if (fragment == null) {
            fragment = new FrameFragment();
            Bundle arg = new Bundle();
            // The tag is always a radio button id taken from a tab id, so it parses back to that
            // id.
            arg.putInt(ContainerFragment.EXTRA_BOTTOM_TAB_ID, Integer.parseInt(checkedId));
            fragment.setArguments(arg);
            fragment.setSlidingMenu(getSlidingMenu());
            ft.add(R.id.fragmentContainer, fragment, checkedId);
            mFragmentRecord.put(checkedId, fragment);
        } else {
            ft.show(fragment);
            fragment.refreshSlidingMenu();
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((SearchLayout) mSearchLayout).refreshHotSearchWord();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back with the menu closed goes to the two-press exit; with the menu showing the key goes
        // to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !getSlidingMenu().isMenuShowing()) {
            quit();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private Drawable getRadioTopDrawable(int id) {
        Drawable icon = null;
        switch (id) {
            case TAB_REC:
                icon = getResources().getDrawable(R.drawable.ck_rec);
                break;
            case TAB_GAME:
                icon = getResources().getDrawable(R.drawable.ck_game);
                break;
            case TAB_SOFTWARE:
                icon = getResources().getDrawable(R.drawable.ck_software);
                break;
            case TAB_CATEGORY:
                icon = getResources().getDrawable(R.drawable.ck_category);
                break;
            case TAB_RANK:
                icon = getResources().getDrawable(R.drawable.ck_rank);
                break;
            case TAB_EVENTS:
                icon = getResources().getDrawable(R.drawable.ck_events);
                break;
            case TAB_FAVOURITE:
                icon = getResources().getDrawable(R.drawable.ck_favourite);
                break;
            default:
                break;
        }
        if (icon != null) {
            // setCompoundDrawables draws only drawables with bounds set, so the intrinsic size is
            // applied here.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        return icon;
    }

    @Override
    public void onOpen() {
        // Shows the size of SystemCache.mUpdateApps in the menu when both are present.
        if ((mHomeMenu != null) && (SystemCache.mUpdateApps != null)) {
            mHomeMenu.updateDownloadCount(SystemCache.mUpdateApps.size());
        }
    }

    private class ReloadDataListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            // A reload skips the cache and asks the network directly.
            mEmptyView.switchEmptyView(0);
            loadTabFromNetwork();
        }

    }

    private class LoadTabFromCacheListener implements BaseApi.ResponseListener<FrameTab> {

        @Override
        public void onResponse(FrameTab tab) {
            if ((tab != null) && !tab.isEmpty()) {
                Log.d("ck", "load data from cache ");
                initBottomTabs(tab);
            }
            // The network request follows even after a cache hit, so fresh tabs can replace the
            // cached ones.
            loadTabFromNetwork();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            loadTabFromNetwork();
        }

    }

    private class LoadTabFromNetworkListener implements BaseApi.ResponseListener<FrameTab> {

        @Override
        public void onResponse(FrameTab tab) {
            // Clearing the check and all buttons first stops initBottomTabs from appending a
            // second set to the cached tabs. Recorded fragments are kept and reused when their tab
            // ids come back.
            if ((tab != null) && ((tab.infos != null) && (tab.infos.size() > 0))) {
                mRadioGroup.clearCheck();
                mRadioGroup.removeAllViews();
                initBottomTabs(tab);
            } else {
                // An empty or failed network result shows empty view state 1 only if no cached
                // tabs were shown.
                if (mTabInfo == null) {
                    mEmptyView.switchEmptyView(1);
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mTabInfo == null) {
                mEmptyView.switchEmptyView(1);
            }
        }

    }

    public void showHomePage() {
        if ((mRadioGroup != null) && (mHomeId != -1)) {
            mRadioGroup.check(mHomeId);
        }
    }

    /**
     * Ends the two-press exit window by clearing and cancelling the timer. It holds Home weakly,
     * so a pending task doesn't keep a finished activity reachable.
     */
    private static class ExitTask extends TimerTask {
        private final WeakReference<Home> ref;

        public ExitTask(Home home) {
            ref = new WeakReference<Home>(home);
        }

        @Override
        public void run() {
            Home home = ref.get();
            if (home != null) {
                Timer timer = home.mExitAppTimer;
                home.mExitAppTimer = null;
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
    }

    /**
     * The first press starts the window and shows a toast; a second press before ExitTask clears
     * mExitAppTimer finishes the activity.
     */
    private void quit() {
        if (mExitAppTimer == null) {
            mExitAppTimer = new Timer();
            mExitAppTimer.schedule(new ExitTask(this), EXIT_APP_TIME);
            Toast.makeText(Home.this, R.string.exit, Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    private class GetLocalAppTask extends Thread {

        @Override
        public void run() {
            AnZhuoMarket.getInstance(getApplicationContext()).getUserApps(getApplicationContext());
        }

    }

    private class GetUpgeradAppTask extends Thread {

        @Override
        public void run() {
            UpgradeManager.getInstance().refreshUpdateAppCache();
        }

    }

    @Override
    public void transformCanvas(Canvas canvas, float percentOpen) {
        // Only the computed scale is logged, and the canvas is left unchanged. Example:
        // percentOpen 0.5 gives (int)(70 × 0.5) = 35 and then 70 − 35 + 30 = 65; the scale falls
        // from 100 when closed to 30 when fully open.
        float f = (float) (100 - (int) (100 * percentOpen));
        int SCALE_MAX = 70;
        int SCALE_OFSE = 30;
        int scale = (int) (SCALE_MAX * percentOpen);
        scale = SCALE_MAX - scale + SCALE_OFSE;
        Log.d("menu", "percentOpen : " + scale);
    }
}
