/*
 * Base for API request descriptions: each subclass supplies a URL, optional query parameters and
 * an optional body entity, and the base turns the parameters into a query string. The construction
 * time is captured once in the constructor. getGetMethodUrl first calls the subclass's getParams
 * and then commonParams (unless needCommonParams is overridden to return false), so common keys
 * overwrite any subclass key with the same name.
 */
package com.welleto.market.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.welleto.market.util.EnvironmentUtil;
import com.welleto.market.util.PBLog;
import com.welleto.market.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import org.apache.http.HttpEntity;

public abstract class RequestBase {

	private static final String TAG = "RequestBase";
	protected static final String SUFFIX = "//";

	protected long requestTime = 0;

	public RequestBase() {
		requestTime = System.currentTimeMillis();
	}

	public long getRequestTime() {
		return requestTime;
	}

	public boolean needCommonParams() {
		return true;
	}

	public abstract String getUrl();

	public String getGetMethodUrl() {
		// A null from getParams is replaced with an empty Bundle, so common parameters can still
		// be added and the key loop below never reads from null.
		Bundle bundle = getParams();
		if (bundle == null) {
			bundle = new Bundle();
		}
		if (needCommonParams()) {
			commonParams(bundle);
		}

		Set<String> set = bundle.keySet();
		StringBuilder bf = new StringBuilder();
		for (String key : set) {
			bf.append("&").append(key).append("=").append(URLEncoder.encode(bundle.getString(key)));
		}

		String params = bf.toString();

		// Only the first '&' is turned into '?', so "&v=1&uid=7" becomes "?v=1&uid=7"; the
		// returned string is the query part alone and is not joined to getUrl.
		if (!TextUtils.isEmpty(params))
			params = params.replaceFirst("&", "?");

		PBLog.i(TAG, "[[request]]:" + params);
		return params;
	}

	public abstract Bundle getParams();

	public abstract HttpEntity getEntity() throws UnsupportedEncodingException;

	private static final void commonParams(Bundle params) {
		EnvironmentUtil util = EnvironmentUtil.getInstance();
		params.putString("v", "1");
		params.putString("uid", util.getUid());
		params.putString("ckid", util.getChkID());
		params.putString("dt", util.IsPad() ? "Android_Pad" : "Android");
		params.putString("osv", util.getOSV());
		params.putString("os", util.getModel());
		params.putString("jb", "0");
		params.putString("sr", util.getScreen());
		params.putString("ori", String.valueOf(util.getOrientation()));
		params.putString("gps", "0,0");
		params.putString("net", util.getNetworkType());
		params.putString("app", util.getAppId());
		params.putString("appv", util.getAppV());
		params.putString("cc", util.getCountry());
		params.putString("lang", util.getLanuage());
		params.putString("sdk", util.getSDKV());
		params.putString("dev", "");
		params.putString("puid", "");
		params.putString("wmac", util.getMac());
		params.putString("isp", util.getOperator());
		params.putString("fshv", "10");

		// One timestamp feeds both rnd and the at verification code, so the two values sent
		// together always match.
		long rnd = System.currentTimeMillis();
		params.putString("rnd", String.valueOf(rnd));
		params.putString("at", Utils.getVerificationCode(util.getAppId(), util.getChkID(), String.valueOf(rnd)));
		params.putString("btn", "1");
		params.putString("dsty", String.valueOf(util.getDensity()));
		params.putString("amv", util.getVersion());

	}

}
