/*
 * Builds a four-column grid of small app icons under a header bar from one ContainerData block.
 * The constructor inflates the layout and finds its header, grid and footer views. fillData then
 * binds the block's apps to an ExactlyGridSmallAdapter, fills the header and makes the right
 * header text open MoreAppActivity. fillData overwrites the right title, the right header click
 * listener and the footer visibility, so to change any of these with the interface setters, call
 * them after fillData.
 */
package com.welleto.market.view.template.gridview;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.welleto.market.data.AppInfo;
import com.welleto.market.data.ContainerData;
import com.welleto.market.ui.MoreAppActivity;
import com.welleto.market.view.template.FrameTemplate;
import com.welleto.market.view.template.TempFooterView;
import com.shenyingyong.market.R;

import java.util.List;

/**
 * 小图标列表显示
 *
 */
public class TempGridSmallView implements TempGridViewInterface, FrameTemplate {
	public static final String LISTITEM_KEY_PIC = "icon";
	public static final String LISTITEM_KEY_TITLE = "title";
	public static final String LISTITEM_KEY_CONTENT = "content";
	public static final String LISTITEM_KEY_COUNT = "count";
	public static final String LISTITEM_KEY_SIZE = "size";
	public static final String LISTITEM_KEY_PIC_STYLE = "icon_style";
	public static final String LISTITEM_KEY_BUTTON = "button";
	public static final String LISTITEM_KEY_OFFICAL = "offical";
	private ViewGroup mView;
	private Context mContext;
	private LinearLayout mHeaderView, mFooterView;
	private TempFooterView mFooterLeftImage, mFooterRightImage;
	private TextView mLeftText, mRightText;
	private ExactlyGridView mGridListView;
	private ExactlyGridSmallAdapter mGridListAdapter ;
	private List<AppInfo> mGridData;
	
	/**
	 * Last block passed to fillData. The "more" click listener reads it when clicked, so a later
	 * fillData changes the extras that listener sends.
	 */
	private ContainerData mContainerData = null;
	private RequestQueue mQueue = null;

	public TempGridSmallView(Context context) {
		mContext = context;
		initView(context);
		mQueue = Volley.newRequestQueue(context);
	}

	private void initView(Context context) {
		// Inflated with a null parent, so the root's layout params take effect only once the
		// caller adds getView() to a container.
		mView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.temp_smallgridview, null);

		mHeaderView = (LinearLayout) mView.findViewById(R.id.temp_smallgridview_header);
		mLeftText = (TextView) mView.findViewById(R.id.temp_smallgridview_header_left);
		mRightText = (TextView) mView.findViewById(R.id.temp_smallgridview_header_right);
		mRightText.setClickable(true);

		mGridListView = (ExactlyGridView) mView.findViewById(R.id.temp_smallgridview_list);

		mFooterView = (LinearLayout) mView.findViewById(R.id.temp_smallgridview_footer);
		mFooterLeftImage = (TempFooterView) mView.findViewById(R.id.temp_smallgridview_footer_pic_left);
		mFooterRightImage = (TempFooterView) mView.findViewById(R.id.temp_smallgridview_footer_pic_right);
		mFooterLeftImage.setDefaultImageResId(R.drawable.ic_launcher);
		mFooterLeftImage.setErrorImageResId(R.drawable.ic_launcher);
		mFooterRightImage.setDefaultImageResId(R.drawable.ic_launcher);
		mFooterRightImage.setErrorImageResId(R.drawable.ic_launcher);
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
		// The adapter stays null until the first successful fillData, so a refresh before then
		// does nothing.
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
		// The reference is cleared after stopping, so a second onDestroy call does nothing.
		if (mQueue != null) {
			mQueue.stop();
			mQueue = null;
		}
	}

	@Override
	public void fillData(ContainerData containerData) {
		// A null block returns early and leaves the previous grid, titles and listeners in place.
		if(containerData == null) {
			Log.i("", "fillData :[data] = null");
			return;
		}
		Log.i("", "TEMPLATE_GIRD_SMALL");
		mContainerData = containerData;
		mGridListAdapter = null;
		// mGridData refers to the same list object as the block's apps field.
		mGridData = mContainerData.apps;
		// The column count is set on every fill, not once at setup.
		mGridListView.setNumColumns(4);
		// This template never shows its footer, and this overrides any earlier setFooterBarVisible
		// call.
		mFooterView.setVisibility(View.GONE);
		mFooterLeftImage.setVisibility(View.GONE);
		mFooterRightImage.setVisibility(View.GONE);
		
		mGridListAdapter = new ExactlyGridSmallAdapter(mContext, mGridData);
		mLeftText.setText(containerData.categoryName);
		// Replaces any title given earlier through setTitleRight.
		mRightText.setText("更多");
		//设置更多监听
		mRightText.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		       	// This listener replaces one set through setOnClickHeaderRightListener before the
		       	// fill. Extras come from mContainerData at click time.
		       	Intent intent = new Intent(mContext, MoreAppActivity.class);
		       	intent.putExtra("EXTRA_url", mContainerData.jumpUrl);
		       	intent.putExtra("EXTRA_title", mContainerData.categoryName);
		       	intent.putExtra("EXTRA_template_type", mContainerData.templateType);
		       	mContext.startActivity(intent);
			}
		});
		// Each fill attaches a new adapter built over the new list.
		mGridListView.setAdapter(mGridListAdapter);
	}

}
