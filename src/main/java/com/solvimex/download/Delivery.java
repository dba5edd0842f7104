/*
 * Implementations choose the thread on which a request's success, error and progress are carried
 * out.
 */
package com.solvimex.download;

/**
 * 下载结果传递：把完成、错误和进度交给请求及其监听
 */
public interface Delivery {

    public void postResponse(DownloadRequest request);

    public void postError(DownloadRequest request, DownloadException e);

    public void postProcess(DownloadRequest request, long completeSize, long totalSize);
}
