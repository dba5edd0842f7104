/*
 * Plain record describing one report, used both as the input to a report and as a row of the
 * report table.
 */
package com.welleto.market.report;

public class ReportData {

    /**
     * 上报类型
     */
    public static final String CATEGORY_DOWNLOAD = "DownloadList";
    public static final String CATEGORY_AD_SHOW = "DisplayList";

    /**
     * 状态
     */
    public static final int STATUS_PROGRESS = 1;
    /**
     * A row is in STATUS_PROGRESS while a request carrying it is queued or in flight, and in
     * STATUS_FAILED while it waits to be resent.
     */
    public static final int STATUS_FAILED = 2;

    /**
     * Row id assigned by the database insert; the value -1 makes AppEventReport leave the report
     * out of the request's id list.
     */
    public long id;

    /**
     * category ， DownloadList或则DisplayList等
     */
    public String category;

    /**
     * json格式的上报内容
     */
    public String reportJsonData;

    /**
     * 上报状态
     */
    public int status;

    /**
     * 创建的时间
     */
    public long createTime;

    /**
     * 应用packageName
     */
    public String packageName;

    /**
     * 应用版本号
     */
    public String appVersion;

    /**
     * pid
     */
    public String publisherId;

    /**
     * sid
     */
    public String sessionId;

    /**
     * appid
     */
    public String appId;

    /**
     * 应用的名称
     */
    public String apkName;

    /**
     * 该apk下载的url
     */
    public String apkDownloadUrl;

    /**
     * adowner 主体
     */
    public String adowner;

    /**
     * 应用的adid
     */
    public String adid;

    /**
     * campaignid 活动id
     */
    public String campaignid;

    /**
     * adgroupid
     */
    public String adgroupid;

    /**
     * stuffid
     */
    public String stuffid;

    /**
     * trackid
     */
    public String trackid;

    /**
     * trackurl
     */
    public String trackurl;
}
