/*
 * Hands out drawable ids from the empty_wrong string array in random order, without repeats, until
 * every id has been used, and then starts a new round. The ids are resolved lazily on the first
 * call.
 */
package com.welleto.market.view.template;

import android.content.Context;
import android.content.res.Resources;

import com.welleto.market.MarketApplication;
import com.shenyingyong.market.R;

import java.util.Random;

public class RandomDataSource {

    private int[] mSingleImageId;
    private Random mRandom = new Random();
	private int mRandomN = 0;
	public int getBitmapForIndex() {
		if (mSingleImageId == null) {
			mSingleImageId = setupBackgrounds(MarketApplication.S_CONTEXT, R.array.empty_wrong);
		}
		int[] imageIndex = mSingleImageId;
		// mRandomN counts the ids not yet drawn in this round. When it reaches 0 the whole array
		// is available again.
		if (mRandomN == 0) {
			mRandomN = imageIndex.length;
		}
		final int index = mRandom.nextInt(mRandomN);
		final int retVal = imageIndex[index];
		// Swapping the drawn id to the end keeps the undrawn ids in [0, mRandomN). For example,
		// [a,b,c] with index 0 returns a and becomes [c,b,a], so the next draw picks only from c
		// and b.
		imageIndex[index] = imageIndex[mRandomN - 1];
		imageIndex[mRandomN - 1] = retVal;
		mRandomN--;
        return retVal;
	}

    private int[] setupBackgrounds(Context context, int resId) {
        final Resources resources = context.getResources();
        final String pkgName = resources.getResourcePackageName(resId);
        final int[] resIds = setupResIdsByArrayId(resources, pkgName, resId);
        return resIds;
    }
    /**
     * Resolves the drawable names in a string array resource to drawable resource ids.
     * 
     * @param resources
     * @param pkgName
     * @param arrayResId
     * @return int[]
     */
    public int[] setupResIdsByArrayId(Resources resources, String pkgName, int arrayResId) {
        final String[] sources = resources.getStringArray(arrayResId);
        final int[] imageId = new int[sources.length];
        for (int i = 0; i < imageId.length; i++) {
            // getIdentifier returns 0 for a name that has no drawable, so such an entry yields id
            // 0.
            final int id = resources.getIdentifier(sources[i], "drawable", pkgName);
            imageId[i] = id;
        }
        return imageId;
    }
}
