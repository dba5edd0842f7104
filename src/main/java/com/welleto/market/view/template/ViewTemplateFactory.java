/*
 * Turns the template type number in a ContainerData into a FrameTemplate view that already holds
 * its data, and chooses a carousel or a single image for banner lists. obtainTemplateView switches
 * on data.templateType, creates the matching view, calls fillData on it and returns it. A type
 * with no case returns null, so callers must check the result. obtainBannerTemplateView inflates a
 * layout chosen by the size of the list and fills it the same way.
 */
package com.welleto.market.view.template;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welleto.market.data.BannerData;
import com.welleto.market.data.ContainerData;
import com.welleto.market.view.template.gridview.TempGridButtonView;
import com.welleto.market.view.template.gridview.TempGridCateView;
import com.welleto.market.view.template.gridview.TempGridSmallView;
import com.welleto.market.view.template.gridview.TempGridView;
import com.welleto.market.view.template.listview.TempListView;
import com.shenyingyong.market.R;

import java.util.List;

/**
 * View 模板 工厂类
 */
public class ViewTemplateFactory {

    // 分类Grid
    public final static int TEMPLATE_CATEGORY = 1;
    // 列表形式 没有图片
    public final static int TEMPLATE_LIST_NON_IMAGE = 3;
    // 列表形式 有图片
    public final static int TEMPLATE_LIST_IMAGE = 4;
    // Grid 形式 无图片
    public final static int TEMPLATE_GIRD_NON_IMAGE = 5;
    // Grid 形式 有图片
    public final static int TEMPLATE_GIRD_IMAGE = 6;
    // Grid 形式 小图
    public final static int TEMPLATE_GIRD_SMALL = 7;
    // 水平按钮模版
    public final static int TEMPLATE_HORIZONTAL_BUTTON = 8;

    /**
     * Resolves to TopicTemplate, a grid of child images under a title.
     */
    public final static int TEMPLATE_TOPIC = 9;


    /**
     * Types 11 to 14 all resolve to DefaultListViewTemplate, the only class here that receives the
     * parent argument.
     */
    public final static int TEMPLATE_DEFALUE_LIST = 11;

    public final static int TEMPLATE_DEFALUE_GRID = 12;

    public final static int TEMPLATE_DEFALUE_TOPIC_LIST = 13;

    public final static int TEMPLATE_DEFALUE_TOPIC_GRID = 14;


    /**
     * Passes a null parent. That parent matters only for types 11 to 14.
     */
    public static FrameTemplate obtainTemplateView(Context context, ContainerData data){
        return obtainTemplateView(context, data, null);
    }

    public static FrameTemplate obtainTemplateView(Context context, ContainerData data, ViewGroup parent){
        FrameTemplate template = null;
        // data must be non-null, because its templateType is read before anything else.
        Log.i("", "template:" + data.templateType);
        // For example, 7 builds a TempGridSmallView. Values with no case, such as 2 or 10, fall
        // through to default and leave template null.
        switch(data.templateType){
        	case TEMPLATE_CATEGORY:
        		TempGridCateView view = new TempGridCateView(context);
        		view.fillData(data);
        		template = view;
        		break;
            case TEMPLATE_DEFALUE_LIST:
                DefaultListViewTemplate defalut = new DefaultListViewTemplate(context,parent);
                defalut.fillData(data);
                template = defalut;
                break;
            case TEMPLATE_DEFALUE_GRID:
                DefaultListViewTemplate defaultGrid = new DefaultListViewTemplate(context,parent);
                defaultGrid.fillData(data);
                template = defaultGrid;
                break;
            case TEMPLATE_DEFALUE_TOPIC_LIST:
            	DefaultListViewTemplate topic = new DefaultListViewTemplate(context, parent);
            	topic.fillData(data);
            	template = topic;
            	break;
            case TEMPLATE_DEFALUE_TOPIC_GRID:
            	DefaultListViewTemplate gridTopic = new DefaultListViewTemplate(context, parent);
            	gridTopic.fillData(data);
            	template = gridTopic;
            	break;
            // Types 3 and 4 build the same TempListView class, and 5 and 6 both build
            // TempGridView, so the type number does not choose between them here.
            case TEMPLATE_LIST_NON_IMAGE:
                TempListView  tempNonListView = new TempListView(context);
                tempNonListView.fillData(data);
                template = tempNonListView;
                break;
            case TEMPLATE_LIST_IMAGE:
                TempListView  tempListView = new TempListView(context);
                tempListView.fillData(data);
                template = tempListView;
                break;
            case TEMPLATE_GIRD_NON_IMAGE:
                TempGridView tempNoNGridView = new TempGridView(context);
                tempNoNGridView.fillData(data);
                template = tempNoNGridView;
                break;
            case TEMPLATE_GIRD_IMAGE:
                TempGridView tempGridView = new TempGridView(context);
                tempGridView.fillData(data);
                template = tempGridView;
                break;
            case TEMPLATE_GIRD_SMALL:
                TempGridSmallView tempGridSmallView = new TempGridSmallView(context);
                tempGridSmallView.fillData(data);
                template = tempGridSmallView;
                break;
            case TEMPLATE_HORIZONTAL_BUTTON:
                TempGridButtonView tempGridButtonView = new TempGridButtonView(context);
                tempGridButtonView.fillData(data);
                template = tempGridButtonView;
                break;
            case TEMPLATE_TOPIC:
            	TopicTemplate topicTemplate = new TopicTemplate(context);
            	topicTemplate.fillData(data);
            	template = topicTemplate;
            	break;    
            default:
                break;
        }
        return template;
    }

    /**
     * A null or empty list returns null. A list of two or more builds a SliderBanner carousel, and
     * a list of exactly one builds an ImageBanner from that single entry.
     */
    public static FrameTemplate obtainBannerTemplateView(Context context, List<BannerData> datas){
        FrameTemplate template = null;
        if(datas == null || datas.size() == 0){
            return template;
        }
        if(datas.size() > 1){
            // The cast depends on the root of R.layout.slider_banner being a SliderBanner.
            // Inflating runs onFinishInflate, so the slider is found before fillData uses it.
            SliderBanner banner = (SliderBanner) LayoutInflater.from(context).inflate(R.layout.slider_banner, null);
            banner.fillData(datas);
            template = banner;
        }else{
            // With a single entry no carousel is built, and only datas.get(0) is passed on.
            ImageBanner banner = (ImageBanner) LayoutInflater.from(context).inflate(R.layout.image_banner, null);
            banner.fillData(datas.get(0));
            template = banner;
        }
        return template;
    }


    /**
     * Minimal template that shows the item's categoryName as plain text and has empty lifecycle
     * callbacks.
     */
    private static class TestView extends TextView implements FrameTemplate{

        public TestView(Context context) {
            super(context);
        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void fillData(ContainerData data) {
            this.setText(data.categoryName);
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void onDestroy() {

        }
    };

}
