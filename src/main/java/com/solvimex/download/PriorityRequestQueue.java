/*
 * Gives the DownloadRequestQueue base a PriorityBlockingQueue, created on first use, so waiting
 * requests leave in the order DownloadRequestComparable sets.
 */
package com.solvimex.download;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 支持优先级排队的实现类。队列为PriorityBlockingQueue
 */
public class PriorityRequestQueue extends DownloadRequestQueue {
  
    /**
     * Starting capacity only; the queue grows past it.
     */
    private static final int DEFAULT_QUEUE_SIZE = 16;
    
    private PriorityBlockingQueue<DownloadRequest> mQueue = null;
    
    public PriorityRequestQueue(Delivery delivery, int downloadDispatcherSize){
        super(delivery, downloadDispatcherSize);
    }
    
    protected BlockingQueue<DownloadRequest> getDownloadQueue() {
        if (mQueue == null) {
            mQueue = new PriorityBlockingQueue<DownloadRequest>(DEFAULT_QUEUE_SIZE, new DownloadRequestComparable());
        }
        
        return mQueue;
    }
}
