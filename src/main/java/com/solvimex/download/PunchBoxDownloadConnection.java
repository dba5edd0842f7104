/*
 * Downloads one byte range of a file over HTTP into a shared local file, and separately probes a
 * URL for its total length. The ranged constructor sets up performDownload, which resumes at from
 * plus the bytes already received, follows redirects, checks the response headers, writes at the
 * matching file offset and reports progress through DownloadProcessListener. The Context
 * constructor serves getContentLength. Both paths pass the URL through getEncodedUrl, so the
 * download and the probe use the same escaped file name.
 */
package com.solvimex.download;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.welleto.market.util.PBLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class PunchBoxDownloadConnection implements HttpConnection {
	private int mIndex;
	private long mFrom;
	private long mTo;
	/**
	 * Bytes of this range already on disk before the call. Reading starts this far past mFrom, and
	 * during the download the value moves forward each time progress is reported, so it marks the
	 * last reported count.
	 */
	private long mPreviousReceivedBuffer;
	/**
	 * Total bytes this range must deliver. Reading past it aborts the download, and ending below
	 * it counts as a failure unless the request was cancelled.
	 */
	private long mExpectedBufferSize;
	private static final int BUFFER_SIZE = 32 * 1024;
	
	private static final int sMAX_RETRY_COUNT = 2;

	/**
	 * Callbacks from a ranged download: onProcess carries the bytes added since the last report,
	 * and onSubThreadDownloadFinished fires once the range is complete.
	 */
	public interface DownloadProcessListener {
		public void onProcess(int index, int addedBufferSize);

		public void onSubThreadDownloadFinished(int index);
	}

	private DownloadProcessListener mListener;
	private Context mContext;

	/**
	 * 
	 * @param index
	 *            the thread index
	 * @param from
	 *            the start position
	 * @param to
	 *            the end position
	 * @param previousReceivedBuffer
	 *            the buffer this thread have received
	 * @param expectedBufferSize
	 *            the buffer this thead am expected.
	 * @param listener
	 *            receives the progress callbacks
	 */
	public PunchBoxDownloadConnection(int index, long from, long to,
			long previousReceivedBuffer, long expectedBufferSize,
			long totalSize, DownloadProcessListener listener) {
		mIndex = index;
		mFrom = from;
		mTo = to;
		mPreviousReceivedBuffer = previousReceivedBuffer;
		mExpectedBufferSize = expectedBufferSize;
		mListener = listener;
	}

	public PunchBoxDownloadConnection(Context context) {
		mContext = context;
	}

	@Override
	public void performDownload(DownloadRequest request)
			throws DownloadException {
		RandomAccessFile output = null;
		BufferedInputStream input = null;
		long bufferReceived = mPreviousReceivedBuffer;
		// Resume point: with mFrom 0 and 200 bytes already received, the request starts at byte
		// 200.
		long receiverFrom = mFrom + mPreviousReceivedBuffer;
		// Progress is reported in steps of one hundredth of the whole file, so a 10,000,000-byte
		// file reports about every 100,000 bytes.
		long fixSize = request.getFileLength() / 100;
		int addBufferSize = 0;
		String strUrl = getEncodedUrl(request.getUrl());
		HttpGet httpRequest = new HttpGet(strUrl);
		// A new client is created for each call and closed in the finally block.
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance(KekeDownloadManager.USER_AGENT);
		HttpParams httpParams = httpClient.getParams();
		httpParams.setIntParameter(HttpConnectionParams.SO_TIMEOUT,
				Constants.Network.SOCKET_TIMEOUT);
		httpParams.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
				Constants.Network.CONNECTION_TIMEOUT);
		setRequestHeader(httpRequest, (int)receiverFrom, (int)mTo);
		PBLog.d("Read buffer:" + receiverFrom + "->" + mTo);
		try {
			HttpResponse httpRespond = httpClient.execute(httpRequest);
			int statusCode = httpRespond.getStatusLine().getStatusCode();
			PBLog.d("statusCode:" + statusCode);
			// Follows 301 and 302 responses by re-executing the same request, Range header
			// included, against the Location value. A missing or empty Location ends with 100005.
			while (statusCode == HttpStatus.SC_MOVED_TEMPORARILY
					|| statusCode == HttpStatus.SC_MOVED_PERMANENTLY) {
				Header header = httpRespond.getLastHeader(Constants.Utils.REDIRECT_LOCATION_KEY);
				if (header == null) {
					throw new DownloadException(100005);
				}
				String mRedirectUri = header.getValue();
				PBLog.d("Header:" + header.toString() + ", mRedirectUri:"
						+ mRedirectUri);
				if (TextUtils.isEmpty(mRedirectUri)) {
					throw new DownloadException(100005);
				}
				httpRequest.setURI(URI.create(mRedirectUri));
				httpRespond = httpClient.execute(httpRequest);
				statusCode = httpRespond.getStatusLine().getStatusCode();
			}
			if (statusCode == HttpStatus.SC_OK
					|| statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
				PBLog.d("statusCode:" + statusCode);
				HttpEntity httpEntity = httpRespond.getEntity();
				if (httpEntity == null) {
					PBLog.d("entity is null");
					throw new DownloadException(100005);
				}
				Header contentTypeHeader = httpRespond
						.getLastHeader(HTTP.CONTENT_TYPE);
				// Only a content type beginning with application is accepted, so an HTML page
				// served with 200 is rejected.
				if (contentTypeHeader == null
						|| (contentTypeHeader.getValue() == null)
						|| !contentTypeHeader.getValue().startsWith(
								"application")) {
					throw new DownloadException(100005);
				}
				Header contentLengthHeader = httpRespond
						.getLastHeader(HTTP.CONTENT_LEN);
				long len = Long.parseLong(contentLengthHeader.getValue());
				// The range end is inclusive: with mFrom 0, mTo 999 and 200 bytes already
				// received, the server must send 800 bytes, and 800 - 1 equals 999 - 0 - 200.
				if (len - 1 != (mTo - mFrom - bufferReceived)) {
					PBLog.d("len,mFrom,mTo,bufferReceived:" + len+","+mFrom + "," + mTo +","+bufferReceived);
					throw new DownloadException(100006);
				}
				byte[] buffer = new byte[BUFFER_SIZE];
				if (buffer.length == 0) {
					throw new DownloadException(100008);
				}
				int hasRead = 0;
				input = new BufferedInputStream(httpEntity.getContent());
				PBLog.d("Start downloading");
				output = new RandomAccessFile(request.getFilePath()
						+ File.separator + request.getFileName(), "rw");
				// Writes land at the same offset the Range header asked for, so several ranges can
				// fill one file.
				output.seek(receiverFrom);
				while ((hasRead = input.read(buffer)) != -1) {
					// Checked before writing, so bytes beyond the expected size never reach the
					// file.
					if (hasRead + bufferReceived > mExpectedBufferSize) {
						PBLog.e("Server error: The buffer we received has exceed what we expected."
								+ "Expect:"
								+ mExpectedBufferSize
								+ ", Receive:"
								+ (hasRead + bufferReceived));
						throw new DownloadException(100007);
					}
					output.write(buffer, 0, hasRead);
					bufferReceived += hasRead;
					// Bytes added since the last report. Once this reaches fixSize the listener is
					// told, and the baseline moves up to bufferReceived.
					addBufferSize = (int) (bufferReceived - mPreviousReceivedBuffer);
					if (addBufferSize >= fixSize) {
						mListener.onProcess(mIndex, addBufferSize);
						addBufferSize = 0;
						mPreviousReceivedBuffer = bufferReceived;
					}

					// Cancellation is checked once per chunk, so it takes effect after at most one
					// 32 KB read.
					if (request.isCancel()) {
						PBLog.w("I am canceled!!!");
						throw new DownloadException(100013);
					}
					try {
						// A 1 ms pause per chunk yields the CPU. An interrupt is swallowed and the
						// loop continues.
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}
			} else {
				PBLog.e("HTTP error, http status code:" + statusCode);
				throw new DownloadException(100005);
			}
		} catch (FileNotFoundException e) {
			PBLog.e("FileNotFoundException happen:" + e.getMessage());
			throw new DownloadException(100009);
		} catch (IOException e) {
			e.printStackTrace();
			PBLog.e("IOException happen:" + e.getMessage());
			throw new DownloadException(100010);
		} catch (DownloadException e) {
			throw e;
		} catch (Exception e) {
			PBLog.e("Exception happen:" + e.getMessage());
			throw new DownloadException(100000);
		} finally {
			httpClient.close();
			// Reports any progress still below the fixSize step, whether the download ended
			// normally or not.
			mListener.onProcess(mIndex, addBufferSize);
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				PBLog.e("IOException happen:" + e.getMessage());
				// A close failure is ignored when the request is marked for deletion.
				if (!request.isNeedDelete()) {
					throw new DownloadException(100011);
				}
			}
			PBLog.d("finally:bufferReceived:" + bufferReceived
					+ ", mExpectedBufferSize:" + mExpectedBufferSize);
			// Completion is decided by byte count alone. A short count is tolerated only when the
			// request was cancelled.
			if (bufferReceived == mExpectedBufferSize) {
				mListener.onSubThreadDownloadFinished(mIndex);
			} else {
				PBLog.d("finally download error ");
				if (!request.isCancel()) {
					throw new DownloadException(100011);
				}
			}
		}
	}

	private void setRequestHeader(HttpGet httpRequest, int startP, int endP) {
		httpRequest.setHeader("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		httpRequest.setHeader(HTTP.CONTENT_TYPE,
				"text/html; charset=utf-8");
		// Asks for the inclusive byte range from startP to endP.
		httpRequest.setHeader("Range", "bytes=" + startP + "-" + endP);
		httpRequest.setHeader("Accept-Encoding", "gzip, deflate, sdch");
		httpRequest.setHeader("Accept-Language",
				"en-US,en;q=0.8,zh;q=0.6,zh-CN;q=0.4");
		httpRequest.setHeader("DNT", "1");
	}
	
	@Override
    public long getContentLength(String targetUrl) throws DownloadException {
        long result = 0;
        int mRetryCount = 0;
        // Tries getLength up to three times, with counts 0, 1 and 2. A failure or a zero length
        // counts as a miss, and three misses end with 100012.
        while (result == 0 && mRetryCount <= sMAX_RETRY_COUNT) {
            try {
                result = getLength(targetUrl, mContext);
            } catch (DownloadException e) {
                result = 0;
            }
            mRetryCount++;
        }
        if (0 == result) {
            throw new DownloadException(100012);
        } else {
            return result;
        }
    }

    private long getLength(String targetUrl, Context context)
            throws DownloadException {
        HttpURLConnection urlConnection = null;
        URL url = null;
        try {
            url = new URL(getEncodedUrl(targetUrl));
        } catch (MalformedURLException e) {
            throw new DownloadException(100012);
        }
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(Constants.Network.CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(Constants.Network.SOCKET_TIMEOUT);
            urlConnection.setRequestProperty("User-Agent", KekeDownloadManager.USER_AGENT);
            urlConnection.connect();
            int statusCode = urlConnection.getResponseCode();
            String contentType = urlConnection.getContentType();
            PBLog.d("statusCode:"+statusCode+", contentType:"+contentType);
            // Only a 200 response whose content type starts with the APK type constant is accepted
            // as a valid length probe.
            if (statusCode != HttpStatus.SC_OK
                    || (contentType == null || !contentType.startsWith(Constants.Utils.APK_CONTENT_TYPE))) {
                throw new DownloadException(100012);
            }
            long size = urlConnection.getContentLength();
            PBLog.d("Got total size:"+size);
            return size;
        } catch (SocketTimeoutException ex) {
            PBLog.d("ex:"+ex.getMessage()+", SocketTimeoutException");
            throw new DownloadException(100012);
        } catch (IOException ex) {
            PBLog.d("ex:"+ex.getMessage()+", IOException");
            throw new DownloadException(100012);
        } finally {
            // Runs after the connection has been opened, including on the status and content type
            // rejections.
            urlConnection.disconnect();
        }
    }

    // re-encode the url. Handle blank! 
    private String getEncodedUrl(String url) {
        // Only the segment after the last separator is URL-encoded, and + is turned into %20, so a
        // file named my app.apk becomes my%20app.apk while the host and path stay as given.
        // Without any separator the whole string is encoded, and null or empty input is returned
        // unchanged.
        String result = url;
        if (url != null && url.length() > 0) {
            String fileNama = url.substring(url.lastIndexOf(File.separator) + 1);
            result = url.substring(0, url.lastIndexOf(File.separator) + 1);
            try {
                String enCodeFileName = URLEncoder.encode(fileNama, "UTF-8");
                enCodeFileName = enCodeFileName.replace("+", "%20");
                result += enCodeFileName.trim();
            } catch (UnsupportedEncodingException e) {
                result = url;
            }
        }
        return result;
    }

}
