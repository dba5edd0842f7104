/*
 * Builds the parameters for an upgrade check from the version code and channel given to the
 * constructor.
 */
package com.welleto.market.gson.objects;

import java.util.HashMap;
import java.util.Map;

public class CheckUpgradeReq extends VolleyRequestBase{
	
	private int mVerCode;
	private String mChannel;

	public CheckUpgradeReq(int verCode, String channel) {
		mVerCode = verCode;
		mChannel = channel;
	}
	
	@Override
	public Map<String, Object> genParametersMap() {
		// Does not call super.genParametersMap(), so the map holds exactly two entries, for
		// example {version_code=120, channel="a"}.
		Map<String, Object> params =new HashMap<String, Object>();
		params.put("version_code", mVerCode);
		params.put("channel", mChannel);
		return params;
	}

}
