package com.welleto.market.data;

import com.welleto.market.gson.objects.Result;

import java.util.List;

/**
 * The tabs of a home frame: the list and the index of the tab shown first.
 */
public class FrameTab extends Result {

    private static final long serialVersionUID = 1L;

    public List<TabInfo> infos;
    public int index;

    @Override
    public boolean isEmpty() {
        return infos == null || infos.isEmpty();
    }
}
