package com.welleto.market.data;

import com.welleto.market.gson.objects.Result;

import java.util.List;

/**
 * A list of apps (more-apps pages, quick search): {"error":0,"list":[AppInfo…]}.
 */
public class Apply extends Result {

    private static final long serialVersionUID = 1L;

    public List<AppInfo> list;

    @Override
    public boolean isEmpty() {
        return list == null || list.isEmpty();
    }
}
