/*
 * Splits one download into fixed byte ranges, runs each range on a pool thread and records
 * per-range progress in a sub-record table so a later run can resume. executeDownload runs
 * parpareDownload first (status guard, storage, network, mobile-data policy, free space, file
 * preallocation), then beginDownload either creates fresh range records or reads saved ones. Each
 * DownloadThread drives a connection that calls back onProcess and onSubThreadDownloadFinished,
 * sharing the byte counts in mDownloadRecord and the end flags in mAllSubThreadDone. Once every
 * range has ended, either the response is delivered or one error is posted, and the pool is shut
 * down.
 */
package com.solvimex.download;

import android.content.ContentValues;
import android.database.Cursor;

import com.welleto.market.database.DownloadDetailDataDB;
import com.welleto.market.database.DownloadSubData;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.Utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * desc 分段，多线程下载包装处理
 * </p>
 * 
 */
public class DownloadTask implements PunchBoxDownloadConnection.DownloadProcessListener
{

    /**
     * 下载请求
     */
    private DownloadRequest mRequest;

    /**
     * 下载任务队列
     */
    private ExecutorService mPayloadThreadPool;

    /**
     * 传递
     */
    private Delivery mDownloadDelivery;

    /**
     * 线程数
     */
    private int mThreadPoolSize;

    /**
     * 文件写入
     */
    private RandomAccessFile mFile;

    /**
     * 每个任务下载量
     */
    private long[] mDownloadRecord;

    /**
     * 纪录所有任务完成情况
     */
    private boolean[] mAllSubThreadDone;

    /**
     * Told when the task ends in success or error; onDownloadComplete calls it with no null check,
     * so setFinishedListener must run before a download can complete.
     */
    private DownloadFinishedListener mDownloadFinishedListener;

    /**
     * Moves PENDING to RUNNING in parpareDownload and to FINISHED in onTaskDone, so a task object
     * is never run twice.
     */
    private Status mStatus = Status.PENDING;

    private enum Status
    {
        /** Indicates that the task hasn't been executed yet. */
        PENDING, /** Indicates that the task is running. */
        RUNNING, /** Indicates that the task has finished. */
        FINISHED,
    }

    /**
     * Length reported by the request; it sizes the local file, splits the ranges and is the target
     * that getCompleteSize must reach.
     */
    private long mTotalSize;

    public void setFinishedListener(DownloadFinishedListener fl)
    {
        mDownloadFinishedListener = fl;
    }

    /**
     * Key for this task's rows in the sub-record table, narrowed from the request's id.
     */
    private int mDownloadId;

    /**
     * With a fixed pool this also fixes the number of ranges, so each download is cut into three
     * pieces.
     */
    private static final int THREAD_MAX_COUNT = 3;

    /**
     * Used for inserts and progress updates; the query and delete helpers create their own
     * instances.
     */
    private DownloadDetailDataDB downloadSubDataDB = new DownloadDetailDataDB();

    /**
     * 
     * @param request
     *            下载请求
     * @param delivery
     *            传递
     */
    public DownloadTask(DownloadRequest request, Delivery delivery)
    {
        mRequest = request;
        mPayloadThreadPool = Executors.newFixedThreadPool(THREAD_MAX_COUNT, mThreadFactory);
        mDownloadDelivery = delivery;
        mDownloadId = (int) request.getDownloadId();
        // For a fixed pool the maximum size equals THREAD_MAX_COUNT, and both arrays get one slot
        // per range index.
        mThreadPoolSize = ((ThreadPoolExecutor) mPayloadThreadPool).getMaximumPoolSize();
        mDownloadRecord = new long[mThreadPoolSize];
        mAllSubThreadDone = new boolean[mThreadPoolSize];
    }

    void executeDownload() throws DownloadException
    {
        try
        {
            parpareDownload();
        } catch (DownloadException e)
        {
            // Preparation failed before any range was queued, so the pool is closed and the task
            // cannot queue work later.
            mPayloadThreadPool.shutdown();
            throw e;
        }
        beginDownload();
    }

