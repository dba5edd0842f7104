/*
 * Downloads one byte range of a remote file over HTTP on a background thread and writes it into a
 * local file at that range's offset, keeping its progress in the subConfig table so a later run
 * can resume. run() first loads or creates the section's subConfig row through initSubConfig. It
 * then calls download() again while a retry is requested, the section is not paused and fewer than
 * three retries have been made. download() sends a Range request from mRangeStart + mReceived to
 * mRangeEnd, streams the body into mRaf, and posts start, progress, completion and error messages
 * to the Handler. The static mLock is shared by every instance, so only one section at a time
 * checks and changes the download's config status.
 */
package com.welleto.market.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.welleto.market.util.PBLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class ArchiveSectionDownloader implements Runnable {
    private static final String TAG = "ArchiveSectionDownloader";
    private String mDir;
    private String mFileName;
    private String mUrl;
    private String mPackageName;
    /**
     * Inclusive byte bounds of this section within the whole file, so a section covering bytes
     * 1000 to 1999 is 1000 bytes long.
     */
    private int mRangeStart;
    private int mRangeEnd;
    /**
     * Bytes of this section already written, counted from mRangeStart; it survives retries and is
     * saved as the row's downloaded value, so with start 1000 and 300 received the next request
     * asks for bytes=1300-1999.
     */
    private int mReceived;
    /**
     * Copied from the per-attempt counter after each chunk, so it holds the bytes read by the
     * latest attempt that received data.
     */
    private int mRealReceived = 0;
    private int mSectionId;
    /**
     * Reset to 0 whenever a chunk arrives, so the three-retry limit counts only attempts that made
     * no progress.
     */
    private int mRetryCount = 0;
    private static Object mLock = new Object();
    /**
     * Timeouts in milliseconds: 10 s to connect and 30 s between reads.
     */
    private static final int DEFAULT_TIMEOUT = 10000;
    private static final int DEFAULT_SO_TIMEOUT = 30000;

    private static final int MAX_RETRY_TIMES = 3;
    /**
     * 4096-byte reads on GPRS or EDGE, 32768-byte reads on any other network.
     */
    private static final int CHUNK_SIZE_NORMAL = 0x1000;
    private static final int CHUNK_SIZE_WIFI = 0x8000;

    private Context mContext;
    private Handler mHandler;

    private RandomAccessFile mRaf;

    /**
     * Set to 1 by initSubConfig and then to 2 on error, 3 when complete or 4 when paused through
     * updateSubConfigStatus.
     */
    private int mStatus = 0;
    /**
     * Set to stop receiving data for this section.
     */
    private volatile boolean mPause = false;

    /**
     * Opens the file named by the decoded last URL path segment inside the download directory, in
     * read-write mode; if opening or path resolution fails, mRaf stays null and run() reports
     * local_io without downloading.
     */
    public ArchiveSectionDownloader(Context context, String url, int start, int end,
            int sectionId, Handler handler) {
        mUrl = url;
        mRangeStart = start;
        mRangeEnd = end;
        mSectionId = sectionId;
        mHandler = handler;
        mContext = context;
        try {
            mRaf = new RandomAccessFile(resolveInDir(ArchiveMonitorUtil.getDownloadPath(),
                    Uri.decode(Uri.parse(url).getLastPathSegment())), "rw");
        } catch (IOException e) {
            e.printStackTrace();
        }

        PBLog.i(TAG, "id : " + sectionId + ", mRangeStart : " + mRangeStart + ", mRangeEnd : "
                + mRangeEnd);
    }

    /**
     * Returns the current status of the download.
     * 
     * @return the download status.
     */
    public int getDownloadStatus() {
        return mStatus;
    }

    /**
     * Sets the current size of the download.
     * 
     * @param size the current size of the download.
     */
    public void setSize(int size) {
        PBLog.i(TAG, "sectionId : " + mSectionId + ", mReceived : " + size + ", mUrl : " + mUrl
                + ", this : " + this.toString());
        // A non-zero value set before run() takes precedence over the count saved in the database.
        mReceived = size;
    }

    /**
     * Returns the current size of the download.
     * 
     * @return the current size of the download.
     */
    public int getSize() {
        PBLog.e(TAG, "sectionId : " + mSectionId + ", getSize() : " + mReceived + ", mUrl : "
                + mUrl + ", this : " + this.toString());
        return mReceived;
    }

    /**
     * Sets whether the downloading section is paused.
     * 
     * @param pause the current status of the download section.
     */
    public void setPause(boolean pause) {
        mPause = pause;
    }

    /**
     * Returns the number of bytes received by the current download attempt.
     * 
     * @return the bytes received in the current attempt.
     */
    public int getRealReceived() {
        return mRealReceived;
    }

    @Override
    public void run() {
        PBLog.i(TAG, "begin download section");

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        initSubConfig();
        if (mRaf == null) {
            DownloadManager.sendExceptionBroadcast(mContext, "", "local_io");
            return;
        }

        boolean isNeeded = download();
        // A retry happens only when download() returned true, which it does after a truncated
        // stream or an exception before the retry limit is reached.
        while (isNeeded && !mPause && mRetryCount < MAX_RETRY_TIMES) {
            mRetryCount++;
            try {
                // An interruption is only logged; the retry still goes ahead.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isNeeded = download();
        }
    }

    /**
     * Downloads this section.
     * 
     * @return true if the download should be retried.
     */
    public boolean download() {
        boolean needInit = false;
        DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, DEFAULT_SO_TIMEOUT);
        client.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
                DEFAULT_TIMEOUT);
        client.getParams().setIntParameter(HttpConnectionParams.SOCKET_BUFFER_SIZE, 8192);

        HttpGet getRequest = new HttpGet(mUrl);

        // The section is already complete when the next byte would lie past the end: with start 0,
        // end 999 and 1000 received, 1000 > 999, so the row is marked 3 without any request.
        if (mRangeStart + mReceived > mRangeEnd) {
            updateSubConfigStatus(3, mReceived);
            sendNotifyMessage(5, mSectionId, 3, mUrl);
            client.getConnectionManager().shutdown();
            try {
                mRaf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return needInit;
        }
        setRequestHeader(getRequest, mRangeStart + mReceived, mRangeEnd);

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        HttpResponse res = null;
        int numread, statusCode;
        byte[] cache = null;
        // Only the section that finds the config status different from 1 changes it and sends the
        // start message, so the start is announced once per download.
        synchronized (mLock) {
            if (updateConfigStatus(1)) {
                PBLog.i(TAG, "show start downloading : " + mSectionId);
                sendNotifyMessage(0, 0, 0, mUrl);
            }
        }
        try {
            res = client.execute(getRequest);

            statusCode = res.getStatusLine().getStatusCode();
            PBLog.i(TAG, "sectionId : " + mSectionId + ", statusCode:" + statusCode);

            // A partial (206) response is accepted, and a full (200) one only when the range
            // starts at 0; either is written from the seek offset.
            if (statusCode == HttpStatus.SC_PARTIAL_CONTENT
                    || (statusCode == HttpStatus.SC_OK && mRangeStart + mReceived == 0)) {
                HttpEntity ent = res.getEntity();
                if (ent == null) {
                    PBLog.w(TAG, "response entity is null, stop download");
                    return needInit;
                }

                int chunkSize = CHUNK_SIZE_NORMAL;

                // Picks the smaller read buffer on slow mobile networks.
                if (ArchiveMonitorNetworkUtil.isGPRSOrEdgeNetWork(mContext)) {
                    chunkSize = CHUNK_SIZE_NORMAL;
                } else {
                    chunkSize = CHUNK_SIZE_WIFI;
                }

                bis = new BufferedInputStream(ent.getContent());
                cache = new byte[chunkSize];
                // progress is reported about every 1/25 of the remaining range
                int subBase = (mRangeEnd - mRangeStart + 1 - mReceived) / 25;
                int received = 0;
                int subStep = 0;

                PBLog.i(TAG, "subBase : " + subBase + ", mReceived : " + mReceived
                        + ", mRangeEnd : " + mRangeEnd + ", mRangeStart : " + mRangeStart);
                // Each section writes only its own region of the file, starting where it left off.
                mRaf.seek(mRangeStart + mReceived);
                if (bis != null && cache != null) {
                    PBLog.i(TAG, "start receiving data : " + mSectionId);
                    while ((numread = bis.read(cache)) != -1) {
                        // Receiving data counts as success, so a later failure gets a fresh set of
                        // retries.
                        mRetryCount = 0;
                        mRaf.write(cache, 0, numread);
                        received += numread;
                        mReceived += numread;
                        mRealReceived = received;
                        // Reports on the first chunk (subStep starts at 0) and then whenever the
                        // attempt passes the next multiple of subBase; with 10000 bytes remaining
                        // subBase is 400. subStep grows by one per chunk at most, so a 32768-byte
                        // chunk reports every time, and a remainder under 25 bytes makes subBase 0
                        // and also reports every chunk.
                        if (received >= subStep * subBase) {
                            subStep++;
                            PBLog.i(TAG, "mReceived : " + mReceived + ", mSectionId : "
                                    + mSectionId + ", mPause : " + mPause);
                            sendNotifyMessage(2, mSectionId, mReceived, mUrl);
                        }
                        if (mPause) {
                            // download progress need to be saved for next time
                            break;
                        }
                    }
                    // Complete only when the total written equals the section length; a stream
                    // that ends early without a pause asks for a retry and leaves mRaf open for
                    // it.
                    boolean isTrueFinished = (mReceived == (mRangeEnd - mRangeStart + 1));
                    if (!mPause && !isTrueFinished) {// such as connection lost while
                                                     // downloading, need to resume.
                        PBLog.e(TAG, "updateSubConfigStatus---!pause and !isTrueFinished");
                        needInit = true;
                        return needInit;
                    } else if (!mPause && isTrueFinished) {
                        updateSubConfigStatus(3, mReceived);
                        PBLog.e(TAG, "updateSubConfigStatus---!pause : " + mReceived + ", sec : "
                                + mSectionId + ", url : " + mUrl + ", , this : " + this.toString());
                        sendNotifyMessage(5, mSectionId, 3, mUrl);
                    } else {
                        PBLog.e(TAG, "updateSubConfigStatus---pause : " + mReceived + ", sec : "
                                + mSectionId + ", url : " + mUrl);
                        // A pause stores status 4 with the count so far, letting a later run
                        // resume from the same offset.
                        updateSubConfigStatus(4, mReceived);
                    }
                }
                if (client != null) {
                    client.clearRequestInterceptors();
                    client.getConnectionManager().shutdown();
                }
                return needInit;
            } else {
                if (client != null) {
                    client.clearRequestInterceptors();
                    client.getConnectionManager().shutdown();
                }
                // Any other status, such as a 200 answer to a request starting past byte 0, is
                // treated as a server error with status 2 and is not retried.
                mStatus = 2;
                updateExceptionInfor();
                DownloadManager.sendExceptionBroadcast(mContext, "", "server_error");
                return needInit;
            }
        } catch (Exception e) {
            e.printStackTrace();
            needInit = true;
            // After three retries the section is marked failed; otherwise a retry is requested
            // unless the section was paused, in which case progress is saved as status 4.
            if (mRetryCount >= MAX_RETRY_TIMES) {
                needInit = false;
                mStatus = 2;
                updateExceptionInfor();
                DownloadManager.sendExceptionBroadcast(mContext, "", "downloading_error");
            } else {
                if (mPause) {
                    needInit = false;
                    updateSubConfigStatus(4, mReceived);
                }
            }
            PBLog.i(TAG, "Exception sectionId : " + mSectionId + ", retryCount : " + mRetryCount
                    + ", mReceived : " + mReceived);
            return needInit;
        } finally {
            if (client != null) {
                client.clearRequestInterceptors();
                client.getConnectionManager().shutdown();
                PBLog.i(TAG, "client.getConnectionManager().shutdown()");
            }
            PBLog.i(TAG, "finally --- download()  mSectionId : " + mSectionId);
            try {
                if (bos != null) {
                    bos.close();
                }
                if (bis != null) {
                    bis.close();
                }
                // mRaf is closed only when no retry follows, because the next download() call
                // writes through the same handle.
                if (mRaf != null && !needInit) {
                    mRaf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores the section's directory, file name and saved count from its (apkurl, sid) row, or
     * inserts a new row with status 1 when none exists.
     */
    private void initSubConfig() {
        mStatus = 1;
        Cursor c = ArchiveMonitorDownloadDatabase.getInstance(mContext).query(
                "subConfig", new String[] {
                    "*"
                }, "apkurl=?" + " AND " + "sid=" + mSectionId, new String[] {
                    mUrl
                }, null, null, null);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToNext();
                mDir = c.getString(c.getColumnIndex("filepath"));
                mFileName = c.getString(c.getColumnIndex("filename"));

                if (mReceived == 0) {
                    mReceived = c.getInt(c.getColumnIndex("downloaded"));
                    PBLog.i(TAG, "initSubConfig---mReceived 0 : " + mReceived + ", sec : "
                            + mSectionId + ", url : " + mUrl);
                } else {
                    PBLog.i(TAG, "initSubConfig---mReceived : " + mReceived + ", sec : "
                            + mSectionId + ", url : " + mUrl);
                }
                // for files with 0 size, re-download
                try {
                    // An empty local file means nothing written is left, so any saved count is
                    // dropped and the section restarts from byte 0.
                    if (mRaf != null && mRaf.length() == 0) {
                        mReceived = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                mDir = ArchiveMonitorUtil.getDownloadPath();
                // For a URL ending in app.apk and section 2 this gives .app.apk_2.tmp, and target
                // below becomes .app.apk_2.
                mFileName = "."
                        + Uri.decode(Uri.parse(mUrl).getLastPathSegment()
                                + "_" + mSectionId + ".tmp");
                ContentValues values = new ContentValues();

                values.put("filename", mFileName);
                values.put("filepath", mDir);
                values.put("apkurl", mUrl);
                values.put("start", mRangeStart);
                values.put("end", mRangeEnd);
                values.put("status", 1);
                values.put("lastnettype", ArchiveMonitorNetworkUtil.isWifiNetwork(mContext)?1:0);
                values.put("sid", mSectionId);
                values.put("target", mFileName.replace(".tmp", ""));
                ArchiveMonitorDownloadDatabase.getInstance(mContext).insert(
                      "subConfig", null, values);
            }
            c.close();
        }
    }

    /**
     * Compares canonical paths and throws FileNotFoundException when the named file resolves
     * outside dir, for example a name such as ../x.
     */
    private static File resolveInDir(String dir, String name) throws IOException {
        String basePath = new File(dir + File.separator).getCanonicalPath();
        File file = new File(dir + File.separator + name);
        String path = file.getCanonicalPath();
        // Appending the separator stops a sibling such as /a/dl2 from matching a base of /a/dl.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!path.startsWith(prefix)) {
            throw new FileNotFoundException(path);
        }
        return file;
    }

    private void setRequestHeader(HttpGet getRequest, int start, int end) {
        getRequest.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        getRequest.setHeader("Content-Type", "text/html; charset=utf-8");
        // HTTP byte ranges are inclusive at both ends, matching mRangeStart and mRangeEnd.
        getRequest.setHeader("Range", "bytes=" + start + "-" + end);
    }

    /**
     * Codes used here: what 0 announces the start, 2 carries the received count in arg2, 5 carries
     * the section status in arg2; arg1 is the section id and obj the URL.
     */
    private void sendNotifyMessage(int what, int arg1, int arg2, Object obj) {
        Message msg = Message.obtain(mHandler, what);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    /**
     * Returns true only when a config row exists for the URL and its status differed and was
     * updated.
     */
    private boolean updateConfigStatus(int status) {
        boolean ret = false;
        Cursor c = ArchiveMonitorDownloadDatabase.getInstance(mContext).query(
                "config", new String[] {
                        "_id", "status" }, "apkurl=?", new String[] {
                        mUrl },
                null, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                int curstatus = c
                        .getInt(c.getColumnIndex("status"));
                PBLog.i(TAG, "updateConfigStatus status : " + status + ", curstatus : " + curstatus
                        + ", murl : " + mUrl);
                if (curstatus != status) {
                    ContentValues cv = new ContentValues();
                    cv.put("status", status);
                    ArchiveMonitorDownloadDatabase.getInstance(mContext).update("config", cv,
                            "apkurl=?", new String[] {
                                mUrl
                            });
                    ret = true;
                }
            }
            c.close();
        }
        return ret;
    }

    /**
     * Keeps mStatus and the (sid, apkurl) subConfig row in step, storing both status and
     * downloaded count.
     */
    private void updateSubConfigStatus(int status, int downloaded) {
        mStatus = status;
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("downloaded", downloaded);
        ArchiveMonitorDownloadDatabase.getInstance(mContext).update(
                "subConfig", cv,
                "sid" + "=" + mSectionId + " AND " + "apkurl" + "=?", new String[] {
                    mUrl
                });
    }

    /**
     * Records status 2 with the current count and notifies the handler with code 5.
     */
    private void updateExceptionInfor() {
        updateSubConfigStatus(2, mReceived);
        sendNotifyMessage(5, mSectionId, 2, mUrl);
    }
}
