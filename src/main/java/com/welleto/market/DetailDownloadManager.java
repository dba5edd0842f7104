/*
 * Drives the download and install footer of an app detail screen, keeping a progress bar, a
 * percent label, an install area and two side buttons in step with the one download that the
 * KekeDownloadManager singleton tracks for mDetailInfor.mAppLink. init must run before anything
 * else: it binds the views under the given parent, registers this object as a download observer
 * and paints the first state from the task found for the app link. Every listener callback funnels
 * into NotificationChanged, which looks the task up again and switches the footer by its status
 * code. updateBottomView picks the install-area label and background when no progress is shown.
 * The public pause, cancel and fastInstall entry points act on the same task and repaint the same
 * views, and clear removes the observer that init added.
 */
package com.welleto.market;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welleto.market.download.ArchiveMonitorNetworkUtil;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.InstallHelper;
import com.welleto.market.util.SlientInstallManager;
import com.welleto.market.util.Track;
import com.welleto.market.util.Utils;
import com.solvimex.download.DownloadException;
import com.solvimex.download.DownloadInfo;
import com.solvimex.download.DownloadListener;
import com.solvimex.download.DownloadRequest;
import com.solvimex.download.DownloadResponse;
import com.solvimex.download.KekeDownloadManager;
import com.shenyingyong.market.R;

import java.io.File;

/**
 * Observes every download in the manager, but each callback ignores its arguments and re-reads
 * only the task keyed by mDetailInfor.mAppLink.
 */
public class DetailDownloadManager implements DownloadListener {
	private ProgressBar mProgress = null;
	/**
	 * Shared singleton fetched once in the constructor; every status lookup, add, cancel and
	 * delete in this class goes through it.
	 */
	private KekeDownloadManager mDownloadMgr = null;

	/**
	 * Every path that changes visibility shows this layout and hides mProgressLayout, or the
	 * reverse, so only one of the two is on screen.
	 */
	private RelativeLayout mInstallLayout = null;

	private RelativeLayout mProgressLayout = null;

	/**
	 * The two side buttons double as download controls: their backgrounds switch between
	 * share/comment and pause or continue/cancel as the task status changes.
	 */
	private Button mBtnShare = null;
	private Button mBtnComment = null;

	private CommonDataStructures.DetailStruct mDetailInfor;

	private Context mContext = null;

	private String mCategoryName = null;

	private TextView mProgressText = null;
	private TextView mInstallText = null;
	private View mParent = null;

	/**
	 * Only the context and the manager are set here; the view fields and mDetailInfor stay null
	 * until init, so the other methods depend on init having run.
	 */
	public DetailDownloadManager(Context context) {
		mContext = context;

		mDownloadMgr = KekeDownloadManager.getInstance(context);
	}

	/**
	 * The order matters: views must be bound before initDownloadStatus paints them, and
	 * mDetailInfor must be set before its app link is read.
	 */
	public void init(CommonDataStructures.DetailStruct detailInfo, String category, View parent) {
		Log.i("DDM", "DDM init");
		mDetailInfor = detailInfo;
		mCategoryName = category;
		mParent = parent;
		initBottomView();
		registerDownloadManagementReceiver();
		initDownloadStatus(mDetailInfor.mAppLink);

	}

	private void initBottomView() {
		Log.i("DDM", "DDM initBottomView");
		mInstallLayout = (RelativeLayout) mParent.findViewById(R.id.fiview);
		mProgressLayout = (RelativeLayout) mParent
				.findViewById(R.id.detail_progress_layout);
		mBtnShare = (Button) mParent.findViewById(R.id.detail_share);
		mBtnComment = (Button) mParent.findViewById(R.id.detail_comment);

		mProgress = (ProgressBar) mParent.findViewById(R.id.detail_progress);
		mProgressText = (TextView) mParent
				.findViewById(R.id.detail_progress_num);
		mInstallText = (TextView) mParent.findViewById(R.id.detail_install);

	}

	private void registerDownloadManagementReceiver() {
		Log.i("DDM", "DDM registerDownloadManagementReceiver");
		mDownloadMgr.AddObserver(this);
	}

