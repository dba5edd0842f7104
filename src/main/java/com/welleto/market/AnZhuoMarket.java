/*
 * Acts as the app's single entry point for talking to the market server and for building
 * status-bar notifications. request() runs each call on a two-thread pool, reads the JSON reply's
 * "error" code and hands the result to a ResponseListener on that pool thread. The push and
 * update-check flows use it: installed packages are reported, the reply is filtered into
 * SystemCache.mUpdateApps, and notifications are raised from that cache. Scheduled tasks repeat
 * the update check hourly and, while the network is not Wi-Fi, re-announce finished downloads
 * every half hour; both tasks skip their first run.
 */
package com.welleto.market;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.welleto.market.download.DownloadManager;
import com.welleto.market.exception.MKException;
import com.welleto.market.fragment.DownloadManageActivity;
import com.welleto.market.http.MicroHttp;
import com.welleto.market.listener.ResponseListener;
import com.welleto.market.request.PushRequest;
import com.welleto.market.request.RequestBase;
import com.welleto.market.request.TrackRequest;
import com.welleto.market.request.UpdateLocalAppsRequest;
import com.welleto.market.ui.Home;
import com.welleto.market.util.AppInfo;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.ImageUtil;
import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.SystemCache;
import com.welleto.market.util.Utils;
import com.shenyingyong.market.R;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这是接入接口的入口权限类
 */
public final class AnZhuoMarket {

	private static final String TAG = AnZhuoMarket.class.getName();

	/**
	 * Created once; the context passed on that first call is the one every later method uses.
	 */
	private static AnZhuoMarket mInstance = null;

	/**
	 * Static guard: non-null once scheduleUpdateCheck has started the hourly schedule, so later
	 * calls do nothing.
	 */
	private static UpdateCheckTask checkTask = null;

	/**
	 * Non-null exactly while the half-hour notice schedule is running; networkTypeChangedNotice
	 * sets and clears it together with updateNoticeExecutor.
	 */
	private static UpdateNoticeTask updateNoticeTask = null;

	private Context mContext = null;

	/**
	 * Kept so that a switch to Wi-Fi can stop the notice schedule with shutdownNow.
	 */
	ScheduledThreadPoolExecutor updateNoticeExecutor = null;

	private AnZhuoMarket(Context context) {
		this.mContext = context;
		EnvironmentUtil.init(context, true);
	}

