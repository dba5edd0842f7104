/*
 * Turns a list of app entries into list rows, with one entry per row or, in multi mode, two
 * entries side by side. getView inflates a row layout once and stores one or two ViewHolder
 * objects as the row's tag. setViewData then fills each holder from its entry: the Volley-loaded
 * icon, name, size or category, description, progress bar, action button and an optional
 * recommendation strip. The button's state comes from getDownloadStatus, which checks the download
 * manager, then the installed package, then an archive file on disk; updateStatusView turns that
 * code into a drawable, text and tag string. Every inflated holder is kept in mHolders so
 * refreshProgress can rewrite percentages later, and an idle scroll clears mHasRec on entries
 * outside the visible range.
 */
package com.welleto.market.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsListView.RecyclerListener;
import android.widget.BaseAdapter;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.DetailActivity;
import com.welleto.market.MarketApplication;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.fragment.RecommendAppView;
import com.welleto.market.util.CommonDataStructures.CommonListStruct;
import com.solvimex.download.DownloadInfo;
import com.solvimex.download.KekeDownloadManager;
import com.shenyingyong.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommonListAdapter extends BaseAdapter implements ViewSwitcher.ViewFactory,
		RecyclerListener, OnScrollListener {

	/**
	 * The constructor stores the caller's list reference as given. getView, the click listener and
	 * the scroll handler index into it, and setViewData writes each entry's computed mStatus back
	 * into it.
	 */
	private List<CommonListStruct> mList = null;

	protected Context mContext = null;

	/**
	 * When true, each row holds two entries, so row positions and entry indexes differ by a factor
	 * of two.
	 */
	private boolean isMulti = false;

	private boolean isHideHeaderLine = false;
	private boolean isHideFooterLine = false;
	private KekeDownloadManager mDm;

	public CommonListAdapter(Context context, List<CommonListStruct> list) {
		mContext = context;
		mList = list;
		// The download manager is fetched with the application-wide context rather than the
		// adapter's context.
		mDm  =  KekeDownloadManager.getInstance(MarketApplication.S_CONTEXT);
		// This layout animation is played on a recommendation strip only when that strip fetches
		// fresh data in setViewData.
		mAnim = AnimationUtils.loadLayoutAnimation(mContext, R.anim.layout_top_to_bottom_slide);
		mRecMap = new HashMap<Integer, RecommendAppView>();
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are dropped here instead of being passed to the superclass.
		if(observer!=null)
			super.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		int count = mList.size();
		// In multi mode, 5 entries give ceil(5 / 2.0) = 3 rows, and the last row shows entry 4
		// with a hidden second slot. An empty list gives 0 rows in either mode.
		if(isMulti() && count > 0){
			count = (int) (Math.ceil(mList.size() / 2.0));
		}
		return count;
	}

	@Override
	public CommonListStruct getItem(int position) {
		// Indexes the raw entry list, so in multi mode a row position is not an entry index; the
		// internal callers pass entry indexes.
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		
		ArrayList<ViewHolder> holders;
		// Only a fresh row is inflated and wired up. A recycled row reuses the holders stored in
		// its tag, so the findViewById calls run once per row view.
		if (convertView == null) {
			if(isMulti()){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.common_listitem_view_v2, null);
			}else{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.common_listitem_view, null);
			}
			if (convertView == null) {
				throw new NullPointerException("convertView is null");
			}
			holders = new ArrayList<CommonListAdapter.ViewHolder>();
			holders.add(new ViewHolder());
			// Multi mode needs a second holder for the right-hand slot.
			if(isMulti())
				holders.add(new ViewHolder()); 
			
			for(int i=0; i<holders.size(); i++){
				ViewHolder vh = holders.get(i);
				View ll;
				if(isMulti()){	
					if(i == 0){
						ll = convertView.findViewById(R.id.common_listitem_view1);
					}else{
						ll = convertView.findViewById(R.id.common_listitem_view2);
					}
				}else{
					// In single mode the whole row is the only slot.
					ll = convertView;
				}
				vh.layout = ll;
				vh.icon = (ImageSwitcher) ll.findViewById(R.id.apk_icon);
				// The switcher builds its two child image views through makeView.
				vh.icon.setFactory(this);
				vh.icon.setInAnimation(mContext, R.anim.appear);
				vh.icon.setOutAnimation(mContext, R.anim.disappear);
				vh.corner = (ImageView) ll.findViewById(R.id.corner_icon);
				vh.name = (TextView) ll.findViewById(R.id.apk_name);
				vh.size = (TextView) ll.findViewById(R.id.apk_size);
				vh.des = (TextView) ll.findViewById(R.id.apk_description);
				vh.btn = (TextView) ll.findViewById(R.id.apk_process_btn);
				vh.verLayout = ll.findViewById(R.id.top_layout);
				vh.bar=(ProgressBar) ll.findViewById(R.id.app_download_progress);
				vh.rate=(TextView) ll.findViewById(R.id.download_metric);
				vh.progress_layout=ll.findViewById(R.id.progress_layout);
				vh.recommend = (RecommendAppView) ll.findViewById(R.id.recommend_view);
			}
			// Every new holder is also added to mHolders, which only grows, so refreshProgress can
			// reach rows that have already been built.
			convertView.setTag(holders);
			mHolders.addAll(holders);
		}else {
			holders = (ArrayList<CommonListAdapter.ViewHolder>) convertView.getTag();
		}
		
		Log.d("c", " is multi " + isMulti);
		if(isMulti()){
			// Row pos covers entries 2*pos and 2*pos+1; for example, row 2 shows entries 4 and 5.
			int viewPosition = pos * 2;
			Log.d("c", " position " + viewPosition);
			if(getCount() > 0){
				holders.get(0).layout.setVisibility(View.VISIBLE);
				setViewData(holders.get(0), viewPosition);
				// The right slot is shown only when the entry exists and is not marked isTemp.
				// Otherwise it is made INVISIBLE rather than GONE, so it keeps its space and the
				// left slot keeps its width.
				if(viewPosition+1 < mList.size() && !mList.get(viewPosition+1).isTemp){
					holders.get(1).layout.setVisibility(View.VISIBLE);
					setViewData(holders.get(1), viewPosition+1);
				}else{
					holders.get(1).layout.setVisibility(View.INVISIBLE);
				}
			}
		}else{
			setViewData(holders.get(0), pos);
		}
		
		return convertView;
	}
	

	private void setViewData(final ViewHolder vh, final int pos) {
		// An index past the end leaves the holder showing whatever it held before.
		if(mList == null || pos >= mList.size())
			return;
		Utils.updateCorner(vh.corner, mList.get(pos).mCorner);
		// The default icon is set first so a recycled slot does not show the previous app's icon
		// while Volley loads. Any exception from loading is printed and binding continues.
		try {
			((ImageView) vh.icon.getCurrentView()).setImageDrawable(mContext
					.getResources().getDrawable(R.drawable.icon_default));
			ImageLoader.ImageListener listener = VolleyImageLoader
					.getImageSwitcherListener(vh.icon, R.drawable.icon_default,
							R.drawable.icon_default);
			vh.icon.setTag(Utils.encodeUrl(mList.get(pos).mIconLink)); // URL encode
			VolleyImageLoader.getVolleyImageLoader(mContext).get(
					mList.get(pos).mIconLink, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}

		vh.name.setText(mList.get(pos).mName);
		if(!mList.get(pos).isOfficial){
			vh.name.setCompoundDrawables(null, null, null, null);
		}else{
			// The official badge is drawn only in single mode.
			if(!isMulti()){
				vh.name.setCompoundDrawablesWithIntrinsicBounds(null, null, 
					mContext.getResources().getDrawable(R.drawable.official), null);
			}
		}
		// A size view that carries a tag shows the size alone. Otherwise the category is prefixed
		// with a middle dot, for example "Games·12M", when a category name is present.
		if(vh.size.getTag() != null){
			vh.size.setText(mList.get(pos).mSize);
		}else{
			if(TextUtils.isEmpty(mList.get(pos).mCategoryName)){
				vh.size.setText(mList.get(pos).mSize);
			}else{
				vh.size.setText(mList.get(pos).mCategoryName + "\u00b7" + mList.get(pos).mSize);
			}
		}
		// The HTML description is reduced to plain text.
		vh.des.setText(Html.fromHtml(mList.get(pos).mDescription).toString());
		vh.des.setTag(pos);
		
		// The entry index in the tag is what mVerLayoutClickListener reads to build its intent.
		vh.verLayout.setTag(pos);
		vh.verLayout.setOnClickListener(mVerLayoutClickListener);
		
		// The row is reset to size visible and progress hidden, because a recycled view may still
		// show another app's download.
		if(vh.progress_layout!=null){
			vh.progress_layout.setVisibility(View.INVISIBLE);
		}
		vh.size.setVisibility(View.VISIBLE);
		DownloadInfo dt =mDm.getDownloadDetail(mList.get(pos).mAppLink);
		
		if(dt!=null){
		    String str = dt.packageName;
			// show the progress for a downloading (1) or paused (4) task
			if(mList.get(pos).mPackageName.equals(str)){
				if((dt.status == 1
						|| dt.status == 4
						|| mList.get(pos).mStatus == 4
						|| mList.get(pos).mStatus == 1)
						&&vh.progress_layout!=null){

					vh.progress_layout.setVisibility(View.VISIBLE);
					vh.size.setVisibility(View.INVISIBLE);
					if(dt.totalSize==0){
						vh.bar.setProgress(0);
					}
					else{
						// For example, 3,000 of 12,000 bytes gives 25. A result outside 0 to 100
						// leaves the bar where it was.
						int jd = (int) (dt.completeSize*100/dt.totalSize);
						if(jd>100||jd<0)
							{
							}else{
								vh.bar.setProgress(jd);
							}
						
					}
					// A pause flag on either the download record or the entry shows the pause text
					// instead of a transfer rate.
					if(dt.status==4||mList.get(pos).mStatus==4)
						vh.rate.setText(R.string.download_pause);
					else{
						if(!TextUtils.isEmpty(dt.rate))
							vh.rate.setText(dt.rate);
						else
							vh.rate.setText("0K/s");
					}
			         
				}
			}
		}
		
		
		// The computed status is stored back on the entry, so updateTextProgress and later binds
		// see the same state.
		int status = getDownloadStatus(dt,pos);
		mList.get(pos).mStatus = status;
		// The name tag holds the entry index, which refreshProgress uses to find the entry again.
		vh.name.setTag(pos);
		updateStatusView(vh.btn, status, pos,vh.recommend);
		
		if(isMulti())
			vh.des.setVisibility(View.GONE);
		else
			vh.des.setVisibility(View.VISIBLE);
		if(vh.recommend != null){
			// A recycled recommendation view no longer holds the data of the item it was cached for.
			for(Iterator<Map.Entry<Integer, RecommendAppView>> it = mRecMap.entrySet().iterator(); it.hasNext();){
				Map.Entry<Integer, RecommendAppView> e = it.next();
				if(e.getValue() == vh.recommend && !e.getKey().equals(mList.get(pos).mId))
					it.remove();
			}
			// A strip that is not yet shown and has nothing cached for this id fetches
			// recommendations and is cached under the id. Otherwise, data from the cached view is
			// copied in when a cached view exists.
			if(mList.get(pos).mHasRec){
				if(!vh.recommend.isShown() && mRecMap.get(mList.get(pos).mId) == null){
					vh.recommend.getRecommendApps(mContext, mList.get(pos).mPackageName, mList.get(pos).mId);
					mRecMap.put(mList.get(pos).mId, vh.recommend);
					vh.recommend.setLayoutAnimation(mAnim);
					vh.recommend.startLayoutAnimation();
				}else{
					if(mRecMap.get(mList.get(pos).mId) != null)
						vh.recommend.copyData(mContext, mRecMap.get(mList.get(pos).mId).getData());
				}
				vh.recommend.setVisibility(View.VISIBLE);
			}else{
				vh.recommend.setVisibility(View.GONE);
				vh.recommend.hideView();
			}
		}
	}

	// 10 installing, 6 upgrade, 5 installed, 3 downloaded, 0 none
	private int getDownloadStatus(DownloadInfo info, int index) {

		// A download record takes priority. Its raw status is returned, unless the silent
		// installer is installing its file, which gives 10.
		if (null != info) {
			int status = info.status;

			if (SlientInstallManager.getInstance().isInstalling(
					info.fullFilePath))
				return 10;
			return status;
		}

		// With no record, the order is: installed and upgradable gives 6, installed gives 5, an
		// archive file on disk gives 3, and anything else gives 0.
		if (isInstalled(index)) {
			if (isNeeUpdate(index)) {
				return 6;
			}
			return 5;
		}
		if (isDownloaded(index))
			return 3;
		
		return 0;
	}
	
	private boolean isNeeUpdate(int index) {

		CommonListStruct de = getItem(index);
		// Compares the installed package against the version carried by the entry.
		return Utils.isAppCanUpgrade(de.mPackageName,
				de.mVersion);
	}

	private boolean isInstalled(int index) {
		PackageInfo pi = null;
		try {
			pi = mContext
					.getPackageManager()
					.getPackageInfo(
							getItem(index).mPackageName,
							0);
		} catch (PackageManager.NameNotFoundException e) {

		}
		if (pi != null)
			return true;
		else
			return false;
	}

	private boolean isDownloaded(int pos) {
		String filename = getFileName(pos);
		return ArchiveMonitorUtil.isArchiveFile(mContext, filename);
	}

	private String getFileName(int pos) {
		// The file name is the decoded last path segment of the app link. For example, a link
		// ending in "My%20App.apk" gives "My App.apk", which is joined onto the download directory
		// and decoded once more.
		String apkFileName = Uri.decode(
				Uri.parse(getItem(pos).mAppLink).getLastPathSegment());
		StringBuilder sb = new StringBuilder();
		sb.append(ArchiveMonitorUtil.getDownloadPath());
		sb.append(File.separator);
		sb.append(apkFileName);
		return Uri.decode(sb.toString());
	}
	
	private List<ViewHolder> mHolders = new ArrayList<ViewHolder>();

	// Rewrites only the progress text of the rows built so far; statuses stay as they are.
	public void refreshProgress() {
		// Holders whose name tag is not an index inside the current list are skipped, which covers
		// holders that were never bound and lists that have since shrunk.
		for (ViewHolder vh : mHolders)
			if (vh.name.getTag() instanceof Integer && (Integer) vh.name.getTag() < mList.size())
				updateTextProgress(vh.btn, (Integer) vh.name.getTag());
	}

	public void updateTextProgress(TextView progressTx, int pos) {
		String url= mList.get(pos).mAppLink;
		if(TextUtils.isEmpty(url)) return;
		DownloadInfo info = mDm.getDownloadDetail(url);
		if(info == null) return;
		// Only downloading tasks are updated; the check accepts status 1 from either the download
		// record or the entry.
		if(1 == info.status || 1 == mList.get(pos).mStatus){
			setProgress(info,progressTx);
		}
	}


	private void setProgress(DownloadInfo info, TextView progresTx) {
		// A zero total shows "0%" instead of dividing by zero, and a ratio outside 0 to 100 leaves
		// the text unchanged.
		if(info.totalSize==0) progresTx.setText("0%");
		else{
			int jd = (int) (info.completeSize*100/info.totalSize);
			if(jd>100||jd<0)
			{
				return;
			}
			progresTx.setText(jd+"%");
		}
		
	}

	
	@Override
	public View makeView() {
		// Called by each ImageSwitcher to create its children: a transparent, FIT_CENTER image of
		// the square listview_icon_size dimension.
		ImageView i = new ImageView(mContext);
		i.setBackgroundColor(0x00000000);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new ImageSwitcher.LayoutParams(mContext.getResources().getDimensionPixelSize(
				R.dimen.listview_icon_size),mContext.getResources().getDimensionPixelSize(
				R.dimen.listview_icon_size)));
		return i;
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void onMovedToScrapHeap(View view) {
		// Clears the corner and icon images and the icon animations for every slot of a row going
		// to the scrap heap, so the view holds no bitmaps while unused.
		ArrayList<ViewHolder> vhList = (ArrayList<CommonListAdapter.ViewHolder>) view.getTag();
		if(vhList != null){
			for(int i=0; i<vhList.size(); i++){
				ViewHolder vh = vhList.get(i);
				vh.corner.setImageDrawable(null);
				vh.corner.setImageBitmap(null);
				
				((ImageView) vh.icon.getCurrentView()).setImageDrawable(null);
				((ImageView) vh.icon.getCurrentView())
						.setImageBitmap(null);
				vh.icon.setImageDrawable(null);
				((ImageView) vh.icon.getCurrentView()).clearAnimation();
				vh.icon.clearAnimation();
			}
		}
	}


	public boolean isMulti() {
		return isMulti;
	}

	public void setMulti(boolean isMulti) {
		this.isMulti = isMulti;
	}

	/**
	 * The views of one entry slot; a row holds one or two of these in its tag.
	 */
	static class ViewHolder{
		View layout;
		ImageSwitcher icon;
		ImageView corner;
		TextView name;
		TextView size;
		TextView des;
		TextView btn;
		View verLayout;
		ProgressBar bar;
		TextView rate;
		View progress_layout;
		RecommendAppView recommend;
		
		/**
		 * Performs the same lookups and switcher setup that getView does inline, using the given
		 * factory and context.
		 */
		void initWitgets(View ll, Context applicationContext,
				ViewSwitcher.ViewFactory viewFactory) {
			layout = ll;
			icon = (ImageSwitcher) ll.findViewById(R.id.apk_icon);
			icon.setFactory(viewFactory);
			icon.setInAnimation(applicationContext, R.anim.appear);
			icon.setOutAnimation(applicationContext, R.anim.disappear);
			corner = (ImageView) ll.findViewById(R.id.corner_icon);
			name = (TextView) ll.findViewById(R.id.apk_name);
			size = (TextView) ll.findViewById(R.id.apk_size);
			des = (TextView) ll.findViewById(R.id.apk_description);
			btn = (TextView) ll.findViewById(R.id.apk_process_btn);
			verLayout = ll.findViewById(R.id.top_layout);
			bar=(ProgressBar) ll.findViewById(R.id.app_download_progress);
			rate=(TextView) ll.findViewById(R.id.download_metric);
			progress_layout=ll.findViewById(R.id.progress_layout);		
			recommend = (RecommendAppView) ll.findViewById(R.id.recommend_view);		
		}
	}
	

	
	public boolean isHideHeaderLine() {
		return isHideHeaderLine;
	}

	public void setHideHeaderLine(boolean isHideHeaderLine) {
		this.isHideHeaderLine = isHideHeaderLine;
	}

	public boolean isHideFooterLine() {
		return isHideFooterLine;
	}

	public void setHideFooterLine(boolean isHideFooterLine) {
		this.isHideFooterLine = isHideFooterLine;
	}
	
	private boolean isShowTimeDivider = false;
	private View.OnClickListener mVerLayoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When offline, only a toast is shown and no detail screen opens.
			if (!Utils.isNetworkConnected(mContext)) {
				Toast.makeText(mContext, mContext.getString(R.string.offline_text),
						Toast.LENGTH_SHORT).show();
				return;
			}

			Intent toAppDetailsIt = new Intent(mContext,
					DetailActivity.class);
			// The entry index comes from the clicked view's tag, which setViewData set. The
			// minimum SDK version is passed as a string, and "n" always carries "rm".
			toAppDetailsIt.putExtra("id", mList.get(
					((Integer) v.getTag())).mId);
			toAppDetailsIt.putExtra("url",
					mList.get(((Integer) v.getTag())).mAppLink);
			toAppDetailsIt.putExtra("packagename",
					mList.get(((Integer) v.getTag())).mPackageName);
			toAppDetailsIt.putExtra("min_sdk_version",
			 ""+mList.get(((Integer) v.getTag())).mMinSdkVersion);
			toAppDetailsIt.putExtra("n", "rm");
			mContext.startActivity(toAppDetailsIt);

		}
	};

	private void setDownloadTextView(TextView v, String text, int res, String tag){
		// The text changes only when a non-empty tag is given, while the background and tag are
		// always replaced.
		if (!TextUtils.isEmpty(tag))
			v.setText(text);
		v.setBackgroundResource(res);
		v.setTag(tag);
	}
	public void updateStatusView(final TextView v, final int status, final int  position, RecommendAppView rec){

        // Entries flagged isplay always get the run button, whatever their status. Their tag is
        // the play prefix plus the index, for example "CocoPlay_3".
        if(mList.get(position).isplay){
        	
        	v.setTag(PLAY_TAG+position);
        	setDownloadButtonStatus(v, R.drawable.ic_open_white, R.string.run,
				R.drawable.btn_open);

		int btn_padding_width = (int) mContext.getResources().getDimension(R.dimen.download_btn_width_padding);
		int btn_padding_height = (int) mContext.getResources().getDimension(R.dimen.download_btn_height_padding);

		v.setPadding(btn_padding_width, btn_padding_height, btn_padding_width, btn_padding_height);
        	
        }else{
		// Each case sets the look and a tag string that encodes the action and its target, such as
		// "Install_7", "Open_" plus the package name, or "Cancel_" plus the link. Statuses 10 and
		// 11 clear the tag.
		switch (status) {
		default:
			Log.e("test", "updateStatusView with status - default : " + status);
			// Unlisted statuses such as 0 land here. An existing download record shows "0%" with a
			// cancel tag; otherwise a download tag with the entry index is set.
			if (isExistInTasks(mList.get(position).mAppLink,
					mList.get(position).mPackageName)) {
				setDownloadButtonStatus(v, R.drawable.ic_continue,
						R.string.download_install, R.drawable.btn_downloading);
				v.setText("0%");// update status instantly
				v.setTag("Cancel_" + mList.get(position).mAppLink);
			} else {
				
				v.setTag(Download_Tag + position);
				setDownloadButtonStatus(v, R.drawable.ic_download_white,
						R.string.download_install, R.drawable.btn_downloading);
			}
			break;
		case 1:
			Log.e("test", "updateStatusView with status - DOWNLOAD_STATUS_DOWNLOADING");
			v.setTag("Cancel_" + mList.get(position).mAppLink);
			setDownloadButtonStatus(v, R.drawable.ic_pause, R.string.cancel,
					R.drawable.btn_downloading);
			DownloadInfo info =mDm.getDownloadDetail(mList.get(position).mAppLink);
			if(info.totalSize==0) v.setText("0%");
			else{
				int jd = (int) (info.completeSize*100/info.totalSize);
				// An out-of-range ratio leaves the cancel text from setDownloadButtonStatus. The
				// break exits only the switch, so the padding below is still applied.
				if(jd>100||jd<0){
					break;
				}else{
					v.setText(jd+"%");
					}
				}
			break;
		case 4:
				Log.e("test", "updateStatusView with status - DOWNLOAD_STATUS_PAUSE");
			setDownloadButtonStatus(v, R.drawable.ic_continue, R.string.download_continue,
					R.drawable.btn_downloading);
			v.setTag("Cancel_" + mList.get(position).mAppLink);
			break;
		case 3:
				Log.e("test", "updateStatusView with status - DOWNLOAD_STATUS_FINISHED");
			setDownloadButtonStatus(v, R.drawable.ic_install_white, R.string.install,
					R.drawable.btn_install);
			v.setTag(Install_Tag + position);
			break;
		case 5:
				Log.e("test", "updateStatusView with status - DOWNLOAD_STATUS_INSTALL");
			setDownloadButtonStatus(v, R.drawable.ic_open_white, R.string.download_open,
					R.drawable.btn_open);
			v.setTag(Open_Tag + mList.get(position).mPackageName);
			break;
		case 10:
				Log.e("test", "updateStatusView with status - DOWNLOAD_STATUS_INSTALLING");
			setDownloadButtonStatus(v, R.drawable.ic_install_white, R.string.installing,
					R.drawable.btn_install);
			v.setTag(null);
			break;
		case 6:
				Log.e("test", "updateStatusView with status - DOWNLOAD_STATUS_UPGRADE");
			setDownloadButtonStatus(v, R.drawable.ic_open_white, R.string.update_update,
					R.drawable.btn_open);
			v.setTag(Update_Tag + position);
			break;
		case 11:
				Log.e("test", "updateStatusView with status - DOWNLOAD_STATUS_UNINSTALLING");
			setDownloadButtonStatus(v, R.drawable.ic_install_white, R.string.uninstalling,
					R.drawable.btn_open);
			v.setTag(null);
			break;
         }
		
		
	
		// The padding is applied after every status branch, because setting a background resource
		// can replace the view's padding.
		int btn_padding_width = (int) mContext.getResources().getDimension(R.dimen.download_btn_width_padding);
		int btn_padding_height = (int) mContext.getResources().getDimension(R.dimen.download_btn_height_padding);
		v.setPadding(btn_padding_width, btn_padding_height, btn_padding_width, btn_padding_height);
		}
		
        }
	private boolean isExistInTasks(String url, String pkg) {
		// Returns true only when both strings are non-empty and the manager holds a record for the
		// URL. The package name is checked but never looked up.
		if(!TextUtils.isEmpty(url)&&!TextUtils.isEmpty(pkg)){
			DownloadInfo d = mDm.getDownloadDetail(url);
			if(null!=d) return true;
		}
		return false;
	}
	 private void setDownloadButtonStatus(TextView v,int lead,int bet,int back){
			 	Resources r = mContext.getResources();
			 	Drawable drawable = r.getDrawable(lead);
				// Explicit bounds are needed because setCompoundDrawables draws the drawable with
				// the bounds it already has.
				drawable.setBounds(0, 0, drawable
						.getIntrinsicWidth(), drawable
						.getIntrinsicHeight());
				v.setCompoundDrawables(drawable, null,
						null, null);
				v.setText(bet);
				v.setTextColor(Color.WHITE);
				v.setBackgroundResource(back);
	 }
	/**
	 * Prefixes of the button tag strings; each is followed by an entry index or a package name.
	 */
	private static final String Open_Tag = "Open_";
	private static final String Update_Tag = "Update_";
	private static final String PLAY_TAG = "CocoPlay_";
	private static final String Install_Tag = "Install_";
	private static final String Download_Tag = "Download_";
	private LayoutAnimationController mAnim;
	/**
	 * Recommendation strips cached by entry id, so rebinding an entry copies data instead of
	 * fetching again.
	 */
	private HashMap<Integer, RecommendAppView> mRecMap;
	
    public boolean isShowTimeDivider() {
        return isShowTimeDivider;
    }
    
    public void setShowTimeDivider(boolean isShowTimeDivider) {
        this.isShowTimeDivider = isShowTimeDivider;
    }
    
    /**
     * Scroll movement itself is ignored; only the change to idle matters.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			
			if(mList != null){
				for(int i=0; i<mList.size(); i++){
					// Header views are subtracted so that visible positions line up with list
					// indexes. Entries outside that range lose mHasRec, so their recommendation
					// strip is hidden the next time they are bound.
					if(i < view.getFirstVisiblePosition() - ((ListView)view).getHeaderViewsCount()
							|| i > view.getLastVisiblePosition() - ((ListView)view).getHeaderViewsCount()){
						mList.get(i).mHasRec = false;
					}
				}
			}
			
			break;

		default:
			break;
		}
    }
}
