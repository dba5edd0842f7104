/*
 * Gson fills this as one category block: its apps, its category name from the JSON key "catename",
 * and its cid. apps starts as an empty list, so it is non-null when the key is absent.
 */
package com.welleto.market.gson.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApplyList implements Serializable {

    private static final long serialVersionUID = -1196874670122449737L;

    public List<AppInfo> apps = new ArrayList<AppInfo>();

    @SerializedName("catename")
    public String categoryName;

    public String cid;

}
