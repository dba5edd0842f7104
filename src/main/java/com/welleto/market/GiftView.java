/*
 * Builds its own list, centred message and progress spinner in code, and fills the list page by
 * page from the server through AsyncTaskUtil. doGetData loads the first page once, showing cached
 * rows first and stopping when offline. Scrolling to the last row then loads further pages while
 * mHasMore holds. mLoading and mGettingCode allow one list request and one code request at a time,
 * and each is cleared in its callback's onPostExecute.
 */
package com.welleto.market;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welleto.market.download.ArchiveMonitorDownloadDatabase;
import com.welleto.market.util.AsyncTaskCallBack;
import com.welleto.market.util.AsyncTaskUtil;
import com.welleto.market.util.CommonDataStructures;
import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.GiftListAdapterV2;
import com.welleto.market.util.MarketSharedPreferrence;
import com.welleto.market.util.Utils;
import com.shenyingyong.market.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 礼包页（FragmentGift）的礼包列表，由 GiftListAdapterV2 显示。列表经 AsyncTaskUtil 分页取自
 * /gift/gameList/（AsyncTaskUtil 把第一页存为离线缓存 "gift_cache"，没有网络时显示它）；
 * 领取兑换码同 RelativeAppItem，经 /gift/usergetgiftcode/。
 */
public class GiftView extends FrameLayout {
	private static final String URL_GIFT_LIST = "http://api.market.example/gift/gameList/";
	private static final String URL_GET_GIFT_CODE = "http://api.market.example/gift/usergetgiftcode/";
	private static final String GIFT_CACHE = "gift_cache";
	/**
	 * Rows asked for per page; a reply with fewer rows ends loading on scroll.
	 */
	private static final int PAGE_SIZE = 20;

	private ListView mListView;
	private TextView mMessageView;
	private ProgressBar mProgress;
	private GiftListAdapterV2 mAdapter;
	/** The next page to request; the server answers it in "page". */
	private int mPage = 1;
	/** True once the first page came from the server; cached rows leave it false. */
	private boolean mLoaded = false;
	/**
	 * Set in loadPage and cleared in onPostExecute, so scroll events cannot start a second list
	 * request.
	 */
	private boolean mLoading = false;
	/**
	 * True when the last page came back with at least PAGE_SIZE rows.
	 */
	private boolean mHasMore = false;
	/**
	 * Set in doGetGift and cleared in GiftCodeCallBack.onPostExecute.
	 */
	private boolean mGettingCode = false;

