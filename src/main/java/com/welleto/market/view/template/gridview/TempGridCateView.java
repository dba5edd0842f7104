/*
 * Shows a container as a titled header above a two-column grid and exposes setters for the
 * header's texts, its visibility and its right-side click. The constructor inflates the layout and
 * looks up the header, its two texts and the grid. fillData then fills them from a ContainerData.
 * Only template type 1 gets an adapter, an ExactlyGridCateAdapter over the container's classes,
 * with the header hidden and grid spacing scaled to screen density. The footer setters do nothing
 * here.
 */
package com.welleto.market.view.template.gridview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welleto.market.data.ContainerData;
import com.welleto.market.view.template.FrameTemplate;
import com.shenyingyong.market.R;

import java.util.List;

public class TempGridCateView implements TempGridViewInterface, FrameTemplate {
    public static final String LISTITEM_KEY_CONTENT = "content";
    public static final String LISTITEM_KEY_OFFICAL = "offical";
    public static final String LISTITEM_KEY_SIZE = "size";
    public static final String LISTITEM_KEY_TITLE = "title";
    public static final String LISTITEM_KEY_PIC = "icon";
    public static final String LISTITEM_KEY_PIC_STYLE = "icon_style";
    public static final String LISTITEM_KEY_COUNT = "count";
    public static final String LISTITEM_KEY_BUTTON = "button";
    
    /**
     * Given in dp and multiplied by display density in fillData; at density 1.5 this gives (int)
     * 10.5 = 10 pixels.
     */
    private static final int CATE_HORIZONTAL_SPACING = 7;
    private static final int CATE_VERTICAL_SPACING = 7;
    private Context mContext;
    
    private ViewGroup mView;

    private ExactlyGridView mGridListView;//gridview类型数据
    private List<ContainerData> mGridCateData;
    private BaseAdapter mGridListAdapter;
    private ContainerData mContainerData = null;
    
    private LinearLayout mHeaderView;
    private TextView mLeftText;
    private TextView mRightText;
    
    public TempGridCateView(Context context){
    	this.mContext = context;
        initView(context);
    }

    private void initView(Context context) {
        mView = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.temp_categridview,null);
        
        mHeaderView = (LinearLayout) mView.findViewById(R.id.temp_categridview_header);
        mLeftText = (TextView) mView.findViewById(R.id.temp_categridview_header_left);
        mRightText = (TextView) mView.findViewById(R.id.temp_categridview_header_right);
        mRightText.setClickable(true);
        mGridListView = (ExactlyGridView)mView.findViewById(R.id.temp_categridview_list);
    }
    
    /*
	 * 设置标题左侧内容
	 */
	@Override
	public void setTitleLeft(String text) {
		mLeftText.setText(text);
	}

	/*
	 * 设置标题右侧内容
	 */
	@Override
	public void setTitleRight(String text) {
		mRightText.setText(text);
	}

	/*
	 * 隐藏或显示头部
	 */
	@Override
	public void setHeaderBarVisible(int visible) {
		// Takes a View visibility constant such as View.VISIBLE or View.GONE.
		mHeaderView.setVisibility(visible);
	}

	/*
	 * 隐藏或显示底部
	 */
	@Override
	public void setFooterBarVisible(int visible) {
	}

	/*
	 * 设置右侧点击事件
	 */
	@Override
	public void setOnClickHeaderRightListener(View.OnClickListener onClickListener) {
		// fillData installs its own listener on this text, replacing any set here earlier, so this
		// must be called after fillData to take effect.
		mRightText.setOnClickListener(onClickListener);
	}

	/*
	 * 设置底部左侧点击时间
	 */
	@Override
	public void setOnClickFooterLeftListener(View.OnClickListener onClickListener) {

	}

	/*
	 * 设置底部右侧点击事件
	 */
	@Override
	public void setOnClickFooterRightListener(View.OnClickListener onClickListener) {

	}

    @Override
    public void onRefresh() {
        // Only redraws the root view; the adapter is not told that its data changed.
        mView.invalidate();
    }

    @Override
    public void fillData(ContainerData data) {
        // Null data is logged, and the previous content stays in place.
        if (data == null){
            Log.i("", "fillData :[data] = null");
            return;
        }else {
            mContainerData = data;
            // Cleared so that a container whose type is not 1 leaves the grid with no adapter at
            // the setAdapter call below.
            mGridListAdapter = null;
            mGridListView.setNumColumns(2);
            // Only type 1 builds an adapter and hides the header. Other types keep the header
            // visible with the titles set below.
            if (data.templateType == 1) {
            	//分类列表布局
                mGridCateData = mContainerData.classes;
                mHeaderView.setVisibility(View.GONE);
                mGridListAdapter = new ExactlyGridCateAdapter(mContext, mGridCateData);
                Log.i("", "TEMPLATE_CATEGORY");
                mGridListView.setHorizontalSpacing((int)(CATE_HORIZONTAL_SPACING * mContext.getResources().getDisplayMetrics().density));
                mGridListView.setVerticalSpacing((int)(CATE_VERTICAL_SPACING * mContext.getResources().getDisplayMetrics().density));
            } 
            mLeftText.setText(data.categoryName);
            mRightText.setText("更多");
            // Replaces any listener given earlier through setOnClickHeaderRightListener; this one
            // only logs the tap.
            mRightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("", "TitleRightText click");
                }
            });
            mGridListView.setAdapter(mGridListAdapter);
        } 
    }

    @Override
    public void onDestroy() {
        
    }

    @Override
    public View getView() {
    	return mView;
    }

	@Override
	public void setId(int id) {
		// The id lives on the root view, so getId returns whatever was last set here.
		mView.setId(id);
	}
	
	@Override
	public int getId() {
		return mView.getId();
	}
}
