/*
 * Gson fills this from an upgrade check reply: an error code, a lasttime value and a list of
 * UpgradeInfor entries. Each entry describes one package with its name, packagename, size, icon,
 * display version, numeric version code, download url and description. All fields are private and
 * read through getters.
 */
package com.welleto.market.gson.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckUpgradeRsp {
	
    private int error;

    private int lasttime;

    /**
     * Null when the reply has no "list" key, since nothing initializes it.
     */
    private List<UpgradeInfor> list;
    
    public int getError() {
        return error;
    }

    public int getLasttime() {
        return lasttime;
    }

    public List<UpgradeInfor> getList() {
        return list;
    }

    /**
     * An upgrade candidate. ver is the text form of the version, and versionCode is the number
     * read from version_code.
     */
    public static class UpgradeInfor {

        private int id;
        private String name;
        private String packagename;
        /**
         * An int here, while the list item classes keep size as a string.
         */
        private int size;
        private String icon;
        private String ver;
        @SerializedName("version_code")
        private int versionCode;
        private String url;
        private String desc;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPackagename() {
            return packagename;
        }

        public int getSize() {
            return size;
        }

        public String getIcon() {
            return icon;
        }

        public String getVer() {
            return ver;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getUrl() {
            return url;
        }

        public String getDesc() {
            return desc;
        }
    }
    

}
