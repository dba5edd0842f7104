/*
 * Holds the fixed numbers and strings the download engine shares: how many requests run at once,
 * the retry limit, interrupt status codes, network timeouts and HTTP header and content-type
 * strings.
 */
package com.solvimex.download;

/**
 * 下载引擎常量
 */
public class Constants {

    /** 同时执行的下载请求数（分配线程数） **/
    public static final int MULTI_DISPATCHER_COUNT = 3;

    /** 可重试错误的最大重试次数 **/
    public static final int DOWNLOAD_REQUEST_MAX_RETRY = 3;

    /** 写入下载表download_status的中断状态 **/
    public static class DownloadRequestStatus {
        /** 出错中断，同界面状态2(失败) **/
        public static final int INTERRUPT = 2;
        /** 取消，同界面状态4(暂停) **/
        public static final int CANCELED = 4;
    }

    public static class Network {
        /** 读取超时(ms) **/
        public static final int SOCKET_TIMEOUT = 30000;
        /** 连接超时(ms) **/
        public static final int CONNECTION_TIMEOUT = 10000;
    }

    public static class Utils {
        /** 301/302重定向地址的响应头 **/
        public static final String REDIRECT_LOCATION_KEY = "Location";
        /**
         * The standard MIME type of an Android install package, as it appears in a Content-Type
         * header.
         */
        public static final String APK_CONTENT_TYPE = "application/vnd.android.package-archive";
    }
}
