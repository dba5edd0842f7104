/*
 * Tracks requests in two places: a blocking queue supplied by the subclass, which the dispatcher
 * drains, and a linked list of waiting or running requests used for duplicate checks, lookup by
 * url and bulk changes. add puts a request in both, and finished, reached through
 * DownloadRequest.finished, removes it from the list. Most methods guard the list by synchronizing
 * on it.
 */
package com.solvimex.download;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;

/**
 * 下载请求队列
 * 
 */
public abstract class DownloadRequestQueue {

	/** 下载队列，由分配对象取出请求执行下载 **/
	private BlockingQueue<DownloadRequest> mDownloadQueue;
	
	/** 等待中或下载中的请求，用于查询 */
	private LinkedList<DownloadRequest> mWaitQueue = new LinkedList<DownloadRequest>();

	
	/** 下载子任务分配对象 **/
	private DownloadDispatcher mDispatcher;

	public DownloadRequestQueue(Delivery delivery,int multiCount) {
		// getDownloadQueue runs inside this constructor, before any subclass field initializers,
		// and the dispatcher receives the same queue instance.
		mDownloadQueue = getDownloadQueue();
		mDispatcher = new DownloadDispatcher(mDownloadQueue, delivery,multiCount);
	}

	/**
	 * 获取队列
	 * @return
	 */
	protected abstract BlockingQueue<DownloadRequest> getDownloadQueue();
	
	/**
	 * 如果请求不在队列中，则加入等待队列和下载队列
	 * 
	 * @param request
	 */
	public void add(DownloadRequest request) {
		synchronized (mWaitQueue) {
			// contains uses DownloadRequest.equals, so a request with the same url, path and name
			// is ignored silently, with no event.
			if (!mWaitQueue.contains(request)) {
				request.setDownloadQueue(this);
				request.setDownloadExecuteStatus(DownloadRequest.STATUS_PENDING);
				// The listener hears this event before the request is put where the dispatcher can
				// take it.
				request.onDownloadEvent(1001);
				mWaitQueue.offer(request);
				mDownloadQueue.add(request);
			}
		}
	}

	/**
	 * 关闭队列，停止分配并取消所有请求
	 */
	public void shutDown() {
		// The dispatcher is stopped first, then every listed request is flagged, then the list is
		// emptied; the blocking queue itself is left as it is.
		mDispatcher.quit();
		cancelAll();
		mWaitQueue.clear();
	}

	/**
	 * 取消单个对象，同时设置cancel标识
	 * 
	 * @param url
	 */
	public void cancel(String url) {
		DownloadRequest req;
		synchronized (mWaitQueue) {
			for (Iterator<DownloadRequest> iterator = mWaitQueue.iterator(); iterator.hasNext();) {
				req = iterator.next();
				if (req.getUrl().equals(url)) {
					// Only the first request with this url is flagged.
					req.cancel();
					break;
				}
			}
		}
	}

	/**
	 * 取消所有
	 */
	public void cancelAll() {
		synchronized (mWaitQueue) {
			for (DownloadRequest req : mWaitQueue) {
				req.cancel();
			}
		}
	}

	/**
	 * 判断是否正在下载，或者在等待中
	 * 
	 * @param request
	 * @return
	 */
	public boolean isDownloading(DownloadRequest request) {
		return mWaitQueue.contains(request);
	}

	/**
	 * 根据url获取对应的下载请求对象
	 * 
	 * @param url
	 * @return
	 */
	public DownloadRequest getRequestByUrl(String url) {
		DownloadRequest req = null;
		synchronized (mWaitQueue) {
			for (Iterator<DownloadRequest> iterator = mWaitQueue.iterator(); iterator.hasNext();) {
				req = iterator.next();
				if (req.getUrl().equals(url)) {
					return req;
				}
			}
		}
		return null;
	}

	/**
	 * 更新移动网络下载设置
	 * 
	 * @param isAllow
	 */
	public void updateMobileDownloadSetting(boolean isAllow) {
		synchronized (mWaitQueue) {
			for (DownloadRequest req : mWaitQueue) {
				req.setAllowMobileDownload(isAllow);
			}
		}
	}

	void finished(DownloadRequest request) {
		synchronized (mWaitQueue) {
			// Removing by equals frees the slot, so a later add for the same file is accepted
			// again.
			mWaitQueue.remove(request);
		}
	}
}
