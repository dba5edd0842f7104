/*
 * Header title, header and footer visibility, header and footer click listener, and id accessors
 * shared by both grid templates, each backed by their inflated view.
 */
package com.welleto.market.view.template.gridview;

import android.view.View;

public interface TempGridViewInterface {
	void setTitleLeft(String title);

	void setTitleRight(String title);

	void setHeaderBarVisible(int visible);

	void setFooterBarVisible(int visible);

	void setOnClickHeaderRightListener(View.OnClickListener onClickListener);

	void setOnClickFooterLeftListener(View.OnClickListener onClickListener);

	void setOnClickFooterRightListener(View.OnClickListener onClickListener);

	void setId(int id);

	int getId();
}
