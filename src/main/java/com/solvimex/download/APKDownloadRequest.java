/*
 * Builds a download request for an install package by passing every argument unchanged to
 * DownloadRequest, adding no behaviour of its own.
 */
package com.solvimex.download;

import android.content.Context;

/**
 * 安装包下载请求：保存到默认下载目录，文件名取自URL
 */
public class APKDownloadRequest extends DownloadRequest {

    public APKDownloadRequest(DownloadListener listener, String url, String packageName, String appName,
            String iconUrl, Context context) {
        super(listener, url, packageName, appName, iconUrl, context);
    }
}
