package com.welleto.market.data;

import android.text.TextUtils;

import com.welleto.market.util.Utils;

import java.io.Serializable;

/**
 * One app as the v2 screens (templates, banners, quick search) receive it from the server.
 * Field names are the JSON keys.
 */
public class AppInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public int appid;
    public String name;
    public String packname;
    public String icon;
    /** download URL of the APK */
    public String url;
    public String summary;
    public String categorName;
    /** corner label: 1 launch, 2 sole, 3 hot, 4 recommend, 5 gift, other none */
    public int corner;
    /** 1 official, 0 not */
    public int isOfficial;
    /** download count as shown */
    public String num;
    /** size in bytes */
    public long size;
    /** size as shown, e.g. "12.3MB"; when empty, getSizeString formats size */
    public String sizeString;
    public int versionCode;
    public String versionName;
    /** big picture of the footer cells of some templates */
    public String image;

    public boolean isOfficial() {
        return isOfficial == 1;
    }

    public String getSizeString() {
        return TextUtils.isEmpty(sizeString) ? Utils.formatSize(size) : sizeString;
    }
}
