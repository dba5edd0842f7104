/*
 * Captures a finished or failed request's path, name, url, package and extras, plus an optional
 * exception; success simply means no exception. The extras Bundle is the request's own object, not
 * a copy, so later changes to it show through here.
 */
package com.solvimex.download;

import android.os.Bundle;

public class DownloadResponse {

    private Bundle mExtra = new Bundle();
    private String filePath;
    private String fileName;
    private String url;
    private DownloadException mException;
    private String packageName;

    public DownloadResponse(DownloadRequest request) {
        this(request, null);
    }

    public DownloadResponse(DownloadRequest request, DownloadException e) {
        filePath = request.getFilePath();
        fileName = request.getFileName();
        url = request.getUrl();
        // This replaces the empty Bundle made by the field initializer.
        mExtra = request.getExtra();
        mException = e;
        packageName = request.getPackageName();
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public Bundle getmExtra() {
        return mExtra;
    }

    public DownloadException getException() {
        return mException;
    }

    public boolean isSuccess() {
        return mException == null;
    }

    public String getPackageName() {
        return packageName;
    }

}
