package com.welleto.market;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.welleto.market.util.EnvironmentUtil;

/**
 * The market's Application: keeps the process-wide context and the one Volley queue of the app.
 */
public class MarketApplication extends Application {

	public static Context S_CONTEXT;

	private RequestQueue mRequestQueue;

	@Override
	public void onCreate() {
		S_CONTEXT = this;
		super.onCreate();
		// The common request parameters, for any screen the process starts with
		EnvironmentUtil.init(this, true);
	}

	public synchronized RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(this);
		}
		return mRequestQueue;
	}
}
