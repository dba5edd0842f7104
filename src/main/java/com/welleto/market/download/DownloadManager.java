/*
 * Runs APK downloads as one shared instance. Requests come in through startDownload or
 * handleAction and are checked in turn for an existing file, network state, free space and whether
 * they are already queued. Each file is then fetched as byte-range sections by
 * ArchiveSectionDownloader threads. Section progress, size results and completion come back as
 * messages on mHandler, which updates the tasks, the notification and the status broadcasts. The
 * in-memory task list, the Vector of queued file paths, the section map keyed "url_sid" and the
 * url-to-size map are shared by all these paths. The config and subConfig tables hold the stored
 * state that onStart, startUnfinishedTask and startWaitingTask read back to rebuild or resume
 * work.
 */
package com.welleto.market.download;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welleto.market.UpgradeManager;
import com.welleto.market.fragment.DownloadActivity;
import com.welleto.market.util.InstallHelper;
import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.Track;
import com.shenyingyong.market.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The anonymous Handler in mHandler is a non-static inner class that holds this instance; the
 * annotation silences the lint warning that this raises.
 */
@SuppressLint("HandlerLeak")
public class DownloadManager {
	private static final String TAG = "DownloadManager";
	/**
	 * Upper bound compared with getDownloadingTasksCount, the number of tasks in status 1 not
	 * belonging to this app, before new sections are started.
	 */
	private static final int MAX_THREAD_POOL = 3;
	/**
	 * Number of sections per file for a fresh download, and the loop bound wherever the
	 * "url_0".."url_n-1" section keys are scanned on pause, finish and progress.
	 */
	private static final int MAX_SUBTHREAD_NUMBER = 2;
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static DownloadManager mInstance = null;
	private Context mContext = null;
	/**
	 * Tasks shown to the user; tasks for this app's own package are never added to it by onStart
	 * or initDownloadTasks.
	 */
	private List<ArchiveMonitorApkDownload> mDownloadTasks = null;
	/**
	 * Absolute file paths of queued or active downloads; startApkDownload rejects a path already
	 * present, and pause, finish, error and delete remove it.
	 */
	private Vector<String> mDownloadList;
    /**
     * Action, extras and process codes read by the DOWNLOAD_MANAGER_ACTION branch of handleAction;
     * TASK_ID is matched against a task's notify id.
     */
    public static final String DOWNLOAD_MANAGER_ACTION = "com.welleto.action.download.process";
    public static final String TASK_ID = "task_id";
    public static final String TASK_PROCESS = "task_process";
    public static final int DOWNLOAD_MANAGER_PAUSE = 0;
    public static final int DOWNLOAD_MANAGER_INSTALL = 1;
    public static final int DOWNLOAD_MANAGER_DELETE = 2;
    public static final int DOWNLOAD_MANAGER_CONTINUE = 3;
    /**
     * One-shot switch: when false, the next pause skips its status broadcast and sets the flag
     * back to true.
     */
    public static boolean isSendPauseEvent = true;
	/**
	 * Maps url + "_" + section id to the section runner, so pause, progress and finish can read
	 * live byte counts and a resume can carry them over.
	 */
	private HashMap<String, ArchiveSectionDownloader> mDownloadThreadMap = null;
    /**
     * Maps url to total file size in bytes; it is the progress denominator and is stored as int,
     * so long sizes from the database are truncated.
     */
    private HashMap<String, Integer> mSizeMap = null;
	/**
	 * Both are created lazily by initCustomNotification; updateNotification does nothing while
	 * they are still null.
	 */
	private NotificationManager mNotifyManager = null;
	private Notification mNotification = null;
	/**
	 * Handled in handleAction with extras "apkurl", "iconurl", "appname", "packagename" and
	 * "combid".
	 */
	private static final String DOWNLOAD_ACTION = "com.welleto.action.download";
	// 判断是否上报下载成功
	private HashMap<String, Boolean> mDownloadFeedbackMap = null;
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes must be free before startApkDownload goes on when the
	 * file size is not yet known.
	 */
	private static final long MIN_USABLE_SPACE = 10 * 1024 * 1024;
	/**
	 * List-refresh broadcast with no extras except the "start" flag added by
	 * sendStartDownloadBroadCast.
	 */
	public static final String ACTION_UPDATE_DOWNLOAD_STATUS_UPDATE = "com.welleto.action.downloadstatus.update";
	/**
	 * Per-app status broadcast carrying "id", "packagename", "status" and, for errors,
	 * "exception_type".
	 */
	public static final String ACTION_UPDATE_DOWNLOAD_STATUS = "com.welleto.action.update.dlstatus";
	/**
	 * Sent by handleDownloadFinished when a valid file finishes with no matching task in the list.
	 */
	public static final String ACTION_UPGRADE = "com.anzhuogamecenter.action.upgrade";
    /**
     * Taken from the context of the first getInstance call; isInstalled and isNeeUpdate query it.
     */
    private PackageManager mPm;


	/**
	 * The context kept here is whatever the first caller passed; contexts given to later
	 * getInstance calls are ignored.
	 */
	private DownloadManager(Context context) {
		mContext = context;
		mDownloadTasks = new ArrayList<ArchiveMonitorApkDownload>();
		mDownloadList = new Vector<String>();
		mDownloadFeedbackMap = new HashMap<String, Boolean>();
		mDownloadThreadMap = new HashMap<String, ArchiveSectionDownloader>();
		mSizeMap = new HashMap<String, Integer>();
        if(context != null) mPm = context.getPackageManager();
	}

