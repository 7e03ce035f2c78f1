/*
 * Parent row of the expandable offline-map list. It holds a sku, a display name, a subtitle and
 * the MapChild rows that the expandable-recyclerview library reads through getChildList. The name,
 * subtitle and child list can be replaced after construction, and every region starts collapsed.
 */
package com.taldatra.app.adapters.offlinemaps;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.List;

/**
 * Holds a product.  The main title is the product title.
 */
public class MapRegion implements Parent<MapChild> {

    private String mSku;
    private String mName;
    private String mSubtitle;
    private List<MapChild> mMapChildren;

    public MapRegion(String sku, String name, String subtitle, List<MapChild> mapChildren) {
        mSku = sku;
        mName = name;
        mSubtitle = subtitle;
        mMapChildren = mapChildren;
    }

    public String getSku() {
        return mSku;
    }

    public String getName() {
        return mName;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setTitle(String title) {
        mName = title;
    }

    public void setSubTitle(String subtitle) {
        mSubtitle = subtitle;
    }

    /**
     * Swaps the list reference itself, and nothing here tells an adapter that the children
     * changed.
     */
    public void setChildren(List<MapChild> children) {
        mMapChildren = children;
    }

    @Override
    public List<MapChild> getChildList() {
        return mMapChildren;
    }

    @Override
    public boolean isInitiallyExpanded() {
        // Returning false makes each region start collapsed until the user expands it.
        return false;
    }

}
