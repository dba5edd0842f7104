/*
 * Shows a web page inside the app with browser-style controls. onCreate loads the URL and title
 * passed as intent extras and installs a WebViewClient whose callbacks keep mIsLoading and the
 * button images in step with the page. Loading shows the stop image, while finishing or an error
 * shows refresh, and the back and forward images follow the WebView history. The click handlers
 * act on the same WebView, and onPause and onResume pair the analytics end and start calls.
 */
package com.welleto.market;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.cyledor.android.stats.CocoData;
import com.shenyingyong.market.R;
import com.umeng.analytics.MobclickAgent;

public class NativeGiftActivity extends MarketBaseActivity {

	private static final String TAG = NativeGiftActivity.class.getSimpleName();
	private WebView mWebView = null;
	private Button mNativeBack = null;
	private Button mNativeForward = null;
	private Button mNativeStop = null;
	private Button mNativeHome = null;
	private String mOriginalUrl = null;
	private boolean mIsLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.native_webgift_layout);
		mOriginalUrl = getIntent().getStringExtra("url");
		final String title = getIntent().getStringExtra("title");
		((TextView) findViewById(R.id.native_title)).setText(title);
		mWebView = (WebView) findViewById(R.id.native_webview);
		mNativeBack = (Button) findViewById(R.id.native_btn_back);
		mNativeForward = (Button) findViewById(R.id.native_forward);
		mNativeStop = (Button) findViewById(R.id.native_stop);
		mNativeHome = (Button) findViewById(R.id.native_homepage);
		// The home button starts with its disabled image, and no callback here changes it later.
		mNativeHome.setBackgroundResource(R.drawable.native_homepage_disable);
		WebSettings set = mWebView.getSettings();
		// set enable javaScript
		set.setJavaScriptEnabled(true);
		// allow javaScript to open windows
		set.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// An error only swaps the stop image; mIsLoading is left as onPageStarted set it.
				mNativeStop.setBackgroundResource(R.drawable.btn_native_refresh);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mNativeStop.setBackgroundResource(R.drawable.btn_native_refresh);
				mIsLoading = false;
				// History is checked only once a page finishes, so the arrows reflect the state
				// after each navigation.
				if (mWebView.canGoBack()) {
					mNativeBack.setBackgroundResource(R.drawable.btn_native_back);
				} else {
					mNativeBack.setBackgroundResource(R.drawable.native_back_disable);
				}
				if (mWebView.canGoForward()) {
					mNativeForward.setBackgroundResource(R.drawable.btn_native_forward);
				} else {
					mNativeForward.setBackgroundResource(R.drawable.native_forward_disable);
				}
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mIsLoading = true;
				mNativeStop.setBackgroundResource(R.drawable.btn_native_stop);
			}

			// Loading the link in this same view and returning true keeps navigation inside the
			// WebView instead of passing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.loadUrl(mOriginalUrl);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// These end calls mirror the start calls in onResume, using the class name as the page
		// label.
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		CocoData.onViewEnd(TAG);
		CocoData.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		CocoData.onViewBegin(TAG);
		CocoData.onResume(this);
	}

	public void onNativeBackClick(View v) {
		if (mWebView.canGoBack())
			mWebView.goBack();
	}

	public void onForwardClick(View v) {
		if (mWebView.canGoForward())
			mWebView.goForward();
	}

	public void onNativeHomeClick(View v) {
		
	}

	public void onStopOrRefreshClick(View v) {
		// While a page loads the button acts as stop and swaps to the refresh image at once;
		// otherwise it reloads the current page, whose onPageStarted shows the stop image again.
		if (mIsLoading) {
			mWebView.stopLoading();
			mNativeStop.setBackgroundResource(R.drawable.btn_native_refresh);
		} else {
			mWebView.reload();
		}
	}
}