    /**
     * 下载准备作业
     * 
     * @throws DownloadException
     *             异常封装
     */
    private void parpareDownload() throws DownloadException
    {
        PBLog.d("prepare download ....");

        // Only PENDING goes on; RUNNING fails with 100015 and FINISHED with 100016.
        if (mStatus != Status.PENDING)
        {
            switch (mStatus)
            {
                case RUNNING:
                    PBLog.d("Cannot execute task:"
                            + " the task is already running.");

                    throw new DownloadException(100015);

                case FINISHED:
                    PBLog.d("Cannot execute task:" + " the task has already been executed "
                            + "(a task can be executed only once)");
                    throw new DownloadException(100016);
                default:
                    break;
            }
        }
        // Set before the environment checks, so if one of them throws, the status stays RUNNING
        // and a second call fails with 100015.
        mStatus = Status.RUNNING;
        mRequest.onDownloadEvent(1001);

        // check sdcard
        if (!Utils.isExternalStorageAvailable())
        {
            PBLog.d("sdcard not available....");

            throw new DownloadException(100001);
        }

        // check network
        PBLog.d("check network ....");
        boolean isConnected = Utils.isNetworkConnected(mRequest.getContext());
        if (!isConnected)
        {
            PBLog.d(" network not available ....");

            throw new DownloadException(100003);

        }

        // check wifi
        PBLog.d("check wifi state ....");
        // A non-Wi-Fi connection is accepted only when the request allows mobile download;
        // otherwise the call fails with 100004.
        boolean isWiFiConnection = Utils.isWifi();

        // not wifi
        if (!isWiFiConnection && !mRequest.isAllowMobileDownload())
        {

            PBLog.d("current network type do not allow download ");

            throw new DownloadException(100004);
        }

        // check file length
        PBLog.d("check file length ...");
        mTotalSize = mRequest.getFileLength();
        PBLog.d("download file total size =  " + mTotalSize);

        // 检查sd卡空间
        PBLog.d("check sdcard space...");
        File file = new File(mRequest.getFilePath() + File.separator + mRequest.getFileName());

        // A file that already has the full length needs no more room, so the free-space check runs
        // only when the file is missing or differs in size.
        if (file.exists() && file.length() == mTotalSize)
        {
            //do nothing
        } else if (!Utils.hasEnoughSpace(mTotalSize))
        {
            PBLog.d("  sdcard almost full  ");

            throw new DownloadException(100002);
        }

        // 创建文件
        try
        {
            mFile = new RandomAccessFile(mRequest.getFilePath() + File.separator
                    + mRequest.getFileName(), "rw");
            // Sizing the file up front lets each range write at its own offset; the handle is
            // closed right away, so mFile is not held open afterwards.
            if (mFile.length() != mTotalSize)
            {
                mFile.setLength(mTotalSize);
            }
            mFile.close();
        } catch (Exception e)
        {
            PBLog.d(" random access file create failed ");
            throw new DownloadException(100009);
        }
        PBLog.d("check done...");
    }

