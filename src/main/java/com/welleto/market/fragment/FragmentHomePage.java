/*
 * Runs the market's home screen: a swipeable pager of seven list pages under a tab strip, plus
 * startup work and app-wide event handling. onCreate starts the download manager, builds the
 * pages, registers a package receiver, requests the user's installed apps and, when online, starts
 * an upgrade check and a background thread for the local update check and one-time activation.
 * Download status callbacks and package broadcasts both push changes into the page lists and the
 * shared SystemCache app lists, then notify the rest of the app with broadcasts. onDestroy undoes
 * the receiver, pending requests and image loader set up during creation.
 */
package com.welleto.market.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.welleto.market.AnZhuoMarket;
import com.welleto.market.CommonListActivity;
import com.welleto.market.MarketApplication;
import com.welleto.market.MarketPreferenceActivity;
import com.welleto.market.PagerSlidingTabStrip;
import com.welleto.market.UpgradeManager;
import com.welleto.market.download.ArchiveMonitorNetworkUtil;
import com.welleto.market.download.DownloadManager;
import com.welleto.market.exception.MKException;
import com.welleto.market.listener.ResponseListener;
import com.welleto.market.request.ActivateRequest;
import com.welleto.market.util.AppInfo;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.CommonListAdapter;
import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.ShortcutUtil;
import com.welleto.market.util.SystemCache;
import com.welleto.market.util.Utils;
import com.welleto.market.util.VolleyImageLoader;
import com.cyledor.android.stats.CocoData;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends CommonListActivity, whose sliding menu, update-broadcast hook and process-button
 * handling this class uses, feeding the latter with the visible page's list.
 */
public class FragmentHomePage extends CommonListActivity {

    private static final String TAG = FragmentHomePage.class.getSimpleName();

    /**
     * Page order here fixes tab order and must line up with the title array passed to
     * HomePagerAdapter in initViewPager.
     */
    private ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();

    private ViewPager mViewPager;

    private PagerSlidingTabStrip mTabStrip = null;

    private HomePagerAdapter mPagerAdapter;

    /**
     * Created only when the network is up during onCreate, so it stays null otherwise; onDestroy
     * checks for that.
     */
    private UpgradeCheckUtil mUpgradeReq;

    private PackageBroadcastReceiver mPackageReceiver = null;

    /**
     * Set to 1 by the first back press and not reset afterwards; together with mLastKeyBackTime it
     * drives press-back-twice-to-exit.
     */
    private int mKeyBackCount = 0;

    /**
     * Time in ms of the press that showed the exit toast; a later press passes through only within
     * 5000 ms of it.
     */
    private long mLastKeyBackTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Started before super.onCreate, so the download manager is running before the layout and
        // pages are built.
        DownloadManager.getInstance(FragmentHomePage.this).onStart();

