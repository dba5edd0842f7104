/*
 * Holds a titled group of coco apps. cocolist starts empty, so it stays non-null when the JSON has
 * no cocolist key.
 */
package com.welleto.market.gson.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CocoAppList implements Serializable {

	private static final long serialVersionUID = -3560692341624190187L;
	/*"descs": "精品推荐",   "title": "精品推荐",      "cocolist": [{...}, { ...} , { ...} ]*/    
	public String descs;
	public String title;
	public List<CoCoAppInfo> cocolist = new ArrayList<>();
	
}
