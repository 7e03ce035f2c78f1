/*
 * FragmentUtils reads this list to decide whether the screen's filter icon shows as filtered.
 */
package com.taldatra.app.fragments;

import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;

import java.util.List;

/**
 * A screen whose content the filter popup can narrow: the object types it offers to filter.
 */
public interface IfFilteringFragment {
    List<FilterableOfferTypeEnum> filterOfferTypes();
}
