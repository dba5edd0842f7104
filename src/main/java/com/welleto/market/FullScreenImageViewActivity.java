/*
 * Shows images by URL in a full-screen pager through the shared Volley image loader, with a
 * position label such as 2/5 kept in step with the selected page. A missing URL array becomes an
 * empty one, which gives no pages and a blank label. A start index outside the array is ignored,
 * so the pager stays on its first page.
 */
package com.welleto.market;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.welleto.market.util.VolleyImageLoader;
import com.shenyingyong.market.R;

/**
 * 截图全屏查看：左右翻看 extra "urls" 的图片，从第 "seq" 张开始；点图片返回。
 */
public class FullScreenImageViewActivity extends Activity {
    private String[] mUrls;
    private TextView mIndexView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title has to be removed before setContentView, because window features cannot be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_full_screen_image);
        mUrls = getIntent().getStringArrayExtra("urls");
        if (mUrls == null) {
            mUrls = new String[0];
        }
        // Falls back to 0 when the caller gives no "seq" extra.
        int seq = getIntent().getIntExtra("seq", 0);
        mIndexView = (TextView) findViewById(R.id.full_screen_index);
        ViewPager pager = (ViewPager) findViewById(R.id.full_screen_pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // With three URLs, a seq of 3 or -1 fails this check and the pager stays on page 0.
        if (seq >= 0 && seq < mUrls.length) {
            pager.setCurrentItem(seq);
        }
        // Sets the first label from the pager's actual page, whether or not the listener fired
        // above.
        showIndex(pager.getCurrentItem());
    }

    private void showIndex(int position) {
        // Positions start at 0, so position 1 of 4 images shows "2/4".
        mIndexView.setText(mUrls.length == 0 ? "" : (position + 1) + "/" + mUrls.length);
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The page count follows the array, so an empty array shows no pages.
            return mUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new ImageView that shows the default picture until the loader's
            // listener replaces it; the same picture stays up on error.
            ImageView image = new ImageView(FullScreenImageViewActivity.this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageResource(R.drawable.detail_default_pic);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on any image closes the viewer.
                    finish();
                }
            });
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            ImageLoader.ImageListener listener = VolleyImageLoader.getImageListener(image,
                    R.drawable.detail_default_pic, R.drawable.detail_default_pic);
            // The application context is passed, so the shared loader is not handed this activity.
            VolleyImageLoader.getVolleyImageLoader(getApplicationContext()).get(mUrls[position], listener);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view itself is the key returned by instantiateItem, as isViewFromObject
            // expects, so it can be removed directly.
            container.removeView((View) object);
        }
    }
}
