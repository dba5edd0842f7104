/*
 * Keeps one app-wide record of APK download tasks and turns events from the download queue into
 * task states, notifications and installs. At startup it rebuilds the task list from the database;
 * new downloads are sent to a PriorityRequestQueue as APKDownloadRequest objects. Progress, error
 * and completion callbacks come back to this class as the queue's DownloadListener, update the
 * matching DownloadInfo under the allTasks lock, and are then posted to the main thread for every
 * registered observer. A status-bar notification counts the tasks in status 0, 1 or 4, and a
 * finished file is handed to the installer unless its package is flagged as a silent upgrade.
 */
package com.solvimex.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.welleto.market.MarketApplication;
import com.welleto.market.UpgradeManager;
import com.welleto.market.database.DownloadData;
import com.welleto.market.database.DownloadDataDB;
import com.welleto.market.database.DownloadDetailDataDB;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.fragment.DownloadActivity;
import com.welleto.market.util.InstallHelper;
import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.Track;
import com.welleto.market.util.Utils;
import com.shenyingyong.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KekeDownloadManager implements DownloadListener {

	/**
	 * Minimum milliseconds between two progress updates sent to observers; any other event resets
	 * the timer too.
	 */
	private static final long REFRESH_GAP = 500;
	private static KekeDownloadManager S_INSTANCE = null;

	private Context mContext = null;
	private PriorityRequestQueue mDownloadQueues = null;
	private DownloadDataDB mDownloadDB = new DownloadDataDB();
	private DownloadDetailDataDB mDetailDB = new DownloadDetailDataDB();
	private ArrayList<DownloadInfo> allTasks = null;
	/**
	 * Static, so registered observers survive shutDown() and carry over to the next instance from
	 * getInstance().
	 */
	private static ArrayList<DownloadListener> observerList = new ArrayList<DownloadListener>();
	
	/**
	 * Set again each time an instance is built, from a WebView's default settings.
	 */
	public static String USER_AGENT ="";
	
	private Delivery mDelivery;
	private boolean isInit;

	/**
	 * only support wifi mode
	 */
	private boolean downloadMobileConnection = false; 

	/**
	 * Building the queue before init() lets queryDownloadDetail ask the queue whether a URL is
	 * already active while the task list is rebuilt.
	 */
	private KekeDownloadManager(Context context) {
		mContext = context;
		USER_AGENT = new WebView(mContext).getSettings().getUserAgentString();
		mDelivery = new DownloadDelivery();
		mDownloadQueues = new PriorityRequestQueue(mDelivery,
				Constants.MULTI_DISPATCHER_COUNT);

		init();
	}
	
	/**
	 * The whole method holds the class lock, so only one instance is built even when threads race
	 * on the first call.
	 */
	public static synchronized KekeDownloadManager getInstance(Context context) {
		if (KekeDownloadManager.S_INSTANCE == null) {
			if (KekeDownloadManager.S_INSTANCE == null) {
				KekeDownloadManager.S_INSTANCE = new KekeDownloadManager(context);
			}
		}
		return KekeDownloadManager.S_INSTANCE;
	}
	
	
	/**
	 * Rebuilds allTasks from every stored download row. A row whose detail query returns null is
	 * skipped.
	 */
	private void init() {
		if (Utils.isExternalStorageAvailable()) {
			ContentValues updateValues = new ContentValues();
			updateValues.put("download_status", Constants.DownloadRequestStatus.INTERRUPT);
		}

		allTasks = new ArrayList<DownloadInfo>();
		ArrayList<DownloadData> datas = getAllQuestsInDB();
		if (null != datas && datas.size() > 0) {
			for (DownloadData data : datas) {
				DownloadInfo info = queryDownloadDetail(data.url);
				if (info != null) {
					// Seeding lastCompleteSize with the stored progress keeps the first speed
					// sample from counting bytes saved by an earlier session.
					info.lastCompleteSize = info.completeSize;
					
					// 已下载字节数与总字节数一致时视为下载完成
					if (info.completeSize == info.totalSize && info.completeSize != 0) {
						info.status = 3;
						info.lastCompleteSize = info.totalSize;
					}
					
					allTasks.add(info);
				}

			}
		}
		
		isInit = true;
	}
	
	/**
	 * After this, postDownload on the old instance drops each request because isInit is false, and
	 * getInstance builds a fresh manager.
	 */
	public synchronized void shutDown() {
		mDownloadQueues.shutDown();
		KekeDownloadManager.S_INSTANCE = null;
		isInit = false;
	}

	/**
	 * A listener already in the list is not added twice.
	 */
	public void AddObserver(DownloadListener obs){
		if(obs != null){
			synchronized (observerList){
				if(!observerList.contains(obs)){
					observerList.add(obs);
				}
				
			}
		}
	}
	
	public void RemoveObserver(DownloadListener obs){
		if(obs != null){
			synchronized (observerList){
				observerList.remove(obs);
			}
		}
	}
	/**
	 * 添加下载任务
	 * 
	 * @param appUrl
	 *            app下载地址
	 * @param packageName
	 *            app的包名
	 * @param appName
	 *            app的名字
	 * @param iconUrl
	 *            app的icon地址
	 */
	public void addDownload(String appUrl, String packageName, String appName, String iconUrl,Track.EnterPath enterPath) {
		//保存入口
		Track.putEnterPath(packageName, enterPath);
		// The request is queued first; the task list is then updated, reusing an entry with the
		// same URL or appending one built from the database.
		addDownload(appUrl, packageName, appName, iconUrl);
		//update data
		synchronized (allTasks) {
			DownloadInfo info = null;
			for (DownloadInfo data : allTasks) {
				if (data.url.compareTo(appUrl) == 0) {
					info = data;
					break;
				}
			}
			if (null != info) {
				info.status = 0;
				return;
			}
			
			// Relies on the database already holding a row for appUrl, because queryDownloadDetail
			// returns null when none exists.
			info = queryDownloadDetail(appUrl);
			info.status = 0;
			allTasks.add(info);
		}
	}
	
	public ArrayList<DownloadData> getAllQuestsInDB() {
		return mDownloadDB.queryAll();

	}
	
	private void addDownload(String appUrl, String packageName, String appName, String iconUrl) {
		APKDownloadRequest downloadRequest = new APKDownloadRequest(this,appUrl, packageName, appName, iconUrl, mContext);
		 //set mobile download
		 downloadRequest.setAllowMobileDownload(downloadMobileConnection);
		 postDownload(downloadRequest);
	}
	
	/**
	 * False when the request is null or the queue is gone; otherwise the queue decides.
	 */
	public boolean isDownloading(DownloadRequest request) {
		if(null != request) {
			if (null == mDownloadQueues) {
				PBLog.d("download queue does not exist ");
				return false;
			} else {
				return mDownloadQueues.isDownloading(request);
			}
		} else {
			return false;
		}
	}
	/**
	 * True only when the queue holds a request for this exact URL.
	 */
	public boolean isDownloading(String url) {
		if((!TextUtils.isEmpty(url))&&(null!=mDownloadQueues)) {
			DownloadRequest request = mDownloadQueues.getRequestByUrl(url);
			if(null == request) {
				return false;
			} else
				return true;
		} else 
			return false;
	
	}

	/**
	 * Finds the task by its full file path. Status 5 also removes the task, deleting the file when
	 * the user preference allows it; the preference defaults to true.
	 */
	public void updateStatus(String fullFilePath, int status) {
		if (TextUtils.isEmpty(fullFilePath))
			return;
		
		DownloadInfo item = null;
		synchronized (allTasks) {
			for(DownloadInfo info : allTasks) {
				if (fullFilePath.equals(info.fullFilePath)) {
					info.status = status;
					item = info;
					break;
				}
			}
		}
		
		if(null != item && 5 == status) {
			MarketSharedPreferrence preference = MarketSharedPreferrence.getInstance(mContext);
			boolean checked = preference.getBooleanConfig(mContext.getString(R.string.preference_download_apk_delete_key), true);
			deleteDownload(item.url, checked);
		}
	}
	/**
	 * Same as updateStatus but matched by package name. It also reports the install to Track as
	 * silent or normal, and always fires onDownloadEvent with a null request so observers see the
	 * new status.
	 */
	public void updateStatusWithPkgName(String pacakgeName, int status) {
		if (TextUtils.isEmpty(pacakgeName))
			return;
		
		DownloadInfo item = null;
		synchronized (allTasks) {
			for(DownloadInfo info : allTasks) {
				if (pacakgeName.equals(info.packageName)) {
					info.status = status;
					item = info;
					break;
				}
			}
		}
		
		if(null != item && 5 == status) {
			boolean isSilent = Track.isSilent(pacakgeName);
			if (isSilent) {
				Track.onSilentInstall(pacakgeName);
				Track.removeSilent(pacakgeName);
			} else {
				Track.onAppInstall(pacakgeName);
			}
			MarketSharedPreferrence preference = MarketSharedPreferrence.getInstance(mContext);
			boolean checked = preference.getBooleanConfig(mContext.getString(R.string.preference_download_apk_delete_key), true);
			deleteDownload(item.url, checked);
		}
		
		this.onDownloadEvent(null, status);
	}
	
	/**
	 * A finished task (status 3) keeps its status; any other matching task becomes 4 before a live
	 * request is cancelled.
	 */
	public void cancelDownload(String url) {
		if (TextUtils.isEmpty(url))
			return;
		synchronized (allTasks) {
			for(DownloadInfo info : allTasks) {
				if (info.url.compareTo(url) != 0)
					continue;
				
				if (info.status != 3) {
					info.status = 4;
				}
				
				break;
			}
		}
		
		DownloadRequest request = getDownloadRequest(url);
		if (null != request) {
			request.cancel();
		}
	}
	
	/**
	 * Removes the task from memory first. A live request cleans up itself; if none is queued, the
	 * file and database row are removed here, and event 1005 refreshes the notification.
	 */
	public void deleteDownload(String url, boolean isDeleteFile){
		if (TextUtils.isEmpty(url))
			return;
		DownloadInfo itemInfo = null;
		synchronized (allTasks) {
			for(DownloadInfo info : allTasks) {
				if ( 0 == info.url.compareTo(url)) {
					itemInfo = info;
					// Breaking right after the remove ends the loop before the iterator could
					// touch the changed list.
					allTasks.remove(info);
					break;
				} 
			}
		}
		
		if (null != itemInfo) {
			UpgradeManager.getInstance().removeUpgradePackage(itemInfo.packageName);
			DownloadRequest request = getDownloadRequest(url);
			if (null != request) {
				request.delete(isDeleteFile);
				Track.onDownloadCancel(request.getPackageName());
			} else {
				File downloadfile = new File(itemInfo.fullFilePath);
				if (isDeleteFile && downloadfile.exists())
			    	downloadfile.delete();
				DownloadData data = mDownloadDB.isExist(url);
				if (null != data)
					mDownloadDB.deleteDownloadDataById(data.id);
				this.onDownloadEvent(null, 1005);
			}
		}
	}
	
	
	/**
	 * Works only for a DownloadInfo that equals an entry in allTasks; the request is queued again
	 * and the status reset to 0.
	 */
	public boolean resumeOldDownload(DownloadInfo info) {
		if(allTasks.contains(info)) {
			addDownload(info.url, info.packageName, info.appName, info.iconUrl);
			info.status = 0;
			return true;
		} else
			return false;
	}

	/**
	 * 恢复所有的下载任务
	 
	 */
	public void resumeDownloads() {
		synchronized (allTasks) {
			for (DownloadInfo item : this.allTasks) {
				if (3 == item.status)
					continue;
				
				// Each task not in status 3 is sent to the queue again; the task's own status is
				// left unchanged here.
				addDownload(item.url, item.packageName, item.appName, item.iconUrl);
			}		
		}
	}
	
	/**
	 * 
	 * @param url app 的url链接
	 * @return 这个app的下载信息
	 */
	public DownloadInfo getDownloadDetail(String url) {
		DownloadInfo info = null;
		if (null != allTasks && !allTasks.isEmpty()) {
			synchronized (allTasks) {
				for(DownloadInfo item : allTasks) {
					if (url.equals(item.url)) {
						info = item;
						break;
					}
				}
				return info;
			}
		} 
		return info;
	}
	
	/**
	 * Builds a fresh DownloadInfo from the stored row, or returns null when there is none. The
	 * status starts at 4, or 1 when the URL is in the queue.
	 */
	public DownloadInfo queryDownloadDetail(String url) {
		DownloadData data = mDownloadDB.isExist(url);
		if(data == null) {
			return null;
		}
		
		int status = 4;
		if(isDownloading(url)) {
			status = 1;
		}

		DownloadInfo info = null;
		long completeSize = mDetailDB.queryCompleteSize(data.id);
		boolean fileExist = false;
		if(!TextUtils.isEmpty(data.file_path)) {
			File f = new File(data.file_path);
			fileExist = f.exists(); 
		}
		
		boolean isArchive = ArchiveMonitorUtil.isArchiveFile(MarketApplication.S_CONTEXT, data.file_path);
		//文件存在，且未下载完或是完整的安装包时保留进度
		if((completeSize != data.total_size || 0 == completeSize || isArchive) && fileExist){
			//保留文件
		} else {
			mDetailDB.deleteDownloadSubDataById(data.id);
			completeSize = 0;
		}
		
		// 文件存在、是完整的安装包且字节数与总字节数相等 --> complete
		if (fileExist && isArchive && completeSize == data.total_size && completeSize != 0) {
			status = 3;
		} 
		

		info = new DownloadInfo();
		info.completeSize = completeSize;
		info.extraData = data.extra_data;
		info.fileName = data.file_name;
		info.fullFilePath = data.file_path;
		info.totalSize = data.total_size;
		info.url = data.url;
		info.status = status;
		info.id = data.id;
		info.appName = data.app_name;
		info.iconUrl = data.icon_url;
		info.packageName = data.pkg_name;

		return info;
	}
	
	
	public static boolean isDownloaded(String url) {
		return isDownloaded(url, DownloadRequest.getDownloadPath(),
				DownloadRequest.getDownloadName(url));	
	}

	/**
	 * Joins path and name with the platform separator and asks ArchiveMonitorUtil whether the
	 * result is a valid archive file.
	 */
	public static boolean isDownloaded(String url, String path, String name) {
		String fullPath = path + File.separator + name;
		return ArchiveMonitorUtil.isArchiveFile(MarketApplication.S_CONTEXT, fullPath);
	}


	/**
	 * Only a request still in the queue can take new extras; otherwise returns false.
	 */
	public boolean replaceExtra(String url, Bundle extra) {
		if(TextUtils.isEmpty(url) || null == extra) {
			return false;
		}

		DownloadRequest downloadRequest = getDownloadRequest(url);
		if(null != downloadRequest) {
			downloadRequest.replaceExtra(extra);
			return true;
		}
		
		return false;
	}

	public void deleteDownloadQuestDB(String url) {
		DownloadData data = mDownloadDB.isExist(url);
		// Rows with a non-positive id are left in place.
		if(null != data && 0 < data.id) {
			mDownloadDB.deleteDownloadDataById(data.id);
		}	
	}


	public boolean isDownloadFinished(String url) {
		return isDownloaded(url);
	}

	private DownloadRequest getDownloadRequest(String url) {
		DownloadRequest request = null;
		if((!TextUtils.isEmpty(url))){
			if(null == mDownloadQueues) {
				PBLog.d("download queue does not exist ");
				return null;
			} else {
				request = mDownloadQueues.getRequestByUrl(url);
			}
		}
		return request;
	}

	/**
	 * Synchronized so that requests added and retried from callback threads reach the queue one at
	 * a time.
	 */
	private synchronized void postDownload(DownloadRequest request) {

		if(!isInit){
			PBLog.d("Download Manager is alread shut down.. please call getInstance() recreate DownloadManager");
			return;
		}
		
		if (null == request) {
			return;
		}

		DownloadRequestQueue queue = mDownloadQueues;
		if (!URLUtil.isValidUrl(request.getUrl())) {
			PBLog.w("request is null or url  Illegal ");
			// An invalid URL goes back to the listener as error 100018 and never reaches the
			// queue.
			mDelivery.postError(request, new DownloadException(100018));
			return;
		}
		
		// A request that is already complete is answered as a response without downloading again.
		if(3 == request.getDownloadStatus()) {
			mDelivery.postResponse(request);
			return;
		}
		queue.add(request);
	}

	public boolean getDownloadMobileConnection() {
		return downloadMobileConnection;
	}
	
	/**
	 * @param isDownload true允许移动网络下载,false不允许
	 */
	public void setDownloadMobileConnection(boolean isDownload) {
		// Only a real change is passed to the queue, where it reaches requests already waiting;
		// new requests get the flag in addDownload.
		if (isDownload != downloadMobileConnection) {
			downloadMobileConnection = isDownload;
			mDownloadQueues.updateMobileDownloadSetting(isDownload);
		}
	}

	/**
	 * 获取所有的下载任务列表
	 * @return 返回所有的下载任务
	 */
	public List<DownloadInfo> getAllTasks() {
		return allTasks;
	}
	
	private NotificationManager mNotifyManager = null;
	private Notification mNotification = null;
	long lastNotify = 0;
	private final Object mNotifyLock = new Object();
	/**
	 * Skips upgrade packages, checking both the task's package name and the raw URL. The
	 * notification is created once, and tapping it opens DownloadActivity on tab 4. It then shows
	 * the count of tasks in status 0, 1 or 4 under id 100, or removes the notification when there
	 * are none.
	 */
	public void initCustomNotification(String appUrl) {
		DownloadInfo info = getDownloadDetail(appUrl);
		if((info != null) && UpgradeManager.getInstance().isUpgradePackage(info.packageName)) {
			return;
		}
		
		if (UpgradeManager.getInstance().isUpgradePackage(appUrl)) {
			return;
		}
		
		if ((null == mNotifyManager) || (null == mNotification)) {
		    mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotification = new Notification(R.drawable.push_local, "下载提示", System.currentTimeMillis());
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			
			Intent intent = new Intent(mContext, DownloadActivity.class);
			intent.putExtra("tab", 4);
			PendingIntent pi = PendingIntent.getActivity( mContext, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			
			mNotification.contentIntent = pi;			
		}
		
		if (null != allTasks && allTasks.size() > 0) {
			int count = 0;
			for(DownloadInfo item : allTasks) {
				if(1 == item.status || 4 == item.status || 0 == item.status) {
					count++;
				}
			}
			if (count > 0) {
				String title = mContext.getString(R.string.app_name) + mContext.getString(R.string.notification_title_have) + count +
				mContext.getString(R.string.notification_title_downloading_tasks);
				
				mNotification.setLatestEventInfo(mContext, title, mContext.getString(R.string.notification_click_tip), mNotification.contentIntent);
				mNotifyManager.notify(100, mNotification);
			} else {
				mNotifyManager.cancel(100);
			}
		} else
			mNotifyManager.cancel(100);
	}

	/**
	 * Does the same count as initCustomNotification, but only after that method has created the
	 * notification.
	 */
	public void updateNotification() {
		if ((null == mNotifyManager) || (null == mNotification)) {
			return;
		}

		if (null != allTasks && allTasks.size() > 0) {
			int count = 0;
			for(DownloadInfo item : allTasks) {
				if(1 == item.status || 4 == item.status || 0 == item.status) {
					count++;
				}
			}
			if (count > 0) {
				String title = mContext.getString(R.string.app_name) + mContext.getString(R.string.notification_title_have) + count +
				mContext.getString(R.string.notification_title_downloading_tasks);
				
				mNotification.setLatestEventInfo(mContext, title, mContext.getString(R.string.notification_click_tip), mNotification.contentIntent);
				mNotifyManager.notify(100, mNotification);
			} else {
				mNotifyManager.cancel(100);
			}
		} else
			mNotifyManager.cancel(100);
	}

	@Override
	public void onDownloadEvent(final DownloadRequest request, final int status) {

		// Event 1003 moves the task to status 4, while 1001, 1002 and 1004 move it to 1;
		// UpdateTaskStatus still keeps finished tasks at 3.
		if(null != request) {
			switch (status) {
			case 1003:
				UpdateTaskStatus(request.getUrl(), 4);
				break;
			case 1001:
			case 1002:
			case 1004:
				UpdateTaskStatus(request.getUrl(), 1);
				break;
			}
		}
		
		// Any event resets the throttle, so a progress update arriving within REFRESH_GAP after it
		// is not forwarded.
		synchronized(mNotifyLock) {
			lastNotify = System.currentTimeMillis();
		}
		Runnable notifyRunnable = new Runnable() {
			public void run() {
				Log.e("test", "on event");
				if(!observerList.isEmpty()) {
					for(DownloadListener obs : observerList) {
						obs.onDownloadEvent(request,status);
					}
				}
			}
		};
		notifyInUIThread(notifyRunnable);

		if(1002 ==status && null != request) {
			initCustomNotification(request.url);
		} else if (1005 == status) {
			updateNotification();
		}
	}

	@Override
	public void onDeownloadError(final DownloadRequest request,final DownloadException exception) {
		
		// A retryable error sends the same request back through postDownload. Any other error
		// marks the task 2, tells observers and reports it to Track.
		if (!request.canRetryDownload(exception.getErrorCode())) {
			synchronized (allTasks) {
				for(DownloadInfo info : allTasks) {
					if (info.url.compareTo(request.getUrl()) == 0) {
						info.status = 2;
						break;
					}
				}
			}
			
			synchronized(mNotifyLock) {
				lastNotify = System.currentTimeMillis();
			}
			Runnable notifyRunnable = new Runnable() {
				public void run() {
					Log.e("test", "on error");
					if(!observerList.isEmpty()) {
						for(DownloadListener obs : observerList) {
							obs.onDeownloadError(request,exception);
						}
					}
				}
			};
			notifyInUIThread(notifyRunnable);
			
			TrackException(request, exception);
		} else {
			postDownload(request);
		}
		
	}

	@Override
	public void onProcess(final DownloadRequest request, final long completeSize, final long totalSize) {
		synchronized (allTasks) {
			for(DownloadInfo info : allTasks) {
				if (info.url.compareTo(request.getUrl()) != 0)
					continue;
			
				info.totalSize = totalSize;
				info.completeSize = completeSize;
				// The first progress call only records a starting point. After that, speed is
				// recalculated at most once per second from the bytes gained since the last
				// sample.
				if (0 == info.lastRateTime) {
					info.lastCompleteSize = info.completeSize;
					info.lastRateTime = System.currentTimeMillis();
				} else {
					long rateIntervalTime = System.currentTimeMillis() - info.lastRateTime;
					if (rateIntervalTime > 1000) {
						long subSize = info.completeSize - info.lastCompleteSize;
						info.lastCompleteSize = info.completeSize;
						info.lastRateTime = System.currentTimeMillis();
						info.rate = formatRate(subSize, rateIntervalTime);
					} 
				}
			
				break;
			}
		}
		synchronized(mNotifyLock) {
			// Only one progress update per REFRESH_GAP reaches observers; the task data above is
			// still updated on every call.
			if(System.currentTimeMillis() - lastNotify >= REFRESH_GAP) {
				lastNotify = System.currentTimeMillis();
			} else {
				return;
			}
			
		}
		
		Runnable notifyRunnable = new Runnable() {
			public void run() {
				Log.e("test", "on progress");
				if(!observerList.isEmpty()) {
					for(DownloadListener obs : observerList) {
						obs.onProcess(request, completeSize, totalSize);
					}
				}
			}
		};
		notifyInUIThread(notifyRunnable);		
	}

	@Override
	public void onDownloadComplete(final DownloadResponse resp) {
		synchronized (allTasks) {
			for(DownloadInfo info : allTasks) {
				if (info.url.compareTo(resp.getUrl()) == 0) {
					info.status = 3;
					// Progress is set to the total so that a later size check sees the task as
					// finished.
					info.completeSize = info.totalSize;
					break;
				}
			}
		}
		synchronized(mNotifyLock) {
			lastNotify = System.currentTimeMillis();
		}
		Runnable notifyRunnable = new Runnable() {
			public void run() {
				Log.e("test", "on completed");
				if(!observerList.isEmpty()) {
					for(DownloadListener obs : observerList) {
						obs.onDownloadComplete(resp);
					}
				}
			}
		};
		notifyInUIThread(notifyRunnable);
		Track.onDownloadFinished(resp.getPackageName(),false);
		
		// Packages flagged in the silent-upgrade preferences are not installed here; the install
		// for others is posted to the main thread with the joined path and file name.
		if ((!isUpgradePackage(resp.getPackageName()))) {
			Runnable instRunnable = new Runnable() {
				public void run() {
					InstallHelper.getInstance().installApk(MarketApplication.S_CONTEXT, resp.getFilePath() + File.separator+ resp.getFileName());
				}
			};
			notifyInUIThread(instRunnable);
		}
	}
	
	/**
	 * Reads a per-package boolean from the private preferences file named in the code; false for
	 * an empty name.
	 */
	public boolean isUpgradePackage(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			SharedPreferences sp = MarketApplication.S_CONTEXT.getSharedPreferences("slient_upgrade", Context.MODE_PRIVATE);
			return sp.getBoolean(packageName, false);
		} else
			return false;
	}

	/**
	 * [Track上报]
	 * 
	 * @param request
	 * @param exception
	 */
	private void TrackException(DownloadRequest request,DownloadException exception) {
	    
	    // Error 100013 is reported as a pause; every other code is reported as an exception, and
	    // codes not listed are reported as unknown.
	    switch(exception.getErrorCode()) {
	        case 100001:
	            Track.onDownloadExcepiton(request.getPackageName(), "sdcard_unavailable");
	            break;
	        case 100002:
	            Track.onDownloadExcepiton(request.getPackageName(), "no_space");
	            break;
	        case 100003:
	        case 100004:
	            Track.onDownloadExcepiton(request.getPackageName(), "no_network");
	            break;
	        case 100005:
	            Track.onDownloadExcepiton(request.getPackageName(), "server_error");
	            break;
	        case 100006:
	        case 100012:
	            Track.onDownloadExcepiton(request.getPackageName(), "unable_get_size");
	            break;
	        case 100007:
	        case 100010:
	        case 100018:
	            Track.onDownloadExcepiton(request.getPackageName(), "downloading_error");
	            break;
	        case 100008:
	        case 100009:
	        case 100011:
	        case 100017:
	            Track.onDownloadExcepiton(request.getPackageName(), "local_io");
	            break;
	        case 100013:
	            Track.onDownloadPause(request.getPackageName());
	            break;
            default:
                Track.onDownloadExcepiton(request.getPackageName(), "unknown");
                break;
	    }
	}

	/**
	 * Bytes divided by milliseconds gives kilobytes per second, so no scaling is needed. Example:
	 * 2,500,000 bytes in 2000 ms gives 1250.0, which is over 1000 and so becomes 1.25; cutting to
	 * one decimal gives "1.2M/s". A zero or negative interval gives "0K/s".
	 */
	private String formatRate(long bits, long millis) {
		String rate = "0K/s";

		final String UNIT_KB_S = "K/s";
		final String UNIT_MB_S = "M/s";

		if (millis > 0) {
			// Bytes/ms is equal to 1000*Bytes/s
			// Simplification removes this factor in both numerator and
			// denominator
			double ldRate = ((double) bits) / millis; // Bytes/ms

			String unit = UNIT_KB_S;
			if (ldRate > 1000) {
				ldRate /= 1000;
				unit = UNIT_MB_S;
			}
			
			String sRate = String.valueOf(ldRate);
			// Keeps the digits up to one place after the decimal point, cutting the rest off
			// without rounding.
			String integerStr = sRate.substring(0, sRate.indexOf(".") + 2);
			rate = integerStr + unit;
		}

		return rate;
	}
	private void UpdateTaskStatus(String url, int status) {
		synchronized (allTasks) {
			for (DownloadInfo item : allTasks) {
				if (!url.equals(item.url)) {
					continue;
				}
				
				// A task whose progress equals a non-zero total is forced to 3, and a task already
				// at 3 is never moved back.
				if (item.completeSize == item.totalSize && item.completeSize != 0) {
					item.status = 3;
				} else if (item.status != 3) {
					item.status = status;
				}
				
				break;
			}
		}
	}

	private void notifyInUIThread(Runnable r) {
		// Posts to the application's main looper, so observers and the installer run on the UI
		// thread whatever thread called this.
		Handler mainHandler = new Handler(MarketApplication.S_CONTEXT.getMainLooper());		
		mainHandler.post(r);
		
	}
}
