/*
 * Orders tree nodes by the optional attribute pair that their Tree.PointDataHolder content gives
 * for in-town sorting, so nodes with a usable attribute come before nodes without one.
 */
package com.taldatra.app.adapters.lists;

import android.util.Pair;

import com.google.common.base.Optional;
import com.taldatra.app.autocomplete.Attribute;

public class TownPointNode extends TreeNode implements Comparable<TownPointNode>{

    public TownPointNode(Object content) {
        super(content);
    }

    @Override
    public int compareTo(TownPointNode another) {
        Optional<Pair<Attribute, Boolean>> aOpAttPair = ((Tree.PointDataHolder)getValue()).getSingleAttributeForInTownSorting();
        Optional<Pair<Attribute, Boolean>> bOpAttPair = ((Tree.PointDataHolder)another.getValue()).getSingleAttributeForInTownSorting();

        // Rules, checked in order: a null Optional sorts after a non-null one, absent after
        // present, a pair whose second is true before one whose second is false, and otherwise the
        // attributes' getK values decide. Two nulls or two absents compare equal.
        return (aOpAttPair==null && bOpAttPair==null)?0:
               (aOpAttPair!=null && bOpAttPair==null)?-1:
               (aOpAttPair==null && bOpAttPair!=null)?1:

               (!aOpAttPair.isPresent() && !bOpAttPair.isPresent())?0:
               (!aOpAttPair.isPresent() && bOpAttPair.isPresent())?1:
               (aOpAttPair.isPresent() && !bOpAttPair.isPresent())?-1:

               (aOpAttPair.get().second==true && bOpAttPair.get().second==false)?-1:
               (aOpAttPair.get().second==false && bOpAttPair.get().second==true)?1:

               aOpAttPair.get().first.getK().compareTo(bOpAttPair.get().first.getK());
    }
}
