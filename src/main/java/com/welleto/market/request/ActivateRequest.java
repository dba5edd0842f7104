/*
 * Describes the activate endpoint, which supplies neither parameters nor a body, so its GET query
 * string carries only RequestBase's common parameters.
 */
package com.welleto.market.request;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

public class ActivateRequest extends RequestBase {

	@Override
	public String getUrl() {
		return "http://api.market.example/v1/activate/";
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
