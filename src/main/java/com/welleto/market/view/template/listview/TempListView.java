/*
 * Builds a titled block of app rows from a layout with a header bar, a list and a two-image
 * footer, and fills it from a ContainerData. The constructor inflates the layout and looks up its
 * parts. fillData must then run to choose which apps go in the list, set up the footer, wire the
 * header's more link and attach a new ExactlyListAdapter. Template type 4 moves the last two apps
 * out of the list and into the footer images, while type 3 lists every app with no footer. The
 * remaining methods relabel, hide or rewire header and footer parts and pass id calls through to
 * the root view.
 */
package com.welleto.market.view.template.listview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welleto.market.data.AppInfo;
import com.welleto.market.data.ContainerData;
import com.welleto.market.ui.MoreAppActivity;
import com.welleto.market.util.ImageLoaderCreateor;
import com.welleto.market.util.IntentUtil;
import com.welleto.market.view.template.FrameTemplate;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.shenyingyong.market.R;

import java.util.List;

public class TempListView implements TempListViewInterface, FrameTemplate, View.OnClickListener {
    public static final String LISTITEM_KEY_PIC = "icon";
    public static final String LISTITEM_KEY_TITLE = "title";
    public static final String LISTITEM_KEY_CONTENT = "content";
    public static final String LISTITEM_KEY_COUNT = "count";
    public static final String LISTITEM_KEY_SIZE = "size";
    public static final String LISTITEM_KEY_BUTTON = "button";
    
    /**
     * Gap between the two footer images in dp; each image gets half of it as padding on its inner
     * side.
     */
    private static final int HORIZONTAL_SPACING = 6;

    private Context mContext = null;

    private LinearLayout mView;

    private LinearLayout mHeaderView;
    private TextView mLeftText;
    private TextView mRightText;

    private ExactlyListView mListView;
    private ExactlyListAdapter mListAdapter;
    private List<AppInfo> mListData;

    private LinearLayout mFooterView;
    private ImageView mFooterLeftImage;
    private ImageView mFooterRightImage;
    
    private ContainerData mContainerData;

    private ImageLoader mLoder = ImageLoaderCreateor.getUniversalIimageLoader();

    public TempListView(Context context) {
        
        mContext = context;
        initView(context);
    }

    private void initView(Context context) {
        
        // Inflated with no parent, so the caller must add getView() to a container before anything
        // shows.
        mView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.temp_listview, null);

        mHeaderView = (LinearLayout) mView.findViewById(R.id.temp_listview_header);
        mLeftText = (TextView) mView.findViewById(R.id.temp_listview_header_left);
        mRightText = (TextView) mView.findViewById(R.id.temp_listview_header_right);
        mRightText.setClickable(true);

        mListView = (ExactlyListView) mView.findViewById(R.id.temp_listview_list);

