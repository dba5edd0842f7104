/*
 * Describes the push endpoint, which supplies neither parameters nor a body, so any query string
 * built from it holds only the shared common parameters.
 */
package com.welleto.market.request;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

public class PushRequest extends RequestBase {

	@Override
	public String getUrl() {
		return "http://api.market.example/v1/push/";
	}

	@Override
	public Bundle getParams() {
		return null;
	}

	@Override
	public HttpEntity getEntity() throws UnsupportedEncodingException {
		return null;
	}

}
