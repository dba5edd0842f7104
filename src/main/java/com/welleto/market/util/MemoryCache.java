package com.welleto.market.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.MarketApplication;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Volley image cache with least-recently-used eviction. Bitmaps are held through soft references.
 */
public class MemoryCache implements ImageLoader.ImageCache {

	private static final int INITIAL_CAPACITY = 10;
	private static final float LOAD_FACTOR = 1.1f;
	private final Map<String, CacheEntry> mLruCache;

	private final int mSizeLimit;
	private long mCacheSize;

	public MemoryCache() {
		// accessOrder=true makes get() move an entry to the end, so iteration starts at the least
		// recently used.
		mLruCache = Collections.synchronizedMap(new LinkedHashMap<String, CacheEntry>(INITIAL_CAPACITY, LOAD_FACTOR, true));
		// 15% of the app's memory class.
		mSizeLimit = getMemCacheSizePercent(MarketApplication.S_CONTEXT, 0.15f);
	}

	/**
	 * Returns the given percent of the app's memory class as the cache size limit.
	 * 
	 * @param context The context to use
	 * @param percent Percent of available app memory to use to size memory cache
	 * @return Size of memory class constructed from percent given
	 */
	public int getMemCacheSizePercent(Context context, float percent) {
		if (percent < 0.05f || percent > 0.8f) {
			throw new IllegalArgumentException("setMemCacheSizePercent - percent must be " + "between 0.05 and 0.8 (inclusive)");
		}
		final int memoryClass = getMemoryClass(context);
		return Math.round(memoryClass * percent * 1024f * 1024f);
	}

	private int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	@Override
	public Bitmap getBitmap(String key) {
		final CacheEntry entry = mLruCache.get(key);
		// A cleared soft reference returns null, which Volley treats as a miss.
		if (null != entry && null != entry.ref) {
			return entry.ref.get();
		}
		return null;
	}

	@Override
	public void putBitmap(String key, Bitmap value) {
		// A bitmap at least as large as the whole limit is never cached.
		final int entrySize = sizeOf(value);
		if (entrySize < mSizeLimit) {
			// Evicts oldest entries until the new one fits. Sizes of entries whose bitmap was
			// already collected still count until they are evicted.
			while ((mCacheSize + entrySize) > mSizeLimit) {
				final CacheEntry entry = removeNext();
				if (null != entry) {
					mCacheSize -= entry.size;
				}
			}
			final CacheEntry previous = mLruCache.put(key, new CacheEntry(value, entrySize));
			mCacheSize += entrySize;
			if (null != previous) {
				mCacheSize -= previous.size;
			}
		}
	}

	/**
	 * LinkedHashMap will order its entries internally using access order instead of insertion order because we
	 * specify accessOrder = true in the constructor. That allows us to get the most long used value out of the
	 * LinkedHashMap by access the iterator's first element.
	 * 
	 * @return The most long used value.
	 */
	private CacheEntry removeNext() {
		CacheEntry longestUse = null;
		synchronized (mLruCache) {
			final Iterator<Map.Entry<String, CacheEntry>> lruIter = mLruCache.entrySet().iterator();
			if (lruIter.hasNext()) {
				longestUse = lruIter.next().getValue();
				lruIter.remove();
			}
		}
		return longestUse;
	}

	/**
	 * A null bitmap counts as 0, e.g. 100x100 ARGB_8888 gives 400*100 = 40,000 bytes.
	 */
	private int sizeOf(Bitmap value) {
		int size = 0;
		if (null != value) {
			size = value.getRowBytes() * value.getHeight();
		}
		return size;
	}

	/**
	 * An internal class that stores Bitmap in SoftReference.
	 */
	private class CacheEntry {
		public final SoftReference<Bitmap> ref;
		// Size of Bitmap in bytes.
		public final int size;

		public CacheEntry(Bitmap bitmap, int byteSize) {
			super();
			ref = new SoftReference<Bitmap>(bitmap);
			size = byteSize;
		}
	}

}
