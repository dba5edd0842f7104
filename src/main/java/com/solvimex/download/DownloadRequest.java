/*
 * Represents one download. On construction it finds or creates the matching row in the download
 * table. It then holds the request's in-memory state: cancel and delete flags, main and execute
 * status, cached file length, failure and retry counters. It passes progress, events, success and
 * errors to its listener. Status and error writes go to the database through a single static
 * executor, so they run one at a time in submission order. A queue attaches itself with
 * setDownloadQueue, and finished() hands the request back to it. equals and hashCode compare only
 * fileName, filePath and url, which is how the queue detects duplicates.
 */
package com.solvimex.download;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.welleto.market.database.DownloadData;
import com.welleto.market.database.DownloadDataDB;
import com.welleto.market.database.DownloadDetailDataDB;
import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.Track;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DownloadRequest {

    /**
     * Declaration order matters: HIGH has the larger ordinal, and DownloadRequestComparable puts
     * larger ordinals first, so swapping these constants would invert queue order.
     */
    enum Priority {
        LOW,// 低优先级
        HIGH// 高优先级
    }
    
    final public static int STATUS_PENDING= 0;

    final public static int STATUS_DOWNLOADING = 1;

    /**
     * insert2DB treats a stored download_status of 3 as finished, and
     * setDownloadStatus(STATUS_COMPLETE) writes this same value to the table.
     */
    final public static int STATUS_COMPLETE = 3;

    final public static int STATUS_PAUSE = 4;

    /** 扩展数据key-value **/
    private static final String EXTRA_DATA = "extra_data";
    /**
     * The Bundle is shared by reference with any DownloadResponse built from this request, and
     * replaceExtra swaps the whole object.
     */
    protected Bundle mExtra = new Bundle();

    /**
     * Set by both cancel() and delete(); no method here clears it again.
     */
    private boolean isCanceled = false;

    /**
     * Read later on the executor thread, so a delete requested after a status change was queued
     * still changes what that queued write does.
     */
    private boolean needDelete = false;

    /**
     * Field initializers run before the constructor body, so this is ready when the constructor
     * calls insert2DB.
     */
    protected DownloadDataDB mDownloadDB = new DownloadDataDB();

    private DownloadDetailDataDB mDownloadDetailDataDB = new DownloadDetailDataDB();

    private DownloadListener mListener;

    /**
     * Used only by getFileLength, as a last resort when neither the cache nor the table knows the
     * size.
     */
    private HttpConnection connection;

    /** 下载管理线程分配数 **/
    private int mDispatcherMultiCount;

    /** 下载唯一ID **/
    protected long mDownloadId;

    /** 下载主状态 **/
    private int mDownloadStatus;

    /** 具体下载执行状态 **/
    private int mExecuteStatus = STATUS_PENDING;

    /**
     * Starts at 0 for each object and is raised only when an INTERRUPT status is written, then
     * stored as failed_count.
     */
    protected int mFailedCount;

    /** 文件大小 **/
    protected long fileLength;

    /**
     * Together with filePath and fileName, this is the identity used by equals, hashCode and the
     * table lookup in insert2DB.
     */
    protected String url;

    protected String filePath;

    protected String fileName;

    /** 上下文 **/
    private Context mContext;

    /** 应用包名 **/
    private String mPackageName = null;

    /** 应用名字 **/
    private String mAppName = null;

    /** 应用图标 **/
    private String mIconUrl = null;

    private boolean isAllowMobileDownload = true;

    private boolean isAllowDeleteDBData = false;

    /** 是否自动下载 **/
    private boolean isAllowAutoDownload = true;

    /**
     * Counts retry checks for retryable codes and is never reset, so the limit applies over the
     * whole life of the object.
     */
    private int retryCount = 0;

    /** 线程优先级：顺序为下载队列线程执行顺序 */
    private Priority mRequestPriority = Priority.HIGH;
    
    /** 下载请求所在的下载队列 */
    private DownloadRequestQueue mQueue;

    public DownloadRequest(DownloadListener listener, String url, String packageName, String appName, String iconUrl,Context context) {
        this(listener, url, getDownloadPath(), getDownloadName(url), packageName, appName, iconUrl, context);
    }

    public DownloadRequest(DownloadListener listener, String url, String filePath, String fileName, String packageName, String appName, String iconUrl, Context context) {
        mListener = listener;
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
        this.mDispatcherMultiCount = Constants.MULTI_DISPATCHER_COUNT;
        this.mContext = context;
        mPackageName = packageName;
        mAppName = appName;
        mIconUrl = iconUrl;
        // insert2DB must stay the last step, because it reads url, fileName, filePath,
        // mDispatcherMultiCount and the app fields set above. Since insertDownloadData2DB is
        // protected, a subclass override runs here before the subclass's own fields are
        // initialized.
        connection = new PunchBoxDownloadConnection(context);
        insert2DB();
    }

    /**
     * 得到默认下载目录
     * 
     * @return
     */
    static String getDownloadPath() {
        return ArchiveMonitorUtil.getDownloadPath();
    }

    /**
     * 获取文件名
     * 
     * @param url
     * @return
     */
    static String getDownloadName(String url) {
        Uri mUri = Uri.parse(url);
        String name = Uri.decode(mUri.getLastPathSegment());
        if (name == null) {
            return null;
        }
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return index >= 0 ? name.substring(index + 1) : name;
    }

    /**
     * 获取上下文
     * 
     * @return
     */
    Context getContext() {
        return mContext;
    }

    /**
     * 设置是否允许使用移动网络下载，默认是允许的
     * 
     * @param isAllow
     */
    public void setAllowMobileDownload(boolean isAllow) {
        this.isAllowMobileDownload = isAllow;
    }

    /**
     * 是否取消
     * 
     * @return
     */
    public boolean isCancel() {
        return isCanceled;
    }

    /**
     * 取消下载，这里并不修改对应下载数据的下载状态
     */
    public void cancel() {
        // Only raises the flag; this method neither updates the table nor notifies the listener.
        isCanceled = true;
    }

    public boolean isNeedDelete() {
        return needDelete;
    }

    /**
     * 删除下载请求，needDelete为true时同时删除下载文件
     * 
     * @param needDelete
     */
    public void delete(boolean needDelete) {
        // Goes through the same cancel flag, and needDelete later makes the executor task remove
        // the file and rows instead of saving a status.
        isCanceled = true;
        this.needDelete = needDelete;
    }

    /**
     * 获取下载文件路径
     * 
     * @return
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * 获取文件下载名
     * 
     * @return
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * 获取下载路径（URL）
     * 
     * @return
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置扩展数据
     * 
     * @param extra
     */
    public void setExtraData(String extra) {
        if (!TextUtils.isEmpty(extra)) {
            // A null or empty value is ignored and keeps any earlier extra. Extras set after
            // construction never reach the row inserted by insert2DB.
            this.mExtra.putString(EXTRA_DATA, extra);
        }
    }

    /**
     * 获取下载ID
     * 
     * @return
     */
    long getDownloadId() {
        return mDownloadId;
    }

    void setDownloadId(long mDownloadId) {
        this.mDownloadId = mDownloadId;
    }

    /**
     * 替换扩展数据
     * 
     * @param mExtra
     */
    void replaceExtra(Bundle mExtra) {
        this.mExtra = mExtra;
    }

    /**
     * 获取扩展数据
     * 
     * @return
     */
    Bundle getExtra() {
        return this.mExtra;
    }

    /**
     * 获取下载队列的线程分配数
     * 
     * @return
     */
    int getDispatcherMultiCount() {
        return mDispatcherMultiCount;
    }

    /**
     * 获取请求主状态
     * 
     * @return
     */
    int getDownloadStatus() {
        return mDownloadStatus;
    }

    /**
     * 设置下载请求的主状态，并异步更新到下载表
     * 
     * @param mDownloadStatus
     */
    public void setDownloadStatus(int mDownloadStatus) {
        this.mDownloadStatus = mDownloadStatus;
        // The field changes at once, but the table write happens later on S_Executor.
        S_Executor.execute(new HandlerCancelErrorRunnable(mDownloadStatus));
    }

    /**
     * 设置下载请求执行状态，该状态为具体下载状态
     * 
     * @param mExecuteStatus
     */
    void setDownloadExecuteStatus(int mExecuteStatus) {
        // Kept only in memory; unlike the main status it is never written to the table.
        this.mExecuteStatus = mExecuteStatus;
    }
    
    /**
     * 获取执行状态，具体下载状态，而非请求主状态 详情参见STATUS_XXX
     */
    public int getDownloadExecuteStatus() {
        return mExecuteStatus;
    }

    /**
     * 获取文件大小
     * 
     * @return
     * @throws DownloadException
     */
    long getFileLength() throws DownloadException {
        long length = fileLength;
        // A positive cached value short-circuits. Otherwise the table is asked, then the network.
        // Example: cache 0, table 0, network 1048576 gives a total_size update and caches 1048576.
        // A result of 0 or less is also cached, but it fails this test next time, so the lookups
        // repeat.
        if (length > 0)
            return length;
        length = mDownloadDB.queryTotalSize(mDownloadId);// 从数据库获取
        if (length <= 0) {// 数据库记录没有，则从网络获取
            length = connection.getContentLength(url);
            if (length > 0) {// 从网络获取到，则更新数据库记录
                updateTotalSizeToDownloadTable(length);
            }
        }
        fileLength = length;
        return length;
    }

    /**
     * 是否允许在移动网络环境下下载
     * 
     * @return
     */
    public boolean isAllowMobileDownload() {
        return isAllowMobileDownload;
    }

    void onDownloadProcess(long process) {
        if (mListener != null) {
            // Passes the cached fileLength, which stays 0 until insert2DB or getFileLength has
            // filled it.
            mListener.onProcess(this, process, fileLength);
        }
    }

    /**
     * 通知下载事件
     */
    void onDownloadEvent(int event) {
        if (mListener != null) {
            mListener.onDownloadEvent(this, event);
        }
    }

    /**
     * 下载成功返回
     * 
     * @param response
     */
    void deliverDownloadSuccessResponse(DownloadResponse response) {
        // The execute status is set before the listener runs, so a callback reading it sees
        // STATUS_COMPLETE. The table write of 3 is only queued.
        mExecuteStatus = STATUS_COMPLETE;
        setDownloadStatus(STATUS_COMPLETE);
        if (mListener != null) {
            mListener.onDownloadComplete(response);
        }
    }

    /**
     * 下载失败返回
     * 
     * @param error
     */
    void deliverDownloadError(DownloadException error) {
        // handleException runs first, so the execute status is STATUS_PAUSE and the table write is
        // queued before any callback.
        handleException(error);
        if (mListener != null) {
            // 取消下载时通知删除或暂停事件
            if (error.getErrorCode() == 100013) {
                if (needDelete) {// 删除文件，而不是暂停
                    mListener.onDownloadEvent(this, 1005);
                } else {
                    mListener.onDownloadEvent(this, 1003);
                }
            } else {
                mListener.onDeownloadError(this, error);
            }
        }
    }

    /**
     * 异常处理，当取消或中断时处理
     */
    private void handleException(DownloadException e) {
        // Any other code is treated as an interruption, which also raises the failure count. Both
        // cases leave the execute status at STATUS_PAUSE.
        int status = Constants.DownloadRequestStatus.INTERRUPT;
        if (e.getErrorCode() == 100013) {
            status = Constants.DownloadRequestStatus.CANCELED;
        }
        // 更新执行状态
        mExecuteStatus = STATUS_PAUSE;
        S_Executor.execute(new HandlerCancelErrorRunnable(status));
    }

    /**
     * 单线程执行器，用于下载数据的数据库操作
     */
    private static final ExecutorService S_Executor = Executors.newSingleThreadExecutor();

    /**
     * 需要删除时删除文件及数据库中相应的信息，否则更新下载状态
     */
    private class HandlerCancelErrorRunnable implements Runnable {

        private int status;

        public HandlerCancelErrorRunnable(int status) {
            this.status = status;
        }

        @Override
        public void run() {
            // In the delete case no status is written. deleteDownloadFile removes the main row
            // only if the file exists.
            if (needDelete) {
                deleteDownloadFile();
                // Detail rows are removed by id even when the file did not exist.
                mDownloadDetailDataDB.deleteDownloadSubDataById(mDownloadId);
            } else {
                // 非删除状态则更新主状态
                // Only an error interruption counts as a failure.
                updateDownloadStatusToDownloadTable(status,
                        status == Constants.DownloadRequestStatus.INTERRUPT ? ++mFailedCount : mFailedCount);
            }
        }
    }

    /**
     * 插入下载信息到数据库
     */
    final void insert2DB() {
        // 根据url查获下载对象
        DownloadData downloadData = mDownloadDB.isExist(url);
        // The match is by url alone; a row with id 0 or less counts as absent and a new row is
        // inserted.
        if (downloadData != null && downloadData.id > 0) {
            // 如果下载表中存在该下载记录
            fileLength = downloadData.total_size;
            // Reusing the stored id makes every later update and delete target the existing row.
            mDownloadId = downloadData.id;
            // If the row is finished and the file is still there, nothing is written and the
            // in-memory status becomes 3. If the file is gone, the row is reset to 0 so the file
            // downloads again.
            if (3L == downloadData.download_status) {
                // 如果状态为下载完成,则检查文件是否存在,如果存在,则不需要下载;如果不存在,则重新下载
                boolean result = KekeDownloadManager.isDownloaded(url);
                // 检查文件是否存在
                if (result) {
                    // 文件存在
                    mDownloadStatus = (int) downloadData.download_status;
                } else {
                    // 文件不存在,则把状态更改为新下载的状态
                    downloadData.download_status = 0L;
                    downloadData.dispatcher_count = mDispatcherMultiCount;
                    downloadData.auto_download = isAllowAutoDownload ? 1 : 0;
                    ContentValues values = new ContentValues();
                    values.put("dispatcher_count", downloadData.dispatcher_count);
                    values.put("auto_download", downloadData.auto_download);
                    values.put("download_status", downloadData.download_status);
                    // When called from the constructor, isAllowAutoDownload still holds its
                    // initial true, so auto_download is written as 1.
                    mDownloadDB.updateDwonloadDataById(downloadData.id, values);
                    Track.onDownloadBegin(mPackageName, false);
                }
            }
            // 其他状态则保留原状态，只更新分配数和自动下载设置
            else {
                // This branch writes the stored status back unchanged but does not copy it into
                // mDownloadStatus, which stays 0 in memory.
                downloadData.dispatcher_count = mDispatcherMultiCount;
                downloadData.auto_download = isAllowAutoDownload ? 1 : 0;
                ContentValues values = new ContentValues();
                values.put("dispatcher_count", downloadData.dispatcher_count);
                values.put("auto_download", downloadData.auto_download);
                values.put("download_status", downloadData.download_status);
                mDownloadDB.updateDwonloadDataById(downloadData.id, values);
                Track.onDownloadBegin(mPackageName, false);
            }
        }
        // 不存在则直接插入
        else {
            // From the constructor mExtra is still empty, so extra_data is stored as "".
            String extraData = mExtra.getString(EXTRA_DATA);
            long current = System.currentTimeMillis();
            DownloadData data = new DownloadData();
            data.file_name = fileName;
            // The full path is stored, e.g. "/sdcard/dl" + "/" + "game.apk".
            data.file_path = filePath + File.separator + fileName;
            data.url = url;
            data.dispatcher_count = mDispatcherMultiCount;
            data.auto_download = isAllowAutoDownload ? 1 : 0;
            data.request_time = current;
            data.extra_data = extraData == null ? "" : extraData;
            // On a new object this is 0, the same value as STATUS_PENDING.
            data.download_status = mDownloadStatus;
            data.pkg_name = mPackageName;
            data.app_name = mAppName;
            data.icon_url = mIconUrl;
            insertDownloadData2DB(data);
            Track.onDownloadResume(mPackageName);
        }
    }

    /**
     * 插入一条下载信息到数据库
     * 
     * @param data
     */
    protected void insertDownloadData2DB(DownloadData data) {
        // The returned id becomes the key for every later where clause and detail-row delete.
        mDownloadId = mDownloadDB.insertDownloadData(data);
    }

    /**
     * 根据下载ID，删除下载表的记录
     */
    public void deleteRequestFromDownloadTable() {
        mDownloadDB.deleteDownloadDataById(mDownloadId);
    }

    /**
     * 更新下载状态到表
     * 
     * @param state
     */
    private void updateDownloadStatusToDownloadTable(int state, int failedCount) {
        ContentValues values = new ContentValues();
        values.put("download_status", state);
        values.put("failed_count", failedCount);
        // The where clause is built from the numeric id, so an id still 0 would match no normal
        // row.
        String where = "id=" + mDownloadId;
        mDownloadDB.updateDownloadData(values, where, null);
    }

    /**
     * 更新总文件大小到表
     * 
     * @param totalSize
     */
    private void updateTotalSizeToDownloadTable(long totalSize) {
        ContentValues values = new ContentValues();
        values.put("total_size", totalSize);
        String where = "id=" + mDownloadId;
        mDownloadDB.updateDownloadData(values, where, null);
    }

    /**
     * 文件存在时删除下载表记录和下载文件
     */
    private void deleteDownloadFile() {
        // The table row goes only when the file exists, and it is removed before the file itself.
        File dummy = new File(filePath + File.separator + fileName);
        if (dummy.exists()) {
            deleteRequestFromDownloadTable();
            dummy.delete();
        }
    }

    public String getPackageName() {
        return mPackageName;
    }

    /**
     * 根据错误码决定是否重新下载
     * 
     * @param errorCode
     */
    public boolean canRetryDownload(int errorCode) {
        boolean result = false;
        // Listed codes retry while the post-incremented counter is below the maximum. With a
        // maximum of 3, calls 1 to 3 return true and the 4th returns false. Unlisted codes return
        // false and leave the counter alone.
        switch (errorCode) {
            case 100000:
            case 100003:
            case 100005:
            case 100006:
            case 100007:
            case 100009:
            case 100010:
            case 100012:
            case 100014:
            case 100017:
                // 可重试的错误，未超过最大重试次数时重试
                if (Constants.DOWNLOAD_REQUEST_MAX_RETRY > retryCount++) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            default:
                break;
        }
        PBLog.d("Can retry determine : exception code = " + errorCode + ", result : " + result + ", for url : " + url);
        return result;
    }

    /**
     * 设置下载监听
     * 
     * @param listener
     */
    void setDownloadListener(DownloadListener listener) {
        this.mListener = listener;
    }

    /**
     * 获取下载监听
     * 
     * @return
     */
    DownloadListener getDownloadListener() {
        return this.mListener;
    }

    /**
     * 下载完成后，调用完成对应队列的 Finished方法
     */
    void finished() {
        // Does nothing if the request was never added to a queue.
        if (mQueue != null) {
            mQueue.finished(this);
        }
    }

    /**
     * DownloadRequestComparable reads this; the default is HIGH.
     */
    void setPriority(Priority pri) {
        this.mRequestPriority = pri;
    }
    
    Priority getPriority() {
        return this.mRequestPriority;
    }
    
    /**
     * 对应下载队列
     * 
     * @param mQueue
     */
    void setDownloadQueue(DownloadRequestQueue mQueue) {
        this.mQueue = mQueue;
    }

    /**
     * Uses the same three fields as equals, so equal requests hash alike in collections.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
        result = prime * result + ((filePath == null) ? 0 : filePath.hashCode());
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because of the exact class check, two different subclasses with the same url and path
        // are never equal, and the queue would accept both.
        if (getClass() != obj.getClass())
            return false;
        DownloadRequest other = (DownloadRequest) obj;
        if (fileName == null) {
            if (other.fileName != null)
                return false;
        } else if (!fileName.equals(other.fileName))
            return false;
        if (filePath == null) {
            if (other.filePath != null)
                return false;
        } else if (!filePath.equals(other.filePath))
            return false;
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        return true;
    }

}
