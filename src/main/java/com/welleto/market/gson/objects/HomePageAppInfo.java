/*
 * Home page reply that takes its error code and isSuccess from Result. It adds sid, an optional
 * coco section and a list of category app lists that starts empty.
 */
package com.welleto.market.gson.objects;

import java.util.ArrayList;
import java.util.List;

public class HomePageAppInfo extends Result{

	private static final long serialVersionUID = -5718361475099677208L;
	public String sid;
	public CocoAppList cocoinfo;

	public List<ApplyList> applylist = new ArrayList<>();

}
