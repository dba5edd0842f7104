/*
 * Keeps one process-wide Volley ImageLoader whose requests go through the application's
 * RequestQueue and a MemoryCache created with it. get skips empty URLs and, on a mobile
 * connection, URLs that the user's picture or icon preferences block. Allowed URLs are encoded
 * before Volley sees them. The static factory methods build ImageListeners that place the result
 * into a view in different ways: checked against the view's tag, rotated, given rounded corners,
 * or resized to a fixed height.
 */
package com.welleto.market.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.MarketApplication;
import com.welleto.market.download.ArchiveMonitorNetworkUtil;
import com.shenyingyong.market.R;

import java.io.File;

/**
 * Process-wide ImageLoader sharing one MemoryCache. It skips requests according to network-type
 * preferences.
 */
public class VolleyImageLoader extends ImageLoader {

	private Context mContext;

	private static VolleyImageLoader sInstance;
	private static MemoryCache sCache;

	/**
	 * Created lazily by the first caller. Its application context is kept for the life of the loader, and
	 * later contexts are ignored. The context must be the MarketApplication or an Activity whose
	 * application is one, or the cast throws.
	 */
	public static VolleyImageLoader initInstance(Context context) {
		if (sInstance == null) {
			sCache = new MemoryCache();
			if( context instanceof MarketApplication ){
				sInstance = new VolleyImageLoader(context,
						((MarketApplication) context).getRequestQueue(), sCache);
			} else {
				sInstance = new VolleyImageLoader(context,
						((MarketApplication) ((Activity) context).getApplication())
								.getRequestQueue(), sCache);
			}
			
		}
		return sInstance;
	}

	public static void resetVolleyImageLoader() {
	}
	
	/**
	 * Same as initInstance; the context only matters on the first call.
	 */
	public static VolleyImageLoader getVolleyImageLoader(Context context){
		return initInstance(context);
	}

