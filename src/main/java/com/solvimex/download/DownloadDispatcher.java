/*
 * Each daemon thread blocks on the shared queue, runs one request through a DownloadTask, and then
 * waits on a latch until the task's finished listener releases it. A failure thrown while starting
 * the task is logged, marks the request finished and becomes an error delivery. quit() ends the
 * loops by setting a volatile flag and then interrupting every thread.
 */
package com.solvimex.download;

import com.welleto.market.util.PBLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

/**
 * 下载分配：threadCount个线程从队列取出请求，交给DownloadTask分段下载，
 * 每个线程等当前请求结束后再取下一个，因此同时下载的请求数不超过threadCount
 */
public class DownloadDispatcher {

    private final BlockingQueue<DownloadRequest> mQueue;

    private final Delivery mDelivery;

    private final Thread[] mThreads;

    private volatile boolean mQuit = false;

    public DownloadDispatcher(BlockingQueue<DownloadRequest> queue, Delivery delivery, int threadCount) {
        mQueue = queue;
        mDelivery = delivery;
        // Math.max keeps at least one thread, so a threadCount of 0 or -2 still yields one
        // dispatcher.
        mThreads = new Thread[Math.max(threadCount, 1)];
        for (int i = 0; i < mThreads.length; i++) {
            mThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    dispatch();
                }
            }, "DownloadDispatcher #" + (i + 1));
            // Daemon threads do not keep the process alive by themselves.
            mThreads[i].setDaemon(true);
            mThreads[i].start();
        }
    }

    private void dispatch() {
        while (true) {
            DownloadRequest request;
            try {
                request = mQueue.take();
            } catch (InterruptedException e) {
                // An interrupt without mQuit set is ignored, and the thread goes back to waiting
                // on the queue.
                if (mQuit) {
                    return;
                }
                continue;
            }
            // A fresh latch for each request. The listener counts it down, so await below holds
            // this thread until the task reports its end, and this thread takes no new request
            // before then.
            final CountDownLatch done = new CountDownLatch(1);
            DownloadTask task = new DownloadTask(request, mDelivery);
            task.setFinishedListener(new DownloadTask.DownloadFinishedListener() {
                @Override
                public void onDownloadFinished(DownloadRequest finishedRequest) {
                    // The request is marked finished before the latch opens, so this happens
                    // before the thread takes its next request.
                    finishedRequest.finished();
                    done.countDown();
                }
            });
            try {
                task.executeDownload();
                done.await();
            } catch (DownloadException e) {
                // If executeDownload throws, await is never reached, so the request is finished
                // and its error posted here instead.
                PBLog.d("download failed before start, code = " + e.getErrorCode());
                request.finished();
                mDelivery.postError(request, e);
            } catch (InterruptedException e) {
                // When quitting, the thread returns without waiting for the task. Otherwise the
                // loop moves on to the next request without waiting any further for this one.
                if (mQuit) {
                    return;
                }
            } catch (Exception e) {
                // 与分段线程一致：其他异常按未知错误上报
                PBLog.e("download dispatch failed: " + e);
                request.finished();
                // 100000 is the unknown-error code in the list on DownloadException.
                mDelivery.postError(request, new DownloadException(100000));
            }
        }
    }

    /**
     * 停止分配，正在进行的下载由请求的取消标识结束
     */
    public void quit() {
        // The flag is set before the interrupts, so every woken thread sees it in its catch block
        // and returns. Being volatile makes it visible across threads.
        mQuit = true;
        for (Thread t : mThreads) {
            t.interrupt();
        }
    }
}
