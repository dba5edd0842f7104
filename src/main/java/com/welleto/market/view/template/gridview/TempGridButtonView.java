/*
 * Presents a container's class entries as a four-column grid of colored buttons. The grid inflated
 * in the constructor is the whole template view. fillData builds a new ExactlyGridButtonAdapter
 * over the container's classes and attaches it to the grid, and onRefresh asks that adapter to
 * redraw. A Volley request queue is created with the view and stopped in onDestroy.
 */
package com.welleto.market.view.template.gridview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.welleto.market.data.AppInfo;
import com.welleto.market.data.ContainerData;
import com.welleto.market.view.template.FrameTemplate;
import com.shenyingyong.market.R;

import java.util.List;

public class TempGridButtonView implements FrameTemplate {
    public static final String LISTITEM_KEY_CONTENT = "content";
    public static final String LISTITEM_KEY_OFFICAL = "offical";
    public static final String LISTITEM_KEY_SIZE = "size";
    public static final String LISTITEM_KEY_TITLE = "title";
    public static final String LISTITEM_KEY_PIC = "icon";
    public static final String LISTITEM_KEY_PIC_STYLE = "icon_style";
    public static final String LISTITEM_KEY_COUNT = "count";
    public static final String LISTITEM_KEY_BUTTON = "button";
    private Context mContext;

    private ExactlyGridView mGridListView;//gridview类型数据
    private List<AppInfo> mGridData;
    private List<ContainerData> mGridCateData;
    private List<ContainerData> mGridButtonData;
    private BaseAdapter mGridListAdapter;
    private ContainerData mContainerData = null;
    
    /**
     * Created in the constructor, so it is never null when onDestroy runs.
     */
    private RequestQueue mQueue = null;
    
    public TempGridButtonView(Context context){
    	this.mContext = context;
        initView(context);
        mQueue = Volley.newRequestQueue(context);
    }

    private void initView(Context context) {
        mGridListView = (ExactlyGridView)LayoutInflater.from(context).inflate(R.layout.temp_horizontal_button,null);
    }
    @Override
    public void onRefresh() {
        // Before the first fillData there is no adapter, so a refresh does nothing.
        if (mGridListAdapter != null) {
            mGridListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void fillData(ContainerData data) {
        // Null data is only logged, and the grid keeps whatever adapter it had.
        if (data == null){
            Log.i("", "fillData :[data] = null");
        }else {
            mContainerData = data;
            // Every non-null fill replaces the adapter outright, so the grid always shows the
            // latest container's classes.
            mGridListAdapter = null;
            mGridButtonData = mContainerData.classes;
            mGridListView.setNumColumns(4);
            mGridListAdapter = new ExactlyGridButtonAdapter(mContext, mGridButtonData);
            mGridListView.setAdapter(mGridListAdapter);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the queue made in the constructor.
        mQueue.stop();
        
    }

    @Override
    public View getView() {
    	return mGridListView;
    }

}