	/**
	 * Synchronized so that two threads calling at once still build a single instance.
	 */
	public static synchronized DownloadManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DownloadManager(context);
		}
		return mInstance;
	}

	/**
	 * Hands out the live list this manager mutates, so callers see later additions and removals.
	 */
	public synchronized List<ArchiveMonitorApkDownload> getDownloadTasks() {
		return mDownloadTasks;
	}

	public int getDownloadListSize() {
		if(null == mDownloadTasks) return 0;
		return mDownloadTasks.size();
	}

	/**
	 * Counts tasks whose combined id does not start with "sj" and whose status is not 3; e.g.
	 * tasks ("sj-1-a", 1), ("x-2-b", 3) and ("x-3-c", 1) give 1.
	 */
	public int getDownloadingListSize() {
		int i = 0;
		if(null == mDownloadTasks) return 0;
		for (ArchiveMonitorApkDownload task : mDownloadTasks) {
			String combId = task.getCmbId();
			if (combId.startsWith("sj")) {
				continue;
			} else if (task.getStatus() == 3) {
				continue;
			} else {
				i++;
			}
		}
		return i;
	}

	/**
	 * Makes sure both collections exist, then rebuilds tasks from the config table on a background
	 * thread. Each task is added to the list through mHandler.post, so the list is changed on the
	 * handler's thread and not on the loader thread.
	 */
	public synchronized void onStart() {
		if(mDownloadTasks == null) {
			mDownloadTasks = new ArrayList<ArchiveMonitorApkDownload>();
		}

		if(mDownloadList == null) {
			mDownloadList = new Vector<String>();
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				// The database read runs off the calling thread; a null result ends the load with
				// no tasks restored.
				ArchiveMonitorDownloadConfig[] dlArray = ArchiveMonitorDownloadDatabase.getInstance(mContext).query();
				if(dlArray == null) return;
				String path = ArchiveMonitorUtil.getDownloadPath();
				for(ArchiveMonitorDownloadConfig config : dlArray) {
				    // A config is skipped when a task with that URL, or with that URL and package,
				    // is already in the list.
				    if (null == getDownloadTaskByUrl(config.getDownloadUrl())) {
	                    File file = new File(config.getFileName());
	                    // Rows whose file no longer exists are skipped but left in the database.
	                    if(!file.exists()) continue;
	                    if(containsTask(config.getDownloadUrl(), config.getPackageName())) continue;
	                    final ArchiveMonitorApkDownload download = new ArchiveMonitorApkDownload(mContext,
	                            config.getDownloadUrl(), config.getIconUrl(), config.getAppName(), config.getPackageName(), config.getCombId(),
	                            file, path, false);
	                    download.setStatus(config.getStatus());
	                    download.setTotalSize(config.getFileSize());
	                    mSizeMap.put(config.getDownloadUrl(), (int)config.getFileSize());
	                    // A status-3 row is restored with its full size as the range; any other
	                    // status uses the sum of its sections' "downloaded" counts from subConfig.
	                    if(config.getStatus() == 3) {
	                        download.setRange(config.getFileSize());
	                    } else {
	                        download.setRange(getDownloadSize(config.getDownloadUrl()));
	                    }
	                    // Tasks for this app's own package are restored for size tracking only and
	                    // kept out of the visible list.
	                    if(!mContext.getPackageName().equals(download.getPackageName())) {
	                        mHandler.post(new Runnable() {
	                            @Override
	                            public void run() {
	                                mDownloadTasks.add(download);
	                            }
	                        });
	                    }

				    }

				}
			}
		}).start();
	}

	/**
	 * Both URL and package must match; a null list or a null argument gives false.
	 */
	public synchronized boolean containsTask(String url, String packageName) {
		if(mDownloadTasks == null || url == null || packageName == null) {
			return false;
		}

		for (ArchiveMonitorApkDownload task : mDownloadTasks) {
			if(task.getUrl().equals(url) && task.getPackageName().equals(packageName)) {				
				return true;
			}
		}
		
		return false;
	}

	public boolean startDownload(Context context, String apkUrl, String iconUrl,
			String appName, String packageName, String cmbID, Track.EnterPath path) {

		boolean ret = false;

		String filename = Uri.decode(ArchiveMonitorUtil.getDownloadPath()
				+ File.separator + Uri.decode(Uri.parse(apkUrl).getLastPathSegment()));

		final boolean isSelfUpdate = packageName.equals(context.getPackageName());

		// The entry path is recorded before any check, so it is stored even when no download
		// starts.
		Track.putEnterPath(packageName, path);

		// Both checks must pass: the path must resolve inside the download folder and the file
		// must be a valid archive.
		if (isInDownloadFolder(ArchiveMonitorUtil.getDownloadPath(), filename)
				&& ArchiveMonitorUtil.isArchiveFile(context, filename)) {
			if(!isSelfUpdate) {
				InstallHelper.getInstance().installApk(mContext, filename);
			}			
			ret = false;
		} else {
			if (!ArchiveMonitorUtil.isNetworkConnected(context)) {
				Toast.makeText(context, R.string.offline_text, Toast.LENGTH_SHORT).show();
				ret = false;
			} else if ((!ArchiveMonitorNetworkUtil.isWifiNetwork(context)) && (!isSelfUpdate)) {
				showDownloadWarningDialog(context, apkUrl, iconUrl, appName,
						packageName, cmbID);
				ret = false;
			} else {
				startApkDownload(context, apkUrl, iconUrl, appName,
						packageName, cmbID);
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Dispatches on the action string; the Bundle carries the extras, and a null action does
	 * nothing.
	 */
	public void handleAction(String action, Bundle intent) {
		if (action == null) {

		} else {
			PBLog.i(TAG, "action : " + action);
			if (action.equals(DOWNLOAD_ACTION)) {
				// This path skips the network and Wi-Fi checks of startDownload and goes straight
				// to startApkDownload.
				String apkUrl = intent.getString("apkurl");
				String iconUrl = intent.getString("iconurl");
				String appName = intent.getString("appname");
				String packageName = intent.getString("packagename");
				String cmbID = intent.getString("combid");
				startApkDownload(mContext, apkUrl, iconUrl, appName, packageName, cmbID);
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// A connectivity change resumes stored sections through startUnfinishedTask.
				startUnfinishedTask();
			} else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			    // Package-install handling: the task is marked status 5 and leaves the upgrade
			    // list, then a status broadcast goes out if a config row exists. Install feedback
			    // is sent when online, and the APK is deleted if the preference allows (default
			    // true). Finally the config row, the first matching task and its queued path are
			    // removed.
			    ArchiveMonitorDIStatistic statistic = new ArchiveMonitorDIStatistic();
				String packagename = intent.getString("packagename");
				ArchiveMonitorApkDownload task = getDownloadTaskByPackage(packagename);
				if (task != null) {
					task.setStatus(5);
				}
				//移除待安装
				UpgradeManager.getInstance().removeUpgradePackage(packagename);
				Log.d("dm", "hand action package added....");
				// Checked before the config rows are deleted below; after that delete this lookup
				// would always find nothing.
				boolean isExist = isDownloadExist(packagename);
				if(isExist) {
					// Silent installs report status 12 and normal installs report status 5.
					boolean isSlient = Track.isSilent(packagename);
					if(isSlient) {
						sendUpdateDownloadStatusBroadcast(mContext, 0,
								packagename, 12);
					} else {
						sendUpdateDownloadStatusBroadcast(mContext, 0,
								packagename, 5);				
					}
				}
				
				if (ArchiveMonitorUtil.isNetworkConnected(mContext)) {
	                statistic.sendInstallFeedback(mContext, packagename);
                }			
				boolean downloadApkDelete = MarketSharedPreferrence.getInstance(mContext)
						.getBooleanConfig(mContext.getString(R.string.preference_download_apk_delete_key), true);		
				if(downloadApkDelete) {					
					ArchiveMonitorUtil.deleteApkFileByPackageName(mContext, packagename);
				}
				// Deletes every config row for the package, whatever its URL.
				ArchiveMonitorDownloadDatabase.getInstance(mContext).delete("config", "packagename = ? ", new String[]{packagename});

				// The loop breaks right after removing, so iteration never continues over a list
				// that was just modified, which would throw ConcurrentModificationException.
				for (ArchiveMonitorApkDownload download : mDownloadTasks) {
					String pk = download.getPackageName();
					if(pk != null && pk.equals(packagename)) {
						PBLog.i(TAG, "mDownloadTasks remove : " + packagename);
						mDownloadTasks.remove(download);
						mDownloadList.remove(download.getPath());
						break;
					}
				}
				sendBroadCast();
			} else if(action.equals(DOWNLOAD_MANAGER_ACTION)) {
			    //通过notification控制任务(通知栏安装文件)
			    Integer id = intent.getInt(TASK_ID, 0);
                int process = intent.getInt(TASK_PROCESS, -1);
                
                if(id == 0) return;
                ArchiveMonitorApkDownload download = getTaskById(id);
                if(download != null) {
		            switch(process) {
    		            // Pause sets status 4 in memory and in the database first, so
    		            // startWaitingTask below no longer counts this task and can fill the freed
    		            // slot.
    		            case DOWNLOAD_MANAGER_PAUSE:
    		                //暂停单个任务
    		                download.setStatus(4);
    	                    download.updateDownloadStatus(4, download.getPackageName());
    	                    if (isSendPauseEvent) {
    	    					sendUpdateDownloadStatusBroadcast(mContext, download.getAppId(),
    	    				                download.getPackageName(), download.getStatus());
							} else {
								isSendPauseEvent = true;
							}
    	                    // Stops the section runners and stores their summed size as the task's
    	                    // range.
    	                    handleSectionDownloadPause(download);
    	                    startWaitingTask();
    	                    break;
    		            case DOWNLOAD_MANAGER_INSTALL:
    		                //安装任务
    		                boolean isArchive = ArchiveMonitorUtil.isArchiveFile(mContext, download.getPath());
                            if (isArchive) {
                                String filename = download.getPath();
                                InstallHelper.getInstance().installApk(mContext, filename);
                            }
                            //文件不是有效安装包或属于本应用自身时，直接删除数据
                            if(!isArchive || mContext.getPackageName().equals(download.getPackageName())){
                                mDownloadTasks.remove(download);
                                mDownloadList.remove(download.getPath());
                                ArchiveMonitorDownloadDatabase.getInstance(mContext).delete("config", "apkurl = ?", new String[]{download.getUrl()});
                                sendBroadCast();
                            }
    		                break;
    		            // Delete stops the runners first, then removes the task from memory,
    		            // refreshes the notification, deletes the file, reports status 0 and
    		            // deletes both subConfig and config rows before starting a waiting task.
    		            case DOWNLOAD_MANAGER_DELETE:
    		                //删除单个任务
                            download.setStatus(4);
                            download.updateDownloadStatus(4, download.getPackageName());
                            UpgradeManager.getInstance().removeUpgradePackage(download.getPackageName());
                            handleSectionDownloadPause(download);
                            mDownloadTasks.remove(download);
                            mDownloadList.remove(download.getPath());
                            String[] args = new String[]{download.getUrl()};
                            updateNotification();
                            download.mFile.delete();
                            sendUpdateDownloadStatusBroadcast(mContext, download.getAppId(),
                                   download.getPackageName(), 0);
                            ArchiveMonitorDownloadDatabase.getInstance(mContext).delete("subConfig", "apkurl = ?", args);
                            ArchiveMonitorDownloadDatabase.getInstance(mContext).delete("config", "apkurl = ?", args);
                            sendBroadCast();
    		                startWaitingTask();
    		                break;
    		            // Resume: offline shows a toast and stops. With MAX_THREAD_POOL tasks
    		            // already running, the task is parked in status 0; otherwise it moves to
    		            // status 1 and its sections restart, falling back to status 2 when nothing
    		            // could be restarted.
    		            case DOWNLOAD_MANAGER_CONTINUE:
    		                //续传任务

    	                    if (!ArchiveMonitorUtil.isNetworkConnected(mContext)) {
    	                    	Toast.makeText(mContext, R.string.offline_text, Toast.LENGTH_SHORT).show();
    	                    	break;
    	                    }
			
    		                
    		                addToDownloadQueue(download.getPath());

    		                if (getDownloadingTasksCount() >= MAX_THREAD_POOL) {    
			
    		                    download.setStatus(0);
    		                    download.updateDownloadStatus(0, download.getPackageName());
    		                } else {

    		                    download.setStatus(1);
    		                    
    		                    // The return value is discarded; the call matters for its side
    		                    // effect: when the file is gone, the url's sections are reset to
    		                    // zero so the resume starts over.
    		                    getDownloadedSize(download.getUrl());

    		                    boolean ret = handleSectionDownloadContinue(download.getUrl());			

    		                    if(!ret) {
    		                        download.setStatus(2);
    		                    }

    		                    
    		                }
    		                sendBroadCast();
    		                // Status 9 is broadcast first, then the task's resulting status.
    		                sendUpdateDownloadStatusBroadcast(mContext, download.getAppId(),
			            		download.getPackageName(), 9);
    		                sendUpdateDownloadStatusBroadcast(mContext, download.getAppId(),
			                		download.getPackageName(), download.getStatus());				    		                

    		                break;
		            }
                }
				
			}
		}
	}
	
	/**
	 * True when any config row has this package; the cursor is closed in finally on both paths.
	 */
	private boolean isDownloadExist(String pkg) {				
		Cursor c = null;
		try {
			c = ArchiveMonitorDownloadDatabase.getInstance(mContext)
					.query("config",
							null,
							"packagename = ? ",
							new String[]{pkg},
							null,
							null,
							null);
			if(c != null && c.getCount() > 0){
				return true;
			}else {
				return false;				
			}
		} finally {
			if(null != c){
				c.close();
				c = null;
			}	
		}
	}
	
	/**
	 * Returns the first task whose notify id equals the id from the notification intent, or null.
	 */
	private synchronized ArchiveMonitorApkDownload getTaskById(int id) {
        if(mDownloadTasks != null) {
            for(ArchiveMonitorApkDownload download : mDownloadTasks) {
                if(download.getNotifyId() == id) {
                    return download;
                }
            }
        }
        return null;
    }

	/**
	 * Clears the url's feedback flag so a new download reports again. It needs a non-empty
	 * download path, 10 MiB free, a target inside the download folder and a path not already
	 * queued, then hands over to apkDownloadProcessThread. For this app's own package, toasts and
	 * most error broadcasts are left out.
	 */
	private void startApkDownload(Context context, String apkUrl,
			String iconUrl, String appName, String packageName, String cmbID) {
		boolean isCN = ArchiveMonitorUtil.isCountryCodeChina();

		String path = ArchiveMonitorUtil.getDownloadPath();
		
		if(mDownloadFeedbackMap != null) {
			if(mDownloadFeedbackMap.containsKey(apkUrl)) {
				mDownloadFeedbackMap.remove(apkUrl);
			}
			
		}
		
		final boolean isSelfUpdate = context.getPackageName().equals(packageName);

		if (!TextUtils.isEmpty(path)) {
			if (ArchiveMonitorUtil.hasEnoughSpace(path, MIN_USABLE_SPACE)) {

				String filename =
				                Uri.decode(path
				                        + File.separator
				                        + apkUrl.substring(apkUrl.lastIndexOf(File.separator) + 1));

				if (!isInDownloadFolder(path, filename)) {
					PBLog.i(TAG, "file is outside the download folder : " + filename);
					sendExceptionBroadcast(mContext, packageName, "local_io");
				} else if (mDownloadList.contains(filename)) {
				    if(!isSelfUpdate) {
					    Toast.makeText(context, isCN ? "已存在下载队列中" : "Task has Added to the queue",
							Toast.LENGTH_SHORT).show();
				    }
				} else {
					apkDownloadProcessThread(context, apkUrl,
							iconUrl, filename, path, appName, packageName,
							cmbID);
				}
			} else {
				PBLog.i(TAG, "usable space is less than 10M");
				if(!isSelfUpdate) {
					Toast.makeText(context, isCN ? "存储空间不足" : "No more space",
					 					Toast.LENGTH_SHORT).show();
					sendExceptionBroadcast(mContext, packageName, "no_space");
				}
			}
		} else {
			
			if(!isSelfUpdate) {
				Toast.makeText(context, isCN ? "没有存储卡" : "No SD card",
                                     				 Toast.LENGTH_SHORT).show();
				sendExceptionBroadcast(mContext, packageName, "sdcard_unavailable");
			}
		}

	}

	/**
	 * Resolves both paths canonically and requires the target to start with the folder plus a
	 * separator. For example, folder "/sdcard/dl" rejects "/sdcard/dl/../x.apk" (which resolves to
	 * "/sdcard/x.apk") and "/sdcard/dlx/a.apk". Null input or an IOException gives false.
	 */
	private static boolean isInDownloadFolder(String folder, String filename) {
		if (folder == null || filename == null) return false;
		try {
			String base = new File(Uri.decode(folder)).getCanonicalPath();
			String target = new File(filename).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Matches when the stored URL, raw or URL-decoded, equals the argument; the argument itself is
	 * not decoded, so a stored "a%20b.apk" matches a query of "a b.apk" but not the reverse.
	 */
	public synchronized ArchiveMonitorApkDownload getDownloadTaskByUrl(String url) {
		if(TextUtils.isEmpty(url)) return null;
		
		if(mDownloadTasks != null) {
			
			String strTemp;
			
			for (ArchiveMonitorApkDownload task : mDownloadTasks) {
				strTemp = task.getUrl();
				if(null == strTemp) continue;
				if( strTemp.compareTo(url) == 0 ||
					URLDecoder.decode(strTemp).compareTo(url) == 0 ){
					return task;	
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first task with this package name, or null for an empty name.
	 */
	public synchronized ArchiveMonitorApkDownload getDownloadTaskByPackage(String pkg) {
		if(TextUtils.isEmpty(pkg)) return null;
		
		if(mDownloadTasks != null) {
			for (ArchiveMonitorApkDownload task : mDownloadTasks) {
				if( task.getPackageName() != null &&
					task.getPackageName().equals(pkg)){
					return task;	
				}
			}
		}
		return null;
	}

	/**
	 * The dialog uses the caller's context, not mContext; OK starts the download through
	 * startApkDownload, and Cancel just closes.
	 */
	private void showDownloadWarningDialog(final Context context,
			final String apkUrl, final String iconUrl, final String appName,
			final String packageName, final String cmbID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		boolean isCN = ArchiveMonitorUtil.isCountryCodeChina();

		builder.setTitle(isCN ? "确认下载" : "Warning");
		builder.setMessage(isCN ? "您当前的网络是2G/3G(非WIFI环境),确定要下载吗?"
				: "Your current network is not WIFI, are you sure to start downloading?");

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						startApkDownload(context, apkUrl, iconUrl, appName,
								packageName, cmbID);
					}
				});

		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Creates an empty file if none exists and queues its path. A new task is built only when no
	 * task has this URL, and it is listed unless it belongs to this app. Status 8 is always
	 * broadcast at the end.
	 */
	private void initDownloadTasks(Context context, String apkUrl,
			String iconUrl, String filename, String path, String appName,
			String packageName, String cmbID) {

		File f = new File(filename);
		boolean isNew = false;
		// A failed createNewFile is only logged; the task is still created, with isNew left false.
		if (!f.exists()) {

			try {
				f.createNewFile();
				isNew = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		PBLog.i(TAG, "apkDownloadProcess mDownloadList add : " + filename
				+ ", appName : " + appName + ", packageName : " + packageName);											
		
		addToDownloadQueue(filename);

		ArchiveMonitorApkDownload download = getDownloadTaskByUrl(apkUrl);
		if (download == null) {

			download = new ArchiveMonitorApkDownload(context, apkUrl, iconUrl,
					appName, packageName, cmbID, f, path, isNew);

			boolean isSelfUpdate = packageName.equals(mContext.getPackageName()); 
			if(!isSelfUpdate) {
				mDownloadTasks.add(download);
			}
			Log.i(TAG, "count : " + getDownloadingTasksCount() + ", appName : " + appName);
			// When the running count is already at the cap, message 0 with the package name is
			// sent to mHandler for the start-time and notification handling.
			if (getDownloadingTasksCount() >= MAX_THREAD_POOL) {						
				Message msg = new Message();
				Log.d("not", "pkg === = " + packageName);
				msg.obj = packageName;
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
		}				
		
		sendUpdateDownloadStatusBroadcast(mContext, download.getAppId(),
                packageName, 8);
	}

	/**
	 * Uses the stored total size when there is one. A known size is checked for space on the
	 * remaining bytes, then either parked in status 0 when the pool is full or started as sections
	 * with status 1. An unknown size creates the task and starts FetchPackageSizeRunnable with
	 * mHandler, whose case 4 passes a size result to handleGetPackageSizeFinished.
	 */
	private void apkDownloadProcessThread(Context context, String apkUrl,
			String iconUrl, String filename, String path, String appName,
			String packageName, String cmbID) {

		Cursor c = ArchiveMonitorDownloadDatabase
				.getInstance(context)
				.query("config",
						new String[] { "_id", "totalsize" },
						"apkurl=?", new String[] { apkUrl }, null, null, null);

		int totalSize = 0;

		if (c != null) {
			if (c.moveToNext()) {
				totalSize = c.getInt(c.getColumnIndex("totalsize"));
			}

			c.close();
		}

		int downloadSize = getDownloadedSize(apkUrl);
		
		final boolean isSelfUpdate = packageName.equals(context.getPackageName());

		PBLog.i(TAG, "apkUrl : " + apkUrl + ", pkgname : " + packageName
                + ", appName : " + appName + ", cmbID : " + cmbID);

		PBLog.i(TAG, "totalSize : " + totalSize + ", downloadSize : "
				+ downloadSize + ", mDownloadList : " + mDownloadList.toString());

		if (totalSize > 0) {
			// Only the missing bytes need room; e.g. total 5,000,000 with 2,000,000 on disk checks
			// for 3,000,000 free.
			boolean hasEnoughSpace = ArchiveMonitorUtil.hasEnoughSpace(ArchiveMonitorUtil.getDownloadPath(), totalSize - downloadSize);
			PBLog.i(TAG, "hasEnoughSpace : " + hasEnoughSpace);
			if (hasEnoughSpace) {
				ArchiveMonitorApkDownload waitDownload = getDownloadTaskByUrl(apkUrl);
				// In this branch no new task is created, so a URL without an existing task is only
				// reported through broadcasts.
				if (getDownloadingTasksCount() >= MAX_THREAD_POOL) {
					//等待中
					if(waitDownload != null) {
    					waitDownload.setStatus(0);
    					waitDownload.updateDownloadStatus(0, waitDownload.getPackageName());
					}
					if (!isSelfUpdate) {
					    sendBroadCast();
					    sendUpdateDownloadStatusBroadcast(mContext, 0, packageName, 0);
					}
				} else {
					mSizeMap.put(apkUrl, totalSize);
					String pkg = "";
					if(waitDownload != null) {
    				    pkg = waitDownload.getPackageName();
					}
					// Sections start before initDownloadTasks builds the task; pkg stays "" when
					// no task existed, and is used only in error broadcasts.
					downloadSections(apkUrl, totalSize, pkg);
					initDownloadTasks(context, apkUrl, iconUrl, filename, path, appName, packageName, cmbID);
					ArchiveMonitorApkDownload download = getDownloadTaskByUrl(apkUrl);
					if(download != null){
						download.setStatus(1);
					}
					sendUpdateDownloadStatusBroadcast(mContext, 0,
	                        packageName, 1);
					if(!isSelfUpdate) {
					    sendBroadCast();
					}	
				}
			} else {
				Toast.makeText(mContext,
						ArchiveMonitorUtil.isCountryCodeChina() ? "存储空间不足" : "No more space",
						Toast.LENGTH_SHORT).show();
				sendExceptionBroadcast(mContext, packageName, "no_space");	
			}
		} else {

			PBLog.i(TAG, "begin fetch packagesize : " + mDownloadList.size());									

			initDownloadTasks(context, apkUrl, iconUrl, filename, path, appName,
					packageName, cmbID);

			// Stored values start with zero sizes until the fetched total arrives.
			ContentValues values = ArchiveMonitorUtil.getContentValues(
					mContext, appName, filename, path, packageName, cmbID, apkUrl,
					iconUrl, 0L, 0L, 0);

			new Thread(new FetchPackageSizeRunnable(context, apkUrl, values, mHandler)).start();

			// The app id is the middle part of a three-part combined id: "x-1234-y" gives 1234,
			// while "x-abc-y" or "x-1" give 0.
			if (!TextUtils.isEmpty(cmbID)) {
				String[] aid = cmbID.split("-");
				int appid = 0;
				if (aid.length == 3) {
					try {
						appid = Integer.parseInt(aid[1]);
					} catch (Exception e) {
						appid = 0;
					}
				}
				if (!isSelfUpdate) {
				    sendUpdateDownloadStatusBroadcast(mContext, appid, packageName, 1);
				}
			}
		}

	}

	/**
	 * Sums the "downloaded" column over all subConfig rows of the url; no rows gives 0.
	 */
	private int getDownloadSize(String url) {

		Cursor c = ArchiveMonitorDownloadDatabase
				.getInstance(mContext)
				.query("subConfig",
						new String[] { "*" },
						"apkurl=?", new String[] { url }, null, null, "sid asc");

		int total = 0;

		if (c != null) {
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					int subCount = c.getInt(c.getColumnIndex("downloaded"));
					total += subCount;
				}
				c.close();
			} else {
				c.close();
			}
		}

		return total;
	}

	/**
	 * Returns the file's byte length through FileInputStream.available, which for a newly opened
	 * file is its size. A missing file resets the url's sections and returns 0, and I/O errors
	 * leave the result at 0.
	 */
	private int getDownloadedSize(String url) {
		int curSize = 0;

		try {
			File target =
			                new File(ArchiveMonitorUtil.getDownloadPath() + File.separator
			                        + Uri.decode(Uri.parse(url).getLastPathSegment()));
			if (!target.exists()) {
				updateSubConfigStatus(url);
				return 0;
			} else {
				FileInputStream is = new FileInputStream(target);

				if (is != null) {
					curSize = is.available();
					is.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		PBLog.i(TAG, "curSize : " + curSize);
		return curSize;
	}

	/**
	 * Sections are half the total each. The target must lie in the download folder, and opening it
	 * with "rw" creates the file. A FileNotFoundException aborts, while other exceptions only
	 * broadcast "local_io" and go on. Unfinished subConfig rows are resumed when present;
	 * otherwise a fresh split is started.
	 */
	private void downloadSections(String url, int totalSize, String pkg) {
		PBLog.i(TAG, "begin download section");
		int currentSectionSize = totalSize / 2;
		String target = ArchiveMonitorUtil.getDownloadPath()
		                + File.separator
		                + Uri.decode(Uri.parse(url).getLastPathSegment());
		// Reports "local_io" and starts nothing when the path resolves outside the download
		// folder.
		if (!isInDownloadFolder(ArchiveMonitorUtil.getDownloadPath(), target)) {
			sendExceptionBroadcast(mContext, pkg, "local_io");
			return;
		}
		
		try {
			RandomAccessFile file =
			                new RandomAccessFile(target, "rw");
			
			if(file != null) file.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(mContext, "FileNotFoundException", Toast.LENGTH_SHORT).show();
			sendExceptionBroadcast(mContext, pkg, "local_io");
			return;					
		} catch (Exception e) {
			sendExceptionBroadcast(mContext, pkg, "local_io");
		} 

		Cursor c = ArchiveMonitorDownloadDatabase
				.getInstance(mContext)
				.query("subConfig",
						new String[] { "*" },
						"apkurl=? AND status<>3",
						new String[] { url }, null, null, "sid asc");				

		if (c != null) {
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					ArchiveSectionDownloader sd =
					                new ArchiveSectionDownloader(mContext, url, c.getInt(c
					                        .getColumnIndex("start")), c.getInt(c
					                        .getColumnIndex("end")), c.getInt(c
					                        .getColumnIndex("sid")), mHandler);
					// A live runner's byte count is preferred over the stored "downloaded" value,
					// since the runner may be ahead of the database.
					if(mDownloadThreadMap.get(url + "_" + c.getInt(c.getColumnIndex("sid"))) != null) {
					    sd.setSize(mDownloadThreadMap.get(url + "_" + c.getInt(c.getColumnIndex("sid"))).getSize());
					}else {
					    sd.setSize(c.getInt(c.getColumnIndex("downloaded")));
					}

					// put replaces any earlier runner stored under the same url and section key.
					mDownloadThreadMap.put(url + "_"
					                + c.getInt(c.getColumnIndex("sid")), sd);
					new Thread(sd).start();

				}

				c.close();
				return;
			}
			c.close();
		}

		// Fresh split, e.g. total 1001 gives section 0 bytes 0–499 and section 1 bytes 500–1000;
		// the last section always ends at totalSize - 1 to absorb the odd byte.
		for (int i = 0; i < MAX_SUBTHREAD_NUMBER; i++) {

			ArchiveSectionDownloader sd =
			                new ArchiveSectionDownloader(mContext, url, i
			                        * currentSectionSize,
			                        (i == MAX_SUBTHREAD_NUMBER - 1) ? totalSize - 1 : (i + 1)
			                                * currentSectionSize - 1, i, mHandler);

			mDownloadThreadMap.put(url + "_" + i, sd);

			new Thread(sd).start();
		}
	}

	private void sendBroadCast() {
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE_DOWNLOAD_STATUS_UPDATE);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Same refresh broadcast with "start" set to true, sent when a download begins.
	 */
	private void sendStartDownloadBroadCast() {
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE_DOWNLOAD_STATUS_UPDATE);
		intent.putExtra("start", true);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Check and add happen under this object's lock, so the same path is not queued twice.
	 */
	public synchronized void addToDownloadQueue(String key) {
		if (!isAddedToDownloadQueue(key))
			mDownloadList.add(key);
	}

	public synchronized boolean isAddedToDownloadQueue(String key) {
		if (mDownloadList != null && mDownloadList.contains(key)) {
			return true;
		}

		return false;

	}

	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the instance. Messages:
	 * 0 start time and notification, 1 refresh, 2 progress, 3 dequeue, 4 size fetched (obj url,
	 * arg1 size), 5 section finished (obj url, arg1 section id).
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0: {
					// msg.obj is looked up as a URL; finding no task counts as a self-update,
					// which skips the notification and start broadcast.
					boolean isSelfUpdate = initStartDownloadTime((String) msg.obj);
					if(!isSelfUpdate) {
					    initCustomNotification((String) msg.obj);
						sendStartDownloadBroadCast();
					}
					break;
				}
				case 1: {
					sendBroadCast();
					break;
				}
				case 2: {
					updateNotificationProgress((String) msg.obj);
					break;
				}
				case 3: {
					updateDownloadList((String) msg.obj);
					sendBroadCast();
					break;
				}
				case 4: {
					handleGetPackageSizeFinished((String) msg.obj, msg.arg1);
					break;

				}
				case 5: {
					PBLog.i(TAG, "MSG_SECTION_FINISH : " + ((String) msg.obj) + "_" + msg.arg1
				                    + ", status : " + msg.arg2);
					handleSectionDownloadFinished((String) msg.obj, msg.arg1);
					break;

				}
				default: {
					super.handleMessage(msg);
					break;
				}
			}
		};
	};
	
	/**
	 * Returns early for upgrade packages and when pkg matches a task by URL or by package. It then
	 * creates the notification on first use, counts tasks in status 1 or 4, and either shows
	 * notification 100 with that count or cancels it.
	 */
	public void initCustomNotification(String pkg) {
		if (UpgradeManager.getInstance().isUpgradePackage(pkg)) {
			return;
		}

		ArchiveMonitorApkDownload download = getDownloadTaskByUrl(pkg);
		ArchiveMonitorApkDownload download2 = getDownloadTaskByPackage(pkg);
		if (download != null || download2 != null) {
			return;
		}

		if(mNotifyManager == null || mNotification == null) {
			mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotification = new Notification(R.drawable.push_local,
					"下载提示", System.currentTimeMillis());
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent(mContext, DownloadActivity.class);
			intent.putExtra("tab", 4);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent; the "tab" extra 4 selects
			// the page opened in DownloadActivity.
			PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			mNotification.contentIntent = pi;
		}
		if(mDownloadTasks != null && mDownloadTasks.size() > 0) {
			int count = 0;
			for(ArchiveMonitorApkDownload task : mDownloadTasks) {
				if (task.getStatus() == 1 || task.getStatus() == 4) {
					count++;
				}
			}
			if (count > 0) {
				String title = mContext.getString(R.string.app_name) + mContext.getString(R.string.notification_title_have) + count + mContext.getString(R.string.notification_title_downloading_tasks);
				mNotification.setLatestEventInfo(mContext, title,
						mContext.getString(R.string.notification_click_tip), mNotification.contentIntent);
				mNotifyManager.notify(100, mNotification);
			} else {
				mNotifyManager.cancel(100);
			}
		} else {
			mNotifyManager.cancel(100);
		}
	}
	
	/**
	 * Recounts tasks in status 1 or 4 and refreshes or cancels notification 100; it does nothing
	 * until initCustomNotification has created the notification.
	 */
	public void updateNotification() {
		if(mNotifyManager != null && mNotification != null) {
	        if(mDownloadTasks != null && mDownloadTasks.size() > 0) {
	            int count = 0;
	            for(ArchiveMonitorApkDownload task : mDownloadTasks) {
	                if (task.getStatus() == 1 || task.getStatus() == 4) {
	                    count++;
	                }
	            }
	            if (count > 0) {
	                String title = mContext.getString(R.string.app_name) + mContext.getString(R.string.notification_title_have) + count + mContext.getString(R.string.notification_title_downloading_tasks);
	                mNotification.setLatestEventInfo(mContext, title,
	                        mContext.getString(R.string.notification_click_tip), mNotification.contentIntent);
	                mNotifyManager.notify(100, mNotification);
	            } else {
	                mNotifyManager.cancel(100);
	            }
	        } else {
	            mNotifyManager.cancel(100);
	        }
        }
    }
	
	private synchronized void updateDownloadList(String key) {
		if (mDownloadList != null && mDownloadList.contains(key)) {
			PBLog.i(TAG, "updateDownloadList remove : " + key);
			mDownloadList.remove(key);
		}

	}
	
	/**
	 * Static so other code can report status without the instance; appid 0 is sent wherever no id
	 * is known.
	 */
	public static void sendUpdateDownloadStatusBroadcast(Context context, int appid, String packageName, int status) {
		Intent intent = new Intent();
		Log.i(TAG, "sendUpdateDownloadStatusBroadcast appid : " + appid + ", packageName : " + packageName);
		intent.setAction(ACTION_UPDATE_DOWNLOAD_STATUS);
		intent.putExtra("id", appid);
		intent.putExtra("packagename", packageName);
		intent.putExtra("status", status);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Always reports status 2; exception_type takes the values "local_io", "no_space",
	 * "sdcard_unavailable" or "unable_get_size" as used here.
	 */
	public static void sendExceptionBroadcast(Context ctx, String packageName, String exceptionType) {
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE_DOWNLOAD_STATUS);
		intent.putExtra("packagename", packageName);
		intent.putExtra("status", 2);
		intent.putExtra("exception_type", exceptionType);
		ctx.sendBroadcast(intent);
	}
	
	/**
	 * Maps a task status to a notification action: 2 to delete, 3 to install, 4 to pause, and any
	 * other value (e.g. 0, 1, 5) to continue.
	 */
	public static int getProcess(int status) {
	    int process = 0;
	    switch(status) {
	        case 2:
	            process = DOWNLOAD_MANAGER_DELETE;
	            break;
	        case 3:
	            process = DOWNLOAD_MANAGER_INSTALL;
	            break;
	        case 4:
	            process = DOWNLOAD_MANAGER_PAUSE;
	            break;
	        default:
	            process = DOWNLOAD_MANAGER_CONTINUE;
	            break;
	    }
	    return process;
	}
	
	public static void setSendPauseEvent(boolean send) {
		isSendPauseEvent = send;
	}

	/**
	 * First loads sizes for every config row not in status 3 or 4 and resets sections whose file
	 * is gone. Then it restarts subConfig sections in status 0 or 2, ordered by _id, until the
	 * running count reaches MAX_THREAD_POOL. An empty config table returns before any section is
	 * examined.
	 */
	private void startUnfinishedTask() {
		Cursor cur = ArchiveMonitorDownloadDatabase.getInstance(mContext).query(
				"config",
				new String[] { "*" },
				"status<>3 AND status<>4", null, null, null, "_id asc");
		if (cur != null) {
			if (cur.getCount() <= 0) {
				cur.close();
				return;
			}
			while (cur.moveToNext()) {
				String url = cur.getString(cur.getColumnIndex("apkurl"));
				long totalSize = cur.getLong(cur.getColumnIndex("totalsize"));
				mSizeMap.put(url, (int) totalSize);
				getDownloadedSize(url);
			}
			cur.close();
		}

		boolean isWifi = ArchiveMonitorNetworkUtil.isWifiNetwork(mContext);
		Cursor c = ArchiveMonitorDownloadDatabase
			.getInstance(mContext)
			.query("subConfig",
					new String[] { "*" },
					"status=2 OR status=0",
					null, null, null, "_id asc");

		if (c != null) {
			if (c.getCount() <= 0) {
				c.close();
				return;
			}

			String preUrl = null;

			int count = getDownloadingTasksCount();

			boolean isSendBroadcast = false;

			while (c.moveToNext()) {
				int lastNetType = c.getInt(c.getColumnIndex("lastnettype"));
				// Sections recorded with lastnettype 1 are resumed only on Wi-Fi.
				if (!isWifi && lastNetType == 1) {
					continue;
				}

				String url = c.getString(c.getColumnIndex("apkurl"));
				int status = c.getInt(c.getColumnIndex("status"));

				if (status == 1) {
					continue;
				} else if (status == 4) {
					continue;
				}

				// Each new URL counts as one more running task, e.g. rows A0, A1, B0 add 2.
				// Reaching the cap at a new URL ends the whole loop, so later rows wait for the
				// next call.
				if (!url.equals(preUrl)) {
					if (count >= MAX_THREAD_POOL) {
						break;
					}
					count++;
					preUrl = url;
					ArchiveMonitorApkDownload download = getDownloadTaskByUrl(url);
					if( download != null){
						download.setStatus(1);
						isSendBroadcast = true;
					}
				}

				PBLog.i(TAG, "startUnfinishedTask : " + url + "_"
			                    + c.getInt(c.getColumnIndex("sid")) + ", count : " + count);

				// Unlike downloadSections, these runners are created without setSize.
				ArchiveSectionDownloader sd =
				                new ArchiveSectionDownloader(mContext, url, c.getInt(c
				                        .getColumnIndex("start")), c.getInt(c
				                        .getColumnIndex("end")), c.getInt(c
				                        .getColumnIndex("sid")), mHandler);

				mDownloadThreadMap.put(url + "_"
				                + c.getInt(c.getColumnIndex("sid")), sd);

				new Thread(sd).start();
			}

			if (isSendBroadcast) {
				sendBroadCast();
			}

			c.close();
			return;
		}
	}

	/**
	 * Needs a network connection. Each status-0 config row whose task is also in status 0 is
	 * started while the running count is below the cap; handleGetPackageSizeFinished sets it to
	 * status 1, so the count rises with each start.
	 */
	private synchronized void startWaitingTask() {
	    if(!ArchiveMonitorUtil.isNetworkConnected(mContext)) return;

		Cursor cur = ArchiveMonitorDownloadDatabase.getInstance(mContext).query(
				"config",
				new String[] { "*" },
				"status=0", null, null, null, "_id asc");
		if (cur != null) {
			if (cur.getCount() <= 0) {
				cur.close();
				return;
			}
			while (cur.moveToNext()) {
				String url = cur.getString(cur.getColumnIndex("apkurl"));
				long totalSize = cur.getLong(cur.getColumnIndex("totalsize"));
				mSizeMap.put(url, (int) totalSize);
			    ArchiveMonitorApkDownload download = getDownloadTaskByUrl(url);
			    if( download != null &&  download.getStatus() == 0 
			    		&& getDownloadingTasksCount() < MAX_THREAD_POOL) {
			    	// The stored total is passed as if freshly fetched, so a stored 0 goes through
			    	// the size-error path.
			    	handleGetPackageSizeFinished(url, (int)totalSize);
			    	PBLog.i(TAG, "startWaitingTask---url : " + url);
			    }
			}
		}
		if (cur != null) {
			cur.close();
		}
	}

	/**
	 * Restarts each unfinished section with its live or stored byte count and returns true. With
	 * no unfinished sections, a config row not in status 3 is restarted from scratch through
	 * apkDownloadProcessThread. Returns false when neither exists.
	 */
	private boolean handleSectionDownloadContinue(String url) {
		Cursor c = ArchiveMonitorDownloadDatabase.getInstance(mContext).query(
				"subConfig",
				new String[] { "*" },
				"apkurl=? AND status<>3", new String[] { url }, null,
				null, "sid asc");
		
		if (c != null) {
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					// update thread status
					ArchiveSectionDownloader sd;
					sd =
					                new ArchiveSectionDownloader(mContext, url,
					                        c.getInt(c.getColumnIndex("start")),
					                        c.getInt(c.getColumnIndex("end")),
					                        c.getInt(c.getColumnIndex("sid")), mHandler);
					if(mDownloadThreadMap.get(url + "_" + c.getInt(c.getColumnIndex("sid"))) != null) {
                        sd.setSize(mDownloadThreadMap.get(url + "_" + c.getInt(c.getColumnIndex("sid"))).getSize());
                    }else {
                        sd.setSize(c.getInt(c.getColumnIndex("downloaded")));
                    }
					PBLog.e(TAG, "handleSectionDownloadContinue---" + url + "_" + c.getInt(c.getColumnIndex("sid")));
					mDownloadThreadMap.put(url + "_"
					                + c.getInt(c.getColumnIndex("sid")), sd);

					// start thread to download
					new Thread(sd).start();
				}

				c.close();
				return true;
			} else {
				c.close();

				c = ArchiveMonitorDownloadDatabase.getInstance(mContext).query(
						"config",
						new String[] { "*" },
						"apkurl=? AND status<>3", new String[] { url }, null,
						null, null);

				if (c != null) {
					if (c.moveToNext()) {
						apkDownloadProcessThread(mContext, c.getString(c
								.getColumnIndex("apkurl")), c.getString(c
								.getColumnIndex("iconurl")), c.getString(c
								.getColumnIndex("filename")), c.getString(c
								.getColumnIndex("filepath")), c.getString(c
								.getColumnIndex("appname")), c.getString(c
								.getColumnIndex("packagename")), c.getString(c
								.getColumnIndex("combid")));
						c.close();
						return true;
					}
					c.close();
				}
			}
		}
		return false;
	}

	/**
	 * Pauses each live runner and adds up its bytes, reading the stored "downloaded" value for
	 * missing runners; e.g. runner 0 at 300 and a stored section 1 at 200 give a range of 500. A
	 * total of 0 leaves the range unchanged.
	 */
	private void handleSectionDownloadPause(ArchiveMonitorApkDownload download) {
		String url = download.getUrl();
		String path = download.getPath();
		int downloaded = 0;

		for (int i = 0; i < MAX_SUBTHREAD_NUMBER; i++) {
			if(mDownloadThreadMap.containsKey(url + "_" + i)) {
				mDownloadThreadMap.get(url + "_" + i).setPause(true);
				downloaded += mDownloadThreadMap.get(url + "_" + i).getSize();
				PBLog.e(TAG, "handleSectionDownloadPause---" + downloaded);
			} else {
				Cursor c = ArchiveMonitorDownloadDatabase
					.getInstance(mContext)
					.query("subConfig",
							new String[] { "*" },
							"apkurl=? AND sid=" + i, new String[] { url }, null, null, null);

				if(c != null) {
					if(c.getCount() > 0){
						c.moveToNext();
						downloaded += c.getInt(c.getColumnIndex("downloaded"));
					}
					c.close();
				}
			}
		}
		

		if (downloaded != 0) {
			download.setRange(downloaded);
		}
		updateDownloadList(path);
		sendBroadCast();
	}

	/**
	 * Runs when a section reports completion. If any runner is in status 0, 1 or 4 the file is
	 * still in progress; otherwise a status-2 runner sends it to the error path and the rest count
	 * as finished. For example, statuses 3 and 3 finish, 3 and 2 fail, and 3 and 1 wait.
	 */
	private synchronized void handleSectionDownloadFinished(String url, int sectionId) {
		// check if there is undownloaded section
		boolean isDownloading = false;
		boolean isContainException = false;
		
		for(int i = 0; i < MAX_SUBTHREAD_NUMBER; i++) {
			if(mDownloadThreadMap.containsKey(url + "_" + i)) {
				int status = mDownloadThreadMap.get(url + "_" + i).getDownloadStatus();
				if(status == 2) {
					isContainException = true;
				}
				if (status == 1
						|| status == 0
						|| status == 4) {

					isDownloading = true;
					break;
				}
				
			}
		}

		if (!isDownloading) {
			if (isContainException) {
				handDownloadedException(ArchiveMonitorUtil.getDownloadPath() + File.separator
			                        + Uri.decode(Uri.parse(url).getLastPathSegment()), url);
				startWaitingTask();
			} else {
				handleDownloadFinished(url, sectionId);
			}
		}
	}

	/**
	 * A valid archive sets config status 3, drops its sections and, once per URL, sends feedback,
	 * dequeues, marks the task 3, broadcasts and installs unless it is an upgrade package. With no
	 * task, the config row is deleted and an upgrade broadcast sent. An invalid file is reset and
	 * marked as an error. Either way a waiting task is started.
	 */
	private void handleDownloadFinished(String url, int sectionId){
		String filename = ArchiveMonitorUtil.getDownloadPath()
				+ File.separator
				+ Uri.decode(Uri.parse(url).getLastPathSegment());

		if (ArchiveMonitorUtil.isArchiveFile(mContext, filename)) {
			updateDownloadStatus(filename, 3);
            ArchiveMonitorDownloadDatabase.getInstance(mContext).delete("subConfig", "apkurl=?", new String[] { url });
			ArchiveMonitorApkDownload download = getDownloadTaskByUrl(url);
			if (download != null) {
				String cid = download.getCmbId();
				// The feedback map makes a repeat completion for the same URL a no-op.
				synchronized (mDownloadFeedbackMap) {
					if (!mDownloadFeedbackMap.containsKey(url)) {
						new ArchiveMonitorDIStatistic().sendDownloadFeedback(mContext,
			                    new File(filename), cid);
			            mDownloadFeedbackMap.put(url, true);
                        updateDownloadList(filename);
                        download.setStatus(3);
                        sendUpdateDownloadStatusBroadcast(mContext, 0,
                                download.getPackageName(), 3);
                        boolean isSelfUpdate = UpgradeManager.getInstance().isUpgradePackage(download.getPackageName());
                        if (!isSelfUpdate) {
                            InstallHelper.getInstance().installApk(mContext, filename);
                        }
					}
				}
			} else {
				synchronized (mDownloadFeedbackMap) {
					if (!mDownloadFeedbackMap.containsKey(url)) {	
						new ArchiveMonitorDIStatistic()
								.sendDownloadFeedback(mContext,
										new File(filename), "");
						mDownloadFeedbackMap.put(url, true);
						updateDownloadList(filename);
						ArchiveMonitorDownloadDatabase.getInstance(mContext).
						   	  delete("config",
								   	"filename=?",
								   	new String[] { filename });
						PBLog.i(TAG, "sendUpgradeBroadcast");
						sendUpgradeBroadcast();
					}
				}
			}
		} else {
			// The file reset runs before the error status is set; both leave paused (status 4)
			// tasks untouched.
			handleDownloadedFileException(url);
			handDownloadedException(filename, url);
		}
		startWaitingTask();		
	}
	
	private void sendUpgradeBroadcast(){
		Intent intent = new Intent();
		intent.setAction(ACTION_UPGRADE);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Dequeues the path and stores config status 2 whatever the task's state; the in-memory task
	 * moves to status 2 only if it is not paused.
	 */
	private void handDownloadedException(String filename, String url){
		updateDownloadList(filename);
		updateDownloadStatus(filename, 2);
		ArchiveMonitorDownloader download = getDownloadTaskByUrl(url);
		if (download != null && download.getStatus() != 4) {
			PBLog.e(TAG, "handDownloadedException---set DOWNLOAD_STATUS_EXCEPTION");
			download.setStatus(2);
			sendBroadCast();			
		}		
	}
	
	/**
	 * Drops the sections, deletes the file and stores totalsize 0, so the next
	 * apkDownloadProcessThread takes the size-fetch branch and starts over.
	 */
	public void handleDownloadedFileException(String url){
		ArchiveMonitorDownloader download = getDownloadTaskByUrl(url);
		if(download != null && download.getStatus() != 4){
			PBLog.e(TAG, "handleDownloadedFileException---set DOWNLOAD_STATUS_EXCEPTION");
			ArchiveMonitorDownloadDatabase.getInstance(mContext).delete("subConfig", "apkurl=?", new String[] { url });
			download.mFile.delete();
			ContentValues values = new ContentValues();
            values.put("totalsize", 0);
            ArchiveMonitorDownloadDatabase.getInstance(mContext).update("config", values, "apkurl=?", new String[] { url });
		}
	}

	/**
	 * A non-zero size with enough space starts sections when the pool has room, storing the size
	 * and setting status 1. When the pool is full it only refreshes the list. A zero size or too
	 * little space dequeues the path, marks the task status 2 or drops it from the list, and
	 * reports either a status broadcast or "unable_get_size"/"no_space".
	 */
	private void handleGetPackageSizeFinished(String url, int size) {
		boolean hasEnoughSpace = ArchiveMonitorUtil.hasEnoughSpace(ArchiveMonitorUtil.getDownloadPath(), size);
		PBLog.i(TAG, "finish fetch total size:" + size);
		boolean isSelfUpdate = false;
		if(size != 0 && hasEnoughSpace) {
			PBLog.i(TAG, "handleGetPackageSizeFinished --- count : " + getDownloadingTasksCount());
			ArchiveMonitorApkDownload download = getDownloadTaskByUrl(url);
			
			if (getDownloadingTasksCount() < MAX_THREAD_POOL) {
				mSizeMap.put(url, size);
				if(download != null) {
					download.setStatus(1);
					download.setTotalSize(size);
				}else {
					// A missing task is treated as this app's own update, so no list refresh is
					// sent.
					isSelfUpdate = true;
				}
				if (!isSelfUpdate) {
					sendBroadCast();					
				}				
	
				String pkg = "";
	
				if (download != null) {
					pkg = download.getPackageName();
				}
	
				downloadSections(url, size, pkg);
			} else {
			    if(!isSelfUpdate) {
			        sendBroadCast();
			    }
			}
		} else {
			if (!hasEnoughSpace) {
				Toast.makeText(
						mContext,
						ArchiveMonitorUtil.isCountryCodeChina() ? "存储空间不足" : "No more space",
						Toast.LENGTH_SHORT).show();
			}
			updateDownloadList(ArchiveMonitorUtil.getDownloadPath() + File.separator
					+ Uri.decode(Uri.parse(url).getLastPathSegment()));
			ArchiveMonitorApkDownload download = getDownloadTaskByUrl(url);
			if(download != null) {
				PBLog.e(TAG,"handleGetPackageSizeFinished---set DOWNLOAD_STATUS_EXCEPTION");
				// A zero size keeps the task in status 2; a space failure removes it from the
				// list, and its status broadcast reports 0.
				if(size == 0){
					download.setStatus(2);
				}else {
					mDownloadTasks.remove(download);
				}
				if(!download.getPackageName().equals(mContext.getPackageName())){	
					sendBroadCast();
					sendUpdateDownloadStatusBroadcast(mContext, 0, download.getPackageName(), size == 0 ? 2 : 0);
					return;
				}
			}
			
			String pkg = "";
			
			if (download != null) {
				pkg = download.getPackageName();
			}

			sendBroadCast();
            if(size == 0) {
				sendExceptionBroadcast(mContext,  pkg, "unable_get_size");
            } else {
				sendExceptionBroadcast(mContext, pkg, "no_space");
            }
		}
	}

	/**
	 * Counts tasks in status 1, leaving out this app's own package, as the measure compared with
	 * MAX_THREAD_POOL.
	 */
	private int getDownloadingTasksCount() {
		int count = 0;
		
		if(mDownloadTasks != null) {
    		for (ArchiveMonitorApkDownload download : mDownloadTasks) {
    			if (download.getStatus() == 1
    					&& !mContext.getPackageName().equals(download.getPackageName())) {
    				count++;
    			}
    		}
		}
		return count;
	}
	
	private void updateDownloadStatus(String filename, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		ArchiveMonitorDownloadDatabase.getInstance(mContext).update(
				"config", values, "filename=?", new String[] { filename });
	}
	
	/**
	 * Resets every section of the url to 0 bytes and status 0.
	 */
	private void updateSubConfigStatus(String url) {
		ContentValues values = new ContentValues();
		values.put("downloaded", 0);
		values.put("status", 0);
		ArchiveMonitorDownloadDatabase.getInstance(mContext).update(
                "subConfig", values, "apkurl=?", new String[] { url });
	}

	/**
	 * Sums the bytes of live runners, removing runners in status 3 after reading them. A section
	 * with no runner counts as fully done at its share of the stored size; for total 1001, that is
	 * 500 for section 0 and 501 for section 1. Progress is truncated, e.g. 750 of 1001 gives 74.
	 */
	private void updateNotificationProgress(String url) {

		int currentSize = 0;
		int realReceived = 0;
		for(int i = 0; i < MAX_SUBTHREAD_NUMBER; i++){
			if(mDownloadThreadMap != null && mDownloadThreadMap.containsKey(url + "_" + i)) {
				currentSize += mDownloadThreadMap.get(url + "_" + i).getSize();
				realReceived += mDownloadThreadMap.get(url + "_" + i).getRealReceived();
				if(mDownloadThreadMap.get(url + "_" + i) != null && mDownloadThreadMap.get(url + "_" + i).getDownloadStatus() == 3) {
					mDownloadThreadMap.remove(url + "_" + i);
				}
			}else if(mSizeMap != null && mSizeMap.get(url) != null) {
				int sectionSize;
				if(i == MAX_SUBTHREAD_NUMBER - 1) {
					sectionSize = mSizeMap.get(url) / MAX_SUBTHREAD_NUMBER + mSizeMap.get(url) % MAX_SUBTHREAD_NUMBER;
				}else {
					sectionSize = mSizeMap.get(url) / MAX_SUBTHREAD_NUMBER;
				}
				currentSize += sectionSize;
			}
		}
		

		long total = 0L;
		if(mSizeMap != null && mSizeMap.get(url) != null) {
			total = mSizeMap.get(url);
		}
		// Without a stored size there is no denominator, so no progress is computed.
		if(total == 0L) return;
		
		int progress = (int) ((double)currentSize / total * 100);
			
		ArchiveMonitorApkDownload download = getDownloadTaskByUrl(url);
		
		if(download != null) {
			// Paused tasks keep their last progress and rate, but their total and range below are
			// still updated.
			if(download.getStatus() != 4) {
				download.setUIProgress(progress);

				long timeSection =
						(System.currentTimeMillis() - download
								.getDownloadStartTime()) / 1000L;					
				PBLog.w(TAG, "progress : " + progress + ", currentSize : " + currentSize + ", total : " + total +", realReceived: " + realReceived + ", timeSection : " + timeSection);

                double downloadRate = 0f;
                String suffix = "K/s";

				if (timeSection > 0L) {
                    // Rate is received bytes / 1000 / seconds in K/s, switched to M/s above 1000,
                    // and cut to one decimal. For example, 3,000,000 bytes over 2 s gives 1500.0
                    // K/s, which becomes 1.5 and is shown as "1.5M/s".
                    downloadRate = realReceived / 1000.0 / timeSection;
                    if(downloadRate > 1000) {
                        downloadRate /= 1000;
                        suffix = "M/s";
                    }
                    download.setRate(String.valueOf(downloadRate)
							.substring(0, String.valueOf(downloadRate).indexOf(".") + 2) + suffix);
					download.setDownloadRate(String.valueOf(downloadRate)
							.substring(0, String.valueOf(downloadRate).indexOf(".") + 2) + suffix);
				}
			}


			download.setTotalSize(total);							
			download.setRange(currentSize);

			// Reaching 100 marks the task status 3 here, before handleDownloadFinished checks the
			// archive.
			if(progress == 100) {
				download.setUIProgress(progress);
				download.setStatus(3);
				sendSuccessBroadCast();
			}
		}
	}

	
	private void sendSuccessBroadCast() {
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE_DOWNLOAD_STATUS_UPDATE);
		mContext.sendBroadcast(intent);
	}

    /**
     * Stamps the start time that updateNotificationProgress uses for the rate; returns true when
     * no task matches, which callers treat as a self-update.
     */
    private boolean initStartDownloadTime(String url) {
		boolean isSelfUpdate = false;
        ArchiveMonitorApkDownload download = getDownloadTaskByUrl(url);
        if (download != null) {
            download.setDownloadStartTime(System.currentTimeMillis());
            isSelfUpdate = false;
        } else {
			isSelfUpdate = true;
		}
		return isSelfUpdate;
    }


	/**
	 * The status of a listed task wins. Otherwise an installed package gives 6 when its version is
	 * below versionCode and 5 when not, and anything else gives 0.
	 */
	public int getDownloadStatus(String url, String packageName, int versionCode) {
		ArchiveMonitorApkDownload task = getDownloadTaskByUrl(url);
		int status = 0;
		if (task != null) {
			status = task.getStatus();
		} else if (isInstalled(packageName)) {
			if(isNeeUpdate(packageName, versionCode)) {
				status = 6;
			} else {
				status = 5;
			}
		}
		return status;
	}

	private boolean isInstalled(String packageName) {
        boolean isInstalled = false;
        PackageInfo pi = null;
        try {
            pi = mPm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (pi != null) {
            isInstalled = true;
        }
        return isInstalled;
    }

	/**
	 * Strict comparison: installed version 10 against 11 gives true, and 11 against 11 gives
	 * false; a missing package gives false.
	 */
	private boolean isNeeUpdate(String packageName, int vCode) {
        boolean isNeedUpdate = false;
        try {
            PBLog.d("Before query packageName:" + packageName);
            PackageInfo	installedAppPkgInfo = mPm.getPackageInfo(packageName, 0);
            PBLog.d("installedAppPkgInfo:" + (installedAppPkgInfo==null?"":installedAppPkgInfo));
            if (installedAppPkgInfo != null) {
                isNeedUpdate = installedAppPkgInfo.versionCode < vCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        	PBLog.d("Package:" + packageName + " not found.");
        }
        return isNeedUpdate;
    }

	/**
	 * Completed means the database status for the package is 3.
	 */
	public boolean isDownloadCompleted(String packageName) {
		int status = ArchiveMonitorDownloadDatabase.getInstance(mContext).queryStatus(packageName);
		return 3 == status;
	}

	public String queryFilePath(String packageName) {
		return ArchiveMonitorDownloadDatabase.getInstance(mContext).queryFileName(packageName);
	}

}
