package com.welleto.market.data;

import java.io.Serializable;
import java.util.List;

/**
 * One template block of a container page (see ViewTemplateFactory for the types).
 */
public class ContainerData implements Serializable {

    private static final long serialVersionUID = 1L;

    public int templateType;
    public String categoryName;
    /** URL of the full list behind the block (opened with "&offset=N" appended) */
    public String jumpUrl;
    public List<AppInfo> apps;
    /** sub-blocks: categories, buttons or topics */
    public List<ContainerData> classes;
    /** "#aarrggbb" */
    public String color;
    public String icon;
    public String title;
}
