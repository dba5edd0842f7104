/*
 * Looks up the byte size of a download URL, stores it in the config table and reports it to a
 * Handler. run makes a first attempt with getPackageSize and then up to three more while that
 * method asks for a retry, so a URL is tried at most four times; mRetryCount is shared between the
 * loop and each attempt. Each attempt sends a ranged GET and takes the size from Content-Length
 * or, if that gives 0, from Content-Range. A found size is stored by initDownloadConfig before the
 * Handler is told. If the final attempt finds no size, the Handler receives 0 instead.
 */
package com.welleto.market.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.welleto.market.util.PBLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FetchPackageSizeRunnable implements Runnable{

	private static final String TAG = "FetchPackageSizeRunnable";
	/**
	 * Used for both the socket read timeout and the connection timeout, in milliseconds.
	 */
	private static final int DEFAULT_TIMEOUT = 5000;
	/**
	 * Number of extra attempts after the first; getPackageSize also compares mRetryCount with it
	 * to decide when to report a size of 0.
	 */
	private static final int MAX_RETRY_COUNT = 3;
	
	private int mRetryCount = 0;
	private String mUrl = null;
	private Context mContext = null;
	private Handler mHandler = null;
	private ContentValues mValues = null;

	public FetchPackageSizeRunnable(Context context, String url, ContentValues values, Handler handler) {
		mContext = context;
		mUrl = url;
		mValues = values;
		mHandler = handler;
	}
	
	@Override
	public void run() {
		// Attempt 1 runs with mRetryCount 0, and the loop raises the count before each retry, so
		// the fourth attempt runs with count 3, the only one that sends 0 on failure.
		boolean isNeedRetry = getPackageSize();
		while (isNeedRetry && mRetryCount < MAX_RETRY_COUNT) {
			mRetryCount++;
			isNeedRetry = getPackageSize();
		}
	}

	/**
	 * Returns false once a size has been stored and sent, or when an exception hits on the last
	 * attempt; returns true after a status other than 200 or 206, a zero size, or an earlier
	 * exception, so run retries while attempts remain.
	 */
	private boolean getPackageSize() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		boolean isNeedRetry = true;
		boolean isSizeSent = false;
		httpClient.getParams().setIntParameter("http.socket.timeout", DEFAULT_TIMEOUT);
		httpClient.getParams().setIntParameter("http.connection.timeout", DEFAULT_TIMEOUT);
		try {
			HttpGet httpGet = new HttpGet(mUrl);
			// An open-ended range from byte 0 asks for the whole body, so a server that honours
			// ranges can answer 206 instead of 200, and both are accepted below.
			httpGet.setHeader("Range", "bytes=0-");
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			PBLog.i(TAG, "statusCode : " + statusCode);

			if (statusCode == 200 || statusCode == 206) {
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					PBLog.w(TAG, "response entity is null...");
				}
				
				// The long parsed from the headers is narrowed to int, the width of Message.arg1
				// that carries it; a zero result falls back to the Content-Range total.
				int totalSize = (int) ArchiveMonitorNetworkUtil.parseContentLength(response);
				if (totalSize == 0) {
					totalSize = (int) ArchiveMonitorNetworkUtil.parseContentRange(response);
				}
				
				// Returning here still runs the finally block, so on the last attempt a zero size
				// is reported as 0.
				if (totalSize == 0) {
					PBLog.w(TAG, "totalSize is 0");
					return isNeedRetry;
				}
				PBLog.i(TAG, "totalSize is " + totalSize);
				// The row is written before the Handler is told, so a receiver reacting to the
				// message can already find the total size stored.
				initDownloadConfig(mUrl, totalSize);
				sendFetchSizeMessage(totalSize);
				isSizeSent = true;
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception on the last attempt stops the retries; earlier ones leave isNeedRetry
			// true.
			if (mRetryCount >= MAX_RETRY_COUNT) {
				isNeedRetry = false;
			}
		} finally {
			// retries exhausted: report a size of 0
			if (!isSizeSent && mRetryCount >= MAX_RETRY_COUNT) {
				sendFetchSizeMessage(0);
			}
			// Each attempt creates its own client and shuts its connection manager down here,
			// whatever the outcome.
			httpClient.getConnectionManager().shutdown();
		}

		return isNeedRetry;
	}
	
	private void sendFetchSizeMessage(int size) {
		PBLog.i(TAG, "finish fetch packagesize, send message");
		// The message carries what code 4, the size in arg1 and the URL in obj, so the receiver
		// can tell which download it belongs to.
		Message msg = Message.obtain(mHandler, 4);
		msg.arg1 = size;
		msg.obj = mUrl;
		mHandler.sendMessage(msg);
	}

	/**
	 * Updates only totalsize when a config row for the URL exists; otherwise inserts a new row
	 * built from the values given to the constructor, with totalsize and lastnettype added.
	 */
	private void initDownloadConfig(String apkUrl, int totalSize) {
		Cursor cursor = ArchiveMonitorDownloadDatabase
				.getInstance(mContext)
				.query("config",
						new String[] { "*" },
						"apkurl=?", new String[] { apkUrl }, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				// the config record is exists, just update it.
				ContentValues values = new ContentValues();
				values.put("totalsize", totalSize);
				ArchiveMonitorDownloadDatabase.getInstance(mContext).update(
						"config",
						values,
						"apkurl=?", new String[] { apkUrl });
				cursor.close();
				return;
			}
			cursor.close();
		}

		PBLog.i(TAG, "initDownloadConfig : " + apkUrl);

		// create the original download record.
		mValues.put("totalsize", totalSize);
		// lastnettype records 1 on Wi-Fi and 0 otherwise; these puts change the same ContentValues
		// object the caller passed to the constructor.
		mValues.put("lastnettype",
				ArchiveMonitorNetworkUtil.isWifiNetwork(mContext) ? 1 : 0);
		ArchiveMonitorDownloadDatabase.getInstance(mContext).insert("config", null, mValues);
	}
}