	public GiftView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mListView = new ListView(context);
		// The list is added first, so the message and spinner added after it draw centred on top.
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mMessageView = new TextView(context);
		mMessageView.setGravity(Gravity.CENTER);
		mMessageView.setVisibility(View.GONE);
		addView(mMessageView, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mProgress = new ProgressBar(context);
		mProgress.setVisibility(View.GONE);
		addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mAdapter = new GiftListAdapterV2(context, this);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The last row in sight asks for the next page.
				if (mLoaded && mHasMore && !mLoading && totalItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					// For example, with 20 rows, first visible 15 and 5 visible, 15 + 5 >= 20, so
					// page mPage is requested. The mLoading flag set in loadPage stops repeat
					// requests while it runs.
					loadPage(true);
				}
			}
		});
	}

	public void setCommonListActivity(CommonListActivity activity) {
		mAdapter.setCommonListActivity(activity);
	}

	/**
	 * Loads the first page once, and only while the page is shown. Offline, the cached first page
	 * is shown and the load is tried again the next time.
	 */
	public void doGetData(boolean isVisibleToUser) {
		// Hidden, already loaded or still loading all return at once, so repeated visibility calls
		// do nothing.
		if (!isVisibleToUser || mLoaded || mLoading) {
			return;
		}
		// The cache fills only an empty list, so rows already shown are never replaced by cached
		// ones.
		if (mAdapter.getCount() == 0) {
			String cache = CommonListActivity.getOfflineInfor(getContext(), GIFT_CACHE);
			if (!TextUtils.isEmpty(cache)) {
				mAdapter.setData(parseGiftList(cache));
			}
		}
		if (!Utils.isNetworkConnected(getContext())) {
			// The offline message appears only when the cache gave no rows either.
			if (mAdapter.getCount() == 0) {
				showMessage(getContext().getString(R.string.offline_text));
			}
			return;
		}
		// mLoaded is set only by a successful first page, so an offline visit or a failed load is
		// retried the next time the page is shown.
		loadPage(false);
	}

	/**
	 * Asks the server for a code of the gift, as the detail page does.
	 */
	public void doGetGift(String giftId) {
		if (mGettingCode) {
			return;
		}
		mGettingCode = true;
		String url = URL_GET_GIFT_CODE + "?gameId=" + giftId
				+ "&user=" + getDvid();
		// Each request gets its own callback that carries the gift id, so the reply updates the
		// right row.
		AsyncTaskUtil.getInstance(getContext()).runAsyncTask(url, new GiftCodeCallBack(giftId));
	}

	private void loadPage(boolean isLoadMore) {
		mLoading = true;
		// The spinner shows only over an empty list; when more rows are loading, the existing list
		// stays as it is.
		if (mAdapter.getCount() == 0) {
			mMessageView.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// A first load always asks for page 1, whatever mPage holds.
		params.put("page", isLoadMore ? mPage : 1);
		params.put("pagesize", PAGE_SIZE);
		params.put("user", getDvid());
		AsyncTaskUtil task = AsyncTaskUtil.getInstance(getContext());
		if (isLoadMore) {
			// A later page is not written over the cached first page.
			task.setLoadMore();
		}
		// The callback remembers whether this is a more-load, which decides whether the rows are
		// appended or replace the list.
		task.runAsyncTask(task.genRequestUrl(URL_GIFT_LIST, params), new GiftListCallBack(isLoadMore));
	}

	private String getDvid() {
		// As in UserComments: the environment is set up here when nothing has done it yet.
		if (EnvironmentUtil.getInstance() == null) {
			EnvironmentUtil.init(getContext().getApplicationContext(), true);
		}
		return EnvironmentUtil.getInstance().getDvid();
	}

	private void showMessage(String msg) {
		mMessageView.setText(msg);
		mMessageView.setVisibility(View.VISIBLE);
	}

	/**
	 * {"info":{...},"page":next,"data":[gift, ...]}, each gift with the keys of the detail page's
	 * gift. Unparsable text gives an empty list.
	 */
	private List<CommonDataStructures.GiftInfoStruct> parseGiftList(String rsp) {
		List<CommonDataStructures.GiftInfoStruct> list = new ArrayList<CommonDataStructures.GiftInfoStruct>();
		try {
			JSONArray data = new JSONObject(rsp).optJSONArray("data");
			// A missing "data" array gives no loop passes and an empty list.
			for (int i = 0; data != null && i < data.length(); i++) {
				// An element that is not an object throws and ends parsing through the catch, so
				// the rows parsed before it are still returned.
				JSONObject item = data.getJSONObject(i);
				CommonDataStructures.GiftInfoStruct gift = new CommonDataStructures.GiftInfoStruct();
				gift.mId = item.optString("id");
				gift.mAppId = item.optString("appid");
				gift.mTitle = item.optString("title");
				gift.mAppLink = item.optString("downloadUrl");
				gift.mIcon = item.optString("iconUrl");
				gift.mPic = item.optString("banner");
				gift.mPkgname = item.optString("package");
				gift.mTakenCount = item.optString("code_taken");
				gift.mTotlaCount = item.optString("code_total");
				gift.mDesc = item.optString("code_desc");
				// The user's own code for this gift, empty when the key is absent.
				gift.mCode = item.optString("userGiftNumber");
				gift.mInstruction = item.optString("instruction");
				// The adapter compares the remainder with "0", so it is never null.
				gift.mRemainderCount = "";
				gift.mAvailableperiod = "";
				try {
					// For example, total "50" and taken "12" give "38"; counts that cannot be
					// parsed leave the empty string set above.
					gift.mRemainderCount = String.valueOf(Integer.parseInt(gift.mTotlaCount)
							- Integer.parseInt(gift.mTakenCount));
				} catch (NumberFormatException e) {
				}
				// A missing time comes back from optString as "", which fails Long.parseLong and
				// leaves the period empty.
				try {
					// codeEndTime is in seconds.
					gift.mAvailableperiod = Utils.dateToStr(Long.parseLong(item.optString("codeEndTime")) * 1000);
				} catch (NumberFormatException e) {
				}
				list.add(gift);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	private class GiftListCallBack implements AsyncTaskCallBack {
		private final boolean mIsLoadMore;

		GiftListCallBack(boolean isLoadMore) {
			mIsLoadMore = isLoadMore;
		}

		@Override
		public void onPostExecute(String rsp) {
			mLoading = false;
			mProgress.setVisibility(View.GONE);
		}

		@Override
		public void onPostSuccess(String rsp) {
			List<CommonDataStructures.GiftInfoStruct> list = parseGiftList(rsp);
			// The page that was asked for: mPage for a more-load, otherwise 1.
			int requested = mIsLoadMore ? mPage : 1;
			try {
				// The server's "page" becomes the next page to ask for. Without it, page 1 leads
				// to mPage 2; a reply that is not JSON also falls back to requested + 1.
				mPage = new JSONObject(rsp).optInt("page", requested + 1);
			} catch (Exception e) {
				mPage = requested + 1;
			}
			// 20 rows sets true, while 13 rows sets false and stops further loads on scroll.
			mHasMore = list.size() >= PAGE_SIZE;
			if (mIsLoadMore) {
				mAdapter.setDataWithMore(list);
			} else {
				// Only a first page from the server marks the view loaded. This enables scroll
				// loads and stops doGetData from reloading.
				mLoaded = true;
				mAdapter.setData(list);
			}
			// An empty result, for example a first page of zero rows, shows the empty-list message
			// in the centre.
			if (mAdapter.getCount() == 0) {
				showMessage(getContext().getString(R.string.gift_list_empty));
			} else {
				mMessageView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPostError(String rsp) {
			String error = AsyncTaskUtil.getErrorMsg(getContext(), rsp);
			// With no rows the error shows in the centre; with rows already shown, it is only a
			// toast.
			if (mAdapter.getCount() == 0) {
				showMessage(error);
			} else {
				Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onPostSuccess(int callBackID, String rsp) {
		}
	}

	private class GiftCodeCallBack implements AsyncTaskCallBack {
		private final String mGiftId;

		GiftCodeCallBack(String giftId) {
			mGiftId = giftId;
		}

		@Override
		public void onPostExecute(String rsp) {
			// Cleared whatever the outcome, so the next doGetGift call can run.
			mGettingCode = false;
		}

		/**
		 * {"info":{...},"data":{"code":..,"packageName":..}}: the code is kept under the package
		 * name and in the gift table, as on the detail page.
		 */
		@Override
		public void onPostSuccess(String rsp) {
			try {
				JSONObject data = new JSONObject(rsp).optJSONObject("data");
				// A reply without a code saves nothing and shows no toast.
				if (data == null || !data.has("code")) {
					return;
				}
				String pkgName = data.optString("packageName");
				String code = data.optString("code");
				new MarketSharedPreferrence(getContext()).saveStringConfig(pkgName, code);
				ContentValues values = new ContentValues();
				values.put("package", pkgName);
				values.put("code", code);
				values.put("timestamp", System.currentTimeMillis());
				ArchiveMonitorDownloadDatabase.getInstance(getContext()).insert("gift", null, values);
				// Every row with this gift id is updated, not only the first one found.
				for (CommonDataStructures.GiftInfoStruct gift : mAdapter.getContentList()) {
					if (mGiftId.equals(gift.mId)) {
						gift.mCode = code;
						try {
							// Counts are strings, so taken "12" and remainder "38" become "13" and
							// "37". Taken is raised before the remainder is parsed, so an
							// unparsable remainder leaves only taken changed.
							gift.mTakenCount = String.valueOf(Integer.parseInt(gift.mTakenCount) + 1);
							gift.mRemainderCount = String.valueOf(Integer.parseInt(gift.mRemainderCount) - 1);
						} catch (NumberFormatException e) {
						}
					}
				}
				// Redraws the rows after their fields were changed in place.
				mAdapter.notifyDataSetChanged();
				Intent intent = new Intent("update_gift_status");
				intent.putExtra("packagename", pkgName);
				// Uses the same action and extra as GiftCodeActivity, so the same receivers
				// refresh this package.
				getContext().sendBroadcast(intent);
				Toast.makeText(getContext(), R.string.gift_get_code_success, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getContext(), R.string.invalid_data, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onPostError(String rsp) {
			// AsyncTaskUtil turns the raw error reply into the message shown.
			Toast.makeText(getContext(), AsyncTaskUtil.getErrorMsg(getContext(), rsp),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPostSuccess(int callBackID, String rsp) {
		}
	}
}
