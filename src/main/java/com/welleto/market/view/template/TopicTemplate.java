/*
 * Builds a titled topic section whose grid holds one rounded image per child ContainerData, and
 * tapping an image opens MoreAppActivity with that child's jumpUrl. Every constructor inflates
 * R.layout.topic_template right away and keeps references to its grid and title. fillData then
 * binds a new GridAdapter and sets the title, and getView returns the inflated LinearLayout for
 * the caller to attach. onRefresh and onDestroy do nothing.
 */
package com.welleto.market.view.template;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welleto.market.data.ContainerData;
import com.welleto.market.ui.MoreAppActivity;
import com.welleto.market.util.ImageLoaderCreateor;
import com.welleto.market.view.template.gridview.ExactlyGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.shenyingyong.market.R;

import java.util.ArrayList;
import java.util.List;

public class TopicTemplate implements FrameTemplate{

    private LinearLayout mView;
    private ExactlyGridView mGridView;
    private GridAdapter mAdapter;
    private TextView mTitle;
    /**
     * Shared Universal Image Loader instance obtained from ImageLoaderCreateor, used by every grid
     * cell.
     */
    private ImageLoader mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
    /**
     * Cell height in dip. getView converts it to pixels with the screen density each time it
     * creates a cell.
     */
    private static final int IMAGE_HEIGHT_DIP = 80;
    private Context mContext;
    public TopicTemplate(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        init();
    }

    public TopicTemplate(Context context, AttributeSet attrs) {
        mContext = context;
        init();
    }

    public TopicTemplate(Context context) {
        mContext = context;
        init();
    }

    private void init(){
        // Inflated with a null root, so the root's XML layout params are not applied until the
        // caller adds the view to a parent.
        mView = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.topic_template,null);
        mGridView = (ExactlyGridView)mView.findViewById(R.id.topic_grid);
        mTitle = (TextView)mView.findViewById(R.id.topic_text);
    }
    @Override
    public void onRefresh() {

    }

    @Override
    public void fillData(ContainerData data) {
        // A null item, or one without children, returns early and leaves any earlier adapter and
        // title in place.
        if(data == null || data.classes == null || data.classes.size() == 0){
            return;
        }
        // Each call replaces the adapter with a new one built on data.classes.
        mAdapter = new GridAdapter(data.classes,mContext);
        mGridView.setAdapter(mAdapter);

        // An empty title keeps the text already in the layout instead of clearing it.
        if(!TextUtils.isEmpty(data.title)){
            mTitle.setText(data.title);
        }

    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void onDestroy() {

    }



    private class GridAdapter extends BaseAdapter {

        /**
         * Starts empty so that a null list gives a count of 0. A non-null list is kept by
         * reference, not copied.
         */
        private List<ContainerData> datas = new ArrayList<ContainerData>();
        public GridAdapter(List<ContainerData> datas, Context context) {
            if(datas != null){
                this.datas = datas;
            }
        }
        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public ContainerData getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ContainerData info = getItem(position);
            ImageView image;

            if (convertView == null) {
                // The result is truncated to an int. At density 2.0 the cell is 80 * 2.0 = 160 px,
                // and at density 1.33 it is 106.4, which becomes 106 px.
                int imageHeight = (int) (IMAGE_HEIGHT_DIP * mContext.getResources().getDisplayMetrics().density);
                AbsListView.LayoutParams imageLayoutParams = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, imageHeight);
                image = new ImageView(mContext);
                image.setLayoutParams(imageLayoutParams);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                // The placeholder is set only on newly created cells. A recycled cell shows its
                // previous image until the loader replaces it.
                image.setImageResource(R.drawable.category_default);
            } else {
                image = (ImageView) convertView;
            }
            // The click listener is reset on every bind, so a recycled cell opens the URL of the
            // item it now shows and not the one it showed before.
            final String jumpUrl = info.jumpUrl;
            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent more = new Intent(mContext, MoreAppActivity.class);
                    more.putExtra("EXTRA_url", jumpUrl);
                    mContext.startActivity(more);
                }
            });

            mLoader.displayImage(info.icon, image, ImageLoaderCreateor.getRoundImageOptions(8));
            return image;
        }
    }
}
