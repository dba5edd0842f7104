/*
 * Shows the list of download tasks and lets the user cancel, resume, pause or install them.
 * onCreate adds a listener to KekeDownloadManager and registers a broadcast receiver; both only
 * ask the adapter to redraw, and onDestroy removes them again. Taps reach handleDownloadOption,
 * which branches on the tapped view's tag type and sends the matching command to one of the two
 * download managers. An empty-state header above the list is shown when there are no tasks and
 * collapsed otherwise.
 */
package com.welleto.market.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.welleto.market.MarketApplication;
import com.welleto.market.MarketBaseActivity;
import com.welleto.market.UpgradeManager;
import com.welleto.market.download.ArchiveMonitorApkDownload;
import com.welleto.market.download.DownloadManager;
import com.welleto.market.util.InstallHelper;
import com.solvimex.download.DownloadException;
import com.solvimex.download.DownloadInfo;
import com.solvimex.download.DownloadListener;
import com.solvimex.download.DownloadRequest;
import com.solvimex.download.DownloadResponse;
import com.solvimex.download.KekeDownloadManager;
import com.shenyingyong.market.R;

public class DownloadActivity extends MarketBaseActivity  implements FragmentDownloadAdapter.HeaderViewRefreshListener{

	
	private FragmentDownloadAdapter mAdapter;
	private DownloadEventListener listener = null;
	private ListView mListView;
	private  View mHeaderView;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.downloading_management);
		listener = new DownloadEventListener();
		// The same listener instance is kept in a field so that onDestroy can remove exactly what
		// was added here.
		KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT).AddObserver(listener);
		registerReceiver();
		initSlidingMenu();
		initListView();
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT).RemoveObserver(listener);
		if(mBroadcastReceiver != null)
			unregisterReceiver(mBroadcastReceiver);
	}
	
	/**
	 * For a DownloadInfo tag, status 1 cancels, status 3 installs the file at fullFilePath, and
	 * any other status below 5 resumes. For example, status 2 resumes, while status 5 or above
	 * does nothing.
	 */
	public void handleDownloadOption(View v){
		if(v.getTag() == null) 
			return;
		else if(v.getTag() instanceof DownloadInfo){
			DownloadInfo info = (DownloadInfo)v.getTag();
			KekeDownloadManager dm = KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT);
			if(info.status == 1){
				dm.cancelDownload(info.url);
			}else if(info.status < 5 && info.status != 3){
				Log.i("test", "resume old download - " + info.appName);
				dm.resumeOldDownload(info);
			}else if(info.status == 3){
				InstallHelper.getInstance().installApk(this, info.fullFilePath);
				Log.i("test", "Install package - " + info.fullFilePath);
			}
		}else if(v.getTag() instanceof ArchiveMonitorApkDownload){
			ArchiveMonitorApkDownload task = (ArchiveMonitorApkDownload)v.getTag();
			Bundle bundle = new Bundle();
			DownloadManager dmInstance = DownloadManager.getInstance(this);
			// Status 1 sends process code 0 and returns early. Statuses 2 and 4 reset the task to
			// 0, drop its package from the upgrade list, and fall through, so the code sent below
			// comes from status 0. Every other status sends getProcess of its own value.
			switch(task.getStatus()){
			case 1:
				bundle.putInt("task_id", task.getNotifyId());
				bundle.putInt("task_process", 0); //暂停现在下载的任务
				dmInstance.handleAction("com.welleto.action.download.process", bundle);
				return;
			case 2:
			case 4:
				task.setStatus(0);
				UpgradeManager.getInstance().removeUpgradePackage(task.getPackageName());
			}
			bundle.putInt("task_id", task.getNotifyId());
			bundle.putInt("task_process", DownloadManager.getProcess(task.getStatus()));
			dmInstance.handleAction("com.welleto.action.download.process", bundle);
		}
	}

	private void initListView(){
		mListView = (ListView)findViewById(android.R.id.list);
		mAdapter = new FragmentDownloadAdapter(this, DownloadManager.getInstance(getApplicationContext()).getDownloadTasks());
		mAdapter.setHeaderViewRefreshListener(this);
		// The header is inflated without a parent and added before setAdapter, which older
		// ListView versions require for headers.
		mHeaderView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.no_data_view, null);
		if(mListView != null)
		{
			mListView.addHeaderView(mHeaderView);
			mListView.setDivider(null);
			mListView.setDividerHeight(0);
			mListView.setAdapter(mAdapter);
		}
		
		// The empty-state header starts visible only when the task count is zero.
		int count = DownloadManager.getInstance(getApplicationContext()).getDownloadListSize();
		if(count == 0) {
			updateHeaderVisibility(true);
		}
		else {
			updateHeaderVisibility(false);
		}
		
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any intent with a non-null action matching the filter triggers a redraw; the
			// specific action is not inspected.
			if(intent != null 
					&& intent.getAction() != null){
				 if (mAdapter != null) {
					 mAdapter.notifyDataSetChanged();
				 }
			}
		}
	};

	private void registerReceiver(){
		// Three different status broadcasts share this one receiver and all lead to the same
		// adapter refresh.
		IntentFilter filter = new IntentFilter("com.welleto.action.downloadstatus.update");
		filter.addAction("action.market.update.list");
		filter.addAction("com.welleto.action.update.dlstatus");
		registerReceiver(mBroadcastReceiver, filter);
		
	}

	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The menu item id is used as the task id, and process code 2 is always sent. The method
		// returns true whatever super returned.
		super.onMenuItemSelected(featureId,item);
		int id = item.getItemId();
		Log.d("download", "item id = " + item.getItemId());
		Bundle bundle = new Bundle();
		bundle.putInt("task_id", id);
		bundle.putInt("task_process", 2);  
		DownloadManager.getInstance(this).handleAction("com.welleto.action.download.process", 
				bundle);
        return true;
	}
	
	/**
	 * All four callbacks do the same thing: they redraw the list so that statuses and progress are
	 * read again.
	 */
	private class DownloadEventListener implements DownloadListener
	{


		@Override
		public void onDownloadEvent(DownloadRequest request, int what) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onDeownloadError(DownloadRequest request,
				DownloadException exception) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onProcess(DownloadRequest request, long completeSize,
				long totalSize) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onDownloadComplete(DownloadResponse resp) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
		
	}

	@Override
	public void refreshHeaderViewVisibility(boolean visible) {
		if(mHeaderView != null)
		{
			if(visible && (mHeaderView.getVisibility() == View.VISIBLE))
			{
				updateHeaderVisibility(true);
			}
			else if(!visible && (mHeaderView.getVisibility() == View.GONE))
			{
				
			}
			else 
				updateHeaderVisibility(visible);
		}
		
	}



	private void updateHeaderVisibility(boolean visible) {
		if(mHeaderView != null)
		{
			float f = getResources().getDisplayMetrics().density;
			// A hidden header gets a negative top padding of 48 dp converted to pixels and
			// truncated by the cast. A density of 2.0 gives -96 px, and 1.5 gives -72 px.
			int topPadding = (int) (-48 * f) ;
			if (visible) {
				topPadding = 0;
			}
			
			mHeaderView.setPadding(0, topPadding, 0, 0);
			mHeaderView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

}
