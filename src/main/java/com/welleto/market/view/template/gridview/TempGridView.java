/*
 * Builds a two-column grid of larger app tiles under a header bar, with an optional footer of two
 * banner images, from one ContainerData block. The constructor inflates the layout and finds its
 * views. fillData picks a layout by templateType: with 6, the last two apps move into the footer
 * when there are more than two; with 5, every app stays in the grid. The footer banners load
 * through the shared Universal Image Loader and open a detail intent, and the right header text
 * opens MoreAppActivity. fillData overwrites the right title, its listener and the footer
 * visibility set earlier through the interface setters.
 */
package com.welleto.market.view.template.gridview;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * 大图标列表显示
 */
public class TempGridView implements TempGridViewInterface, FrameTemplate {
    public static final String LISTITEM_KEY_PIC = "icon";
    public static final String LISTITEM_KEY_TITLE = "title";
    public static final String LISTITEM_KEY_CONTENT = "content";
    public static final String LISTITEM_KEY_COUNT = "count";
    public static final String LISTITEM_KEY_SIZE = "size";
    public static final String LISTITEM_KEY_PIC_STYLE = "icon_style";
    public static final String LISTITEM_KEY_BUTTON = "button";
    public static final String LISTITEM_KEY_OFFICAL = "offical";
    /**
     * Grid gaps in dp. fillData converts them to pixels by multiplying by the screen density and
     * truncating: at density 1.5 the 4 dp horizontal gap becomes 6 px and the 3 dp vertical gap 4
     * px.
     */
    private static final int HORIZONTAL_SPACING = 4;// dp
    private static final int VERTICAL_SPACING = 3;// dp
    private ViewGroup mView;
    private Context mContext;
    private LinearLayout mHeaderView, mFooterView;
    private ImageView mFooterLeftImage, mFooterRightImage;
    private TextView mLeftText, mRightText;
    private ExactlyGridView mGridListView;
    private ExactlyGridAdapter mGridListAdapter;
    private List<AppInfo> mGridData;

    private ContainerData mContainerData = null;
    /**
     * Loader returned by ImageLoaderCreateor. It is used only for the two footer banners.
     */
    private ImageLoader mLoader = ImageLoaderCreateor.getUniversalIimageLoader();

    public TempGridView(Context context) {
        mContext = context;
        initView(context);
    }

    private void initView(Context context) {
        mView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.temp_gridview, null);

        mHeaderView = (LinearLayout) mView.findViewById(R.id.temp_gridview_header);
        mLeftText = (TextView) mView.findViewById(R.id.temp_gridview_header_left);
        mRightText = (TextView) mView.findViewById(R.id.temp_gridview_header_right);
        mRightText.setClickable(true);

        mGridListView = (ExactlyGridView) mView.findViewById(R.id.temp_gridview_list);

        mFooterView = (LinearLayout) mView.findViewById(R.id.temp_gridview_footer);
        mFooterLeftImage = (ImageView) mView.findViewById(R.id.temp_gridview_footer_pic_left);
        mFooterRightImage = (ImageView) mView.findViewById(R.id.temp_gridview_footer_pic_right);
        mFooterLeftImage.setClickable(true);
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
    public void setOnClickHeaderRightListener(View.OnClickListener onClickListener) {
        mRightText.setOnClickListener(onClickListener);
    }

    @Override
    public void setOnClickFooterLeftListener(View.OnClickListener onClickListener) {
        mFooterLeftImage.setOnClickListener(onClickListener);
    }

    @Override
    public void setOnClickFooterRightListener(View.OnClickListener onClickListener) {
        mFooterRightImage.setOnClickListener(onClickListener);
    }

    @Override
    public void onRefresh() {
        if (mGridListAdapter != null) {
            mGridListAdapter.notifyDataSetChanged();
        }
    }

