package com.solvimex.download;

/**
 * 单个下载任务的界面快照，由KekeDownloadManager根据下载表记录生成，并随下载事件更新
 */
public class DownloadInfo {

    /** 下载表记录ID **/
    public long id;

    public String url;

    public String fileName;

    /** 安装包绝对路径 **/
    public String fullFilePath;

    public String extraData;

    public String appName;

    public String iconUrl;

    public String packageName;

    public long totalSize;

    public long completeSize;

    /** 上次计算速度时的已下载字节数 **/
    public long lastCompleteSize;

    /** 上次计算速度的时间 **/
    public long lastRateTime;

    /** 下载速度，如"1.2M/s" **/
    public String rate;

    /** 0等待 1下载中 2失败 3完成 4暂停 5已安装 10安装中 **/
    public int status;
}
