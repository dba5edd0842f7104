package com.welleto.market.data;

import java.io.Serializable;

/**
 * One banner picture and where a tap on it leads.
 */
public class BannerData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String title;
    public String dsc;
    public String pic;
    /** 1 container page of jumpUrl, 2 detail of appinfo, 3 app list of jumpUrl, 4 browser */
    public int jumpType;
    public String jumpUrl;
    public AppInfo appinfo;
}
