/*
 * Pages a list of games in a ViewPager, four to a page. The constructor computes the page count by
 * rounding up and inflates the page views once. instantiateItem hands out the view for a position
 * after filling its item slots, and destroyItem only detaches it, so the same view is refilled
 * when its page returns. Each filled slot shows the game name, loads its icon through the shared
 * Volley loader and tags its run button with the game, which RunCocoGameClickListener reads back.
 */
package com.welleto.market.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.gson.objects.CoCoAppInfo;
import com.welleto.market.util.ImageUtil;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.Utils;
import com.welleto.market.util.VolleyImageLoader;
import com.shenyingyong.market.R;

import java.util.ArrayList;
import java.util.List;

public class CocoPlayAdapter extends PagerAdapter {

	
	private LayoutInflater mInflater;
	private List<CoCoAppInfo> mCocoList = new ArrayList<CoCoAppInfo>();
	private RunCocoGameClickListener runListener = new RunCocoGameClickListener();
	private DetailClickListener detailClickListener = new DetailClickListener();
	/**
	 * Items per page, matching the four slot ids that initWidgets looks up.
	 */
	private static final int PAGE_SIZE = 4;
    private Activity mContext;
	private List<View> mCocoViews = new ArrayList<View>();
	private int mTotalPage;
	
	public CocoPlayAdapter(List<CoCoAppInfo> list, Activity context) {
		mCocoList = list;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// Ceiling division: 9 games give (9 + 3) / 4 = 3 pages, 8 give 2, and an empty list gives
		// 0, so getCount is 0 and no page is shown.
		mTotalPage = (mCocoList.size() + PAGE_SIZE -1 )/PAGE_SIZE;
		// One view per page plus one more is inflated; ViewPager only asks for positions below
		// getCount, so every position has a view.
		for (int i=0; i< mTotalPage + 1; i++) {
			 mCocoViews.add(mInflater.inflate(R.layout.handpicked_cocoplay, null));
		}
	}
	@Override
	public int getCount() {
		Log.d("coco", "total page" + mTotalPage);
		return mTotalPage;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// Views come from the pre-inflated list rather than new inflation, and the view itself is
		// returned as the page key, which isViewFromObject compares by identity.
		View view = mCocoViews.get(position);
		initWidgets(view, position);
		((ViewPager) container).addView(view, 0);
		Log.d("coco", " instantiateItem ");
		return view;
	}

	private void initWidgets(View root, int position) {
		View cocoViewItem1 = root.findViewById(R.id.coco_item_1);
		View cocoViewItem2 = root.findViewById(R.id.coco_item_2);
		View cocoViewItem3 = root.findViewById(R.id.coco_item_3);
		View cocoViewItem4 = root.findViewById(R.id.coco_item_4);
		// Turns the page index into the index of its first game, so page 2 starts at game 8. The
		// first slot needs no bounds check because page p exists only when 4p is below the list
		// size.
		position = position * PAGE_SIZE;
		Log.d("coco", "initWidgets page: "+  position/PAGE_SIZE + " position " + position);
		initCocoItem(cocoViewItem1, position);
		
		// Slots past the end of the list are left untouched, keeping whatever state the inflated
		// layout gives them.
		if (position + 1 < mCocoList.size()) {
			initCocoItem(cocoViewItem2, position + 1);
		}
		
		if (position + 2 < mCocoList.size()) {
			initCocoItem(cocoViewItem3, position + 2);
		}
		
		if (position + 3 < mCocoList.size()) {
			initCocoItem(cocoViewItem4, position + 3);
		}
	}
	
	private void initCocoItem(View cocoItem, int position) {
		// The slot is made visible whenever it is filled, whatever the layout's default.
		cocoItem.setVisibility(View.VISIBLE);
		CoCoAppInfo info = mCocoList.get(position);
		TextView appName = (TextView)cocoItem.findViewById(R.id.app_name); 
		ImageView icon = (ImageView)cocoItem.findViewById(R.id.app_icon);
		View btnRun = cocoItem.findViewById(R.id.cocoplay_run);
		// The tag is how the shared run listener finds which game was pressed.
		btnRun.setTag(info);
		btnRun.setOnClickListener(runListener);
		icon.setOnClickListener(detailClickListener);
		appName.setText(info.name);
		ImageLoader.ImageListener listener = VolleyImageLoader.getImageListener(icon, R.drawable.icon_default, R.drawable.icon_default);
        // The icon URL is encoded before loading, and icon_default is shown both while loading and
        // on error.
        VolleyImageLoader.getVolleyImageLoader(mContext).get(Utils.encodeUrl(info.icon), listener);
	}
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		Log.d("coco", new StringBuilder().append(" isViewFromObject ").append(arg0 == arg1).toString());
		return arg0 == arg1;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// Only detaches the view; it stays in mCocoViews and is refilled by the next
		// instantiateItem for that position.
		View view = (View)object;
		((ViewPager) container).removeView(view);
	}
	
	private class DetailClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
		    return;		
		}		
	}
	
    private class RunCocoGameClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Reads the game stored by initCocoItem; a view without a tag is ignored.
			CoCoAppInfo info = (CoCoAppInfo)v.getTag();
			if (info != null) {
				PBLog.d("run  cocoplay game = "+ info.cocopackname + " game name = " + info.name);
			}
		}
    }
	
	private void runCocosGame(CoCoAppInfo info) {
		Uri uri = Uri.parse(info.bgDrawable);
		String fileName = Uri.decode(uri.getLastPathSegment());
		Bitmap bitmap = null;
		// A background bitmap already held on the game is preferred; otherwise the cache is looked
		// up by the decoded last path segment of bgDrawable.
		if (info.cocosPlayBg != null) {
			bitmap = info.cocosPlayBg;
		} else {
			bitmap = ImageUtil.getCacheBitmap(fileName);
		}

		// With no bitmap, orientation 0 picks the landscape default background and any other value
		// picks the portrait one.
		if (bitmap == null) {
			if (info.gameOrientation == 0) { // 横屏
				Drawable image = mContext.getResources().getDrawable(R.drawable.bg_default_landscape);
			} else {
				Drawable image = mContext.getResources().getDrawable(R.drawable.bg_default_portrait);
			}
		} else {
			Drawable image = new BitmapDrawable(bitmap);
			
		}
	}
	

}
