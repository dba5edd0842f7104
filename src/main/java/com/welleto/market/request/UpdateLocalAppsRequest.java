/*
 * Asks the getUpListByVersion endpoint for update data on one page of local apps. It sends the
 * caller's list string, page, page size and the device SDK version as a URL-encoded form body
 * rather than as query parameters.
 */
package com.welleto.market.request;

import android.os.Bundle;

import com.welleto.market.util.EnvironmentUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class UpdateLocalAppsRequest extends RequestBase {

	private String mLocalAppList;
	private int mPage;
	private int mPageSize;

	/**
	 * The page and pageSize values are sent exactly as given, with no range checks.
	 */
	public UpdateLocalAppsRequest(String localAppList, int page, int pageSize) {
		mLocalAppList = localAppList;
		mPage = page;
		mPageSize = pageSize;
	}
	
	@Override
	public String getUrl() {
		return "http://api.market.example/v1/getUpListByVersion/";
	}

	@Override
	public Bundle getParams() {
		return null;
	}

	@Override
	public HttpEntity getEntity() throws UnsupportedEncodingException {
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("sdkVersion", "" + EnvironmentUtil.getInstance().getAndroidSDKVersion()));
		pairs.add(new BasicNameValuePair("list", mLocalAppList));
		pairs.add(new BasicNameValuePair("page", String.valueOf(mPage)));
		pairs.add(new BasicNameValuePair("pageSize", String.valueOf(mPageSize)));
		// This constructor declares UnsupportedEncodingException, which getEntity passes on to its
		// caller.
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairs);
		return formEntity;
	}
}
