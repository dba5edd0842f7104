/*
 * Records a new APK download in the download database as soon as the downloader is built. The
 * constructor sets up the base ArchiveMonitorDownloader, stores the target path and the new-file
 * flag, and writes a "config" row only for a new file, so a resumed download keeps its existing
 * row.
 */
package com.welleto.market.download;

import android.content.Context;

import java.io.File;

/***
 * 下载安装包
 *
 */
public class ArchiveMonitorApkDownload extends ArchiveMonitorDownloader{
   private boolean mIsNewFile = false;//是否是新文件，还是已有文件续传
   private String mPath = null;//安装包存放绝对路径
	public ArchiveMonitorApkDownload(Context context, String apkUrl,String iconUrl, String appname, String packagename,
			String combid, File file, String path, boolean isNewFile) {
		super(context, apkUrl, iconUrl, appname, packagename, combid, file);	
		mPath = path;
		mIsNewFile = isNewFile;
		// The insert reads mPath and mIsNewFile, so both must be assigned before this call.
		configDBProcessBeforeDownload();
	}
	
	private void configDBProcessBeforeDownload() {
		if (mIsNewFile) {
			ArchiveMonitorDownloadDatabase.getInstance(mContext).insert(
					"config",
					null,
					ArchiveMonitorUtil.getContentValues(mContext, getAppName(), mFile.getAbsolutePath(),
							mPath, getPackageName(), getCmbId(), getUrl(), getIconUrl(),
							0L, 0L, 0));
		}
	}
}
