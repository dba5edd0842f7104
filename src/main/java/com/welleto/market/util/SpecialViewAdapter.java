/*
 * Supplies grid cells from a list of SpecialViewStruct entries, each cell showing an image loaded
 * through Volley plus an optional caption. Cell size is derived when a view is inflated, from the
 * screen width, two resource dimensions and a 140 by 60 dp base ratio. Two cells sit side by side,
 * or one spans the width when the list holds a single item. Recycled views keep their stored
 * holder and size, and only the image and caption are bound again.
 */
package com.welleto.market.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.shenyingyong.market.R;

import java.util.List;

public class SpecialViewAdapter extends BaseAdapter
{
    private boolean                mIsFullWidth = false;
    private Context                mContext     = null;
    private float                  mDensity     = 1.0F;
    
    private int                    mMargin      = 0;
    private int                    mGap         = 0;
    private List<CommonDataStructures.SpecialViewStruct> mList       = null;
    private int                    mWidth;
    private int                    mHeight;
    private int                    mFrameMargin;
    
    /**
     * Converts the 140x60 dp base cell and the 4 dp frame margin to pixels once; at density 3 they
     * become 420x180 and 12.
     */
    public SpecialViewAdapter(Context context, List<CommonDataStructures.SpecialViewStruct> list, boolean isFullWidth)
    {
        mList = list;
        mContext = context;
        mDensity = mContext.getResources().getDisplayMetrics().density;
        mMargin = mContext.getResources().getDimensionPixelSize(R.dimen.special_horizonal_margin);
        mGap = mContext.getResources().getDimensionPixelSize(R.dimen.special_horizonal_gap);
        mWidth = (int) (140F * mDensity);
        mHeight = (int) (60F * mDensity);
        mFrameMargin = (int) (4F * mDensity);
        mIsFullWidth = isFullWidth;
    }
    
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        // A null observer is skipped because the base observable rejects null with
        // IllegalArgumentException.
        if (observer != null)
        {
            super.unregisterDataSetObserver(observer);
        }
    }
    
    public int getCount()
    {
        return mList.size();
    }
    
    public Object getItem(int position)
    {
        return mList.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids do not follow items when the list changes.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder vHold = null;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.special_view, null);
            vHold = new ViewHolder();
            vHold.specialImage = (ImageView) convertView.findViewById(R.id.special_image);
            // Half of the screen width left after both outer margins and the middle gap; 1080 px
            // wide, 24 px margins and a 16 px gap give (1080 - 48 - 16) / 2 = 508.
            int width = (mContext.getResources().getDisplayMetrics().widthPixels - mMargin * 2 - mGap) / 2;
            // Height scales with width only when the cell is wider than the base; at density 3,
            // 508 > 420 gives 508 / 420 * 180 = 217 after truncation, while a narrower cell keeps
            // 180.
            int height = width > mWidth ? (int) (((float) (width) / (float) (mWidth)) * mHeight) : mHeight;
            // A single item spans the full inner width, 1032 px in the example, but keeps the
            // height computed from the half width.
            if (mList.size() == 1)
            {
                width = mContext.getResources().getDisplayMetrics().widthPixels - mMargin * 2;
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.setMargins(mFrameMargin, mFrameMargin, mFrameMargin, 0);
            vHold.specialImage.setLayoutParams(layoutParams);
            vHold.description = (TextView) convertView.findViewById(R.id.special_des);
            convertView.setTag(vHold);
        }
        else
        {
            vHold = (ViewHolder) convertView.getTag();
        }
        // A position past the end leaves the view returned without new content.
        if (mList != null && position < mList.size())
        {
            // Image load failures are printed and do not stop the caption from being bound.
            try
            {
                // The placeholder depends on mIsFullWidth: full-width lists use special_default,
                // the others recommend_default.
                ImageLoader.ImageListener img = VolleyImageLoader.getImageListener(vHold.specialImage,
                        !mIsFullWidth ? R.drawable.recommend_default : R.drawable.special_default);
                vHold.specialImage.setTag(Utils.encodeUrl(mList.get(position).mWebViewLink));
                VolleyImageLoader.getVolleyImageLoader(mContext).get(mList.get(position).mWebViewLink, img);
                vHold.specialImage.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            // VISIBLE is set explicitly because a recycled view may have been hidden for an
            // earlier item without a name.
            if (!TextUtils.isEmpty(mList.get(position).mSpecialName))
            {
                vHold.description.setText(mList.get(position).mSpecialName);
                vHold.description.setVisibility(View.VISIBLE);
            }
            else
            {
                vHold.description.setVisibility(View.GONE);
            }
        }
        return convertView;
    }
    
    class ViewHolder
    {
        ImageView specialImage;
        TextView  description;
    }
}
