package com.welleto.market.util;

import android.content.Context;
import android.util.AttributeSet;

import com.welleto.market.view.template.gridview.ExactlyGridView;

/**
 * GridView that measures to the height of all its rows, so it can sit inside a scrolling page
 * (the detail page's related apps, the category grids) without a scroll of its own: the templates'
 * ExactlyGridView under the name the detail and category code use.
 */
public class GridViewEx extends ExactlyGridView {

	public GridViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
