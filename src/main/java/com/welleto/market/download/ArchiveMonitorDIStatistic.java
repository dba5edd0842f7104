/*
 * Reports download and install events through AnZhuoMarket.track and keeps per-file status rows in
 * the "statistic" table of ArchiveMonitorDownloadDatabase. A download event is sent straight away
 * with the package name read from the archive. An install event first looks up the file name and
 * combid in the "config" table by package name. It then marks the matching statistic rows as
 * installed, tracks the event and deletes those rows. updateRecordAfterApkIntalled does only the
 * marking step.
 */
package com.welleto.market.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.welleto.market.AnZhuoMarket;

import java.io.File;

/**
 * 上传下载安装反馈
 * 
 */
public class ArchiveMonitorDIStatistic {

	public static final String KEY_FILE_NAME = "apkname";
	public static final String KEY_TIME = "time";
	public static final String KEY_TYPE = "event";
	public static final String KEY_PACKAGE_NAME = "packagename";
	public static final String KEY_APK = "apk";
	private static final String TAG = ArchiveMonitorDIStatistic.class
			.getSimpleName();
	/**
	 * 某应用下载完成
	 */
	public static final int EVENT_DOWNLOAD_FINISHED = 1;
	/**
	 * 某应用安装完成
	 */
	public static final int EVENT_INSTALL_FINISHED = 2;

	public static final int STATUS_IDLE = 0;// 初始状态0,上传下载安装反馈之前初始化为0
	public static final int STATUS_UPLOAD_DOWNLOADED = 1;// 已经保存已下载完成记录，尚未发送给服务器
	public static final int STATUS_UPLOAD_INSTALLED = 2;// 已经保存已安装完成记录，尚未发送给服务器

