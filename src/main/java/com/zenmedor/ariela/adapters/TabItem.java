/*
 * A plain holder for one tab's label, icon name, entity id and tab index.
 */
package com.zenmedor.ariela.adapters;

public class TabItem {

    public String mName;
    public String mImage;
    public String mEntityId;
    public int mTabIndex;

    public TabItem(String name, String img, String entityId, int index) {
        this.mName = name;
        this.mImage = img;
        this.mEntityId = entityId;
        this.mTabIndex = index;
    }
}
