/*
 * Holds the same range fields and entry type as SpecialAppRsp, but as public fields. It extends
 * Result, so it gains isSuccess. The list starts empty and non-null.
 */
package com.welleto.market.gson.objects;

import com.welleto.market.gson.objects.SpecialAppRsp.SpecialAppInfor;

import java.util.ArrayList;
import java.util.List;

/**
 * 最终包装对象
 *
 */
public class SpecialAppWarp extends Result {

	private static final long serialVersionUID = 1L;
	public int count;
	public int offset;
	public int length;
	public int lasttime;
	public List<SpecialAppInfor> list = new ArrayList<SpecialAppInfor>();

}
