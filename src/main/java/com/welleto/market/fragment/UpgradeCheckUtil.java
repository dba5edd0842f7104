/*
 * Checks a server for a newer version of the running app. checkUpgrade reads this package's
 * version code and its UMENG_CHANNEL metadata, then sends a GET request through the application's
 * Volley queue, tagged with the context. On a successful reply it keeps the first upgrade entry
 * and asks DownloadManager to start downloading it. If startDownload returns false, a dialog
 * offers to install the file from the download path. The context must be an Activity, because the
 * queue and the inflater are obtained by casting to one.
 */
package com.welleto.market.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welleto.market.MarketApplication;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.download.DownloadManager;
import com.welleto.market.gson.objects.CheckUpgradeReq;
import com.welleto.market.gson.objects.CheckUpgradeRsp;
import com.welleto.market.util.Track;
import com.welleto.market.util.Utils;
import com.google.gson.Gson;
import com.shenyingyong.market.R;

import java.io.File;

import org.json.JSONObject;

public class UpgradeCheckUtil {
	private CheckUpgradeRsp.UpgradeInfor mUpgradeInfor;
	private Context mContext;
	private Dialog mUpgradeDialog = null;
	/**
	 * True means a quiet background check. False makes "no update" replies and request errors show
	 * a toast. The value persists across calls.
	 */
	private boolean mIsCheckBg = true;

	public UpgradeCheckUtil(Context context) {
		mContext = context;
	}

	/**
	 * The flag stays set for later calls to the no-argument checkUpgrade, so one user-started
	 * check makes later checks report too.
	 */
	public void checkUpgrade(boolean b) {
		mIsCheckBg = b;
		checkUpgrade();
	}

	/**
	 * Cancels every queued request tagged with this context, including the upgrade request tagged
	 * in checkUpgrade.
	 */
	public void cancel() {
		RequestQueue queue = ((MarketApplication) ((Activity) mContext)
				.getApplication()).getRequestQueue();
		queue.cancelAll(mContext);
	}

	public void checkUpgrade() {
		// The offline toast is shown whatever mIsCheckBg says.
		if (!Utils.isNetworkConnected(mContext)) {
			Toast.makeText(mContext, R.string.offline_text, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		int versionCode = 0;
		// These defaults are sent when the package lookup throws NameNotFoundException.
		String channel = "UMENG_CHANNEL";
		String pkgName = mContext.getPackageName();

		try {
			PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo(
					pkgName, 0);
			versionCode = pkgInfo.versionCode;
			ApplicationInfo appInfo = mContext.getPackageManager()
					.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			// 从appInfo中得到meta-data
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionCode = 0;
			channel = "UMENG_CHANNEL";
		}

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Gson gson = new Gson();
				CheckUpgradeRsp rsp = gson.fromJson(response.toString(),
						CheckUpgradeRsp.class);
				// An update counts only when error is 0 and the list is non-empty. Only the first
				// entry is used, and it is kept for the dialog and the install path.
				if (rsp != null && rsp.getError() == 0
						&& rsp.getList() != null && rsp.getList().size() > 0) {
					mUpgradeInfor = rsp.getList().get(0);

					// The download id is built from "sj" and the entry's id. A false result leads
					// to the install dialog instead of a new download.
					boolean ret = DownloadManager.getInstance(mContext)
							.startDownload(
									mContext,
									mUpgradeInfor.getUrl(),
									mUpgradeInfor.getIcon(),
									mUpgradeInfor.getName(),
									mUpgradeInfor.getPackagename(),
									Utils.getCombID("sj",
											mUpgradeInfor.getId(), 0),
									Track.EnterPath.NORMAL);
					if (!ret) {
						showUpgradeDialogView();
					}
				} else {
					if (mIsCheckBg == false) {
						Toast.makeText(mContext,
								R.string.update_not_found_tip,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network and server errors are reported the same way as "no update found".
				if (mIsCheckBg == false) {
					Toast.makeText(mContext, R.string.update_not_found_tip,
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		@SuppressWarnings("rawtypes")
		Request req = new CheckUpgradeReq(versionCode, channel).genRequest(
				Request.Method.GET, "http://api.appstore.example/v1/update/", null, listener,
				errorListener);
		// The tag is what lets cancel() find and drop this request.
		req.setTag(mContext);
		RequestQueue queue = ((MarketApplication) ((Activity) mContext)
				.getApplication()).getRequestQueue();
		queue.add(req);
	}

	private void onCloseClick(View v) {
		mUpgradeDialog.cancel();
	}

	/**
	 * The file name is the last path segment of the upgrade URL, decoded and appended to
	 * ArchiveMonitorUtil's download path. For a URL ending in /files/market.apk the result is that
	 * download path plus /market.apk.
	 */
	private void onUpgradeClick(View v) {
		mUpgradeDialog.cancel();
		String toInstallPath = Uri.decode(ArchiveMonitorUtil.getDownloadPath()
				+ File.separator + Uri.decode(Uri.parse(mUpgradeInfor.getUrl())
						.getLastPathSegment()));
		ArchiveMonitorUtil.showInstallActivity(mContext, toInstallPath, true);
	}

	/**
	 * Requires mUpgradeInfor, which is set only by a successful response. Touching outside the
	 * dialog does not close it; the close icon and the upgrade button both cancel it.
	 */
	public void showUpgradeDialogView() {
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		mUpgradeDialog = new Dialog(mContext, R.style.Theme_dialog);
		View customView = inflater.inflate(R.layout.upgrade_dialog, null);
		TextView msgView = (TextView) customView
				.findViewById(R.id.upgrade_version_message);
		msgView.setText("新版安卓商店已经准备好升级。\n版本号 " + mUpgradeInfor.getVer()
				+ "，是否立即安装？");
		TextView detailsView = (TextView) customView
				.findViewById(R.id.upgrade_details);
		detailsView.setText(mUpgradeInfor.getDesc());
		Button btnUpgrade = (Button) customView
				.findViewById(R.id.upgrade_text);
		btnUpgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onUpgradeClick(arg0);
			}
		});
		ImageView imgClose = (ImageView) customView.findViewById(R.id.close);
		imgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onCloseClick(arg0);
			}
		});
		mUpgradeDialog.setContentView(customView);
		mUpgradeDialog.setCanceledOnTouchOutside(false);
		mUpgradeDialog.show();
	}
}
