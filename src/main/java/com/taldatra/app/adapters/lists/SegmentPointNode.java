/*
 * Orders tree nodes ascending by the getMainmileagee5 value of their Tree.PointDataHolder content;
 * Integer.compare avoids subtraction overflow, and content of another type fails the cast.
 */
package com.taldatra.app.adapters.lists;

public class SegmentPointNode extends TreeNode implements Comparable<SegmentPointNode>{

    public SegmentPointNode(Object content) {
        super(content);
    }

    @Override
    public int compareTo(SegmentPointNode another) {
        int aMainmileagee5 = ((Tree.PointDataHolder)getValue()).getMainmileagee5();
        int bMainmileagee5 = ((Tree.PointDataHolder)another.getValue()).getMainmileagee5();
        return Integer.compare(aMainmileagee5, bMainmileagee5);
    }
}
