/*
 * A clickable banner, inflated from a layout, that shows an image, a title and a description from
 * BannerData and opens a target by jumpType. onFinishInflate looks up the child views and makes
 * the banner its own click listener, so fillData(BannerData) can only be used after inflation.
 * getView returns the banner itself, so it can be used directly as a FrameTemplate section.
 */
package com.welleto.market.view.template;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welleto.market.data.BannerData;
import com.welleto.market.data.ContainerData;
import com.welleto.market.fragment.ContainerFragment;
import com.welleto.market.ui.ContainerFrameActivity;
import com.welleto.market.ui.MoreAppActivity;
import com.welleto.market.util.ImageLoaderCreateor;
import com.welleto.market.util.IntentUtil;
import com.shenyingyong.market.R;

public class ImageBanner extends RelativeLayout implements View.OnClickListener ,FrameTemplate{

    private ImageView mBannerImage;
    private TextView mName;
    private TextView mDesc;
    private BannerData data;
    
    public ImageBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ImageBanner(Context context) {
        super(context);
    }
    @Override
    protected void onFinishInflate() {
        // The ids must exist in the inflated layout, since fillData writes to these views without
        // null checks.
        mBannerImage = (ImageView) findViewById(R.id.banner_img);
        mName = (TextView) findViewById(R.id.banner_name);
        mDesc = (TextView) findViewById(R.id.banner_desc);
        setOnClickListener(this);
    }
    
    public void fillData(BannerData data) {
        if (data == null) {
            return;
        }
        this.data = data;
        // The title and description are shown only when non-empty; otherwise they keep the
        // visibility set by the layout.
        if (!TextUtils.isEmpty(data.title)) {
            mName.setText(data.title);
            mName.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(data.dsc)) {
            mDesc.setText(data.dsc);
            mDesc.setVisibility(View.VISIBLE);
        }
        // The view is tagged with the image URL before loading, and image_banner_default is the
        // placeholder passed in the round-corner options.
        mBannerImage.setTag(data.pic);
		ImageLoaderCreateor.getUniversalIimageLoader().displayImage(data.pic,
				mBannerImage,
				ImageLoaderCreateor.getRoundImageOptions(
						8,
						R.drawable.image_banner_default));
    }
    @Override
    public void onClick(View v) {
        if(data == null){
            return;
        }
        // 2 opens the app detail page if appinfo is present. 1 opens ContainerFrameActivity with
        // jumpUrl as the fetch URL. 3 opens MoreAppActivity with jumpUrl under "EXTRA_url". 4
        // hands jumpUrl to a browser through ACTION_VIEW. Any other value does nothing.
        switch (data.jumpType){
            case 2:
                if(data.appinfo !=null){
                    Intent it = IntentUtil.getDetailActivityIntent(getContext(), data.appinfo);
                    getContext().startActivity(it);
                }                
                break;
            case 1:
                Intent intent = new Intent(getContext(), ContainerFrameActivity.class);
                intent.putExtra(ContainerFragment.EXTRA_FETCH_URL, data.jumpUrl);
                getContext().startActivity(intent);
                break;
            case 3:
                Intent moreIntent = new Intent(getContext(),MoreAppActivity.class);
                moreIntent.putExtra("EXTRA_url", data.jumpUrl);
                getContext().startActivity(moreIntent);
                break;
            case 4:
                //打开浏览器
                Intent webIntent = new  Intent("android.intent.action.VIEW",Uri.parse(data.jumpUrl));
                getContext().startActivity(webIntent);
                break;
        }
    }
    @Override
    public void onRefresh() {
        
    }
    @Override
    public void onDestroy() {
        
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void fillData(ContainerData data) {
        
    }
}
