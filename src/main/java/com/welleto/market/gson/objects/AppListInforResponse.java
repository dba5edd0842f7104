/*
 * Gson fills this from a paged app list reply. The outer object carries an error code, the items
 * under the JSON key "list", and the paging values count, page, pagesize and lasttime. Every field
 * is private and read only through getters. Callers therefore see exactly what Gson wrote, with no
 * defaults or checks added. Each item is an AppListItemInfor, which is Serializable so it can be
 * handed on, while the outer response is not.
 */
package com.welleto.market.gson.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AppListInforResponse {

	/**
	 * The raw error code. Unlike Result subclasses there is no isSuccess helper, so callers must
	 * compare it themselves.
	 */
	private int error;

	/**
	 * There is no initializer, so this stays null when the reply has no "list" key. Callers must
	 * check before iterating.
	 */
	@SerializedName("list")
	private List<AppListItemInfor> appInforList;

	private int count;
	private int page;
	/**
	 * Read from the lowercase JSON key "pagesize", not "pageSize".
	 */
	@SerializedName("pagesize")
	private int pageSize;
	private int lasttime;

	public int getError() {
		return error;
	}

	public List<AppListItemInfor> getAppInforList() {
		return appInforList;
	}

	public int getCount() {
		return count;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getLasttime() {
		return lasttime;
	}

	/**
	 * One app in the list. Several server flags arrive as ints rather than booleans or strings.
	 */
	public static class AppListItemInfor implements Serializable {

		private static final long serialVersionUID = -5482679326950330846L;

		/** 应用ID */
		private int id;
		/** 应用名称 */
		private String name;
		/**应用包名*/
		@SerializedName("packagename")
		private String packageName;
		/** 应用大小  String */
		private String size;
		/**应用大小 byte*/
		@SerializedName("sizebite")
		private String sizeByte;
		/** 应用分类ID */
		@SerializedName("cid")
		private int categoryId;
		/** 应用分类名 */
		@SerializedName("cname")
		private String categoryName;
		/** 应用ICON */
		private String icon;
		/** 应用Banner图 */
		private String banner;
		/** 应用版本号：如4.5.2 */
		@SerializedName("ver")
		private String version;
		/** 应用版本编号：如 452 */
		@SerializedName("version_code")
		private int versionCode;
		/** 支持最低Android SDK版本 */
		@SerializedName("min_sdk_version")
		private int minSDKVer;
		/** 应用星级（5分值） */
		@SerializedName("level")
		private int starLevel;
		/** 角标类型：2-官方角标 ,1-新作,3-热游*/
		@SerializedName("corner")
		private int cornerType;
		/**应用下载地址*/
		private String url;
		/**是否官方应用,0-非官方，1-官方*/
		@SerializedName("is_official")
		private int isOfficial;
		/** 应用描述 */
		@SerializedName("desc")
		private String description;
		/** 应用短描述 */
		@SerializedName("short_desc")
		private String shortDesc;
		/**管理员输入的标签即应用标签*/
		private String tags;
		/**安装量*/
		@SerializedName("num")
		private int installCount;
		/**赞数量*/
		@SerializedName("praise")
		private int praiseCount;

		/**
		 * A raw int passed through without conversion.
		 */
		private int dateline;

		/**
		 * An int read from has_video. The shown code does not turn it into a boolean.
		 */
		@SerializedName("has_video")
		private int hasVideo;
		
		private int weight;

		/**
		 * These tracking and ad strings are public, unlike the other fields. They can be read or
		 * set directly, and no getters exist for them.
		 */
		public String trackurl;
		public String trackid;
		public String campaignid;
		public String adgroupid;
		public String stuffid;
		
		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getPackageName() {
			return packageName;
		}
		
		public String getSize() {
			return size;
		}

		/**
		 * Returned as a String even though it holds a byte count. Callers must parse it before
		 * doing arithmetic.
		 */
		public String getSizeByte() {
			return sizeByte;
		}
	
		public int getCategoryId() {
			return categoryId;
		}

		public String getCategoryName() {
			return categoryName;
		}

		public String getIcon() {
			return icon;
		}

		public String getBanner() {
			return banner;
		}

		public String getVersion() {
			return version;
		}

		public int getVersionCode() {
			return versionCode;
		}

		public int getMinSDKVer() {
			return minSDKVer;
		}

		public int getStarLevel() {
			return starLevel;
		}

		/**
		 * An int code here, while AppInfo.corner carries the same key as a string.
		 */
		public int getCornerType() {
			return cornerType;
		}

		/**
		 * Returns 0 or 1 as an int, not a boolean, so callers test it against 1.
		 */
		public int getIsOfficial() {
			return isOfficial;
		}

		public String getUrl() {
			return url;
		}

		public String getDescription() {
			return description;
		}

		public String getShortDesc() {
			return shortDesc;
		}

		public String getTags() {
			return tags;
		}

		public int getInstallCount() {
			return installCount;
		}

		public int getPraiseCount() {
			return praiseCount;
		}

		public int getDateline() {
			return dateline;
		}

		public int getHasVideo() {
			return hasVideo;
		}

		public int getWeight(){
			return weight;
		}
	}

}
