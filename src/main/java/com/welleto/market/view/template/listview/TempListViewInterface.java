package com.welleto.market.view.template.listview;

import android.view.View;

/**
 * Calls a section template exposes: header and footer content, their visibility, click handlers
 * and the view id.
 */
public interface TempListViewInterface {

    /**
     * 重置标题内容
     * 
     * @param title
     */
     public void setTitleLeft(String title);

    /**
     * 重置标题内容
     * 
     * @param title
     */
     public void setTitleRight(String title);

    /****
     * 重置标题（header区域）的显示状态
     * 
     * @param visibility
     */
     public void setHeaderBarVisible(int visibility);

    /****
     * 重置bottom区域的显示状态
     * 
     * @param visibility
     */
     public void setFooterBarVisible(int visibility);

    /**
     * 重置标题右侧的点击事件
     * 
     * @param onListener
     */
     public void setOnClickHeaderRightListener(View.OnClickListener onListener);

    /**
     * 重置footer左侧的点击事件
     * 
     * @param onListener
     */
     public void setOnClickFooterLeftListener(View.OnClickListener onListener);

    /**
     * 重置footer右侧的点击事件
     * 
     * @param onListener
     */
     public void setOnClickFooterRightListener(View.OnClickListener onListener);
     
     /**
      * TempListView stores the id on its root view.
      */
     public void setId(int id);
     
     /**
      * Returns the id of the root view the template builds on.
      */
     public int getId();
}
