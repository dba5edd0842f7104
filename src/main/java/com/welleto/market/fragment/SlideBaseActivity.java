/*
 * Base activity for screens that have a sliding side menu. Subclasses call onCreate(int, Bundle)
 * with their layout; it configures the menu, sets the content, wires the header and registers a
 * broadcast receiver for tip counts. It also puts a FragmentHomeMenu into the menu frame. The
 * receiver passes each new count to the current menu fragment, and onNewIntent swaps in a fresh
 * fragment. onDestroy unregisters the receiver registered during creation.
 */
package com.welleto.market.fragment;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.solvimex.download.DownloadInfo;
import com.solvimex.download.KekeDownloadManager;
import com.shenyingyong.market.R;

import java.util.List;

public class SlideBaseActivity extends SlidingFragmentActivity {
	protected ListFragment mFrag;
	protected FragmentHomeMenu mHomeMenu;
	protected View mSearchLayout;
	private TextView mCountTip, mDlCountTip;
	private View mCountTipBg, mDlCountTipBg;
	private ImageView mBtnDM;

	/**
	 * Opens or closes the side menu from the header's slidebar image.
	 */
	private View.OnClickListener mSlideSwitchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (getSlidingMenu() != null)
				getSlidingMenu().toggle();
		}
	};

	/**
	 * For "update_tip" the count comes from the intent's "count" extra, defaulting to 0. For the
	 * other two registered actions it is recomputed with FragmentHomePage.getTipCount. Intents
	 * without an action are ignored.
	 */
	private BroadcastReceiver mTipReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null) {
				int count = 0;
				if (intent.getAction().equals("update_tip")) {
					count = intent.getIntExtra("count", 0);
				} else {
					count = FragmentHomePage.getTipCount(context);
				}
				if (mHomeMenu != null)
					mHomeMenu.updateDownloadCount(count);
			}
		}
	};
	private View.OnClickListener mManagerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(getApplicationContext(),
					DownloadActivity.class));
		}
	};

	private void updateDlCountTip() {
		KekeDownloadManager managerInstance = KekeDownloadManager
				.getInstance(getApplicationContext());
		List<DownloadInfo> downloadInfos = managerInstance.getAllTasks();
		if (downloadInfos != null && downloadInfos.size() > 0) {
			mDlCountTipBg.setVisibility(View.VISIBLE);
		} else {
			mDlCountTipBg.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * This overload is not the framework callback, so a subclass must call it from its own
	 * onCreate. setContentView has to run before initHeaderViewContent, because that method looks
	 * up views in the layout. initMenuFragment has to run before the count seeding below, because
	 * the seeding needs mHomeMenu.
	 */
	public void onCreate(int layoutRes, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the Behind View
		setBehindContentView(R.layout.menu_frame);

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		// Full-screen touch mode lets a swipe anywhere on the content open the menu.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		setContentView(layoutRes);
		initHeaderViewContent();
		registerTipUpdateReceiver();
		initMenuFragment();

		// Seeds the menu with the current count, because the receiver only reacts to later
		// broadcasts. A count of 0 leaves the menu untouched.
		int tipCount = FragmentHomePage.getTipCount(getApplicationContext());
		if (tipCount > 0 && mHomeMenu != null) {
			mHomeMenu.updateDownloadCount(tipCount);
		}
		KekeDownloadManager managerInstance = KekeDownloadManager
				.getInstance(getApplicationContext());
		List<DownloadInfo> downloadInfos = managerInstance.getAllTasks();
		// mDlCountTipBg stays null when the layout has no title_layout, so the check is needed.
		if (downloadInfos != null && downloadInfos.size() > 0
				&& mDlCountTipBg != null) {
			mDlCountTipBg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Each new intent replaces the menu fragment, and mHomeMenu then points at the replacement
		// that receives later count updates.
		initMenuFragment();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration done during onCreate(int, Bundle).
		unregisterReceiver(mTipReceiver);
	}

	/**
	 * Creates a new menu fragment, gives it the sliding menu so it can control it, and replaces
	 * whatever fragment occupies menu_frame.
	 */
	private void initMenuFragment() {
		mHomeMenu = new FragmentHomeMenu();
		mHomeMenu.setSlideMenu(getSlidingMenu());
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, mHomeMenu).commit();
	}

	private void registerTipUpdateReceiver() {
		IntentFilter filter = new IntentFilter("update_tip");
		filter.addAction("com.welleto.action.downloadstatus.update");
		filter.addAction("com.welleto.action.update.dlstatus");
		registerReceiver(mTipReceiver, filter);
	}

	/**
	 * Returns early when the layout has no title_layout, which leaves every header field null.
	 * Once the header exists, the slidebar image and both badge backgrounds are used without null
	 * checks; only the download-manager button is optional.
	 */
	private void initHeaderViewContent() {
		mSearchLayout = findViewById(R.id.title_layout);
		if (mSearchLayout == null)
			return;

		ImageView imgView = (ImageView) mSearchLayout
				.findViewById(R.id.slidebar_img);
		imgView.setOnClickListener(mSlideSwitchListener);

		mCountTip = (TextView) mSearchLayout.findViewById(R.id.count_text);
		mDlCountTip = (TextView) mSearchLayout.findViewById(R.id.dlcount_text);
		mBtnDM = (ImageView) mSearchLayout
				.findViewById(R.id.btn_download_manage);
		if (mBtnDM != null) {
			mBtnDM.setOnClickListener(mManagerListener);
		}
		mCountTipBg = mSearchLayout.findViewById(R.id.count_tip_bg);
		// Both badges start hidden. INVISIBLE keeps their space in the layout.
		mCountTipBg.setVisibility(View.INVISIBLE);
		mDlCountTipBg = mSearchLayout.findViewById(R.id.dlcount_tip_bg);
		mDlCountTipBg.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the header when isTop is true. Otherwise it becomes INVISIBLE, so it keeps its space.
	 * This does nothing without a header.
	 */
	public void updateTitleVisibility(boolean isTop) {
		if (mSearchLayout == null) {
			return;
		}

		if (isTop) {
			mSearchLayout.setVisibility(View.VISIBLE);
		} else {
			mSearchLayout.setVisibility(View.INVISIBLE);
		}
	}
}
