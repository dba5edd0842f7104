/*
 * Turns download-status broadcasts into Track events. onReceive accepts one action,
 * handReportEvent maps the status extra to the matching Track calls, and isInstalled checks
 * whether the package is already on the device so that starts and finishes can be reported as
 * updates.
 */
package com.welleto.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.welleto.market.util.PBLog;
import com.welleto.market.util.Track;

public class TrackEventReceiver extends BroadcastReceiver{
	
	/**
	 * Set in onReceive before handReportEvent runs; isInstalled needs it to reach the package
	 * manager.
	 */
	private  Context mContext;


	@Override
	public void onReceive(Context context, Intent inte) {
		mContext = context;
		String action = inte.getAction();
		if ("com.welleto.action.update.dlstatus".equals(action)) {
			handReportEvent(inte);
		}
	}

	private void handReportEvent(Intent inte){
		// A missing status reads as -1, which falls to default and reports nothing.
		int status = inte.getIntExtra("status", -1); 
		String pname = inte.getStringExtra("packagename");
		// status values are the download manager's DOWNLOAD_STATUS_* codes
		switch (status) {
		case 2:
			PBLog.d("track", "DOWNLOAD_STATUS_EXCEPTION");
			Log.i("track","test_DOWNLOAD_STATUS_EXCEPTION");
			String exceptionType = inte.getStringExtra("exception_type");
			Track.onDownloadExcepiton(pname, exceptionType);
			break;
			
		case 4:
			PBLog.d("track", "DOWNLOAD_STATUS_PAUSE");
			Log.i("track","test_DOWNLOAD_STATUS_PAUSE");
			Track.onDownloadPause(pname);
			break;
			
		case 8:
			PBLog.d("track", "DOWNLOAD_STATUS_START");
			Log.i("track","test_DOWNLOAD_STATUS_START");
			// An installed package means this download is an update.
			boolean isUpd = isInstalled(pname);
			Track.onDownloadBegin(pname, isUpd);
			break;
			
		case 9:
			PBLog.d("track", "DOWNLOAD_STATUS_CONTINUE");
			Log.i("track","test_DOWNLOAD_STATUS_CONTINUE");
			Track.onDownloadResume(pname);
			break;
			
		case 3:
			PBLog.d("track", "DOWNLOAD_STATUS_FINISHED");
			Log.i("track","test_DOWNLOAD_STATUS_FINISHED");
			// The update flag is saved as well as reported; statuses 5 and 12 later remove that
			// record.
			boolean isUpdad = isInstalled(pname);
			Track.saveUpdateRecord(pname, isUpdad);
			Track.onDownloadFinished(pname, isUpdad);
			break;
			
		case 5:
			PBLog.d("track", "DOWNLOAD_STATUS_INSTALL");
			Log.i("track","test_DOWNLOAD_STATUS_INSTALL");
			Track.onAppInstall(pname);
			Track.removeEnterPath(pname);
			Track.removeUpdateRecord(pname);
			break;
			
		case 12:
			PBLog.d("track", "DOWNLOAD_STATUS_SILENT_INSTALL");
			Log.i("track","test_DOWNLOAD_STATUS_SILENT_INSTALL");
			Track.onSilentInstall(pname);
			Track.removeEnterPath(pname);
			Track.removeUpdateRecord(pname);
			break;
			
		case 0:
			PBLog.d("track", "DOWNLOAD_STATUS_IDLE");
			
			Log.i("track","test_DOWNLOAD_STATUS_IDLE");
			// Cancel clears the entry path but leaves any update record in place.
			Track.onDownloadCancel(pname);
			Track.removeEnterPath(pname);
			break;

		default:
			break;
		}
	}
	/**
	 * Returns true only for a non-empty name the package manager resolves; NameNotFoundException
	 * leaves pi null, so the result is false.
	 */
	private boolean isInstalled(String packageName){
		boolean flag = false;
		if(!TextUtils.isEmpty(packageName)){
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = null;
			try {
				pi = pm.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			if(null != pi){
				flag = true;
			}
		}
		return flag;
	}

}