        super.onCreate(R.layout.homepage, savedInstanceState);
        VolleyImageLoader.initInstance(FragmentHomePage.this);

        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);
        // Must run before setUpdateBroadcastCallBack below, because mCallback reads mPagerAdapter,
        // which is assigned here.
        initViewPager();

        registerPackageReceiver();
        AnZhuoMarket.getInstance(getApplicationContext()).getUserApps(getApplicationContext());

        if (Utils.isNetworkConnected(getApplicationContext())) {
            mUpgradeReq = new UpgradeCheckUtil(this);
            mUpgradeReq.checkUpgrade(true);
            // Runs the local update check and the activation request off the UI thread;
            // checkLocalAppUpdate posts its broadcasts back with runOnUiThread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    checkLocalAppUpdate();
                    activate();
                }
            }).start();

            // Only reached when a connection exists; the method itself further requires that it is
            // not Wi-Fi.
            showNetworkSettingDialog(this);
        }

        setUpdateBroadcastCallBack(mCallback);

        // Adds the launcher shortcut only when none with the app name exists, so repeated launches
        // don't add duplicates.
        if (ShortcutUtil.hasShortcut(this, getString(R.string.app_name)) == false) {
            ShortcutUtil.addMarketShortcut(this);
        }
        UpgradeManager.getInstance().initialize();
    }

    /**
     * Shows the dialog on a non-Wi-Fi connection while both image-download preferences are on
     * (each defaults to true), offering to open the preference screen; turning either preference
     * off stops it appearing.
     */
    private void showNetworkSettingDialog(final Context context) {

        MarketSharedPreferrence sharedPreferences = MarketSharedPreferrence.getInstance(context);
        boolean downloadPic = sharedPreferences.getBooleanConfig(
                context.getString(R.string.preference_download_pic_in_network_key), true);
        boolean downloadIcon = sharedPreferences.getBooleanConfig(
                context.getString(R.string.preference_download_icon_in_network_key), true);
        if (!ArchiveMonitorNetworkUtil.isWifiNetwork(context) && Utils.isNetworkConnected(context) &&
                downloadPic && downloadIcon) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View contentView = LayoutInflater.from(context).inflate(R.layout.netsetting_dialog, null);
            builder.setView(contentView);
            final AlertDialog dialog = builder.create();
            contentView.findViewById(R.id.go_setting).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    dialog.dismiss();
                    startActivity(new Intent(context, MarketPreferenceActivity.class));
                }
            });

            contentView.findViewById(R.id.ikonw).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Sets the custom view again with zero spacing so the layout fills the dialog without
            // the default padding.
            dialog.setView(contentView, 0, 0, 0, 0);
            dialog.show();
        }
    }

    /**
     * Sends the activation request until one succeeds: the "first_activate" flag defaults to 0 and
     * is set to 1 only in the success callback, so an error leaves it at 0 and the next launch
     * tries again.
     */
    private void activate() {
        MarketSharedPreferrence pref = new MarketSharedPreferrence(this);
        int hasActivate = pref.getIntConfig("first_activate", 0);
        if (hasActivate == 0) {
            ActivateRequest request = new ActivateRequest();
            AnZhuoMarket.getInstance(this).request(request, "GET", new ResponseListener() {

                @Override
                public void onReturnSuccessWithList(JSONArray response) {
                }

                @Override
                public void onReturnSuccess(JSONObject response) {
                    pref.saveIntConfig("first_activate", 1);
                }

                @Override
                public void onReturnError(MKException e) {
                }
            });
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Ends the page and session timing begun in onResume, for both analytics agents.
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
        CocoData.onViewEnd(TAG);
        CocoData.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
        CocoData.onViewBegin(TAG);
        CocoData.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerPackageReceiver in onCreate.
        unregisterReceiver(mPackageReceiver);
        // mUpgradeReq is null when onCreate found no network.
        if (mUpgradeReq != null) {
            mUpgradeReq.cancel();
        }
        ((MarketApplication) getApplication()).getRequestQueue().cancelAll(this);
        ((MarketApplication) getApplication()).onTerminate();
        // Pairs with VolleyImageLoader.initInstance in onCreate.
        VolleyImageLoader.resetVolleyImageLoader();
    }

    /**
     * Updates the status of matching items in the pager's lists.
     */
    private OnReceiveUpdateBroadcast mCallback = new OnReceiveUpdateBroadcast() {

        // Walks every page, not just the visible one, and skips pages whose list is still null. In
        // each list only the first entry matching by id or package name is changed. Example:
        // status 7 for id 42 calls refreshProgress on each page holding 42 and leaves its mStatus
        // alone; any other status is written into the entry and the list is redrawn.
        @Override
        public void updateStatus(int id, int status, String pkgName) {
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                if (mPagerAdapter.getItem(i) instanceof CommonListFragment) {
                    List<CommonDataStructures.CommonListStruct> list = ((CommonListFragment) mPagerAdapter
                            .getItem(i)).getList();
                    CommonListAdapter adapter = ((CommonListFragment) mPagerAdapter.getItem(i))
                            .getAdapter();
                    if (list != null) {
                        for (CommonDataStructures.CommonListStruct e : list) {
                            // Either key matches; e.mPackageName must be non-null for the equals
                            // call.
                            if (e.mId == id || e.mPackageName.equals(pkgName)) {
                                // 7: download progress update
                                if (status == 7) {
                                    adapter.refreshProgress();
                                } else {
                                    e.mStatus = status;
                                    adapter.notifyDataSetChanged();
                                }
                                // Stops at the first match in this page; the remaining pages are
                                // still checked.
                                break;
                            }
                        }
                    }
                } else if (mPagerAdapter.getItem(i) instanceof FragmentRecommend) {
                    List<CommonDataStructures.CommonListStruct> list = ((FragmentRecommend) mPagerAdapter
                            .getItem(i)).getList();
                    CommonListAdapter adapter = ((FragmentRecommend) mPagerAdapter.getItem(i))
                            .getAdapter();
                    if (list != null) {
                        for (CommonDataStructures.CommonListStruct e : list) {
                            if (e.mId == id || e.mPackageName.equals(pkgName)) {
                                if (status == 7) {
                                    adapter.refreshProgress();
                                } else {
                                    e.mStatus = status;
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Points the base class at the visible page's list before it handles the click, so the action
     * applies to an item shown on screen; for other page types the previously set list is kept.
     */
    @Override
    public void onProcessBtnClick(View target) {

        if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CommonListFragment) {
            setCurrentList(((CommonListFragment) mPagerAdapter.getItem(mViewPager
                    .getCurrentItem())).getList());
        } else if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof FragmentRecommend) {
            setCurrentList(((FragmentRecommend) mPagerAdapter.getItem(mViewPager.getCurrentItem()))
                    .getList());
        }
        super.onProcessBtnClick(target);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // mKeyBackCount is 0 only before the first press; after that the 5000 ms window
            // decides. Example: presses at 0 ms and 3000 ms reach super on the second; presses at
            // 0 ms and 6000 ms show the toast both times.
            if (mKeyBackCount == 0
                    || (System.currentTimeMillis() - mLastKeyBackTime) > 5000L) {
                Toast.makeText(getApplicationContext(), R.string.exit_toast, Toast.LENGTH_SHORT)
                        .show();
                mKeyBackCount = 1;
                mLastKeyBackTime = System.currentTimeMillis();
                // Returns without calling super, so the default back handling does not run for
                // this press.
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called from the background thread started in onCreate; the list callback switches to the UI
     * thread before sending broadcasts.
     */
    public void checkLocalAppUpdate() {

        AnZhuoMarket.getInstance(FragmentHomePage.this).checkLocalAppUpdate(FragmentHomePage.this,
                new ResponseListener() {

                    @Override
                    public void onReturnSuccessWithList(JSONArray response) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Refreshes the update-count tip first, then tells list screens to
                                // reload.
                                sendTipUpdateBroadcast();

                                Intent intent = new Intent("action.market.update.list");
                                sendBroadcast(intent);
                            }
                        });
                    }

                    // Only the list response carries update results here; single-object and error
                    // responses are ignored.
                    @Override
                    public void onReturnSuccess(JSONObject response) {
                    }

                    @Override
                    public void onReturnError(MKException e) {
                    }
                });
        // Runs right after issuing the request, without waiting for its callback.
        AnZhuoMarket.getInstance(FragmentHomePage.this).scheduleUpdateCheck();
    }

    /**
     * The "package" data scheme makes the filter match add and remove intents, whose data is a
     * package URI.
     */
    private void registerPackageReceiver() {
        final IntentFilter packageFilter = new IntentFilter();

        packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
        packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        packageFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        packageFilter.addDataScheme("package");
        mPackageReceiver = new PackageBroadcastReceiver();
        registerReceiver(mPackageReceiver, packageFilter);
    }

    /**
     * Keeps SystemCache in step with installs and removals: refreshes the installed-app list,
     * drops the package from pending updates and, on a real uninstall, from the user apps, then
     * asks lists to reload.
     */
    public class PackageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            /*************************** package add/remove message ********************************/
            if (!TextUtils.isEmpty(action) &&
                    (action.equals("android.intent.action.PACKAGE_ADDED") ||
                    action.equals("android.intent.action.PACKAGE_REMOVED"))) {

                AnZhuoMarket.getInstance(getApplicationContext()).getUserApps(context);

                /************************* update tip action after package add/remove **************/
                String packagename = intent.getDataString();
                if (packagename != null) {
                    // Data looks like "package:com.example.app"; everything after the first colon
                    // is the package name. A string without a colon keeps its whole value, since
                    // indexOf gives -1 and substring starts at 0.
                    packagename = packagename.substring(packagename.indexOf(":") + 1);
                }

                if (SystemCache.mUpdateApps != null) {
                    for (AppInfo app : SystemCache.mUpdateApps) {
                        if (!TextUtils.isEmpty(app.getPackageName()) &&
                                app.getPackageName().equals(packagename)) {
                            // The break right after the remove keeps the for-each iterator from
                            // advancing over the changed list, which would throw
                            // ConcurrentModificationException.
                            SystemCache.mUpdateApps.remove(app);
                            // The pending update count just dropped, so listeners get the new tip
                            // count.
                            sendTipUpdateBroadcast();
                            break;
                        }
                    }
                }

                if (SystemCache.mUserApps != null) {
                    // EXTRA_REPLACING is true when the removal is part of an update, so only a
                    // real uninstall is logged and taken out of the cache.
                    if (action.equals("android.intent.action.PACKAGE_REMOVED")
                            && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        for (PackageInfo pi : SystemCache.mUserApps) {
                            if (packagename.equals(pi.packageName)) {
                                // The label is read before the entry is removed from the cache.
                                MobclickAgent.onEvent(context, "id_uninstall",
                                        pi.applicationInfo.loadLabel(getPackageManager()).toString());
                                CocoData.onEvent(context, "id_uninstall",
                                        pi.applicationInfo.loadLabel(getPackageManager()).toString());

                                SystemCache.mUserApps.remove(pi);
                                break;
                            }
                        }
                    }
                }

                // Sent for every add or remove, whether or not a cache entry changed.
                Intent intent2 = new Intent("action.market.update.list");
                sendBroadcast(intent2);
            }
        }
    }

    /**
     * Adds seven pages in tab order; each lines up with the title at the same index in
     * initViewPager.
     */
    private void initFragments() {
        HandpickedFragment frament2 = new HandpickedFragment();
        // The Handpicked page is handed the outer pager before it is added.
        frament2.setParentViewPager(mViewPager);

        mFragmentList.add(new CommonListFragment("http://api.market.example/v1/getapplyhotlist/",
                1));
        mFragmentList.add(new CommonListFragment("http://api.market.example/v1/getgamehotlist/",
                2));

        mFragmentList.add(frament2);

        mFragmentList.add(new FragmentCategoryNew());
        mFragmentList.add(new CommonListFragment("http://api.market.example/v1/gethomelist/type=2",
                9));
        mFragmentList.add(new FragmentRecommend());
        mFragmentList.add(new FragmentGift());
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.slideview);

        mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.home_slide_tip);

        initFragments();

        // Seven title ids, one per page in mFragmentList, in the same order.
        mViewPager.setAdapter(mPagerAdapter = new HomePagerAdapter(getSupportFragmentManager(),
                getApplicationContext(), mFragmentList, new int[] {
                R.string.slide_hot_app, R.string.slide_hot_game, R.string.slide_hot_pick,
                R.string.menu_category, R.string.menu_top, R.string.slide_hot_special,
                R.string.slide_hot_gift
        }));
        mViewPager.setId(("VP").hashCode());

        mTabStrip.disableEqualWeight();

        mTabStrip.setViewPager(mViewPager);

        mTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Only the first page lets touches anywhere above open the sliding menu; on other
            // pages only the margin does, leaving horizontal swipes to the pager.
            @Override
            public void onPageSelected(int pageIndex) {
                // 1: full-screen touch mode, 0: margin touch mode
                switch (pageIndex) {
                    case 0:
                        getSlidingMenu().setTouchModeAbove(1);
                        break;
                    default:
                        getSlidingMenu().setTouchModeAbove(0);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Set explicitly because the pager opens on page 2, which uses margin touch mode.
        getSlidingMenu().setTouchModeAbove(0);
        // Keeps every page alive, so updateStatus can reach each page's list and swiping back does
        // not rebuild pages.
        mViewPager.setOffscreenPageLimit(mFragmentList.size());
        mViewPager.setCurrentItem(2);
    }

    /**
     * Nothing is sent while the update cache has not been filled yet; a count of 0 is sent so
     * listeners clear their last value when the last update goes away.
     */
    private void sendTipUpdateBroadcast() {
        int updateCount = getTipCount(getApplicationContext());
        if (SystemCache.mUpdateApps != null) {
            Intent in = new Intent("update_tip");
            in.putExtra("count", updateCount);
            in.putExtra("dlcount", DownloadManager.getInstance(
                    getApplicationContext()).getDownloadListSize());
            sendBroadcast(in);
        }
    }

    /**
     * Returns 0 before SystemCache.mUpdateApps is filled and its size after.
     */
    public static int getTipCount(Context context) {
        return SystemCache.mUpdateApps == null ? 0 : SystemCache.mUpdateApps.size();
    }
}
