/*
 * Builds a range request. The offset and length parameters are taken from the constructor.
 */
package com.welleto.market.gson.objects;

import java.util.HashMap;
import java.util.Map;

public class SpecialAppReq extends VolleyRequestBase{
	
	/**
	 * Both fields are assigned from the constructor arguments, and these become the only two
	 * entries in the map.
	 */
	private int mOffset = 0;
	private int mLength = 4;
	
	public SpecialAppReq(int offset, int length) {
		mOffset = offset;
		mLength = length;
	}

	@Override
	public Map<String, Object> genParametersMap() {
        Map<String, Object> params =new HashMap<String, Object>();
        params.put("offset", mOffset);
        params.put("length", mLength);
        return params;
	}
}
