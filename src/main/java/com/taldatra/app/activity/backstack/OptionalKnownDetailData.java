package com.taldatra.app.activity.backstack;

import android.util.Pair;

import com.taldatra.app.autocomplete.Attribute;

import java.util.SortedSet;

/**
 * Detail values already known before the detail screen loads, passed so it can show them at once;
 * every field is public and may be left unset.
 */
public class OptionalKnownDetailData
{
    // Optional fields that are common across all details views
    public boolean isLastVersion;

    public String name;
    public String description;
    // Used in POIDetail and ResourceDetails
    public int elevme2;
    /**
     * Coordinates held as ints, presumably degrees scaled by 1e6, so 47.123456 would be 47123456.
     */
    public int lone6;
    public int late6;

    // Optional fields used by Resource Details
    public String miles;
    public SortedSet<Pair<Attribute, Boolean>> attributeSet;

    // Optional field used by POI Detail cards
    public boolean resetActivePhoto;
}
