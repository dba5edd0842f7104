package com.welleto.market.data;

import java.io.Serializable;

/**
 * One tab of the home screen (bottom or top).
 */
public class TabInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** tab id; also the view id of its bottom button */
    public int id;
    public String categoryName;
    /** icon of a bottom tab: 1 recommend, 2 game, 3 software, 4 category, 5 rank, 6 events, 7 favourite */
    public int tplid;
}
