package com.solvimex.download;

/**
 * 下载异常，以错误码区分原因：
 * 100000未知 100001存储卡不可用 100002空间不足 100003无网络 100004不允许移动网络 100005服务器错误
 * 100006长度不符 100007超出范围需重新下载 100008缓冲区 100009文件创建失败 100010下载中IO错误
 * 100011关闭失败或未收全 100012无法获取文件大小 100013取消(暂停/删除) 100014分段结束但未完成
 * 100015任务执行中 100016任务已执行 100017本地IO 100018无效URL
 */
public class DownloadException extends Exception {

    private static final long serialVersionUID = 1L;

    private int mErrorCode;

    public DownloadException(int errorCode) {
        super("download error " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