    /**
     * 下载实现 1.判断下载是否进行过 2.分配每条线程下载任务。1)没下载过，重新构造下载纪录表，添加数据 2)已经下载过，读取各条下载记录
     */
    private void beginDownload() throws DownloadException
    {
        PBLog.d("begin download...");
        mRequest.onDownloadEvent(1002);
        // 计算每个任务下载的范围
        long perPayloadSize = mTotalSize / mThreadPoolSize;
        long previousBufferReceived = 0;
        Cursor c = queryDownloadSubDataInfo();// 查询子任务下载情况
        PBLog.d("mTotalSize:" + mTotalSize + ", perPayloadSize:" + perPayloadSize
                + ", mDownloadTableId:" + mDownloadId);
        // A null cursor means either no saved rows or a failed query, and both lead to a fresh
        // split.
        if (c == null)
        {
            PBLog.d("dispatcher new sub thread  download...");

            for (int i = 0; i < mThreadPoolSize; i++)
            {

                // Ranges are inclusive and the last range takes the remainder, e.g. a total of 10
                // gives a per-range size of 3 and ranges 0-2, 3-5 and 6-9.
                long from = i * perPayloadSize;
                long to = (i + 1) * perPayloadSize - 1;
                if (i == (mThreadPoolSize - 1))
                {
                    to = mTotalSize - 1;
                }
                // 插入下载任务数据
                insertToDownloadSubTable(mDownloadId, i, from, to);

                mPayloadThreadPool.execute(new DownloadThread(i, from, to, previousBufferReceived,
                        this));
            }
        } else if (c.getCount() != mThreadPoolSize)
        {
            // 当下载记录条数不对，删除记录，重新存储
            PBLog.d("sub download count dno't match ...");
            // The cursor is closed before its rows are deleted; previousBufferReceived is still 0,
            // so every range restarts from its first byte.
            c.close();
            deleteDownloadSubDataInfo();
            for (int i = 0; i < mThreadPoolSize; i++)
            {

                long from = i * perPayloadSize;
                long to = (i + 1) * perPayloadSize - 1;
                if (i == (mThreadPoolSize - 1))
                {
                    to = mTotalSize - 1;
                }
                // 每次从开始开始
                insertToDownloadSubTable(mDownloadId, i, from, to);
                // Skips queueing once the pool has been shut down, while the rows are still
                // inserted.
                if (!mPayloadThreadPool.isShutdown())
                {
                    mPayloadThreadPool.execute(new DownloadThread(i, from, to, previousBufferReceived,
                            this));
                }
            }
        } else
        {
            try
            {
                PBLog.d("resume download...");
                // Each saved row gives one range's bounds, the bytes already received and its
                // index, so mDownloadRecord is rebuilt before any thread starts.
                c.moveToFirst();
                while (!c.isAfterLast())
                {
                    // 从下载数据库获取数据偏移
                    long from = c.getLong(c.getColumnIndexOrThrow("from_position"));
                    long to = c.getLong(c.getColumnIndexOrThrow("to_position"));

                    previousBufferReceived = c.getLong(c.getColumnIndexOrThrow("buffer_received"));
                    int index = c.getInt(c.getColumnIndexOrThrow("download_index"));

                    c.moveToNext();
                    // 下载已完成
                    if (from + previousBufferReceived >= to + 1)
                    {
                        // A range counts as done when from plus received reaches to + 1, e.g. from
                        // 3, to 5 and 3 received gives 6 >= 6; its record is set to the full
                        // length 3, and marking it finished can end the task if every other range
                        // is already done.
                        mDownloadRecord[index] = (to - from + 1);
                        onSubThreadDownloadFinished(index);
                    } else
                    {
                        mDownloadRecord[index] = previousBufferReceived;
                        mPayloadThreadPool.execute(new DownloadThread(index, from, to,
                                previousBufferReceived, this));
                    }
                }
            } finally
            {

                // Reports the restored total once, and the finally block still closes the cursor
                // if a column lookup throws.
                mRequest.onDownloadProcess(getCompleteSize());
                if (c != null)
                {
                    c.close();
                }
            }
        }
    }

    /**
     * 下载记录表
     * 
     * @return
     */
    private Cursor queryDownloadSubDataInfo()
    {

        DownloadDetailDataDB downloadSubData = new DownloadDetailDataDB();
        Cursor c = downloadSubData.queryMultiple(mDownloadId);
        if (c == null)
        {
            // 数据库操作失败
            c = null;
        } else
        {
            // An empty result is closed and turned into null, so callers need no separate
            // empty-cursor case.
            if (c.getCount() == 0)
            {
                // 没有下载记录
                c.close();
                c = null;
            }
        }
        return c;
    }

    /**
     * 
     * <插入下载子任务纪录数据,在任务读取时，初始化。为每个任务分配下载纪录>
     * 
     * @param downloadTableId
     *            任务id
     * @param index
     *            区分当前是阿哪个任务
     * @param from
     *            任务下载起始点
     * @param to
     *            任务下载结束点
     */
    private void insertToDownloadSubTable(long downloadTableId, int index, long from, long to)
    {
        // One row per range, keyed by download id and index; onProcess later updates its
        // buffer_received by the same pair.
        DownloadSubData subData = new DownloadSubData();
        subData.download_id = downloadTableId;
        subData.download_index = index;
        subData.from_position = from;
        subData.to_position = to;
        downloadSubDataDB.insertDownloadSubData(subData);
    }

