/*
 * Category request that adds no parameters of its own. It returns whatever the base class builds.
 */
package com.welleto.market.gson.objects;

import java.util.Map;

public class CategoryReq extends VolleyRequestBase {

	@Override
	public Map<String, Object> genParametersMap() {
		return super.genParametersMap();
	}
}
