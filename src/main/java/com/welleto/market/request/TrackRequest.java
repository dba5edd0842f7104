/*
 * Reports a download or install event for one app to the tk endpoint as a body rather than as
 * query parameters. getEntity writes the event, names, id and current time to JSON, prefixes
 * "data=", passes the bytes through ArchiveMonitorUtil.genZlib and wraps the result in an entity.
 */
package com.welleto.market.request;

import android.os.Bundle;

import com.welleto.market.download.ArchiveMonitorUtil;
import com.welleto.market.util.PBLog;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackRequest extends RequestBase {

	/**
	 * These are codes for the event field; the constructor does not check that the value passed is
	 * one of them.
	 */
	public static final int EVENT_BEGIN_DOWNLOAD = 0;
	public static final int EVENT_FINISH_DOWNLOAD = 1;
	public static final int EVENT_FINISH_INSTALL = 2;

	public static final int CATEGORY_HOT = 99999;
	public static final int CATEGORY_NECESSARY = 99997;
	public static final int CATEGORY_ORDER = 99998;

	private int mEvent;

	private String mApkName;

	private String mPackageName;

	private String mID;

	public TrackRequest(int event, String apkName, String packageName, String id) {
		mEvent = event;
		mApkName = apkName;
		mPackageName = packageName;
		mID = id;
	}

	@Override
	public String getUrl() {
		return "http://api.market.example/v1/tk/";
	}

	@Override
	public Bundle getParams() {
		return null;
	}

	@Override
	public HttpEntity getEntity() throws UnsupportedEncodingException {
		ByteArrayEntity entity = null;
		try {
			JSONObject json = new JSONObject();
			json.put("event", mEvent);
			json.put("apkname", mApkName);
			json.put("packagename", mPackageName);
			json.put("id", mID);
			// The time is taken when getEntity runs, which can differ from requestTime set at
			// construction.
			json.put("time", System.currentTimeMillis());

			String data = json.toString();
			data = "data=" + data;
			PBLog.i("TrackRequest", data);
			entity = new ByteArrayEntity(ArchiveMonitorUtil.genZlib(data.getBytes()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return entity;
	}
}