    /**
     * 删除当前任务的子任务下载记录
     */
    private void deleteDownloadSubDataInfo()
    {
        // Removes every range row for this id, so the next run splits the file again from zero.
        DownloadDetailDataDB downloadSubData = new DownloadDetailDataDB();
        downloadSubData.deleteDownloadSubDataById(mDownloadId);
    }

    /**
     * 下载任务完成
     */
    private void onDownloadComplete()
    {
        // Marks the task finished, notifies the listener, delivers the response, then stops the
        // pool.
        onTaskDone();

        mDownloadFinishedListener.onDownloadFinished(mRequest);

        mDownloadDelivery.postResponse(mRequest);

        mPayloadThreadPool.shutdown();

    }

    /**
     * 处理子任务下载异常，所有子任务结束后上报错误
     * 
     * @param index
     * @param e
     */
    private synchronized void handleDownloadExcepiton(int index, DownloadException e)
    {
        // Synchronized together with onSubThreadDownloadFinished so that setting a flag and
        // checking all flags happen as one step. A failing range only marks itself ended, and the
        // error is posted only when the last range ends. Error 100007 sets the re-download flag,
        // and the saved rows are then deleted so the next attempt starts from zero.
        mAllSubThreadDone[index] = true;
        // 需要重新下载的错误
        if (e.getErrorCode() == 100007)
        {
            isNeedReDownload = true;
        }
        PBLog.d("an error happen sub thread [" + index + "] need re download  " + isNeedReDownload);
        if (isAllSubThreadDownloadFinished())
        {

            if (isNeedReDownload)
            {
                deleteDownloadSubDataInfo();

            }

            postError(e);
        }
    }

    /**
     * Once any range reports 100007 the flag stays set, and postError reports 100007 whatever
     * error triggered it.
     */
    private boolean isNeedReDownload;

    /**
     * Finishes the task and shuts down the pool like onDownloadComplete, but the listener is
     * called only when present and an error is delivered instead of a response.
     */
    private void postError(DownloadException e)
    {
        onTaskDone();
        DownloadException e1;
        if (isNeedReDownload)
        {
            e1 = new DownloadException(100007);
        } else
        {
            e1 = e;
        }
        if (mDownloadFinishedListener != null)
        {
            mDownloadFinishedListener.onDownloadFinished(mRequest);
        }

        mDownloadDelivery.postError(mRequest, e1);

        mPayloadThreadPool.shutdown();
    }

    /**
     * Runs one byte range through a connection that reports progress and completion back to the
     * enclosing task.
     */
    private class DownloadThread implements Runnable
    {

        int mIndex;

        long mFrom;

        long mTo;

        long mExpectedBufferSize;

        private HttpConnection conn;

        private long totalSize;

        public DownloadThread(int downloadRequestIndex, long from, long to,
                long previousReceivedBuffer, PunchBoxDownloadConnection.DownloadProcessListener listener)
        {
            mIndex = downloadRequestIndex;
            mFrom = from;
            mTo = to;
            // The range is inclusive, so from 3 to 5 expects 3 bytes.
            mExpectedBufferSize = mTo - mFrom + 1;
            PBLog.d("sub thread [" + downloadRequestIndex + "] begin download  from = " + mFrom
                    + " to " + to);

            // 调用子任务下载进度
            conn = new PunchBoxDownloadConnection(downloadRequestIndex, from, to,
                    previousReceivedBuffer, mExpectedBufferSize, totalSize, listener);
        }

        @Override
        public void run()
        {
            try
            {
                // A DownloadException is passed on as it is and any other exception becomes
                // 100000; either way the range is marked ended.
                conn.performDownload(mRequest);
            } catch (DownloadException e)
            {
                handleDownloadExcepiton(mIndex, e);
            } catch (Exception e)
            {
                handleDownloadExcepiton(mIndex, new DownloadException(100000));
            }
        }

    }

