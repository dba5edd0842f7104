/*
 * Sends a feedback message. The contact and content strings are stored at construction and emitted
 * as two parameters.
 */
package com.welleto.market.gson.objects;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class FeedBackReq extends VolleyRequestBase {

	private String mContact;
	private String mContent;

	public FeedBackReq(String contact, String content) {
		mContact = contact;
		mContent = content;
	}

	@Override
	public Map<String, Object> genParametersMap() {
		Map<String, Object> params;
		params = new HashMap<String, Object>();
		// Both values are percent-encoded with Uri.encode before they go into the map, so spaces
		// and non-ASCII text are escaped.
		params.put("contact", Uri.encode(mContact));
		params.put("content", Uri.encode(mContent));
		return params;
	}
}
