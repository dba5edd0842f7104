/*
 * Installs a package file in the background while a non-cancelable wait dialog shows. If the
 * device grants root, ShellUtils allows a silent install through SlientInstallManager. Otherwise
 * the install screen is opened through ArchiveMonitorUtil. The dialog is dismissed when the task
 * finishes. Calls with a null context or an empty path do nothing.
 */
package com.welleto.market.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welleto.market.download.ArchiveMonitorUtil;
import com.shenyingyong.market.R;

public class InstallHelper {

	private static InstallHelper S_INSTANCE;
	public static InstallHelper getInstance() {
		if (S_INSTANCE == null) {
			synchronized (InstallHelper.class) {
				S_INSTANCE = new InstallHelper();
			}
		}
		return S_INSTANCE;
	}

	private InstallHelper() {
		
	}
	
	public void installApk(Context ctx, String localPath) {
		if (ctx != null && !TextUtils.isEmpty(localPath)) {
			new InstallTask(ctx).execute(localPath);
		}
	}
	
	private class InstallTask extends AsyncTask<String, Void, Void> {

		private Context context;
		private ProgressDialog dialog;

		public InstallTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(R.string.wait));
			dialog.setCancelable(false);
			// The dialog is shown only for an Activity context, because a plain dialog needs an
			// activity window.
			if (context instanceof Activity) {
				dialog.show();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			if (params == null || params.length == 0 || TextUtils.isEmpty(params[0])) {
				return null;
			}
			if (ShellUtils.checkRootPermission()) {
				SlientInstallManager.getInstance().install(params[0]);
			} else {
				ArchiveMonitorUtil.showInstallActivity(context, params[0], true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed only if it was actually shown.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}
