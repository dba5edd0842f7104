/*
 * Supplies DownloadRequestQueue with a PriorityBlockingQueue, so waiting requests are taken in the
 * order DownloadRequest's comparison defines rather than in arrival order.
 */
package com.solvimex.download;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A request dispatch queue with a thread pool of dispatchers.
 * 
 */
public class RequestQueue extends DownloadRequestQueue {

    private PriorityBlockingQueue<DownloadRequest> mQueue = new PriorityBlockingQueue<DownloadRequest>();

    public RequestQueue(Delivery delivery, int dispatcherMultiCount) {
        super(delivery, dispatcherMultiCount);

    }

    @Override
    protected BlockingQueue<DownloadRequest> getDownloadQueue() {
        return mQueue;
    }

}
