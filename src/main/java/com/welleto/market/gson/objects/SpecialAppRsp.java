/*
 * Gson fills this from the special zone reply. The outer object carries an error code, a list of
 * SpecialAppInfor entries and the range values count, offset, length and lasttime. Each entry
 * merges zone data (type, sid, sname, pic) with the fields of one app. Several of those fields are
 * read from JSON keys that differ from their Java names. Fields are private, and getters return
 * them unchanged, except getUrl, which passes the stored url through Utils.encodeUrl on every
 * call.
 */
package com.welleto.market.gson.objects;

import com.welleto.market.util.Utils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/* 返回原始对象 */
public class SpecialAppRsp {

    /**
     * The raw error code. No isSuccess helper exists here, unlike SpecialAppWarp.
     */
    private int error;
    /**
     * Null when the reply has no "list" key, since nothing initializes it.
     */
    private List<SpecialAppInfor> list;
    private int count;
    /**
     * offset and length echo the range sent by SpecialAppReq with the same names.
     */
    private int offset;
    private int length;
    private int lasttime;

    public int getError() {
        return error;
    }

    public List<SpecialAppInfor> getList() {
        return list;
    }

    public int getCount() {
        return count;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public int getLasttime() {
        return lasttime;
    }


    /**
     * One entry, Serializable so it can be passed on. Numeric flags such as corner and isOfficial
     * stay ints and are not mapped to enums or booleans.
     */
    public static class SpecialAppInfor implements Serializable {
        private static final long serialVersionUID = 7660790608994849345L;
        /**
         * 1 新作 ，2 套餐
         */
        private int type;
        /**
         * 专区id
         */
        private int sid;
        /**
         * 专区名
         */
        private String sname;
        private int recommend;
        /**
         * version and ver are separate JSON keys, each kept as its own string. Nothing merges
         * them.
         */
        private String version;
        /**
         * 封面
         */
        private String pic;
        private int id;
        private String name;
        /**
         * The Java name packagename is read from the JSON key "packname".
         */
        @SerializedName("packname")
        private String packagename;
        /**
         * Read from "sizebite" and kept as a string, alongside the separate display string size.
         */
        @SerializedName("sizebite")
        private String sizebyte;
        private String size;
        private int cid;
        private String cname;
        private String icon;
        private String banner;
        private String ver;

        @SerializedName("version_code")
        private int versionCode;

        @SerializedName("min_sdk_version")
        private int minSDKVer;
        /**
         * level, corner and num are raw ints with no range check.
         */
        private int level;
        private int corner;
        @SerializedName("is_official")
        private int isOfficial;
        private String url;
        @SerializedName("short_desc")
        private String shortDesc;
        private String tags;
        private int num;
        private int praise;
        private int dateline;
        @SerializedName("has_video")
        private int hasVideo;
        /**
         * summary, desc and shortDesc come from three separate keys, and none falls back to
         * another when empty.
         */
        private String summary;
        private String desc;
        /**
         * Read from the JSON key jump_url.
         */
        @SerializedName("jump_url")
        private String jumpUrl;
        private int tab;

        /**
         * These tracking and ad strings are public, with no getters, so they can be read or set
         * directly.
         */
        public String trackurl;
        public String trackid;
        public String campaignid;
        public String adgroupid;
        public String stuffid;

        public int getType() {
            return type;
        }

        public int getSid() {
            return sid;
        }

        public String getSname() {
            return sname;
        }

        public int getRecommend() {
            return recommend;
        }

        public String getVersion() {
            return version;
        }

        public String getPic() {
            return pic;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPackagename() {
            return packagename;
        }

        public String getSizebyte() {
            return sizebyte;
        }

        public String getSize() {
            return size;
        }

        public int getCid() {
            return cid;
        }

        public String getCname() {
            return cname;
        }

        public String getIcon() {
            return icon;
        }

        public String getBanner() {
            return banner;
        }

        public String getVer() {
            return ver;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public int getMinSDKVer() {
            return minSDKVer;
        }

        public int getLevel() {
            return level;
        }

        public int getCorner() {
            return corner;
        }

        public int getIsOfficial() {
            return isOfficial;
        }

        /**
         * Unlike the other getters, this does not return the field as stored. Every call passes
         * url through Utils.encodeUrl, so the result can differ from the raw JSON value.
         */
        public String getUrl() {
            return Utils.encodeUrl(url);
        }

        public String getShortDesc() {
            return shortDesc;
        }

        public String getTags() {
            return tags;
        }

        public int getNum() {
            return num;
        }

        public int getPraise() {
            return praise;
        }

        public int getDateline() {
            return dateline;
        }

        public int getHasVideo() {
            return hasVideo;
        }

        public String getSummary() {
            return summary;
        }

        public String getDesc() {
            return desc;
        }

        public String getJumpUrl() {
            return jumpUrl;
        }

        public int getTab() {
            return tab;
        }
    }
}
