/*
 * Callbacks for a request's outcome: a JSON object, a JSON array, or an MKException error.
 */
package com.welleto.market.listener;

import com.welleto.market.exception.MKException;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ResponseListener {

	void onReturnSuccess(JSONObject data);

	void onReturnSuccessWithList(JSONArray data);

	void onReturnError(MKException e);
}