	/**
	 * 在完成安装包下载后上传对应渠道信息
	 * 
	 * @param context
	 * @param file
	 * @return
	 */
	public boolean sendDownloadFeedback(Context context, File file, String combid) {
		PackageInfo pi = null;
		PackageManager pckManager = context.getPackageManager();
		try {
			pi = pckManager.getPackageArchiveInfo(file.getAbsolutePath(),
					PackageManager.GET_PERMISSIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When parsing fails or returns null, the event is still tracked with an empty package
		// name. The method returns true whenever it doesn't throw.
		String packagename = pi != null ? pi.packageName : "";
		AnZhuoMarket.getInstance(context)
				.track(packagename, file.getName(),
						EVENT_DOWNLOAD_FINISHED, combid);
		return true;
	}

	/**
	 * 在检测到应用已经安装完成后上传对应渠道信息，并清除本地安装反馈记录
	 * 
	 * @param context
	 * @param packagename
	 * @return
	 */
	public boolean sendInstallFeedback(Context context, String packagename) {
		
		ArchiveMonitorDownloadDatabase helper = ArchiveMonitorDownloadDatabase.getInstance(context);
		// String.valueOf turns a null package name into the text "null", so the lookup then
		// matches only rows stored with that text.
		Cursor c = helper.query("config", new String[]{"*"}, "packagename=?", new String[]{String.valueOf(packagename)}, null, null, null);
		String filename = null;
		String combid = null;
		if (c == null) {
			return false;
		}
		if (c.getCount() == 0) {
			c.close();
			return false;
		}
		// When several config rows share the package name, only the first one is used.
		c.moveToNext();
		filename = c.getString(c.getColumnIndexOrThrow("filename"));
		combid = c.getString(c.getColumnIndexOrThrow("combid"));
		c.close();
		if (filename == null) {
			return false;
		} else {
			// 标记为处于已完成安装状态
			updateRecordAfterUploadSuccess(context, filename, packagename,
					STATUS_UPLOAD_INSTALLED);
			// Keeps only the part after the last slash, so "/sdcard/dl/game.apk" becomes
			// "game.apk". A name with no slash is unchanged, because lastIndexOf returns -1.
			if (!TextUtils.isEmpty(filename)) {
				filename = filename.substring(filename
						.lastIndexOf("/") + 1);
			}
			AnZhuoMarket.getInstance(context).track(packagename,
					filename,
					EVENT_INSTALL_FINISHED, combid);

			// This delete uses the shortened name, while the status update above used the stored
			// value; both also match rows by package name.
			deleteRecordAfterUploadSuccess(context, filename, packagename,
					STATUS_UPLOAD_INSTALLED);
		}
		return true;
	}
	
	/**
	 * Uses the same first-row lookup as sendInstallFeedback and returns null when the query fails
	 * or finds nothing.
	 */
	private String getFilenameByPackagename(Context context,String packagename){

		ArchiveMonitorDownloadDatabase helper = ArchiveMonitorDownloadDatabase.getInstance(context);
		Cursor c = helper.query("config", new String[]{"*"}, "packagename=?", new String[]{String.valueOf(packagename)}, null, null, null);

		if (c == null) {
			return null;
		}
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		c.moveToNext();
		String filename = c.getString(c.getColumnIndexOrThrow("filename"));
		c.close();
		
		return filename;
	}

	/**
	 * Marks the package's statistic rows as installed but does not track or delete them. Returns
	 * false when no config row gives a file name for the package.
	 */
	public boolean updateRecordAfterApkIntalled(Context context,String packagename) {
		
		String filename = getFilenameByPackagename(context, packagename);
		
		if (filename == null) {
			return false;
		} else {
			// 标记为处于已完成安装状态
			updateRecordAfterUploadSuccess(context, filename, packagename,
					STATUS_UPLOAD_INSTALLED);
		}
		return true;
	}
	
	/**
	 *  已发送给服务器，将标志位修改
	 * 
	 * @param context
	 * @param filename
	 * @param status
	 */
	private void updateRecordAfterUploadSuccess(Context context,
			String filename,String packagename, int status) {
		ArchiveMonitorDownloadDatabase helper = ArchiveMonitorDownloadDatabase.getInstance(context);
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		// Rows matching either the file name or the package name are updated, so one call can
		// change rows for several files of the same package.
		helper.update("statistic", cv, "filename=? OR packagename=?", new String[]{String.valueOf(filename), String.valueOf(packagename)});
	}

	/**
	 * 上传后，清除状态
	 * 
	 * @param context
	 * @param filename
	 * @param status
	 */
	private void deleteRecordAfterUploadSuccess(Context context,
			String filename,String packagename, int status) {
		
		ArchiveMonitorDownloadDatabase helper = ArchiveMonitorDownloadDatabase.getInstance(context);
		// status is an int appended to the clause text, so only rows that already carry that
		// status are removed.
		helper.delete("statistic", "(filename=? OR packagename=?) AND status="+status, new String[]{String.valueOf(filename), String.valueOf(packagename)});
	}

	/**
	 * 避免上传失败，在完成安装包下载或检测到应用安装完成后，保存上传安装包信息
	 * 
	 * @param context
	 * @param file
	 */
	private void saveInforAfterUploadCompleted(Context context, File file,String packagename,
			int status) {
		
		ArchiveMonitorDownloadDatabase helper = ArchiveMonitorDownloadDatabase.getInstance(context);
		// Looks for an existing row with this name or package at this status, so repeated saves
		// insert at most one such row.
		Cursor c = helper.query("statistic", new String[]{"*"}, "(filename=? OR packagename=?) AND status="+status, new String[]{file.getName(), String.valueOf(packagename)}, null, null, null);
		if(c!=null){
			if(c.getCount() == 0){
				ContentValues cv = new ContentValues();
				cv.put("filename", file.getName());
				cv.put("packagename", packagename);
				cv.put("status", status);
				// The id comes from the absolute path's hashCode, so the same path always gives
				// the same id.
				cv.put("notificationId", file.getAbsolutePath().hashCode());
				helper.insert("statistic", null, cv );
			}
			c.close();
		}
	}
}
