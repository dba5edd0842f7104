/*
 * Runs one HTTP request off the main thread and passes the raw response to an AsyncTaskCallBack.
 * runAsyncTask stores the callback and starts the task, and doInBackground fetches only while the
 * device is online. onPostExecute then sorts the result through isError and caches three kinds of
 * successful response before calling the success hooks. genRequestUrl builds request URLs, and
 * getErrorMsg pulls a display message out of an error reply.
 */
package com.welleto.market.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welleto.market.CommonListActivity;
import com.welleto.market.download.ArchiveMonitorNetworkUtil;
import com.shenyingyong.market.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTaskUtil extends AsyncTask<String, Integer, String> {		
	private static AsyncTaskUtil _instance;
	private AsyncTaskCallBack _callBack;
	private boolean mContainError = false;
	private boolean mIsOnline = false;
	private Dialog mDialog = null;
	private Context context;
	private boolean mIsLoadMore = false;
	private String mUrl = null;
	private static final String TAG = AsyncTaskUtil.class.getSimpleName();
	private int callBackID;		
	
	public AsyncTaskUtil(Context context){
		this.context = context;
	}
	
	/**
	 * Builds a new instance on every call; an AsyncTask may execute only once, so each request
	 * needs a fresh object.
	 */
	public static AsyncTaskUtil getInstance(Context context) {
		_instance = new AsyncTaskUtil(context);
		return _instance;
	}

	/**
	 * Shows at most one cancelable progress dialog per task; repeated calls return the existing
	 * dialog until dismissDialog clears it.
	 */
	public Dialog showProgressView(Context context) {
		if (mDialog == null) {
			mDialog = ProgressDialog.show(context, "",
					context.getString(R.string.waiting), true);
			mDialog.setCancelable(true);
		}
		return mDialog;
	}

	/**
	 * Marks the request as a further page, so a successful gift list response is not cached; the
	 * flag is cleared after each success.
	 */
	public void setLoadMore() {
		mIsLoadMore = true;
	}

	public void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
			mDialog = null;
		}
	}

	public void runAsyncTask(String url, AsyncTaskCallBack callBack) {
		_callBack = callBack;		
		this.execute(url);
	}

	public void runAsyncTask(String url, AsyncTaskCallBack callBack, int callBackTpye) {
		_callBack = callBack;
		callBackID = callBackTpye;
		this.execute(url);
	}

	/**
	 * Appends each map entry as &key=value, then the common params, then &rnd= with the current
	 * time, and finally turns the first & into ?. For example, "base" with {page=1} becomes
	 * "base?page=1" plus the common params and the timestamp. Values are not URL-encoded.
	 */
	public String genRequestUrl(String reqUrl, Map<String, Object> map) {
		StringBuilder sb = new StringBuilder();
		sb.append(reqUrl);
		if (map != null) {
			for (String key : map.keySet()) {
				sb.append("&").append(key).append("=").append(map.get(key));
			}
		}
		sb.append(EnvironmentUtil.mCommonParams);
		sb.append("&").append("rnd").append("=")
				.append(System.currentTimeMillis());
		return sb.toString().replaceFirst("&", "?");
	}

	public boolean isErrorResponse() {
		return mContainError;
	}

	@Override
	protected String doInBackground(String... params) {
		String result = null;
		// With no URL or no network, the result stays null, and onPostExecute treats that as an
		// error.
		if (params.length > 0) {
			mUrl = params[0];
			mIsOnline = Utils.isNetworkConnected(context);
			if (mIsOnline) {
				ArchiveMonitorNetworkUtil networkUtil = new ArchiveMonitorNetworkUtil();
				result = networkUtil.performRequest(params[0], null);
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(String rsp) {		
		// The callback's onPostExecute runs first for every outcome, before either the error hook
		// or the success hook.
		_callBack.onPostExecute(rsp);
		if (TextUtils.isEmpty(rsp) || isError(rsp)) {
			PBLog.i(TAG, TextUtils.isEmpty(rsp) ? "rsp == null" : rsp);
			dismissDialog();
			_callBack.onPostError(rsp);
		} else {
			// Caching happens only for responses fetched online, and the URL prefix picks the
			// cache name: rec_cache, gift_cache (first page only) or rec_list_cache.
			if (mIsOnline) {
				// save the rsp which is used to show the content regarding to the url  
				if (mUrl
				.startsWith("http://api.market.example/v1/getAllspecialv2/")) {
					CommonListActivity.initOfflineInfor(context, "rec_cache", rsp);
				} else if (mUrl
						.startsWith("http://api.market.example/gift/gameList/")) {
					if (!mIsLoadMore) {
						CommonListActivity.initOfflineInfor(context, "gift_cache", rsp);
					}
				}else if (mUrl
						.startsWith("http://api.market.example/v1/getSpecialList/")) {
						CommonListActivity.initOfflineInfor(context, "rec_list_cache", rsp);
				}
			}
			mIsLoadMore = false;
			_callBack.onPostSuccess(rsp);
			// Both success overloads run; the int overload receives the id passed to runAsyncTask,
			// or 0 if none was given.
			_callBack.onPostSuccess(callBackID, rsp);
			super.onPostExecute(rsp);
		}
	}

	/**
	 * A reply counts as an error when info.status exists and is not 200, or when the text is not a
	 * JSON object; a reply without info or status counts as success. mContainError records the
	 * result for isErrorResponse, except on a parse failure.
	 */
	private boolean isError(String rsp) {
		boolean flag = false;
		try {
			JSONObject root = new JSONObject(rsp);
			if (root != null && root.has("info")) {
				root = root.getJSONObject("info");
				if (root != null && root.has("status")) {
					int status = root.getInt("status");
					flag = (status != 200);
					mContainError = flag;
					return flag;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return true;
		}
		mContainError = false;
		return flag;
	}
	
	/**
	 * Falls back to the invalid_data string when the reply is empty, cannot be parsed or has no
	 * info.message, and replaces the gift_no_right message with gift_login_first.
	 */
	public static String getErrorMsg(Context context, String rsp) {
		String errMsg = context.getString(R.string.invalid_data);
		if (!TextUtils.isEmpty(rsp)) {
			try {
				JSONObject root = new JSONObject(rsp);
				if (root != null && root.has("info")) {
					root = root.getJSONObject("info");
					if (root != null && root.has("message")) {
						errMsg = root.getString("message");
						if (errMsg.equals(context.getString(R.string.gift_no_right))) {
							errMsg = context.getString(R.string.gift_login_first);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return errMsg;
	}
}
