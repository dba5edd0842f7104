/*
 * Holds one app in the coco section. Public fields are filled from JSON, plus extra fields used
 * when a game is picked for installing.
 */
package com.welleto.market.gson.objects;

import android.graphics.Bitmap;

import java.io.Serializable;

public class CoCoAppInfo implements Serializable{
	private static final long serialVersionUID = 1061543504331009695L;
	
	public String appid;
	public String name;
	public String num;
	/**
	 * A long here, unlike the int or string sizes in the other app classes.
	 */
	public long size;
	public String icon;
	public String cocopackname;
	public String isplay;

	// 选择coco模块游戏来安装时所需的额外属性
	public String bgDrawable;
	/**
	 * Transient, so Java serialization skips it and a deserialized copy has null here. Bitmap is
	 * not Serializable, so it has to be left out this way.
	 */
	public transient Bitmap cocosPlayBg;
	
	public int gameOrientation;// 游戏方向0为横向1为竖向
	
	public String trackid;
	public String adowner;
	public String campaignid;
	public String adgroupid;
	public String stuffid;

}