        mFooterView = (LinearLayout) mView.findViewById(R.id.temp_listview_footer);
        mFooterLeftImage = (ImageView) mView.findViewById(R.id.temp_listview_footer_pic_left);
        mFooterRightImage = (ImageView) mView.findViewById(R.id.temp_listview_footer_pic_right);
        mFooterRightImage.setClickable(true);
    }

    @Override
    public void setTitleLeft(String title) {

        mLeftText.setText(title);
    }

    @Override
    public void setTitleRight(String title) {

        mRightText.setText(title);
    }

    @Override
    public void setHeaderBarVisible(int visible) {

        mHeaderView.setVisibility(visible);
    }

    @Override
    public void setFooterBarVisible(int visible) {

        mFooterView.setVisibility(visible);
    }

    @Override
    public void setOnClickHeaderRightListener(View.OnClickListener listener) {

        mRightText.setOnClickListener(listener);

    }

    @Override
    public void setOnClickFooterLeftListener(View.OnClickListener listener) {

        mFooterLeftImage.setOnClickListener(listener);
    }

    @Override
    public void setOnClickFooterRightListener(View.OnClickListener listener) {

        mFooterRightImage.setOnClickListener(listener);
    }

    @Override
    public void onRefresh() {

        // Does nothing before fillData has created an adapter.
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    // @TODO Ｂad habit 没判空。
    @Override
    public void fillData(ContainerData data) {
        
        // data and its apps list are used without null checks, so both must be set before this
        // call.
        mContainerData = data;

        mListAdapter = null;
        
        if (mContainerData.templateType == 4) {
            // With two or fewer apps there is nothing to spare for the footer, so all apps are
            // listed and the footer is hidden.
            if (mContainerData.apps.size() <= 2) {
                mListData = mContainerData.apps;
                mFooterView.setVisibility(View.GONE);
                mFooterLeftImage.setVisibility(View.GONE);
                mFooterRightImage.setVisibility(View.GONE);
            } else {
                
                // subList is a view over apps, not a copy; with 5 apps, for example, the list
                // shows indices 0 to 2, the left footer shows index 3 and the right footer shows
                // index 4.
                mListData = mContainerData.apps.subList(0, mContainerData.apps.size() - 2);//截断最后两个
                mFooterView.setVisibility(View.VISIBLE);
                mFooterLeftImage.setVisibility(View.VISIBLE);
                mFooterRightImage.setVisibility(View.VISIBLE);
                String footerLeftUrl = mContainerData.apps.get(mContainerData.apps.size() - 2).image;
                String footerRightUrl = mContainerData.apps.get(mContainerData.apps.size() - 1).image;
                
                // Converts the dp gap to pixels and splits it between the images: at density 2.0
                // each gets 6*2.0/2 = 6 px, so there are 12 px between them.
                mFooterLeftImage.setPadding(0, 0, (int)(HORIZONTAL_SPACING*mContext.getResources().getDisplayMetrics().density/2.0f), 0);
                mFooterRightImage.setPadding((int)(HORIZONTAL_SPACING*mContext.getResources().getDisplayMetrics().density/2.0f), 0, 0, 0);
                
                mLoder.displayImage(footerLeftUrl, mFooterLeftImage, ImageLoaderCreateor.getRoundImageOptions(8, R.drawable.category_default));
                mFooterLeftImage.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // The index is recomputed from apps at click time, so it follows the
                        // list's size then rather than the size at fill time.
                        enterDetailActivity(mContainerData.apps.get(mContainerData.apps.size() - 2));
                    }
                });
                
                mLoder.displayImage(footerRightUrl, mFooterRightImage, ImageLoaderCreateor.getRoundImageOptions(8, R.drawable.category_default));
                mFooterRightImage.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        enterDetailActivity(mContainerData.apps.get(mContainerData.apps.size() - 1));
                    }
                });
            }
        } else if (mContainerData.templateType == 3) {//无需显示footer
            mListData = mContainerData.apps;
            mFooterView.setVisibility(View.GONE);
            mFooterLeftImage.setVisibility(View.GONE);
            mFooterRightImage.setVisibility(View.GONE);
        }
        // For template types other than 3 and 4, mListData keeps whatever an earlier fillData set,
        // or stays null on a first call, in which case the adapter reports zero rows.
        mListAdapter = new ExactlyListAdapter(mContext, mListData, mContainerData.templateType);

        mLeftText.setText(data.categoryName);
        mRightText.setText("更多");
        mRightText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, MoreAppActivity.class);
                // The jump url, title and template type are read when the click happens, from
                // whatever mContainerData holds at that moment.
                intent.putExtra("EXTRA_url", mContainerData.jumpUrl);
                intent.putExtra("EXTRA_title", mContainerData.categoryName);
                intent.putExtra("EXTRA_template_type", mContainerData.templateType);
                mContext.startActivity(intent);
            }
        });
        // Each call attaches a fresh adapter, so the old rows are replaced entirely instead of
        // updated in place.
        mListView.setAdapter(mListAdapter);
    }

    public View getView() {

        return mView;
    }

    @Override
    public void setId(int id) {
        
        mView.setId(id);
    }

    @Override
    public int getId() {

        return mView.getId();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onClick(View v) {

        // Returns early without data; the size checks below then keep each footer index inside the
        // apps list, so with one app only the right image opens anything.
        if (mContainerData == null || mContainerData.apps == null || mContainerData.apps.size() == 0) return;
        
        if (v == mFooterLeftImage) {
            if (mContainerData.apps.size() >= 2) {
                enterDetailActivity(mContainerData.apps.get(mContainerData.apps.size() - 2));
            }
        }
        
        if (v == mFooterRightImage) {
            if (mContainerData.apps.size() >= 1) {
                enterDetailActivity(mContainerData.apps.get(mContainerData.apps.size() - 1));
            }
        }
    }
    
    private void enterDetailActivity(AppInfo info) {
        
        Intent i = IntentUtil.getDetailActivityIntent(mContext, info);
        mContext.startActivity(i);
    }
}