	private VolleyImageLoader(Context context, RequestQueue queue,
			ImageCache imageCache) {
		super(queue, imageCache);
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Returns null instead of a container when the URL is empty or blocked, so callers must allow
	 * for null. Because the encoded URL goes to Volley, response.getRequestUrl in listeners
	 * returns the encoded form.
	 */
	@Override
	public ImageContainer get(String requestUrl,
			final ImageListener imageListener) {
		if( !TextUtils.isEmpty(requestUrl)  && canBeDownload(requestUrl)) {
			return super.get(Utils.encodeUrl(requestUrl), imageListener);
		} else {
			return null;
		}
	}
	
	/**
	 * Downloads are blocked only on a connected non-Wi-Fi network. There, URLs whose part before
	 * the last separator contains "weishangdian/img" use the icon preference, and all others use
	 * the picture preference; both default to true. For example, a URL ending in
	 * "weishangdian/img/a.png" has the folder part ending in "weishangdian/img" and follows the
	 * icon setting.
	 */
	private boolean canBeDownload( String url ){
		boolean canBeDownload = true;
		
		if( !ArchiveMonitorNetworkUtil.isWifiNetwork(mContext) && Utils.isNetworkConnected(mContext) ){
			MarketSharedPreferrence sPreferrence = MarketSharedPreferrence.getInstance(mContext);
			boolean bool = sPreferrence.getBooleanConfig( mContext.getString(R.string.preference_download_pic_in_network_key), true );
			canBeDownload = sPreferrence.getBooleanConfig( mContext.getString(R.string.preference_download_icon_in_network_key), true );
			String folderName = url.substring( 0, url.lastIndexOf(File.separator));
			
			if( !folderName.contains("weishangdian/img")){
				canBeDownload = bool;
			}
			
		}
		
		return canBeDownload;
	}
	
	
	public static ImageListener getImageSwitcherListener(
			final ImageSwitcher view, final int defaultImageResId,
			final int errorImageResId) {
		return new ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A zero resource id means no error image, leaving the current image in place.
				if (errorImageResId != 0) {
					view.setImageResource(errorImageResId);
				}
			}

			@Override
			public void onResponse(ImageContainer response,
					boolean isImmediate) {
				// The bitmap is shown only while the switcher's tag still equals the request URL.
				// A null bitmap, which Volley sends in the immediate callback on a cache miss, or
				// a stale tag shows the default resource instead.
				if (response.getBitmap() != null && response.getRequestUrl().equals(view.getTag())) {
					((ImageView) view.getCurrentView()).setImageDrawable(null);
					((ImageView) view.getCurrentView()).setImageBitmap(response.getBitmap());
				} else if (defaultImageResId != 0) {
					view.setImageResource(defaultImageResId);
				}

			}
		};
	}
	
	
	public static ImageListener getImageRotateListener(
			final ImageView view, final int defaultImageResId,
			final int errorImageResId) {
		return new ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (errorImageResId != 0) {
					view.setImageResource(errorImageResId);
				}
			}

			@Override
			public void onResponse(ImageContainer response,
					boolean isImmediate) {
				if (response.getBitmap() != null) {
					// Bitmaps wider than tall are rotated before display and the view is tagged
					// "rotate". Portrait or square bitmaps are shown as they are unless already
					// recycled.
					if( response.getBitmap().getWidth() > response.getBitmap().getHeight() ){
						view.setImageBitmap(ImageUtil.rotate(response.getBitmap()));
						view.setTag("rotate");
					} else if ( !response.getBitmap().isRecycled() ){
						view.setImageBitmap(response.getBitmap());
					}
				} else if (defaultImageResId != 0) {
					view.setImageResource(defaultImageResId);
				}

			}
		};
	}
	
	public static ImageListener getImageListener(final ImageView view, final int defaultImageResId) {
		return new ImageListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				view.setImageResource(defaultImageResId);
			}
			
			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					
					// The tag check drops responses for a view that now shows another URL.
					// Matching bitmaps get rounded corners with radius 8 before display.
					if( view.getTag() != null && view.getTag().equals(response.getRequestUrl()) ){
						Bitmap bitmap = ImageUtil.getRoundedCornerBitmap(response.getBitmap(), 8);
						view.setImageBitmap(bitmap);
					}
				} else if ( defaultImageResId != 0) {
					view.setImageResource(defaultImageResId);
				}
			}
		};
	}
	
	public static ImageListener getResizeImageListener(final ImageView view, final int defaultImageResId, 
			final int defaultHeight, final int defaultMargin, final boolean isRelativeLayout) {
		
		return new ImageListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				view.setImageResource(defaultImageResId);
			}
			
			@Override
			public void onResponse(final ImageContainer response, boolean isImmediate) {
				
				// Runs the resize on the view's message queue. The layout params cast must match
				// the parent type chosen by isRelativeLayout, or it throws.
				view.post(new Runnable() {
					
					@Override
					public void run() {
						if (response.getBitmap() != null) {
							
							if( isRelativeLayout ){
								RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) view.getLayoutParams();
								lp.height = defaultHeight;
								// Keeps the bitmap's aspect ratio at the fixed height using
								// integer division, e.g. a 400x200 bitmap with height 100 gets
								// width 200. The FIT_XY scale type below then fills a box that
								// already has the same proportions.
								lp.width = response.getBitmap().getWidth() * defaultHeight / response.getBitmap().getHeight();
								lp.setMargins(defaultMargin, defaultMargin, defaultMargin, defaultMargin);
								view.setLayoutParams(lp);
								
							} else {
								LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) view.getLayoutParams();
								lp.height = defaultHeight;
								
								lp.width = response.getBitmap().getWidth() * defaultHeight / response.getBitmap().getHeight();
								
								lp.setMargins(defaultMargin, defaultMargin, defaultMargin, defaultMargin);
								view.setLayoutParams(lp);
							}
							
							view.setScaleType(ImageView.ScaleType.FIT_XY);
							view.setImageBitmap(response.getBitmap());
						} else if (defaultImageResId != 0) {
							view.setImageResource(defaultImageResId);
						}
					}
				});
				
			}
		};
	}

}
