package com.welleto.market.util;

/**
 * An installed app that has an update on the server (filled from the update list by
 * AnZhuoMarket.checkLocalAppUpdate), or an app handed to a download.
 */
public class AppInfo {

    private int id;
    private String name;
    private String packageName;
    private String url;
    private String icon;
    /** size as shown, e.g. "12.3MB" */
    private String size;
    /** size in bytes */
    private int sizebite;
    /** version name of the update */
    private String ver;
    /** version name installed */
    private String oldVer;
    /** what the update brings */
    private String infor;
    private String desc;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getSizebite() {
        return sizebite;
    }

    public void setSizebite(int sizebite) {
        this.sizebite = sizebite;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getOldVer() {
        return oldVer;
    }

    public void setOldVer(String oldVer) {
        this.oldVer = oldVer;
    }

    public String getInfor() {
        return infor;
    }

    public void setInfor(String infor) {
        this.infor = infor;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
