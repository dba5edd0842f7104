/*
 * Contract for page sections: fill with container data, provide the view, refresh and destroy
 * hooks.
 */
package com.welleto.market.view.template;

import android.view.View;

import com.welleto.market.data.ContainerData;

public interface FrameTemplate {

    public void fillData(ContainerData data);
    public View getView();   
    /**
     * notify layout to redraw itself
     */
    public void onRefresh();
    public void onDestroy();
}
