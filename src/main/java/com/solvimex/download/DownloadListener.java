/*
 * Receives a request's queue and state events, its errors through onDeownloadError, its byte
 * progress, and its completion response.
 */
package com.solvimex.download;

/**
 * 下载事件监听：事件(1001排队 1002开始 1003暂停 1005删除)、错误、进度和完成
 */
public interface DownloadListener {

    public void onDownloadEvent(DownloadRequest request, int event);

    public void onDeownloadError(DownloadRequest request, DownloadException exception);

    public void onProcess(DownloadRequest request, long completeSize, long totalSize);

    public void onDownloadComplete(DownloadResponse response);
}
