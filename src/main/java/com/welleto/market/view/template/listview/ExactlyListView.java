package com.welleto.market.view.template.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 模板中的列表：按全部行的高度测量，放在页面的 ScrollView 里时不再自己滚动
 */
public class ExactlyListView extends ListView {

    public ExactlyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size makes ListView add up every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
