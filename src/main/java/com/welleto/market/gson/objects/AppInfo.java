/*
 * Holds one app record parsed by Gson from server JSON. Public fields map to JSON keys of the same
 * name, except where @SerializedName gives a snake_case key. Nothing is checked, so a missing key
 * leaves 0, false or null.
 */
package com.welleto.market.gson.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 服务器下发app信息，包括详情页和请求离线包列表应用信息，有些字段无用
 */
public class AppInfo implements Serializable {

	private static final long serialVersionUID = 7474480018564552552L;
	/**
	 * 应用ID
	 */
	public int appid;
	/**
	 * 应用名字
	 */
	public String name;
	/**
	 * 包名
	 */
	public String packname;
	/**
	 * 应用大小
	 */
	public int size;
	/**
	 * 应用icon
	 */
	public String icon;
	/**
	 * 应用下载地址
	 */
	public String downurl;
	/**
	 * 统计相关ID
	 */
	public String trackid;

	/**
	 * 是否是官方标
	 */
	@SerializedName("is_official")
	public boolean isOfficial;
	
	/**
	 * 服务器会下发的几种标:    
	 * "official"是官方标    
	 * "new"是新游角标     
	 *  "hot"是热游角标
	 */
	public String corner;
	/**
	 * 应用热力度
	 */
	public String num;
	/**
	 * 应用版本号
	 */
	@SerializedName("version_code")
	public int versionCode;
	
	/**
	 * cname and cid are kept as raw strings and are not interpreted here.
	 */
	public String cname;
	public String cid;
	/**
	 * 广告ID
	 */
	public String campaignid;
	/**
	 * These ad strings, like trackid, are passed through unchanged.
	 */
	public String adgroupid;
	public String stuffid;
	
	public String adowner;
}
