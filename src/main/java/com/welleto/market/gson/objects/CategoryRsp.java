/*
 * Gson fills this from the category tree reply. The top level holds error, lasttime and a list of
 * categories. Each category has an id, a name read from the short JSON key "n", and subcategories
 * read from "subtype". Each subcategory also takes its name from "n" and adds a count and a
 * picture string. All fields are private, with getters only.
 */
package com.welleto.market.gson.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoryRsp {
    private int error;
    private int lasttime;
    /**
     * Null when the reply has no "list" key, since nothing initializes it.
     */
    private List<CategoryInfor> list;
    public int getError() {
        return error;
    }
    public int getLasttime() {
        return lasttime;
    }
    public List<CategoryInfor> getList() {
        return list;
    }

    public static class CategoryInfor{
        private int id;
        @SerializedName("n")
        private String name;
        /**
         * Null for a category whose JSON has no subtype key. Check it before looping.
         */
        @SerializedName("subtype")
        private List<SubCategoryInfor> subList;
        public int getId() {
            return id;
        }
        public String getName() {
            return name;
        }

        public List<SubCategoryInfor> getSubList(){
            return subList;
        }

        public static class SubCategoryInfor{
            private int id;

            /**
             * Reads the same short key "n" as the parent category's name.
             */
            @SerializedName("n")
            private String subName ;

            private int count;

            private String pic;

            public int getId() {
                return id;
            }

            public String getSubName() {
                return subName;
            }

            public int getCount() {
                return count;
            }

            public String getPic() {
                return pic;
            }
        }
    }
}