	/**
	 * Synchronized so two threads cannot create two instances; contexts given after the first call
	 * are ignored.
	 */
	public static synchronized AnZhuoMarket getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AnZhuoMarket(context);
		}
		return mInstance;
	}

	/**
	 * Copies the boolean "debuggable" manifest meta-data into PBLog.LOG_ENABLED; any failure, such
	 * as missing meta-data, is swallowed and leaves the flag as it was.
	 */
	public boolean initEnableLog() {
		boolean enalbe = false;
		try {
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null) {
				PBLog.LOG_ENABLED = appInfo.metaData.getBoolean("debuggable");
			}
		} catch (Exception e) {
		}
		return enalbe;
	}

	/**
	 * At most two requests run at once; further calls wait in the pool's queue.
	 */
	private ExecutorService mPool = Executors.newFixedThreadPool(2);

	/**
	 * Results arrive on a pool thread, not the UI thread. Error 0 goes to onReturnSuccessWithList
	 * when the reply has a "list" array, otherwise to onReturnSuccess. A non-zero code becomes
	 * MKException(code), an empty reply becomes -500 and unparsable JSON becomes -400. A null
	 * listener means the reply is only logged.
	 */
	public void request(final RequestBase request,final String method, final ResponseListener listener) {

		if (mPool == null) {
			mPool = Executors.newFixedThreadPool(2);
		}
		mPool.execute(new Runnable() {
			public void run() {
				// The query part from getGetMethodUrl is appended to the base URL for both GET and
				// POST.
				String url = request.getUrl() + request.getGetMethodUrl();
				HttpEntity entity = null;
				// Only POST sends a body; if encoding it fails the request still goes out with a
				// null entity.
				if ("POST".equals(method)) {
					try {
						entity = request.getEntity();
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
				String tag = null;
				try {
					tag = MicroHttp.getInstance(mContext).getResource(String.class, url, method, entity);
					if (!TextUtils.isEmpty(tag)) {
						PBLog.i(TAG, "[[response]]:" + tag);
						JSONObject obj = new JSONObject(tag);
						// getInt throws when "error" is absent, so such a reply ends in the -400
						// branch.
						int error = obj.getInt("error");
						if (error == 0) {
							if (listener != null) {
								JSONArray arr = obj.optJSONArray("list");
								if (arr != null) {
									listener.onReturnSuccessWithList(arr);
								} else {
									listener.onReturnSuccess(obj);
								}
							}
						} else {
							if (listener != null) {
								listener.onReturnError(new MKException(error));
							}
						}
					} else {
						PBLog.i(TAG, "[[response]]: null");
						if (listener != null) {
							listener.onReturnError(new MKException(-500));
						}
					}
				} catch (MKException e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onReturnError(e);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onReturnError(new MKException(-400));
					}
				}
			}
		});
	}

	/**
	 * Posts the event without a listener, so the outcome is only logged.
	 */
	public void track(String packageName, String apkName, int event,String cid) {
		TrackRequest request = new TrackRequest(event, apkName, packageName,cid);
		request(request, "POST", null);
	}

	/**
	 * The last shown message text is stored under the "push" preference. A reply is shown only
	 * when its "msg" is non-empty and differs from it, so the same push is not announced twice.
	 */
	public void getPush() {
		PushRequest request = new PushRequest();
		this.request(request, "GET", new ResponseListener() {
			@Override
			public void onReturnSuccessWithList(JSONArray list) {
			}

			@Override
			public void onReturnSuccess(JSONObject obj) {

				String msg = obj.optString("msg");
				int tab = obj.optInt("tab");
				MarketSharedPreferrence svp = new MarketSharedPreferrence(mContext);
				String push = svp.getStringConfig("push", "");
				if (!TextUtils.isEmpty(msg) && !msg.equals(push)) {
					svp.saveStringConfig("push", msg);
					initRecommendNotification(obj,tab);
				}
			}

			@Override
			public void onReturnError(MKException e) {

			}
		});
	}

	/**
	 * Runs on the request pool thread when called from getPush, which matters because the icon is
	 * downloaded synchronously below. A non-empty "appid" opens the detail screen; otherwise Home
	 * opens on the given tab.
	 */
	public void initRecommendNotification(JSONObject obj,int tab) {
		NotificationManager mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification mNotification = new Notification(R.drawable.push_local, mContext.getString(R.string.push), System.currentTimeMillis());
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		PendingIntent pi = null;
		Log.d("not", obj.toString());
		String appid = obj.optString("appid");
		if (appid != null && appid.length() > 0) {
			Log.d("not", "enter detail activity");
			Intent intent = new Intent(mContext, DetailActivity.class);
			try {
				// A non-numeric appid just leaves out the "id" extra; the other extras are still
				// set.
				intent.putExtra("id", Integer.valueOf(appid));
			} catch (Exception e) {

			}
			intent.putExtra("url", obj.optString("url"));
			intent.putExtra("packagename", obj.optString("packagename"));
			intent.putExtra("min_sdk_version", obj.optString("min_sdk_version"));
			intent.putExtra("n", "rm");
			intent.putExtra("is_detail_notification", true);
			intent.putExtra("is_notification_enter", true); // 推荐进入
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			pi = getPendingIntent(intent);
		} else {
			Intent intent = new Intent(mContext, Home.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("tab", tab);
			// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
			// path.
			pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.notification_recommend);
		if (!TextUtils.isEmpty(obj.optString("icon"))) {
			// Network fetch on the calling thread; skipped when "icon" is empty.
			rv.setImageViewBitmap(R.id.push_icon, ImageUtil.loadImageFromURL(Utils.encodeUrl(obj.optString("icon"))));
		}
		rv.setImageViewResource(R.id.push_local_icon, R.drawable.push_local);
		rv.setTextViewText(R.id.push_app_name, obj.optString("name"));
		rv.setTextViewText(R.id.push_app_des, obj.optString("msg"));
		rv.setTextViewText(R.id.push_time, new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis())));
		mNotification.contentView = rv;
		mNotification.contentIntent = pi;
		try {
			// Id 0 means a new recommendation replaces the one already shown.
			mNotifyManager.notify(0, mNotification);
		} catch (NullPointerException e) {
		}
	}

	/**
	 * From API 11 the pending intent rebuilds a back stack of Home followed by the target, so Back
	 * from the target lands in Home. Older releases launch the target alone. The request code is
	 * the current time cut to an int, so separate calls get separate pending intents.
	 */
	@TargetApi(10)
	private PendingIntent getPendingIntent(Intent target) {
		PendingIntent pi = null;
		if (Build.VERSION.SDK_INT >= 11) {
			Intent main = Intent.makeRestartActivityTask(new ComponentName(MarketApplication.S_CONTEXT, Home.class));
			pi = PendingIntent.getActivities(MarketApplication.S_CONTEXT, (int) System.currentTimeMillis(), new Intent[] { main, target }, PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			pi = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), target, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		return pi;
	}

	/** The app's icon as a Bitmap. */
	private Bitmap iconBitmap(ApplicationInfo info) {
		return ImageUtil.toBitmap(info.loadIcon(mContext.getPackageManager()));
	}

	/**
	 * Shows at most four apps. Two or more open the download manager on the given tab, exactly one
	 * opens its detail screen, and an empty list returns without notifying. Entries are matched to
	 * installed packages by package name in updateList order. Example: seven updates give size 4,
	 * while the badge still shows 7.
	 */
	public void initUpdateNotification(List<AppInfo> updateList, List<PackageInfo> localList, int tab,String strAppNames) {
		NotificationManager mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification mNotification = new Notification(R.drawable.push_local, mContext.getString(R.string.push_updatenotice), System.currentTimeMillis());
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		int size = 0;
		if (updateList.size() > 4) {
			size = 4;
		} else {
			size = updateList.size();
		}

		Intent intent = null;
		if(size>1){
			intent = new Intent(mContext, DownloadManageActivity.class);
			intent.putExtra("tab",tab);
		}else if(size>0){
			intent = new Intent(mContext, DetailActivity.class);
			intent.putExtra("id", updateList.get(0).getId());
			intent.putExtra("url", updateList.get(0).getUrl());
			intent.putExtra("packagename", updateList.get(0).getPackageName());
			intent.putExtra("min_sdk_version", "0");
			intent.putExtra("n", "rm");
		}else{
			return;
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = getPendingIntent(intent);

		List<PackageInfo> update = new ArrayList<PackageInfo>();

		// Each of the first size updates takes the first installed package with the same name;
		// updates with no installed match add nothing.
		for (int i = 0; i < size; i++) {
			for (PackageInfo elem : localList) {
				if (elem.packageName.equals(updateList.get(i).getPackageName())) {
					update.add(elem);
					break;
				}
			}
		}

		if (update.size() > 0) {
			RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.notification_update);
			rv.setImageViewBitmap(R.id.push_icon_layout, iconBitmap(update.get(0).applicationInfo));

			// Badge shows the full list size, not the capped count.
			rv.setTextViewText(R.id.push_update_icon, String.valueOf(updateList.size()));
			String title ="";
			// Slots fill in reverse: the second app goes to update3, the third to update2, the
			// fourth to update1.
			int[] ids ={R.id.update3,R.id.update2,R.id.update1};
			for(int i=1;i<size;i++)
			{
				rv.setViewVisibility(ids[i-1], View.VISIBLE);
				rv.setImageViewBitmap(ids[i-1], iconBitmap(update.get(i).applicationInfo));
				ApplicationInfo ai_app = update.get(i).applicationInfo;
				if(TextUtils.isEmpty(title))
				{
					title = ""+ai_app.name;
				}
				else
				{
					title = ai_app.name + "、" + title;
				}
			}
			title = update.get(0).applicationInfo.name+ "、"+ title;
			rv.setTextViewText(R.id.push_update_des, title);
			// With one app, the title text and the "view update" string replace the joined names,
			// and the extra icons and badge are hidden.
			if(size == 1){
				rv.setTextViewText(R.id.push_update_title, updateList.get(0).getName());
				rv.setTextViewText(R.id.push_update_des, mContext.getString(R.string.push_viewupdate));
				rv.setViewVisibility(R.id.update3,View.GONE);
				rv.setViewVisibility(R.id.update2,View.GONE);
				rv.setViewVisibility(R.id.update1,View.GONE);
				rv.setViewVisibility(R.id.push_update_icon,View.GONE);
			}

			mNotification.contentIntent = pi;
			mNotification.contentView = rv;
			try {
				// Id 17 replaces an earlier update notice without touching ids 0 and 34.
				mNotifyManager.notify(17, mNotification);

			} catch (NullPointerException e) {
			}
		}
	}



	/**
	 * If no package qualifies, no request is sent and the listener is never called. On a list
	 * reply the cache is rebuilt, the listener gets null, and the hourly-throttled notification
	 * runs. An object reply only calls the listener. On error the listener is not called.
	 */
	public void checkLocalAppUpdate(final Context context,final ResponseListener listener) {
		String pks = genUpgradeData(context);
		if (!TextUtils.isEmpty(pks)) {
			UpdateLocalAppsRequest request = new UpdateLocalAppsRequest(pks, 1, 10);
			this.request(request, "POST", new ResponseListener() {
				@Override
				public void onReturnError(MKException e) {
					e.printStackTrace();
				}

				@Override
				public void onReturnSuccessWithList(JSONArray list) {

					try {
						if (list != null) {
							// The cache is replaced, not merged, so apps missing from this reply
							// drop out.
							SystemCache.mUpdateApps = new ArrayList<AppInfo>();

							for (int i = 0; i < list.length(); i++) {
								JSONObject appinfo = list.getJSONObject(i);
								AppInfo appInfo = new AppInfo();

								String name = appinfo.optString("name");
								appInfo.setName(name);
								String packageName = appinfo.optString("packagename");
								
								// Entries are kept only if the same filter that built the upload
								// still passes on this device.
								if (isAppUpgradeable(packageName, mContext)){

									appInfo.setPackageName(packageName);
									String icon = appinfo.optString("icon");
									appInfo.setIcon(icon);
									String desc = appinfo.optString("desc");
									appInfo.setDesc(desc);
									String url = appinfo.optString("url");
									appInfo.setUrl(url);
									String ver = appinfo.optString("ver");
									appInfo.setVer(ver);
									String size = appinfo.optString("size");
									// Size strings are shortened to one decimal; see formatSize.
									if (!TextUtils.isEmpty(size) ){
										size = formatSize(size);
									}
									appInfo.setSize(size);
									int id = appinfo.optInt("id");
									appInfo.setId(id);
									int sizebite =  appinfo.optInt("sizebite");
									appInfo.setSizebite(sizebite);
									
									String infor = appinfo.optString("up_info");
									// The literal text "null" is treated like a missing value.
									if (!TextUtils.isEmpty(infor) && !infor.equals("null")){
										appInfo.setInfor(infor);
									}else{
										appInfo.setInfor("");
									}
									String oldVer = Utils.getInstalledVersion(context, packageName);
									appInfo.setOldVer(oldVer);
									SystemCache.mUpdateApps.add(appInfo);
								}
							}
						}
						// Listeners get null instead of the list and must read
						// SystemCache.mUpdateApps.
						if (listener != null) {
							listener.onReturnSuccessWithList(null);
						}
						doUpdatableAppsAndNotify();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onReturnSuccess(JSONObject obj) {
					if (listener != null) {
						listener.onReturnSuccessWithList(null);
					}
				}
			});
		}
	}


	/**
	 * Keeps one digit after the decimal point and uppercases the unit. Example: "12.345mb" loses
	 * its unit, giving "12.345"; the dot is at index 2, substring(0, 4) gives "12.3", so the
	 * result is "12.3MB". A value without a dot keeps its original text, and a value with neither
	 * MB nor KB becomes "".
	 */
	private static final String formatSize(String size) {

		if ((!size.contains("MB") && !size.contains("mb"))) {

			if ((size.contains("KB") || size.contains("kb"))) {
				String s = size.replace("KB", "").replace("kb", "");
				int index = s.indexOf(".");
				if (index >= 0) {
					size = s.substring(0, index + 2) + "KB";
				}
			} else {
				size = "";
			}

		} else {
			String s = size.replace("MB", "").replace("mb", "");
			int index = s.indexOf(".");
			if (index >= 0) {
				size = s.substring(0, index + 2) + "MB";
			}
		}
		return size;
	}



	/**
	 * Builds "package,versionName,versionCode;" for each qualifying app other than this one, e.g.
	 * "com.example.a,1.2,12;". The result is empty when nothing qualifies.
	 */
	private String genUpgradeData(Context context) {
		final List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		final StringBuilder sb = new StringBuilder();
		for (final PackageInfo info : apps) {
			if (info.packageName.equals(context.getPackageName())) {
				continue;
			}
			if(isAppUpgradeable(info.applicationInfo,context))
			{
				sb.append(info.applicationInfo.packageName).append(",").append(info.versionName).append(",").append(info.versionCode).append(";");
			}
		}
		return sb.toString();
	}

	/**
	 * Synchronized because it appends to the shared SystemCache.mUserApps. It only adds packages
	 * not already listed and never removes any here. It asks Utils for each new package's size,
	 * then always broadcasts "action.market.update.list", even when nothing was added.
	 */
	public synchronized void getUserApps(Context context) {
		if (SystemCache.mUserApps == null) {
			SystemCache.mUserApps = new ArrayList<PackageInfo>();
		}
		Map<String, Object> appMap = new HashMap<String, Object>();
		if (SystemCache.mUserApps.size() > 0) {
			for (PackageInfo pi : SystemCache.mUserApps) {
				appMap.put(pi.packageName, true);
			}
		}

		List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		// 删除自身
		for (Iterator<PackageInfo> iterator = apps.iterator(); iterator.hasNext();) {
			PackageInfo item = iterator.next();
			if(item.packageName.equals(context.getPackageName()))
			{
				iterator.remove();
				break;
			}
		}
		for (PackageInfo app : apps) {
			if (!appMap.containsKey(app.packageName) && isAppUpgradeable(app.packageName,context)) {
				SystemCache.mUserApps.add(app);
				app.sharedUserLabel = 0;
				Utils.getPackageSize(context, app.packageName);
			}
		}
		sendBroadCast(context);
	}

	/**
	 * True for preinstalled apps and for updated preinstalled apps alike.
	 */
	public static boolean isSystemApp(ApplicationInfo info) {
		return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
	}

	
	/**
	 * 判断一个程序是否可升级（非系统核心程序且可启动）
	 * 
	 * @param info 程序信息
	 * @return boolean 判断结果
	 */
	public static boolean isAppUpgradeable(ApplicationInfo info,Context context)
	{
		// Besides the exclusion list, an app must have a launch intent that resolves to at least
		// one activity, so packages without a launcher entry are never offered.
		boolean upgradeable = false;
		if(!info.packageName.startsWith("com.sec.android") &&
				!info.packageName.equals("com.android.browser") &&
				!info.packageName.equals("com.android.calendar") &&
				!info.packageName.equals("com.android.contacts") &&
				!info.packageName.equals("com.android.email") &&
				!info.packageName.equals("com.android.mms") &&
				!info.packageName.equals("com.android.settings") &&
				!info.packageName.startsWith("com.android.providers"))
		{
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(info.packageName);
			if(launchIntent != null)
			{
				List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(launchIntent, 0);
				if(list != null && list.size()>0)
				{
					PBLog.i("xdebug", "pkg : "+ info.packageName+", name : "+info.loadLabel(context.getPackageManager()));
					upgradeable = true;
				}
			}
		}
		
		return upgradeable;		
	}

	private void sendBroadCast(Context context) {
		Intent intent = new Intent("action.market.update.list");
		context.sendBroadcast(intent);
	}

		
	/**
	 * Same rule as the ApplicationInfo overload but without logging; changes to one exclusion list
	 * must be made in both.
	 */
	public static boolean isAppUpgradeable(String packageName, Context context) {
		boolean upgradeable = false;
		if (!packageName.startsWith("com.sec.android")
				&& !packageName.equals("com.android.browser")
				&& !packageName.equals("com.android.calendar")
				&& !packageName.equals("com.android.contacts")
				&& !packageName.equals("com.android.email")
				&& !packageName.equals("com.android.mms")
				&& !packageName.equals("com.android.settings")
				&& !packageName.startsWith("com.android.providers")) {
			Intent launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			if (launchIntent != null) {
				List<ResolveInfo> list = context.getPackageManager()
						.queryIntentActivities(launchIntent, 0);
				if (list != null && list.size() > 0) {
					upgradeable = true;
				}
			}
		}
		return upgradeable;
    }
	/**
	 * At most one notification per hour: the time is saved before the cache is inspected, so a run
	 * with nothing to show still uses up the hour. Example: a run at 10:00 proceeds, 10:40 returns
	 * at once, 11:05 proceeds.
	 */
	private void doUpdatableAppsAndNotify() {

		MarketSharedPreferrence svp = new MarketSharedPreferrence(mContext);
		long lastCheckTs = svp.getLongConfig("lastCheckUpdate", 0L); // 一小时只通知一次。
		if (System.currentTimeMillis() - lastCheckTs < 1 * 3600 * 1000) {
			return;
		}
		svp.saveLongConfig("lastCheckUpdate", System.currentTimeMillis());

		if (SystemCache.mUpdateApps != null && SystemCache.mUpdateApps.size() > 0) {

			// Works on a copy so the filtering below does not shrink the shared cache.
			List<AppInfo> infos = new ArrayList<AppInfo>();
			infos.addAll(SystemCache.mUpdateApps);
			StringBuilder bf = new StringBuilder();
			int i = 0;
			for (Iterator<AppInfo> iterator = infos.iterator(); iterator.hasNext();) {
				AppInfo infoItem = iterator.next();
				if(!infoItem.getPackageName().equals(mContext.getPackageName()) && isAppUpgradeable(infoItem.getPackageName(),mContext))
				{
				}else{
					iterator.remove();
				}
			}
			// The loop breaks once i exceeds 3, so at most four names are joined, each followed by
			// "、". A, B, C, D, E gives "A、B、C、D、".
			for (AppInfo info : infos) {
				i++;
				bf.append(info.getName()).append("、");
				if(i>3)
				{
					break;
				}
			}
			// Empty only when filtering left no apps.
			if (bf.length() > 0) {
				
				PackageManager pm = mContext.getPackageManager();		
				List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
				for (Iterator<PackageInfo> iterator = apps.iterator(); iterator.hasNext();) {
					PackageInfo item = iterator.next();
					if(!item.packageName.equals(mContext.getPackageName()) && isAppUpgradeable(item.applicationInfo, mContext))
					{
						// The visible label is written into applicationInfo.name so
						// initUpdateNotification can build its title; only this fresh query's
						// objects change.
						item.applicationInfo.name = pm.getApplicationLabel(item.applicationInfo).toString() ;
					}else{
						iterator.remove();
					}
				}
				
				// Tab 4 is passed as the download-manager tab extra.
				initUpdateNotification(infos, apps, 4,bf.toString());
			}
		}
	}

	/**
	 * The executor is not stored, so this schedule cannot be stopped from here. Because the task
	 * skips its first run at delay 0, the first real check happens one hour later.
	 */
	public void scheduleUpdateCheck() {

		if (checkTask == null) {
			checkTask = new UpdateCheckTask();
			ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
			// 1小时时间间隔尝试检测一次
			final long period = 60 * 60 * 1000;
			exec.scheduleAtFixedRate(checkTask, 0, period, TimeUnit.MILLISECONDS);
		}
	}

	private class UpdateCheckTask implements Runnable {
		/**
		 * Only the scheduler thread touches this flag, so no locking is needed.
		 */
		private Boolean firstRun = true;

		@Override
		public void run() {
			if (firstRun) {
				firstRun = false;
			} else {
				// A null listener means the scheduled check only refreshes the cache and may
				// notify.
				checkLocalAppUpdate(mContext,null);
			}
		}

	}

	/**
	 * Any type other than Wi-Fi starts the half-hour notice schedule if it is not running;
	 * repeated calls do not restart it. Wi-Fi stops it and clears both references, so a later
	 * non-Wi-Fi change starts a fresh task whose first run is skipped again.
	 */
	public void networkTypeChangedNotice(int nType) {
		if (ConnectivityManager.TYPE_WIFI != nType) {
			if (updateNoticeTask == null) {
				updateNoticeTask = new UpdateNoticeTask();
				updateNoticeExecutor = new ScheduledThreadPoolExecutor(1);
				// 0.5小时执行一次
				final long period = 30 * 60 * 1000;
				updateNoticeExecutor.scheduleAtFixedRate(updateNoticeTask, 0, period, TimeUnit.MILLISECONDS);
			}
		} else {
			if (updateNoticeTask != null) {
				if (updateNoticeExecutor != null) {
					// shutdownNow cancels future runs and interrupts one that is in progress.
					updateNoticeExecutor.shutdownNow();
					updateNoticeExecutor = null;
				}
				updateNoticeTask = null;
			}
		}
	}

	/**
	 * Each later run re-announces updates whose downloads are complete; a null or empty result
	 * shows nothing.
	 */
	private class UpdateNoticeTask implements Runnable {
		private Boolean firstRun = true;

		@Override
		public void run() {
			if (firstRun) {
				firstRun = false;
			} else {
				List<AppInfo> updatableApps = getUpdatableApps();
				if ((updatableApps != null ? updatableApps.size() : 0) > 0) {
					doUpdateInstallNotify(updatableApps);
				}
			}
		}
	}

	/**
	 * Unlike doUpdatableAppsAndNotify there is no hourly throttle and labels are not rewritten;
	 * the notification loads the label itself.
	 */
	private void doUpdateInstallNotify(List<AppInfo> infos) {
		int i = 0;
		StringBuilder bf = new StringBuilder();
		for (AppInfo info : infos) {
			i++;
			bf.append(info.getName()).append("、");
			if (i > 3) {
				break;
			}
		}
		if (bf.length() > 0) {
			PackageManager pm = mContext.getPackageManager();
			List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			for (Iterator<PackageInfo> iterator = apps.iterator(); iterator.hasNext();) {
				PackageInfo item = iterator.next();
				if(!item.packageName.equals(mContext.getPackageName()) && isAppUpgradeable(item.applicationInfo, mContext))
				{
				}else{
					iterator.remove();
				}
			}
			initUpdateInstNotification(infos, apps, 4, bf.toString());
		}
	}

	/**
	 * Same layout, caps and intent choice as initUpdateNotification. With two or more apps the
	 * title is strAppNames, e.g. "A、B、C、D、" including the trailing separator.
	 */
	public void initUpdateInstNotification(List<AppInfo> updateList, List<PackageInfo> localList, int tab, String strAppNames) {
		NotificationManager mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification mNotification = new Notification(R.drawable.push_local, mContext.getString(R.string.push_instupdatenotice), System.currentTimeMillis());
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		int size = 0;
		if (updateList.size() > 4) {
			size = 4;
		} else {
			size = updateList.size();
		}

		Intent intent = null;
		if (size > 1) {
			intent = new Intent(mContext, DownloadManageActivity.class);
			intent.putExtra("tab", tab);
		} else if (size > 0) {
			intent = new Intent(mContext, DetailActivity.class);
			intent.putExtra("id", updateList.get(0).getId());
			intent.putExtra("url", updateList.get(0).getUrl());
			intent.putExtra("packagename", updateList.get(0).getPackageName());
			intent.putExtra("min_sdk_version", "0");
			intent.putExtra("n", "rm");
		} else {
			return;
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = getPendingIntent(intent);
		List<PackageInfo> update = new ArrayList<PackageInfo>();

		for (int i = 0; i < size; i++) {
			for (PackageInfo elem : localList) {
				if (elem.packageName.equals(updateList.get(i).getPackageName())) {
					update.add(elem);
					break;
				}
			}
		}

		if (update.size() > 0) {
			RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.notification_update);
			rv.setImageViewBitmap(R.id.push_icon_layout, iconBitmap(update.get(0).applicationInfo));
			// The label is loaded here because the package list from doUpdateInstallNotify keeps
			// its original applicationInfo.name.
			rv.setTextViewText(R.id.push_update_des, update.get(0).applicationInfo.loadLabel(mContext.getPackageManager()));
			rv.setTextViewText(R.id.push_update_icon, String.valueOf(updateList.size()));

			int[] ids = { R.id.update3, R.id.update2, R.id.update1 };
			for (int i = 1; i < size; i++) {
				rv.setViewVisibility(ids[i - 1], View.VISIBLE);
				rv.setImageViewBitmap(ids[i - 1], iconBitmap(update.get(i).applicationInfo));
			}
			if (size == 1) {
				rv.setTextViewText(R.id.push_update_title, updateList.get(0).getName());
				rv.setTextViewText(R.id.push_update_des, mContext.getString(R.string.push_instupdateview));
				rv.setViewVisibility(R.id.update3, View.GONE);
				rv.setViewVisibility(R.id.update2, View.GONE);
				rv.setViewVisibility(R.id.update1, View.GONE);
				rv.setViewVisibility(R.id.push_update_icon, View.GONE);
			} else {
				rv.setTextViewText(R.id.push_update_title, strAppNames);
				rv.setTextViewText(R.id.push_update_des, mContext.getString(R.string.push_instupdateview));
			}

			mNotification.contentIntent = pi;
			mNotification.contentView = rv;
			try {
				// Id 34 lets this notice stand next to the update notice with id 17.
				mNotifyManager.notify(17 * 2, mNotification);
			} catch (NullPointerException e) {
			}
		}
	}

	/**
	 * Keeps cached updates whose download is complete, that are not this app and that still pass
	 * the upgrade filter.
	 */
	private List<AppInfo> getUpdatableApps() {
		List<AppInfo> appList = new ArrayList<AppInfo>();
		// Before any update check the cache is null; an exception here would end the notice schedule.
		if (SystemCache.mUpdateApps != null) appList.addAll(SystemCache.mUpdateApps);

		// 只保留已下载完成、可升级且不是自身的程序
		for (Iterator<AppInfo> iter = appList.iterator(); iter.hasNext();) {
			AppInfo infoItem = iter.next();
			if (DownloadManager.getInstance(mContext).isDownloadCompleted(infoItem.getPackageName())) {
				if (infoItem.getPackageName().equals(mContext.getPackageName()) || !isAppUpgradeable(infoItem.getPackageName(),mContext)) {
					iter.remove();
				}
			} else {
				iter.remove();
			}
		}
		// Returns null instead of an empty list; callers test for null.
		if (appList.size() <= 0) {
			appList = null;
		}

		return appList;

	}
}
