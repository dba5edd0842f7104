/*
 * Shows one catalog app's details in a three-page pager: description, user comments, and related
 * apps and gifts. It loads each page's data over HTTP on background tasks and fills the views as
 * the responses arrive. onCreate reads the app id from the intent, builds the pager and the
 * comment and related helpers, then starts the detail and comment requests; the related page is
 * fetched the first time its tab is selected, through switchToMode. Every request runs through
 * DetailInforLoader, whose onPostExecute picks a parser by URL prefix and, while the description
 * page is shown, calls initViewContent. mIndex (the current page, counted from 1) and the
 * completion bit flags are shared by the loader, genParametersMap and the click handlers.
 */
package com.welleto.market;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.download.ArchiveMonitorNetworkUtil;
import com.welleto.market.fragment.RecommendAppView;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.CustomAppListView;
import com.welleto.market.util.CustomHSView;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.GridViewEx;
import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.Utils;
import com.welleto.market.util.VideoViewEx;
import com.welleto.market.util.VolleyImageLoader;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends BaseActivity1 {

	private static final String TAG = DetailActivity.class.getSimpleName();

	private static final String URL_GETDETAIL = "http://api.catalog.example/v1/getapplydetail/";
	private static final String URL_GETRATING = "http://api.catalog.example/v1/getapplycomments/";
	private static final String URL_GET_ENJOY_GAME = "http://api.catalog.example/gift/gameDetailsOld/";
	private static final String URL_GET_RELATIVE_GAME = "http://api.catalog.example/v1/getRelativeApplication/";
	private static final String URL_VOTE = "http://api.catalog.example/v1/appraiseApplication/";

	private UserComments mComments = null;
	private RelativeAppItem mRelative = null;
	private DetailDownloadManager mDownloadManager = null;
	private CommonDataStructures.DetailStruct mDetailInfor = null;

	private int mAppId = 0;
	private String mCategoryName = null;

	/**
	 * Bitmask that switchToMode tests against getModeFlag(index); a page whose bits are all
	 * present is not requested again.
	 */
	private int mFlag = 2; // 表示目前已经请求过数据的view
	/**
	 * Set to the pager position plus one, so 1 is description, 2 is comments and 3 is related;
	 * genParametersMap and DetailInforLoader both branch on it.
	 */
	private int mIndex = 1; // 表示当前要看的view
	/**
	 * Paging state copied back from mComments after each comment response and sent as "page" and
	 * "pagesize" by genParametersMap.
	 */
	private int mCurPage = 1;
	private int mPageSize = 20;
	private String mMinSdk = null; // 最低sdk要求
	private MarketSharedPreferrence mVotePref = null;

	private TextView mDes = null;
	private boolean mIsExpanded = false;
	/**
	 * genParametersMap sends this as "val" and then resets it to -1, so only the next request
	 * after a vote carries it.
	 */
	private int mVoteValue = -1; // -1表示未投票, 0表示投反对票,1表示投赞成票.
	/**
	 * Related-page completion bits: 1 when the gift response has arrived, 2 when the related-app
	 * response has arrived, and 3 when both have arrived.
	 */
	private Integer mLoadFlag = 0;
	private ViewPager mPager = null;
	private CustomPagerAdapter mPagerAdapter;
	private PagerSlidingTabStrip mTabStrip = null;
	/**
	 * Replaced by the adapter's page count in initPagerContent; mViewCounts - 1 is the pager
	 * position of the related page.
	 */
	private int mViewCounts = 3;
	/**
	 * Description-page completion bits: 1 for the detail response and 2 for the comment response;
	 * bit 2 also gates the top-three comment preview in initViewContent.
	 */
	private Integer mDetaiLoadFlag = 0;
	/**
	 * True only when the last parseDetailInfor call threw; on the description page a comment
	 * response then counts as failed.
	 */
	private boolean mIsException = false;
	private TextView mVoteUpCount;
	private TextView mVoteDownCount;
	/**
	 * Ensures initTop3CommentPreview runs at most once.
	 */
	private boolean mIsCommentInit = false;
	private boolean isFromNotification;
	private boolean isDetailNotification;
	private LayoutAnimationController mAnim;

	/**
	 * Opens the full-screen viewer, starting at the index stored as the clicked view's tag.
	 */
	private View.OnClickListener mImageZoomListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showFullScreenImage(v);
		}
	};

	/**
	 * Load-more on the comment list asks for another comment page, using whatever mCurPage and
	 * mPageSize hold at that moment.
	 */
	private CustomAppListView.OnRefreshListener mLoadMoreListener = new CustomAppListView.OnRefreshListener() {
		@Override
		public void onRefresh(int id) {
			runAsyncTask(new DetailInforLoader(), genRequestUrl(URL_GETRATING));
		}
	};
	private RecommendAppView mRecommendView;
	private View mRecView;
	private LinearLayout mHsvLayout;

	/**
	 * If inflating the layout throws OutOfMemoryError, it is retried once after a GC; if the retry
	 * throws an Exception, a toast is shown and the activity finishes.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.detail);
		} catch (OutOfMemoryError e) {
			try {
				System.gc();
				setContentView(R.layout.detail);
			} catch (Exception e2) {
				Toast.makeText(this, R.string.load_xml_err, Toast.LENGTH_SHORT)
						.show();
				finish();
				return;
			}
		}
		Log.d("not", "already enter detail activity");
		mAnim = AnimationUtils.loadLayoutAnimation(this,
				R.anim.layout_bottom_to_top_slide);
		VolleyImageLoader.initInstance(this);
		Intent it = getIntent();
		mAppId = it.getIntExtra("id", 0);
		mMinSdk = it.getStringExtra("min_sdk_version");
		mCategoryName = it.getStringExtra("n");
		isDetailNotification = it.getBooleanExtra("is_detail_notification",
				false);
		isFromNotification = it.getBooleanExtra("is_notification_enter", false);// 是否是通知栏消息
		if (isDetailNotification) {
			MobclickAgent.onEvent(this, "notification_enter_detail_activity");
		}
		mVotePref = new MarketSharedPreferrence(getApplicationContext(),
				"vote_record");
		// initPagerContent must run first, because the comment and related helpers find their
		// views through mPagerAdapter.
		initPagerContent();
		initCommentListView();
		initRecommandView();
		mRecView = findViewById(R.id.rec_view);
		mRecommendView = (RecommendAppView) findViewById(R.id.recommend_view);
		// Both requests start while mIndex is 1, so their responses set the mDetaiLoadFlag bits
		// and the content view stays hidden until both have arrived.
		runAsyncTask(new DetailInforLoader(), genRequestUrl(URL_GETDETAIL));
		runAsyncTask(new DetailInforLoader(), genRequestUrl(URL_GETRATING));
		showProgressView();

		initSlidingMenu();
	}

	/**
	 * Binds RelativeAppItem to the grid, divider, title and count views on the last pager page.
	 */
	private void initRecommandView() {
		mRelative = new RelativeAppItem(this,
				(GridViewEx) mPagerAdapter.getViewByIndex(mViewCounts - 1)
						.findViewById(R.id.rel_grid));
		mRelative.initContentView();
		mRelative.initLineAndCountView((ImageView) mPagerAdapter.getViewByIndex(
				mViewCounts - 1).findViewById(R.id.sline), (TextView) mPagerAdapter.getViewByIndex(
				mViewCounts - 1).findViewById(R.id.detail_relatived_title),
				(TextView) mPagerAdapter.getViewByIndex(mViewCounts - 1)
						.findViewById(R.id.gift_game_total_count));
	}

	/**
	 * The comment list lives on pager position 1; its refresh callback is mLoadMoreListener.
	 */
	private void initCommentListView() {
		mComments = new UserComments(getApplicationContext(), mAppId,
				(CustomAppListView) mPagerAdapter.getViewByIndex(1)
						.findViewById(R.id.normal_view), mLoadMoreListener);
		mComments.init();
	}

	private void initPagerContent() {
		mPager = (ViewPager) findViewById(R.id.detail_pager);
		mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.detail_slide_tip);
		// Layouts and tab titles are matched by array position, so the two arrays must stay the
		// same length and order.
		int[] ids = { R.layout.slide_detail_new, R.layout.slide_comment,
				R.layout.slide_relatived };
		int[] tips = { R.string.detail_content, R.string.detail_comment,
				R.string.detail_relative };
		mPagerAdapter = new CustomPagerAdapter(this, null, ids, tips);
		mPager.setAdapter(mPagerAdapter);
		mViewCounts = mPagerAdapter.getCount();
		mPager.setCurrentItem(0);
		mTabStrip.setViewPager(mPager);
		mTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int pageIndex) {
				// The sliding menu is usable only on the first page.
				enableSlidingMenu(pageIndex == 0);
				// Converts the 0-based pager position to the 1-based mIndex; for example,
				// selecting the comments tab at position 1 gives index 2.
				int index = pageIndex + 1;

				// Waits 100 ms before checking the network and loading, so the page switch settles
				// first.
				mTabStrip.postDelayed(new Runnable() {
					@Override
					public void run() {
						boolean isOffline = false;
						if (!Utils.isNetworkConnected(getApplicationContext())) {
							isOffline = true;
						}
						switchToMode(index, isOffline);
					}
				}, 100);
			}
		});
	}

	@Override
	public Map<String, Object> genParametersMap() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", mAppId);
		// Package and user are added only on the related page and only once a detail response has
		// been parsed.
		if (mIndex == 3 && mDetailInfor != null) {
			params.put("package", mDetailInfor.mPackageName);
			params.put("user", EnvironmentUtil.getInstance().getDvid());
		}
		// A pending vote takes precedence over paging, and it is consumed here.
		if (mVoteValue >= 0) {
			params.put("val", mVoteValue);
			mVoteValue = -1;
		} else if (mIndex == 3) {
			params.put("page", 1);
			params.put("pagesize", mRelative.getRecommandCount());
		} else if (mIndex != 1) {
			params.put("page", mCurPage);
			params.put("pagesize", EnvironmentUtil.mIsTablet ? 30 : mPageSize);
		} else {
			params.put("page", mCurPage);
			params.put("pagesize", EnvironmentUtil.mIsTablet ? 30 : mPageSize);
			// The current value has already been placed in the map; for example, mCurPage 3 is
			// sent as page 3 and then reset to 1.
			mCurPage = 1;
		}
		return params;
	}

	@Override
	public int updateSlideTitleView(ViewGroup parent, View select, int selColor, int selImg, int unselColor,
			int unselImg) {
		return 0;
	}

	// 切换到指定页面, 该页面的数据尚未请求过时才发起请求
	private void switchToMode(int index, boolean isOffline) {
		// mIndex is updated even when no request follows, so later responses and parameters use
		// the new page.
		mIndex = index;
		if ((mFlag & getModeFlag(index)) != getModeFlag(index)) {
			if (isOffline) {
				updateViewVisibility(true, true);
			} else {
				// If a load is still running it is cancelled and this page's flag is left unset,
				// so the page is requested again the next time it is selected.
				if (mCurLoader != null && mCurLoader.getStatus() == AsyncTask.Status.RUNNING) {
					mCurLoader.cancel(true);
				} else {
					mFlag |= getModeFlag(index);
				}
				// The comments page skips the request when comments are already loaded.
				if (mIndex != 2 || !mComments.isNotEmpty()) {
					// Index 1 fetches details, index 2 fetches comments, and the last page fetches
					// both gifts and related apps.
					if (mIndex < mViewCounts) {
						runAsyncTask(new DetailInforLoader(),
								genRequestUrl(index == 1 ? URL_GETDETAIL : URL_GETRATING));
						showProgressView();
					} else {
						runAsyncTask(new DetailInforLoader(), genRequestUrl(URL_GET_ENJOY_GAME));
						runAsyncTask(new DetailInforLoader(), genRequestUrl(URL_GET_RELATIVE_GAME));
						showProgressView();
					}
				}
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed to onBackClick and consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackClick(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {

		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Releases the download manager and the preview images.
		if (mDownloadManager != null) {
			mDownloadManager.clear();
		}
		if (mHsvLayout != null) {
			mHsvLayout.removeAllViews();
		}
	}

	protected void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onEvent(this, "activity_detail", "activity_detail");
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		// Download status is read again on each resume once details and the manager exist.
		if (mDetailInfor != null && mDownloadManager != null) {
			mDownloadManager.initDownloadStatus(mDetailInfor.mAppLink);
		}
		if (mRecommendView != null) {
			mRecommendView.refreshItemView();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Request code 1 comes from startCommentActivity; when a comment is added, the count is
		// incremented and the comment tab title (second child of the tab strip's first child) is
		// rewritten.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (mComments.updateCommentResult(i)) {
				mDetailInfor.mCommentNum++;
				((TextView) ((LinearLayout) mTabStrip.getChildAt(0))
						.getChildAt(1)).setText(getString(R.string.detail_comment) + "("
						+ mDetailInfor.mCommentNum + ")");
			}
		}
	}

	/**
	 * Joins the share prefix string, the app name, the share suffix string and the app link.
	 */
	private String genShareContent(String appName, String appLink,
			String myAppLink) {
		return getString(R.string.share_prefix) + appName
				+ getString(R.string.share_suffix) + appLink;
	}

	/**
	 * Lets the user choose any app that accepts plain text.
	 */
	private void startShareActivity(String content) {
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("text/plain");
		it.putExtra(Intent.EXTRA_SUBJECT, "subject");
		it.putExtra(Intent.EXTRA_TEXT, content);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(it, "分享"));
	}

	public void onShareClick(View v) {
		if (mDetailInfor != null) {
			// The share button first goes to pauseContinueDownload; the share chooser opens only
			// when there is no manager or that call returns false.
			if (mDownloadManager == null
					|| !mDownloadManager
							.pauseContinueDownload(mDetailInfor.mAppLink)) {
				startShareActivity(genShareContent(mDetailInfor.mName,
						mDetailInfor.mAppLink, null));
			}
		}
	}

	public void onFastInstallClick(View v) {
		MobclickAgent.onEvent(this, "detail_download", "detail_download");
		if (mDetailInfor != null && mDownloadManager != null) {
			// 判断sdk版本
			int iMinSDK = 0;
			// Parses the minimum SDK extra. A non-numeric value is caught and leaves the
			// requirement at 0; for example, "21" on an SDK 19 device shows a toast and aborts the
			// install.
			try {
				if (!TextUtils.isEmpty(mMinSdk))
					iMinSDK = Integer.valueOf(mMinSdk);
				if (iMinSDK > Build.VERSION.SDK_INT) {
					Toast.makeText(this, "您的设备的系统版本低于该应用所要求的最低版本！",
							Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mDownloadManager != null) {
				// Shows the recommendation overlay before the install starts; mCloseListener hides
				// it again.
				mRecView.setOnClickListener(mCloseListener);
				mRecommendView.setParentView(mRecView);
				mRecommendView.updateCloseVisibility(true);
				mRecommendView.getRecommendApps(this, mDetailInfor.mPackageName, mAppId);
				mDownloadManager.fastInstall(isFromNotification);
			}
		}
	}

	private void startCommentActivity(int appId) {
		Intent it = new Intent(this, EditCommentActivity.class);
		it.putExtra("id", appId);
		// Request code 1 is matched in onActivityResult.
		startActivityForResult(it, 1);
	}

	public void onCommentClick(View v) {
		if (mDetailInfor != null && Utils.isNetworkConnected(getApplicationContext())) {
			// If cancelDownload returns true, the click is consumed and the comment editor does
			// not open.
			if (mDownloadManager == null
					|| !mDownloadManager.cancelDownload(mDetailInfor.mAppLink)) {
				startCommentActivity(mAppId);
			}
		}
	}

	public void onDetailDesClick(View v) {
		// initViewContent stores the expand arrow view as the description's tag.
		if (v.getTag() != null) {
			onExpandViewClick((View) v.getTag());
		}
	}

	public void onExpandViewClick(View arrow) {
		// Reuses the bounds of the current right-hand compound drawable (index 2) so the swapped
		// icon keeps the same size; the collapsed state shows 3 lines.
		Rect r = ((TextView) arrow).getCompoundDrawables()[2].getBounds();
		if (!mIsExpanded) {
			mIsExpanded = true;
			if (mDes != null) {
				mDes.setMaxLines(Integer.MAX_VALUE);
			}
			((TextView) arrow).setText(R.string.fold);
			Drawable draw = getResources().getDrawable(R.drawable.fold_indicator);
			draw.setBounds(r);
			((TextView) arrow).setCompoundDrawables(null, null, draw, null);
		} else {
			mIsExpanded = false;
			if (mDes != null) {
				mDes.setMaxLines(3);
			}
			Drawable draw = getResources().getDrawable(R.drawable.expand_indicator);
			draw.setBounds(r);
			((TextView) arrow).setText(R.string.expand);
			((TextView) arrow).setCompoundDrawables(null, null, draw, null);
		}
	}

	public void onViewMoreCommentClick(View v) {
		// Changing the pager item triggers onPageSelected, which loads comments if needed.
		mPager.setCurrentItem(1);
	}

	/**
	 * One vote per app id, recorded in preferences. mVoteValue is set before the request so
	 * genParametersMap includes it. The vote response is ignored by the loader, so the counter
	 * shown is incremented locally.
	 */
	private void vote(int value) {
		if (mVotePref.getBooleanConfig(mDetailInfor.mId)) {
			Toast.makeText(getApplicationContext(), "您已经投过票啦！", Toast.LENGTH_SHORT)
					.show();
		} else {
			mVoteValue = value;
			runAsyncTask(new DetailInforLoader(), genRequestUrl(URL_VOTE));
			mVotePref.saveBooleanConfig(mDetailInfor.mId, true);
			if (value == 1) {
				mVoteUpCount.setText(getString(R.string.vote_up) + "(" + (++mDetailInfor.mUpCount) + ")");
			} else {
				mVoteDownCount.setText(getString(R.string.vote_down) + "(" + (++mDetailInfor.mDownCount) + ")");
			}
		}
	}

	public void onVoteUpClick(View v) {
		vote(1);
	}

	public void onVoteDownClick(View v) {
		vote(0);
	}

	private void startVideoPlay() {
		Intent broadintent = new Intent(this,
				VideoActivity.class);
		// Passes the package, the chosen video URL and the list of accepted videos to the player.
		broadintent.putExtra("packagename", mDetailInfor.mPackageName);
		broadintent.putExtra("url", mDetailInfor.mVideoUrl);
		broadintent.putParcelableArrayListExtra("videoInfor", mDetailInfor.mVideoInfo);
		startActivity(broadintent);
	}

	private void initPreviewScrollView(View decorView) {
		CustomHSView hsView = (CustomHSView) decorView.findViewById(R.id.preview);
		hsView.setSlideView(mPager);
		hsView.setParentActivity(this);
		// Preview height is 162 dp and margin 4 dp, converted to pixels; for example, density 2
		// gives 324 and 8.
		float density = getResources().getDisplayMetrics().density;
		int _height = (int) (162 * density);
		int margin = (int) (4 * density);
		mHsvLayout = (LinearLayout) decorView.findViewById(R.id.hsv_layout);
		if (mHsvLayout != null) {
            if (mDetailInfor.mDesImages == null) {
                // 如果不存在图片，隐藏掉这个横向滚动
                hsView.setVisibility(View.GONE);
            } else {
                ImageView tmp = null;
                RelativeLayout tmpLayout;
                // Cleared first so that rebuilding the previews does not duplicate images.
                mHsvLayout.removeAllViews();
                for (int i = 0; i < mDetailInfor.mDesImages.length; i++) {
                    tmpLayout = (RelativeLayout) LayoutInflater.from(
                            getApplicationContext()).inflate(R.layout.preview, null);
                    boolean isRelativeLayout = false;
                    // When the app has a video, the first preview uses the inflated layout with a
                    // video frame that starts playback; the image inside it still zooms.
                    if (i == 0 && mDetailInfor.hasVideo) {
                        tmp = (ImageView) tmpLayout.findViewById(R.id.preview_image_id);
                        tmpLayout.findViewById(R.id.preivew_video_frame)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        startVideoPlay();
                                    }
                                });
                        tmp.setOnClickListener(mImageZoomListener);
                        isRelativeLayout = true;
                    } else {
                        tmp = new ImageView(getApplicationContext());
                    }
                    tmp.setImageResource(R.drawable.detail_default_pic);
                    // The tag is the image's position, which showFullScreenImage sends as "seq".
                    tmp.setTag(i);
                    try {
                        ImageLoader.ImageListener listener = VolleyImageLoader
                                .getResizeImageListener(tmp,
                                        R.drawable.detail_default_pic, _height, margin,
                                        isRelativeLayout);
                        VolleyImageLoader.getVolleyImageLoader(getApplicationContext())
                                .get(mDetailInfor.mDesImages[i], listener);
                    } catch (Exception e) {
                        PBLog.e("loadImage", "load image error :" + e.getMessage());
                    }
                    // The first item with a video is added as its wrapper layout; all others are
                    // added as bare ImageViews.
                    if (i == 0 && mDetailInfor.hasVideo) {
                        mHsvLayout.addView(tmpLayout);
                    } else {
                        tmp.setOnClickListener(mImageZoomListener);
                        mHsvLayout.addView(tmp);
                    }
                }
            }
		}
	}

	private void initViewContent() {
		// The manager is created at the end of this block, so the description views are filled at
		// most once even though each successful response calls this method.
		if (mDetailInfor != null && mDownloadManager == null) {
			View decorView = mPagerAdapter.getViewByIndex(0);
			TextView detail_app_title = (TextView) findViewById(R.id.detail_app_title);
			if (detail_app_title != null) {
				detail_app_title.setText(mDetailInfor.mName);
			}
			initPreviewScrollView(decorView);
			((TextView) ((LinearLayout) mTabStrip.getChildAt(0)).getChildAt(1))
					.setText(getString(R.string.detail_comment) + "("
							+ mDetailInfor.mCommentNum + ")");
			ImageView icon = (ImageView) decorView.findViewById(R.id.detail_app_logo);
			ImageLoader.ImageListener listener = VolleyImageLoader.getImageListener(icon,
					R.drawable.icon_default, R.drawable.icon_default);
			VolleyImageLoader.getVolleyImageLoader(getApplicationContext()).get(
					mDetailInfor.mIconLink, listener);

			TextView att = (TextView) decorView.findViewById(R.id.detail_app_size);
			// Integer division by 10000; for example, 25000 installs are shown as 2 with the
			// ten-thousand unit, while 9999 is shown as is.
			if (mDetailInfor.mDownloadCount / 10000 > 0) {
				att.setText(mDetailInfor.mDownloadCount / 10000 + "万人安装·"	+ mDetailInfor.mSize);
			} else {
				att.setText(mDetailInfor.mDownloadCount + "人安装·"+ mDetailInfor.mSize);
			}
			mDes = (TextView) decorView.findViewById(R.id.detail_app_des);
			// The HTML description is shown as plain text.
			mDes.setText(Html.fromHtml(mDetailInfor.mDescription).toString());
			// Lets onDetailDesClick find the expand arrow.
			mDes.setTag(decorView.findViewById(R.id.detail_expand));
			((TextView) decorView.findViewById(R.id.app_version)).setText("版本 ： v"
					+ mDetailInfor.mVersion);
			TextView predes = (TextView) decorView
					.findViewById(R.id.preview_desc);
			predes.setText(mDetailInfor.mName);
			if (mDetailInfor.mIsOfficial) {
				decorView.findViewById(R.id.flag_area).setVisibility(
						View.VISIBLE);
			}
			mDownloadManager = new DetailDownloadManager(this);
			mDownloadManager.init(mDetailInfor, mCategoryName,
					getWindow().getDecorView());
			mVoteUpCount = (TextView) decorView.findViewById(R.id.vote_up);
			mVoteUpCount.setText(getString(R.string.vote_up) + "("
					+ mDetailInfor.mUpCount + ")");
			mVoteDownCount = (TextView) decorView.findViewById(R.id.vote_down);
			mVoteDownCount.setText(getString(R.string.vote_down) + "("
					+ mDetailInfor.mDownCount + ")");
		}

		// The preview is built only after a comment response has set bit 2.
		if (!mIsCommentInit && (mDetaiLoadFlag & 2) == 2) {
			mIsCommentInit = true;
			mComments.initTop3CommentPreview(mPagerAdapter.getViewByIndex(0)
					.findViewById(R.id.comment_preview_layout), mPagerAdapter
					.getViewByIndex(0).findViewById(R.id.comment_load_more));
		}
	}

	/**
	 * Returns false when "error" is non-zero or parsing throws; only a thrown exception sets
	 * mIsException. A missing "data" object makes getJSONObject throw, so that case counts as an
	 * exception.
	 */
	private boolean parseDetailInfor(String data) {
		mIsException = false;
		try {
			JSONObject jObj = new JSONObject(data);
			if (jObj.optInt("error") != 0) {
				return false;
			}
			JSONObject item = jObj.getJSONObject("data");
			if (item != null) {
				mDetailInfor = new CommonDataStructures.DetailStruct();
				mDetailInfor.mAppLink = item.optString("url");
				mDetailInfor.mCommentNum = item.optInt("commentNum");
				mDetailInfor.mDate = item.optLong("dateline");
				mDetailInfor.mDescription = item.optString("intro");
				JSONArray vd = item.optJSONArray("thumbs");
				if (vd != null && vd.length() > 0) {
					int len = vd.length();
					mDetailInfor.mDesImages = new String[len];
					for (int i = 0; i < len; i++) {
						mDetailInfor.mDesImages[i] = vd.getString(i);
					}
				}
				mDetailInfor.mDeveloper = item.optString("dev");
				mDetailInfor.mDownloadCount = item.optInt("num");
				mDetailInfor.mIconLink = item.optString("icon");
				mDetailInfor.mId = item.optString("appid");
				mDetailInfor.mName = item.optString("name");
				mDetailInfor.mPackageName = item.optString("packname");
				mDetailInfor.mVersionCode = item.optInt("version_code");
				mDetailInfor.mSize = item.optString("size");
				// optString returns an empty string for a missing "level", and Integer.valueOf
				// then throws, which fails the whole parse.
				mDetailInfor.mStar = Integer.valueOf(item.optString("level"));
				mDetailInfor.mVersion = item.optString("ver");
				mDetailInfor.mMinSdkVersion = item.optString("min_sdk_version");
				mDetailInfor.mMinVersionName = item
						.optString("min_sdk_version_name");
				// A bad "praise" or "unpraise" value is ignored; if "praise" fails, "unpraise" is
				// not read either.
				try {
					mDetailInfor.mUpCount = Integer.valueOf(item
							.optString("praise"));
					mDetailInfor.mDownCount = Integer.valueOf(item
							.optString("unpraise"));
				} catch (Exception e) {

				}
				mDetailInfor.mIsOfficial = (item.optString("is_official")
						.equals("1") ? true : false);

				JSONArray jArray = item.optJSONArray("video");
				parseVedioInfor(jArray);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mIsException = true;
		}
		return false;
	}

	/**
	 * Picks videos whose ratio best matches the smaller screen side after sorting with
	 * VideoViewEx.comparator. A ratio up to 99 above that side counts as a positive distance, and
	 * one 100 or more above is skipped. Each video closer than every one accepted before it is
	 * appended and becomes mVideoUrl. For example, with a 720 side: 480 gives 240, 800 gives 80,
	 * and 900 is skipped.
	 */
	private void parseVedioInfor(JSONArray jArray) throws Exception {
		if (jArray != null) {
			ArrayList<CommonDataStructures.VideoInfo> tmpVideoInfos = new ArrayList<CommonDataStructures.VideoInfo>();
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			int screenHeight = getResources().getDisplayMetrics().heightPixels;
			int minSize = Math.min(screenWidth, screenHeight);
			int gap = -1;
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jVideo = jArray.getJSONObject(i);
				CommonDataStructures.VideoInfo videoInfo = new CommonDataStructures.VideoInfo();
				videoInfo.mRatio = jVideo.optInt("ratio");
				videoInfo.mVideoUrl = jVideo.optString("url");
				tmpVideoInfos.add(videoInfo);
			}
			Collections.sort(tmpVideoInfos, VideoViewEx.comparator);
			for (int i = 0; i < tmpVideoInfos.size(); i++) {
				CommonDataStructures.VideoInfo videoInfo = tmpVideoInfos.get(i);
				int tmpGap = minSize - videoInfo.mRatio;
				if (tmpGap < 0) {
					if (Math.abs(tmpGap) < 100) {
						tmpGap = Math.abs(tmpGap);
					}
				}
				if (tmpGap >= 0) {
					if (tmpGap < gap || gap == -1) {
						gap = Math.abs(minSize - videoInfo.mRatio);
						mDetailInfor.hasVideo = true;
						mDetailInfor.mVideoUrl = videoInfo.mVideoUrl;
						// Labels by ratio: below 480, 480 to 719, and 720 or more.
						if (videoInfo.mRatio < 480) {
							videoInfo.mRatioType = getString(R.string.video_type_mdpi);
						} else if (480 <= videoInfo.mRatio && videoInfo.mRatio < 720) {
							videoInfo.mRatioType =  getString(R.string.video_type_hdpi);
						} else if (videoInfo.mRatio >= 720) {
							videoInfo.mRatioType = getString(R.string.video_type_xhdpi);
						} 
						mDetailInfor.mVideoInfo.add(videoInfo);
					}
				}
			}
		}
	}

	/**
	 * Retry for the current page: resets its completion bits, then requests details on page 1 and
	 * comments otherwise. Page 1 also adds comments, and page 3 adds gifts and related apps.
	 */
	public void onNetworkRefresh(View v) {
		if (mIndex == 1) {
			mDetaiLoadFlag = 0;
		} else if (mIndex == 3) {
			mLoadFlag = 0;
		}
		runAsyncTask(new DetailInforLoader(), genRequestUrl(mIndex == 1 ? URL_GETDETAIL : URL_GETRATING));
		if (mIndex == 1) {
			runAsyncTask(new DetailInforLoader(), genRequestUrl(URL_GETRATING));
		} else if (mIndex == 3) {
			runAsyncTask(new DetailInforLoader(), genRequestUrl(URL_GET_ENJOY_GAME));
			runAsyncTask(new DetailInforLoader(), genRequestUrl(URL_GET_RELATIVE_GAME));
		}
		showProgressView();
	}

	private void updateViewVisibility(boolean isNetWorkError, boolean isShowImmediately) {
		// Works on the pager view of the current mIndex. On error it hides the content and shows
		// the offline view; otherwise it hides the offline view and shows the content only when
		// isShowImmediately is true.
		View decorView = mPagerAdapter.getViewByIndex(mIndex - 1);
		if (isNetWorkError) {
			dismissDialog();
			decorView.findViewById(R.id.normal_view).setVisibility(View.INVISIBLE);
			decorView.findViewById(R.id.offline).setVisibility(View.VISIBLE);
		} else {
			if (isShowImmediately) {
				dismissDialog();
				decorView.findViewById(R.id.normal_view).setVisibility(View.VISIBLE);
			}
			decorView.findViewById(R.id.offline).setVisibility(View.GONE);
		}
	}

	private void showFullScreenImage(View v) {
		Intent it = new Intent(getApplicationContext(), FullScreenImageViewActivity.class);
		it.putExtra("seq", (Integer) v.getTag());
		it.putExtra("urls", mDetailInfor.mDesImages);
		startActivity(it);
	}

	@Override
	public void setSlideReturn(boolean enabled) {
		mEnableSlideReturn = enabled;
	}

	/**
	 * Each instance runs one request; mUrl is kept so onPostExecute can route the response by URL
	 * prefix.
	 */
	class DetailInforLoader extends AsyncTask<String, Integer, String> {
		private String mUrl = null;

		@Override
		protected String doInBackground(String... params) {
			mUrl = params[0];
			ArchiveMonitorNetworkUtil httpUtil = new ArchiveMonitorNetworkUtil();
			String data = httpUtil.performRequest(params[0], null);
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			// Vote responses are ignored.
			if (mUrl.startsWith(URL_VOTE)) {
				return;
			}
			// Passed as isShowImmediately. On page 1, for example, the first response sets bit 1
			// and leaves the content hidden, and the second makes the flag 3 and shows it. Any
			// other page or URL leaves it true.
			boolean isDelay = true;
			if (mIndex == 3) {
				synchronized (mLoadFlag) {
					if (mUrl.startsWith(URL_GET_ENJOY_GAME)) {
						mLoadFlag |= 1;
						isDelay = false;
					} else if (mUrl.startsWith(URL_GET_RELATIVE_GAME)) {
						mLoadFlag |= 2;
						isDelay = false;
					}
					if (mLoadFlag == 3) {
						isDelay = true;
						dismissDialog(); // 关闭所有的view
					}
				}
			} else if (mIndex == 1) {
				synchronized (mDetaiLoadFlag) {
					if (mUrl.startsWith(URL_GETDETAIL)) {
						mDetaiLoadFlag |= 1;
						isDelay = false;
					} else if (mUrl.startsWith(URL_GETRATING)) {
						mDetaiLoadFlag |= 2;
						isDelay = false;
					}
					if (mDetaiLoadFlag == 3) {
						isDelay = true;
					}
				}
			}
			// A null or empty body is treated as a network error.
			if (TextUtils.isEmpty(result)) {
				updateViewVisibility(true, true);
			} else {
				boolean isSucceed = false;
				if (mUrl.startsWith(URL_GETDETAIL)) {
					isSucceed = parseDetailInfor(result);
				} else if (mUrl.startsWith(URL_GETRATING)) {
					isSucceed = mComments.parseCommentList(result,
							(mIndex != 1));
					if (mIndex == 1) {
						// On the description page, a comment success also requires that the last
						// detail parse did not throw.
						isSucceed &= !mIsException;
					}
					mCurPage = mComments.getCurPages();
					mPageSize = mComments.getPageSize();
				} else if (mUrl.startsWith(URL_GET_RELATIVE_GAME)) {
					isSucceed = mRelative.parseRelativeList(result);
				} else if (mUrl.startsWith(URL_GET_ENJOY_GAME)) {
					isSucceed = mRelative.parseRelativeGift(result);
					if (isSucceed) {
						mRelative.initRelativeView(mPagerAdapter
								.getViewByIndex(mViewCounts - 1));
					} else {
						mRelative.hideTopLine();
						isSucceed = true;
					}
				}
				if (isSucceed) {
					updateViewVisibility(false, isDelay);
					if (mIndex == 1) {
						// Called after each successful response on page 1; initViewContent guards
						// its own one-time setup.
						initViewContent();
					}
				} else {
					updateViewVisibility(true, true);
				}
			}
		}
	}

	/**
	 * Hides the recommendation overlay shown by onFastInstallClick.
	 */
	private View.OnClickListener mCloseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mRecView != null) {
				mRecView.setVisibility(View.INVISIBLE);
				if (mRecommendView != null) {
					mRecommendView.hideView();
				}
			}
		}
	};

}
