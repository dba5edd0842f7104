/*
 * Reports download and install lifecycle events to the MobclickAgent and CocoData analytics
 * libraries and keeps per-package state in two private SharedPreferences files. The Enter_Path
 * file records whether a package's download started from a notification and whether its install is
 * an update; the sp_silent_install file flags packages installed silently. Events that depend on
 * the entry path send the same map twice to each library, once under Download_Record and once with
 * the path value as the event id. Callers store the entry path and update flag before the events;
 * onAppInstall and onSilentInstall then clear both, while onDownloadCancel clears only the entry
 * path.
 */
package com.welleto.market.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welleto.market.MarketApplication;
import com.cyledor.android.stats.CocoData;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class Track {
	private static final String TRACK_EVENT_KEY_DOWNLOAD = "Download_Record";
	private static final String TRACK_DOWNLOAD_TYPE = "type";
	private static final String TRACK_DOWNLOAD_PATH = "path";
	private static final String TRACK_DOWNLOAD_DISTRIBUTE = "distribute ";
	private static final String TRACK_DOWNLOAD_EXCEPTION_TYPE = "exception_type";

	private static final String DISTRIBUTE_FIRST = "distribute_first";
	private static final String DISTRIBUTE_SECOND = "distribute_second";
	/**
	 * Prefix for update-flag keys, which share the Enter_Path file with entry-path entries stored
	 * under the bare package name; com.example.app becomes UPDATE_com.example.app.
	 */
	private static final String SP_IS_UPDATE_KEY_PREFIX = "UPDATE";
	private static final String SP_NAME_SILENT_INSTALL = "sp_silent_install";
	private static final String SP_NAME_ENTER_PATH = "Enter_Path";

	private static final String EVENT_TYPE_DOWNLOAD_BEGIN = "download_begin";
	private static final String EVENT_TYPE_DOWNLOAD_FINISHED = "download_finished";
	private static final String EVENT_TYPE_PAUSE = "pause";
	private static final String EVENT_TYPE_RESUME = "resume";
	private static final String EVENT_TYPE_CACNEL = "cancel";
	private static final String EVENT_TYPE_INSTALL = "install";
	private static final String EVENT_TYPE_SILENT_INSTALL = "silent_install";
	private static final String EVENT_TYPE_EXCEPTION = "exception";

	private static final String PATH_NORMAL = "path_normal";
	private static final String PATH_NOTIFCATION = "path_notification";

	public static void track(int action, TrackInfo track) {
	}

	public static void onDownloadBegin(String packageName, boolean isUpdate) {
		String path = null;
		// An empty name or a package with no stored path counts as the normal path.
		if (Track.getEnterPath(packageName) == EnterPath.NOTIFICATION) {
			path = PATH_NOTIFCATION;
		} else {
			path = PATH_NORMAL;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(TRACK_DOWNLOAD_TYPE, EVENT_TYPE_DOWNLOAD_BEGIN);
		map.put(TRACK_DOWNLOAD_PATH, path);
		// Sent under the shared Download_Record id and again under the path value, so the same map
		// is also counted under each path's own id.
		MobclickAgent.onEvent(MarketApplication.S_CONTEXT,
				TRACK_EVENT_KEY_DOWNLOAD, map);
		CocoData.onEvent(MarketApplication.S_CONTEXT, TRACK_EVENT_KEY_DOWNLOAD,
				map);
		MobclickAgent.onEvent(MarketApplication.S_CONTEXT, path, map);
		CocoData.onEvent(MarketApplication.S_CONTEXT, path, map);
	}

	/**
	 * Reports the same way as onDownloadBegin with the finished type; stored state stays in place
	 * for the later install event.
	 */
	public static void onDownloadFinished(String packageName, boolean isUpdate) {
		String path = null;
		if (Track.getEnterPath(packageName) == EnterPath.NOTIFICATION) {
			path = PATH_NOTIFCATION;
		} else {
			path = PATH_NORMAL;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(TRACK_DOWNLOAD_TYPE, EVENT_TYPE_DOWNLOAD_FINISHED);
		map.put(TRACK_DOWNLOAD_PATH, path);
		MobclickAgent.onEvent(MarketApplication.S_CONTEXT,
				TRACK_EVENT_KEY_DOWNLOAD, map);
		CocoData.onEvent(MarketApplication.S_CONTEXT, TRACK_EVENT_KEY_DOWNLOAD,
				map);
		MobclickAgent.onEvent(MarketApplication.S_CONTEXT, path, map);
		CocoData.onEvent(MarketApplication.S_CONTEXT, path, map);
	}

	public static void onAppInstall(String packageName) {
		String path = null;
		if (Track.getEnterPath(packageName) == EnterPath.NOTIFICATION) {
			path = PATH_NOTIFCATION;
		} else {
			path = PATH_NORMAL;
		}
		// A stored update flag marks the install as distribute_second, otherwise distribute_first.
		String distribute = Track.isUpdate(packageName) ? DISTRIBUTE_SECOND
				: DISTRIBUTE_FIRST;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(TRACK_DOWNLOAD_TYPE, EVENT_TYPE_INSTALL);
		map.put(TRACK_DOWNLOAD_PATH, path);
		map.put(TRACK_DOWNLOAD_DISTRIBUTE, distribute);
		MobclickAgent.onEvent(MarketApplication.S_CONTEXT,
				TRACK_EVENT_KEY_DOWNLOAD, map);
		CocoData.onEvent(MarketApplication.S_CONTEXT, TRACK_EVENT_KEY_DOWNLOAD,
				map);
		MobclickAgent.onEvent(MarketApplication.S_CONTEXT, path, map);
		CocoData.onEvent(MarketApplication.S_CONTEXT, path, map);
		// Both records are removed after reporting, so a later install of the same package counts
		// as normal path and first install unless they are stored again.
		Track.removeEnterPath(packageName);
		Track.removeUpdateRecord(packageName);
	}

	/**
	 * Pause, resume and cancel are sent only under Download_Record, with no path lookup.
	 */
	public static void onDownloadPause(String packageName) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(TRACK_DOWNLOAD_TYPE, EVENT_TYPE_PAUSE);
		MobclickAgent.onEvent(MarketApplication.S_CONTEXT,
				TRACK_EVENT_KEY_DOWNLOAD, map);
		CocoData.onEvent(MarketApplication.S_CONTEXT, TRACK_EVENT_KEY_DOWNLOAD,
				map);
	}

	public static void onDownloadResume(String packageName) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(TRACK_DOWNLOAD_TYPE, EVENT_TYPE_RESUME);
		MobclickAgent.onEvent(MarketApplication.S_CONTEXT,
				TRACK_EVENT_KEY_DOWNLOAD, map);
		CocoData.onEvent(MarketApplication.S_CONTEXT, TRACK_EVENT_KEY_DOWNLOAD,
				map);
	}

	public static void onDownloadCancel(String packageName) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(TRACK_DOWNLOAD_TYPE, EVENT_TYPE_CACNEL);
		MobclickAgent.onEvent(MarketApplication.S_CONTEXT,
				TRACK_EVENT_KEY_DOWNLOAD, map);
		CocoData.onEvent(MarketApplication.S_CONTEXT, TRACK_EVENT_KEY_DOWNLOAD,
				map);
		// Cancel clears the entry path but keeps any stored update flag.
		Track.removeEnterPath(packageName);
	}

	public static void onDownloadExcepiton(String packageName,
			String exceptionType) {
		String path = null;
		if (Track.getEnterPath(packageName) == EnterPath.NOTIFICATION) {
			path = PATH_NOTIFCATION;
		} else {
			path = PATH_NORMAL;
		}
		// A null or empty type is reported as unknown.
		if (TextUtils.isEmpty(exceptionType)) {
			exceptionType = EXECEPTION_TYPE_UNKNOWN;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		// The map carries the type and exception type; the path only chooses the second event id.
		map.put(TRACK_DOWNLOAD_TYPE, EVENT_TYPE_EXCEPTION);
		map.put(TRACK_DOWNLOAD_EXCEPTION_TYPE, exceptionType);
		MobclickAgent.onEvent(MarketApplication.S_CONTEXT,
				TRACK_EVENT_KEY_DOWNLOAD, map);
		CocoData.onEvent(MarketApplication.S_CONTEXT, TRACK_EVENT_KEY_DOWNLOAD,
				map);
		MobclickAgent.onEvent(MarketApplication.S_CONTEXT, path, map);
		CocoData.onEvent(MarketApplication.S_CONTEXT, path, map);
	}

	/**
	 * Values that callers pass as exceptionType to onDownloadExcepiton.
	 */
	public static final String EXECEPTION_TYPE_UNKNOWN = "unknown";
	public static final String EXECEPTION_TYPE_NO_NETWORK = "no_network";
	public static final String EXECEPTION_TYPE_LOCAL_IO = "local_io";
	public static final String EXECEPTION_TYPE_DOWNLOADING_ERROR = "downloading_error";
	public static final String EXECEPTION_TYPE_NO_SPACE = "no_space";
	public static final String EXECEPTION_TYPE_SDCARD_UNAVAILABLE = "sdcard_unavailable";
	public static final String EXECEPTION_TYPE_SERVER_ERROR = "server_error";
	public static final String EXECEPTION_TYPE_UNABLE_GET_SIZEE = "unable_get_size";

	/**
	 * Same fields and cleanup as onAppInstall, but with the silent_install type.
	 */
	public static void onSilentInstall(String packageName) {
		String path = null;
		if (Track.getEnterPath(packageName) == EnterPath.NOTIFICATION) {
			path = PATH_NOTIFCATION;
		} else {
			path = PATH_NORMAL;
		}
		String distribute = Track.isUpdate(packageName) ? DISTRIBUTE_SECOND
				: DISTRIBUTE_FIRST;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(TRACK_DOWNLOAD_TYPE, EVENT_TYPE_SILENT_INSTALL);
		map.put(TRACK_DOWNLOAD_PATH, path);
		map.put(TRACK_DOWNLOAD_DISTRIBUTE, distribute);
		MobclickAgent.onEvent(MarketApplication.S_CONTEXT,
				TRACK_EVENT_KEY_DOWNLOAD, map);
		CocoData.onEvent(MarketApplication.S_CONTEXT, TRACK_EVENT_KEY_DOWNLOAD,
				map);
		MobclickAgent.onEvent(MarketApplication.S_CONTEXT, path, map);
		CocoData.onEvent(MarketApplication.S_CONTEXT, path, map);
		Track.removeEnterPath(packageName);
		Track.removeUpdateRecord(packageName);
	}

	public static class TrackInfo {
		public String trackid;
		public String trackurl;
		public String campaignid;
		public String adgroupid;
		public String stuffid;
		public String apkName;
		public String packageName;
		public String versionCode;
	}

	/**
	 * Stored by name(), so renaming a constant makes getEnterPath fail on values already saved.
	 */
	public static enum EnterPath {
		NOTIFICATION, NORMAL
	}

	/**
	 * 保存应用的进入路径，供下载统计使用
	 * **/
	public static void putEnterPath(String packageName, EnterPath path) {
		// Ignores empty names and null paths; commit writes synchronously, so the caller waits
		// until the value is saved.
		if (!TextUtils.isEmpty(packageName) && path != null) {
			SharedPreferences sp = MarketApplication.S_CONTEXT
					.getSharedPreferences(SP_NAME_ENTER_PATH,
							Context.MODE_PRIVATE);
			sp.edit().putString(packageName, path.name()).commit();
		}
	}

	public static EnterPath getEnterPath(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return EnterPath.NORMAL;
		} else {
			SharedPreferences sp = MarketApplication.S_CONTEXT
					.getSharedPreferences(SP_NAME_ENTER_PATH,
							Context.MODE_PRIVATE);
			// A missing key falls back to NORMAL; a stored name is turned back into a constant
			// with valueOf.
			String pathStr = sp.getString(packageName, EnterPath.NORMAL.name());
			return EnterPath.valueOf(pathStr);
		}
	}

	public static void removeEnterPath(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			SharedPreferences sp = MarketApplication.S_CONTEXT
					.getSharedPreferences(SP_NAME_ENTER_PATH,
							Context.MODE_PRIVATE);
			sp.edit().remove(packageName).commit();
		}
	}

	/** 静默安装统计列表 **/
	public static void putSilentPackage(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			SharedPreferences sp = MarketApplication.S_CONTEXT
					.getSharedPreferences(SP_NAME_SILENT_INSTALL,
							Context.MODE_PRIVATE);
			// The key is the name plus _Silent, such as com.example.app_Silent; isSilent and
			// removeSilent build the same key.
			sp.edit().putBoolean(packageName + "_Silent", true).commit();
		}
	}

	public static boolean isSilent(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			SharedPreferences sp = MarketApplication.S_CONTEXT
					.getSharedPreferences(SP_NAME_SILENT_INSTALL,
							Context.MODE_PRIVATE);
			// Gives false for packages never flagged.
			return sp.getBoolean(packageName + "_Silent", false);
		} else {
			return false;
		}
	}

	public static void removeSilent(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			SharedPreferences sp = MarketApplication.S_CONTEXT
					.getSharedPreferences(SP_NAME_SILENT_INSTALL,
							Context.MODE_PRIVATE);
			sp.edit().remove(packageName + "_Silent").commit();
		}
	}

	/** 保存应用是否为升级安装 **/
	public static void saveUpdateRecord(String packageName, boolean isUpdate) {
		if (!TextUtils.isEmpty(packageName)) {
			SharedPreferences sp = MarketApplication.S_CONTEXT
					.getSharedPreferences(SP_NAME_ENTER_PATH,
							Context.MODE_PRIVATE);
			// Stored in the Enter_Path file, not in the silent-install file.
			sp.edit().putBoolean(SP_IS_UPDATE_KEY_PREFIX + "_" + packageName, isUpdate)
					.commit();
		}
	}

	public static boolean isUpdate(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			SharedPreferences sp = MarketApplication.S_CONTEXT
					.getSharedPreferences(SP_NAME_ENTER_PATH,
							Context.MODE_PRIVATE);
			// Defaults to false, so packages without a record count as first installs.
			return sp.getBoolean(SP_IS_UPDATE_KEY_PREFIX + "_" + packageName, false);
		} else {
			return false;
		}
	}

	public static void removeUpdateRecord(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			SharedPreferences sp = MarketApplication.S_CONTEXT
					.getSharedPreferences(SP_NAME_ENTER_PATH,
							Context.MODE_PRIVATE);
			sp.edit().remove(SP_IS_UPDATE_KEY_PREFIX + "_" + packageName).commit();
		}
	}
}