	/**
	 * Swaps to the progress layout and writes the percent label but leaves the bar value to the
	 * caller; for example 512 of 2048 gives "25%", and a zero total shows "0%" instead of dividing
	 * by zero.
	 */
	private void showProgressbarView(DownloadInfo task) {
		Log.i("DDM", "DDM showProgressbarView");
		mInstallLayout.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.VISIBLE);
		if (task.totalSize != 0) {
			mProgressText.setText(task.completeSize * 100 / task.totalSize
					+ "%");
		} else {
			mProgressText.setText("0%");
		}
	}

	/**
	 * Paints the footer in three exclusive cases, checked in order: a silent install of the
	 * downloaded file is running, no task exists, or a task exists and its status selects the
	 * look. The file path is the download directory plus the decoded last segment of the app link,
	 * so a link ending in game.apk maps to that directory's game.apk.
	 */
	public void initDownloadStatus(String downloadUrl) {
		Log.i("DDM", "DDM initDownloadStatus");
		int progress = 0;
		DownloadInfo task = mDownloadMgr.getDownloadDetail(downloadUrl);

		String downloadpath = Uri
				.decode(ArchiveMonitorUtil.getDownloadPath()
						+ File.separator
						+ Uri.decode(Uri.parse(mDetailInfor.mAppLink)
								.getLastPathSegment()));
		// Checked before the task, so the installing label wins over whatever status the task
		// still holds.
		if (SlientInstallManager.getInstance().isInstalling(downloadpath)) {
			mBtnShare.setBackgroundResource(R.drawable.share);
			mBtnComment.setBackgroundResource(R.drawable.comment);
			mProgressLayout.setVisibility(View.GONE);
			mInstallLayout.setVisibility(View.VISIBLE);
			mInstallText.setText(R.string.installing);
			mInstallLayout.setBackgroundResource(R.drawable.gift_selector_get);
		} else if (task == null) {
			boolean isDownload = Utils.isCanInstall(mContext,
					mDetailInfor.mAppLink, mDetailInfor.mPackageName);
			updateBottomView(isDownload);

		} else {
			Log.i("DDM", "DDM initDownloadStatus task" + task.status);
			// Status 1 gets the running look: progress layout, pause and cancel buttons, and a bar
			// value computed from the sizes.
			if (task.status == 1) {
				showProgressbarView(task);

				mBtnShare.setBackgroundResource(R.drawable.btn_detail_pause);
				mBtnComment.setBackgroundResource(R.drawable.btn_detail_cancel);
				if (task.totalSize == 0) {
					mProgress.setProgress(0);
				} else {
					progress = (int) (task.completeSize * 100 / task.totalSize);
					mProgress.setProgress(progress);
				}
			} else if (task.status == 3
					|| task.status == 10) {
				mBtnShare.setBackgroundResource(R.drawable.share);
				mBtnComment.setBackgroundResource(R.drawable.comment);
				mProgressLayout.setVisibility(View.GONE);
				updateBottomView(true);

				mInstallLayout.setVisibility(View.VISIBLE);

			} else {
				// Any other status gets the paused look: the continue button, the secondary
				// progress equal to the primary one and the pause drawable.
				showProgressbarView(task);

				mBtnShare
						.setBackgroundResource(R.drawable.btn_detail_continue);
				mBtnComment.setBackgroundResource(R.drawable.btn_detail_cancel);

				if (task.totalSize != 0) {
					progress = (int) (task.completeSize * 100 / task.totalSize);
					mProgress.setProgress(progress);
				} else {
					mProgress.setProgress(progress);
				}
				mProgress.setSecondaryProgress(progress);
				updateProgressbarDrawable(true, true);
			}
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed; the catch
	 * leaves info null, so the result is false.
	 */
	private boolean isInstalled() {
		PackageInfo info = null;
		try {
			info = mContext.getPackageManager().getPackageInfo(
					mDetailInfor.mPackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return info != null ? true : false;
	}

	private boolean isNeedUpdate() {
		return Utils.isAppCanUpgrade(mDetailInfor.mPackageName,
				mDetailInfor.mVersion);
	}

	/**
	 * Builds the same download path used in initDownloadStatus, fastInstall and
	 * NotificationChanged, so all of them find the same file.
	 */
	private String getFileName() {
		String downloadpath = Uri
				.decode(ArchiveMonitorUtil.getDownloadPath()
						+ File.separator
						+ Uri.decode(Uri.parse(mDetailInfor.mAppLink)
								.getLastPathSegment()));
		return downloadpath;
	}

	private boolean isDownloaded() {
		String filepath = getFileName();
		return ArchiveMonitorUtil.isArchiveFile(
				MarketApplication.S_CONTEXT, filepath);
	}

	/**
	 * Returns false when the file is missing, when it cannot be parsed as a package, or when the
	 * package is not installed, because getPackageInfo then throws and the Throwable catch returns
	 * false. Otherwise the result is the same upgrade check as isNeedUpdate; the parsed version
	 * names are only logged.
	 */
	private boolean isLatestAppDownloaded() {
		String apkPath = getFileName();
		Context ctx = MarketApplication.S_CONTEXT;

		File f = new File(apkPath);
		if (f.exists()) {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo versionInfo;
			PackageInfo installedInfo;
			try {
				versionInfo = pm.getPackageArchiveInfo(apkPath,
						PackageManager.GET_META_DATA);
				installedInfo = pm.getPackageInfo(
						mDetailInfor.mPackageName, 0);

				if (versionInfo == null) {
					return false;
				}
			} catch (Throwable t) {
				return false;
			}

			boolean isAppCanUpgrade = Utils.isAppCanUpgrade(
					mDetailInfor.mPackageName, mDetailInfor.mVersion);
			Log.i("DDM",
					"DDM isLatestAppDownloaded isAppCanUpgrade:"
							+ isAppCanUpgrade + "  |info.versionName:"
							+ versionInfo.versionName
							+ " | installedInfo.versionName:"
							+ installedInfo.versionName);
			return isAppCanUpgrade;
		} else {
			return false;
		}
	}

	/**
	 * Chooses the install-area label by priority: an existing task first, then a downloaded file,
	 * then neither. With a task, only status 3 changes anything and other statuses leave the label
	 * as it was. Example: the app is installed and no file is on disk, so isLatestAppDownloaded is
	 * false and the installed branch runs; if Utils reports an upgrade, the label reads update.
	 */
	private void updateBottomView(boolean isDownloaded) {
		Log.i("DDM", "DDM updateBottomView");
		TextView tv = mInstallText;
		DownloadInfo task = mDownloadMgr
				.getDownloadDetail(mDetailInfor.mAppLink);
		Log.i("DDM", "DDM mDetailInfor.mPackageName:"+ mDetailInfor.mPackageName + "  |mDetailInfor.mVersionCode:"+mDetailInfor.mVersionCode);
		if (task != null) {
			Log.i("DDM", "DDM updateBottomView  |task.status:"+ task.status);
			if (task.status == 3) {
				setSharedFooterBar();
				mInstallText.setText(R.string.install);
				mInstallLayout.setBackgroundResource(R.drawable.gift_selector_get);
			}
		} else if (isDownloaded()) {
			Log.i("DDM", "DDM updateBottomView isDownloaded");
			// An installed app whose downloaded file does not count as a newer version shows
			// update or open; an uninstalled app, or a downloaded upgrade, shows install.
			if (isInstalled() && !isLatestAppDownloaded()) {
				Log.i("DDM", "DDM updateBottomView isInstalled");
				if (isNeedUpdate()) {
					Log.i("DDM", "DDM updateBottomView isNeedUpdate");
					tv.setText(mContext.getString(R.string.update));
					mInstallLayout.setBackgroundResource(R.drawable.gift_selector_view);
				} else {
					tv.setText(mContext.getString(R.string.open_app));
					mInstallLayout
							.setBackgroundResource(R.drawable.gift_selector_disable);
				}
			} else {
				tv.setText(mContext
						.getString(R.string.dm_install));
				mInstallLayout
						.setBackgroundResource(R.drawable.gift_selector_get);
			}
		} else {
			// Same installed test as above, but an app that is absent gets the fast-install label
			// and the install selector, which starts a download when tapped.
			if (isInstalled() && !isLatestAppDownloaded()) {
				Log.i("DDM", "DDM updateBottomView isInstalled");
				if (isNeedUpdate()) {
					Log.i("DDM", "DDM updateBottomView isNeedUpdate");
					tv.setText(mContext.getString(R.string.update));
					mInstallLayout
							.setBackgroundResource(R.drawable.gift_selector_view);
				} else {
					Log.i("DDM", "DDM updateBottomView open");
					tv.setText(mContext.getString(R.string.open_app));
					mInstallLayout
							.setBackgroundResource(R.drawable.gift_selector_disable);
				}
			} else {
				Log.i("DDM", "DDM updateBottomView download");
				tv.setText(mContext
						.getString(R.string.fast_install));
				mInstallLayout
						.setBackgroundResource(R.drawable.gift_selector_install);
			}
		}
	}

	/**
	 * Returns the footer to its idle look: share/comment buttons, the install area visible, both
	 * progress values at zero and the non-paused mini drawable.
	 */
	private void resetFastInstallView() {
		Log.i("DDM", "DDM resetFastInstallView");
		mBtnShare.setBackgroundResource(R.drawable.share);
		mBtnComment.setBackgroundResource(R.drawable.comment);
		mProgressLayout.setVisibility(View.GONE);
		mInstallLayout.setVisibility(View.VISIBLE);

		mProgress.setProgress(0);
		mProgress.setSecondaryProgress(0);
		updateProgressbarDrawable(true, false);
	}

	/**
	 * Does nothing when isForInstall is false; otherwise installs the pause or mini progress
	 * drawable.
	 */
	private void updateProgressbarDrawable(boolean isForInstall, boolean isPause) {

		Log.i("DDM", "DDM updateProgressbarDrawable");
		if (isForInstall) {
			// Below API 11 the new drawable would have no bounds, so the old bounds are copied
			// onto it. The secondary progress is set to 0 and then restored so the second call is
			// a real change and the bar redraws at the old level.
			if (Build.VERSION.SDK_INT < 11) {
				Drawable updateDrawable = mContext
						.getResources()
						.getDrawable(
								isPause ? R.drawable.progressbar_pause
										: R.drawable.progressbar_mini);
				Rect bounds = mProgress.getProgressDrawable().getBounds();
				int secondaryProgress = mProgress.getSecondaryProgress();

				mProgress.setProgressDrawable(updateDrawable);
				mProgress.getProgressDrawable().setBounds(bounds);
				mProgress.setSecondaryProgress(0);
				mProgress.setSecondaryProgress(secondaryProgress);

			} else {
				mProgress
						.setProgressDrawable(mContext
								.getResources()
								.getDrawable(
										isPause ? R.drawable.progressbar_pause
												: R.drawable.progressbar_mini));
			}
		}
	}

	/**
	 * The message is the prompt, the app name in double quotes and a question mark; an empty name
	 * gives a pair of empty quotes.
	 */
	private void showDeleteConfirmDialog() {

		Log.i("DDM", "DDM showDeleteConfirmDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		boolean bIsChina = ArchiveMonitorUtil.isCountryCodeChina();

		String menu_title = bIsChina ? "下载任务将被取消" : "Download task will be canceled";

		builder.setTitle(menu_title);
		String mesContent = bIsChina ? "确认取消下载" : "Are you sure to cancel download";
		mesContent = mesContent + "\"";
		String name = TextUtils.isEmpty(mDetailInfor.mName) ? ""
				: mDetailInfor.mName;
		mesContent = mesContent + name;
		mesContent = mesContent + "\"";
		mesContent = mesContent + "?";
		builder.setMessage(mesContent);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					// The view is reset before the delete, and the delete runs only if the manager
					// still has a task for the link at the moment of the click.
					public void onClick(DialogInterface dialog, int id) {
						resetFastInstallView();

						if (mDetailInfor != null && mDownloadMgr != null
								&& mDownloadMgr.getDownloadDetail(mDetailInfor.mAppLink) != null ){
							mDownloadMgr.deleteDownload(
									mDetailInfor.mAppLink, true);
						}
					}
				});
		// The cancel button has no action; the dialog just closes and the download is left as it
		// is.
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog alertdialog = builder.create();
		alertdialog.show();
	}

	/**
	 * Returns true for any existing task whose status is not 3, including statuses the switch does
	 * not match; it returns false only when there is no task or the status is 3. Each matched case
	 * repaints through NotificationChanged before acting, so the repaint reflects the status as it
	 * was before the manager call.
	 */
	public boolean pauseContinueDownload(String appLink) {
		boolean bHandled = false;
		Log.i("DDM", "DDM pauseContinueDownload url: " + appLink);
		DownloadInfo task = mDownloadMgr.getDownloadDetail(appLink);
		if (task == null) {
			Log.i("DDM", "DDM pauseContinueDownload task == null");
		}
		if (task != null && task.status != 3) {
			Log.i("DDM", "DDM pauseContinueDownload task:" + task.status);
			switch (task.status) {
			// Status 1: repaint, then hand the link to the manager's cancelDownload.
			case 1:
				NotificationChanged();
				mDownloadMgr.cancelDownload(appLink);

				break;
			case 2:
				NotificationChanged();
				break;
			case 3:
				NotificationChanged();
				InstallHelper.getInstance().installApk(
						mContext,
						Uri.decode(ArchiveMonitorUtil.getDownloadPath()
								+ File.separator
								+ Uri.decode(Uri.parse(appLink)
										.getLastPathSegment())));
				break;
			// Status 4 re-queues the link with the task's own package name, app name and icon
			// rather than the values in mDetailInfor.
			case 4:
				NotificationChanged();
				mDownloadMgr.addDownload(appLink,
						task.packageName, task.appName, task.iconUrl,
						Track.EnterPath.NORMAL);
				break;
			default:
				break;
			}
			bHandled = true;
		}

		return bHandled;
	}

	/**
	 * Returns true only when it starts an install, either because the task has status 3 or because
	 * Utils.isCanInstall accepts the link and package. Every other branch returns false: a
	 * download was queued, the app was launched, or a toast reported a storage problem.
	 */
	public boolean fastInstall(boolean isFromNotification) {
		Log.i("DDM", "DDM fastInstall");
		boolean bHandled = false;
		String sdcardPath = ArchiveMonitorUtil.getDownloadPath();
		final String downloadpath = Uri.decode(ArchiveMonitorUtil
				.getDownloadPath()
				+ File.separator
				+ Uri.decode(Uri.parse(mDetailInfor.mAppLink)
						.getLastPathSegment()));
		DownloadInfo task = mDownloadMgr
				.getDownloadDetail(mDetailInfor.mAppLink);
		if ((task != null && task.status == 3)
				|| Utils.isCanInstall(mContext, mDetailInfor.mAppLink,
						mDetailInfor.mPackageName)) {

			if (null != task)
				Log.i("DDM",
						"DDM fastInstall status = " + String.valueOf(task.status));
			InstallHelper.getInstance().installApk(mContext,
					downloadpath);
			bHandled = true;
		} else if (!TextUtils.isEmpty(sdcardPath)) {
			// Requires 10 * 1024 * 1024 = 10,485,760 bytes free in the download directory before
			// any download is queued.
			if (!ArchiveMonitorUtil.hasEnoughSpace(sdcardPath, 10 * 1024 * 1024)) {
				Toast.makeText(mContext, "存储空间不足", Toast.LENGTH_SHORT).show();
			} else {
				Intent startintent = Utils.getStartIntent(mContext,
						mDetailInfor.mPackageName);
				// A download is queued only if an upgrade is available or the package has no
				// launch intent; otherwise the installed app is started.
				if (Utils.isAppCanUpgrade(mDetailInfor.mPackageName,
						mDetailInfor.mVersion) || (startintent == null)) {
					// Off Wi-Fi, with mobile downloads not yet allowed by the manager, nothing is
					// queued until the user confirms in showNotifyDialog.
					if (!Utils.isWifi()
							&& !mDownloadMgr
									.getDownloadMobileConnection()) {
						showNotifyDialog(downloadpath);
					} else {
						mDownloadMgr.addDownload(mDetailInfor.mAppLink,
								mDetailInfor.mPackageName,
								mDetailInfor.mName, mDetailInfor.mIconLink,
								Track.EnterPath.NORMAL);
						// The switch to the progress view happens only on Wi-Fi and when no valid
						// archive is already present; otherwise NotificationChanged updates the
						// footer.
						if (ArchiveMonitorNetworkUtil
								.isWifiNetwork(mContext)
								&& !ArchiveMonitorUtil.isArchiveFile(
										mContext, downloadpath))
						// 非二次打开情况下点击下载要切换到下载进度条
						{
							Log.i("DDM",
									"DDM fastInstall ->resetFastInstallView ");
							resetFastInstallView();
							setProgressBar();
							setDownloadFooterBar(false);
						}
					}
				} else {
					mContext.startActivity(startintent);
				}
			}
			bHandled = false;
		} else {
			Toast.makeText(mContext, "没有存储卡", Toast.LENGTH_SHORT).show();
			bHandled = false;
		}

		return bHandled;
	}

	/**
	 * Returns false when there is no task or its status is 3, and true otherwise, including when
	 * mDownloadMgr is null because bHandled starts as true.
	 */
	public boolean cancelDownload(String appLink) {
		boolean bHandled = true;
		Log.i("DDM", "DDM cancelDownload");
		if (mDownloadMgr != null) {
			DownloadInfo task = mDownloadMgr.getDownloadDetail(appLink);
			if (task != null
					&& task.status != 3) {
				boolean isForInstall = false;
				// For statuses other than 4 the transfer is stopped first and the continue icon
				// set, so the paused state shows while the dialog is open; status 4 keeps
				// isForInstall false, which makes the drawable update below a no-op.
				if (task.status != 4) {
					mBtnShare
							.setBackgroundResource(R.drawable.btn_detail_continue);
					mDownloadMgr.cancelDownload(appLink);
					isForInstall = true;
				}

				showDeleteConfirmDialog();

				updateProgressbarDrawable(isForInstall, true);
			} else {
				bHandled = false;
			}
		}

		return bHandled;
	}

	/**
	 * Undoes the AddObserver call made in init.
	 */
	public void clear() {
		Log.i("DDM", "DDM clear");
		mDownloadMgr.RemoveObserver(this);
	}

	/**
	 * Rebuilds the footer from the current task. With no task it returns to the idle look, and
	 * while a silent install runs it defers to initDownloadStatus. Otherwise it switches on the
	 * status: 3 shows install, 1 and 7 the running look, 2 and 4 the paused look, and 6 moves to
	 * the paused progress view only if the install area is showing; other codes leave the views
	 * untouched.
	 */
	private void NotificationChanged() {
		if ((mDetailInfor != null) && (mDetailInfor.mAppLink != null)) {
			DownloadInfo task = mDownloadMgr
					.getDownloadDetail(mDetailInfor.mAppLink);
			if (task == null) {
				Log.i("DDM", "DDM NotificationChanged task=null");
				resetFastInstallView();
				updateBottomView(false);
				
				if (mDetailInfor != null && mDownloadMgr != null
						&& mDownloadMgr.getDownloadDetail(mDetailInfor.mAppLink) != null ){
					mDownloadMgr.deleteDownload(
							mDetailInfor.mAppLink, true);
				}
			} else {
				int notifyStatus = task.status;
				Log.i("DDM",
						"DDM NotificationChanged status:"
								+ String.valueOf(notifyStatus));
				Log.d("dm", "handle update action ");
				final String downloadpath = Uri.decode(ArchiveMonitorUtil
						.getDownloadPath()
						+ File.separator
						+ Uri.decode(Uri.parse(mDetailInfor.mAppLink)
								.getLastPathSegment()));
				if (SlientInstallManager.getInstance().isInstalling(downloadpath)) {
					Log.d("dm", "slient installing .... ");
					initDownloadStatus(mDetailInfor.mAppLink);

				} else {
					switch (notifyStatus) {
					case 3:
						updateBottomView(true);
						setSharedFooterBar();
						mInstallText.setText(R.string.install);
						mInstallLayout
								.setBackgroundResource(R.drawable.gift_selector_get);
						break;
					case 6:
						if (task != null
								&& task.status != 3) {
							if (mInstallLayout.getVisibility() == View.VISIBLE) {
								setProgressBar();
								setDownloadFooterBar(true);
							}
						} else {
							updateBottomView(true);
							if (mInstallLayout.getVisibility() != View.VISIBLE) {
								mInstallLayout.setVisibility(View.VISIBLE);
								mProgressLayout.setVisibility(View.GONE);
								mBtnShare
										.setBackgroundResource(R.drawable.share);
								mBtnComment
										.setBackgroundResource(R.drawable.comment);
							}
						}
						break;
					case 1:
						setProgressBar();
						setDownloadFooterBar(false);
						break;
					case 2:
						setProgressBar();
						setDownloadFooterBar(true);
						break;
					case 4:

						setProgressBar();
						setDownloadFooterBar(true);
						break;
					case 7:
						setProgressBar();
						setDownloadFooterBar(false);
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The bar value is set only when a task with a nonzero total exists; in the other case only
	 * the label is reset to "0%" and the bar keeps its old value.
	 */
	private void setProgressBar() {
		DownloadInfo task = mDownloadMgr
				.getDownloadDetail(mDetailInfor.mAppLink);
		mInstallLayout.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.VISIBLE);
		if (task != null && task.totalSize != 0) {
			int downloadProgress = (int) (task.completeSize * 100 / task.totalSize);
			mProgress.setProgress(downloadProgress);
			mProgressText.setText(task.completeSize * 100 / task.totalSize
					+ "%");
		} else {
			mProgressText.setText("0%");
		}

	}

	/**
	 * true gives the continue button with the pause drawable, false gives the pause button with
	 * the mini drawable; cancel shows in both.
	 */
	private void setDownloadFooterBar(boolean status) {
		if (status) {
			mBtnComment.setBackgroundResource(R.drawable.btn_detail_cancel);
			mBtnShare.setBackgroundResource(R.drawable.btn_detail_continue);
			updateProgressbarDrawable(true, true);
		} else {
			mBtnComment.setBackgroundResource(R.drawable.btn_detail_cancel);
			mBtnShare.setBackgroundResource(R.drawable.btn_detail_pause);
			updateProgressbarDrawable(true, false);
		}
	}

	/**
	 * Puts back the share/comment buttons and the install area without changing the install label.
	 */
	private void setSharedFooterBar() {
		mBtnShare.setBackgroundResource(R.drawable.share);
		mBtnComment.setBackgroundResource(R.drawable.comment);
		mProgressLayout.setVisibility(View.GONE);
		mInstallLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Every listener method below does the same: it ignores the request, status, sizes or error it
	 * receives and repaints through NotificationChanged.
	 */
	@Override
	public void onDownloadEvent(DownloadRequest request, int status) {
		Log.i("DDM", "DDM onDownloadEvent");
		NotificationChanged();

	}

	@Override
	public void onDeownloadError(DownloadRequest request,
			DownloadException exception) {
		Log.i("DDM", "DDM onDeownloadError");
		NotificationChanged();
	}

	/**
	 * Runs for each progress report, so every report repeats the task lookups and path building in
	 * NotificationChanged.
	 */
	@Override
	public void onProcess(DownloadRequest request, long process, long total) {
		Log.i("DDM", "DDM onProcess");
		NotificationChanged();

	}

	@Override
	public void onDownloadComplete(DownloadResponse resp) {
		Log.i("DDM", "DDM onDownloadComplete");
		NotificationChanged();

	}

	
	/**
	 * Only OK queues the download: it first enables mobile-data downloads on the manager, then
	 * adds the link and switches at once to the running progress view with the pause button.
	 */
	private void showNotifyDialog(final String fileName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		boolean bIsChina = ArchiveMonitorUtil.isCountryCodeChina();

		String menu_title = bIsChina ? "确认下载" : "Warning";
		String menu_content = bIsChina ? "您当前的网络是2G/3G(非WIFI环境),确定要下载吗?"
				: "Your current network is not WIFI, are you sure to start downloading?";
		builder.setTitle(menu_title);
		builder.setMessage(menu_content);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mDownloadMgr.setDownloadMobileConnection(true);
						mDownloadMgr.addDownload(mDetailInfor.mAppLink,
								mDetailInfor.mPackageName,
								mDetailInfor.mName, mDetailInfor.mIconLink,
								Track.EnterPath.NORMAL);
						resetFastInstallView();
						setProgressBar();
						setDownloadFooterBar(false);
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog loadDialog = builder.create();
		loadDialog.show();
	}
}
