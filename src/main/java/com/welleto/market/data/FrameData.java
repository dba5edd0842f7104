package com.welleto.market.data;

import java.util.List;

/**
 * A page of the v2 home: the top tabs (from FrameTab) and the body of one tab, that is the
 * banners, the template blocks and the default app list.
 */
public class FrameData extends FrameTab {

    private static final long serialVersionUID = 1L;

    public List<BannerData> banner;
    public List<ContainerData> containerDatas;
    public List<AppInfo> defaultAppInfos;
    /** template type of the default app list (see ViewTemplateFactory) */
    public int defaultAppTemplateType;

    /** Empty when there are neither tabs nor a body. */
    @Override
    public boolean isEmpty() {
        return super.isEmpty() && isEmptyBody();
    }

    public boolean isEmptyBody() {
        return (banner == null || banner.isEmpty())
                && (containerDatas == null || containerDatas.isEmpty())
                && (defaultAppInfos == null || defaultAppInfos.isEmpty());
    }
}
