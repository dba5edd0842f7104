/*
 * Shows two swipeable list pages under a tab strip: apps with upgrades, and user-installed apps.
 * It also turns download-button taps into calls on the download manager. onCreate registers a
 * broadcast receiver, builds the pager and wires the uninstall bar with its selection spinner.
 * Download-status broadcasts refresh every page's list adapter and rebuild the tab titles, which
 * show counts taken from SystemCache. An installed app counts as selected when its cached
 * PackageInfo has sharedUserLabel set to -1; the spinner, the uninstall button and the bar's
 * visibility all read that mark, and onDestroy resets it. On a non-WIFI network a download first
 * asks for confirmation, unless mobile downloading was already allowed.
 */
package com.welleto.market.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welleto.market.MarketApplication;
import com.welleto.market.PagerSlidingTabStrip;
import com.welleto.market.UpgradeManager;
import com.welleto.market.download.ArchiveMonitorApkDownload;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.download.DownloadManager;
import com.welleto.market.util.AppInfo;
import com.welleto.market.util.InstallHelper;
import com.welleto.market.util.ShellUtils;
import com.welleto.market.util.SlientInstallManager;
import com.welleto.market.util.SystemCache;
import com.welleto.market.util.Track;
import com.welleto.market.util.Utils;
import com.welleto.market.util.VolleyImageLoader;
import com.solvimex.download.DownloadInfo;
import com.solvimex.download.KekeDownloadManager;
import com.shenyingyong.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadManageActivity extends SlideBaseActivity{
	  
    private ViewPager mPager;
    private PagerSlidingTabStrip mTabStrip = null;
    private HomePagerAdapter mAdapter;
	
	/**
	 * Index 0 holds the upgrade page and index 1 the local app page; code that uses the last index
	 * relies on it being the local app page.
	 */
	private ArrayList<Fragment> mFragmentList; 
	private FragmentLocalApp mFragmentLocalApp;
	/**
	 * Parallel to mFragmentList and built in initTitle; it stays null if the pager views are
	 * missing, and the receiver then ignores every broadcast.
	 */
	private String[] mTitles;
	private boolean mIsFromNotification = false;
	private View mLocalTitleView;
	private Spinner mSpinner;
	private List<String> mSpinnerList;
	private ArrayAdapter<String> mSpinnerAdapter;
	private View mUninstall;
	/**
	 * Raised after a user select-all, and before the spinner is moved from code. The next
	 * position-1 callback then only clears the flag instead of marking every app again.
	 */
	private boolean mIsChanged = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(R.layout.management, savedInstanceState);
		VolleyImageLoader.initInstance(this);
		registerReceiver();
		// An absent extra yields -1; any other value counts as an entry from a notification.
		int tabId = getIntent().getIntExtra("tab", -1);
		mIsFromNotification = (tabId != -1) ? true : false;
		initViewPager();
		// The page listener switches this to 1 on the first page and back to 0 on every other
		// page.
		getSlidingMenu().setTouchModeAbove(0);
		initLocalAppTitleView();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The field is initialised when the activity is built and registered in onCreate, so this
		// check only guards against it being cleared.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		
		// 清除选中标记
		if(SystemCache.mUserApps != null){
			for(PackageInfo info : SystemCache.mUserApps){
				info.sharedUserLabel = 0;
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here so that closing uses the slide-out animation rather than the
		// default one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackClick(null);
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}

	public void onBackClick(View source) {
		finish();
		this.overridePendingTransition(0, R.anim.slide_to_right_out);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
		
        // The menu item id is passed as the download task id, with task_process 2, to the
        // manager's process action.
        int itemId = item.getItemId();
        Bundle args = new Bundle();
        args.putInt("task_id", itemId);
        args.putInt("task_process", 2);
        // 处理下载任务
        DownloadManager.getInstance(this).handleAction(
        		"com.welleto.action.download.process", args);
        
        return true;
	}
	
	/**
	 * 通知信息确认对话框 
	 * @param infoObj
	 */
	private void showNotifyDialog(Object infoObj) {
		// Only AppInfo and DownloadInfo can be started from the dialog; null or any other type
		// shows nothing.
		if(infoObj == null || !(infoObj instanceof AppInfo || infoObj instanceof DownloadInfo)){
			return;
		}
		final Object obj = infoObj;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The title and message use Chinese text when the country code is China, and English
		// otherwise.
		boolean isCN = ArchiveMonitorUtil.isCountryCodeChina();
		builder.setTitle(isCN ? "确认下载" : "Warning");  
		builder.setMessage(isCN ? "您当前的网络是2G/3G(非WIFI环境),确定要下载吗?" :
			"Your current network is not WIFI, are you sure to start downloading?");
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
		    @Override  
		    public void onClick(DialogInterface dialog, int id) {  
		    	KekeDownloadManager dm =  KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT);
		        // 用户点击“确定”即已同意
		    	dm.setDownloadMobileConnection(true);
		        if(obj instanceof AppInfo) {
		        	AppInfo info = (AppInfo)obj;
		        	dm.addDownload(info.getUrl(), info.getPackageName(), 
							info.getName(), info.getIcon(), 
		        			Track.EnterPath.NORMAL);
		        } else {
		        	DownloadInfo task = (DownloadInfo)obj;
		        	dm.resumeOldDownload(task);
		        }
		    }  
		});  
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {  
		    @Override  
		    public void onClick(DialogInterface dialog, int id) {  
		        // User cancelled the dialog  
		    }  
		});  
		// Create the AlertDialog  
		builder.create().show();
	}
	
	/**
	 * The tag type picks the action: an AppInfo starts an install or a new download, a
	 * DownloadInfo resumes or deletes a task, and an ArchiveMonitorApkDownload deletes its task.
	 */
	public void handleDownloadOption(View view) {
		if(view.getTag() == null){
			return;
		}
        if (view.getTag() instanceof AppInfo) {
        	
        	AppInfo info = (AppInfo)view.getTag();
        	// 直接安装本地已存在的文件
			String filePath = Uri.decode(
				ArchiveMonitorUtil.getDownloadPath()
				+ File.separator 
				+ Uri.decode(Uri.parse(info.getUrl()).getLastPathSegment())
			);

			// A valid archive already on disk is installed directly, and no new download is
			// queued.
			if (ArchiveMonitorUtil.isArchiveFile(this, filePath)) {
				InstallHelper.getInstance().installApk(this, filePath);
				return;
			}
			
			// The package leaves the pending-upgrade list before its download is queued.
			UpgradeManager.getInstance().removeUpgradePackage(
					((AppInfo)view.getTag()).getPackageName());
			if(!Utils.isWifi() && !KekeDownloadManager
					.getInstance(MarketApplication.S_CONTEXT).
					getDownloadMobileConnection()) {
				
				showNotifyDialog(info);
			} else {
				KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT).
					addDownload(info.getUrl(), info.getPackageName(), 
							info.getName(), info.getIcon(), 
							Track.EnterPath.NORMAL);
			}
        	
        }else{
        	if (view.getTag() instanceof DownloadInfo) {
        		DownloadInfo task = (DownloadInfo)view.getTag();
        		// The button label decides the action: text equal to the download_continue string
        		// resumes the task, and any other text deletes the task and its record.
        		String btnTitle = ((Button)view).getText().toString();
        		boolean isBtnResume = (btnTitle.compareTo(
        				getResources().getString(R.string.download_continue)) == 0);
	        	if (isBtnResume) {
					if (!Utils.isWifi()
							&& !KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT)
									.getDownloadMobileConnection()) {
						
						showNotifyDialog(task);
					} else {
						KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT)
											.resumeOldDownload(task);
					}
	        		
	        	} else {
	        		// 移除一条记录
	        		KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT)
	        			.deleteDownload(task.url, true);
	        		// Clearing the tag makes a second tap on the same button return at the null
	        		// check.
	        		view.setTag(null);
	        	}
        	}
        	if (view.getTag() instanceof ArchiveMonitorApkDownload) {
        		ArchiveMonitorApkDownload task = (ArchiveMonitorApkDownload) view.getTag();
        		// 移除一条记录
        		KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT)
        			.deleteDownload(task.getUrl(), true);
        	}
        	// Only taps on task buttons refresh the lists here; an AppInfo download relies on the
        	// status broadcasts instead.
        	updateList();
        }
	}

	/**
	 * 初始化ViewPager
	 */
	private void initViewPager() {
        mPager = (ViewPager) findViewById(R.id.pager);
        mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_strip);
        // Without both views no fragments, titles or adapter exist, so mTitles stays null and
        // updateList has nothing to refresh.
        if(mPager == null || mTabStrip == null){
        	return;
        }
        initManagementFragment();
        initTitle();
        mAdapter = new HomePagerAdapter(getSupportFragmentManager(), getApplicationContext(), mFragmentList, mTitles);
        mPager.setAdapter(mAdapter);
        mTabStrip.setViewPager(mPager);

        mTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int pageIndex) {
				
				switch(pageIndex){
					case 0:
						getSlidingMenu().setTouchModeAbove(1);
						break;
					default:
						getSlidingMenu().setTouchModeAbove(0);
						break;
				}
				
				// On the last (local app) page the uninstall bar is shown only if some app is
				// already selected; on the other page it is always hidden.
				if(pageIndex == mAdapter.getCount() -1){
					if(hasSelectItem()){
						updateLocalTitleVisibility(true);
					}
				}else{
					updateLocalTitleVisibility(false);
				}
			}
		});

        // The screen opens on the upgrade page when upgrades exist, and on the local app page
        // otherwise.
        if (SystemCache.mUpdateApps != null && SystemCache.mUpdateApps.size() > 0) {
            mPager.setCurrentItem(0);
        } else {
            mPager.setCurrentItem(1);
        }
	}

	/**
	 * 初始化FragmentList列表
	 */
	private void initManagementFragment(){
			
		mFragmentList = new ArrayList<Fragment>();
		
		// A direct reference is kept so the uninstall handler can refresh this page's list.
		mFragmentLocalApp = new FragmentLocalApp();
		mFragmentList.add(new FragmentUpgrade());
		mFragmentList.add(mFragmentLocalApp);
		
	}
	
	/**
	 * 初始化Title列表
	 */
	private void initTitle(){
		// Only indices 0 and 1 get a title; any extra page would keep a null entry.
		mTitles = new String[mFragmentList.size()];
		for(int i = 0; i < mTitles.length; i++){
			updateStripTitle(i);
		}
	}
	/**
	 * 更新PagerSlidingTabStrip的标题
	 * @param idx
	 */
	public void updateStripTitle(int idx){
		switch(idx){
			case 0:
				// For example, 3 cached upgrades give the updateapp string followed by "(3)", and
				// a null list gives "(0)".
				mTitles[idx] = getString(R.string.updateapp) + 
			(SystemCache.mUpdateApps != null ? ("(" + SystemCache.mUpdateApps.size() + ")") : "(0)");
				break;
			case 1:
				mTitles[idx] = getString(R.string.otherapp) + 
			(SystemCache.mUserApps != null ? ("(" + SystemCache.mUserApps.size() + ")") : "(0)");
				break;
			default:
				break;
		}
		// During initTitle mAdapter is still null, so only the array is filled and the strip takes
		// its titles from the adapter later.
		if(mAdapter != null && mTabStrip != null){
			mTabStrip.updateTitleInfor(idx, mTitles[idx]);
		}
	}
	
    /**
     * 注册广播接收器
     */
    private void registerReceiver() {
        // The receiver reacts to these three actions and ignores everything else.
        IntentFilter filter = new IntentFilter(
                "com.welleto.action.downloadstatus.update");
        filter.addAction("action.market.update.list");
        filter.addAction("com.welleto.action.update.dlstatus");
        registerReceiver(mBroadcastReceiver, filter);
    }
    
    /**
     * 下载广播通知接收器 (包括更新下载通知和回调通知)
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && mTitles != null) {
                // action: 更新当前下载列表的状态
                if ("com.welleto.action.update.dlstatus"
                        .equals(intent.getAction())) {
                    updateList();
                    // Any status other than 7 also recounts the titles; a missing extra yields -1
                    // and so recounts too.
                    int tid = intent.getIntExtra("status", -1);
                    if(tid != 7){
                    	for(int i = 0; i<mTitles.length; i++){
                    		updateStripTitle(i);
						}
                    }
                    
                } else if ("com.welleto.action.downloadstatus.update"
                        .equals(intent.getAction())) {
                    updateList();
                    for(int i = 0; i<mTitles.length; i++){
                		updateStripTitle(i);
					}
                }else if ("action.market.update.list"
                        .equals(intent.getAction())) {
                	// 更新最后一页的title
                	updateStripTitle(mTitles.length -1);
                	updateList();
                }
            }
        }
    };

    /**
     * 更新列表数据
     */
    private void updateList() {
    	
        if(mFragmentList != null){
    	  for(int i=0; i<mFragmentList.size(); i++){
    		 // Every page is assumed to be a ListFragment with a BaseAdapter; pages with no
    		 // adapter set yet are skipped.
    		 if(((ListFragment) mFragmentList.get(i)).getListAdapter()!=null){
    			 ((BaseAdapter)((ListFragment) mFragmentList.get(i)).getListAdapter()).notifyDataSetChanged();
    		 }
    	  }
        }
    	
    }
    /**
     * 初始化LocalApp的xml
     */
    private void initLocalAppTitleView(){
    	
    	mLocalTitleView = findViewById(R.id.local_title);
    	mUninstall = findViewById(R.id.title_uninstall);
    	if(mUninstall != null){
    		mUninstall.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				if(SystemCache.mUserApps != null){
    					for(PackageInfo info : SystemCache.mUserApps){
    						if(info.sharedUserLabel == -1){
    	    					
    							// If any selected app is already being uninstalled, the whole
    							// click stops here, skipping the later apps and the list refresh.
    							if(SlientInstallManager.getInstance().isUnstalling(info.packageName)){
    		    					return;
    		    				}
    							
    							// With root access the app is removed silently; otherwise the
    							// system uninstall screen opens once for each selected app.
    							if(ShellUtils.checkRootPermission()){                            					
    	        					SlientInstallManager.getInstance().uninstall(info.packageName);
    	        				}else{    						
    	        					startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + info.packageName)));                            				
    	        				}
    						}

    					}
    					mFragmentLocalApp.notifyDataSetChanged();
    				}
    			}
    		});
	
    	}
    	
    	mSpinner = (Spinner)findViewById(R.id.spinner);
    	if(mSpinner != null){
    		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

    			@Override
    			public void onItemSelected(AdapterView<?> parent, View view,
    					int position, long id) {
    				
    				// This consumes the callback caused by code moving the spinner, so the
    				// selection is not replaced with select-all.
    				if(mIsChanged && position ==1){	
    					mIsChanged = false;
    				}else{	
        				// Select-all marks every cached app and sets the position-0 label to the
        				// full count.
        				if(position == 1 && SystemCache.mUserApps != null){
        					for(PackageInfo info : SystemCache.mUserApps){
        						info.sharedUserLabel = -1;
        					}
        					mIsChanged = true;
        					mSpinnerList.set(0, "已选择" + SystemCache.mUserApps.size() +"个应用");
        					// getItem on the last index returns the local app page, whose list is
        					// redrawn to show the new marks.
        					if(mAdapter != null && mAdapter.getItem(mFragmentList.size() -1) != null){
        						((BaseAdapter)((ListFragment) mAdapter.getItem(mFragmentList.size() -1)).getListAdapter()).notifyDataSetChanged();	
        					}
        				}else{
        					mIsChanged = false;
        				}
    				}
    			}

    			@Override
    			public void onNothingSelected(AdapterView<?> parent) {

    			}
    		});
    		// Position 0 holds the "N apps selected" label and position 1 holds select-all; the
    		// listener above relies on that order.
    		mSpinnerList = new ArrayList<String>();
    		mSpinnerList.add("已选择1个应用");
    		mSpinnerList.add("全选");
    		mSpinnerAdapter = new ArrayAdapter<String>(getApplicationContext(), 
    				R.layout.spinner_item_layout, mSpinnerList);
    		mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item_layout);
    		mSpinner.setAdapter(mSpinnerAdapter);
    	}
    	
    }
    
	/**
	 * 卸载栏的显隐
	 * @param isVisibility
	 */
	private void updateLocalTitleVisibility(boolean isVisibility){
		
		if(mLocalTitleView != null){
			// INVISIBLE rather than GONE keeps the bar's space in the layout, so the content does
			// not jump.
			mLocalTitleView.setVisibility(
				isVisibility ? View.VISIBLE : View.INVISIBLE
			);
		}
		
		// The opposite flag goes to updateTitleVisibility, so it is asked to hide when the bar
		// shows and to show when the bar hides.
		updateTitleVisibility(!isVisibility);
	}
	
	/**
	 * 检测是否已有选中的应用
	 * @return
	 */
	private boolean hasSelectItem(){
		if(SystemCache.mUserApps != null){
			for(PackageInfo info : SystemCache.mUserApps){
				// Returns at the first app marked -1; an empty or null cache means nothing is
				// selected.
				if(info.sharedUserLabel == -1){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 *  Update Local App's Title View
	 *  logic: mCount is the selected num;
	 *			if the curr item is the last item, show title, otherwise hide it
	 */
	public void updateLocalAppTitleView(){
		// Works only while the last page is showing; on any other page the bar is hidden.
		if(mPager != null && mFragmentList != null 
				&& mPager.getCurrentItem() == mFragmentList.size() -1){
			if(mLocalTitleView != null && mLocalTitleView.getVisibility() != View.VISIBLE){
				updateLocalTitleVisibility(true);
			}
			
			// For example, 2 marked apps out of 5 set the label to 已选择2个应用.
			int mCount = 0;
			if(SystemCache.mUserApps != null){
				for(PackageInfo info : SystemCache.mUserApps){
					if(info.sharedUserLabel == -1){
						mCount ++;
					}
				}
				mSpinnerList.set(0, "已选择" + mCount +"个应用");
				// Nothing needs changing when select-all is shown and every app is still selected.
				if(mSpinner.getSelectedItemPosition() == 1
					&& mCount == SystemCache.mUserApps.size()){
				}else{
				//SpinnerAdapter's state invalid , must be selected
					if(mIsChanged && mCount == SystemCache.mUserApps.size()){
						mIsChanged = false;
					}else{
						// The flag is raised before jumping to position 1 and back to 0, so the
						// position-1 callback is consumed. The spinner then shows position 0 with
						// the new count.
						mIsChanged = true;
						mSpinner.setSelection(1, true);
						mSpinner.setSelection(0, true);
					}
				}
				
			}
		}else{
			updateLocalTitleVisibility(false);
		}
	}
	
	/**
	 * Toggles an expandable row. Child 0 is a TextView tagged with an Integer key, and child 1 is
	 * an ImageView tagged with a map of expanded states. A collapsed row grows to unlimited lines
	 * with the fold icon, and an expanded row shrinks back to 2 lines with the expand icon.
	 */
	public void onUpgradeInforClick(View v){
		if(v instanceof RelativeLayout){
			TextView textView = (TextView)((RelativeLayout)v).getChildAt(0);
			ImageView imageView = (ImageView)((RelativeLayout)v).getChildAt(1);
			if(textView != null){
				HashMap<Integer,Boolean> map = null;
				Integer key =(Integer)textView.getTag();
				if(imageView != null && imageView.getTag() instanceof HashMap ){
					map = (HashMap<Integer,Boolean>)imageView.getTag();
				}
				if(map != null && !map.get(key)){
					map.put(key, true);
					textView.setMaxLines(Integer.MAX_VALUE);
					imageView.setBackgroundResource(R.drawable.fold_indicator);
				}else if(map != null &&map.get(key)){
					map.put(key, false);	
					textView.setMaxLines(2);
					imageView.setBackgroundResource(R.drawable.expand_indicator);
				}
			}
		}
	}
}
