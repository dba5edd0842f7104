package com.welleto.market.data;

import com.welleto.market.gson.objects.Result;

import android.text.TextUtils;

/**
 * The keyword suggested in the search box.
 */
public class HotSearchWord extends Result {

    private static final long serialVersionUID = 1L;

    public String word;

    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(word);
    }
}
