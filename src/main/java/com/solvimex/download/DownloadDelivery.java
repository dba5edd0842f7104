/*
 * Wraps each event in a Runnable posted to a Handler on the main looper. Request callbacks
 * therefore run on the UI thread, in posting order, whichever dispatcher or segment thread
 * reported them.
 */
package com.solvimex.download;

import android.os.Handler;
import android.os.Looper;

/**
 * 把下载完成、错误和进度事件投递到主线程执行
 */
public class DownloadDelivery implements Delivery {

    /**
     * Bound to the main looper explicitly, so the delivery can be created on any thread, not only
     * one that has a looper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void postResponse(final DownloadRequest request) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The response object is built on the main thread when the runnable runs, not at
                // the time postResponse is called.
                request.deliverDownloadSuccessResponse(new DownloadResponse(request));
            }
        });
    }

    @Override
    public void postError(final DownloadRequest request, final DownloadException e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                request.deliverDownloadError(e);
            }
        });
    }

    @Override
    public void postProcess(final DownloadRequest request, final long completeSize, long totalSize) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                request.onDownloadProcess(completeSize);
            }
        });
    }
}