    @Override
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
    public void fillData(ContainerData containerData) {
        if(containerData == null) {
            Log.i("", "fillData :[data] = null");
            return;
        }
        mContainerData = containerData;
        // Cleared first, so a templateType other than 5 or 6, which matches neither branch below,
        // leaves it null. setAdapter then receives null and onRefresh does nothing, while
        // mGridData keeps the list from the previous fill.
        mGridListAdapter = null;
        mGridListView.setNumColumns(2);
        mGridListView.setHorizontalSpacing((int) (((float) HORIZONTAL_SPACING) * mContext.getResources().getDisplayMetrics().density));// 水平间隔
        mGridListView.setVerticalSpacing((int) (((float) VERTICAL_SPACING) * mContext.getResources().getDisplayMetrics().density));// 垂直间隔
        if (containerData.templateType == 6) {
            Log.i("", "TEMPLATE_GIRD_IMAGE");
            // 有图片模板
            if (mContainerData.apps.size() <= 2) {
                mGridData = mContainerData.apps;
                mFooterView.setVisibility(View.GONE);
                mFooterLeftImage.setVisibility(View.GONE);
                mFooterRightImage.setVisibility(View.GONE);
                mGridListAdapter = new ExactlyGridAdapter(mContext, mGridData);
            } else {
                // 最后两项作为底部大图显示
                mGridData = mContainerData.apps.subList(0, mContainerData.apps.size() - 2);
                // The grid holds a subList view of apps without its last two entries. For example,
                // with 5 apps the grid shows indices 0 to 2, index 3 feeds the left banner and
                // index 4 the right. Being a view, the sublist follows changes to apps.
                mFooterView.setVisibility(View.VISIBLE);
                mFooterLeftImage.setVisibility(View.VISIBLE);
                mFooterRightImage.setVisibility(View.VISIBLE);
                // Each banner shows the app's image field, and its URL is also stored as that
                // view's tag.
                final String footerLeftUrl = mContainerData.apps.get(mContainerData.apps.size() - 2).image;
                final String footerRightUrl = mContainerData.apps.get(mContainerData.apps.size() - 1).image;
                mFooterRightImage.setTag(footerRightUrl);
                mFooterLeftImage.setTag(footerLeftUrl);
                // Each banner gets half the horizontal gap on its inner side, so the two leave the
                // same gap as the grid columns: 2 dp each, which is 4 px at density 2.
                mFooterLeftImage.setPadding(0, 0, (int) (((float) HORIZONTAL_SPACING / 2) * mContext.getResources().getDisplayMetrics().density), 0);
                mFooterRightImage.setPadding((int) (((float) HORIZONTAL_SPACING / 2) * mContext.getResources().getDisplayMetrics().density), 0, 0, 0);

                // displayImage returns at once and the loader sets the bitmap later, using rounded
                // options and the category_default drawable.
                mLoader.displayImage(footerLeftUrl, mFooterLeftImage,
                        ImageLoaderCreateor.getRoundImageOptions(8, R.drawable.category_default));
                mLoader.displayImage(footerRightUrl, mFooterRightImage,
                        ImageLoaderCreateor.getRoundImageOptions(8, R.drawable.category_default));
                mFooterLeftImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The app is looked up again at click time by its position from the end of
                        // the current list, not captured when the listener was made.
                        enterDetailActivity(mContainerData.apps.get(mContainerData.apps.size() - 2));
                    }
                });

                mFooterRightImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enterDetailActivity(mContainerData.apps.get(mContainerData.apps.size() - 1));
                    }
                });

                mGridListAdapter = new ExactlyGridAdapter(mContext, mGridData);

            }
        }

        // Not an else branch, but types 5 and 6 cannot both match.
        if (containerData.templateType == 5) {
            Log.i("", "TEMPLATE_GIRD_NON_IMAGE");
            // 无图片模板
            mGridData = mContainerData.apps;
            mFooterView.setVisibility(View.GONE);
            mFooterLeftImage.setVisibility(View.GONE);
            mFooterRightImage.setVisibility(View.GONE);

            mGridListAdapter = new ExactlyGridAdapter(mContext, mGridData);
        }
        // Replaces any title or listener set through setTitleRight or
        // setOnClickHeaderRightListener before this fill.
        mLeftText.setText(containerData.categoryName);
        mRightText.setText("更多");
        mRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extras are read from mContainerData when clicked, so they describe the latest
                // block.
                Intent intent = new Intent(mContext, MoreAppActivity.class);
                intent.putExtra("EXTRA_url", mContainerData.jumpUrl);
                intent.putExtra("EXTRA_title", mContainerData.categoryName);
                intent.putExtra("EXTRA_template_type", mContainerData.templateType);
                mContext.startActivity(intent);
            }
        });
        mGridListView.setAdapter(mGridListAdapter);
    }

    private void enterDetailActivity(AppInfo appBaseinfo) {
        // Builds the intent with IntentUtil for the given app and starts it from the stored
        // context.
        Intent i = IntentUtil.getDetailActivityIntent(mContext, appBaseinfo);
        mContext.startActivity(i);
    }
}