    @Override
    public void onProcess(int index, int increment)
    {
        // Adds the bytes to this range's total and stores the cumulative value as buffer_received,
        // which is where a resume starts, then posts overall progress against mTotalSize.
        mDownloadRecord[index] += increment;
        // TODO 数据库操作优化
        updateDownloadSubDataInfo("" + mRequest.getDownloadId(), index, mDownloadRecord[index]);
        mDownloadDelivery.postProcess(mRequest, getCompleteSize(), mTotalSize);
    }

    @Override
    public synchronized void onSubThreadDownloadFinished(int index)
    {
        PBLog.d("sub thread download finished [ " + index + " ]");

        // The task ends only once every flag is set. If all bytes arrived, it completes. Otherwise
        // it posts 100013 when the request was cancelled and 100014 when not, after deleting the
        // rows if a re-download was flagged.
        mAllSubThreadDone[index] = true;
        // 当所有进度完成，结束任务
        if (isAllSubThreadDownloadFinished() && isAllDownloadComplete())
        {
            onDownloadComplete();
            PBLog.d("download complete ...");
        } else if (isAllSubThreadDownloadFinished())
        {
            if (isNeedReDownload)
            {
                deleteDownloadSubDataInfo();
            }
            if (mRequest.isCancel())
            {
                postError(new DownloadException(100013));
            } else
            {
                postError(new DownloadException(100014));
            }
        }
    }

    /**
     * 标记任务结束
     */
    private void onTaskDone()
    {
        // Status is never reset, so this task object cannot be executed again.
        mStatus = Status.FINISHED;
    }

    /**
     * 判断所有子任务是否完成
     * 
     * @return true or false
     */
    private boolean isAllDownloadComplete()
    {
        // Success needs the byte sum to equal mTotalSize exactly; if every range ended but the sum
        // falls short, an error is posted instead.
        long completeSize = getCompleteSize();
        return completeSize == mTotalSize;
    }

    /**
     * 
     * <判断所有子任务下载进度完成>
     * 
     * @return true or false
     */
    private boolean isAllSubThreadDownloadFinished()
    {
        // Non-short-circuit AND over the flags, so the result is true only when every range has
        // ended.
        boolean isFinished = true;
        for (boolean result : mAllSubThreadDone)
        {
            isFinished = isFinished & result;
        }
        PBLog.d("is all sub download thread finished = " + isFinished);
        return isFinished;
    }

    /**
     * 已下载文件长度
     * 
     * @return
     */
    private long getCompleteSize()
    {
        // Sums the per-range counts, which also include bytes restored from saved rows on resume.
        long completeSize = 0;

        for (long size : mDownloadRecord)
        {
            completeSize += size;
        }

        return completeSize;
    }

    /**
     * Called once the task has ended, whether with success or an error.
     */
    interface DownloadFinishedListener
    {
        public void onDownloadFinished(DownloadRequest finishedRequest);
    }

    /**
     * 更新子任务数据表，断点续传作用，记录子任务下载进度
     * 
     * @param downloadTasktableId
     *            匹配数据库id
     * @param downloadThreadIndex
     *            下载子任务id
     * @param previousReceivedSize
     *            已下载内容
     * @return 更新 结果 0为失败
     */
    private int updateDownloadSubDataInfo(String downloadTasktableId, int downloadThreadIndex,
            long previousReceivedSize)
    {
        ContentValues values = new ContentValues();

        values.put("buffer_received", previousReceivedSize);

        // Both values are joined into the clause text, so no bind arguments are passed.
        String where = "download_id" + "=" + downloadTasktableId + " and "
                + "download_index" + "=" + downloadThreadIndex;

        int nRet = downloadSubDataDB.updateDownloadSubData(values, where, null);
        return nRet;
    }

    /**
     * 子线程未捕获异常处理
     */
    private class ExceptionHandler implements Thread.UncaughtExceptionHandler
    {

        @Override
        public void uncaughtException(Thread t, Throwable e)
        {

        }

    }

    /**
     * 线程工厂
     */
    private final ThreadFactory mThreadFactory = new ThreadFactory()
    {
        // Counter per task instance, so threads are named "DownloadThread #1" to "#3" within each
        // task.
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "DownloadThread #" + mCount.getAndIncrement());
            return t;
        }
    };

}
